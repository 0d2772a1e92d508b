/*
 * Drives the accessibility service's overlay from broadcasts. SHOW applies the drawable that
 * OverlayService holds statically and then attaches the view to the window manager. HIDE detaches
 * the view. UPDATE only swaps the drawable on whatever view is currently shown.
 */
package overlay.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altanex.services.OverlayAccessibilityService;
import com.altanex.services.OverlayService;

import java.util.Objects;

public class OverlayAccessibilityReceiver extends BroadcastReceiver {
    private final OverlayAccessibilityService service;

    public OverlayAccessibilityReceiver(final OverlayAccessibilityService service) {
        this.service = service;
    }

    @Override public void onReceive(Context context, Intent intent) {
        // A broadcast with no action throws here, and actions other than the three below are
        // ignored.
        switch (Objects.requireNonNull(intent.getAction())) {
            case "SHOW":
                if (OverlayService.backgroundDrawable != null) {
                    service.overlayView.setBackgroundDrawable(OverlayService.backgroundDrawable);
                    // Failures, such as attaching a view that is already attached, are printed and
                    // ignored, so a repeated SHOW does not end the receiver.
                    try {service.windowManager.addView(service.overlayView, service.layoutParams);
                    }catch(Exception e){e.printStackTrace();}
                }
                break;
            case "HIDE":
                try {service.windowManager.removeView(service.overlayView);
                }catch(Exception e){e.printStackTrace();}
                break;
            case "UPDATE":
                if (OverlayService.backgroundDrawable != null) {
                    service.overlayView.setBackgroundDrawable(OverlayService.backgroundDrawable);
                }
                break;
        }
    }
}
