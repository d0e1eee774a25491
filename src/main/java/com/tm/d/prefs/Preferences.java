/*
 * Stores the app's settings, counters, timestamps, popup content, limit flags and random ids in
 * one private SharedPreferences file, whose name comes from the core settings. Public accessors
 * map each value to a fixed key. They go through private typed helpers that look the file up again
 * on each call and commit each write synchronously on a fresh editor. A key must be read with the
 * type it was written with. Some values, such as the speed test trigger, are kept as strings and
 * parsed to int on read. updateSimInfo and saveCounters use an editor directly so they can compare
 * or batch several keys in a single commit.
 */
package com.tm.d.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringCounters;
import com.tm.util.CodecUtils;

import java.security.SecureRandom;

/**
 * This class stores values to the preference storage
 */
public final class Preferences {

	/**
	 * Reads the file name from the settings on each call and falls back to the given default name.
	 * If that setting changes, all later reads and writes in this class go to a different file.
	 * MODE_PRIVATE keeps the file readable only by this app's user id.
	 */
	public static SharedPreferences getPrefs() {
		String prefsName = CoreMediator.getSettings().getString("core.localprefs.name", "ro_core_prefs"); //$NON-NLS-1$ //$NON-NLS-2$
		return CoreMediator.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Returns a boxed Long that is -1 when the key has never been written.
	 */
	public static Long getLastRilLogAppend() {
		return readLong("PREFKEY_LAST_RIL_LOG_APPEND", -1L); //$NON-NLS-1$
	}

	/**
	 * writeLong takes a primitive long, so passing null here unboxes it and throws
	 * NullPointerException. The same holds for every setter that takes a Long.
	 */
	public static void setLastRilLogAppend(Long value) {
		writeLong("PREFKEY_LAST_RIL_LOG_APPEND", value); //$NON-NLS-1$
	}

	public static Long getLastCallLogAppend() {
		return readLong("PREFKEY_LAST_CALL_LOG_APPEND", -1L); //$NON-NLS-1$
	}

	public static void setLastCallLogAppend(Long value) {
		writeLong("PREFKEY_LAST_CALL_LOG_APPEND", value); //$NON-NLS-1$
	}

	/**
	 * Returns null when no hash has been stored yet.
	 */
	public static String getLastNrHash() {
		return readString("PREFKEY_LAST_NR_HASH", null); //$NON-NLS-1$
	}

	/**
	 * A null value removes the key, so getLastNrHash then returns null again.
	 */
	public static void setLastNrHash(String value) {
		writeString("PREFKEY_LAST_NR_HASH", value); //$NON-NLS-1$
	}

	/**
	 * Like the other append timestamps, this is -1 when unset rather than 0.
	 */
	public static Long getLastNrHashTimestamp() {
		return readLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1L); //$NON-NLS-1$
	}

	public static void setLastNrHashTimestamp(Long value) {
		writeLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", value); //$NON-NLS-1$
	}

