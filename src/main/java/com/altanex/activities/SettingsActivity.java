/*
 * Runs the settings screen of a screen filter: it loads saved state into the widgets, hands each
 * widget to a listener object that receives this activity, and talks to the overlay service
 * through broadcast intents plus a receiver for service start, stop and colour-toggle actions.
 * App-wide flags (HOLO_THEME, ROOT, MY_DIR) come from the default preferences, and filter state
 * comes from the private FILTER_PREFS store. The root-brightness and colour dialogs are built on
 * first use and cached. resetThemeDrawables clears that cache so the next show rebuilds them. The
 * root dialog starts an su shell whose output stream its listeners share; onDestroy ends that
 * shell and unregisters the receiver.
 */
package com.altanex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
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

import app.activity.ActivityHolder;
import app.filter.BacklightController;
import app.filter.BrightnessInputClickListener;
import app.filter.BrightnessSeekListener;
import app.filter.ColorLongClickListener;
import app.filter.ColorPalette;
import app.filter.ColorSelectListener;
import app.filter.LockCheckedListener;
import app.filter.NewColorDialogClickListener;
import app.filter.OpacitySeekListener;
import app.filter.VolumeKeyListener;

import com.altanex.screenfilterpro.Preferences;
import com.altanex.screenfilterpro.R;
import com.altanex.services.OverlayService;
import com.altanex.views.BrightnessEditText;

