/*
 * Maps DBUserDevice objects to rows of the DBUSER_DEVICE table in the same way DBDeviceDao maps
 * devices. Property ordinals fix the column order, the bind index (ordinal + 1) and the cursor
 * position (offset + ordinal). USER_DEVICE_KEY is a text primary key supplied by the caller, not
 * generated by the database. CREATE_TIME_STAMP holds a primitive long, so unlike the other columns
 * it is always written and always read without a null test.
 */
package com.ralledor.cardvr.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.ralledor.cardvr.model.DBUserDevice;

/**
 * DAO for table "DBUSER_DEVICE".
*/
public class DBUserDeviceDao extends AbstractDao<DBUserDevice, String> {

    public static final String TABLENAME = "DBUSER_DEVICE";

    /**
     * Properties of entity DBUserDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property UserDeviceKey = new Property(0, String.class, "userDeviceKey", true, "USER_DEVICE_KEY");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Device = new Property(2, String.class, "device", false, "DEVICE");
        /**
         * long.class, not Long.class: the column is NOT NULL and the entity field can never be
         * null.
         */
        public final static Property CreateTimeStamp = new Property(3, long.class, "createTimeStamp", false, "CREATE_TIME_STAMP");
    }


    public DBUserDeviceDao(DaoConfig config) {
        super(config);
    }

    public DBUserDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_DEVICE_KEY and CREATE_TIME_STAMP are NOT NULL; USER_ID and DEVICE accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DBUSER_DEVICE\" (" + //
                "\"USER_DEVICE_KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: userDeviceKey
                "\"USER_ID\" TEXT," + // 1: userId
                "\"DEVICE\" TEXT," + // 2: device
                "\"CREATE_TIME_STAMP\" INTEGER NOT NULL );"); // 3: createTimeStamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBUSER_DEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBUserDevice entity) {
        // Clearing matters for the three text fields, which stay unbound when null; parameter 4 is
        // rebound every time.
        stmt.clearBindings();

        String userDeviceKey = entity.getUserDeviceKey();
        if (userDeviceKey != null) {
            stmt.bindString(1, userDeviceKey);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(3, device);
        }
        // Bound unconditionally because the getter returns a primitive, so an entity that was
        // never given a time stores 0.
        stmt.bindLong(4, entity.getCreateTimeStamp());
    }

    /**
     * Must stay identical to the DatabaseStatement version above in index order and null handling.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBUserDevice entity) {
        stmt.clearBindings();

        String userDeviceKey = entity.getUserDeviceKey();
        if (userDeviceKey != null) {
            stmt.bindString(1, userDeviceKey);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(3, device);
        }
        stmt.bindLong(4, entity.getCreateTimeStamp());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DBUserDevice readEntity(Cursor cursor, int offset) {
        // The create time is read with plain getLong and no isNull test, which relies on the
        // column being NOT NULL.
        DBUserDevice entity = new DBUserDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // userDeviceKey
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // device
            cursor.getLong(offset + 3) // createTimeStamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBUserDevice entity, int offset) {
        entity.setUserDeviceKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDevice(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreateTimeStamp(cursor.getLong(offset + 3));
     }

    @Override
    protected final String updateKeyAfterInsert(DBUserDevice entity, long rowId) {
        // Returns the key the caller built; the rowId from SQLite is not used.
        return entity.getUserDeviceKey();
    }

    @Override
    public String getKey(DBUserDevice entity) {
        if(entity != null) {
            return entity.getUserDeviceKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBUserDevice entity) {
        // entity must not be null here, unlike in getKey.
        return entity.getUserDeviceKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
