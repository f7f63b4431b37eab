/*
 * Screen that enrolls a user's typing behavior: the user retypes a given sentence until three
 * correct entries have been captured, and the captured samples are then sent for training. Each
 * correct entry advances a stage counter and stores the current Behavior snapshot from
 * BehaviorManager, tagged with the user id, the sentence and a label. After the last stage,
 * train() sends every sample on a background thread. The result comes back to the UI thread, where
 * success closes the screen and failure resets the stage and samples for a fresh attempt. The
 * layout is built in onCreate before initializeInterface(), which depends on the bound views.
 */
package com.valdelix.sdk;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdelix.sdk.model.Behavior;

import java.util.ArrayList;

/**
 * Full-screen enrollment activity launched with the sentence and user id as intent extras; back
 * presses are ignored and pausing closes it.
 */
public class InputInterface extends Activity {

    private FloatingActionButton closeButton;
    private ProgressBar progressBar;
    private TextView titleView, messageView;
    private Button actionButton;
    private EditText inputField;

    /**
     * Taken from the intent; if the extra is missing this is null, so no typed text ever matches
     * and the stage never advances.
     */
    private String storedPassword;
    private String currentUser;

    /**
     * Passed to markSample for every sample collected in the current training run.
     */
    private Integer currentUserLabel;

    /**
     * Static, so it is shared by every instance; startTraining() and a failed send reset it to 0.
     */
    private static int stage = 0;

    private static int loginBehaAttempt;

    static String EXTRA_CURRENT_USER = "current_user";
    static String EXTRA_CURRENT_SENTENCE = "current_sentence";

    private static int FADE_DURATION_FAST = 100;
    private static int FADE_DURATION_SLOW = 300;

    private static String TAG = "INPUT-INTERFACE";

    /**
     * Samples gathered in this run; replaced in startTraining() and emptied after each send
     * result.
     */
    private ArrayList<Behavior> behaviors = new ArrayList<Behavior>();

    /**
     * Static handle so that closeUI() can finish the screen without an instance reference; set in
     * onCreate.
     */
    protected static Activity currentActivity;

    /**
     * Number of correct entries needed before train() is called.
     */
    private static int TOTAL_TRAINING_STAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Recorded first so that closeUI() can reach this screen as soon as it exists.
        currentActivity = this;

