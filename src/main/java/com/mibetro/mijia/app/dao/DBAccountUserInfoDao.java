/*
 * greenDAO data access object for DBAccountUserInfo entities, stored in a table whose single
 * column, _id, is the INTEGER PRIMARY KEY. createTable and dropTable manage the schema, the two
 * bindValues overloads write an entity into a statement, readKey and readEntity read one back from
 * a cursor, and updateKeyAfterInsert stores the row id SQLite assigned. The column order in
 * createTable, the Properties ordinal, bind position 1 and cursor offset 0 all have to stay in
 * step.
 */
package com.mibetro.mijia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.mibetro.mijia.app.model.DBAccountUserInfo;

/**
 * DAO for table "DBACCOUNT_USER_INFO".
*/
public class DBAccountUserInfoDao extends AbstractDao<DBAccountUserInfo, Long> {

    public static final String TABLENAME = "DBACCOUNT_USER_INFO";

    /**
     * Properties of entity DBAccountUserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 stands for cursor column offset 0 and bind position 1; the true flag marks the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }


    public DBAccountUserInfoDao(DaoConfig config) {
        super(config);
    }

    public DBAccountUserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, creating the table on a database that already has it is not an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBACCOUNT_USER_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBACCOUNT_USER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBAccountUserInfo entity) {
        // Clearing first stops a previous entity's id from staying bound. When this id is null,
        // the parameter stays NULL and SQLite chooses the row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBAccountUserInfo entity) {
        // Same binding as the DatabaseStatement overload, for the platform statement type, so both
        // must change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at offset, where this entity's columns begin in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBAccountUserInfo readEntity(Cursor cursor, int offset) {
        DBAccountUserInfo entity = new DBAccountUserInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBAccountUserInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
     }

    @Override
    protected final Long updateKeyAfterInsert(DBAccountUserInfo entity, long rowId) {
        // An entity inserted without an id receives the row id that SQLite picked.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBAccountUserInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBAccountUserInfo entity) {
        // An entity without an id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets this DAO update stored rows.
        return true;
    }

}
