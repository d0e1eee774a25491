package com.tm.util;

import android.content.SharedPreferences;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.UidTrafficStats;
import com.tm.traffic.TrafficData;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Utiltiy class to calculate date ranges from given definitions like "month",
 * "week", "date range", etc.
 */
public final class TrafficLimitPeriods {
  // inject a (spy) clock for day time dependent testing
  private static IClock clock = new SystemClock2();

  /**
   * Returns a set of days according to the start day of a month.
   *
   * @param traffic The traffic measurements keyed by day of year.
   * @param startDay The first day of the month.
   * @param calendar The supplied calendar. Only passed in to use just one
   * calendar in whole class. Will be overriden endless times. Just a
   * performance optimization.
   *
   * @return The set of days in that particular time range.
   */
  public static Set<Integer> getMonthDays(TreeMap<Integer, TrafficData> traffic, int startDay, Calendar calendar) {
    calendar.setTimeInMillis(clock.now());

    int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    // adjusting date for new year
    if (currentDayOfMonth < startDay) {
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      if (calendar.get(Calendar.MONTH) == 0) {
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
      } else {
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
      }
    }

    // find out the start day of year in the above calculated month
    calendar.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    Set<Integer> days;

    if (startDayOfYear <= currentDayOfYear) {
      // calc days inbetween of the same year
      days = traffic.subMap(startDayOfYear, currentDayOfYear + 1).keySet();
    } else {
      // the days range spans year borders, so we have to consider two subsets
      days = new HashSet<>();
      days.addAll(traffic.headMap(currentDayOfYear + 1).keySet()); // includes
      // current
      // day
      days.addAll(traffic.tailMap(startDayOfYear).keySet());
    }

    return days;
  }

  /**
   * @param traffic The traffic measurements keyed by day of year.
   * @param startDayOfWeek The first day of the week.
   * @param calendar The supplied calendar. Only passed in to use just one
   * calendar in whole class. Will be overriden endless times. Just a
   * performance optimization.
   *
   * @return a set of days according to the start day of the week
   */
  public static Set<Integer> getWeekDays(TreeMap<Integer, TrafficData> traffic, int startDayOfWeek, Calendar calendar) {
    calendar.setTimeInMillis(clock.now());

    int currentDayOfWeekNr = calendar.get(Calendar.DAY_OF_WEEK);
    int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    if (currentDayOfWeekNr < startDayOfWeek) {
      currentDayOfWeekNr += 7 - startDayOfWeek;
    } else {
      currentDayOfWeekNr -= startDayOfWeek;
    }

    calendar.add(Calendar.DAY_OF_YEAR, currentDayOfWeekNr * -1);

    int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    Set<Integer> days;

    if (startDayOfYear <= currentDayOfYear) {
      // calc days inbetween of the same year
      days = traffic.subMap(startDayOfYear, currentDayOfYear + 1).keySet();
    } else {
      // the days range spans year borders, so we have to consider two subsets
      days = new HashSet<>();
      days.addAll(traffic.headMap(currentDayOfYear + 1).keySet()); // includes
      // current
      // day
      days.addAll(traffic.tailMap(startDayOfYear).keySet());
    }

    return days;
  }

  /**
   * Returns days belonging to a date range (includes from and to day).
   *
   * @param traffic The Traffic measurements keyed by day of year.
   * @param fromDay The start date.
   * @param toDay The end date.
   * @param calendar The supplied calendar. Only passed in to use just one
   * calendar in whole class. Will be overriden endless times. Just a
   * performance optimization.
   *
   * @return Days between fromDay and toDay.
   */
  public static Set<Integer> getDateRangeDays(
      TreeMap<Integer, TrafficData> traffic, int fromDay, int toDay, Calendar calendar) {
    long[] days = DateUtils2.keyRange(clock, fromDay, toDay);

    // get doy instead of raw timestamps
    calendar.setTimeInMillis(days[0]);
    int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    calendar.setTimeInMillis(days[1]);
    int endDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    Set<Integer> dayskeys;

    if (startDayOfYear <= endDayOfYear) {
      // calc days inbetween of the same year
      // +1 to include the last day
      dayskeys = traffic.subMap(startDayOfYear, endDayOfYear + 1).keySet();
    } else {
      // the days range spans year borders, so we have to consider two subsets
      dayskeys = new HashSet<>();
      dayskeys.addAll(traffic.headMap(endDayOfYear + 1).keySet());
      dayskeys.addAll(traffic.tailMap(startDayOfYear).keySet());
    }

    return dayskeys;
  }

