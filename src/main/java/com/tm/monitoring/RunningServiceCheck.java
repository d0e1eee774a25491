/*
 * Returns true at once when the core.flag.tmplus setting is on or CoreConfig.getMsgTransPkgs is
 * empty, false at the first running service whose package is in that list, and true otherwise.
 */
package com.tm.monitoring;

import android.app.ActivityManager;
import android.content.Context;

import com.tm.corelib.ROContext;

import java.util.Iterator;
import java.util.List;

/**
 * Check for running services of the configured packages
 * 
 */
public abstract class RunningServiceCheck {

    /**
     * @return false if a service of one of the configured packages is running,
     *         true otherwise
     */
    public static boolean areBlockedServicesStopped() {

        final CoreConfig cfg = CoreMediator.getSettings();

        if (cfg.getBoolean("core.flag.tmplus",false)) {
            return true;
        }
        final String[] idList = cfg.getMsgTransPkgs();
        if (idList == null || idList.length <= 0) {
            return true;
        }

        try {
            final Context ctx = ROContext.getApplicationContext();
            final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

            // Integer.MAX_VALUE puts no limit on how many running services are listed.
            final List<ActivityManager.RunningServiceInfo> lst = am.getRunningServices(Integer.MAX_VALUE);
            final Iterator<ActivityManager.RunningServiceInfo> it = lst.iterator();
            while (it.hasNext()) {
                final ActivityManager.RunningServiceInfo rsi = it.next();

                for (final String blockedPkg : idList) {
                    // Package names are compared exactly, case included.
                    if (blockedPkg.equals(rsi.service.getPackageName()))
                        return false;
                }
            }
        }
        catch (final Exception ex) {
            // Errors are logged and the method falls through to true.
            CoreMediator.logError(ex);
        }

        return true;
    }
}
