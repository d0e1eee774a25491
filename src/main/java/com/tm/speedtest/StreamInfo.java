/*
 * Parses one stream entry from a downloaded page into a StreamInfo with its quality, itag, sig,
 * url and fallback_host values, and picks one entry for a numeric resolution choice.
 * StreamMapFetcher cuts the page into entries and calls parseStreamInfo on each of them.
 */
package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;

import java.net.URLDecoder;
import java.util.List;

/**
 * Stream information.
 */
public final class StreamInfo {
	String quality;
	String itag;
	String signature;
	String url;
	String fallbackHost;
	String httpResponse = null;
	String extraParam;

	public static StreamInfo parseStreamInfo(final String cfg) {
		final StreamInfo si = new StreamInfo();
		
		si.quality = extractValue("quality=", cfg);
		si.itag    = extractValue("itag=", cfg);
		si.signature = extractValue("sig=", cfg);
		si.url     = extractValue("url=", cfg);

		if (si.url != null)
			try {
				// Only url is URL-decoded; if decoding fails, the raw value is kept and the error
				// is logged.
				si.url = URLDecoder.decode(si.url, "UTF-8");
			} catch(Exception e) { e.printStackTrace(); CoreMediator.logError(e);};
		
		si.fallbackHost = extractValue("fallback_host=", cfg);
		
		return si;
	}
	
	private static String extractValue(final String key, final String haystack) {
		String result = null;
		
		int start = haystack.indexOf(key);
		// The value runs from the key to the nearest delimiter marker found after it, such as an
		// escaped ampersand sequence or a comma, or to the end of the input when neither of those
		// follows.
		int end = haystack.indexOf("\\u0026", start);
		
		int end2 = haystack.indexOf("\\\\u0026", start);
		if (end2 != -1 && end2 < end) end = end2;
		
		int end3 = haystack.indexOf(",", start);
		int end4 = haystack.indexOf("\\\"", start);
		
		if (end4 != -1 && end4 < end3) end3 = end4;
		if (end == -1 && end3 == -1)
			end = haystack.length();
		else if ((end >= end3 || end == -1) && end3 != -1)
			end = end3;
		
		// Returns null when the key is absent or its value is empty.
		if (start >= 0 && end >= 0 && start+key.length() < end)
		{
			result = haystack.substring(start+key.length(), end);
		}
		
		return result;
	}
	
	public static StreamInfo selectByItag(final List<StreamInfo> streams, final int resolution) {
		String quality = null;

		// Resolutions 1 to 5 map to fixed itag strings, and any other value returns null without a
		// scan; otherwise the first stream whose decoded url contains that string is returned.
		switch (resolution)
		{
		case 1:
			quality = "itag=37";
			break;
		case 2:
			quality = "itag=22";
			break;
		case 3:
			quality = "itag=18";
			break;
		case 4:
			quality = "itag=36";
			break;
		case 5:
			quality = "itag=17";
			break;
		default:
			quality = null;
		}

		if (quality != null)
		{
			for(final StreamInfo si : streams)
			{
				if (si.url != null && si.url.contains(quality))
					return si;
			}
		}
		
		return null;
	}
}
