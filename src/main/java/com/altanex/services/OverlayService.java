/*
 * Runs the screen filter as a foreground service. On creation it turns saved preferences into a
 * darkness level and a tint color, builds a shared ColorDrawable and covers the display with an
 * overlay window; in accessibility mode it broadcasts SHOW instead. It can also add a zero-size
 * dimming window for the navbar-button mode, posts a notification, and registers
 * OverlayServiceReceiver for the darkerpro actions. Later changes go through the static
 * updateColors, showOverlay and hideOverlay, which recolor that drawable, switch view visibility
 * and refresh the notification; LightSensorListener uses the same show/hide path with fromUI
 * false. onDestroy undoes the setup.
 */
package com.altanex.services;

import android.app.Notification;
import android.app.NotificationChannel;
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
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import overlay.receivers.OverlayServiceReceiver;

import app.filter.ColorPalette;

import com.altanex.activities.SettingsActivity;
import com.altanex.screenfilterpro.R;

public class OverlayService extends Service {
    public WindowManager windowManager;
    public BroadcastReceiver receiver;
    public ColorPalette colorStore;
    /**
     * filterPrefs holds the filter's saved state: FILTER_VALUE, OPACITY_VALUE, SELECTED_COLOR,
     * COLOR_STATE, the statusbar, brightness and capacitive flags, and the button choices.
     * defaultPrefs holds settings such as NAVBAR, ACCESSIBILITY, LIGHT, AVERAGE and THRESHOLD.
     */
    public SharedPreferences filterPrefs;
    public SharedPreferences defaultPrefs;

    public View overlayView;
    /**
     * Stays null unless onCreate ran with NAVBAR and NAVBAR_BUTTONS on below API 31, which is why
     * show, hide and onDestroy check it first.
     */
    public View navbarView;

    public WindowManager.LayoutParams overlayParams;
    public WindowManager.LayoutParams navbarParams;

    /**
     * Darkness on a 0..25500 scale (0xFF * 100), computed as 25500 minus the saved FILTER_VALUE.
     * Dividing by 100 gives a 0..255 alpha, and dividing by 25500 gives a 0..1 dim amount. The
     * default FILTER_VALUE of 12750 gives 12750, alpha 127 and dim 0.5; alpha stays in range only
     * while FILTER_VALUE stays within 0..25500.
     */
    public int filterLevel;
    /**
     * Copy taken in onCreate. updateNotification compares filterLevel against it to choose between
     * the saved-value title and the bracketed live-value title.
     */
    public int initialFilterLevel;

    /**
     * Static, so every reader shares one drawable. onCreate creates it and onDestroy nulls it. In
     * between, updateColors recolors it in place, and the overlay view holding it redraws without
     * being handed a new background.
     */
    public static ColorDrawable backgroundDrawable;
    /**
     * The selected palette color with the OPACITY_VALUE alpha, before any blending with
     * filterLevel.
     */
    public int currentColor;

    public SensorManager sensorManager;
    /**
     * Created once per service, so setSensorEnabled registers and unregisters the very same
     * object.
     */
    public SensorEventListener sensorListener = new LightSensorListener(this);

    /**
     * Both stay null until LightSensorListener's first averaged reading, so setSensorEnabled
     * checks handler before removing callbacks.
     */
    public Handler handler;
    public Runnable sensorRunnable;

    public RemoteViews notificationViews;

    /**
     * The same id is used to create the channel in onCreate and to tag the notification in
     * updateNotification; the two must match.
     */
    public String channelId = "notification_channel_id_1";

