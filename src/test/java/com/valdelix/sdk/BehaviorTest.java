/*
 * Tests the SDK's behaviour capture under Robolectric, each test starting from Sdk.reset and its
 * stub Backend. They check the JSON that getCurrentBehavior and addUser return, how collectStop
 * and collectStart switch motion capture and the session, and how a stored registration is
 * forgotten on reset or patched when a forced update flag is stored. The last test checks that the
 * SDK stays active until both the login and the splash activities have stopped.
 */
package com.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdelix.app.LoginScreenTrain;
import com.valdelix.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BehaviorTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Sdk.reset();
    }

    @Test
    public void currentBehaviorCarriesTheUserAndTheCapturedTouch() throws Exception {
        // Before launch there is no behaviour to return, so the call gives null.
        assertNull(valdeLix.getCurrentBehavior("alice"));
        Activity login = Sdk.launch().get();
        // The tap on samplesLabel must be recorded as a touch whose view field names it.
        Sdk.tap(login, login.findViewById(com.valdelix.app.R.id.samplesLabel));

        JsonObject behavior = JsonParser.parseString(valdeLix.getCurrentBehavior("alice")).getAsJsonObject();
        assertEquals("alice", behavior.get("user_id").getAsString());
        assertEquals(valdeLix.getDeviceUid(), behavior.get("device_uid").getAsString());
        JsonObject touch = behavior.getAsJsonObject("interaction").getAsJsonArray("touches").get(0).getAsJsonObject();
        assertEquals("samplesLabel", touch.get("view").getAsString());

        // The buffers were cleared by the read, and the next chunk follows.
        JsonObject next = JsonParser.parseString(valdeLix.getCurrentBehavior()).getAsJsonObject();
        assertFalse(next.getAsJsonObject("interaction").has("touches"));
        assertEquals(behavior.get("chunk").getAsInt() + 1, next.get("chunk").getAsInt());

        // addUser sets user_id to the given name, drops it for null, and returns null for an empty
        // string.
        assertEquals("bob", JsonParser.parseString(valdeLix.addUser(next.toString(), "bob")).getAsJsonObject().get("user_id").getAsString());
        assertFalse(JsonParser.parseString(valdeLix.addUser(next.toString(), null)).getAsJsonObject().has("user_id"));
        assertNull(valdeLix.addUser("", "bob"));
    }

    @Test
    public void collectStopAndStartSwitchMotionCaptureAndSession() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A fake accelerometer is added so that start has a sensor to register; with none,
        // hasListener would stay false.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sdk.launch();
        String session = BehaviorManager.shared().getSessionID();
        assertTrue(shadowOf(sensors).hasListener(MotionDetector.shared()));

        // collectStop unregisters the motion detector, and collectStart registers it again under a
        // new session id.
        assertTrue(valdeLix.collectStop());
        assertFalse(shadowOf(sensors).hasListener(MotionDetector.shared()));
        assertTrue(valdeLix.collectStart());
        assertTrue(shadowOf(sensors).hasListener(MotionDetector.shared()));
        assertNotEquals(session, BehaviorManager.shared().getSessionID());
    }

    @Test
    public void resetForgetsTheRegistration() throws Exception {
        Sdk.launch();
        String uid = valdeLix.getDeviceUid();
        // A reset followed by Sdk.clear and a fresh launch gives a new uid and repeats both
        // registration requests.
        valdeLix.reset();
        Sdk.clear();
        Sdk.launch();
        assertNotEquals(uid, valdeLix.getDeviceUid());
        assertEquals("[GET /app, PUT /device, GET /app, PUT /device]", backend.requests.toString());
    }

    @Test
    public void storedForcedUpdatePatchesTheDevice() throws Exception {
        Sdk.launch();
        String uid = valdeLix.getDeviceUid();
        // With the flag stored, the relaunch keeps the uid, sends PATCH /device rather than PUT,
        // and clears the flag.
        SecureStoreManager.shared().setBool("device_forced_update", true);
        Sdk.clear();
        Sdk.launch();
        assertEquals(uid, valdeLix.getDeviceUid());
        assertEquals("[GET /app, PUT /device, PATCH /device]", backend.requests.toString());
        assertFalse(SecureStoreManager.shared().getBool("device_forced_update"));
    }

    @Test
    public void stopsAfterTheLastActivityLeaves() throws Exception {
        ActivityController<LoginScreenTrain> login = Sdk.launch();
        // WAIT_BEFORE_STOP is set to 1 so that the stop comes soon after the last activity leaves.
        ConfigManager.WAIT_BEFORE_STOP = 1;
        login.pause().stop();
        Thread.sleep(100);
        // The splash activity is still started, so the SDK stays active after the login screen
        // stops.
        assertTrue(valdeLix.shared().isActive());
        Sdk.splash.pause().stop();
        Sdk.waitFor(() -> !valdeLix.shared().isActive());
    }
}
