/*
 * Records touch gestures from a window while passing every window callback through unchanged to
 * the wrapped callback. Touch and generic motion events go to processTouchEvent before being
 * forwarded. A down resets the sample buffer, starts a gesture and looks up the view under the
 * finger; moves append samples; up, pointer-up or cancel append a last sample and call
 * completeAction. completeAction classifies the gesture as tap, swipe or scroll from its net
 * displacement against the touch slop, then hands it, with the touched view's resource entry name,
 * to BehaviorManager. The sample buffer and in-progress flag are static, so all instances share
 * them.
 */
package com.valdelix.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.valdelix.sdk.model.InteractionDataSet;
import com.valdelix.sdk.model.InteractionPattern;

import java.util.ArrayList;

final class InteractionDetector implements Window.Callback {
    private static final String TAG = "INTERACTION-DETECTOR";
    /**
     * True from a down until initializeData clears it, and it gates move sampling and
     * completeAction. Because it is static, a down or lift seen by one detector also affects every
     * other instance.
     */
    private static boolean isGestureInProgress;

    private Window.Callback localCallback;

    /**
     * initializeData replaces this with a new object instead of clearing it, so the pattern handed
     * to BehaviorManager in addInteractionSet is not written by later gestures.
     */
    private static InteractionPattern points;
    private float startX, startY, endX, endY, deltaX, deltaY;
    /**
     * Touch slop in pixels; a gesture whose net movement stays within it on both axes is classed
     * as a tap.
     */
    private int minDistance;
    private InteractionDataSet.InteractionType interactionType;
    private InteractionDataSet.InteractionTypeDetail interactionTypeDetail;
    /**
     * View found under the down point, or null when there is no root view or no leaf view matched;
     * the next down overwrites it.
     */
    private View interactionView;

    /**
     * The wrapped callback must not be null, since every override dereferences it.
     */
    InteractionDetector(Window.Callback callback, Context context) {
        localCallback = callback;
        // Because the buffer and flag are static, building a new detector also discards any
        // gesture another instance was recording.
        initializeData();

        ViewConfiguration vc = ViewConfiguration.get(context);
        // The platform's touch slop, already scaled for display density.
        minDistance = vc.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return localCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return localCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recording happens before forwarding, so it runs whatever the wrapped callback returns.
        processTouchEvent(event);
        return localCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return localCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only the actions matched in processTouchEvent's switch do anything; other generic motion
        // actions, such as hover, pass straight through.
        processTouchEvent(event);
        return localCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return localCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return localCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return localCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return localCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return localCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return localCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        localCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        localCallback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        localCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        localCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        localCallback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        localCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return localCallback.onSearchRequested(searchEvent);
    }

    @Override
    public boolean onSearchRequested() {
        return localCallback.onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return localCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return localCallback.onWindowStartingActionMode(callback);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        localCallback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        localCallback.onActionModeFinished(mode);
    }

    /**
     * The start, end and delta floats and interactionView are not reset here;
     * identifyInteractionType and actionDown overwrite them for each gesture.
     */
    private void initializeData() {
        points = new InteractionPattern();
        isGestureInProgress = false;
        this.interactionType = InteractionDataSet.InteractionType.unknown;
        this.interactionTypeDetail = InteractionDataSet.InteractionTypeDetail.none;
    }

    private void processTouchEvent(MotionEvent motionEvent) {
        // getActionMasked strips the pointer index, so pointer down and up events compare equal to
        // their base constants.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                actionDown(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive before any down, or after a gesture was completed, are
                // dropped.
                if (isGestureInProgress)
                    points.add(BehaviorManager.getTick(), motionEvent.getX(),
                            motionEvent.getY(), motionEvent.getSize(),
                            motionEvent.getPressure(), MotionDetector.shared().getCurrentData());
                break;
            // A second finger down restarts the gesture: actionDown calls initializeData and
            // discards the samples so far. getX and getY without an index read the first pointer.
            case MotionEvent.ACTION_POINTER_DOWN:
                actionDown(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
                actionUp(motionEvent);
                break;
            // A pointer up ends the gesture; the final ACTION_UP then adds one sample to the fresh
            // buffer, but completeAction skips it because the flag is already false, and the next
            // down replaces that buffer.
            case MotionEvent.ACTION_POINTER_UP:
                actionUp(motionEvent);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel is treated as a lift, so a cancelled gesture is still classified and
                // reported.
                actionUp(motionEvent);
                break;
        }

    }

