package com.tm.util;

import android.os.SystemClock;

public final class SystemClock2 implements IClock {

	@Override
	public final long now() {
		return System.currentTimeMillis();
	}

	@Override
	public final long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public final long uptime() {
		return SystemClock.elapsedRealtime();
	}
}
