/*
 * Drives OverlayService through its broadcast actions, starting a fresh service before every test.
 * Each test sends an intent and runs the main looper so the receiver handles it. It then reads the
 * service's filterLevel, its filterPrefs, the overlay's visibility, the latest foreground
 * notification or the shared background drawable.
 */
package overlay.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.altanex.services.OverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceReceiverTest {
    private OverlayService service;
    private SharedPreferences prefs;

    @Before
    public void startService() {
        service = Robolectric.setupService(OverlayService.class);
        // This is the same SharedPreferences object the service holds, so edits made here are seen
        // by the next broadcast.
        prefs = service.filterPrefs;
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void send(Intent intent) {
        service.sendBroadcast(intent);
        // The broadcast is delivered only when the main looper runs, so assertions right after
        // sendBroadcast would still see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void increaseDecreaseSetAndResetMoveTheLevelWithinTheirCaps() {
        send("darkerpro.INCREASE_10");
        // Level 0 is full brightness and 25500 full black, and each 1 % of brightness is 255. So
        // INCREASE_10 moves 12750 (50 %) to 10200 (60 %).
        assertEquals(10200, service.filterLevel);
        assertEquals("Screen Filter @ [60]%", title());
        assertEquals(Color.argb(102, 0, 0, 0), OverlayService.backgroundDrawable.getColor());

        send("darkerpro.SET_100");
        assertEquals(0, service.filterLevel);
        send("darkerpro.INCREASE_5");
        assertEquals(0, service.filterLevel);

        // Without BLACKOUT_STATE the level stops at 20 % brightness.
        send("darkerpro.SET_30");
        // 30 % brightness leaves 70 % of 25500 dark, which is 17850.
        assertEquals(17850, service.filterLevel);
        send("darkerpro.DECREASE_10");
        send("darkerpro.DECREASE_5");
        // 17850 plus 2550 and 1275 would be 21675, but the cap at 20 % brightness holds it at
        // 20400.
        assertEquals(20400, service.filterLevel);
        prefs.edit().putBoolean("BLACKOUT_STATE", true).commit();
        send("darkerpro.DECREASE_10");
        send("darkerpro.DECREASE_10");
        // With the cap lifted, two steps of 2550 from 20400 reach 25500, full black.
        assertEquals(25500, service.filterLevel);

        send("darkerpro.RESET");
        assertEquals(12750, service.filterLevel);
        assertEquals("Screen Filter @ 50%", title());
    }

    @Test
    public void pauseTogglesTheFilterAndStopEndsTheService() {
        send("darkerpro.PAUSE");
        assertEquals(View.GONE, service.overlayView.getVisibility());
        Notification paused = shadowOf(service).getLastForegroundNotification();
        assertEquals("Resume", paused.actions[1].title);

        send("darkerpro.PAUSE");
        assertEquals(View.VISIBLE, service.overlayView.getVisibility());

        send("darkerpro.STOP");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void colorActionsIgnoreOutOfRangeExtras() {
        send("darkerpro.TOGGLE_COLOR");
        assertTrue(prefs.getBoolean("COLOR_STATE", false));
        int colored = OverlayService.backgroundDrawable.getColor();
        assertEquals(Color.argb(160, 51, 18, 0), colored);

        send(new Intent("darkerpro.SETCOLOR").putExtra("COLOR", 17));
        // 17 is refused, so the value read is still the default; 5 is then accepted.
        assertEquals(10, prefs.getInt("SELECTED_COLOR", 10));
        send(new Intent("darkerpro.SETCOLOR").putExtra("COLOR", 5));
        assertEquals(5, prefs.getInt("SELECTED_COLOR", 10));

        send(new Intent("darkerpro.COLORSTRENGTH").putExtra("STRENGTH", 11));
        assertFalse(prefs.contains("OPACITY_VALUE"));
        send(new Intent("darkerpro.COLORSTRENGTH").putExtra("STRENGTH", 10));
        // Strength 10 is stored as 9, one below the extra, while 11 wrote nothing at all.
        assertEquals(9, prefs.getInt("OPACITY_VALUE", 4));

        send("darkerpro.TOGGLE_COLOR");
        assertFalse(prefs.getBoolean("COLOR_STATE", true));
        assertEquals(Color.argb(127, 0, 0, 0), OverlayService.backgroundDrawable.getColor());
    }
}