    private void actionUp(MotionEvent motionEvent) {
        // The lift sample goes in before completeAction so the last point used for classification
        // is where the finger left.
        points.add(BehaviorManager.getTick(), motionEvent.getX(),
                motionEvent.getY(), motionEvent.getSize(),
                motionEvent.getPressure(), MotionDetector.shared().getCurrentData());
        this.completeAction();
    }

    private void actionDown(MotionEvent motionEvent) {
        //adding start point
        initializeData();
        // Set only after initializeData, which clears it.
        isGestureInProgress = true;
        points.add(BehaviorManager.getTick(), motionEvent.getX(),
                motionEvent.getY(), motionEvent.getSize(),
                motionEvent.getPressure(), MotionDetector.shared().getCurrentData());

        //try to get view; there is none to find while no activity is current
        ViewGroup root = this.getRootView();
        // Coordinates from the window's event are matched against getLocationInWindow rectangles
        // in findViewAt.
        interactionView = root == null ? null
                : findViewAt(root, (int) motionEvent.getX(), (int) motionEvent.getY());
    }

    /**
     * Also reached from actionUp. Classification runs once per gesture: the unknown check passes
     * only on a fresh gesture, and initializeData afterwards resets type, flag and buffer. With no
     * gesture in progress the call does nothing.
     */
    void completeAction() {
        if (isGestureInProgress) {
            // set interaction type
            if (interactionType == InteractionDataSet.InteractionType.unknown) {
                // Must run before addInteractionSet, which reads the type and detail set here.
                this.identifyInteractionType();
                this.addInteractionSet();
            }
            //ending gesture and clean data structures
            initializeData();
        }
    }

    private ViewGroup getRootView() {
        ViewGroup root;
        try {
            // Any exception here, for example from a null current activity, falls to the decor
            // view lookup; if that also throws, null is returned and actionDown records no view.
            root = valdeLix.shared().getCurrentActivity()
                    .findViewById(android.R.id.content);
        }
        catch (Exception e) {
            Logger.shared().e(TAG, "Exception while getting root view: "+e.getMessage());
            try {
                root = valdeLix.shared().getCurrentActivity().getWindow().getDecorView()
                        .findViewById(android.R.id.content);
            } catch (Exception e2) {
                Logger.shared().e(TAG,"Exception while getting root view with second method"
                        +e2.getMessage());
                root = null;
            }
        }
        return root;
    }

