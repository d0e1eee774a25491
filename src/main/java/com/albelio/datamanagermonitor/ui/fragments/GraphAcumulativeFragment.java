/*
 * Fragment that shows, for one traffic kind chosen by typeData (0 mobile, 1 wifi, 2 roaming), a
 * bar chart of usage summed day by day within each billing cycle. Beside the chart sit a card
 * naming the app that used the most of that traffic and a line telling how much of today's share
 * of the limit is left. afterViews resolves the traffic kind, the roaming flag and the alarm state
 * first, then runs loadViews, loadGraph, bestMobileConsumption and loadCongratsText in that order,
 * and each of them reads those fields. loadGraph fetches per-day byte totals from DataLib, sizes
 * the axis with getMaxValue and hands the data to paintGraph, which builds the bars through
 * setData while both share the xVals label list. Tapping the chart or the card asks the host
 * MainActivity to load another screen.
 */
package com.albelio.datamanagermonitor.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.activities.MainActivity;
import com.veldato.datalib.DataLib;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.utils.AppDataRegisterBlock;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

@EFragment(R.layout.fragment_graph_acumulative)
public class GraphAcumulativeFragment extends Fragment {

    @ViewById
    BarChart chart1;
    @ViewById
    TextView tv_graph_type;
    @ViewById
    TextView tv_consumption_congrats;
    @ViewById
    TextView tv_title_card;
    @ViewById
    TextView tv_click_card;
    @ViewById
    TextView tv_app_name;
    @ViewById
    TextView tv_app_data;
    @ViewById
    ImageView img_app;
    @ViewById
    LinearLayout ll_card;
    /**
     * Fragment argument that picks the traffic kind; the switches in this class handle only 0, 1
     * and 2, and any other value leaves type null and the card uncoloured.
     */
    @FragmentArg
    int typeData;
    private Context context;
    /**
     * X-axis labels, one per bar including blank spacer bars; paintGraph recreates the list and
     * setData appends to it, so an entry's x index is always the list size at the moment it is
     * added.
     */
    private ArrayList<String> xVals;
    private String type;
    /**
     * Alarm level copied from DataControlApplication; values 0 to 3 select the blue, green, orange
     * or red palette for the card and the bars.
     */
    private int alarmState;
    private boolean roaming;
    /**
     * Byte counts of one GB, MB and KB (2^30, 2^20, 2^10), used both to pick a display unit and to
     * divide by it.
     */
    private final int B_IN_GB = 1073741824;
    private final int B_IN_MB = 1048576;
    private final int B_IN_KB = 1024;

    @AfterViews
    public void afterViews() {
        // Every later step resolves colours, strings and DataLib through this context, so it must
        // be set before the other loaders run.
        context = getActivity();

        switch (typeData) {
            case 0:
                type = "mobile";
                roaming = false;
                alarmState = DataControlApplication.limitAlarmDataState;
                break;
            case 1:
                type = "wifi";
                roaming = false;
                alarmState = DataControlApplication.limitAlarmWifiState;
                break;

            case 2:
                type = "mobile";
                roaming = true;
                alarmState = DataControlApplication.limitAlarmRoamingState;
                break;
        }

        // The order matters: loadViews needs alarmState, and loadGraph needs type and roaming, all
        // of which the switch above sets.
        loadViews();
        loadGraph();
        bestMobileConsumption();
        loadCongratsText();
    }

    private void loadViews() {
        tv_graph_type.setTypeface(DataControlApplication.font);
        tv_consumption_congrats.setTypeface(DataControlApplication.font);

        tv_graph_type.setText(getString(R.string.acumulative));
        tv_consumption_congrats.setText(getString(R.string.save_congrats));

        // Each alarm level gives the card a background drawable plus one matching text colour for
        // all four labels; any level outside 0 to 3 leaves the layout defaults.
        switch (alarmState) {
            case 0:
                ll_card.setBackgroundResource(R.drawable.card_background_blue);
                tv_app_data.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                break;

            case 1:
                ll_card.setBackgroundResource(R.drawable.card_background_green);
                tv_app_data.setTextColor(ContextCompat.getColor(context, R.color.background1_dark_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context, R.color.background1_dark_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context, R.color.background1_dark_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context, R.color.background1_dark_color));
                break;

            case 2:
                ll_card.setBackgroundResource(R.drawable.card_background_orange);
                tv_app_data.setTextColor(ContextCompat.getColor(context, R.color.background2_dark_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context, R.color.background2_dark_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context, R.color.background2_dark_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context, R.color.background2_dark_color));
                break;

            case 3:
                ll_card.setBackgroundResource(R.drawable.card_background_red);
                tv_app_data.setTextColor(ContextCompat.getColor(context, R.color.background3_dark_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context, R.color.background3_dark_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context, R.color.background3_dark_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context, R.color.background3_dark_color));
                break;
        }
    }

