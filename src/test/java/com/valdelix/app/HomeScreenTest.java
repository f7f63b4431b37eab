/*
 * Tests the HomeScreen activity under Robolectric, each test starting from Sdk.reset. They fake a
 * stored result by writing to PinLockPrefs, click the refresh and info buttons, pick the logout
 * menu item, and compare the text views and the status colour with fixed strings and values.
 * Helpers at the end read a view's text, the status bar's colour and the session id in the current
 * behaviour JSON.
 */
package com.valdelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.valdelix.sdk.Sdk;
import com.valdelix.sdk.valdeLix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
    }

    @Test
    public void showsDeviceStoredStatusAndPlaceholders() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals(Build.MANUFACTURER + " - " + Build.MODEL, text(home, R.id.modelTextView));
        // With nothing stored, the status reads as not fraud with score 0 on a green background,
        // and the figures show placeholders.
        assertEquals("NOT FRAUD - Score: 0%", text(home, R.id.statusBar));
        assertEquals(Color.argb(255, 17, 124, 0), background(home));
        assertEquals("--%", text(home, R.id.textFAR));
        assertEquals("", text(home, R.id.testNumberView));

        // Stores a fraud result with score 87 and id t-1, then builds a new screen so that it
        // reads them at start; the bar turns red.
        home.getSharedPreferences("PinLockPrefs", 0).edit().putInt("lastScore", 87).putBoolean("lastWasFraud", true)
                .putString("lastTransactionId", "t-1").apply();
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals("FRAUD - Score: 87%", text(home, R.id.statusBar));
        assertEquals(Color.argb(255, 124, 0, 0), background(home));

        // The info button's dialog lists the stored id, fraud flag and score on three lines.
        home.findViewById(R.id.statusMessageInfoButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Last ID t-1\nFraud: true\nScore: 87", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void logoutClosesTheScreen() throws Exception {
        // The screen is built after Sdk.launch and must show the same device uid the SDK reports.
        Sdk.launch();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals(valdeLix.getDeviceUid(), text(home, R.id.deviceUidTextView));
        // The session id is taken before logout, to compare with the one after.
        String session = session();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertTrue(home.isFinishing());
        // Logging out starts a fresh behaviour session.
        assertNotEquals(session, session());
    }

    @Test
    public void refreshShowsTheBackendsFiguresAndKeepsThem() throws Exception {
        // Sdk.train runs on the launched activity before the home screen opens; the hidden loader
        // marks the refresh as done.
        Sdk.train(Sdk.launch());
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        controller.get().findViewById(R.id.refreshButton).performClick();
        Sdk.waitFor(() -> controller.get().findViewById(R.id.loader_layout).getVisibility() == View.INVISIBLE);

        // Recreating the activity checks that the figures are kept by a new instance, not just
        // shown once: 0.0% for each rate, 3 negatives and no positives.
        HomeScreen home = controller.recreate().get();
        assertEquals("0.0%", text(home, R.id.textFAR));
        assertEquals("0.0%", text(home, R.id.textFRR));
        assertEquals("0.0%", text(home, R.id.textF1S));
        assertEquals("0 / 3", text(home, R.id.testNumberFARView));
        assertEquals("0 / 0", text(home, R.id.testNumberFRRView));
        assertEquals("Total tested: 0 positives - 3 negatives", text(home, R.id.testNumberView));
    }

    @Test
    public void refreshWhileSdkInactiveHidesLoaderAndKeepsFigures() {
        // There is no launch here, so the SDK is inactive; the refresh must still hide the loader,
        // leave the button clickable, keep the placeholder and store no lastPerformanceResult.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.refreshButton).performClick();
        // Idling runs whatever the click posted to the main thread before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loader_layout).getVisibility());
        assertTrue(home.findViewById(R.id.refreshButton).isClickable());
        assertEquals("--%", text(home, R.id.textFAR));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("PinLockPrefs", 0).contains("lastPerformanceResult"));
    }

    private static String text(HomeScreen home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String session() {
        // Reads session_id from the JSON that getCurrentBehavior returns.
        return JsonParser.parseString(valdeLix.getCurrentBehavior()).getAsJsonObject().get("session_id").getAsString();
    }

    private static int background(HomeScreen home) {
        // The status background must be a ColorDrawable, or the cast fails the test.
        return ((ColorDrawable) home.findViewById(R.id.statusBarBackground).getBackground()).getColor();
    }
}