    // find target view of interaction
    private View findViewAt(ViewGroup viewGroup, int x, int y) {
        // Depth-first in child index order, and the first hit wins, so an earlier sibling is
        // chosen over a later one even if the later is drawn on top. Only leaf views are returned;
        // a group's own bounds are never tested, and an empty group yields null.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            if (child instanceof ViewGroup) {
                child = findViewAt((ViewGroup) child, x, y);
                // isShown also requires every ancestor to be visible, which the leaf test below
                // does not check.
                if (child != null && child.isShown()) {
                    return child;
                }
            }
            else if (child.getVisibility() == View.VISIBLE && child.getAlpha() > 0) {
                // get  x, y, width and height for current view
                int[] coordinates = new int[2];
                child.getLocationInWindow(coordinates);
                // Example: a 200 by 100 view at window position (50, 300) gives the rectangle
                // 50,300 to 250,400; Rect.contains includes the left and top edges and excludes
                // the right and bottom ones, so (249, 399) hits and (250, 400) misses.
                Rect viewRect = new Rect(coordinates[0], coordinates[1],
                        coordinates[0] + child.getWidth(), coordinates[1] + child.getHeight());
                if (viewRect.contains(x, y)) {
                    return child;
                }
            }
        }
        return null;
    }

    private void identifyInteractionType() {
        if (points == null || interactionType != InteractionDataSet.InteractionType.unknown) {
            return;
        }

        // Only the first and last samples count; the path between them does not affect the result.
        startX = points.getX().get(0);
        endX = points.getX().get(points.size() - 1);
        startY = points.getY().get(0);
        endY = points.getY().get(points.size() - 1);

        deltaX = endX - startX;
        deltaY = endY - startY;

        // Example with a slop of 24: from (100, 100) to (110, 120) is a tap; to (160, 130) gives
        // dx 60 and dy 30, a swipe right; to (90, 40) gives dx -10 and dy -60, a scroll up. Beyond
        // the slop, equal absolute deltas count as a swipe.
        if ((Math.abs(deltaX) <= minDistance) && (Math.abs(deltaY) <= minDistance)) {
            this.interactionType = InteractionDataSet.InteractionType.tap;
            this.interactionTypeDetail = InteractionDataSet.InteractionTypeDetail.single;
            // Keeps only the first and last samples by removing index 1 from each of the five
            // parallel lists on every pass, so their lengths stay equal.
            while (points.size() > 2) {
                points.getT().remove(1);
                points.getX().remove(1);
                points.getY().remove(1);
                points.getFA().remove(1);
                points.getFP().remove(1);
            }

        } else if (Math.abs(deltaX) >= Math.abs(deltaY)) {
            this.interactionType = InteractionDataSet.InteractionType.swipe;
            if (deltaX > 0)
                this.interactionTypeDetail = InteractionDataSet.InteractionTypeDetail.right;
            else
                this.interactionTypeDetail = InteractionDataSet.InteractionTypeDetail.left;

        } else if (Math.abs(deltaX) < Math.abs(deltaY)) {
            this.interactionType = InteractionDataSet.InteractionType.scroll;
            if (deltaY > 0)
                this.interactionTypeDetail = InteractionDataSet.InteractionTypeDetail.down;
            else
                this.interactionTypeDetail = InteractionDataSet.InteractionTypeDetail.up;
        }
    }

    private void addInteractionSet() {
        // InteractionDataSet takes a list, so the single pattern is wrapped in one.
        ArrayList<InteractionPattern> touchPatterns = new ArrayList<InteractionPattern>();
        touchPatterns.add(points);
        String viewName;
        if (interactionView != null) {
            try {
                // getResourceEntryName throws for a view with no id or an id not found in the
                // resources; that case yields an empty name.
                viewName = interactionView.getContext().getResources().getResourceEntryName(interactionView.getId());
            } catch (Exception e) {
                Logger.shared().d(TAG, "No id on view: " + (interactionView != null ? interactionView.toString() : "null"));
                viewName = "";
            }
        } else
            viewName = "";
        InteractionDataSet interactionDataSet =
                new InteractionDataSet(interactionType.getInteractionType(),
                        interactionTypeDetail.getInteractionTypeDetail(), touchPatterns, viewName);
        // Written only when the logger's level allows debug output.
        Logger.shared().d(TAG, "New Interaction: " + this.interactionType + " " + this.interactionTypeDetail + "\n\tT:" +
        touchPatterns.get(0).getT().toString() +"\n\tX:" +
        touchPatterns.get(0).getX().toString() +"\n\tY:" +
        touchPatterns.get(0).getY().toString() +"\n\tFA:" +
        touchPatterns.get(0).getFA().toString() +"\n\tFP:" +
        touchPatterns.get(0).getFP().toString() + "\n\tView:" + viewName);
        // completeAction then calls initializeData, which swaps in a new buffer, so this detector
        // no longer writes to the pattern just sent.
        BehaviorManager.shared().addTouchData(interactionDataSet);
    }
}
