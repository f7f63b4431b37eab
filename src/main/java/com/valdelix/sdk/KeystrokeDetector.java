/*
 * Collects per-field typing data for analytics. listenKeystrokes walks an activity's view tree,
 * and attachListener gives each EditText one TextWatcher, skipping fields whose id string, built
 * from root and field ids, is already registered. Each watcher infers a key from how the text
 * length changed, stores key-down and key-up ticks with sensor snapshots, and for numeric password
 * fields derives a velocity from keypad distance. getKeystrokeAnalytics flattens every watcher
 * into nested Object arrays; clearAnalytics resets their data but keeps them, while clearListener
 * only empties the registry and leaves the watchers on their fields.
 */
package com.valdelix.sdk;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

public class KeystrokeDetector {
    
    private static final String TAG = "KEYSTROKE-DETECTOR";
    private static KeystrokeDetector singleton = null;
    private long overlayTouchTick = 0;
    private ArrayList<KeystrokeListener> keystrokeListeners = new ArrayList<>();

    private KeystrokeDetector(){

    }

    /**
     * Created lazily; synchronized so concurrent first calls create only one instance.
     */
    public static synchronized KeystrokeDetector shared(){
        if (singleton == null)
            singleton = new KeystrokeDetector();
        return singleton;
    }

    public void listenKeystrokes(Activity activity){
        ArrayList<EditText> editTexts = new ArrayList<>();
        // The search starts at the decor view, so fields outside the content view are found too.
        findEditText((ViewGroup) activity.getWindow().getDecorView(), editTexts);
        for (int i = 0; i < editTexts.size(); i++)
            attachListener(editTexts.get(i));
    }

    public void attachListener(EditText editText) {
        // Example: root id 7 and field id 42 give "7_42". Two fields without ids under the same
        // root both give "7_-1", so only the first of them gets a watcher.
        String inputUid = getInputUid(editText);
        // Repeated calls for the same field, such as running listenKeystrokes again on the same
        // activity, add no second watcher.
        for (int i = 0; i < keystrokeListeners.size(); i++)
            if (keystrokeListeners.get(i).inputUid.equals(inputUid))
                return;
        // A field without a resource id has no entry name, so its name is empty.
        KeystrokeListener keystrokeListener = new KeystrokeListener(inputUid, editText.getId() == View.NO_ID ? "" :
                editText.getContext().getResources().getResourceEntryName(editText.getId()), editText.getInputType());
        keystrokeListeners.add(keystrokeListener);
        editText.addTextChangedListener(keystrokeListener);
    }

    public void clearListener(){
        keystrokeListeners.clear();
    }

    /**
     * One entry per registered watcher in attach order, each laid out as getArray builds it.
     */
    public Object[] getKeystrokeAnalytics(boolean keysAsCode){
        ArrayList<Object[]> analytics = new ArrayList<>();
        for (int i = 0; i < keystrokeListeners.size(); i++)
            analytics.add(keystrokeListeners.get(i).getArray(keysAsCode));
        return analytics.toArray();
    }

    public void clearAnalytics(){
        for (int i = 0; i < keystrokeListeners.size(); i++)
            keystrokeListeners.get(i).clear();
    }

