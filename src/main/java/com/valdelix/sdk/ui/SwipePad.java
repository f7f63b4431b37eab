/*
 * A frame that follows a horizontal finger drag by shifting its left margin and fading out, and
 * reports the start and end of the swipe to a SwipeListener. Touches are handled only after
 * setListener attaches a listener. reset() moves the frame back, makes it opaque and starts a
 * pulse on two chevron children.
 */
package com.valdelix.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.valdelix.sdk.R;

public class SwipePad extends FrameLayout implements View.OnTouchListener {
    private static String TAG = "SwipePad";
    /**
     * Drag offset in pixels at which alpha reaches zero.
     */
    private final float fadeOutDistance = 125f;
    private SwipeListener swipeEventListener;
    private float downX, upX;
    /**
     * Stays 0 until setListener reads the touch slop.
     */
    private int minDistance;

    public SwipePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SwipeListener listener) {
        swipeEventListener = listener;
        // The slop is read here, so the minimum swipe length is set whenever a listener is
        // attached; a null listener detaches touch handling.
        minDistance = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (listener == null) {
            setOnTouchListener(null);
        } else {
            setOnTouchListener(this);
        }
    }

    public void reset() {
        // The cast assumes the parent gives this view FrameLayout layout params.
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.leftMargin = 0;
        setLayoutParams(layoutParams);
        setAlpha(1);
        // One animation object is shared by both chevrons, so they pulse in step from 0.9 to 0.2
        // alpha over one second, reversing without end.
        Animation animationFadeInOut = new AlphaAnimation(0.9f, 0.2f);
        animationFadeInOut.setDuration(1000);
        animationFadeInOut.setRepeatCount(Animation.INFINITE);
        animationFadeInOut.setRepeatMode(Animation.REVERSE);
        findViewById(R.id.chevronRight).startAnimation(animationFadeInOut);
        findViewById(R.id.chevronLeft).startAnimation(animationFadeInOut);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen X is used because moving the view's margin would shift view-relative
        // coordinates under the finger.
        int motionX = (int) event.getRawX();
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionX;
                // Notify about swipe starting
                if (swipeEventListener != null) {
                    swipeEventListener.swipeStarted();
                }
                // Returning true on down is what lets this listener receive the following move and
                // up events.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Example: down at 300 and now at 360 gives a margin of 60 and an alpha of 1 -
                // 60/125 = 0.52.
                int newMargin = (int) (motionX - downX);
                layoutParams.leftMargin = newMargin;
                setLayoutParams(layoutParams);
                setAlpha(1f - (Math.abs(newMargin) / fadeOutDistance));
                break;
            }
            case MotionEvent.ACTION_UP: {
                float swipeDistance = Math.abs(downX - motionX);
                // Example: with a slop of 24, a 20 pixel drag is reported as incomplete.
                if (swipeDistance > minDistance) {
                    // Valid swipe: notify listener about the completed swipe
                    if (swipeEventListener != null) {
                        swipeEventListener.swipeFinished(v, true);
                    }
                    return true;
                } else {
                    // Swipe too short: notify about incomplete swipe
                    if (swipeEventListener != null) {
                        swipeEventListener.swipeFinished(v, false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                break;
            }
        }
        return false;
    }
}
