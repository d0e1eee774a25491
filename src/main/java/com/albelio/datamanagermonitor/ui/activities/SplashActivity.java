package com.albelio.datamanagermonitor.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.albelio.datamanagermonitor.R;
import com.tm.corelib.ROContext;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * 	Splash screen activity, it call to check if the user has
 *  completed the configuration process or return MainActivity
 *  a session is still active
 */
@EActivity(R.layout.activity_splash)
public class SplashActivity extends Activity {

    // Set the duration of the splash screen
    private static final long SPLASH_SCREEN_DELAY = 2000;

    //Context of the current activity
    private final Context context = this;

    /**
     * The splash runs on every launch. Routing to the wizard or to MainActivity happens only after
     * the delay.
     */
    @AfterViews
    protected void afterViews(){
        openSplash();
    }

    public void openSplash() {
        // Creates a timer to controll the time of the splash screen
        TimerTask task = new TimerTask() {
            // This runs on the Timer's own thread 2000 ms after scheduling, not on the UI thread.
            @Override
            public void run() {
                // Below Android M, permissions are granted at install time, so the service starts
                // without asking.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    //Check if app has permissions
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                        //App have permissions and launch the service
                        ROContext.startService();
                        openActivity();
                    } else {
                        //get permissions
                        String[] permissions = {Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_FINE_LOCATION};
                        // The request code 1234 must match the case handled in
                        // onRequestPermissionsResult.
                        requestPermissions(permissions, 1234);
                    }
                } else {
                    //App have permissions and launch the service
                    ROContext.startService();
                    openActivity();
                }
            }
        };
        // Programa la tarea para que se ejecute el intervalo de tiempo indicado
        Timer countdown = new Timer();
        countdown.schedule(task, SPLASH_SCREEN_DELAY);

    }

    private void openActivity() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // WizardActivity sets "configured" to true once it finishes. The false default sends a
        // first launch to the wizard.
        boolean configured = preferences.getBoolean("configured", false);
        if (!configured) {
            WizardActivity_.intent(context).start();
            finish();
        } else {
            MainActivity_.intent(context).start();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1234: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean permissionsOk=true;
                    // The loop does not stop at the first denial. A single denied permission among
                    // the three fails the whole check.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            permissionsOk = false;
                        }
                    }
                    if (!permissionsOk){
                        // Any denial closes the app with a toast. The service is never started
                        // without all three permissions.
                        Toast.makeText(context, getString(R.string.android_permissions_error), Toast.LENGTH_SHORT).show();
                        finish();
                    }else {
                        ROContext.startService();
                        openActivity();
                        finish();
                    }
                }
                return;
            }
        }
    }
}
