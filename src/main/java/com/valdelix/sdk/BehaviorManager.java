/*
 * Collects touch interactions and snapshots of motion, keystroke and device context into Behavior
 * records, numbered by session and chunk, and hands them to ApiManager for upload. One shared
 * instance holds the session ID, the chunk counter and two touch buffers. start() opens a fresh
 * session and starts motion detection; pause() and resume() stop and restart the detector, and
 * resume() also moves to a new chunk. addTouchData feeds both buffers, and sendData builds a
 * Behavior from the chunk buffer through getCurrentBehavior, which may trim motion to the span of
 * touch and keystroke ticks, then clears the buffers. start, stop, pause, resume,
 * getCurrentBehavior, sendData and addTouchData are synchronized on the instance, so buffer
 * changes and snapshots do not interleave.
 */
package com.valdelix.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.valdelix.sdk.model.Behavior;
import com.valdelix.sdk.model.InteractionDataSet;
import com.valdelix.sdk.model.MotionDataSet;
import com.valdelix.sdk.model.ServerResponse;
import com.valdelix.sdk.model.TechnicalContext;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

final class BehaviorManager {
    private final static String TAG = "BEHAVIOR-MANAGER";
    /**
     * Created lazily by shared() and kept for the life of the process.
     */
    private static BehaviorManager singleton = null;
    /**
     * Empty until start() assigns an uppercase random UUID; every Behavior built afterwards
     * carries it.
     */
    private String sessionID = "";
    /**
     * Index of the current chunk within the session: reset to 0 by start(), raised after each
     * buffer-clearing getCurrentBehavior call and by nextBufferChunk().
     */
    private int chunk = 0;
    private final int maxBufferSize = ConfigManager.MOTION_BUFFER_MAXSIZE;
    private final int maxBufferChunkSize = ConfigManager.MOTION_BUFFER_CHUNK_MAXSIZE;
    /**
     * Rolling window of the newest touch interactions, capped at maxBufferSize by addTouchData.
     */
    private ArrayList<InteractionDataSet> touchDataSet = new ArrayList<>();
    /**
     * Interactions since the last chunk boundary, capped at maxBufferChunkSize; this list is what
     * getCurrentBehavior packs into a Behavior.
     */
    private ArrayList<InteractionDataSet> touchDataSetChunk = new ArrayList<>();
    // start time in milliseconds
    private static long startTimeMillis = System.currentTimeMillis();
    private Timer waitMotionDetectorTimer = null;
    /**
     * Set by start() and cleared only by stop(), so start() is a no-op while active, including
     * while paused.
     */
    private boolean isActive =  false;
    private final float TRIM_SPACE = ConfigManager.TRIM_SPACE;
    /**
     * Extra key/value pairs from updateContext, merged into every context JSON after the built-in
     * fields.
     */
    private HashMap<String, String> customContextDataSet = new HashMap<>();


    /**
     * Private, so the only instance is the one handed out by shared().
     */
    private BehaviorManager() {

    }

    /**
     * Synchronized on the class so two threads calling at once cannot each create an instance.
     */
    public static synchronized BehaviorManager shared() {
        if (BehaviorManager.singleton == null) {
            BehaviorManager.singleton = new BehaviorManager();
        }
        return BehaviorManager.singleton;
    }

    /**
     * A second call while active keeps the current session. Otherwise it resets the chunk counter
     * and both buffers, draws a new session ID and resets the tick base before motion detection
     * begins. Exceptions are logged, not thrown.
     */
    protected synchronized void start(){
        try {
            if (isActive) return;
            isActive = true;
            Logger.shared().i(TAG,"Behavioral manager starting...");
            chunk = 0;
            touchDataSet = new ArrayList<>();
            touchDataSetChunk = new ArrayList<>();
            // Locale.US makes the uppercasing independent of the device language.
            sessionID = UUID.randomUUID().toString().toUpperCase(Locale.US);
            // Must precede MotionDetector.start() so ticks recorded for this session count from
            // this moment.
            initializeStartTime();
            MotionDetector.shared().start();
            Logger.shared().i(TAG,"Behavioral manager started with session: "+sessionID);
        }catch(Exception e){
            Logger.shared().e(TAG,e.getMessage());
        }
    }

