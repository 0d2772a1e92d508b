/*
 * Applies the color chosen in the editor by adding it as a new palette entry or replacing the
 * entry at selectedIndex. It then saves the list, refreshes the adapter, notifies the listener and
 * reopens the palette dialog.
 */
package app.filter;

import android.content.DialogInterface;

import com.altanex.activities.SettingsActivity;
import com.altanex.views.ColorPicker;

public class ColorPickerOkListener implements DialogInterface.OnClickListener {

    public final ColorPalette manager;
    public final boolean isNewColor;
    public final ColorPicker picker;

    public ColorPickerOkListener(ColorPalette manager, boolean isNewColor, ColorPicker picker) {
        this.manager = manager;
        this.isNewColor = isNewColor;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without PRO or TRY_PRO nothing is saved; the palette reopens and, when a listener is
        // set, the pro dialog is shown.
        if (!manager.prefs.getBoolean("PRO", false) &&
                !manager.prefs.getBoolean("TRY_PRO", false)) {
            manager.dialog.show();
            if (manager.listener != null) {
                SettingsActivity activity = ((SettingsActivity.ColorCallback) manager.listener).settingsActivity;
                activity.showProDialog();
            }
            return;
        }

        if (isNewColor) {
            // toHexString of an ARGB int keeps the alpha byte, so 0xff336699 becomes "#ff336699".
            manager.colors.add("#" + Integer.toHexString(picker.getColor()));
        } else {
            manager.colors.set(manager.selectedIndex, "#" + Integer.toHexString(picker.getColor()));
        }
        ColorPalette.saveColors(manager);
        manager.adapter.notifyDataSetChanged();
        if (manager.listener != null) {
            ((SettingsActivity.ColorCallback) manager.listener).onFilterChanged();
        }
        manager.dialog.show();
    }
}
