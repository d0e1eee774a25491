/*
 * Counts SMS messages sent and received since the last update, adds them to per-day statistics
 * keyed by network state, sends each batch as "sms" metadata, and checks the enabled monthly,
 * daily, weekly and custom-period SMS limits. The constructor starts the counting window at the
 * current time, seeds the running totals from stored statistics for the current month, and loads
 * limit settings from shared preferences. checkLimits is the periodic entry point. It walks day by
 * day from lastUpdate to now through recordSms, then tests each limit, using checkLimit for the
 * early-warning threshold. State shared across calls is lastUpdate, the eight SmsEvent
 * accumulators that are reset at each day boundary, and the per-period "reached" markers and block
 * times.
 */
package com.tm.monitoring;

import android.content.SharedPreferences;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.tm.android.Services;
import com.tm.cell.LocationTrafficTracker;
import com.tm.config.FeatureFlags;
import com.tm.d.prefs.Preferences;
import com.tm.util.CellInfo;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils2;

public final class SmsLimitTracker implements TMMessage
{
	/**
	 * Block times hold the wall-clock millisecond time at which a limit was first reached, or -1
	 * when no block is recorded.
	 */
	private long customBlockTime;
	private long dayBlockTime;

	private int monthStartDay = 1;
	private long monthLimit;
	private long monthBlockTime;
	private boolean monthLimitEnabled;
	/**
	 * Holds the Calendar.MONTH (zero-based) of the billing month in which the monthly limit was
	 * reached, or -1 when it has not been reached.
	 */
	private int monthReached;

	private int weekStartDay = Calendar.SUNDAY-1;
	private long weekLimit;
	private boolean weekLimitEnabled;
	private long weekBlockTime;
	/**
	 * Holds the Calendar.WEEK_OF_YEAR of the billing week in which the weekly limit was reached,
	 * or -1.
	 */
	private int weekReached;

	private long dayLimit;
	private boolean dayLimitEnabled;
	/**
	 * Holds the Calendar.DAY_OF_MONTH on which the daily limit was reached, or -1; it is cleared
	 * once the date changes.
	 */
	private int dayReached;

	private int customStartDay = 0;
	private long customLimit;
	private boolean customLimitEnabled;
	/**
	 * Holds a Calendar.MONTH computed against customStartDay, the same way as monthReached, or -1.
	 */
	private int customReached;
	private int customNumberDay;

	SharedPreferences prefs;

	/**
	 * Taken from networkState.getState() in recordSms: 1, 2 and 3 select the roaming, home and
	 * other accumulators, and any other value selects the default ones.
	 */
	private int networkType = 0;

	int totalReceived;
	int totalSent;
	/**
	 * Start of the next counting window; recordSms counts messages between this time and its
	 * argument, then advances it.
	 */
	long lastUpdate;

	/**
	 * SmsEvent(type, subtype): recordSms uses subtype 1 for received and 0 for sent messages; each
	 * pair accumulates one day's counts for one network state.
	 */
	final SmsEvent incomingDefault = new SmsEvent(3, 1);
	final SmsEvent outgoingDefault = new SmsEvent(3, 0);
	final SmsEvent incomingRoaming = new SmsEvent(14, 1);
	final SmsEvent outgoingRoaming = new SmsEvent(14, 0);
	final SmsEvent incomingHome = new SmsEvent(15, 1);
	final SmsEvent outgoingHome = new SmsEvent(15, 0);
	final SmsEvent incomingOther = new SmsEvent(16, 1);
	final SmsEvent outgoingOther = new SmsEvent(16, 0);

	private LocationTrafficTracker networkState;