  /**
   * @param traffic The Traffic measurements keyed by day of year.
   * @param startDay Day of the month where the bill cycle starts.
   * @param calendar The supplied calendar. Only passed in to use just one
   * calendar in whole class. Will be overriden endless times. Just a
   * performance optimization.
   *
   * @return A set of days for the last month according to the billing cycle
   * start day.
   */
  public static Set<Integer> getBillingMonthDays(TreeMap<Integer, TrafficData> traffic, int startDay, Calendar calendar) {
    calendar.setTimeInMillis(clock.now());
    calendar.add(Calendar.MONTH, -1);

    int monthDay = calendar.get(Calendar.DAY_OF_MONTH);

    if (monthDay < startDay) {
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      if (calendar.get(Calendar.MONTH) == 0) {
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
      } else {
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
      }
    }

    // find out the start day of year in the above calculated month
    calendar.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    // adjust day count until end day of the month is reached
    calendar.add(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
    int endDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    Set<Integer> days;

    if (startDayOfYear <= endDayOfYear) {
      // calc days inbetween of the same year
      // +1 to include the last day
      days = traffic.subMap(startDayOfYear, endDayOfYear + 1).keySet();
    } else {
      // the days range spans year borders, so we have to consider two subsets
      days = new HashSet<>();
      days.addAll(traffic.headMap(endDayOfYear + 1).keySet());
      days.addAll(traffic.tailMap(startDayOfYear).keySet());
    }

    return days;
  }

  /**
   * Calculates the days that belong to previous billing week according to the
   * start day of week.
   *
   * @param traffic The Traffic measurements keyed by day of year.
   * @param startDayOfWeek The first day of the week.
   * @param calendar The supplied calendar. Only passed in to use just one
   * calendar in whole class. Will be overriden endless times. Just a
   * performance optimization.
   *
   * @return Days of the last billing week according to given day of week.
   */
  public static Set<Integer> getBillingWeekDays(
      TreeMap<Integer, TrafficData> traffic, int startDayOfWeek, Calendar calendar) {
    calendar.setTimeInMillis(clock.now());
    calendar.add(Calendar.WEEK_OF_YEAR, -1);

    int currentDayOfWeekNr = calendar.get(Calendar.DAY_OF_WEEK);

    if (currentDayOfWeekNr < startDayOfWeek) {
      currentDayOfWeekNr += 7 - startDayOfWeek;
    } else {
      currentDayOfWeekNr -= startDayOfWeek;
    }

    calendar.add(Calendar.DAY_OF_YEAR, currentDayOfWeekNr * -1);
    int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    calendar.add(Calendar.DAY_OF_YEAR, 6);
    int endDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    Set<Integer> days;

    if (startDayOfYear <= endDayOfYear) {
      // calc days inbetween of the same year
      // +1 to include the last day
      days = traffic.subMap(startDayOfYear, endDayOfYear + 1).keySet();
    } else {
      // the days range spans year borders, so we have to consider two subsets
      days = new HashSet<>();
      days.addAll(traffic.headMap(endDayOfYear + 1).keySet());
      days.addAll(traffic.tailMap(startDayOfYear).keySet());
    }

    return days;
  }

  /**
   * Compute the days from a given reference day up to 30 days after it.
   *
   * @param traffic Traffic measurements keyed by day of year.
   * @param referenceDay Timestamp of the day to start from.
   * @param calendar The supplied calendar. Only passed in to use just one
   * calendar in whole class. Will be overriden endless times. Just a
   * performance optimization.
   *
   * @return Days from the reference day to 30 days after it.
   */
  public static Set<Integer> getLast30Days(TreeMap<Integer, TrafficData> traffic, long referenceDay, Calendar calendar) {
    calendar.setTimeInMillis(referenceDay);

    int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    calendar.add(Calendar.DAY_OF_YEAR, 30);
    int endDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

    Set<Integer> days;

    if (startDayOfYear <= endDayOfYear) {
      // calc days inbetween of the same year
      // +1 to include the last day
      days = traffic.subMap(startDayOfYear, endDayOfYear + 1).keySet();
    } else {
      // the days range spans year borders, so we have to consider two subsets
      days = new HashSet<>();
      days.addAll(traffic.headMap(endDayOfYear + 1).keySet());
      days.addAll(traffic.tailMap(startDayOfYear).keySet());
    }

    return days;
  }

  /**
   * Checks for every configured traffic limit period if a limit has been
   * reached. Triggers prior warnings for every traffic limit if enabled.
   *
   * @param period Selects the period type.
   * @param useOnlyCachedData Flag to specify usage of cached data.
   */
  public static void checkTrafficLimits(int period, boolean useOnlyCachedData) {

    // period type 4 has no traffic limit
    if (period == 4) {
      return;
    }
    final SharedPreferences prefs = Preferences.getPrefs();

    // get total traffic volume (or null if not available)
    TrafficData totalTraffic = UidTrafficStats.getUsageSnapshot(period, useOnlyCachedData);

    // if we don't have any number crunched yet, then skip checking
    if (totalTraffic == null) {
      return;
    }

    boolean measureEnabled;
    long measureLimit;
    int trafficLimitReachedTrigger;
    int firstDayWeek;
    int firstDayMonth;
    int newTriggerValue;
    long usedTotal = 0;

    switch (period) {
      case 2:
        measureEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false);
        measureLimit = prefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);

        trafficLimitReachedTrigger = prefs.getInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1);

