/*
 * Initializes the valdeLix SDK with a fixed options map in onCreate, then on resume opens
 * LoginScreenTrain and finishes itself, so going back never returns to the splash.
 */
package com.valdelix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.valdelix.sdk.valdeLix;

import java.util.HashMap;

public class SplashScreen extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		HashMap<String, Object> opts = new HashMap<>();
		opts.put(valdeLix.SERVICE_TIMEOUT, 100);
		opts.put(valdeLix.CACHE_ENABLED, false);
		opts.put(valdeLix.AUTO_START, true);
		opts.put(valdeLix.DISCARD_BEHAVIOR_WITHOUT_INTERACTIONS, true);
		opts.put(valdeLix.SEND_ONLY_WITH_WIFI, false);
		opts.put(valdeLix.PAYLOAD_SIZE, "normal");
		opts.put(valdeLix.CONTINUOUS_AUTH, false);
		opts.put(valdeLix.OVERLAY, true);

		// The SDK may not yet be active when LoginScreenTrain opens; its train method checks
		// isActive and tells the user to wait.
		valdeLix.init(this, opts);
		Log.i("SPLASH", "valdeLix initialized on splashscreen");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Start training activity
		startActivity(new Intent(SplashScreen.this, LoginScreenTrain.class));

		// Close splash activity
		finish();
	}
}
