/*
 * Main screen that shows consumption for three kinds of traffic (mobile data, wifi and roaming),
 * with one bottom tab per kind and two view modes: a pie chart or a detail graph. Three fields
 * drive every view: nActiveFragment picks the traffic kind, isPie picks the mode, and graphCase
 * picks which detail graph is shown. Each load method builds a fragment into activeFragment and
 * then calls switchToFragment to put it in the container. onResume calls loadBilling first because
 * it writes formatted strings and raw byte counts into static fields of DataControlApplication,
 * and loadData and the pie loaders then read those fields. The screen background follows the alarm
 * state (0 to 3) of the selected kind and fades between colors when the tab changes.
 */
package com.albelio.datamanagermonitor.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.fragments.AppConsumptionFragment_;
import com.albelio.datamanagermonitor.ui.fragments.GraphAcumulativeFragment_;
import com.albelio.datamanagermonitor.ui.fragments.GraphPeriodFragment_;
import com.albelio.datamanagermonitor.ui.fragments.GraphPieFragment_;
import com.veldato.datalib.DataLib;

import java.text.DecimalFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

@EActivity(R.layout.activity_main)
public class MainActivity extends FragmentActivity {

    /**
     * ATTRIBUTES
     */
    // Panels
    private final int DATA_FRAGMENT = 0;
    /**
     * Tab indexes. The intent's one-based typeData extra maps to them by subtracting one, and they
     * are passed unchanged as typeData to the graph and app-consumption fragments.
     */
    private final int WIFI_FRAGMENT = 1;
    private final int ROAMING_FRAGMENT = 2;

    // Current fragment
    private Fragment activeFragment;
    /**
     * Picks the detail graph: 0 is the cumulative graph and 1 is the period graph. Only loadGraph
     * writes it, and it wraps any value above 1 back to 0.
     */
    private int graphCase = 0;
    /**
     * Index of the selected traffic kind. It chooses the pie arguments, the typeData for
     * fragments, the background alarm state and which tab icon is highlighted.
     */
    private int nActiveFragment = 0;

    // State pie graph or acumulative graph
    private boolean isPie = true;

    /**
     * Built in afterViews and connected in onStart. Both app-indexing calls in onStart and onStop
     * use it, so it must exist before the first onStart.
     */
    private GoogleApiClient mClient;

    /**
     * GRAPHIC COMPONENTS
     */
    // Top Component
    @ViewById
    TextView textViewBillingDate;
    @ViewById
    LinearLayout ll_main;

    // Data Button Elements
    @ViewById
    LinearLayout ll_data;
    @ViewById
    ImageView iv_data;
    @ViewById
    TextView tv_data;
    @ViewById
    TextView tv_data_text;

    // Wifi Button Elements
    @ViewById
    LinearLayout ll_wifi;
    @ViewById
    ImageView iv_wifi;
    @ViewById
    TextView tv_wifi;
    @ViewById
    TextView tv_wifi_text;

    // Roaming Button Elements
    @ViewById
    LinearLayout ll_roaming;
    @ViewById
    ImageView iv_roaming;
    @ViewById
    TextView tv_roaming;
    @ViewById
    TextView tv_roaming_text;

    // Total Button Elements
    @ViewById
    LinearLayout ll_total;
    @ViewById
    ImageView iv_total;
    @ViewById
    TextView tv_total;

    // Details Button Elements
    @ViewById
    LinearLayout ll_details;
    @ViewById
    ImageView iv_details;
    @ViewById
    TextView tv_details;

    // Configuration Button Elements
    @ViewById
    LinearLayout ll_configuration;
    @ViewById
    ImageView iv_button_configuration;
    @ViewById
    TextView tv_configuration;

    /**
     * Shows the total cost of the selected kind with two decimals. Only the three tab click
     * handlers set it.
     */
    @ViewById
    TextView tv_cost;


    /**
     * APP INDEXING
     */
    static final Uri APP_URI = Uri.parse("android-app://com.albelio.datamanagermonitor/http/app.example");
    /**
     * Both URIs build the view action that is started in onStart and ended in onStop. The two
     * calls must use the same values so that the end call matches the start call.
     */
    static final Uri WEB_URL = Uri.parse("http://app.example/");

