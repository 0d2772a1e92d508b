/*
 * A dialog preference that stores a light threshold in lux as a persisted int, with 3 used when
 * nothing is stored. While the dialog is open, a light-sensor listener is registered, and it is
 * removed when the dialog closes. The seek bar is offset by one, so progress 0 to MAX_THRESHOLD
 * stores 1 to MAX_THRESHOLD + 1. Each move is saved at once and the summary is refreshed. Tapping
 * the maximum label opens a number-input dialog whose buttons go to the listeners in
 * app.preference.ui.
 */
package com.altanex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altanex.screenfilterpro.R;

import app.preference.ui.HideKeyboardClickListener;
import app.preference.ui.LightSensorListener;
import app.preference.ui.MaxThresholdClickListener;

public class SeekBarPreference extends DialogPreference {
	
	public static final int DEFAULT_VALUE = 0;
	public TextView currentValueView;
	public TextView thresholdValueView;
	public TextView maxThresholdView;
	public SeekBar thresholdSeekBar;
	public SensorManager sensorManager;
	public SensorEventListener sensorListener;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_threshold);
		// With no positive button, only Close remains. That is enough, since values are saved as
		// the slider moves.
		setPositiveButtonText(null);
		setNegativeButtonText(R.string.close);
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorListener = new LightSensorListener(this);
	}
	
	@Override
	public CharSequence getSummary() {
		return getPersistedInt(3) + " lux";
	}
	
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Registered at each opening and removed in onDialogClosed. 500000 is the sampling period
		// in microseconds, 0.5 s.
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), 500000);
		currentValueView = (TextView) view.findViewById(R.id.currentSensorValue);
		// Appends to the label text from the layout rather than replacing it.
		currentValueView.append(": - lux");
		thresholdValueView = (TextView) view.findViewById(R.id.thresholdValue);
		thresholdValueView.setText(String.valueOf(getPersistedInt(3)));
		maxThresholdView = (TextView) view.findViewById(R.id.maxThreshold);
		// Shows the highest storable value. With the default MAX_THRESHOLD of 99, the label reads
		// "/100".
		maxThresholdView.setText("/" + (getSharedPreferences().getInt("MAX_THRESHOLD", 99)+1) );
		maxThresholdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SeekBarPreference preference = SeekBarPreference.this;
				View dialogView = LayoutInflater.from(preference.getContext()).inflate(R.layout.dialog_brightness_input, null);
				EditText input = (EditText) dialogView.findViewById(R.id.brightness_input_edittext);
				// The input is limited to 5 characters.
				input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
				AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
				builder.setTitle(R.string.number_input_title);
				builder.setView(dialogView);
				builder.setPositiveButton(R.string.ok, new MaxThresholdClickListener(preference, dialogView, input));
				builder.setNegativeButton(R.string.cancel, new HideKeyboardClickListener(preference, dialogView));
				builder.show();
			}
		});
		thresholdSeekBar = (SeekBar) view.findViewById(R.id.thresholdSeekBar);
		thresholdSeekBar.setMax(getSharedPreferences().getInt("MAX_THRESHOLD", 99));
		// A stored value of 3 gives progress 2. This is set before the change listener below is
		// attached, so opening the dialog saves nothing.
		thresholdSeekBar.setProgress(getPersistedInt(3) - 1);
		thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Undoes the offset applied when the progress was set, so progress 0 stores 1.
				progress++;
				SeekBarPreference.this.thresholdValueView.setText(String.valueOf(progress));
				SeekBarPreference.saveThreshold(SeekBarPreference.this, progress);
				setSummary(getSummary());
			}
		});
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		// Runs whichever way the dialog closes, so the sensor listener never outlives the dialog.
		sensorManager.unregisterListener(sensorListener);
	}
	
	public static boolean saveThreshold(SeekBarPreference seekBarPreference, int progress) {
		// Returns the result of persistInt, which is false when the preference does not persist.
		return seekBarPreference.persistInt(progress);
	}
	
}
