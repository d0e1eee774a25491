package com.tm.util;

import java.util.HashMap;

public class PrefStore {

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public final void put(final String key, final Object value) {
		synchronized (values) {
			values.put(key, value);
		}
	}

	private Object get(final String key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	public final boolean getBoolean(final String key, final boolean def) {
		final Object v = get(key);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		if (v instanceof String) {
			final String s = ((String) v).trim();
			return s.equals("1") || s.equalsIgnoreCase("true");
		}
		return def;
	}

	public final int getInt(final String key, final int def) {
		return (int) getLong(key, def);
	}

	public final long getLong(final String key, final long def) {
		final Object v = get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		if (v instanceof String) {
			try {
				return Long.parseLong(((String) v).trim());
			} catch (final NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public final String getString(final String key, final String def) {
		final Object v = get(key);
		return v == null || v instanceof String[] ? def : v.toString();
	}

	public final String[] getStringArray(final String key, final String[] def) {
		final Object v = get(key);
		if (v instanceof String[]) {
			return (String[]) v;
		}
		if (v instanceof String) {
			return new String[] { (String) v };
		}
		return def;
	}
}
