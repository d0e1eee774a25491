/*
 * Refreshes the stored data-usage figures and, when the billing period has ended, starts a new
 * one. Billing start and end are millisecond longs kept in the default SharedPreferences; they are
 * read by isNewBillingCycle and written by setNextBillingDate. A cycle change re-enables every
 * alarm, prunes registers older than three months, resets per-app counters, moves the billing
 * window forward one month and writes fresh baseline snapshots. Those baselines come from per-uid
 * counter files under /proc/uid_stat. Package-prefixed broadcasts tell receivers about a new cycle
 * and about changed data.
 */
package com.veldato.datalib.infoMonitors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.Alarm;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.AppDataRegister;
import com.veldato.datalib.database.greendao.AppLatestDataRegister;
import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.repository.AlarmRepository;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.AppDataRegisterRepository;
import com.veldato.datalib.database.repository.AppLatestDataRepository;
import com.veldato.datalib.database.repository.DataRegisterRepository;
import com.veldato.datalib.utils.AppRegisterObject;
import com.veldato.datalib.utils.CommonMethods;
import com.veldato.datalib.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Listener que ejecuta la actualizacion de los datos gastados
 * 
 */

public class PhoneDataListener {

    /**
     * Used for preferences, system services, broadcasts and repository construction for the whole
     * life of the listener.
     */
    private final Context context;

    public PhoneDataListener (Context context) {
	this.context = context;
    }

    @SuppressLint("CommitPrefEdits")
    public synchronized void updateData () {
	SharedPreferences preferences = PreferenceManager
		.getDefaultSharedPreferences(context);
	// Until the library is marked configured, the call returns at once with no update and no
	// broadcasts.
	boolean configured = preferences.getBoolean("configured_dataLib", false);
	if(configured){
	    try {
		// The flag only chooses between the two branches below, and each branch runs the
		// PhoneDataAppBackup update.
		boolean xt_qtaguid = preferences.getBoolean("xt_qtaquid_avaible_dataLib",	false);
		if (xt_qtaguid) {
		    PhoneDataAppBackup app = new PhoneDataAppBackup(context);
		    app.setAppMonitorTest();
		} else {
		    PhoneDataAppBackup app = new PhoneDataAppBackup(context);
		    app.setAppMonitorTest();
		}
		//alamacena el tipo de conexion
		preferences
			.edit()
			.putBoolean("last_type_roaming_dataLib", DataLibApplication.isRoaming(context))
			.commit();
	
		DataLibApplication.getLimitsAlarmsStates(context);
		// The cycle check runs before ACTION_DATA_CHANGE is sent, so receivers of that broadcast
		// already see counters reset for the new cycle.
		if (isNewBillingCycle()) {
		    changeBillingCycle();
		    String strIntentFilter = context.getPackageName()
			    + ".ACTION_NEW_BILLING_CYCLE";
		    Intent intent = new Intent();
		    intent.setAction(strIntentFilter);
		    context.sendBroadcast(intent);
		    // The waiting flag is cleared only after the new-cycle broadcast has gone out.
		    preferences.edit().putBoolean("billing_waiting_dataLib", false).commit();
		}
		String strIntentFilter = context.getPackageName() + ".ACTION_DATA_CHANGE";
		Intent intent = new Intent();
		intent.setAction(strIntentFilter);
		context.sendBroadcast(intent);
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		// The default here is true, unlike the false default above, so a missing key skips
		// recording the network type.
		boolean xt_qtaguid = preferences.getBoolean("xt_qtaquid_avaible_dataLib",	true);
		if (!xt_qtaguid) {
		    ConnectivityManager con = (ConnectivityManager) context
			    .getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = con.getActiveNetworkInfo();
		    String type = "";
		    // With no active network, last_type_data_dataLib keeps its previous value; type names
		    // are lowercased, so "WIFI" is stored as "wifi".
		    if (netInfo != null && netInfo.getTypeName() !=null) {
			type = netInfo.getTypeName().toLowerCase();
			preferences.edit().putString("last_type_data_dataLib", type).commit();
		    }
		    
		} 
	    }
	}
    }

    /*
     * True si se ha cambiado de ciclo false si no.
     */
    private boolean isNewBillingCycle () {

	SharedPreferences preferences = PreferenceManager
		.getDefaultSharedPreferences(context);
	// A stored value of 0 means no end date is set, and it never triggers a cycle change.
	long time = preferences.getLong("end_billing_date_dataLib", 0);
	boolean ret = false;
	DateTime cal = new DateTime();
	// With an end of 1000 ms and a current time of 1500 ms this returns true, and an end equal to
	// the current time also counts.
	if (time <= cal.getMillis() && time != 0) {
	    Log.e("DATALIB: Change billing!!!!");
	    ret = true;
	}
	return ret;
    }

