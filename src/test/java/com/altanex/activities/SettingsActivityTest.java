/*
 * Robolectric tests of the settings screen. Each test builds a fresh SettingsActivity, acts
 * through its widgets, dialogs and key handlers, and checks the prefs written, the broadcasts sent
 * and the services started or stopped. Broadcasts are cleared after setup, so sent() sees only
 * what the test's own actions cause. Dialog buttons are pressed through helpers that idle the main
 * looper, because dialog button handling is posted there. The palette tests depend on whether
 * TRY_PRO is set.
 */
package com.altanex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.altanex.screenfilterpro.R;
import com.altanex.services.OverlayService;
import com.altanex.views.ColorPicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Gives each test a fresh temporary directory for the fake backlight file, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    private SharedPreferences prefs;

    @Before
    public void open() {
        // setup runs create, start and resume, so the first-run warning is already showing when a
        // test begins.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        prefs = activity.prefs;
        // Drops the broadcasts sent during setup so that sent() reflects only the test's actions.
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * True if any broadcast since the last clear carried this action. Neither order nor count is
     * checked.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the palette from the options menu and returns its grid of colour swatches.
     */
    private GridView openPalette() {
        shadowOf(activity).clickMenuItem(R.id.color_settings);
        return activity.colorPalette.dialog.findViewById(R.id.colorsGridView);
    }

    /**
     * Presses the palette's positive button to open the picker, sets the picker's hsv directly to
     * a fully saturated, full-value colour of the given hue, and confirms it. Example: hue 120
     * gives the ";#ff00ff00" entry asserted in the trial test. Returns the picker dialog.
     */
    private AlertDialog pickNewColor(float hue) {
        click(activity.colorPalette.dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog picker = latestDialog();
        ((ColorPicker) picker.findViewById(R.id.customColorPicker)).hsv = new float[] {hue, 1f, 1f};
        click(picker, DialogInterface.BUTTON_POSITIVE);
        return picker;
    }

    @Test
    public void firstRunShowsTheWarningOnce() {
        // The first-run warning is the latest dialog, and WARNING_SHOWN is already stored by the
        // time setup ends.
        assertEquals(activity.getString(R.string.warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(prefs.getBoolean("WARNING_SHOWN", false));
    }

    @Test
    public void toggleStartsAndStopsTheServiceWhoseBroadcastsSetIt() {
        // Each click flips the toggle: the first click starts OverlayService and the second stops
        // it.
        activity.serviceToggle.performClick();
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.serviceToggle.performClick();
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Simulates the service's own broadcasts. The receiver runs on the main looper, hence the
        // idle after each send.
        app.sendBroadcast(new Intent("darkerpro.SERVICE_STARTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.serviceToggle.isChecked());
        app.sendBroadcast(new Intent("darkerpro.SERVICE_STOPPED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.serviceToggle.isChecked());
    }

    @Test
    public void sliderStoresTheLevelAndKeepsTheFloorUnlessBlackout() {
        // Walkthrough: 40 stores 10200 and shows "40". Then 10 without blackout snaps back to 20,
        // stores 5100 and sends SET_20. Once blackout is checked, 10 is accepted and stores 2550.
        activity.brightnessSeekBar.setProgress(40);
        assertEquals(40 * 255, prefs.getInt("FILTER_VALUE", 0));
        assertEquals("40", activity.brightnessInput.getText().toString());
        assertTrue(sent("darkerpro.UPDATE_BRIGHTNESS"));

        activity.brightnessSeekBar.setProgress(10);
        assertEquals(20, activity.brightnessSeekBar.getProgress());
        assertEquals(20 * 255, prefs.getInt("FILTER_VALUE", 0));
        assertTrue(sent("darkerpro.SET_20"));

        // The click stores BLACKOUT_STATE, which the slider's floor check reads on the next move.
        activity.blackoutCheckBox.performClick();
        assertTrue(prefs.getBoolean("BLACKOUT_STATE", false));
        activity.brightnessSeekBar.setProgress(10);
        assertEquals(10 * 255, prefs.getInt("FILTER_VALUE", 0));
    }

    @Test
    public void typedLevelMovesTheSliderAndBackDiscardsUnappliedText() {
        activity.brightnessInput.setText("60");
        // The done action moves the slider to 60, and the slider's change stores 60 * 255 = 15300.
        activity.brightnessInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(60, activity.brightnessSeekBar.getProgress());
        assertEquals(60 * 255, prefs.getInt("FILTER_VALUE", 0));

        activity.brightnessInput.setText("77");
        // Back before done restores the last applied value and shows a toast. The typed 77 never
        // reaches the slider.
        activity.brightnessInput.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("60", activity.brightnessInput.getText().toString());
        assertEquals(activity.getString(R.string.brightness_change_discarded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkBoxesStoreTheirFlagsAndTellTheService() {
        // The colour box sends ENABLE or DISABLE according to its new state. For the three window
        // boxes that follow, broadcasts are cleared before each click, so each box must send
        // UPDATE_WINDOW_PARAMS itself.
        activity.colorToggle.performClick();
        assertTrue(prefs.getBoolean("COLOR_STATE", false));
        assertTrue(sent("darkerpro.ENABLE_COLOR"));
        activity.colorToggle.performClick();
        assertFalse(prefs.getBoolean("COLOR_STATE", true));
        assertTrue(sent("darkerpro.DISABLE_COLOR"));

        for (CheckBox box : new CheckBox[] {activity.statusbarCheckBox, activity.brightnessCheckBox, activity.capacitiveCheckBox}) {
            shadowOf(app).clearBroadcastIntents();
            box.performClick();
            assertTrue(sent("darkerpro.UPDATE_WINDOW_PARAMS"));
        }
        assertTrue(prefs.getBoolean("STATUSBAR_STATE", false));
        assertTrue(prefs.getBoolean("BRIGHTNESS_STATE", false));
        assertTrue(prefs.getBoolean("CAPACITIVE_STATE", false));
    }

    @Test
    public void volumeKeysNudgeTheLevelWhileOffAndStopTheService() {
        // With the toggle off, volume up puts the slider at 51 and stops the service. With the
        // toggle on, volume down leaves the level at 51 and turns the toggle off.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(51, activity.brightnessSeekBar.getProgress());
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        activity.serviceToggle.setChecked(true);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(51, activity.brightnessSeekBar.getProgress());
        assertFalse(activity.serviceToggle.isChecked());
    }

    @Test
    public void spinnersSaveTheButtonChoicesAndRebuildTheNotification() {
        // The idle lets the spinner's posted selection callback run. The default of 19 differs
        // from the chosen 5, so an unsaved choice fails the assertion.
        activity.extraSpinner.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs.getInt("EXTRA_SPINNER_CHOICE", 19));
        assertTrue(sent("darkerpro.REBUILD_BUTTONS"));
    }

    @Test
    public void tappingAColourSelectsItAndTellsTheService() {
        GridView grid = openPalette();
        // Tapping position 2 stores 3, so SELECTED_COLOR is one-based. Only the tapped swatch
        // shows its checkmark; positions 2 and 9 are sampled.
        grid.performItemClick(null, 2, 2);

        assertEquals(3, prefs.getInt("SELECTED_COLOR", 10));
        assertTrue(sent("darkerpro.UPDATE_OPACITY"));
        assertEquals(View.VISIBLE, activity.colorPalette.adapter.getView(2, null, grid).findViewById(R.id.color_checkmark).getVisibility());
        assertEquals(View.GONE, activity.colorPalette.adapter.getView(9, null, grid).findViewById(R.id.color_checkmark).getVisibility());
    }

    @Test
    public void lockedPaletteRefusesNewColoursAndOffersTheTrial() {
        // Without TRY_PRO the palette title carries the (Pro) suffix, and adding a colour writes
        // no COLORS but shows the pro dialog instead. Its neutral and negative buttons leave
        // TRY_PRO unset, so a second add is still refused.
        openPalette();
        assertEquals("Color palette (Pro)", shadowOf(activity.colorPalette.dialog).getTitle().toString());

        pickNewColor(120f);
        assertFalse(prefs.contains("COLORS"));
        AlertDialog pro = latestDialog();
        assertEquals(activity.getString(R.string.pro_title), shadowOf(pro).getTitle().toString());

        click(pro, DialogInterface.BUTTON_NEUTRAL);
        click(pro, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.contains("TRY_PRO"));
        pickNewColor(120f);
        assertFalse(prefs.contains("COLORS"));
    }

    @Test
    public void trialUnlocksAddingEditingAndDeletingColours() {
        openPalette();
        // Accepting the pro dialog sets TRY_PRO and stores a positive T_TIME, and the already open
        // palette's title drops the (Pro) suffix.
        activity.showProDialog();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("TRY_PRO", false));
        assertTrue(prefs.getLong("T_TIME", 0) > 0);
        assertEquals("Color palette", shadowOf(activity.colorPalette.dialog).getTitle().toString());

        // The added colour goes to the end: the list grows to 17, and COLORS ends with it in
        // #AARRGGBB form, with ';' separating entries.
        pickNewColor(120f);
        assertEquals(17, activity.colorPalette.colors.size());
        assertTrue(prefs.getString("COLORS", "").endsWith(";#ff00ff00"));

        GridView grid = activity.colorPalette.dialog.findViewById(R.id.colorsGridView);
        // Long-pressing position 0 opens that colour's editor, and confirming blue replaces the
        // first entry. A second long press followed by the neutral button deletes it, leaving 16
        // entries and moving the next entry to the front.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog editor = latestDialog();
        ((ColorPicker) editor.findViewById(R.id.customColorPicker)).hsv = new float[] {240f, 1f, 1f};
        click(editor, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getString("COLORS", "").startsWith("#ff0000ff;"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(16, activity.colorPalette.colors.size());
        assertTrue(prefs.getString("COLORS", "").startsWith("#ffba9c0e;"));
    }

    @Test
    public void theLastColourCannotBeDeleted() {
        // commit writes synchronously before the activity is rebuilt to load the prefs. The list
        // holds one entry, and SELECTED_COLOR 1 selects it.
        prefs.edit().putString("COLORS", "#ff112233").putInt("SELECTED_COLOR", 1).commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        GridView grid = openPalette();
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);

        // In the editor for the only colour, the delete button is present but disabled.
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    }

    @Test
    public void rootDialogReadsTheBacklightClampsTheMaximumAndLocksTheFile() throws Exception {
        // The fake backlight file starts read-only so the lock steps can watch its mode change.
        // MY_DIR in the default prefs points the root dialog at it.
        File backlight = folder.newFile("brightness");
        Files.write(backlight.toPath(), "123\n".getBytes());
        Files.setPosixFilePermissions(backlight.toPath(), PosixFilePermissions.fromString("r--r--r--"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MY_DIR", backlight.getPath()).commit();

        shadowOf(activity).clickMenuItem(R.id.root_settings);
        AlertDialog root = latestDialog();
        assertEquals("123", ((TextView) root.findViewById(R.id.rootBrightness)).getText().toString());
        assertEquals(123, activity.rootSeekBar.getProgress());

        TextView max = root.findViewById(R.id.maxBrightnessLevel);
        // Each pair is the typed text and the expected stored maximum: 300 clamps to 255, 5 rises
        // to 20, and 120 is kept. The label shows the stored value after a slash.
        for (String[] typed : new String[][] {{"300", "255"}, {"5", "20"}, {"120", "120"}}) {
            max.performClick();
            AlertDialog input = latestDialog();
            ((EditText) input.findViewById(R.id.brightness_input_edittext)).setText(typed[0]);
            click(input, DialogInterface.BUTTON_POSITIVE);
            assertEquals(Integer.parseInt(typed[1]), prefs.getInt("MAX_BRIGHTNESS", 255));
            assertEquals("/" + typed[1], max.getText().toString());
        }

        CheckBox lock = root.findViewById(R.id.lockCheckBox);
        // Unchecking the lock stores LOCK_STATE false and gives the owner write access. Checking
        // it again restores read-only.
        lock.performClick();
        assertFalse(prefs.getBoolean("LOCK_STATE", true));
        assertEquals("rw-r--r--", modeOnceSet(backlight, "rw-r--r--"));
        lock.performClick();
        assertEquals("r--r--r--", modeOnceSet(backlight, "r--r--r--"));
    }

    /** The su shell runs on its own, so the mode is polled for up to five seconds. */
    private static String modeOnceSet(File file, String expected) throws Exception {
        String mode = null;
        // Stops as soon as the mode matches and returns the last mode read, so a mismatch after 50
        // reads shows up in the caller's assertion.
        for (int i = 0; i < 50 && !expected.equals(mode); i++) {
            // There is no pause before the first read, so a mode that is already set returns at
            // once.
            if (i > 0) Thread.sleep(100);
            mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
        }
        return mode;
    }
}
