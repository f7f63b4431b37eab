/*
 * Resolves the application's App record for the SDK and keeps it for later reads. load reads the
 * key neo_api_key from the manifest metadata and first tries the App held by SecureStoreManager.
 * Only if that App lacks a uid does it request one from the server through ApiManager.appGet, then
 * stores and resolves it. Every failure path rejects the returned promise.
 */
package com.valdelix.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valdelix.sdk.model.App;

import org.jdeferred2.Deferred;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

final class AppManager {

    private static final String TAG = "APP";

    private static AppManager singleton;
    /**
     * Holds the last App seen: the stored copy even when it lacks a uid, or the server result once
     * it arrives.
     */
    private App app = null;

    private AppManager() {
    }

    static synchronized AppManager shared() {

        if (AppManager.singleton == null) {
            AppManager.singleton = new AppManager();
        }

        return AppManager.singleton;
    }

    /**
     * Always returns a promise. It rejects with null on every failure except a failed request,
     * which passes the request's throwable on.
     */
    Promise<App, Throwable, Void> load(final Context context) {

        Logger.shared().i(TAG, "Loading application...");

        final Deferred<App, Throwable, Void> deferred = new DeferredObject<>();

        try {

            // GET_META_DATA is needed, or metaData stays unfilled and the key lookup below cannot
            // succeed.
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metadata = ai.metaData;

            if (metadata == null) {
                Logger.shared().f(TAG, "Can't find the App Key in the android manifest. Did you set it up correctly?\nExample: <application>\n\t<meta-data android:name=\"neo_api_key\" android:value=\"xxxxxxxx-xxxx-xxxx-xxxxx-123456789\" />\n</application>");
                // Fail callbacks receive null here, not an exception, so handlers must not
                // dereference the argument.
                deferred.reject(null);
                return deferred;
            }

            final String app_key = metadata.getString("neo_api_key");

            if (app_key == null || app_key.isEmpty()) {
                Logger.shared().f(TAG, "No app key found");
                deferred.reject(null);
                return deferred;
            }

            app = SecureStoreManager.shared().getApp();

            // A stored App counts only with a non-null, non-empty uid. It is not compared against
            // the manifest key, so a changed key still resolves to the stored App.
            if (app != null && app.getUid() != null && !app.getUid().isEmpty()) {

                Logger.shared().i(TAG, "App loaded from local storage");
                Logger.shared().d(TAG, app.getName());

                deferred.resolve(app);

            } else {

                Logger.shared().i(TAG, "App not found on local storage. Asking server");

                ApiManager.shared().appGet(app_key).done(new DoneCallback<App>() {

                    @Override
                    public void onDone(final App resultApp) {

                        try {

                            // A null body means a non-2xx or empty response, given how
                            // ApiManager.createRequest resolves.
                            if (resultApp == null) {
                                Logger.shared().e(TAG, "Failed Response!");
                                deferred.reject(null);
                                return;
                            }

                            app = resultApp;

                            // Stored before resolving, so the next load finds it locally and skips
                            // the server.
                            SecureStoreManager.shared().setApp(app);

                            Logger.shared().i(TAG, "App successful registered and stored locally");

                            deferred.resolve(app);

                        } catch (final Exception e) {
                            // Logger
                            Logger.shared().d(TAG, e.getMessage());
                            // Error
                            deferred.reject(null);
                        }
                    }
                }).fail(new FailCallback<Throwable>() {

                    @Override
                    public void onFail(final Throwable throwable) {
                        Logger.shared().i(TAG, "App request error: " + throwable.getMessage());
                        deferred.reject(throwable);
                    }
                });
            }

        } catch (final PackageManager.NameNotFoundException e) {
            Logger.shared().e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            deferred.reject(null);
        } catch (final NullPointerException e) {
            Logger.shared().e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            deferred.reject(null);
        } catch (final Exception e) {
            Logger.shared().d(TAG, e.getMessage());
            deferred.reject(null);
        }

        return deferred;
    }

    /**
     * Null before any load, or possibly an App without a uid if the store held one.
     */
    App getCurrentApp() {
        return this.app;
    }
}
