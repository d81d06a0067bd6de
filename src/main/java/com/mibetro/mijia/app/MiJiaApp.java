/*
 * Application subclass that records the install channel at startup and, on a later initialize()
 * call, sets up the database, session and config singletons and a map of platform device managers.
 * Managers are found through manifest meta-data: each key carrying the platform prefix names a
 * class whose static getInstance(Context) is invoked by reflection. The result is kept under the
 * platform name only if it implements IPlatformDeviceManager. getPlatformManagers loads that map
 * lazily whenever it is empty, so callers may use it before initialize has run.
 */
package com.mibetro.mijia.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.util.ReflectUtils;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.service.AppConfigManager;
import com.mibetro.mijia.app.service.DatabaseManager;
import com.mibetro.mijia.app.service.DatabaseService;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.util.AppHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MiJiaApp extends BaseApplication {

    /**
     * Keyed by platform name and filled only by loadPlatformManagers; an empty map means loading
     * has not run or found no usable entry.
     */
    private Map<String, IPlatformDeviceManager> platformManagers = new HashMap<>();

    /**
     * Makes initialize a one-shot call, so the singletons and the config listener are set up once
     * per process.
     */
    private boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before initialize, so ChannelConfig holds the real channel values before any
        // request builds a channel id; an empty name or negative numbers from AppHelper leave
        // ChannelConfig's defaults in place.
        ChannelConfig.setChannel(AppHelper.getChannel(this), AppHelper.getChannelNumber(this), AppHelper.getDeviceChannelNumber(this));
    }

    public static MiJiaApp fromContext(Context context) {
        // The cast only works when the manifest declares this class as the application; a null
        // context gives null.
        return context != null ? (MiJiaApp) context.getApplicationContext() : null;
    }

    public void initialize() {
        if (initialized) return;
        initialized = true;
        // Called for its side effect of filling the platform manager map; the returned map is
        // ignored.
        getPlatformManagers();
        DatabaseManager.getInstance(this);
        DatabaseService.getInstance(this);
        UserSession.getInstance(this);
        // API requests are held while the config manager's isChecked() is true: a config fetch is
        // running or pending, or an update is forced.
        ServiceFactory.getInstance(this).setListener(AppConfigManager.getInstance(this));
        AppConfigManager.getInstance(this).loadConfig();
    }

    public Map<String, IPlatformDeviceManager> getPlatformManagers() {
        // Queries the package manager again on every call while the map stays empty, for example
        // when no meta-data key yields a manager.
        if (platformManagers == null || platformManagers.size() <= 0) {
            loadPlatformManagers();
        }
        return platformManagers;
    }

    private void loadPlatformManagers() {
        ApplicationInfo info;
        try {
            // GET_META_DATA is required, since without it the returned ApplicationInfo carries no
            // metaData bundle.
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Set<String> keys = info.metaData.keySet();
            if (keys != null && keys.size() > 0) {
                for (String key : keys) {
                    // The key minus its prefix becomes the platform name: "mibetro_platform_x" maps
                    // to "x".
                    if (key.startsWith("mibetro_platform_")) {
                        String platform = key.replace("mibetro_platform_", "");
                        // The value must be a class name string; a non-string value reads as null
                        // and createPlatformManager skips it.
                        String managerCls = info.metaData.getString(key);
                        IPlatformDeviceManager manager = createPlatformManager(managerCls);
                        if(manager != null){
                            platformManagers.put(platform, manager);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private IPlatformDeviceManager createPlatformManager(String cls) {
        if (TextUtils.isEmpty(cls)) {
            return null;
        }
        Object manager = ReflectUtils.invokeStatic(cls, null, "getInstance", new Class[]{Context.class}, new Object[]{this});
        // Any result that is not an IPlatformDeviceManager, including null, is dropped so the
        // platform is left out of the map.
        return manager instanceof IPlatformDeviceManager ? (IPlatformDeviceManager) manager : null;
    }
}
