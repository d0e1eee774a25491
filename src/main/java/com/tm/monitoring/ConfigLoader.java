package com.tm.monitoring;

import android.content.Context;

import com.tm.util.CodecUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a core configuration from the assets.
 * The file is a JSON object of keys and values.
 */
public final class ConfigLoader {

	/**
	 * @param context context whose assets hold the file
	 * @param name file name in the assets; a name without file gives the built-in defaults
	 * @return the configuration
	 * @throws Exception if the file can't be read or parsed
	 */
	public static CoreConfig loadConfig(Context context, String name) throws Exception {
		final CoreConfig config = new CoreConfig();
		final InputStream in;
		try {
			in = context.getAssets().open(name);
		} catch (FileNotFoundException e) {
			return config;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			final byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}

		apply(config, new JSONObject(out.toString("UTF-8")));
		return config;
	}

	/**
	 * Puts the keys of a JSON configuration into the configuration, arrays as string arrays,
	 * and the speed test keys into its speed test settings.
	 */
	static void apply(CoreConfig config, JSONObject json) throws Exception {
		final Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final Object value = json.get(key);
			config.put(key, value instanceof JSONArray ? CodecUtils.getStringArray(json, key, null) : value);
		}
		config.getSpeedTestConfig().applyJson(json);
	}
}
