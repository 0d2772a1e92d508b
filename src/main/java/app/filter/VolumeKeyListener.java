/*
 * Lets the volume keys step the brightness seek bar by one while its dialog has focus. Key down
 * makes the brightness file writable and moves the bar; key up locks the file again if the lock
 * checkbox is checked. Every volume key event is consumed.
 */
package app.filter;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.DataOutputStream;

public class VolumeKeyListener implements DialogInterface.OnKeyListener {
    public final BacklightController controller;
    public final DataOutputStream stream;
    public final SeekBar seekBar;
    public final CheckBox checkBox;

    public VolumeKeyListener(BacklightController controller, DataOutputStream stream, SeekBar seekBar, CheckBox checkBox) {
        this.controller = controller;
        this.stream = stream;
        this.seekBar = seekBar;
        this.checkBox = checkBox;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            BacklightController.setFileWritable(controller, stream, true);

            // Stops at the bar maximum; the down branch likewise stops at 1, so key presses never
            // take progress below 1.
            if (seekBar.getProgress() < seekBar.getMax()) {
                seekBar.incrementProgressBy(1);
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            BacklightController.setFileWritable(controller, stream, true);

            if (seekBar.getProgress() > 1) {
                seekBar.incrementProgressBy(-1);
            }
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
                event.getAction() == KeyEvent.ACTION_UP) {
            if (checkBox.isChecked()) {
                BacklightController.setFileWritable(controller, stream, false);
            }
            return true;
        }
        // Other keys return false, so the dialog handles them normally.
        return false;
    }
}
