/*
 * Keeps one shared instance, created on the first call to shared(), that stores battery, download
 * speed and network status values; each has a default until its setter writes it. A separate
 * static helper looks up the device's first non-loopback IP address of the requested family.
 */
package com.valdelix.sdk.model;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class TechnicalContext {

    /**
     * Null until the first shared() call creates the instance that every later call returns.
     */
    private static TechnicalContext myTechnicalContext;

    /**
     * These defaults are what the getters return until the matching setter has run.
     */
    private String batteryStatus = "No data";
    private float batteryLevel = 0;
    private long downloadSpeed = 0;
    private String networkCarrier = "";             // carrier name
    private String wifiAddress = "";                // Address
    private String wifiSSID = "";                   // network SSID

    // Static Singleton function
    public static synchronized TechnicalContext shared() {
        // The method is synchronized, so two threads calling at once cannot each create their own
        // instance.
        if (myTechnicalContext == null) {
            myTechnicalContext = new TechnicalContext();
        }
        return myTechnicalContext;
    }

    // ---------------------------------------------------------------------------------------------
    //   Getter and stters for the general use


    public void setBatteryLevel(float value) {
        batteryLevel = value;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }


    public void setBatteryStatus(String value) {
        batteryStatus = value;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long value) {
        downloadSpeed = value;
    }

    public String getNetworkCarrier() {
        return networkCarrier;
    }

    public void setNetworkCarrier(String value) {
        networkCarrier = value;
    }


    public String getWifiAddress() {
        return wifiAddress;
    }

    public void setWifiAddress(String value) {
        wifiAddress = value;
    }


    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String value) {
        wifiSSID = value;
    }

    // ---------------------------------------------------------------------------------------------
    // Static functions


    public static String getIPAddress(boolean useIPv4) {
        try {
            // Walks every interface and each of its addresses in the order the platform reports
            // them, and returns the first one that matches.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Cuts the zone suffix and upper-cases the rest, so
                                // "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        // Reached when nothing matches or when the lookup throws, because the catch swallows every
        // exception.
        return "";
    }


}
