/*
 * Describes the current Android device for the server: identity and status fields plus platform,
 * model, screen, Android ID and a JSON dump of build and sensor details. Both constructors gather
 * the descriptive fields through the same static helpers, each of which catches its own exceptions
 * and returns a fallback, so those lookups do not make construction throw. The first constructor
 * takes uid, status and dates from the caller; the second describes a device not yet registered.
 * The nested enums give the int codes for the status and type fields.
 */
package com.valdelix.sdk.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public final class Device extends ServerObject {

    private static final String TAG = "DEVICE";

    /**
     * Used when the server already knows this device; the App supplies only appUid, and the
     * context is read for screen, Android ID and sensors.
     */
    public Device(Context context, App app, String uid, int status, Date created, Date updated) {
        this.appUid = app.getUid();
        this.uid = uid;
        this.status = status;
        this.created = created;
        this.updated = updated;
        this.name = getName();
        this.platform = getOperatingSystem();
        this.platformVersion = getOperatingSystemVersion();
        this.model = getModel();
        this.displayResolution = getScreenResolution(context);
        this.fingerprint = getAndroidId(context);
        this.manufacturer = getManufacturer();
        this.hardware = getDeviceHardware(context);
    }

    /**
     * Marks a device the server does not know yet: empty uid, status 0 from
     * DeviceStatus.newStatus, and null dates.
     */
    public Device(Context context, App app) {
        this.appUid = app.getUid();
        this.uid = "";
        this.status = DeviceStatus.newStatus.getDeviceStatus();
        this.created = null;
        this.updated = null;
        this.name = getName();
        this.platform = getOperatingSystem();
        this.platformVersion = getOperatingSystemVersion();
        this.model = getModel();
        this.displayResolution = getScreenResolution(context);
        this.fingerprint = getAndroidId(context);
        this.manufacturer = getManufacturer();
        this.hardware = getDeviceHardware(context);
    }

    public String getUid() {
        return uid;
    }

    public int getStatus() {
        return status;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * No constructor assigns type, so it is 0 unless set by deserialization.
     */
    public int getType() {
        return type;
    }

    public String getDisplayResolution() {
        return displayResolution;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    @SerializedName("uid")
    private String uid;

    @SerializedName("status")
    private int status;

    @SerializedName("created")
    private Date created;

    @SerializedName("updated")
    private Date updated;

    @SerializedName("app_uid")
    private String appUid;

    @SerializedName("display_resolution")
    private String displayResolution;

    @SerializedName("fingerprint")
    private String fingerprint;

    @SerializedName("hardware")
    private String hardware;

    @SerializedName("model")
    private String model;

    @SerializedName("manufacturer")
    private String manufacturer;

    @SerializedName("platform")
    private String platform;

    @SerializedName("platform_version")
    private String platformVersion;

    @SerializedName("type")
    private int type;

    @SerializedName("name")
    private String name;

    /**
     * Unlike getModel, there is no unknown substitute here: it returns Build.DEVICE as is, or null
     * on an exception.
     */
    static String getName() {
        try {
            return Build.DEVICE;
        } catch (Exception q) {
            return null;
        }
    }

    static String getModel() {
        try {
            return (Build.MODEL != null) ? Build.MODEL : "unknown";
        } catch (Exception q) {
            return "unknown";
        }
    }

    static String getManufacturer() {
        try {
            return Build.MANUFACTURER;
        } catch (Exception q) {
            return null;
        }
    }

    static String getOperatingSystem() {
        try {
            return "android";
        } catch (Exception q) {
            return null;
        }
    }

    static String getOperatingSystemVersion() {
        try {
            // Reports the API level, not the release name; for example, SDK_INT 29 gives the
            // string 29.
            return Build.VERSION.SDK_INT + "";
        } catch (Exception q) {
            return null;
        }
    }

    /**
     * Formats width x height : density; for example, 1080 by 2280 pixels at 440 dpi gives
     * 1080x2280:440. Any failure, such as a null window service, yields ---.
     */
    static String getScreenResolution(Context context) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(displayMetrics);
            return (displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + ":" + displayMetrics.densityDpi);
        } catch (Exception q) {
            return "---";
        }
    }

    /**
     * Falls back to an empty string rather than null when the lookup throws.
     */
    static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception q) {
            return "";
        }
    }

    /**
     * Builds one flat JSON object of Build fields plus one nested object per sensor and returns it
     * as a string; a failure anywhere discards everything gathered and returns an empty string.
     */
    static String getDeviceHardware(Context context) {
        try {
            JsonObject deviceHardware = new JsonObject();

            deviceHardware.addProperty("board", Build.BOARD);
            deviceHardware.addProperty("bootloader", Build.BOOTLOADER);
            deviceHardware.addProperty("brand", Build.BRAND);
            deviceHardware.addProperty("display", Build.DISPLAY);
            deviceHardware.addProperty("fingerprint", Build.FINGERPRINT);
            deviceHardware.addProperty("hardware", Build.HARDWARE);
            deviceHardware.addProperty("host", Build.HOST);
            deviceHardware.addProperty("build_id", Build.ID);
            deviceHardware.addProperty("product", Build.PRODUCT);
            deviceHardware.addProperty("tags", Build.TAGS);
            // Build.TIME is a long, so it is stored as a JSON number, not a string.
            deviceHardware.addProperty("time", Build.TIME);
            deviceHardware.addProperty("type", Build.TYPE);
            deviceHardware.addProperty("unknown", Build.UNKNOWN);
            deviceHardware.addProperty("user", Build.USER);

            // Sensors
            SensorManager sMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sMgr.getSensorList(Sensor.TYPE_ALL);

            for (int i = 0; i < sensors.size(); i++) {
                Sensor sensor = sensors.get(i);
                JsonObject sJson = new JsonObject();
                sJson.addProperty("name", sensor.getName());
                sJson.addProperty("vendor", sensor.getVendor());
                sJson.addProperty("version", sensor.getVersion());
                sJson.addProperty("maximum_range", sensor.getMaximumRange());
                sJson.addProperty("resolution", sensor.getResolution());
                sJson.addProperty("power", sensor.getPower());
                sJson.addProperty("min_delay", sensor.getMinDelay());
                // Each block adds only the sensor properties whose getters exist at the running
                // API level; on an older device those keys are left out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sJson.addProperty("max_delay", sensor.getMaxDelay());
                    sJson.addProperty("reporting_mode", sensor.getReportingMode());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    sJson.addProperty("fifo_max_event_count", sensor.getFifoMaxEventCount());
                    sJson.addProperty("fifo_reserved_event_count", sensor.getFifoReservedEventCount());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sJson.addProperty("id", sensor.getId());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sJson.addProperty("highest_direct_report_rate_level", sensor.getHighestDirectReportRateLevel());
                }
                // Appending the list index keeps keys distinct when sensors share a name. For
                // example, two sensors named Accel at indices 0 and 3 become sensor_Accel_0 and
                // sensor_Accel_3; a repeated key would replace the earlier entry.
                deviceHardware.add("sensor_" + sensor.getName() + "_" + i, sJson);
            }

            return deviceHardware.toString();
        } catch (Exception q) {
            return "";
        }
    }

    /**
     * getDeviceStatus returns the number in parentheses, which is what the status field and the
     * second constructor store.
     */
    public enum DeviceStatus {
        newStatus(0), active(1), activating(2), banned(3);

        private int status;

        private DeviceStatus(int i) {
            status = i;
        }

        public int getDeviceStatus() {
            return this.status;
        }
    }

    /**
     * Codes meant for the type field via getDeviceType; nothing in this class assigns type from
     * them.
     */
    public enum DeviceType {
        phone(0), tablet(1), pc(2);

        private int type;

        private DeviceType(int i) {
            type = i;
        }

        public int getDeviceType() {
            return this.type;
        }
    }
}
