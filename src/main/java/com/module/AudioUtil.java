/*
 * Plays PCM frames. Callers queue AudioObjects with putAudioData, and the writer thread that
 * startPlay creates takes them one by one and writes their bytes to a streaming AudioTrack.
 * setupAudioTrack must run before startPlay, and stopPlay must run before releaseAudioTrack.
 * Frames that arrive faster than the track plays them pile up in the queue until clearQueue drops
 * them.
 */
package com.module;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quatetec.decoder.AudioObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays queued 16-bit mono PCM frames through an AudioTrack on a writer thread.
 */
public class AudioUtil {
	private static final int SAMPLE_RATE = 8000;
	/**
	 * Unbounded, so offer in putAudioData never turns a frame away.
	 */
	private final BlockingQueue<AudioObject> mQueue = new LinkedBlockingQueue<AudioObject>();
	private AudioTrack mAudioTrack;
	private Thread mPlayThread;
	/**
	 * Volatile so the writer thread sees the false that stopPlay sets.
	 */
	private volatile boolean mIsPlaying = false;

	public AudioUtil(Context context) {
	}

	public void setupAudioTrack() {
		// The smallest buffer the platform allows for 8000 Hz mono 16-bit, used as the stream
		// buffer.
		int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
	}

	public void startPlay() {
		mAudioTrack.play();
		mIsPlaying = true;
		mPlayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// stopPlay interrupts take(), which ends the loop.
				while (mIsPlaying) {
					try {
						byte[] data = mQueue.take().getData();
						mAudioTrack.write(data, 0, data.length);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		mPlayThread.setName("AudioPlay");
		mPlayThread.start();
	}

	public void putAudioData(AudioObject audio) {
		mQueue.offer(audio);
	}

	public void clearQueue() {
		mQueue.clear();
	}

	public void stopPlay() {
		mIsPlaying = false;
		if (mPlayThread != null) {
			mPlayThread.interrupt();
			mPlayThread = null;
		}
		mAudioTrack.stop();
	}

	public void releaseAudioTrack() {
		mAudioTrack.release();
	}
}
