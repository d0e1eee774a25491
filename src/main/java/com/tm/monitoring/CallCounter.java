/*
 * Tracks voice usage against four optional limits (month, week, day and a custom range) and raises
 * traffic warnings when a limit is approached or hit. The constructor loads limits, enabled flags,
 * period start days and reached markers from shared preferences. refresh then reloads the
 * settings, counts usage for each window through countFromRange, and compares it with the limit
 * multiplied by 60. applyLimit decides the early warning from a percentage stored in preferences,
 * while each window records the period in which its full limit was hit and clears that marker once
 * the period rolls over.
 */
package com.tm.monitoring;

import android.content.SharedPreferences;

import com.tm.android.Services;
import com.tm.d.prefs.Preferences;
import com.tm.util.DateUtils2;

import java.util.Calendar;
import java.util.Date;

public final class CallCounter
{
	public final String tag = "CallCounter";

	SharedPreferences prefs;

	private long monthLimit;
	private boolean monthLimitEnabled;
	private long weekLimit;
	private boolean weekLimitEnabled;
	private long dayLimit;
	private boolean dayLimitEnabled;
	private long customLimit;
	private boolean customLimitEnabled;
	private int voiceStartDayMonth = 1;
	private int voiceStartDayWeek = 0;
	private int voiceStartDayCustom = 0;
	/**
	 * Each reached marker is -1 while the limit hasn't been hit in the current period; otherwise
	 * month and custom hold a Calendar month index, week holds a WEEK_OF_YEAR and day holds a day
	 * of month.
	 */
	private int monthReached;
	private int weekReached;
	private int dayReached;
	private int customReached;
	private int customNumberDays;
	/**
	 * Reached times are epoch milliseconds taken when the full limit was first hit, or -1.
	 */
	private long monthReachedTime;
	private long weekReachedTime;
	private long dayReachedTime;
	private long customReachedTime;

	public CallCounter()
	{
		prefs = Preferences.getPrefs();

		monthLimit = prefs.getLong("PREF_VOICELIMIT_MONTH", 0l);
		monthLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false);
        voiceStartDayMonth = prefs.getInt("PREF_STARTDAY_MONTH_VOICE", 1);
		monthReached = prefs.getInt("PREF_VOICELIMIT_MONTH_REACHED", -1);

