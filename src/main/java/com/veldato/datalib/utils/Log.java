/*
 * Wraps android.util.Log under one fixed tag, with each level gated by the LOG_ENABLED constant.
 * Error messages are also appended to a text file on external storage, but only on devices below
 * API 23.
 */
package com.veldato.datalib.utils;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Log {

    private final static String TAG = "DATALIB";
    /**
     * Setting this false silences all four levels and the file write alike.
     */
    private final static Boolean LOG_ENABLED = true;

    public static void i(String message) {
        if (LOG_ENABLED)
            android.util.Log.i(TAG, message);
    }

    public static void e(String message) {
        if (LOG_ENABLED) {
            android.util.Log.e(TAG, message);
        }
        // The file write sits outside the check above, but myLog repeats the check, so the flag
        // still governs it.
        myLog(message);
    }

    public static void d(String message) {
        if (LOG_ENABLED)
            android.util.Log.d(TAG, message);
    }

    public static void w(String message) {
        if (LOG_ENABLED)
            android.util.Log.w(TAG, message);
    }

    /**
     * Método para un log en fichero, solo hasta la api 22 inclusive
     *
     * @param message Mensaje a escribir en log
     */
    private static void myLog(String message) {
        if (LOG_ENABLED) {
            // Below Marshmallow only; from API 23 on nothing is written to the file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                File log = new File(Environment.getExternalStorageDirectory(), "TrecoLibLog.txt");
                BufferedWriter out;
                try {
                    // Appends when the file already exists and creates it otherwise; each entry is
                    // the current date, " : ", a fixed prefix and the message, followed by a
                    // newline.
                    out = new BufferedWriter(new FileWriter(log.getAbsolutePath(), log.exists()));
                    out.write(new Date().toString());
                    out.write(" : ");
                    String msg = "TrecoLib: " + message;
                    out.write(msg);
                    out.write("\n");
                    out.close();
                } catch (IOException e) {
                    // A write failure is only printed and never reaches the caller.
                    e.printStackTrace();
                }
            }
        }
    }
}
