/*
 * Measures upload throughput on the calling thread: it fills a 600 KiB buffer with random bytes,
 * opens one chunked HTTP connection and writes 1 KiB blocks, timing each block into the sampler
 * channel until the reporter's checkProgress says to stop. Timestamps and total transmitted byte
 * counts go to the reporter at set stages, and the response is read and discarded. The outer loop
 * runs at most once, because every path ends it, and the final error code, 0 on success, goes to
 * recordError. cancel clears running and closes the streams and connection.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Async task for uploading data.
 */
public final class UploadTask extends SpeedTestTask {
	
	private static final int UPLOAD_BUFFER_SIZE = 1024 * 600;
	
	/**
	 * Bytes per write and per sampler record.
	 */
	private static final int UPLOAD_BLOCKSIZE = 1024;
	
	private final SpeedCollector reporter;
	private final SpeedCollector.Channel sampler;
	
	private final String url;
	
	private boolean running = true;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private HttpURLConnection connection = null;
	
	public UploadTask(final SpeedCollector report, final SpeedCollector.Channel sensor, final String testUrl) {
		this.reporter = report;
		this.sampler = sensor;
		this.url = testUrl;
	}
	
	@Override
	public final void run() {
		int errorCode;
		String errorMsg;
		
		final Thread task = Thread.currentThread();
		final byte[] uploadData = new byte[UPLOAD_BUFFER_SIZE];

		// Seeded with the current time, so each run sends different bytes.
		new Random(System.currentTimeMillis()).nextBytes(uploadData);
		
		errorCode = 0;
		errorMsg = "";
		
		while(!task.isInterrupted() && this.running) {
			
			// Valid URL?
			reporter.addSampleAt(0, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
			URL url2;
			try {
				final StringBuilder sb = new StringBuilder();
				sb.append("URL=" );
				sb.append(this.url);
				url2 = new URL(this.url);
				reporter.addSampleAt(1, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
			}
			catch(Exception e)
			{
				errorMsg = e.getMessage();
				errorCode = 501;
				running = false;
				break;
			}
			
			// Able to open connection?
			try {
				connection = (HttpURLConnection)url2.openConnection();
				connection.setDoOutput(true);
				// A chunk length of 0 lets HttpURLConnection use its default chunk size, so the
				// body length need not be known in advance.
				connection.setChunkedStreamingMode(0);
				reporter.addSampleAt(2, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
				connection.connect();
				reporter.addSampleAt(3, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
			}
			catch(Exception e)
			{
				errorMsg = e.getMessage();
				errorCode = 502;
				running = false;
				break;
			}
			
			// Able to get output stream?
			try {
				outputStream = connection.getOutputStream();
				final long first = SystemClock.elapsedRealtime();
				reporter.addSampleAt(4, first, TrafficStats.getTotalTxBytes());
			}
			catch(Exception e)
			{
				errorMsg = e.getMessage();
				errorCode = 504;
				running = false;
				break;
			}
			
			// Able to upload data?
			try {
				// The first block is written from offset 0, so the loop continues at offset 1024.
				int dataIndex = 1 * UPLOAD_BLOCKSIZE;
				long sampleStart = SystemClock.elapsedRealtime();
				outputStream.write(uploadData, 0, UPLOAD_BLOCKSIZE);
				long sampleEnd = SystemClock.elapsedRealtime();
				
				this.sampler.addRecord(sampleStart, sampleEnd, UPLOAD_BLOCKSIZE);
				
				while(!task.isInterrupted() && this.running)
				{
					sampleStart = SystemClock.elapsedRealtime();
					outputStream.write(uploadData, dataIndex, UPLOAD_BLOCKSIZE);
					sampleEnd = SystemClock.elapsedRealtime();
					this.sampler.addRecord(sampleStart, sampleEnd, UPLOAD_BLOCKSIZE);
					
					dataIndex = dataIndex + UPLOAD_BLOCKSIZE;
					
					// Wraps before a block would pass the buffer end. With 614400 bytes the last
					// offset used is 612352; the next value, 613376, gives 613376 + 1024 >= 614400
					// and resets to 0.
					if (dataIndex + UPLOAD_BLOCKSIZE >= UPLOAD_BUFFER_SIZE)
						dataIndex = 0;

					
					// checkProgress returning true ends the upload; the other exits are
					// interruption, cancel or a write error.
					if(reporter.checkProgress()) break;
				}
			}
			catch(Exception e) {
				errorMsg = e.getMessage();
				errorCode = 505;
				running = false;
				break;
			}
			
			// Able to open response stream?
			try {
				// Getting the input stream completes the request and waits for the reply; the
				// samples before and after the read bracket that wait.
				inputStream = connection.getInputStream();
				final byte[] response = new byte[10];
				final long last = SystemClock.elapsedRealtime();
				reporter.addSample(last, TrafficStats.getTotalTxBytes());
			
				// The response content is read and discarded
				while(true)
				{
					final int length = inputStream.read(response);
					if (length <= 0)
						break;
				}
				
				final long last2 = SystemClock.elapsedRealtime();
				reporter.addSample(last2, TrafficStats.getTotalTxBytes());
			}
			catch(Exception e) {
				// Errors while reading the response are ignored
			}
			
			// Clean-up
			if (outputStream != null) {
				try { outputStream.close(); outputStream = null; } catch (Exception e) {  }
			}
			if (connection != null)	{
				connection.disconnect();
				connection = null;
			}
			// Ends the outer loop after its single pass.
			running = false;
		}
		
		// Reached on every path, with code 0 and an empty message when no stage failed.
		reporter.recordError(errorCode, errorMsg);
	}
	
	@Override
	public final void cancel() {
		running = false;
		
		if(outputStream != null) try { outputStream.close(); outputStream = null; } catch(IOException e) { }
		if(inputStream != null) try { inputStream.close(); inputStream = null; } catch(IOException e) { }
		if(connection != null) try { connection.disconnect(); connection = null; } catch(Exception e) { }
	}
}
