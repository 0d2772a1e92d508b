/*
 * A dialog button that opens the color editor in new-color mode, starting from white with delete
 * disabled.
 */
package app.filter;

import android.content.DialogInterface;

public class NewColorDialogClickListener implements DialogInterface.OnClickListener {
    public final ColorPalette manager;

    public NewColorDialogClickListener(ColorPalette manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ColorPalette.showColorDialog(manager, true);
    }
}
