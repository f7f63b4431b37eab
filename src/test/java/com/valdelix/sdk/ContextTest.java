/*
 * Seeds Robolectric's telephony and wifi shadows, starts the valdeLix service twice, sends the
 * connectivity and battery broadcasts, and then reads the context object of the current behavior
 * JSON. The test checks that the two monitor receivers are registered once each, and that the
 * values they and the service collected reach that context.
 */
package com.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdelix.sdk.model.BatteryMonitorReceiver;
import com.valdelix.sdk.model.NetworkMonitorReceiver;
import com.valdelix.sdk.model.TechnicalContext;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ContextTest {

    @Test
    public void serviceReceiversFillTheBehaviorsContext() throws Exception {
        Sdk.reset();
        Sdk.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Carrier name, SSID and address are all set before the service starts and before the
        // broadcasts are sent.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Lab Mobile");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("lab");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.7.21"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // The service registers both receivers when it is started, and only once when started again.
        Robolectric.buildService(valdeLix.class).create().startCommand(0, 1).startCommand(0, 2);
        // Counts only the two monitor receiver types; 2 means one of each, so the second
        // startCommand registered nothing more.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().stream().filter(receiver ->
                receiver.broadcastReceiver instanceof BatteryMonitorReceiver || receiver.broadcastReceiver instanceof NetworkMonitorReceiver).count());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The battery value may land later, so the test polls until it reads 42 before building
        // the behavior.
        Sdk.waitFor(() -> TechnicalContext.shared().getBatteryLevel() == 42);

        JsonObject context = JsonParser.parseString(valdeLix.getCurrentBehavior()).getAsJsonObject().getAsJsonObject("context");
        assertEquals("Lab Mobile", context.get("carrier").getAsString());
        assertEquals("192.168.7.21", context.get("wifi_address").getAsString());
        // Android's WifiInfo.getSSID returns a UTF-8 name wrapped in double quotes, and the
        // context keeps those quotes.
        assertEquals("\"lab\"", context.get("wifi_ssid").getAsString());
        assertEquals(42, context.get("battery_level").getAsInt());
        // BATTERY_STATUS_CHARGING is reported as the text "Charging".
        assertEquals("Charging", context.get("battery_stat").getAsString());
    }
}
