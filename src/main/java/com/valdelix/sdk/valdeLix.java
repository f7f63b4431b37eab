package com.valdelix.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import com.google.gson.Gson;
import com.valdelix.sdk.model.App;
import com.valdelix.sdk.model.BatteryMonitorReceiver;
import com.valdelix.sdk.model.Behavior;
import com.valdelix.sdk.model.Device;
import com.valdelix.sdk.model.NetworkMonitorReceiver;
import com.valdelix.sdk.model.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

/**
 * Core valdeLix
 */
public final class valdeLix extends Service implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "CORE";
    private static valdeLix singleton;
    /**
     * Set only after init() finished without an exception.
     */
    private boolean initialized = false; //True if init() previously called
    private boolean active = false; //true if service successfully started
    private Intent intent; //Intent for valdeLix service
    private Intent overlayIntent; //Intent for overlay
    private Application application;
    private BatteryMonitorReceiver batteryMonitorReceiver;
    private NetworkMonitorReceiver networkMonitorReceiver;
    private Activity currentActivity;
    Map<Activity, OverlayManager> overlayMap = new HashMap<>();
    /**
     * Pending delayed stop, replaced on each prepareForStop().
     */
    private Timer stopper = null;
    /**
     * Holds one entry per live activity instance (its toString()), with no duplicates.
     */
    private List<String> currentActivities = new ArrayList<>();

    /**
     * Maps the ways of Passive interaction behavior collection
     */
    static InteractionDetector currentInteractionDetector;

    /**
     * Available ERRORs
     * These are used on onFailure callbacks
     */
    public enum ERROR {
        SERVER_ERROR,
        NO_CONNECTION,
        SDK_NOT_ACTIVE,
        UNKNOWN_ERROR,
        BEHAVIORAL_DATA_PREPARATION_ERROR,
        UI_ENROLLMENT_ERROR,
        UI_AUTHENTICATION_ERROR,
        UI_TOO_MANY_ATTEMPTS,
        UI_CANCELLED_BY_USER,
        MISSING_USER,
        MISSING_DATA
    }

    /**
     * Keys for optional configuration item for valdeLix init()
     */
    public static String AUTO_START = "auto_start"; //Type: Boolean
    public static String SERVICE_TIMEOUT = "service_timeout"; //Type: Integer
    public static String DISCARD_BEHAVIOR_WITHOUT_INTERACTIONS = "discard_behavior_without_interactions";
    public static String SEND_ONLY_WITH_WIFI = "send_only_with_wifi";
    public static String CACHE_ENABLED = "cache_enabled";
    public static String PAYLOAD_SIZE = "payload_size";
    public static String CONTINUOUS_AUTH = "continuous_auth";
    public static String OVERLAY = "use_overlay";

    /**
     * Available simple message handler for valdeLix callback
     */
    public interface SimpleHandler {
        void onSuccess();
        void onFailure(ERROR error);
    }

    public interface TestHandler {
        void onSuccess(String output);
        void onFailure(ERROR error);
    }

    /**
     * Available short message handler for valdeLix callback
     */
    public interface MessageHandler {
        void onSuccess(String message, boolean isFraud, int risk, String transactionId);
        void onFailure(ERROR error);
    }

    /**
     * Available enumerators
     */
    public enum PayloadSize {compact, normal, full};
    public enum ConfigStatus {ok, initialized, upgraded, downgraded, error};

    /**
     * Returns shared valdeLix core instance
     * @return valdeLix instance
     */
    public static synchronized valdeLix shared() {
        // Creation is lazy and guarded by the class lock.
        if(singleton == null) {
            singleton = new valdeLix();
        }

        return singleton;
    }

    /**
     * Check if everything is OK.
     * @return true if everything checks
     */
    private static boolean checkDependencies(){
        boolean isOk = false;

        // Any missing class throws before isOk is set, so one absent library makes the check fail.
        try {
            Class.forName("okhttp3.Request");
            Class.forName("okio.GzipSink");
            Class.forName("retrofit2.Call");
            Class.forName("retrofit2.converter.gson.GsonConverterFactory");
            Class.forName("org.jdeferred2.Deferred");
            Class.forName("com.google.gson.Gson");
            isOk = true;

        } catch (ClassNotFoundException e) {
            Logger.shared().f(TAG, "Failed to load neoSDK dependencies");
        }

        return isOk;
    }

    protected Context getContext() {
        // Reads the application from shared() rather than this, because init() sets the field only
        // on the shared instance.
        return valdeLix.shared().application.getApplicationContext();
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling Context.startService(Intent)
     * providing the arguments it supplied and a unique integer token representing the start request.
     * Arguments Intent The Intent supplied to Context.startService(Intent), as given.
     * This may be null if the service is being restarted after its process has gone away,
     * and it had previously returned anything except START_STICKY_COMPATIBILITY.
     * int flags Additional data about this start request. Value is either 0 or a combination of START_FLAG_REDELIVERY,
     * and START_FLAG_RETRY int startId A unique integer representing this specific request to start.
     * Use with stopSelfResult(int). Returns The return value indicates what semantics the system should
     * use for the service's current started state. It may be one of the constants associated with the
     * START_CONTINUATION_MASK bits.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.shared().d(TAG, "Service started.");
        // The receivers are registered on the service instance the system created and are
        // unregistered in its onDestroy(). A repeated start of the live service keeps them.
        if (this.batteryMonitorReceiver == null) batteryMonitorIntent();
        if (this.networkMonitorReceiver == null) networkMonitorIntent();

        // The system may recreate the service after its process is killed and call this with a
        // null intent. The intent is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Started service only. Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.shared().d(TAG, "Creating service");
    }

    @Override
    public void onDestroy() {
        Logger.shared().d(TAG, "Destroying service");
        stopBatteryMonitorIntent();
        stopNetworkMonitorIntent();
    }

    /**
     * Returns true if valdeLix is active (alive)
     * @return true if valdeLix is alive
     */
    public boolean isActive() { return this.active; }

    /**
     * Manager method to start overlay
     */
    public synchronized void activateOverlay() {
        Logger.shared().d(TAG, "Activating overlay");

        // Stays null until the first lifecycle callback after init().
        if(currentActivity == null) {
            Logger.shared().d(TAG, "Activity not ready to add overlay");
            return;
        }

        // OverlayManager.isActive is a static flag, so the overlay is not added twice.
        if(ConfigManager.shared().useOverlay && !OverlayManager.isActive) OverlayManager.shared().addOverlay(currentActivity);
    }

    /**
     * Manager method to stop overlay
     */
    public synchronized void deactivateOverlay(){
        Logger.shared().d(TAG, "Deactivating overlay");

        if(currentActivity == null) {
            Logger.shared().d(TAG, "Activity not ready to remove overlay");
            return;
        }

        // Removes the overlay only if one was added.
        if(ConfigManager.shared().useOverlay && OverlayManager.isActive) OverlayManager.shared().removeOverlay(currentActivity);
    }

    /**
     * Initiate valdeLix service
     * @param activity
     */
    public static synchronized int init(Activity activity) {
        return init(activity, null);
    }

    public static synchronized int init(Application application, HashMap customConfig) {
        try {
            // A repeated call returns 0 without applying the new customConfig.
            if (shared().initialized) {
                return 0;
            }
            Logger.shared().i("NEO-CORE","neoSDK - gui - release - 10703");

            //Test if all dependencies are in place
            if (!checkDependencies()) {
                Logger.shared().e(TAG,"Missing dependencies to start valdeLix");
                return -1;
            }

            //Set custom configuration
            try {
                // Keys are matched ignoring case and surrounding spaces, and unknown keys are
                // ignored. Values are cast directly, so a wrongly typed or null value throws. The
                // catch wraps the whole loop, so the remaining keys are skipped. HashMap order is
                // unspecified, so which keys were applied before the failure is unpredictable.
                if(customConfig != null && customConfig.size()>0) {
                    for (Object key : customConfig.keySet()) {
                        //Get specific configuration item and overwrite ConfigManager
                        if (key.toString().trim().equalsIgnoreCase(valdeLix.AUTO_START)) {
                            ConfigManager.shared().autoStart = (boolean) customConfig.get(key);
                        } else if (key.toString().trim().equalsIgnoreCase(valdeLix.SERVICE_TIMEOUT)) {
                            // The (int) cast on an Object needs an Integer value. A Long or String
                            // throws here.
                            ConfigManager.shared().setServiceTimeout((int) customConfig.get(key));
                        } else if (key.toString().trim().equalsIgnoreCase(valdeLix.DISCARD_BEHAVIOR_WITHOUT_INTERACTIONS)) {
                            ConfigManager.shared().discardBehaviorWithoutInteractions = (boolean) customConfig.get(key);
                        } else if (key.toString().trim().equalsIgnoreCase(valdeLix.SEND_ONLY_WITH_WIFI)) {
                            ConfigManager.shared().sendOnlyWithWIFI = (boolean) customConfig.get(key);
                        } else if (key.toString().trim().equalsIgnoreCase(valdeLix.CACHE_ENABLED)) {
                            ConfigManager.shared().cacheEnabled = (boolean) customConfig.get(key);
                        } else if (key.toString().trim().equalsIgnoreCase(valdeLix.PAYLOAD_SIZE)) {
                            // valueOf needs the exact name compact, normal or full, case included.
                            // Anything else throws and ends the loop like a bad cast.
                            ConfigManager.shared().setDataPayload(valdeLix.PayloadSize.valueOf((String) customConfig.get(key)));
                        } else if (key.toString().trim().equalsIgnoreCase(valdeLix.CONTINUOUS_AUTH)){
                            ConfigManager.shared().continuousAuth = (boolean) customConfig.get(key);
                        } else if (key.toString().trim().equalsIgnoreCase(valdeLix.OVERLAY)){
                            ConfigManager.shared().useOverlay = (boolean) customConfig.get(key);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.shared().w(TAG, "Failed to set custom config\n" + e.getMessage());
            }

            Logger.shared().i(TAG, "Initializing neoSDK...");

            //Intents for service start
            valdeLix.shared().intent = new Intent(application.getApplicationContext(), valdeLix.class);
            valdeLix.shared().overlayIntent = new Intent(application.getApplicationContext(), OverlayManager.class);
            valdeLix.shared().overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //Start activity life cycle monitoring
            valdeLix.shared().application = application;
            valdeLix.shared().application.registerActivityLifecycleCallbacks(valdeLix.shared());

            //Start service
            valdeLix.shared().start();
            // Set only when nothing above threw, so a failed init() can be called again.
            valdeLix.shared().initialized = true;

        } catch (Exception e) {
            Logger.shared().f(TAG,"Error during initialization: " + e.getMessage());
            return -1;
        }

        return 0;
    }

    public static synchronized int init(Activity activity, HashMap customConfig) {
        // activity must not be null.
        return init(activity.getApplication(),customConfig);
    }

    /**
     * Call this method if you set the config 'continuous_auth'=false for an specific authentication flow
     */
    public static synchronized boolean collectStart() {

        try {
            Logger.shared().i(TAG, "Starting data collection...");
            // start() reads autoStart after the config loads, so a later restart resumes
            // collection on its own. collectStop() clears it to prevent that.
            ConfigManager.shared().autoStart = true; //Toggle autostart so data collection will continue

            //Generate a new/current behavior - Will start data collection
            BehaviorManager.shared().start();

            Logger.shared().i(TAG, "Data collection started!");

            return true;
        } catch (Exception e) {
            Logger.shared().f(TAG, "Error during collection start: " + e.getMessage());
            return false;
        }
    }

    /**
     * Call this method if you set the config 'continuous_auth'=false for an specific authentication flow
     */
    public static synchronized boolean collectStop() {

        try {
            Logger.shared().i(TAG, "Stopping data collection...");

            ConfigManager.shared().autoStart = false;

            //Stop data collection
            BehaviorManager.shared().stop(ConfigManager.shared().continuousAuth);

            Logger.shared().i(TAG, "Data collection stopped");

            return true;
        } catch (Exception e) {
            Logger.shared().f(TAG, "Error during collection start: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check the user behavior/identity against the server. The result is delivered through the handler.
     * @param then - a MessageHandler block
     * @param behavior - Behavioral object to be checked. If null, core will generate with it's own collected
     * @param userId - User identifier (use a non-discloser identification, not a sensitive personal-id)
     */
    public static synchronized void check(final MessageHandler then, final Behavior behavior, final String userId) {

        // The checks run in this order: inactive first, then missing user. With a null handler,
        // every outcome is silent.
        if (!valdeLix.shared().active) {
            if (then != null) {
                then.onFailure(ERROR.SDK_NOT_ACTIVE);
            }

        } else if (userId == null || userId.isEmpty()){
            if (then != null) {
                then.onFailure(ERROR.MISSING_USER);
            }

        } else {
            Logger.shared().d(TAG, "Starting user verification...");

            Behavior b;
            if (behavior == null) {
                // With no behavior given, one is built from the data the core collected for this
                // user.
                b = BehaviorManager.shared().getCurrentBehavior(userId, true, true);
            } else {
                b = behavior;
            }

            try {
                // The result arrives later through the promise, after this method has returned and
                // released the class lock.
                ApiManager.shared().checkPost(b).done(new DoneCallback<ServerResponse.Check>() {
                    @Override
                    public void onDone(ServerResponse.Check response) {
                        if (response != null) {
                            Logger.shared().d(TAG, "Authentication data sent successfully!");

                            if (then != null) {
                                // isFraud returns the server's fraud flag. The score is passed
                                // through unchanged as the risk.
                                then.onSuccess("OK", isFraud(response.getFraud(), response.getScore()),response.getScore(), response.getTransactionId());
                            }
                        } else {
                            if (then != null) {
                                then.onFailure(ERROR.UNKNOWN_ERROR);
                            }
                        }
                    }
                }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        Logger.shared().d(TAG, "Authentication failed!");
                        if (then != null) {
                            // The class is compared exactly, so a subclass of
                            // NoConnectivityException is reported as UNKNOWN_ERROR.
                            if (throwable.getClass() == ApiManager.ConnectivityInterceptor.NoConnectivityException.class) {
                                then.onFailure(ERROR.NO_CONNECTION);
                            } else {
                                then.onFailure(ERROR.UNKNOWN_ERROR);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Logger.shared().d(TAG, e.getMessage());

                if (then != null) {
                    then.onFailure(ERROR.UNKNOWN_ERROR);
                }
            }
        }
    }

    /**
     * Ask the server for the performance figures of the behaviors that queryId (the device uid)
     * sent. The figures arrive as the text of the server's message.
     * @param then - a TestHandler block
     * @param flag - the app's flavor, sent as a header
     * @param queryId - the device uid
     */
    public static synchronized void test(final TestHandler then, final String flag, final String queryId) {

        if (!valdeLix.shared().active) {
            if (then != null) {
                then.onFailure(ERROR.SDK_NOT_ACTIVE);
            }

        } else if (queryId == null || queryId.isEmpty()) {
            if (then != null) {
                then.onFailure(ERROR.MISSING_DATA);
            }

        } else {
            try {
                ApiManager.shared().testGet(flag, queryId).done(new DoneCallback<ServerResponse.Message>() {
                    @Override
                    public void onDone(ServerResponse.Message response) {
                        if (then != null) {
                            if (response != null) {
                                then.onSuccess(response.getMessage());
                            } else {
                                then.onFailure(ERROR.UNKNOWN_ERROR);
                            }
                        }
                    }
                }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        if (then != null) {
                            if (throwable.getClass() == ApiManager.ConnectivityInterceptor.NoConnectivityException.class) {
                                then.onFailure(ERROR.NO_CONNECTION);
                            } else {
                                then.onFailure(ERROR.UNKNOWN_ERROR);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Logger.shared().d(TAG, e.getMessage());

                if (then != null) {
                    then.onFailure(ERROR.UNKNOWN_ERROR);
                }
            }
        }
    }

    /**
     * Call this method every time the user might have change.
     * It is important to clean all the behavior, so we don't get compromised data
     */
    public static synchronized void logout() {

        try {
            if (!valdeLix.shared().active) {
                return;
            }

            Logger.shared().i(TAG, "Logging out...");

            // Stop followed by start gives a fresh behavior, so data from the previous user is not
            // mixed in. Collection restarts even after collectStop().
            BehaviorManager.shared().stop(ConfigManager.shared().continuousAuth);
            BehaviorManager.shared().start();

        } catch (Exception e) {
            Logger.shared().f(TAG, "Exception while logging out");
            Logger.shared().d(TAG, e.getMessage());
        }
    }

    /**
     * Return the json string generated by the current user behavior captured by valdeLix
     * @param userId - User identifier (use a non-discloser identification, not a sensitive personal-id)
     * @param refresh - True if force retrieved last data
     * @return Behavior string or null in case of problems
     */
    public static synchronized String getCurrentBehavior(){ return getCurrentBehavior(null, true); }
    public static synchronized String getCurrentBehavior(String userId){ return getCurrentBehavior(userId, true); }
    public static synchronized String getCurrentBehavior(String userId, boolean refresh) {

        try {
            Behavior aux = BehaviorManager.shared().getCurrentBehavior(userId, true, refresh);

            if(aux == null) {
                Logger.shared().f("BEHAVIOR", "Error while getting behavioral object");
                // These checks only log a reason. Null is returned either way, and a missing
                // current app throws into the catch below.
                if(AppManager.shared().getCurrentApp().getUid() == null || AppManager.shared().getCurrentApp().getUid().isEmpty()) {
                    Logger.shared().f("BEHAVIOR", "Current app has not been registered or is suspended. Try again later or check internet connection");
                }

                if(DeviceManager.shared().getCurrentDevice().getUid() == null || DeviceManager.shared().getCurrentDevice().getUid().isEmpty()) {
                    Logger.shared().f("BEHAVIOR", "Current device has not been registered or is suspended. Try again later or check internet connection");
                }

            } else {

                //Add user information if provided
                if(userId != null && userId.length() >0) {
                    // A null or empty userId leaves whatever user the behavior already holds.
                    aux.userId = userId;
                }

                return aux.toJsonString();
            }

            return null;
        } catch (Exception e) {
            Logger.shared().f("BEHAVIOR", "An exception occurred when getting the behavioral object");
            return null;
        }
    }

    /**
     * Add a user identification to an existing behavior json object
     * @param behaviorJson - Behavior json
     * @param userId - User id. Pass null to remove the UserId from the behavior object
     * @return Behavior object with userID or null if any problem
     */
    public static synchronized String addUser(String behaviorJson, String userId) {

        try {
            // Gson returns null for null or empty JSON. The assignment then throws, and null is
            // returned.
            Behavior aux = new Gson().fromJson(behaviorJson, Behavior.class);
            aux.userId = userId;
            return aux.toJsonString();

        } catch (Exception e) {
            Logger.shared().f("BEHAVIOR", "An exception occurred when adding user id to the behavioral object");
            return null;
        }
    }

    /**
     * Reset valdeLix
     * @return false if the stored data could not be reset
     */
    public static synchronized boolean reset() {
        try {
            // Throws when init() has not set the application. That exception, like any from
            // reset(), is reported as false.
            SecureStoreManager.shared().load(valdeLix.shared().application.getApplicationContext());
            SecureStoreManager.shared().reset();
            return true;

        } catch (Exception e) {
            Logger.shared().f(TAG, "Error during reset: " + e.getMessage());
            return false;
        }
    }

    //SERVICE - Client implementation
    //---------------------------------------------------------------------------------------------

    /**
     * Start service
     */
    private synchronized void start() {

        try {
            // Lifecycle callbacks call start() repeatedly, so it must return early while already
            // active.
            if (active) return;

            // active is set before any of the asynchronous loads finish, so isActive() can be true
            // while config, app or device are still loading. Each failure callback below clears it
            // again, and the next lifecycle callback then retries the whole start sequence.
            this.active = true;

            Logger.shared().i(TAG, "Starting valdeLix...");

            //Start service
            valdeLix.shared().application.startService(valdeLix.shared().intent);
            Logger.shared().i(TAG, "Registered for activity lifecycle");

            //Load secure key storage api
            SecureStoreManager.shared().load(valdeLix.this.getContext());

            //Load config, then app and device information
            ConfigManager.shared().load(valdeLix.this.getContext())
                    .done(new DoneCallback<ConfigStatus>() {
                        @Override
                        public void onDone(ConfigStatus configStatus) {

                            if (configStatus == ConfigStatus.error) {
                                Logger.shared().e(TAG, "valdeLix stopped. Can't continue without config information");
                                valdeLix.this.active = false;
                                return;
                            }

                            AppManager.shared().load(valdeLix.this.getContext())
                                    .done(new DoneCallback<App>() {
                                        @Override
                                        public void onDone(App app) {

                                            if (app == null) {
                                                Logger.shared().e(TAG, "valdeLix stopped. Can't continue without App information");
                                                valdeLix.this.active = false;
                                                return;
                                            }

                                            DeviceManager.shared().load(valdeLix.this.getContext())
                                                    .done(new DoneCallback<Device>() {
                                                        @Override
                                                        public void onDone(Device device) {
                                                            if (device == null) {
                                                                Logger.shared().e(TAG, "valdeLix stopped. Can't continue without Device information");
                                                                valdeLix.this.active = false;
                                                            }
                                                        }
                                                    })
                                                    .fail(new FailCallback<Throwable>() {
                                                        @Override
                                                        public void onFail(Throwable throwable) {
                                                            Logger.shared().f(TAG, "Can't initiate valdeLix. Something is wrong with the Device. " );
                                                            valdeLix.this.active = false;
                                                        }
                                                    });
                                        }
                                    })
                                    .fail(new FailCallback<Throwable>() {
                                        @Override
                                        public void onFail(Throwable error) {
                                            Logger.shared().f(TAG, "Can't initiate valdeLix. Something is wrong with the App. Have you inserted your Key? Is the device connected to internet?" );
                                            valdeLix.this.active = false;
                                        }
                                    });

                            //Start behavior monitoring
                            if(ConfigManager.shared().autoStart) {
                                BehaviorManager.shared().start();
                            }
                        }
                    })
                    .fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            Logger.shared().f(TAG, "Can't initiate valdeLix. Something is wrong with configuration. " );
                            valdeLix.this.active = false;
                        }
                    });

        } catch (Exception e) {
            Logger.shared().f(TAG,"Can't initiate valdeLix. An exception was raised during start. ");
            Logger.shared().d(TAG, e.getMessage() + "\nLine number: " + e.getStackTrace()[0].getLineNumber());
            this.active = false;
        }
    }

    /**
     * Prepare to stop valdeLix
     * (Run WAIT_BEFORE_STOP timer before actual stop)
     */
    private synchronized void prepareForStop() {
        try {
            // Timer delays are in milliseconds. A value below 1 stops at once, with no foreground
            // check.
            if(ConfigManager.WAIT_BEFORE_STOP >= 1){

                // Only the latest pending stop is kept. Every stop or destroy callback restarts
                // the wait. For example, with a wait of 1000, A stopped at 0 and B destroyed at
                // 300 give one check at 1300.
                if(stopper != null) {
                    stopper.cancel();
                    stopper.purge();
                }

                stopper = new Timer();

                stopper.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Runs on the Timer thread. The foreground list is checked again here, so
                        // an activity started during the wait keeps the SDK running.
                        if(!anyForegroundActivity()) {
                            stop();
                        }
                    }

                }, ConfigManager.WAIT_BEFORE_STOP);

            } else {
                stop();
            }
        } catch (Exception e) {
            Logger.shared().f("CORE","Exception occurred when preparing for stop: " + e.getMessage());
        }

    }

    /**
     * Stop service
     */
    private synchronized void stop() {
        try {
            Logger.shared().i(TAG, "Stopping valdeLix...");

            //Stop data collection
            BehaviorManager.shared().stop(ConfigManager.shared().continuousAuth);

            //Stop services
            valdeLix.shared().application.stopService(this.intent);
            Logger.shared().i(TAG, "valdeLix Stop completed");

        } catch (Exception e) {
            Logger.shared().f("CORE","Exception occurred when stopping service: " + e.getMessage());
        }

        // Cleared even when stopping threw, so the next lifecycle start() begins a fresh start
        // sequence.
        active = false;
    }

    /**
     * Adds an activity to the current foreground activity list
     * @param activity
     */
    private synchronized void addForegroundActivity(String activity) {
        try {
            // Duplicates are ignored, so repeated created, started and resumed callbacks add one
            // entry.
            for(int i=0; i < currentActivities.size(); i++) {
                if(currentActivities.get(i).equals(activity)) {
                    return;
                }
            }

            currentActivities.add(activity);
            Logger.shared().d("CORE","Current foreground activities, after add: " + currentActivities.size());

        } catch (Exception e) {
            Logger.shared().f("CORE","Exception occurred when adding foreground activity: " + e.getMessage());
        }

    }

    /**
     * Removes an activity from the current foreground activity list
     * @param activity
     */
    private synchronized void removeForegroundActivity(String activity) {
        try {
            for(int i=0; i < currentActivities.size(); i++) {
                if(currentActivities.get(i).equals(activity)) {
                    // Only the first match is removed. addForegroundActivity() keeps at most one
                    // entry per instance.
                    currentActivities.remove(i);
                    Logger.shared().d("CORE", "Current foreground activities, after remove: " + currentActivities.size());
                    return;
                }

            }
        } catch (Exception e) {
            Logger.shared().f("CORE","Exception occurred when removing foreground activity: " + e.getMessage());
        }

    }

    /**
     * Return if the user is using any activity
     * @return
     */
    private synchronized boolean anyForegroundActivity() {
        try {
            Logger.shared().d("CORE", "Current foreground activities: " + currentActivities.size());

            // Both conditions are required. An empty list means no foreground activity, even while
            // the process runs.
            if(currentActivities.size()>0 && isAppRunning(application.getApplicationContext(),application.getApplicationContext().getPackageName())) {
                return true;
            }

            return false;

        } catch (Exception e) {
            Logger.shared().f("CORE","Exception occurred when checking foreground activity: " + e.getMessage());
        }

        return false; // Safe return
    }

    /**
     * Check whether the value of @param context is in the running state
     * @param context the Context of the app
     * @param packageName the package name of the app you want to check
     * @return true if your package is in the running state, false unless
     * */
    private boolean isAppRunning(final Context context, final String packageName) {

        try {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

            if (procInfos != null) {
                for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    // Compares process names with the package name, which matches the app's
                    // default process.
                    if (processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while checking if the app is running: " + e.getLocalizedMessage());
        }
        return false;
    }

    //Application Activity life cycle callbacks - Always check if the system is available for capturing info
    //---------------------------------------------------------------------------------------------

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.shared().d("CORE", "Creating activity: " + activity.getLocalClassName());

        // Created, started and resumed all register the activity and call start(). Whichever
        // arrives first restarts the SDK after a stop.
        addForegroundActivity(activity.toString());
        this.start();

        currentActivity = activity;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        Logger.shared().d("CORE", "Starting activity: " + activity.getLocalClassName());
        addForegroundActivity(activity.toString());
        this.start();

        currentActivity = activity;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        Logger.shared().d("CORE", "Resuming activity: " + activity.getLocalClassName());
        addForegroundActivity(activity.toString());
        this.start();

        // Listeners are attached again on each resume. currentInteractionDetector is static and
        // follows only the latest activity.
        listenInteractions(activity);

        currentActivity = activity;

        // Must come after currentActivity is updated, since activateOverlay() reads it.
        activateOverlay();
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        Logger.shared().d("CORE", "Pausing activity: " + activity.getLocalClassName());

        // Activities are compared by class name, not by instance.
        if(currentActivity != null && currentActivity.getLocalClassName().equals(activity.getLocalClassName())) {
            deactivateOverlay();
        }
    }
    @Override
    public synchronized void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        Logger.shared().d("CORE", "Stopping activity: " + activity.getLocalClassName());
        removeForegroundActivity(activity.toString());
        // Schedules a delayed stop that happens only if no activity is in the foreground by then.
        this.prepareForStop();

        if(currentActivity != null && currentActivity.getLocalClassName().equals(activity.getLocalClassName())) {
            deactivateOverlay();
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        Logger.shared().d("CORE", "Destroying activity: " + activity.getLocalClassName());
        removeForegroundActivity(activity.toString());
        this.prepareForStop();

        if(currentActivity != null && currentActivity.getLocalClassName().equals(activity.getLocalClassName())) {
            deactivateOverlay();
        }
    }

    /**
     * Called during Activities.onResume in order to attach listeners
     * @param activity
     */
    public void listenInteractions(Activity activity){
        try {
            Window window = activity.getWindow();

            // Currently the Window.Callback
            Window.Callback wrappedCallback = window.getCallback();

            // Wrap the current callback, unless an earlier resume of this activity already did
            currentInteractionDetector = wrappedCallback instanceof InteractionDetector
                    ? (InteractionDetector) wrappedCallback
                    : new InteractionDetector(wrappedCallback, activity.getApplicationContext());

            // Replace the Window Callback with custom one.
            window.setCallback(currentInteractionDetector);

            listenKeystrokes(activity);

        } catch (Exception e) {
            Logger.shared().e(TAG,"Exception while attaching listening interactions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Called during Activities.onResume in order to attach listeners
     * @param activity
     */
    public void listenKeystrokes(Activity activity){

        try {

            //Clear previous listener
            KeystrokeDetector.shared().clearListener();
            KeystrokeDetector.shared().listenKeystrokes(activity);


        } catch (Exception e) {
            Logger.shared().e(TAG,"Exception while attaching listening keystrokes: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns true if there is internet connection
     * @return
     */
    boolean isOnline() {

        boolean output = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            //should check null because in air plan mode it will be null
            output = (netInfo != null && netInfo.isConnected());

        }catch(Exception e){
            Logger.shared().e(TAG,"Exception while getting online information: " + e.getLocalizedMessage());
        }

        return output;
    }

    /**
     * Current Activity getter
     * @return current activity
     */
    Activity getCurrentActivity() { return this.currentActivity; }

    //Background monitors
    //---------------------------------------------------------------------------------------------

    /**
     * Create intent to monitor battery usage
     */
    private void batteryMonitorIntent() {

        try {
            this.batteryMonitorReceiver = new BatteryMonitorReceiver();

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is
            // delivered right after registering.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            this.registerReceiver(this.batteryMonitorReceiver, ifilter);

        } catch (Exception e) {
            Logger.shared().e(TAG,"Exception while creating battery monitor intent: " + e.getLocalizedMessage());
        }
    }

    /**
     * Stop battery monitor intent
     */
    private void stopBatteryMonitorIntent() {
        try {
            // onDestroy() can run without onStartCommand() having registered anything.
            if (this.batteryMonitorReceiver != null) {
                this.unregisterReceiver(this.batteryMonitorReceiver);
            }

        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while stopping battery monitor intent: " + e.getLocalizedMessage());
        }
    }

    /**
     * Create intent to monitor network usage
     */
    private void networkMonitorIntent() {

        try {
            this.networkMonitorReceiver = new NetworkMonitorReceiver();

            IntentFilter ifilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(this.networkMonitorReceiver, ifilter);

        } catch (Exception e) {
            Logger.shared().e(TAG,"Exception while creating network monitor intent: " + e.getLocalizedMessage());
        }
    }

    /**
     * Stop network monitor intent
     */
    private void stopNetworkMonitorIntent() {

        try {
            if (this.networkMonitorReceiver != null) {
                this.unregisterReceiver(this.networkMonitorReceiver);
            }

        } catch (Exception e) {
            Logger.shared().e(TAG,"Exception while stopping network monitor intent: " + e.getLocalizedMessage());
        }
    }

    /**
     * Get Device UID
     *
     * @return device uid, or empty if there is no current device
     */
    public static String getDeviceUid() {
        // Empty when there is no current device. getUid() itself may still return null.
        String output = "";

        if(DeviceManager.shared().getCurrentDevice() != null) {
            output = DeviceManager.shared().getCurrentDevice().getUid();
        }

        return output;
    }

    /**
     * Returns the device fingerprint
     * @return
     */
    public static String getDeviceFingerprint() {
        // Empty when there is no current device, as in getDeviceUid().
        String output = "";

        if(DeviceManager.shared().getCurrentDevice() != null) {
            output = DeviceManager.shared().getCurrentDevice().getFingerprint();
        }

        return output;
    }

    /**
     * score is accepted but not used. The result is the server's flag.
     */
    static boolean isFraud(boolean fraud, float score){
        return fraud;
    }

}
