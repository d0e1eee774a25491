/*
 * Shows a bar chart of daily traffic for the current billing period and the two before it, a card
 * with the app that used the most traffic, and a line telling how much traffic was saved today.
 * The fragment argument typeData (0, 1 or 2) picks the traffic kind passed to DataLib, the saved
 * limit and the alarm state, so afterViews makes that choice before any loader runs. loadGraph
 * reads per-day totals and picks one unit for the whole chart. It then hands the map to
 * paintGraph, which builds the bar labels in the shared xVals list through setData. Bar and card
 * colors follow alarmState, and taps on the chart or the card are passed to the hosting
 * MainActivity.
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
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

@EFragment(R.layout.fragment_graph_acumulative)
public class GraphPeriodFragment extends Fragment {

    /**
     * Set to the hosting activity in afterViews and used for colors, preferences and every DataLib
     * instance, so it is null until the views are bound.
     */
    private Context context;
    /**
     * Traffic kind passed to DataLib.getListTotalDataByDays; stays null if typeData is outside 0
     * to 2.
     */
    private String type;
    private boolean roaming;
    private ArrayList<String> xVals;
    /**
     * Alarm level read from DataControlApplication; values 0 to 3 select the card and bar colors,
     * and any other value leaves the layout defaults and bar color 0.
     */
    private int alarmState;

    @ViewById
    BarChart chart1;
    @ViewById
    TextView tv_app_data, tv_app_name, tv_title_card, tv_click_card,
            tv_graph_type, tv_consumption_congrats;
    @ViewById
    ImageView img_app;
    @ViewById
    LinearLayout ll_card;

    /**
     * Filled from the fragment arguments: 0 selects mobile, 1 wifi and 2 mobile with roaming, in
     * every switch below.
     */
    @FragmentArg
    int typeData;

    /**
     * Byte counts for 2^30, 2^20 and 2^10; the largest still fits in an int, and comparisons
     * against long values are widened, so no overflow occurs.
     */
    private final int B_IN_GB = 1073741824;
    private final int B_IN_MB = 1048576;
    private final int B_IN_KB = 1024;

    /**
     * Runs once the views are bound. The switch must come first, because loadViews and
     * changeBarColor read alarmState and loadGraph reads type and roaming.
     */
    @AfterViews
    public void afterViews(){
        context = getActivity();
        switch(typeData){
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
        loadViews();
        loadGraph();
        bestMobileConsumption();
        loadCongratsText();
    }

    /**
     * Applies the shared font and default texts, then colors the card background and its four text
     * views by alarmState; an unknown state leaves the layout's own colors.
     */
    private void loadViews(){
        tv_graph_type.setTypeface(DataControlApplication.font);
        tv_consumption_congrats.setTypeface(DataControlApplication.font);

        tv_graph_type.setText(getString(R.string.periodically));
        tv_consumption_congrats.setText(getString(R.string.save_congrats));

        switch(alarmState){
            case 0:
                ll_card.setBackgroundResource(R.drawable.card_background_blue);
                tv_app_data.setTextColor(ContextCompat.getColor(context,
                        R.color.primary_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context,
                        R.color.primary_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context,
                        R.color.primary_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context,
                        R.color.primary_color));
                break;
            case 1:
                ll_card.setBackgroundResource(R.drawable.card_background_green);
                tv_app_data.setTextColor(ContextCompat.getColor(context,
                        R.color.background1_dark_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context,
                        R.color.background1_dark_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context,
                        R.color.background1_dark_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context,
                        R.color.background1_dark_color));
                break;
            case 2:
                ll_card.setBackgroundResource(R.drawable.card_background_orange);
                tv_app_data.setTextColor(ContextCompat.getColor(context,
                        R.color.background2_dark_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context,
                        R.color.background2_dark_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context,
                        R.color.background2_dark_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context,
                        R.color.background2_dark_color));
                break;
            case 3:
                ll_card.setBackgroundResource(R.drawable.card_background_red);
                tv_app_data.setTextColor(ContextCompat.getColor(context,
                        R.color.background3_dark_color));
                tv_app_name.setTextColor(ContextCompat.getColor(context,
                        R.color.background3_dark_color));
                tv_title_card.setTextColor(ContextCompat.getColor(context,
                        R.color.background3_dark_color));
                tv_click_card.setTextColor(ContextCompat.getColor(context,
                        R.color.background3_dark_color));
                break;
        }
    }

    /**
     * Casts the activity, so this fragment must be hosted by MainActivity or the click throws
     * ClassCastException.
     */
    @Click(R.id.ll_card)
    public void llCardClick(){
        ((MainActivity) getActivity()).loadAppConsumption();
    }

    /**
     * Configures the chart, loads per-day totals from two months before the billing start up to
     * the billing end, and draws a limit line for the recommended daily amount in the same unit as
     * the bars.
     */
    private void loadGraph(){
        chart1.setDescription("");
        chart1.setMaxVisibleValueCount(90);
        // scaling can now only be done on x- and y-axis separately
        chart1.setPinchZoom(false);
        chart1.setDrawBarShadow(false);
        chart1.setDrawGridBackground(false);
        chart1.setGridBackgroundColor(ContextCompat.getColor(context, R.color.secondary_color));
        chart1.setDescriptionColor(ContextCompat.getColor(context, R.color.secondary_color));
        chart1.setBorderColor(ContextCompat.getColor(context, R.color.secondary_color));
        YAxis rightAxis = chart1.getAxisRight();
        rightAxis.setEnabled(false);

        chart1.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                ((MainActivity) getActivity()).loadAcumulativeFragment();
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

        YAxis axis = chart1.getAxisLeft();
        axis.setDrawGridLines(false);
        // Bars grow upward over 2500 ms; the legend is hidden because there is only one data set.
        chart1.animateY(2500);
        Legend l = chart1.getLegend();
        l.setEnabled(false);

        DataLib datalib = new DataLib(context);
        DateTime endDate = new DateTime(datalib.getEndBillingDateDataLib());
        // Moving the start back two months covers three billing periods, which setData later
        // splits with separator bars.
        DateTime startDate = new DateTime(datalib.getStartBillingDateDataLib()).minusMonths(2);

        // Map from a day's timestamp in milliseconds to that day's byte total; its iteration order
        // is not used, since setData sorts the keys.
        HashMap<Long, Long> dataRegister = datalib.getListTotalDataByDays(type, roaming,
                startDate.getMillis(), endDate.getMillis());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference yields 0, which puts the limit line at zero.
        long maxData = 0L;
        String maxText = "";
        switch (typeData){
            case 0:
                maxData = sharedPref.getLong("limitMobile", 0);
                maxText = getString(R.string.recommended_mean_daily_data);
                break;
            case 1:
                maxData = sharedPref.getLong("limitWifi", 0);
                maxText = getString(R.string.recommended_mean_daily_wifi);
                break;
            case 2:
                maxData = sharedPref.getLong("limitRoaming", 0);
                maxText = getString(R.string.recommended_mean_daily_roaming);
                break;
        }
        String dataText;
        // One unit is chosen from the largest day so every bar shares a scale. Example: a peak of
        // 5,000,000 bytes is above 1,048,576, so the unit is MB and each bar is bytes divided by
        // 1,048,576 (that peak becomes about 4.77). Thresholds use a strict greater-than, so a
        // peak of exactly 1024 stays in B, and an empty map gives 0 and factor 1.
        long maxDataValue = getMaxValue(dataRegister);
        long factor;
        if(maxDataValue > B_IN_GB){
            dataText = "GB";
            factor = B_IN_GB;
        }else if(maxDataValue > B_IN_MB){
            dataText = "MB";
            factor = B_IN_MB;
        }else if(maxDataValue > B_IN_KB){
            dataText = "KB";
            factor = B_IN_KB;
        }else{
            dataText = "B";
            factor = 1;
        }
        maxText += " (" + dataText + ")";
        // Day count of the billing period: the end's day of month plus the days left in the month
        // before it. Example: end on the 15th after a 30-day month gives 15 + (30 - 15) = 30. For
        // an end on March 31, Joda clamps minusMonths(1) to February 28, giving 31 + (28 - 28) =
        // 31.
        float numDays = endDate.getDayOfMonth() +
                (endDate.minusMonths(1).dayOfMonth().getMaximumValue() -
                        endDate.minusMonths(1).getDayOfMonth());

        // The monthly limit is turned into a per-day value in the chart unit. Example: a 3 GB
        // limit (3,221,225,472 bytes) with unit MB over 30 days gives 3072 / 30 = 102.4.
        LimitLine ll2 = new LimitLine((float) maxData/factor/numDays, maxText);
        ll2.setLineWidth(2f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
        ll2.setLineColor(ContextCompat.getColor(context, R.color.secondary_color));
        ll2.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
        ll2.setTextSize(10f);
        YAxis leftAxis = chart1.getAxisLeft();
        // Limit lines are cleared before adding, so running this again does not stack lines.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(ll2);
        // Left-axis labels show one decimal with thousands grouping, for example 1234.56 as
        // 1,234.6.
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                DecimalFormat dec = new DecimalFormat("###,###,##0.0");
                return dec.format((v));
            }
        });
        leftAxis.setAxisMinValue(0f);
        leftAxis.setStartAtZero(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setGridColor(ContextCompat.getColor(context, R.color.secondary_color));
        leftAxis.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));

        // Must run after the axes are set up; paintGraph fills the data and moves the viewport.
        paintGraph(dataRegister, factor);

        chart1.invalidate();
    }

    /**
     * Linear scan for the largest value; an empty map or all-zero values return 0.
     */
    private long getMaxValue(HashMap<Long, Long> list){
        long maxValue = 0;
        for(Map.Entry<Long, Long> entry : list.entrySet()){
            if(entry.getValue() > maxValue){
                maxValue = entry.getValue();
            }
        }
        return maxValue;
    }

    /**
     * xVals is reset before setData because setData appends a label for every entry it creates.
     * BarData is built only afterwards, so labels and entries have the same length.
     */
    private void paintGraph(HashMap<Long, Long> dataRegister, long factor){
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        xVals = new ArrayList<>();

        BarDataSet set1 = setData(dataRegister, factor);
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        chart1.setData(data);
        chart1.notifyDataSetChanged();
        // Zooming the x axis threefold shows about a third of the bars, and centering on the last
        // index scrolls the view to the most recent days.
        float xChart = 3;
        chart1.zoom(xChart, 0, 0, 0);
        chart1.centerViewTo(xVals.size(), 0, YAxis.AxisDependency.LEFT);
    }

    /**
     * Turns the day totals into bars in ascending time order, each labelled with its day of month,
     * and inserts an empty separator bar whenever a key passes the tracked month boundary.
     */
    private BarDataSet setData(HashMap<Long, Long> dataRegister, long factor) {
        DataLib datalib = new DataLib(context);

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        // The boundary starts two months before the billing end and moves forward one month each
        // time it is crossed.
        DateTime startDate = new DateTime(datalib.getEndBillingDateDataLib()).minusMonths(2);

        // A HashMap has no order, so the keys are copied into a TreeSet to walk the days from
        // oldest to newest.
        SortedSet<Long> keys = new TreeSet<>(dataRegister.keySet());

        List<Integer> colors = new ArrayList<>();
        // Counts months seen so far and chooses the bar color shade; the first crossing raises it
        // to 2, so a separator is inserted there too.
        int countIndex = 1;
        for (Long key : keys) {
            DateTime date = new DateTime(key);
            // a new billing month starts: insert an empty separator bar
            if(date.getMillis() > startDate.getMillis()){
                countIndex++;
                startDate = startDate.plusMonths(1);
                if(countIndex > 1) {
                    // The x index is always the current label count, which keeps the entry index
                    // equal to its label position; separator bars use color 0.
                    yVals1.add(new BarEntry(0f, xVals.size()));
                    xVals.add("");
                    colors.add(0);
                }
            }
            // The long total is turned into a float and then divided by the shared unit factor
            // from loadGraph.
            float value = Float.parseFloat(dataRegister.get(key).toString());
            value /= factor;
            yVals1.add(new BarEntry(value, xVals.size()));
            xVals.add(date.getDayOfMonth() + "");

            colors.add(changeBarColor(countIndex));
        }
        BarDataSet set1 = new BarDataSet(yVals1, "Periodic");

        set1.setColors(colors);
        set1.setDrawValues(false);
        return set1;
    }

    /**
     * Fills the card with the app that used the most traffic of the selected kind. The card is
     * hidden when no apps are known, when no app is returned, or when its total is zero.
     */
    private void bestMobileConsumption(){
        DataLib datalib = new DataLib(context);
        if(datalib.getApplications().size() > 0){
            AppDataList appDataMobile = null;
            switch (typeData){
                case 0:
                    appDataMobile = datalib.getMostConsumptionMobileApplication();
                    break;
                case 1:
                    appDataMobile = datalib.getMostConsumptionWifiApplication();
                    break;
                case 2:
                    appDataMobile = datalib.getMostConsumptionRoamingApplication();
                    break;
            }

            if(appDataMobile != null){
                long value = 0;
                switch (typeData){
                    case 0:
                        value = appDataMobile.getTotalMobile();
                        break;
                    case 1:
                        // The wifi total counts both plain wifi and wifi while roaming.
                        value = appDataMobile.getTotalWifi() + appDataMobile.getTotalWifiRoaming();
                        break;
                    case 2:
                        value = appDataMobile.getTotalMobileRoaming();
                        break;
                }

                // The card is hidden but the icon, name and amount are still filled in below.
                if(value == 0){
                    ll_card.setVisibility(View.GONE);
                }

                // If the package is no longer installed, the icon is left as it was and nothing
                // else changes.
                try {
                    Drawable drawable = context.getPackageManager()
                            .getApplicationIcon(appDataMobile.getPackageName());
                    img_app.setImageDrawable(drawable);
                } catch (PackageManager.NameNotFoundException e) {

                }
                tv_app_name.setText(appDataMobile.getName());
                double total_data;
                total_data = value;
                // Picks the largest unit the value reaches; these thresholds use a strict
                // less-than, so exactly 1024 bytes shows as 1 KB. Example: 1,572,864 bytes is
                // below 2^30, so it is shown as 1572864 / 1048576 = 1.5 MB.
                if(total_data < B_IN_KB){
                    DecimalFormat dec = new DecimalFormat("#");
                    String data = dec.format(total_data) + " B";
                    tv_app_data.setText(data);
                }else if(total_data < B_IN_MB){
                    total_data /= B_IN_KB;
                    DecimalFormat dec = new DecimalFormat("#.##");
                    String data = dec.format(total_data) + " KB";
                    tv_app_data.setText(data);
                }else if(total_data < B_IN_GB){
                    total_data /= B_IN_MB;
                    DecimalFormat dec = new DecimalFormat("#.##");
                    String data = dec.format(total_data) + " MB";
                    tv_app_data.setText(data);
                }else{
                    total_data /= B_IN_GB;
                    DecimalFormat dec = new DecimalFormat("#.##");
                    String data = dec.format(total_data) + " GB";
                    tv_app_data.setText(data);
                }
            }else{
                ll_card.setVisibility(View.GONE);
            }
        }else{
            ll_card.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a month counter (1, 2 or 3) and the alarm state to a bar color, with counter 1 taking
     * the bar3 shade and 3 the bar1 shade. Any other counter or state returns 0, the same value
     * used for separator bars.
     */
    private int changeBarColor(int value){
        int color = 0;
        switch (value){
            case 1:
                switch (alarmState){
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
                break;
            case 2:
                switch (alarmState){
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
                break;
            case 3:
                switch (alarmState){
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
                break;
        }
        return color;
    }

    /**
     * Compares today's traffic of the selected kind with an even share of the monthly limit, and
     * shows the difference when usage is below it.
     */
    private void loadCongratsText(){
        DataLib datalib = new DataLib(context);
        DateTime actualDate = new DateTime();
        // Today runs from local midnight to the next midnight.
        DateTime initDay = new DateTime(actualDate.withMillisOfDay(0).getMillis());
        DateTime endDay = initDay.plusDays(1);

        long number;

        List<AppDataRegisterBlock> list = null;
        long dataLimit = 0;
        long totalDataSpent = 0;

        switch (typeData){
            case 0:
                dataLimit = DataControlApplication.limitData;
                // Each typeData case passes its own type code to DataLib along with the day
                // bounds; a null result is treated as no records.
                list = datalib.getConsumptionBetweenDatesByAppAndType(initDay, endDay, 1);
                break;
            case 1:
                dataLimit = DataControlApplication.limitWifi;
                list = datalib.getConsumptionBetweenDatesByAppAndType(initDay, endDay, 3);
                break;
            case 2:
                dataLimit = DataControlApplication.limitRoaming;
                list = datalib.getConsumptionBetweenDatesByAppAndType(initDay, endDay, 2);
                break;
        }

        if(list != null){
            number = list.size();
        }else{
            number = 0;
        }

        for(int i = 0; i < number; i++){
            AppDataRegisterBlock appDataRegister = list.get(i);
            // A day's use counts both sent and received bytes of every record.
            totalDataSpent += appDataRegister.getTransmit() + appDataRegister.getReceived();
        }
        // The monthly limit is split evenly across the current calendar month, using integer
        // division. Example: 3,100 MB in a 31-day month gives 100 MB a day; with 40 MB used, the
        // text shows 60 MB saved.
        dataLimit /= actualDate.dayOfMonth().getMaximumValue();
        if(totalDataSpent < dataLimit){
            long savedData = dataLimit - totalDataSpent;
            String stringCongrats = getString(R.string.save_congrats);
            String dataSaved = calculateConsumption(savedData);
            stringCongrats += " " + dataSaved;
            tv_consumption_congrats.setText(stringCongrats);
        }else{
            // If usage equals or exceeds the share, including a zero limit, the text is hidden
            // instead.
            tv_consumption_congrats.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a byte count as B with no decimals, or as KB, MB or GB with up to two decimals.
     * Example: 1536 is not below 1024 but is below 2^20, so it becomes 1536 / 1024 = 1.5 KB.
     */
    private String calculateConsumption(float totalData){
        String data;
        if(totalData < B_IN_KB){
            DecimalFormat dec = new DecimalFormat("#");
            data = dec.format(totalData) + " B";
        }else if(totalData < B_IN_MB){
            DecimalFormat dec = new DecimalFormat("#.##");
            data = dec.format(totalData/B_IN_KB) + " KB";
        }else if(totalData < B_IN_GB){
            DecimalFormat dec = new DecimalFormat("#.##");
            data = dec.format(totalData/B_IN_MB) + " MB";
        }else{
            DecimalFormat dec = new DecimalFormat("#.##");
            data = dec.format(totalData/B_IN_GB) + " GB";
        }
        return data;
    }

}