    /*
     * Borra los datos anteriores a 3 meses y cambia el tiempo de inicio y fin
     * de facturacion
     */
    private synchronized void changeBillingCycle () {
	// Activa las alarmas desctivadas
	AlarmRepository alarmRepo = new AlarmRepository();
	List<Alarm> lAlarms = alarmRepo.getAll();
	// Every alarm is marked active in memory first, then all of them are written back in a single
	// updateAll call.
	for(int i = lAlarms.size()-1; i>=0; i--){
	    Alarm alarm = lAlarms.get(i);
	    alarm.setActivated(true);
	}
	alarmRepo.updateAll(lAlarms);
	
	
	// The cutoff for pruning is exactly three calendar months before now.
	DateTime old = new DateTime();
	old = old.minusMonths(3);
	DataRegisterRepository dataregisterRepository = new DataRegisterRepository(
		context);
	dataregisterRepository.deleteOlderThan3Moths(old.getMillis());
	AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(
		context);
	appDataRegisterRepository.deleteOlderThan3Moths(old.getMillis());
	AppDataListRepository appDataListRepository = new AppDataListRepository(
		context);
	appDataListRepository.resetDataCounters();
	
	// The billing window moves before resetLatest runs, and the zero registers written there are
	// dated today, so the cutoff above never removes them.
	this.setNextBillingDate();

	resetLatest(dataregisterRepository, appDataRegisterRepository,
		appDataListRepository);
    }

    @SuppressLint("CommitPrefEdits")
    private synchronized void setNextBillingDate () {
	SharedPreferences preferences = PreferenceManager
		.getDefaultSharedPreferences(context);
	long start = preferences.getLong("start_billing_date_dataLib", 0);
	// Each call advances the window one month from the stored start, not from now. For example, a
	// start of Jan 15 becomes Feb 15 and the end becomes Mar 15 minus 1 ms. If several cycles were
	// missed, isNewBillingCycle can be true again on the next update. Joda clamps month ends, so a
	// start of Jan 31 moves to Feb 28 or 29. A missing start of 0 becomes one month after the
	// epoch.
	DateTime startBilling = new DateTime().withMillis(start).plusMonths(1);
	preferences.edit().putLong("start_billing_date_dataLib", startBilling.getMillis()).commit();
	startBilling = startBilling.plusMonths(1);
	preferences.edit().putLong("end_billing_date_dataLib", startBilling.getMillis()-1).commit();
    }
  /*
     * Reinicia los ultimos valores por app y crea registros a 0 para el
     * nuevo ciclo (siempre desde /proc/uid_stat)
     */
    private synchronized void resetLatest (
	    DataRegisterRepository dataRegisterRepository,
	    AppDataRegisterRepository appDataRegisterRepository,
	    AppDataListRepository appDataListRepository) {
	SharedPreferences preferences = PreferenceManager
    		.getDefaultSharedPreferences(context);
	// Either flag value reaches resetLatestBackup, so new-cycle baselines are always read from
	// /proc/uid_stat.
	boolean xt_qtaguid = preferences.getBoolean(
		"xt_qtaquid_avaible_dataLib", false);
	AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(
		context);
	if(xt_qtaguid){
	    this.resetLatestBackup(dataRegisterRepository, appLatestDataRepository,
		    appDataRegisterRepository, appDataListRepository);
	}else{
	    this.resetLatestBackup(dataRegisterRepository, appLatestDataRepository,
		    appDataRegisterRepository, appDataListRepository);
	}
    }

