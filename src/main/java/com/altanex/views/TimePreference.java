/*
 * A dialog preference for picking a time of day. Hour and minute are stored under the key plus
 * ".hour" and ".minute". The summary formats them with the device's time format, and they preload
 * a TimePicker when the dialog opens. On Set, both are written, the summary is rebuilt, and the
 * shared calendar's millis are persisted under the key itself. getSummary loads the stored fields
 * into that calendar, so it must run before persistLong.
 */
package com.altanex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.altanex.screenfilterpro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {

	public Calendar calendar;
	public TimePicker timePicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		calendar = new GregorianCalendar();
		setPositiveButtonText(R.string.set);
		setNegativeButtonText(R.string.cancel);
	}

	@Override
	public CharSequence getSummary() {
		// Missing keys fall back to the calendar's current fields, which begin as the time the
		// preference was created.
		calendar.set(Calendar.HOUR_OF_DAY, getSharedPreferences().getInt(getKey() + ".hour", calendar.get(Calendar.HOUR_OF_DAY)));
		calendar.set(Calendar.MINUTE, getSharedPreferences().getInt(getKey() + ".minute", calendar.get(Calendar.MINUTE)));
		return DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()));
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// timePicker is created in onCreateDialogView, which runs before this bind.
		timePicker.setCurrentHour(getSharedPreferences().getInt(getKey() + ".hour", calendar.get(Calendar.HOUR_OF_DAY)));
		timePicker.setCurrentMinute(getSharedPreferences().getInt(getKey() + ".minute", calendar.get(Calendar.MINUTE)));
	}

	@Override
	public View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		// Follows the device's 12- or 24-hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return timePicker;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			SharedPreferences.Editor editor = getEditor();
			editor.putInt(getKey() + ".hour", timePicker.getCurrentHour());
			editor.putInt(getKey() + ".minute", timePicker.getCurrentMinute());
			editor.apply();
			// apply() updates the in-memory preferences at once, so getSummary reads the new hour
			// and minute into calendar before persistLong stores its millis.
			setSummary(getSummary());
			persistLong(calendar.getTimeInMillis());
	        notifyChanged();
		}
	}
	
}
