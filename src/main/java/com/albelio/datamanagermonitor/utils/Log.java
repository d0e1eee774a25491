/*
 * Logging front end in which every method except d_seeAlways has an empty body and discards its
 * input; d_seeAlways writes a debug entry to the Android log.
 */
package com.albelio.datamanagermonitor.utils;

public class Log {

    public static void i(String message){
    }

    public static void e(String message){
    }

    public static void d(String message){
    }

    public static void w(String message){
    }

    public static void d_seeAlways(String message){
        // The tag is an empty string, so entries can only be filtered by message text.
        android.util.Log.d("", message);
    }

    public static void v(String message){
    }

    public static void error(Exception e){
    }
}
