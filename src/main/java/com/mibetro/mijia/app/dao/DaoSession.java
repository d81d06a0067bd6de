/*
 * Gives one unit of work its own set of DAOs over the shared database. For each DAO, the
 * constructor clones its config from the master's map and sets the chosen identity scope on the
 * copy, so the master and other sessions keep theirs. It then builds the DAO and registers it
 * under its entity class, so the base session's generic insert, load and delete find it by type.
 * The getters return the same DAO instances for the session's whole life.
 */
package com.mibetro.mijia.app.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.mibetro.mijia.app.model.DBAccountUser;
import com.mibetro.mijia.app.model.DBAccountUserInfo;
import com.mibetro.mijia.app.model.DBDeviceOtaInfo;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dBAccountUserDaoConfig;
    private final DaoConfig dBAccountUserInfoDaoConfig;
    private final DaoConfig dBDeviceOtaInfoDaoConfig;

    private final DBAccountUserDao dBAccountUserDao;
    private final DBAccountUserInfoDao dBAccountUserInfoDao;
    private final DBDeviceOtaInfoDao dBDeviceOtaInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class the master never registered, and clone would then
        // throw, so every DAO built here must also be registered in DaoMaster's constructor.
        dBAccountUserDaoConfig = daoConfigMap.get(DBAccountUserDao.class).clone();
        dBAccountUserDaoConfig.initIdentityScope(type);

        dBAccountUserInfoDaoConfig = daoConfigMap.get(DBAccountUserInfoDao.class).clone();
        dBAccountUserInfoDaoConfig.initIdentityScope(type);

        dBDeviceOtaInfoDaoConfig = daoConfigMap.get(DBDeviceOtaInfoDao.class).clone();
        dBDeviceOtaInfoDaoConfig.initIdentityScope(type);

        dBAccountUserDao = new DBAccountUserDao(dBAccountUserDaoConfig, this);
        dBAccountUserInfoDao = new DBAccountUserInfoDao(dBAccountUserInfoDaoConfig, this);
        dBDeviceOtaInfoDao = new DBDeviceOtaInfoDao(dBDeviceOtaInfoDaoConfig, this);

        registerDao(DBAccountUser.class, dBAccountUserDao);
        registerDao(DBAccountUserInfo.class, dBAccountUserInfoDao);
        registerDao(DBDeviceOtaInfo.class, dBDeviceOtaInfoDao);
    }

    public DBAccountUserDao getDBAccountUserDao() {
        return dBAccountUserDao;
    }

    public DBAccountUserInfoDao getDBAccountUserInfoDao() {
        return dBAccountUserInfoDao;
    }

    public DBDeviceOtaInfoDao getDBDeviceOtaInfoDao() {
        return dBDeviceOtaInfoDao;
    }

}
