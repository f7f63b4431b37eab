package com.valdelix.sdk.ui;

import android.view.View;

public interface SwipeListener {
    /**
     * Called on touch down, before swipeFinished.
     */
    void swipeStarted();

    // completed is true if the swipe went farther than the touch slop, false otherwise
    void swipeFinished(View parent, boolean completed);
}
