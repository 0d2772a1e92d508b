/*
 * Handles every control broadcast for the filter service by changing the service's fields and
 * preferences and then redrawing. filterLevel runs from 0 to 25500, and the shown percentage is
 * (25500 - filterLevel) / 255, so a lower level means a higher displayed value. initialFilterLevel
 * holds the saved baseline, and any level that differs from it is shown as a temporary bracketed
 * value. Most cases end with updateColors and then updateNotification, so levels and preferences
 * must be written before those calls.
 */
package overlay.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.filter.AccessibilityUtils;
import app.filter.ColorPalette;

import com.altanex.activities.SettingsActivity;
import com.altanex.screenfilterpro.R;
import com.altanex.services.OverlayService;

import java.util.Objects;

public class OverlayServiceReceiver extends BroadcastReceiver {
    private final OverlayService service;

    public OverlayServiceReceiver(final OverlayService service) {
        this.service = service;
    }

    @Override public void onReceive(Context context, Intent intent) {
        switch (Objects.requireNonNull(intent.getAction())) {
            case Intent.ACTION_SCREEN_OFF:
                // The overlay pauses on screen-off only when the saved value or the current level
                // rounds below 1%. A level of 25300 leaves 200, and 200 / 255 = 0%, so it
                // qualifies, while 25245 leaves exactly 255, which is 1%.
                if (service.filterPrefs.getInt("FILTER_VALUE", 12750) < 255 || service.filterLevel > 25245) {
                    if (service.overlayView.getVisibility() == View.VISIBLE) {
                        service.overlayView.setVisibility(View.GONE);
                        if (service.navbarView != null) service.navbarView.setVisibility(View.GONE);
                        // Show the paused notification with stop and resume actions
                        Notification.Builder builder = new Notification.Builder(service);
                        builder.setContentIntent(PendingIntent.getActivity(service, 0,
                                new Intent(service, SettingsActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));
                        builder.setContentText(service.getString(R.string.tap_to_configure));
                        // The priority is stored as a string and parsed here, so a non-numeric
                        // preference value throws NumberFormatException.
                        builder.setPriority(Integer.parseInt(service.defaultPrefs.getString("PRIORITY", Integer.toString(Integer.MAX_VALUE))));
                        builder.setWhen(0L);
                        builder.setContent(service.notificationViews);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            builder.setChannelId(service.channelId);
                        }
                        // Both broadcasts use request code 0 but differ in action, so Android
                        // keeps them as separate pending intents. Resume sends PAUSE, and PAUSE
                        // toggles the overlay back on.
                        PendingIntent stopIntent = PendingIntent.getBroadcast(service, 0,
                                new Intent("darkerpro.STOP"), 0);
                        PendingIntent resumeIntent = PendingIntent.getBroadcast(service, 0,
                                new Intent("darkerpro.PAUSE"), 0);
                        builder.setSmallIcon(R.drawable.paused_icon_white);
                        service.notificationViews.setImageViewResource(R.id.appIcon, R.drawable.tiny_paused_icon_white);
                        String title;
                        // With the default saved value of 12750 the title reads "@ 50%". A
                        // temporary level of 15300 reads "@ [40]%", since 10200 / 255 = 40.
                        if (service.filterLevel == service.initialFilterLevel) {
                            title = service.getString(R.string.app_name_short) + " @ "
                                    + service.filterPrefs.getInt("FILTER_VALUE", 12750) / 255 + "%";
                        } else {
                            title = service.getString(R.string.app_name_short) + " @ ["
                                    + (25500 - service.filterLevel) / 255 + "]%";
                        }
                        builder.setContentTitle(title);
                        service.notificationViews.setTextViewText(R.id.appName, title);
                        // In compact mode the stop and resume actions exist only as the custom
                        // view's buttons below.
                        if (!service.defaultPrefs.getBoolean("FORCE_COMPACT", false)) {
                            builder.addAction(R.drawable.stop_white, service.getString(R.string.stop), stopIntent);
                            builder.addAction(R.drawable.resume_white, service.getString(R.string.resume), resumeIntent);
                        }
                        service.notificationViews.setImageViewResource(R.id.leftBtn, R.drawable.stopsmall_white);
                        service.notificationViews.setImageViewResource(R.id.rightBtn, R.drawable.resumesmall_white);
                        service.notificationViews.setOnClickPendingIntent(R.id.leftBtn, stopIntent);
                        service.notificationViews.setOnClickPendingIntent(R.id.rightBtn, resumeIntent);
                        service.notificationViews.setViewVisibility(R.id.leftBtn, View.VISIBLE);
                        service.notificationViews.setViewVisibility(R.id.rightBtn, View.VISIBLE);
                        service.notificationViews.setViewVisibility(R.id.extraBtn, View.GONE);
                        service.startForeground(1, builder.build());
                    }
                }
                // The sensor is turned off on every screen-off, even when the overlay stays
                // visible.
                service.setSensorEnabled(false);
                break;
            case "darkerpro.RESET":
                service.filterLevel = service.initialFilterLevel;
                OverlayService.updateColors(service);
                service.updateNotification();
                break;
            case "darkerpro.INCREASE_10":
                // 2550 is 10% of the 25500 range, and the level is clamped at 0, which displays as
                // 100%.
                service.filterLevel -= 2550;
                if (service.filterLevel < 0) {
                    service.filterLevel = 0;
                }
                OverlayService.updateColors(service);
                service.updateNotification();
                break;
            case "darkerpro.INCREASE_5":
                // 1275 is 5% of the range, with the same clamp at 0.
                service.filterLevel -= 1275;
                if (service.filterLevel < 0) {
                    service.filterLevel = 0;
                }
                OverlayService.updateColors(service);
                // Only this step also re-lays out the overlay with overlayParams. Any failure,
                // such as the view not being attached, is silently dropped.
                try {service.windowManager.updateViewLayout(service.overlayView, service.overlayParams);
                }catch(Exception e){}
                service.updateNotification();
                break;
            case "darkerpro.DECREASE_10":
                service.filterLevel += 2550;
                // Without blackout the level stops at 20400, so the displayed value never drops
                // below 20%. With BLACKOUT_STATE set it may reach 25500, which displays as 0%.
                if (service.filterPrefs.getBoolean("BLACKOUT_STATE", false)) {
                    if (service.filterLevel > 25500) service.filterLevel = 25500;
                } else if (service.filterLevel > 20400) {
                    service.filterLevel = 20400;
                }
                OverlayService.updateColors(service);
                service.updateNotification();
                break;
            case "darkerpro.DECREASE_5":
                service.filterLevel += 1275;
                if (service.filterPrefs.getBoolean("BLACKOUT_STATE", false)) {
                    if (service.filterLevel > 25500) service.filterLevel = 25500;
                } else if (service.filterLevel > 20400) {
                    service.filterLevel = 20400;
                }
                OverlayService.updateColors(service);
                service.updateNotification();
                break;
            case "darkerpro.PAUSE":
                // This works as a toggle: a hidden overlay is shown and a visible one is hidden.
                if (service.overlayView.getVisibility() == View.GONE) OverlayService.showOverlay(service, true);
                else OverlayService.hideOverlay(service, true);
                break;
            case "darkerpro.STOP":
                // System dialogs, such as the notification shade, are closed before the service
                // stops.
                service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                service.stopSelf();
                break;
            case "darkerpro.RESTART_SERVICE":
                // The restart intent is built first, then the service stops itself and is started
                // again through startServiceCompat.
                Intent restartIntent = new Intent(service, OverlayService.class);
                service.stopSelf();
                AccessibilityUtils.startServiceCompat(service, restartIntent);
                break;
            case Intent.ACTION_SCREEN_ON:
                if (service.defaultPrefs.getBoolean("LIGHT", false)) service.setSensorEnabled(true);
                break;
            case "darkerpro.PING_SERVICE":
                // This reply to a ping is what lets SettingsStateReceiver tick its service switch.
                service.sendBroadcast(new Intent("darkerpro.SERVICE_STARTED"));
                break;
            case "darkerpro.DISABLE_COLOR":
                service.filterPrefs.edit().putBoolean("COLOR_STATE", false).apply();
                OverlayService.updateColors(service);
                break;
            case "darkerpro.ENABLE_COLOR":
                service.filterPrefs.edit().putBoolean("COLOR_STATE", true).apply();
                OverlayService.updateColors(service);
                break;
            case "darkerpro.TOGGLE_COLOR":
                if (service.filterPrefs.getBoolean("COLOR_STATE", false))
                    service.filterPrefs.edit().putBoolean("COLOR_STATE", false).apply();
                else service.filterPrefs.edit().putBoolean("COLOR_STATE", true).apply();
                OverlayService.updateColors(service);
                break;
            case "darkerpro.COLORSTRENGTH":
                // STRENGTH must be 1 to 10, and out-of-range requests are dropped. A missing extra
                // counts as 5.
                if (intent.getIntExtra("STRENGTH", 5) < 1 || intent.getIntExtra("STRENGTH", 5) > 10)
                    break;
                // The value is stored zero-based, so strength 5 becomes OPACITY_VALUE 4. The
                // palette is then rebuilt before recoloring, as UPDATE_OPACITY also does.
                service.filterPrefs.edit().putInt("OPACITY_VALUE", intent.getIntExtra("STRENGTH", 5) - 1).apply();
                service.colorStore = new ColorPalette(service);
                OverlayService.updateColors(service);
                break;
            case "darkerpro.SETCOLOR":
                // COLOR is a one-based index bounded by the palette's colour count. A missing
                // extra selects 1.
                if (intent.getIntExtra("COLOR", 1) < 1 || intent.getIntExtra("COLOR", 1) > service.colorStore.colors.size())
                    break;
                service.filterPrefs.edit().putInt("SELECTED_COLOR", intent.getIntExtra("COLOR", 1)).apply();
                OverlayService.updateColors(service);
                break;
            case "darkerpro.UPDATE_TEMP_BRIGHTNESS":
                OverlayService.updateColors(service);
                break;
            case "darkerpro.UPDATE_BRIGHTNESS":
                // The baseline is reset from the saved value and any temporary change is
                // discarded. A saved 12750 gives 25500 - 12750 = 12750, displayed as 50%.
                service.initialFilterLevel = 25500 - service.filterPrefs.getInt("FILTER_VALUE", 12750);
                service.filterLevel = service.initialFilterLevel;
                OverlayService.updateColors(service);
                break;
            case "darkerpro.UPDATE_OPACITY":
                service.colorStore = new ColorPalette(service);
                OverlayService.updateColors(service);
                break;
            case "darkerpro.REBUILD_BUTTONS":
                service.updateNotification();
                break;
            case "darkerpro.CONFIGURE_LIGHT_SENSOR":
                service.setSensorEnabled(service.defaultPrefs.getBoolean("LIGHT", false));
                break;
            case "darkerpro.UPDATE_WINDOW_PARAMS":
                // The layout parameters are recomputed and then reapplied to the overlay and, if
                // it exists, the navbar view. Each update's failure is ignored separately, so a
                // failed navbar update does not block the overlay update.
                service.updateLayoutParams();
                try {service.windowManager.updateViewLayout(service.overlayView, service.overlayParams);
                }catch(Exception e){}
                if (service.navbarView != null) {
                    try {service.windowManager.updateViewLayout(service.navbarView, service.navbarParams);
                    }catch(Exception e){}
                }
                break;
            default:
                // Any other action containing "SET_" sets a percentage taken from the text after
                // the first underscore. For example, "darkerpro.SET_40" gives 25500 - 40 * 255 =
                // 15300, which displays as 40%.
                if (intent.getAction().contains("SET_")) {
                    try {
                        // The parsed value is not clamped. A non-numeric suffix leaves the level
                        // unchanged, yet the colours and notification still refresh.
                        service.filterLevel = 25500 - Integer.parseInt(intent.getAction().substring(intent.getAction().indexOf("_") + 1)) * 255;
                    } catch (Exception e) {e.printStackTrace();}
                    OverlayService.updateColors(service);
                    service.updateNotification();
                }
                break;
        }
    }
}
