/*
 * Maintains tariff tables and billing-period data. It replaces the rate hierarchy and rate rows
 * wholesale, recalculates costs of traffic registers since the billing start, and manages a manual
 * adjustment register placed just after that start. The period is read from shared preferences
 * once in the constructor, so a later preference change needs a new instance.
 */
package com.veldato.datalib.infoManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.greendao.RateData;
import com.veldato.datalib.database.greendao.RateHierarchy;
import com.veldato.datalib.database.repository.DataRegisterRepository;
import com.veldato.datalib.database.repository.RateDataRepository;
import com.veldato.datalib.database.repository.RateHierarchyRepository;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class RatesManagement {

    private final Context context;
    private final DateTime period;

    public RatesManagement(Context context) {
        this.context = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no billing start is stored, the current time is used.
        period = new DateTime(prefs.getLong("start_billing_date_dataLib", new DateTime().getMillis()));
    }

    public void setRateHierarchy() {
        RateHierarchyRepository rateHierarchyRepository = new RateHierarchyRepository();
        // Existing rows are deleted first, so repeated calls do not accumulate entries.
        rateHierarchyRepository.deleteAll();

        List<RateHierarchy> rateList = new ArrayList<>();
        rateList.add(new RateHierarchy(null, 1, -1, 1, 3));
        rateList.add(new RateHierarchy(null, 2, -1, 1, 3));
        rateList.add(new RateHierarchy(null, 3, -1, 1, 3));
        rateList.add(new RateHierarchy(null, 4, -1, 1, 3));
        rateHierarchyRepository.insertAll(rateList);

    }

    public void setRatesData(long limitMobileTramo1, double costoMobileTramo1) {
        RateDataRepository rateDataRepository = new RateDataRepository();
        rateDataRepository.deleteAll();
        // Only the mobile row takes the caller's cost and limit, with (long) 1024 * 1024 = 1048576
        // as its first number. The roaming and wifi rows use 1, cost 0.0 and -1.
        List<RateData> listrate = new ArrayList<>();

        //Tariff costs for roaming currently are not being calculated

        listrate.add(new RateData(null, (long) 1024 * 1024, costoMobileTramo1, 1, limitMobileTramo1, "mobile"));
        listrate.add(new RateData(null, (long) 1, 0.0, 2, (long) -1, "roaming_mobile"));
        listrate.add(new RateData(null, (long) 1, 0.0, 3, (long) -1, "wifi"));
        listrate.add(new RateData(null, (long) 1, 0.0, 4, (long) -1, "roaming_wifi"));
        rateDataRepository.insertAll(listrate);
    }

    public void rebilling() {
        rebillingData();
    }

    private void rebillingData() {
        DataRegisterRepository dataregisterRepository = new DataRegisterRepository(context);
        // Costs are reset before recalculation. Each register returned for the period then gets a
        // fresh cost from CalculateCostData, and all of them are written back in one updateAll
        // call.
        dataregisterRepository.resetDataCost("mobile", false);

        List<DataRegister> updateDataRegister = new ArrayList<>();

        for (DataRegister data : dataregisterRepository.getTotalDataByPeriod(period.getMillis())) {
            CalculateCostData calculateCostData = new CalculateCostData(context,data);
            double cost = calculateCostData.setCost();
            data.setCost(cost);
            updateDataRegister.add(data);
        }
        dataregisterRepository.updateAll(updateDataRegister);
    }


    public void fixDataConsumption(DataRegister initialDataBLock, long addData)
    {
        DataRegisterRepository dataRegisterRepository = new DataRegisterRepository(context);

        // Without an existing block, a new mobile register is created one millisecond after the
        // period start. Otherwise only the given block's received bytes are overwritten.
        if(initialDataBLock == null)
        {
            initialDataBLock = new DataRegister(null);
            initialDataBLock.setDate(period.getMillis() + 1);
            // addData is scaled by 1024 * 1024 in long arithmetic, so 50 becomes 52428800.
            initialDataBLock.setReceived(addData * 1024 * 1024);
            initialDataBLock.setTransmit(0L);
            initialDataBLock.setRoaming(false);
            initialDataBLock.setType("mobile");
            initialDataBLock.setCost(0.0);
            dataRegisterRepository.insert(initialDataBLock);
        }else
        {
            initialDataBLock.setReceived(addData * 1024 * 1024);
            dataRegisterRepository.update(initialDataBLock);
        }
    }

    public DataRegister getFixedDataConsumption()
    {
        DataRegister fixeddata = null;
        DataRegisterRepository dataRegisterRepository = new DataRegisterRepository(context);
        // The window from one millisecond before to three after the period start encloses the
        // start + 1 timestamp. The first match is returned, or null when the list is null or
        // empty.
        DateTime ini = new DateTime(period.getMillis()-1);
        DateTime fin = new DateTime(period.getMillis()+3);
        List<DataRegister> fixedDataList = dataRegisterRepository.getDatasBetweenDatesByType(ini,fin,"1");
        if(fixedDataList != null && fixedDataList.size() > 0)
        {
            fixeddata = fixedDataList.get(0);
        }
        return fixeddata;
    }

}
