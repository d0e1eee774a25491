/*
 * Keeps timestamped traffic records, each with received and transmit counts, a cost, a type and a
 * roaming flag, and builds totals over them. Writes validate each entity first. Batch writes prune
 * invalid entries from the caller's list before one transactional call. Queries come in two kinds.
 * Some use greenDAO query builders and return entities. Others run raw SQL SUMs over the
 * DATA_REGISTER table, filtered by an inclusive date range, a roaming flag written as 1 or 0, and
 * a type bound as a LIKE parameter. getListDataByDays calls getTotalDataBetween once per day. The
 * billing-cost total reads its window from default SharedPreferences, which is why the constructor
 * keeps the Context.
 */
package com.veldato.datalib.database.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.greendao.DataRegisterDao;
import com.veldato.datalib.utils.Log;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class DataRegisterRepository {

    private final DaoSession daoSession;
    private final DataRegisterDao dao;
    /**
     * Used only to open the default SharedPreferences that hold the billing dates.
     */
    private final Context context;

    public DataRegisterRepository(Context context) {
        this.context = context;
        daoSession = DataLibApplication.getDaoSession();
        dao = daoSession.getDataRegisterDao();
    }

    /**
     * Despite its name this is an upsert: entities without an id are inserted, those with one are
     * updated.
     */
    public void insert(DataRegister entity) {
        if (entity != null && entity.validateEntity()) {
            if (entity.getId() == null) {
                dao.insert(entity);
            } else {
                dao.update(entity);
            }
        } else {
            Log.e("DataRegisterRepository insert - Validation error");
        }
    }

    public void update(DataRegister entity) {
        if (entity != null && entity.validateUpdateEntity()) {
            dao.update(entity);
        } else {
            Log.e("DataRegisterRepository update - Validation error");
        }
    }

    /**
     * A record whose transmit and received are both 0 is deleted rather than stored, so
     * zero-traffic rows do not remain in the table.
     */
    public void updateOrDelete(DataRegister entity) {
        if (entity != null && entity.validateUpdateEntity()) {
            if (entity.getTransmit() == 0 && entity.getReceived() == 0) {
                dao.delete(entity);
            } else {
                dao.update(entity);
            }
        } else {
            Log.e("DataRegisterRepository updateOrDelete - Validation error");
        }
    }

    /**
     * Invalid or null entries are removed from the given list, so it must be modifiable; an empty
     * list is ignored.
     */
    public void insertAll(List<DataRegister> entities) {
        if (entities.size() > 0) {
            Iterator<DataRegister> iter = entities.iterator();
            while (iter.hasNext()) {
                DataRegister mEntity = iter.next();
                if (mEntity == null || !mEntity.validateEntity()) {
                    iter.remove();
                    Log.e("DataRegister insertAll - Validation error");
                }
            }
            dao.insertInTx(entities);
        }
    }

    /**
     * Prunes with validateUpdateEntity, then updates the survivors in one transaction.
     */
    public void updateAll(List<DataRegister> entities) {
        if (entities.size() > 0) {
            Iterator<DataRegister> iter = entities.iterator();
            while (iter.hasNext()) {
                DataRegister mEntity = iter.next();
                if (mEntity == null || !mEntity.validateUpdateEntity()) {
                    iter.remove();
                    Log.e("DataRegister updateAll - Validation error");
                }
            }
            dao.updateInTx(entities);
        }
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Deletes every row dated strictly before the given cutoff. The cutoff is computed by the
     * caller. Matching rows are loaded first and then removed in one transaction.
     */
    public void deleteOlderThan3Moths(Long threeMonthsAgo) {
        QueryBuilder<DataRegister> qb = dao.queryBuilder();
        qb.where(DataRegisterDao.Properties.Date.lt(threeMonthsAgo));
        List<DataRegister> dataRegisterList = qb.list();
        dao.deleteInTx(dataRegisterList);
    }

    /**
     * The type is matched exactly with eq here, unlike the LIKE matching in the read methods.
     * Every matching row's cost is set to 0.0 and written back through updateAll, which may drop
     * rows that fail validation.
     */
    public void resetDataCost(String type, boolean roaming) {
        QueryBuilder<DataRegister> qb = dao.queryBuilder();
        List<DataRegister> list = qb.where(qb.and(DataRegisterDao.Properties.Type.eq(type),
                DataRegisterDao.Properties.Roaming.eq(roaming))).list();
        for (DataRegister entity : list) {
            entity.setCost(0.0);
        }
        updateAll(list);
        list.clear();
    }

    public DataRegister find(long id) {
        // uniqueOrThrow throws when no row has this id instead of returning null.
        return dao.queryBuilder().where(DataRegisterDao.Properties.Id.eq(id)).limit(1).uniqueOrThrow();
    }

    public DataRegister getLast() {
        QueryBuilder<DataRegister> qb = dao.queryBuilder();
        // On an empty table, get(0) throws IndexOutOfBoundsException.
        return qb.orderDesc(DataRegisterDao.Properties.Date).limit(1).list().get(0);
    }

    public List<DataRegister> getAll() {
        return dao.queryBuilder().listLazy();
    }

    public List<DataRegister> get(String type, Boolean roaming) {
        QueryBuilder<DataRegister> qb = dao.queryBuilder();
        return qb.where(qb.and(DataRegisterDao.Properties.Type.like(type),
                DataRegisterDao.Properties.Roaming.eq(roaming))).orderDesc(DataRegisterDao.Properties.Date).list();
    }

    /**
     * Keys are the start of each day in milliseconds and values are that day's total. Each window
     * runs from the day start to the next day start minus 1 ms, inclusive. Example in UTC:
     * dateStart 0 and dateEnd 172800000 give keys 0, 86400000 and 172800000, because the loop runs
     * while start <= dateEnd. The last window therefore reaches 259199999. plusDays follows the
     * default time zone, so a day can be 23 or 25 hours long.
     */
    public HashMap<Long, Long> getListDataByDays(String typeData, boolean roaming, long dateStart, long dateEnd) {

        DateTime start = new DateTime(dateStart);

        HashMap<Long, Long> total = new HashMap<>();
        while (start.getMillis() <= dateEnd) {
            long next = start.plusDays(1).getMillis();
            total.put(start.getMillis(), getTotalDataBetween(typeData, roaming, start.getMillis(), next - 1));
            start = start.plusDays(1);
        }

        return total;
    }

    /**
     * Sums transmit plus received in Java over every row matching the type pattern and roaming
     * flag, with no date limit.
     */
    public long getTotalData(String type, boolean roaming) {
        long total = 0;
        QueryBuilder<DataRegister> qb = dao.queryBuilder();
        List<DataRegister> list = qb.where(qb.and(DataRegisterDao.Properties.Type.like(type),
                DataRegisterDao.Properties.Roaming.eq(roaming))).list();
        for (DataRegister entity : list) {
            total += entity.getTransmit() + entity.getReceived();
        }
        list.clear();
        return total;
    }

    public long getTotalDataBetween(String typeData, boolean roaming, long dateStart, long dateEnd) {
        // Both date bounds are inclusive and the dates are concatenated as numbers. Only the type
        // is passed as a bound parameter. The result is the sum of received plus transmit over the
        // matching rows.
        final String SQL_TOTAL_DATA = "SELECT SUM(" + DataRegisterDao.Properties.Received.columnName + "+" + DataRegisterDao.Properties.Transmit.columnName + ")" +
                " FROM " + "DATA_REGISTER" +
                " WHERE " + DataRegisterDao.Properties.Date.columnName + " >= " + dateStart +
                " AND " + DataRegisterDao.Properties.Date.columnName + " <= " + dateEnd +
                " AND " + DataRegisterDao.Properties.Roaming.columnName + " = " + (roaming ? '1' : '0') +
                " AND " + DataRegisterDao.Properties.Type.columnName + " LIKE ?";

        long result = 0;
        // The cursor is read only when moveToFirst succeeds, and it is closed before returning.
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_DATA, new String[]{String.valueOf(typeData)});
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * type is a numeric string code: "" becomes -1 and selects both wifi and mobile; 1 to 4 select
     * mobile or wifi, each without or with roaming, as the case labels show. A non-numeric string
     * makes parseInt throw NumberFormatException.
     */
    public List<DataRegister> getDatasBetweenDatesByType(DateTime start, DateTime end, String type) {

        QueryBuilder<DataRegister> qb = dao.queryBuilder();

        int t = Integer.parseInt(type.equals("") ? "-1" : type);

        WhereCondition w = null;

        switch (t) {
            case -1:
                w = qb.or(DataRegisterDao.Properties.Type.eq("wifi"), DataRegisterDao.Properties.Type.eq("mobile"));
                break;
            case 1: // Mobile and no Roaming
                w = qb.and(DataRegisterDao.Properties.Type.eq("mobile"), DataRegisterDao.Properties.Roaming.eq(0));
                break;
            case 2: // Mobile and Roaming
                w = qb.and(DataRegisterDao.Properties.Type.eq("mobile"), DataRegisterDao.Properties.Roaming.eq(1));
                break;
            case 3: // WIFI and No Roaming
                w = qb.and(DataRegisterDao.Properties.Type.eq("wifi"), DataRegisterDao.Properties.Roaming.eq(0));
                break;
            case 4: // WIFI and Roaming
                w = qb.and(DataRegisterDao.Properties.Type.eq("wifi"), DataRegisterDao.Properties.Roaming.eq(1));
                break;
        }

        // The type condition is ANDed with an inclusive date range, and results come newest first.
        return qb.orderDesc(DataRegisterDao.Properties.Date).where(qb.and(w, qb.and(DataRegisterDao.Properties.Date.ge(start.getMillis()), DataRegisterDao.Properties.Date.le(end.getMillis())))).list();
    }

    /**
     * Returns all rows dated at or after the given timestamp, unsorted.
     */
    public List<DataRegister> getTotalDataByPeriod(long period) {
        QueryBuilder<DataRegister> qb = dao.queryBuilder();
        return qb.where(DataRegisterDao.Properties.Date.ge(period)).list();

    }

    /**
     * Same filters as getTotalDataBetween but sums the cost column, returned as a double.
     */
    public double getTotalCostBetweenDatesByType(String type, boolean roaming, long dateStart, long dateEnd) {

        final String SQL_TOTAL_DATA = "SELECT SUM(" + DataRegisterDao.Properties.Cost.columnName + ")" +
                " FROM " + "DATA_REGISTER" +
                " WHERE " + DataRegisterDao.Properties.Date.columnName + ">=" + dateStart + " AND " + DataRegisterDao.Properties.Date.columnName + "<=" + dateEnd +
                " AND " + DataRegisterDao.Properties.Roaming.columnName + " = " + (roaming ? '1' : '0') +
                " AND " + DataRegisterDao.Properties.Type.columnName + " LIKE ?";

        double result = 0;
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_DATA, new String[]{String.valueOf(type)});
        if (c.moveToFirst()) {
            result = c.getDouble(0);
        }
        c.close();

        return result;

    }

    /**
     * The window comes from the billing start and end dates in default SharedPreferences. Each
     * defaults to 0 when unset, which limits the sum to rows dated exactly 0.
     */
    public double getTotalCostBillingByType(String type, boolean roaming) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long dateStart = preferences.getLong("start_billing_date_dataLib", 0);
        long dateEnd = preferences.getLong("end_billing_date_dataLib", 0);

        final String SQL_TOTAL_DATA = "SELECT SUM(" + DataRegisterDao.Properties.Cost.columnName + ")" +
                " FROM " + "DATA_REGISTER" +
                " WHERE " + DataRegisterDao.Properties.Date.columnName + ">=" + dateStart + " AND " + DataRegisterDao.Properties.Date.columnName + "<=" + dateEnd +
                " AND " + DataRegisterDao.Properties.Roaming.columnName + " = " + (roaming ? '1' : '0') +
                " AND " + DataRegisterDao.Properties.Type.columnName + " LIKE ?";

        double result = 0;
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_DATA, new String[]{String.valueOf(type)});
        if (c.moveToFirst()) {
            result = c.getDouble(0);
        }
        c.close();
        return result;
    }

    public int count() {
        return (int) dao.count();
    }

    /**
     * Answers through the size of the full lazy list from getAll, not through count().
     */
    public boolean isEmpty() {
        boolean empty = false;

        if (getAll().size() == 0) {
            empty = true;
        }
        return empty;
    }
}
