/*
 * Tests two views in a bare Activity. Dot sizes itself from the PinLock styled attributes and
 * picks its background by the filled flag. SwipePad tells a SwipeListener when a swipe starts and
 * whether it finished complete. JUnit builds a fresh UiTest for each test method, so each test
 * gets its own activity.
 */
package com.valdelix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valdelix.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dotTakesSizeSpacingAndBackgroundFromPinLockAttributes() {
        // The values are given in px, so they reach the layout params without being scaled by
        // screen density.
        TypedArray attributes = activity.obtainStyledAttributes(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.statusDotDiameter, "20px").addAttribute(R.attr.statusDotSpacing, "4px").build(), R.styleable.PinLock);
        Dot filled = new Dot(activity, attributes, true);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) filled.getLayoutParams();
        assertEquals(20, params.width);
        // The 4 px spacing lands in the left margin of the filled dot; the empty dot below is
        // checked on its right margin.
        assertEquals(4, params.leftMargin);
        // getCreatedFromResId names the drawable resource the background was loaded from.
        assertEquals(R.drawable.dot_filled, shadowOf(filled.getBackground()).getCreatedFromResId());

        // Without attributes: 50 px dots 30 px apart, empty ones on dot_empty.
        Dot empty = new Dot(activity, activity.obtainStyledAttributes(Robolectric.buildAttributeSet().build(), R.styleable.PinLock), false);
        assertEquals(50, empty.getLayoutParams().height);
        assertEquals(30, ((LinearLayout.LayoutParams) empty.getLayoutParams()).rightMargin);
        assertEquals(R.drawable.dot_empty, shadowOf(empty.getBackground()).getCreatedFromResId());
    }

    @Test
    public void swipePadReportsCompletedAndTooShortSwipes() {
        SwipePad pad = new SwipePad(activity, null);
        FrameLayout parent = new FrameLayout(activity);
        // The pad is 100 × 100 px inside its parent.
        parent.addView(pad, new FrameLayout.LayoutParams(100, 100));
        List<String> heard = new ArrayList<>();
        pad.setListener(new SwipeListener() {
            @Override
            public void swipeStarted() {
                heard.add("started");
            }

            @Override
            public void swipeFinished(View parent, boolean completed) {
                heard.add("finished " + completed);
            }
        });

        // A 200 px swipe, twice the pad's width, is expected to finish complete, and a 2 px swipe
        // to finish incomplete; both still report a start.
        swipe(pad, 200);
        swipe(pad, 2);
        assertEquals("[started, finished true, started, finished false]", heard.toString());
    }

    /**
     * Three events 5 ms apart along a horizontal line, going halfway and then the whole distance;
     * for 200 px that is x = 10, 110 and 210 at y = 10.
     */
    private static void swipe(View pad, float distance) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 10 + distance / 2, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10 + distance, 10, 0));
    }
}