    /**
     * The cast assumes the fragment is hosted by MainActivity; any other host would throw
     * ClassCastException here.
     */
    @Click(R.id.ll_card)
    public void llCardClick() {
        ((MainActivity) getActivity()).loadAppConsumption();
    }

    private void loadGraph() {

        //DATA RECUPERATION
        DataLib dataLib = new DataLib(context);
        // The window starts two months before the current cycle's start and ends at the cycle's
        // end, so it usually covers three billing cycles.
        long billingDate = dataLib.getEndBillingDateDataLib();
        DateTime start = new DateTime(dataLib.getStartBillingDateDataLib()).minusMonths(2);
        // Map of day timestamp in millis to the bytes counted for that day; HashMap order is
        // arbitrary, so the helpers below sort the keys before summing.
        HashMap<Long, Long> dataRegister = dataLib.getListTotalDataByDays(this.type, roaming, start.getMillis(), billingDate);

        //SHARED PREFERENCES
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // LIMIT DATA
        long limit = 0;

        // Description text
        String comment = "";
        // Each traffic kind reads its own preference key, which defaults to 0 when unset, so with
        // no limit saved the limit line sits on the x axis.
        switch (typeData) {
            case 0:
                limit = preferences.getLong("limitMobile", 0);
                comment = getString(R.string.data_limit_threshold);
                break;
            case 1:
                limit = preferences.getLong("limitWifi", 0);
                comment = getString(R.string.wifi_limit_threshold);
                break;
            case 2:
                limit = preferences.getLong("limitRoaming", 0);
                comment = getString(R.string.roaming_limit_threshold);
                break;
        }

        // MAX VALUE
        long maxValue = Math.max(getMaxValue(dataRegister), limit);

        // The unit comes from the largest value and uses strict greater-than: 1.5 GB (1610612736
        // bytes) gives GB with a divisor of 1073741824, while exactly 1048576 bytes stays in KB
        // and reads 1024.0.
        long scale = maxValue;
        String scaleName;
        if (scale > B_IN_GB) {
            scaleName = "GB";
            scale = B_IN_GB;
        } else if (scale > B_IN_MB) {
            scaleName = "MB";
            scale = B_IN_MB;
        } else if (scale > B_IN_KB) {
            scaleName = "KB";
            scale = B_IN_KB;
        } else {
            scaleName = "B";
            scale = 1;
        }

        //Graph CONFIGURATION
        chart1.setDescription("");
        chart1.setMaxVisibleValueCount(90);
        chart1.setPinchZoom(false);
        chart1.setDrawBarShadow(false);
        chart1.setDrawGridBackground(false);
        chart1.setGridBackgroundColor(ContextCompat.getColor(context, R.color.secondary_color));
        chart1.setDescriptionColor(ContextCompat.getColor(context, R.color.secondary_color));
        chart1.setBorderColor(ContextCompat.getColor(context, R.color.secondary_color));

        //Disable right axis
        chart1.getAxisRight().setEnabled(false);

        // This is the View method, which moves the chart 30 pixels to the right of its laid-out
        // position.
        chart1.offsetLeftAndRight(30);

        chart1.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            // Only a single tap acts; the other gesture callbacks are left empty.
            @Override
            public void onChartSingleTapped(MotionEvent me) {
                ((MainActivity) getActivity()).loadPeriodFragment();
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });

