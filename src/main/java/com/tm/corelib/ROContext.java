package com.tm.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMRebootIntentReceiver;
import com.tm.monitoring.TMService;
import com.tm.monitoring.TMServiceListener;

/**
 * Entry point of the monitoring library for the host application.
 */
public final class ROContext {

	private static final String TAG = "RO.Context";

	private static final String[] PERMISSIONS = {
			"android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE",
			"android.permission.ACCESS_WIFI_STATE",
			"android.permission.READ_PHONE_STATE",
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.RECEIVE_BOOT_COMPLETED",
			"android.permission.WAKE_LOCK",
			"android.permission.READ_SMS",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	private static Context appContext;

	private final String configName;
	private final TMServiceListener serviceListener;

	/**
	 * @param context application context
	 * @param configName name of the configuration file in the assets
	 * @param listener informed when the monitoring service starts and stops, may be null
	 */
	public ROContext(Context context, String configName, TMServiceListener listener) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.configName = configName;
		this.serviceListener = listener;
	}

	/**
	 * Logs each permission and component of the library that the host application does not declare.
	 */
	public static void checkPermissions() {
		final Context ctx = appContext;
		if (ctx == null) {
			return;
		}
		final PackageManager pm = ctx.getPackageManager();
		for (final String permission : PERMISSIONS) {
			if (pm.checkPermission(permission, ctx.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				Log.w(TAG, "missing permission " + permission);
			}
		}
		try {
			pm.getServiceInfo(new ComponentName(ctx, TMService.class), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "service not declared: " + TMService.class.getName());
		}
		try {
			pm.getReceiverInfo(new ComponentName(ctx, TMRebootIntentReceiver.class), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "receiver not declared: " + TMRebootIntentReceiver.class.getName());
		}
	}

	/**
	 * Loads the configuration and creates the monitoring core, once per process.
	 *
	 * @throws Exception if the configuration can't be loaded
	 */
	public void init() throws Exception {
		synchronized (ROContext.class) {
			if (CoreMediator.getInstance() == null) {
				CoreMediator.create(appContext, ConfigLoader.loadConfig(appContext, configName)).initialize();
			}
			CoreMediator.getInstance().serviceListener = serviceListener;
		}
	}

	/**
	 * Starts the monitoring service unless the user opted out or another application transmits.
	 */
	public static void startService() {
		synchronized (ROContext.class) {
			if (appContext == null || CoreMediator.getInstance() == null) {
				return;
			}
			CoreMediator.getInstance().checkOptIn();
		}
	}

	public static Context getApplicationContext() {
		return appContext;
	}
}