    /**
     * Builds baselines from XtQtaquidMonitor maps instead of /proc/uid_stat. The mobile map is
     * used in the first pass and the wifi map in the second.
     */
    private synchronized void resetLatestNew (
	    DataRegisterRepository dataRegisterRepository,
	    AppLatestDataRepository appLatestDataRepository,
	    AppDataRegisterRepository appDataRegisterRepository,
	    AppDataListRepository appDataListRepository) {
	Log.i("PHONE DATA LISTENER -- RESET LATEST NEW");
	List<AppLatestDataRegister> thresoldsToInsert = new ArrayList<AppLatestDataRegister>();
	List<AppDataRegister> appDataRegistersToInsert = new ArrayList<AppDataRegister>();
	// Registers are keyed by local midnight of today, while latest snapshots keep the exact
	// current time.
	long nowDateFormat = new DateTime().withTime(0, 0, 0, 0)
		.getMillis();
	long now = new DateTime().getMillis();
	appLatestDataRepository.deleteAll();

	XtQtaquidMonitor xtQtaquidMonitor = new XtQtaquidMonitor();
	HashMap<Integer, AppRegisterObject> hashMapPerApp = xtQtaquidMonitor.getMobileDataPerApp();
	//Recogo datos moviles y wifi por apps

	String type = "mobile";
	// Two passes: at the end of the first, the map is swapped for the wifi data and the type label
	// changes to "wifi".
	for (int i = 0; i <= 1; i++) {
	    if(hashMapPerApp!=null){
		Iterator<Map.Entry<Integer, AppRegisterObject>> it = hashMapPerApp.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry e = (Map.Entry) it.next();
		    int uidToFind = Integer.parseInt(e.getKey().toString());
		    AppDataList userApp = appDataListRepository
			    .getAppByUid(uidToFind);
		    // An unknown uid falls back to CommonMethods.getPackageName so the baseline still gets
		    // an app id.
		    if (userApp == null) {
			Log.i("NUEVA APP DENTRO DE RESETEO DE LATEST");
			userApp = CommonMethods.getPackageName(context,
				uidToFind, true);
		    }
		    AppLatestDataRegister appLatestDataRegister = new AppLatestDataRegister();
		    appLatestDataRegister.setApp_id(userApp.getId());
		    appLatestDataRegister.setType(type);
		    appLatestDataRegister.setRoaming(false);
		    appLatestDataRegister.setDate(now);
		    // Latest snapshots keep the absolute counters, so later usage is measured from here,
		    // while the matching AppDataRegister starts at zero.
		    appLatestDataRegister.setReceived(hashMapPerApp.get(uidToFind).getReceived());
		    appLatestDataRegister.setTransmit(hashMapPerApp.get(uidToFind).getTransmit());
		    thresoldsToInsert.add(appLatestDataRegister);

		    // Meto los datos en el registro de apps
		    AppDataRegister appDataRegister = new AppDataRegister();
		    appDataRegister.setDate(nowDateFormat);
		    appDataRegister.setTransmit(0L);
		    appDataRegister.setReceived(0L);
		    appDataRegister.setAppId(userApp.getId());
		    appDataRegister.setType(type);
		    appDataRegister.setRoaming(false);
		    appDataRegistersToInsert.add(appDataRegister);
		}
		// The getter returns the monitor's own field, so this empties the monitor's mobile map
		// itself.
		hashMapPerApp.clear();
	    }

	    // One zero-valued DataRegister is written per type on each pass, even when the map is
	    // null.
	    DataRegister dataRegister = new DataRegister();
	    dataRegister.setDate(nowDateFormat);
	    dataRegister.setCost(0.0);
	    dataRegister.setTransmit(0L);
	    dataRegister.setReceived(0L);
	    dataRegister.setType(type);
	    dataRegister.setRoaming(false);
	    dataRegisterRepository.insert(dataRegister);
	    hashMapPerApp = xtQtaquidMonitor.getWifiDataPerApp();
	    type = "wifi";
	}