    /**
     * Stops motion detection and clears isActive so the next start() opens a new session; buffers,
     * session ID and chunk counter are left as they are.
     */
    synchronized void stop(boolean checkPending) {
        try {
            MotionDetector.shared().stop();
            isActive = false;
            Logger.shared().i(TAG, "Behavioral manager stopped");
        } catch (Exception e) {
            Logger.shared().e(TAG, e.getMessage());
        }
    }

    /**
     * Only the detector stops; isActive, session and chunk stay, so resume() is the way to
     * continue and start() would do nothing.
     */
    synchronized void pause(){
        try{
            Logger.shared().i(TAG, "Pausing behavioral manager...");
            MotionDetector.shared().stop();
            Logger.shared().i(TAG, "Behavioral manager paused");
        }catch(Exception e){
            Logger.shared().e(TAG, e.getMessage());
        }
    }

    protected synchronized void resume() {
        try{
            Logger.shared().i(TAG, "Behavioral manager resuming...");
            // Drops the chunk buffer, motion arrays and keystroke analytics gathered before the
            // pause and advances the chunk number, so the resumed data starts a chunk of its own.
            nextBufferChunk(true); // clear the chunk and next
            MotionDetector.shared().start();
            Logger.shared().i(TAG, "Behavioral manager resumed with session: " + sessionID);
        }catch(Exception e){
            Logger.shared().e(TAG, e.getMessage());
        }
    }

    /**
     * Synchronized so the caller sees the ID written by start() on another thread.
     */
    protected synchronized String getSessionID() {
        return sessionID;
    }

    /**
     * Builds the context JSON with a base set of fields, adds extended device, locale, network and
     * battery fields when the payload size ranks above compact, then adds custom pairs. On an
     * exception it logs and returns the object with whatever fields were added before the failure.
     */
    private JsonObject getCurrentContextSet(){
        JsonObject contextDataSet = new JsonObject();
        try {
            long ts = System.currentTimeMillis();
            String sensors = MotionDetector.shared().getSensorString();
            String os = DeviceManager.shared().getCurrentDevice().getPlatformVersion();

            contextDataSet.addProperty("timestamp", ts);
            contextDataSet.addProperty("sensors", sensors);
            contextDataSet.addProperty("os", os);
            // Sent as the enum ordinal, so reordering the PayloadSize constants changes the number
            // sent.
            contextDataSet.addProperty("payload", ConfigManager.shared().payloadSize.ordinal());
            contextDataSet.addProperty("overlay", OverlayManager.shared().isActive);
            contextDataSet.addProperty("internal-ip", TechnicalContext.getIPAddress(true));

            // Compares enum positions: any size declared after compact in PayloadSize gets the
            // extended fields.
            if (ConfigManager.shared().payloadSize.ordinal() > valdeLix.PayloadSize.compact.ordinal()) {
                Date date = new Date();
                // FULL/FULL gives the complete date and time in the default locale, so
                // "local_hour" holds the whole string, not just the hour.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
                String time = df.format(date);
                String language = Locale.getDefault().getISO3Language();
                String tzName = TimeZone.getDefault().getDisplayName();
                String carrier = TechnicalContext.shared().getNetworkCarrier();
                String wifiAddr = TechnicalContext.shared().getWifiAddress();
                String wifiSSID = TechnicalContext.shared().getWifiSSID();
                float bLevel = TechnicalContext.shared().getBatteryLevel();
                String bStat = TechnicalContext.shared().getBatteryStatus();
                String resol = DeviceManager.shared().getCurrentDevice().getDisplayResolution();
                contextDataSet.addProperty("language", language);
                contextDataSet.addProperty("local_hour", time);
                contextDataSet.addProperty("timezone", tzName);
                contextDataSet.addProperty("carrier", carrier);
                contextDataSet.addProperty("wifi_address", wifiAddr);
                contextDataSet.addProperty("wifi_ssid",wifiSSID);
                contextDataSet.addProperty("battery_level", bLevel);
                contextDataSet.addProperty("battery_stat", bStat);
                contextDataSet.addProperty("display_resolution", resol);
            }

            // Added last, so a custom key with the same name as a built-in field replaces it,
            // because JsonObject.addProperty overwrites an existing member.
            if(customContextDataSet != null) {
                for (String key : customContextDataSet.keySet()) {
                    contextDataSet.addProperty(key, customContextDataSet.get(key));
                }
            }
        }catch(Exception e){
            Logger.shared().e("JsonException",e.toString());
        }

        return contextDataSet;
    }

