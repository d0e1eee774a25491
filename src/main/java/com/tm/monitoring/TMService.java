/*
 * Background service that owns the NetworkMonitor engine and feeds it device events. onCreate
 * registers StateReceiver for screen, battery, widget-update and speedtest actions, then builds
 * the engine and registers it with CoreMediator. The receiver forwards events to the engine while
 * it is running. onStartCommand handles alarm ticks, optional call and SMS updates and the service
 * listener callback. onDestroy unregisters the receiver and messages the engine handler. Several
 * CoreMediator dataStats fields are updated along the way.
 */
package com.tm.monitoring;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.tm.d.prefs.Preferences;
import com.tm.speedtest.SpeedTestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TMService extends Service {
	private String lastEntry;
	NetworkMonitor engine;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it lives exactly as long as the
	 * service.
	 */
	final StateReceiver receiver = new StateReceiver();
	public static int speedtestCount = 0;
    /**
     * Static, so it outlives service instances. It is created on the first speedtest broadcast and
     * holds one semicolon-separated line per broadcast.
     */
    public static List<String> speedtestLog;
	
    final class StateReceiver extends BroadcastReceiver {
	    
		@Override
	    public final void onReceive(final Context context, final Intent intent) {
	    	try {
	    		final String action = intent.getAction();
	    		// Every action is ignored while there is no engine or the engine is stopped.
	    		if (TMService.this.engine != null && !TMService.this.engine.stopped) {
	    			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	    				TMService.this.engine.postBatteryIntent(intent);
	    			} else if ("com.tm.widget.SrvUpdate".equals(action)) {
		    			TMService.this.engine.handler.sendEmptyMessage(12);
	    			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
		    			TMService.this.engine.stopTracing();
	    			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
		    			TMService.this.engine.startTracing();
	    			} else if (TMConstants.AM_SPEEDTEST_ACTION.equals(action)) {
                        try {
                            if (speedtestLog == null) {
                                speedtestLog = new ArrayList<String>();
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                            Date currentTimestamp = new Date();
                            // Example entry: "05.03.2024 14:02:11;ST automatic;3;true;2", giving
                            // time, count, display state and plug state.
                            lastEntry = sdf.format(currentTimestamp) + ";ST automatic;" + speedtestCount + ";" + Preferences.isDisplayOn() + ";" + BatteryInfo.getPlugged();
                            speedtestLog.add(lastEntry);
                        } catch (Exception e) {
                        }
                        // Runs even when logging threw, so the count tracks every speedtest
                        // broadcast.
                        speedtestCount++;
                        TMService.this.getApplicationContext();
                        NetworkMonitor.checkSpeedtestTrigger();
	    			}
	    		}
	    	} catch (Exception e) {
	    		CoreMediator.logError(e);
			}
	    }
	}
	
	@Override
	public void onCreate() {
		final IntentFilter filter = new IntentFilter("com.tm.widget.SrvUpdate");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(TMConstants.AM_SPEEDTEST_ACTION);
		// From API 33 a context-registered receiver must declare whether it is exported.
		// NOT_EXPORTED limits delivery to system broadcasts and this app's own.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		initEngine();
	}

	private void initEngine() {
		engine = new NetworkMonitor();
		CoreMediator.instance.registerStateListener(engine);
	    CoreMediator.instance.dataStats.qosTime = System.currentTimeMillis();
        CoreMediator.instance.dataStats.signalCount += 1;
        // The engineering settings flags are read once, when each engine is built.
        final boolean engApp = CoreMediator.getSettings().getBoolean("core.flag.engapp", false);
        if (engApp) {
        	SpeedTestManager.ensureFlag();
        }
		final boolean engMode = CoreMediator.getSettings().getBoolean("core.flag.engmode", false);
		if (engMode) {
			speedtestCount = 0;
			NetworkMonitor.scheduleAlarm();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Builds an engine if none exists yet. A stopped engine ends the call early, which skips
		// the counters, the premium updates and the listener callback.
		if (engine == null) {
			initEngine();
		} else if (engine.stopped) {
			return START_STICKY;
		}
	    try {
	        // A null intent, which START_STICKY restarts can deliver, throws inside this try and
	        // is ignored.
	        String idIntent = intent.getStringExtra("com.tm.widget.idIntent");
	        if (idIntent != null && idIntent.equals("RO.AMTick")) {
	        	if (engine != null) {
					engine.onAlarmTick();
				}
	            CoreMediator.instance.dataStats.lastAudioTime = System.currentTimeMillis();
	            CoreMediator.instance.dataStats.audioCount += 1;
	        }
        } catch (Exception e) {
        	;
        }
        CoreMediator.instance.dataStats.signalType += 1;
        final boolean isPremium = CoreMediator.getSettings().getBoolean("core.flag.tmplus", false);
        if (isPremium) {
            CoreMediator.instance.sendCallUpdate();
            CoreMediator.instance.sendSmsUpdate();
        }
        if (CoreMediator.instance.serviceListener != null) {
        	CoreMediator.instance.serviceListener.onServiceStart();
    	}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
	    unregisterReceiver(receiver);
	    // Relies on the engine that onCreate created; message 18 goes to its handler after the
	    // receiver is removed.
	    engine.handler.sendEmptyMessage(18);
	    CoreMediator.instance.dataStats.uploadBytes = System.currentTimeMillis();
        CoreMediator.instance.dataStats.wifiType += 1;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
}
