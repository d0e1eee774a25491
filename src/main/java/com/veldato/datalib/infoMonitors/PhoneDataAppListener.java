/*
 * Turns per-app traffic counters into stored usage totals for mobile and then Wi-Fi. For each app,
 * the previous counter reading is kept as a baseline row, and the difference from the current
 * counter is added to that app's daily register. The sum of all apps' differences goes into an
 * hourly global register that also carries a cost. The baseline rows and the daily registers are
 * queued during both passes and written in batches at the end. Per-app billing-period totals are
 * then recomputed from the daily registers.
 */
package com.veldato.datalib.infoMonitors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.AppDataRegister;
import com.veldato.datalib.database.greendao.AppLatestDataRegister;
import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.AppDataRegisterRepository;
import com.veldato.datalib.database.repository.AppLatestDataRepository;
import com.veldato.datalib.database.repository.DataRegisterRepository;
import com.veldato.datalib.infoManagement.CalculateCostData;
import com.veldato.datalib.utils.AppRegisterObject;
import com.veldato.datalib.utils.CommonMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class PhoneDataAppListener {

    /**
     * Used to build every repository and preferences instance, and also serves as the lock object
     * in setAppMonitorTest.
     */
    private final Context context;

    public PhoneDataAppListener(Context context) {
        this.context = context;
    }

    /**
     * Runs one full sampling cycle. It locks this instance and then the context, so overlapping
     * calls on the same listener run one after the other.
     */
    protected synchronized void setAppMonitorTest() {

        synchronized (context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long tempGlobalRx = 0;
            long tempGlobalTx = 0;
            // Start of the current hour, for example 14:37:12 becomes 14:00:00.000. It is used as
            // the date for new daily and hourly rows, while currentTime stamps the baselines.
            long latestDate = getDataDateFormat();
            long currentTime = new DateTime().getMillis();
            boolean actualRoaming = DataLibApplication.isRoaming(context);
            // Roaming state kept in preferences, written onto baseline rows. Daily registers use
            // actualRoaming instead.
            boolean mIsLatestRoaming = prefs.getBoolean("last_type_roaming_dataLib", false);
            SparseArray<Long> app_list = new SparseArray<>();
            AppDataListRepository appDataListRepository = new AppDataListRepository(context);
            AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(context);
            AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(context);
            XtQtaquidMonitor app = new XtQtaquidMonitor();
            String type = "mobile";
            HashMap<Integer, AppRegisterObject> hashMapPerApp = app.getMobileDataPerApp();
            List<AppDataRegister> appDataRegisterToInsert = new ArrayList<>();
            List<AppDataRegister> appDataRegisterToUpdate = new ArrayList<>();
            List<AppLatestDataRegister> listOfUpdateThresholds = new ArrayList<>();

            // If a pass's map is null, that pass is skipped entirely, including the global
            // accumulation for that type.
            for (int i = 0; i <= 1; i++) { // Two iterations, one for mobile and one for wifi
                if (hashMapPerApp != null) {

                    // Collecting the app id of every uid with traffic
                    for(Map.Entry<Integer, AppRegisterObject> appTempEntry : hashMapPerApp.entrySet()) {

                        int uid = Integer.parseInt(appTempEntry.getKey().toString());
                        AppDataList temp = appDataListRepository.getAppByUid(uid);

                        // Here appRegisterObject and app have the same uid
                        if (temp == null) {  // this indicates that there is no data for an App in the DB but somehow, register some app_list
                            // The uid is not in the app list yet, so an AppDataList entry is
                            // obtained from the helper, and its uid and id are used just like a
                            // stored one.
                            temp = CommonMethods.getPackageName(context, uid, true);
                        }
                        // Maps uid to app row id. The same SparseArray is reused for the Wi-Fi
                        // pass, which is why it is cleared after each pass.
                        app_list.put(temp.getUid(), temp.getId());
                    }

                    for (int j = app_list.size() - 1; j >= 0; j--) {

                        int key = app_list.keyAt(j);
                        long appid = app_list.get(key);
                        long mTempConsolidatorFlowControl;
                        long appRx;
                        long appTx;
                        long diffRx;
                        long diffTx;

                        // The baseline is looked up by app id and type only. Roaming is not part
                        // of the key.
                        AppLatestDataRegister appLatestDataThresholdRegister = appLatestDataRepository.getApplicationLatestDataRegistryByType(appid, type);

                        if(appLatestDataThresholdRegister == null ) {
                            appLatestDataThresholdRegister = new AppLatestDataRegister();

                            appLatestDataThresholdRegister.setType(type);
                            appLatestDataThresholdRegister.setRoaming(mIsLatestRoaming);
                            // The preference holds "received:transmit" when set. It seeds the
                            // first baseline created in this call and is then reset to "-1", so
                            // any later new baselines in the same call start from 0.
                            if (!prefs.getString("app_added_dataLib", "-1").equals(String.valueOf(-1))) {
                                String[] dataAppAdded = prefs.getString("app_added_dataLib", "-1").split(":");
                                appLatestDataThresholdRegister.setTransmit(Long.parseLong(dataAppAdded[1]));
                                appLatestDataThresholdRegister.setReceived(Long.parseLong(dataAppAdded[0]));
                            } else {
                                appLatestDataThresholdRegister.setTransmit(0L);
                                appLatestDataThresholdRegister.setReceived(0L);
                            }
                            appLatestDataThresholdRegister.setDate(latestDate);
                            appLatestDataThresholdRegister.setApp_id(appid);

                            appLatestDataThresholdRegister.setId(appLatestDataRepository.insert(appLatestDataThresholdRegister));
                            // Clears the seed right after its first use, so it cannot be applied
                            // to a second app.
                            prefs.edit().putString("app_added_dataLib", String.valueOf(-1)).apply();
                        }

                        appTx = hashMapPerApp.get(key).getTransmit();
                        // The increment is the current cumulative counter minus the last stored
                        // reading. For example, a baseline of 4000 and a current value of 4600
                        // give 600.
                        diffTx = appTx - appLatestDataThresholdRegister.getTransmit();
                        appRx = hashMapPerApp.get(key).getReceived();
                        diffRx = appRx - appLatestDataThresholdRegister.getReceived();

                        // Counters went backwards (reset), so the current values are the increment
                        if(diffRx < 0 || diffTx < 0 ) {
                            // If either counter moved backwards, both increments become the full
                            // current values. For example, a baseline rx of 5000 with a current rx
                            // of 1200 gives diffRx = 1200 and diffTx = appTx.
                            mTempConsolidatorFlowControl = 0;
                            diffTx = appTx - mTempConsolidatorFlowControl;
                            diffRx = appRx - mTempConsolidatorFlowControl;
                        }

                        /** Global Data Consumption (all apps) */
                        tempGlobalRx += diffRx;
                        // Totals for this pass feed accumulateInDataRegister and are reset to zero
                        // afterwards.
                        tempGlobalTx += diffTx;

                        // Apps with no traffic since the last reading leave their daily register
                        // untouched, but their baseline is still refreshed below.
                        if (diffRx != 0 || diffTx != 0) {
                            AppDataRegister dataTemp = appDataRegisterRepository.getByTypeByAppidByRoaming(type, appid, actualRoaming);
                            if (dataTemp == null) {
                                dataTemp = new AppDataRegister();
                                // A daily register is dated at midnight of the current hour's day.
                                dataTemp.setDate(new DateTime(latestDate).withTime(0,0,0,0).getMillis());
                                dataTemp.setType(type);
                                dataTemp.setRoaming(actualRoaming);
                                dataTemp.setTransmit(diffTx);
                                dataTemp.setReceived(diffRx);
                                dataTemp.setAppId(appid);
                                appDataRegisterToInsert.add(dataTemp);

                            } else {
                                dataTemp.setTransmit(dataTemp.getTransmit() + diffTx);
                                dataTemp.setReceived(dataTemp.getReceived() + diffRx);
                                // The increment is added to the existing row, even when that row
                                // belongs to an earlier day. Only after that is a fresh row for
                                // today queued.
                                appDataRegisterToUpdate.add(dataTemp);

                                //Creating the next object for appDataRegisterTable if the register is from a previous day
                                if(isNewPeriodDay(dataTemp.getDate()) || isJustBeforeDay(dataTemp.getDate())) {
                                    // An empty day-old row is removed at once, while the new zero
                                    // row for today waits in the insert batch.
                                    appDataRegisterRepository.deleteIfEmptyRegisterByType(dataTemp, type, actualRoaming);
                                    AppDataRegister newDataTemp = new AppDataRegister();
                                    newDataTemp.setDate(new DateTime(latestDate).withTime(0, 0, 0, 0).getMillis());
                                    newDataTemp.setType(type);
                                    newDataTemp.setRoaming(actualRoaming);
                                    newDataTemp.setTransmit(0L);
                                    newDataTemp.setReceived(0L);
                                    newDataTemp.setAppId(dataTemp.getAppId());
                                    appDataRegisterToInsert.add(newDataTemp);
                                }
                            }
                        }
                        // Register latest values to appLatestDataThresholdRegisterTable
                        appLatestDataThresholdRegister.setTransmit(appTx);
                        // The baseline now holds the raw counters, so the next call measures only
                        // traffic that happens after this one.
                        appLatestDataThresholdRegister.setReceived(appRx);
                        appLatestDataThresholdRegister.setDate(currentTime);
                        appLatestDataThresholdRegister.setRoaming(mIsLatestRoaming);
                        appLatestDataThresholdRegister.setType(type);
                        appLatestDataThresholdRegister.setApp_id(appid);
                        // Newly inserted baselines are also queued here, so the updateAll below
                        // stores their new counters.
                        listOfUpdateThresholds.add(appLatestDataThresholdRegister);
                    }
                    ////UPDATE AND SYNCHRO ACCUMULATED TABLES
                    accumulateInDataRegister(type, actualRoaming, tempGlobalTx, tempGlobalRx, latestDate);
                    // Resets the running totals so the Wi-Fi pass does not include mobile traffic.
                    tempGlobalTx = tempGlobalRx = 0;
                    hashMapPerApp.clear();
                    app_list.clear();
                }
                // After the second iteration this fetch is not used, because the loop ends.
                type = "wifi"; // Next iteration
                hashMapPerApp = app.getWifiDataPerApp();
            }
            // The batched writes happen only after both passes. The hourly DataRegister rows were
            // already written during each pass.
            appLatestDataRepository.updateAll(listOfUpdateThresholds);
            appDataRegisterRepository.insertAll(appDataRegisterToInsert);
            appDataRegisterRepository.updateAll(appDataRegisterToUpdate);
            app_list.clear();

            // Runs after the daily registers are stored, so the recomputed sums include this
            // cycle.
            accumulateInAppDataList();
        }
    }

    /**
     * Updates the per-app totals in AppDataList from the AppDataRegister sums of the billing period.
     */
    private void accumulateInAppDataList() {
        AppDataListRepository appDataListRepository = new AppDataListRepository(context);
        AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(context);
        //UPDATE APPS
        List<AppDataList> listForUpdate = new ArrayList<>();
        List<AppDataList> listAppDataListTemp = appDataListRepository.getAll();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // If the preferences are missing, both bounds are 0 and the sums cover only that range.
        long start = prefs.getLong("start_billing_date_dataLib", 0);
        long end = prefs.getLong("end_billing_date_dataLib", 0);

        for (AppDataList appToUpdate : listAppDataListTemp) {
            long appid = appToUpdate.getId();
            // Each app receives four sums: mobile and Wi-Fi, each split into non-roaming and
            // roaming.
            appToUpdate.setTotalMobile(appDataRegisterRepository.getTotalSum(false, start, end, "mobile", appid));
            appToUpdate.setTotalMobileRoaming(appDataRegisterRepository.getTotalSum(true, start, end, "mobile", appid));
            appToUpdate.setTotalWifi(appDataRegisterRepository.getTotalSum(false, start, end, "wifi", appid));
            appToUpdate.setTotalWifiRoaming(appDataRegisterRepository.getTotalSum(true, start, end, "wifi", appid));
            listForUpdate.add(appToUpdate);
        }
        appDataListRepository.updateAll(listForUpdate);

    }

    /**
     * Adds one pass's global increment to the current hourly row for the given type and roaming
     * state, and recalculates its cost. It opens a new zero row once the hour has moved on.
     */
    private synchronized void accumulateInDataRegister(String type, boolean roaming, long increaseTx, long increaseRx, long date) {
        DataRegisterRepository dataRegisterRepository = new DataRegisterRepository(context);
        // Element 0 of this list is treated as the current hourly row.
        List<DataRegister> oldRegisters = dataRegisterRepository.get(type, roaming);
        // Check whether a register already exists for this type and roaming
        if (oldRegisters.size() > 0) {
            // The cost is computed from this row after the new increments are added, then the row
            // is saved immediately.
            DataRegister lastPeriodData = oldRegisters.get(0);

                /** in case a register exists, add values to the latest row */
                lastPeriodData.setReceived(lastPeriodData.getReceived() + increaseRx);
                lastPeriodData.setTransmit(lastPeriodData.getTransmit() + increaseTx);
                ////**** SET COST *****////

                CalculateCostData calculateCostData = new CalculateCostData(context, oldRegisters.get(0));
                lastPeriodData.setCost(calculateCostData.setCost());
                dataRegisterRepository.update(lastPeriodData);


                /** Creating the next object for dataRegister if a new hourly period started */
                if (isNewPeriod(lastPeriodData.getDate()) || isJustBefore(lastPeriodData.getDate())) {
                    // The new row is dated with the hour start passed in by the caller. It starts
                    // at zero so the next call has a row to add to.
                    DataRegister newDataLatest = new DataRegister();
                    newDataLatest.setTransmit(0L);
                    newDataLatest.setReceived(0L);
                    newDataLatest.setCost(0.0);
                    newDataLatest.setDate(date);
                    newDataLatest.setRoaming(roaming);
                    newDataLatest.setType(type);
                    dataRegisterRepository.insert(newDataLatest);
                }
            } else {
                /** in case no register exists yet, create a new row with the increments */
                DataRegister newData = new DataRegister();
                newData.setTransmit(increaseTx);
                newData.setReceived(increaseRx);
                newData.setDate(date);
                newData.setRoaming(roaming);
                newData.setType(type);

                ////**** SET COST *****////
                CalculateCostData calculateCostData = new CalculateCostData(context,newData);
                newData.setCost(calculateCostData.setCost());

                dataRegisterRepository.insert(newData);
            }
        }

    /**
     * Compares only the hour of day and ignores the date. For example, a row at 13:00 matches at
     * 14:xx on any day, and at hour 0 the value -1 never matches.
     */
    private boolean isJustBefore(long date) {
        DateTime onedayAgo = new DateTime(date);
        DateTime newTime = new DateTime();
       return ((newTime.getHourOfDay() - 1) == onedayAgo.getHourOfDay());

    }

    /**
     * True when the year differs, the day of year differs, or it is the same day with a later
     * hour. For example, a row at 13:00 gives true at 14:05 and false at 13:40.
     */
    private boolean isNewPeriod(long date){

        boolean resulty = false;
        DateTime dtClock = new DateTime();
        DateTime dtLatest = new DateTime(date);

        if (dtClock.getYear() == dtLatest.getYear() ) {
            if (dtClock.getDayOfYear() == dtLatest.getDayOfYear()) {
                if (dtClock.getHourOfDay() > dtLatest.getHourOfDay()) {
                    resulty = true;
                }
            } else {
                resulty = true;
            }
        } else {
            resulty = true;
        }
        return resulty;
    }

    /**
     * @return the current time truncated to the start of the hour
     */
    private long getDataDateFormat() {
        // Truncates minutes, seconds and milliseconds in the default time zone.
        DateTime dateTime = new DateTime();
        return dateTime.withTime(dateTime.getHourOfDay(),0,0,0).getMillis();
    }

    /**
     * True on any calendar-day change, including a change of year on the same day of year.
     */
    private boolean isNewPeriodDay(long date) {
        DateTime dtClock = new DateTime();
        DateTime dtLatest = new DateTime(date);

        return( (dtClock.getYear() != dtLatest.getYear()) || (dtClock.getDayOfYear() != dtLatest.getDayOfYear()));
    }

    /**
     * Ignores the year. On day 1 of a year it compares against 0, which never matches, so that
     * case relies on isNewPeriodDay.
     */
    private boolean isJustBeforeDay(long date) {
        DateTime onedayAgo = new DateTime(date);
        DateTime newTime = new DateTime();
        return ((newTime.getDayOfYear() - 1)== onedayAgo.getDayOfYear());
    }
}
