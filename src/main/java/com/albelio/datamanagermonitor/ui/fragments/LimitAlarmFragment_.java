/*
 * Builds the limit-alarm screen on top of LimitAlarmFragment: it inflates the layout, binds every
 * view into the inherited fields, routes clicks, checkbox toggles, text edits and seek-bar moves
 * to the parent's handler methods, and fills the inherited type field from the arguments. During
 * onCreate this instance registers with its own notifier and reads its arguments. onCreateView
 * keeps the root view. onViewCreated then fires the notifier, so onViewChanged looks up views
 * through findViewById on that root, attaches listeners and finally calls afterViews. Instances
 * come from builder(), which writes the type into the same arguments bundle that
 * injectFragmentArguments_ reads back.
 */
package com.albelio.datamanagermonitor.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.albelio.datamanagermonitor.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LimitAlarmFragment_
    extends LimitAlarmFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle key shared by the builder's type() setter and injectFragmentArguments_, so both sides
     * must use this same constant.
     */
    public final static String TYPE_ARG = "type";
    /**
     * Root of the inflated hierarchy. It is null before onCreateView and after onDestroyView, and
     * findViewById depends on that to decide whether any view can be found.
     */
    private View contentView_;
    /**
     * Per-instance notifier that collects the listener registered in init_ and is fired once from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier as the static current one, so the
        // registerOnViewChangedListener call in init_ attaches to it. The previous notifier is put
        // back afterwards so other objects created later register with their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the type field is already filled when the parent's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no root view, every lookup returns null, and the null checks in onViewChanged then
        // skip wiring listeners.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build its own view. The layout is inflated only when it returns null,
        // with attachToRoot false because the fragment manager adds the returned view to container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_limits_alarm, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so lookups return null until the next onCreateView creates a fresh
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super so the parent's own onViewCreated finishes first; it then triggers
        // onViewChanged with this fragment as the view source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LimitAlarmFragment_.FragmentBuilder_ builder() {
        return new LimitAlarmFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field takes the cast result of a lookup on the current root; an id absent from the
        // layout leaves its field null.
        cb_alarm_all = ((CheckBox) hasViews.findViewById(R.id.cb_alarm_all));
        tv_data2 = ((TextView) hasViews.findViewById(R.id.tv_data2));
        sb_alarm1 = ((SeekBar) hasViews.findViewById(R.id.sb_alarm1));
        tv_data3 = ((TextView) hasViews.findViewById(R.id.tv_data3));
        cancel_button = ((Button) hasViews.findViewById(R.id.cancel_button));
        tv_data1 = ((TextView) hasViews.findViewById(R.id.tv_data1));
        tv_alarms = ((TextView) hasViews.findViewById(R.id.tv_alarms));
        cb_alarm3 = ((CheckBox) hasViews.findViewById(R.id.cb_alarm3));
        cb_alarm1 = ((CheckBox) hasViews.findViewById(R.id.cb_alarm1));
        et_total = ((EditText) hasViews.findViewById(R.id.et_total));
        cb_alarm2 = ((CheckBox) hasViews.findViewById(R.id.cb_alarm2));
        continue_button = ((Button) hasViews.findViewById(R.id.continue_button));
        sb_alarm3 = ((SeekBar) hasViews.findViewById(R.id.sb_alarm3));
        ll_alarms = ((LinearLayout) hasViews.findViewById(R.id.ll_alarms));
        tv_limit = ((TextView) hasViews.findViewById(R.id.tv_limit));
        sb_alarm2 = ((SeekBar) hasViews.findViewById(R.id.sb_alarm2));
        spinner_data_type = ((Spinner) hasViews.findViewById(R.id.spinner_data_type));
        tv_title = ((TextView) hasViews.findViewById(R.id.tv_title));
        // A listener is attached only if its view exists; each one forwards straight to the
        // matching parent handler.
        if (continue_button != null) {
            continue_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    LimitAlarmFragment_.this.continueButtonClick();
                }
            });
        }
        if (cancel_button!= null) {
            cancel_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    LimitAlarmFragment_.this.cancelButtonClick();
                }
            });
        }
        if (cb_alarm_all!= null) {
            cb_alarm_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LimitAlarmFragment_.this.cbAlarmAllCheckedChange(buttonView, isChecked);
                }
            });
        }
        if (cb_alarm1!= null) {
            cb_alarm1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LimitAlarmFragment_.this.cbAlarm1CheckedChange(buttonView, isChecked);
                }
            });
        }
        if (cb_alarm3 != null) {
            cb_alarm3 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LimitAlarmFragment_.this.cbAlarm3CheckedChange(buttonView, isChecked);
                }
            });
        }
        if (cb_alarm2 != null) {
            cb_alarm2 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LimitAlarmFragment_.this.cbAlarm2CheckedChange(buttonView, isChecked);
                }
            });
        }
        // The text field is looked up again and captured as final so the watcher can hand both the
        // edited text and the view to afterTotalTextChanged. Only afterTextChanged forwards
        // anything.
        final TextView etTotalView = (TextView) hasViews.findViewById(R.id.et_total);
        if (etTotalView!= null) {
            etTotalView.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    LimitAlarmFragment_.this.afterTotalTextChanged(editable, etTotalView);
                }
            });
        }
        // Only progress changes are forwarded, and fromTouch is ignored, so progress set from code
        // also reaches the handler.
        SeekBar seekBarAlarm2 = ((SeekBar) hasViews.findViewById(R.id.sb_alarm2));
        if (seekBarAlarm2 != null) {
            seekBarAlarm2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    LimitAlarmFragment_.this.sbAlarm2ProgressChange(seekBar, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        SeekBar seekBarAlarm3 = ((SeekBar) hasViews.findViewById(R.id.sb_alarm3));
        if (seekBarAlarm3 != null) {
            seekBarAlarm3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    LimitAlarmFragment_.this.sbAlarm3ProgressChange(seekBar, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        SeekBar seekBarAlarm1 = ((SeekBar) hasViews.findViewById(R.id.sb_alarm1));
        if (seekBarAlarm1 != null) {
            seekBarAlarm1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    LimitAlarmFragment_.this.sbAlarm1ProgressChange(seekBar, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Called last, once all fields are bound and every listener is attached; any checked state
        // or progress set in afterViews therefore already fires the handlers above.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // If there is no bundle, or the key is missing (for example builder().build() without
        // type()), the type field keeps the value the parent gives it.
        if (args_!= null) {
            if (args_.containsKey(TYPE_ARG)) {
                type = (args_.getString(TYPE_ARG));
            }
        }
    }

    /**
     * Collects arguments in the bundle inherited from FragmentBuilder; build() hands that bundle
     * to a new instance.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<LimitAlarmFragment_.FragmentBuilder_, LimitAlarmFragment>
    {


        @Override
        public LimitAlarmFragment build() {
            // Creates the subclass rather than the parent so the lifecycle overrides above run; it
            // is returned typed as the parent.
            LimitAlarmFragment_ fragment_ = new LimitAlarmFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Chainable, e.g. builder().type("mobile").build() gives a fragment whose type field is
         * "mobile" once onCreate has run.
         */
        public LimitAlarmFragment_.FragmentBuilder_ type(String type) {
            args.putString(TYPE_ARG, type);
            return this;
        }

    }

}