    /**
     * Replaces any earlier value for the key; the pair then appears in every context built
     * afterwards. Not synchronized, unlike the methods that read the map under the instance lock.
     */
    protected void updateContext(String key, String value){
        if(customContextDataSet.containsKey(key)){
            customContextDataSet.remove(key);
        }
        customContextDataSet.put(key, value);
    }


    /**
     * Returns null when the app or device, or either UID, is missing, or on any exception. Motion
     * is trimmed to the touch and keystroke span only when the payload size is at most normal and
     * continuous auth is off. With clearBuffer the buffers are cleared and the counter raised
     * after the Behavior is built, so the first call after start() returns chunk 0 and leaves the
     * counter at 1.
     */
    synchronized Behavior getCurrentBehavior(String action, boolean withKeystrokes, boolean clearBuffer){
        try{

            if(AppManager.shared().getCurrentApp()==null|| AppManager.shared().getCurrentApp().getUid()==null){
                Logger.shared().e(TAG,"App is null");
                return null;
            }
            if(DeviceManager.shared().getCurrentDevice()==null|| DeviceManager.shared().getCurrentDevice().getUid()==null){
                Logger.shared().e(TAG,"Device is null");
                return null;
            }
            Object[] keystrokeDataSet = null;
            if(withKeystrokes){
                keystrokeDataSet = KeystrokeDetector.shared().getKeystrokeAnalytics(true);
            }
            // Plain assignment, so this names the same list object as touchDataSetChunk rather
            // than a copy.
            ArrayList<InteractionDataSet> interactionDataSet = touchDataSetChunk;
            // Sentinel -1 bounds are passed to dumpMotion whenever trimming is skipped or finds no
            // ticks.
            long[] trimPoints = new long[]{-1,-1};
            if(ConfigManager.shared().payloadSize.ordinal() <= valdeLix.PayloadSize.normal.ordinal() && !ConfigManager.shared().continuousAuth){
                trimPoints = getTrimPoints(touchDataSetChunk, keystrokeDataSet);
            }
            MotionDataSet motionDataSet = MotionDetector.shared().dumpMotion(trimPoints[0], trimPoints[1]);
            if (valdeLix.currentInteractionDetector != null){
                valdeLix.currentInteractionDetector.completeAction();
            }
            Behavior behavior = new Behavior(AppManager.shared().getCurrentApp(), DeviceManager.shared().getCurrentDevice(), action,
                    getCurrentContextSet(), sessionID, chunk, motionDataSet, interactionDataSet, keystrokeDataSet);
            if(clearBuffer) {
                clearAllBuffers(withKeystrokes);
                chunk++;
            }
            return behavior;
        }catch(Exception e){
            Logger.shared().e(TAG,"Error while creating behavioral data: " + e.getMessage());
            return null;
        }

    }

