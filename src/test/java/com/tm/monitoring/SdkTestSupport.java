package com.tm.monitoring;

import android.content.Context;
import android.database.Cursor;

import com.tm.corelib.ROContext;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Starts the SDK as the app does. Robolectric keeps static fields from test to test,
 * so the singletons bound to the previous test's application are dropped first.
 */
public final class SdkTestSupport {

	public static final String CONFIG = "rocore_2015092101_tm_corelib_215.cfg";

	public static Context init() throws Exception {
		reset();
		final Context app = RuntimeEnvironment.getApplication();
		new ROContext(app, CONFIG, null).init();
		return app;
	}

	/** @return the sum of the expression over the rows of a table of the SDK's database */
	public static long sum(String expression, String table, String where) {
		final Cursor c = CoreMediator.getSpeedTestStore().query(table, new String[] { "sum(" + expression + ")" }, where, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	public static void reset() throws Exception {
		CoreMediator.instance = null;
		clear(com.tm.android.Services.class);
		clear(com.tm.wifi.WifiMonitor.class);
		clear(com.tm.signal.SignalStrengthTrace.class);
		clear(com.tm.traffic.DataConnectionTracer.class);
	}

	private static void clear(Class<?> type) throws Exception {
		final Field f = type.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}
}
