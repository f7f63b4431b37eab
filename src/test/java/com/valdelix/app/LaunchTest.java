/*
 * Tests the app's first launch under Robolectric against the stub Backend that Sdk.reset returns,
 * whose requests list records each call as a method and a path. One test checks that the app and
 * device are registered once and kept across a new start of the process; the other that an
 * unreachable backend leaves the SDK inactive and the train button only shows a toast.
 */
package com.valdelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valdelix.sdk.Sdk;
import com.valdelix.sdk.valdeLix;
import com.valdelix.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Sdk.reset();
    }

    @Test
    public void launchRegistersAppAndDeviceOnceAndOpensTraining() throws Exception {
        LoginScreenTrain login = Sdk.launch().get();
        String uid = valdeLix.getDeviceUid();
        assertTrue(valdeLix.shared().isActive());
        // There are exactly two requests, the app fetched and then the device put.
        assertEquals("[GET /app, PUT /device]", backend.requests.toString());
        assertEquals("100 training session remain", ((TextView) login.findViewById(R.id.samplesLabel)).getText().toString());
        assertEquals("Train Data", ((TextView) login.findViewById(R.id.trainButton)).getText().toString());

        // A second start of the process reads both back from storage without asking.
        Sdk.clear();
        Sdk.launch();
        assertEquals(uid, valdeLix.getDeviceUid());
        // Still two requests after the second launch, so nothing was sent again.
        assertEquals(2, backend.requests.size());
    }

    @Test
    public void unreachableBackendLeavesSdkInactive() throws Exception {
        backend.stop();
        LoginScreenTrain login = Sdk.launch().get();
        // Launch can return before the SDK settles, so the test waits until it reports inactive.
        Sdk.waitFor(() -> !valdeLix.shared().isActive());
        login.findViewById(R.id.trainButton).performClick();
        assertFalse(valdeLix.shared().isActive());
        // The click must neither start the SDK nor open training, only show this toast.
        assertEquals("SDK not ready, wait a couple of seconds", ShadowToast.getTextOfLatestToast());
    }
}
