package com.albelio.datamanagermonitor.ui.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.activities.MainActivity;
import com.albelio.datamanagermonitor.ui.adapters.AppDataConsumptionAdapter;
import com.veldato.datalib.DataLib;
import com.veldato.datalib.database.greendao.AppDataList;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment to display app's Data consumptions
 */

@EFragment(R.layout.fragment_app_consumption)
public class AppConsumptionFragment extends Fragment {


    // Fragment arguments that identifies the type of consumption being displayed
    @FragmentArg
    int typeData;

    // UI elements
    @ViewById
    ListView listview_apps;

    // Application context
    private Context context;


    /**
     * The context is captured here because the background loaders below need it after injection.
     */
    @AfterViews
    public void afterViews() {
        context = getActivity();

        // Distribute the app Data to load according to consumption type
        switch (typeData) {
            // typeData selects the loader: 0 is mobile, 1 is WiFi, 2 is roaming. Any other value
            // leaves the list empty.
            case 0:
                loadListViewData();
                break;
            case 1:
                loadListViewWifi();
                break;
            case 2:
                loadListViewRoaming();
                break;
        }
    }

    @Click(R.id.st_close)
    public void stCloseClick() {
        ((MainActivity) getActivity()).loadGraph();
    }


    /**
     * Show the given apps in the list on the UI thread
     */

    @UiThread
    public void showListApps(List<AppDataList> lAppdatalist, int type) {
        // The adapter totals are computed over this filtered list, so each bar is a share of the
        // listed apps only.
        listview_apps.setAdapter(new AppDataConsumptionAdapter(context, lAppdatalist, type));
    }

    /**
     * Load the apps with mobile data consumption in the background
     */
    @Background
    public void loadListViewData() {
        // Get the relevant packages
        DataLib dataLib = new DataLib(context);
        // Each loader fetches the full app list off the UI thread and then narrows it to one
        // connection type.
        List<AppDataList> lAppdatalist = dataLib.getApplications();
        // Remove packages without mobile data consumption
        for (int i = lAppdatalist.size() - 1; i >= 0; i--) {
            if (lAppdatalist.get(i).getTotalMobile() <= 0) {
                lAppdatalist.remove(i);
            }
        }
        // Sort by consumption, highest first
        Collections.sort(lAppdatalist, new ComparatorMobileData());
        // Display the info
        showListApps(lAppdatalist, 0);
    }

    /**
     * Load the apps with WiFi consumption in the background
     */
    @Background
    public void loadListViewWifi() {
        // Get the relevant packages
        DataLib dataLib = new DataLib(context);
        List<AppDataList> lAppdatalist = dataLib.getApplications();
        // Remove packages without WiFi consumption
        for (int i = lAppdatalist.size() - 1; i >= 0; i--) {
            // WiFi and WiFi roaming are counted together, matching the adapter's type 1 total.
            if ((lAppdatalist.get(i).getTotalWifi()
                    + lAppdatalist.get(i).getTotalWifiRoaming()) <= 0) {
                lAppdatalist.remove(i);
            }
        }
        // Sort by consumption, highest first
        Collections.sort(lAppdatalist, new ComparatorWifiData());
        // Display the info
        showListApps(lAppdatalist, 1);
    }

    /**
     * Load the apps with roaming consumption in the background
     */
    @Background
    public void loadListViewRoaming() {
        // Get the relevant packages
        DataLib dataLib = new DataLib(context);
        List<AppDataList> lAppdatalist = dataLib.getApplications();
        // Remove packages without roaming consumption
        for (int i = lAppdatalist.size() - 1; i >= 0; i--) {
            if (lAppdatalist.get(i).getTotalMobileRoaming() <= 0) {
                lAppdatalist.remove(i);
            }
        }
        // Sort by consumption, highest first
        Collections.sort(lAppdatalist, new ComparatorRoamingData());
        // Display the info
        showListApps(lAppdatalist, 2);
    }

    /**
     * These helper classes sort DataLib packages in descending consumption order
     * For the mobile data
     */
    private class ComparatorMobileData implements Comparator<AppDataList> {
        @Override
        public int compare(AppDataList first, AppDataList second) {
            return (second
                    .getTotalMobile() < first
                    .getTotalMobile()) ? -1
                    : ((second
                    .getTotalMobile() == first
                    .getTotalMobile()) ? 0 : 1);
        }
    }

    /**
     * For the WiFi data
     */
    private class ComparatorWifiData implements Comparator<AppDataList> {
        @Override
        public int compare(AppDataList first, AppDataList second) {
            return (second
                    .getTotalWifi() < first
                    .getTotalWifi()) ? -1
                    : ((second
                    .getTotalWifi() == first
                    .getTotalWifi()) ? 0 : 1);
        }
    }

    /**
     * For the Roaming data
     */
    private class ComparatorRoamingData implements Comparator<AppDataList> {
        @Override
        public int compare(AppDataList first, AppDataList second) {
            return (second
                    .getTotalMobileRoaming() < first
                    .getTotalMobileRoaming()) ? -1
                    : ((second
                    .getTotalMobileRoaming() == first
                    .getTotalMobileRoaming()) ? 0 : 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
