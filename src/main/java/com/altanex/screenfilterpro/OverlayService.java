/*
 * Runs a started foreground service that dims and tints the whole screen with system overlay
 * windows and keeps a control notification in step with that state. onCreate reads two preference
 * stores, builds the tint colour and adds the overlay view. When NAVBAR is on (KitKat and later)
 * it also adds a zero-sized dim-behind view that reaches the navigation bar. It then posts the
 * notification and registers ActionReceiver for the darkerpro.* and screen on/off broadcasts.
 * ActionReceiver, LightSensorListener and ForegroundPollTask are each handed this service, and the
 * public methods rebuild the tint, window params or notification from shared fields that onCreate
 * must already have filled. The shared level filterValue runs from 0 to 25500, so dividing by 100
 * gives an alpha and by 255 a percentage.
 */
package com.altanex.screenfilterpro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.av;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.ArrayList;

// This long class reads the settings, creates the overlay, prepares the notification, listens for intents, handles foreground app polling and loads/saves prefs
@SuppressWarnings({ "deprecation", "unchecked" })
public class OverlayService extends Service {

    // Kept so onDestroy can unregister the same receiver instance.
    BroadcastReceiver actionReceiver;
    // filterPrefs is the private "FILTER_PREFS" store for filter state such as level, colour,
    // opacity and button choices; defaultPrefs is the default store for options such as NAVBAR,
    // LIGHT, APK and FORCE_COMPACT.
    SharedPreferences defaultPrefs, filterPrefs;
    SharedPreferences.Editor prefsEditor;
    WindowManager windowManager;
    // Holds colour strings from the COLORS preference, each "#" plus eight hex digits;
    // SELECTED_COLOR indexes it one-based.
    ArrayList colorList = new ArrayList(32);
    // navBarView exists only in NAVBAR mode on KitKat or later; onCreate and onDestroy test it for
    // null.
    View overlayView, navBarView;
    ColorDrawable tintDrawable;
    WindowManager.LayoutParams overlayParams, navBarParams;
    SensorManager sensorManager;
    Sensor lightSensor;
    public SensorEventListener lightListener = new LightSensorListener(this);
    Handler handler;
    Runnable pollRunnable;
    ActivityManager activityManager;
    Notification foregroundNotification, updateNotification;
    PendingIntent settingsIntent;
    RemoteViews notificationViews;
    av notificationBuilder;
    // One PendingIntent per notification button slot (left, right, extra); a blank slot holds
    // null.
    PendingIntent[] buttonIntents = new PendingIntent[3];
    // buttonChoices holds the spinner choice per slot: 0 is pause/resume, 19 is blank, and 1 to 18
    // are an index plus one into actionNames, lightIcons, smallIcons and labelIds, which must keep
    // the same length and order.
    int[] buttonChoices = new int[3], buttonIds, labelIds, lightIcons, smallIcons;
    // opacityHexes supplies "#" plus a two-digit alpha, chosen by OPACITY_VALUE 0 to 9.
    String[] actionNames, opacityHexes;
    String currentAction;
    // filterValue is the live level on the 0 to 25500 scale; defaultLevel is the level derived
    // from the saved FILTER_VALUE, and comparing the two tells whether the saved level is showing.
    int filterValue, tintColor, defaultLevel, selectedIndex, spareIndex, spareCounter, unusedValue;
    float[] brightnessSteps;
    boolean useSmallIcons, navBarFlag;
    // filterValue scaled to 0..1 for the nav bar window's dimAmount.
    float dimFraction;

    // Looks up the platform's navigation_bar_height dimension by name; when the id comes back 0 it
    // falls back to 200 pixels.
    public int getNavBarHeight() { // Find out how much space the nav bar occupies
        int navBarResourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int result = 200;
        if (navBarResourceId > 0) {
            result = getResources().getDimensionPixelSize(navBarResourceId);
        }
        return result;
    }

