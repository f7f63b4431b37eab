/*
 * Tests Common.AnimateBackground under Robolectric: one checks that the image view gets a
 * TransitionDrawable for each step from one layer to the next and then back, the other that
 * nothing is set on the view once the activity is destroyed. Both run the main looper by hand,
 * idling it and sleeping between checks, since the steps reach the view over time.
 */
package com.valdelix.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void animateBackgroundCrossFadesThroughTheLayersAndBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        Drawable[] layers = {new ColorDrawable(1), new ColorDrawable(2), new ColorDrawable(3)};
        Common.AnimateBackground(activity, image, layers, 200);

        // 0 to 1, 1 to 2, then back 2 to 1: each step posts a fade from one layer to the next.
        int[][] steps = {{0, 1}, {1, 2}, {2, 1}};
        for (int[] step : steps) {
            TransitionDrawable fade = null;
            // Polls up to 100 times, about 5 ms apart, for a fade whose first layer is the step's
            // start layer; if none shows, fade stays null and the assert names the layer.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (image.getDrawable() instanceof TransitionDrawable
                        && ((TransitionDrawable) image.getDrawable()).getDrawable(0) == layers[step[0]]) {
                    fade = (TransitionDrawable) image.getDrawable();
                    break;
                }
                Thread.sleep(5);
            }
            assertTrue("no fade from layer " + step[0], fade != null);
            // The fade's second layer must be the very object of the step's end layer, compared by
            // identity.
            assertSame(layers[step[1]], fade.getDrawable(1));
        }
    }

    @Test
    public void animateBackgroundStopsOnceTheActivityIsDestroyed() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ImageView image = new ImageView(controller.get());
        Common.AnimateBackground(controller.get(), image, new Drawable[] {new ColorDrawable(1), new ColorDrawable(2)}, 10);
        // The activity is destroyed before the looper runs, so anything queued for the animation
        // runs only after the destroy.
        controller.pause().stop().destroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // The drawable is cleared by hand and the looper run again; a running animation would set
        // a new drawable, so null shows it stopped.
        image.setImageDrawable(null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getDrawable());
    }
}
