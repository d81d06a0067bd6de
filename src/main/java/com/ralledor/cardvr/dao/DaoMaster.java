/*
 * Serves as the entry point to the database. It holds a Database, registers both DAO classes so
 * their column setup sits in daoConfigMap, and creates DaoSession objects that share that setup.
 * createAllTables and dropAllTables run both DAOs' static table methods on a raw SQLiteDatabase,
 * and OpenHelper calls createAllTables when a new database file is created. The usual order is to
 * open the database through an OpenHelper subclass, wrap it in a DaoMaster, call newSession, and
 * then take the DAOs from the session.
 */
package com.ralledor.cardvr.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;


/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper as the database version, so raising it makes the platform treat
     * existing files as needing an upgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase sqLiteDatabase, boolean ifNotExists) {
        // Wraps the platform database because the DAOs' createTable methods take greenDAO's
        // Database type.
        Database db = new StandardDatabase(sqLiteDatabase);
        DBDeviceDao.createTable(db, ifNotExists);
        DBUserDeviceDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase sqLiteDatabase, boolean ifExists) {
        Database db = new StandardDatabase(sqLiteDatabase);
        DBDeviceDao.dropTable(db, ifExists);
        DBUserDeviceDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO that DaoSession builds must be registered here; the session looks up its
        // config in daoConfigMap and would fail on a missing entry.
        registerDaoClass(DBDeviceDao.class);
        registerDaoClass(DBUserDeviceDao.class);
    }

    public DaoSession newSession() {
        // The default session keeps one object per key for the life of the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(SQLiteDatabase, boolean)} in {@link #onCreate(SQLiteDatabase)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        /**
         * Abstract, so the app needs a subclass to open the database.
         */
        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a new file, where the tables cannot
            // exist yet.
            createAllTables(db, false);
        }
    }

}
