/*
 * A preference that picks a time of day in a TimePicker dialog and saves it two ways: as hour and
 * minute ints under key+".hour" and key+".minute", and as the full calendar value persisted as a
 * long. calendar holds the current value. onSetInitialValue loads it, onBindDialogView copies it
 * into the picker, and a positive close copies the picker back. The summary is calendar formatted
 * with the device's time format.
 */
package com.altanex.screenfilterpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {
	
	TimePicker timePicker;
	Calendar	calendar;
	
	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public TimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPositiveButtonText(R.string.set);
		setNegativeButtonText(R.string.cancel);
		calendar = new GregorianCalendar();
	}

	@Override
	public CharSequence getSummary() {
		
		if (calendar == null)
			return null;

		return DateFormat.getTimeFormat(getContext())
				.format(new Date(calendar.getTimeInMillis()));
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// Runs on each dialog open after onCreateDialogView has made timePicker, so the picker
		// always starts at the saved time.
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		return (timePicker);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			
			// Only hour and minute are replaced; the date and seconds loaded in onSetInitialValue
			// stay in calendar, so the persisted millis keep that date.
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			SharedPreferences.Editor edit = getEditor();
			edit.putInt(getKey() + ".hour", timePicker.getCurrentHour());
			edit.putInt(getKey() + ".minute", timePicker.getCurrentMinute());
			edit.commit();
			setSummary(getSummary());

			// A listener can veto persisting the long, but the hour and minute ints above are
			// already committed by then.
			if (callChangeListener(calendar.getTimeInMillis())) {				
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as a string and parsed in onSetInitialValue as epoch milliseconds.
		return (a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		if (restoreValue) {
			
			// With no default, a missing persisted value falls back to the current time.
			if (defaultValue == null) {
				calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
			} else {				
				// A default that does not parse as a long throws NumberFormatException here.
				calendar.setTimeInMillis(getPersistedLong(Long.parseLong((String) defaultValue)));
			}
		} else {
			
			if (defaultValue == null) {
				calendar.setTimeInMillis(System.currentTimeMillis());
			} else {				
				calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
			}
		}
		setSummary(getSummary());
	}	
}
