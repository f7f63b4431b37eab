/*
 * Holds SDK-wide constants and the runtime settings that other managers read through one shared
 * instance, and reconciles the stored data version with the running build. load() compares the
 * version from SecureStoreManager with BuildConfig.VERSION_CODE, upgrading, downgrading or
 * initializing the store, and settles the returned promise with the outcome. All of that work is
 * synchronous, so the promise is already resolved or rejected when load() returns. The setters
 * change the payload size and the static stop wait used elsewhere.
 */
package com.valdelix.sdk;

import android.content.Context;

import org.jdeferred2.Deferred;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

final class ConfigManager {
    private final String TAG = "CONFIG-MANAGER";
    private static ConfigManager singleton = null;

    //CONFIG//

    static final int SENSOR_FREQUENCY = 50;
    /**
     * BehaviorManager uses these two as the caps of its rolling and per-chunk touch buffers.
     */
    static final int MOTION_BUFFER_MAXSIZE = 1000;
    static final int MOTION_BUFFER_CHUNK_MAXSIZE = 1000;
    static final float TRIM_SPACE = 0.5f;

    // WAIT TIME BEFORE PAUSING THE SERVICE
    static int WAIT_BEFORE_STOP = 5 * 60 * 1000; // CONFIGURED TO 5 MINUTES IN MILLISECONDS

    // TIMEOUT FOR API CALLS
    // CONNECTION_TIMEOUT : time in seconds for connecting call to server (default: 300)
    // READ_TIMEOUT / WRITE_TIMEOUT : time in seconds for reading/writing between server calls (default: 300)
    static final int CONNECTION_TIMEOUT = 5 * 60;
    static final int READ_TIMEOUT = 5 * 60;
    static final int WRITE_TIMEOUT = 5 * 60;

    // valdeLix service parameters:
    protected boolean autoStart = true;                            // automatically start service with application context
    protected boolean cacheEnabled = false;                         // store cache data when there is no internet

    protected boolean discardBehaviorWithoutInteractions = false;   // the chunk will not be sent if it does not contain interaction

    protected boolean sendOnlyWithWIFI = false;                     // send behavioral data only over Wi-Fi
    /**
     * When true, BehaviorManager sends motion data untrimmed.
     */
    protected boolean continuousAuth = false;
    protected boolean useOverlay = false;

    // behavioral data
    protected valdeLix.PayloadSize payloadSize = valdeLix.PayloadSize.normal;         // amount of context data to send

    /**
     * Private, so the instance comes only from shared().
     */
    private ConfigManager() {
    }

    /**
     * Synchronized on the class so concurrent first calls create one instance.
     */
    static synchronized ConfigManager shared() {
        if (ConfigManager.singleton == null) {
            ConfigManager.singleton = new ConfigManager();
        }
        return ConfigManager.singleton;
    }

    /**
     * A positive stored version means storage exists: equal versions resolve ok, an older one is
     * updated and resolves upgraded (10702 against 10703), and a newer one goes through the same
     * update and resolves downgraded. With no stored version, a non-empty legacy "device" entry
     * triggers an update from -1; otherwise storage is initialized.
     */
    Promise<valdeLix.ConfigStatus, Throwable, Void> load(Context sdkContext) {
        Logger.shared().i(TAG, "Loading config...");
        Deferred<valdeLix.ConfigStatus, Throwable, Void> deferred = new DeferredObject<>();
        try {

            int stor_version = SecureStoreManager.shared().getVersion();
            Logger.shared().d(TAG, "Version stored - Current SDK version: " + stor_version + " - " +  BuildConfig.VERSION_CODE);
            if (stor_version > 0) {
                if (stor_version == BuildConfig.VERSION_CODE) {
                    Logger.shared().i(TAG, "No update required for config");
                    deferred.resolve(valdeLix.ConfigStatus.ok);
                } else if (stor_version < BuildConfig.VERSION_CODE) {
                    Logger.shared().i(TAG, "New SDK version found. Upgrading...");
                    SecureStoreManager.shared().update(sdkContext, stor_version, BuildConfig.VERSION_CODE);
                    deferred.resolve(valdeLix.ConfigStatus.upgraded);
                } else {
                    Logger.shared().i(TAG, "Storage version is newer then expected. Downgrading...");
                    SecureStoreManager.shared().update(sdkContext, stor_version, BuildConfig.VERSION_CODE);
                    deferred.resolve(valdeLix.ConfigStatus.downgraded);
                }
            } else {
                Logger.shared().i(TAG, "No storage version found. Checking older versions...");
                String stor_device = SecureStoreManager.getOldString(sdkContext, "device");
                if (stor_device != null && !stor_device.isEmpty()) {
                    Logger.shared().i(TAG, "Found an old version. Upgrading...");
                    SecureStoreManager.shared().update(sdkContext, -1, BuildConfig.VERSION_CODE);
                    deferred.resolve(valdeLix.ConfigStatus.upgraded);
                } else {
                    Logger.shared().i(TAG, "Nothing found. Creating new storage");
                    SecureStoreManager.shared().init(BuildConfig.VERSION_CODE);
                    deferred.resolve(valdeLix.ConfigStatus.initialized);
                }
            }
        } catch (NullPointerException e) {
            Logger.shared().e(TAG, "Failed to load configuration");
            Logger.shared().d(TAG, e.getMessage());
            // Rejects with null, so fail callbacks receive a null Throwable; both catch blocks
            // behave the same.
            deferred.reject(null);
        } catch (Exception e) {
            Logger.shared().e(TAG, "Failed to load configuration");
            Logger.shared().d(TAG, e.getMessage());
            deferred.reject(null);
        }
        return deferred;
    }

    // API Calls//
    protected void setServiceTimeout(int seconds){
        // Converts seconds to milliseconds, so 300 gives 300000; static, so it applies to every
        // user of WAIT_BEFORE_STOP. Inputs must stay below 2147484 for the product to fit in an
        // int.
        ConfigManager.WAIT_BEFORE_STOP = seconds * 1000;
    }

    protected void setDataPayload(valdeLix.PayloadSize size){
        // Read each time a context or Behavior is built, so the new size applies from the next one
        // onward.
        this.payloadSize = size;
    }
}
