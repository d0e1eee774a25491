/*
 * Plays a video muted through one reusable MediaPlayer and derives load, play and stall times from
 * uptime stamps taken at start, at prepare and at the last completion, error or stop. The
 * MediaPlayer callbacks update those stamps and post or cancel handler messages 700 and 704.
 * recordSample stores up to 180 snapshots of buffer percent, position and elapsed times, and
 * checkTimeout treats playback past 30 s of video as completion. startPlayback resets all state,
 * so the getters only mean something after it has run.
 */
package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.tm.android.Services;
import com.tm.monitoring.CoreMediator;
import com.tm.util.IClock;

/**
 * Wrapper class for measuring different video test data. 
 */
public final class VideoPlaybackTest implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener, STVideoTestResult {
	
	/**
	 * Size of each sample array; recordSample ignores calls beyond it but still advances
	 * sampleIndex.
	 */
	private final int sampleCount = 180;
	private int[] bufferPercents;	// Progress
	private int[] positions;	// Time
	private int[] prepareElapsed;	// Time since prepared
	private int[] startElapsed;		// Time since start
	private int sampleIndex;
	private int bufferPercent;
	
	/**
	 * Playback position in ms, here 30000, after which checkTimeout ends the test.
	 */
	private final int timeoutMs = 10000*3;
	private final Handler handler;
	
	private int duration = 0;
	private int position = 0;
	
	long startTime;
	long prepareTime;
	long lastEventTime;
	
	boolean completed;
	private boolean prepared;
	private MediaPlayer player;
	private final IClock clock;
	
	Uri uri = null;
	
	private boolean nearEnd;

	String errorMessage;

	public VideoPlaybackTest(final Handler handler2) {
		clock = Services.getClock();
		startTime = clock.uptime();
		prepareTime = startTime;
		lastEventTime = startTime;
		completed = false;
		nearEnd = false;
		errorMessage = null;
		
		handler = handler2;
		
		duration = 0;

		prepared = false;
		
		bufferPercents = new int[sampleCount];
		positions = new int[sampleCount];
		prepareElapsed = new int[sampleCount];
		startElapsed = new int[sampleCount];
		sampleIndex = 0;
		bufferPercent = 0;
	}
	
	@Override
	public final boolean onError(final MediaPlayer player2, final int arg1, final int arg2) {
		handler.removeMessages(704);
		
		// Message 700 is posted a second later only on the first completion or error, because
		// completed is set to true below.
		if (!completed) handler.sendEmptyMessageDelayed(700, 1000);
		
		final StringBuilder builder = new StringBuilder();
		builder.append(arg1);
		builder.append("|");
		builder.append(arg2);
		
		errorMessage = builder.toString();
		
		lastEventTime = clock.uptime();
		
		if (player2 != null)
		{
			duration = player2.getDuration();
			position = player2.getCurrentPosition();
		}

		// nearEnd is false when the time since prepare is within one second of the duration. For
		// example, 30400 ms elapsed for a 30000 ms video gives a diff of 400 and false, while
		// 45000 ms elapsed gives true.
		final long duraTime = lastEventTime - prepareTime;
		
		final long diff = duraTime - duration;
		completed = true;
		if (diff < 1000 && diff > -1000) nearEnd = false; else nearEnd = true;

		return true;
	}

	@Override
	public final void onCompletion(final MediaPlayer player2) {
		handler.removeMessages(704);
		
		if (!completed)
			handler.sendEmptyMessageDelayed(700, 1000);
		
		lastEventTime = clock.uptime();
		
		duration = player2.getDuration();
		// Completion counts as having played the whole video, so the stall time is measured
		// against the full duration.
		position = duration;
		
		final long duraTime = lastEventTime - prepareTime;
		
		completed = true;
		final long diff = duraTime - player2.getDuration();
		
		if (diff < 1000 && diff > -1000) nearEnd = false; else nearEnd = true;
	}

	@Override
	public final void onPrepared(final MediaPlayer player2) {
		handler.removeMessages(700);
		
		// Any pending message 700 is cancelled first. prepared is set only after this check, so
		// the 60 s message 700 is scheduled on the first prepare alone.
		if (!prepared)
			handler.sendEmptyMessageDelayed(700, 60 * 1000);
		
		prepareTime = clock.uptime();
		prepared = true;
	}
	
	public final int getDuration2() {
		return duration;
	}
	
	@Override
	public final String getErrorMessage() {
		return errorMessage;
	}
	
	public final boolean isNearEnd() {
		return nearEnd;
	}
	

	@Override
	public final int getLoadTime() {
		// Load time is prepare minus start, or 0 when no prepare was recorded.
		final long delay = prepareTime > startTime ? prepareTime - startTime : 0;
	
		return (int) delay;
	}

