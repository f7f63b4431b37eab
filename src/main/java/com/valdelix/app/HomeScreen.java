/*
 * Shows the outcome of the last fraud check and this device's performance figures, both read from
 * the "PinLockPrefs" preferences. onCreate wires the info and refresh buttons and fills in the
 * device model and UID, and every onResume calls init, which rebuilds the status bar and the
 * performance fields from stored values. refreshData asks valdeLix.test for new figures, stores
 * the JSON and re-runs init on the UI thread, so the stored string is the single source both paths
 * display. prefs is static and assigned in onCreate, so init, refreshData and the dialog all rely
 * on onCreate having run first.
 */
package com.valdelix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valdelix.sdk.valdeLix;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONObject;

public class HomeScreen extends Activity {
	
	/**
	 * Static and reassigned on each onCreate, so every instance of this activity shares the one
	 * preferences object last opened.
	 */
	static SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be assigned before onResume calls init; LoginScreenTrain opens the same preferences
		// file, so both screens see the same stored values.
		prefs = getSharedPreferences("PinLockPrefs", MODE_PRIVATE);
		
		setContentView(R.layout.activity_home);

		// INITIALIZATION HERE
		findViewById(R.id.homeProgressBar).setVisibility(View.INVISIBLE);

		findViewById(R.id.statusMessageInfoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLastResponse();
			}
		});
		
		findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		
		String manufacture = Build.MANUFACTURER, model = Build.MODEL;
		String deviceModel = manufacture + " - " + model;
		((TextView) findViewById(R.id.modelTextView)).setText(deviceModel);

		String uid = valdeLix.getDeviceUid();

		// shouldShowDeviceUID returns true here, so the UID is shown; the else branch would blank
		// the field.
		if (shouldShowDeviceUID())
			((TextView) findViewById(R.id.deviceUidTextView)).setText(uid);
		else
			
			((TextView) findViewById(R.id.deviceUidTextView)).setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	/**
	 * The empty body keeps the back key from leaving this screen; the menu's logout item finishes
	 * it instead.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_logout:
			logout();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on every resume and after a successful refresh; with nothing stored, score 0 and
	 * not-fraud give "NOT FRAUD - Score: 0%" on the green background.
	 */
	public void init() {
		int lastScore = prefs.getInt("lastScore", 0);
		boolean lastWasFraud = prefs.getBoolean("lastWasFraud", false);
		String lastTransactionId = prefs.getString("lastTransactionId", "");
		
		String status = lastWasFraud ? "FRAUD" : "NOT FRAUD";
		((TextView) findViewById(R.id.statusBar)).setText(status + " - Score: " + lastScore + "%");

		if(lastWasFraud){
			findViewById(R.id.statusBarBackground).setBackgroundColor(Color.argb(255, 124, 0, 0));
		} else {
			findViewById(R.id.statusBarBackground).setBackgroundColor(Color.argb(255, 17, 124, 0));
		}

		
		String lastPerformance = prefs.getString("lastPerformanceResult", "");
		// The empty default means no refresh has succeeded yet, so the six fields show blanks and
		// "--%". A parse failure inside setPerformanceResult is only logged and leaves the fields
		// with their previous text.
		if(lastPerformance != null && !lastPerformance.isEmpty()){
			setPerformanceResult(lastPerformance);
		} else {
			((TextView) findViewById(R.id.testNumberFARView)).setText("");
			((TextView) findViewById(R.id.testNumberFRRView)).setText("");
			((TextView) findViewById(R.id.testNumberView)).setText("");
			((TextView) findViewById(R.id.textFAR)).setText("--%");
			((TextView) findViewById(R.id.textFRR)).setText("--%");
			((TextView) findViewById(R.id.textF1S)).setText("--%");
		}
		
	}

	public void logout() {
		valdeLix.logout();
		finish();
	}

	/**
	 * Asks the backend for this device's performance figures, stores them under
	 * "lastPerformanceResult" and shows them; the loader hides on either outcome.
	 */
	public void refreshData() {
		// Makes the refresh button unclickable until hideLoading runs, so one request is pending
		// at a time.
		showLoading();
		valdeLix.test(new valdeLix.TestHandler() {
			@Override
			public void onSuccess(String output) {
				// apply writes to disk in the background but updates the in-memory value at once,
				// so init reading the key just after sees the new JSON.
				prefs.edit().putString("lastPerformanceResult", output).apply();
				// runOnUiThread runs the view updates directly when already on the main thread and
				// posts them to it otherwise.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						init();
					}
				});
			}

			@Override
			public void onFailure(valdeLix.ERROR error) {
				// On failure the stored result and the displayed figures stay as they were; only
				// the loader is hidden.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
					}
				});
			}
		}, BuildConfig.FLAVOR, valdeLix.getDeviceUid());
	}

	public void showLoading()
	{
		findViewById(R.id.refreshButton).setClickable(false);
		findViewById(R.id.loader_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.homeProgressBar).setVisibility(View.VISIBLE);
		// Alpha is restored because hideLoading sets it to 0; making the bar visible alone would
		// leave it transparent.
		findViewById(R.id.homeProgressBar).setAlpha(1f);
	}

	public void hideLoading()
	{
		findViewById(R.id.refreshButton).setClickable(true);
		findViewById(R.id.loader_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.homeProgressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.homeProgressBar).setAlpha(0f);
	}

	
	
	/**
	 * All thirteen keys must be present and numeric, or the first failure skips every field
	 * update. Rates are fractions scaled to percent, e.g. "FPR": "0.0345" gives 3.45 and "3.45%";
	 * counts are truncated by intValue, so "12.0" shows as 12.
	 */
	private boolean setPerformanceResult(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);

			// score
			Float f1s = roundTwoDecimals(Float.parseFloat(jsonObject.getString("F1S")) * 100);
			Float fpr = roundTwoDecimals(Float.parseFloat(jsonObject.getString("FPR")) * 100);
			Float fnr = roundTwoDecimals(Float.parseFloat(jsonObject.getString("FNR")) * 100);
			Float acc = roundTwoDecimals(Float.parseFloat(jsonObject.getString("ACC")) * 100);
			Float score = roundTwoDecimals(Float.parseFloat(jsonObject.getString("SCORE")) * 100);

			// FAR shows false positives over tested negatives and FRR false negatives over tested
			// positives, e.g. "3 / 50".
			Float fn = Float.parseFloat(jsonObject.getString("FN"));
			Float fp = Float.parseFloat(jsonObject.getString("FP"));
			Float tp = Float.parseFloat(jsonObject.getString("TP"));
			Float tn = Float.parseFloat(jsonObject.getString("TN"));
			Float trnP = Float.parseFloat(jsonObject.getString("TrnP"));
			Float trnN = Float.parseFloat(jsonObject.getString("TrnN"));
			Float tstP = Float.parseFloat(jsonObject.getString("TstP"));
			Float tstN = Float.parseFloat(jsonObject.getString("TstN"));


			((TextView) findViewById(R.id.testNumberFARView)).setText("" + fp.intValue() + " / " + tstN.intValue());
			((TextView) findViewById(R.id.testNumberFRRView)).setText("" + fn.intValue()  + " / " + tstP.intValue());
			((TextView) findViewById(R.id.testNumberView)).setText("Total tested: " + tstP.intValue()  + " positives - "+ tstN.intValue() +" negatives");

			((TextView) findViewById(R.id.textFAR)).setText(fpr + "%");
			((TextView) findViewById(R.id.textFRR)).setText(fnr + "%");
			((TextView) findViewById(R.id.textF1S)).setText(f1s + "%") ;

			return true;
		} catch (Exception e) {
			Log.d("PARSE", "Failed to parse json" + "\n" + e.getMessage());
		}

		return false;
	}

	/**
	 * DecimalFormat rounds half-even to at most two places and drops trailing zeros: 3.4567
	 * becomes "3.46", and 12.5 stays "12.5".
	 */
	Float roundTwoDecimals(Float d) {
		// Locale-independent so the result can be parsed back by Float.valueOf
		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		return Float.valueOf(twoDForm.format(d.doubleValue()));
	}

	/**
	 * Uses the same stored keys as init; with nothing stored the dialog reads "Last ID ", "Fraud:
	 * false" and "Score: 0".
	 */
	private void showLastResponse(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		int lastScore = prefs.getInt("lastScore", 0);
		boolean lastWasFraud = prefs.getBoolean("lastWasFraud", false);
		String lastTransactionId = prefs.getString("lastTransactionId", "");
		
		String lastIdString = "Last ID " + lastTransactionId;
		String lastFraudString = "Fraud: " + lastWasFraud;
		String lastScoreString = "Score: " + lastScore;
		String message = lastIdString + "\n" +  lastFraudString + "\n" + lastScoreString;
        
        builder.setTitle("Last Response")
                .setMessage(message)
                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
					
					// Dialog buttons dismiss the dialog on their own, so the listener needs no
					// body.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
                .show();
	}
	
	/** Some apps may want to hide UID to avoid security issues */
	boolean shouldShowDeviceUID(){
		return true;
	}
	
}
