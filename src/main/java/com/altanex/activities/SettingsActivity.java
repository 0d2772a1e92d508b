package com.altanex.screenfilterpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Main settings screen. Choices are saved to FILTER_PREFS, and the overlay service is signalled
 * through the broadcast intents built in onCreate.
 */
public class SettingsActivity extends Activity implements AdapterView.OnItemSelectedListener {

	SharedPreferences defaultPrefs, filterPrefs;
	SharedPreferences.Editor prefsEditor;
	Intent serviceIntent, schedulerIntent, updateBrightnessIntent,
	tempBrightnessIntent, rebuildButtonsIntent, windowParamsIntent,
	opacityIntent, set20Intent, pingIntent;
	ToggleButton filterToggle;
	SeekBar filterSeekBar, rootSeekBar, opacitySeekBar;
	TextView filterPercent, maxBrightnessLevel, rootBrightnessText, colorStrengthText; 
	CheckBox colorCheckBox, statusbarCheckBox, brightnessCheckBox, blackoutCheckBox, capacitiveCheckBox, lockCheckBox;
	EditText editText;
	Spinner leftSpinner, rightSpinner, extraSpinner;
	Drawable colorIcon;
	ColorAdapter colorAdapter;
	ColorPicker customColorPicker;
	AlertDialog rootDialog, colorDialog, customColorDialog, extraDialog;
	Process suProcess;
	DataOutputStream suOutput;
	ArrayList <String> colors = new ArrayList<String>(32);
	int rootBrightness, selectedColor, selectedColorIndex, opacityValue, strengthLevel, pendingValue;
	boolean isNewColor;
	float [] hsv = new float[3];
	
	private BroadcastReceiver serviceReceiver = new ServiceStateReceiver(this);
	