    /**
     * actionNames, actionIcons, actionSmallIcons and actionLabels are parallel 18-entry tables
     * indexed by a button choice minus one: choice 1 is STOP, 6 is SET_0 and 18 is TOGGLE_COLOR.
     * Choices 0 (pause/resume) and 19 (hidden) are handled before any indexing. Adding an action
     * means extending all four tables at the same position and adding its filter action in
     * onCreate.
     */
    public static final String[] actionNames = {
            "darkerpro.STOP",
            "darkerpro.INCREASE_5", "darkerpro.INCREASE_10",
            "darkerpro.DECREASE_5", "darkerpro.DECREASE_10",
            "darkerpro.SET_0", "darkerpro.SET_10", "darkerpro.SET_20", "darkerpro.SET_30", "darkerpro.SET_40",
            "darkerpro.SET_50", "darkerpro.SET_60", "darkerpro.SET_70", "darkerpro.SET_80", "darkerpro.SET_90", "darkerpro.SET_100",
            "darkerpro.RESET",
            "darkerpro.TOGGLE_COLOR"
    };
    public static final int[] actionIcons = {
            R.drawable.stop_white,
            R.drawable.increase_white, R.drawable.increase_white,
            R.drawable.decrease_white, R.drawable.decrease_white,
            R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white,
            R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white, R.drawable.set_white,
            R.drawable.reset_white,
            R.drawable.togglecolor_white
    };
    public static final int[] actionSmallIcons = {
            R.drawable.stopsmall_white,
            R.drawable.increasesmall_white, R.drawable.increasesmall_white,
            R.drawable.decreasesmall_white, R.drawable.decreasesmall_white,
            R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white,
            R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white, R.drawable.setsmall_white,
            R.drawable.resetsmall_white,
            R.drawable.togglecolorsmall_white
    };
    public static final int[] actionLabels = {
            R.string.stop,
            R.string.increase_5, R.string.increase_10,
            R.string.decrease_5, R.string.decrease_10,
            R.string.set_to_0, R.string.set_to_10, R.string.set_to_20, R.string.set_to_30, R.string.set_to_40,
            R.string.set_to_50, R.string.set_to_60, R.string.set_to_70, R.string.set_to_80, R.string.set_to_90, R.string.set_to_100,
            R.string.reset,
            R.string.color
    };

    /**
     * Custom-layout button slots in left, right, extra order, matching the three choices read in
     * updateNotification.
     */
    public static final int[] buttonIds = {
            R.id.leftBtn, R.id.rightBtn, R.id.extraBtn
    };

    /**
     * Alpha prefixes chosen by OPACITY_VALUE, which must therefore be 0..9; the default of 4 picks
     * "#40". The prefix is joined to the palette entry minus its first three characters, and
     * parseColor throws if the result is not a valid color.
     */
    public static final String[] alphaHexValues = {
            "#0D", "#1A", "#26", "#33", "#40", "#4D", "#59", "#66", "#73","#80"
    };

    // do absolutely nothing on IPC
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // start service
    public int onStartCommand(Intent intent, int flags, int startId) {
        //tell the world that we're working
        sendBroadcast(new Intent("darkerpro.SERVICE_STARTED"));
        // don't restart if killed
        return START_NOT_STICKY;
    }

