package com.fennomex.lib.android.soundfile;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class SamplePlayer{

	private static final String TAG = "SamplePlayer";
	private Handler handler = new Handler();
	private Thread mPlayThread;
	private MediaPlayer mediaPlayer;
	private int playEndTime;
	private boolean isPlaying;
	
	public static interface OnProgressListener{
		public abstract void onPeriodicNotification(int position);
		public abstract void onCompletion();
	};
	
	/**
	 * Prepares synchronously and sets the play range to the whole file, so the end position
	 * defaults to the duration.
	 */
	public SamplePlayer(File file) throws Exception{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(file.getAbsolutePath());
		mediaPlayer.prepare();
		playEndTime = mediaPlayer.getDuration();
		setPlayPosition(0, playEndTime);
		isPlaying = false;
	}

	private OnProgressListener mListener;

	public void setOnCompletionListener(OnProgressListener listener) {
		mListener = listener;
	}

	public boolean isPlaying(){
		return isPlaying && mediaPlayer.isPlaying();
	}
	
	public void start() throws Exception {
		if (isPlaying()) {
			return;
		}

		// The Handler binds to the calling thread's Looper, so start must be called from a looper
		// thread, and position polling runs on that thread.
		handler = new Handler();
		mPlayThread = new Thread() {
			public void run() {
				isPlaying = true;
				mediaPlayer.start();
				// Start polling the playback position
				handler.postDelayed(playbackPositionListener, 100);
			}
		};
		mPlayThread.start();
	}
	
	public void pause(){
		if (isPlaying()) {
			mediaPlayer.pause();
		}
	}

	private void stopPlayer() {
		if (isPlaying()) {
			mediaPlayer.stop();
			isPlaying = false;
			// Polling ends with the playback, so a restart runs a single poll.
			handler.removeCallbacks(playbackPositionListener);
			if (mPlayThread != null) {
				try {
					mPlayThread.join();
				} catch (InterruptedException e) {
					Log.i(TAG, "Exception while stopping the player.");
				}
				mPlayThread = null;
			}
		}
	}

	public void release() {
		stopPlayer();
		mediaPlayer.release();
	}

	public void setPlayPosition(int startPosMs, int endPosMs)
			throws Exception {
		seekTo(startPosMs);
		playEndTime = endPosMs;
	}

	/**
	 * Targets at or beyond the duration are ignored; playback is stopped for the seek, prepared
	 * again and restarted only if it was running.
	 */
	private void seekTo(int msec) throws Exception {
		boolean needStart = isPlaying();
		stopPlayer();
		if (needStart) {
			mediaPlayer.prepare();
		}
		if (msec < mediaPlayer.getDuration()) {
			mediaPlayer.seekTo(msec);
		}
		if (needStart) {
			start();
		}
	}

	/**
	 * Polls every 100 ms. Reaching playEndTime releases the player, so it cannot be started again.
	 * Any non-playing state, including pause, ends polling with onCompletion; a stop for a seek
	 * or a release ends it without one.
	 */
	private Runnable playbackPositionListener = new Runnable() {
		@Override
		public void run() {
			if (!isPlaying()) {
				if (mListener != null) {
					mListener.onCompletion();
				}
				return;
			}
			
			int curPos = mediaPlayer.getCurrentPosition();
			if (curPos >= playEndTime) {
				release();
				if (mListener != null) {
					mListener.onCompletion();
				}
			} else {
				if (mListener != null) {
					mListener.onPeriodicNotification(curPos);
				}
				if (isPlaying()) {
					handler.postDelayed(this, 100);
				}
			}
		}
	};
}
