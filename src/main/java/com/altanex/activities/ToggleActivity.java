/*
 * Flips the overlay service on or off each time this activity is launched, then closes the
 * activity without ever setting a layout. onCreate and onActivityResult both lead into
 * toggleOverlay. When overlay permission is missing, it opens the system permission screen with
 * request code 3 and stays open so the toggle is retried on return. Starting the service may also
 * open accessibility settings with a toast.
 */
package com.altanex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import app.filter.AccessibilityUtils;

import com.altanex.screenfilterpro.R;
import com.altanex.services.OverlayService;

public class ToggleActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toggleOverlay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the overlay permission screen
        if (requestCode == 3)
            toggleOverlay();
    }

    /**
     * Stops the overlay service if it is running; otherwise starts it through the branch that
     * matches the platform version.
     */
    public final void toggleOverlay() {
        if (AccessibilityUtils.isOverlayServiceRunning(this))
            stopService(new Intent(this, OverlayService.class));
        else {
            // On Android 12 and later, no overlay permission is checked here, and accessibility
            // settings open whenever the accessibility service is off, without consulting the
            // ACCESSIBILITY preference.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent serviceIntent = new Intent(this, OverlayService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(serviceIntent);
                else startService(serviceIntent);

                if (!AccessibilityUtils.isAccessibilityServiceEnabled(this)) {
                    Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

                    startActivity(settingsIntent);
                    Toast.makeText(this, R.string.toast_enable_accessibility, Toast.LENGTH_LONG).show();
                }
            } else {
                boolean canDrawOverlays = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    canDrawOverlays = Settings.canDrawOverlays(this);

                if (canDrawOverlays) {
                    Intent serviceIntent = new Intent(this, OverlayService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(serviceIntent);
                    else startService(serviceIntent);

                    // This path finishes here rather than at the end of the method; settings then
                    // open only when ACCESSIBILITY is true and the service is still off.
                    finish();

                    if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ACCESSIBILITY", false)
                            || AccessibilityUtils.isAccessibilityServiceEnabled(this))
                        return;

                    Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

                    startActivity(settingsIntent);
                    Toast.makeText(this, R.string.toast_enable_accessibility, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

                    startActivityForResult(intent, 3);
                    Toast.makeText(this, R.string.toast_overlay_permission, Toast.LENGTH_LONG).show();
                    // Returning without finishing keeps the activity alive, so onActivityResult
                    // receives request code 3 and toggles again.
                    return;
                }
            }
        }
        finish();
    }
}
