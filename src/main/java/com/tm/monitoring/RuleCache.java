/*
 * Keeps the current day's scheduled test configurations from the speed test store and chooses
 * which one applies as the main entry and which as the secondary entry. refresh loads the day's
 * tasks, calls selectEntries with the last known location and then purges tasks that ended before
 * today. The find methods therefore only return what the latest refresh or selectEntries picked.
 * loadFromJson writes rules into the store and does not touch the cache, so new rules show up only
 * after the next refresh.
 */
package com.tm.monitoring;

import android.location.Location;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tm.util.CodecUtils;

public final class RuleCache
{
	TestConfig mainEntry = null;
	TestConfig secondaryEntry = null;
	/**
	 * Start of the day containing the last refresh, as computed by CodecUtils.dayStart; it bounds
	 * both the one-day load window and the purge.
	 */
	long dayStart;
	/**
	 * Keeps its previous contents when a refresh finds no tasks for the day, so selection then
	 * runs on the old list.
	 */
	final ArrayList<TestConfig> entries = new ArrayList<TestConfig>();

	/**
	 * Returns the selected entry only while value lies in its half-open window [startTime,
	 * endTime), otherwise null.
	 */
	public TestConfig findMainEntry(long value)
	{
		return mainEntry != null && mainEntry.startTime <= value && value < mainEntry.endTime ? mainEntry : null;
	}

	public TestConfig findSecondaryEntry(long value)
	{
		return secondaryEntry != null && secondaryEntry.startTime <= value && value < secondaryEntry.endTime ? secondaryEntry : null;
	}

	public void refresh()
	{
		final long time = System.currentTimeMillis();
		dayStart = CodecUtils.dayStart(time);

		// 86400000 ms is one day, so the query spans from this day's start to the next day's
		// start.
		final TestConfig[] entries = CoreMediator.getSpeedTestStore().loadSchedTasks(dayStart, dayStart + 86400000L);
		if (entries.length > 0)
		{
			this.entries.clear();
			for (final TestConfig e : entries)
			{
				this.entries.add(e);
			}
		}

		final Location location = CoreMediator.getLastLocation();

		if (location != null)
		{
			selectEntries(time, location.getLatitude(), location.getLongitude());
		}
		else
		{
			selectEntries(time, null, null);
		}

		// Runs after selection, so entries already held in memory stay usable even once the store
		// drops them.
		CoreMediator.getSpeedTestStore().deleteSchedTasksEndingBefore(dayStart);
	}

	/**
	 * Each rule has its own try, so a malformed element is logged and skipped without stopping the
	 * rest; the outer catch logs failures of the array itself, such as a null argument.
	 */
	public static void loadFromJson(final JSONArray jsonRules)
	{
		try
		{
			final int numRules = jsonRules.length();
			for (int i = 0; i < numRules; i++)
			{
				try
				{
					final JSONObject jo = jsonRules.getJSONObject(i);

					final String type = jo.has("type") ? jo.getString("type") : "";

					if(!"notification".equals(type))
					{
						final String name = jo.has("name") ? jo.getString("name") : "";

						final String id = jo.has("id") ? jo.getString("id") : "";

						final long start = (jo.has("start_long")) ? jo.getLong("start_long") : 0;

						final long durationMins = (jo.has("dur_min")) ? jo.getLong("dur_min") : 0;

						// Missing keys default to empty text or zero; the end is start plus the
						// minutes in milliseconds, e.g. start 1000 and dur_min 30 give 1000 +
						// 30*60000 = 1801000.
						final long end = start + durationMins * 60*1000L;

						// The whole JSON object is stored, XORed with a keystream from a fixed key
						// and then Base64-encoded without line breaks.
						final byte[] rule = jo.toString().getBytes();
						CodecUtils.xorKeystream(rule, rule.length, -8526607216885045059L);
						final byte[] encodedRule = Base64.encode(rule, Base64.NO_WRAP);
						final String encodedRuleText = new String(encodedRule);

						CoreMediator.getSpeedTestStore().upsertSchedTask(type, name, id, start, end, encodedRuleText);
					}
				}
				catch (final Exception e)
				{
					CoreMediator.logError(e);
				}
			}
		}
		catch (final Exception e)
		{
			CoreMediator.logError(e);
		}
	}

	/**
	 * Scans entries in list order; a later match overwrites an earlier one in the same slot, and
	 * the scan stops as soon as both slots are filled. Unlike the find methods, the end time is
	 * inclusive here. Without a location, geofenced entries never match.
	 */
	public void selectEntries(final long time, final Double latitude, final Double longitude)
	{
		TestConfig main = null;
		TestConfig secondary = null;

		final int count = entries.size();
		for (int i = 0; i < count; i++)
		{
			final TestConfig entry = entries.get(i);
			if (entry.geoFenced && entry.startTime <= time && time <= entry.endTime && latitude != null && longitude != null)
			{
				final double distLat = Math.abs(entry.centerLat - latitude);
				final double distLon = Math.abs(entry.centerLon - longitude);

				// The fence is a box, not a circle: each axis is compared on its own, e.g. centre
				// latitude 48.0 with radiusLat 0.1 accepts 48.05 since 0.05 <= 0.1.
				if (distLat <= entry.radiusLat && distLon <= entry.radiusLon)
				{
					// ratType m fills only main, w fills only secondary, and any other value,
					// including null, fills both.
					if ("m".equals(entry.ratType))
					{
						main = entry;
					}
					else if ("w".equals(entry.ratType))
					{
						secondary = entry;
					}
					else
					{
						main = entry;
						secondary = entry;
					}
				}
			}
			else if (!entry.geoFenced && entry.startTime <= time && time <= entry.endTime)
			{
				if ("m".equals(entry.ratType))
				{
					main = entry;
				}
				else if ("w".equals(entry.ratType))
				{
					secondary = entry;
				}
				else
				{
					main = entry;
					secondary = entry;
				}
			}

			if (main != null && secondary != null)
				break;
		}

		mainEntry = main;
		secondaryEntry = secondary;
	}
}
