/*
 * The lock checkbox stores its state as LOCK_STATE and, through the shared command stream, makes
 * the brightness file read-only when checked and writable when unchecked.
 */
package app.filter;

import android.widget.CompoundButton;

import java.io.DataOutputStream;

public class LockCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final BacklightController controller;
    public final DataOutputStream stream;

    public LockCheckedListener(BacklightController controller, DataOutputStream stream) {
        this.controller = controller;
        this.stream = stream;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        controller.filterPrefs.edit().putBoolean("LOCK_STATE", isChecked).apply();
        BacklightController.setFileWritable(controller, stream, !isChecked);
    }
}
