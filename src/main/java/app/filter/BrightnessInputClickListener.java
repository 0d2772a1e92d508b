/*
 * Lets the user type a new maximum brightness in a dialog and clamps it between the lower bound
 * shown in maxHint and 255. The result is stored as MAX_BRIGHTNESS in filterPrefs and applied to
 * the label and the seek bar range. The dialog is built fresh on each click from the controller's
 * context, and both buttons hide the soft keyboard.
 */
package app.filter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altanex.screenfilterpro.R;

public class BrightnessInputClickListener implements View.OnClickListener {
    public final BacklightController controller;
    public final TextView maxHint;
    public final TextView maxLabel;
    public final SeekBar seekBar;

    public BrightnessInputClickListener(BacklightController controller, TextView maxHint, TextView maxLabel, SeekBar seekBar) {
        this.controller = controller;
        this.maxHint = maxHint;
        this.maxLabel = maxLabel;
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(View v) {
        View contentView = LayoutInflater.from(controller.context).inflate(R.layout.dialog_brightness_input, null);
        EditText editText = contentView.findViewById(R.id.brightness_input_edittext);
        // The hint shows the allowed range, from the lower bound in maxHint up to 255.
        editText.setHint(maxHint.getText().toString() + " - 255");

        AlertDialog.Builder builder = new AlertDialog.Builder(controller.context);
        builder.setTitle(R.string.number_input_title);
        builder.setView(contentView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A blank or non-numeric entry, or non-numeric maxHint text, throws
                    // NumberFormatException; the catch below then leaves the stored maximum, label
                    // and seek bar unchanged and skips hiding the keyboard.
                    int value = Integer.parseInt(editText.getText().toString());
                    int defaultValue = Integer.parseInt(maxHint.getText().toString());
                    // Clamps to [defaultValue, 255]: with defaultValue 20, input 300 stores 255,
                    // input 5 stores 20, and input 100 stores 100.
                    if (value > 255) {
                        controller.filterPrefs.edit().putInt("MAX_BRIGHTNESS", 255).apply();
                    } else if (value < defaultValue) {
                        controller.filterPrefs.edit().putInt("MAX_BRIGHTNESS", defaultValue).apply();
                    } else {
                        controller.filterPrefs.edit().putInt("MAX_BRIGHTNESS", value).apply();
                    }
                    // The label and seek bar read the value back from prefs, so both show the
                    // clamped number rather than the raw input.
                    maxLabel.setText("/" + String.valueOf(controller.filterPrefs.getInt("MAX_BRIGHTNESS", 255)));
                    seekBar.setMax(controller.filterPrefs.getInt("MAX_BRIGHTNESS", 255));
                    AccessibilityUtils.hideKeyboard(controller.context, contentView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AccessibilityUtils.hideKeyboard(controller.context, contentView);
            }
        });

        builder.show();
    }
}
