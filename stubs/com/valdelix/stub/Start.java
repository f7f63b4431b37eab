package com.valdelix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.valdelix.app.R;
import com.valdelix.sdk.valdeLix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app under Robolectric, which stands in for the device, against
 * the stand-in backend, and prints what the first screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        System.setProperty("valdelix.api.url", backend.url());
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e48");

        // Launched as a launcher would: the manifest's MAIN/LAUNCHER activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        for (int i = 0; i < 200 && valdeLix.getDeviceUid().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        System.out.println("Screen: " + login.getLocalClassName());
        System.out.println("Label: " + ((TextView) login.findViewById(R.id.samplesLabel)).getText());
        System.out.println("Button: " + ((TextView) login.findViewById(R.id.trainButton)).getText());
        System.out.println("SDK active: " + valdeLix.shared().isActive());
        System.out.println("Device UID: " + valdeLix.getDeviceUid());
        backend.stop();
    }
}
