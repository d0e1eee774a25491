/*
 * Stores and reads the most recent per-app traffic counters through the greenDAO session held by
 * DataLibApplication. Single writes run the entity's own validation and log instead of writing
 * when it fails; batch writes remove failing entries from the caller's list and write the rest in
 * one transaction. The two threshold methods load every row, zero the received and transmit
 * counters of apps whose uid is missing from the given map, and write the whole set back. Reads
 * pick one row per app, either the newest by date or the one matching a type.
 */
package com.veldato.datalib.database.repository;

import android.content.Context;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppLatestDataRegister;
import com.veldato.datalib.database.greendao.AppLatestDataRegisterDao;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.utils.AppRegisterObject;
import com.veldato.datalib.utils.Log;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppLatestDataRepository {

    final DaoSession daoSession;
    final AppLatestDataRegisterDao dao;

    public AppLatestDataRepository(Context context){
        daoSession = DataLibApplication.getDaoSession();
        dao = daoSession.getAppLatestDataRegisterDao();
    }

    // INSERT
    public long insert(AppLatestDataRegister app_data) {
        long insertbreakdown = 0L;
        if (app_data != null && app_data.validateEntity()) {
            insertbreakdown = dao.insert(app_data);
        }else{
            Log.i("Error al insertar el latest.");
        }
        return insertbreakdown;
    }

    // UPDATE
    public void update(AppLatestDataRegister app_data) {
        // Works as an upsert: an entity with no id yet is inserted, one with an id is updated in
        // place. On a validation failure the entity's fields are logged before the generic error
        // so the offending values can be seen.
        if (app_data != null && app_data.validateEntity()) {
            if(app_data.getId() != null){
                dao.update(app_data);
            } else {
                dao.insert(app_data);
            }
        } else {
            if(app_data != null){
                Log.e(app_data.getType() + " " + app_data.getRoaming() + " " + app_data.getReceived() + " " + app_data.getTransmit() + " " + app_data.getDate() + " " + app_data.getApp_id());

            }

            Log.e("AppLatestDataRepository update - Validation error");
        }
    }

    /**
     * The caller's list must be modifiable, because null or invalid entries are removed from it
     * through the iterator before the batch insert. An empty list skips the DAO call entirely.
     */
    public void insertAll(List<AppLatestDataRegister> app_datas) {
        if (app_datas.size() > 0) {
            Iterator<AppLatestDataRegister> iter = app_datas.iterator();
            while (iter.hasNext()) {
                AppLatestDataRegister mEntity = iter.next();
                if (mEntity == null || !mEntity.validateEntity()) {
                    iter.remove();
                    Log.e("AppLatestDataRegister insertAll - Validation error");
                }
            }
            dao.insertInTx(app_datas);
        }
    }

    /**
     * Same pruning as insertAll but checked with validateUpdateEntity, so the rules for an update
     * can differ from those for a new row.
     */
    public void updateAll(List<AppLatestDataRegister> app_datas) {
        if (app_datas.size() > 0) {
            Iterator<AppLatestDataRegister> iter = app_datas.iterator();
            while (iter.hasNext()) {
                AppLatestDataRegister mEntity = iter.next();
                if (mEntity == null || !mEntity.validateUpdateEntity()) {
                    iter.remove();
                    Log.e("AppLatestDataRegister updateAll - Validation error");
                }
            }
            dao.updateInTx(app_datas);
        }
    }

    /**
     * Behaves the same as insertAll: invalid entries are removed from the given list and the
     * remainder is inserted in one transaction.
     */
    public void proccessInsertInTx(List<AppLatestDataRegister> insertappdataregisters) {
        if (insertappdataregisters.size() > 0) {
            Iterator<AppLatestDataRegister> iter = insertappdataregisters.iterator();
            while (iter.hasNext()) {
                AppLatestDataRegister mEntity = iter.next();
                if (mEntity == null || !mEntity.validateEntity()) {
                    iter.remove();
                    Log.e("AppLatestDataRepository insertAll - Validation error");
                }
            }
            dao.insertInTx(insertappdataregisters);
        }
    }



    // DELETE ALL
    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Every row is written back, changed or not. Example: with map keys {1001} and stored rows for
     * uids 1001 and 1002, only the 1002 row gets received = 0 and transmit = 0, and both rows go
     * to updateAll.
     */
    public void setDafaultMobileThresshold(HashMap<Integer, AppRegisterObject> mobileDataPerApp) {
        List<AppLatestDataRegister> latestList = getAll();
        if (latestList.size() > 0) {
            int deletedUid;
            for (AppLatestDataRegister entity : latestList) {
                deletedUid = entity.getAppDataList().getUid();
                Log.d("uidIterator: " + deletedUid);
                if (!mobileDataPerApp.containsKey(deletedUid)) {
                    Log.d("deletedUid: " + deletedUid);
                    entity.setReceived(0L);
                    entity.setTransmit(0L);
                }
            }
            // Copied into an ArrayList because updateAll prunes invalid entries through the
            // iterator and so needs a modifiable list.
            updateAll(new ArrayList<AppLatestDataRegister>(latestList));
        }
    }

    public void setDafaultWifiThresshold(HashMap<Integer, AppRegisterObject> wifiDataPerApp) {
        List<AppLatestDataRegister> latestList = getAll();
        if (latestList.size() > 0) {
            int deletedUid;
            for (AppLatestDataRegister entity : latestList) {
                deletedUid = entity.getAppDataList().getUid();
                if (!wifiDataPerApp.containsKey(deletedUid)) {
                    entity.setReceived(0L);
                    entity.setTransmit(0L);
                }
            }
            updateAll(new ArrayList<AppLatestDataRegister>(latestList));
        }
    }

    /**
     * Rows are sorted newest date first and the head is returned; null when the app has no row.
     */
    public AppLatestDataRegister getApplicationLatestDataRegistry(long app_id) {
        QueryBuilder<AppLatestDataRegister> qb = dao.queryBuilder();
        List<AppLatestDataRegister> appdataList = qb.where(AppLatestDataRegisterDao.Properties.App_id.eq(app_id))
                .orderDesc(AppLatestDataRegisterDao.Properties.Date).list();
        AppLatestDataRegister myLatest = null;
        if (appdataList.size() > 0) {
            myLatest = appdataList.get(0);
        }
        return myLatest;
    }

    public AppLatestDataRegister getApplicationLatestDataRegistryByType(long app_id, String type) {
        QueryBuilder<AppLatestDataRegister> qb = dao.queryBuilder();
        // type is used as a LIKE pattern, so % or _ in it act as wildcards. unique() yields null
        // when nothing matches and fails when more than one row matches.
        return qb.where(AppLatestDataRegisterDao.Properties.App_id.eq(app_id), AppLatestDataRegisterDao.Properties.Type.like(type)).unique();
    }

    // FIND ALL
    public List<AppLatestDataRegister> getAll() {
        return dao.queryBuilder().listLazy();
    }

    /**
     * Reads the transmit counter of the newest row for the app. An empty result and any exception,
     * including the cast of the query result, both give 0.
     */
    public long totalDataCountTransmit(long app_id) {
        QueryBuilder qb = dao.queryBuilder();
        try {
            ArrayList<AppLatestDataRegister> latestData = (ArrayList<AppLatestDataRegister>) qb.where(AppLatestDataRegisterDao.Properties.App_id.eq(app_id))
                    .orderDesc(AppLatestDataRegisterDao.Properties.Date).list();
            if (latestData.isEmpty()) {
                return 0;
            }
            return latestData.get(0).getTransmit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;

    }

    /**
     * Mirror of totalDataCountTransmit for the received counter, with the same 0 fallbacks.
     */
    public long totalDataCountReceived(long app_id) {
        QueryBuilder qb = dao.queryBuilder();
        try {
            ArrayList<AppLatestDataRegister> latestData = (ArrayList<AppLatestDataRegister>) qb.where(AppLatestDataRegisterDao.Properties.App_id.eq(app_id))
                    .orderDesc(AppLatestDataRegisterDao.Properties.Date).list();
            if (latestData.isEmpty()) {
                return 0;
            }
            return latestData.get(0).getReceived();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns the transmit counter of the single row for this app and type, or 0 when none exists.
     */
    public long totalTxDataCountTransmitType(long app_id, String type) {
        QueryBuilder<AppLatestDataRegister> qb = dao.queryBuilder();
        long transtmit = 0;
        AppLatestDataRegister latest = qb.where(com.veldato.datalib.database.greendao.AppLatestDataRegisterDao.Properties.App_id.eq(app_id),
                AppLatestDataRegisterDao.Properties.Type.like(type)).unique();
        if (latest != null) {
            transtmit = latest.getTransmit();
        }
        return transtmit;
    }

    /**
     * Returns the received counter of the single row for this app and type, or 0 when none exists.
     */
    public long totalRxDataCountTransmitType(long app_id, String type) {
        QueryBuilder<AppLatestDataRegister> qb = dao.queryBuilder();
        long rx = 0;
        AppLatestDataRegister latest = qb.where(com.veldato.datalib.database.greendao.AppLatestDataRegisterDao.Properties.App_id.eq(app_id),
                AppLatestDataRegisterDao.Properties.Type.like(type)).unique();
        if (latest != null) {
            rx = latest.getReceived();
        }
        return rx;
    }

    public int count() {
        // The long count is narrowed to int.
        return (int) dao.count();
    }

    public AppLatestDataRegister findById(long id) {
        QueryBuilder<AppLatestDataRegister> qb = dao.queryBuilder();
        return qb.where(AppLatestDataRegisterDao.Properties.Id.eq(id)).unique();
    }
}