    // Lays the colour over a black layer of alpha filterValue/100 with source-over compositing and
    // returns one ARGB colour; every channel is read from the tintColor field, which callers set
    // to the value they pass. Example: alpha 0x40 (64) and filterValue 12750 give lightLevel 127
    // and an out alpha of 255 - (128*191)/255 = 160, and a red of 255 becomes 255*64*128/(160*255)
    // = 51.
    public int computeTintColor(int color) { // This is Porter-Duff "SRC-OVER" at work to utilize opacity slider, overlay opaque screen filter at various light levels and simulate color strength
        int alpha = Color.alpha(tintColor);
        int red = Color.red(tintColor);
        int green = Color.green(tintColor);
        int blue = Color.blue(tintColor);
        final int lightLevel = filterValue/100;
        int outColor[] = new int[4];
        // Out alpha is one minus the product of both transparencies; since the smallest prefix in
        // opacityHexes is 0x0D it stays above zero, so the divisions below never divide by zero.
        outColor[0] = 255 - ( ((255 - lightLevel)*(255 - alpha))/255 );
        // Each channel is the colour's premultiplied share through the black layer, divided back
        // by the out alpha; the products stay below 255 cubed, so int arithmetic does not
        // overflow.
        outColor[1] = (red * alpha * (255 - lightLevel)) / (outColor[0] * 255);
        outColor[2] = (green * alpha * (255 - lightLevel)) / (outColor[0] * 255);
        outColor[3] = (blue * alpha * (255 - lightLevel)) / (outColor[0] * 255);
        return Color.argb(outColor[0],outColor[1],outColor[2],outColor[3]);
    }

