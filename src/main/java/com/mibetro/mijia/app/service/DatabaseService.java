/*
 * Gives a single entry point for wiping account data through DatabaseManager. Building it also
 * builds DatabaseManager, which opens the database. reset and clearAll both empty the account user
 * and account user info tables; reset does so under this object's lock.
 */
package com.mibetro.mijia.app.service;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

public class DatabaseService {

	private static DatabaseService instance;

	private DatabaseManager databaseManager;

	private CountDownLatch initLatch;
	private Context appContext;

	public static DatabaseService getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseService(context);
		}
		return instance;
	}
	
	private DatabaseService(Context context) {
		appContext = context.getApplicationContext();
		initLatch = new CountDownLatch(1);
		databaseManager = DatabaseManager.getInstance(appContext);
		init();
	}

	private void init() {
	}
	
	public void clearAll() {
		databaseManager.clearAccountUsers();
		databaseManager.clearAccountUserInfos();
	}

	/**
	 * Only reset is synchronized; a direct clearAll call is not serialized with it.
	 */
	public synchronized void reset() {
		clearAll();
	}

}
