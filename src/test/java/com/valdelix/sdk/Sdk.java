package com.valdelix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valdelix.app.LoginScreenTrain;
import com.valdelix.app.SplashScreen;
import com.valdelix.stub.Backend;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: the SDK's singletons outlive a Robolectric test, so each test starts from fresh
 * ones, with its own stand-in backend and a known ANDROID_ID.
 */
public final class Sdk {
    public static final String ANDROID_ID = "5e1f0c2a9b7d3e48";
    private static Backend backend;
    public static ActivityController<SplashScreen> splash;

    public static Backend reset() throws Exception {
        clear();
        if (backend != null) backend.stop();
        backend = new Backend();
        System.setProperty("valdelix.api.url", backend.url());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        return backend;
    }

    /** Drops the SDK's state as a new process would; stored preferences stay. */
    public static void clear() throws Exception {
        Object core = field(valdeLix.class, "singleton").get(null);
        if (core != null) {
            Timer stopper = (Timer) field(valdeLix.class, "stopper").get(core);
            if (stopper != null) stopper.cancel();
        }
        for (Class<?> type : new Class<?>[] {valdeLix.class, AppManager.class, DeviceManager.class, ConfigManager.class,
                SecureStoreManager.class, BehaviorManager.class, KeystrokeDetector.class, MotionDetector.class,
                OverlayManager.class, RandomSentenceGenerator.class}) {
            field(type, "singleton").set(null, null);
        }
        field(ApiManager.class, "mInstance").set(null, null);
        field(neoUI.class, "interfaceIsShowing").set(null, false);
        field(neoUI.class, "UICallback").set(null, null);
        OverlayManager.isActive = false;
        valdeLix.currentInteractionDetector = null;
        ConfigManager.WAIT_BEFORE_STOP = 5 * 60 * 1000;
    }

    /** Leaves the SDK with no current activity, as before the first activity is created. */
    public static void forgetActivity() throws Exception {
        field(valdeLix.class, "currentActivity").set(valdeLix.shared(), null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Launches SplashScreen, waits for the start sequence to register the device or fail, and
     * opens the LoginScreenTrain it started.
     */
    public static ActivityController<LoginScreenTrain> launch() throws Exception {
        splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        waitFor(() -> !valdeLix.getDeviceUid().isEmpty() || !valdeLix.shared().isActive());
        return Robolectric.buildActivity(LoginScreenTrain.class, next).setup();
    }

    /** Opens the training screen from LoginScreenTrain's button; LoginScreenTrain pauses. */
    public static ActivityController<InputInterface> openTraining(ActivityController<LoginScreenTrain> login) {
        login.get().findViewById(com.valdelix.app.R.id.trainButton).performClick();
        login.pause();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(InputInterface.class, intent).setup();
    }

    /** Taps the field, types the text and taps the button, as a user does. */
    public static void enter(Activity training, String text) {
        EditText field = training.findViewById(R.id.inputField);
        tap(training, field);
        type(field, text);
        tap(training, training.findViewById(R.id.actionButton));
    }

    /** A whole training session: the shown sentence entered three times, then sent. */
    public static void train(ActivityController<LoginScreenTrain> login) throws Exception {
        Activity training = openTraining(login).get();
        String sentence = ((android.widget.TextView) training.findViewById(R.id.messageView)).getText().toString();
        for (int i = 0; i < 3; i++) enter(training, sentence);
        waitFor(training::isFinishing);
    }

    /** A tap through the window, as the device delivers it. */
    public static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text one key at a time, each key-down heard by the overlay first. */
    public static void type(EditText field, String text) {
        for (char key : text.toCharArray()) {
            View overlay = OverlayManager.shared().overlay;
            if (overlay != null) overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            field.append(String.valueOf(key));
        }
    }
}
