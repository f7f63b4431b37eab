package com.valdelix.sdk;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Singleton that lays a small invisible view over the current activity. The view is not focusable
 * and lets touches through, but hears of touches outside it, such as a tap on the soft keyboard,
 * so the last one times a key-down for KeystrokeDetector.
 */
final class OverlayManager {
    private static final String TAG = "OVERLAY-MANAGER";
    private static OverlayManager singleton = null;

    /**
     * Static, so valdeLix adds at most one overlay whatever the activity.
     */
    static boolean isActive = false;

    View overlay = null;
    private long lastTick = 0;
    private float[] lastSensorData = new float[0];

    private OverlayManager() {
    }

    static synchronized OverlayManager shared() {
        if (singleton == null) {
            singleton = new OverlayManager();
        }
        return singleton;
    }

    synchronized void addOverlay(Activity activity) {
        try {
            overlay = new View(activity);
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Every touch it hears of counts, ACTION_OUTSIDE included, and none is consumed.
                    lastTick = BehaviorManager.getTick();
                    lastSensorData = MotionDetector.shared().getCurrentData();
                    return false;
                }
            });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSPARENT);
            activity.getWindowManager().addView(overlay, params);
            isActive = true;
            Logger.shared().d(TAG, "Overlay added");
        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while adding overlay: " + e.getMessage());
        }
    }

    synchronized void removeOverlay(Activity activity) {
        try {
            if (overlay != null) {
                activity.getWindowManager().removeView(overlay);
            }
            Logger.shared().d(TAG, "Overlay removed");
        } catch (Exception e) {
            Logger.shared().e(TAG, "Exception while removing overlay: " + e.getMessage());
        }
        overlay = null;
        isActive = false;
    }

    long getLastTick() {
        return lastTick;
    }

    float[] getLastSensorData() {
        return lastSensorData;
    }
}
