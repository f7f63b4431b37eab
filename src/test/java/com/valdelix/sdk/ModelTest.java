/*
 * Covers the model copy and the sentence pool. ServerObject.copy must give a different Device
 * object with the same JSON, and RandomSentenceGenerator must never serve a sentence whose row
 * carries this device's fingerprint. Sentences must also be available before any device has
 * loaded. The sentence test reads the generator's private static arrays, which run in parallel:
 * one row index ties a sentence to its fingerprint and its user id.
 */
package com.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.provider.Settings;

import com.valdelix.sdk.model.App;
import com.valdelix.sdk.model.Device;
import com.valdelix.sdk.model.ServerObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void copyIsAnEqualSeparateObject() throws Exception {
        Device device = new Device(RuntimeEnvironment.getApplication(), new App("key", "app-uid"));
        Device copy = (Device) ServerObject.copy(device);
        assertNotSame(device, copy);
        assertEquals(device.toJsonString(), copy.toJsonString());
    }

    @Test
    public void sentencesOfThisDevicesFingerprintAreNeverServed() throws Exception {
        Sdk.reset();
        // This fingerprint stands on two rows, whatever its case.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "86CEA00474D16AEB");
        Sdk.launch();
        List<?> sentences = Arrays.asList((Object[]) field("sentences"));
        List<?> fingerprints = Arrays.asList((Object[]) field("fingerprints"));
        List<?> userIds = Arrays.asList((Object[]) field("userIds"));

        RandomSentenceGenerator generator = RandomSentenceGenerator.shared();
        for (int i = 0; i < RandomSentenceGenerator.getSentencesSize(); i++) {
            // indexOf returns the first row holding an equal sentence, and that row's fingerprint
            // and user id are then checked.
            int row = sentences.indexOf(generator.getSentence(i));
            assertFalse(fingerprints.get(row).equals("86cea00474d16aeb"));
            // The user id served at position i must sit on the same row as the sentence served
            // there.
            assertEquals(row, userIds.indexOf(generator.getUserId(i)));
        }
    }

    @Test
    public void sentencesAreServedBeforeTheDeviceLoads() throws Exception {
        Sdk.reset();
        // Reset runs without launch, so no device has loaded; getSentence(0) must still give a
        // sentence.
        assertEquals("", valdeLix.getDeviceFingerprint());
        assertNotNull(RandomSentenceGenerator.shared().getSentence(0));
    }

    /**
     * Reads a static field, hence get(null), after setAccessible, because the arrays are private.
     */
    private static Object field(String name) throws Exception {
        Field field = RandomSentenceGenerator.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
