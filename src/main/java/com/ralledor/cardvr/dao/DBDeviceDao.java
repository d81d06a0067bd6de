/*
 * Maps DBDevice objects to rows of the DBDEVICE SQLite table for greenDAO, whose AbstractDao base
 * calls these hooks while loading and saving. Properties gives each column an ordinal, and that
 * ordinal ties three places together. It fixes the column order in createTable, the 1-based bind
 * index in both bindValues methods (ordinal + 1), and the cursor position in both readEntity
 * methods (offset + ordinal). The MAC text column is the primary key, so rows are found and
 * replaced by the device's MAC rather than by a generated row id. Adding or reordering a column
 * means changing all of these places in step.
 */
package com.ralledor.cardvr.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.ralledor.cardvr.model.DBDevice;

/**
 * DAO for table "DBDEVICE".
*/
public class DBDeviceDao extends AbstractDao<DBDevice, String> {

    /**
     * Unquoted table name; the SQL in createTable and dropTable writes the same name in double
     * quotes itself.
     */
    public static final String TABLENAME = "DBDEVICE";

    /**
     * Properties of entity DBDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the only property flagged as primary key, which is why readKey, getKey,
         * hasKey and updateKeyAfterInsert all go through mac.
         */
        public final static Property Mac = new Property(0, String.class, "mac", true, "MAC");
        public final static Property Ssid = new Property(1, String.class, "ssid", false, "SSID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Alias = new Property(3, String.class, "alias", false, "ALIAS");
        public final static Property Model = new Property(4, String.class, "model", false, "MODEL");
        public final static Property FWversion = new Property(5, String.class, "FWversion", false, "FWVERSION");
        /**
         * Long rather than long, so a missing firmware date stays null in memory and is stored as
         * SQL NULL.
         */
        public final static Property FWversionDate = new Property(6, Long.class, "FWversionDate", false, "FWVERSION_DATE");
        public final static Property LCDPower = new Property(7, String.class, "LCDPower", false, "LCDPOWER");
        public final static Property GSensor = new Property(8, String.class, "GSensor", false, "GSENSOR");
        public final static Property ApkPwrOnWifi = new Property(9, String.class, "ApkPwrOnWifi", false, "APK_PWR_ON_WIFI");
        public final static Property ApkLanguage = new Property(10, String.class, "ApkLanguage", false, "APK_LANGUAGE");
        public final static Property ApkTFStatus = new Property(11, String.class, "ApkTFStatus", false, "APK_TFSTATUS");
        public final static Property ApkEventStorageAvailable = new Property(12, String.class, "ApkEventStorageAvailable", false, "APK_EVENT_STORAGE_AVAILABLE");
        public final static Property ApkNormalStorageAvailable = new Property(13, String.class, "ApkNormalStorageAvailable", false, "APK_NORMAL_STORAGE_AVAILABLE");
        /**
         * Last ordinal, 14: bound at parameter index 15 and read at cursor position offset + 14.
         */
        public final static Property Timestamp = new Property(14, Long.class, "timestamp", false, "TIMESTAMP");
    }


