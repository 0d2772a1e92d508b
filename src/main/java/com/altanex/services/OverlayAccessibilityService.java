/*
 * Draws the screen filter as an accessibility overlay window. A plain view is sized and flagged in
 * onCreate, added when the service connects if OverlayService has published a background drawable,
 * and removed on destroy. A receiver registered for SHOW, HIDE and UPDATE is given this service,
 * so it can reach the public view, window manager and layout parameters. Accessibility events
 * themselves are ignored.
 */
package com.altanex.services;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import overlay.receivers.OverlayAccessibilityReceiver;

public class OverlayAccessibilityService extends AccessibilityService {
    public static final int DEFAULT_FLAGS = 0;
    public BroadcastReceiver receiver;
    public View overlayView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = new View(this);

        // Oversized square so the filter covers the screen in any orientation
        layoutParams = new WindowManager.LayoutParams(
                (int) (Math.max(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels) * 1.5),
                (int) (Math.max(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels) * 1.5),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        // With the sizing above, a 1080 by 2400 display gives a 3600-pixel square; centering it
        // makes the window overhang every edge, and the flags keep it from taking focus or
        // touches.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        SharedPreferences prefs = getSharedPreferences("FILTER_PREFS", MODE_PRIVATE);

        // These FILTER_PREFS switches dim the screen to 0.04 of full brightness and turn off
        // button backlights while this window is attached.
        if (prefs.getBoolean("BRIGHTNESS_STATE", false))
            layoutParams.screenBrightness = 0.04f;
        if (prefs.getBoolean("CAPACITIVE_STATE", false))
            layoutParams.buttonBrightness = 0;

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("SHOW");
        intentFilter.addAction("HIDE");
        intentFilter.addAction("UPDATE");

        receiver = new OverlayAccessibilityReceiver(this);

        // From Android 13 on, the receiver is registered as not exported, so other apps cannot
        // deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        // This drawable is static state shared with OverlayService; while it is still null, no
        // view is added at connect time.
        ColorDrawable backgroundDrawable = OverlayService.backgroundDrawable;

        if (backgroundDrawable != null) {
            overlayView.setBackgroundDrawable(backgroundDrawable);

            try {
                windowManager.addView(overlayView, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);

        try {
            // Removal is wrapped in a try because the view may never have been added, for example
            // when no drawable existed at connect time.
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
