package com.veldato.datalib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.veldato.datalib.database.greendao.Alarm;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.greendao.RateData;
import com.veldato.datalib.database.repository.AlarmRepository;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.AppDataRegisterRepository;
import com.veldato.datalib.database.repository.AppLatestDataRepository;
import com.veldato.datalib.database.repository.DataRegisterRepository;
import com.veldato.datalib.database.repository.RateDataRepository;
import com.veldato.datalib.database.repository.RateHierarchyRepository;
import com.veldato.datalib.infoManagement.InitNetworkStats;
import com.veldato.datalib.infoManagement.ObserversLauncherService;
import com.veldato.datalib.infoManagement.RatesManagement;
import com.veldato.datalib.utils.AppDataRegisterBlock;
import com.veldato.datalib.utils.CommonMethods;
import com.veldato.datalib.utils.Log;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Data library for processing and billing data.
 */
public class DataLib {

    //region Attributes
    private final PackageManager pm;
    private final Context mContext;
    //endregion

    /**
     * Constructor method of the library.
     */
    public DataLib(Context context) {
        // The static context is what getDaoSession opens the database with, so it has to be set
        // before the first DAO session is created.
        mContext = context;
        DataLibApplication.setAppContext(mContext);
        pm = mContext.getPackageManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean configurated = preferences.getBoolean("configured_dataLib", false);

        // This only runs once configurateLibrary has committed the flag. It relaunches the
        // observers service when the flag is set but no instance of it is running for this app.
        if (configurated) {
            Boolean serviceRunning = false;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null)
                return;

            // Integer.MAX_VALUE puts no cap on the list. If the list is null, the constructor
            // returns without starting anything.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services == null)
                return;

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // A service counts only when both the class name and the package match this app.
                // An instance of the same class running under another package is not treated as
                // running.
                if (ObserversLauncherService.class.getName().equals(service.service.getClassName())) {
                    if (service.service.getPackageName().equals(context.getPackageName())) {
                        serviceRunning = true;
                        break;
                    }
                }
            }
            if (!serviceRunning) {
                Intent observersLauncher = new Intent(context, ObserversLauncherService.class);
                context.startService(observersLauncher);
            }
        }

    }

    //region Configurations

    /**
     * Method for configuring data count functionality (Save and process the billing date in SharedPreferences;
     * Set the data quota and the Rate to process that data. Set the db hierarchy rate
     *
     * @param billingDay int: the day of month (1..31) you are billing eg.: 11
     * @param quota      long: the data quota
     * @param quotaCost  double: the rate data of your quota
     */
    @SuppressLint("CommitPrefEdits")
    public void configurateLibrary(int billingDay, long quota, double quotaCost) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The billing period is stored first, so the rates and the observers started below always
        // find a period in preferences.
        setBillingDate(billingDay);
        //region First rateData
        RatesManagement ratesManagement = new RatesManagement(mContext);
        ratesManagement.setRatesData(quota, quotaCost);
        ratesManagement.setRateHierarchy();
        //endregion

        preferences.edit().putBoolean("configured_dataLib", true).commit();
        preferences.edit().putString("app_package_name_dataLib", mContext.getPackageName()).commit();
        initDataCount();
    }

    /**
     * Method to initialize data count functionality.
     * 1.- Check required permissions
     * 2.- Check if initial config is done
     * 3.- Check if ObserverService is running
     * 4.- Launch the ObserversLauncherService
     */
    private void initDataCount() {

        //region requiredPermissionRECEIVE_BOOT_COMPLETED(pm, mContext);
        if (pm.checkPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED, mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            // If either permission is missing, the method logs it and returns. The service is not
            // started and nothing else changes.
            Log.e("Datalib initDataCount required android.permission.RECEIVE_BOOT_COMPLETED");
            return;
        }
        //endregion

        //region requiredPermissionACCESS_NETWORK_STATE(pm, mContext);
        if (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            Log.e("Datalib initDataCount required android.permission.ACCESS_NETWORK_STATE");
            return;
        }
        //endregion

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean configurated = preferences.getBoolean("configured_dataLib", false);

        // Same running-service check as the constructor. startService is only called when no
        // instance is found for this package.
        if (configurated) {
            Boolean serviceRunning = false;
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null)
                return;

            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services == null)
                return;

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ObserversLauncherService.class.getName().equals(service.service.getClassName())) {
                    if (service.service.getPackageName().equals(mContext.getPackageName())) {
                        serviceRunning = true;
                        break;
                    }
                }
            }
            if (!serviceRunning) {
                Intent observerLauncher = new Intent(mContext, ObserversLauncherService.class);
                mContext.startService(observerLauncher);
            }

        } else {
            Log.e("initDataCount - Please configure billing date before init data count (method SetBillingDate)");
        }
    }
    //endregion

    //region Date management

    /**
     * Method to save a billing date into shared preferences
     *
     * @param billDay Integer: the day (1..31) of your billing eg.: 11
     * @return True if is saved correctly, False if not
     */
    public boolean setBillingDate(int billDay) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Days outside 1..31 are rejected before anything is written. The period stored earlier,
        // if any, is kept.
        if (billDay < 1 || billDay > 31) {
            Log.e(mContext.getString(R.string.error_billing_day));
            return false;
        }

        try {
            DateTime currentDate = new DateTime();
            DateTime mEndBillingDateDataLib;
            DateTime mStartBillingDateDataLib;
            int maximum = currentDate.dayOfMonth().getMaximumValue();
            // Days beyond the current month's length are clamped to its last day. For example, 31
            // in a 30-day month becomes 30.
            if (billDay > maximum) {
                billDay = maximum;
            }

            // The period is worked out from today's date and both bounds are inclusive. With
            // billDay 11 and today the 5th, the period runs from the 11th of last month
            // 00:00:00.000 to the 10th of this month 23:59:59.999. With today the 15th, it runs
            // from the 11th of this month to the 10th of next month. When billDay is 1, the day is
            // never below it, so withDayOfMonth(0) is never reached.
            if (currentDate.getDayOfMonth() < billDay) { //Está actualmente en el período especificado entre el día billDay-anterior <-> billDay-1
                mEndBillingDateDataLib = (new DateTime()).withDayOfMonth(billDay - 1).withTime(23, 59, 59, 999);
                mStartBillingDateDataLib = (new DateTime(mEndBillingDateDataLib)).minusMonths(1).plusDays(1).withTime(0, 0, 0, 0);
            } else { //Está actualmente en el período especificado entre el día billDay <-> billDay-siguiente
                mStartBillingDateDataLib = (new DateTime()).withDayOfMonth(billDay).withTime(0, 0, 0, 0);
                mEndBillingDateDataLib = (new DateTime(mStartBillingDateDataLib)).plusMonths(1).minusDays(1).withTime(23, 59, 59, 999);
            }
            // Both bounds are stored as epoch milliseconds. Every consumption query and alarm
            // check reads these two keys.
            preferences.edit().putLong("end_billing_date_dataLib", mEndBillingDateDataLib.getMillis()).apply();
            preferences.edit().putLong("start_billing_date_dataLib", mStartBillingDateDataLib.getMillis()).apply();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(mContext.getString(R.string.error_set_billing_day));
            return false;
        }

        return true;
    }

    /**
     * Method for getting the end billing date saved into SharedPreferences
     *
     * @return Long: The end billing date
     */
    public long getEndBillingDateDataLib() {
        //Return un long
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns 0 when no period has been saved yet.
        return preferences.getLong("end_billing_date_dataLib", 0);
    }

    /**
     * Method for getting the start billing date saved into SharedPreferences
     *
     * @return Long: The start billing date
     */
    public long getStartBillingDateDataLib() {
        //Return un long
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getLong("start_billing_date_dataLib", 0);
    }

    /**
     * Method for setting the initial data consumed before the data registration
     * @param initialDataConsumed long: the initial mobile data consumed before registration
     */
    public void setInitialDataMobile(long initialDataConsumed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        DateTime startDateDataLib = new DateTime();

        // If no period start is stored, the record is dated from the current time instead.
        startDateDataLib = startDateDataLib.withMillis(preferences.getLong("start_billing_date_dataLib", new DateTime().getMillis()));

        DataRegisterRepository rdtRepository = new DataRegisterRepository(mContext);
        DataRegister rdt = new DataRegister(null);

        // The record is dated one millisecond after the period start, so it falls inside the
        // current period.
        rdt.setDate(startDateDataLib.getMillis() + 1);
        // The argument is in megabytes and is stored in bytes. For example, 500 becomes 500 * 1024
        // * 1024 = 524,288,000. It is recorded as received mobile traffic with zero cost.
        rdt.setReceived(initialDataConsumed * 1024 * 1024);
        rdt.setTransmit(0L);
        rdt.setRoaming(false);
        rdt.setType("mobile");
        rdt.setCost(0.0);
        rdtRepository.insert(rdt);
    }

    /**
     * Method for reset the data library. It delete all the data from DB and delete configuration data of SharedPreferences.
     */
    @SuppressLint("CommitPrefEdits")
    public void hardResetDataLib() {
        AlarmRepository alarmRepository = new AlarmRepository();
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(mContext);
        AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(mContext);
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);
        RateDataRepository rateDataRepository = new RateDataRepository();
        RateHierarchyRepository rateHierarchyRepository = new RateHierarchyRepository();

        // Every table is emptied, including alarms and rates. resetConsumptions keeps those two.
        alarmRepository.deleteAll();
        appDataListRepository.deleteAll();
        appLatestDataRepository.deleteAll();
        appDataRegisterRepository.deleteAll();
        dataLibRepository.deleteAll();
        rateDataRepository.deleteAll();
        rateHierarchyRepository.deleteAll();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Clearing these flags means a new DataLib instance will not relaunch the service until
        // configurateLibrary runs again. The stored billing dates are left in place.
        preferences.edit().putBoolean("configured_dataLib", false).commit();
        preferences.edit().putBoolean("init_network_stats_configured_dataLib", false).commit();
    }
    //endregion

    //region App Manage

    /**
     * Method to obtain all the applications with data consumption.
     *
     * @return List<AppDataList>: A list of applications with your data consumption
     */
    public List<AppDataList> getApplications() {
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        return appDataListRepository.getAllWithConsumption();
    }

    /**
     * Method for adding an app into favorites
     *
     * @param appPackName String: the application package name
     * @return True if all is OK, false if doesn't exists app in database
     */
    public boolean checkApp(String appPackName) {
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        return appDataListRepository.checkApp(appPackName);
    }

    /**
     * Method for quit an app from favorites
     *
     * @param appPackName String: the application package name
     * @return True if all if OK, false if doesn't exists app in database
     */
    public boolean uncheckApp(String appPackName) {
        //desmarcar app como favorita
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        return appDataListRepository.uncheckApp(appPackName);
    }
    //endregion

    //region Service Statistics

    /**
     * Method for getting WIFI data consumption
     *
     * @return Long:  the WIFI data consumption (in bytes), 0 if doesn't exists
     */
    public long getWifiConsumption() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        long dateEnd = preferences.getLong("end_billing_date_dataLib", 0);
        long dateStart = preferences.getLong("start_billing_date_dataLib", 0);
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);

        // When no period has been saved, both bounds are 0, so the query covers only that single
        // instant.
        return dataLibRepository.getTotalDataBetween("wifi", false, dateStart, dateEnd);
    }

    /**
     * Method for getting MOBILE data consumption
     *
     * @return Long:  the MOBILE data consumption (in bytes), 0 if doesn't exists
     */
    public long getMobileConsumption() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        long dateEnd = preferences.getLong("end_billing_date_dataLib", 0);
        long dateStart = preferences.getLong("start_billing_date_dataLib", 0);
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);

        return dataLibRepository.getTotalDataBetween("mobile", false, dateStart, dateEnd);
    }

    /**
     * Method for getting WIFI data consumption when roaming
     *
     * @return Long:  the WIFI ROAMING data consumption (in bytes), 0 if doesn't exists
     */
    public long getWifiRoamingConsumption() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        long dateEnd = preferences.getLong("end_billing_date_dataLib", 0);
        long dateStart = preferences.getLong("start_billing_date_dataLib", 0);
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);

        return dataLibRepository.getTotalDataBetween("wifi", true, dateStart, dateEnd);
    }

    /**
     * Method for getting MOBILE data consumption when roaming
     *
     * @return Long:  the MOBILE ROAMING data consumption (in bytes), 0 if doesn't exists
     */
    public long getMobileRoamingConsumption() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        long dateEnd = preferences.getLong("end_billing_date_dataLib", 0);
        long dateStart = preferences.getLong("start_billing_date_dataLib", 0);
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);

        return dataLibRepository.getTotalDataBetween("mobile", true, dateStart, dateEnd);
    }
    //endregion

    //region App Consumption
    /**
     * Method for obtaining the consumption counters of an app
     *
     * @param packageName String  the app package name (eg.: com.google.android.gm)
     * @return AppDataList: the app with its consumption counters
     */
    public AppDataList getAppConsumption(String packageName) {
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        return appDataListRepository.getAppByPackageName(packageName);
    }
    //endregion

    //region Weekly Ctart Data Query

    /**
     * Method for getting a map with the sum of the data counters, for example, in a week
     *
     * @param typeData  String: "mobile" or "wifi" for us
     * @param roaming   boolean: data roaming counter
     * @param startTime long: milliseconds time reference
     * @param endTime   long: milliseconds time reference
     * @return HashMap<Long, Long> map with the days and the total data consumed
     */
    public HashMap<Long, Long> getListTotalDataByDays(String typeData, boolean roaming, long startTime, long endTime) {
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);
        return dataLibRepository.getListDataByDays(typeData, roaming, startTime, endTime);
    }
    //endregion

    //region App Data Count Estimation

    /**
     * Method for getting the mobileConsumptionMost application used in the current billing period
     *
     * @return AppDataList: the most mobileConsumptionMost app in the current billing period
     */
    public AppDataList getMostConsumptionMobileApplication() {
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        return appDataListRepository.find_byBetter_Mobile();
    }


    /**
     * Method for getting the wifiConsumptionMost application used in the current billing period
     *
     * @return AppDataList: the most wifiConsumptionMost app in the current billing period
     */
    public AppDataList getMostConsumptionWifiApplication() {
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        return appDataListRepository.find_byBetter_Wifi();
    }

    /**
     * Method for getting the mobileConsumptionMost application used in the current billing period when roaming
     *
     * @return AppDataList: the most mobileConsumptionMost roaming app in the current billing period
     */
    public AppDataList getMostConsumptionRoamingApplication() {
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        return appDataListRepository.find_byBetter_Roaming();
    }
    //endregion

    //region Consumption between dates by app and type
    public List<AppDataRegisterBlock> getConsumptionBetweenDatesByAppAndType(DateTime dateStart, DateTime dateEnd, int consumptionType) {
        AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(mContext);
        return appDataRegisterRepository.getAppDataBetweenDatesByType(dateStart, dateEnd, consumptionType);
    }

    //endregion

    //region Reset the DB, and stats service
    public void resetConsumptions() {
        // The order is: stop the observers service, empty the consumption tables, rerun the
        // network-stats setup, then initDataCount. initDataCount starts the service again only if
        // the library is configured and both permissions are granted.
        Boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningServices(Integer.MAX_VALUE) != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ObserversLauncherService.class.getName().equals(service.service.getClassName())) {
                    if (service.service.getPackageName().equals(mContext.getPackageName())) {
                        serviceRunning = true;
                        break;
                    }
                }
            }
            if (serviceRunning) {
                Intent observersLauncher = new Intent(mContext, ObserversLauncherService.class);
                mContext.stopService(observersLauncher);
            }
        }

        // Alarms, rates and preferences are not touched here. Only the consumption tables are
        // cleared.
        AppDataListRepository appDataListRepository = new AppDataListRepository(mContext);
        appDataListRepository.deleteAll();

        AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(mContext);
        appLatestDataRepository.deleteAll();

        AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(mContext);
        appDataRegisterRepository.deleteAll();

        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);
        dataLibRepository.deleteAll();

        InitNetworkStats initNetworkStats = new InitNetworkStats(mContext);
        initNetworkStats.initConfig();
        this.initDataCount();
    }
    //endregion

    //region Alarm Management
    public List<Alarm> getAllAlarms() {
        AlarmRepository alarmRepository = new AlarmRepository();
        return alarmRepository.getAll();
    }

    public List<Alarm> getAllAlarmsByType(String typeData) {
        // Only these four types are accepted. Any other value returns null rather than an empty
        // list. typeData must not be null.
        if (typeData.equals("wifi") || typeData.equals("mobile") || typeData.equals("roaming_wifi") || typeData.equals("roaming_mobile")) {
            AlarmRepository alarmRepository = new AlarmRepository();
            return alarmRepository.getAlarmsByType(typeData);
        }
        return null;
    }

    public boolean createAlarm(long quantity, String typeData) {
        try {
            // A new alarm always starts activated, so it is checked on the next alarm pass.
            Alarm al = new Alarm();
            al.setActivated(true);
            al.setQuantity(quantity);
            al.setService(typeData);
            AlarmRepository alarmRepository = new AlarmRepository();
            alarmRepository.insert(al);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean updateAlarm(Alarm alarm) {
        AlarmRepository alarmRepository = new AlarmRepository();
        // Nothing is written unless an alarm with this id already exists.
        if (alarmRepository.findById(alarm.getId())) {
            alarmRepository.update(alarm);
            return true;
        }
        return false;
    }

    public boolean deleteAlarm(Alarm alarm) {
        AlarmRepository alarmRepository = new AlarmRepository();
        if (alarm == null) {
            return false;
        }
        try {
            alarmRepository.deleteById(alarm.getId());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean deleteAllAlarmsByType(String type) {
        AlarmRepository alarmRepository = new AlarmRepository();
        boolean result;
        try {
            alarmRepository.deleteByType(type);
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public boolean deleteAllAlarms() {
        AlarmRepository alarmRepository = new AlarmRepository();
        boolean result;
        try {
            alarmRepository.deleteAll();
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public boolean activateAlarm(Alarm alarm) {
        AlarmRepository alarmRepository = new AlarmRepository();
        boolean result = true;
        if (alarm == null) {
            return false;
        }
        try {
            // Nothing is written if the alarm is already active. The method still returns true in
            // that case.
            if (!alarm.getActivated()) {
                alarm.setActivated(true);
                alarmRepository.update(alarm);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean desactivateAlarm(Alarm alarm) {
        AlarmRepository alarmRepository = new AlarmRepository();
        boolean result = false;
        try {
            // A null alarm returns false. An alarm that is already inactive returns true without a
            // write.
            if (alarm != null) {
                if (alarm.getActivated()){
                    alarm.setActivated(false);
                    alarmRepository.update(alarm);
                }
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    //endregion

    //region Cost Management
    public double getTotalCostBetweenDatesByType(String type, boolean roaming) {
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(mContext);
        return dataLibRepository.getTotalCostBillingByType(type, roaming);
    }

    public void setCost(double cost, String type) {
        RateDataRepository rateDataRepository = new RateDataRepository();
        // The type string is converted with CommonMethods.parseIntTypes. If no rate exists for
        // that type, nothing changes and rebilling does not run.
        RateData rateData = rateDataRepository.getRateDataByType(CommonMethods.parseIntTypes(type));
        if (rateData != null) {
            rateData.setCostBlock(cost);
            rateDataRepository.update(rateData);
            RatesManagement ratesManagement  = new RatesManagement(mContext);
            // rebilling runs only after the new cost block has been saved.
            ratesManagement.rebilling();
        }
    }
    //endregion
}
