/*
 * Checks that, while the accessibility overlay runs, OverlayService draws its filter through it.
 * The window is attached with the service's shared background drawable, a level broadcast
 * recolours it and a pause broadcast removes it.
 */
package com.altanex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayAccessibilityServiceTest {

    @Test
    public void showsRecoloursAndHidesTheFilterWindowForTheFilterService() {
        OverlayAccessibilityService overlay = Robolectric.setupService(OverlayAccessibilityService.class);
        // From API 31 the filter service draws through SHOW, UPDATE and HIDE.
        OverlayService service = Robolectric.setupService(OverlayService.class);
        // Idling the main looper runs the work the two services post to each other before the
        // window is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(overlay.overlayView.getParent());
        assertSame(OverlayService.backgroundDrawable, overlay.overlayView.getBackground());

        service.sendBroadcast(new Intent("darkerpro.SET_80"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OverlayService.backgroundDrawable.getColor(),
                ((ColorDrawable) overlay.overlayView.getBackground()).getColor());
        // SET_80 means 80 % brightness, so a 20 % black layer: 20 % of 255 is 51.
        assertEquals(Color.argb(51, 0, 0, 0), ((ColorDrawable) overlay.overlayView.getBackground()).getColor());

        service.sendBroadcast(new Intent("darkerpro.PAUSE"));
        shadowOf(Looper.getMainLooper()).idle();
        // A null parent shows the view has been detached from the window manager rather than made
        // invisible.
        assertNull(overlay.overlayView.getParent());
    }
}
