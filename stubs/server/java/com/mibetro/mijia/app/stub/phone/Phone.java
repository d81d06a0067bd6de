package com.mibetro.mijia.app.stub.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.mijia.app.HostTestSupport;
import com.ralledor.cardvr.DeviceTestSupport;
import com.ralledor.cardvr.stub.DashcamServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The phone, for starting the app by hand (it is not a test): Robolectric plays the phone, with the
 * manifest, the resources and the manifest's application, MiJiaApp. It starts the cloud and sign-in
 * stand-ins on the ports the manifest names and the dashcam stand-in on an empty folder, opens the
 * manifest's launcher activity as the phone's launcher does, prints what the screen shows and then
 * stops the stand-ins.
 *
 *     mvn -B test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostTestSupport servers = new HostTestSupport(folder.newFolder("firmware"));
        DashcamServer device = DeviceTestSupport.startDevice(app, folder.newFolder("card"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
            launcher.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher)
                    .setup().get();
            // The screen's first requests (the config, the session) come back within this time.
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("Screen: " + activity.getClass().getName());
            System.out.println("Title: " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        } finally {
            device.stop();
            servers.close();
        }
    }

    /** Prints the texts of the visible views: fields with their hint, buttons and plain texts. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("Field: " + (field.length() > 0 ? field.getText() : field.getHint()));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println((view instanceof Button || view.isClickable() ? "Button: " : "Text: ")
                    + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
