/*
 * Tests the launcher activity's two branches. When OverlayService is not running, the activity
 * starts it and, unless OverlayAccessibilityService is listed in the secure settings, opens the
 * accessibility settings screen. When the service is running, the activity only stops it. Each
 * test arranges the system state through shadows before building the activity, because the
 * activity reads that state during setup.
 */
package com.altanex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.altanex.services.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ToggleActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsTheServiceAndPromptsForAccessibilityWhileItIsOff() {
        ToggleActivity activity = Robolectric.buildActivity(ToggleActivity.class).setup().get();

        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The launcher finishes right after acting and keeps no screen of its own.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPromptOnceTheAccessibilityServiceIsEnabled() {
        // Two entries separated by ':' with the non-matching one first, so a match is found only
        // by scanning past it. The second entry is the accessibility service in flattened form.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Reader:com.altanex.screenfilterpro/com.altanex.services.OverlayAccessibilityService");

        ToggleActivity activity = Robolectric.buildActivity(ToggleActivity.class).setup().get();

        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stopsTheServiceWhileItRuns() {
        // The fake running-service list holds OverlayService, so a check by class name sees it
        // running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OverlayService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        ToggleActivity activity = Robolectric.buildActivity(ToggleActivity.class).setup().get();

        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The running case stops the service and starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
