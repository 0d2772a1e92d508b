/*
 * A long press on a palette item records its position as the color being edited, closes the
 * palette dialog, and opens the editor for that existing color.
 */
package app.filter;

import android.view.View;
import android.widget.AdapterView;

public class ColorLongClickListener implements AdapterView.OnItemLongClickListener {

    public final ColorPalette manager;

    public ColorLongClickListener(ColorPalette manager) {
        this.manager = manager;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        manager.selectedIndex = position;
        manager.dialog.dismiss();
        ColorPalette.showColorDialog(manager, false);
        return true;
    }

}
