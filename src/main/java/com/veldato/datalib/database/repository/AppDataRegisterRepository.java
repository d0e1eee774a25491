/*
 * Stores and reads per-app network traffic records through a greenDAO session taken from the
 * application. Each record holds bytes transmitted and received, a type of "mobile" or "wifi", a
 * roaming flag, a date in milliseconds and an app id. Inserts and updates validate each entity
 * first and log an error instead of throwing when validation fails. Reads use greenDAO query
 * builders, raw SQL SUM queries over the APP_DATA_REGISTER table, or sums worked out in Java.
 * Several methods take an int code: 1 is mobile without roaming, 2 mobile roaming, 3 wifi without
 * roaming and 4 wifi roaming.
 */
package com.veldato.datalib.database.repository;

import android.content.Context;
import android.database.Cursor;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppDataRegister;
import com.veldato.datalib.database.greendao.AppDataRegisterDao;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.database.greendao.DataRegisterDao;
import com.veldato.datalib.utils.AppDataRegisterBlock;
import com.veldato.datalib.utils.Log;
import com.veldato.datalib.utils.TimeUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The session and DAO are read from DataLibApplication once, at construction, so a later change to
 * that static session is not seen by an instance that already exists.
 */
public class AppDataRegisterRepository {

    /**
     * Prefix used only in the log line of getTotalBytesBetweenDatesByTypeChecked.
     */
    String TAG = AppDataRegisterRepository.class.getSimpleName();

    DaoSession daoSession;
    AppDataRegisterDao dao;
    Context context;

    /**
     * The context is kept only to build an AppDataListRepository in
     * getTotalBytesBetweenDatesByTypeChecked.
     */
    public AppDataRegisterRepository(Context context) {
        this.context = context;
        this.daoSession = DataLibApplication.getDaoSession();
        this.dao = daoSession.getAppDataRegisterDao();
    }

    /**
     * Inserts a single record only when it is non-null and passes validateInsertEntity. Otherwise
     * the record is dropped and an error is logged, so the caller gets no exception or return
     * value that tells the two cases apart.
     */
    public void insert(AppDataRegister entity) {
        if (entity != null && entity.validateInsertEntity()) {
            dao.insert(entity);
        } else {
            Log.e("AppDataRegisterRepository insert - Validation error");
        }
    }

    /**
     * Same pattern as insert, checked with validateUpdateEntity. updateRegisterMigration saves
     * through this path, so a record that fails update validation stays unchanged there too.
     */
    public void update(AppDataRegister entity) {
        if (entity != null && entity.validateUpdateEntity()) {
            dao.update(entity);
        } else {
            Log.e("AppDataRegisterRepository update - Validation error");
        }
    }

    /**
     * Deletes the record only when all five tests pass: both counters are zero, type and roaming
     * equal the given ones, and the id validates. The counters are unboxed for the comparison with
     * 0, so a record whose transmit or received is still null throws NullPointerException here.
     * Example: a record with transmit 0, received 0, type "wifi" and roaming false is deleted when
     * called with "wifi" and false, but kept when called with "mobile".
     */
    public void deleteIfEmptyRegisterByType(AppDataRegister entity, String type, Boolean roaming) {
        if (entity.getTransmit() == 0 && entity.getReceived() == 0 && entity.getType().equals(type) && entity.getRoaming().equals(roaming) && entity.validateId())
            dao.delete(entity);
    }

    /**
     * Deletes the record whenever validateId passes; the transmit and received counters are not
     * examined.
     */
    public void deleteIfEmptyRegister(AppDataRegister entity) {
        if (entity.validateId())
            dao.delete(entity);
    }

    /**
     * Filters the caller's list in place, removing null entries and entries that fail
     * validateInsertEntity. The list passed in is therefore shorter afterwards and must support
     * Iterator.remove. An empty list returns without touching the DAO.
     */
    public void insertAll(List<AppDataRegister> entities) {
        if (entities.size() > 0) {
            Iterator<AppDataRegister> iter = entities.iterator();
            while (iter.hasNext()) {
                AppDataRegister mEntity = iter.next();
                // Each rejected entry logs its own error. For a list of five with two invalid
                // entries, two errors are logged and three rows are inserted.
                if (mEntity == null || !mEntity.validateInsertEntity()) {
                    iter.remove();
                    Log.e("AppDataRegisterRepository insertAll - Validation error");
                }
            }
            // Writes the remaining entries in one transaction. If every entry was rejected, the
            // list is empty by now and is still passed on.
            dao.insertInTx(entities);
        }
    }

