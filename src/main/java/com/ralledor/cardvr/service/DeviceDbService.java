/*
 * Keeps devices and user-to-device bindings in a local SQLite database named midr_db, through one
 * lazily created instance that holds the DAO session. Device rows are looked up by MAC. Binding
 * rows are keyed by buildUserDeviceKey, so bindDevice, unbindDevice and loadUserDevices all depend
 * on that one key format. bindDevice first stores the device and then records the binding, and
 * loadUserDevices reads the bindings and turns each into a device row.
 */
package com.ralledor.cardvr.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mibetro.midrive.base.util.LogUtil;
import com.ralledor.cardvr.dao.DBDeviceDao;
import com.ralledor.cardvr.dao.DBUserDeviceDao;
import com.ralledor.cardvr.dao.DaoMaster;
import com.ralledor.cardvr.dao.DaoSession;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.DBUserDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceDbService {
    private static DeviceDbService instance;

    @SuppressWarnings("unused")
    private static final String TAG = DeviceDbService.class.getSimpleName();

    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private DBDeviceDao deviceDao;
    private DBUserDeviceDao userDeviceDao;

    public static DeviceDbService getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived instance never holds an Activity.
            instance = new DeviceDbService(context.getApplicationContext());
        }
        return instance;
    }

    private DeviceDbService(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, "midr_db", null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                LogUtil.verbose("DbService version " + oldVersion + "-->" + newVersion);
                // Any schema version change drops and recreates every table, which discards all
                // stored devices and bindings.
                DaoMaster.dropAllTables(db, true);
                DaoMaster.createAllTables(db, true);
            }
        };
        // The database opens in the constructor, so the first getInstance call does disk work on
        // the calling thread.
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();
        deviceDao = daoSession.getDBDeviceDao();
        userDeviceDao = daoSession.getDBUserDeviceDao();
    }

    public DBDevice bindDevice(final String userId, final DBDevice device) {
        // The device is re-read by MAC, so the caller gets back the stored row rather than its own
        // object.
        DBDevice saveDevice = saveDevice(device);
        DBUserDevice userDevice = new DBUserDevice();
        userDevice.setUserId(userId);
        userDevice.setDevice(saveDevice.getMac());
        // The same user and MAC always give the same key, so binding a pair again replaces its row
        // and refreshes its timestamp.
        userDevice.setUserDeviceKey(buildUserDeviceKey(userId, saveDevice.getMac()));
        userDevice.setCreateTimeStamp(System.currentTimeMillis());
        userDeviceDao.insertOrReplace(userDevice);
        return saveDevice;
    }


    public DBDevice saveDevice(final DBDevice device) {
        deviceDao.insertOrReplace(device);
        return loadDevice(device.getMac());
    }

    public DBDevice loadDevice(String deviceMac) {
        return deviceDao.load(deviceMac);
    }

    public List<DBDevice> loadAllDevices() {
        return deviceDao.loadAll();
    }

    public List<DBDevice> loadUserDevices(String userId) {
        // Sorted by creation time in ascending order, so the oldest binding comes first.
        List<DBUserDevice> userDevices = userDeviceDao.queryBuilder()
                .where(DBUserDeviceDao.Properties.UserId.eq(userId))
                .orderAsc(DBUserDeviceDao.Properties.CreateTimeStamp)
                .list();
        List<DBDevice> devices = new ArrayList<>();
        if (userDevices != null && userDevices.size() > 0) {
            for (DBUserDevice userDevice : userDevices) {
                // One entry is added per binding, holding whatever loadDevice returns for that
                // MAC.
                DBDevice dbDevice = loadDevice(userDevice.getDevice());
                devices.add(dbDevice);
            }
        }
        return devices;
    }

    public void unbindDevice(String userId, String deviceMac) {
        // Only the binding is removed; the device row stays and is still returned by
        // loadAllDevices.
        userDeviceDao.deleteByKey(buildUserDeviceKey(userId, deviceMac));
    }

    public String buildUserDeviceKey(String userId, String deviceMac) {
        // Example: user "u1" and MAC "AA:BB" give the key "u1+AA:BB".
        return userId + "+" + deviceMac;
    }
}
