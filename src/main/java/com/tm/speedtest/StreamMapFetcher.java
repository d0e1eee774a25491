/*
 * Downloads a page over HTTP on the calling thread, keeps the whole body as text, cuts the list
 * that follows the url_encoded_fmt_stream_map marker into StreamInfo entries, and posts one of
 * them, or null, to the handler as message 706. Each stage stores an error code and message in
 * fields. A bad URL sets code 501 in the constructor, and run then does nothing. cancel closes the
 * stream and the connection.
 */
package com.tm.speedtest;

import android.os.Handler;

import com.tm.d.prefs.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Video Stream map ripper.
 * Stream entries carry quality, itag, sig and url values.
 */
public final class StreamMapFetcher extends SpeedTestTask {
	/**
	 * Read chunk size in bytes; the body is copied through this buffer into memory.
	 */
	private static final int SEGMENT_SIZE = 128;
	
	private final Handler handler;
	private final String urlString;
	
	private URL url = null;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private final byte[] buffer;
	private StringBuilder body;
	
	private int errorCode;
	private String errorMessage;
	
	/**
	 * Cleared by a bad URL, a failed stage or cancel; run checks it only once, before connecting.
	 */
	private boolean running = true;
	
	public StreamMapFetcher(final Handler messenger, final String urlStr) {
		this.handler = messenger;
		this.urlString = urlStr;
		
		buffer = new byte[SEGMENT_SIZE];
		body = new StringBuilder();
		errorCode = 0;
		errorMessage = "";
		
		try
		{
			url = new URL(this.urlString);
		}
		catch(MalformedURLException e)
		{
			running = false;
			errorCode = 501;
			errorMessage = e.getMessage();
		}
	}
	
	/**
	 * Downloads the page into memory, parses its stream map and sends
	 * the selected stream to the handler.
	 */
	@Override
	public final void run() {
		final Thread task = Thread.currentThread();
		final long after = System.currentTimeMillis();
		
		// The stages below run one after another even when an earlier one has failed; each failure
		// only overwrites errorCode and errorMessage.
		if (task != null && !task.isInterrupted() && this.running) {
			try
			{
				this.connection = (HttpURLConnection)url.openConnection();
			}
			catch(Exception e)
			{
				running = false;
				errorCode = 508;
				errorMessage = e.getMessage();
			}
			
			try
			{
				connection.setRequestMethod("GET");
			}
			catch(Exception e)
			{
				running = false;
				errorCode = 509;
				errorMessage = e.getMessage();
			}
			
			try
			{
				connection.connect();
			}
			catch(Exception e)
			{
				running = false;
				errorCode = 502;
				errorMessage = e.getMessage();
			}
			
			try
			{
				connection.getResponseCode();
			}
			catch(Exception e)
			{
				running = false;
				errorCode = 511;
				errorMessage = e.getMessage();
			}
			
			try
			{
				final ByteArrayOutputStream os =
					new ByteArrayOutputStream();
				
				this.inputStream = connection.getInputStream();
				// Bytes accumulate until read returns -1, and os.toString decodes them with the
				// platform default charset.
				int bytesRead = this.inputStream.read(this.buffer);
				
				while (bytesRead > 0) {
					os.write(this.buffer, 0, bytesRead);
					bytesRead = this.inputStream.read(this.buffer);
				}
				
				os.flush();
				
				final String content = os.toString();
				this.body = new StringBuilder(content);
			}
			catch(Exception e)
			{
				running = false;
				
				errorCode = 503;
				errorMessage = e.getMessage();
			}
			
				final List<StreamInfo> streamList = this.parseStreamList();
			
			if (this.inputStream != null)
				try { this.inputStream.close(); } catch(Exception e) { }
			if (this.connection != null)
				this.connection.disconnect();

			// With engineering mode on and at least two entries, video resolution 5 sends the
			// first entry, 6 sends the second and any other value sends null; otherwise the first
			// entry is sent, or null when the list is empty.
			if(Preferences.getEnableEngineeringMode() > 0 && streamList.size()>=2) {
				if (Preferences.getVideoResolution() == 5)
					this.handler.obtainMessage(706, streamList.get(0)).sendToTarget();
				else if (Preferences.getVideoResolution() == 6)
					this.handler.obtainMessage(706, streamList.get(1)).sendToTarget();
				else //auto
					this.handler.obtainMessage(706, null).sendToTarget();
			} else {
				if (streamList.size() > 0)
					this.handler.obtainMessage(706, streamList.get(0)).sendToTarget();
				else
					this.handler.obtainMessage(706, null).sendToTarget();
			}
		}
	}
	
	@Override
	public final void cancel() {
		running = false;
		
		if(inputStream != null) 
			try { inputStream.close(); } catch(Exception e) { }
		if(connection != null)
			connection.disconnect();
	}
	
	/**
	 * Finds the marker, then the escaped quote-colon-space-quote after it, and moves three
	 * characters past that point; entries are split at commas up to the next escaped quote.
	 */
	private List<StreamInfo> parseStreamList() {
		final String marker = "url_encoded_fmt_stream_map";
		final List<StreamInfo> streamList = new ArrayList<StreamInfo>();
		 
		int headPosition;
		// Despite its name, tailPosition is where the marker appears. When it is -1, the search
		// below starts from index 0, but the guard that follows rejects the result.
		final int tailPosition = this.body.indexOf(marker, 0);
		headPosition = body.indexOf("\\\": \\\"", tailPosition);
		
		if(tailPosition >= 0 && headPosition >= 0) 
		{
			headPosition = headPosition + 3;
			int tailMarkerPosition = body.indexOf("\\\"", headPosition+10);
			int comma;
			if(tailMarkerPosition >= 0)
				while (headPosition<tailMarkerPosition && headPosition != -1) {
					// Searching from 10 characters past the head skips the comma that begins the
					// current entry; each new entry starts at the comma that ended the previous
					// one.
					comma = body.indexOf(",", headPosition+10);
					StreamInfo si;
					if (comma >= 0)
					 	si = StreamInfo.parseStreamInfo(body.substring(headPosition, comma));
					 else
						 si = StreamInfo.parseStreamInfo(body.substring(headPosition, tailMarkerPosition));
					 
					 streamList.add(si);
					 
					 if (comma == -1) break;
					 
					 headPosition = comma;
				}
		}
		
		return streamList;
	}

}
