package com.valdelix.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.widget.ImageView;

public class Common {

	/**
	 * Cross-fades the image through the layers and back again, one step every speedInMs, on its
	 * own thread, until the activity is destroyed. With fewer than two layers neither inner loop
	 * runs.
	 */
	static public void AnimateBackground(final Activity activity, final ImageView image,
			Drawable[] layers, final int speedInMs) {

		class BackgroundGradientThread implements Runnable {

			Context mainContext;
			boolean first = true;
			TransitionDrawable crossFader;

			BackgroundGradientThread(Context context) {
				mainContext = context;
			}

			public void run() {
				// Views may only be changed on the UI thread, so each step is posted to the main
				// looper while the sleeping stays on this thread.
				final Handler handler = new Handler(mainContext.getMainLooper());
				while (!activity.isDestroyed()) {
					// Fade forward through the layers
					for (int i = 0; i < layers.length - 1; i++) {
						final TransitionDrawable tCrossFader = new TransitionDrawable(
								new Drawable[] { layers[i], layers[i + 1] });
						tCrossFader.setCrossFadeEnabled(true);

						handler.post(new Runnable() {
							@Override
							public void run() {
								image.setImageDrawable(tCrossFader);
								tCrossFader.startTransition(speedInMs);
							}
						});
						try {
							// Sleeping one transition length lets each fade finish before the next
							// starts. For example, three layers give 0→1, 1→2, 2→1, 1→0, then
							// repeat.
							Thread.sleep(speedInMs);
						} catch (Exception e) {
						}
					}
					// Fade back to the first layer
					for (int i = layers.length - 1; i > 0; i--) {
						final TransitionDrawable tCrossFader = new TransitionDrawable(
								new Drawable[] { layers[i], layers[i - 1] });
						tCrossFader.setCrossFadeEnabled(true);

						handler.post(new Runnable() {
							@Override
							public void run() {
								image.setImageDrawable(tCrossFader);
								tCrossFader.startTransition(speedInMs);
							}
						});
						try {
							Thread.sleep(speedInMs);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		new Thread(new BackgroundGradientThread(activity)).start();
	}
	
}
