/*
 * Draws a square HSV colour picker with three parts: a hue and saturation disc in the middle, a
 * left half-ring filled with the current colour, and a right half-ring graded from black to full
 * brightness for value. The shared hsv array is the only colour state: touch handling writes it,
 * onDraw reads it, and setColor, getColor and the saved-state bundle convert to and from it.
 * onSizeChanged must run before onDraw. It derives every radius from the width and builds the
 * wheel bitmap, ring paths and gradient matrix that drawing uses.
 */
package com.altanex.screenfilterpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

  private Paint thumbPaint;
  private Paint linePaint;
  private Paint markerPaint;
  private RectF outerRect, innerRect, thumbRect;

  private Matrix gradientMatrix;
  private Path ringPath, valueRingPath;
  private Path markerPath;
  private Paint wheelPaint, valueRingPaint, ringPaint;

  private Bitmap wheelBitmap;

  /**
   * Radii in pixels from the view centre, all set in onSizeChanged; outer and inner bound both
   * half-rings, and the disc of wheelRadius sits wheelMargin inside innerRadius.
   */
  private int outerRadius;
  private int innerRadius;
  /**
   * Percentages of the view width, turned into pixels in onSizeChanged.
   */
  private final int defaultBorder = 4;
  private final int defaultWheelMargin = 5;
  private final int defaultRingWidth = 8;
  private final int defaultMarkerWidth = 4;
  private int wheelMargin;
  private int wheelRadius;

  private int borderWidth;
  private int markerSize;
  private int ringWidth;

  /**
   * Hue in degrees from 0 to 360, saturation and value from 0 to 1; it starts as white, with no
   * saturation and full value.
   */
  public float[] hsv = new float[]{0, 0, 1};

  public ColorPicker(Context context) {
    super(context);
    initPaints();
  }

  public ColorPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints();
  }

  private Bitmap createWheelBitmap(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    final int step = 30;

    // Thirteen stops 30 degrees apart, starting at hue 180 because a SweepGradient begins at the
    // right-hand side, matching onTouchEvent, where a touch right of centre gives hue 180.
    final int[] colors = new int[(360 / step) + 1];
    float[] color = new float[]{0, 1, 1};
    for (int i = 0; i < colors.length; i++) {
      color[0] = (i * step + 180) % 360;
      colors[i] = Color.HSVToColor(color);
    }
    colors[colors.length - 1] = colors[0];

    SweepGradient sweepGradient = new SweepGradient(width / 2, height / 2, colors, null);
    // The radial gradient fades from opaque white at the centre to transparent at the edge; drawn
    // over the sweep with SRC_OVER, it whitens the centre (saturation 0) and leaves full
    // saturation at the rim.
    RadialGradient radialGradient = new RadialGradient(width / 2, height / 2, wheelRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
    ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

    wheelPaint.setShader(composeShader);

    Canvas canvas = new Canvas(bitmap);
    canvas.drawCircle(width / 2, height / 2, wheelRadius, wheelPaint);

    return bitmap;
  }

  private void initPaints() {
    thumbPaint = new Paint();
    thumbPaint.setStyle(Paint.Style.STROKE);
    thumbPaint.setStrokeWidth(2);
    thumbPaint.setARGB(128, 0, 0, 0);

    linePaint = new Paint();
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(2);

    markerPaint = new Paint();

    wheelPaint = new Paint();
    wheelPaint.setAntiAlias(true);
    wheelPaint.setDither(true);

    valueRingPaint = new Paint();
    valueRingPaint.setAntiAlias(true);
    valueRingPaint.setDither(true);

    ringPaint = new Paint();
    ringPaint.setAntiAlias(true);

    ringPath = new Path();
    valueRingPath = new Path();
    markerPath = new Path();

    outerRect = new RectF();
    innerRect = new RectF();
    thumbRect = new RectF();
  }

  private void drawValueMarker(Canvas canvas) {
    int cx = getWidth() / 2;
    int cy = getHeight() / 2;
    // Value 0 maps to -pi/2 (straight up) and 1 to pi/2 (straight down), the same mapping as the
    // value line in onDraw and the inverse of onTouchEvent.
    double angle = (hsv[2] - 0.5f) * Math.PI;
    // Half the angular width of the value marker, in radians
    double angleOffset = Math.PI / 96;

    // The marker's tip sits on the outer radius and its base lies markerSize further out.
    double nx = Math.cos(angle) * outerRadius;
    double ny = Math.sin(angle) * outerRadius;
    double fx = Math.cos(angle + angleOffset) * (outerRadius + markerSize);
    double fy = Math.sin(angle + angleOffset) * (outerRadius + markerSize);
    double ex = Math.cos(angle - angleOffset) * (outerRadius + markerSize);
    double ey = Math.sin(angle - angleOffset) * (outerRadius + markerSize);

    markerPath.reset();
    markerPath.moveTo((float) nx + cx, (float) ny + cy);
    markerPath.lineTo((float) fx + cx, (float) fy + cy);
    markerPath.lineTo((float) ex + cx, (float) ey + cy);
    markerPath.lineTo((float) nx + cx, (float) ny + cy);

    // markerPaint is shared between the fill and the black outline, so its style and colour are
    // set again before each drawPath.
    markerPaint.setColor(Color.HSVToColor(hsv));
    markerPaint.setStyle(Paint.Style.FILL);
    canvas.drawPath(markerPath, markerPaint);

    markerPaint.setStyle(Paint.Style.STROKE);
    markerPaint.setStrokeJoin(Paint.Join.ROUND);
    markerPaint.setColor(Color.BLACK);
    canvas.drawPath(markerPath, markerPaint);
  }

  public int getColor() {
    return Color.HSVToColor(hsv);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int cx = getWidth() / 2;
    int cy = getHeight() / 2;

    // The bitmap is wheelRadius*2 square, so offsetting by wheelRadius centres it.
    canvas.drawBitmap(wheelBitmap, cx - wheelRadius, cy - wheelRadius, null);

    ringPaint.setColor(Color.HSVToColor(hsv));
    canvas.drawPath(ringPath, ringPaint);

    float[] color = new float[]{hsv[0], hsv[1], 1};

    // With no positions the three colours sit at 0, 0.5 and 1 of the sweep. gradientMatrix moves
    // the start to the top, so the right half-ring runs from black at the top to the full-value
    // colour at the bottom. The white stop falls on the left half, which this path does not cover.
    SweepGradient sweepGradient = new SweepGradient(cx, cy, new int[]{Color.BLACK, Color.HSVToColor(color), Color.WHITE}, null);
    sweepGradient.setLocalMatrix(gradientMatrix);

    valueRingPaint.setShader(sweepGradient);
    canvas.drawPath(valueRingPath, valueRingPaint);

    float hrad = (float) Math.toRadians(hsv[0]);
    // Hue is the touch angle plus 180 degrees, so negating cos and sin puts the thumb back on the
    // touched point, saturation times wheelRadius from the centre.
    int x0 = (int) (-Math.cos(hrad) * hsv[1] * wheelRadius) + cx;
    int y0 = (int) (-Math.sin(hrad) * hsv[1] * wheelRadius) + cy;

    // With wheelRadius 116 the thumb is about 8.7 pixels across; subtracting half makes x0, y0 its
    // top-left corner.
    float thumbSize = wheelRadius * 0.075f;
    x0 = (int) (x0 - thumbSize / 2);
    y0 = (int) (y0 - thumbSize / 2);

    thumbRect.set(x0, y0, x0 + thumbSize, y0 + thumbSize);
    canvas.drawOval(thumbRect, thumbPaint);


    // The line's grey is the inverse of the value, light on dark ring positions and dark on light
    // ones, so it stays visible.
    linePaint.setColor(Color.HSVToColor(new float[]{0, 0, 1f - hsv[2]}));
    double angle = (hsv[2] - 0.5f) * Math.PI;
    float angleCos = (float) Math.cos(angle);
    float angleSin = (float) Math.sin(angle);

    canvas.drawLine((float) innerRadius * angleCos + cx, innerRadius * angleSin + cy,
            (float) outerRadius * angleCos + cx, (float) outerRadius * angleSin + cy, linePaint);

    // markerSize is w*4/100 in integers, so it is 0 for any width under 25.
    if (markerSize > 0) {
      drawValueMarker(canvas);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Uses the smaller spec size for both sides, so the view is square and onSizeChanged can size
    // everything from the width alone.
    int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
    int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
    float minSize = Math.min(desiredWidth, desiredHeight);
    setMeasuredDimension((int) minSize, (int) minSize);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      // Replaces hsv with the array that onSaveInstanceState stored under color.
      hsv = bundle.getFloatArray("color");
      super.onRestoreInstanceState(bundle.getParcelable("super"));
    } else
      super.onRestoreInstanceState(state);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putFloatArray("color", hsv);
    bundle.putParcelable("super", super.onSaveInstanceState());
    return bundle;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    int cx = w / 2;
    int cy = h / 2;

    // All sizes are integer percentages of width. With w=400: margin 20, border 16, marker 16, ring
    // 32, outer 168, inner 136, wheel radius 116.
    wheelMargin = w * defaultWheelMargin / 100;
    borderWidth = w * defaultBorder / 100;
    markerSize = w * defaultMarkerWidth / 100;
    ringWidth = w * defaultRingWidth / 100;

    outerRadius = (w / 2) - borderWidth - markerSize;
    innerRadius = outerRadius - ringWidth;

    wheelRadius = innerRadius - wheelMargin;
    outerRect.set(cx - outerRadius, cy - outerRadius, outerRadius + cx, outerRadius + cy);
    innerRect.set(cx - innerRadius, cy - innerRadius, innerRadius + cx, innerRadius + cy);

    // Rebuilt on every size change because both the circle and its gradients depend on
    // wheelRadius.
    wheelBitmap = createWheelBitmap(wheelRadius * 2, wheelRadius * 2);

    gradientMatrix = new Matrix();
    // Rotating 270 degrees about the centre starts the value gradient at the top instead of the
    // right.
    gradientMatrix.preRotate(270, w / 2, h / 2);

    ringPath.reset();
    // Android arc angles run clockwise from the right, so 270 is the top; the outer arc swept -180
    // through the left and the inner arc swept back give the left half-ring for the colour swatch.
    ringPath.arcTo(outerRect, 270, -180);
    ringPath.arcTo(innerRect, 90, 180);

    valueRingPath.reset();
    // The mirror case sweeps the outer arc +180 through the right, giving the right half-ring that
    // shows the value gradient and takes value touches.
    valueRingPath.arcTo(outerRect, 270, 180);
    valueRingPath.arcTo(innerRect, 90, -180);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        int x = (int) event.getX();
        int y = (int) event.getY();

        int centerX = x - getWidth() / 2;
        int centerY = y - getHeight() / 2;
        double dist = Math.sqrt(centerX * centerX + centerY * centerY);

        // Inside the disc a touch sets hue and saturation: a touch 50 pixels straight above the
        // centre gives atan2 of -90 degrees, so hue 90, and saturation 50/wheelRadius.
        if (dist <= wheelRadius) {
          hsv[0] = (float) (Math.toDegrees(Math.atan2(centerY, centerX)) + 180);
          hsv[1] = Math.max(0f, Math.min(1f, (float) (dist / wheelRadius)));
          invalidate();
        } else if (x < getWidth() / 2 || dist < innerRadius) {
          break;
        } else {
          // Any other touch sets value from the angle, with no outer bound. atan2/pi + 0.5 gives 0
          // at the top, 0.5 at the right and 1 at the bottom. A touch 50 right and 50 up gives
          // -0.25 + 0.5 = 0.25.
          double rad = Math.atan2(centerY, centerX);
          rad = rad / Math.PI + 0.5;
          hsv[2] = (float) Math.max(0f, Math.min(1, rad));
          invalidate();
        }
        break;

      default:
        // Other actions, such as ACTION_UP, get View's default handling.
        return super.onTouchEvent(event);
    }

    return true;
  }

  public void setColor(int color) {
    // colorToHSV writes into the existing hsv array and drops alpha, so getColor always returns an
    // opaque colour.
    Color.colorToHSV(color, hsv);
    invalidate();
  }
}
