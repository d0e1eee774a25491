package com.albelio.datamanagermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.albelio.datamanagermonitor.ui.activities.MainActivity_;
import com.albelio.datamanagermonitor.ui.activities.SplashActivity_;
import com.veldato.datalib.database.greendao.RateData;
import com.veldato.datalib.database.repository.RateDataRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The splash's branches and the rules of the wizard's configuration dialog. */
public class StartRulesTest extends AppTestBase {

    @Test
    public void splashWithThePermissionsAlreadyGrantedOpensTheDashboardOnceConfigured() throws Exception {
        grantPermissions();
        prefs.edit().putBoolean("configured", true).apply();
        Activity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        Thread.sleep(2500);
        idle();

        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashClosesWithTheAppsMessageWhenAPermissionIsDenied() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        Thread.sleep(2500);
        idle();

        splash.onRequestPermissionsResult(1234, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertEquals(app.getString(R.string.android_permissions_error), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        assertNull(nextStarted());
    }

    @Test
    public void wizardTakesTheQuotaInMegabytesAndADecimalCostPerMegabyte() {
        runWizard("500", 0, "0.05", 1);

        assertEquals(500 * MB, prefs.getLong("limitMobile", -1));
        RateData mobile = null;
        for (RateData rate : new RateDataRepository().getAll()) {
            if (rate.getBillingName().equals("mobile")) mobile = rate;
        }
        assertEquals(0.05, mobile.getCostBlock(), 1e-9);
        assertEquals(500 * MB, (long) mobile.getLimitData());
    }

    @Test
    public void wizardWithoutAQuotaSetsNoLimit() {
        runWizard("", 1, "", 1);

        assertEquals(0, prefs.getLong("limitMobile", -1));
        assertTrue(prefs.getBoolean("configured", false));
    }
}
