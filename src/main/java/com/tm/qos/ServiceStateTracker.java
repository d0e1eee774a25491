/*
 * Measures how long the phone spends in each ServiceState (in service, out of service, emergency
 * only, power off), adding the milliseconds between handleServiceState calls to per-state totals.
 * When a call finds that the day has changed, updateStateTimes books the time before midnight to
 * the previous day, stores that day's totals in seconds in dailyStats under its day of year, and
 * restarts the totals. Totals are kept in preferences, and daily records go to the QOS table
 * through the isReady and writeTo snapshot. From this data the class reports availability over
 * recent days, a daily QOS entry and deltas since the last report.
 */
package com.tm.qos;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.android.Services;
import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.IncidentManager;
import com.tm.monitoring.NetworkMonitor;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils2;
import com.tm.util.IDBSerialization;
import com.tm.util.StatsDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public final class ServiceStateTracker
  implements SharedPreferences.OnSharedPreferenceChangeListener, IDBSerialization
{
  /**
   * Elapsed-realtime at which currentState began.
   */
  long stateStartTime;
  /**
   * ServiceState value being timed, or -1 when timing has not started or the SIM is not ready.
   */
  int currentState;
  /**
   * Milliseconds per state since the last day rollover or reset.
   */
  long inServiceTime;
  long emergencyOnlyTime;
  long outOfServiceTime;
  long powerOffTime;
  /**
   * Wall-clock time of the last state update, compared by day of year with currentCalendar to
   * detect a day change.
   */
  private final Calendar lastDayCalendar = new GregorianCalendar();
  private final Calendar currentCalendar = new GregorianCalendar();

  private boolean connectTestEnabled = true;

  /**
   * Per day of year, in seconds: connectCount holds in-service time, alertCount emergency-only
   * time, disconnectCount out-of-service time and failCount power-off time.
   */
  final TreeMap<Integer, CallCounters> dailyStats = new TreeMap<Integer, CallCounters>();
  /**
   * Copy made by isReady for writeTo, so the database receives a fixed set even while dailyStats
   * keeps changing.
   */
  private TreeMap<Integer, CallCounters> savedDailyStats = null;

  private final TelephonyManager telephonyManager;

  /**
   * Restores the totals saved by isReady and resetStats and listens for the connect-test switch;
   * timing starts with the first handleServiceState.
   */
  public ServiceStateTracker()
  {
    SharedPreferences prefs = Preferences.getPrefs();
    this.telephonyManager = CoreMediator.getTelephonyManager();
    if (prefs != null)
    {
      this.inServiceTime = prefs.getLong("qos.inservice", 0L);
      this.emergencyOnlyTime = prefs.getLong("qos.emergencyonly", 0L);
      this.outOfServiceTime = prefs.getLong("qos.outofservice", 0L);
      this.powerOffTime = prefs.getLong("qos.poweroff", 0L);
      this.connectTestEnabled = prefs.getBoolean("KEY_CONNECT_TEST", true);
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
    else
    {
      this.powerOffTime = 0L;
      this.outOfServiceTime = 0L;
      this.emergencyOnlyTime = 0L;
      this.inServiceTime = 0L;
      this.connectTestEnabled = true;
    }
    this.stateStartTime = 0L;
    this.currentState = -1;
  }

  @Override
  public final void writeTo(StatsDatabase database)
  {
    try
    {
      // Writes a snapshot at most once; without a prior isReady nothing is written, and an
      // exception ends the write silently with the snapshot kept.
      if (this.savedDailyStats != null)
      {
        database.replaceQos(this.savedDailyStats);
        this.savedDailyStats = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Persists the running totals and copies every daily record into savedDailyStats; the only
   * return value is true.
   */
  @Override
  public final boolean isReady()
  {
    SharedPreferences prefs = Preferences.getPrefs();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("qos.inservice", this.inServiceTime);
    editor.putLong("qos.emergencyonly", this.emergencyOnlyTime);
    editor.putLong("qos.outofservice", this.outOfServiceTime);
    editor.putLong("qos.poweroff", this.powerOffTime);
    editor.commit();
    this.savedDailyStats = new TreeMap<Integer, CallCounters>();
    for (Iterator<Integer> iterator = this.dailyStats.keySet().iterator(); iterator.hasNext(); )
    {
      int day = ((Integer)iterator.next()).intValue();
      CallCounters counters = new CallCounters();
      CallCounters current = (CallCounters)this.dailyStats.get(Integer.valueOf(day));
      counters.connectCount = current.connectCount;
      counters.alertCount = current.alertCount;
      counters.disconnectCount = current.disconnectCount;
      counters.failCount = current.failCount;
      this.savedDailyStats.put(Integer.valueOf(day), counters);
    }
    return true;
  }

  @Override
  public final void flush()
  {
    this.savedDailyStats = null;
  }

  /**
   * Fills dailyStats from the QOS table: column 1 is the day key, and columns 2 to 5 are the
   * connect, disconnect, alert and fail counts. Existing keys are overwritten, errors are logged,
   * and the cursor is closed in every case.
   */
  public final void loadFromDatabase(StatsDatabase database) {
    try {
      TreeMap<Integer, CallCounters> stats = this.dailyStats;
      Cursor cursor = null;
      try
      {
        cursor = database.query("QOS", null, null, null, null);
        if (cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          do {
            CallCounters counters = new CallCounters();
            counters.connectCount = cursor.getInt(2);
            counters.disconnectCount = cursor.getInt(3);
            counters.alertCount = cursor.getInt(4);
            counters.failCount = cursor.getInt(5);

            stats.put(Integer.valueOf(cursor.getInt(1)), counters);
          }
          while (cursor.moveToNext());
        }
      }
      catch (Exception e) {
        CoreMediator.logError(e);
      }
      finally
      {
        if (cursor != null)
          cursor.close(); 
      }
    }
    catch (Exception ignored) { return; }
  }

  // Returns the time spent in the current state since it started. When a day boundary
  // has been crossed, the share before midnight is booked to the previous day's record.
  private long updateStateTimes(long now) {
    long currentDayPart;

    this.currentCalendar.setTimeInMillis(System.currentTimeMillis());
    if (this.lastDayCalendar.get(Calendar.DAY_OF_YEAR) == this.currentCalendar.get(Calendar.DAY_OF_YEAR))
    {
      currentDayPart = now - this.stateStartTime;
    }
    else
    {
      // Splits the time by wall-clock share. For example, with the last update at 22:00 and now
      // 02:00, sinceLastUpdate is 4 h and sinceMidnight 2 h, so of 4 h elapsed, 2 h go to the
      // previous day and 2 h are returned. If several days were skipped, all time before today's
      // midnight goes to the one previous record.
      int sinceMidnight = 3600000 * this.currentCalendar.get(Calendar.HOUR_OF_DAY) + 60000 * this.currentCalendar.get(Calendar.MINUTE) + 1000 * this.currentCalendar.get(Calendar.SECOND);
      long sinceLastUpdate = this.currentCalendar.getTimeInMillis() - this.lastDayCalendar.getTimeInMillis();
      long previousDayPart;
      // A wall clock that moved backwards gives the previous day no share.
      if (sinceLastUpdate < 0L)
      {
        previousDayPart = 0L;
        currentDayPart = now - this.stateStartTime;
      } else
      {
        long elapsed = now - this.stateStartTime;
        previousDayPart = (sinceLastUpdate - sinceMidnight) * elapsed / sinceLastUpdate;
        currentDayPart = elapsed - previousDayPart;
      }
      switch (this.currentState)
      {
      case 0:
        this.inServiceTime += previousDayPart;
        break;
      case 1:
        this.outOfServiceTime += previousDayPart;
        break;
      case 2:
        this.emergencyOnlyTime += previousDayPart;
        break;
      case 3:
        this.powerOffTime += previousDayPart;
      }

      // The day record holds the previous day's full totals in seconds, truncated by the int cast.
      CallCounters counters = new CallCounters();
      counters.connectCount = ((int)(this.inServiceTime / 1000L));
      counters.alertCount = ((int)(this.emergencyOnlyTime / 1000L));
      counters.disconnectCount = ((int)(this.outOfServiceTime / 1000L));
      counters.failCount = ((int)(this.powerOffTime / 1000L));
      Integer day = Integer.valueOf(this.lastDayCalendar.get(Calendar.DAY_OF_YEAR));
      this.dailyStats.put(day, counters);

      SharedPreferences prefs = Preferences.getPrefs();
      long storedInService = prefs.getLong("qos_connect.inservice", 0L);
      long storedEmergencyOnly = prefs.getLong("qos_connect.emergencyonly", 0L);
      long storedOutOfService = prefs.getLong("qos_connect.outofservice", 0L);
      long storedPowerOff = prefs.getLong("qos_connect.poweroff", 0L);
      long newInService = -(this.inServiceTime - storedInService);
      long newEmergencyOnly = -(this.emergencyOnlyTime - storedEmergencyOnly);
      long newOutOfService = -(this.outOfServiceTime - storedOutOfService);
      long newPowerOff = -(this.powerOffTime - storedPowerOff);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("qos_connect.inservice", newInService);
      editor.putLong("qos_connect.emergencyonly", newEmergencyOnly);
      editor.putLong("qos_connect.outofservice", newOutOfService);
      editor.putLong("qos_connect.poweroff", newPowerOff);
      editor.commit();

      // Totals restart for the new day; the caller adds the returned share afterwards, so that
      // share lands in the new day.
      this.powerOffTime = 0L;
      this.outOfServiceTime = 0L;
      this.emergencyOnlyTime = 0L;
      this.inServiceTime = 0L;
      this.currentCalendar.setTimeInMillis(System.currentTimeMillis());
      int today = this.currentCalendar.get(Calendar.DAY_OF_YEAR);
      // keep only the last 60 days (keyed by day of year), allowing for the year wrap
      Set<Integer> expired = new HashSet<Integer>();
      // For example, today 100 keeps keys 40 to 99 and drops today's own key; today 30 keeps 1 to
      // 29 and 335 onward, which are the previous year's late days.
      if (today > 60)
      {
        expired.addAll(this.dailyStats.headMap(Integer.valueOf(today - 60)).keySet());
        expired.addAll(this.dailyStats.tailMap(Integer.valueOf(today)).keySet());
      }
      else
      {
        expired.addAll(this.dailyStats.subMap(Integer.valueOf(today), Integer.valueOf(today + 305)).keySet());
      }

      Iterator<Integer> iterator = expired.iterator();
      while (iterator.hasNext())
      {
        int expiredDay = iterator.next().intValue();
        this.dailyStats.remove(Integer.valueOf(expiredDay));
      }
    }
    return currentDayPart;
  }

  /**
   * Passes the current state in again, so the time up to now is booked without a state change.
   */
  public final void refreshState()
  {
    ServiceState state = new ServiceState();
    state.setState(this.currentState);
    handleServiceState(state);
  }

  /**
   * Books the elapsed time to the previous state, then starts timing the new one. A SIM that is
   * not ready stops timing; with the connect test disabled, only the state and start times are
   * tracked.
   */
  public final void handleServiceState(ServiceState state)
  {
    try {
      if (this.telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
      {
        this.currentState = -1;
        return;
      }

      if (!this.connectTestEnabled)
      {
        this.currentState = state.getState();
        this.stateStartTime = SystemClock.elapsedRealtime();
        this.lastDayCalendar.setTimeInMillis(System.currentTimeMillis());
        return;
      }

      // First state after start-up or after the SIM was not ready: there is no time to book.
      if (this.currentState == -1) {
        this.currentState = state.getState();
        this.stateStartTime = SystemClock.elapsedRealtime();
      } else {
        long now = SystemClock.elapsedRealtime();
        long duration = updateStateTimes(now);
        switch (this.currentState)
        {
        case 0:
          this.inServiceTime += duration;
          break;
        case 1:
          this.outOfServiceTime += duration;
          break;
        case 2:
          this.emergencyOnlyTime += duration;
          break;
        case 3:
          this.powerOffTime += duration;
        }

        int previousState = this.currentState;
        int newState = state.getState();

        // A return to service from out of service or emergency only calls resolveNearby(0) on the
        // incident manager when both objects exist.
        if ((previousState == 1) || (previousState == 2))
        {
          if (newState == 0)
          {
            NetworkMonitor networkMonitor = CoreMediator.getStateListener();
            if (networkMonitor != null)
            {
              IncidentManager incidentManager = networkMonitor.getIncidentManager();
              if (incidentManager != null)
                incidentManager.resolveNearby(0);
            }
          }
        }
        this.currentState = state.getState();
        this.stateStartTime = now;
        this.lastDayCalendar.setTimeInMillis(System.currentTimeMillis());
      }
    } catch (Exception e) {
      CoreMediator.logError(e);
    }
  }

  /**
   * Percentage of time in service over the days listed by keysInLast30Days plus the running
   * totals; power-off time is left out of the total. For example, 80,000 s in service and 6,400 s
   * out of service give 92.6. Returns null when no time is counted.
   */
  public final Double getAvailabilityPercent()
  {
    Iterator<Integer> iterator = DateUtils2.keysInLast30Days(Services.getClock(), this.dailyStats).iterator();
    long totalTime = 0L;
    long inServiceTotal = 0L;
    while (iterator.hasNext())
    {
      CallCounters counters = (CallCounters)this.dailyStats.get(iterator.next());
      totalTime += 1000 * (counters.alertCount + counters.connectCount + counters.disconnectCount);
      inServiceTotal += 1000 * counters.connectCount;
    }
    totalTime += this.emergencyOnlyTime + this.inServiceTime + this.outOfServiceTime;
    inServiceTotal += this.inServiceTime;
    Double percent;
    if (totalTime > 0L) {
      percent = Double.valueOf(100.0D * inServiceTotal / totalTime);
    } else {
      percent = null;
    }
    return percent;
  }

  /**
   * Zeros and persists the totals, drops every daily record and restarts timing from now in the
   * current state.
   */
  public final void resetStats()
  {
    this.inServiceTime = 0L;
    this.emergencyOnlyTime = 0L;
    this.outOfServiceTime = 0L;
    this.powerOffTime = 0L;
    SharedPreferences prefs = Preferences.getPrefs();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("qos.inservice", this.inServiceTime);
    editor.putLong("qos.emergencyonly", this.emergencyOnlyTime);
    editor.putLong("qos.outofservice", this.outOfServiceTime);
    editor.putLong("qos.poweroff", this.powerOffTime);
    editor.commit();
    this.dailyStats.clear();
    this.stateStartTime = SystemClock.elapsedRealtime();
    this.lastDayCalendar.setTimeInMillis(System.currentTimeMillis());
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
    // The time so far is booked under the old setting before the new value is read.
    if (key.equals("KEY_CONNECT_TEST"))
    {
      refreshState();
      this.connectTestEnabled = prefs.getBoolean("KEY_CONNECT_TEST", true);
    }
  }

  /**
   * Books the time up to now, then appends yesterday's record, if there is one, as
   * QOS{v{2}e{yesterday at 23:00:00#in service#emergency only#out of service#power off}}, with the
   * counts in seconds.
   */
  public final void appendDailyReport(StringBuilder builder)
  {
    refreshState();
    long yesterday = System.currentTimeMillis() - 86400000L;
    this.currentCalendar.setTimeInMillis(yesterday);
    int day = this.currentCalendar.get(Calendar.DAY_OF_YEAR);
    CallCounters counters = (CallCounters)this.dailyStats.get(Integer.valueOf(day));
    
    if (counters != null)
    {
      builder.append("QOS{v{2}");
      this.currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
      this.currentCalendar.set(Calendar.MINUTE, 0);
      this.currentCalendar.set(Calendar.SECOND, 0);
      this.currentCalendar.set(Calendar.MILLISECOND, 0);
      builder.append("e{");
      builder.append(CodecUtils.formatTimeWithOffset(this.currentCalendar.getTimeInMillis()));
      builder.append("#").append(counters.connectCount);
      builder.append("#").append(counters.alertCount);
      builder.append("#").append(counters.disconnectCount);
      builder.append("#").append(counters.failCount);
      builder.append("}").append("}");
    }
  }

  /**
   * Reports the seconds spent in each state since the previous call, as
   * qos{in#emergency#out#power-off#current state}. It uses the totals stored under the qos_connect
   * keys as the baseline, then stores the current totals as the new baseline. An exception still
   * closes the brace before it propagates.
   */
  public final StringBuilder toStatsString()
  {
    refreshState();
    StringBuilder builder = new StringBuilder();
    builder.append("qos{");
    try
    {
      SharedPreferences prefs = Preferences.getPrefs();
      long inService = prefs.getLong("qos_connect.inservice", 0L);
      long emergencyOnly = prefs.getLong("qos_connect.emergencyonly", 0L);
      long outOfService = prefs.getLong("qos_connect.outofservice", 0L);
      long powerOff = prefs.getLong("qos_connect.poweroff", 0L);
      inService = (int)((this.inServiceTime - inService) / 1000L);
      emergencyOnly = (int)((this.emergencyOnlyTime - emergencyOnly) / 1000L);
      outOfService = (int)((this.outOfServiceTime - outOfService) / 1000L);
      powerOff = (int)((this.powerOffTime - powerOff) / 1000L);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("qos_connect.inservice", this.inServiceTime);
      editor.putLong("qos_connect.emergencyonly", this.emergencyOnlyTime);
      editor.putLong("qos_connect.outofservice", this.outOfServiceTime);
      editor.putLong("qos_connect.poweroff", this.powerOffTime);
      editor.commit();
      builder.append(inService + "#" + 
        emergencyOnly + "#" + 
        outOfService + "#" + 
        powerOff + "#" + 
        this.currentState);
    }
    catch (Throwable t)
    {
      builder.append("}");
      throw t;
    }
    builder.append("}");
    return builder;
  }
}
