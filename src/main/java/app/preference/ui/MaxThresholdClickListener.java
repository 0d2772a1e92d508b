/*
 * Applies a typed maximum threshold when a dialog button is pressed: it hides the keyboard, parses
 * the text, and stores the zero-based value under MAX_THRESHOLD. It then updates the shown maximum
 * label and the seek bar range to match.
 */
package app.preference.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.filter.AccessibilityUtils;

import com.altanex.views.SeekBarPreference;

public class MaxThresholdClickListener implements DialogInterface.OnClickListener {

    public final SeekBarPreference preference;
    public final View view;
    public final EditText editText;

    public MaxThresholdClickListener(SeekBarPreference preference, View view, EditText editText) {
        this.preference = preference;
        this.view = view;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccessibilityUtils.hideKeyboard(preference.getContext(), view);
        final String editTextInput = editText.getText().toString();

        if (!editTextInput.isEmpty()) {
            // The stored maximum is zero-based, one less than the value entered
            int max;
            try {
                max = Integer.parseInt(editTextInput) - 1;
            } catch (NumberFormatException e) {
                // Text that is no number, such as a lone "-", stores nothing, as empty input does.
                return;
            }
            // Entries of 0 or below clamp to 0, so entering 0 gives -1, stored as 0 and shown as
            // /1.
            if (max < 0) {
                max = 0;
            }
            preference.getEditor().putInt("MAX_THRESHOLD", max).apply();
            // Label and seek bar follow the stored value: entering 50 stores 49, shows /50 and
            // sets the seek bar max to 49.
            preference.maxThresholdView.setText("/" + (max + 1));
            preference.thresholdSeekBar.setMax(max);
        }
    }
}
