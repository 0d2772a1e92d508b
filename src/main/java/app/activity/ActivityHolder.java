/*
 * Holds one Activity in a public field that callers may read or replace.
 */
package app.activity;

import android.app.Activity;

public class ActivityHolder {

    public Activity activity;

    public ActivityHolder(final Activity activity) {
        this.activity = activity;
    }
}
