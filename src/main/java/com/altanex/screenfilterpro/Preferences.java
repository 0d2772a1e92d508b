package com.altanex.screenfilterpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.altanex.receivers.Automator;

import java.io.File;

/**
 * Settings screen. While it is in the foreground it turns each preference change into an alarm, a
 * broadcast or an activity result code.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{	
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
		
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) //hide the home icon and set the action bar colour before Lollipop
		{
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		}
		else //remove the APK install detection toggle on Lollipop and later
		{
			CheckBoxPreference rootToggle = (CheckBoxPreference)findPreference("APK");
			PreferenceCategory category = (PreferenceCategory)findPreference("AUTO_PAUSE_CATEGORY");
			category.removePreference(rootToggle);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this); //get a default SharedPreferences instance
		editor = prefs.edit(); //get a SharedPreferences editor object for this activity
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
		// Automator arms, moves or cancels its own START and STOP alarms from these preferences.
		if (key.equals("AUTO_ON") || key.equals("START_TIME")) //reschedule the intent to turn on the overlay
			Automator.scheduleAutoOn(this);
		else if (key.equals("AUTO_OFF") || key.equals("STOP_TIME")) //reschedule the intent to turn off the overlay
			Automator.scheduleAutoOff(this);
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
