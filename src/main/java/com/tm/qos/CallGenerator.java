/*
 * Places and answers test calls on a schedule and writes each event to a call log file. The
 * constructor reads the call duration, trigger interval and both numbers from preferences. It
 * registers CallReceiver, schedules the start alarm according to the interval's sign, and
 * subscribes CallStateListener to call and service state. CallReceiver answers calls from the
 * configured number and dials on each start alarm through a reflected ITelephony object. Both
 * paths set a stop alarm callDuration later, and the stop branch hangs up.
 */
package com.tm.qos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.util.NetworkUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class CallGenerator {
	/**
	 * Matches system phone-state broadcasts as well as this class's own start and stop actions.
	 */
	IntentFilter intentFilter;
	private PendingIntent startIntent;
	private PendingIntent stopIntent;
	final CallReceiver callReceiver;
	final CallStateListener stateListener;
	private Context context = null;
	private String logFileName;
	private final String logHeader = "Date; Event;";
	/**
	 * Cached result of loadTelephonyObject; it stays null, and is reloaded on the next use, while
	 * loading fails.
	 */
	private Object telephonyObject;
	private static final String EXTRA_TOKEN = "com.tm.qos.Callgenerator.token";
	/**
	 * Static, so it spans instances: the last generator whose receiver was registered. A later
	 * instance built with a negative interval unregisters this one.
	 */
	private static CallGenerator registeredGenerator = null;
	/**
	 * Random per instance; start and stop broadcasts without this token are ignored by
	 * isOwnIntent.
	 */
	private final String actionToken = UUID.randomUUID().toString();

	public long callDuration = 0;
	public long triggerInterval = 0;

	private String incomingNumber = "";
	private String outgoingNumber = "";

	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");
	/**
	 * A single Date that each event reuses by resetting its time before formatting.
	 */
	private final Date date = new Date();

	public CallGenerator(Context context) {
		callReceiver = new CallReceiver();
		stateListener = new CallStateListener();
		telephonyObject = null;
		this.context = context;
		intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		intentFilter.addAction("com.tm.qos.Callgenerator.start");
		intentFilter.addAction("com.tm.qos.Callgenerator.stop");

		// Both PendingIntents use request code 1 but have different actions, so they stay
		// distinct. FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
		// so alarms already scheduled carry the newest instance's token.
		startIntent = PendingIntent.getBroadcast(this.context, 1, newActionIntent(
				"com.tm.qos.Callgenerator.start"), PendingIntent.FLAG_UPDATE_CURRENT);
		stopIntent = PendingIntent.getBroadcast(this.context, 1, newActionIntent(
				"com.tm.qos.Callgenerator.stop"), PendingIntent.FLAG_UPDATE_CURRENT);

		// The preference stores seconds as a string, so the default "1" becomes 1000 ms. A
		// non-numeric value makes Integer.valueOf throw NumberFormatException out of the
		// constructor.
		callDuration = Integer.valueOf(Preferences.getPrefs().getString(
				"KEY_CALL_DURATION", "1")) * 1000;
		incomingNumber = Preferences.getPrefs().getString(
				"KEY_CALL_NUM_INCOMING", "");
		outgoingNumber = Preferences.getPrefs().getString(
				"KEY_CALL_NUM_OUTGOING", "");
		triggerInterval = Integer.valueOf(Preferences.getPrefs()
				.getString("KEY_CALL_TRIGGER", "1")) * 1000;
		final long triggerTime = triggerInterval;

		final AlarmManager am = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);
		// A negative interval turns the generator off. It unregisters the previously registered
		// generator, not this one, ignores the IllegalArgumentException thrown for a receiver that
		// is not registered, and cancels the start alarm.
		if (triggerTime < 0) {
			try {
				if (registeredGenerator != null) {
					final CallGenerator previous = registeredGenerator;
					registeredGenerator = null;
					previous.context.unregisterReceiver(previous.callReceiver);
				}
			} catch (IllegalArgumentException e) {
			}
			am.cancel(startIntent);

		} else if (triggerTime == 0) {
			try {
				this.context.registerReceiver(callReceiver, intentFilter);
				registeredGenerator = this;
			} catch (IllegalArgumentException e) {

			}
			am.cancel(startIntent);

		} else if (triggerTime > 0) {
			try {
				this.context.registerReceiver(callReceiver, intentFilter);
				registeredGenerator = this;
			} catch (IllegalArgumentException e) {
			}
			am.cancel(startIntent);
			// The first start fires 10 s after construction, then every triggerTime ms; a
			// KEY_CALL_TRIGGER of "60" gives a 60000 ms period.
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 10 * 1000, triggerTime,
					startIntent);
		}
		final TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Keeps the state fields that the start branch checks before dialing up to date.
		tm.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE
				| PhoneStateListener.LISTEN_SERVICE_STATE);

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		// One log file per instance, named from the construction time to the minute plus
		// "__CallLog".
		logFileName = sdf.format(new Date()) + "__CallLog";
	}

	/**
	 * Limits the broadcast to this app's package and tags it with this instance's token.
	 */
	private Intent newActionIntent(String action) {
		final Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_TOKEN, actionToken);
		return intent;
	}

	/**
	 * Also false when the token extra is missing.
	 */
	private boolean isOwnIntent(Intent intent) {
		return actionToken.equals(intent.getStringExtra(EXTRA_TOKEN));
	}

	final class CallReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				String output = null;
				date.setTime(System.currentTimeMillis());
				if (intent.getAction().equals(
						TelephonyManager.ACTION_PHONE_STATE_CHANGED)
						&& intent
								.getStringExtra(TelephonyManager.EXTRA_STATE)
								.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					final String inc_number = intent
							.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					// Only a call from the configured incoming number is answered; other ringing
					// broadcasts leave output null.
					if (inc_number.equals(incomingNumber)) {

						// a headset hook key event answers the ringing call
						final Intent buttonUp = new Intent(
								Intent.ACTION_MEDIA_BUTTON);
						buttonUp.putExtra(
								Intent.EXTRA_KEY_EVENT,
								new KeyEvent(KeyEvent.ACTION_UP,
										KeyEvent.KEYCODE_HEADSETHOOK));
						CallGenerator.this.context.sendOrderedBroadcast(
								buttonUp, null);
						output = dateFormat.format(date)
								+ "; Accepted incoming call: " + inc_number;

						final AlarmManager am = (AlarmManager) CallGenerator.this.context
								.getSystemService(Context.ALARM_SERVICE);
						// The stop alarm fires callDuration ms later and hangs up the answered
						// call through the stop branch.
						am.set(AlarmManager.RTC_WAKEUP,
								System.currentTimeMillis() + callDuration,
								stopIntent);

					}
				}
				if (intent.getAction().equals("com.tm.qos.Callgenerator.start")
						&& isOwnIntent(intent)) {
					// Dials only when the last reported service state is in service and the call
					// state is idle. Otherwise it logs why the call was skipped.
					if (stateListener.serviceState.getState() == ServiceState.STATE_IN_SERVICE
							&& stateListener.callState == TelephonyManager.CALL_STATE_IDLE) {

						final Object tmObject = getTelephonyObject();

						final Class<?> classTelephony = getTelephonyClass(tmObject);

						// ITelephony.call takes the calling package as well from API 18 on
						final int sdkVersion = NetworkUtils.getSdkVersion();
						// The getDeclaredMethod lookup needs these exact parameter types, and the
						// invoke arguments below follow the same order: package name, then number.
						Class[] paramsClassEmpty = new Class[1];
						paramsClassEmpty[0] = String.class;
						if (sdkVersion >= 18) {
							paramsClassEmpty = new Class[2];
							paramsClassEmpty[0] = String.class;
							paramsClassEmpty[1] = String.class;
						}

						boolean callStarted = false;
						if (classTelephony != null) {
							try {
								final Method method = classTelephony
										.getDeclaredMethod("call",
												paramsClassEmpty);
								if (sdkVersion >= 18) {
									method.invoke(tmObject,
											CoreMediator.getPackageName(),
											outgoingNumber);
								} else {
									method.invoke(tmObject, outgoingNumber);
								}
								// Set only when invoke returns normally; reflection failures are
								// logged and leave it false.
								callStarted = true;
							} catch (NoSuchMethodException e) {
								CoreMediator.logError(e);
							} catch (InvocationTargetException e) {
								CoreMediator.logError(e);
							} catch (IllegalAccessException e) {
								CoreMediator.logError(e);
							}
						}

						final AlarmManager am = (AlarmManager) CallGenerator.this.context
								.getSystemService(Context.ALARM_SERVICE);
						// The stop alarm is set even when dialing failed, so endCall still runs at
						// the planned time.
						am.set(AlarmManager.RTC_WAKEUP,
								System.currentTimeMillis() + callDuration,
								stopIntent);
						output = callStarted ? dateFormat.format(date)
								+ ";Started outgoing call: " + outgoingNumber
								+ " for " + (callDuration / 1000) + " sec"
								: dateFormat.format(date)
										+ ";Could not start outgoing call: "
										+ outgoingNumber;
					} else {
						final String status = "Could not start outgoing call: "
								+ outgoingNumber;

						// Spells out the service and call state for the log line when the call is
						// skipped, with "unknown" and "invalid value" for unmatched codes.
						String serviceState = status
								+ "   ServiceState: "
								+ (stateListener.serviceState.getState() == ServiceState.STATE_IN_SERVICE ? "in service"
										: (stateListener.serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE ? "out of service"
												: (stateListener.serviceState
														.getState() == ServiceState.STATE_EMERGENCY_ONLY ? "emergency only"
														: (stateListener.serviceState
																.getState() == ServiceState.STATE_POWER_OFF ? "power off"
																: "unknown"))));
						serviceState += "   CallState: "
								+ (stateListener.callState == TelephonyManager.CALL_STATE_IDLE ? "idle"
										: (stateListener.callState == TelephonyManager.CALL_STATE_RINGING ? "ringing"
												: (stateListener.callState == TelephonyManager.CALL_STATE_OFFHOOK ? "off-hook"
														: "invalid value")));
						output = dateFormat.format(date) + ";" + serviceState;

					}
				}
				// Ends the current call through reflected endCall. "Ended call" is logged even if
				// that reflection failed.
				if (intent.getAction().equals("com.tm.qos.Callgenerator.stop")
						&& isOwnIntent(intent)) {

					final Object tmObject = getTelephonyObject();

					final Class<?> classTelephony = getTelephonyClass(tmObject);
					if (classTelephony != null) {
						try {
							final Method method = classTelephony
									.getDeclaredMethod("endCall");
							method.invoke(tmObject);
						} catch (NoSuchMethodException e) {
							CoreMediator.logError(e);
						} catch (InvocationTargetException e) {
							CoreMediator.logError(e);
						} catch (IllegalAccessException e) {
							CoreMediator.logError(e);
						}
					}
					output = dateFormat.format(date) + ";Ended call";
				}
				// Only broadcasts that produced text reach the log; other phone-state changes
				// write nothing.
				if (output != null)
					NetworkUtils.writeLogFile(logFileName,
							output, logHeader, "call_logs");
			} catch (final Exception e) {
				CoreMediator.logError(e);
			}
		}
	}

	/**
	 * Stores the latest reported states for CallReceiver's checks. Until the first callback,
	 * callState keeps its default of 0, the value of CALL_STATE_IDLE.
	 */
	final class CallStateListener extends PhoneStateListener {
		ServiceState serviceState;
		int callState;

		@Override
		public final void onServiceStateChanged(ServiceState s) {
			try {
				serviceState = s;
			} catch (final Exception e) {
				CoreMediator.logError(e);
			}
		}

		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			try {
				callState = state;
			} catch (final Exception e) {
				CoreMediator.logError(e);
			}
		}

	}

	/**
	 * Loads the telephony object on first use and keeps it once loading succeeds.
	 */
	private Object getTelephonyObject() {
		if (telephonyObject == null) {
			telephonyObject = loadTelephonyObject();
		}
		return telephonyObject;
	}

	/**
	 * Calls TelephonyManager's non-public getITelephony through reflection after making it
	 * accessible. Any failure is logged and yields null.
	 */
	private static Object loadTelephonyObject() {
		Object object = null;
		try {

			final TelephonyManager telephonyManager = CoreMediator
					.getTelephonyManager();
			final Class<?> c = Class.forName(telephonyManager.getClass()
					.getName());
			final Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			object = m.invoke(telephonyManager);

		} catch (final Exception e) {
			CoreMediator.logError(e);
		}
		return object;
	}

	/**
	 * Looks the class up by the object's runtime class name, so getDeclaredMethod searches that
	 * concrete class. A null argument returns null.
	 */
	private static Class<?> getTelephonyClass(Object telephonyObj) {
		Class<?> classTelephony = null;
		if (telephonyObj != null) {
			try {
				classTelephony = Class.forName(telephonyObj.getClass()
						.getName());
			} catch (final ClassNotFoundException e) {
				CoreMediator.logError(e);
			}
		}
		return classTelephony;
	}

}