        XAxis xAxis = chart1.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(ContextCompat.getColor(context, R.color.secondary_color));
        xAxis.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));

        YAxis leftAxis = chart1.getAxisLeft();
        leftAxis.setDrawGridLines(false);

        chart1.animateY(2500);

        // Invisible legend
        Legend legend = chart1.getLegend();
        legend.setEnabled(false);

        // limit line
        LimitLine ll2 = new LimitLine((float) limit / scale, comment);
        ll2.setLabel(scaleName);
        ll2.setLineWidth(2f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
        ll2.setLineColor(ContextCompat.getColor(context, R.color.secondary_color));
        ll2.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
        ll2.setTextSize(10f);

        //LEFT AXIS
        leftAxis = chart1.getAxisLeft();
        // Clearing first keeps a rebuilt chart from stacking a second limit line on the axis.
        leftAxis.removeAllLimitLines(); //reset all limit lines
        leftAxis.addLimitLine(ll2);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Axis labels show one decimal with digit grouping, e.g. 1234.56 becomes 1,234.6
                // in a locale that groups with commas.
                DecimalFormat df = new DecimalFormat("###,###,##0.0");
                return df.format(value);
            }
        });
        leftAxis.setAxisMinValue(0f);
        leftAxis.setStartAtZero(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setGridColor(ContextCompat.getColor(context, R.color.secondary_color));
        leftAxis.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
        // Headroom of 10 percent: a 1.5 GB peak with the GB unit gives an axis top of 1.65.
        leftAxis.setAxisMaxValue(((float) maxValue / scale) * 1.1f);//Add 10% for upper space

        paintGraph(dataRegister, scale);

        chart1.notifyDataSetChanged();
        chart1.invalidate();


    }

    /**
     * Returns the highest running total within any one cycle. The keys are sorted ascending, and
     * when a day falls past the boundary the running sum restarts and the boundary moves one month
     * on. For example, days of 100 and 200 bytes before the boundary reach 300, and a 50-byte day
     * after it restarts at 50, so the result is 300. An empty map returns 0.
     */
    private long getMaxValue(HashMap<Long, Long> dataRegister) {
        DataLib dataLib = new DataLib(context);
        // The first boundary is the cycle end moved back two months, the same start that setData
        // uses, so the axis maximum matches the tallest bar.
        DateTime billingDate = new DateTime(dataLib.getEndBillingDateDataLib()).minusMonths(2);
        long maxValue = 0;
        long accumulator = 0;

        SortedSet<Long> keys = new TreeSet<>(dataRegister.keySet());
        for (Long key : keys) {
            if (key > billingDate.getMillis()) {
                accumulator = 0;
                billingDate = billingDate.plusMonths(1);
            }
            long value = dataRegister.get(key);
            accumulator += value;
            if (accumulator > maxValue)
                maxValue = accumulator;
        }

        return maxValue;
    }

    /**
     * xVals is recreated before setData runs because setData appends every label to it and BarData
     * needs the finished list.
     */
    private void paintGraph(HashMap<Long, Long> dataRegister, long scale) {

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        xVals = new ArrayList<>();

        dataSets.add(setData(dataRegister, scale));

        //creating the bar data
        BarData data = new BarData(xVals, dataSets);
        chart1.setData(data);
        chart1.invalidate();
        float scaleX = 3f;
        // Zooming threefold horizontally shows about a third of the bars, and centring on the last
        // index scrolls the view to the newest days.
        chart1.zoom(scaleX, 0f, 0f, 0f);
        chart1.centerViewTo(xVals.size(), 0f, YAxis.AxisDependency.LEFT);
    }

    /**
     * Builds one bar per day holding the running total for its billing cycle, divided by scale. It
     * keeps a parallel colour list so that bars, labels and colours share the same index.
     */
    private BarDataSet setData(HashMap<Long, Long> dataRegister, long scale) {
        DataLib dataLib = new DataLib(context);

        ArrayList<BarEntry> yVals1 = new ArrayList<>();

        DateTime now = new DateTime();
        DateTime billingDate = new DateTime(dataLib.getEndBillingDateDataLib()).minusMonths(2);
        long accumulator = 0;
        int billingCycle = 1;

        SortedSet<Long> keys = new TreeSet<>(dataRegister.keySet());
        List<Integer> colors = new ArrayList<>();
        for (Long key : keys) {
            DateTime day = new DateTime(key);
            // Crossing a cycle boundary restarts the sum and advances the cycle counter. The
            // counter starts at 1 and is raised before the check, so every boundary crossed also
            // inserts a zero-height bar with a blank label and colour 0 as a gap between cycles.
            if(day.getMillis() > billingDate.getMillis()) {
                accumulator = 0;
                billingCycle++;
                billingDate = billingDate.plusMonths(1);
                if(billingCycle > 1) {
                    yVals1.add(new BarEntry(0, xVals.size()));
                    xVals.add("");
                    colors.add(0);
                }
            }
            long value = dataRegister.get(key);
            accumulator += value;
            // Days after the current moment still get a labelled slot, but with zero height, so
            // the rest of the current cycle appears as empty space.
            if(day.getMillis() <= now.getMillis()) {
                float xValue = accumulator;
                xValue = xValue / scale;
                yVals1.add(new BarEntry(xValue, xVals.size()));
            } else{
                yVals1.add(new BarEntry(0, xVals.size()));
            }
            xVals.add(""+day.getDayOfMonth());
            // Bars are coloured by cycle number through changeBarColor, which only has colours for
            // 1 to 3.
            colors.add(changeBarColor(billingCycle));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "Accumulative");

        set1.setColors(colors);
        set1.setDrawValues(false);

        return set1;
    }

    /**
     * Fills the card with the app that used the most of the selected traffic. The card is hidden
     * when DataLib lists no applications, when no top app is returned, or when that app's total is
     * zero. In that last case the name, icon and amount are still filled in.
     */
    private void bestMobileConsumption() {
        DataLib dataLib = new DataLib(context);

        if(dataLib.getApplications().size() > 0) {
            AppDataList appData = null;

            switch (typeData) {
                case 0:
                    appData = dataLib.getMostConsumptionMobileApplication();
                    break;
                case 1:
                    appData = dataLib.getMostConsumptionWifiApplication();
                    break;
                case 2:
                    appData = dataLib.getMostConsumptionRoamingApplication();
                    break;
            }

            if (appData != null) {
                long data = 0;
                switch (typeData) {
                    case 0:
                        data = appData.getTotalMobile();
                        break;
                    case 1:
                        // The wifi figure adds the app's wifi-while-roaming total to its plain
                        // wifi total.
                        data = appData.getTotalWifi() + appData.getTotalWifiRoaming();
                        break;
                    case 2:
                        data = appData.getTotalMobileRoaming();
                        break;
                }

                if (data == 0)
                    ll_card.setVisibility(View.GONE);

                // When the package is no longer installed, the lookup throws and the image view
                // keeps whatever it showed before.
                try {
                    Drawable icon = context.getPackageManager().getApplicationIcon(appData.getPackageName());
                    img_app.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                }
                tv_app_name.setText(appData.getName());

                String total;
                double kb;
                // The unit is picked with strict less-than, e.g. 1536 bytes gives 1.5 KB and
                // 1048576 bytes gives 1 MB; "#.##" shows up to two decimals and drops trailing
                // zeros.
                if (data < B_IN_KB) {
                    DecimalFormat df = new DecimalFormat("#");
                    total = df.format(data) + " B";
                    tv_app_data.setText(total);
                } else if (data < B_IN_MB) {//KB
                    kb = (double) data / (double) B_IN_KB;

                    DecimalFormat df = new DecimalFormat("#.##");
                    total = df.format(kb) + " KB";
                    tv_app_data.setText(total);
                } else if (data < B_IN_GB) {//MB
                    kb = (double) data / (double) B_IN_MB;
                    DecimalFormat df = new DecimalFormat("#.##");
                    total = df.format(kb) + " MB";
                    tv_app_data.setText(total);

                } else { //GB
                    kb = (double) data / (double) B_IN_GB;
                    DecimalFormat df = new DecimalFormat("#.##");
                    total = df.format(kb) + " GB";
                    tv_app_data.setText(total);

                }

            } else {
                ll_card.setVisibility(View.GONE);
            }


        } else{
            ll_card.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a billing-cycle number to the bar colour for the current alarm level: 3 uses the bar1
     * shade, 2 the bar2 shade and 1 the bar3 shade. Any other cycle number, or an alarm level
     * outside 0 to 3, returns 0.
     */
    private int changeBarColor(int index){
        int color = 0;
        if(index == 3) {
            switch (alarmState) {
                case 0:
                    color = ContextCompat.getColor(context, R.color.primary_bar1_color);
                    break;

                case 1:
                    color = ContextCompat.getColor(context, R.color.background1_bar1_color);

                    break;

                case 2:
                    color = ContextCompat.getColor(context, R.color.background2_bar1_color);

                    break;

                case 3:
                    color = ContextCompat.getColor(context, R.color.background3_bar1_color);
                    break;

            }
        }else if(index == 2) {
            switch (alarmState) {
                case 0:
                    color = ContextCompat.getColor(context, R.color.primary_bar2_color);
                    break;

                case 1:
                    color = ContextCompat.getColor(context, R.color.background1_bar2_color);

                    break;

                case 2:
                    color = ContextCompat.getColor(context, R.color.background2_bar2_color);

                    break;

                case 3:
                    color = ContextCompat.getColor(context, R.color.background3_bar2_color);
                    break;

            }
        }else if(index == 1){
            switch (alarmState) {
                case 0:
                    color = ContextCompat.getColor(context, R.color.primary_bar3_color);
                    break;

                case 1:
                    color = ContextCompat.getColor(context, R.color.background1_bar3_color);

                    break;

                case 2:
                    color = ContextCompat.getColor(context, R.color.background2_bar3_color);

                    break;

                case 3:
                    color = ContextCompat.getColor(context, R.color.background3_bar3_color);
                    break;

            }
        }

        return color;
    }


    /**
     * Shows how much of today's share of the limit is still unused. It sums the bytes sent and
     * received today for the selected traffic kind and compares them with the limit divided by the
     * number of days in the current month.
     */
    private void loadCongratsText(){
        DataLib dataLib = new DataLib(context);
        DateTime now = new DateTime();
        // Start and end of the current day in the default time zone, used as the query window.
        DateTime initOfDay = new DateTime(now.withMillisOfDay(0).getMillis());
        DateTime endOfDay = initOfDay.plusDays(1);
        List<AppDataRegisterBlock> lAppDataRegister = null;

        long limit = 0;
        switch (typeData) {
            case 0: {
                limit = DataControlApplication.limitData;
                // Each traffic kind passes its own numeric type code to the query, paired with its
                // own limit from DataControlApplication.
                lAppDataRegister = dataLib.getConsumptionBetweenDatesByAppAndType(initOfDay, endOfDay, 1);
                break;
            }

            case 1: {
                limit = DataControlApplication.limitWifi;
                lAppDataRegister = dataLib.getConsumptionBetweenDatesByAppAndType(initOfDay, endOfDay, 3);
                break;
            }

            case 2: {
                limit = DataControlApplication.limitRoaming;
                lAppDataRegister = dataLib.getConsumptionBetweenDatesByAppAndType(initOfDay, endOfDay, 2);
                break;
            }
        }

        long totalData = 0;
        long numData = 0;
        // A null result counts as zero blocks, so the total stays 0.
        if(lAppDataRegister != null){
            numData = lAppDataRegister.size();
        }
        for (int i = 0; i< numData; i++){
            AppDataRegisterBlock appDataRegister = lAppDataRegister.get(i);
            totalData += appDataRegister.getTransmit()+appDataRegister.getReceived();
        }

        // Integer division gives the daily allowance, e.g. a 3221225472-byte limit in a 30-day
        // month allows 107374182 bytes a day.
        limit = limit / now.dayOfMonth().getMaximumValue();

        // With 52428800 bytes used today, the remaining 54945382 bytes are shown as 52.4 MB. When
        // usage equals or exceeds the allowance, the whole line is hidden, and a zero limit always
        // hides it.
        if(totalData < limit){
            limit = limit - totalData;
            String aux = getString(R.string.save_congrats)+ " " + calculateConsumption(limit);
            tv_consumption_congrats.setText(aux);
        }else{
            tv_consumption_congrats.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a byte count with the same thresholds as the card text. Because the input is a
     * float, very large counts lose precision before they are divided.
     */
    private String calculateConsumption(float total) {
        String text;

        if (total < B_IN_KB) {
            DecimalFormat df = new DecimalFormat("#");
            text = df.format(total) + " B";//texto+valor

        } else if (total < B_IN_MB) {//KB
            DecimalFormat df = new DecimalFormat("#.##");
            text = df.format(total / B_IN_KB) + " KB";

        } else if (total < B_IN_GB) {//MB
            DecimalFormat df = new DecimalFormat("#.##");
            text = df.format(total / B_IN_MB) + " MB";

        } else { //GB
            DecimalFormat df = new DecimalFormat("#.##");
            text = df.format(total / B_IN_GB) + " GB";
        }

        return text;
    }
}
