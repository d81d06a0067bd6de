/*
 * Starts the local cloud and sign-in servers a test talks to, and stops them on close, so a test
 * holds one in try-with-resources or between setUp and tearDown. resetSingletons clears the app's
 * cached instances by reflection before a test touches them, so they are built again on that
 * test's application.
 */
package com.mibetro.mijia.app;

import com.mibetro.midrive.base.service.ImageLoaderManager;
import com.mibetro.midrive.base.service.VolleyHttpRequester;
import com.mibetro.midrive.base.service.VolleyImageManager;
import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.ui.view.ToastHelper;
import com.mibetro.mijia.app.service.AppConfigManager;
import com.mibetro.mijia.app.service.DatabaseManager;
import com.mibetro.mijia.app.service.DatabaseService;
import com.mibetro.mijia.app.service.OtaManager;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.stub.CloudServer;
import com.mibetro.mijia.app.stub.SignInServer;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.service.PollingManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The cloud and sign-in stand-ins on the ports the manifest's settings name (8090 and 8091).
 */
public final class HostTestSupport implements AutoCloseable {
    public final CloudServer cloud;
    public final SignInServer signIn;

    public HostTestSupport(File folder) throws Exception {
        // Both servers start in the constructor, so an instance is ready as soon as it exists; the
        // cloud server keeps its files under the given folder.
        cloud = new CloudServer(8090, folder);
        signIn = new SignInServer(8091);
        cloud.start();
        signIn.start();
    }

    /** Drops the program's process singletons, so that each test builds them on its own application. */
    public static void resetSingletons() {
        // Each of these classes keeps its single instance in a static field named "instance", so
        // one loop clears them all.
        for (Class<?> singleton : new Class<?>[]{AppConfigManager.class, UserSession.class, DatabaseManager.class,
                DatabaseService.class, OtaManager.class, VolleyHttpRequester.class, ImageLoaderManager.class,
                VolleyImageManager.class, ActivityTracker.class, ToastHelper.class, DeviceDbService.class,
                PollingManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // This class names its field "sInstance", so it is cleared on its own, outside the loop.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
    }

    @Override
    public void close() {
        // Stops both servers; called by try-with-resources or by a test's tearDown.
        cloud.stop();
        signIn.stop();
    }
}
