/*
 * Stores and reads RateHierarchy rows through the greenDAO session from DataLibApplication.
 * insertAll prunes invalid entries from the caller's list before one transactional insert. Reads
 * return all rows or those matching both a rate id and a hierarchy type.
 */
package com.veldato.datalib.database.repository;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.database.greendao.RateHierarchy;
import com.veldato.datalib.database.greendao.RateHierarchyDao;
import com.veldato.datalib.utils.Log;

import java.util.Iterator;
import java.util.List;

public class RateHierarchyRepository {

    private final RateHierarchyDao dao;

    public RateHierarchyRepository() {
        DaoSession daoSession = DataLibApplication.getDaoSession();
        dao = daoSession.getRateHierarchyDao();
    }


    /**
     * The list must be modifiable because null or invalid entries are removed from it. There is no
     * empty check, so an empty list still reaches insertInTx.
     */
    public void insertAll(List<RateHierarchy> entities) {
        Iterator<RateHierarchy> iter = entities.iterator();
        while (iter.hasNext()) {
            RateHierarchy mEntity = iter.next();
            if (mEntity == null || !mEntity.validateEntity()) {
                iter.remove();
                Log.e("RateHierarchyRepository insertAll - Validation error");
            }
        }

        dao.insertInTx(entities);
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    public List<RateHierarchy> getAll() {
        return dao.queryBuilder().listLazy();
    }


    /**
     * Both conditions passed to where must hold, so rows are matched on rate id and hierarchy type
     * together.
     */
    public List<RateHierarchy> getRateHierarchyByType(int idRate, int typeHierarchy) {
        return dao.queryBuilder().where(RateHierarchyDao.Properties.IdRate.eq(idRate),
                RateHierarchyDao.Properties.TypeHierarchy.eq(typeHierarchy)).list();
    }


    public int count() {
        return (int) dao.count();
    }

}