        // has measure been enabled and has the limit been set?
        if (measureEnabled && measureLimit > 0) {

          usedTotal = totalTraffic.mobileRx + totalTraffic.mobileTx;

          newTriggerValue = checkLimitThreshold(usedTotal, measureLimit, trafficLimitReachedTrigger, 1);

          // check if limit has been reached for the first time this day
          if (usedTotal > measureLimit && trafficLimitReachedTrigger == -1) {

            newTriggerValue = 1;

            Calendar calendar = Calendar.getInstance();

            trafficLimitReachedTrigger = calendar.get(Calendar.DAY_OF_MONTH);

            long timeInMillis = calendar.getTimeInMillis();

            Preferences.setTrafficLimitDayReached(trafficLimitReachedTrigger);
            Preferences.setTrafficLimitDayTimestamp(timeInMillis);
          }

          // has the day changed, then we need to reset reached
          if (trafficLimitReachedTrigger >= 0) {
            Calendar calendar = Calendar.getInstance();

            if (trafficLimitReachedTrigger != calendar.get(Calendar.DAY_OF_MONTH)) {
              Preferences.setTrafficLimitDayReached(-1);
              Preferences.setTrafficLimitDayTimestamp(-1);

              // re-enable prior trigger if enabled
              Preferences.setPriorWarningLimitDataEnabled(true);
            }
          }
        } else {
          newTriggerValue = 0;
        }

        if (usedTotal > 0 && newTriggerValue > 0) {
          // fetch all listeners and notify them
          CoreMediator.getInstance().notifyTrafficWarnings();
        }

