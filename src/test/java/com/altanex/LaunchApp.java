/*
 * Smoke run that prints what it sees and asserts nothing. It drives the launcher activity, builds
 * the filter service from the intent the launcher started, and opens the settings screen from the
 * notification's content intent, printing what each step shows. Each step consumes the previous
 * step's output, so the steps must run in this order.
 */
package com.altanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.altanex.activities.SettingsActivity;
import com.altanex.activities.ToggleActivity;
import com.altanex.services.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric (run with -Dtest=LaunchApp): the launcher, the filter service it
 * starts, and the settings screen that the notification opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ToggleActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Robolectric returns null here if the launcher started no service, and the next line
        // would then throw.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Launcher started " + started.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1. getLastForegroundNotification below
        // reads whatever foreground notification the service posted by then.
        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("  button: " + action.title);
        }
        // %08x prints the colour as eight hex digits, alpha first.
        System.out.printf("Filter colour: #%08x%n", OverlayService.backgroundDrawable.getColor());

        // getSavedIntent recovers the Intent inside the PendingIntent, so the settings screen
        // starts as a tap on the notification would start it.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, content).setup().get();
        // Idling runs work posted to the main looper, such as showing the dialog read on the last
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen " + settings.getTitle() + ":");
        print(settings.getWindow().getDecorView());
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Walks the view tree depth first, skipping hidden views together with their children.
     * CompoundButton is tested before TextView because it is a TextView subclass. Spinner and
     * ProgressBar (which covers SeekBar) are printed by value as leaves, and any other ViewGroup
     * is recursed into.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof Spinner) {
            System.out.println("  < " + ((Spinner) view).getSelectedItem() + " >");
        } else if (view instanceof ProgressBar) {
            System.out.println("  slider " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
