/*
 * Hosts the configuration screens in one container, starting with the configuration menu fragment
 * and swapping in the limit, billing or about fragment when a load method is called. Each swap
 * assigns activeFragment and then calls switchToFragment, and the menuLoaded flag records whether
 * the menu is the one on screen. Back presses use that flag: from a sub-screen they return to the
 * menu, and from the menu they leave for MainActivity.
 */
package com.albelio.datamanagermonitor.ui.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.fragments.AboutFragment_;
import com.albelio.datamanagermonitor.ui.fragments.BillingFragment_;
import com.albelio.datamanagermonitor.ui.fragments.ConfigurationFragment_;
import com.albelio.datamanagermonitor.ui.fragments.LimitAlarmFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_configuration)
public class ConfigurationActivity  extends FragmentActivity{
    /**
     * The fragment last placed in the container; switchToFragment reads it, so it must be assigned
     * before each call.
     */
    private Fragment activeFragment;
    /**
     * Starts true because afterViews shows the menu first; every load method except loadMenu sets
     * it false.
     */
    private boolean menuLoaded=true;
    @AfterViews
    protected void afterViews(){
        //Load the menu of config
        activeFragment = ConfigurationFragment_.builder().build();
        switchToFragment();
    }
    /**
     * Replaces the container contents without adding a back-stack entry, so the back key cannot
     * undo a swap and onBackPressed handles navigation itself.
     */
    public void switchToFragment(){
        getSupportFragmentManager().beginTransaction().replace(R.id.configuration_container, activeFragment).setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }
    public void loadLimitDataFragment(){
        // One fragment class serves all three limit screens; the type string picks the traffic
        // category, here "mobile", and "wifi" or "roaming_mobile" below.
        activeFragment = LimitAlarmFragment_.builder().type("mobile").build();
        switchToFragment();
        menuLoaded=false;
    }
    public void loadLimitWifiFragment(){
        activeFragment = LimitAlarmFragment_.builder().type("wifi").build();
        switchToFragment();
        menuLoaded=false;
    }
    public void loadLimitRoamingFragment(){
        activeFragment = LimitAlarmFragment_.builder().type("roaming_mobile").build();
        switchToFragment();
        menuLoaded=false;
    }
    public void loadBillingFragment(){
        activeFragment = BillingFragment_.builder().build();
        switchToFragment();
        menuLoaded=false;
    }
    public void loadAbout(){
        activeFragment = AboutFragment_.builder().build();
        switchToFragment();
        menuLoaded=false;
    }

    @Override
    public void onBackPressed() {
        if (menuLoaded){
            // Started from the application context rather than this activity, which Android only
            // allows with FLAG_ACTIVITY_NEW_TASK.
            MainActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
            finish();
        }
        else{
            // On any sub-screen, back brings the menu back instead of closing the activity.
            loadMenu();
        }
    }
    public void loadMenu(){
        activeFragment = ConfigurationFragment_.builder().build();
        switchToFragment();
        menuLoaded=true;
    }
}
