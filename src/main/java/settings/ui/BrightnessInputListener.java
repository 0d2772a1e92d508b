/*
 * Applies a number typed into the brightness field to the activity's slider when the keyboard's
 * done action fires. The slider's own listener then stores and broadcasts the level.
 */
package settings.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.altanex.activities.SettingsActivity;

/**
 * Moves the brightness slider to the typed value on the keyboard's done action.
 */
public class BrightnessInputListener implements TextView.OnEditorActionListener {
    private final SettingsActivity activity;

    public BrightnessInputListener(final SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any action other than done is left entirely to the TextView.
        if (actionId != EditorInfo.IME_ACTION_DONE)
            return false;
        try {
            // The slider listener writes its value back into the field, so back finds nothing
            // to discard afterwards.
            activity.brightnessSeekBar.setProgress(Integer.parseInt(v.getText().toString()));
        } catch (NumberFormatException e) {
            // An empty field is left for the back key to restore.
        }
        // Returning false marks the action as not consumed, so the TextView's own handling of done
        // still runs.
        return false;
    }
}
