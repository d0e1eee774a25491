/*
 * Shows mobile data usage as a two-slice donut chart, with a counter that animates up to the
 * percentage used and a label for the total allowance. The fragment arguments give the bytes used,
 * a limit in bytes and a colour state. afterViews converts both amounts to megabytes, or picks a
 * rounded limit when none is given. loadData then turns them into the percentage held in val,
 * loadPie draws the chart from val, and the counter animates to it. loadData must run after limit
 * is converted and before loadPie, because setData reads val.
 */
package com.albelio.datamanagermonitor.ui.fragments;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_graph_pie)
public class GraphPieFragment extends Fragment {

    @ViewById
    PieChart chart1;

    @ViewById
    TextView tv_more_than;

    @ViewById
    TextView tv_percentage;

    @ViewById
    TextView tv_percentage_icon;

    @ViewById
    TextView tv_total_pie;

    private Context context;
    /**
     * Whole percentage of the limit used, truncated. It is written by loadData and read by setData
     * and the counter.
     */
    private int val = 0;
    /**
     * Data used in megabytes, kept as a float so fractions of a megabyte survive.
     */
    private float auxData;
    /**
     * Unit shown after the total. It becomes "GB" once the limit in megabytes exceeds 1024.
     */
    private String type = "MB";

    @FragmentArg
    long limit = 1024;

    @FragmentArg
    long data = 0;

    @FragmentArg
    int state = 0;

    @AfterViews
    public void afterViews() {

        context = getActivity();

        // For example, 524288000 bytes / 1048576 gives 500.0 MB.
        auxData = (float) data / (1024 * 1024);

        // With no limit, usage is rounded up to the next step, so 120 MB gives a limit of 150 and
        // a reading of 80%.
        if (limit == 0)
            limit = calcularMax(data / (1024 * 1024));
        else {
            limit = limit / (1024 * 1024);
            if (limit > 1024)
                type = "GB";
        }


        loadViews();
        loadData();
        loadPie();

        // The pie already clamps at 100 in setData. Only the counter is capped at 300, and the
        // "more than" label marks that the real figure is higher.
        if (val > 300) {
            tv_more_than.setVisibility(View.VISIBLE);
            val = 300;
        } else {
            tv_more_than.setVisibility(View.GONE);
        }

        animateTextViewValueTo(val, tv_percentage);
    }

    private void loadViews() {
        tv_percentage.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_total_pie.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_percentage_icon.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_more_than.setTypeface(DataControlApplication.font, Typeface.BOLD);
    }


    private void loadData() {

        // A limit under one megabyte becomes 0 after integer division, so this check avoids
        // dividing by zero and leaves val at 0. For example, 120 / 150 = 0.8 gives 80.
        if (limit != 0) {
            float result = (auxData / limit);
            val = (int) (result * 100);
        }

        float total = limit;
        // A limit of 2048 MB is shown as 2 GB, and 1536 MB as 1.5, with at most two decimals.
        if (limit > 1024) {
            total = limit / 1024f;
            type = "GB";
        }

        String value = String.format(getString(R.string.of), new DecimalFormat("#.##").format(total), type);
        tv_total_pie.setText(value);
    }

    private void loadPie() {

        // The chart works in percentages, so the two entries below always sum to 100.
        chart1.setUsePercentValues(true);
        chart1.setDescription("");

        chart1.setDragDecelerationFrictionCoef(0.95f);

        chart1.setCenterTextTypeface(Typeface.createFromAsset(context.getAssets(), "Kohinoor.ttc"));

        chart1.setDrawHoleEnabled(true);
        chart1.setHoleColorTransparent(true);

        chart1.getLegend().setEnabled(false);

        chart1.setTransparentCircleColor(Color.WHITE);
        chart1.setHoleRadius(50f);
        chart1.setTransparentCircleRadius(55f);

        chart1.setRotationAngle(0);

        chart1.setRotationEnabled(true);

        setData(val);

        chart1.animateY(1500, Easing.EasingOption.EaseInOutQuad);
    }

