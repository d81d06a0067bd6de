/*
 * greenDAO data access object that maps DBAccountUser entities to a one-column SQLite table whose
 * only column, _id, is the INTEGER PRIMARY KEY. The static createTable and dropTable hold the
 * schema. The bindValues overrides fill insert and update statements from an entity, readKey and
 * readEntity rebuild values from a cursor row, and updateKeyAfterInsert copies the row id SQLite
 * chose back into the entity. The Properties ordinal has to match the column order in createTable
 * and the bind and cursor positions.
 */
package com.mibetro.mijia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.mibetro.mijia.app.model.DBAccountUser;

/**
 * DAO for table "DBACCOUNT_USER".
*/
public class DBAccountUserDao extends AbstractDao<DBAccountUser, Long> {

    public static final String TABLENAME = "DBACCOUNT_USER";

    /**
     * Properties of entity DBAccountUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 matches cursor offset 0 and bind position 1; the true flag marks this property
         * as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }


    public DBAccountUserDao(DaoConfig config) {
        super(config);
    }

    public DBAccountUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets the call run against a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBACCOUNT_USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBACCOUNT_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBAccountUser entity) {
        // Bindings are cleared first, so a previous entity's id can't linger. When this id is null
        // the parameter stays NULL and SQLite assigns a row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBAccountUser entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, which lets one cursor carry
        // several entities; column 0 is the id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBAccountUser readEntity(Cursor cursor, int offset) {
        DBAccountUser entity = new DBAccountUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBAccountUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
     }

    @Override
    protected final Long updateKeyAfterInsert(DBAccountUser entity, long rowId) {
        // An entity inserted without an id gets the row id SQLite chose, so it can then be found
        // by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBAccountUser entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBAccountUser entity) {
        // An entity with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets this DAO update stored rows.
        return true;
    }

}
