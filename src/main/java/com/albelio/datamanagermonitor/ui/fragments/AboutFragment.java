/*
 * Shows the about screen. It applies the shared font to the description, and its share button
 * sends a plain-text message through the system chooser, built from the share string and this
 * app's package name. The back button defers to the activity's own back handling.
 */
package com.albelio.datamanagermonitor.ui.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_about)
public class AboutFragment extends Fragment {

    @ViewById
    TextView tv_description;

    @AfterViews
    public void afterViews() {
        tv_description.setTypeface(DataControlApplication.font);
    }

    @Click(R.id.bt_share_about)
    public void aboutShareClick() {
        try {
            // Any exception while building or launching the share intent is ignored, so the button
            // then simply does nothing.
            Intent i = new Intent(
                    Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share string is a format pattern, and the package name is substituted into it.
            String sAux = String.format(
                    getString(R.string.share),
                    getContext().getPackageName());
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "choose one"));
        } catch (Exception ignore) {
        }
    }

    @Click(R.id.ibt_back)
    public void backButtonClick() {
        getActivity().onBackPressed();
    }
}
