/*
 * Shows a dialog where the user describes a problem, then sends that text, a block of device
 * details and a copy of the app's database through a chooser of share targets. The constructor
 * builds the views, wires both buttons and fixes the attachment Uri once. A click on send runs
 * copyDatabase first, so that the file under the app's folder in external storage holds the
 * current database, then fills the intent with DebugInfo's text. The Uri and the copy target are
 * built from the same folder and file name, so they must stay in step.
 */
package com.albelio.datamanagermonitor.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.albelio.datamanagermonitor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Locale;

/**
 * Controller of the dialog to report a problem
 */
public class ReportErrorDialog extends Dialog {
    private final EditText editText;

    public ReportErrorDialog(final Context context) {
        super(context);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_report_error_dialog);
        Button send;
        Button bt_cancel;
        // The views exist only after setContentView, so these lookups must follow it.
        send= (Button)findViewById(R.id.send_button);
        bt_cancel=(Button) findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        editText=(EditText) findViewById(R.id.problem_description_edittext);
        File sd= Environment.getExternalStorageDirectory();
        // This path must match backupDB in copyDatabase, or the attachment points at a file that
        // is never written.
        File backupDB= new File(sd.getAbsolutePath() + "/Android/data/"+context.getPackageName(), "veldato.trc");
        final Uri uri = Uri.parse("file://" + backupDB.getAbsolutePath());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the copy fails or is skipped, the intent is still sent, with the Uri pointing
                // at an older copy or at nothing.
                copyDatabase(context);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // R.string.problem is used as a format pattern with the app name as its argument.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.problem), context.getString(R.string.app_name)));
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@reports.example"});
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Holds the app name as a fallback body when DebugInfo throws.
                String log=context.getString(R.string.app_name);
                try {
                    log=DebugInfo(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The body is the user's text, a marker line, then the log between two dashed
                // rules.
                sendIntent.putExtra(Intent.EXTRA_TEXT, editText.getText()+"\n\n\nIdentificar error\n"+"\n------------------------------------------------\n"+log+"\n------------------------------------------------\n");
                sendIntent.setType("plain/text");

                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_using)));
                dismiss();
            }
        });
    }
    /**
     * Builds the report by appending telephony values, Build fields, stored preferences, two dates
     * and the screen size. It calls getWindow, so it relies on this dialog's window.
     */
    private String DebugInfo(Context context){
        String debugAll;
        TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkcarriercode = tel.getNetworkOperator();
        String networkcarriername = tel.getNetworkOperatorName();
        String SimCountryCode = tel.getSimCountryIso();
        String simcarrier = tel.getSimOperator();
        debugAll="Log for "+context.getString(R.string.app_name);

        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);

        debugAll+="Model: "+Build.MODEL+" ("+Build.PRODUCT+")\n";
        debugAll+="Device: "+Build.DEVICE+"\n";
        debugAll+="Brand: "+Build.BRAND+"\n";
        debugAll+="Bootloader: "+Build.BOOTLOADER+"\n";
        debugAll+="Display: "+Build.DISPLAY+"\n";
        debugAll+="ID: "+Build.ID+"\n";
        // Build.getRadioVersion exists only from API 14 on, hence the check.
        if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            debugAll+="Radio: "+Build.getRadioVersion()+"\n";
        }
        debugAll+="Os Version: "+System.getProperty("os.version")+"\n";
        debugAll+="Language: "+Locale.getDefault().getDisplayLanguage()+"\n";
        debugAll+="Api Level: "+android.os.Build.VERSION.SDK_INT+"("+Build.VERSION.RELEASE+")\n";
        // Missing preferences show as "0" or 0 next to the live SIM values.
        debugAll+="Carrier: "+preferences.getString("operator","0")+" ("+simcarrier+")\n";
        debugAll+="Country: "+preferences.getInt("country",0)+" ("+SimCountryCode+")\n";
        debugAll+="Network Carrier: "+networkcarriercode+"("+networkcarriername+")\n";

        Calendar calendar = Calendar.getInstance();
        // A missing key gives 0, so the date shown is the epoch start in local time.
        calendar.setTimeInMillis(preferences.getLong("install_day",0));
        debugAll+="Installation: "+(calendar.getTime()).toLocaleString()+"\n";
        calendar.setTimeInMillis(preferences.getLong("billing_date",0));
        debugAll+="Period End: "+(calendar.getTime()).toLocaleString()+"\n";
        // Height is printed before width.
        debugAll+="Screen: "+getWindow().getWindowManager().getDefaultDisplay().getHeight()+" x "+getWindow().getWindowManager().getDefaultDisplay().getWidth()+"\n";
        return debugAll;
    }
    /**
     * Copies dataLib.db from the app's internal databases folder to the external file, only when
     * external storage is writable and the source exists. Every exception is printed and
     * swallowed, so the caller goes on either way.
     */
    private void copyDatabase(Context context){
        try
        {
            File sd= Environment.getExternalStorageDirectory();
            File data= Environment.getDataDirectory();

            if(sd.canWrite())
            {
                // Resolved against the data directory, this gives e.g.
                // /data/data/<package>/databases/dataLib.db.
                String currentDBPath = "//data//"+context.getPackageName()+"//databases//"+"dataLib.db";
                String backupDBPath = "veldato.trc";
                File currentDB = new File(data, currentDBPath);
                File directoriobackup= new File(sd.getAbsolutePath() + "/Android/data/"+context.getPackageName());
                File backupDB= new File(sd.getAbsolutePath() + "/Android/data/"+context.getPackageName(), backupDBPath);
                if (!directoriobackup.exists()){
                    // mkdir creates only the last folder, so the parent path must already exist.
                    directoriobackup.mkdir();
                }
                if(currentDB.exists())
                {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    // FileOutputStream truncates any earlier copy before writing.
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes into dst, starting at position 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