        break;
      case 1:
        measureEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false);
        measureLimit = prefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
        trafficLimitReachedTrigger = prefs.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1);
        firstDayWeek = prefs.getInt("PREF_STARTDAY_WEEK", 1);

        // has measure been enabled and has the limit been set?
        if (measureEnabled && measureLimit > 0) {

          usedTotal = totalTraffic.mobileRx + totalTraffic.mobileTx;

          newTriggerValue = checkLimitThreshold(usedTotal, measureLimit, trafficLimitReachedTrigger, 3);

          // check if limit has been reached for the first time this week
          if (usedTotal > measureLimit && trafficLimitReachedTrigger == -1) {

            newTriggerValue = 3;

            Calendar calendar = Calendar.getInstance();

            long timeInMillis = calendar.getTimeInMillis();

            if (calendar.get(Calendar.DAY_OF_WEEK) < firstDayWeek) {
              calendar.add(Calendar.WEEK_OF_YEAR, -1);
            }

            trafficLimitReachedTrigger = calendar.get(Calendar.WEEK_OF_YEAR);

            Preferences.setTrafficLimitWeekReached(trafficLimitReachedTrigger);
            Preferences.setTrafficLimitWeekTimestamp(timeInMillis);
            Preferences.setPriorWarningLimitDataEnabled(true);
          }

          // has the week changed, then we need to reset reached
          Calendar calendar = Calendar.getInstance();

          if (calendar.get(Calendar.DAY_OF_WEEK) < firstDayWeek) {

            calendar.add(Calendar.WEEK_OF_YEAR, -1);

            if (trafficLimitReachedTrigger != calendar.get(Calendar.WEEK_OF_YEAR)) {
              Preferences.setTrafficLimitWeekReached(-1);
              Preferences.setTrafficLimitWeekTimestamp(-1);
            }
          } else {
            if (trafficLimitReachedTrigger >= 0) {
              if (trafficLimitReachedTrigger != calendar.get(Calendar.WEEK_OF_YEAR)) {
                Preferences.setTrafficLimitWeekReached(-1);
                Preferences.setTrafficLimitWeekTimestamp(-1);

                // re-enable prior warning limit if enabled
                Preferences.setPriorWarningLimitDataEnabled(true);
              }
            }
          }
        } else {
          newTriggerValue = 0;
        }

        if (usedTotal > 0 && newTriggerValue > 0) {
          // fetch all listeners and notify them
          CoreMediator.getInstance().notifyTrafficWarnings();
        }

        break;
      case 0:
        measureEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false);
        measureLimit = prefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
        trafficLimitReachedTrigger = prefs.getInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1);
        firstDayMonth = prefs.getInt("PREF_STARTDAY_MONTH", 1);

        // has measure been enabled and has the limit been set?
        if (measureEnabled && measureLimit > 0) {

          usedTotal = totalTraffic.mobileRx + totalTraffic.mobileTx;

          newTriggerValue = checkLimitThreshold(usedTotal, measureLimit, trafficLimitReachedTrigger, 2);

          // check if limit has been reached for the first time this month
          if (usedTotal > measureLimit && trafficLimitReachedTrigger == -1) {

            newTriggerValue = 2;

            Calendar calendar = Calendar.getInstance();

            long timeInMillis = calendar.getTimeInMillis();

            if (calendar.get(Calendar.DAY_OF_MONTH) < firstDayMonth) {
              calendar.add(Calendar.MONTH, -1);
            }

            trafficLimitReachedTrigger = calendar.get(Calendar.MONTH);

            Preferences.setTrafficLimitMonthReached(trafficLimitReachedTrigger);
            Preferences.setTrafficLimitMonthTimestamp(timeInMillis);
            Preferences.setPriorWarningLimitDataEnabled(true);
          }

          // has the month changed, then we need to reset reached
          Calendar calendar = Calendar.getInstance();

          if (calendar.get(Calendar.DAY_OF_MONTH) < firstDayMonth) {

            calendar.add(Calendar.MONTH, -1);

            if (trafficLimitReachedTrigger != calendar.get(Calendar.MONTH)) {
              Preferences.setTrafficLimitMonthReached(-1);
              Preferences.setTrafficLimitMonthTimestamp(-1);
            }
          } else {
            if (trafficLimitReachedTrigger >= 0) {
              if (trafficLimitReachedTrigger != calendar.get(Calendar.MONTH)) {
                Preferences.setTrafficLimitMonthReached(-1);
                Preferences.setTrafficLimitMonthTimestamp(-1);

                // re-enable prior warning limit if enabled
                Preferences.setPriorWarningLimitDataEnabled(true);
              }
            }
          }
        } else {
          newTriggerValue = 0;
        }

        if (usedTotal > 0 && newTriggerValue > 0) {
          // fetch all listeners and notify them
          CoreMediator.getInstance().notifyTrafficWarnings();
        }

        break;
      case 3:
        measureEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false);
        measureLimit = prefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
        trafficLimitReachedTrigger = prefs.getInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", -1);
        firstDayMonth = prefs.getInt("PREF_STARTDAY_CUSTOM", 1);

        // has measure been enabled and has the limit been set?
        if (measureEnabled && measureLimit > 0) {
          usedTotal = totalTraffic.mobileRx + totalTraffic.mobileTx;
          newTriggerValue = checkLimitThreshold(usedTotal, measureLimit, trafficLimitReachedTrigger, 4);

          // check if limit has been reached for the first time this month
          if (usedTotal > measureLimit && trafficLimitReachedTrigger == -1) {
            newTriggerValue = 4;

            Calendar calendar = Calendar.getInstance();

            long timeInMillis = calendar.getTimeInMillis();

            if (calendar.get(Calendar.DAY_OF_MONTH) < firstDayMonth) {
              calendar.add(Calendar.MONTH, -1);
            }

            trafficLimitReachedTrigger = calendar.get(Calendar.MONTH);

            Preferences.setTrafficLimitCustomReached(trafficLimitReachedTrigger);
            Preferences.setTrafficLimitCustomTimestamp(timeInMillis);
            Preferences.setPriorWarningLimitDataEnabled(true);
          }

          // has the month changed, then we need to reset reached
          Calendar calendar = Calendar.getInstance();

          if (calendar.get(Calendar.DAY_OF_MONTH) < firstDayMonth) {

            calendar.add(Calendar.MONTH, -1);

            if (trafficLimitReachedTrigger != calendar.get(Calendar.MONTH)) {
              Preferences.setTrafficLimitCustomReached(-1);
              Preferences.setTrafficLimitCustomTimestamp(-1);
            }
          } else {
            if (trafficLimitReachedTrigger >= 0) {
              if (trafficLimitReachedTrigger != calendar.get(Calendar.MONTH)) {
                Preferences.setTrafficLimitCustomReached(-1);
                Preferences.setTrafficLimitCustomTimestamp(-1);

                // re-enable prior warning limit if enabled
                Preferences.setPriorWarningLimitDataEnabled(true);
              }
            }
          }
        } else {
          newTriggerValue = 0;
        }

        if (usedTotal > 0 && newTriggerValue > 0) {
          // fetch all listeners and notify them
          CoreMediator.getInstance().notifyTrafficWarnings();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Checks if a configured prior threshold has been reached. Triggers a prior
   * warning if one is configured and the actual traffic volume is greater than
   * the threshold defined by the configured percentage value of the overall
   * configured traffic limit.
   *
   * @param used Actual used traffic volume.
   * @param limit Configured traffic volume limit.
   * @param trigger Current trigger value.
   * @param period Selects the period type during which the limit has been
   * reached.
   *
   * @return For internal purposes: new trigger value for the alternative
   * prioring warning.
   */
  private static int checkLimitThreshold(long used, long limit, long trigger, int period) {
    int prio = Preferences.getPriorWarningLimit();
    int newTrigger = 0;

    if (prio > 0 && Preferences.isPriorWarningLimitDataEnabled()) {

      double thresholdValue = limit * ((float) prio * 0.01);

      if (used >= thresholdValue && trigger == -1) {
        Preferences.setPriorWarningLimitDataEnabled(false);
        newTrigger = period;
      }
    }

    return newTrigger;
  }
}
