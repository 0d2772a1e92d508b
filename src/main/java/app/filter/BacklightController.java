/*
 * Holds the context and the two preference stores that the brightness listeners share, along with
 * a list of backlight brightness file paths. setFileWritable writes a chmod command for the path
 * stored under MY_DIR to a caller-supplied command stream, so listeners can unlock the file before
 * a write and lock it again afterwards.
 */
package app.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.DataOutputStream;

public class BacklightController {
    public static final String[] brightnessPaths = {
            "/sys/class/backlight/pwm-backlight/brightness",
            "/sys/class/leds/lcd-backlight/brightness",
            "/sys/class/backlight/panel/brightness",
    };

    /**
     * BrightnessSeekListener writes no brightness value while this is -1.
     */
    public int selectedPathIndex = -1;

    public SharedPreferences filterPrefs;
    public SharedPreferences defaultPrefs;
    public Context context;

    public BacklightController(Context context) {
        this.context = context;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        filterPrefs = context.getSharedPreferences("FILTER_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Exceptions are printed and swallowed, so callers never learn whether the chmod command
     * reached the stream.
     */
    public static void setFileWritable(BacklightController controller, DataOutputStream stream, boolean write) {
        try {
            stream.writeBytes((write ? "chmod 644 " : "chmod 444 ") +
                    controller.defaultPrefs.getString("MY_DIR", "") + "\n");
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
