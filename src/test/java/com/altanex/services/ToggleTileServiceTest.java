/*
 * Checks that the quick-settings tile mirrors whether ActivityManager reports OverlayService as
 * running. A tap starts the service when it is off and stops it when it is on.
 */
package com.altanex.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ToggleTileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tileFollowsTheServiceAndATapTogglesIt() {
        ToggleTileService tile = Robolectric.setupService(ToggleTileService.class);

        // The tile's state is set when listening starts, so onStartListening is called again after
        // the running-service list changes.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OverlayService.class);
        // The shadow ActivityManager now lists OverlayService as running. Nothing is actually
        // started, so only this list makes the tile treat it as on.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
