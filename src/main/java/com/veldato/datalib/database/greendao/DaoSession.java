/*
 * Creates and holds one DAO per entity type for a single SQLiteDatabase, and registers each DAO
 * with greenDAO's AbstractDaoSession so that generic session calls find it by entity class. Each
 * DaoConfig comes from a shared map, is cloned, and is given its own identity scope of the
 * requested type, so caches are not shared between sessions. Entities that hold this session use
 * its getters to reach their own DAO and related DAOs, as AppDataRegister does when it loads its
 * AppDataList.
 */
package com.veldato.datalib.database.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones; each one owns the identity scope that clear() empties.
     */
    private final DaoConfig dataRegisterDaoConfig;
    private final DaoConfig appDataRegisterDaoConfig;
    private final DaoConfig appDataListDaoConfig;
    private final DaoConfig appLatestDataRegisterDaoConfig;
    private final DaoConfig alarmDaoConfig;
    private final DaoConfig rateHierarchyDaoConfig;
    private final DaoConfig rateDataDaoConfig;

    private final DataRegisterDao dataRegisterDao;
    private final AppDataRegisterDao appDataRegisterDao;
    private final AppDataListDao appDataListDao;
    private final AppLatestDataRegisterDao appLatestDataRegisterDao;
    private final AlarmDao alarmDao;
    private final RateHierarchyDao rateHierarchyDao;
    private final RateDataDao rateDataDao;

    /**
     * daoConfigMap needs an entry for all seven DAO classes; a missing entry makes get return
     * null, and the following clone call then throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the shared map's configs untouched, so initIdentityScope affects only
        // this session.
        dataRegisterDaoConfig = daoConfigMap.get(DataRegisterDao.class).clone();
        dataRegisterDaoConfig.initIdentityScope(type);

        appDataRegisterDaoConfig = daoConfigMap.get(AppDataRegisterDao.class).clone();
        appDataRegisterDaoConfig.initIdentityScope(type);

        appDataListDaoConfig = daoConfigMap.get(AppDataListDao.class).clone();
        appDataListDaoConfig.initIdentityScope(type);

        appLatestDataRegisterDaoConfig = daoConfigMap.get(AppLatestDataRegisterDao.class).clone();
        appLatestDataRegisterDaoConfig.initIdentityScope(type);

        alarmDaoConfig = daoConfigMap.get(AlarmDao.class).clone();
        alarmDaoConfig.initIdentityScope(type);

        rateHierarchyDaoConfig = daoConfigMap.get(RateHierarchyDao.class).clone();
        rateHierarchyDaoConfig.initIdentityScope(type);

        rateDataDaoConfig = daoConfigMap.get(RateDataDao.class).clone();
        rateDataDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, and each receives
        // this session.
        dataRegisterDao = new DataRegisterDao(dataRegisterDaoConfig, this);
        appDataRegisterDao = new AppDataRegisterDao(appDataRegisterDaoConfig, this);
        appDataListDao = new AppDataListDao(appDataListDaoConfig, this);
        appLatestDataRegisterDao = new AppLatestDataRegisterDao(appLatestDataRegisterDaoConfig, this);
        alarmDao = new AlarmDao(alarmDaoConfig, this);
        rateHierarchyDao = new RateHierarchyDao(rateHierarchyDaoConfig, this);
        rateDataDao = new RateDataDao(rateDataDaoConfig, this);

        // registerDao maps each entity class to its DAO, so generic calls such as insert(entity)
        // on the session are routed by the entity's class.
        registerDao(DataRegister.class, dataRegisterDao);
        registerDao(AppDataRegister.class, appDataRegisterDao);
        registerDao(AppDataList.class, appDataListDao);
        registerDao(AppLatestDataRegister.class, appLatestDataRegisterDao);
        registerDao(Alarm.class, alarmDao);
        registerDao(RateHierarchy.class, rateHierarchyDao);
        registerDao(RateData.class, rateDataDao);
    }
    
    /**
     * Empties every identity scope, so later loads read rows from the database instead of
     * returning cached instances; objects already held by callers keep their current field values.
     */
    public void clear() {
        dataRegisterDaoConfig.getIdentityScope().clear();
        appDataRegisterDaoConfig.getIdentityScope().clear();
        appDataListDaoConfig.getIdentityScope().clear();
        appLatestDataRegisterDaoConfig.getIdentityScope().clear();
        alarmDaoConfig.getIdentityScope().clear();
        rateHierarchyDaoConfig.getIdentityScope().clear();
        rateDataDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single instance created in the constructor, so repeated calls share
     * one DAO and its cache.
     */
    public DataRegisterDao getDataRegisterDao() {
        return dataRegisterDao;
    }

    public AppDataRegisterDao getAppDataRegisterDao() {
        return appDataRegisterDao;
    }

    public AppDataListDao getAppDataListDao() {
        return appDataListDao;
    }

    public AppLatestDataRegisterDao getAppLatestDataRegisterDao() {
        return appLatestDataRegisterDao;
    }

    public AlarmDao getAlarmDao() {
        return alarmDao;
    }

    public RateHierarchyDao getRateHierarchyDao() {
        return rateHierarchyDao;
    }

    public RateDataDao getRateDataDao() {
        return rateDataDao;
    }

}
