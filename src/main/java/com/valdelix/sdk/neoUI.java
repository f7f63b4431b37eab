/*
 * Drives the training interface: train checks the SDK and opens the InputInterface activity,
 * closeInterfaceTrain reports the outcome to the callback saved at opening, and
 * sendTrainAuthRequest posts training data through ApiManager. Synchronized static methods guard
 * the shared static state, the showing flag and the saved callback, so one interface is tracked at
 * a time. Opening starts valdeLix collection and closing stops it, and closeInterface acts only
 * while the flag is set.
 */
package com.valdelix.sdk;

import android.content.Intent;

import com.valdelix.sdk.model.ServerResponse;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

public class neoUI {

    /**
     * Does nothing while the interface is already open, and the callback is not invoked in that
     * case. Any exception from opening, including a missing current activity, is logged, undoes
     * the opening and is reported as UNKNOWN_ERROR.
     */
    public static synchronized void train(valdeLix.MessageHandler uiCallback, String word, String user) {
        try {
            if (!valdeLix.shared().isActive()) {
                if (null != uiCallback) uiCallback.onFailure(valdeLix.ERROR.SDK_NOT_ACTIVE);
                return;
            }

            if(interfaceIsShowing) return;
            openTrainInterface(uiCallback, word, user);
        } catch (Exception e) {
            Logger.shared().f(TAG, "Exception while opening training interface");
            Logger.shared().d(TAG, e.getMessage());
            closeInterface();
            if (null != uiCallback) uiCallback.onFailure(valdeLix.ERROR.UNKNOWN_ERROR);
        }
    }

    static int FRAUDSTER_LABEL = -1;
    static boolean canTrain() {
        return true;
    }

    private static String TAG = "UI";
    static String LAST_TRAINING_TIME = "last_training_time";

    private static valdeLix.MessageHandler UICallback;
    private static boolean interfaceIsShowing = false;

    /**
     * Returns at once when nothing is showing, so a repeat call does not close the UI or stop
     * collection twice.
     */
    public static synchronized void closeInterface() {
        if(!interfaceIsShowing) return;
        InputInterface.closeUI();
        valdeLix.collectStop();

        interfaceIsShowing = false;
    }

    /**
     * Checks that the SDK is active before posting; the callbacks run when the request settles. A
     * synchronous exception from trainPost is logged and reported as UNKNOWN_ERROR.
     */
    protected static synchronized void sendTrainAuthRequest(final valdeLix.MessageHandler uiCallback, Object[] trainData) {
        if (!valdeLix.shared().isActive()) {
            if (null != uiCallback) uiCallback.onFailure(valdeLix.ERROR.SDK_NOT_ACTIVE);
            return;
        }
        Logger.shared().d(TAG, "Starting training auth...");

        try {
            ApiManager.shared().trainPost(
                    trainData
            ).done(new DoneCallback<ServerResponse.Message>() {
                @Override
                public void onDone(ServerResponse.Message data) {
                    if (null != data) {
                        if (null != uiCallback) {
                            // Passes the server message as the first argument, with false, -1 and
                            // null for the rest, matching the success call in closeInterfaceTrain.
                            uiCallback.onSuccess(data.getMessage(), false, -1, null);
                        }
                    } else {
                        if (null != uiCallback) uiCallback.onFailure(valdeLix.ERROR.UNKNOWN_ERROR);
                    }
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable e) {
                    if (null != uiCallback) {
                        // Compares exact classes, so only NoConnectivityException itself maps to
                        // NO_CONNECTION; subclasses and other errors give UNKNOWN_ERROR.
                        if (e.getClass() == ApiManager.ConnectivityInterceptor.NoConnectivityException.class)
                            uiCallback.onFailure(valdeLix.ERROR.NO_CONNECTION);
                        else
                            uiCallback.onFailure(valdeLix.ERROR.UNKNOWN_ERROR);
                    }
                }
            });
        } catch (Exception e) {
            Logger.shared().d(TAG, e.getMessage());
            if (null != uiCallback) uiCallback.onFailure(valdeLix.ERROR.UNKNOWN_ERROR);
        }
    }

    protected static synchronized void closeInterfaceTrain(String authScore, valdeLix.ERROR error) {
        closeInterface();

        // The callback saved by openTrainInterface is used once and then cleared, so a second
        // close reports nothing; the training time is recorded only on success.
        if (null != UICallback) {
            if (error == null) {
                UICallback.onSuccess(authScore, false, -1, null);
                setLastTrainingTime();
            } else
                UICallback.onFailure(error);
        }
        UICallback = null;
    }

    static synchronized void openTrainInterface(valdeLix.MessageHandler uiCallback, String word, String user) {
        // Collection starts and the flag is set before the activity launch, so if the launch
        // throws, closeInterface in train sees the flag and undoes both.
        valdeLix.collectStart();

        interfaceIsShowing = true;
        UICallback = uiCallback;
        Intent uiIntent = new Intent(
                valdeLix.shared().getCurrentActivity().getApplicationContext(),
                InputInterface.class);
        uiIntent.putExtra(InputInterface.EXTRA_CURRENT_SENTENCE, word);
        uiIntent.putExtra(InputInterface.EXTRA_CURRENT_USER, user);
        // The activity is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        valdeLix.shared().getCurrentActivity().getApplicationContext().startActivity(uiIntent);
    }

    static synchronized String getUser() {
        return valdeLix.getDeviceUid();
    }

    /**
     * Called from closeInterfaceTrain on success; stores epoch milliseconds under the
     * last_training_time key.
     */
    static void setLastTrainingTime() {
        SecureStoreManager.shared().setLong(LAST_TRAINING_TIME, System.currentTimeMillis());
    }

    /**
     * Splits a packed version code. For example, 20415 gives 2, then 415, then 4 and 15, so the
     * result is "2.4.15-BUILDTYPE-FLAVOR". buildType and flavor must be non-null.
     */
    static String getSDKVersion(int versionCode, String buildType, String flavor) {
        int appVersion = versionCode / 10000;
        int minorAndPatch = versionCode - appVersion * 10000;
        int minorVersion = minorAndPatch / 100;
        int patchVersion = minorAndPatch - minorVersion * 100;
        return appVersion + "." + minorVersion + "." + patchVersion + "-" + buildType.toUpperCase() + "-" + flavor.toUpperCase();
    }
}
