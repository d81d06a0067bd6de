/*
 * Holds one DAO per entity for a single unit of work. The constructor copies each DAO's config
 * from the DaoMaster's shared map and gives the copy its own identity scope of the requested type.
 * It then builds the DAO on that copy and registers the DAO under its entity class. Sessions
 * therefore share table setup but not cached entities.
 */
package com.ralledor.cardvr.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.DBUserDevice;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dBDeviceDaoConfig;
    private final DaoConfig dBUserDeviceDaoConfig;

    private final DBDeviceDao dBDeviceDao;
    private final DBUserDeviceDao dBUserDeviceDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope per session; initializing it on the shared config would
        // let sessions see each other's cached objects. The config must be ready before the DAO is
        // built on it.
        dBDeviceDaoConfig = daoConfigMap.get(DBDeviceDao.class).clone();
        dBDeviceDaoConfig.initIdentityScope(type);

        dBUserDeviceDaoConfig = daoConfigMap.get(DBUserDeviceDao.class).clone();
        dBUserDeviceDaoConfig.initIdentityScope(type);

        dBDeviceDao = new DBDeviceDao(dBDeviceDaoConfig, this);
        dBUserDeviceDao = new DBUserDeviceDao(dBUserDeviceDaoConfig, this);

        // Links each entity class to its DAO so the base class's generic methods, given only an
        // entity, can find the DAO that stores it.
        registerDao(DBDevice.class, dBDeviceDao);
        registerDao(DBUserDevice.class, dBUserDeviceDao);
    }

    public DBDeviceDao getDBDeviceDao() {
        return dBDeviceDao;
    }

    public DBUserDeviceDao getDBUserDeviceDao() {
        return dBUserDeviceDao;
    }

}
