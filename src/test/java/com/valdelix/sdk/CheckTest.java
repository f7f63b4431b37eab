/*
 * Tests valdeLix.check and valdeLix.test end to end against the Backend returned by Sdk.reset. The
 * handlers push whatever they receive into results, and the check helper clears that list, calls
 * check and polls with Sdk.waitFor until the first result arrives. Errors arrive as valdeLix.ERROR
 * values and a verdict arrives as one string, so each test compares results directly.
 */
package com.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.valdelix.sdk.model.Behavior;
import com.valdelix.stub.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    private Backend backend;
    private final List<Object> results = new ArrayList<>();

    private final valdeLix.MessageHandler handler = new valdeLix.MessageHandler() {
        @Override
        public void onSuccess(String message, boolean isFraud, int risk, String transactionId) {
            // The parts are joined with spaces so that the first test can split the verdict into
            // fraud flag, risk and transaction id.
            results.add(isFraud + " " + risk + " " + transactionId);
        }

        @Override
        public void onFailure(valdeLix.ERROR error) {
            results.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = Sdk.reset();
    }

    private Object check(Behavior behavior, String userId) throws InterruptedException {
        // The list is cleared first, so waitFor waits for this call's result and get(0) is that
        // result rather than an earlier one.
        results.clear();
        valdeLix.check(handler, behavior, userId);
        Sdk.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void checkReportsTheBackendsVerdict() throws Exception {
        Sdk.launch();
        Behavior sample = BehaviorManager.shared().getCurrentBehavior("alice", true, true);
        sample.userId = "alice";
        // The backend scores a check as the percentage of the user's stored samples labelled -1.
        // The expected risk of 100 for alice's single sample means this sample is stored with that
        // label, and since 100 is at least 50, fraud is true.
        sample.markSample(true, -1);
        ApiManager.shared().trainPost(new Object[] {sample});
        // The test polls until the backend holds the sample, and only then runs the check.
        Sdk.waitFor(() -> backend.samples().size() == 1);

        String[] verdict = check(null, "alice").toString().split(" ");
        assertEquals("true", verdict[0]);
        assertEquals("100", verdict[1]);
        // 36 is the length of a UUID string, as the backend makes it with
        // UUID.randomUUID().toString().
        assertEquals(36, verdict[2].length());
        assertTrue(backend.requests.contains("POST /check"));
    }

    @Test
    public void checkAndTestReportTheirErrors() throws Exception {
        // Before Sdk.launch the SDK is not active.
        assertEquals(valdeLix.ERROR.SDK_NOT_ACTIVE, check(null, "alice"));
        Sdk.launch();
        assertEquals(valdeLix.ERROR.MISSING_USER, check(null, ""));

        results.clear();
        valdeLix.test(new valdeLix.TestHandler() {
            @Override
            public void onSuccess(String output) {
                results.add(output);
            }

            @Override
            public void onFailure(valdeLix.ERROR error) {
                results.add(error);
            }
        }, "gui", "");
        assertEquals(valdeLix.ERROR.MISSING_DATA, results.get(0));

        // With the server stopped but a network still reported, the request fails and gives
        // UNKNOWN_ERROR; once no network is active, the call fails as NO_CONNECTION instead.
        backend.stop();
        assertEquals(valdeLix.ERROR.UNKNOWN_ERROR, check(null, "alice"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(valdeLix.ERROR.NO_CONNECTION, check(null, "alice"));
        // No check succeeded in this test, so POST /check never arrived at the backend.
        assertFalse(backend.requests.contains("POST /check"));
    }
}
