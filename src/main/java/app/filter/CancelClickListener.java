/*
 * Cancel on the color editor reopens the palette dialog held in ColorPalette.dialog, returning the
 * user to the color list.
 */
package app.filter;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final ColorPalette manager;

    public CancelClickListener(ColorPalette manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        manager.dialog.show();
    }
}
