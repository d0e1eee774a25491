/*
 * Works out the money cost of one data-usage register from the stored rate for its network type
 * and roaming state. setCost picks one of four rate types and passes the register's received plus
 * transmitted bytes to getRateData. getRateData reads the billing period from the default shared
 * preferences. For a capped rate, it asks DataRegisterRepository how much the period has already
 * used, so that only bytes beyond the cap are charged.
 */
package com.veldato.datalib.infoManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.greendao.RateData;
import com.veldato.datalib.database.repository.DataRegisterRepository;
import com.veldato.datalib.database.repository.RateDataRepository;

import org.joda.time.DateTime;

public class CalculateCostData{

    private final Context context;
    private final DataRegister data;

    public CalculateCostData(Context context, DataRegister data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Type 1 is mobile without roaming and 2 is mobile roaming; any type other than "mobile" maps
     * to 3 without roaming and 4 with it.
     */
    public double setCost(){
        double cost;
        //Diferentes tipos
        if(data.getType().equals("mobile")){
            if(!data.getRoaming())
                cost = getRateData(1,data.getReceived()+data.getTransmit());
            else
                cost = getRateData(2,data.getReceived()+data.getTransmit());
        }else{
            if(!data.getRoaming())
                cost = getRateData(3,data.getReceived()+data.getTransmit());
            else
                cost = getRateData(4,data.getReceived()+data.getTransmit());
        }
        return cost;
    }

    /**
     * Returns 0 when no rate is stored for the type, or when a capped rate's cap is not passed.
     * Otherwise cost is charged bytes divided by block size times block cost, e.g. 500 bytes with
     * block 100 and block cost 0.2 gives 1.0.
     */
    private double getRateData(int type, long totalActualData){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DateTime now = new DateTime();
        // With no stored dates, both bounds default to the current instant, so the period holds
        // almost no registers.
        long startBillingDate = prefs.getLong("start_billing_date_dataLib",now.getMillis());
        //Necessary data initialization
        DateTime endBilling = new DateTime(prefs.getLong("end_billing_date_dataLib", now.getMillis()));
        RateDataRepository ratedataRepository = new RateDataRepository();
        DataRegisterRepository repository = new DataRegisterRepository(context);
        long allData = 0;
        RateData ratedata;
        ratedata = ratedataRepository.getRateDataByType(type);
        double cost = 0;
        if(ratedata!=null){
            //the rate has limit data
            if(ratedata.getLimitData()!=-1){
                // Only types 1 to 4 fill allData; any other value leaves it at 0, which counts as
                // nothing used yet.
                switch (type){
                    case 1:
                        allData = repository.getTotalDataBetween("mobile",false,startBillingDate,endBilling.getMillis());
                        break;
                    case 2:
                        allData = repository.getTotalDataBetween("mobile",true,startBillingDate,endBilling.getMillis());
                        break;
                    case 3:
                        allData = repository.getTotalDataBetween("wifi",false,startBillingDate,endBilling.getMillis());
                        break;
                    case 4:
                        allData = repository.getTotalDataBetween("wifi",true,startBillingDate,endBilling.getMillis());
                        break;
                }
                //allData holds this register's stored bytes already: count the period's other registers only
                if(data.getDate()>=startBillingDate && data.getDate()<=endBilling.getMillis())
                    allData -= repository.getTotalDataBetween(data.getType(),data.getRoaming(),data.getDate(),data.getDate());
                //Only the part above the limit is charged
                if(allData<ratedata.getLimitData()){
                    // Example: cap 1000, earlier use 800 and this register 300 give 1100, so 100
                    // bytes are charged.
                    if(allData+totalActualData > ratedata.getLimitData()){
                        totalActualData = allData+totalActualData - ratedata.getLimitData();
                        cost = (double)totalActualData/ratedata.getBlock()*ratedata.getCostBlock();
                    }
                }else{
                    // The cap was already reached by earlier use, so every byte of this register
                    // is charged.
                    cost = (double)totalActualData/ratedata.getBlock()*ratedata.getCostBlock();
                }
            }else{//If the rate doesn't have limit data
                cost = (double)totalActualData/ratedata.getBlock()*ratedata.getCostBlock();
            }
        }
        return cost;
    }
}
