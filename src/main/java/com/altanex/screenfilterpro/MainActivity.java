/*
 * Acts as a launcher toggle with no content view. On each creation it records the install source
 * once, then sets the C flag in the default preferences from the current date, the locale and that
 * source. It then starts OverlayService if it is not running, or stops it if it is, and finishes.
 */
package com.altanex.screenfilterpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Locale;

import util.InstallerLookup;

public class MainActivity extends Activity {

  Calendar today, cutoffDate;
  SharedPreferences prefs, filterPrefs;
  SharedPreferences.Editor editor, filterEditor;

  public void toggleService() {
    if (isServiceRunning()) {
      stopService(new Intent(this, OverlayService.class));
    } else {
      startService(new Intent(this, OverlayService.class));
    }
  }

  public boolean isServiceRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    // Scans every running service, since the limit is Integer.MAX_VALUE, and matches on
    // OverlayService's full class name; any match means running.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (OverlayService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    editor = prefs.edit();

    filterPrefs = this.getSharedPreferences("FILTER_PREFS", MODE_PRIVATE);
    filterEditor = filterPrefs.edit();

    // Record once whether the installer was Google Play
    if (!prefs.getBoolean("INSTALLER", false)) {
      int isFromPlayStore = 0;
      String installer = InstallerLookup.getInstallerPackageName(this.getPackageManager(), this.getPackageName());
      // A null installer name counts as not from the store, like any name other than the two
      // listed.
      if (installer != null) {
        if (installer.equals("com.google.android.feedback") || installer.equals("com.android.vending")) {
          isFromPlayStore = 1;
        } else {
          isFromPlayStore = 0;
        }
      } else {
        isFromPlayStore = 0;
      }
      if (isFromPlayStore == 1) {
        editor.putBoolean("PLAY", true).commit();
      } else {
        editor.putBoolean("PLAY", false).commit();
      }
      editor.putBoolean("INSTALLER", true).commit();
    }

    // C ends up true only when today is after the cutoff, the default locale is not zh_CN and PLAY
    // is false; every other case writes false.
    today = Calendar.getInstance();
    cutoffDate = Calendar.getInstance();
    cutoffDate.set(2014, 6, 1);
    if (today.compareTo(cutoffDate) == 1 && !Locale.getDefault().toString().equals("zh_CN")) {
      if (prefs.getBoolean("PLAY", false)) {
        editor.putBoolean("C", false).commit();
      } else {
        editor.putBoolean("C", true).commit();
      }
    } else {
      editor.putBoolean("C", false).commit();
    }

    // The toggle runs before finish, so each launch flips the service state once.
    toggleService();
    finish();
  }
}