    // initialize service when it's created
    public void onCreate() {
        super.onCreate();

        //access shared preferences
        filterPrefs = getSharedPreferences("FILTER_PREFS", MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        colorStore = new ColorPalette(this);

        //get user-saved filter level
        filterLevel = 0xFF * 100 - filterPrefs.getInt("FILTER_VALUE", 0xFF * 100 / 2);
        // Taken right after loading, so the notification shows the saved percentage until
        // something changes filterLevel.
        initialFilterLevel = filterLevel;

        //populate current color
        currentColor = Color.parseColor(alphaHexValues[filterPrefs.getInt("OPACITY_VALUE", 0x04)] +
                colorStore.colors.get(filterPrefs.getInt("SELECTED_COLOR", 10) - 1).substring(3));

        //force-set the accessibility mode on API 31+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 on, the flag is overwritten before any branch below reads it; apply
            // updates the in-memory value at once. As a result the overlay window is never added
            // directly on those versions.
            defaultPrefs.edit().putBoolean("ACCESSIBILITY", true).apply();
        }

        //create opacity drawable
        if (defaultPrefs.getBoolean("NAVBAR", false) && defaultPrefs.getBoolean("NAVBAR_BUTTONS", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            //the button overlay is handled differently than the full-screen one
            if (filterPrefs.getBoolean("COLOR_STATE", false)) {
                // In navbar-button mode the overlay carries only the tint: currentColor as is, or
                // fully transparent when color is off. Darkness comes from the navbar window's
                // dimAmount instead.
                backgroundDrawable = new ColorDrawable(currentColor);
            } else {
                backgroundDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
            }
        } else {
            // In full-screen mode darkness is folded into the overlay. With color on,
            // computeFilterColor blends the tint with filterLevel; otherwise the overlay is plain
            // black with alpha filterLevel / 100, so 12750 gives alpha 127.
            if (filterPrefs.getBoolean("COLOR_STATE", false)) {
                backgroundDrawable = new ColorDrawable(computeFilterColor());
            } else {
                backgroundDrawable = new ColorDrawable(Color.argb(filterLevel / 100, 0, 0, 0));
            }
        }

        //create notification config for Oreo+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Oreo and later need a channel before posting. Creating it again with the same id on
            // each start does not make a second channel.
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(notificationChannel);
        }

        //get windowmanager object for manipulating overlay
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        //instantiate transparent cover to draw filter
        overlayView = new View(this);
        overlayView.setBackgroundDrawable(backgroundDrawable);

        // Must run before the addView calls below, because it builds overlayParams. navbarParams
        // is still null at this point, so this first call sets no navbar brightness.
        updateLayoutParams();

        //if using navbar filter, set that up
        if (defaultPrefs.getBoolean("NAVBAR", false) &&
                defaultPrefs.getBoolean("NAVBAR_BUTTONS", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            navbarView = new View(this);

            // A 0x0 window that draws nothing itself. FLAG_DIM_BEHIND dims what lies behind it by
            // dimAmount, while NOT_TOUCHABLE and NOT_FOCUSABLE let input pass through.
            navbarParams = new WindowManager.LayoutParams(0, 0,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

            // filterLevel / 25500, so 12750 gives 0.5 and 5100 gives 0.2.
            navbarParams.dimAmount = filterLevel / (float)(0xFF * 100);

            // If addView fails for lack of overlay permission, then from API 23 the per-package
            // permission screen is opened and the user gets a toast before the service stops. The
            // screen needs FLAG_ACTIVITY_NEW_TASK because it is started from a service context.
            try {
                windowManager.addView(navbarView, navbarParams);
            } catch (Exception exc) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                Toast.makeText(this, R.string.toast_overlay_permission, Toast.LENGTH_LONG).show();
                stopSelf();
            }
        }

        //create notification view
        notificationViews = new RemoteViews(getPackageName(), R.layout.notification_compact);

        notificationViews.setTextViewText(R.id.notificationSummary, getString(R.string.tap_to_configure));

        //enable primary action pause/resume button
        notificationViews.setOnClickPendingIntent(R.id.appIcon, PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));

        // All three custom-layout buttons get the same gray tint; updateNotification only swaps
        // their images, visibility and click targets afterward.
        notificationViews.setInt(R.id.leftBtn, "setColorFilter", Color.parseColor("#737373"));
        notificationViews.setInt(R.id.rightBtn, "setColorFilter", Color.parseColor("#737373"));
        notificationViews.setInt(R.id.extraBtn, "setColorFilter", Color.parseColor("#737373"));

        //post the foreground notification
        updateNotification();

        // In accessibility mode this service adds no window and only broadcasts SHOW. overlayView
        // still tracks visibility, because the notification icon and the sensor threshold checks
        // read it.
        if (defaultPrefs.getBoolean("ACCESSIBILITY", false)) {
            sendBroadcast(new Intent("SHOW"));
        } else {
            try {
                windowManager.addView(overlayView, overlayParams);
            } catch (Exception exc) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                Toast.makeText(this, R.string.toast_overlay_permission, Toast.LENGTH_LONG).show();
                stopSelf();
            }
        }

