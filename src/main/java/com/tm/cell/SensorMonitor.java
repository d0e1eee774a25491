/*
 * Records a 10-second burst of proximity, light, signal-strength and connection samples on request
 * and delivers a compact summary to a registered Handler. requestReport posts message 1 to the
 * internal handler, which clears the samples, registers sensor and signal listeners and schedules
 * message 2 ten seconds later with the same key. Sensor and signal callbacks each append a Sample
 * under lock; message 2 unregisters everything, copies the samples, condenses them into
 * time-weighted sums and sends an io{...} string to the handler registered under that key. The
 * latest readings live in fields shared by the callbacks and copied into every new sample.
 */
package com.tm.cell;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.util.DateFormatter;
import com.tm.util.NetworkUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class SensorMonitor extends PhoneStateListener implements SensorEventListener, Handler.Callback {

	/**
	 * Marker stored in place of proximity and light readings when the device lacks that sensor.
	 */
	private static final int			noValue					= -9999;
	private static final String			separator				= ",";

	private Context						context;
	private ConnectivityManager			connectivityManager;
	private TelephonyManager			telephonyManager;
	private int							connectionType			= -1;
	private Handler						handler;
	/**
	 * Latest signal strength from NetworkUtils, copied into every sample; 99 until the first
	 * signal callback.
	 */
	private int							signalLevel				= 99;

	private int							lightEvents, proximityEvents;
	private long						lastProximityTime, lastLightTime;
	private List<Sample>				samples					= new ArrayList<Sample>(10);
	/**
	 * Guards samples, which sensor and telephony callbacks append to while a report copies it.
	 */
	private Object						lock					= new Object();

	private long totalDuration;
	int									proximityValue	= 0, proximityMax = 0;
	int									lightValue		= 0, lightMax = 0;

	/**
	 * Set while a signal callback runs so that a nested call returns immediately.
	 */
	boolean								inSignalCallback		= false;
	ConcurrentHashMap<String, Handler>	listeners;
	ConcurrentHashMap<String, Integer>	listenerIds;

	Sensor								proccimitySensor;
	Sensor								lightSensor;

	/**
	 * Sensor timestamps are in nanoseconds, so 2E+8 lets each sensor update its value at most
	 * every 200 ms.
	 */
	private long						minSensorInterval		= (long) 2E+8;

	public SensorMonitor(Context context) {
		this.context = context;
		// Handler(this) binds to the constructing thread's Looper and routes messages to
		// handleMessage, so the monitor must be created on a thread with a Looper.
		this.handler = new Handler(this);

		listeners = new ConcurrentHashMap<String, Handler>();
		listenerIds = new ConcurrentHashMap<String, Integer>();

		Context ctx = CoreMediator.getContext();
		if (ctx != null) {
			connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}//if
		telephonyManager = CoreMediator.getTelephonyManager();
	}// SensorMonitor

	public final void registerHandler(String key, Handler handler) {
		if (key != null && handler != null) {
			listeners.put(key, handler);
			// Every registered handler receives its report with message code 2.
			listenerIds.put(key, 2);
		}// if
	}// registerHandler

	public final void requestReport(String key) {
		// Message 1 starts a measurement; the key travels with it so the later stop message knows
		// which handler to report to.
		Message message = handler.obtainMessage(1);
		message.obj = key;
		handler.sendMessage(message);
	}// requestReport

	@Override
	public final void onSensorChanged(SensorEvent event) {
		SensorType eventType = SensorType.UNKNOWN;

		// Readings arriving within minSensorInterval of the previous one for that sensor are
		// ignored, but a sample is still recorded below with the unchanged values.
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && event.timestamp - lastProximityTime > minSensorInterval) {
			proximityValue = (int) event.values[0];
			lastProximityTime = event.timestamp;
			eventType = SensorType.PROX;
			proximityEvents++;
		} else if (event.sensor.getType() == Sensor.TYPE_LIGHT && event.timestamp - lastLightTime > minSensorInterval) {
			lightValue = (int) event.values[0];
			lastLightTime = event.timestamp;
			eventType = SensorType.LIGHT;
			lightEvents++;
		}// if

		recordSample();
	}// onSensorChanged

	@Override
	public final void onAccuracyChanged(Sensor proximitySensor, int accuracy) {
	}// onAccuracyChanged

	@Override
	public final boolean handleMessage(Message msg) {
		try {
			final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			switch (msg.what) {
				case 1: // start measurement

					StringBuilder b;
					// A new measurement discards earlier samples, so a second request inside the
					// 10 seconds also clears the first one's samples and schedules its own stop.
					totalDuration = 0L;
					synchronized (lock) {
						if (samples == null) {
							samples = new ArrayList<Sample>(10);
						}//if
						samples.clear();
					}//sync

					proccimitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
					if (proccimitySensor == null) {
						proximityValue = noValue;
						proximityMax = noValue;
					} else {
						sensorManager.registerListener(this, proccimitySensor, SensorManager.SENSOR_DELAY_NORMAL);
						lastProximityTime = 0L;
						// Proximity starts at the sensor's maximum range until the first reading
						// arrives; maxPro later reports that range in the summary.
						proximityValue = (int) proccimitySensor.getMaximumRange();
						proximityMax = (int) proccimitySensor.getMaximumRange();
					}//else

					lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
					if (lightSensor == null) {
						lightValue = noValue;
						lightMax = noValue;
					} else {
						sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
						lastLightTime = 0L;
						lightMax = (int) lightSensor.getMaximumRange();
					}//else

					telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

					Message message = handler.obtainMessage(2);
					message.obj = msg.obj;
					// 10000 ms fixes the measurement length; the stop message carries the same key
					// as the request.
					handler.sendMessageDelayed(message, 10000);

					break;

				case 2: // stop measurement
					sensorManager.unregisterListener(this);

					telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

					final List<Sample> asamples = copySamples();
					String str = summarize(asamples);

					b = new StringBuilder();
					((DecimalFormat) NumberFormat.getInstance(Locale.US)).applyPattern("##.###");
					b.append("io{");
					b.append("v{1}");
					// summarize returns an empty string, never null, so det{} is present even when
					// no samples were taken.
					if (str != null) {
						b.append("det{" + str + "}");
					}//if
					b.append("}");

					String key = (String) msg.obj;
					final Handler h = listeners.get(key);
					if (h != null) {
						// The message code comes from listenerIds, which registerHandler fills
						// together with listeners; a key with no registered handler drops the
						// report.
						message = h.obtainMessage(listenerIds.get(key));
						message.obj = b;
						h.sendMessage(message);
					}// if

					break;

			}// switch
		} catch (Exception e) {
			CoreMediator.logError(e);
		}//catch
		// Returning false passes the message on to Handler.handleMessage, which the plain Handler
		// used here does not override.
		return false;
	}// handleMessage

	@Override
	public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
		// A null strength resets the guard so later callbacks are not blocked.
		if (signalStrength == null) {
			inSignalCallback = false;
			return;
		}// if

		try {
			if (inSignalCallback) {
				return;
			} else {
				inSignalCallback = true;
			}// else

			signalLevel = NetworkUtils.getSignalStrengthDbm(signalStrength, telephonyManager.getNetworkType());
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// -1 marks no active network; otherwise this is the ConnectivityManager type, e.g.
			// TYPE_WIFI, which summarize counts.
			connectionType = networkInfo == null ? -1 : networkInfo.getType();

			recordSample();
		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			inSignalCallback = false;
		}// finally
	}// onSignalStrengthsChanged

	private void recordSample() {
		final long now = System.currentTimeMillis();
		// Each sample snapshots the latest values of all sources, not only the one that triggered
		// it; the last field holds BatteryInfo.getPlugged().
		final Sample s = new Sample(now, proximityValue, lightValue, signalLevel, connectionType, BatteryInfo.getPlugged());
		synchronized (lock) {
			samples.add(s);
		}//sync
	}// recordSample

	/**
	 * Each sample's values are weighted by the milliseconds until the next sample, so the last
	 * sample only closes the final interval. Example: samples at 0 ms with proximity 5, at 300 ms
	 * with 0 and at 1000 ms give sumPro 5*300 + 0*700 = 1500 and totalTime 1000. dispOn counts
	 * intervals that began on Wi-Fi, and sumBatLev adds the unweighted battery field once per
	 * interval. With a single sample every sum is 0.
	 */
	private String summarize(List<Sample> asamples) {
		String str = "";
		if (asamples == null) {
			return "";
		}// if
		if (asamples.size() <= 0) {
			return "";
		}// if

		final Sample sample = asamples.get(0);

		long lastTime = sample.getTime();
		int pro = sample.getProximity();
		int maxPro = (int) proximityMax;
		int lig = sample.getLight();
		int sig = sample.getSignalLevel();
		int con = sample.getConnectionType();
		int batLev = sample.getBatteryLevel();

		long totalTime = 0;
		int sumPro = 0;
		int sumLig = 0;
		int sumSig = 0;
		int sumBatLev = 0;
		int dispOn = 0;

		for (int i = 1; i < asamples.size(); i++) {
			Sample curSample = asamples.get(i);

			long curTime = curSample.getTime() - lastTime;
			lastTime = curSample.getTime();

			int dispTime = (int) curTime;
			totalTime += curTime;

			if (con == ConnectivityManager.TYPE_WIFI) {
				dispOn++;
			}// if

			sumPro += pro * dispTime;
			sumLig += lig * dispTime;
			sumSig += sig * dispTime;
			sumBatLev += batLev;

			pro = curSample.getProximity();
			lig = curSample.getLight();
			sig = curSample.getSignalLevel();
			con = curSample.getConnectionType();

			batLev = curSample.getBatteryLevel();
		}// for

		// The output order is fixed: dispOn, sumPro, sumLig, sumSig, sumBatLev, totalTime, maxPro,
		// joined by commas.
		int[] values = new int[] { dispOn, sumPro, sumLig, sumSig, sumBatLev, (int) totalTime, maxPro };

		str = String.format("%d", values[0]) + separator + String.format("%d", values[1]) + separator + String.format("%d", values[2]) + separator
				+ String.format("%d", values[3]) + separator + String.format("%d", values[4]) + separator + String.format("%d", values[5]) + separator
				+ String.format("%d", values[6]);

		totalDuration = values[5];

		return str;
	}// summarize

	/**
	 * Copies each Sample under lock so the summary works on a stable list while callbacks may
	 * still append.
	 */
	private ArrayList<Sample> copySamples() {
		if (samples == null) {
			return null;
		}//if

		synchronized (lock) {
			ArrayList<Sample> copy = new ArrayList<Sample>(samples.size());
			for (Sample sample : samples) {
				copy.add(new Sample(sample));
			}//for
			return copy;
		}//sync
	}// copySamples

	/**
	 * Numeric code for each kind of sensor or event.
	 */
	private enum SensorType {
		UNKNOWN(-1), PROX(0), LIGHT(1), GYRO(2), ACC(3), ROT(4), MAGN(5), SIG(6), WIFI(7), BtnLoc(8), BtnMob(9),

		;

		private final int	code;

		private SensorType(int code) {
			this.code = code;
		}// SensorType

	}// SensorType

	/**
	 * One timestamped reading of all sources; the copy constructor lets copySamples hand summarize
	 * independent objects.
	 */
	private final class Sample {
		private long	time;
		private int		proximity;
		private int		light;
		private int		signalLevel;
		private int		connectionType;
		private int		batteryLevel;

		public Sample(long time, int proximity, int light, int signalLevel, int connectionType, int batteryLevel) {
			this.time = time;
			this.proximity = proximity;
			this.light = light;
			this.signalLevel = signalLevel;
			this.connectionType = connectionType;
			this.batteryLevel = batteryLevel;
		}//Sample

		public Sample(Sample copy) {
			this.time = copy.time;
			this.proximity = copy.proximity;
			this.light = copy.light;
			this.signalLevel = copy.signalLevel;
			this.connectionType = copy.connectionType;
			this.batteryLevel = copy.batteryLevel;
		}//Sample

		public final long getTime() {
			return time;
		}//getTime

		public final int getProximity() {
			return proximity;
		}//getProximity

		public final int getLight() {
			return light;
		}//getLight

		public final int getSignalLevel() {
			return signalLevel;
		}//getSignalLevel

		public final int getConnectionType() {
			return connectionType;
		}//getConnectionType

		public final int getBatteryLevel() {
			return batteryLevel;
		}//getBatteryLevel

		@Override
		public final String toString() {
			return DateFormatter.formatTime(time) + " | " + proximity + " | " + light + " | " + signalLevel + " | " + connectionType + " | " + batteryLevel;
		}//toString

	}//Sample

}// SensorMonitor
