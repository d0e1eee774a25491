/*
 * Runs the first-setup dialog, which reads a data limit, a limit unit, a cost per MB and a billing
 * day of the month. On continue, the limit is converted to bytes and stored in the application.
 * The cost is multiplied by 1048576 and passed to the data library with the billing day, and a
 * finish-wizard broadcast carries the same values before the dialog dismisses itself. The
 * constructor binds the views before attaching listeners, because the continue handler reads those
 * view fields.
 */
package com.albelio.datamanagermonitor.ui.customViews;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;

public class InitialConfigDialog extends Dialog {

    private EditText et_total_data, etCostPerMb;
    private Spinner spinner_data_type;
    private Button continue_button;
    private NumberPicker numberPickerBilling;
    /**
     * Last limit computed in bytes by the continue handler; it is both stored in the application
     * and sent in the broadcast.
     */
    private long limitEditText;

    private final Context context;

    /**
     * Bytes in one megabyte, used to scale the entered cost per MB before it is cast to a long.
     */
    private final int CONVERSION_VALUE = 1024*1024;

    public InitialConfigDialog(Context context) {
        super(context);
        this.context = context;
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_initial_configuration);
        loadUI();
        loadClickListeners();
    }

    /**
     * Set up the listeners of the dialog's controls
     */
    private void loadClickListeners() {
        spinner_data_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        continue_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dataTypeSelected = spinner_data_type.getSelectedItemPosition();
                // Spinner position selects the unit: 0 means megabytes, 1 gigabytes, and any other
                // position keeps the raw number.
                limitEditText = getLimitEditText(dataTypeSelected);

                DataControlApplication.limitData = limitEditText;

                // A blank or non-numeric cost leaves 0 instead of stopping the setup.
                double costPerMb = 0;
                try {
                    costPerMb = Double.parseDouble(etCostPerMb.getText().toString());
                } catch (Exception ignore) {}

                // The cost is multiplied before the cast, so fractions carry into the long; e.g.
                // 0.5 per MB becomes 524288.
                DataControlApplication.dataLib.configurateLibrary(numberPickerBilling.getValue(),(long) (CONVERSION_VALUE*costPerMb),0);
                DataControlApplication.dataLib.setBillingDate(numberPickerBilling.getValue());

                Intent intent = new Intent();
                // Receivers registered for this action get the billing day, the limit in bytes and
                // the cost per MB as extras.
                intent.setAction("com.albelio.datamanagermonitor.ACTION_FINISH_WIZARD");
                intent.putExtra("billingDateStart", numberPickerBilling.getValue());
                intent.putExtra("dataLimitSelected", limitEditText);
                intent.putExtra("costPerMb", Double.parseDouble(String.valueOf(costPerMb)));
                context.sendBroadcast(intent);
                dismiss();
            }
        });
    }

    /**
     * Capture  all UI elements on create the dialog
     */
    private void loadUI() {
        et_total_data = (EditText) findViewById(R.id.et_total);
        etCostPerMb = (EditText) findViewById(R.id.et_cost_per_mb);
        spinner_data_type = (Spinner) findViewById(R.id.spinner_data_type);
        continue_button = (Button) findViewById(R.id.continue_button);
        numberPickerBilling = (NumberPicker) findViewById(R.id.numberPickerBilling);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_subtitle = (TextView) findViewById(R.id.tv_subtitle);
        TextView tv_first_day = (TextView) findViewById(R.id.tv_first_day);

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // day is picked by scrolling within 1 to 31.
        numberPickerBilling.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerBilling.setMaxValue(31);
        numberPickerBilling.setMinValue(1);
        numberPickerBilling.setValue(1);

        et_total_data.setTypeface(DataControlApplication.font);
        continue_button.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_title.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_subtitle.setTypeface(DataControlApplication.font);
        tv_first_day.setTypeface(DataControlApplication.font);

        // Copies the current window attributes and changes only width and height, so the dialog
        // spans the screen width and keeps its other settings.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }


    /**
     * Parses the limit field and converts it to bytes; e.g. 2 with type 1 gives 2 * 1024^3 =
     * 2147483648. Unparsable text yields 0, and zero or negative values are returned unscaled.
     */
    public long getLimitEditText(int typeData) {
        long limitData = 0;
        try {
            limitData = Long.parseLong(et_total_data.getText().toString());
        } catch (Exception ignore) {
        }

        if (limitData > 0) {
            if (typeData == 0) {
                limitData = limitData * 1024 * 1024;
            } else if (typeData == 1) {
                limitData = limitData * 1024 * 1024 * 1024;
            }
        }

        return limitData;
    }
}