    private void setData(float range) {

        ArrayList<Entry> entries = new ArrayList<>();

        // Use above 100% fills the whole ring with an empty remainder. Otherwise, 80 yields slices
        // of 80 and 20.
        if (range > 100) {
            entries.add(new Entry(100, 0));
            entries.add(new Entry(0, 1));
        } else {
            entries.add(new Entry(range, 0));
            entries.add(new Entry(100 - range, 1));
        }

        // One empty x label for each entry, so the slices carry no text.
        ArrayList<String> xVals = new ArrayList<>();
        xVals.add("");
        xVals.add("");

        PieDataSet dataSet = new PieDataSet(entries, "Total mobile data");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();
        // The state picks the used slice's colour and the matching text colour. Any other value
        // leaves the text colours unchanged and adds only the faded colour.
        switch (state) {
            case 0:
                colors.add(ContextCompat.getColor(context, R.color.text_color));
                tv_percentage.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                tv_percentage_icon.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                tv_total_pie.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                tv_more_than.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
                break;
            case 1:
                colors.add(ContextCompat.getColor(context, R.color.background1_light_color));
                tv_percentage.setTextColor(ContextCompat.getColor(context, R.color.background1_color));
                tv_percentage_icon.setTextColor(ContextCompat.getColor(context, R.color.background1_color));
                tv_total_pie.setTextColor(ContextCompat.getColor(context, R.color.background1_color));
                tv_more_than.setTextColor(ContextCompat.getColor(context, R.color.background1_color));
                break;
            case 2:
                colors.add(ContextCompat.getColor(context, R.color.background2_light_color));
                tv_percentage.setTextColor(ContextCompat.getColor(context, R.color.background2_color));
                tv_percentage_icon.setTextColor(ContextCompat.getColor(context, R.color.background2_color));
                tv_total_pie.setTextColor(ContextCompat.getColor(context, R.color.background2_color));
                tv_more_than.setTextColor(ContextCompat.getColor(context, R.color.background2_color));
                break;
            case 3:
                colors.add(ContextCompat.getColor(context, R.color.background3_light_color));
                tv_percentage.setTextColor(ContextCompat.getColor(context, R.color.background3_color));
                tv_percentage_icon.setTextColor(ContextCompat.getColor(context, R.color.background3_color));
                tv_total_pie.setTextColor(ContextCompat.getColor(context, R.color.background3_color));
                tv_more_than.setTextColor(ContextCompat.getColor(context, R.color.background3_color));
                break;
        }
        // Colour for the remainder slice, added after the used slice's colour so the order matches
        // the entries.
        colors.add(ContextCompat.getColor(context, R.color.text_fade_color));

        dataSet.setColors(colors);
        dataSet.setDrawValues(false);

        PieData data = new PieData(xVals, dataSet);

        chart1.setData(data);
        // Flips whatever slice-text setting the chart currently holds.
        chart1.setDrawSliceText(!chart1.isDrawSliceTextEnabled());

        // Clears any highlighted slice left from earlier data.
        chart1.highlightValues(null);

        chart1.invalidate();
    }

    /**
     * Rounds a megabyte amount up to the nearest step from 10 to 10000, and anything larger jumps
     * to 1000000. For example, 120 returns 150 and 1001 returns 2000.
     */
    private int calcularMax(long num) {
        int max;
        if (num <= 10) {
            max = 10;
        } else if (num <= 20) {
            max = 20;
        } else if (num <= 50) {
            max = 50;
        } else if (num <= 100) {
            max = 100;
        } else if (num <= 150) {
            max = 150;
        } else if (num <= 200) {
            max = 200;
        } else if (num <= 500) {
            max = 500;
        } else if (num <= 1000) {
            max = 1000;
        } else if (num <= 2000) {
            max = 2000;
        } else if (num <= 5000) {
            max = 5000;
        } else if (num <= 10000) {
            max = 10000;
        } else {
            max = 1000000;
        }

        return max;
    }

    /**
     * Counts the TextView's text up or down to value over 1500 ms, the same length as the chart's
     * Y animation. The evaluator parses the starting text as an integer, so the view must already
     * hold a whole number or parseInt throws.
     */
    private void animateTextViewValueTo(int value, TextView text) {

        TypeEvaluator<CharSequence> evaluator = new TypeEvaluator<CharSequence>() {
            @Override
            public CharSequence evaluate(float fraction, CharSequence startValue, CharSequence endValue) {
                int startInt = Integer.parseInt(startValue.toString());
                int endInt = Integer.parseInt(endValue.toString());
                // Linear step between the two numbers. For example, from 0 to 80 at fraction 0.5
                // it gives 40.
                int value = (int) ((endInt - startInt) * fraction) + startInt;
                return Integer.toString(value);
            }
        };

        // The property is looked up by the name "text", so the animator drives the view through
        // getText and setText.
        final Property<TextView, CharSequence> textViewCharSequencePropertyCompat =
                Property.of(TextView.class, CharSequence.class, "text");

        ObjectAnimator anim = ObjectAnimator.ofObject(text, textViewCharSequencePropertyCompat,
                evaluator, Integer.toString(value));
        anim.setDuration(1500);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }
}