    // Applies filterValue and the colour settings to the live drawable; it needs tintDrawable from
    // onCreate and, in NAVBAR mode, the nav bar window and its params.
    public void updateTint() {
        if (defaultPrefs.getBoolean("NAVBAR", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // The separate nav bar overlay does the dimming
            // Example: filterValue 12750 gives dimAmount 0.5, and 25500 gives 1.0.
            dimFraction = (float) filterValue/25500.0f;
            navBarParams.dimAmount = dimFraction;
            // A changed dimAmount has no effect until the window is updated with the params.
            windowManager.updateViewLayout(navBarView, navBarParams);
            if(filterPrefs.getBoolean("COLOR_STATE", false)) {
                // Swaps the colour's own alpha for the chosen opacity prefix by dropping its first
                // three characters; with defaults OPACITY_VALUE 4 and SELECTED_COLOR 10 this is
                // "#40" + "ff5e00" = "#40ff5e00". SELECTED_COLOR is one-based, so 0 would index -1
                // and throw.
                tintColor = Color.parseColor(opacityHexes[filterPrefs.getInt("OPACITY_VALUE", 4)] + ((String)colorList.get(filterPrefs.getInt("SELECTED_COLOR", 10)-1)).substring(3));
                tintDrawable.setColor(tintColor);
            } else {
                // With colour off the overlay stays fully transparent, because the dim-behind
                // window does all the dimming.
                tintDrawable.setColor(Color.argb(0, 0, 0, 0));
            }
        } else { // The main overlay does both the dimming and the tint
            if (filterPrefs.getBoolean("COLOR_STATE", false)) {
                tintColor = Color.parseColor(opacityHexes[filterPrefs.getInt("OPACITY_VALUE", 4)] + ((String)colorList.get(filterPrefs.getInt("SELECTED_COLOR", 10)-1)).substring(3));
                // In single-window mode the colour is pre-blended with the black dim layer, so one
                // drawable does both jobs.
                tintDrawable.setColor(computeTintColor(tintColor));
            } else {
                // Plain black at alpha filterValue/100; for example, 12750 gives alpha 127.
                tintDrawable.setColor(Color.argb(filterValue/100, 0, 0, 0));
            }
        }
    }

    // Acts only below Lollipop. Starting creates a new Handler on the calling thread's Looper and
    // runs the first ForegroundPollTask pass at once; stopping removes that runnable's pending
    // posts. Starting twice replaces both handler and runnable, so a later stop only clears the
    // newest pair.
    public void setForegroundAppPolling(boolean state) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (state) {
                activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                handler = new Handler();
                pollRunnable = new ForegroundPollTask(this);
                pollRunnable.run();
            } else if (handler != null) {
                handler.removeCallbacks(pollRunnable);
            }
        }
    }

    // Rebuilds the whole control notification from the current state and reposts it as the
    // foreground notification; it needs notificationViews, settingsIntent and overlayView from
    // onCreate.
    public void showControlNotification() {
        notificationBuilder = new av(this);
        notificationBuilder.a(settingsIntent);
        notificationBuilder.b(getString(R.string.tap_to_configure));
        // PRIORITY is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        notificationBuilder.b(Integer.parseInt(defaultPrefs.getString("PRIORITY", "2147483647"))); // Build the main notification and its icons
        notificationBuilder.a(0L);
        notificationBuilder.a(notificationViews);
        // When the levels match, the saved FILTER_VALUE is shown as a percentage, e.g. 12750/255 =
        // 50%. Otherwise the live level is converted back, e.g. filterValue 20400 gives
        // (25500-20400)/255 = 20, shown as "[20]%" so the brackets set it apart.
        if (filterValue == defaultLevel) {
            notificationBuilder.a_3(getString(R.string.app_name_short) + " @ " + (filterPrefs.getInt("FILTER_VALUE", 12750) / 255) + "%");
            notificationViews.setTextViewText(R.id.appName, getString(R.string.app_name_short) + " @ " + (filterPrefs.getInt("FILTER_VALUE", 12750) / 255) + "%");
        } else {
            notificationBuilder.a_3(getString(R.string.app_name_short) + " @ [" + ((25500 - filterValue) / 255) + "]%");
            notificationViews.setTextViewText(R.id.appName, getString(R.string.app_name_short) + " @ [" + ((25500 - filterValue) / 255) + "]%");
        }
        // A GONE overlay means paused, so paused icons go in both the builder and the custom
        // layout.
        if (overlayView.getVisibility() == View.GONE) {
            notificationBuilder.a(R.drawable.paused_icon_white);
            notificationViews.setImageViewResource(R.id.appIcon, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.paused_icon_white : R.drawable.tiny_paused_icon_white);
        } else {
            notificationBuilder.a(R.drawable.small_icon_white);
            notificationViews.setImageViewResource(R.id.appIcon, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.small_icon_white : R.drawable.tiny_icon_white);
        }
        // The defaults give STOP on the left, pause/resume on the right and a blank extra slot.
        buttonChoices[0] = filterPrefs.getInt("LEFT_SPINNER_CHOICE", 1);
        buttonChoices[1] = filterPrefs.getInt("RIGHT_SPINNER_CHOICE", 0);
        buttonChoices[2] = filterPrefs.getInt("EXTRA_SPINNER_CHOICE", 19);
        // Small icons are used only when all three slots hold a button; any blank slot switches
        // the builder actions to the larger icons.
        if (buttonChoices[0] == 19 || buttonChoices[1] == 19 || buttonChoices[2] == 19) {
            useSmallIcons = false;
        } else {
            useSmallIcons = true;
        }
        // Each slot adds a builder action (unless FORCE_COMPACT is on) and sets the matching view
        // in the custom layout, so both presentations show the same buttons.
        for (int i = 0; i < 3; i++) { // Build the custom buttons for that same notification and its icons
            switch (buttonChoices[i]) {
                case 0: // Pause / Resume
                    currentAction = "darkerpro.PAUSE";
                    // Every button uses request code 0 and flags 0; the PendingIntents stay
                    // distinct because their Intent actions differ, while two slots with the same
                    // choice share one.
                    buttonIntents[i] = PendingIntent.getBroadcast(this, 0, new Intent(currentAction), 0);
                    // The same PAUSE broadcast serves both states; only the icon and label follow
                    // overlay visibility.
                    if (overlayView.getVisibility() == View.VISIBLE) {
                        if (!defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
                            if (useSmallIcons) {
                                notificationBuilder.a(R.drawable.pausesmall_white, getString(R.string.pause), buttonIntents[i]);
                            } else {
                                notificationBuilder.a(R.drawable.pause_white, getString(R.string.pause), buttonIntents[i]);
                            }
                        }
                        notificationViews.setViewVisibility(buttonIds[i], View.VISIBLE);
                        notificationViews.setImageViewResource(buttonIds[i], R.drawable.pausesmall_white);
                        notificationViews.setOnClickPendingIntent(buttonIds[i], buttonIntents[i]);
                    } else {
                        if (!defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
                            if (useSmallIcons) {
                                notificationBuilder.a(R.drawable.resumesmall_white, getString(R.string.resume), buttonIntents[i]);
                            } else {
                                notificationBuilder.a(R.drawable.resume_white, getString(R.string.resume), buttonIntents[i]);
                            }
                        }
                        notificationViews.setViewVisibility(buttonIds[i], View.VISIBLE);
                        notificationViews.setImageViewResource(buttonIds[i], R.drawable.resumesmall_white);
                        notificationViews.setOnClickPendingIntent(buttonIds[i], buttonIntents[i]);
                    }
                    break;
                case 19: // Blank
                    currentAction = null;
                    buttonIntents[i] = null;
                    // A blank slot is hidden in the custom layout and adds no builder action.
                    notificationViews.setViewVisibility(buttonIds[i], View.GONE);
                    break;
                default:
                    // Choices 1 to 18 map to actionNames indices 0 to 17; for example, choice 6
                    // gives index 5, "darkerpro.SET_0".
                    selectedIndex = buttonChoices[i]-1;
                    currentAction = actionNames[selectedIndex];
                    buttonIntents[i] = PendingIntent.getBroadcast(this, 0, new Intent(currentAction), 0);
                    if (!defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
                        if (useSmallIcons) {
                            notificationBuilder.a(smallIcons[selectedIndex], getString(labelIds[selectedIndex]), buttonIntents[i]);
                        } else {
                            notificationBuilder.a(lightIcons[selectedIndex], getString(labelIds[selectedIndex]), buttonIntents[i]);
                        }
                    }
                    notificationViews.setViewVisibility(buttonIds[i], View.VISIBLE);
                    // The custom layout always takes the small icon set, whatever useSmallIcons
                    // says.
                    notificationViews.setImageViewResource(buttonIds[i], smallIcons[selectedIndex]);
                    notificationViews.setOnClickPendingIntent(buttonIds[i], buttonIntents[i]);
                    break;
            }
        }
        foregroundNotification = notificationBuilder.a();
        // Reusing id 1 replaces the previous foreground notification rather than adding a second
        // one.
        startForeground(1, foregroundNotification);
    }

    // Builds the paused-state notification with fixed stop and resume buttons, ignoring the
    // spinner choices, and reposts it under the same foreground id; overlay visibility is not
    // touched here.
    public void showPausedNotification() {
        notificationBuilder = new av(this); // Build the paused notification with fixed stop and resume buttons
        notificationBuilder.a(settingsIntent);
        notificationBuilder.b(getString(R.string.tap_to_configure));
        notificationBuilder.b(Integer.parseInt(defaultPrefs.getString("PRIORITY", "2147483647")));
        notificationBuilder.a(0L);
        notificationBuilder.a(notificationViews);
        final PendingIntent stopPI = PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.STOP"), 0);
        // Resume sends the same PAUSE action as the control notification's pause button.
        final PendingIntent resumePI = PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0);
        notificationBuilder.a(R.drawable.paused_icon_white);
        notificationViews.setImageViewResource(R.id.appIcon, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.paused_icon_white : R.drawable.tiny_paused_icon_white);
        if (filterValue == defaultLevel) {
            notificationBuilder.a_3(getString(R.string.app_name_short) + " @ " + (filterPrefs.getInt("FILTER_VALUE", 12750) / 255) + "%");
            notificationViews.setTextViewText(R.id.appName, getString(R.string.app_name_short) + " @ " + (filterPrefs.getInt("FILTER_VALUE", 12750) / 255) + "%");
        } else {
            notificationBuilder.a_3(getString(R.string.app_name_short) + " @ [" + ((25500 - filterValue) / 255) + "]%");
            notificationViews.setTextViewText(R.id.appName, getString(R.string.app_name_short) + " @ [" + ((25500 - filterValue) / 255) + "]%");
        }
        // As in the control notification, FORCE_COMPACT drops only the builder actions; the custom
        // layout's left and right buttons are still wired.
        if (!defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
            notificationBuilder.a(R.drawable.stop_white, getString(R.string.stop), stopPI);
            notificationBuilder.a(R.drawable.resume_white, getString(R.string.resume), resumePI);
        }
        notificationViews.setImageViewResource(R.id.leftBtn, R.drawable.stopsmall_white);
        notificationViews.setImageViewResource(R.id.rightBtn, R.drawable.resumesmall_white);
        notificationViews.setOnClickPendingIntent(R.id.leftBtn, stopPI);
        notificationViews.setOnClickPendingIntent(R.id.rightBtn, resumePI);
        notificationViews.setViewVisibility(R.id.leftBtn, View.VISIBLE);
        notificationViews.setViewVisibility(R.id.rightBtn, View.VISIBLE);
        // The extra slot is hidden because only two buttons apply while paused.
        notificationViews.setViewVisibility(R.id.extraBtn, View.GONE);
        foregroundNotification = notificationBuilder.a();
        startForeground(1, foregroundNotification);

    }

    // Replaces overlayParams with a new object built from the current preferences, so brightness
    // and flags from earlier calls do not carry over. The result takes effect only when the caller
    // adds or updates the view with it, while navBarParams is edited in place when present.
    public void updateWindowParams() {
        if (!defaultPrefs.getBoolean("NAVBAR", false)) {
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        } else { // Extend the underlying filter window beyond the edges of the screen to cover the nav bar
            final int navBarHeight = getNavBarHeight();
            // The square side covers the screen plus the nav bar in either orientation; for
            // example, 1080x1920 with a 144 pixel bar gives max(2064, 1224) = 2064.
            final int fullHeight = getResources().getDisplayMetrics().heightPixels + navBarHeight;
            final int fullWidth = getResources().getDisplayMetrics().widthPixels + navBarHeight;
            final int fullScreenSize = Math.max(fullHeight, fullWidth);
            overlayParams = new WindowManager.LayoutParams(fullScreenSize, fullScreenSize, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat the type goes back to TYPE_SYSTEM_OVERLAY while the extended size
                // and flags stay.
                overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
        }
        overlayParams.windowAnimations = android.R.style.Animation_Toast;
        if (!filterPrefs.getBoolean("STATUSBAR_STATE", false)) { // FLAG_LAYOUT_IN_SCREEN is only added when STATUSBAR_STATE is off
            overlayParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        if (filterPrefs.getBoolean("BRIGHTNESS_STATE", false)) { // Lower the screen brightness if the option is selected in settings
            // The same fixed override is put on both windows when both exist.
            overlayParams.screenBrightness = 0.04f;
            if (navBarParams != null) {
                navBarParams.screenBrightness = 0.04f;
            }
        } else {
            // overlayParams needs no reset here, because it was just recreated with the default
            // brightness value.
            if (navBarParams != null) {
                navBarParams.screenBrightness = -1; // Leave the OS alone to handle brightness adjustment normally
            }
        }
        if (filterPrefs.getBoolean("CAPACITIVE_STATE", false)) { // Set capacitive light level to 0 (lowest available value)
            // Otherwise this stays at the new object's default.
            overlayParams.buttonBrightness = 0.0f;
        }
    }

    // Fills colorList from the COLORS preference, or from the built-in list when the key is
    // absent; clearing first keeps a reload from appending duplicates.
    public void loadColors() {
        colorList.clear(); // Load or reload the colors list used to create the tint from storage
        final String startingColors = "#ff807425;#ffba9c0e;#ffe4d00a;#ffbbe535;#ffb5c5c5;#ff66ccdd;#ff77ddbb;#ffb15222;#ffff4400;#ffff5e00;#ffff7900;#ffff890e;#ffff9b3d;#ffffa757;#ffffb475;#ffffbe87";
        String colorString = filterPrefs.getString("COLORS", startingColors);
        // Entries are split on semicolons and kept as strings; each must keep its "#" and two
        // alpha digits, because callers cut the first three characters off.
        String[] colorsArray = colorString.split(";");
        for(int i = 0; i < colorsArray.length; i++) {
            colorList.add(colorsArray[i]);
        }
    }

    // Registers or unregisters the light listener to match LIGHT, so it can be called again after
    // the option changes; the manager and sensor are looked up once and then reused.
    public void configureLightSensor() {
        if (defaultPrefs.getBoolean("LIGHT", false)) { // If the options is activated, listen for light changes with a one second lag
            if(sensorManager == null) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            }
            // The rate is given in microseconds, so 1000000 asks for about one event per second,
            // which the system treats only as a hint.
            sensorManager.registerListener(lightListener, lightSensor, 1000000);
        } else if(sensorManager != null) {
            // With no manager the listener was never registered, so there is nothing to remove.
            sensorManager.unregisterListener(lightListener);
        }
    }

    // Returns null, so clients cannot bind; the service runs only as a started service.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() { // Prepare everything, send out the broadcast, read saved preferences and register to listen for intents
        super.onCreate();
        sendBroadcast(new Intent("darkerpro.SERVICE_STARTED")); // Let the UI know that the service is running
        // Mode 0 is MODE_PRIVATE.
        filterPrefs = getSharedPreferences("FILTER_PREFS", 0);
        prefsEditor = filterPrefs.edit();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The list is seeded only once; later runs keep any edited COLORS because COLORS_LOADED
        // stays true.
        if (!filterPrefs.getBoolean("COLORS_LOADED", false)) { // Store the default color list on first run
            prefsEditor.putString("COLORS", "#ff807425;#ffba9c0e;#ffe4d00a;#ffbbe535;#ffb5c5c5;#ff66ccdd;#ff77ddbb;#ffb15222;#ffff4400;#ffff5e00;#ffff7900;#ffff890e;#ffff9b3d;#ffffa757;#ffffb475;#ffffbe87");
            prefsEditor.putBoolean("COLORS_LOADED", true).commit();
        }
        if (defaultPrefs.getBoolean("C", false)) { // Update notification
            // The optional update notice opens a web link through ACTION_VIEW and uses id 2397,
            // which onDestroy cancels.
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.altanex.screenfilterpro")), 0);
            updateNotification = new av(this).a_3(getString(R.string.notify_update_title)).b(getString(R.string.notify_update_text)).a(R.drawable.small_icon_white).a(pi).b(2147483646).a(true).a(0L).a();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2397, updateNotification);
        }
        // Actions, icons and labels for the notification buttons
        actionNames = new String[] {"darkerpro.STOP", "darkerpro.INCREASE_5", "darkerpro.INCREASE_10", "darkerpro.DECREASE_5", "darkerpro.DECREASE_10", "darkerpro.SET_0", "darkerpro.SET_10", "darkerpro.SET_20",
            "darkerpro.SET_30", "darkerpro.SET_40", "darkerpro.SET_50", "darkerpro.SET_60", "darkerpro.SET_70", "darkerpro.SET_80", "darkerpro.SET_90", "darkerpro.SET_100", "darkerpro.RESET",
            "darkerpro.TOGGLE_COLOR"};
        // These three arrays are indexed in parallel with actionNames by showControlNotification.
        lightIcons = new int[] {R.drawable.stop_white, R.drawable.increase_white, R.drawable.increase_white, R.drawable.decrease_white, R.drawable.decrease_white, R.drawable.set_white,
                R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white,
                R.drawable.set_white, R.drawable.set_white, R.drawable.reset_white, R.drawable.togglecolor_white};
        smallIcons = new int[] {R.drawable.stopsmall_white, R.drawable.increasesmall_white, R.drawable.increasesmall_white, R.drawable.decreasesmall_white, R.drawable.decreasesmall_white, R.drawable.setsmall_white,
                R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white,
                R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.resetsmall_white, R.drawable.togglecolorsmall_white};
        labelIds = new int[] {R.string.stop, R.string.increase_5, R.string.increase_10, R.string.decrease_5, R.string.decrease_10, R.string.set_to_0, R.string.set_to_10, R.string.set_to_20, R.string.set_to_30,
            R.string.set_to_40, R.string.set_to_50, R.string.set_to_60, R.string.set_to_70, R.string.set_to_80, R.string.set_to_90, R.string.set_to_100, R.string.reset, R.string.color};
        buttonIds = new int[] {R.id.leftBtn, R.id.rightBtn, R.id.extraBtn};
        // Ten opacity prefixes, one for each OPACITY_VALUE from 0 to 9.
        opacityHexes = new String[] {"#0D", "#1A", "#26", "#33", "#40", "#4D", "#59", "#66", "#73", "#80"};
        // This must run before the tint colour is built, since that indexes colorList.
        loadColors();
        // The saved FILTER_VALUE is inverted onto the level scale; for example, the default 12750
        // gives 12750, and 20400 gives 5100.
        defaultLevel = 25500 - filterPrefs.getInt("FILTER_VALUE", 12750);
        filterValue = defaultLevel;
        tintColor = Color.parseColor(opacityHexes[filterPrefs.getInt("OPACITY_VALUE", 4)] + ((String)colorList.get(filterPrefs.getInt("SELECTED_COLOR", 10)-1)).substring(3));
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); // Create the overlay
        // The nav bar window is zero-sized and relies on FLAG_DIM_BEHIND to dim everything behind
        // it, including the nav bar area.
        if (defaultPrefs.getBoolean("NAVBAR", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Separate dimming window for the nav bar (added over the first)
            navBarView = new View(this);
            navBarParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
            dimFraction = (float) filterValue/25500.0f;
            navBarParams.dimAmount = dimFraction;
        }
        overlayView = new View(this);
        // The same split as updateTint: in NAVBAR mode the overlay carries only the colour.
        if (defaultPrefs.getBoolean("NAVBAR", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(filterPrefs.getBoolean("COLOR_STATE", false)) {
                tintDrawable = new ColorDrawable(tintColor);
            } else {
                tintDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
            }
        } else {
            if (filterPrefs.getBoolean("COLOR_STATE", false)) {
                tintDrawable = new ColorDrawable(computeTintColor(tintColor));
            } else {
                tintDrawable = new ColorDrawable(Color.argb((filterValue / 100), 0, 0, 0));
            }
        }
        overlayView.setBackgroundDrawable(tintDrawable);
        // This must come after navBarParams exists, so brightness reaches both windows, and before
        // addView, which consumes overlayParams.
        updateWindowParams();
        windowManager.addView(overlayView, overlayParams);
        if (navBarView != null) {
            // Added second, so it sits above the main overlay.
            windowManager.addView(navBarView, navBarParams);
        }
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the settings activity.
        settingsIntent = PendingIntent.getActivity(this, 0, new Intent(this, SettingsActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationViews = new RemoteViews(getPackageName(), R.layout.compact_notif); // Create the notification
        notificationViews.setTextViewText(R.id.notificationSummary, getString(R.string.tap_to_configure));
        // Tapping the icon in the custom layout sends PAUSE.
        notificationViews.setOnClickPendingIntent(R.id.appIcon, PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the three button images get a fixed opaque grey colour filter.
            notificationViews.setInt(R.id.leftBtn, "setColorFilter", 0xFF737373);
            notificationViews.setInt(R.id.rightBtn, "setColorFilter", 0xFF737373);
            notificationViews.setInt(R.id.extraBtn, "setColorFilter", 0xFF737373);
        }
        // This needs overlayView already created, because it reads the view's visibility.
        showControlNotification();
        IntentFilter filter = new IntentFilter(); // The long chain of actions which are listened for and processed in the Receiver
        filter.addAction("darkerpro.STOP");
        filter.addAction("darkerpro.PAUSE");
        filter.addAction("darkerpro.INCREASE_5");
        filter.addAction("darkerpro.INCREASE_10");
        filter.addAction("darkerpro.DECREASE_5");
        filter.addAction("darkerpro.DECREASE_10");
        filter.addAction("darkerpro.SET_0");
        filter.addAction("darkerpro.SET_10");
        filter.addAction("darkerpro.SET_20");
        filter.addAction("darkerpro.SET_30");
        filter.addAction("darkerpro.SET_40");
        filter.addAction("darkerpro.SET_50");
        filter.addAction("darkerpro.SET_60");
        filter.addAction("darkerpro.SET_70");
        filter.addAction("darkerpro.SET_80");
        filter.addAction("darkerpro.SET_90");
        filter.addAction("darkerpro.SET_100");
        filter.addAction("darkerpro.RESET");
        filter.addAction("darkerpro.TOGGLE_COLOR");
        filter.addAction("darkerpro.ENABLE_COLOR");
        filter.addAction("darkerpro.DISABLE_COLOR");
        filter.addAction("darkerpro.SETCOLOR");
        filter.addAction("darkerpro.COLORSTRENGTH");
        filter.addAction("darkerpro.REBUILD_BUTTONS");
        filter.addAction("darkerpro.UPDATE_WINDOW_PARAMS");
        filter.addAction("darkerpro.UPDATE_BRIGHTNESS");
        filter.addAction("darkerpro.UPDATE_TEMP_BRIGHTNESS");
        filter.addAction("darkerpro.UPDATE_OPACITY");
        filter.addAction("darkerpro.PING_SERVICE");
        filter.addAction("darkerpro.RESTART_SERVICE");
        filter.addAction("darkerpro.CONFIGURE_LIGHT_SENSOR");
        filter.addAction("darkerpro.DETECT_APK_INSTALL");
        // Screen off and on go to the same receiver; these system broadcasts reach only receivers
        // registered in code like this one.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        actionReceiver = new ActionReceiver(this);
        // Registered after the windows and notification exist, so any action handled finds them in
        // place.
        registerReceiver(actionReceiver, filter);
        configureLightSensor();
        // Polling only starts below Lollipop; see setForegroundAppPolling.
        if (defaultPrefs.getBoolean("APK", false)) {
            setForegroundAppPolling(true);
        }
    }

    @Override
    public void onDestroy() { // Clean up the UI
        // Unregistering first stops further broadcasts from acting on windows that are about to be
        // removed.
        unregisterReceiver(actionReceiver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(lightListener);
        }
        if (navBarView != null) {
            // The nav bar window is removed before the main overlay, the reverse of the order they
            // were added.
            windowManager.removeView(navBarView);
        }
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
        if (updateNotification != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2397);
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

}
