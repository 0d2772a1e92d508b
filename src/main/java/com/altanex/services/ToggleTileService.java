package com.altanex.services;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.filter.AccessibilityUtils;

/**
 * Quick Settings tile, available from API 24, that starts or stops OverlayService.
 */
@TargetApi(Build.VERSION_CODES.N)
public class ToggleTileService extends TileService {
    /**
     * Updates the tile state.
     */
    public final void refreshTile() {
        Tile svcTile = getQsTile();
        //set the state of the tile to active/inactive, depending where we're at
        svcTile.setState((AccessibilityUtils.isServiceRunning(this)) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        //update the tile
        svcTile.updateTile();
    }

    /**
     * Called when this tile begins listening for events.
     */
    @Override
    public void onStartListening() {
        //update the visual style
        this.refreshTile();
    }

    /**
     * Called when the user taps the tile.
     */
    @Override
    public void onClick() {
        if (AccessibilityUtils.isServiceRunning(this)) {
            this.stopService(new Intent(this, OverlayService.class));
        } else {
            Intent startServiceIntent = new Intent(this, OverlayService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+ needs startForegroundService here. OverlayService then calls
                // startForeground from onCreate through updateNotification.
                startForegroundService(startServiceIntent);
            } else {
                startService(startServiceIntent);
            }
        }
        //update the tile
        this.refreshTile();
    }
}
