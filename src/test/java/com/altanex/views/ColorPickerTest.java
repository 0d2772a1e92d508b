/*
 * Lays a ColorPicker out at fixed sizes and feeds it single ACTION_DOWN events. It checks how the
 * touch position maps onto the hsv array, and that a later layout rebuilds the ring paths.
 */
package com.altanex.views;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private static void touch(ColorPicker picker, float x, float y) {
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void touchesInTheDiscSetHueAndSaturationAndInTheRingSetValue() {
        ColorPicker picker = new ColorPicker(RuntimeEnvironment.getApplication(), null);
        // 400 px: hue disc radius 116, value ring from 136 to 168 around (200, 200).
        picker.layout(0, 0, 400, 400);

        // 58 px right of centre is half the disc radius of 116, giving saturation 0.5, and that
        // direction reads as hue 180.
        touch(picker, 258, 200);
        assertEquals(180f, picker.hsv[0], 0.01f);
        assertEquals(0.5f, picker.hsv[1], 0.01f);
        assertEquals(1f, picker.hsv[2], 0.01f);

        // This point and the next are both 150 px from centre, inside the ring: straight down sets
        // value 1, straight right sets 0.5.
        touch(picker, 200, 350);
        assertEquals(1f, picker.hsv[2], 0.01f);
        touch(picker, 350, 200);
        assertEquals(0.5f, picker.hsv[2], 0.01f);

        // The left half of the ring is not an input.
        touch(picker, 50, 200);
        assertEquals(180f, picker.hsv[0], 0.01f);
        assertEquals(0.5f, picker.hsv[2], 0.01f);
    }

    @Test
    public void aNewSizeRebuildsTheRingInsteadOfAddingToIt() {
        ColorPicker picker = new ColorPicker(RuntimeEnvironment.getApplication(), null);
        picker.layout(0, 0, 400, 400);
        picker.layout(0, 0, 200, 200);

        // 200 px: the ring's outer radius is 84 around (100, 100).
        RectF bounds = new RectF();
        // Had the 400 px ring been kept in the path, its outer radius of 168 would widen these
        // bounds to 32 through 368.
        picker.leftArcPath.computeBounds(bounds, true);
        assertEquals(new RectF(16, 16, 100, 184), bounds);
        picker.rightArcPath.computeBounds(bounds, true);
        assertEquals(new RectF(100, 16, 184, 184), bounds);
    }
}