	/**
	 * Starting the window at construction time means messages before this moment are never counted
	 * by recordSms, only seen through the stored totals loaded below.
	 */
	SmsLimitTracker()
	{
		final long now = System.currentTimeMillis();
		lastUpdate = now;

		incomingDefault.timestamp = now;
		outgoingDefault.timestamp = now;
		incomingRoaming.timestamp = now;
		outgoingRoaming.timestamp = now;
		incomingHome.timestamp = now;
		outgoingHome.timestamp = now;
		incomingOther.timestamp = now;
		outgoingOther.timestamp = now;

		incomingDefault.count = 0;
		outgoingDefault.count = 0;
		incomingRoaming.count = 0;
		outgoingRoaming.count = 0;
		incomingHome.count = 0;
		outgoingHome.count = 0;
		incomingOther.count = 0;
		outgoingOther.count = 0;

		int[] smsCount = null;
		// Totals are seeded from stored statistics between the start of the current billing month
		// and now, but only when state data exists; otherwise both stay 0.
		if (CoreMediator.getStateData() != null)
		{
			final int startDayMonthSms = Preferences.getStartDayMonth();
			new StringBuilder().append(startDayMonthSms);

			final long keyMonth = DateUtils2.monthStart(Services.getClock(), startDayMonthSms);
			new StringBuilder().append(keyMonth);
			smsCount = ChartDataProvider.getThirdStats(keyMonth, Services.getClock().now());
		}

		if (smsCount != null)
		{
			totalSent = smsCount[0];
			totalReceived = smsCount[1];
		}

		prefs = Preferences.getPrefs();

		//month
		monthLimit = prefs.getLong("PREF_SMSLIMIT_MONTH", 0);
		monthLimitEnabled = prefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false);
		// Default Calendar.JANUARY + 1 equals 1, so the monthly period starts on the first day of
		// the month unless configured.
		monthStartDay = prefs.getInt("PREF_STARTDAY_MONTH_SMS", Calendar.JANUARY + 1);
		monthReached = prefs.getInt("PREF_SMSLIMIT_MONTH_REACHED", -1);
		//week
		weekLimit = prefs.getLong("PREF_SMSLIMIT_WEEK", 0);
		weekLimitEnabled = prefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false);
		// The stored value is shifted by one: the default Calendar.SUNDAY (1) gives 2 here. This
		// value is later compared against Calendar.DAY_OF_WEEK.
		weekStartDay = prefs.getInt("PREF_STARTDAY_WEEK_SMS", Calendar.SUNDAY) + 1;
		weekReached = prefs.getInt("PREF_SMSLIMIT_WEEK_REACHED", -1);

		//day
		dayLimit = prefs.getLong("PREF_SMSLIMIT_DAY", 0);
		dayLimitEnabled = prefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false);
		dayReached = prefs.getInt("PREF_SMSLIMIT_DAY_REACHED", -1);

		// Custom Period
		customLimit = prefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
		customLimitEnabled = prefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false);
		customStartDay = prefs.getInt("PREF_STARTDAY_CUSTOM_SMS", 1);
		customReached = prefs.getInt("PREF_SMSLIMIT_CUSTOM_REACHED", -1);
		customNumberDay = prefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 1);

		//Block time
		monthBlockTime = -1;
		weekBlockTime = -1;
		dayBlockTime = -1;
		customBlockTime = -1;
	}

	/**
	 * Returns the number of messages counted in this call. Example: lastUpdate 10:00 on day D and
	 * now 02:00 on D+2 give three windows: to midnight D+1, to midnight D+2, then to now. The
	 * accumulators are reset before the second and third windows.
	 */
	final int checkLimits()
	{
		final long now = System.currentTimeMillis();
		int count = 0;
		// The first window ends at the next midnight or at now, whichever is earlier, so messages
		// from the same day are added to the current accumulators without resetting them.
		long day = CodecUtils.dayStart(lastUpdate);
		count += recordSms(Math.min(now, day + DateUtils2.MILLIS_PER_DAY));

		day += DateUtils2.MILLIS_PER_DAY;
		while (day < now)
		{
			// Each later day starts fresh accumulators stamped with that day's start, so every
			// upsert carries only that day's running count.
			incomingDefault.timestamp = day;
			outgoingDefault.timestamp = day;
			incomingRoaming.timestamp = day;
			outgoingRoaming.timestamp = day;
			incomingHome.timestamp = day;
			outgoingHome.timestamp = day;
			incomingOther.timestamp = day;
			outgoingOther.timestamp = day;

			incomingDefault.count = 0;
			outgoingDefault.count = 0;
			incomingRoaming.count = 0;
			outgoingRoaming.count = 0;
			incomingHome.count = 0;
			outgoingHome.count = 0;
			incomingOther.count = 0;
			outgoingOther.count = 0;

			count += recordSms(Math.min(now, day + DateUtils2.MILLIS_PER_DAY));

			day += DateUtils2.MILLIS_PER_DAY;
		}

		// The four limit checks below run in order: month, day, week, custom. Any exception skips
		// the remaining checks, but the messages counted above are still returned.
		try
		{
			long used = 0;
			int limitExceededBy = 0;

			NetworkMonitor monitor = CoreMediator.getStateListener();

			if (monitor != null)
			{
				final SharedPreferences preferences = Preferences.getPrefs();
				// Settings are re-read from preferences into the monitor's tracker; the checks
				// below read this instance's own fields.
				if (monitor.smsLimitTracker != null)
				{
					monitor.smsLimitTracker.monthLimit = preferences.getLong("PREF_SMSLIMIT_MONTH", 0);
					monitor.smsLimitTracker.monthLimitEnabled = preferences.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false);
					monitor.smsLimitTracker.monthStartDay = preferences.getInt("PREF_STARTDAY_MONTH_SMS", Calendar.JANUARY + 1);
				}

				if (monthLimitEnabled && monthLimit > 0)
				{
					final long smsKeyMonth = DateUtils2.monthStart(Services.getClock(), monthStartDay);
					used = getSmsCount(smsKeyMonth, Services.getClock().now());

					// Returns the warning code 10 if usage has passed the configured early-warning
					// percentage of the limit.
					limitExceededBy = checkLimit(used, monthLimit, monthReached, 10);

					// On first reaching the limit, the billing month is recorded. If today falls
					// before the start day, the period began last month: with start day 15 on
					// March 3, monthReached becomes Calendar.FEBRUARY (1).
					if (used >= monthLimit && monthReached == -1)
					{
						limitExceededBy = 10;
						final Calendar calendar = Calendar.getInstance();
						monthBlockTime = (new Date()).getTime();
						if (calendar.get(Calendar.DAY_OF_MONTH) < monthStartDay)
						{
							calendar.add(Calendar.MONTH, -1);
						}
						monthReached = calendar.get(Calendar.MONTH);
						monitor.saveWifiLogStats();
						Preferences.setPriorWarningLimitSmsEnabled(true);
					}

					// The current billing month is recomputed the same way, and the reached marker
					// and block time are cleared when they differ. In this first branch the clear
					// runs whenever the months differ, even when the marker is already -1.
					final Calendar calendar = Calendar.getInstance();

					if (calendar.get(Calendar.DAY_OF_MONTH) < monthStartDay)
					{
						calendar.add(Calendar.MONTH, -1);

						if (monthReached != calendar.get(Calendar.MONTH))
						{
							monthReached = -1;
							monthBlockTime = -1;
							monitor.saveWifiLogStats();
						}
					}
					else
					{
						if (monthReached >= 0 && monthReached != calendar.get(Calendar.MONTH))
						{
							monthReached = -1;
							monthBlockTime = -1;
							Preferences.setPriorWarningLimitSmsEnabled(true);
							monitor.saveWifiLogStats();
						}
					}
				}

				// A notification is sent when usage is positive and either the early warning or
				// the limit crossing set a code.
				if (used > 0 && limitExceededBy > 0)
				{
					CoreMediator.getInstance().notifyTrafficWarnings();
				}
			}

			used = 0;
			limitExceededBy = 0;
			monitor = CoreMediator.getStateListener();
			if (monitor != null)
			{
				final SharedPreferences preferences = Preferences.getPrefs();

				if (monitor.smsLimitTracker != null)
				{
					monitor.smsLimitTracker.dayLimit = preferences.getLong("PREF_SMSLIMIT_DAY", 0);
					monitor.smsLimitTracker.dayLimitEnabled = preferences.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false);
				}

				if (dayLimitEnabled && dayLimit > 0)
				{
					// The daily window runs from the start of today to now.
					final long keyQuery = DateUtils2.dayStart(Services.getClock());
					used = getSmsCount(keyQuery, Services.getClock().now());
					limitExceededBy = checkLimit(used, dayLimit, dayReached, 9);
					if (used >= dayLimit && dayReached == -1)
					{
						limitExceededBy = 9;
						final Calendar calendar = Calendar.getInstance();
						dayReached = calendar.get(Calendar.DAY_OF_MONTH);
						dayBlockTime = (new Date()).getTime();
					}

					if (dayReached >= 0 && dayReached != Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
					{
						dayReached = -1;
						Preferences.setPriorWarningLimitSmsEnabled(true);
					}
					// The day marker and block time are saved from the monitor's tracker so they
					// persist across restarts.
					if (monitor.smsLimitTracker != null)
					{
						Preferences.setSmsLimitDayReached(monitor.smsLimitTracker.dayReached);
						Preferences.setSmsLimitDayTimestamp(monitor.smsLimitTracker.dayBlockTime);
					}
				}

				if (used > 0 && limitExceededBy > 0)
				{
					CoreMediator.getInstance().notifyTrafficWarnings();
				}
			}

			used = 0;
			limitExceededBy = 0;
			monitor = CoreMediator.getStateListener();
			if (monitor != null)
			{
				final SharedPreferences preferences = Preferences.getPrefs();
				if (monitor.smsLimitTracker != null)
				{
					monitor.smsLimitTracker.weekLimit = preferences.getLong("PREF_SMSLIMIT_WEEK", 0);
					monitor.smsLimitTracker.weekLimitEnabled = preferences.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false);
					monitor.smsLimitTracker.weekStartDay = preferences.getInt("PREF_STARTDAY_WEEK_SMS", Calendar.SUNDAY);
				}

				if (weekLimitEnabled && weekLimit > 0)
				{
					// The weekly window starts at the configured first day of the week.
					final long keyWeek = DateUtils2.weekStart(Services.getClock(), weekStartDay);
					used = getSmsCount(keyWeek, Services.getClock().now());

					limitExceededBy = checkLimit(used, weekLimit, weekReached, 11);
					if (used >= weekLimit && weekReached == -1)
					{
						limitExceededBy = 11;
						final Calendar calendar = Calendar.getInstance();
						weekBlockTime = (new Date()).getTime();
						// When today's DAY_OF_WEEK is before the start day, the billing week began
						// in the previous calendar week. With weekStartDay 2, a Sunday (1) is
						// counted in the previous WEEK_OF_YEAR.
						if (calendar.get(Calendar.DAY_OF_WEEK) < weekStartDay)
						{
							calendar.add(Calendar.WEEK_OF_YEAR, -1);
						}
						weekReached = calendar.get(Calendar.WEEK_OF_YEAR);
						monitor.saveWifiSignalStats();
						Preferences.setPriorWarningLimitSmsEnabled(true);
					}

					final Calendar calendar = Calendar.getInstance();
					if (calendar.get(Calendar.DAY_OF_WEEK) < weekStartDay)
					{
						calendar.add(Calendar.WEEK_OF_YEAR, -1);
						if (weekReached != calendar.get(Calendar.WEEK_OF_YEAR))
						{
							weekReached = -1;
							weekBlockTime = -1;
							monitor.saveWifiSignalStats();
						}
					}
					else
					{
						if (weekReached >= 0 && weekReached != calendar.get(Calendar.WEEK_OF_YEAR))
						{
							weekReached = -1;
							weekBlockTime = -1;
							Preferences.setPriorWarningLimitSmsEnabled(true);
							monitor.saveWifiSignalStats();
						}
					}
				}

				if (used > 0 && limitExceededBy > 0)
				{
					CoreMediator.getInstance().notifyTrafficWarnings();
				}
			}

			used = 0;
			limitExceededBy = 0;
			monitor = CoreMediator.getStateListener();
			if (monitor != null)
			{
				final SharedPreferences preferences = Preferences.getPrefs();
				if (monitor.smsLimitTracker != null)
				{
					monitor.smsLimitTracker.customLimit = preferences.getLong("PREF_SMSLIMIT_CUSTOM", 0);
					monitor.smsLimitTracker.customLimitEnabled = preferences.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false);
					monitor.smsLimitTracker.customStartDay = preferences.getInt("PREF_STARTDAY_CUSTOM_SMS", 1);
					monitor.smsLimitTracker.customNumberDay = preferences.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 1);
				}

				if (customLimitEnabled && customLimit > 0)
				{
					// keyRange returns the start and end of the custom period, which are used
					// directly as the query bounds.
					final long[] smsKeyCustom = DateUtils2.keyRange(Services.getClock(), customStartDay, customNumberDay);
					used = getSmsCount(smsKeyCustom[0], smsKeyCustom[1]);

					limitExceededBy = checkLimit(used, customLimit, customReached, 12);
					if (used >= customLimit && customReached == -1)
					{
						limitExceededBy = 12;

						final Calendar calendar = Calendar.getInstance();
						customBlockTime = (new Date()).getTime();
						// The month is chosen the same way as for the monthly limit, but against
						// customStartDay.
						if (calendar.get(Calendar.DAY_OF_MONTH) < customStartDay)
						{
							calendar.add(Calendar.MONTH, -1);
						}
						customReached = calendar.get(Calendar.MONTH);
						monitor.saveWifiPeriodStats();
					}

					final Calendar calendar = Calendar.getInstance();
					if (calendar.get(Calendar.DAY_OF_MONTH) < customStartDay)
					{
						calendar.add(Calendar.MONTH, -1);
						if (customReached != calendar.get(Calendar.MONTH))
						{
							customReached = -1;
							customBlockTime = -1;
							Preferences.setPriorWarningLimitSmsEnabled(true);
							monitor.saveWifiPeriodStats();
							Preferences.setPriorWarningLimitSmsEnabled(true);
						}
					}
					else
					{
						if (customReached >= 0 && customReached != calendar.get(Calendar.MONTH))
						{
							customReached = -1;
							customBlockTime = -1;
							monitor.saveWifiPeriodStats();
						}
					}
				}
				if (used > 0 && limitExceededBy > 0)
				{
					CoreMediator.getInstance().notifyTrafficWarnings();
				}
			}
		}
		catch (final Exception e)
		{
			// failures while checking the limits are ignored
		}

		return count;
	}

	/**
	 * Counts sent, received and failed messages in the window, adds them to the totals and to the
	 * accumulator for the current network state, stores the statistics, logs one event per
	 * category, and advances lastUpdate. The return value counts only sent plus received messages.
	 */
	private int recordSms(final long toTimestamp)
	{
		final int numSent = SmsCounter.countSentSms(lastUpdate, toTimestamp);
		final int numReceived = SmsCounter.countReceivedSms(lastUpdate, toTimestamp);
		final int[] errors = SmsCounter.getErrorCodeCounts(lastUpdate, toTimestamp);

		// The network state source is fetched lazily and cached. While it is unavailable,
		// networkType keeps its previous value, which starts at 0 and so selects the default
		// accumulators.
		if (networkState == null)
		{
			final CoreMediator mediator = CoreMediator.getInstance();
			networkState = (mediator != null) ? mediator.getCellDataRecord() : null;
		}

		if (networkState != null)
			networkType = networkState.getState();

		final ArrayList<SmsEvent> smsEvents = new ArrayList<SmsEvent>();

		if (numSent > 0)
		{
			totalSent = totalSent + numSent;

			if (networkType == 1)
			{
				this.outgoingRoaming.count += numSent;
				// The accumulator holds the running total for the day, so each upsert stores the
				// day's cumulative count.
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(outgoingRoaming);
			}
			else if (networkType == 2)
			{
				outgoingHome.count += numSent;
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(outgoingHome);
			}
			else if (networkType == 3)
			{
				outgoingOther.count += numSent;
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(outgoingOther);
			}
			else
			{
				this.outgoingDefault.count += numSent;
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(outgoingDefault);
			}

			// Logged events always use type 3, whatever the network state. They carry only this
			// window's count, stamped with the window start.
			final SmsEvent event =  new SmsEvent(3, 0);
			event.timestamp = lastUpdate;
			event.count = numSent;

			smsEvents.add(event);
		}

		if (numReceived > 0)
		{
			totalReceived = totalReceived + numReceived;

			if (networkType == 1)
			{
				this.incomingRoaming.count += numReceived;
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(incomingRoaming);
			}
			else if (networkType == 2)
			{
				incomingHome.count += numReceived;
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(incomingHome);
			}
			else if (networkType == 3)
			{
				incomingOther.count += numReceived;
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(incomingOther);
			}
			else
			{
				this.incomingDefault.count += numReceived;
				CoreMediator.getSpeedTestStore().upsertCdrStatistic(incomingDefault);
			}

			final SmsEvent event =  new SmsEvent(3, 1);
			event.timestamp = lastUpdate;
			event.count = numReceived;

			smsEvents.add(event);
		}

		// The error array is read as flat pairs of code and count. For example, [5,2,7,0] logs one
		// event (4,5) with count 2 and skips code 7.
		if (errors.length > 0)
		{
			// pairs of error code and count
			for (int i = 0; i < errors.length; i += 2)
			{
				final int key = errors[i];
				final int value = errors[i + 1];

				if (value <= 0) continue;

				final SmsEvent event =  new SmsEvent(4, key);
				event.timestamp = lastUpdate;
				event.count = value;

				CoreMediator.getSpeedTestStore().upsertCdrStatistic(event);

				smsEvents.add(event);
			}
		}

		logSmsEvents(smsEvents);

		// Advanced only after logging, so the next window begins exactly where this one ended.
		lastUpdate = toTimestamp;
		return numSent + numReceived;
	}

	/**
	 * Each event is formatted as e{time#type#subtype#count#operator#networkType} with "|cellinfo"
	 * appended before the brace when a cell location was read. An empty list sends nothing.
	 */
	private static void logSmsEvents(final List<SmsEvent> smsEvents)
	{
		final int count = smsEvents.size();
		if(count == 0) return;

		final CellInfo info = new CellInfo();

		String operator = null;
		int carrier = 0;
		CellLocation location = null;

		final TelephonyManager tm = CoreMediator.getTelephonyManager();
		if (tm != null)
		{
			operator = tm.getNetworkOperator();
			carrier = tm.getNetworkType();

			// The cell location is read only when the feature flag allows it. A null location
			// leaves the cell info out of every event.
			if(FeatureFlags.isLocationCellEnabled())
			{
				location = CoreMediator.getCellLocation(tm);
				info.update(location);
			}
		}

		final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++)
		{
			final SmsEvent evt = smsEvents.get(i);

			sb.append("e{");
			sb.append(CodecUtils.formatTimeWithOffset(evt.timestamp));
			sb.append("#");
			sb.append(evt.type);
			sb.append("#");
			sb.append(evt.subtype);
			sb.append("#");
			sb.append(evt.count);
			sb.append("#");
			sb.append((operator == null) ? "" : operator);
			sb.append("#");
			sb.append(carrier);

			if(location != null)
			{
				sb.append("|");
				sb.append(info.toString());
			}

			sb.append("}");
		}

		CoreMediator.instance.sendMetadata("sms", sb.toString());
	}

	/**
	 * Returns index 0 of the stored statistics, the same index the constructor uses for sent
	 * messages. It returns 0 when there is no state data or no result.
	 */
	private static int getSmsCount(final long keyQuery, final long keyNow)
	{
		int[] smsCount = null;
		int count = 0;
		if (CoreMediator.getStateData() != null)
		{
			smsCount = ChartDataProvider.getThirdStats(keyQuery, keyNow);
		}

		if (smsCount != null)
		{
			count = smsCount[0];
		}

		return count;
	}

	/**
	 * Aggregation values 0 to 3 are passed through. Any other value, or the wifi-only case,
	 * queries usage type 9.
	 */
	public static int[] getSmsLimitTypes(final boolean wifiOnly)
	{
		int[] smsUsage = null;
		if (wifiOnly)
		{
			smsUsage = UidTrafficStats.getSmsUsage(9, wifiOnly);
		}
		else
		{
			final int smsExcessUsageType = Preferences.getSmsAggregation();
			switch (smsExcessUsageType)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				{
					smsUsage = UidTrafficStats.getSmsUsage(smsExcessUsageType, wifiOnly);
					break;
				}
				default:
				{
					smsUsage = UidTrafficStats.getSmsUsage(9, wifiOnly);
					break;
				}
			}
		}
		return smsUsage;
	}

	public final long getMonthBlockTime()
	{
		return this.monthBlockTime;
	}

	/**
	 * This getter and the other reached getters return -1 while no limit has been reached in the
	 * current period.
	 */
	public final int getMonthReached()
	{
		return this.monthReached;
	}

	public final long getWeekBlockTime()
	{
		return this.weekBlockTime;
	}

	public final int getWeekReached()
	{
		return this.weekReached;
	}

	public final long getCustomBlockTime()
	{
		return this.customBlockTime;
	}

	public final int getCustomReached()
	{
		return this.customReached;
	}

	/**
	 * Identifies this message as "sms" for the TMMessage interface; getCallBack supplies no
	 * callback.
	 */
	@Override
	public final String getText()
	{
		return "sms";
	}

	@Override
	public final String getTitle()
	{
		return "v{4}";
	}

	@Override
	public final TMMessage.CallBack getCallBack()
	{
		return null;
	}

	/**
	 * Returns limitExceeded once usage reaches the warning percentage of the limit, while the
	 * period is not yet marked as reached. Example: limit 200 at 80% gives a threshold of 160. The
	 * warning flag is then cleared, so it fires once until the flag is re-enabled. A percentage of
	 * 0 turns the warning off.
	 */
	private static int checkLimit(final long usage, final long limit, final long reached, final int limitExceeded)
	{
		int limitExceededValue = 0;

		final int priorNoticePercentage = Preferences.getPriorWarningLimit();

		if (priorNoticePercentage > 0 && Preferences.isPriorWarningLimitSmsEnabled())
		{
			if (usage >= limit * ((float) priorNoticePercentage * 0.01) && reached == -1L)
			{
				limitExceededValue = limitExceeded;
				Preferences.setPriorWarningLimitSmsEnabled(false);
			}
		}
		return limitExceededValue;
	}
}
