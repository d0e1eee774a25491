/*
 * Rebuilds the per-app and global traffic baselines kept in the local database. initConfig
 * resolves each uid listed under /proc/uid_stat to an app row through CommonMethods, then replaces
 * all latest-data registers with fresh mobile and wifi rows built from that uid's tcp and udp byte
 * files. It then calls initGlobalData, which, when the stored SDK level is not below the running
 * one, sums per-app registers over the saved billing period and rewrites the global DataRegister
 * table. A second path builds latest-data registers from XtQtaquidMonitor's per-uid mobile and
 * wifi maps, for both listed apps and uids with traffic but no app row. Stored preferences supply
 * the qtaguid flag, the billing dates and the SDK level.
 */
package com.veldato.datalib.infoManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.AppLatestDataRegister;
import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.AppDataRegisterRepository;
import com.veldato.datalib.database.repository.AppLatestDataRepository;
import com.veldato.datalib.database.repository.DataRegisterRepository;
import com.veldato.datalib.infoMonitors.XtQtaquidMonitor;
import com.veldato.datalib.utils.AppRegisterObject;
import com.veldato.datalib.utils.CommonMethods;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class InitNetworkStats {
    private final Context context;
    private final boolean xt_qtaguid;

    public InitNetworkStats(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        // The flag is read once here, so a later change to the preference takes effect only on a
        // new instance; a missing key means false.
        this.xt_qtaguid = preferences.getBoolean("xt_qtaquid_avaible_dataLib", false);
    }

    /**
     * With either flag value the per-app baselines come from the /proc/uid_stat files, and the
     * global totals are rebuilt afterwards.
     */
    public void initConfig(){
        if(xt_qtaguid){
            initNetworkStatsBackup();
        }else{
            initNetworkStatsBackup();
        }

        initGlobalData();
    }

    /**
     * Synchronized on the instance, so two threads sharing one InitNetworkStats cannot interleave
     * the delete and inserts below.
     */
    private synchronized void initGlobalData(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing billing dates default to 0, the epoch, so the sums then use an interval bounded
        // at the epoch.
        DateTime dtEnd = new DateTime(preferences.getLong("end_billing_date_dataLib", 0));
        DateTime dtStart = new DateTime(preferences.getLong("start_billing_date_dataLib", 0));

        int systemV1 = preferences.getInt("systemV1_dataLib", 0);
        // Runs only when the stored SDK level is at least the running one; a stored 0, meaning the
        // key was never saved, skips the rebuild on any device.
        if (systemV1 >= Build.VERSION.SDK_INT) {
            AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(context);
            // The boolean selects roaming (true) or non-roaming sums, all over the same start and
            // end millis.
            long transmitWifi = appDataRegisterRepository.getWifiTransmitSum(false, dtStart.getMillis(), dtEnd.getMillis());
            long receivedWifi = appDataRegisterRepository.getWifiReceivedSum(false, dtStart.getMillis(), dtEnd.getMillis());

            long transmitData = appDataRegisterRepository.getMobileTransmitSum(false, dtStart.getMillis(), dtEnd.getMillis());
            long receivedData = appDataRegisterRepository.getMobileReceivedSum(false, dtStart.getMillis(), dtEnd.getMillis());

            long transmitWifiR = appDataRegisterRepository.getWifiTransmitSum(true, dtStart.getMillis(), dtEnd.getMillis());
            long receivedWifiR = appDataRegisterRepository.getWifiReceivedSum(true, dtStart.getMillis(), dtEnd.getMillis());
            long transmitDataR = appDataRegisterRepository.getMobileTransmitSum(true, dtStart.getMillis(), dtEnd.getMillis());
            long receivedDataR = appDataRegisterRepository.getMobileReceivedSum(true, dtStart.getMillis(), dtEnd.getMillis());
            DataRegisterRepository dataRegisterRepository = new DataRegisterRepository(context);
            // The table is cleared first so it holds only the rows inserted below: non-roaming
            // wifi and mobile totals always, and roaming rows only when one of their sums is above
            // zero. Example: wifi roaming sums of 0 and 0 with mobile roaming sums of 500 and 0
            // give three rows.
            dataRegisterRepository.deleteAll();
            // GUARDAMOS DATOS TOTALES WIFI
            DataRegister newData = new DataRegister();
            newData.setTransmit(transmitWifi);
            newData.setReceived(receivedWifi);
            newData.setRoaming(false);
            newData.setType("wifi");
            // Each row is stamped with the current hour, truncated, and cost is fixed at 0.0.
            newData.setDate(getDataDateFormat());
            newData.setCost(0.0);
            dataRegisterRepository.insert(newData);
            if(transmitWifiR > 0 || receivedWifiR > 0) {
                DataRegister newData1 = new DataRegister();
                newData1.setTransmit(transmitWifiR);
                newData1.setReceived(receivedWifiR);
                newData1.setRoaming(true);
                newData1.setType("wifi");
                newData1.setDate(getDataDateFormat());
                newData1.setCost(0.0);
                dataRegisterRepository.insert(newData1);
            }
            DataRegister newData1 = new DataRegister();
            newData1.setTransmit(transmitData);
            newData1.setReceived(receivedData);
            newData1.setRoaming(false);
            newData1.setType("mobile");
            newData1.setDate(getDataDateFormat());
            newData1.setCost(0.0);
            dataRegisterRepository.insert(newData1);
            if(transmitDataR > 0 || receivedDataR > 0) {
                DataRegister newData2 = new DataRegister();
                newData2.setTransmit(transmitDataR);
                newData2.setReceived(receivedDataR);
                newData2.setRoaming(true);
                newData2.setType("mobile");
                newData2.setDate(getDataDateFormat());
                newData2.setCost(0.0);
                dataRegisterRepository.insert(newData2);
            }
        }
    }

    /**
     * Takes per-uid mobile and wifi maps from XtQtaquidMonitor, clears every latest-data register
     * and rebuilds them from those maps.
     */
    private void initNetworkStats(){
        XtQtaquidMonitor xtQtaquidMonitor = new XtQtaquidMonitor();
        HashMap<Integer, AppRegisterObject> hashMapPerAppMobile = xtQtaquidMonitor.getMobileDataPerApp();
        HashMap<Integer, AppRegisterObject> hashMapPerAppWifi = xtQtaquidMonitor.getWifiDataPerApp();
        AppLatestDataRepository applatestdataRepository = new AppLatestDataRepository(context);
        applatestdataRepository.deleteAll();
        initAllInstalledPackages(hashMapPerAppMobile, hashMapPerAppWifi);
    }

    private void initAllInstalledPackages(HashMap<Integer, AppRegisterObject> hashMapPerAppMobile,
                                          HashMap<Integer, AppRegisterObject> hashMapPerAppWifi) {
        boolean roaming = DataLibApplication.isRoaming(context);
        PackageManager pm = context.getPackageManager();
        AppDataListRepository appDataListRepository = new AppDataListRepository(context);
        AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(context);
        // Each installed app's uid is passed to CommonMethods.getPackageName for its effect only;
        // the returned row is discarded, and the app list is read after this loop.
        List<ApplicationInfo> packagesList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        if (packagesList != null) {
            for (ApplicationInfo packageInfo : packagesList) {
                CommonMethods.getPackageName(context, packageInfo.uid, false);
            }
        }
        List<AppDataList> appList = appDataListRepository.getAll();
        // Every app in the list gets a mobile and a wifi row, and all of them are written in one
        // insert call.
        ArrayList<AppLatestDataRegister> insertAppLatestDataregisters = setLatestInstall(appList, roaming,
                hashMapPerAppMobile, hashMapPerAppWifi);
        appLatestDataRepository.proccessInsertInTx(insertAppLatestDataregisters);
        insertAppLatestDataregisters.clear();

        // Uids with traffic that are not in the app list yet get their own registers
        if (hashMapPerAppMobile != null) {
            for (Map.Entry e : hashMapPerAppMobile.entrySet()) {
                // Keys are Integer, so the toString and parse round trip yields the same uid.
                int uidToFind = Integer.parseInt(e.getKey().toString());
                AppDataList appDataList = appDataListRepository.getAppByUid(uidToFind);
                if (appDataList == null) {
                    // Only uids with no app row reach here; the row returned with true supplies
                    // the app id for the new registers.
                    appDataList = CommonMethods.getPackageName(context, uidToFind, true);
                    insertAppLatestDataregisters = insertLatestFromHash(appDataList, uidToFind,
                            roaming, hashMapPerAppMobile, hashMapPerAppWifi);
                    appLatestDataRepository.proccessInsertInTx(insertAppLatestDataregisters);
                    insertAppLatestDataregisters.clear();
                }
            }
        }
        if (hashMapPerAppWifi != null) {
            for (Map.Entry e : hashMapPerAppWifi.entrySet()) {
                int uidToFind = Integer.parseInt(e.getKey().toString());
                AppDataList appDataList = appDataListRepository.getAppByUid(uidToFind);
                if (appDataList == null) {
                    appDataList = CommonMethods.getPackageName(context, uidToFind, true);
                    // An empty name marks a uid that did not resolve to a package, and its row
                    // then gets the uid set explicitly before use.
                    if (appDataList.getName().equals("")) {
                        appDataList.setUid(uidToFind);
                    }
                    insertAppLatestDataregisters = insertLatestFromHash(appDataList, uidToFind,
                            roaming, hashMapPerAppMobile, hashMapPerAppWifi);
                    appLatestDataRepository.proccessInsertInTx(insertAppLatestDataregisters);
                    insertAppLatestDataregisters.clear();
                }
            }
        }
    }

    /**
     * Builds two registers per app, mobile then wifi, each taking transmit and received bytes from
     * the matching map when it holds the app's uid and 0 otherwise. All rows share one timestamp,
     * the current millis without hour truncation. Example: an app whose uid is present only in the
     * wifi map gets a mobile row of 0 and 0 and a wifi row with the map's counts.
     */
    private ArrayList<AppLatestDataRegister> setLatestInstall(List<AppDataList> list, boolean roaming,
                                                              HashMap<Integer, AppRegisterObject> hashMapPerAppMobile,
                                                              HashMap<Integer, AppRegisterObject> hashMapPerAppWifi) {
        AppLatestDataRegister newLatestRegister;
        DateTime dt = new DateTime();
        long date = dt.getMillis();
        ArrayList<AppLatestDataRegister> insertAppLatestDataRegisters = new ArrayList<>();
        for (AppDataList app : list) {
            newLatestRegister = new AppLatestDataRegister();
            newLatestRegister.setType("mobile");
            newLatestRegister.setRoaming(roaming);
            if (hashMapPerAppMobile != null && hashMapPerAppMobile.containsKey(app.getUid())) {
                newLatestRegister.setTransmit(hashMapPerAppMobile.get(app.getUid()).getTransmit());
                newLatestRegister.setReceived(hashMapPerAppMobile.get(app.getUid()).getReceived());
            } else {
                newLatestRegister.setTransmit(0L);
                newLatestRegister.setReceived(0L);
            }
            newLatestRegister.setDate(date);
            newLatestRegister.setApp_id(app.getId());
            insertAppLatestDataRegisters.add(newLatestRegister);

            newLatestRegister = new AppLatestDataRegister();
            newLatestRegister.setType("wifi");
            newLatestRegister.setRoaming(roaming);
            if (hashMapPerAppWifi != null && hashMapPerAppWifi.containsKey(app.getUid())) {
                newLatestRegister.setTransmit(hashMapPerAppWifi.get(app.getUid()).getTransmit());
                newLatestRegister.setReceived(hashMapPerAppWifi.get(app.getUid()).getReceived());
            } else {
                newLatestRegister.setTransmit(0L);
                newLatestRegister.setReceived(0L);
            }
            newLatestRegister.setDate(date);
            newLatestRegister.setApp_id(app.getId());
            insertAppLatestDataRegisters.add(newLatestRegister);
        }

        return insertAppLatestDataRegisters;
    }

    /**
     * Builds up to two registers for one uid. When a non-null map lacks the uid, get returns null,
     * the call on it throws, and the catch drops only that row, so a uid seen only in the mobile
     * map yields just a mobile row. Rows carry the current hour, truncated.
     */
    private ArrayList<AppLatestDataRegister> insertLatestFromHash(AppDataList appdatalist, int uidToFind, boolean roaming,
                                                                  HashMap<Integer, AppRegisterObject> hashMapPerAppMobile,
                                                                  HashMap<Integer, AppRegisterObject> hashMapPerAppWifi) {
        AppLatestDataRegister newLatestRegister;
        ArrayList<AppLatestDataRegister> insertAppLatestDataRegisters = new ArrayList<>();
        if (hashMapPerAppMobile != null) {
            try {
                newLatestRegister = new AppLatestDataRegister();
                newLatestRegister.setType("mobile");
                newLatestRegister.setRoaming(roaming);
                newLatestRegister.setTransmit(hashMapPerAppMobile.get(uidToFind).getTransmit());
                newLatestRegister.setReceived(hashMapPerAppMobile.get(uidToFind).getReceived());
                newLatestRegister.setDate(getDataDateFormat());
                newLatestRegister.setApp_id(appdatalist.getId());
                insertAppLatestDataRegisters.add(newLatestRegister);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (hashMapPerAppWifi != null) {
            try {
                newLatestRegister = new AppLatestDataRegister();
                newLatestRegister.setType("wifi");
                newLatestRegister.setRoaming(roaming);
                newLatestRegister.setTransmit(hashMapPerAppWifi.get(uidToFind).getTransmit());
                newLatestRegister.setReceived(hashMapPerAppWifi.get(uidToFind).getReceived());
                newLatestRegister.setDate(getDataDateFormat());
                newLatestRegister.setApp_id(appdatalist.getId());
                insertAppLatestDataRegisters.add(newLatestRegister);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return insertAppLatestDataRegisters;
    }


    /**
     * Resolves every uid under /proc/uid_stat to an app id, then rebuilds the latest registers
     * from the per-uid byte files.
     */
    private void initNetworkStatsBackup(){
        boolean roaming = DataLibApplication.isRoaming(context);
        SparseArray<Long> apps = initAppDataListBackup();
        initLatestRegisterBackup(apps, roaming);
        apps.clear();
    }

    /**
     * Existing latest registers are deleted first; new rows are collected in a list and written in
     * one insert call after the loop.
     */
    private void initLatestRegisterBackup(SparseArray<Long> apps, boolean roaming){
        AppLatestDataRegister newLatestRegister;
        ArrayList<AppLatestDataRegister> insertAppLatestDataRegisters = new ArrayList<>();
        AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(context);
        appLatestDataRepository.deleteAll();
        // Walks the SparseArray from the highest index down, which does not change which rows are
        // built.
        for (int i = apps.size() - 1; i >= 0; --i){
            // A failure for one uid is printed and the loop moves on to the next uid.
            try{
                int uid = apps.keyAt(i);
                long appid = apps.get(uid);
                AppLatestDataRegister latestRegister = appLatestDataRepository.getApplicationLatestDataRegistry(appid);
                if (latestRegister == null) {
                    newLatestRegister = new AppLatestDataRegister();
                    newLatestRegister.setType("mobile");
                    newLatestRegister.setRoaming(roaming);
                    // Mobile and wifi rows get the same tcp plus udp totals, and the uid_stat
                    // files are read again for each call.
                    newLatestRegister.setTransmit(getTxBytesUID(uid));
                    newLatestRegister.setReceived(getRxBytesUID(uid));
                    newLatestRegister.setDate(getDataDateFormat());
                    newLatestRegister.setApp_id(appid);
                    insertAppLatestDataRegisters.add(newLatestRegister);

                    newLatestRegister = new AppLatestDataRegister();
                    newLatestRegister.setType("wifi");
                    newLatestRegister.setRoaming(roaming);
                    newLatestRegister.setTransmit(getTxBytesUID(uid));
                    newLatestRegister.setReceived(getRxBytesUID(uid));
                    newLatestRegister.setDate(getDataDateFormat());
                    newLatestRegister.setApp_id(appid);
                    insertAppLatestDataRegisters.add(newLatestRegister);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        appLatestDataRepository.proccessInsertInTx(insertAppLatestDataRegisters);
        insertAppLatestDataRegisters.clear();
    }

    private SparseArray<Long> initAppDataListBackup() {
        // If the directory is missing or unreadable, list returns null and an empty array is
        // returned.
        File dir = new File("/proc/uid_stat/");
        // SparseArray es un hash más optimizado para rendimiento con enteros
        String[] children = dir.list();
        AppDataList appRow;
        SparseArray<Long> apps = new SparseArray<>();
        if (children != null) {
            for (String child : children) {
                // Entry names are taken as uids; the array is keyed by the uid on the resolved row
                // and holds that row's database id.
                int uid = Integer.parseInt(child);
                appRow = CommonMethods.getPackageName(context, uid, true);
                apps.put(appRow.getUid(), appRow.getId());
            }
        }
        return apps;
    }

    /**
     * Received bytes are the tcp and udp counts summed: for example, 1200 in tcp_rcv plus 300 in
     * udp_rcv gives 1500. A missing file counts as 0.
     */
    private long getUidRxBytesInFile(int uid) {
        final String TCP_RCV = "/tcp_rcv";
        final String UDP_RCV = "/udp_rcv";
        return getUidBytesByType(uid, TCP_RCV) + getUidBytesByType(uid, UDP_RCV);
    }

    /**
     * Sent bytes sum tcp_snd and udp_snd in the same way.
     */
    private long getUidTxBytesInFile(int uid) {
        final String TCP_SND = "/tcp_snd";
        final String UDP_SND = "/udp_snd";
        return getUidBytesByType(uid, TCP_SND) + getUidBytesByType(uid, UDP_SND);
    }

    /**
     * Builds the path from the uid and the suffix: for example, uid 10057 with /tcp_rcv gives
     * /proc/uid_stat/10057/tcp_rcv. Any exception yields 0, including a missing file, an empty
     * file (readLine gives null, which Long.valueOf rejects) or a non-numeric first line. The file
     * is closed in finally whether or not parsing succeeded.
     */
    private long getUidBytesByType(int uid, String type) {
        StringBuilder sb = new StringBuilder();
        long result;
        final String PROC_UID_STAT = "/proc/uid_stat/";
        sb.append(PROC_UID_STAT).append(uid).append(type);
        RandomAccessFile raf = null;
        try {
            // The file holds the byte count on its first line
            raf = getFile(sb.toString());
            result = Long.valueOf(raf.readLine());
        } catch (final Exception ignored) {
            result = 0;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private long getTxBytesUID(int uid) {
        // GET FROM SYSTEM FILES
        return getUidTxBytesInFile(uid);
    }

    private long getRxBytesUID(int uid) {
        // GET FROM SYSTEM FILES
        return getUidRxBytesInFile(uid);
    }

    /**
     * Current local time cut to the start of its hour, in millis: 14:37:12.345 becomes
     * 14:00:00.000 on the same day.
     */
    private long getDataDateFormat(){
        DateTime dateTime = new DateTime();
        DateTime dt = dateTime.withTime(dateTime.getHourOfDay(), 0, 0, 0);
        return dt.getMillis();
    }

    /**
     * Opens the file read-only; a missing file throws FileNotFoundException, an IOException, which
     * getUidBytesByType turns into 0.
     */
    private RandomAccessFile getFile(final String filename) throws IOException {
        final File f = new File(filename);
        return new RandomAccessFile(f, "r");
    }
}