	// Batch inserts run only after both passes have filled the lists.
	appLatestDataRepository.insertAll(thresoldsToInsert);
	appDataRegisterRepository.insertAll(appDataRegistersToInsert);

    }

    // Recoje los datos del sistema
    private void resetLatestBackup (DataRegisterRepository dataRegisterRepository,
	    AppLatestDataRepository appLatestDataRepository,
	    AppDataRegisterRepository appDataRegisterRepository,
	    AppDataListRepository appDataListRepository) {
	Log.i("PHONE DATA LISTENER -- RESET LATEST BACKUP");
	List<AppLatestDataRegister> thresoldsToInsert = new ArrayList<AppLatestDataRegister>();
	List<AppDataRegister> appDataRegistersToInsert = new ArrayList<AppDataRegister>();
	long nowDateFormat = new DateTime().withTime(0, 0, 0, 0)
		.getMillis();
	long now = new DateTime().getMillis();
	String type = "mobile";
	// list() returns null if the directory is missing or unreadable, and then only the two zero
	// DataRegisters are written.
	File dir = new File("/proc/uid_stat/");
	String[] children = dir.list();
	// Old snapshots are deleted first, so the latest table holds only this reset's values.
	appLatestDataRepository.deleteAll();

	// Both passes read the same per-uid files, so a uid's mobile and wifi baselines receive
	// identical byte counts.
	for (int i = 0; i <= 1; i++) {
	    if (children != null) {
		for (String uidApp : children) {
		    // Directory names are parsed as ints; a non-numeric name throws NumberFormatException,
		    // which propagates up to the catch in updateData.
		    int uid = Integer.parseInt(uidApp);
		    AppDataList userApp = appDataListRepository
			    .getAppByUid(uid);
		    AppLatestDataRegister appLatestData = new AppLatestDataRegister();
		    appLatestData.setType(type);
		    appLatestData.setRoaming(false);
		    appLatestData.setDate(now);
		    appLatestData.setReceived(this.getRxBytesUID(uid));
		    appLatestData.setTransmit(this.getTxBytesUID(uid));
		    if (userApp == null) {
			Log.i("NUEVA APP RESETEO LATEST BACKUP");
			userApp = CommonMethods.getPackageName(context, uid,
				true);
		    }

		    appLatestData.setApp_id(userApp.getId());
		    thresoldsToInsert.add(appLatestData);

		    // Meto los datos en el registro de apps
		    AppDataRegister appDataRegister = new AppDataRegister();
		    appDataRegister.setDate(nowDateFormat);
		    appDataRegister.setTransmit(0L);
		    appDataRegister.setReceived(0L);
		    appDataRegister.setAppId(userApp.getId());
		    appDataRegister.setType(type);
		    appDataRegister.setRoaming(false);
		    appDataRegistersToInsert.add(appDataRegister);
		}

	    }

	    DataRegister dataRegister = new DataRegister();
	    dataRegister.setDate(nowDateFormat);
	    dataRegister.setCost(0.0);
	    dataRegister.setTransmit(0L);
	    dataRegister.setReceived(0L);
	    dataRegister.setType(type);
	    dataRegister.setRoaming(false);
	    dataRegisterRepository.insert(dataRegister);
	    type = "wifi";
	}

	appLatestDataRepository.insertAll(thresoldsToInsert);
	appDataRegisterRepository.insertAll(appDataRegistersToInsert);

    }

    private long getTxBytesUID (int uid) {
	long contVal = 0;

	contVal = getUidTxBytesInFile(uid);

	return contVal;
    }

    private long getRxBytesUID (int uid) {
	long contVal = 0;

	contVal = getUidRxBytesInFile(uid);

	return contVal;
    }

    private long getUidRxBytesInFile (int uid) {
	long rxByte = 0;

	String TCP_RCV = "/tcp_rcv";
	String UDP_RCV = "/udp_rcv";
	// Received bytes are the sum of the TCP and UDP counters: tcp_rcv 1200 plus udp_rcv 300 gives
	// 1500.
	rxByte += this.getUidBytesByType(uid, TCP_RCV);
	rxByte += this.getUidBytesByType(uid, UDP_RCV);

	return rxByte;
    }

    private long getUidTxBytesInFile (int uid) {
	long txBytes = 0;

	String TCP_SND = "/tcp_snd";
	String UDP_SND = "/udp_snd";
	txBytes += this.getUidBytesByType(uid, TCP_SND);
	txBytes += this.getUidBytesByType(uid, UDP_SND);

	return txBytes;
    }

    /**
     * Builds a path such as /proc/uid_stat/10045/tcp_snd and parses its first line as a long. A
     * missing file, an empty file or a non-numeric line leaves the result at 0.
     */
    private long getUidBytesByType (int uid, String type) {

	long byt = 0;

	StringBuilder filePath = new StringBuilder();

	String PROC_UID_STAT = "/proc/uid_stat/";

	filePath.append(PROC_UID_STAT).append(uid).append(type);

	RandomAccessFile rdr = null;
	String value;

	try {
	    rdr = this.getFile(filePath.toString());
	    value = rdr.readLine();
	    byt = Long.valueOf(value);
	} catch (Exception e) {
	    // Fichero ausente o ilegible: cuenta 0 bytes
	} finally {
	    // The file is closed even when parsing failed after it was opened.
	    if (rdr != null)
		try {
		    rdr.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	return byt;
    }

    private RandomAccessFile getFile (String filename) throws IOException {

	File file = new File(filename);
	// Opening read-only throws an IOException if the file is absent, and that exception is handled
	// in getUidBytesByType.
	RandomAccessFile raf = new RandomAccessFile(file, "r");
	return raf;
    }

}
