/*
 * A square colour picker that draws a hue and saturation disk inside a ring. The left half of the
 * ring shows the current colour, and the right half shows a black-to-colour value scale with a
 * line and a triangle marking the value. The float array hsv is the shared state: touches write
 * it, onDraw reads it, and setColor, getColor and the saved-state methods convert or carry it.
 * onSizeChanged must run before onDraw, because it sets the radii and builds the disk bitmap, the
 * arc paths and the gradient matrix.
 */
package com.altanex.views;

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

    /**
     * These four sizes are set in onSizeChanged from the view width. They are the disk radius, the
     * ring's outer and inner edges, and the length of the value triangle.
     */
    public int hueRadius;
    public int outerRadius;
    public int innerRadius;
    public int indicatorSize;

    /**
     * Holds hue in degrees with saturation and value from 0 to 1. It starts as white, with
     * saturation 0 and value 1.
     */
    public float[] hsv = { 0f, 0f, 1f };

    public Paint selectorStrokePaint;
    public Paint valueLinePaint;
    public Paint trianglePaint;
    public Paint centerPaint;
    public Paint valueArcPaint;
    public Paint colorArcPaint;

    public RectF outerBounds;
    public RectF innerBounds;
    public RectF selectorBounds;
    public Path trianglePath;
    public Bitmap wheelBitmap;
    public Path leftArcPath;
    public Path rightArcPath;
    public Matrix gradientMatrix;

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectorStrokePaint = new Paint();
        selectorStrokePaint.setStyle(Paint.Style.STROKE);
        selectorStrokePaint.setStrokeWidth(2);
        selectorStrokePaint.setARGB(128, 0, 0, 0);
        valueLinePaint = new Paint();
        valueLinePaint.setStyle(Paint.Style.STROKE);
        valueLinePaint.setStrokeWidth(2);
        trianglePaint = new Paint();
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);
        valueArcPaint = new Paint();
        valueArcPaint.setAntiAlias(true);
        valueArcPaint.setDither(true);
        colorArcPaint = new Paint();
        colorArcPaint.setAntiAlias(true);
        leftArcPath = new Path();
        rightArcPath = new Path();
        trianglePath = new Path();
        outerBounds = new RectF();
        innerBounds = new RectF();
        selectorBounds = new RectF();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        // The bitmap is hueRadius * 2 pixels square, so offsetting by hueRadius centres it on the
        // view.
        canvas.drawBitmap(wheelBitmap, cx - hueRadius, cy - hueRadius, null);

        colorArcPaint.setColor(Color.HSVToColor(hsv));
        // The left half of the ring is filled with the current color.
        canvas.drawPath(leftArcPath, colorArcPaint);
        float[] fullValueHsv = { hsv[0], hsv[1], 1f };
        // Rotated 270 degrees, the sweep is black at the top, full-value color at the bottom
        // (halfway round) and white back at the top. rightArcPath covers only the right half, so
        // it shows black to full color.
        Shader valueShader = new SweepGradient(cx, cy, new int[] { Color.BLACK, Color.HSVToColor(fullValueHsv), Color.WHITE }, null);
        valueShader.setLocalMatrix(gradientMatrix);
        valueArcPaint.setShader(valueShader);
        canvas.drawPath(rightArcPath, valueArcPaint);

        double cosHue = Math.cos((float)Math.toRadians(hsv[0]));
        double sinHue = Math.sin((float)Math.toRadians(hsv[0]));

        // The selector sits at angle hue + 180 and distance saturation * hueRadius. For example,
        // hue 0 with saturation 1 gives hx = cx - hueRadius, the left edge of the disk. This is
        // the inverse of the touch mapping in onTouchEvent.
        int hx = cx + (int)(-1 * cosHue * hsv[1] * hueRadius);
        int hy = cy + (int)(-1 * sinHue * hsv[1] * hueRadius);
        // For hueRadius 116 the selector circle is 8.7 px across.
        float selectorSize = hueRadius * 0.075f;
        float offset = selectorSize / 2;
        selectorBounds.set((int)(hx - offset), (int)(hy - offset), (int)(hx - offset) + selectorSize, (int)(hy - offset) + selectorSize);
        canvas.drawOval(selectorBounds, selectorStrokePaint);
        // The line is grey with value 1 - v, so it is black at full value and white at value 0.
        valueLinePaint.setColor(Color.HSVToColor(new float[] { 0f, 0f, 1f - hsv[2] }));
        // Value 0 to 1 maps to -π/2 to π/2, which in screen coordinates (y down) runs from the top
        // through the right to the bottom. Value 0.5 gives theta 0, a horizontal line to the
        // right.
        double theta = (hsv[2] - 0.5f) * Math.PI;
        float cosv = (float)Math.cos(theta);
        float sinv = (float)Math.sin(theta);
        // The line spans only the ring's thickness, from innerRadius out to outerRadius.
        float startX = cx + innerRadius * cosv;
        float startY = cy + innerRadius * sinv;
        float stopX = cx + outerRadius * cosv;
        float stopY = cy + outerRadius * sinv;
        canvas.drawLine(startX, startY, stopX, stopY, valueLinePaint);

        // indicatorSize is 0 before the first size change, and also for widths under 25, because
        // 24 * 4 / 100 is 0.
        if (indicatorSize > 0) {
            theta = (hsv[2] - 0.5f) * Math.PI;
            // Offsetting by π/96 (1.875 degrees) either side spreads the two base corners of the
            // triangle.
            double theta1 = theta + Math.PI / 96;
            double theta2 = theta - Math.PI / 96;
            // The apex lies on the outer edge and the base lies indicatorSize further out, so the
            // triangle points inward at the ring.
            double apexX = Math.cos(theta) * outerRadius;
            double apexY = Math.sin(theta) * outerRadius;
            double corner1X = Math.cos(theta1) * (outerRadius + indicatorSize);
            double corner1Y = Math.sin(theta1) * (outerRadius + indicatorSize);
            double corner2X = Math.cos(theta2) * (outerRadius + indicatorSize);
            double corner2Y = Math.sin(theta2) * (outerRadius + indicatorSize);

            trianglePath.reset();
            trianglePath.moveTo((float)apexX + cx, (float)apexY + cy);
            trianglePath.lineTo((float)corner1X + cx, (float)corner1Y + cy);
            trianglePath.lineTo((float)corner2X + cx, (float)corner2Y + cy);
            trianglePath.lineTo((float)apexX + cx, (float)apexY + cy);

            // The triangle is drawn twice from the same path, first filled with the current colour
            // and then outlined in black.
            trianglePaint.setColor(Color.HSVToColor(hsv));
            trianglePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(trianglePath, trianglePaint);
            trianglePaint.setStyle(Paint.Style.STROKE);
            trianglePaint.setStrokeJoin(Paint.Join.ROUND);
            trianglePaint.setColor(Color.BLACK);
            canvas.drawPath(trianglePath, trianglePaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The measure-spec modes are ignored, and the smaller of the two sizes is used for both
        // sides, which keeps the view square.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle from onSaveInstanceState is unpacked, and the saved hsv array replaces the
        // current one. Any other state goes straight to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            hsv = bundle.getFloatArray("color");
            state = bundle.getParcelable("super");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The keys "color" and "super" must match those read in onRestoreInstanceState.
        bundle.putFloatArray("color", hsv);
        bundle.putParcelable("super", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // All radii derive from the width alone, which relies on onMeasure having made the view
        // square.
        final int cx = width / 2;
        final int cy = height / 2;

        // For width 400: margin 20, indicatorSize 16, thickness 32, outerRadius 168, innerRadius
        // 136, hueRadius 116, bitmap 232 px. Two indicator sizes are kept off the edge so the
        // triangle (168 + 16 = 184) fits within cx = 200.
        final int wheelMargin = width * 5 / 100;
        indicatorSize = width * 4 / 100;
        final int arcThickness = width * 8 / 100;
        outerRadius = cx - indicatorSize - indicatorSize;
        innerRadius = outerRadius - arcThickness;
        hueRadius = innerRadius - wheelMargin;

        outerBounds.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
        innerBounds.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);

        int bitmapSize = hueRadius * 2;

        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        // 13 hue stops in 30 degree steps starting at 180; the last one repeats the first to close the sweep
        int[] hueColors = new int[13];
        float[] stopHsv = new float[] { 0f, 1f, 1f };
        for (int i=0; i < hueColors.length; i++) {
            stopHsv[0] = ((float)i * 360 / 12 + 180) % 360;
            hueColors[i] = Color.HSVToColor(stopHsv);
        }
        hueColors[12] = hueColors[0];
        // The sweep starts at the positive x axis and runs clockwise on screen. Straight down (90
        // degrees) meets stop 3, hue 270. A touch there gives atan2 = 90 degrees, plus 180, which
        // is also 270.
        Shader hueShader = new SweepGradient(bitmapSize / 2, bitmapSize / 2, hueColors, null);
        // Opaque white at the centre fades to transparent white at hueRadius. Drawn over the hue
        // sweep, this makes saturation rise from 0 at the centre to 1 at the edge.
        Shader saturationShader = new RadialGradient(bitmapSize / 2, bitmapSize / 2, hueRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);

        centerPaint.setShader(new ComposeShader(hueShader, saturationShader, PorterDuff.Mode.SRC_OVER));
        Canvas c = new Canvas(bitmap);
        // Drawing a circle limits the shaders to the disk, so the bitmap's corners stay
        // transparent.
        c.drawCircle(bitmapSize / 2, bitmapSize / 2, hueRadius, centerPaint);

        wheelBitmap = bitmap;

        gradientMatrix = new Matrix();
        // The pivot is the view centre, which matches the SweepGradient centre used in onDraw.
        gradientMatrix.preRotate(270, cx, cy);

        // Outer arc from the top through the left to the bottom, then inner arc back: the left
        // half of the ring. The right path is the other half. Both are rebuilt at each size.
        leftArcPath.reset();
        rightArcPath.reset();
        leftArcPath.arcTo(outerBounds, 270, -180);
        leftArcPath.arcTo(innerBounds, 90, 180);
        rightArcPath.arcTo(outerBounds, 270, 180);
        rightArcPath.arcTo(innerBounds, 90, -180);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and move set the colour. Every other action goes to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int)event.getX();
                int y = (int)event.getY();
                // Coordinates are made relative to the view centre.
                x -= getWidth() / 2;
                y -= getHeight() / 2;
                double r = Math.sqrt(x * x + y * y);
                if (r <= hueRadius) {
                    // Adding 180 to the touch angle matches the hue layout of the bitmap.
                    hsv[0] = (float)(Math.toDegrees(Math.atan2(y, x)) + 180);
                    // For r = 58 with hueRadius 116, saturation is 0.5. The clamp keeps it within
                    // 0 to 1.
                    hsv[1] = Math.max(0f, Math.min(1f, (float)(r / hueRadius)));
                }
                else if (x >= 0 && r >= innerRadius) {
                    hsv[2] = (float)Math.max(0, Math.min(1, (Math.atan2(y, x) / Math.PI + 0.5)));
                }
                else {
                    // Touches in the gap or on the left half change nothing, but they are still
                    // consumed so the gesture keeps reaching this view.
                    return true;
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setColor(int color) {
        // colorToHSV writes into the existing array, and the colour's alpha is dropped.
        Color.colorToHSV(color, hsv);
        invalidate();
    }
}