    /**
     * Buffers are cleared on every path but an exception. A null behavior fails with
     * BEHAVIORAL_DATA_PREPARATION_ERROR. An empty interaction list with discarding enabled, no
     * active network, or a non-Wi-Fi network in Wi-Fi-only mode all report success without
     * sending. Otherwise the PUT is asynchronous and `then` fires later. An exception fails with
     * UNKNOWN_ERROR.
     */
    synchronized void sendData(String action, final valdeLix.SimpleHandler then, boolean withKeystrokes){
        Logger.shared().d(TAG,"Checking behavioral data...");
        try {
            // Clears buffers and raises the chunk counter, so a chunk discarded below still uses
            // up its number.
            Behavior behavior = getCurrentBehavior(action, withKeystrokes, true);

            if(behavior==null){
                Logger.shared().w(TAG, "Error generating the behavior");
                clearAllBuffers(withKeystrokes);
                if (then != null) {
                    then.onFailure(valdeLix.ERROR.BEHAVIORAL_DATA_PREPARATION_ERROR);
                }
                return;
            }

            // Discarding needs a non-null, empty interaction list; a null list goes on to the
            // connectivity check.
            if(ConfigManager.shared().discardBehaviorWithoutInteractions && behavior.getInteraction() != null && behavior.getInteraction().size()==0){
                Logger.shared().i(TAG, "No interactions, discarding chunk");
                clearAllBuffers(withKeystrokes);
                if (then != null) {
                    then.onSuccess();
                }
                return;
            }else if ((ConfigManager.shared().sendOnlyWithWIFI && checkConnectionType() != ConnectivityManager.TYPE_WIFI) || checkConnectionType() == -1) {
                Logger.shared().i(TAG, "Can't send data, checking cache...");
                clearAllBuffers(withKeystrokes);
                if (then != null) {
                    then.onSuccess();
                }
                return;
            } else {
                // A null server result counts as failure and is reported as UNKNOWN_ERROR.
                DoneCallback<ServerResponse.Message> success =  new DoneCallback<ServerResponse.Message>() {
                    @Override
                    public void onDone(ServerResponse.Message result) {
                        if (result != null){
                            Logger.shared().d(TAG, "Behavior sent successfully!");
                            if (then != null) {
                                then.onSuccess();
                            }
                        } else {
                            if (then != null) {
                                then.onFailure(valdeLix.ERROR.UNKNOWN_ERROR);
                            }
                        }
                    }};
                FailCallback<Throwable> error = new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        if (then != null) {
                            // Compares exact classes, so a subclass of NoConnectivityException is
                            // reported as UNKNOWN_ERROR.
                            if (result.getClass() == ApiManager.ConnectivityInterceptor.NoConnectivityException.class) {
                                then.onFailure(valdeLix.ERROR.NO_CONNECTION);
                            } else {
                                then.onFailure(valdeLix.ERROR.UNKNOWN_ERROR);
                            }
                        }
                    }
                };
                Logger.shared().d(TAG, "App: " + behavior.getAppUid() + " - Device: " + behavior.getDeviceUid() +
                        " - Session: " + behavior.getSessionId() + " - Chunk: " + behavior.getChunk());
                // Returns a promise at once; success or error runs later, possibly after this
                // method has released the lock.
                ApiManager.shared().behaviorPut(behavior)
                        .done(success)
                        .fail(error);
            }
            // Runs right after the request is issued, before its outcome is known.
            clearAllBuffers(withKeystrokes);
        }catch(Exception e){
            // Logged at debug level only; the caller gets UNKNOWN_ERROR.
            Logger.shared().d(TAG,e.getMessage());
            if (then != null) {
                then.onFailure(valdeLix.ERROR.UNKNOWN_ERROR);
            }
        }
    }

    /**
     * Appends to both buffers and drops the oldest entry of any buffer past its cap, so with caps
     * of 1000 the 1001st add removes the first one and each buffer keeps the newest 1000.
     */
    synchronized void addTouchData(InteractionDataSet set){
        touchDataSet.add(set);
        if(touchDataSet.size()>maxBufferSize){
            touchDataSet.remove(0);
        }
        touchDataSetChunk.add(set);
        if(touchDataSetChunk.size()>maxBufferChunkSize){
            touchDataSetChunk.remove(0);
        }
    }

    /**
     * Not synchronized itself; within this class it is called from synchronized methods.
     */
    public void clearAllBuffers(boolean withKeyStrokes){
        clearBuffers();
        clearBufferChunk(withKeyStrokes);
    }

    /**
     * Clears the rolling touch window and the motion arrays but not keystroke analytics.
     */
    public void clearBuffers(){
        MotionDetector.shared().clearArrays();
        touchDataSet.clear();
        Logger.shared().d(TAG, "Buffers cleaned");
    }

    /**
     * Keystroke analytics are cleared only when withKeyStrokes is true; motion arrays and chunk
     * interactions always are.
     */
    public void clearBufferChunk(boolean withKeyStrokes){
        MotionDetector.shared().clearArrays();
        touchDataSetChunk.clear();
        if(withKeyStrokes) {
            KeystrokeDetector.shared().clearAnalytics();
        }
        Logger.shared().d(TAG, "Buffer Chunks cleaned");
    }

    /**
     * Starts a new chunk without building or sending a Behavior.
     */
    public void nextBufferChunk(boolean withKeyStrokes){
        clearBufferChunk(withKeyStrokes);
        Logger.shared().d(TAG, "Chunk updated");
        chunk++;
    }

    /**
     * Static, so the tick base is shared by every caller of getTick().
     */
    static void initializeStartTime(){
        BehaviorManager.startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last start() or class load; 2.5 s after start() it returns 2500.
     */
    static long getTick(){
        return System.currentTimeMillis() - BehaviorManager.startTimeMillis;
    }

    // returns -1 when there is no connectivity, otherwise the type of the active network
    private int checkConnectionType(){
        // Uses the context held by the valdeLix singleton, which must be set before sending.
        ConnectivityManager cm = (ConnectivityManager) valdeLix.shared().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {// connected to the internet
            // A ConnectivityManager.TYPE_* constant such as TYPE_WIFI; getActiveNetworkInfo gives
            // null when there is no default network.
            return activeNetwork.getType();
        }
        return -1;
    }

    /**
     * If the interaction and keystroke timing is present on both ends, the most far away from 0
     * need to be cropped, according to the following rules:
     * The left one is the minimum starting point amongst the trio interaction-keystroke
     * The right one is the maximum starting point amongst the trio interaction-keystroke
     * @param interactionDataSets the x,y,p,t points of interaction
     * @param keystrokeDataSet the keystroke statistics data set
     */
    private long[] getTrimPoints(ArrayList<InteractionDataSet> interactionDataSets, Object[] keystrokeDataSet){
        long[] trimPoints = new long[]{-1,-1};
        ArrayList<Long> tickList = new ArrayList<>();

        // Takes the first tick of the first pattern of the first interaction and the last tick of
        // the last pattern of the last interaction; those patterns and tick lists must be
        // non-empty.
        if(interactionDataSets.size()>0) {
            tickList.add(interactionDataSets.get(0).getPattern().get(0).getT().get(0));
            tickList.add(interactionDataSets.get(interactionDataSets.size() - 1).getPattern().get(interactionDataSets.get(interactionDataSets.size() - 1).getPattern().size() - 1).getT().get(
                    interactionDataSets.get(interactionDataSets.size() - 1).getPattern().get(interactionDataSets.get(interactionDataSets.size() - 1).getPattern().size() - 1).getT().size() - 1));
        }

        // Each keystroke entry is an Object[] whose element 1 is a timing matrix; element 1 of its
        // first and last rows is a Long tick, and rows shorter than two are skipped.
        if(keystrokeDataSet!=null && keystrokeDataSet.length>0) {
            for(int i = 0; i<keystrokeDataSet.length; i++){
                Object[] keyEvent = (Object[])keystrokeDataSet[i];
                if(keyEvent.length>1) {
                    Object[] timingMatrix = (Object[]) keyEvent[1];
                    if (timingMatrix.length>0){
                        Object[] firstKeytime = (Object[]) timingMatrix[0];
                        Object[] lastKeytime = (Object[]) timingMatrix[timingMatrix.length-1];
                        if(firstKeytime.length>1){
                            tickList.add((Long)firstKeytime[1]);
                        }
                        if(lastKeytime.length>1){
                            tickList.add((Long)lastKeytime[1]);
                        }
                    }
                }
            }
        }

        // With an empty tick list both bounds stay -1. Example: interaction ticks 1200 and 4800
        // plus keystroke ticks 900 and 5100 give [900, 5100].
        int minIndex = findMinIndex(tickList);
        if(minIndex>-1){
            trimPoints[0]=tickList.get(minIndex);
        }
        int maxIndex = findMaxIndex(tickList);
        if(maxIndex>-1){
            trimPoints[1]=tickList.get(maxIndex);
        }else{
            trimPoints[1]=trimPoints[0];
        }
        return trimPoints;
    }

    /**
     * Returns the index of the first smallest element, or -1 for an empty list; strict comparison
     * keeps the earliest of equal values, so [5, 3, 3] gives 1. Null elements throw.
     */
    public static <T extends Comparable<T>> int findMinIndex(List<T> list) {
        int index = -1;
        if( ! list.isEmpty()) {
            ListIterator<T> iterator = list.listIterator();
            T min = iterator.next();
            index = iterator.previousIndex();
            while(iterator.hasNext()) {
                T current = iterator.next();
                if(current.compareTo(min)<0) {
                    min = current;
                    index = iterator.previousIndex();
                }
            }
        }
        return index;
    }

    /**
     * Returns the index of the first largest element, or -1 for an empty list; [2, 7, 7] gives 1.
     */
    public static <T extends Comparable<T>> int findMaxIndex(List<T> list) {
        int index = -1;
        if( ! list.isEmpty()) {
            ListIterator<T> iterator = list.listIterator();
            T max = iterator.next();
            index = iterator.previousIndex();
            while(iterator.hasNext()) {
                T current = iterator.next();
                if(current.compareTo(max)>0) {
                    max = current;
                    index = iterator.previousIndex();
                }
            }
        }
        return index;
    }
}
