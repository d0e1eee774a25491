/*
 * Sends a message to a store service by HTTP POST, or queues it in the stats database for later,
 * and retries queued messages. All counter and queue work in run happens under one static lock: it
 * loads the tx counters from preferences, then either flushes the queue (null payload) or prefixes
 * a device report and tries an immediate send. A successful send also flushes the backlog, while a
 * failed or deferred one stores the encoded payload if room remains. The counters are saved back,
 * and afterwards the network monitor and the stored version code may be updated, depending on
 * flags and network type.
 */
package com.tm.util;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

import com.tm.d.prefs.Preferences;
import com.tm.d.prefs.TxCounters;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.NetworkMonitor;

final class StoreMessageTask implements Runnable {

	/**
	 * Shared by every instance, so the load-modify-save of the counters and the queue reads and
	 * deletes of concurrent tasks never interleave.
	 */
	final private static Object LOCK = new Object();

	/**
	 * A null value means run only flushes the queue; otherwise it is rebuilt with the report
	 * prefix and cleared when run ends.
	 */
	private String payload;

	private final int messageType;
	
	private final boolean retryable;
	
	private final int flags;

	private final int networkType;

	/**
	 * One queued row, filled by readFirstTxMessage; attempts uses the same packed layout as the
	 * sequence value built in run.
	 */
	static final class PendingMessage {
		int id;
		String payload;
		int type;
		long timestamp;
		int attempts;
		int flags;
		int channel;
	}

	public StoreMessageTask(final String payload, final int messageType, final boolean retryable,
			final int flags, final int networkType) {
		this.payload = payload;
		this.messageType = messageType;
		this.retryable = retryable;
		this.flags = flags;
		this.networkType = networkType;
	}

	@Override
    public final void run()
	{
        final StatsDatabase statsDb = CoreMediator.getStatsStore();
        
		int versionCode = CoreMediator.getStoredVersionCode();

        boolean sent = false;
        
		synchronized (LOCK) {
			try {
				TxCounters counters = new TxCounters();
				
				final SharedPreferences prefs = Preferences.getPrefs();

				counters.number = prefs.getInt("tx.number", 0);
		        counters.success = prefs.getInt("tx.success", 0);
		        counters.failed = prefs.getInt("tx.failed", 0);
		        counters.dropped = prefs.getInt("tx.dropped", 0);
		        
				try {
					if (payload == null) {
						flushPending(counters);
					} else {
							
						final Date now = new Date();
						int attempts = 0;

						// Type 103 gets no sequence number, so attempts stays 0 and its first send
						// carries attempt 1 alone.
						if (this.messageType != 103) {
							// Values outside 1..255 become 255, so the version fits in the top
							// byte.
							if (versionCode <= 0 || versionCode > 0xff) {
								versionCode = 0xff;
							}
		
							// Version code in the top byte, message number in the
							// next two bytes, attempt count in the low byte
							attempts = (versionCode << 24) | ((counters.number & 0xffff) << 8);
		                
							counters.number++;
							// Wraps at 65536 to match the 16-bit field, e.g. version 5 and number
							// 300 give 0x05012C00, and the first send passes 0x05012C01.
							counters.number = (counters.number & 0xffff);
						}
		
						payload = DeviceReport.buildReport(true, now) + payload;
		
						// Type 102 counts as online even without a connection or while roaming.
						final boolean isOnline = NetworkUtils.isConnectedAndNotRoaming() || (this.messageType == 102);
		
						// Retryable messages are never sent here and always go to the queue.
						final boolean sendImmediately = isOnline & !this.retryable;
						
						boolean success = false;

						if (sendImmediately) {
							
							success = sendMessage(payload, this.messageType, now, counters, ++attempts, false, this.flags, this.networkType);
							
							if (success) {
								flushPending(counters);
								sent = true;
							}
						}
		
						if (!success) {
							// Expired rows are purged first so they don't count against the 30-row
							// limit below.
							applyDroppedCount(counters);
		
							// With 30 or more rows queued, the message is not stored and only
							// counted as dropped.
							if (statsDb.countTxMessages() < 30) {
								final PendingMessage message = new PendingMessage();
		
								message.payload = PayloadCrypto.encodeString(payload);
								message.type = this.messageType;
								message.timestamp = now.getTime();
								message.attempts = attempts;
								message.flags = this.flags;
								message.channel = this.networkType;
		
								statsDb.insertTxMessage(message);
		
							} else {
								counters.dropped++;
							}
						}
					}
				} catch (final Exception e) {
					CoreMediator.logError(e);
				}
				
				// Runs even when the inner block threw, so counters changed before the failure are
				// kept.
				Preferences.saveCounters(counters, CoreMediator.getDataStats());
				
			} catch (final Exception e) {
				CoreMediator.logError(e);
			}
		}
		
		this.payload = null;

		// For flags 26200 on network type 4, a confirmed send requests a data update; otherwise
		// the session count goes up.
		if (26200 == this.flags && 4 == this.networkType) {
	        final NetworkMonitor networkState = CoreMediator.getStateListener();

	        if (networkState != null) {
		        if (sent) {
		        	networkState.requestDataUpdate();
		        } else {
		        	networkState.incrementSessionCount();
		        }
	        }
		}

		// Network type 6 refreshes the stored version code from settings, both in preferences and
		// in the mediator.
		if (6 == this.networkType) {
	    	versionCode = CoreMediator.getSettings().getVersionCode();

			Preferences.setLastVersionCode(versionCode);
			CoreMediator.setStoredVersionCode(versionCode);
		}
    }

