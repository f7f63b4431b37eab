package com.valdelix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valdelix.sdk.model.App;
import com.valdelix.sdk.model.Device;

/**
 * Wraps a private preferences file. load must run before any getter, setter, init or reset,
 * because prefs is null until then.
 */
final class SecureStoreManager {

    protected static final String KEY_DEVICE_FORCED_UPDATE = "device_forced_update";

    protected static final String KEY_DEVICE = "device";

    protected static final String KEY_APP = "app";

    protected static final String KEY_VERSION = "version";

    private final String TAG = "STORAGE";

    private static final String STORAGE_KEY = "com.valdelix.sdk";

    private static SecureStoreManager singleton = null;

    public static synchronized SecureStoreManager shared()
    {
        if (singleton == null)
        {
            singleton = new SecureStoreManager();
        }

        return singleton;
    }

    // reference to the SharedPreferences interface for the created storage
    private SharedPreferences prefs;

    SecureStoreManager()
    {
    }

    /**
     * Writes the version, so it needs load to have run first.
     */
    void init(int version)
    {
        setVersion(version);
    }

    void load(Context ctx)
    {
        this.prefs = ctx.getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Clears every key, including the version. getVersion then returns -1 until a version is
     * written again.
     */
    void reset()
    {
        this.prefs.edit().clear().apply();
    }

    /**
     * Only logs the direction of the change. The stored version becomes currentVersion in all
     * three cases.
     */
    void update(Context context, int oldVersion, final int currentVersion)
    {
        if (currentVersion > oldVersion)
        {
            Logger.shared().i(TAG, "Upgrade completed");
        }
        else if(oldVersion > currentVersion)
        {
            Logger.shared().i(TAG, "Downgrade complete");
        }
        else
        {
            Logger.shared().w(TAG, "Looks already updated!");
        }

        setVersion(currentVersion);
    }

    //region Setters

    void setString(String key, String value)
    {
        // sets value to storage using the edit, put and apply methods.
        prefs.edit().putString(key, value).apply();
    }

    void setBool(String key, boolean value)
    {
        // sets value to storage using the edit, put and apply methods.
        prefs.edit().putBoolean(key, value).apply();
    }

    void setInt(String key, int value)
    {
        // sets value to storage using the edit, put and apply methods.
        prefs.edit().putInt(key, value).apply();
    }

    void setVersion(int version)
    {
        setInt(KEY_VERSION, version);
    }

    /**
     * Serialization or storage errors are caught and logged at debug level, leaving the previous
     * value in place.
     */
    void setApp(App app)
    {
        try
        {
            Logger.shared().d(TAG, "Storing application information");

            setString(KEY_APP, app.toJsonString());

            Logger.shared().d(TAG, "Application stored correctly");
        }
        catch (Exception ex)
        {
            Logger.shared().d(TAG, "Error while storing application\n" + ex.getMessage());
        }
    }

    /**
     * No catch here, unlike setApp, so an exception from toJsonString reaches the caller.
     */
    void setDevice(Device device)
    {
        setString(KEY_DEVICE, device.toJsonString());
    }

    void setLong(String key, long value)
    {
        // sets value to storage using the edit, put and apply methods.
        prefs.edit().putLong(key, value).apply();
    }

    //endregion

    //region Getters

    String getString(String key)
    {
        // returns the stored String or null if nothing was found.
        return prefs.getString(key, null);
    }

    boolean getBool(String key)
    {
        // returns the stored bool or false if nothing was found.
        return prefs.getBoolean(key, false);
    }

    int getInt(String key) {
        // returns the stored integer or -1 if nothing was found.
        return prefs.getInt(key, -1);
    }

    /**
     * Returns -1 when no version has been stored. A stored -1 looks the same as a missing one.
     */
    int getVersion()
    {
        return getInt(KEY_VERSION);
    }

    /**
     * Returns null when the key is missing or holds an empty string. Otherwise Gson builds the
     * object from the stored JSON.
     */
    App getApp()
    {
        String json = getString(KEY_APP);

        Logger.shared().d(TAG, "App in localstorage: \n" + json);

        App app = null;

        if (json != null && json.length() > 0)
        {
            Gson gson = new Gson();

            app = gson.fromJson(json, App.class);
        }

        return app;
    }

    /**
     * Same contract as getApp: null when the stored text is missing or empty.
     */
    Device getDevice()
    {
        String json = getString(KEY_DEVICE);

        Logger.shared().d(TAG, "Device in localstorage: \n" + json);

        Device device = null;

        if (json != null && json.length() > 0)
        {
            Gson gson = new Gson();

            device = gson.fromJson(json, Device.class);
        }

        return device;
    }


    long getLong(String key)
    {
        // returns the stored long or -1 if nothing was found.
        return prefs.getLong(key, -1);
    }

    //endregion

    public static String getOldString(Context ctx, String key) {
        // Reads from a separate "MyPref" file opened on each call. It does not depend on load or
        // on the prefs field.
        SharedPreferences prefs = ctx.getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);

        return prefs.getString(key, null);
    }
}
