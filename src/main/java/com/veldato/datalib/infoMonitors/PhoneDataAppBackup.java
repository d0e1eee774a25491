/*
 * Samples per-uid traffic counters from /proc/uid_stat and turns them into stored usage.
 * setAppMonitorTest compares each uid's current send and receive totals against a per-app baseline
 * (AppLatestDataRegister). It adds the difference to a per-app daily AppDataRegister and to
 * running global totals, then writes the baselines and registers in batches. The global totals
 * then go into a DataRegister whose cost is recomputed. Last, each AppDataList row's mobile or
 * wifi totals are recomputed over the billing window stored in preferences.
 */
package com.veldato.datalib.infoMonitors;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.veldato.datalib.utils.CommonMethods;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class PhoneDataAppBackup {

    private final Context context;

    public PhoneDataAppBackup(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when there is no active network. Traffic is booked under lastTypeData, while
     * each new baseline takes the current typeData. It is synchronized, so overlapping calls on
     * the same instance cannot interleave their read-modify-write of the registers.
     */
    protected synchronized void setAppMonitorTest() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo state = manager.getActiveNetworkInfo();
        if (state != null) {
            String typeData = state.getTypeName();
            if (typeData != null) typeData = typeData.toLowerCase();
            // If no previous type is stored, the current network type name (lower-cased) is used,
            // so traffic is booked to the network now active.
            String lastTypeData = preferences.getString("last_type_data_dataLib", typeData);
            boolean roaming = DataLibApplication.isRoaming(context);

            // The start of the current hour. It dates new baselines and the global register, and
            // at midnight-truncated form it dates the daily app registers.
            long date = getDataDateFormat();
            long globalTx = 0, globalRx = 0, now = new DateTime().getMillis();
            SparseArray<Long> apps = new SparseArray<>();


            AppDataListRepository appDataListRepository = new AppDataListRepository(context);
            // Each entry name in this directory is taken as a uid. A null listing (directory
            // absent) leaves the app map empty, so only the global and app-list steps run.
            String[] children = new File("/proc/uid_stat/").list();
            if (children != null) {
                for (String name : children) {
                    int uid = Integer.parseInt(name);
                    AppDataList appDataList = appDataListRepository.getAppByUid(uid);
                    if (appDataList == null) {
                        appDataList = CommonMethods.getPackageName(context, uid, true);
                    }
                    // Maps uid to the AppDataList id. Uids not yet in the repository are resolved
                    // through CommonMethods.getPackageName before being added.
                    apps.put(appDataList.getUid(), appDataList.getId());
                }
            }

            AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(context);
            AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(context);
            List<AppLatestDataRegister> listOfThresholds = new ArrayList<>();
            List<AppDataRegister> appDataRegisterToInsert = new ArrayList<>();
            List<AppDataRegister> appDataRegisterToUpdate = new ArrayList<>();


            for (int i = (apps.size() - 1); i >= 0; i--) {
                int uid = apps.keyAt(i);
                long appid = apps.get(uid);
                AppLatestDataRegister threshold = appLatestDataRepository.getApplicationLatestDataRegistry(appid);
                // First sighting of this app: a baseline row is created. It is inserted and then
                // reloaded by id so the stored entity is used below.
                if (threshold == null) {
                    threshold = new AppLatestDataRegister();
                    threshold.setType(lastTypeData);
                    threshold.setRoaming(roaming);
                    // "app_added_dataLib" holds "received:transmit" when not "-1". For example
                    // "300:120" gives received 300 and transmit 120.
                    if (!preferences.getString("app_added_dataLib", String.valueOf(-1)).equals(String.valueOf(-1))) {
                        String[] dataLatest = preferences.getString("app_added_dataLib", String.valueOf(-1)).split(":");
                        threshold.setTransmit(Long.parseLong(dataLatest[1]));
                        threshold.setReceived(Long.parseLong(dataLatest[0]));
                    } else {
                        threshold.setTransmit(0L);
                        threshold.setReceived(0L);
                    }

                    threshold.setDate(date);
                    threshold.setApp_id(appid);
                    long id = appLatestDataRepository.insert(threshold);
                    threshold = appLatestDataRepository.findById(id);
                    // Reset to "-1" after use, so a stored starting value seeds only one newly
                    // created baseline.
                    preferences.edit().putString("app_added_dataLib", String.valueOf(-1)).apply();
                }
                long totalTransmit = getTxBytesUID(uid);
                long totalReceived = getRxBytesUID(uid);
                // The delta since the last sample. For example, a stored tx of 5000 and a current
                // tx of 5600 give 600 bytes.
                long transmit = totalTransmit - threshold.getTransmit();
                long received = totalReceived - threshold.getReceived();

                // A counter below its baseline makes the delta negative. For example, a stored tx
                // of 5000 and a current tx of 1200 give -3800, so the whole current totals are
                // used as the delta instead.
                if (transmit < 0 || received < 0) {
                    transmit = totalTransmit;
                    received = totalReceived;
                }

                // With no traffic in either direction, no register is written, but the baseline
                // below is still refreshed to the current totals and time.
                if (transmit != 0 || received != 0) {
                    long auxTransmit = transmit;
                    long auxReceived = received;
                    globalRx = globalRx + auxReceived;
                    globalTx = globalTx + auxTransmit;
                    // One register is kept per type, app and roaming flag. A missing one is queued
                    // for insert, dated at midnight of today, with this delta.
                    AppDataRegister appDataRegister = appDataRegisterRepository.getByTypeByAppidByRoaming(lastTypeData, appid, roaming);
                    if (appDataRegister == null) {
                        AppDataRegister data = new AppDataRegister();
                        data.setId(null);
                        data.setDate(new DateTime(date).withTime(0, 0, 0, 0).getMillis());
                        data.setType(lastTypeData);
                        data.setRoaming(roaming);
                        data.setReceived(auxReceived);
                        data.setTransmit(auxTransmit);
                        data.setAppId(appid);
                        appDataRegisterToInsert.add(data);
                    } else {
                        appDataRegister.setTransmit(appDataRegister.getTransmit() + auxTransmit);
                        appDataRegister.setReceived(appDataRegister.getReceived() + auxReceived);
                        appDataRegisterToUpdate.add(appDataRegister);

                        // When the existing register is from another day, the delta is still added
                        // to it. A zero register for today is then queued after
                        // deleteIfEmptyRegisterByType is called on the old one.
                        if (isNewPeriodDay(appDataRegister.getDate()) || isJustBeforeDay(appDataRegister.getDate())) {
                            appDataRegisterRepository.deleteIfEmptyRegisterByType(appDataRegister, lastTypeData, roaming);
                            AppDataRegister data = new AppDataRegister();
                            data.setId(null);
                            data.setDate(new DateTime(date).withTime(0, 0, 0, 0).getMillis());
                            data.setType(lastTypeData);
                            data.setRoaming(roaming);
                            data.setTransmit(0L);
                            data.setReceived(0L);
                            data.setAppId(appDataRegister.getAppId());
                            appDataRegisterToInsert.add(data);
                        }
                    }
                }
                // Re-fetched from the repository, because the local variable may hold the row from
                // before insertion. Its totals become the new baseline, and it is saved in the
                // batch update below.
                threshold = appLatestDataRepository.getApplicationLatestDataRegistry(appid);
                threshold.setTransmit(totalTransmit);
                threshold.setReceived(totalReceived);
                threshold.setDate(now);
                threshold.setType(typeData);
                threshold.setRoaming(roaming);
                listOfThresholds.add(threshold);
            }
            // All writes happen after the loop, so the per-app lookups inside the loop see the
            // database as it was before this sample.
            appLatestDataRepository.updateAll(listOfThresholds);
            appDataRegisterRepository.insertAll(appDataRegisterToInsert);
            appDataRegisterRepository.updateAll(appDataRegisterToUpdate);

            // The summed deltas of all apps go into the global register, and then per-app totals
            // are rebuilt from the registers just written.
            accumulateInDataRegister(lastTypeData, roaming, globalTx, globalRx, date);
            accumulateInAppDataList(appDataListRepository, appDataRegisterRepository, lastTypeData);
            apps.clear();
        }
    }


    /**
     * Uses the billing window from "start_billing_date_dataLib" to "end_billing_date_dataLib",
     * each defaulting to 0. For a type other than "mobile" or "wifi", the rows keep their totals
     * but are still passed to updateAll.
     */
    private void accumulateInAppDataList(AppDataListRepository appDataListRepository, AppDataRegisterRepository appDataRegisterRepository, String typeData) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long start = preferences.getLong("start_billing_date_dataLib", 0);
        long end = preferences.getLong("end_billing_date_dataLib", 0);
        List<AppDataList> listOfAppDataListForUpdate = new ArrayList<>();
        List<AppDataList> listOfAppDataList = appDataListRepository.getAll();
        for (AppDataList appToUpdate : listOfAppDataList) {
            // Each type sets two sums per app, one for non-roaming and one for roaming, over the
            // same window.
            if (typeData.equals("mobile")) {
                appToUpdate.setTotalMobile(appDataRegisterRepository.getTotalSum(false, start, end, typeData, appToUpdate.getId()));
                appToUpdate.setTotalMobileRoaming(appDataRegisterRepository.getTotalSum(true, start, end, typeData, appToUpdate.getId()));
            } else if (typeData.equals("wifi")) {
                appToUpdate.setTotalWifi(appDataRegisterRepository.getTotalSum(false, start, end, typeData, appToUpdate.getId()));
                appToUpdate.setTotalWifiRoaming(appDataRegisterRepository.getTotalSum(true, start, end, typeData, appToUpdate.getId()));
            }
            listOfAppDataListForUpdate.add(appToUpdate);
        }
        appDataListRepository.updateAll(listOfAppDataListForUpdate);
    }

    /**
     * Adds the sample's global increments to the first register returned for this type and roaming
     * flag, and recomputes its cost through CalculateCostData. When no register exists, a register
     * holding the increments and their cost is inserted instead. A null type skips everything.
     */
    private synchronized void accumulateInDataRegister(String type, boolean roaming, long increaseTx, long increaseRx, long date) {
        if (type != null) {
            DataRegisterRepository dataRegisterRepository = new DataRegisterRepository(context);
            List<DataRegister> oldRegisters = dataRegisterRepository.get(type, roaming);

            if (oldRegisters.size() > 0) {  //трафик зафиксирован в регистрах
                DataRegister dataRegister = oldRegisters.get(0);
                dataRegister.setReceived(dataRegister.getReceived() + increaseRx);
                dataRegister.setTransmit(dataRegister.getTransmit() + increaseTx);
                CalculateCostData calculateCostData = new CalculateCostData(context, dataRegister);
                dataRegister.setCost(calculateCostData.setCost());
                dataRegisterRepository.update(dataRegister);

                // When the updated register is from an earlier hour or day, a zero register dated
                // at the current hour is inserted. The increments are not moved into it.
                if (isNewPeriod(dataRegister.getDate()) || isJustBefore(dataRegister.getDate())) {
                    DataRegister newData = new DataRegister();
                    newData.setTransmit(0L);
                    newData.setReceived(0L);
                    newData.setCost(0.);
                    newData.setDate(date);
                    newData.setRoaming(roaming);
                    newData.setType(type);
                    dataRegisterRepository.insert(newData);
                }
            } else {   //регистров нет, записать приращения
                DataRegister dataRegister = new DataRegister();
                dataRegister.setTransmit(increaseTx);
                dataRegister.setReceived(increaseRx);
                dataRegister.setCost(0.);
                dataRegister.setDate(date);
                dataRegister.setRoaming(roaming);
                dataRegister.setType(type);
                CalculateCostData calculateCostData = new CalculateCostData(context, dataRegister);
                dataRegister.setCost(calculateCostData.setCost());
                dataRegisterRepository.insert(dataRegister);
            }
        }
    }

    /**
     * Compares only hour-of-day. For example, a register at 14:xx and a current time of 15:xx give
     * true, whatever the dates.
     */
    private boolean isJustBefore(long d) {
        DateTime date = new DateTime(d);
        DateTime now = new DateTime();
        return (now.getHourOfDay() - 1) == date.getHourOfDay();
    }

    /**
     * True when the clock is in another year or day, or on the same day at a later hour. For
     * example, a stored 14:00 with the time now 15:10 is true, and with the time now 14:50 is
     * false.
     */
    private boolean isNewPeriod(long date) {
        DateTime dtClock = new DateTime();
        DateTime dtLatest = new DateTime(date);
        boolean newPeriod = false;

        if (dtClock.getYear() == dtLatest.getYear()) {
            if (dtClock.getDayOfYear() == dtLatest.getDayOfYear()) {
                if (dtClock.getHourOfDay() > dtLatest.getHourOfDay()) {
                    newPeriod = true;
                }
            } else {
                newPeriod = true;
            }
        } else {
            newPeriod = true;
        }

        return newPeriod;
    }

    /**
     * Truncates the current time to the hour in the default zone. For example, 15:42:10.500
     * becomes 15:00:00.000.
     */
    private long getDataDateFormat() {
        DateTime dateTime = new DateTime();
        return dateTime.withTime(dateTime.getHourOfDay(), 0, 0, 0).getMillis();
    }

    /**
     * True whenever year or day-of-year differ. For example, a register dated yesterday at 23:00
     * is true today at 00:05.
     */
    private boolean isNewPeriodDay(long date) {
        DateTime dtClock = new DateTime();
        DateTime dtLatest = new DateTime(date);
        boolean newPeriod = false;

        if (dtClock.getYear() != dtLatest.getYear() || dtClock.getDayOfYear() != dtLatest.getDayOfYear()) {
            newPeriod = true;
        }

        return newPeriod;
    }

    /**
     * Compares only day-of-year, one day apart, ignoring the year.
     */
    private boolean isJustBeforeDay(long d) {
        DateTime date = new DateTime(d);
        DateTime now = new DateTime();
        return (now.getDayOfYear() - 1) == date.getDayOfYear();
    }

    private long getTxBytesUID(int uid) {
        return getUidTxBytes(uid);
    }

    private long getRxBytesUID(int uid) {
        return getUidRxBytes(uid);
    }

    /**
     * Transmitted bytes are the sum of the TCP and UDP send counters. Received bytes are built the
     * same way from the receive counters.
     */
    private long getUidTxBytes(int uid) {
        return getUidBytesByType(uid, "/tcp_snd") + getUidBytesByType(uid, "/udp_snd");
    }


    private long getUidRxBytes(int uid) {
        return getUidBytesByType(uid, "/tcp_rcv") + getUidBytesByType(uid, "/udp_rcv");
    }

    /**
     * Builds a path such as "/proc/uid_stat/10057/tcp_snd" and parses its first line as a long.
     */
    private long getUidBytesByType(int uid, String type) {
        StringBuilder sb = new StringBuilder();
        RandomAccessFile raf = null;
        long result = 0;
        sb.append("/proc/uid_stat/").append(uid).append(type);
        try {
            raf = getFile(sb.toString());
            // An empty file makes readLine return null, and Long.valueOf then throws. The catch
            // below turns that into 0.
            result = Long.valueOf(raf.readLine());
        } catch (Exception e) {
            // missing or unreadable counter counts as zero
            result = 0;
        } finally {
            if (raf != null) {
                try {
                    // The file is closed on every path once opened. A close failure is only
                    // printed, so it never hides the value already read.
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private RandomAccessFile getFile(String filename) throws IOException {
        File f = new File(filename);
        return new RandomAccessFile(f, "r");
    }
}
