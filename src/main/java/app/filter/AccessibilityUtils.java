/*
 * Static helpers that the filter screens and the launcher share. They hide the soft keyboard, tell
 * whether OverlayService is running, tell whether OverlayAccessibilityService is enabled in the
 * secure settings, and start a service in the way the running Android version needs. None of them
 * keeps state: each reads the system service or setting it needs on every call, so a result
 * reflects only the moment of that call.
 */
package app.filter;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.altanex.services.OverlayAccessibilityService;
import com.altanex.services.OverlayService;

/**
 * Static helpers for the keyboard, the filter service and the accessibility service.
 */
public class AccessibilityUtils {

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isOverlayServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A running service is matched by its class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OverlayService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same answer as isOverlayServiceRunning, so callers can use either name.
     */
    public static boolean isServiceRunning(Context context) {
        return isOverlayServiceRunning(context);
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        ComponentName overlayService = new ComponentName(context, OverlayAccessibilityService.class);
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null) {
            return false;
        }
        // The setting lists flattened component names separated by ':'.
        for (String enabledService : enabledServices.split(":")) {
            // unflattenFromString returns null for an entry without '/', and equals(null) is
            // false, so empty or malformed entries are skipped. Example:
            // "other.app/.Reader:pkg/cls" splits into two entries, and only the second can match.
            if (overlayService.equals(ComponentName.unflattenFromString(enabledService))) {
                return true;
            }
        }
        return false;
    }

    public static void startServiceCompat(Context context, Intent intent) {
        // From Android O on, a service started this way must call startForeground shortly after it
        // starts. Older versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else context.startService(intent);
    }
}
