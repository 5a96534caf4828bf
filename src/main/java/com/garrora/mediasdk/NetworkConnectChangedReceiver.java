/*
 * On each broadcast, reads the Wi-Fi and mobile network state from ConnectivityManager and copies
 * the availability and connection flags into the APP singleton.
 */
package com.garrora.mediasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps APP's network flags up to date on every connectivity change.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the system service the flags keep their last values.
        if (cm == null) {
            return;
        }
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        APP app = APP.getInstance();
        // A network type the device lacks yields null and counts as neither available nor
        // connected.
        app.setEnablaWifi(wifi != null && wifi.isAvailable());
        app.setEnableMobile(mobile != null && mobile.isAvailable());
        app.setWifi(wifi != null && wifi.isConnected());
        app.setMobile(mobile != null && mobile.isConnected());
        // Stores the value APP.isConnected returns after the four flags above have been updated.
        app.setConnected(app.isConnected());
    }
}
