/*
 * Receives battery broadcasts and copies the charge level and a readable charging-state label into
 * the shared TechnicalContext. Each intent is decoded on its own, and missing extras fall back to
 * defaults. Any exception is dropped, so the context keeps its previous values.
 */
package com.valdelix.sdk.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryMonitorReceiver extends BroadcastReceiver {
    String TAG = BatteryMonitorReceiver.class.getSimpleName();
    String currentBatteryStatus;
    int deviceStatus;

    public BatteryMonitorReceiver(){
        currentBatteryStatus = "Battery Info";
    }

    @Override
    public void onReceive(Context context, Intent intent){
        try
        {
            // Falls back to 0 when the intent has no level extra, so a missing level reads as an
            // empty battery.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1);
            intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1);
            String deviceStatus = "";
            int ds = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Maps BatteryManager status codes to labels; a missing status (-1) or any other code
            // gives No Data.
            deviceStatus = ds==BatteryManager.BATTERY_STATUS_UNKNOWN?"Unknown":
                    (ds==BatteryManager.BATTERY_STATUS_NOT_CHARGING?"Not Charging":
                            (ds==BatteryManager.BATTERY_STATUS_FULL?"Full Charged":
                                    (ds==BatteryManager.BATTERY_STATUS_DISCHARGING?"Discharging":
                                            (ds==BatteryManager.BATTERY_STATUS_CHARGING?"Charging":"No Data"))));

            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

            TechnicalContext.shared().setBatteryLevel(level);
            TechnicalContext.shared().setBatteryStatus(deviceStatus);
        }
        catch(Exception e)
        {
        }

    }

}