        setContentView(R.layout.activity_input_interface);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                neoUI.closeInterface();
            }
        });

        progressBar = findViewById(R.id.progressBar);
        // Hidden and fully transparent so that showLoading() can fade it in from alpha 0.
        progressBar.setAlpha(0f);
        progressBar.setVisibility(View.GONE);

        titleView = findViewById(R.id.titleView);
        messageView = findViewById(R.id.messageView);

        actionButton = findViewById(R.id.actionButton);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionButtonClicked();
            }
        });

        inputField = findViewById(R.id.inputField);

        // Every callback returns false, so no cut/copy/paste menu can open on the field.
        inputField.setCustomSelectionActionModeCallback(
                new ActionMode.Callback() {
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }
                });

        inputField.setLongClickable(false);
        inputField.setTextIsSelectable(false);

        TextView tv = findViewById(R.id.versionText);
        // Shows the SDK version built from the build config values in the version label.
        String txt = neoUI.getSDKVersion(BuildConfig.VERSION_CODE, BuildConfig.BUILD_TYPE, BuildConfig.FLAVOR);
        tv.setText(txt);

        // Must come after every findViewById, since it writes to inputField, titleView and
        // messageView.
        initializeInterface();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // Leaving the screen for any reason closes the interface, so enrollment cannot be resumed
        // after the app goes to the background.
        neoUI.closeInterface();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Safe to call before any instance exists, because of the null check; it finishes the last
     * created instance.
     */
    protected static void closeUI() {
        if (currentActivity != null) currentActivity.finish();
    }

    /**
     * Left empty so the back key cannot dismiss enrollment; the close button is the only way out.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

    void actionButtonClicked() {
        onPasswordCompleted();
    }

    private void initializeInterface() {
        resetInputField();
        // Both extras are read after the field reset, so the reset never clears them.
        storedPassword = this.getIntent().getStringExtra(EXTRA_CURRENT_SENTENCE);
        currentUser = this.getIntent().getStringExtra(EXTRA_CURRENT_USER);
        startTraining(neoUI.FRAUDSTER_LABEL);
    }

    /**
     * Starts a new run: the stage goes back to 0, a new sample list is created, and the label that
     * every later sample will carry is stored.
     */
    private void startTraining(Integer userLabel) {
        Logger.shared().d(TAG, "Start training");
        stage = 0;
        behaviors = new ArrayList<Behavior>();

        currentUserLabel = userLabel;
        showTrainingInterface();
    }

    /**
     * Callers may be on the background send thread, so all UI work is posted to the UI thread. An
     * error re-enables input and resets the stage and samples so the user starts over; success
     * hands the response to the close routine.
     */
    private void endTraining(final String message, final valdeLix.ERROR error){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.shared().d(TAG, "Training end");
                if (error != null) {
                    hideLoading();
                    showError(error);
                    resetInputField();
                    stage = 0;
                    clearBehaviors();
                } else {
                    // Loading is not hidden here because the interface is being closed.
                    neoUI.closeInterfaceTrain(message, error);
                    clearBehaviors();
                }
            }
        });
    }

    /**
     * Validates before sending: fewer than three stages shows a not-enough-samples error, and an
     * empty sample list shows a no-behavior error. Otherwise the loading state is shown and the
     * samples are sent.
     */
    private void train() {
        Logger.shared().d(TAG, "Training...");
        if (stage < TOTAL_TRAINING_STAGES){
            showError(getResources().getString(R.string.neoui_NOT_ENOUGH_SAMPLES));
            Logger.shared().e(TAG, "Not enough samples data");
        } else if (behaviors != null && behaviors.size() > 0) {
            showLoading();
            completeTrainingSending(false);
        } else {
            showError(getResources().getString(R.string.neoui_NOBEHAVIOR));
            Logger.shared().e(TAG, "Not behavioral data");
        }
    }

    /**
     * Guards again against an empty list, then sends from a new thread so the network call stays
     * off the UI thread; both outcomes go through endTraining().
     */
    private void completeTrainingSending(boolean reset){
        if (behaviors.size() == 0) {
            showError("Internal error. No data collected");
            return;
        }
        Thread t = new Thread() {
            @Override
            public void run() {
                // The samples are copied to an array on the background thread when the request is
                // made, not when the thread is created.
                neoUI.sendTrainAuthRequest(new valdeLix.MessageHandler() {
                    @Override
                    public void onSuccess(String response, boolean isFraud, int risk, String transactionId) {
                        endTraining(response, null);
                    }

                    @Override
                    public void onFailure(valdeLix.ERROR error) {
                        endTraining(null, error);
                    }
                }, behaviors.toArray());
            }
        };
        t.start();
    }

    private void showTrainingInterface() {
        actionButton.setText(R.string.neoui_BUTTON_TRAIN);
        titleView.setText(R.string.neoui_TITLE_TRAIN);
        // The sentence to retype is shown above the field.
        messageView.setText(storedPassword);
        disablePaste();
        showInfo(getResources().getString(R.string.neoui_ENTER_PASSWORD));
    }

    private void disablePaste(){
        inputField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        inputField.setLongClickable(false);
        inputField.setTextIsSelectable(false);
    }

    /**
     * Three cases. A non-empty message fades in from alpha 0 over 100 ms in the given color. An
     * empty message while the title is already transparent just blanks the text and restores alpha
     * at once. An empty message while it is visible fades it out first, then blanks the text and
     * restores alpha.
     */
    private void showMessage(String message, int color){
        if (message != null && !message.isEmpty()){
            titleView.setAlpha(0);
            titleView.setTextColor(ContextCompat.getColor(this, color));
            titleView.setText(message);
            titleView.animate().alpha(1).setInterpolator(new DecelerateInterpolator()).setDuration(FADE_DURATION_FAST).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    titleView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (titleView.getAlpha() == 0){
            titleView.setText("");
            titleView.setTextColor(ContextCompat.getColor(this, color));
            titleView.setAlpha(1);
        } else {
            titleView.animate().alpha(0).setDuration(FADE_DURATION_FAST).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    titleView.setText("");
                    titleView.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    private void showInfo(String message){
        showMessage(message, R.color.neoui_info);
    }

    /**
     * Looks up a string resource named "neosdk_error_" plus the enum name; getIdentifier returns 0
     * when no such resource exists, so the generic unknown-error text is shown instead.
     */
    private void showError(valdeLix.ERROR error){
        int id = getResources().getIdentifier("neosdk_error_" + error.toString(), "string", getPackageName());
        if (id <= 0) id = R.string.neosdk_error_UNKNOWN_ERROR;
        showError(getResources().getString(id));
    }

    private void showError(String message){
        showMessage(message, R.color.neoui_warning);
    }

    /**
     * Pauses behavior capture and blocks the button and field while a send is in progress, then
     * fades the progress bar in over 300 ms.
     */
    private void showLoading(){
        BehaviorManager.shared().pause();
        actionButton.setClickable(false);
        actionButton.setVisibility(View.INVISIBLE);
        inputField.setEnabled(false);
        progressBar.setAlpha(0);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate().alpha(1).setDuration(FADE_DURATION_SLOW).setInterpolator(new DecelerateInterpolator()).setListener(null);
    }

    /**
     * Reverses showLoading(): capture resumes, input is enabled again, and the progress bar is
     * removed from layout only after its fade-out ends.
     */
    private void hideLoading(){
        BehaviorManager.shared().resume();
        actionButton.setClickable(true);
        actionButton.setVisibility(View.VISIBLE);
        inputField.setEnabled(true);
        progressBar.setAlpha(1);
        progressBar.animate().alpha(0).setDuration(FADE_DURATION_SLOW).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Clearing the text goes together with clearing BehaviorManager's buffers, so each sample
     * holds only the keystrokes of one entry.
     */
    private void resetInputField() {
        inputField.setText("");
        BehaviorManager.shared().clearAllBuffers(true);
    }

    /**
     * Exact, case-sensitive match against the stored sentence.
     */
    private boolean isPasswordCorrect() {
        String text = inputField.getText().toString();
        return text.equals(storedPassword);
    }

    private void onPasswordCompleted() {
        Logger.shared().d(TAG, "Password entered");

        if (isPasswordCorrect()) {
            stage += 1;

            // With three stages: the 1st correct entry sets stage 1 and shows "2" with "s", the
            // 2nd sets stage 2 and shows "1" with "", and the 3rd sets stage 3. At stage 3 the
            // check fails, so that sample is added and train() runs, giving three samples.
            boolean trainingSet = stage < TOTAL_TRAINING_STAGES;

            if (trainingSet) {
                addCurrentBehavior();
                resetInputField();
                showInfo(getResources().getString(R.string.neoui_NEW_ENROLLMENT_STEP, TOTAL_TRAINING_STAGES - stage, (TOTAL_TRAINING_STAGES - stage) > 1 ? "s" : ""));
            } else {
                addCurrentBehavior();
                train();
            }
        } else { //incorrect password
            // A wrong entry keeps the stage as it is, discards the typed text and its captured
            // buffers, and pushes the attempt counter into the context.
            showInfo(getResources().getString(R.string.neoui_PASSWORD_MISMATCH));

            resetInputField();
            updateContextInformation();
        }
    }

    /**
     * Takes the current behavior snapshot, stamps it with the sentence and user id, adds it to the
     * list, and marks it with this run's label; a null snapshot is only logged and adds no sample.
     */
    public void addCurrentBehavior(){
        Behavior behavior;

        behavior = BehaviorManager.shared().getCurrentBehavior(neoUI.getUser(), true, true);

        if (behavior != null) {
            behavior.getContext().addProperty("text", storedPassword);
            behavior.userId = currentUser;
            behaviors.add(behavior);
            behavior.markSample(true, currentUserLabel);
        } else {
            Logger.shared().e(TAG, "Null behavior");
        }
    }

    public void clearBehaviors() {
        behaviors.clear();
    }

    /**
     * Adds the key/value to the context of every sample collected so far; samples added afterwards
     * do not get it.
     */
    public void addCustomContext(String key, String value) {
        for (int i = 0; i < behaviors.size(); i++){
            behaviors.get(i).getContext().addProperty(key, value);
        }
    }

    public void updateContextInformation() {
        // The counter is turned into a string by concatenation before it is stored under
        // "loginAttempt".
        BehaviorManager.shared().updateContext("loginAttempt", "" + loginBehaAttempt);
    }

    /**
     * EditText subclass that turns off suggestions, long press and the text-selection action mode.
     */
    public class NoMenuEditText extends AppCompatEditText {
        private final Context context;

        public NoMenuEditText(Context context) {
            super(context);
            this.context = context;
            init();
        }

        public NoMenuEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            init();
        }

        public NoMenuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.context = context;
            init();
        }

        /**
         * Called from every constructor so that each creation path gets the same restrictions.
         */
        private void init() {
            this.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
            this.setLongClickable(false);
        }

        /**
         * Returning false keeps the keyboard from offering suggestions for this field.
         */
        @Override
        public boolean isSuggestionsEnabled() {
            return false;
        }

        boolean canPaste() {
            return false;
        }

        /**
         * Refuses to create or prepare any action mode, so no selection menu is ever shown.
         */
        private class ActionModeCallbackInterceptor implements ActionMode.Callback {
            private final String TAG = NoMenuEditText.class.getSimpleName();

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        }
    }
}