    /**
     * Runs once the annotated views are injected. It reads the launching intent to choose the
     * starting tab, applies fonts and builds the indexing client.
     */
    @AfterViews
    protected void afterViews() {
        // Google AdWordsConversionReporter
        AdWordsConversionReporter.reportWithConversionId(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", false);

        // Load the active fragment
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("typeData")) {
            // The extra is one-based. For example, typeData 2 gives 1 (WIFI_FRAGMENT) and 3 gives
            // 2 (ROAMING_FRAGMENT). Only the wifi and roaming cases swap icons here. Any other
            // value is still stored in nActiveFragment but matches no case below.
            nActiveFragment = extras.getInt("typeData") - 1;
            switch (nActiveFragment) {
                case WIFI_FRAGMENT:
                    iv_data.setImageResource(R.drawable.ic_data);
                    iv_wifi.setImageResource(R.drawable.ic_wifi_hover);
                    break;
                case ROAMING_FRAGMENT:
                    iv_data.setImageResource(R.drawable.ic_data);
                    iv_roaming.setImageResource(R.drawable.ic_earth_hover);
                    break;
            }
        }

        // Bolds the data tab and the total mode as the starting selection, and the bottom-tab
        // shadow is then placed on the data tab.
        loadUI();
        setFocussedBottomTab(DATA_FRAGMENT);
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client is connected before the view action is started on it.
        mClient.connect();
        String title = getString(R.string.app_name);
        Action viewAction = Action.newAction(Action.TYPE_VIEW, title, WEB_URL, APP_URI);
        AppIndex.AppIndexApi.start(mClient, viewAction);

    }

