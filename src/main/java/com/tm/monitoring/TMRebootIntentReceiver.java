/*
 * On each broadcast it runs CoreMediator's opt-in check, then adds one to the stored reboot count.
 * If the check throws, the increment is skipped and the error is logged.
 */
package com.tm.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.d.prefs.Preferences;

public class TMRebootIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
		    CoreMediator.getInstance().checkOptIn();
		    Preferences.setRebootNumber(Preferences.getRebootNumber()+1);
		} catch (Exception e) {
            CoreMediator.logError(e);
		}
	}

}
