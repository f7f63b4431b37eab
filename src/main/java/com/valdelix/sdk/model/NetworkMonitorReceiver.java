/*
 * Reads the telephony and Wi-Fi services from the broadcast's context and hands their values to
 * the shared TechnicalContext, keeping no state of its own but the log tag.
 */
package com.valdelix.sdk.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Copies the carrier name, the Wi-Fi address and the SSID into TechnicalContext on each
 * connectivity broadcast.
 */
public class NetworkMonitorReceiver extends BroadcastReceiver {
    String TAG = NetworkMonitorReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // An exception midway skips the remaining updates and keeps the values already stored.
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // With no telephony service only the carrier is skipped; the Wi-Fi part still runs.
            if (telephonyManager != null) {
                TechnicalContext.shared().setNetworkCarrier(telephonyManager.getNetworkOperatorName());
            }

            // The application context is asked for the Wi-Fi service; with no manager or no
            // connection info, the stored address and SSID keep their old values.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            if (info != null) {
                // The address arrives as a little-endian int, so 0x0100A8C0 reads 192.168.0.1.
                int ip = info.getIpAddress();
                // Locale.US keeps the digits in ASCII whatever the device locale.
                TechnicalContext.shared().setWifiAddress(String.format(Locale.US, "%d.%d.%d.%d",
                        ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff));
                TechnicalContext.shared().setWifiSSID(info.getSSID());
            }
        }
        catch(Exception e)
        {
        }
    }
}
