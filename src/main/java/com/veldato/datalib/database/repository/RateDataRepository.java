/*
 * Stores and looks up RateData rows through the greenDAO session from DataLibApplication. Updates
 * and batch inserts check the entity's validation first. Lookups select by cost type, or by a data
 * limit of at least 1.
 */
package com.veldato.datalib.database.repository;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.database.greendao.RateData;
import com.veldato.datalib.database.greendao.RateDataDao;
import com.veldato.datalib.utils.Log;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Iterator;
import java.util.List;

public class RateDataRepository {

    private final RateDataDao dao;

    public RateDataRepository() {
        DaoSession daoSession = DataLibApplication.getDaoSession();
        dao = daoSession.getRateDataDao();
    }

    // UPDATE
    public void update(RateData mEntity) {
        if (mEntity != null && mEntity.validateUpdateEntity()) {
            dao.update(mEntity);
        } else {
            Log.e("RateDataRepository update - Validation error");
        }
    }

    /**
     * There is no empty-list check here: invalid or null entries are removed from the caller's
     * list, and whatever remains, possibly nothing, goes to insertInTx.
     */
    public void insertAll(List<RateData> entities) {
        Iterator<RateData> iter = entities.iterator();
        while (iter.hasNext()) {
            RateData mEntity = iter.next();
            if (mEntity == null || !mEntity.validateEntity()) {
                iter.remove();
                Log.e("RateDataRepository insertAll - Validation error");
            }
        }

        dao.insertInTx(entities);
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    public RateData getRateDataByType(int costType) {
        // limit(1) keeps unique() from failing on several matches, so this returns the first
        // matching row or null.
        return dao.queryBuilder().where(RateDataDao.Properties.CostType.eq(costType)).limit(1).unique();
    }

    public List<RateData> getAll() {
        return dao.loadAll();
    }

    public List<RateData> getRateDataBono() {
        QueryBuilder<RateData> qb = dao.queryBuilder();
        // Selects every rate whose LimitData is 1 or more.
        return qb.where(RateDataDao.Properties.LimitData.ge(1)).list();
    }


    public int count() {
        return (int) dao.count();
    }


}