    //Utils
    private static String getInputUid(EditText input){
        return input.getRootView().getId() + "_" + input.getId();
    }
    /**
     * Collects leaf EditText views depth-first; groups are recursed into and never tested
     * themselves.
     */
    private static void findEditText(ViewGroup root, ArrayList<EditText> editTexts) {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                findEditText((ViewGroup) child, editTexts);
            } else if (child instanceof EditText) {
                editTexts.add((EditText) child);
            }
        }
    }

    /**
     * Keypad layout for calculateDistance: the first index is the row, the second the column, so
     * "del" sits at row 3, column 0.
     */
    private static class KeyboardPositions {
        //Digital Keyboard
        public static String[][] digital = new String [][] {
                {"1", "2", "3"},
                {"4","5", "6"},
                {"7","8", "9"},
                {"del", "0", "done"}
        };
    }

    public class KeyTimes{
        public String key;
        public long keyDownTime;
        public long keyUpTime;
        public float velocity;
        public float[] keyDownSensors;
        public float[] keyUpSensors;

        public KeyTimes(String key, long keyDownTime, long keyUpTime,
                        float velocity, float[] keyDownSensors, float[] keyUpSensors) {
            this.key = key;
            this.keyDownTime = keyDownTime;
            this.keyUpTime = keyUpTime;
            this.velocity = velocity;
            this.keyDownSensors = keyDownSensors;
            this.keyUpSensors = keyUpSensors;
        }

        /**
         * With keysAsCode, "del" becomes 8 and every other key 0, so the characters themselves are
         * left out.
         */
        public Object[] toArray(boolean keysAsCode){

            if (false == keysAsCode)
                return new Object[] {key, keyDownTime, keyUpTime, velocity, keyDownSensors, keyUpSensors};
            else if (key.equals("del"))
                    return new Object[] {8, keyDownTime, keyUpTime, velocity, keyDownSensors, keyUpSensors};
            else
                return new Object[] {0, keyDownTime, keyUpTime, velocity, keyDownSensors, keyUpSensors};
        }
    }

    /**
     * One per field; its key history and counters live until clear runs or the field is emptied.
     */
    private class KeystrokeListener implements TextWatcher {
        private ArrayList<KeyTimes> keyTimes = new ArrayList<>();
        public String characters = "";
        public int backspaceUses = 0;
        public int capsLockUses = 0;
        public int shiftBeforeLetter = 0;
        public long totalCharacters = 0;
        public long totalWords = 0;
        public String inputUid;
        public String inputName;
        public int inputType;
        public int oldX = 0;
        public int oldY = 0;

        public KeystrokeListener(String inputUid, String inputName, int inputType){
            this.inputUid = inputUid;
            this.inputName = inputName;
            this.inputType = inputType;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // onTextChanged runs before this, so emptying a field records a "del" that clear then
            // wipes at once along with all earlier timings.
            if (s.toString().length() == 0)
                clear();
            else {
                characters = s.toString();
                // Example: "hello, world" splits on runs of non-word characters into 2 words.
                totalWords = characters.split("\\W+").length;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String keyEvent = "";
                // totalCharacters follows the text length, so pasting "abc" into an empty field
                // gives 3.
                if (s.toString().length() < totalCharacters) {
                    // Any shrink counts as one "del" whatever its size: selecting and deleting
                    // five characters adds a single backspace.
                    keyEvent = "del";
                    backspaceUses++;
                    totalCharacters = s.toString().length();
                } else if (s.toString().length() > 0) {
                    // The key is the last character of the whole text, not the inserted one:
                    // typing x after the a in "abc" gives "axbc" and records "c". A same-length
                    // replacement also lands here.
                    keyEvent = s.charAt(s.toString().length() - 1) + "";
                    totalCharacters = s.toString().length();
                } else
                    totalCharacters = 0;
                long keyUpTime = BehaviorManager.getTick();
                float velocity = 0;
                // The first key gets velocity 0; a zero distance gives 1, which every later key
                // gets in fields that are not numeric passwords. Example: keypad distance about
                // 1.414 and keys 300 ticks apart give a velocity of about 212.
                if (keyTimes.size() > 0){ //Velocity = time between the last keyUp and this keyUp, divided by the key distance
                    String previousKey = keyTimes.get(keyTimes.size() -1).key;
                    float distance = calculateDistance(inputType, previousKey, keyEvent);
                    if (distance > 0) { //Avoid dividing by a zero distance
                        long lastKeyUpTime = keyTimes.get(keyTimes.size() -1).keyUpTime;
                        velocity = (keyUpTime - lastKeyUpTime)/distance;
                    }else
                        velocity = 1;
                }
                // Key-down is not measured here but taken from OverlayManager's last tick, so the
                // logged difference is the gap since that tick.
                long keyDownTime = OverlayManager.shared().getLastTick();
                keyTimes.add(new KeyTimes(keyEvent, keyDownTime, keyUpTime, velocity,
                        OverlayManager.shared().getLastSensorData(),
                        MotionDetector.shared().getCurrentData()));

                // Typed characters are masked so input text never reaches the log
                Logger.shared().d(TAG, "New Key: " + ("del".equals(keyEvent) ? keyEvent : "*") + " - KeyDown/Up: " + keyDownTime + "/" + keyUpTime + " ("+(keyUpTime-keyDownTime) + " - Velocity: "+ velocity);
            } catch (Exception e){
                // A failure drops this keystroke only; the watcher stays attached and handles the
                // next change.
                Logger.shared().e(TAG, "Exception while computing keystroke data: "+e.getMessage());
            }
        }

        /**
         * Eleven entries: uid, key rows, text (empty with keysAsCode), backspaces, caps lock uses,
         * a fixed 0, shift count, total characters, total words, field name and input type.
         */
        public Object[] getArray(boolean keysAsCode){
            ArrayList<Object[]> rows = new ArrayList<>();
            for (int i = 0; i < keyTimes.size(); i++){
                rows.add(keyTimes.get(i).toArray(keysAsCode));
            }
            if (keysAsCode)
                return new Object[] {inputUid, rows.toArray(), "", backspaceUses,
                    capsLockUses, 0, shiftBeforeLetter, totalCharacters, totalWords, inputName,
                    inputType};
            else
                return new Object[] {inputUid, rows.toArray(), characters, backspaceUses,
                        capsLockUses, 0, shiftBeforeLetter, totalCharacters, totalWords, inputName,
                        inputType};
        }

        /**
         * oldX and oldY are kept, so after a clear the next distance is measured from the last
         * keypad position looked up before it.
         */
        public void clear(){
            keyTimes.clear();
            characters = "";
            backspaceUses = 0;
            capsLockUses = 0;
            shiftBeforeLetter = 0;
            totalCharacters = 0;
            totalWords = 0;
        }

        public float calculateDistance(int keyboardType, String previousKey, String key){
            switch (keyboardType){
                case 18: // numeric password input
                    // Returns before the position update, so oldX and oldY stay unchanged for a
                    // repeated key.
                    if (previousKey.equals(key))
                        return 0;
                    boolean found = false;
                    int x = 0;
                    int y = 0;
                    // Stops at the first match; a key not on the keypad, such as a letter or an
                    // empty key, leaves x and y at 0, the position of "1".
                    for (int i = 0; i < KeyboardPositions.digital.length; i++){
                        if (!found){
                            for (int j = 0; j < KeyboardPositions.digital[i].length; j++) {
                                if (key.equals(KeyboardPositions.digital[i][j])){
                                    x = i;
                                    y = j;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        else
                            break;
                    }
                    // x holds the row and y the column. Example: from "1" at (0, 0) to "9" at (2,
                    // 2) the distance is the square root of 8, about 2.83.
                    int xd = x - oldX; //Delta distance in x
                    int yd = y - oldY; //Delta distance in y
                    float distance = (float) Math.sqrt((xd * xd) + (yd * yd));
                    // Saved for the next call, which measures from here rather than from
                    // previousKey's position.
                    oldX = x;
                    oldY = y;

                    return distance;
            }
            return 0;

        }
    }

}
