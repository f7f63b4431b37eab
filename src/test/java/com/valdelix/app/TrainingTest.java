/*
 * Tests a training session opened from LoginScreenTrain under Robolectric: the sentence and user
 * come from the first entry of RandomSentenceGenerator, Sdk.enter submits a string to the training
 * screen, and the stub Backend collects the samples sent. The tests cover a full session of three
 * matching entries, a send that fails while the backend is stopped, a training screen that cannot
 * open, and the completion state once every sentence is used. The count of finished sessions is
 * kept in PinLockPrefs under negatives_collected.
 */
package com.valdelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdelix.sdk.RandomSentenceGenerator;
import com.valdelix.sdk.Sdk;
import com.valdelix.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Sdk.reset();
    }

    @Test
    public void trainingSessionSendsThreeSamplesAndCountsIt() throws Exception {
        ActivityController<LoginScreenTrain> controller = Sdk.launch();
        LoginScreenTrain login = controller.get();
        Activity training = Sdk.openTraining(controller).get();
        Intent intent = training.getIntent();
        String sentence = RandomSentenceGenerator.shared().getSentence(0);
        // The intent that opens training carries the sentence and the user id as extras.
        assertEquals(sentence, intent.getStringExtra("current_sentence"));
        assertEquals(RandomSentenceGenerator.shared().getUserId(0), intent.getStringExtra("current_user"));
        assertEquals(sentence, text(training, com.valdelix.sdk.R.id.messageView));
        // The version label of the SDK screen must match this exact string.
        assertEquals("1.7.3-RELEASE-GUI", text(training, com.valdelix.sdk.R.id.versionText));

        // A correct first entry moves the title to step 2; the arguments 2 and "s" fill the
        // placeholders of the step string.
        Sdk.enter(training, sentence);
        assertEquals(training.getString(com.valdelix.sdk.R.string.neoui_NEW_ENROLLMENT_STEP, 2, "s"), text(training, com.valdelix.sdk.R.id.titleView));
        // A wrong entry shows the mismatch title and is not counted, so the next two correct
        // entries still end the session with three samples.
        Sdk.enter(training, "not the sentence");
        assertEquals(training.getString(com.valdelix.sdk.R.string.neoui_PASSWORD_MISMATCH), text(training, com.valdelix.sdk.R.id.titleView));
        Sdk.enter(training, sentence);
        Sdk.enter(training, sentence);
        Sdk.waitFor(training::isFinishing);

        // Three samples reach the backend, each with the user id, expected_result -1, the sentence
        // as context text and at least two touches.
        assertEquals(3, backend.samples().size());
        for (JsonObject sample : backend.samples()) {
            assertEquals(RandomSentenceGenerator.shared().getUserId(0), sample.get("user_id").getAsString());
            assertEquals(-1, sample.get("expected_result").getAsInt());
            assertEquals(sentence, sample.getAsJsonObject("context").get("text").getAsString());
            JsonObject interaction = sample.getAsJsonObject("interaction");
            assertTrue(interaction.getAsJsonArray("touches").size() >= 2);
            // One input field with a timing row for each typed key.
            assertEquals(sentence.length(), interaction.getAsJsonArray("inputs").get(0).getAsJsonArray().get(1).getAsJsonArray().size());
        }
        // The finished session raises negatives_collected from 0 to 1, and the label counts down
        // from 100 to 99.
        assertEquals(1, login.getSharedPreferences("PinLockPrefs", 0).getInt("negatives_collected", 0));
        assertEquals("99 training session remain", text(login, R.id.samplesLabel));
    }

    @Test
    public void failedSendShowsTheErrorAndStartsOver() throws Exception {
        ActivityController<LoginScreenTrain> controller = Sdk.launch();
        Activity training = Sdk.openTraining(controller).get();
        String sentence = text(training, com.valdelix.sdk.R.id.messageView);
        Sdk.enter(training, sentence);
        Sdk.enter(training, sentence);
        // The backend is stopped before the third entry, so that send fails.
        backend.stop();
        Sdk.enter(training, sentence);
        String error = training.getString(com.valdelix.sdk.R.string.neosdk_error_UNKNOWN_ERROR);
        Sdk.waitFor(() -> error.equals(text(training, com.valdelix.sdk.R.id.titleView)));

        // The next correct entry lands on step 2 again and nothing was counted, so the session
        // started over after the error.
        Sdk.enter(training, sentence);
        assertEquals(training.getString(com.valdelix.sdk.R.string.neoui_NEW_ENROLLMENT_STEP, 2, "s"), text(training, com.valdelix.sdk.R.id.titleView));
        assertEquals(0, controller.get().getSharedPreferences("PinLockPrefs", 0).getInt("negatives_collected", 0));

        // The close button still finishes the training screen after the failure.
        training.findViewById(com.valdelix.sdk.R.id.closeButton).performClick();
        assertTrue(training.isFinishing());
    }

    @Test
    public void trainingThatCannotOpenFailsAndCanBeTriedAgain() throws Exception {
        ActivityController<LoginScreenTrain> controller = Sdk.launch();
        // With the activity forgotten by Sdk, the click yields the UNKNOWN_ERROR toast instead of
        // training.
        Sdk.forgetActivity();
        controller.get().findViewById(R.id.trainButton).performClick();
        assertEquals("Error: UNKNOWN_ERROR", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the login screen is enough for the next click to start an activity.
        controller.pause().resume();
        controller.get().findViewById(R.id.trainButton).performClick();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void lastSessionShowsCompletionCode() throws Exception {
        // Setting negatives_collected to the number of sentences marks every session done, so the
        // train button hides and the label shows the device uid as the completion code.
        RuntimeEnvironment.getApplication().getSharedPreferences("PinLockPrefs", 0).edit()
                .putInt("negatives_collected", RandomSentenceGenerator.getSentencesSize()).apply();
        LoginScreenTrain login = Sdk.launch().get();
        assertEquals(android.view.View.INVISIBLE, login.findViewById(R.id.trainButton).getVisibility());
        assertEquals("Completion code: " + com.valdelix.sdk.valdeLix.getDeviceUid(), text(login, R.id.samplesLabel));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
