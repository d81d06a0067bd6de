/*
 * Holds the app's single greenDAO database, named mijia_app_db and opened once. It exposes
 * delete-all for the two account tables, and save, load and delete for OTA records keyed by
 * channel.
 */
package com.mibetro.mijia.app.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mibetro.mijia.app.dao.DBAccountUserDao;
import com.mibetro.mijia.app.dao.DBAccountUserInfoDao;
import com.mibetro.mijia.app.dao.DBDeviceOtaInfoDao;
import com.mibetro.mijia.app.dao.DaoMaster;
import com.mibetro.mijia.app.dao.DaoSession;
import com.mibetro.mijia.app.model.DBDeviceOtaInfo;
import com.mibetro.midrive.base.util.LogUtil;

public class DatabaseManager {

	private static final String TAG = DatabaseManager.class.getSimpleName();

	private static DatabaseManager instance;

	private DaoMaster daoMaster;
	private DaoSession daoSession;

	private DBAccountUserDao accountUserDao;
    private DBAccountUserInfoDao accountUserInfoDao;
	private DBDeviceOtaInfoDao otaInfoDao;

	/**
	 * Builds the instance on the first call from the application context; later calls ignore their
	 * context argument.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * The database is opened writable inside the constructor, so the first getInstance call does
	 * the disk work on the calling thread.
	 */
	private DatabaseManager(Context context) {
		DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, "mijia_app_db", null) {
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				LogUtil.verbose("DbService version "+ oldVersion + "-->" + newVersion);
				DaoMaster.dropAllTables(db, true);
				DaoMaster.createAllTables(db, true);
			}
		};
		daoMaster = new DaoMaster(helper.getWritableDatabase());
		daoSession = daoMaster.newSession();
		accountUserDao = daoSession.getDBAccountUserDao();
        accountUserInfoDao = daoSession.getDBAccountUserInfoDao();
		otaInfoDao = daoSession.getDBDeviceOtaInfoDao();
	}

	public void clearAccountUsers() {
		accountUserDao.deleteAll();
	}

	public void clearAccountUserInfos() {
		accountUserInfoDao.deleteAll();
	}

	/**
	 * insertOrReplace overwrites a row with the same key. The record is then reloaded by its
	 * channel, which load uses as the primary key, and the stored copy is returned.
	 */
	public DBDeviceOtaInfo saveOtaInfo(DBDeviceOtaInfo info) {
		otaInfoDao.insertOrReplace(info);
		return otaInfoDao.load(info.getChannel());
	}

	/**
	 * Returns null when no row exists for the channel.
	 */
	public DBDeviceOtaInfo loadOtaInfo(long channel) {
		return otaInfoDao.load(channel);
	}

	public void deleteOtaInfo(DBDeviceOtaInfo info) {
		otaInfoDao.delete(info);
	}

}
