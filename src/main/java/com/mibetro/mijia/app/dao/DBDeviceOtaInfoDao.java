/*
 * greenDAO mapping for DBDeviceOtaInfo rows. Its eight columns use CHANNEL rather than an _id
 * column as the primary key: text columns hold the version, download URL, md5, description and
 * downloaded file, and integer columns hold the upload time and file size. The column order in
 * createTable, the Properties ordinals, the bind positions (ordinal plus one) and the cursor
 * offsets all follow one sequence, so a new column must be added at the same place in all four. An
 * entity inserted without a channel gets one from SQLite, and updateKeyAfterInsert writes it back.
 */
package com.mibetro.mijia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.mibetro.mijia.app.model.DBDeviceOtaInfo;

/**
 * DAO for table "DBDEVICE_OTA_INFO".
*/
public class DBDeviceOtaInfoDao extends AbstractDao<DBDeviceOtaInfo, Long> {

    public static final String TABLENAME = "DBDEVICE_OTA_INFO";

    /**
     * Properties of entity DBDeviceOtaInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set makes channel the key, so there is one row per
         * channel.
         */
        public final static Property Channel = new Property(0, Long.class, "channel", true, "CHANNEL");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
        public final static Property DownloadUrl = new Property(2, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        public final static Property Md5 = new Property(3, String.class, "md5", false, "MD5");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property UploadTimestamp = new Property(5, Long.class, "uploadTimestamp", false, "UPLOAD_TIMESTAMP");
        public final static Property FileSize = new Property(6, Long.class, "fileSize", false, "FILE_SIZE");
        public final static Property DownloadedFile = new Property(7, String.class, "downloadedFile", false, "DOWNLOADED_FILE");
    }


    public DBDeviceOtaInfoDao(DaoConfig config) {
        super(config);
    }

    public DBDeviceOtaInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, CHANNEL INTEGER PRIMARY KEY makes the channel the row id itself.
        db.execSQL("CREATE TABLE " + constraint + "\"DBDEVICE_OTA_INFO\" (" + //
                "\"CHANNEL\" INTEGER PRIMARY KEY ," + // 0: channel
                "\"VERSION\" TEXT," + // 1: version
                "\"DOWNLOAD_URL\" TEXT," + // 2: downloadUrl
                "\"MD5\" TEXT," + // 3: md5
                "\"DESCRIPTION\" TEXT," + // 4: description
                "\"UPLOAD_TIMESTAMP\" INTEGER," + // 5: uploadTimestamp
                "\"FILE_SIZE\" INTEGER," + // 6: fileSize
                "\"DOWNLOADED_FILE\" TEXT);"); // 7: downloadedFile
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBDEVICE_OTA_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBDeviceOtaInfo entity) {
        // Bindings are cleared first, so any null field leaves its parameter NULL instead of
        // keeping the previous entity's value.
        stmt.clearBindings();

        Long channel = entity.getChannel();
        if (channel != null) {
            // Bind positions start at 1: the column at ordinal 0 binds at position 1, and the one
            // at ordinal 7 binds at 8.
            stmt.bindLong(1, channel);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }

        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(3, downloadUrl);
        }

        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(4, md5);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }

        Long uploadTimestamp = entity.getUploadTimestamp();
        if (uploadTimestamp != null) {
            stmt.bindLong(6, uploadTimestamp);
        }

        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            // uploadTimestamp and fileSize are bound as SQLite integers, and a null leaves the
            // column NULL.
            stmt.bindLong(7, fileSize);
        }

        String downloadedFile = entity.getDownloadedFile();
        if (downloadedFile != null) {
            stmt.bindString(8, downloadedFile);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBDeviceOtaInfo entity) {
        // Same bindings as the DatabaseStatement overload, for the platform statement type, so
        // both must change together.
        stmt.clearBindings();

        Long channel = entity.getChannel();
        if (channel != null) {
            stmt.bindLong(1, channel);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }

        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(3, downloadUrl);
        }

        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(4, md5);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }

        Long uploadTimestamp = entity.getUploadTimestamp();
        if (uploadTimestamp != null) {
            stmt.bindLong(6, uploadTimestamp);
        }

        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(7, fileSize);
        }

        String downloadedFile = entity.getDownloadedFile();
        if (downloadedFile != null) {
            stmt.bindString(8, downloadedFile);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the channel column at offset, where this entity's columns start in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBDeviceOtaInfo readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong on a NULL column gives 0. This
        // way a missing size or timestamp stays null.
        DBDeviceOtaInfo entity = new DBDeviceOtaInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // channel
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // version
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // downloadUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // md5
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // uploadTimestamp
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // fileSize
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // downloadedFile
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBDeviceOtaInfo entity, int offset) {
        // Refills an existing entity in place, in the same column order as the constructor above.
        entity.setChannel(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMd5(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUploadTimestamp(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setFileSize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setDownloadedFile(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }

    @Override
    protected final Long updateKeyAfterInsert(DBDeviceOtaInfo entity, long rowId) {
        // The row id is the channel, because CHANNEL is the INTEGER PRIMARY KEY.
        entity.setChannel(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBDeviceOtaInfo entity) {
        if(entity != null) {
            return entity.getChannel();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBDeviceOtaInfo entity) {
        // An entity without a channel is treated as not yet stored.
        return entity.getChannel() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets this DAO update stored rows.
        return true;
    }

}