	public void resetThemeDrawables() {
		
		filterToggle.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_toggle_holo_dark));

		filterSeekBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.scrubber_progress));
		filterSeekBar.setThumb(getResources().getDrawable(
				R.drawable.scrubber_control_selector));

		colorCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		statusbarCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		brightnessCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		blackoutCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		capacitiveCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		// Dropping the cached dialogs makes each one rebuild on its next show, so it picks up the
		// drawables just set instead of keeping the old theme.
		rootDialog = colorDialog = customColorDialog = extraDialog = null;
		
	}
	
	public void showCustomColorDialog(boolean isNew) {
				
		isNewColor = isNew;

		if (customColorDialog == null) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.custom_color_picker, null);
			customColorPicker = (ColorPicker) view.findViewById(R.id.customColorPicker);
		
			builder.setTitle(getString(R.string.custom_color_title));
			builder.setView(view);
			builder.setPositiveButton(R.string.ok, new CustomColorOkListener(this));
			builder.setNeutralButton(R.string.delete, new DeleteColorListener(this));
			builder.setNegativeButton(R.string.cancel, new CancelColorListener(this));
			customColorDialog = builder.create();
		}
 
		// A new color starts from opaque white. An edit starts from the stored string, which
		// Color.parseColor must accept, and selectedColorIndex must be a valid index into colors.
		if (isNewColor == true) {
			Color.colorToHSV(Color.parseColor("#ffffffff"), hsv);
		} else {
			Color.colorToHSV(Color.parseColor(colors.get(selectedColorIndex)), hsv);
		}
		// The picker gets this same array object, not a copy, so its edits are visible through
		// hsv.
		customColorPicker.hsv = hsv;
		customColorDialog.show();
		
		// Delete is disabled for a new color and when only one color is left, so this dialog can
		// never empty the list.
		if (isNewColor == true || colors.size() == 1) {
			customColorDialog.getButton(
					DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
		} else {
			customColorDialog.getButton(
					DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
		}
	}
	
    public void showRootDialog() {
    	
    	if (rootDialog == null) {    		
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	    	builder.setTitle(getString(R.string.root_title));
	    	
	    	View view = getLayoutInflater().inflate(R.layout.root_layout, null);
			builder.setView(view);
			
	    	maxBrightnessLevel = (TextView) view.findViewById(R.id.maxBrightnessLevel);
	    	
	    	rootBrightnessText = (TextView) view.findViewById(R.id.rootBrightness);
			rootSeekBar = (SeekBar) view.findViewById(R.id.rootSeekBar);
			// The slider range comes from MAX_BRIGHTNESS, default 255, and the same limit is shown
			// as "/max".
			rootSeekBar.setMax(filterPrefs.getInt("MAX_BRIGHTNESS", 255));
	    	maxBrightnessLevel.setText("/"+Integer.toString(filterPrefs.getInt("MAX_BRIGHTNESS", 255)));
	    	lockCheckBox = (CheckBox) view.findViewById(R.id.lockCheckBox);
			lockCheckBox.setChecked(filterPrefs.getBoolean("LOCK_STATE", true));
			
			// Here HOLO_THEME defaults to false on every API level, unlike in onCreate.
			if (!defaultPrefs.getBoolean("HOLO_THEME", false)) {
				
				rootSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.scrubber_progress));
				rootSeekBar.setThumb(getResources().getDrawable(R.drawable.scrubber_control_selector));
				lockCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.btn_check));
			}
			
			readBrightness();
			builder.setOnKeyListener(new DialogKeyListener(this));
			
			try {
			
				// The su shell is started once, when the dialog is first built. Any failure is
				// ignored, so suOutput can be null afterwards.
				suProcess = Runtime.getRuntime().exec("su");
				suOutput = new DataOutputStream(suProcess.getOutputStream());
			} catch (Exception e) {
			}
			
			rootSeekBar.setOnSeekBarChangeListener(new RootBrightnessListener(this));
			lockCheckBox.setOnClickListener(new LockCheckListener(this));
			maxBrightnessLevel.setOnClickListener(new MaxBrightnessClickListener(this));
			builder.setPositiveButton(R.string.close, null);	    	
			rootDialog = builder.create();	
    	} else {
    		readBrightness();
    	}
    	rootDialog.show();
    }

	/**
	 * Reads the first line of the file at MY_DIR as an integer. On any failure rootBrightness
	 * becomes -1, and the slider and text keep their previous values.
	 */
	public void readBrightness() {
				
		try {
			suProcess = Runtime.getRuntime().exec("cat "+defaultPrefs.getString("MY_DIR", ""));
			rootBrightness = Integer.parseInt((new BufferedReader(new InputStreamReader(
					suProcess.getInputStream()), 100)).readLine());
			rootSeekBar.setProgress(rootBrightness);
			rootBrightnessText.setText(Integer.toString(rootBrightness));
		} catch (Exception e) {
			rootBrightness = -1;
		}
	}
	
	public void showColorDialog() {
	
		if (colorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.color_picker, null);
			
			builder.setTitle(getString(R.string.color_title));
			builder.setView(view);
			
			colorStrengthText = (TextView) view.findViewById(R.id.colorStrength);
			opacityValue = filterPrefs.getInt("OPACITY_VALUE", 4);
			// OPACITY_VALUE runs 0..9 and is shown 1-based, so the default 4 displays as 5.
			strengthLevel = opacityValue + 1;
			
			colorStrengthText.setText(getString(R.string.color_strength)+": "+strengthLevel);
			opacitySeekBar = (SeekBar) view.findViewById(R.id.opacitySeekBar);
			
			GridView view1 = (GridView) view.findViewById(R.id.colorsGridView);
			// SELECTED_COLOR is 1-based; onCreateOptionsMenu subtracts 1 before indexing colors.
			selectedColor = filterPrefs.getInt("SELECTED_COLOR", 10);
	
			colorAdapter = new ColorAdapter(this);
			view1.setAdapter(colorAdapter);
			view1.setOnItemClickListener(new ColorItemClickListener(this));
			view1.setOnItemLongClickListener(new ColorItemLongClickListener(this));
			
			if (!defaultPrefs.getBoolean("HOLO_THEME", false)) {
			
				opacitySeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.scrubber_progress));
				opacitySeekBar.setThumb(getResources().getDrawable(R.drawable.scrubber_control_selector));
			}
			
			// A max of 9 gives the ten steps 0..9 that match OPACITY_VALUE.
			opacitySeekBar.setMax(9);
			opacitySeekBar.setProgress(filterPrefs.getInt("OPACITY_VALUE", 4));
			opacitySeekBar.setOnSeekBarChangeListener(new OpacityChangeListener(this));
			builder.setPositiveButton(R.string.add, new AddColorListener(this));
			builder.setNegativeButton(R.string.close, null);
			colorDialog = builder.create();
		}
		colorDialog.show();
	}
	
	/**
	 * Joins the colors with ';', for example "#ff000000;#ffffffff". An empty list is stored as
	 * ";", which split(";") in onCreate turns back into an empty list.
	 */
	public void saveColors() {
		
		String colorList;
		
		if (colors.isEmpty() == true) {
			colorList = ";";
		} else {
			colorList = colors.get(0);
			
			for (int i = 1; i < colors.size(); i++) {
				colorList += ";" + colors.get(i);
			}
		}
		prefsEditor.putString("COLORS", colorList).commit();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1 is the scheduler screen. Results 10 and 2 recreate this activity from its
    	// own intent; result 5 only reapplies the non-holo drawables.
    	if (requestCode == 1) {
    		if (resultCode == 10 || resultCode == 2) {    		
    			Intent intent = getIntent();
    			finish();
    			startActivity(intent);
    		}
    		if (resultCode == 5) {
    			resetThemeDrawables();
    		}
    	}
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// The action bar is styled only before Lollipop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {			
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		};
			
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		filterPrefs = getSharedPreferences("FILTER_PREFS", Activity.MODE_PRIVATE);
		prefsEditor = filterPrefs.edit();
		
		// With no COLORS key, the default "" splits into one empty string, so colors gets a single
		// empty entry.
		String []tmp = filterPrefs.getString("COLORS", "").split(";");
		
		for (int i = 0; i < tmp.length; i++) {
			colors.add(tmp[i]);
		}
		
		filterToggle = (ToggleButton) findViewById(R.id.filterToggle);
		filterSeekBar = (SeekBar) findViewById(R.id.filterSeekBar);
		filterPercent = (TextView) findViewById(R.id.filterPercent);
		colorCheckBox = (CheckBox) findViewById(R.id.colorCheckBox);
		statusbarCheckBox = (CheckBox) findViewById(R.id.statusbarCheckBox);
		brightnessCheckBox = (CheckBox) findViewById(R.id.brightnessCheckBox);
		blackoutCheckBox = (CheckBox) findViewById(R.id.blackoutCheckBox);
		capacitiveCheckBox = (CheckBox) findViewById(R.id.capacitiveCheckBox);
		
		// HOLO_THEME defaults to true on Lollipop and later. The custom drawables are applied only
		// when it is false.
		if (!defaultPrefs.getBoolean("HOLO_THEME", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {			
			resetThemeDrawables();
		}
		
		// FILTER_VALUE is stored scaled by 255, and dividing gives the percent 0..100. The default
		// 12750 / 255 = 50.
		filterPercent.setText(Integer.toString(filterPrefs.getInt("FILTER_VALUE", 12750) / 255));
		colorCheckBox.setChecked(filterPrefs.getBoolean("COLOR_STATE", false));
		statusbarCheckBox.setChecked(filterPrefs.getBoolean("STATUSBAR_STATE", false));
		brightnessCheckBox.setChecked(filterPrefs.getBoolean("BRIGHTNESS_STATE", false));
		blackoutCheckBox.setChecked(filterPrefs.getBoolean("BLACKOUT_STATE", false));
		capacitiveCheckBox.setChecked(filterPrefs.getBoolean("CAPACITIVE_STATE", false));

		leftSpinner = (Spinner) findViewById(R.id.left_spinner);
		rightSpinner = (Spinner) findViewById(R.id.right_spinner);
		extraSpinner = (Spinner) findViewById(R.id.extra_spinner);
		leftSpinner.setSelection(filterPrefs.getInt("LEFT_SPINNER_CHOICE", 1));
		rightSpinner.setSelection(filterPrefs.getInt("RIGHT_SPINNER_CHOICE", 0));
		extraSpinner.setSelection(filterPrefs.getInt("EXTRA_SPINNER_CHOICE", 19));
		leftSpinner.setOnItemSelectedListener(this);
		rightSpinner.setOnItemSelectedListener(this);	
		extraSpinner.setOnItemSelectedListener(this);
		serviceIntent = new Intent(this, OverlayService.class);
		schedulerIntent = new Intent(this, Preferences.class);
		updateBrightnessIntent = new Intent("darkerpro.UPDATE_BRIGHTNESS");
		tempBrightnessIntent = new Intent("darkerpro.UPDATE_TEMP_BRIGHTNESS");
		rebuildButtonsIntent = new Intent("darkerpro.REBUILD_BUTTONS");
		windowParamsIntent = new Intent("darkerpro.UPDATE_WINDOW_PARAMS");
		opacityIntent = new Intent("darkerpro.UPDATE_OPACITY");
		set20Intent = new Intent("darkerpro.SET_20");
		pingIntent = new Intent("darkerpro.PING_SERVICE");
		
		// This receiver is registered here and unregistered in onDestroy; the two calls must stay
		// paired.
		IntentFilter filter = new IntentFilter("darkerpro.SERVICE_STARTED");
		
	    filter.addAction("darkerpro.SERVICE_STOPPED");
	    filter.addAction("darkerpro.TOGGLE_COLOR");
	    this.registerReceiver(serviceReceiver, filter);
						
		filterToggle.setOnClickListener(new FilterToggleListener(this));
		filterSeekBar.setMax(100);
		filterSeekBar.setProgress(filterPrefs.getInt("FILTER_VALUE", 12750) / 255);
		filterSeekBar.setOnSeekBarChangeListener(new FilterSeekBarListener(this));
		colorCheckBox.setOnClickListener(new ColorCheckListener(this));
		statusbarCheckBox.setOnClickListener(new StatusbarCheckListener(this));
		brightnessCheckBox.setOnClickListener(new BrightnessCheckListener(this));
		blackoutCheckBox.setOnClickListener(new BlackoutCheckListener(this));
		capacitiveCheckBox.setOnClickListener(new CapacitiveCheckListener(this));	
		
		// The warning appears only once, because the flag is committed right after the dialog is
		// shown.
		if (filterPrefs.getBoolean("WARNING_SHOWN", false) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.warning_title));
			builder.setMessage(getString(R.string.warning));
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			prefsEditor.putBoolean("WARNING_SHOWN", true).commit();
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem color = menu.findItem(R.id.color_settings);
		MenuItem root = menu.findItem(R.id.root_settings);
		
		if (defaultPrefs.getBoolean("ROOT", false) == false) {			
			root.setVisible(false);
		}
		colorIcon = getResources().getDrawable(R.drawable.color);		
		// SELECTED_COLOR is 1-based. colors must hold at least that many entries (10 for the
		// default), or get throws.
		colorIcon.setColorFilter(Color.parseColor(colors.get(filterPrefs.getInt("SELECTED_COLOR", 10) - 1)), PorterDuff.Mode.SRC_IN);
		color.setIcon(colorIcon);		
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unregister before super.onDestroy so the receiver cannot outlive the activity.
		unregisterReceiver(serviceReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are always consumed and return true. While the toggle is off they nudge
		// the filter by one percent. In every case the service is stopped and the toggle is
		// unchecked.
		boolean volumePressed = true;
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {	
			if (!filterToggle.isChecked()) {				
				filterSeekBar.incrementProgressBy(1);
			}
			stopService(serviceIntent);
			filterToggle.setChecked(false);		
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (!filterToggle.isChecked()) {				
				filterSeekBar.incrementProgressBy(-1);
			}
			stopService(serviceIntent);
			filterToggle.setChecked(false);		
		} else {
			volumePressed = super.onKeyDown(keyCode, event);
		}
		return volumePressed;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		// All three spinner positions are saved on any selection, then the service is told to
		// rebuild its buttons.
		prefsEditor.putInt("LEFT_SPINNER_CHOICE", leftSpinner.getSelectedItemPosition());
		prefsEditor.putInt("RIGHT_SPINNER_CHOICE", rightSpinner.getSelectedItemPosition());
		prefsEditor.putInt("EXTRA_SPINNER_CHOICE", extraSpinner.getSelectedItemPosition());
		prefsEditor.commit();
		sendBroadcast(rebuildButtonsIntent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.scheduler_settings:
			startActivityForResult(schedulerIntent, 1);
			return true;
		case R.id.color_settings:
			showColorDialog();
			return true;
		case R.id.root_settings:
			showRootDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		/*
		 * Ping the service whenever the activity resumes.
		 */
		super.onResume();
		sendBroadcast(pingIntent);
	}
}
