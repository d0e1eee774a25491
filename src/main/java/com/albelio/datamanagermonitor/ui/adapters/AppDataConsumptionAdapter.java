/*
 * Binds a list of per-app traffic records to list rows that show each app's icon, name, formatted
 * byte count and share of the total as a progress bar. The constructor fixes which kind of traffic
 * is shown (0 mobile, 1 Wi-Fi plus Wi-Fi roaming, 2 mobile roaming). It sums that traffic once
 * over all records, and separately over system uids. getView then reads one record, picks the same
 * kind of total and divides it by that sum.
 */
package com.albelio.datamanagermonitor.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.veldato.datalib.database.greendao.AppDataList;

import java.text.DecimalFormat;
import java.util.List;

public class AppDataConsumptionAdapter extends BaseAdapter {

    /**
     * Rows read records from this list by position, but both sums are fixed in the constructor, so
     * changes made to the list later do not change the percentage base.
     */
    private final List<AppDataList> lAppdatalist;
    private final Context context;
    /**
     * Used as the base for percentages, it holds the sum of the selected traffic over every record
     * rather than a maximum, so the bars of all rows add up to about 100.
     */
    private double maxValue = 0;
    private final int typeData;
    /**
     * Sum of the selected traffic for records whose uid is below 10000, the range Android reserves
     * for system processes. It is shown in place of a row's own value when that row's package
     * cannot be resolved.
     */
    private long totalAndroidSystem = 0;

    public AppDataConsumptionAdapter(Context context, List<AppDataList> lAppdatalist, int typeData) {
        super();
        this.context = context;
        this.lAppdatalist = lAppdatalist;
        this.typeData = typeData;

        maxValue = 0;

        // Any typeData other than 0, 1 or 2 leaves both sums at zero, and getView then also leaves
        // data at zero, so every row shows 0 B with an empty bar.
        switch (typeData) {
            case 0:
                for (AppDataList appdatalist : lAppdatalist) {
                    maxValue = maxValue + appdatalist.getTotalMobile();
                    if (appdatalist.getUid() < 10000) {
                        totalAndroidSystem += appdatalist.getTotalMobile();
                    }
                }
                break;
            case 1:
                for (AppDataList appdatalist : lAppdatalist) {
                    maxValue = maxValue
                            + appdatalist.getTotalWifi()
                            + appdatalist.getTotalWifiRoaming();
                    if (appdatalist.getUid() < 10000) {
                        totalAndroidSystem += appdatalist.getTotalWifi()
                                + appdatalist.getTotalWifiRoaming();
                    }
                }
                break;
            case 2:
                for (AppDataList appdatalist : lAppdatalist) {
                    maxValue = maxValue + appdatalist.getTotalMobileRoaming();
                    if (appdatalist.getUid() < 10000) {
                        totalAndroidSystem += appdatalist.getTotalMobileRoaming();
                    }

                }
                break;
        }
    }

    @Override
    public int getCount() {
        // A null list gives an empty adapter here instead of an exception.
        return lAppdatalist != null ? lAppdatalist.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Drawable iconDrawable;

        View gridView = convertView;

        long data = 0;

        String app_name_system = "";

        // Inflates only when no recycled row is passed in; otherwise the old row's views are
        // reused and every value below is overwritten.
        if (gridView == null) {
            gridView = LayoutInflater.from(context).inflate(R.layout.view_item_apps,
                    null);
        }
        // Get the elements from the UI
        ImageView img_app = (ImageView) gridView.findViewById(R.id.img_app);
        TextView tv_app_name = (TextView) gridView.findViewById(R.id.tv_app_name);
        TextView tv_app_data = (TextView) gridView.findViewById(R.id.tv_app_data);
        ProgressBar progressbar_app = (ProgressBar) gridView.findViewById(R.id.progressbar_app);
        //And set the correct typeface
        tv_app_name.setTypeface(DataControlApplication.font);
        tv_app_data.setTypeface(DataControlApplication.font);

        // Get the actual item
        AppDataList appdatalist = lAppdatalist.get(position);
        // Get the correct data consumption
        switch (typeData) {
            // Must use the same formula as the constructor's switch for this typeData, or a row's
            // share would be measured against a different total.
            case 0:
                data = appdatalist.getTotalMobile();
                break;
            case 1:
                data = appdatalist.getTotalWifi() + appdatalist.getTotalWifiRoaming();
                break;
            case 2:
                data = appdatalist.getTotalMobileRoaming();
                break;
        }

        // Get the app name, falling back to the package name
        try {
            // Fallback order is the stored name, then the package name, then the generic system
            // label; if a getter throws, the exception is swallowed and the name keeps whatever
            // was assigned so far.
            app_name_system = appdatalist.getName();
            if (app_name_system.equals("")) {
                if (!appdatalist.getPackageName().equals("")) {
                    app_name_system = appdatalist.getPackageName();
                } else {
                    app_name_system = context.getString(R.string.system_app);
                }
            }
        } catch (Exception ignore) {
        }

        // Get the image as a Drawable
        iconDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_delete);
        // A stock icon is set first so the row still has a drawable if this lookup throws, which
        // the package manager does when no installed package has that name.
        try {
            iconDrawable = context.getPackageManager().getApplicationIcon(
                    appdatalist.getPackageName());
        } catch (Exception e) {
            // An unresolvable package with a system uid is shown as the combined system entry,
            // with the generic icon, the system label and the system total in place of its own
            // bytes; e.g. system records using 300 and 200 bytes each display 500 B.
            if (appdatalist.getUid() < 10000) {
                iconDrawable = ContextCompat.getDrawable(context,
                        android.R.drawable.sym_def_app_icon);
                app_name_system = context.getString(R.string.system_app);
                data = totalAndroidSystem;
            } else {
                // For an app uid, the uninstalled label is appended on a second line below the
                // name already chosen.
                app_name_system += "\n" + context.getResources().getString(
                        R.string.Unistalled_app);
            }
        } finally {
            // Set in finally so the name and icon are applied on every path, including after the
            // catch block has replaced them.
            tv_app_name.setText(app_name_system);
            img_app.setImageDrawable(iconDrawable);
        }

        // Shown in B below 1024, in KB below 1048576 and in MB above, with up to two decimals and
        // no trailing zeros; e.g. 1536 gives 1.5 KB and 3145728 gives 3 MB.
        float num = data;
        int B_IN_MB = 1048576;
        int B_IN_KB = 1024;

        String total;
        if (num < B_IN_KB) {
            DecimalFormat df = new DecimalFormat("#");
            total = df.format(num) + " B";
            tv_app_data.setText(total);
        } else if (num < B_IN_MB) {
            num = num / B_IN_KB;
            DecimalFormat df = new DecimalFormat("#.##");
            total = df.format(num) + " KB";
            tv_app_data.setText(total);
        } else {
            num = num / B_IN_MB;
            DecimalFormat df = new DecimalFormat("#.##");
            total = df.format(num) + " MB";
            tv_app_data.setText(total);
        }
        double result = 0;
        // Skips the division when the sum is zero (an empty list or no traffic) and leaves the bar
        // at 0. Otherwise the share is rounded, e.g. 250 of a 1000-byte sum sets progress 25.
        if (maxValue != 0) {
            result = data * 100 / maxValue;
        }

        progressbar_app.setProgress((int) Math.round(result));
        return gridView;
    }
}
