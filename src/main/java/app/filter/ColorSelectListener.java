/*
 * Tapping a palette item stores its position as the selected color, redraws the list so the
 * checkmark moves, and tells the listener the filter changed.
 */
package app.filter;

import android.view.View;
import android.widget.AdapterView;

import com.altanex.activities.SettingsActivity;

public class ColorSelectListener implements AdapterView.OnItemClickListener  {

    public final ColorPalette manager;

    public ColorSelectListener(ColorPalette manager) {
        this.manager = manager;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored 1-based, so position 0 is saved as 1.
        manager.prefs.edit().putInt("SELECTED_COLOR", position + 1).apply();
        manager.adapter.notifyDataSetChanged();
        if (manager.listener != null) {
            ((SettingsActivity.ColorCallback) manager.listener).onFilterChanged();
        }
    }

}