        //listen for any UI event that must be handled by service
        IntentFilter filters = new IntentFilter();
        // Covers every actionNames entry plus PAUSE, which the notification's app icon and
        // pause/resume buttons send.
        filters.addAction("darkerpro.STOP");
        filters.addAction("darkerpro.PAUSE");
        filters.addAction("darkerpro.INCREASE_5");
        filters.addAction("darkerpro.INCREASE_10");
        filters.addAction("darkerpro.DECREASE_5");
        filters.addAction("darkerpro.DECREASE_10");
        filters.addAction("darkerpro.SET_0");
        filters.addAction("darkerpro.SET_10");
        filters.addAction("darkerpro.SET_20");
        filters.addAction("darkerpro.SET_30");
        filters.addAction("darkerpro.SET_40");
        filters.addAction("darkerpro.SET_50");
        filters.addAction("darkerpro.SET_60");
        filters.addAction("darkerpro.SET_70");
        filters.addAction("darkerpro.SET_80");
        filters.addAction("darkerpro.SET_90");
        filters.addAction("darkerpro.SET_100");
        filters.addAction("darkerpro.RESET");
        filters.addAction("darkerpro.TOGGLE_COLOR");
        filters.addAction("darkerpro.ENABLE_COLOR");
        filters.addAction("darkerpro.DISABLE_COLOR");
        filters.addAction("darkerpro.SETCOLOR");
        filters.addAction("darkerpro.COLORSTRENGTH");
        filters.addAction("darkerpro.REBUILD_BUTTONS");
        filters.addAction("darkerpro.UPDATE_WINDOW_PARAMS");
        filters.addAction("darkerpro.UPDATE_BRIGHTNESS");
        filters.addAction("darkerpro.UPDATE_TEMP_BRIGHTNESS");
        filters.addAction("darkerpro.UPDATE_OPACITY");
        filters.addAction("darkerpro.PING_SERVICE");
        filters.addAction("darkerpro.RESTART_SERVICE");
        filters.addAction("darkerpro.CONFIGURE_LIGHT_SENSOR");
        // Screen on and off broadcasts reach only receivers registered at runtime, like this one.
        filters.addAction(Intent.ACTION_SCREEN_OFF);
        filters.addAction(Intent.ACTION_SCREEN_ON);
        receiver = new OverlayServiceReceiver(this);
        // API 33 and later take an explicit export flag; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filters, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filters);
        }

        //configure and register sensor if required
        if (defaultPrefs.getBoolean("LIGHT", false)) {
            // The sensor starts last because its first reading may already call showOverlay or
            // hideOverlay. Those calls touch overlayView, defaultPrefs and the notification views
            // set up above.
            setSensorEnabled(true);
        }
    }

    public void onDestroy() {
        // The receiver goes first so no incoming action works on views that are about to be
        // removed.
        unregisterReceiver(receiver);

        // This also cancels a pending DelayedUpdate, which could otherwise still run show/hide and
        // post a notification after teardown.
        setSensorEnabled(false);

        // A view that was never attached (accessibility mode, failed addView) makes removeView
        // throw; each catch absorbs that, so the other view is still removed.
        try {
            if (overlayView != null) {
                windowManager.removeView(overlayView);
            }
        } catch (Exception ignored) { }
        try {
            if (navbarView != null) {
                windowManager.removeView(navbarView);
            }
        } catch (Exception ignored) { }

        // HIDE goes out unconditionally here, whereas hideOverlay sends it only in accessibility
        // mode.
        sendBroadcast(new Intent("HIDE"));

        sendBroadcast(new Intent("darkerpro.SERVICE_STOPPED"));

        // Cleared so the static field does not keep this service's drawable after it is gone.
        backgroundDrawable = null;

        // Removes the notification that updateNotification posted with foreground id 1.
        stopForeground(true);

        super.onDestroy();
    }

    //sets and applies color and opacity
    public static void updateColors(OverlayService service) {
        // Call only between onCreate and onDestroy, since backgroundDrawable is null outside that
        // span.
        // navbarParams is null when onCreate made no navbar window (API 31+, or NAVBAR_BUTTONS set
        // after the service started); the full-screen branch then applies.
        if (service.defaultPrefs.getBoolean("NAVBAR", false) && service.defaultPrefs.getBoolean("NAVBAR_BUTTONS", false) && service.navbarParams != null) {
            // Here darkness lives in the navbar window: filterLevel 5100 gives dimAmount 0.2.
            // updateViewLayout fails when that window is not attached, and that failure is
            // swallowed.
            service.navbarParams.dimAmount = service.filterLevel / (float)(0xFF * 100);

            try {
                service.windowManager.updateViewLayout(service.navbarView, service.navbarParams);
            } catch (Exception ignored) { }

            // currentColor is rebuilt from the current OPACITY_VALUE and SELECTED_COLOR so changed
            // preferences take effect. With color off the overlay becomes fully transparent and
            // only the dim remains.
            if (service.filterPrefs.getBoolean("COLOR_STATE", false)) {
                service.currentColor = Color.parseColor(alphaHexValues[service.filterPrefs.getInt("OPACITY_VALUE", 0x04)] +
                        service.colorStore.colors.get(service.filterPrefs.getInt("SELECTED_COLOR", 10) - 1).substring(3));

                backgroundDrawable.setColor(service.currentColor);
            } else {
                backgroundDrawable.setColor(Color.argb(0, 0, 0, 0));
            }
        } else {
            if (service.filterPrefs.getBoolean("COLOR_STATE", false)) {
                // Refreshed first because computeFilterColor reads currentColor.
                service.currentColor = Color.parseColor(alphaHexValues[service.filterPrefs.getInt("OPACITY_VALUE", 0x04)] +
                        service.colorStore.colors.get(service.filterPrefs.getInt("SELECTED_COLOR", 10) - 1).substring(3));
                backgroundDrawable.setColor(service.computeFilterColor());
            } else {
                // Black with alpha filterLevel / 100, the same as the non-color case in onCreate.
                backgroundDrawable.setColor(Color.argb(service.filterLevel / 100, 0, 0, 0));
            }
        }

        if (service.defaultPrefs.getBoolean("ACCESSIBILITY", false)) {
            // In accessibility mode this service attached no overlay window, so the change is
            // announced with an UPDATE broadcast instead.
            service.sendBroadcast(new Intent("UPDATE"));
        }
    }

    //shows the filter overlay
    public static void showOverlay(OverlayService service, boolean fromUI) {
        // fromUI is true for user actions and false for LightSensorListener and DelayedUpdate.
        // Only a user-driven show registers the sensor, and only when LIGHT is on.
        service.overlayView.setVisibility(View.VISIBLE);

        if (service.navbarView != null) {
            service.navbarView.setVisibility(View.VISIBLE);
        }

        //enable sensor-listener if dictated by user
        if (fromUI && service.defaultPrefs.getBoolean("LIGHT", false)) {
            service.setSensorEnabled(true);
        }

        //send broadcast to a11y overlay buddy if applicable
        if (service.defaultPrefs.getBoolean("ACCESSIBILITY", false)) {
            service.sendBroadcast(new Intent("SHOW"));
        }

        // Refreshes the paused or active icon and the pause/resume buttons to match the new
        // visibility.
        service.updateNotification();
    }

    //hides the filter overlay
    public static void hideOverlay(OverlayService service, boolean fromUI) {
        service.overlayView.setVisibility(View.GONE);

        if (service.navbarView != null) {
            service.navbarView.setVisibility(View.GONE);
        }

        //disable sensor-listener if dictated by user
        if (fromUI) {
            // A user pause turns the sensor off and drops any pending DelayedUpdate, so the next
            // reading cannot bring the overlay back. A sensor-driven hide keeps listening so it
            // can show the overlay again when the light drops.
            service.setSensorEnabled(false);
        }

        //send broadcast to a11y overlay buddy if applicable
        if (service.defaultPrefs.getBoolean("ACCESSIBILITY", false)) {
            service.sendBroadcast(new Intent("HIDE"));
        }

        service.updateNotification();
    }

    //sets and applies notification based on current state
    public final void updateNotification() {
        //Create the actual notification
        Notification.Builder notificationBuilder = new Notification.Builder(this);

        //set defaults
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));

        notificationBuilder.setContentText(getString(R.string.tap_to_configure));

        notificationBuilder.setPriority(Integer.parseInt(defaultPrefs.getString("PRIORITY", Integer.toString(Integer.MAX_VALUE))));

        //hide the timestamp
        notificationBuilder.setWhen(0);

        //set view
        notificationBuilder.setContent(notificationViews);

        //if running API26+, tell it what channel we support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel created in onCreate.
            notificationBuilder.setChannelId(channelId);
        }

        //change title based on filter level and icon based on filter overlay show/hide status
        if (filterLevel == initialFilterLevel) {
            // When the level is unchanged, the title shows the saved FILTER_VALUE / 255, so 12750
            // gives "@ 50%". Otherwise it shows the live (25500 - filterLevel) / 255 in brackets,
            // so filterLevel 5100 gives "@ [80]%".
            notificationBuilder.setContentTitle(getString(R.string.app_name_short) + " @ " + filterPrefs.getInt("FILTER_VALUE", 0xFF * 100 / 2) / (0xFF) + "%");

            notificationViews.setTextViewText(R.id.appName, getString(R.string.app_name_short) + " @ " + filterPrefs.getInt("FILTER_VALUE", 0xFF * 100 / 2) / (0xFF) + "%");
        } else {
            notificationBuilder.setContentTitle(getString(R.string.app_name_short) + " @ [" + (0xFF * 100 - filterLevel) / 0xFF + "]%");

            notificationViews.setTextViewText(R.id.appName, getString(R.string.app_name_short) + " @ [" + (0xFF * 100 - filterLevel) / 0xFF + "]%");
        }

        // GONE counts as paused; any other visibility counts as active.
        if (overlayView.getVisibility() == View.GONE) {
            notificationBuilder.setSmallIcon(R.drawable.paused_icon_white);
            notificationViews.setImageViewResource(R.id.appIcon, R.drawable.tiny_paused_icon_white);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.small_icon_white);
            notificationViews.setImageViewResource(R.id.appIcon, R.drawable.tiny_icon_white);
        }

        //read which action each notification button performs
        int[] navButtons = new int[] {
                filterPrefs.getInt("LEFT_SPINNER_CHOICE", 1),
                filterPrefs.getInt("RIGHT_SPINNER_CHOICE", 0),
                filterPrefs.getInt("EXTRA_SPINNER_CHOICE", 19),
        };
        String navAction, navSubtitle;
        int navIcon;

        // If any slot is set to 19 (hidden), the builder actions use the larger actionIcons;
        // otherwise they use the small ones. The defaults are left 1 (STOP), right 0
        // (pause/resume) and extra 19, so by default the larger icons apply.
        boolean showNavLabels = true;
        if (navButtons[0] == 19 || navButtons[1] == 19 || navButtons[2] == 19) {
            showNavLabels = false;
        }

        //show spinner items if they're present/picked
        for (int i = 0; i < 3; i++) {
            //if "pause and resume" is chosen
            if (navButtons[i] == 0) {
                //set regular view things
                if (overlayView.getVisibility() == View.VISIBLE) {
                    // Pause and resume both send darkerpro.PAUSE; only the label and icon follow
                    // the current visibility.
                    navAction = getString(R.string.pause);

                    //configure notification
                    if (!defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
                        // FORCE_COMPACT skips only the builder actions. The custom-layout buttons
                        // below are still configured for every slot.
                        if (showNavLabels) {
                            notificationBuilder.addAction(R.drawable.pausesmall_white, navAction,
                                    PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));
                        } else {
                            notificationBuilder.addAction(R.drawable.pause_white, navAction,
                                    PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));
                        }
                    }

                    //set listener and icon for full layout
                    notificationViews.setViewVisibility(buttonIds[i], View.VISIBLE);
                    notificationViews.setImageViewResource(buttonIds[i], R.drawable.pausesmall_white);
                    notificationViews.setOnClickPendingIntent(buttonIds[i], PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));
                } else {
                    navAction = getString(R.string.resume);

                    //configure notification
                    if (!defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
                        if (showNavLabels) {
                            notificationBuilder.addAction(R.drawable.resumesmall_white, navAction,
                                    PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));
                        } else {
                            notificationBuilder.addAction(R.drawable.resume_white, navAction,
                                    PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));
                        }
                    }

                    //set listener and icon for full layout
                    notificationViews.setViewVisibility(buttonIds[i], View.VISIBLE);
                    notificationViews.setImageViewResource(buttonIds[i], R.drawable.resumesmall_white);
                    notificationViews.setOnClickPendingIntent(buttonIds[i], PendingIntent.getBroadcast(this, 0, new Intent("darkerpro.PAUSE"), 0));
                }
            } else if (navButtons[i] == 19) {
                //hide the item so that another button can appear
                notificationViews.setViewVisibility(buttonIds[i], View.GONE);
            } else {
                // Choices 1..18 index the parallel tables at choice minus 1; for example, choice 3
                // sends darkerpro.INCREASE_10 with the increase icon and its label.
                navAction = actionNames[navButtons[i] - 1];

                //configure notification
                if (!defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
                    if (showNavLabels) {
                        navIcon = actionSmallIcons[navButtons[i] - 1];
                        navSubtitle = getString(actionLabels[navButtons[i] - 1]);

                        notificationBuilder.addAction(navIcon, navSubtitle,
                                PendingIntent.getBroadcast(this, 0, new Intent(navAction), 0));
                    } else {
                        navIcon = actionIcons[navButtons[i] - 1];
                        navSubtitle = getString(actionLabels[navButtons[i] - 1]);

                        notificationBuilder.addAction(navIcon, navSubtitle,
                                PendingIntent.getBroadcast(this, 0, new Intent(navAction), 0));
                    }
                }

                //set listener and icon for full layout
                notificationViews.setViewVisibility(buttonIds[i], View.VISIBLE);
                // The custom layout always uses the small icon set, whatever showNavLabels says.
                notificationViews.setImageViewResource(buttonIds[i], actionSmallIcons[navButtons[i] - 1]);
                notificationViews.setOnClickPendingIntent(buttonIds[i], PendingIntent.getBroadcast(this, 0, new Intent(navAction), 0));
            }
        }

        // Foreground id 1 is reused, so each call replaces the previous notification instead of
        // adding another. The first call, from onCreate, is what puts the service in the
        // foreground.
        startForeground(1, notificationBuilder.build());
    }

    //configures layout params from the brightness, capacitive, and statusbar preferences
    public final void updateLayoutParams() {
        // The window is a square whose side is 1.5 times the longer display edge, so 1080x2340
        // gives 3510. Centered, it still covers the display after rotation.
        int dimens = (int)(Math.max(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels) * 1.5);

        // Builds a fresh overlayParams object but does not apply it to an attached window; that
        // takes updateViewLayout with the new object. NAVBAR adds FLAG_LAYOUT_NO_LIMITS so the
        // window may extend past the normal screen bounds.
        if (!defaultPrefs.getBoolean("NAVBAR", false)) {
            overlayParams = new WindowManager.LayoutParams(dimens,
                    dimens,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            overlayParams = new WindowManager.LayoutParams(dimens,
                    dimens,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        }
        overlayParams.gravity = Gravity.CENTER;
        overlayParams.windowAnimations = android.R.style.Animation_Toast;

        // lay out over the statusbar unless the user keeps it uncovered
        if (!filterPrefs.getBoolean("STATUSBAR_STATE", false))
            overlayParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // override brightness if user dictates
        if (filterPrefs.getBoolean("BRIGHTNESS_STATE", false)) {
            // overlayParams needs no reset branch, because a new LayoutParams starts with
            // screenBrightness -1 (no override). navbarParams is reused across calls, so it is set
            // back to -1 explicitly.
            overlayParams.screenBrightness = 0.04f;
            if (navbarParams != null) {
                navbarParams.screenBrightness = 0.04f;
            }
        } else {
            if (navbarParams != null) {
                navbarParams.screenBrightness = -1f;
            }
        }

        // hide capacitive buttons if user dictates
        if (filterPrefs.getBoolean("CAPACITIVE_STATE", false)) {
            // Requests the hardware button backlight off; otherwise the LayoutParams default of no
            // override applies.
            overlayParams.buttonBrightness = 0;
        }
    }

    //configure or reconfigure the sensor execution settings
    public final void setSensorEnabled(boolean enable) {
        if (enable) {
            //get sensorManager and prep listener
            if (sensorManager == null) {
                // Fetched once and kept. The registration below passes 1000000 microseconds, which
                // asks for about one reading per second.
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            }

            //register listener with desired poll interval
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), 1000000);
        } else {
            //unregister sensor and callback
            if (sensorManager != null) {
                // Unregisters the same listener object that was registered. The callback removal
                // then cancels any pending DelayedUpdate.
                sensorManager.unregisterListener(sensorListener);
            }

            if (handler != null) {
                handler.removeCallbacks(sensorRunnable);
            }
        }
    }

    //computes the final filter color from the selected color and the filter level
    public final int computeFilterColor() {
        // Merges two layers into one color: black with alpha d = filterLevel / 100 over the
        // selected color with alpha a. effectiveFilterLevel is 255 - d, the part of the black
        // layer that lets the color through.
        int selectionAlpha = Color.alpha(currentColor);
        int selectionRed = Color.red(currentColor);
        int selectionGreen = Color.green(currentColor);
        int selectionBlue = Color.blue(currentColor);

        int effectiveFilterLevel = (0xFF - filterLevel / 100);

        // The combined alpha is 255 - (255 - a)(255 - d) / 255. With a = 0x40 (64) and filterLevel
        // 12750, d is 127 and the effective level is 128, so alpha = 255 - 191*128/255 = 255 - 95
        // = 160.
        int resultAlpha = 0xFF - ((0xFF - selectionAlpha) * effectiveFilterLevel / 0xFF);
        // Each channel is the color's alpha-weighted value, scaled by the black layer's
        // transparency and divided by the combined alpha. Red 255 gives 255*64*128 / (160*255) =
        // 51. resultAlpha is zero only when a is 0 and filterLevel is below 100; the alpha
        // prefixes set by the shown code are all nonzero.
        int resultRed = selectionRed * selectionAlpha * effectiveFilterLevel / (resultAlpha * 0xFF);
        int resultGreen = selectionGreen * selectionAlpha * effectiveFilterLevel / (resultAlpha * 0xFF);
        int resultBlue = selectionBlue * selectionAlpha * effectiveFilterLevel / (resultAlpha * 0xFF);

        return Color.argb(resultAlpha, resultRed, resultGreen, resultBlue);
    }
}
