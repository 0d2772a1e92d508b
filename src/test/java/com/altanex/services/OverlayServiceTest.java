/*
 * Starts OverlayService with default or preset preferences and checks what it produces. That
 * covers the foreground notification's title, action buttons and custom layout, and the colour of
 * the shared static background drawable. The static updateColors recomputes that colour from the
 * service's filterLevel, so a test can set the level directly and then read the result.
 */
package com.altanex.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altanex.screenfilterpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void postsNotificationWithLevelAndDefaultButtonsAndDimsBlack() {
        OverlayService service = Robolectric.setupService(OverlayService.class);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Screen Filter @ 50%", notification.extras.getString(Notification.EXTRA_TITLE));
        // Defaults: left STOP (choice 1), right pause/resume (0), extra hidden (19).
        assertEquals(2, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
        // The custom layout is a RemoteViews, so it is inflated into a throwaway FrameLayout to
        // reach the real child views.
        View content = notification.contentView.apply(context, new FrameLayout(context));
        assertEquals("Screen Filter @ 50%", ((TextView) content.findViewById(R.id.appName)).getText().toString());
        assertEquals(View.VISIBLE, content.findViewById(R.id.leftBtn).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.rightBtn).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.extraBtn).getVisibility());

        // FILTER_VALUE 12750 leaves a black layer at alpha 127.
        assertEquals(Color.argb(127, 0, 0, 0), OverlayService.backgroundDrawable.getColor());
    }

    @Test
    public void navbarSettingsFromApi31DimThroughTheAccessibilityOverlay() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("NAVBAR", true).putBoolean("NAVBAR_BUTTONS", true).commit();
        OverlayService service = Robolectric.setupService(OverlayService.class);
        // Turning both navbar options on leaves the colour unchanged here: the layer is still
        // plain black at alpha 127.
        assertEquals(Color.argb(127, 0, 0, 0), OverlayService.backgroundDrawable.getColor());

        // The field is written directly, so updateColors must be called before the drawable
        // reflects it. 20400 gives alpha 204, as 12750 gives 127: the level divided by 100 with
        // the fraction dropped.
        service.filterLevel = 20400;
        OverlayService.updateColors(service);
        assertEquals(Color.argb(204, 0, 0, 0), OverlayService.backgroundDrawable.getColor());
    }

    @Test
    public void colorStateMergesSelectedColorWithLevel() {
        // These keys go in the "FILTER_PREFS" file, not the default preferences the navbar test
        // writes. They are committed before the service starts so it reads them at creation.
        context.getSharedPreferences("FILTER_PREFS", 0).edit()
                .putBoolean("COLOR_STATE", true).putInt("FILTER_VALUE", 12750).commit();

        Robolectric.setupService(OverlayService.class);

        // Colour 10 (#ffff5e00) at strength "#40", under a black layer at alpha 127.
        assertEquals(Color.argb(160, 51, 18, 0), OverlayService.backgroundDrawable.getColor());
    }
}