    /**
     * Builds a DAO with no session attached; DaoSession uses the second constructor and passes
     * itself.
     */
    public DBDeviceDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session passed here is the one that owns this DAO and its identity scope.
     */
    public DBDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and leaves an
        // existing table alone; with false it fails when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only MAC is NOT NULL; every other column accepts NULL, which matches the null checks in
        // bindValues and the isNull tests in readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"DBDEVICE\" (" + //
                "\"MAC\" TEXT PRIMARY KEY NOT NULL ," + // 0: mac
                "\"SSID\" TEXT," + // 1: ssid
                "\"NAME\" TEXT," + // 2: name
                "\"ALIAS\" TEXT," + // 3: alias
                "\"MODEL\" TEXT," + // 4: model
                "\"FWVERSION\" TEXT," + // 5: FWversion
                "\"FWVERSION_DATE\" INTEGER," + // 6: FWversionDate
                "\"LCDPOWER\" TEXT," + // 7: LCDPower
                "\"GSENSOR\" TEXT," + // 8: GSensor
                "\"APK_PWR_ON_WIFI\" TEXT," + // 9: ApkPwrOnWifi
                "\"APK_LANGUAGE\" TEXT," + // 10: ApkLanguage
                "\"APK_TFSTATUS\" TEXT," + // 11: ApkTFStatus
                "\"APK_EVENT_STORAGE_AVAILABLE\" TEXT," + // 12: ApkEventStorageAvailable
                "\"APK_NORMAL_STORAGE_AVAILABLE\" TEXT," + // 13: ApkNormalStorageAvailable
                "\"TIMESTAMP\" INTEGER);"); // 14: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does nothing instead of raising
        // an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBDEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBDevice entity) {
        // The statement is reused across entities, and null fields are simply left unbound;
        // clearing first makes those parameters NULL instead of keeping the previous entity's
        // values.
        stmt.clearBindings();

        String mac = entity.getMac();
        // A null mac leaves parameter 1 unbound, so the NOT NULL primary key rejects the row.
        if (mac != null) {
            // Bind indexes are 1-based: mac has ordinal 0 and goes to index 1.
            stmt.bindString(1, mac);
        }

        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(4, alias);
        }

        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(5, model);
        }

        String FWversion = entity.getFWversion();
        if (FWversion != null) {
            stmt.bindString(6, FWversion);
        }

        Long FWversionDate = entity.getFWversionDate();
        if (FWversionDate != null) {
            // The Long is unboxed here, which cannot throw because null was ruled out just above.
            stmt.bindLong(7, FWversionDate);
        }

        String LCDPower = entity.getLCDPower();
        if (LCDPower != null) {
            stmt.bindString(8, LCDPower);
        }

        String GSensor = entity.getGSensor();
        if (GSensor != null) {
            stmt.bindString(9, GSensor);
        }

        String ApkPwrOnWifi = entity.getApkPwrOnWifi();
        if (ApkPwrOnWifi != null) {
            stmt.bindString(10, ApkPwrOnWifi);
        }

        String ApkLanguage = entity.getApkLanguage();
        if (ApkLanguage != null) {
            stmt.bindString(11, ApkLanguage);
        }

        String ApkTFStatus = entity.getApkTFStatus();
        if (ApkTFStatus != null) {
            stmt.bindString(12, ApkTFStatus);
        }

        String ApkEventStorageAvailable = entity.getApkEventStorageAvailable();
        if (ApkEventStorageAvailable != null) {
            stmt.bindString(13, ApkEventStorageAvailable);
        }

        String ApkNormalStorageAvailable = entity.getApkNormalStorageAvailable();
        if (ApkNormalStorageAvailable != null) {
            stmt.bindString(14, ApkNormalStorageAvailable);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // Ordinal 14 plus one gives index 15, the last of the fifteen columns.
            stmt.bindLong(15, timestamp);
        }
    }

    /**
     * Same binding as the DatabaseStatement version, but for the platform's SQLiteStatement; the
     * two methods must stay identical in index order and null handling.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBDevice entity) {
        stmt.clearBindings();

        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(1, mac);
        }

        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(4, alias);
        }

        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(5, model);
        }

        String FWversion = entity.getFWversion();
        if (FWversion != null) {
            stmt.bindString(6, FWversion);
        }

        Long FWversionDate = entity.getFWversionDate();
        if (FWversionDate != null) {
            stmt.bindLong(7, FWversionDate);
        }

        String LCDPower = entity.getLCDPower();
        if (LCDPower != null) {
            stmt.bindString(8, LCDPower);
        }

        String GSensor = entity.getGSensor();
        if (GSensor != null) {
            stmt.bindString(9, GSensor);
        }

        String ApkPwrOnWifi = entity.getApkPwrOnWifi();
        if (ApkPwrOnWifi != null) {
            stmt.bindString(10, ApkPwrOnWifi);
        }

        String ApkLanguage = entity.getApkLanguage();
        if (ApkLanguage != null) {
            stmt.bindString(11, ApkLanguage);
        }

        String ApkTFStatus = entity.getApkTFStatus();
        if (ApkTFStatus != null) {
            stmt.bindString(12, ApkTFStatus);
        }

        String ApkEventStorageAvailable = entity.getApkEventStorageAvailable();
        if (ApkEventStorageAvailable != null) {
            stmt.bindString(13, ApkEventStorageAvailable);
        }

        String ApkNormalStorageAvailable = entity.getApkNormalStorageAvailable();
        if (ApkNormalStorageAvailable != null) {
            stmt.bindString(14, ApkNormalStorageAvailable);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(15, timestamp);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor, and it is nonzero when they
        // follow other columns; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DBDevice readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull before it is read, so SQL NULL becomes Java null
        // rather than whatever getString or getLong return for it. For example, a row with no
        // TIMESTAMP yields a device whose timestamp is null, not 0. Arguments are passed by
        // position, so their order must match the DBDevice constructor.
        DBDevice entity = new DBDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // mac
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ssid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // alias
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // model
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // FWversion
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // FWversionDate
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // LCDPower
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // GSensor
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ApkPwrOnWifi
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ApkLanguage
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // ApkTFStatus
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // ApkEventStorageAvailable
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // ApkNormalStorageAvailable
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // timestamp
        );
        return entity;
    }

    /**
     * Refreshes an existing instance from the same cursor positions, overwriting every field; a
     * NULL column sets its field to null rather than leaving the old value.
     */
    @Override
    public void readEntity(Cursor cursor, DBDevice entity, int offset) {
        entity.setMac(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSsid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAlias(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setModel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFWversion(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFWversionDate(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setLCDPower(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGSensor(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setApkPwrOnWifi(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setApkLanguage(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setApkTFStatus(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setApkEventStorageAvailable(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setApkNormalStorageAvailable(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTimestamp(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
     }

    @Override
    protected final String updateKeyAfterInsert(DBDevice entity, long rowId) {
        // The key is the MAC the caller set, so the rowId SQLite returns from the insert is
        // ignored.
        return entity.getMac();
    }

    @Override
    public String getKey(DBDevice entity) {
        // Accepts null: a null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getMac();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBDevice entity) {
        // Unlike getKey, this needs a non-null entity; a device whose mac is unset counts as
        // having no key.
        return entity.getMac() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells greenDAO that loaded instances may be updated in place, and that
        // path relies on the second readEntity.
        return true;
    }

}