    /**
     * Mirrors insertAll using validateUpdateEntity: null or invalid entries are removed from the
     * caller's list, and the rest are updated together in one transaction.
     */
    public void updateAll(List<AppDataRegister> entities) {
        if (entities.size() > 0) {
            Iterator<AppDataRegister> iter = entities.iterator();
            while (iter.hasNext()) {
                AppDataRegister mEntity = iter.next();
                if (mEntity == null || !mEntity.validateUpdateEntity()) {
                    iter.remove();
                    Log.e("AppDataRegisterRepository updateAll - Validation error");
                }
            }
            dao.updateInTx(entities);
        }
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Deletes every record whose date is strictly less than the given millisecond value. The
     * cutoff comes from the caller, and nothing here checks how far back it lies.
     */
    public void deleteOlderThan3Moths(Long threeMonthsAgo) {
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        qb.where(AppDataRegisterDao.Properties.Date.lt(threeMonthsAgo));
        List<AppDataRegister> appDataRegisterList = qb.list();
        if (appDataRegisterList.size() > 0) {
            Iterator<AppDataRegister> iter = appDataRegisterList.iterator();
            while (iter.hasNext()) {
                AppDataRegister mEntity = iter.next();
                // A record without a valid id is dropped from the batch instead of stopping it, so
                // the other records are still deleted.
                if (mEntity == null || !mEntity.validateId()) {
                    iter.remove();
                    Log.e("AppDataRegisterRepository deleteOlderThan3Moths - Validation error");
                }
            }
            dao.deleteInTx(appDataRegisterList);
        }
    }

    /**
     * Picks the newest record for the app id and type. If either counter is null, it sets that
     * counter to 0 and saves the record through update, so normal validation still applies. Older
     * records for the same app and type are not touched. A record with both counters set, or no
     * matching record, leaves the table unchanged.
     */
    public void updateRegisterMigration(Long appId, String type) {
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        // limit(1) with a descending date order makes unique() return the latest row instead of
        // failing when several rows match.
        qb.limit(1).orderDesc(AppDataRegisterDao.Properties.Date).where(AppDataRegisterDao.Properties.AppId.eq(appId), AppDataRegisterDao.Properties.Type.eq(type));
        AppDataRegister appdataregister = qb.unique();
        if (appdataregister != null && (appdataregister.getTransmit() == null || appdataregister.getReceived() == null)) {
            if (appdataregister.getTransmit() == null)
                appdataregister.setTransmit(0L);
            if (appdataregister.getReceived() == null)
                appdataregister.setReceived(0L);
            update(appdataregister);
        }
    }

    /**
     * Merges records into one block per app id key, sums transmit and received, then sets each
     * block's share of the combined traffic and sorts the blocks. A block keeps the roaming flag,
     * date and type of the first record seen for its key.
     */
    public List<AppDataRegisterBlock> groupedList(List<AppDataRegister> list) {
        Hashtable<Integer, AppDataRegisterBlock> app = new Hashtable<>();
        long total = 0;
        long system = -1;
        for (AppDataRegister a : list) {
            long appid = a.getAppId();
            // Nameless system apps (uid below 10000) are all grouped under the first such app id
            if (a.getAppDataList().getName().equals("") && a.getAppDataList().getUid() < 10000) {
                // The first matching record sets system to its app id. Each later match reuses
                // that id, so all such records add into one block.
                appid = (system == -1) ? system = appid : system;
                Log.i("System " + appid + " " + a.getAppDataList().getPackageName() + " " + a.getAppDataList().getTotalWifi());
            }
            // The map key is the app id narrowed to int, while the block itself keeps the full
            // long id given to setAppid.
            AppDataRegisterBlock aux = app.get(new Integer((int) appid));
            if (aux != null) {
                // aux is the map's own object, so the put below stores the same instance again.
                aux.setTransmit(aux.getTransmit() + a.getTransmit());
                aux.setReceived(aux.getReceived() + a.getReceived());
                app.put(new Integer((int) appid), aux);
            } else {
                aux = new AppDataRegisterBlock();
                aux.setTransmit(a.getTransmit());
                aux.setReceived(a.getReceived());
                aux.setRoaming(a.getRoaming());
                aux.setDate(a.getDate());
                aux.setPercentage(0.0);
                aux.setType(a.getType());
                aux.setAppid(appid);
                app.put(new Integer((int) appid), aux);
            }
            // The running total covers every record, including those merged into the system block,
            // so the percentages below add up to about 100.
            total += a.getReceived() + a.getTransmit();
        }
        List<AppDataRegisterBlock> l = new ArrayList<>();
        Enumeration<AppDataRegisterBlock> e = app.elements();

        while (e.hasMoreElements()) {
            AppDataRegisterBlock a = e.nextElement();
            // When there is no traffic at all, the division is skipped and every percentage stays
            // 0.0. Example: blocks of 300 and 100 bytes give a total of 400, so their percentages
            // are 75.0 and 25.0.
            if (total > 0)
                a.setPercentage((double) (a.getReceived() + a.getTransmit()) / (double) total * 100.0);
            l.add(a);
        }
        // Hashtable enumeration order is unspecified, so this sort sets the output order. Blocks
        // with equal totals may come out in either order.
        Collections.sort(l, new CustomComparator());
        return l;
    }

    /**
     * Returns the record with that id. uniqueOrThrow makes a missing id end in an exception
     * instead of a null.
     */
    public AppDataRegister findById(long id) {
        return dao.queryBuilder().where(AppDataRegisterDao.Properties.Id.eq(id)).limit(1).uniqueOrThrow();
    }

    /**
     * Returns the newest record that matches type, app id and roaming, or null when none match.
     * The type is compared with LIKE, so a type string containing % or _ acts as a pattern.
     * Roaming is compared as 1 or 0, and every matching row is loaded before the first one is
     * taken.
     */
    public AppDataRegister getByTypeByAppidByRoaming(String type, long appid, boolean roaming) {
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        List<AppDataRegister> listRergisters = qb.where(qb.and(AppDataRegisterDao.Properties.Type.like(type), AppDataRegisterDao.Properties.AppId.eq(appid), AppDataRegisterDao.Properties.Roaming.eq(roaming ? 1 : 0))).orderDesc(AppDataRegisterDao.Properties.Date).list();
        return (listRergisters != null && listRergisters.size() > 0 ? listRergisters.get(0) : null);
    }

    /**
     * Reports whether any record has the same type and date as the given one. App id and roaming
     * are not part of the match, so records of different apps count as existing when their type
     * and date coincide.
     */
    public boolean exist(AppDataRegister dataregister) {
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        AppDataRegister previous = qb.where(qb.and(AppDataRegisterDao.Properties.Type.eq(dataregister.getType()), AppDataRegisterDao.Properties.Date.eq(dataregister.getDate()))).limit(1).unique();
        return (previous != null);
    }

    /**
     * Returns a greenDAO lazy list, which reads each entity from an open cursor when it is
     * accessed instead of loading all of them up front.
     */
    public List<AppDataRegister> getAll() {
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        return qb.listLazy();
    }

    /**
     * Sums the counters of one app's records between start and end inclusive for the given type
     * code. The sums are returned in a new AppDataRegister that is not stored, carrying the app id
     * plus the type string and roaming flag that the code selects.
     */
    public AppDataRegister getDatasCountUsageByAppid(long appid, long start, long end, int type) {
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        List<AppDataRegister> registers = new ArrayList<>();
        AppDataRegister app = new AppDataRegister();
        app.setAppId(appid);
        app.setTransmit(0L);
        app.setReceived(0L);
        // A code outside 1 to 4 runs no query, so the result has zero counters and no type or
        // roaming set.
        switch (type) {
            case 1:
                app.setType("mobile");
                app.setRoaming(false);
                registers = dao.queryBuilder().where(qb.and(AppDataRegisterDao.Properties.AppId.eq(appid), AppDataRegisterDao.Properties.Type.eq("mobile"), AppDataRegisterDao.Properties.Roaming.eq(0), AppDataRegisterDao.Properties.Date.ge(start), AppDataRegisterDao.Properties.Date.le(end))).list();
                break;
            case 2:
                app.setType("mobile");
                app.setRoaming(true);
                registers = dao.queryBuilder().where(qb.and(AppDataRegisterDao.Properties.AppId.eq(appid), AppDataRegisterDao.Properties.Type.eq("mobile"), AppDataRegisterDao.Properties.Roaming.eq(1), AppDataRegisterDao.Properties.Date.ge(start), AppDataRegisterDao.Properties.Date.le(end))).list();
                break;
            case 3:
                app.setType("wifi");
                app.setRoaming(false);
                registers = dao.queryBuilder().where(qb.and(AppDataRegisterDao.Properties.AppId.eq(appid), AppDataRegisterDao.Properties.Type.eq("wifi"), AppDataRegisterDao.Properties.Roaming.eq(0), AppDataRegisterDao.Properties.Date.ge(start), AppDataRegisterDao.Properties.Date.le(end))).list();
                break;
            case 4:
                app.setType("wifi");
                app.setRoaming(true);
                registers = dao.queryBuilder().where(qb.and(AppDataRegisterDao.Properties.AppId.eq(appid), AppDataRegisterDao.Properties.Type.eq("wifi"), AppDataRegisterDao.Properties.Roaming.eq(1), AppDataRegisterDao.Properties.Date.ge(start), AppDataRegisterDao.Properties.Date.le(end))).list();
                break;
        }
        // Example: records with transmit 10 and 20 and received 5 and 0 give transmit 30 and
        // received 5.
        for (AppDataRegister a : registers) {
            app.setTransmit(app.getTransmit() + a.getTransmit());
            app.setReceived(app.getReceived() + a.getReceived());
        }
        return app;
    }

    /**
     * Adds transmit and received over all records with the given type and roaming flag, with no
     * date limit. Every matching row is loaded into memory to do this.
     */
    public long getTotalData(String type, boolean roaming) {
        long total = 0;
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        List<AppDataRegister> list = qb.where(qb.and(AppDataRegisterDao.Properties.Type.eq(type), AppDataRegisterDao.Properties.Roaming.eq(roaming))).list();
        for (AppDataRegister entity : list) {
            total += entity.getTransmit() + entity.getReceived();
        }
        return total;
    }

    /**
     * Returns the sum of received plus transmit for one app, type and roaming flag between
     * dateStart and dateEnd inclusive, with SQLite doing the addition. Only the type is bound as a
     * query argument, and it is matched with LIKE. The roaming flag becomes the literal 1 or 0,
     * and the numbers are written directly into the SQL text.
     */
    public long getTotalSum(boolean roaming, long dateStart, long dateEnd, String type, long appId) {
        long total = 0;
        String SQL_TOTAL_SUM = new StringBuilder()
                .append("SELECT SUM(")
                .append(AppDataRegisterDao.Properties.Received.columnName)
                .append(" + ")
                .append(AppDataRegisterDao.Properties.Transmit.columnName)
                .append(")")
                .append("FROM ")
                .append("APP_DATA_REGISTER")
                .append(" WHERE ")
                .append(AppDataRegisterDao.Properties.Type.columnName)
                .append(" LIKE ")
                .append("?")
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Roaming.columnName)
                .append(" = ")
                .append(roaming ? "1" : "0")
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" >= ")
                .append(dateStart)
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" <= ")
                .append(dateEnd)
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.AppId.columnName)
                .append(" = ")
                .append(appId)
                .toString();
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_SUM, new String[]{type});
        // The SUM query yields one row. If no row comes back, total stays 0, and the cursor is
        // closed before returning.
        if (c.moveToFirst()) {
            total = c.getLong(0);
        }
        c.close();
        return total;
    }

    /**
     * Sums only the transmit column of mobile records across all apps for the roaming flag and the
     * inclusive date range. Unlike getTotalSum, there is no app filter.
     */
    public long getMobileTransmitSum(boolean roaming, long dateStart, long dateEnd) {
        String SQL_TOTAL_DATA = new StringBuilder()
                .append("SELECT SUM(")
                .append(AppDataRegisterDao.Properties.Transmit.columnName)
                .append(")")
                .append("FROM ")
                .append("APP_DATA_REGISTER")
                .append(" WHERE ")
                .append(AppDataRegisterDao.Properties.Type.columnName)
                .append(" LIKE ")
                .append("'")
                .append("mobile")
                .append("' AND ")
                .append(AppDataRegisterDao.Properties.Roaming.columnName)
                .append(" = ")
                .append(roaming ? "1" : "0")
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" >= ")
                .append(dateStart)
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" <= ")
                .append(dateEnd)
                .toString();

        long result = 0;
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_DATA, null);
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * Same query shape as getMobileTransmitSum, but it sums the received column.
     */
    public long getMobileReceivedSum(boolean roaming, long dateStart, long dateEnd) {
        String SQL_TOTAL_DATA = new StringBuilder()
                .append("SELECT SUM(")
                .append(AppDataRegisterDao.Properties.Received.columnName)
                .append(")")
                .append(" FROM ")
                .append("APP_DATA_REGISTER")
                .append(" WHERE ")
                .append(AppDataRegisterDao.Properties.Type.columnName)
                .append(" LIKE ")
                .append("'")
                .append("mobile")
                .append("' AND ")
                .append(AppDataRegisterDao.Properties.Roaming.columnName)
                .append(" = ")
                .append(roaming ? "1" : "0")
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" >= ")
                .append(dateStart)
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" <= ")
                .append(dateEnd)
                .toString();

        long result = 0;
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_DATA, null);
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * Wifi counterpart of getMobileReceivedSum: sums the received bytes of every app's wifi
     * records for the roaming flag within the inclusive range.
     */
    public long getWifiReceivedSum(boolean roaming, long dateStart, long dateEnd) {
        String SQL_TOTAL_DATA = new StringBuilder()
                .append("SELECT SUM(")
                .append(AppDataRegisterDao.Properties.Received.columnName)
                .append(")")
                .append(" FROM ")
                .append("APP_DATA_REGISTER")
                .append(" WHERE ")
                .append(AppDataRegisterDao.Properties.Type.columnName)
                .append(" LIKE ")
                .append("'")
                .append("wifi")
                .append("' AND ")
                .append(AppDataRegisterDao.Properties.Roaming.columnName)
                .append(" = ")
                .append(roaming ? "1" : "0")
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" >= ")
                .append(dateStart)
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" <= ")
                .append(dateEnd)
                .toString();

        long result = 0;
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_DATA, null);
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * Wifi counterpart of getMobileTransmitSum: sums the transmit column of wifi records.
     */
    public long getWifiTransmitSum(boolean roaming, long dateStart, long dateEnd) {
        String SQL_TOTAL_DATA = new StringBuilder()
                .append("SELECT SUM(")
                .append(AppDataRegisterDao.Properties.Transmit.columnName)
                .append(")")
                .append(" FROM ")
                .append("APP_DATA_REGISTER")
                .append(" WHERE ")
                .append(AppDataRegisterDao.Properties.Type.columnName)
                .append(" LIKE ")
                .append("'")
                .append("wifi")
                .append("' AND ")
                .append(AppDataRegisterDao.Properties.Roaming.columnName)
                .append(" = ")
                .append(roaming ? "1" : "0")
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" >= ")
                .append(dateStart)
                .append(" AND ")
                .append(AppDataRegisterDao.Properties.Date.columnName)
                .append(" <= ")
                .append(dateEnd)
                .toString();

        long result = 0;
        Cursor c = daoSession.getDatabase().rawQuery(SQL_TOTAL_DATA, null);
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * Builds one megabyte figure for each start-to-end interval that TimeUtils.getDaysOfTheWeek
     * returns, in the map's iteration order. Only checked apps of the given type code are counted.
     */
    public List<Integer> getMegaBytesPerDayOfTheWeekByTypeChecked(DateTime start,
                                                                  DateTime end,
                                                                  String type) {
        List<Integer> list = new ArrayList<>();
        Map<DateTime, DateTime> weekDates = TimeUtils.getDaysOfTheWeek(start, end);
        for (Map.Entry<DateTime, DateTime> e : weekDates.entrySet()) {
            long bytes = getTotalBytesBetweenDatesByTypeChecked(e.getKey(), e.getValue(), type);
            // Both divisions are whole-number divisions on a long, so any fraction is gone before
            // Math.round sees the value. 1,572,864 bytes becomes 1536 and then 1, and 1,048,575
            // bytes becomes 0.
            int megabytes = Math.round(bytes / 1024 / 1024);
            list.add(megabytes);
        }
        return list;
    }

    /**
     * Works like the per-day method, but over the intervals from TimeUtils.getSixHoursOfTheDay.
     * Each value is likewise truncated to whole megabytes.
     */
    public List<Integer> getMegaBytesPerHourOfTheDayByTypeChecked(DateTime start,
                                                                  DateTime end,
                                                                  String type) {
        List<Integer> list = new ArrayList<>();
        Map<DateTime, DateTime> weekDates = TimeUtils.getSixHoursOfTheDay(start, end);
        for (Map.Entry<DateTime, DateTime> e : weekDates.entrySet()) {
            long bytes = getTotalBytesBetweenDatesByTypeChecked(e.getKey(), e.getValue(), type);
            int megabytes = Math.round(bytes / 1024 / 1024);
            list.add(megabytes);
        }
        return list;
    }

    /**
     * Totals transmit plus received for the checked apps between start and end inclusive, for the
     * type string that getDatasBetweenDatesByIdTypeChecked turns into a filter. Each call builds a
     * new AppDataListRepository to fetch the checked ids.
     */
    public long getTotalBytesBetweenDatesByTypeChecked(DateTime start,
                                                       DateTime end,
                                                       String type) {
        long total = 0;
        AppDataListRepository appdatalistRepository = new AppDataListRepository(context);
        ArrayList<Long> listIds = appdatalistRepository.getIdsChecked();
        if (listIds != null) {
            List<AppDataRegister> list = getDatasBetweenDatesByIdTypeChecked(listIds, start, end, type);
            if (list != null) {
                for (AppDataRegister entity : list) {
                    // The query already limits rows to the checked ids. This second test reads the
                    // related AppDataList of each row, so a row counts only if that entity also
                    // reports checkApp.
                    if (entity.getAppDataList().getCheckApp()) {
                        total += entity.getTransmit() + entity.getReceived();
                        Log.i(TAG + " - app " + entity.getAppId() + " received " + entity.getReceived() + " transmit " + entity.getTransmit());
                    }
                }
                // Clearing only empties the local result list; the total has already been
                // computed.
                list.clear();
            }
        }
        return total;
    }

    /**
     * Returns the records for the given app ids between start and end inclusive, newest first,
     * filtered by a type code passed as a string. An empty id list returns null, not an empty
     * list.
     */
    public List<AppDataRegister> getDatasBetweenDatesByIdTypeChecked(
            List<Long> appIds,
            DateTime start,
            DateTime end,
            String type) {
        List<AppDataRegister> list = null;
        if (appIds.size() > 0) {
            QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
            // An empty string becomes -1, which selects both wifi and mobile with any roaming. Any
            // other text must parse as an integer, or Integer.parseInt throws
            // NumberFormatException. Example: "3" selects wifi without roaming.
            int t = Integer.parseInt(type.equals("") ? "-1" : type);
            WhereCondition w = null;

            switch (t) {
                case -1:
                    w = qb.or(
                            AppDataRegisterDao.Properties.Type.eq("wifi"),
                            AppDataRegisterDao.Properties.Type.eq("mobile"));
                    break;
                case 1:
                    w = qb.and(AppDataRegisterDao.Properties.Type.eq("mobile"),
                            AppDataRegisterDao.Properties.Roaming.eq(0));
                    break;
                case 2:
                    w = qb.and(AppDataRegisterDao.Properties.Type.eq("mobile"),
                            AppDataRegisterDao.Properties.Roaming.eq(1));
                    break;
                case 3:
                    w = qb.and(AppDataRegisterDao.Properties.Type.eq("wifi"),
                            AppDataRegisterDao.Properties.Roaming.eq(0));
                    break;
                case 4:
                    w = qb.and(AppDataRegisterDao.Properties.Type.eq("wifi"),
                            AppDataRegisterDao.Properties.Roaming.eq(1));
                    break;
            }

            // The type condition, the date bounds and the id list are joined with AND, so a row
            // must meet all three.
            list = qb
                    .orderDesc(AppDataRegisterDao.Properties.Date)
                    .where(qb.and(w, qb.and(AppDataRegisterDao.Properties.Date.ge(start.getMillis()),
                            AppDataRegisterDao.Properties.Date.le(end.getMillis()),
                            AppDataRegisterDao.Properties.AppId.in(appIds))))
                    .list();
        }
        return list;
    }

    /**
     * Builds ranked per-app blocks for one type code between start inclusive and end exclusive.
     * Only records where transmit or received reaches the minimum are kept, and groupedList does
     * the grouping, percentages and ordering.
     */
    public List<AppDataRegisterBlock> getAppDataBetweenDatesByType(DateTime start,
                                                                   DateTime end,
                                                                   int type) {
        QueryBuilder<AppDataRegister> qb = dao.queryBuilder();
        WhereCondition w = null;

        // Threshold in bytes. A record passes if either counter reaches it, so transmit 20000 with
        // received 0 is kept, while 10000 and 10000 is dropped.
        long minimum = 15360L;

        switch (type) {
            case 1:
                w = qb.and(AppDataRegisterDao.Properties.Type.eq("mobile"),
                        AppDataRegisterDao.Properties.Roaming.eq(0),
                        qb.or(AppDataRegisterDao.Properties.Transmit.ge(minimum),
                                AppDataRegisterDao.Properties.Received.ge(minimum))
                );
                break;
            case 2:
                w = qb.and(AppDataRegisterDao.Properties.Type.eq("mobile"),
                        AppDataRegisterDao.Properties.Roaming.eq(1),
                        qb.or(AppDataRegisterDao.Properties.Transmit.ge(minimum),
                                AppDataRegisterDao.Properties.Received.ge(minimum))
                );
                break;
            case 3:
                w = qb.and(AppDataRegisterDao.Properties.Type.eq("wifi"),
                        AppDataRegisterDao.Properties.Roaming.eq(0),
                        qb.or(AppDataRegisterDao.Properties.Transmit.ge(minimum),
                                AppDataRegisterDao.Properties.Received.ge(minimum))
                );
                break;
            case 4:
                w = qb.and(AppDataRegisterDao.Properties.Type.eq("wifi"),
                        AppDataRegisterDao.Properties.Roaming.eq(1),
                        qb.or(AppDataRegisterDao.Properties.Transmit.ge(minimum),
                                AppDataRegisterDao.Properties.Received.ge(minimum))
                );
                break;
        }

        // end is compared with lt here, unlike the inclusive end used in the other range queries,
        // so a record dated exactly at end is left out.
        List<AppDataRegister> list = qb.orderDesc(AppDataRegisterDao.Properties.Date)
                .where(qb.and(w, qb.and(
                        AppDataRegisterDao.Properties.Date.ge(start.getMillis()),
                        AppDataRegisterDao.Properties.Date.lt(end.getMillis()))))
                .list();

        // Percentages are computed from the records kept here only, so traffic below the threshold
        // or outside the range is not part of the total.
        return groupedList(list);
    }

    /**
     * The DAO's long row count is narrowed to int.
     */
    public int count() {
        return (int) dao.count();
    }

    // Sorts blocks by total traffic, largest first
    public class CustomComparator implements Comparator<AppDataRegisterBlock> {
        @Override
        public int compare(AppDataRegisterBlock o1, AppDataRegisterBlock o2) {
            // The arguments go to Long.compare in reverse order so the sort runs largest first.
            // Example: with totals of 500 and 200, the 500 block comes first.
            return Long.compare(o2.getReceived() + o2.getTransmit(), o1.getReceived() + o1.getTransmit());
        }
    }


}
