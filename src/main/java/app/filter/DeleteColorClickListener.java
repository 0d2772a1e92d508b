/*
 * When pro is enabled, removes the color at selectedIndex from the palette and keeps
 * SELECTED_COLOR in range. It then saves the list, refreshes the adapter and reopens the palette
 * dialog.
 */
package app.filter;

import android.content.DialogInterface;

import com.altanex.activities.SettingsActivity;

public class DeleteColorClickListener implements DialogInterface.OnClickListener {
    public final ColorPalette manager;

    public DeleteColorClickListener(ColorPalette manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the same pro gate as ColorPickerOkListener: non-pro users get the palette back and
        // the pro dialog instead of a deletion.
        if (!manager.prefs.getBoolean("PRO", false) &&
                !manager.prefs.getBoolean("TRY_PRO", false)) {
            manager.dialog.show();
            if (manager.listener != null) {
                SettingsActivity activity = ((SettingsActivity.ColorCallback) manager.listener).settingsActivity;
                activity.showProDialog();
            }
            return;
        }

        manager.colors.remove(manager.selectedIndex);
        // SELECTED_COLOR is 1-based, so it may equal the list size; with 5 colors left and 6
        // selected, it drops to 5, the new last color.
        if (manager.prefs.getInt("SELECTED_COLOR", 10) > manager.colors.size()) {
            manager.prefs.edit().putInt("SELECTED_COLOR", manager.colors.size()).apply();
        }
        ColorPalette.saveColors(manager);
        manager.adapter.notifyDataSetChanged();
        if (manager.listener != null) {
            ((SettingsActivity.ColorCallback) manager.listener).onFilterChanged();
        }
        manager.dialog.show();
    }
}