    @Override
    protected void onStop() {
        // The view action is ended before the client is disconnected, and super.onStop runs last
        // so the client is still usable during the end call.
        String title = getString(R.string.app_name);;
        Action viewAction = Action.newAction(Action.TYPE_VIEW, title, WEB_URL, APP_URI);
        AppIndex.AppIndexApi.end(mClient, viewAction);
        mClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.facebook_id));

        // Must run before loadData and the pie loaders, because it refreshes the static strings
        // and byte counts in DataControlApplication that they read.
        loadBilling();
        loadData();
        // Restores whichever mode the user last chose: isPie survives while the activity instance
        // is alive.
        if(isPie){
            loadTotal();
        }else{
            loadDetails();
        }
        // Repaints the background for the alarm state of the currently selected kind, since states
        // may have changed while paused.
        loadBackground();

        // Ask for Permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
            // On API 23 and above, if any of the three permissions is missing, control moves to
            // SplashActivity_ and this activity finishes, so the main screen is not used without
            // them.
            Intent intent = new Intent(getApplicationContext(), SplashActivity_.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_id));
    }

    @Override
    public void onBackPressed() {

        // Replaces the default back behavior with a confirmation dialog. super.onBackPressed is
        // never called, so only the yes button finishes the activity and the no button just
        // dismisses the dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_exit);

        Button bt_yes = (Button) dialog.findViewById(R.id.bt_yes);
        Button bt_no = (Button) dialog.findViewById(R.id.bt_no);

        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void loadBackground(){
        // The limit defaults to 0, which is the primary color, when nActiveFragment matches no
        // tab. A state outside 0 to 3 matches no case below and leaves the background unchanged.
        int limit = 0;
        switch (nActiveFragment){
            case DATA_FRAGMENT:
                limit = DataControlApplication.limitAlarmDataState;
                break;
            case WIFI_FRAGMENT:
                limit = DataControlApplication.limitAlarmWifiState;
                break;
            case ROAMING_FRAGMENT:
                limit = DataControlApplication.limitAlarmRoamingState;
                break;
        }
        switch(limit){
            case 0:
                ll_main.setBackgroundResource(R.color.primary_color);
                break;
            case 1:
                ll_main.setBackgroundResource(R.color.background1_color);
                break;
            case 2:
                ll_main.setBackgroundResource(R.color.background2_color);
                break;
            case 3:
                ll_main.setBackgroundResource(R.color.background3_color);
                break;
        }
    }

    /**
     * @Method loadUI()
     */
    private void loadUI() {
        // Applies the shared application font to every label. The bold ones mark the data tab and
        // the total mode as the initial selection.
        textViewBillingDate.setTypeface(DataControlApplication.font, Typeface.BOLD);

        tv_total.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_details.setTypeface(DataControlApplication.font);
        tv_configuration.setTypeface(DataControlApplication.font);

        tv_data.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_wifi.setTypeface(DataControlApplication.font);
        tv_roaming.setTypeface(DataControlApplication.font);

        tv_data_text.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_wifi_text.setTypeface(DataControlApplication.font);
        tv_roaming_text.setTypeface(DataControlApplication.font);

    }

    /**
     * @Method loadData()
     */
    private void loadData() {
        // Shows the strings loadBilling just stored. It does not format anything itself.
        tv_data.setText(DataControlApplication.sData);
        tv_wifi.setText(DataControlApplication.sWifi);
        tv_roaming.setText(DataControlApplication.sRoaming);
    }

    /**
     * Exactly one of the three tab layouts gets the shadow color and the other two get the
     * invisible color. An unknown index changes nothing.
     */
    private void setFocussedBottomTab(int focus) {
        switch (focus) {
            case DATA_FRAGMENT:
                ll_data.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_color));
                ll_wifi.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                ll_roaming.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                break;
            case WIFI_FRAGMENT:
                ll_data.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                ll_wifi.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_color));
                ll_roaming.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                break;
            case ROAMING_FRAGMENT:
                ll_data.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                ll_wifi.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                ll_roaming.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_color));
                break;
        }

    }


    /**
     * TOTAL LAYOUT CLICK
     */
    @Click(R.id.ll_total)
    public void llTotalClick() {
        // Switches back to pie mode for the current kind.
        loadTotal();
    }

    @Touch(R.id.ll_total)
    public boolean llTotalTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ll_total.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_color));
                // In pie mode the total icon is already highlighted, so it is only swapped while
                // details mode is active.
                if (!isPie) {
                    iv_total.setImageResource(R.drawable.ic_consumtion_hover);
                }
                break;

            case MotionEvent.ACTION_UP:
                ll_total.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                if (!isPie) {
                    iv_total.setImageResource(R.drawable.ic_consumption);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * DETAILS LAYOUT CLICK
     */
    @Click(R.id.ll_details)
    public void llDetailsClick() {
        // Switches to graph mode. isPie is set false after loadDetails has already set it, so both
        // leave the activity in details mode.
        loadDetails();
        loadActualGraph();
        iv_total.setImageResource(R.drawable.ic_consumption);
        iv_details.setImageResource(R.drawable.ic_details_hover);
        isPie = false;
    }

    @Touch(R.id.ll_details)
    public boolean llDetailsTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ll_details.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_color));
                iv_details.setImageResource(R.drawable.ic_details_hover);
                break;

            case MotionEvent.ACTION_UP:
                ll_details.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                // If the screen is still in pie mode at release, the icon is reset here. The click
                // handler that follows the release then highlights it again when details is
                // chosen.
                if (isPie) {
                    iv_details.setImageResource(R.drawable.ic_details);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * CONFIGURATION LAYOUT CLICK
     */
    @Click(R.id.ll_configuration)
    public void llConfigurationClick() {
        // Leaves this screen. loadConfiguration also finishes the activity.
        loadConfiguration();
    }

    @Touch(R.id.ll_configuration)
    public boolean llConfigurationTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ll_configuration.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_color));
                iv_button_configuration.setImageResource(R.drawable.ic_config_hover);
                break;

            case MotionEvent.ACTION_UP:
                ll_configuration.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.button_invisible));
                iv_button_configuration.setImageResource(R.drawable.ic_config);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * MOBILE LAYOUT CLICK
     */
    @Click(R.id.ll_data)
    public void llDataClick() {
        // Keeps the previously selected kind so the background can fade from its color. Tapping
        // the already active tab leaves arrColor null, so there is no fade.
        int actual = nActiveFragment;
        nActiveFragment = DATA_FRAGMENT;

        ColorDrawable[] arrColor = null;

        tv_data.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_wifi.setTypeface(DataControlApplication.font);
        tv_roaming.setTypeface(DataControlApplication.font);

        tv_data_text.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_wifi_text.setTypeface(DataControlApplication.font);
        tv_roaming_text.setTypeface(DataControlApplication.font);

        iv_data.setImageResource(R.drawable.ic_data_hover);
        iv_wifi.setImageResource(R.drawable.ic_wifi);
        iv_roaming.setImageResource(R.drawable.ic_earth);
        iv_button_configuration.setImageResource(R.drawable.ic_config);
        iv_total.setImageResource(R.drawable.ic_consumtion_hover);
        iv_details.setImageResource(R.drawable.ic_details);

        // Mobile cost uses the flag false. The roaming tab uses the same type with true, and the
        // wifi tab adds both flags together.
        tv_cost.setText(String.format("%.2f", DataControlApplication.dataLib.getTotalCostBetweenDatesByType("mobile", false)));

        // In pie mode the pie is rebuilt with the data limit, bytes used and alarm state.
        // Otherwise the detail graph is rebuilt for the new kind.
        if (isPie) {
            loadPie(DataControlApplication.limitData, DataControlApplication.data, DataControlApplication.limitAlarmDataState);
        } else {
            loadDetails();
        }

        switch (actual){
            case WIFI_FRAGMENT:
                // Fade goes from the old kind's alarm color to the new kind's color. For example,
                // moving from wifi in state 0 to data in state 2 fades from the primary color to
                // background2.
                arrColor = getColorsByState(DataControlApplication.limitAlarmWifiState, DataControlApplication.limitAlarmDataState);
                break;
            case ROAMING_FRAGMENT:
                arrColor = getColorsByState(DataControlApplication.limitAlarmRoamingState, DataControlApplication.limitAlarmDataState);
                break;
        }
        if(arrColor != null){
            // Starts on the first layer and cross-fades to the second over 1500 ms.
            TransitionDrawable trans = new TransitionDrawable(arrColor);
            ll_main.setBackgroundDrawable(trans);
            trans.startTransition(1500);
        }

    }

    @Touch(R.id.ll_data)
    public boolean llDataTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Highlights the tab bar as soon as the finger goes down, before the click handler
                // changes the selection.
                setFocussedBottomTab(DATA_FRAGMENT);
                iv_data.setImageResource(R.drawable.ic_data_hover);
                break;

            case MotionEvent.ACTION_UP:
                // On release the icon reverts unless this tab is already selected. For a new tab,
                // the click handler that follows the release sets the highlighted icon again.
                if (nActiveFragment != DATA_FRAGMENT) {
                    iv_data.setImageResource(R.drawable.ic_data);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * WIFI LAYOUT CLICK
     */
    @Click(R.id.ll_wifi)
    public void llWifiClick() {
        int actual = nActiveFragment;
        nActiveFragment = WIFI_FRAGMENT;
        ColorDrawable[] arrColor = null;

        tv_data.setTypeface(DataControlApplication.font);
        tv_wifi.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_roaming.setTypeface(DataControlApplication.font);

        tv_data_text.setTypeface(DataControlApplication.font);
        tv_wifi_text.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_roaming_text.setTypeface(DataControlApplication.font);

        iv_data.setImageResource(R.drawable.ic_data);
        iv_wifi.setImageResource(R.drawable.ic_wifi_hover);
        iv_roaming.setImageResource(R.drawable.ic_earth);
        iv_button_configuration.setImageResource(R.drawable.ic_config);
        iv_total.setImageResource(R.drawable.ic_consumtion_hover);
        iv_details.setImageResource(R.drawable.ic_details);

        // Wifi cost is the sum of both flag variants, unlike the data and roaming tabs, which use
        // one each.
        tv_cost.setText(String.format("%.2f", DataControlApplication.dataLib.getTotalCostBetweenDatesByType("wifi", false) + DataControlApplication.dataLib.getTotalCostBetweenDatesByType("wifi", true)));

        switch (actual){
            case DATA_FRAGMENT:
                arrColor = getColorsByState(DataControlApplication.limitAlarmDataState, DataControlApplication.limitAlarmWifiState);
                break;
            case ROAMING_FRAGMENT:
                arrColor = getColorsByState(DataControlApplication.limitAlarmRoamingState, DataControlApplication.limitAlarmWifiState);
                break;
        }

        if (isPie) {
            loadPie(DataControlApplication.limitWifi, DataControlApplication.wifi, DataControlApplication.limitAlarmWifiState);
        } else {
            loadDetails();
        }
        if(arrColor != null){
            TransitionDrawable trans = new TransitionDrawable(arrColor);
            ll_main.setBackgroundDrawable(trans);
            trans.startTransition(1500);
        }
    }

    @Touch(R.id.ll_wifi)
    public boolean llWifiTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Moves the tab shadow to wifi on press.
                setFocussedBottomTab(WIFI_FRAGMENT);
                iv_wifi.setImageResource(R.drawable.ic_wifi_hover);
                break;

            case MotionEvent.ACTION_UP:
                if (nActiveFragment != WIFI_FRAGMENT) {
                    iv_wifi.setImageResource(R.drawable.ic_wifi);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * ROAMING LAYOUT CLICK
     */
    @Click(R.id.ll_roaming)
    public void llRoamingClick() {
        int actual = nActiveFragment;
        nActiveFragment = ROAMING_FRAGMENT;
        ColorDrawable[] arrColor = null;

        tv_data.setTypeface(DataControlApplication.font);
        tv_wifi.setTypeface(DataControlApplication.font);
        tv_roaming.setTypeface(DataControlApplication.font, Typeface.BOLD);

        tv_data_text.setTypeface(DataControlApplication.font);
        tv_wifi_text.setTypeface(DataControlApplication.font);
        tv_roaming_text.setTypeface(DataControlApplication.font, Typeface.BOLD);

        iv_data.setImageResource(R.drawable.ic_data);
        iv_wifi.setImageResource(R.drawable.ic_wifi);
        iv_roaming.setImageResource(R.drawable.ic_earth_hover);
        iv_button_configuration.setImageResource(R.drawable.ic_config);
        iv_total.setImageResource(R.drawable.ic_consumtion_hover);
        iv_details.setImageResource(R.drawable.ic_details);

        // Roaming cost uses the mobile type with the flag true.
        tv_cost.setText(String.format("%.2f", DataControlApplication.dataLib.getTotalCostBetweenDatesByType("mobile", true)));

        if (isPie) {
            loadPie(DataControlApplication.limitRoaming, DataControlApplication.roaming, DataControlApplication.limitAlarmRoamingState);
        } else {
            loadDetails();
        }
        switch (actual){
            case DATA_FRAGMENT:
                arrColor = getColorsByState(DataControlApplication.limitAlarmDataState, DataControlApplication.limitAlarmRoamingState);
                break;
            case WIFI_FRAGMENT:
                arrColor = getColorsByState(DataControlApplication.limitAlarmWifiState, DataControlApplication.limitAlarmRoamingState);
                break;
        }
        if(arrColor != null) {
            TransitionDrawable trans = new TransitionDrawable(arrColor);
            // setBackground exists only from Jelly Bean on, so older versions use the older
            // setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ll_main.setBackgroundDrawable(trans);
            } else {
                ll_main.setBackground(trans);
            }
            trans.startTransition(1500);

        }
    }

    @Touch(R.id.ll_roaming)
    public boolean llRoamingTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Moves the tab shadow to roaming on press.
                setFocussedBottomTab(ROAMING_FRAGMENT);
                iv_roaming.setImageResource(R.drawable.ic_earth_hover);
                break;

            case MotionEvent.ACTION_UP:
                if (nActiveFragment != ROAMING_FRAGMENT) {
                    iv_roaming.setImageResource(R.drawable.ic_earth);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * @param startState Old background
     * @param endState New background
     * @return ColorDrawable array with the background old and new
     */
    private ColorDrawable[] getColorsByState(int startState, int endState){
        // Builds the two layers for a TransitionDrawable in order, old then new. getColorByState
        // returns null for any state outside 0 to 3.
        return new ColorDrawable[]{getColorByState(startState),getColorByState(endState)};
    }

    /**
     * @param state Background state
     * @return Background color
     */
    private ColorDrawable getColorByState(int state){
        // Uses the same state-to-color mapping as loadBackground, but as a drawable so that it can
        // be faded.
        ColorDrawable color = null;

        switch (state){
            case 0:
                color= new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.primary_color));
                break;
            case 1:
                color =new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.background1_color));
                break;
            case 2:
                color =new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.background2_color));
                break;
            case 3:
                color =new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.background3_color));
                break;
        }
        return color;
    }

    /**
     * Enters pie mode: it sets isPie, bolds the total label and builds a pie with the selected
     * kind's limit, consumed bytes and alarm state. The kind tab icons are not touched here.
     */
    private void loadTotal() {
        iv_total.setImageResource(R.drawable.ic_consumtion_hover);
        iv_details.setImageResource(R.drawable.ic_details);
        iv_button_configuration.setImageResource(R.drawable.ic_config);
        isPie = true;

        tv_total.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_details.setTypeface(DataControlApplication.font);
        tv_configuration.setTypeface(DataControlApplication.font);

        switch (nActiveFragment) {
            case DATA_FRAGMENT:
                loadPie(DataControlApplication.limitData, DataControlApplication.data, DataControlApplication.limitAlarmDataState);
                break;
            case WIFI_FRAGMENT:
                loadPie(DataControlApplication.limitWifi, DataControlApplication.wifi, DataControlApplication.limitAlarmWifiState);
                break;
            case ROAMING_FRAGMENT:
                loadPie(DataControlApplication.limitRoaming, DataControlApplication.roaming, DataControlApplication.limitAlarmRoamingState);
                break;
        }
    }

    /**
     * Enters graph mode. loadActualGraph picks the graph by graphCase, the selected kind's icon is
     * highlighted, and isPie is cleared last.
     */
    private void loadDetails() {
        loadActualGraph();
        iv_total.setImageResource(R.drawable.ic_consumption);
        iv_details.setImageResource(R.drawable.ic_details_hover);
        iv_button_configuration.setImageResource(R.drawable.ic_config);
        tv_total.setTypeface(DataControlApplication.font);
        tv_details.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_configuration.setTypeface(DataControlApplication.font);
        switch (nActiveFragment) {
            case DATA_FRAGMENT:
                iv_data.setImageResource(R.drawable.ic_data_hover);
                iv_wifi.setImageResource(R.drawable.ic_wifi);
                iv_roaming.setImageResource(R.drawable.ic_earth);
                break;
            case WIFI_FRAGMENT:
                iv_data.setImageResource(R.drawable.ic_data);
                iv_wifi.setImageResource(R.drawable.ic_wifi_hover);
                iv_roaming.setImageResource(R.drawable.ic_earth);
                break;
            case ROAMING_FRAGMENT:
                iv_data.setImageResource(R.drawable.ic_data);
                iv_wifi.setImageResource(R.drawable.ic_wifi);
                iv_roaming.setImageResource(R.drawable.ic_earth_hover);
                break;
        }
        isPie = false;
    }

    /**
     * _________________ BILLING METHODS _____________________
     */

    /**
     * @param endBillingDate End of Billing Period
     * @return Number of Days between actual Date and the End of Billing Period
     */
    private long calculateDays(DateTime startBillingDate, long endBillingDate) {
        // Integer division truncates toward zero at each step, and adding 1 counts the current
        // day. For example, an end 36 hours ahead gives 129,600,000 ms, then 36 h, then 1 day, so
        // 2 is returned. An end 12 hours in the past gives -12 h, which truncates to 0 days, so 1
        // is returned.
        long milliseconds = endBillingDate - startBillingDate.getMillis();
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        return days + 1;
    }

    /**
     * @return String. Description of the Text of the Billing
     */
    private String setBillingTextRegresive() {
        long duration;
        // Builds a fresh DataLib from the application context instead of using the shared
        // DataControlApplication.dataLib.
        DataLib dataLib = new DataLib(getApplicationContext());

        DateTime actualDate = new DateTime();

        duration = calculateDays(actualDate, dataLib.getEndBillingDateDataLib());
        // The day count is the single argument of the localized billing label format.
        return String.format(getString(R.string.billing_label_regresive), duration);
    }

    /**
     * @Method loadBilling()
     */
    private void loadBilling() {
        // Raw byte counts and their formatted strings are both stored: the strings feed loadData,
        // and the counts feed the pie loaders.
        DataLib dataLib = new DataLib(getApplicationContext());

        textViewBillingDate.setText(setBillingTextRegresive());
        // Each count is a long of bytes. It is widened to float when passed to
        // calculateConsumption.
        long data = dataLib.getMobileConsumption();
        long wifi = dataLib.getWifiConsumption();
        long roaming = dataLib.getMobileRoamingConsumption();
        String sData = calculateConsumption(data);
        String sWifi = calculateConsumption(wifi);
        String sRoaming = calculateConsumption(roaming);

        DataControlApplication.sData = sData;
        DataControlApplication.sWifi = sWifi;
        DataControlApplication.sRoaming = sRoaming;

        DataControlApplication.data = data;
        DataControlApplication.wifi = wifi;
        DataControlApplication.roaming = roaming;
    }

    /**
     * @param total 1048576 B = 1MB, 1073741824 B = 1GB
     * @return Consumption by type in string
     */
    private String calculateConsumption(float total) {
        String aux;
        final int b_IN_GB = 1073741824;
        final int b_IN_MB = 1048576;
        final int b_IN_KB = 1024;
        if (total < b_IN_KB) {
            DecimalFormat df = new DecimalFormat("#");
            aux = df.format(total) + " B";
        } else if (total < b_IN_MB) {
            DecimalFormat df = new DecimalFormat("#.##");
            aux = df.format(total / b_IN_KB) + " KB";
        } else if (total < b_IN_GB) {
            DecimalFormat df = new DecimalFormat("#.##");
            aux = df.format(total / b_IN_MB) + " MB";
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            aux = df.format(total / b_IN_GB) + " GB";
        }
        return aux;
    }

    /**
     * __________________ FRAGMENTS METHODS ___________________
     */

    /**
     * Load the Fragment
     */
    public void switchToFragment() {
        // Replaces whatever is in the container with activeFragment. Callers must assign
        // activeFragment first. commit schedules the change rather than applying it immediately.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, activeFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Load the Activity ConfigurationActivity and Close the Current Activity
     */
    public void loadConfiguration() {
        // The new-task flag is required because the activity is started from the application
        // context rather than from this activity.
        ConfigurationActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        finish();
    }

    /**
     * Public entry that clamps graphCase to 0 or 1 and then shows the matching graph for the
     * selected kind.
     */
    public void loadGraph() {
        if (graphCase > 1) {
            graphCase = 0;
        }
        switch (graphCase) {
            case 0:
                activeFragment = GraphAcumulativeFragment_.builder().typeData(nActiveFragment).build();
                switchToFragment();
                break;
            case 1:
                activeFragment = GraphPeriodFragment_.builder().typeData(nActiveFragment).build();
                switchToFragment();
                break;
        }
    }

    /**
     * Same choice as loadGraph without the clamp, so a graphCase other than 0 or 1 leaves the
     * current fragment in place.
     */
    private void loadActualGraph() {
        switch (graphCase) {
            case 0:
                activeFragment = GraphAcumulativeFragment_.builder().typeData(nActiveFragment).build();
                switchToFragment();
                break;
            case 1:
                activeFragment = GraphPeriodFragment_.builder().typeData(nActiveFragment).build();
                switchToFragment();
                break;
        }
    }

    /**
     * The pie fragment receives the limit, consumed bytes and alarm state directly instead of a
     * typeData index.
     */
    private void loadPie(long limit, long data, int state) {
        activeFragment = GraphPieFragment_.builder().limit(limit).data(data).state(state).build();
        switchToFragment();
    }

    /**
     * Shows the period graph for the selected kind without changing graphCase or isPie.
     */
    public void loadPeriodFragment() {
        activeFragment = GraphPeriodFragment_.builder().typeData(nActiveFragment).build();
        switchToFragment();
    }

    /**
     * Shows the cumulative graph for the selected kind without changing graphCase or isPie.
     */
    public void loadAcumulativeFragment() {
        activeFragment = GraphAcumulativeFragment_.builder().typeData(nActiveFragment).build();
        switchToFragment();
    }

    /**
     * Shows per-app consumption for the selected kind. It does not update graphCase or isPie.
     */
    public void loadAppConsumption() {
        activeFragment = AppConsumptionFragment_.builder().typeData(nActiveFragment).build();
        switchToFragment();
    }

    /**
     * On each data-change broadcast, reads fresh totals from the shared DataLib and reformats only
     * the three tab labels. The static fields in DataControlApplication keep the values from the
     * last loadBilling, so a pie built before the next onResume still uses those older counts.
     */
    @Receiver(actions = "com.albelio.datamanagermonitor.ACTION_DATA_CHANGE")
    public void UpdateDataReceiver() {

        tv_data.setText(calculateConsumption(DataControlApplication.dataLib.getMobileConsumption()));
        tv_wifi.setText(calculateConsumption(DataControlApplication.dataLib.getWifiConsumption()));
        tv_roaming.setText(calculateConsumption(DataControlApplication.dataLib.getMobileRoamingConsumption()));

    }
}
