/*
 * An EditText for a brightness value that watches for the back key being released before the input
 * method handles it. It then compares the settings screen's brightness input text with its
 * brightness seek bar's progress. If the two differ, it resets the text to the progress, moves the
 * cursor to the end and shows a toast saying the change was discarded. The listener must be a
 * SettingsActivity.ImeBackListener, because it is cast to that type to reach the activity.
 */
package com.altanex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.altanex.activities.SettingsActivity;
import com.altanex.screenfilterpro.R;

public class BrightnessEditText extends EditText {

	/**
	 * Declares no methods, so it serves only as the type of the listener field.
	 */
	public interface OnEditTextImeBackListener {
	}
	
	public OnEditTextImeBackListener imeBackListener;

	public BrightnessEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release of the back key is handled, so one press runs the check once rather
		// than on both down and up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
			if (imeBackListener != null) { 
				// A listener of any other implementing type makes this cast throw
				// ClassCastException.
				SettingsActivity.ImeBackListener imeBackListener = (SettingsActivity.ImeBackListener)this.imeBackListener;
				// Restore the seek bar value when the keyboard is closed with unapplied input
				if (!imeBackListener.settingsActivity.brightnessInput.getText().toString().equals(Integer.toString(imeBackListener.settingsActivity.brightnessSeekBar.getProgress()))) {
					imeBackListener.settingsActivity.brightnessInput.setText(String.valueOf(imeBackListener.settingsActivity.brightnessSeekBar.getProgress()));
					// Setting the text places the cursor at the start, so it is moved to the end
					// of the restored number.
					imeBackListener.settingsActivity.brightnessInput.setSelection(imeBackListener.settingsActivity.brightnessInput.getText().length());
					Toast.makeText(imeBackListener.settingsActivity, imeBackListener.settingsActivity.getString(R.string.brightness_change_discarded), Toast.LENGTH_SHORT).show();
				}
			}
	    }
	    // The event is always passed on, so the default back handling still runs after the check.
	    return super.onKeyPreIme(keyCode, event);
	}
	
	public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
		imeBackListener = listener;
	}
}