		weekLimit = prefs.getLong("PREF_VOICELIMIT_WEEK", 0l);
		weekLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false);
        // The stored week start is shifted up by one, so the default MONDAY - 1 becomes
        // Calendar.MONDAY, the scale that refresh compares with DAY_OF_WEEK.
        voiceStartDayWeek = prefs.getInt("PREF_STARTDAY_WEEK_VOICE", Calendar.MONDAY - 1) + 1;
		weekReached = prefs.getInt("PREF_VOICELIMIT_WEEK_REACHED", -1);

		dayLimit = prefs.getLong("PREF_VOICELIMIT_DAY", 0l);
		dayLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false);
		dayReached = prefs.getInt("PREF_VOICELIMIT_DAY_REACHED", -1);

		customLimit = prefs.getLong("PREF_VOICELIMIT_CUSTOM", 0l);
		customLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false);
		voiceStartDayCustom = prefs.getInt("PREF_STARTDAY_CUSTOM_VOICE", 1);
		customReached = prefs.getInt("PREF_VOICELIMIT_CUSTOM_REACHED", -1);
		customNumberDays = prefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 1);

		// Reached times aren't read from preferences, so they start at -1 on every construction
		// even when a reached marker was loaded.
		monthReachedTime = -1;
		weekReachedTime = -1;
		dayReachedTime = -1;
		customReachedTime = -1;
	}

	public final void refresh()
	{
		long counter = 0;
		int result = 0;

		// Each window is skipped when the mediator has no state listener, and its settings are
		// reloaded into the listener's counter before the check.
		NetworkMonitor listener = CoreMediator.getStateListener();
		if (listener != null) {

    		SharedPreferences prefs = Preferences.getPrefs();
    
    		listener.callCounter.monthLimit = prefs.getLong("PREF_VOICELIMIT_MONTH", 0);
    		listener.callCounter.monthLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false);
    		listener.callCounter.voiceStartDayMonth = prefs.getInt("PREF_STARTDAY_MONTH_VOICE", 1);
    
    		if ((monthLimitEnabled) && (monthLimit > 0))
    		{
                // Usage is counted from the start of the current monthly period, set by
                // voiceStartDayMonth, up to now.
                final long ts0 = DateUtils2.monthStart(Services.getClock(), voiceStartDayMonth);
                final long ts1 = Services.getClock().currentTimeMillis();
                counter = countFromRange(ts0, ts1);
    			
    			// The stored limit is multiplied by 60 before it is compared with the counter, so
    			// a limit of 100 becomes 6000.
    			final long limit = monthLimit * 60;
    			result = applyLimit(counter, limit, monthReached, 6);
    
    			// Hitting the full limit overrides applyLimit's result with the month code 6, but
    			// only once per period, because monthReached must still be -1.
    			if ((counter >= limit) && (monthReached == -1))
    			{
    				result = 6;
    
    				Calendar c = Calendar.getInstance();
   					monthReachedTime = new Date().getTime();
    				// A date before the start day belongs to the period that began last month:
    				// with start day 15 and today March 10, the period began February 15, so
    				// monthReached becomes Calendar.FEBRUARY.
    				if (c.get(Calendar.DATE) < voiceStartDayMonth)
    					c.add(Calendar.MONTH, -1);
    				monthReached = c.get(Calendar.MONTH);
    
    				listener.saveDataCounters();
    
    				Preferences.setPriorWarningLimitVoiceEnabled(true);
    			}
    
    			// Rollover check: the current period's month is computed the same way, and a
    			// marker from another period is cleared so the limit can trigger again.
    			Calendar c = Calendar.getInstance();
    			if (c.get(Calendar.DATE) < voiceStartDayMonth)
    			{
    				c.add(Calendar.MONTH, -1);
    				if (monthReached != c.get(Calendar.MONTH))
    				{
    					monthReached = -1;
    					monthReachedTime = -1;
    					listener.saveDataCounters();
    				}
    			}
    			else
    			{
    				// In this branch the marker is cleared only when it is set, and clearing it
    				// also re-arms the prior warning.
    				if (monthReached >= 0)
    					if (monthReached != c.get(Calendar.MONTH))
    					{
    						monthReached = -1;
    						monthReachedTime = -1;
    						Preferences.setPriorWarningLimitVoiceEnabled(true);
    						listener.saveDataCounters();
    					}
    			}
    		}
    		// A warning is raised only when some usage was counted and either the prior threshold
    		// or the full limit produced a code.
    		if ((counter > 0) && (result > 0))
    		{
    			CoreMediator.getInstance().notifyTrafficWarnings();
    		}
		}

		// Counter and result are reset so a disabled window doesn't reuse the previous window's
		// values in its notify check.
		counter = 0;
		result = 0;

		listener = CoreMediator.getStateListener();
		if (listener != null) {

			SharedPreferences prefs = Preferences.getPrefs();

			listener.callCounter.dayLimit = prefs.getLong("PREF_VOICELIMIT_DAY", 0);
			listener.callCounter.dayLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false);

			if ((dayLimitEnabled) && (dayLimit > 0))
			{	
				final long ts0 = DateUtils2.dayStart(Services.getClock());
                final long ts1 = Services.getClock().currentTimeMillis();
                counter = countFromRange(ts0, ts1);
				
				final long limit = dayLimit * 60;
				result = applyLimit(counter, limit, dayReached, 5);

				// Day code 5 is forced the first time the daily limit is hit on a given date.
				if ((counter >= limit) && (dayReached == -1))
				{
					result = 5;
					dayReached = Calendar.getInstance().get(Calendar.DATE);
					dayReachedTime = new Date().getTime();
				}

				// dayReached stores the day of month, so a refresh on any other date clears it and
				// re-arms the prior warning.
				if (dayReached >= 0)
				{
					if (dayReached != Calendar.getInstance().get(Calendar.DATE))
					{
						dayReached = -1;
						Preferences.setPriorWarningLimitVoiceEnabled(true);
					}
				}
				// The day marker and timestamp are written to preferences on every enabled
				// refresh, read from the listener's counter.
				Preferences.setVoiceLimitDayReached(listener.callCounter.dayReached);
				Preferences.setVoiceLimitDayTimestamp(listener.callCounter.dayReachedTime);
			}

			if ((counter > 0) && (result > 0))
			{
				CoreMediator.getInstance().notifyTrafficWarnings();
			}
			
		}

		counter = 0;
		result = 0;

		listener = CoreMediator.getStateListener();
		if (listener != null) {

			SharedPreferences prefs = Preferences.getPrefs();

			listener.callCounter.weekLimit = prefs.getLong("PREF_VOICELIMIT_WEEK", 0);
			listener.callCounter.weekLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false);
			listener.callCounter.voiceStartDayWeek = prefs.getInt("PREF_STARTDAY_WEEK_VOICE", Calendar.MONDAY - 1);

			if ((weekLimitEnabled) && (weekLimit > 0)) {
				final long ts0 = DateUtils2.weekStart(Services.getClock(), voiceStartDayWeek);
				final long ts1 = Services.getClock().currentTimeMillis();
				counter = countFromRange(ts0, ts1);
				final long limit = weekLimit * 60;
				result = applyLimit(counter, limit, weekReached, 7);
				if ((counter >= limit) && (weekReached == -1))
				{
					result = 7;
					Calendar c = Calendar.getInstance();
					weekReachedTime = new Date().getTime();
					// Days before the start day belong to the previous week: with a Monday start
					// (2), a Sunday (1) steps back one WEEK_OF_YEAR before the week is recorded.
					if (c.get(Calendar.DAY_OF_WEEK) < voiceStartDayWeek)
						c.add(Calendar.WEEK_OF_YEAR, -1);
					weekReached = c.get(Calendar.WEEK_OF_YEAR);
					listener.saveDataSession();
					Preferences.setPriorWarningLimitVoiceEnabled(true);
				}

				Calendar c = Calendar.getInstance();
				if (c.get(Calendar.DAY_OF_WEEK) < voiceStartDayWeek) {
					c.add(Calendar.WEEK_OF_YEAR, -1);
					if (weekReached != c.get(Calendar.WEEK_OF_YEAR)) {
						weekReached = -1;
						weekReachedTime = -1;
						listener.saveDataSession();
					}
				} else {
					if (weekReached >= 0) {
						if (weekReached != c.get(Calendar.WEEK_OF_YEAR)) {
							weekReached = -1;
							weekReachedTime = -1;
							Preferences.setPriorWarningLimitVoiceEnabled(true);
							listener.saveDataSession();
						}
					}
				}
			}
			if ((counter > 0) && (result > 0))
				CoreMediator.getInstance().notifyTrafficWarnings();
		}

		// The catch discards any exception, so a failure in the custom window ends refresh without
		// a warning.
		try {
			counter = 0;
			result = 0;
	
			listener = CoreMediator.getStateListener();
			if (listener != null) {
	
				SharedPreferences prefs = Preferences.getPrefs();
	
				listener.callCounter.customLimit = prefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
				listener.callCounter.customLimitEnabled = prefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false);
				listener.callCounter.voiceStartDayCustom = prefs.getInt("PREF_STARTDAY_CUSTOM_VOICE", 1);
				listener.callCounter.customNumberDays = prefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 1);
	
				if ((customLimitEnabled) && (customLimit > 0))
				{
					// keyRange yields the custom window as start and end timestamps, built from
					// the start day and the number of days.
					final long[]ts = DateUtils2.keyRange(Services.getClock(), voiceStartDayCustom, customNumberDays);
					counter = countFromRange(ts[0], ts[1]);
					
					final long limit = customLimit * 60;
					result = applyLimit(counter, limit, customReached, 8);
	
					if ((counter >= limit) && (customReached == -1))
					{
						result = 8;
	
						Calendar c = Calendar.getInstance();
   						customReachedTime = new Date().getTime();
						// As in the month window, the custom marker is a Calendar month index,
						// moved back one month when today is before the custom start day.
						if (c.get(Calendar.DATE) < voiceStartDayCustom)
							c.add(Calendar.MONTH, -1);
						customReached = c.get(Calendar.MONTH);
	
						listener.saveDataLimits();
	
						Preferences.setPriorWarningLimitVoiceEnabled(true);
					}
	
					Calendar c = Calendar.getInstance();
					if (c.get(Calendar.DATE) < voiceStartDayCustom)
					{
						c.add(Calendar.MONTH, -1);
						if (customReached != c.get(Calendar.MONTH))
						{
							customReached = -1;
							customReachedTime = -1;
							listener.saveDataLimits();
						}
					}
					else
					{
						if (customReached >= 0)
						{
							if (customReached != c.get(Calendar.MONTH))
							{
								customReached = -1;
								customReachedTime = -1;
								Preferences.setPriorWarningLimitVoiceEnabled(true);
								listener.saveDataLimits();
							}
						}
					}
				}
				if ((counter > 0) && (result > 0))
				{
					CoreMediator.getInstance().notifyTrafficWarnings();
				}
			}		
		} catch (Exception e) {;}		
	}

    /**
     * Returns element 1 of the first stats for the range, or 0 when there is no state data or no
     * report.
     */
    private static int countFromRange(long start, long end) {
        int[] report = null;
        if (CoreMediator.getStateData() != null) {
            report = ChartDataProvider.getFirstStats(start, end);
        }
        return report != null ? report[1] : 0;
    }

	public long getMonthReachedTime()
	{
		return monthReachedTime;
    }

	/**
	 * -1 when the monthly limit isn't reached in the current period; otherwise the Calendar month
	 * index in which that period began.
	 */
	public int getMonthReached()
	{
		return monthReached;
    }

	public long getWeekReachedTime()
	{
		return weekReachedTime;
    }

	public int getWeekReached()
	{
		return weekReached;
    }

	public long getCustomReachedTime()
	{
		return customReachedTime;
    }

	public int getCustomReached()
	{
		return customReached;
	}

	// Returns the warning type once the prior-warning percentage of the limit is reached, otherwise 0.
	private static int applyLimit(long counter, long limit, long reached, int result) {
        final int priorLimit = Preferences.getPriorWarningLimit();
		// With limit 6000 and a prior limit of 80, the threshold is 4800, so a counter of 5000
		// returns the code while the flag is on and the window isn't yet reached.
		if ((priorLimit > 0) && Preferences.isPriorWarningLimitVoiceEnabled() && (counter >= limit * ((float) priorLimit * 0.01)) && (reached == -1))
		{
			// Clearing the flag makes the early warning fire once; refresh re-arms it when a
			// period rolls over or a full limit is hit.
			Preferences.setPriorWarningLimitVoiceEnabled(false);
		}
		else
		{
			// A prior limit of 0 or less, a cleared flag, or an already reached window yields 0.
			result = 0;
		}
		return result;
	}

}