	/**
	 * Counters may be null, in which case expired rows are still deleted but not counted.
	 */
	private static void applyDroppedCount(final TxCounters counters) {
		final StatsDatabase statsDb = CoreMediator.getStatsStore();

		if (statsDb.countTxMessages() > 0) {
			final int droppedCount = statsDb.deleteExpiredTxMessages();
			
			if (droppedCount > 0 && counters != null) {
				counters.dropped += droppedCount;
			}
		}
	}

	/**
	 * Resends oldest-first, at most 30 loop passes and a budget of 20 sends on Wi-Fi or 5
	 * otherwise, stopping at the first failure; any exception ends the flush silently.
	 */
	private void flushPending(final TxCounters counters) {
		try {
			final StatsDatabase statsDb = CoreMediator.getStatsStore();
	
			applyDroppedCount(counters);
	
			int lastId = -1;
			int count = 0;
			int lines = NetworkUtils.isWifiConnected() ? 20 : 5;

			while (count < 30 && lines > 0
					&& statsDb.countTxMessages() > 0) {
				
				count++;

				final PendingMessage message = new PendingMessage();

				if (statsDb.readFirstTxMessage(message)) {
					// Reading the same id twice in a row means the previous delete did not remove
					// it, so the loop stops rather than resend it.
					if (count > 1 && lastId == message.id) {
						break;
					} else {
						lastId = message.id;

						// Works on the low byte only; the stored value is incremented only while
						// that byte is below 255, so the count never carries into the message
						// number.
						final int attempts = (message.attempts & 0xff) + 1;

						if (attempts < 256) {
							message.attempts++;
						}
						
						lines -= 1;

						final String messageText = PayloadCrypto
								.decodeString(message.payload);

						final boolean success = sendMessage(messageText, message.type, new Date(), counters,
								message.attempts, true, message.flags,
								message.channel);
						
						if (success) {
							// A row that cannot be deleted would be read again next pass, so the
							// flush stops.
							if (!statsDb.deleteTxMessage(message.id)) {
								break;
							}
						} else {
							// A third failed attempt deletes the row; earlier failures save the
							// new attempt count. Either way the flush ends.
							if (attempts >= 3) {
								statsDb.deleteTxMessage(message.id);

								break;
							} else {
								statsDb.updateTxMessageFlags(message.id,
										message.attempts);

								break;
							}
						}
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Tries each URL in turn until one returns HTTP 200 with a JSON status of 10 or 100, then
	 * updates the counters for non-103 types. Any exception yields false.
	 */
	private static boolean sendMessage(String message,
			final int type, final Date now, final TxCounters counters,
			final int attempts, final boolean collectMetrics,
			final int flags, final int networkType) {
		
		boolean success = false;
		
		try {
			final CoreConfig config = CoreMediator.getSettings();
	
			final String messageUrl = config.getString(
					"core.url.service.store", "/Services/StoreMessage/");
	
			String[] urls;
	
			// Flags pick the server: 26200 and 1 post to one host twice, others use both LZ hosts
			// with the order picked from the clock's parity.
			if (26200 == flags) {
				// Send twice to the RT server
				urls = new String[] {config.getRtUrl() + messageUrl,
						config.getRtUrl() + messageUrl };
			} else if (1 == flags) {
				// Send twice to the RTIC server
				urls = new String[] {config.getRticUrl() + messageUrl,
						config.getRticUrl() + messageUrl };
			} else {
				// Try both LZ servers in random order
				if ((System.currentTimeMillis() % 2) == 0) {
					urls = new String[] {
							config.getSecondaryLzUrl() + messageUrl,
							config.getPrimaryLzUrl() + messageUrl };
				} else {
					urls = new String[] {
							config.getPrimaryLzUrl() + messageUrl,
							config.getSecondaryLzUrl() + messageUrl };
				}
			}
	
			// Type 103 is posted without deflate and leaves the counters untouched.
			final boolean postPlain = 103 != type;
			final boolean deflate = 103 != type;
	
			String payloadString = null;
			
			if (message != null) {
				payloadString = message;
			} else {
				payloadString = "null";
			}
	
			// The header is added only for resends from the queue, where collectMetrics is true.
			if (deflate && collectMetrics) {
				payloadString = DeviceReport.buildHeader(now)
						+ payloadString;
			}
			
			SystemClock.elapsedRealtime();
	
			payloadString = PayloadCrypto.buildPayload(payloadString,
					deflate, postPlain, counters, attempts, networkType);
	
			if (message != null) {
				String.valueOf(message.length());
			}
	
			for (final String url : urls) {
				try {
					final HttpClient httpclient = new DefaultHttpClient();
	
					final BasicHttpContext localContext = new BasicHttpContext();
	
					final HttpPost httpPost = new HttpPost(url + "PostPlain");
	
					httpPost.setEntity(new StringEntity(payloadString));
	
					final HttpResponse response = httpclient.execute(httpPost,
							localContext);
	
					// Unescapes a response that wraps JSON objects in quoted strings, so nested
					// objects parse as objects.
					final String responseString = readStream(
							response.getEntity().getContent())
							.replace("\\\"", "\"").replace("\"{", "{")
							.replace("}\"", "}");
	
					final JSONObject respx = new JSONObject(responseString);
	
					int status = -1;
					
					// A missing or non-integer status leaves -1, which fails the check below.
					try {
						status = respx.getInt("status");
						respx.getInt("length");
					} catch (Exception e) {
					}
	
					final boolean validResponseStatus = status == 10
							|| 100 == status;
	
					final boolean httpOk = response.getStatusLine()
							.getStatusCode() == 200;
	
					success = validResponseStatus && httpOk;
	
					if (success) {
						// Config and taskdef values are passed on as update requests; parse errors
						// are ignored.
						if (respx.has("config")) {
							try {
								final long configDate = respx.getLong("config");
								
								CoreMediator.getInstance().requestConfigUpdate(configDate);
								
							} catch (Exception e) {
							}
						}
	
						if (respx.has("taskdef")) {
							try {
								final long taskDef = respx.getLong("taskdef");
								
								CoreMediator.getInstance().requestTaskUpdate(taskDef);
								
							} catch (Exception e) {
							}
						}
						
						// Stops after the first accepted response; a failure or exception moves on
						// to the next URL.
						break;
					}
				} catch (Exception e) {
				}
			}
	
			// Success resets the counters to one success and no failures or drops; failure adds
			// one failure, plus a drop once the low-byte attempt count reaches 3.
			if (counters != null && postPlain) {
				if (success) {
					if (postPlain) {
						counters.success = 1;
						counters.failed = 0;
						counters.dropped = 0;
					} else {
						counters.success++;
					}
				} else {
					counters.failed++;
	
					if ((attempts & 0xff) >= 3) {
						counters.dropped++;
					}
				}
			}
		} catch (Exception e) {
		}
				
		return success;
	}

	/**
	 * Joins lines with newline separators and no trailing newline, closing the stream afterwards;
	 * a read error keeps the lines read so far.
	 */
	private static String readStream(final InputStream is) {
		String result = null;
		
		try {
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
	
			final StringBuilder sb = new StringBuilder();
	
			try {
				String line = null;
				int lines = 0;
	
				while ((line = reader.readLine()) != null) {
					if (lines > 0) {
						sb.append("\n" + line);
					} else {
						sb.append(line);
					}
					lines++;
				}
			} catch (final IOException e) {
			} finally {
				try {
					is.close();
				} catch (final IOException e) {
				}
			}
	
			result = sb.toString();
		} catch (Exception e) {
		}
		
		return result;
	}
}
