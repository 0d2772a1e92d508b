/*
 * Shows a dialog for picking a light threshold in lux. A seek bar writes its position straight to
 * this preference's stored int on every move. A light sensor listener, registered when the dialog
 * view is bound and removed when the dialog closes, shows the live reading. The seek bar's range
 * comes from a separate MAX_THRESHOLD value that a nested dialog lets the user change; it is
 * stored one below the number typed and shown one above its stored value, so both read the same.
 */
package com.altanex.screenfilterpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SeekBarPreference extends DialogPreference
{
	SeekBar seekBar;
	TextView thresholdView;
	TextView maxThresholdView;
	TextView currentValueView;
	Sensor sensor;
	SensorManager sensorManager;
	
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setDialogLayoutResource(R.layout.threshold_layout);
		// With no positive button the dialog offers only Close; nothing waits for confirmation
		// because the seek bar saves as it moves.
		setPositiveButtonText(null);
		setNegativeButtonText(R.string.close);
	}
	
	public SeekBarPreference(Context context, AttributeSet attrs) 
	{
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public SeekBarPreference(Context context) 
	{
		this(context, null);
	}
	
	@Override
	public CharSequence getSummary() 
	{
		// Falls back to 3 when nothing is stored yet, giving "3 lux"; the seek bar and value label
		// use the same default.
		return getPersistedInt(3) + " lux";
	}
	
	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		
		seekBar = (SeekBar)view.findViewById(R.id.thresholdSeekBar);
		currentValueView = (TextView)view.findViewById(R.id.currentSensorValue);
		thresholdView = (TextView)view.findViewById(R.id.thresholdValue);
		maxThresholdView = (TextView)view.findViewById(R.id.maxThreshold);
		maxThresholdView.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			public void onClick(View v)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(getContext()); //set up the maximum brightness threshold entry dialog
				b.setTitle(R.string.set_max_threshold);
				b.setMessage(R.string.specify_max_threshold);
				b.setIcon(android.R.drawable.ic_menu_edit);
				final EditText input = new EditText(getContext()); //set an EditText view to get user input 
				input.setMaxLines(1);
				input.setRawInputType(Configuration.KEYBOARD_12KEY);
				b.setView(input);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int whichButton) 
					{ 
						try
						{
							// A non-numeric or empty entry throws NumberFormatException here,
							// which is caught below and shown as the invalid-value toast instead
							// of being saved.
							int maxThreshold = Integer.parseInt(input.getText().toString().trim());
							// The value is clamped to 0..255 and then stored minus one: typing 100
							// stores 99, which later becomes seek bar max 99 and label "/100";
							// typing 300 clamps to 255 and stores 254.
							if(maxThreshold<0) maxThreshold=0;
							if(maxThreshold>255) maxThreshold=255;
							if((Integer.toString(maxThreshold).length())>0) //do not commit empty input
								getSharedPreferences().edit().putInt("MAX_THRESHOLD", maxThreshold-1).commit();
						}
						catch (Exception exc)
						{
							Toast.makeText(getContext(), getContext().getResources().getString(R.string.invalid_max_threshold), Toast.LENGTH_SHORT).show();
						}
					}
				}); 
				b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int whichButton)
					{ 
						//nothing to do here 
					}
				});
				b.show(); //show the dialog
			}
		});
		
		// The custom track and thumb drawables are used only when the Holo theme preference is
		// off; with Holo on, the seek bar keeps its default look.
		if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("HOLO_THEME", false))
		{
			seekBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.scrubber_progress)); //use a custom seek bar track theme
			seekBar.setThumb(getContext().getResources().getDrawable(R.drawable.scrubber_control_selector)); //use a custom seek bar thumb theme
		}
		currentValueView.setText(getContext().getResources().getString(R.string.current_sensor_value) + ": - lux");
		// The stored max defaults to 99, so the bar runs 0..99 and the label reads "/100" until
		// the user sets a maximum.
		seekBar.setMax(getSharedPreferences().getInt("MAX_THRESHOLD", 99)); //set seek bar max to max threshold brightness
		seekBar.setProgress(getPersistedInt(3));
		thresholdView.setText(Integer.toString(getPersistedInt(3)));
		maxThresholdView.setText("/" + (getSharedPreferences().getInt("MAX_THRESHOLD", 99) + 1));
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
             {
            	thresholdView.setText(progress + "");
 				// The value is saved on every change, including programmatic ones, and
 				// notifyChanged refreshes the summary shown in the preference list.
 				persistInt(progress);
 				notifyChanged();
             }

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				//not required
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				//not required
				
			}
         });
		
		// The manager and sensor are looked up once and reused each time the dialog is reopened.
		if (sensorManager == null) 
		{
			sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		}

		// The sampling period is in microseconds, asking for about two readings a second; the
		// matching unregister is in onDialogClosed, so the sensor is only listened to while the
		// dialog is up.
		sensorManager.registerListener(sensorListener, sensor, 500000);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
	}
	
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(final SensorEvent event) 
		{
			if (currentValueView != null)
				currentValueView.post(new Runnable() {
			         public void run() {
			             currentValueView.setText(getContext().getResources().getString(R.string.current_sensor_value) + ": "  + (int) event.values[0] + " lux");
			         }
			     });
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			// Not required	            
		}
	};
}