import settings.ui.BrightnessInputListener;
import settings.ui.CheckBoxListener;
import settings.ui.FilterSeekBarListener;
import settings.ui.FilterToggleListener;
import settings.ui.RequireFieldClickListener;
import settings.ui.RevokeProClickListener;
import settings.ui.SettingsStateReceiver;
import settings.ui.UnlockProClickListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class SettingsActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * App-wide preferences; this class only reads HOLO_THEME, ROOT, MY_DIR and
	 * MAX_BRIGHTNESS-independent flags from them and never writes them.
	 */
	SharedPreferences defaultPrefs;
	/**
	 * The "FILTER_PREFS" store holding the filter's own state (FILTER_VALUE, colour, opacity,
	 * check box states, spinner choices, pro flags).
	 */
	public SharedPreferences prefs;
	/**
	 * One editor created in onCreate and reused by onItemSelected and the first-run warning, each
	 * of which commits right after putting.
	 */
	SharedPreferences.Editor prefsEditor;
	/**
	 * Built once in onCreate. serviceIntent and schedulerIntent target classes; the others carry
	 * only an action and are sent with sendBroadcast (updateIntent by ColorCallback,
	 * rebuildButtonsIntent on spinner changes, pingIntent on every resume).
	 */
	public Intent serviceIntent, schedulerIntent, updateBrightnessIntent,
	tempBrightnessIntent, rebuildButtonsIntent, windowParamsIntent,
	updateIntent, set20Intent, pingIntent;
	public ToggleButton serviceToggle;
	public SeekBar brightnessSeekBar, rootSeekBar, opacitySeekBar;
	public BrightnessEditText brightnessInput;
	TextView maxBrightnessLevel, rootBrightnessText, colorStrengthText; 
	public CheckBox colorToggle, statusbarCheckBox, brightnessCheckBox, blackoutCheckBox, capacitiveCheckBox, lockCheckBox;
	EditText editText;
	Spinner leftSpinner, rightSpinner, extraSpinner;
	public Drawable colorPreview;
	public ColorPalette colorPalette;
	public ActivityHolder dialogHandler;
	BacklightController backlightController;
	/**
	 * Cached dialogs; null means the next show builds a new one, which is how a theme reset takes
	 * effect.
	 */
	AlertDialog rootDialog, extraDialog;
	/**
	 * The su shell and its stdin, kept across dialog rebuilds so only one shell is started per
	 * activity instance.
	 */
	Process suProcess;
	DataOutputStream suOutput;
	/**
	 * rootBrightness is -1 after a failed read. opacityValue is the stored 0-based OPACITY_VALUE
	 * and strengthLevel the 1-based number shown to the user.
	 */
	int rootBrightness, selectedColor, opacityValue, strengthLevel, pendingValue;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
	 */
	private BroadcastReceiver serviceReceiver = new SettingsStateReceiver(this);

	/**
	 * Relays palette changes to the service and re-tints the menu's colour preview.
	 */
	public static class ColorCallback implements ColorPalette.ColorListener {
		public final SettingsActivity settingsActivity;

		public ColorCallback(SettingsActivity settingsActivity) {
			this.settingsActivity = settingsActivity;
		}

		public void onFilterChanged() {
			settingsActivity.sendBroadcast(settingsActivity.updateIntent);
			// SELECTED_COLOR is 1-based while the colours list is 0-based, so the default 10 tints
			// the preview with colors.get(9).
			settingsActivity.colorPreview.setColorFilter(Color.parseColor(settingsActivity.colorPalette.colors.get(
					settingsActivity.prefs.getInt("SELECTED_COLOR", 10) - 1)), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Lets brightnessInput put the slider's value back when the keyboard is closed with back.
	 */
	public static class ImeBackListener implements BrightnessEditText.OnEditTextImeBackListener {
		public final SettingsActivity settingsActivity;

		public ImeBackListener(SettingsActivity settingsActivity) {
			this.settingsActivity = settingsActivity;
		}
	}
	
	/**
	 * Replaces the platform widget look with the app's own drawables. onCreate calls it when
	 * HOLO_THEME is off, and onActivityResult calls it on result 5.
	 */
	public void resetThemeDrawables() {
		
		serviceToggle.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_toggle_holo_dark));

		brightnessSeekBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.scrubber_progress));
		brightnessSeekBar.setThumb(getResources().getDrawable(
				R.drawable.scrubber_control_selector));

		colorToggle.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		statusbarCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		brightnessCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		blackoutCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		capacitiveCheckBox.setButtonDrawable(getResources().getDrawable(
				R.drawable.btn_check));

		// Dropping all three cached dialogs makes showRootDialog and showColorDialog inflate fresh
		// views that pick up the current theme check.
		rootDialog = colorPalette.dialog = extraDialog = null;
		
	}
	
    /**
     * The first call builds and caches the dialog; later calls only re-read the current brightness
     * into the existing slider before showing it again.
     */
    public void showRootDialog() {
    	
    	if (rootDialog == null) {    		
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	    	builder.setTitle(getString(R.string.root_title));
	    	
	    	View view = getLayoutInflater().inflate(R.layout.root_layout, null);
			builder.setView(view);
			
	    	maxBrightnessLevel = (TextView) view.findViewById(R.id.maxBrightnessLevel);
	    	
	    	rootBrightnessText = (TextView) view.findViewById(R.id.rootBrightness);
			rootSeekBar = (SeekBar) view.findViewById(R.id.rootSeekBar);
			// The slider's range is 0..MAX_BRIGHTNESS (default 255), and the same value is shown
			// after a slash as the upper bound, e.g. "/255".
			rootSeekBar.setMax(prefs.getInt("MAX_BRIGHTNESS", 255));
	    	maxBrightnessLevel.setText("/"+Integer.toString(prefs.getInt("MAX_BRIGHTNESS", 255)));
	    	lockCheckBox = (CheckBox) view.findViewById(R.id.lockCheckBox);
			lockCheckBox.setChecked(prefs.getBoolean("LOCK_STATE", true));
			
			// The check defaults to false here, so with HOLO_THEME unset these controls always get
			// the custom drawables, whatever the SDK level.
			if (!defaultPrefs.getBoolean("HOLO_THEME", false)) {
				
				rootSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.scrubber_progress));
				rootSeekBar.setThumb(getResources().getDrawable(R.drawable.scrubber_control_selector));
				lockCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.btn_check));
			}
			
			// Must run after rootSeekBar and rootBrightnessText are found, because readBrightness
			// writes into both.
			readBrightness();
			backlightController = new BacklightController(this);
			// -1 when MY_DIR is none of the known paths: the slider then writes nothing.
			backlightController.selectedPathIndex = Arrays.asList(BacklightController.brightnessPaths)
					.indexOf(defaultPrefs.getString("MY_DIR", ""));
			
			try {
			
				// The su shell is started once, when the dialog is first built, and kept when a
				// theme reset rebuilds it; onDestroy ends it. Any failure is ignored, so suOutput
				// can be null afterwards.
				if (suProcess == null) {
					suProcess = Runtime.getRuntime().exec("su");
					suOutput = new DataOutputStream(suProcess.getOutputStream());
				}
			} catch (Exception e) {
			}
			
			// The listeners receive suOutput as it is at this moment; if the su start failed they
			// hold null, and the shared backlightController carries the chosen path index.
			builder.setOnKeyListener(new VolumeKeyListener(backlightController, suOutput, rootSeekBar, lockCheckBox));
			rootSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(backlightController, rootSeekBar, suOutput, rootBrightnessText, lockCheckBox));
			lockCheckBox.setOnCheckedChangeListener(new LockCheckedListener(backlightController, suOutput));
			maxBrightnessLevel.setOnClickListener(new BrightnessInputClickListener(backlightController,
					(TextView) view.findViewById(R.id.maxHint), maxBrightnessLevel, rootSeekBar));
			// A null listener means Close only dismisses the dialog; the dialog object stays
			// cached for the next show.
			builder.setPositiveButton(R.string.close, null);	    	
			rootDialog = builder.create();	
    	} else {
    		readBrightness();
    	}
    	rootDialog.show();
    }

	/**
	 * Runs cat on the MY_DIR path and parses the first output line as the brightness. For example,
	 * output "128" sets the slider to 128 and the label to "128". If the command fails, the output
	 * is empty (readLine gives null), or the text is not an integer, the exception lands in the
	 * catch. That leaves rootBrightness at -1 and the slider and label unchanged.
	 */
	public void readBrightness() {
				
		try {
			Process catProcess = Runtime.getRuntime().exec("cat "+defaultPrefs.getString("MY_DIR", ""));
			try {
				rootBrightness = Integer.parseInt((new BufferedReader(new InputStreamReader(
						catProcess.getInputStream()), 100)).readLine());
			} finally {
				// This also closes the process's streams.
				catProcess.destroy();
			}
			rootSeekBar.setProgress(rootBrightness);
			rootBrightnessText.setText(Integer.toString(rootBrightness));
		} catch (Exception e) {
			rootBrightness = -1;
		}
	}
	
	/**
	 * Builds the palette dialog once and caches it in colorPalette.dialog, but re-evaluates the
	 * pro lock on every show, because PRO and TRY_PRO can change between shows.
	 */
	public void showColorDialog() {
	
		if (colorPalette.dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.color_picker, null);
			
			builder.setTitle(getString(R.string.color_title));
			builder.setView(view);
			
			colorStrengthText = (TextView) view.findViewById(R.id.colorStrength);
			opacityValue = prefs.getInt("OPACITY_VALUE", 4);
			// OPACITY_VALUE is stored as 0..9 (the slider max below) and shown as 1..10, so the
			// default 4 reads "strength: 5".
			strengthLevel = opacityValue + 1;
			
			colorStrengthText.setText(getString(R.string.color_strength)+": "+strengthLevel);
			opacitySeekBar = (SeekBar) view.findViewById(R.id.opacitySeekBar);
			
			GridView colorsGrid = (GridView) view.findViewById(R.id.colorsGridView);
			selectedColor = prefs.getInt("SELECTED_COLOR", 10);
	
			// A new adapter is made with each new dialog so the grid reflects the palette's
			// current colours and selection.
			colorPalette.adapter = colorPalette.new ColorAdapter();
			colorsGrid.setAdapter(colorPalette.adapter);
			colorsGrid.setOnItemClickListener(new ColorSelectListener(colorPalette));
			colorsGrid.setOnItemLongClickListener(new ColorLongClickListener(colorPalette));
			
			if (!defaultPrefs.getBoolean("HOLO_THEME", false)) {
			
				opacitySeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.scrubber_progress));
				opacitySeekBar.setThumb(getResources().getDrawable(R.drawable.scrubber_control_selector));
			}
			
			opacitySeekBar.setMax(9);
			opacitySeekBar.setProgress(prefs.getInt("OPACITY_VALUE", 4));
			opacitySeekBar.setOnSeekBarChangeListener(new OpacitySeekListener(colorPalette, colorStrengthText));
			builder.setPositiveButton(R.string.add, new NewColorDialogClickListener(colorPalette));
			builder.setNegativeButton(R.string.close, null);
			colorPalette.dialog = builder.create();
		}
		// Locked only when neither PRO nor TRY_PRO is set. Either flag alone shows the plain
		// title.
		setProLocked(!prefs.getBoolean("PRO", false) && !prefs.getBoolean("TRY_PRO", false));
		colorPalette.dialog.show();
	}

	/**
	 * Tags the palette's title with pro_tag while the custom colours are locked.
	 */
	public void setProLocked(boolean locked) {
		// Does nothing before the palette dialog exists; showColorDialog applies the title itself
		// once the dialog is built.
		if (colorPalette.dialog != null) {
			colorPalette.dialog.setTitle(locked ? getString(R.string.color_title) + getString(R.string.pro_tag)
					: getString(R.string.color_title));
		}
	}

	/**
	 * Offers the trial of the pro features: try unlocks them, cancel keeps them locked.
	 */
	public void showProDialog() {
		// Built fresh on each call, unlike the cached dialogs. Try, cancel and close each get
		// their own listener bound to this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pro_title);
		builder.setMessage(R.string.pro_message);
		builder.setPositiveButton(R.string.try_pro, new UnlockProClickListener(this));
		builder.setNegativeButton(R.string.cancel, new RevokeProClickListener(this));
		builder.setNeutralButton(R.string.close, new RequireFieldClickListener(this));
		builder.show();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1 is the scheduler screen started from the options menu. Results 10 and 2
    	// restart the activity with its launching intent, so onCreate re-reads every preference.
    	// Result 5 only reskins the widgets and drops the cached dialogs.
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
		
		// Before Lollipop the action bar is restyled by hand: its icon is hidden and its
		// background set to dark grey.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {			
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		}
			
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = getSharedPreferences("FILTER_PREFS", Activity.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		dialogHandler = new ActivityHolder(this);
		colorPalette = new ColorPalette(this);
		colorPalette.listener = new ColorCallback(this);
		
		serviceToggle = (ToggleButton) findViewById(R.id.filterToggle);
		brightnessSeekBar = (SeekBar) findViewById(R.id.filterSeekBar);
		brightnessInput = (BrightnessEditText) findViewById(R.id.filterPercent);
		colorToggle = (CheckBox) findViewById(R.id.colorCheckBox);
		statusbarCheckBox = (CheckBox) findViewById(R.id.statusbarCheckBox);
		brightnessCheckBox = (CheckBox) findViewById(R.id.brightnessCheckBox);
		blackoutCheckBox = (CheckBox) findViewById(R.id.blackoutCheckBox);
		capacitiveCheckBox = (CheckBox) findViewById(R.id.capacitiveCheckBox);
		
		// HOLO_THEME defaults to true from Lollipop on, so with the preference unset only older
		// devices get the custom drawables here.
		if (!defaultPrefs.getBoolean("HOLO_THEME", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {			
			resetThemeDrawables();
		}
		
		// FILTER_VALUE is stored scaled by 255, and integer division turns it back into a 0..100
		// percentage; the default 12750 gives 50. The slider below uses the same conversion with
		// max 100.
		brightnessInput.setText(Integer.toString(prefs.getInt("FILTER_VALUE", 12750) / 255));
		colorToggle.setChecked(prefs.getBoolean("COLOR_STATE", false));
		statusbarCheckBox.setChecked(prefs.getBoolean("STATUSBAR_STATE", false));
		brightnessCheckBox.setChecked(prefs.getBoolean("BRIGHTNESS_STATE", false));
		blackoutCheckBox.setChecked(prefs.getBoolean("BLACKOUT_STATE", false));
		capacitiveCheckBox.setChecked(prefs.getBoolean("CAPACITIVE_STATE", false));

		leftSpinner = (Spinner) findViewById(R.id.left_spinner);
		rightSpinner = (Spinner) findViewById(R.id.right_spinner);
		extraSpinner = (Spinner) findViewById(R.id.extra_spinner);
		// Defaults when nothing is saved are positions 1, 0 and 19. The listener is attached after
		// restoring the selections.
		leftSpinner.setSelection(prefs.getInt("LEFT_SPINNER_CHOICE", 1));
		rightSpinner.setSelection(prefs.getInt("RIGHT_SPINNER_CHOICE", 0));
		extraSpinner.setSelection(prefs.getInt("EXTRA_SPINNER_CHOICE", 19));
		leftSpinner.setOnItemSelectedListener(this);
		rightSpinner.setOnItemSelectedListener(this);	
		extraSpinner.setOnItemSelectedListener(this);
		serviceIntent = new Intent(this, OverlayService.class);
		schedulerIntent = new Intent(this, Preferences.class);
		updateBrightnessIntent = new Intent("darkerpro.UPDATE_BRIGHTNESS");
		tempBrightnessIntent = new Intent("darkerpro.UPDATE_TEMP_BRIGHTNESS");
		rebuildButtonsIntent = new Intent("darkerpro.REBUILD_BUTTONS");
		windowParamsIntent = new Intent("darkerpro.UPDATE_WINDOW_PARAMS");
		updateIntent = new Intent("darkerpro.UPDATE_OPACITY");
		set20Intent = new Intent("darkerpro.SET_20");
		pingIntent = new Intent("darkerpro.PING_SERVICE");
		
		// The receiver listens for three actions: service started, service stopped and colour
		// toggled.
		IntentFilter filter = new IntentFilter("darkerpro.SERVICE_STARTED");
		
	    filter.addAction("darkerpro.SERVICE_STOPPED");
	    filter.addAction("darkerpro.TOGGLE_COLOR");
	    this.registerReceiver(serviceReceiver, filter);
						
		serviceToggle.setOnClickListener(new FilterToggleListener(this));
		brightnessSeekBar.setMax(100);
		brightnessSeekBar.setProgress(prefs.getInt("FILTER_VALUE", 12750) / 255);
		brightnessSeekBar.setOnSeekBarChangeListener(new FilterSeekBarListener(this));
		brightnessInput.setOnEditorActionListener(new BrightnessInputListener(this));
		brightnessInput.setOnEditTextImeBackListener(new ImeBackListener(this));
		// Each box gets its preference key and an intent pair. The colour box has separate enable
		// and disable actions; status bar, brightness and capacitive share windowParamsIntent for
		// both; blackout passes no intents.
		colorToggle.setOnClickListener(new CheckBoxListener(this, "COLOR_STATE",
				new Intent("darkerpro.ENABLE_COLOR"), new Intent("darkerpro.DISABLE_COLOR")));
		statusbarCheckBox.setOnClickListener(new CheckBoxListener(this, "STATUSBAR_STATE", windowParamsIntent, windowParamsIntent));
		brightnessCheckBox.setOnClickListener(new CheckBoxListener(this, "BRIGHTNESS_STATE", windowParamsIntent, windowParamsIntent));
		blackoutCheckBox.setOnClickListener(new CheckBoxListener(this, "BLACKOUT_STATE", null, null));
		capacitiveCheckBox.setOnClickListener(new CheckBoxListener(this, "CAPACITIVE_STATE", windowParamsIntent, windowParamsIntent));	
		
		// The flag is committed as soon as the dialog is shown, not when it is dismissed, so the
		// warning appears only on the first create.
		if (prefs.getBoolean("WARNING_SHOWN", false) == false) {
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
		// Both items must exist in R.menu.main; findItem would return null otherwise and the calls
		// below would fail.
		MenuItem color = menu.findItem(R.id.color_settings);
		MenuItem root = menu.findItem(R.id.root_settings);
		
		if (defaultPrefs.getBoolean("ROOT", false) == false) {			
			root.setVisible(false);
		}
		// Kept in a field so ColorCallback can re-tint the same icon when the palette changes.
		colorPreview = getResources().getDrawable(R.drawable.color);		
		colorPreview.setColorFilter(Color.parseColor(colorPalette.colors.get(prefs.getInt("SELECTED_COLOR", 10) - 1)), PorterDuff.Mode.SRC_IN);
		color.setIcon(colorPreview);		
		return true;
	}

	@Override
	protected void onDestroy() {
		// The su shell lives as long as the activity. Destroying it here also ends the stream the
		// root dialog's listeners write to.
		unregisterReceiver(serviceReceiver);
		if (suProcess != null) {
			suProcess.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys return true, which marks the key as handled; any other key is left to
		// the default handling.
		boolean volumePressed = true;
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {	
			// The slider moves one step only while the toggle is off (e.g. 50 to 51 on volume up).
			// In every case the service is then stopped and the toggle cleared.
			if (!serviceToggle.isChecked()) {				
				brightnessSeekBar.incrementProgressBy(1);
			}
			stopService(serviceIntent);
			serviceToggle.setChecked(false);		
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (!serviceToggle.isChecked()) {				
				brightnessSeekBar.incrementProgressBy(-1);
			}
			stopService(serviceIntent);
			serviceToggle.setChecked(false);		
		} else {
			volumePressed = super.onKeyDown(keyCode, event);
		}
		return volumePressed;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		// All three positions are saved whichever spinner fired, so one commit always leaves the
		// store consistent with every spinner.
		prefsEditor.putInt("LEFT_SPINNER_CHOICE", leftSpinner.getSelectedItemPosition());
		prefsEditor.putInt("RIGHT_SPINNER_CHOICE", rightSpinner.getSelectedItemPosition());
		prefsEditor.putInt("EXTRA_SPINNER_CHOICE", extraSpinner.getSelectedItemPosition());
		prefsEditor.commit();
		// Sent after the commit so the receiver can read the new choices.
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
			// Request code 1 is what onActivityResult matches to restart or reskin this screen.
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
		// Sent on every resume, including the first one after onCreate has registered
		// serviceReceiver.
		sendBroadcast(pingIntent);
	}
}
