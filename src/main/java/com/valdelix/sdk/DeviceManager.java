/*
 * Registers this installation as a device with the backend and keeps that device record in secure
 * local storage. load() is the entry point: it reads the stored device and then does one of three
 * things. It resolves at once, sends a PATCH through update(), or builds and PUTs a new one
 * through create(). create() and update() report to the same Deferred that load() hands back, and
 * each writes the server's reply both to the shared device field and to local storage. They also
 * clear the forced-update flag, so the next load() can resolve from storage without a network
 * call.
 */
package com.valdelix.sdk;

import android.content.Context;

import com.valdelix.sdk.model.Device;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.jdeferred2.Deferred;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

/**
 * Holds one process-wide device record behind a lazily created instance; callers reach it only
 * through shared().
 */
final class DeviceManager {

    private static final String TAG = "DEVICE";

    /**
     * Created on the first shared() call and kept for the life of the process.
     */
    private static DeviceManager singleton;

    /**
     * Null until load() runs; afterwards it holds whatever load(), create() or a server reply last
     * assigned, which may be a device not yet registered.
     */
    private Device device;

    private DeviceManager() {
        device = null;
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance and end up
     * holding different device records.
     */
    static synchronized DeviceManager shared() {
        if (singleton == null)
            singleton = new DeviceManager();
        return singleton;
    }

    /**
     * Returns a promise that may already be settled when it comes back (local hit or thrown
     * exception) or settled later by an API callback. On every failure path except an API failure
     * the promise is rejected with a null Throwable, so fail callbacks must handle null.
     */
    Promise<Device, Throwable, Void> load(final Context context) {
        Logger.shared().i(TAG, "Loading device...");

        final Deferred<Device, Throwable, Void> deferred = new DeferredObject<>();

        try {
            // Assigned before the check, so even a stored device with no uid stays in the field
            // until create() replaces it.
            device = SecureStoreManager.shared().getDevice();
            // A stored record counts as registered only with a non-null, non-empty uid; a missing
            // record or a uid of "" both lead to create().
            if (device != null && device.getUid() != null && device.getUid().length() > 0) {
                Logger.shared().i(TAG, "Device loaded from local storage");

                // When this flag is set, the stored copy must be sent to the server again before
                // the promise resolves.
                final boolean deviceRequiredUpdate = SecureStoreManager.shared().getBool(SecureStoreManager.KEY_DEVICE_FORCED_UPDATE);

                if (deviceRequiredUpdate) {
                    Logger.shared().w(TAG, "Device requires patch");
                    update(context, deferred);
                } else {
                    Logger.shared().i(TAG, "Device doesn't require any patch");
                    deferred.resolve(device);
                }
            } else {
                Logger.shared().i(TAG, "Device not found on local storage");
                create(context, deferred);
            }
        } catch (Exception e) {
            Logger.shared().e(TAG, e.getMessage());

            // Any exception from storage or from the calls below ends in a null rejection; the
            // message goes only to the log.
            deferred.reject(null);
        }

        // The Deferred is returned as a read-only Promise so that callers can observe the outcome
        // but cannot resolve it themselves.
        return deferred;
    }

    /**
     * Builds a fresh Device from the context and the current app, PUTs it, and settles the
     * caller's deferred from the response. It is used by load() when nothing valid is stored.
     */
    void create(final Context context, final Deferred<Device, Throwable, Void> deferred) {
        Logger.shared().i(TAG, "Creating device...");
        try {
            // The field already points at this unregistered device while the PUT is in flight, so
            // getCurrentDevice() returns it until the reply replaces it.
            device = new Device(context, AppManager.shared().getCurrentApp());
            ApiManager.shared().devicePut(device).done(new DoneCallback<Device>() {
                @Override
                public void onDone(final Device device) {
                    try {
                        if (device != null) {
                            // The callback parameter shadows the field, so the qualified name is
                            // needed to store the server's copy rather than reassign the
                            // parameter.
                            DeviceManager.this.device = device;
                            // save device in local storage
                            SecureStoreManager.shared().setDevice(DeviceManager.this.device);
                            // device isn't forced to be updated
                            SecureStoreManager.shared().setBool(SecureStoreManager.KEY_DEVICE_FORCED_UPDATE, false);

                            Logger.shared().i(TAG, "Device successful registered and stored locally");
                            deferred.resolve(DeviceManager.this.device);
                        } else {
                            Logger.shared().e(TAG, "Failed Response!");
                            // A successful call with an empty body is treated as failure, with no
                            // Throwable to pass on.
                            deferred.reject(null);
                        }
                    } catch (Exception e) {
                        Logger.shared().e(TAG, e.getMessage());

                        deferred.reject(null);
                    }
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable throwable) {
                    // Only network or API failures reach callers with a real Throwable; the flag
                    // is left as it was, so the next load() tries again.
                    deferred.reject(throwable);
                }
            });
        } catch (Exception e) {
            Logger.shared().e(TAG, e.getMessage());

            deferred.reject(null);
        }
    }

    /**
     * Sends the device currently in the field as a PATCH and settles the deferred the same way
     * create() does. It relies on load() having filled the field first.
     */
    void update(final Context context, final Deferred<Device, Throwable, Void> deferred) {
        Logger.shared().i(TAG, "Updating device...");
        try {
            ApiManager.shared().devicePatch(device).done(new DoneCallback<Device>() {
                @Override
                public void onDone(final Device device) {
                    try {
                        if (device != null) {
                            DeviceManager.this.device = device;
                            // save device in local storage
                            SecureStoreManager.shared().setDevice(DeviceManager.this.device);
                            // device isn't forced to be updated
                            SecureStoreManager.shared().setBool(SecureStoreManager.KEY_DEVICE_FORCED_UPDATE, false);

                            Logger.shared().i(TAG, "Device successful registered and stored locally");
                            deferred.resolve(DeviceManager.this.device);
                        } else {
                            Logger.shared().e(TAG, "Failed Response!");
                            deferred.reject(null);
                        }
                    } catch (Exception e) {
                        Logger.shared().e(TAG, e.getMessage());

                        deferred.reject(null);
                    }
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable throwable) {
                    deferred.reject(throwable);
                }
            });
        } catch (Exception e) {
            Logger.shared().e(TAG, e.getMessage());

            deferred.reject(null);
        }
    }

    /**
     * May return null before load() has run, or a locally built device while registration is still
     * pending.
     */
    Device getCurrentDevice() {
        return device;
    }

    private String getMacAddr() {
        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;

                final byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                final StringBuilder buf = new StringBuilder();

                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));

                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

                return buf.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
