/*
 * Records two device facts as booleans in the given preferences: whether the API level is exactly
 * 18, and whether the xt_qtaguid stats file can be read with rows from more than one UID. The
 * second check runs cat on that file and parses the fourth space-separated field of each row as a
 * UID. It stops at the first UID that differs from the first data row's. Both values are written
 * with commit, so they are stored before initApiDeviceCheck returns.
 */
package com.veldato.datalib.infoManagement;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;

import com.veldato.datalib.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class is necessary to check whether the device uses the xt_qtaquid module or not and
 * some API issues to check what mobile device's API is used.
 */
public class CheckDeviceAndApi {

    private final SharedPreferences prefs;

    public CheckDeviceAndApi(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Runs both checks.
     */
    public void initApiDeviceCheck(){
        checkApi18();
        checkXta();
    }

    /**
     * Check if the device uses API 18.
     */
    @SuppressLint("CommitPrefEdits")
    private void checkApi18(){
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2){
            // The test is equality, so any other level, higher or lower, stores false.
            prefs.edit().putBoolean("api_18_detected_dataLib", true).commit();
        }else{
            prefs.edit().putBoolean("api_18_detected_dataLib", false).commit();
        }
    }

    /**
     * Establishes if qtaguid module is used
     */
    @SuppressLint("CommitPrefEdits")
    private void checkXta() {
        // Both start at 0, so if the file cannot be run or read they stay equal and the flag is
        // stored as false.
        int lastUid = 0;
        int newUid = 0;
        boolean uidChangeDetected = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"cat", "/proc/net/xt_qtaguid/stats"});
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error al leer la línea");
        }
        BufferedReader bufferedReader = null;
        if (process != null) {
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }
        String line = null;
        if (bufferedReader != null) {
            try {
                // The first line is discarded as the header; the second is the first data row.
                line = bufferedReader.readLine();
                line = bufferedReader.readLine();
                String[] splitArray = line.split(" ");
                lastUid = Integer.parseInt(splitArray[3]);
            }catch (Exception e){
                e.printStackTrace();
                Log.e("Error al leer la línea");
            }
        }
        while (line != null && !uidChangeDetected) {
            try {
                try {
                    // At the end of the output readLine returns null and split throws; the catch
                    // below logs it, and the null line then ends the loop.
                    line = bufferedReader.readLine();
                    String[] splitArray = line.split(" ");
                    newUid = Integer.parseInt(splitArray[3]);
                    if (lastUid != newUid) {
                        uidChangeDetected = true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("Error al leer la línea");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error al leer la línea");
            }
        }
        // A file whose rows all share a single UID is also reported as unavailable.
        if (lastUid != newUid) {
            prefs.edit().putBoolean("xt_qtaquid_avaible_dataLib",true).commit();
        }else{
            Log.d("XT_QTAGUID NOT available");
            prefs.edit().putBoolean("xt_qtaquid_avaible_dataLib",false).commit();
        }
    }
}
