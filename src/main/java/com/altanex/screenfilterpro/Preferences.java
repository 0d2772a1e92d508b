package com.altanex.screenfilterpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

/**
 * Settings screen. While it is in the foreground it turns each preference change into an alarm, a
 * broadcast or an activity result code.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	Intent serviceIntent;
	Intent stopIntent;
	PendingIntent servicePendingIntent;
	PendingIntent stopPendingIntent;
	AlarmManager alarmManager;
	Calendar startTime;
	Calendar stopTime;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	String brightnessPath;
	
	/**
	 * Checks three sysfs paths in a fixed order and saves the first that exists under "MY_DIR". If
	 * none exists, brightnessPath becomes null and any earlier "MY_DIR" value is left in place.
	 * Needs editor, so it only works after onCreate.
	 */
	public void detectBrightnessPath() //try to automatically detect the current brightness value path based on best guess
	{		
		File f = new File("/sys/class/backlight/panel/brightness");
		File g = new File("/sys/class/backlight/pwm-backlight/brightness");
		File h = new File("/sys/class/leds/lcd-backlight/brightness");
		
		if (f.exists())
		{
			brightnessPath = "/sys/class/backlight/panel/brightness";
			editor.putString("MY_DIR", brightnessPath).commit();
		}
		else if (g.exists())
		{
			brightnessPath = "/sys/class/backlight/pwm-backlight/brightness";
			editor.putString("MY_DIR", brightnessPath).commit();
		}
		else if (h.exists())
		{
			brightnessPath = "/sys/class/leds/lcd-backlight/brightness";
			editor.putString("MY_DIR", brightnessPath).commit();
		}
		else
			brightnessPath = null;
	}
	
	@Override 
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		addPreferencesFromResource(R.layout.preferences);
		
		getListView().setVerticalScrollBarEnabled(false); //disable the scrollbar
		getActionBar().setDisplayHomeAsUpEnabled(true); //enable the back button in the ActionBar
		
		if (Build.VERSION.SDK_INT<21) //hide the home icon and set the action bar colour before Lollipop
		{
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setBackgroundDrawable(new ColorDrawable(0xFF444444));
		}
		else //remove the APK install detection toggle on Lollipop and later
		{
			CheckBoxPreference rootToggle = (CheckBoxPreference)findPreference("APK");
			PreferenceCategory category = (PreferenceCategory)findPreference("AUTO_PAUSE_CATEGORY");
			category.removePreference(rootToggle);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this); //get a default SharedPreferences instance
		editor = prefs.edit(); //get a SharedPreferences editor object for this activity
		
		serviceIntent = new Intent(this,OverlayService.class); //prepare intent for the overlay service
		stopIntent = new Intent("darkerpro.STOP"); //prepare intent for the stopping the service (i.e. removing the overlay)
		// Both PendingIntents are built once here with request code 0 and no flags. The same
		// objects are passed to setRepeating and cancel, so a cancel matches the alarm that was
		// scheduled.
		servicePendingIntent = PendingIntent.getService(this,0,serviceIntent,0); //make a pendingIntent for service
		stopPendingIntent = PendingIntent.getBroadcast(this,0,stopIntent,0); //setup pending intent for stopping the overlay
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE); //instantiate the alarm manager for purposes of scheduling auto-switch on/off
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) //let the Preferences content view's back button behave the same as the device's back button
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() 
	{		
		// Changes are only handled while resumed. Unregistering here pairs with the registration
		// in onResume.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{		
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The time itself is read from the separate ".hour" and ".minute" keys. If they are
		// missing, the time falls back to 00:00.
		if (key.equals("AUTO_ON") || key.equals("START_TIME")) //reschedule the intent to turn on the overlay
		{
			startTime = Calendar.getInstance();
			startTime.set(Calendar.HOUR_OF_DAY,prefs.getInt("START_TIME.hour", 0));
			startTime.set(Calendar.MINUTE,prefs.getInt("START_TIME.minute", 0));
			startTime.set(Calendar.SECOND, 0);
			// A time already passed today moves to tomorrow. For example, at 22:30 a start of
			// 07:00 is scheduled for 07:00 the next day. The comparison is strict, so a time equal
			// to now is not moved.
			if (startTime.getTimeInMillis() < System.currentTimeMillis()) //if the start time is earlier than the current time
				startTime.add(Calendar.DAY_OF_YEAR, 1); //schedule start time for tomorrow
			
			// Calling setRepeating again with the same PendingIntent replaces the earlier alarm
			// rather than adding a second one.
			if (prefs.getBoolean("AUTO_ON", false)) //setup the automatic switch on if enabled, cancel it if disabled
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, servicePendingIntent);
			else
				alarmManager.cancel(servicePendingIntent);
		}
		else if (key.equals("AUTO_OFF") || key.equals("STOP_TIME")) //reschedule the intent to turn off the overlay
		{
			stopTime = Calendar.getInstance();
			stopTime.set(Calendar.HOUR_OF_DAY,prefs.getInt("STOP_TIME.hour", 0));
			stopTime.set(Calendar.MINUTE,prefs.getInt("STOP_TIME.minute", 0));
			stopTime.set(Calendar.SECOND, 0);
			if (stopTime.getTimeInMillis() < System.currentTimeMillis()) //if the stop time is earlier than the current time
				stopTime.add(Calendar.DAY_OF_YEAR, 1); //schedule stop time for tomorrow
			
			if (prefs.getBoolean("AUTO_OFF", false)) //setup the automatic switch off if enabled, cancel it if disabled
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, stopTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, stopPendingIntent);
			else
				alarmManager.cancel(stopPendingIntent);
		}
		else if (key.equals("PRIORITY")||key.equals("NAVBAR"))
			sendBroadcast(new Intent("darkerpro.RESTART_SERVICE"));
		else if (key.equals("FORCE_COMPACT"))
			sendBroadcast(new Intent("darkerpro.REBUILD_BUTTONS"));
		else if (key.equals("HOLO_THEME"))
		{
			// The result code is only read by the caller after this activity finishes. A later
			// setResult, such as the ROOT branch below, overwrites this one.
			if (prefs.getBoolean("HOLO_THEME",false)) //use Holo theme
				setResult(10);
			else
				setResult(5);
		}
		else if (key.equals("APK")) //user enabled/disabled APK install detection
			sendBroadcast(new Intent("darkerpro.DETECT_APK_INSTALL"));
		else if (key.equals("LIGHT")) //toggle light sensor use
		{
			if (prefs.getBoolean("LIGHT",false)) //if enabling the feature, check if sensor is present
			{
				boolean sensorPresent=true;
				//check for presence of light sensor on device
				SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			    Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			    if (lightSensor == null) sensorPresent=false;
			    
				if (!sensorPresent)
				{
					// Unchecking persists false, and that change comes back through this listener
					// as a disable.
					CheckBoxPreference rootToggle = (CheckBoxPreference)findPreference("LIGHT");
					rootToggle.setChecked(false);
					Toast.makeText(this, getString(R.string.root_unsupported), Toast.LENGTH_SHORT).show(); //inform user that their device is unsupported
				}
				else sendBroadcast(new Intent("darkerpro.CONFIGURE_LIGHT_SENSOR")); //a receiver in the overlay service will handle this
			}
			else sendBroadcast(new Intent("darkerpro.CONFIGURE_LIGHT_SENSOR"));
		}
		else if (key.equals("ROOT")) //user enabled/disabled root brightness access
		{
			if (prefs.getBoolean("ROOT",false)) //if the preference is now enabled
			{
				detectBrightnessPath(); //autodetect brightness path
				// A brand containing "iaomi" is refused even when a brightness path was found.
				// Unchecking re-enters this listener with ROOT false, which sets result 2.
				if ((brightnessPath == null)||Build.BRAND.contains("iaomi")) //uncheck the option if path could not be found or device is Xiaomi
				{
					CheckBoxPreference rootToggle = (CheckBoxPreference)findPreference("ROOT");
					rootToggle.setChecked(false);
					Toast.makeText(this, getString(R.string.root_unsupported), Toast.LENGTH_SHORT).show(); //inform user that their device is unsupported
				}
				else
					setResult(2);
			}
			else
				setResult(2);
		}
	}
}