	@Override
	public final int getPlayTime() {
		
		// Non-zero only after a completion, error or stop: a prepare at 2000 and a completion at
		// 32000 give 30000.
		if (lastEventTime > prepareTime)
		{
			if (completed)
				return (int) (lastEventTime - prepareTime);
			else
				return 0;
		}
		else
			return 0;
	}

	@Override
	public final int getStallTime() {
		// Wall time since prepare minus the player position: 32000 ms elapsed with a position of
		// 30000 gives a stall of 2000.
		if (lastEventTime > prepareTime)
			return (int)(lastEventTime - prepareTime) - position;
		else
			return 0;
	}

	public final void stop() {

		handler.removeMessages(700);
		handler.removeMessages(704);
	
		// Setting prepared keeps a later onPrepared from scheduling message 700; duration and
		// position are read before the player is stopped.
		prepared = true;
		if (!completed)	
		{	
			lastEventTime = clock.uptime();

			completed = true;
			
			if (player != null)
			{
				duration = player.getDuration();
				position = player.getCurrentPosition();
				player.stop();
			}
		}
		completed = true;
	}	

	@Override
	public final int getPosition()
	{	
		return position;
	}
	
	public final String startPlayback(final String url, final Context context)
	{
		String msg = null;
		
		startTime = clock.uptime();
		prepareTime = startTime;
		lastEventTime = startTime;
		completed = false;
		nearEnd = false;
		errorMessage = null;
		
		duration = 0;
		
		// Clears every sample slot so that data from an earlier run cannot leak into this one.
		for(int i=0; i<sampleCount; i++)
		{
			bufferPercents[i] = 0;
			positions[i] = 0;
			prepareElapsed[i] = 0;
			startElapsed[i] = 0;
		}
		
		prepared = false;
		sampleIndex = 0;
		bufferPercent = 0;
		
		// The first call creates the player, which MediaPlayer.create also prepares; later calls
		// reuse it through reset, setDataSource and a synchronous prepare. Any failure returns the
		// message, and the player is not started.
		if(player == null) {
			try 
			{
				uri = Uri.parse(url);
				player = MediaPlayer.create(context, uri);

				if (player != null) {
					Log.d("RO.VideoTest", "MediaPlayer created");
					Log.d("RO.VideoTest", url);
				}
				else {
					msg = "MediaPlayer creation failed for url:" + url;
					errorMessage = msg;
					return msg;
				}
			} 
			catch (Exception e) 
			{
				CoreMediator.logError(e);
				final String errorMsg = e.getMessage();
				
				errorMessage = errorMsg;
				
				return errorMsg;
			}
		}
		else
		{
			player.reset();
			try 
			{
				uri = Uri.parse(url);
				player.setDataSource(context, uri);
				player.prepare();
			}
			catch(Exception e) 
			{
 				CoreMediator.logError(e);
				final String errorMsg = e.getMessage();
				
				errorMessage = errorMsg;
				
				return errorMsg;
			}
		}

		// Playback is muted, and the listeners are attached on every call before start.
		player.setVolume(0.0f, 0.0f);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		player.start();
		
		
		return msg;
	}
	
	@Override
	public final int getVideoDuration() {
		return duration;
	}
	
	public final void recordSample() {
		if(sampleIndex < sampleCount)
		{
			bufferPercents[sampleIndex] = bufferPercent;
			if(player != null) positions[sampleIndex] = player.getCurrentPosition();
			else positions[sampleIndex] = 0;
			// Elapsed times are in ms since startPlayback and, once prepared, since prepare;
			// before prepare the prepare value stays 0.
			startElapsed[sampleIndex] = (int)(clock.uptime() - startTime);

			if(prepared)
				prepareElapsed[sampleIndex] = (int)(clock.uptime() - prepareTime);
			else
				prepareElapsed[sampleIndex] = 0;
		}
		sampleIndex = sampleIndex + 1;
	}
	
	/**
	 * Returns true if playback has completed or has reached the timeout position.
	 */
	public final boolean checkTimeout() {
		boolean isTimeout = true;
		
		if(!completed) {
			// A position of 30000 ms or more runs onCompletion, so the test ends as if the video
			// had finished.
			if(player != null && player.getCurrentPosition() >= timeoutMs) {
				onCompletion(player);
			}
			else isTimeout = false;
		}
		
		
		return isTimeout;
	}
	
	@Override
	public final int[] getBufferPercents() {
		return bufferPercents;
	}
	
	@Override
	public final int[] getPositions() {
		return positions;
	}
	
	@Override
	public final int[] getPrepareTimes() {
		return prepareElapsed;
	}
	
	@Override
	public final int[] getStartTimes() {
		return startElapsed;
	}
	
	@Override
	public final void onBufferingUpdate(final MediaPlayer mp, final int percent) {
		bufferPercent = percent;
	}
}
