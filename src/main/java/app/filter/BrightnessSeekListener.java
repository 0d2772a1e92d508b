/*
 * Turns seek bar movement into brightness writes: each progress change becomes an echo command to
 * the path stored under MY_DIR, sent over the shared command stream. Touch start makes the file
 * writable, and touch end makes it read-only again only when the lock checkbox is checked.
 */
package app.filter;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;

public class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final BacklightController controller;
    public final SeekBar seekBar;
    public final DataOutputStream stream;
    public final TextView valueView;
    public final CheckBox checkBox;

    public BrightnessSeekListener(BacklightController controller, SeekBar seekBar, DataOutputStream stream, TextView valueView, CheckBox checkBox) {
        this.controller = controller;
        this.seekBar = seekBar;
        this.stream = stream;
        this.valueView = valueView;
        this.checkBox = checkBox;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int brightness, boolean fromUser) {
        // Progress 0 is raised to 1, so the value written and shown is never below 1;
        // setProgress(1) can call back into this method with 1.
        if (brightness < 1) {
            brightness = 1;
            seekBar.setProgress(1);
        }
        if (controller.selectedPathIndex != -1) {
            try {
                // Writes even when the change did not come from the user, such as a programmatic
                // setProgress.
                stream.writeBytes("echo " + brightness + " > " + controller.defaultPrefs.getString("MY_DIR", "") + "\n");
                stream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        valueView.setText(String.valueOf(brightness));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        BacklightController.setFileWritable(controller, stream, true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (checkBox.isChecked()) {
            BacklightController.setFileWritable(controller, stream, false);
        }
    }
}
