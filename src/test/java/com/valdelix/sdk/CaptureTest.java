/*
 * Drives touches, text edits, accelerometer events and the training overlay through activities
 * opened by the Sdk helpers, then reads back what the SDK recorded, either as the JSON from
 * valdeLix.getCurrentBehavior or as the nested Object arrays from
 * KeystrokeDetector.getKeystrokeAnalytics. Sdk.reset runs before each test: it drops the SDK
 * singletons, starts a new Backend and sets a known ANDROID_ID. Most tests then call Sdk.launch,
 * which runs SplashScreen until the device registers or the SDK goes inactive, and then opens
 * LoginScreenTrain.
 */
package com.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
    }

    /**
     * Sends one single-pointer event to the decor view, so it takes the window's whole dispatch
     * path instead of landing on one child; downTime, eventTime and metaState are 0 for every
     * event made here.
     */
    private static void touch(View decor, int action, float x, float y) {
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchesAreClassifiedAsTapSwipeAndScroll() throws Exception {
        View decor = Sdk.launch().get().getWindow().getDecorView();
        // First gesture: down at (100, 100) and up at (102, 101), a move of 2 px right and 1 px
        // down.
        touch(decor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(decor, MotionEvent.ACTION_UP, 102, 101);
        // Second gesture goes right to (150, 110) and then ends at (30, 120), 70 px left of where
        // it began and 20 px lower, over three events.
        touch(decor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(decor, MotionEvent.ACTION_MOVE, 150, 110);
        touch(decor, MotionEvent.ACTION_UP, 30, 120);
        // Third gesture: 10 px right but 200 px down, in two events.
        touch(decor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(decor, MotionEvent.ACTION_UP, 110, 300);

        StringBuilder kinds = new StringBuilder();
        JsonObject behavior = JsonParser.parseString(valdeLix.getCurrentBehavior()).getAsJsonObject();
        // Each element of interaction.touches holds one gesture from its down to its up, in the
        // order the gestures were made.
        for (JsonElement set : behavior.getAsJsonObject("interaction").getAsJsonArray("touches")) {
            JsonObject touch = set.getAsJsonObject();
            // Writes "type/type_detail count " for each gesture, where count is the length of the
            // x array in the first pattern entry, that is, how many points that gesture kept.
            kinds.append(touch.get("type").getAsInt()).append('/').append(touch.get("type_detail").getAsInt()).append(' ');
            kinds.append(touch.getAsJsonArray("pattern").get(0).getAsJsonObject().getAsJsonArray("x").size()).append(' ');
        }
        // tap/single with its two ends, swipe/left with three points, scroll/down.
        assertEquals("1/1 2 2/3 3 3/6 2 ", kinds.toString());
    }

    @Test
    public void eachTouchIsRecordedOnceAfterResumesAndWithoutAnActivity() throws Exception {
        ActivityController<?> login = Sdk.launch();
        // Two extra pause and resume cycles: if the touch hook were added again on each resume,
        // the swipe below would be stored more than once and the count would exceed 2.
        login.pause().resume().pause().resume();
        View decor = login.get().getWindow().getDecorView();
        touch(decor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(decor, MotionEvent.ACTION_MOVE, 150, 110);
        touch(decor, MotionEvent.ACTION_UP, 30, 120);
        // Clears valdeLix's currentActivity by reflection; the tap that follows must still be
        // recorded, as the second entry.
        Sdk.forgetActivity();
        touch(decor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(decor, MotionEvent.ACTION_UP, 100, 100);

        JsonObject behavior = JsonParser.parseString(valdeLix.getCurrentBehavior()).getAsJsonObject();
        JsonArray touches = behavior.getAsJsonObject("interaction").getAsJsonArray("touches");
        // The swipe, plus the tap made with no current activity.
        assertEquals(2, touches.size());
        // A swipe's down, move and up: one point each.
        assertEquals(3, touches.get(0).getAsJsonObject().getAsJsonArray("pattern").get(0).getAsJsonObject().getAsJsonArray("x").size());
    }

    @Test
    public void fieldsWithoutIdAreWatchedAndDeletingAfterAPasteIsABackspace() throws Exception {
        // Launch first, so the SDK is active before the plain Activity below is created and
        // resumed.
        Sdk.launch();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        LinearLayout layout = new LinearLayout(controller.get());
        EditText named = new EditText(controller.get());
        named.setId(R.id.inputField);
        // This EditText has no id, and it is added before the named one.
        layout.addView(new EditText(controller.get()));
        layout.addView(named);
        controller.get().setContentView(layout);
        controller.start().resume();

        // A single append of three characters, then delete(2, 3) removes only the "c".
        named.getText().append("abc");
        named.getText().delete(2, 3);
        // One entry per watched field, so a length of 2 shows that the field without an id is
        // watched as well.
        Object[] inputs = KeystrokeDetector.shared().getKeystrokeAnalytics(false);
        assertEquals(2, inputs.length);
        // Entry 1 is the named field: index 9 holds the resource name of its id, and index 1 holds
        // its key records, the second of which is the deletion, keyed "del".
        Object[] input = (Object[]) inputs[1];
        Object[] keys = (Object[]) input[1];
        assertEquals("inputField", input[9]);
        assertEquals("del", ((Object[]) keys[1])[0]);
        assertEquals(1, input[3]);
    }

    @Test
    public void motionWithinTheInteractionReachesTheBehavior() throws Exception {
        // The accelerometer is added to the shadow SensorManager before launch, so it already
        // exists when the SDK looks for sensors.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        View decor = Sdk.launch().get().getWindow().getDecorView();

        // The {9, 9, 9} reading comes before the touch and {7, 7, 7} comes after its end. The 20
        // ms sleeps keep each event's time apart from the touch times, and neither of these two
        // readings shows up in the arrays checked below.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9, 9, 9}).build());
        Thread.sleep(20);
        touch(decor, MotionEvent.ACTION_DOWN, 100, 100);
        Thread.sleep(20);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {3, 4, 5}).build());
        Thread.sleep(20);
        touch(decor, MotionEvent.ACTION_UP, 100, 100);
        Thread.sleep(20);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {7, 7, 7}).build());

        JsonObject behavior = JsonParser.parseString(valdeLix.getCurrentBehavior()).getAsJsonObject();
        // Only "A", because the accelerometer is the only sensor added.
        assertEquals("A", behavior.getAsJsonObject("context").get("sensors").getAsString());
        // The matrix asserted below is worked from x = 1, 3: sum 4, mean 2, min 1, max 3, and
        // variance 2, the squared deviations 1 + 1 divided by n - 1 = 1. The y values 2, 4 and the
        // z values 3, 5 follow the same way.
        JsonObject motion = behavior.getAsJsonObject("motion");
        // Only the two readings between down and up are kept: entry 1 holds their x values 1 and
        // 3, and entry 3 holds their z values 3 and 5.
        assertEquals("[1.0,3.0]", motion.getAsJsonArray("A").get(1).toString());
        assertEquals("[3.0,5.0]", motion.getAsJsonArray("A").get(3).toString());
        // Sum, average, min, max and variance of each axis that has samples.
        assertEquals("[4.0,2.0,1.0,3.0,2.0,6.0,3.0,2.0,4.0,2.0,8.0,4.0,3.0,5.0,2.0]", motion.getAsJsonArray("matrix").toString());
        // The Y entry's first array stays empty, because only the accelerometer sent events.
        assertEquals("[]", motion.getAsJsonArray("Y").get(0).toString());
    }

    @Test
    public void overlayTimesKeyDownsWhileTheActivityIsShown() throws Exception {
        // openTraining clicks trainButton on the login screen, pauses that screen and sets up the
        // InputInterface it started; the overlay must be showing once that screen is up.
        ActivityController<InputInterface> training = Sdk.openTraining(Sdk.launch());
        Activity screen = training.get();
        assertTrue(OverlayManager.isActive);
        View overlay = OverlayManager.shared().overlay;
        assertTrue(overlay.isAttachedToWindow());

        EditText field = screen.findViewById(R.id.inputField);
        // Sdk.type dispatches ACTION_OUTSIDE to the overlay before appending each character, and
        // that event is the key-down the overlay times.
        Sdk.type(field, "ab");
        Object[] input = (Object[]) KeystrokeDetector.shared().getKeystrokeAnalytics(false)[0];
        Object[] keys = (Object[]) input[1];
        assertEquals("inputField", input[9]);
        assertEquals(2, keys.length);
        assertEquals("b", ((Object[]) keys[1])[0]);
        // The second key's time equals the overlay's last tick, taken at its key-down, rather than
        // a time taken from the text change.
        assertEquals(OverlayManager.shared().getLastTick(), ((Object[]) keys[1])[1]);
        // Only the length of the array at index 4 is checked.
        assertEquals(18, ((float[]) ((Object[]) keys[1])[4]).length);

        training.pause();
        // Runs the main looper's pending work, so whatever the pause posted has run before the
        // overlay is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(OverlayManager.isActive);
        assertFalse(overlay.isAttachedToWindow());
    }
}