	/**
	 * Returns null until an interface name has been stored.
	 */
	public static String getUnknownTetheringInterface() {
		return readString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null); //$NON-NLS-1$
	}

	public static void setUnknownTetheringInterface(String value) {
		writeString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", value); //$NON-NLS-1$
	}

	/**
	 * Works as a tri-state. A positive stored value gives TRUE and zero or negative gives FALSE.
	 * So setOptInout(1) reads back TRUE, and setOptInout(0) or setOptInout(-1) reads back FALSE.
	 * Storing -4242 itself reads back null, the same as unset.
	 */
	public static Boolean getOptInout() {
		// -4242 marks a value that was never stored
		int value = readInt("KEY_OPT_INOUT", -4242); //$NON-NLS-1$
		return (value == -4242) ? null : Boolean.valueOf(value > 0);
	}

	public static void setOptInout(int value) {
		writeInt("KEY_OPT_INOUT", value); //$NON-NLS-1$
	}

	/**
	 * The count and timestamp accessors that follow default to 0 when unset. Each setter commits
	 * on its own, so storing a count and its timestamp takes two separate commits.
	 */
	public static void setSpeedtestNumMobile(int value) {
		writeInt("KEY_SPEEDTEST_NUM_MOBILE", value); //$NON-NLS-1$
	}

	public static int getSpeedtestNumMobile() {
		return readInt("KEY_SPEEDTEST_NUM_MOBILE", 0); //$NON-NLS-1$
	}

	public static void setSpeedtestNumWifi(int value) {
		writeInt("KEY_SPEEDTEST_NUM_WIFI", value); //$NON-NLS-1$
	}

	public static int getSpeedtestNumWifi() {
		return readInt("KEY_SPEEDTEST_NUM_WIFI", 0); //$NON-NLS-1$
	}

	/**
	 * Stored as a long, so it must be read back through readLong and not as an int.
	 */
	public static void setSpeedtestTs(long value) {
		writeLong("KEY_SPEEDTEST_TS", value); //$NON-NLS-1$
	}

	public static long getSpeedtestTs() {
		return readLong("KEY_SPEEDTEST_TS", 0); //$NON-NLS-1$
	}

	public static void setNumMessagesTs(long value) {
		writeLong("KEY_NUM_MESSAGES_TS", value); //$NON-NLS-1$
	}

	public static long getNumMessagesTs() {
		return readLong("KEY_NUM_MESSAGES_TS", 0); //$NON-NLS-1$
	}

	public static void setNumMessages(int value) {
		writeInt("KEY_NUM_MESSAGES", value); //$NON-NLS-1$
	}

	public static int getNumMessages() {
		return readInt("KEY_NUM_MESSAGES", 0); //$NON-NLS-1$
	}

	public static void setSeverityTs(long value) {
		writeLong("KEY_SEVERITY_TS", value); //$NON-NLS-1$
	}

	public static long getSeverityTs() {
		return readLong("KEY_SEVERITY_TS", 0); //$NON-NLS-1$
	}

	public static void setSeverity(int value) {
		writeInt("KEY_SEVERITY", value); //$NON-NLS-1$
	}

	public static int getSeverity() {
		return readInt("KEY_SEVERITY", 0); //$NON-NLS-1$
	}

	/**
	 * Both values default to 1 when unset. This class only reads these two keys and never writes
	 * them.
	 */
	public static int getTaktFirst() {
		return readInt("KEY_TAKT_FIRST", 1); //$NON-NLS-1$
	}

	public static int getTaktNext() {
		return readInt("KEY_TAKT_NEXT", 1); //$NON-NLS-1$
	}

	/**
	 * The value is stored as a string and parsed, so this returns -1 when unset and 60 after
	 * resetSpeedtestTrigger. A non-numeric stored string makes Integer.valueOf throw
	 * NumberFormatException. An int stored under this key makes getString throw
	 * ClassCastException.
	 */
	public static int getSpeedtestTrigger() {
		return Integer.valueOf(readString("KEY_SPEEDTEST_TRIGGER", "-1")).intValue(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes the string "60" rather than an int so that getSpeedtestTrigger's string read and
	 * parse keep working.
	 */
	public static void resetSpeedtestTrigger() {
		writeString("KEY_SPEEDTEST_TRIGGER", "60"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int getSpeedtestCountMobile() {
		return readInt("KEY_SPEEDTEST_COUNT_MOBILE", 0); //$NON-NLS-1$
	}

	public static void setSpeedtestCountMobile(int value) {
		writeInt("KEY_SPEEDTEST_COUNT_MOBILE", value); //$NON-NLS-1$
	}

	public static int getSpeedtestCountWifi() {
		return readInt("KEY_SPEEDTEST_COUNT_WIFI", 0); //$NON-NLS-1$
	}

	public static void setSpeedtestCountWifi(int value) {
		writeInt("KEY_SPEEDTEST_COUNT_WIFI", value); //$NON-NLS-1$
	}

	public static int getSpeedtestDay() {
		return readInt("KEY_SPEEDTEST_DAY", 0); //$NON-NLS-1$
	}

	public static void setSpeedtestDay(int value) {
		writeInt("KEY_SPEEDTEST_DAY", value); //$NON-NLS-1$
	}

	/**
	 * This counter is a long, unlike the int speed test counts around it.
	 */
	public static long getSpeedtestCounter() {
		return readLong("KEY_SPEEDTEST_COUNTER", 0L); //$NON-NLS-1$
	}

	public static void setSpeedtestCounter(long value) {
		writeLong("KEY_SPEEDTEST_COUNTER", value); //$NON-NLS-1$
	}

	public static int getSpeedtestNumber() {
		return readInt("KEY_SPEEDTEST_NUMBER", 0); //$NON-NLS-1$
	}

	public static void setSpeedtestNumber(int value) {
		writeInt("KEY_SPEEDTEST_NUMBER", value); //$NON-NLS-1$
	}

	/**
	 * Reads an int and widens it to long, giving 0 when unset. getEnableFriendlyUserMode works the
	 * same way.
	 */
	public static long getEnableEngineeringMode() {
		return readInt("KEY_ENABLE_ENGINEERING_MODE", 0); //$NON-NLS-1$
	}

	public static long getEnableFriendlyUserMode() {
		return readInt("KEY_ENABLE_FRIENDLYUSER_MODE", 0); //$NON-NLS-1$
	}

	/**
	 * Parsed from a string like the trigger: an unset key gives 0, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getSpeedtestReferencePage() {
		return Integer.valueOf(readString("KEY_SPEEDTEST_REFERENCEPAGE", "0")).intValue(); //$NON-NLS-1$ //$NON-NLS-2$ 
	}

	/**
	 * Defaults to a single space when unset, not an empty string.
	 */
	public static String getSpeedtestCustomPage() {
		return readString("KEY_SPEEDTEST_CUSTOMPAGE", " "); //$NON-NLS-1$ //$NON-NLS-2$ 
	}

	/**
	 * Parsed from a string; an unset key gives 3.
	 */
	public static int getVideoResolution() {
		return Integer.valueOf(readString("PREF_SET_VIDEO_RESOLUTION", "3")).intValue(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String getCustomerDomain() {
		return readString("PREFKEY_CUSTOMER_SET_DOMAIN", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Defaults to true, so the display counts as on until setDisplayOn(false) has been stored.
	 */
	public static boolean isDisplayOn() {
		return readBoolean("PREFKEY_DISPLAY_ON", true); //$NON-NLS-1$
	}

	public static void setDisplayOn(boolean value) {
		writeBoolean("PREFKEY_DISPLAY_ON", value); //$NON-NLS-1$
	}

	/**
	 * Long stored under a short dotted key; 0 when unset.
	 */
	public static long getTxLongAggregation() {
		return readLong("tx.l.aggmp", 0L); //$NON-NLS-1$
	}

	public static void setTxLongAggregation(long value) {
		writeLong("tx.l.aggmp", value); //$NON-NLS-1$
	}

	/**
	 * Returns an empty string when unset, never null unless null was stored.
	 */
	public static String getDeviceId() {
		return readString("KEY_DEVICE_ID", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void setDeviceId(String value) {
		writeString("KEY_DEVICE_ID", value); //$NON-NLS-1$
	}

	/**
	 * Creates the id lazily. TextUtils.isEmpty treats a missing key and a stored empty string
	 * alike, so the first call fills 8 bytes from SecureRandom, hex-encodes them through
	 * CodecUtils, stores the text and returns it. Later calls return the stored string unchanged.
	 */
	public static String getRandomId2() {
		String key = "KEY_RANDOM_ID_2"; //$NON-NLS-1$
		String randomIdTemp = readString(key, ""); //$NON-NLS-1$
		String randomId = randomIdTemp;
		if (TextUtils.isEmpty(randomId)) {
			SecureRandom random = new SecureRandom();
			byte[] byteValue = new byte[8];
			random.nextBytes(byteValue);
			randomId = CodecUtils.bytesToHex(byteValue);
			// Storing the id here keeps it the same across calls and restarts. Removing the key
			// makes the next call create a new one.
			writeString(key, randomId);
		}
		return randomId;
	}

	/**
	 * Turns the getRandomId2 hex string into a long. Long.parseLong rejects values above
	 * Long.MAX_VALUE, so a longer id is split into its first 8 hex digits and the rest. Each part
	 * is parsed on its own and the two are joined with a 32-bit shift and OR.
	 */
	public static Long getRandomIdAsLong() {
		Long resultLong = null;
		String randomId = getRandomId2();
		if (randomId != null) {
			if (randomId.length() > 8) {
				// upper and lower 32 bits are parsed separately
				String longPart1 = randomId.substring(0, 8);
				String longPart2 = randomId.substring(8);
				// Example: "00000001000000ff" gives 1 << 32 | 255 = 4294967551. "ffffffff00000000"
				// gives a negative long, because the upper part fills the sign bit.
				resultLong = Long.parseLong(longPart1, 16) << 32 | Long.parseLong(longPart2, 16);
			} else {
				// An id of at most 8 hex digits fits in 32 bits and is parsed in one step; for
				// example, "ff" gives 255.
				long longValue = Long.parseLong(randomId, 16);
				resultLong = Long.valueOf(longValue);
			}
		}
		return resultLong;
	}

	/**
	 * Uses the same create-and-store scheme as getRandomId2 under its own key, so the three ids
	 * are independent of each other.
	 */
	public static String getRandomId3() {
		String key = "KEY_RANDOM_ID_3"; //$NON-NLS-1$
		String randomIdTemp = readString(key, ""); //$NON-NLS-1$
		String randomId = randomIdTemp;
		if (TextUtils.isEmpty(randomId)) {
			SecureRandom random = new SecureRandom();
			byte[] byteValue = new byte[8];
			random.nextBytes(byteValue);
			randomId = CodecUtils.bytesToHex(byteValue);
			writeString(key, randomId);
		}
		return randomId;
	}

	/**
	 * Same lazy scheme under a third key. Clearing one key regenerates only that id.
	 */
	public static String getRandomId1() {
		String key = "KEY_RANDOM_ID_1"; //$NON-NLS-1$
		String randomIdTemp = readString(key, ""); //$NON-NLS-1$
		String randomId = randomIdTemp;
		if (TextUtils.isEmpty(randomId)) {
			SecureRandom random = new SecureRandom();
			byte[] byteValue = new byte[8];
			random.nextBytes(byteValue);
			randomId = CodecUtils.bytesToHex(byteValue);
			writeString(key, randomId);
		}
		return randomId;
	}

	/**
	 * Reads the key directly rather than through readLong, with the same result: 0 when unset.
	 */
	public static long getAppFeedbackTs() {
		String prefKey = "KEY_APP_FEEDBACK_TS"; //$NON-NLS-1$
		return getPrefs().getLong(prefKey, 0);
	}

	/**
	 * Opens its own editor and commits synchronously, exactly as writeLong would.
	 */
	public static void setAppFeedbackTs(long value) {
		final SharedPreferences.Editor edit = getPrefs().edit();
		edit.putLong("KEY_APP_FEEDBACK_TS", value); //$NON-NLS-1$
		edit.commit();
	}

	/**
	 * Defaults to 1 when unset. This class reads this key but never writes it.
	 */
	public static int getStartDayMonth() {
		return getPrefs().getInt("PREF_STARTDAY_MONTH", 1); //$NON-NLS-1$
	}

	/**
	 * Only the voice and SMS month flags have a reset method. It writes 0, the same as calling the
	 * matching setter with 0.
	 */
	public static void resetVoiceLimitMonthReached() {
		writeInt("PREF_VOICELIMIT_MONTH_REACHED", 0); //$NON-NLS-1$
	}

	public static void resetSmsLimitMonthReached() {
		writeInt("PREF_SMSLIMIT_MONTH_REACHED", 0); //$NON-NLS-1$
	}

	/**
	 * The SMS, voice and traffic setters below store a reached flag as an int and a timestamp as a
	 * long for each period: month, week, day and custom. This class has no getters for any of
	 * them.
	 */
	public static void setSmsLimitMonthReached(int value) {
		writeInt("PREF_SMSLIMIT_MONTH_REACHED", value); //$NON-NLS-1$
	}

	public static void setSmsLimitMonthTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setSmsLimitWeekReached(int value) {
		writeInt("PREF_SMSLIMIT_WEEK_REACHED", value); //$NON-NLS-1$
	}

	public static void setSmsLimitWeekTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setSmsLimitDayReached(int value) {
		writeInt("PREF_SMSLIMIT_DAY_REACHED", value); //$NON-NLS-1$
	}

	public static void setSmsLimitDayTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_DAY_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setSmsLimitCustomReached(int value) {
		writeInt("PREF_SMSLIMIT_CUSTOM_REACHED", value); //$NON-NLS-1$
	}

	public static void setSmsLimitCustomTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitMonthReached(int value) {
		writeInt("PREF_VOICELIMIT_MONTH_REACHED", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitMonthTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitWeekReached(int value) {
		writeInt("PREF_VOICELIMIT_WEEK_REACHED", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitWeekTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitDayReached(int value) {
		writeInt("PREF_VOICELIMIT_DAY_REACHED", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitDayTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_DAY_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitCustomReached(int value) {
		writeInt("PREF_VOICELIMIT_CUSTOM_REACHED", value); //$NON-NLS-1$
	}

	public static void setVoiceLimitCustomTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", value); //$NON-NLS-1$
	}

	/**
	 * Traffic keys follow the same key pattern as the SMS and voice ones, with TRAFFICLIMIT in
	 * place of SMSLIMIT or VOICELIMIT.
	 */
	public static void setTrafficLimitMonthReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_MONTH_REACHED", value); //$NON-NLS-1$
	}

	public static void setTrafficLimitMonthTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setTrafficLimitWeekReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_WEEK_REACHED", value); //$NON-NLS-1$
	}

	public static void setTrafficLimitWeekTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setTrafficLimitDayReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_DAY_REACHED", value); //$NON-NLS-1$
	}

	public static void setTrafficLimitDayTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", value); //$NON-NLS-1$
	}

	public static void setTrafficLimitCustomReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", value); //$NON-NLS-1$
	}

	public static void setTrafficLimitCustomTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", value); //$NON-NLS-1$
	}

	/**
	 * Only written here; this class has no reader for this key.
	 */
	public static void setDeviceRootState(boolean value) {
		writeBoolean("KEY_DEVICE_ROOT_STATE", value); //$NON-NLS-1$
	}

	/**
	 * Popup and lottery content is stored one field at a time, each with its own commit. A reader
	 * may see the title without the text if it reads between two setters.
	 */
	public static void setPopupExtra(String value) {
		writeString("KEY_POPUP_EXTRA", value); //$NON-NLS-1$
	}

	public static void setPopupText(String value) {
		writeString("KEY_POPUP_TXT", value); //$NON-NLS-1$
	}

	public static void setPopupTitle(String value) {
		writeString("KEY_POPUP_TITLE", value); //$NON-NLS-1$
	}

	public static void setLotteryWinnerExtra(String value) {
		writeString("KEY_POPUP_LOTTERY_WINNER_EXTRA", value); //$NON-NLS-1$
	}

	public static void setLotteryWinnerText(String value) {
		writeString("KEY_POPUP_LOTTERY_WINNER_TXT", value); //$NON-NLS-1$
	}

	public static void setLotteryWinnerTitle(String value) {
		writeString("KEY_POPUP_LOTTERY_WINNER_TITLE", value); //$NON-NLS-1$
	}

	public static void setLotteryInfoExtra(String value) {
		writeString("KEY_POPUP_LOTTERY_INFO_EXTRA", value); //$NON-NLS-1$
	}

	public static void setLotteryInfoText(String value) {
		writeString("KEY_POPUP_LOTTERY_INFO_TXT", value); //$NON-NLS-1$
	}

	public static void setLotteryInfoTitle(String value) {
		writeString("KEY_POPUP_LOTTERY_INFO_TITLE", value); //$NON-NLS-1$
	}

	/**
	 * The three show methods only set their flag to true. Nothing in this class writes false to
	 * these keys.
	 */
	public static void showPopup() {
		writeBoolean("KEY_POPUP_SHOW", true); //$NON-NLS-1$
	}

	public static void showLotteryWinnerPopup() {
		writeBoolean("KEY_POPUP_LOTTERY_WINNER_SHOW", true); //$NON-NLS-1$
	}

	public static void showLotteryInfoPopup() {
		writeBoolean("KEY_POPUP_LOTTERY_INFO_SHOW", true); //$NON-NLS-1$
	}

	/**
	 * The validity values are stored as longs next to the matching popup content.
	 */
	public static void setPopupValid(long value) {
		writeLong("KEY_POPUP_VALID", value); //$NON-NLS-1$
	}

	public static void setLotteryWinnerValid(long value) {
		writeLong("KEY_POPUP_LOTTERY_WINNER_VALID", value); //$NON-NLS-1$
	}

	public static void setLotteryInfoValid(long value) {
		writeLong("KEY_POPUP_LOTTERY_INFO_VALID", value); //$NON-NLS-1$
	}

	/**
	 * Returns 0 when no version code has been stored.
	 */
	public static int getLastVersionCode() {
		return readInt("KEY_LAST_VERSION_CODE", 0); //$NON-NLS-1$
	}

	public static void setLastVersionCode(int value) {
		writeInt("KEY_LAST_VERSION_CODE", value); //$NON-NLS-1$
	}

	/**
	 * The typed read helpers return the default when the key is missing and throw
	 * ClassCastException when the key holds a different type.
	 */
	private static int readInt(String key, int defaultValue) {
		return getPrefs().getInt(key, defaultValue);
	}

	/**
	 * commit writes to storage synchronously on the calling thread before it returns. Its boolean
	 * success result is discarded here and in the other write helpers.
	 */
	private static void writeInt(String key, int value) {
		final SharedPreferences.Editor edit = getPrefs().edit();
		edit.putInt(key, value);
		edit.commit();
	}

	private static long readLong(String key, long defaultValue) {
		return getPrefs().getLong(key, defaultValue);
	}

	private static void writeLong(String key, long value) {
		final SharedPreferences.Editor edit = getPrefs().edit();
		edit.putLong(key, value);
		edit.commit();
	}

	private static String readString(String key, String defaultValue) {
		return getPrefs().getString(key, defaultValue);
	}

	/**
	 * A null value removes the key, so a later readString returns the caller's default.
	 */
	private static void writeString(String key, String value) {
		final SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * Boolean keys must be written through writeBoolean or putBoolean to be readable here.
	 */
	private static boolean readBoolean(String key, boolean defaultValue) {
		return getPrefs().getBoolean(key, defaultValue);
	}

	private static void writeBoolean(String key, boolean value) {
		final SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	/**
	 * Returns the SIM identity, preferring the live TelephonyManager values and caching them under
	 * simop, simopname and simcountryiso. Cached values default to "empty_pref" when nothing is
	 * stored. If the manager is null, or its operator code is null or empty, the cached triple is
	 * returned unchanged.
	 */
	public static SimInfo updateSimInfo(TelephonyManager telephonyManager) {
		SimInfo cachedSimInfo = new SimInfo();
		SharedPreferences sp = getPrefs();
		cachedSimInfo.simOperator = sp.getString("simop", "empty_pref"); //$NON-NLS-1$ //$NON-NLS-2$
		cachedSimInfo.simOperatorName = sp.getString("simopname", "empty_pref"); //$NON-NLS-1$ //$NON-NLS-2$
		cachedSimInfo.simCountryIso = sp.getString("simcountryiso", "empty_pref"); //$NON-NLS-1$ //$NON-NLS-2$

		if (telephonyManager != null) {
			SimInfo simInfo = new SimInfo();
			simInfo.simOperator = telephonyManager.getSimOperator();
			simInfo.simOperatorName = telephonyManager.getSimOperatorName();
			simInfo.simCountryIso = telephonyManager.getSimCountryIso();

			// only a non-empty operator that differs from the stored one is saved
			boolean hasOperator = simInfo.simOperator != null && simInfo.simOperator.length() > 0;
			// The comparison short-circuits: once a field differs, the later fields are not
			// compared. Example: cached ("12345","A","xx") and live ("12345","B","xx") make isSame
			// false, so all three live fields are stored and returned.
			boolean isSame = hasOperator && (simInfo.simOperator.compareTo(cachedSimInfo.simOperator) == 0);
			isSame = isSame && (simInfo.simOperatorName.compareTo(cachedSimInfo.simOperatorName) == 0);
			isSame = isSame && (simInfo.simCountryIso.compareTo(cachedSimInfo.simCountryIso) == 0);

			// All three keys go into one editor and one commit, so the stored triple is updated
			// together.
			if (hasOperator && !isSame) {
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("simop", simInfo.simOperator); //$NON-NLS-1$
				ed.putString("simopname", simInfo.simOperatorName); //$NON-NLS-1$
				ed.putString("simcountryiso", simInfo.simCountryIso); //$NON-NLS-1$
				ed.commit();
				// Returns the new object built from the live values, not the cached one.
				return simInfo;
			}
		}
		// Reached when there is no manager, no operator code, or no change. The fields may still
		// read "empty_pref" if nothing was ever stored.
		return cachedSimInfo;
	}

	/**
	 * Writes both counter groups through one editor and a single commit. A null argument leaves
	 * its keys as they were. When both are null, no editor is opened and nothing is written.
	 */
	public static void saveCounters(TxCounters txCounters, MonitoringCounters mc) {
		if (txCounters != null || mc != null) {
			final SharedPreferences.Editor edit = getPrefs().edit();
			if (txCounters != null) {
				edit.putInt("tx.number", txCounters.number); //$NON-NLS-1$
				edit.putInt("tx.success", txCounters.success); //$NON-NLS-1$
				edit.putInt("tx.failed", txCounters.failed); //$NON-NLS-1$
				edit.putInt("tx.dropped", txCounters.dropped); //$NON-NLS-1$
			}

			if (mc != null) {
				// The short keys take the MonitoringCounters fields one for one: two longs first,
				// then four ints.
				edit.putLong("prf.lt", mc.pttStart); //$NON-NLS-1$
				edit.putLong("prf.ldrt", mc.autoStart); //$NON-NLS-1$
				edit.putInt("prf.ut", mc.autoCount); //$NON-NLS-1$
				edit.putInt("prf.rsa", mc.retries); //$NON-NLS-1$
				edit.putInt("prf.rsd", mc.drops); //$NON-NLS-1$
				edit.putInt("prf.mp", mc.mpCount); //$NON-NLS-1$
			}

			// One commit covers both groups, so the tx and prf keys are stored together.
			edit.commit();
		}
	}

	/**
	 * Returns 0 until a reboot number has been stored.
	 */
	public static int getRebootNumber() {
		return getPrefs().getInt("reboot.number", 0); //$NON-NLS-1$
	}

	public static void setRebootNumber(final int number) {
		final SharedPreferences.Editor edit = getPrefs().edit();
		edit.putInt("reboot.number", number); //$NON-NLS-1$
		edit.commit();
	}

	/**
	 * The three test switches default to true, so each reads as enabled until false is stored.
	 */
	public static boolean isSpeedtestEnabled() {
		return readBoolean("PREF_SET_ENABLE_SPEEDTEST", true); //$NON-NLS-1$
	}

	public static boolean isWebsiteTestEnabled() {
		return getPrefs().getBoolean("PREF_SET_ENABLE_WEBSITETEST", true); //$NON-NLS-1$
	}

	public static boolean isVideoTestEnabled() {
		return getPrefs().getBoolean("PREF_SET_ENABLE_VIDEOTEST", true); //$NON-NLS-1$
	}

	/**
	 * Defaults to false; its install timestamp defaults to 0.
	 */
	public static boolean isSpeedNotification() {
		return readBoolean("KEY_SPEED_NOTIFICATION", false); //$NON-NLS-1$
	}

	public static long getSpeedNotificationInstalledTs() {
		return readLong("KEY_SPEED_NOTIFICATION_INSTALLED_TS", 0L); //$NON-NLS-1$
	}

	/**
	 * Write-only flags; this class never reads these keys.
	 */
	public static void setTmUpdate(boolean value) {
		writeBoolean("KEY_TM_UPDATE", value); //$NON-NLS-1$
	}

	public static void setTmNew(boolean value) {
		writeBoolean("KEY_TM_NEW", value); //$NON-NLS-1$
	}

	/**
	 * Stored as a long; 0 when unset.
	 */
	public static long getCurrentNotificationId() {
		return readLong("KEY_CURRENT_NOTIFICATION_ID", 0L); //$NON-NLS-1$
	}

	public static void setCurrentNotificationId(long value) {
		writeLong("KEY_CURRENT_NOTIFICATION_ID", value); //$NON-NLS-1$
	}

	/**
	 * This class only reads these usage counters and resets them to 0. Each reset is its own
	 * commit.
	 */
	public static int getSpeedtestActivityUsage() {
		return readInt("KEY_SPEEDTEST_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static void resetSpeedtestActivityUsage() {
		writeInt("KEY_SPEEDTEST_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static int getUsageActivityUsage() {
		return readInt("KEY_USAGE_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static void resetUsageActivityUsage() {
		writeInt("KEY_USAGE_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static int getQualityActivityUsage() {
		return readInt("KEY_QUALITY_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static void resetQualityActivityUsage() {
		writeInt("KEY_QUALITY_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static int getDeviceActivityUsage() {
		return readInt("KEY_DEVICE_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static void resetDeviceActivityUsage() {
		writeInt("KEY_DEVICE_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static int getTaskActivityUsage() {
		return readInt("KEY_TASK_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	public static void resetTaskActivityUsage() {
		writeInt("KEY_TASK_ACTIVITY_USAGE", 0); //$NON-NLS-1$
	}

	/**
	 * Each widget flag defaults to false, and each matching install timestamp defaults to 0.
	 */
	public static boolean isWidget4x1Enabled() {
		return readBoolean("KEY_WIDGET_ENABLED_4x1", false); //$NON-NLS-1$
	}

	public static boolean isWidgetDataEnabled() {
		return readBoolean("KEY_WIDGET_ENABLED_DATA_1x1", false); //$NON-NLS-1$
	}

	public static boolean isWidgetVoiceEnabled() {
		return readBoolean("KEY_WIDGET_ENABLED_VOICE_1x1", false); //$NON-NLS-1$
	}

	public static boolean isWidgetSmsEnabled() {
		return readBoolean("KEY_WIDGET_ENABLED_SMS_1x1", false); //$NON-NLS-1$
	}

	public static long getWidget4x1InstallTs() {
		return readLong("KEY_WIDGET_4x1_INSTALL_TS", 0L); //$NON-NLS-1$
	}

	public static long getWidgetDataInstallTs() {
		return readLong("KEY_WIDGET_DATA_1x1_INSTALL_TS", 0L); //$NON-NLS-1$
	}

	public static long getWidgetVoiceInstallTs() {
		return readLong("KEY_WIDGET_VOICE_1x1_INSTALL_TS", 0L); //$NON-NLS-1$
	}

	public static long getWidgetSmsInstallTs() {
		return readLong("KEY_WIDGET_SMS_1x1_INSTALL_TS", 0L); //$NON-NLS-1$
	}

	/**
	 * Defaults to 85 when unset, and this class never writes it. The three enabled flags below
	 * default to true.
	 */
	public static int getPriorWarningLimit() {
		return readInt("KEY_PRIOR_WARNING_LIMIT", 85); //$NON-NLS-1$
	}

	public static void setPriorWarningLimitDataEnabled(boolean value) {
		writeBoolean("KEY_PRIOR_WARNING_LIMIT_DATA_ENABLED", value); //$NON-NLS-1$
	}

	public static boolean isPriorWarningLimitDataEnabled() {
		return readBoolean("KEY_PRIOR_WARNING_LIMIT_DATA_ENABLED", true); //$NON-NLS-1$
	}

	public static void setPriorWarningLimitVoiceEnabled(boolean value) {
		writeBoolean("KEY_PRIOR_WARNING_LIMIT_VOICE_ENABLED", value); //$NON-NLS-1$
	}

	public static boolean isPriorWarningLimitVoiceEnabled() {
		return readBoolean("KEY_PRIOR_WARNING_LIMIT_VOICE_ENABLED", true); //$NON-NLS-1$
	}

	public static void setPriorWarningLimitSmsEnabled(boolean value) {
		writeBoolean("KEY_PRIOR_WARNING_LIMIT_SMS_ENABLED", value); //$NON-NLS-1$
	}

	public static boolean isPriorWarningLimitSmsEnabled() {
		return readBoolean("KEY_PRIOR_WARNING_LIMIT_SMS_ENABLED", true); //$NON-NLS-1$
	}

	/**
	 * The aggregation settings default to 0. Each one reads its key as an int, so a string stored
	 * under the key would throw ClassCastException.
	 */
	public static int getTrafficAggregation() {
		String key = "PREFKEY_TRAFFIC_AGGREGATION_NEW"; //$NON-NLS-1$
		return readInt(key, 0);
	}

	public static int getVoiceAggregation() {
		String key = "PREFKEY_VOICE_AGGREGATION_NEW"; //$NON-NLS-1$
		return readInt(key, 0);
	}

	public static int getSmsAggregation() {
		String key = "PREFKEY_SMS_AGGREGATION_NEW"; //$NON-NLS-1$
		return readInt(key, 0);
	}

}
