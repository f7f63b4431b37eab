/*
 * Collects one training sample per tap until the count stored under "negatives_collected" reaches
 * the number of sentences from RandomSentenceGenerator, then hides the button and shows a
 * completion message with the device UID as the code. updateLayout picks between these two states
 * on each resume and after each successful training. train checks that the SDK is active, hands
 * neoUI.train the sentence and user id at the current count, and adds one to the stored count on
 * success. The field negatives, refreshed by isDataCollected inside updateLayout, is that index,
 * so updateLayout must run before train.
 */
package com.valdelix.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelix.sdk.RandomSentenceGenerator;
import com.valdelix.sdk.valdeLix;
import com.valdelix.sdk.neoUI;

public class LoginScreenTrain extends Activity {

	private static String TAG = "LoginScreenTrain";

	static SharedPreferences prefs;

	private boolean isFirstStart = true;

	// Amount of samples to collect
	private static int NEGATIVE_SAMPLES = RandomSentenceGenerator.getSentencesSize();
	private static String STORAGE_LABEL_NEGATIVES = "negatives_collected";

	TextView messageTextView;
	private Button trainButton;
	private TextView samplesLabelView;

	private Boolean positiveData = null;

	/**
	 * Cached copy of the stored count, written only by isDataCollected; train uses it to pick the
	 * sentence and user id.
	 */
	private int negatives = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("PinLockPrefs", MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
		}

		setContentView(R.layout.activity_login_train);

		messageTextView = findViewById(R.id.messageTextView);
		messageTextView.setText("");

		trainButton = findViewById(R.id.trainButton);

		samplesLabelView = findViewById(R.id.samplesLabel);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFirstStart) {
			isFirstStart = false;

		}

		updateLayout();
	}

	public void updateLayout() {
		if (isDataCollected()) {

			trainButton.setVisibility(View.INVISIBLE);
			// INVISIBLE still reserves layout space, so the height is also set to 0 to collapse
			// the button.
			trainButton.setHeight(0);

			String completionMessage = "Thank you for the effort. Please write down the code and delete this application now, further attempt to collect the data will invalidate the task completion";

			showFeedback(completionMessage);

			samplesLabelView.setText("Completion code: " + valdeLix.getDeviceUid());

			positiveData = null;
			return;
		}

		trainButton.setVisibility(View.VISIBLE);

		showFeedback("");
		samplesLabelView.setText("");

		// With 10 sentences and 3 stored, the label reads "7 training session remain".
		int collected = prefs.getInt(STORAGE_LABEL_NEGATIVES, 0);

		trainButton.setBackgroundColor(getResources().getColor(R.color.positive));
		trainButton.setText("Collect data");

		if (NEGATIVE_SAMPLES > 0) {
			samplesLabelView.setText((NEGATIVE_SAMPLES - collected) + " training session remain");
		}

		positiveData = true;

		trainButton.setBackgroundColor(getResources().getColor(R.color.neutral));
		trainButton.setText("Train Data");

		// Each call replaces the previous listener, so repeated updateLayout calls never stack
		// click handlers.
		trainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				train();
			}
		});
	}

	public void showFeedback(String message) {
		messageTextView.setText(message);
	}

	boolean isDataCollected() {
		// Side effect: refreshes negatives, which the next train call reads as its index.
		negatives = prefs.getInt(STORAGE_LABEL_NEGATIVES, 0);
		Log.d(TAG, "Negatives: " + negatives);

		// With zero sentences this is true at once, so the completion screen appears without any
		// collection.
		return (negatives >= NEGATIVE_SAMPLES);
	}

	public void train() {

		// Nothing is counted or sent while the SDK is inactive; the user is asked to retry.
		if (!valdeLix.shared().isActive()) {
			Toast toast = Toast.makeText(getApplicationContext(), "SDK not ready, wait a couple of seconds", Toast.LENGTH_LONG);
			toast.show();

			return;
		}

		neoUI.train(new valdeLix.MessageHandler() {
			@Override
			public void onSuccess(String message, boolean isFraud, int risk, String transactionId) {

				Toast toast = Toast.makeText(getApplicationContext(), "Training completed", Toast.LENGTH_LONG);
				toast.show();

				// One successful training adds one to the count, moving the next sentence index
				// forward; updateLayout then switches to the completion state once the count
				// reaches NEGATIVE_SAMPLES.
				prefs.edit().putInt(STORAGE_LABEL_NEGATIVES, prefs.getInt(STORAGE_LABEL_NEGATIVES, 0) + 1).apply();
				prefs.edit().putLong("last_data_collected", System.currentTimeMillis()).apply();

				updateLayout();
			}

			@Override
			public void onFailure(valdeLix.ERROR err) {
				// The count is unchanged on failure, so the next tap offers the same sentence
				// again.
				Toast toast = Toast.makeText(getApplicationContext(), "Error: " + err.toString(), Toast.LENGTH_LONG);
				toast.show();
			}
		}, RandomSentenceGenerator.shared().getSentence(negatives), RandomSentenceGenerator.shared().getUserId(negatives));
	}
}
