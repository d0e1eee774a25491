package com.tm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {

	public static String format(final long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
	}

	public static String formatTime(final long time) {
		return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(time));
	}
}
