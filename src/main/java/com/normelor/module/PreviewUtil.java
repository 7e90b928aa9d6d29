/*
 * Feeds queued H.264 video frames to a software decoder on a background thread and passes audio
 * frames on to an audio player. startPreview launches a thread that takes frames from h264Queue
 * one at a time, checks each against a running picture counter, and then either decodes it or
 * drops it. Once a frame is dropped, every later frame is dropped too, until a frame whose fifth
 * byte is 0x67 arrives or onResume runs. The inner ControlThread can pace frames from its own
 * queue into h264Queue by their timestamps. onPause and onResume hold both threads on their pause
 * locks, and stopPreview clears the run flags and interrupts both threads.
 */
package com.normelor.module;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.android.VideoCodec.SWDecoder;
import com.module.AudioUtil;
import com.quatetec.decoder.AudioObject;
import com.quatetec.decoder.VideoObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PreviewUtil {

	public static final String BUNDLE_KEY_CHANNEL = "Channel";
	private static final int RECEIVE_FRAME_TIMEOUT = 5 * 1000;

	public static final int MSG_NO_READ_FRAME = -1;
	public static final String DEBUG_PATH = Environment.getExternalStorageDirectory() + "/iRealCam2/Debug";
	boolean mDecodeFail = false;

	private SWDecoder mDecoder;

	private Handler mHandler;
	private boolean mPaused;
	private ControlThread mControlThread;
	private Object mPauseLock;
	private Thread mVideoDecodeThread;

	/**
	 * writeToFile appends to the file named after record, and output holds only the stream of the
	 * latest call.
	 */
	FileOutputStream output = null;
	int record = 0;

	/**
	 * Bounded to 10000 frames, so put blocks when it is full; only the decode thread takes from
	 * it.
	 */
	private BlockingQueue<VideoObject> h264Queue;

	
	private boolean mIsPreview = false;
	private long mRecvTimeout = RECEIVE_FRAME_TIMEOUT;
	private long mPreTime = 0;
	/**
	 * mPic is the value byte 6 of the next non-IDR frame must match: it starts at 2, steps by 2
	 * and wraps as a byte. mPoc keeps byte 7, and adjust alternates the correction made at the
	 * wrap.
	 */
	private byte mPic = 2;
	private boolean adjust = true;
	private int mPoc = 3;
	private boolean mDrop = false;
	private AudioUtil mAudioUtil = null;
	private long mTotalDelayTime = 0;
    /**
     * Chooses playbackDecode instead of decode for every frame.
     */
    public boolean mIsplayback = false;
	
    public PreviewUtil(SWDecoder swDecoder){
        mDecoder = swDecoder;
		h264Queue = new ArrayBlockingQueue<VideoObject>(10000);
		mControlThread = new ControlThread();
		mPauseLock = new Object();
		mDecodeFail = false;
	}
	public void setAudioUtil(AudioUtil audioUtil){
		mAudioUtil = audioUtil;
	}

	/**
	 * Runs when the decode thread starts, so frames queued before startPreview are discarded.
	 */
	private void init() {
		h264Queue.clear();
		mDecodeFail = false;
		mControlThread.clearQueue();
	}

	public void onPause() {
		synchronized (mPauseLock) {
			mPaused = true;
			h264Queue.clear();
		}
		mControlThread.onPause();
	}

	/**
	 * The counters reset before the thread wakes, so the first non-IDR frame decodes only if its
	 * byte 6 is 2; otherwise frames drop until the next 0x67 frame.
	 */
	public void onResume() {
		synchronized (mPauseLock) {
			mPic = 2;
			mPoc = 3;
			mDrop = false;
		    mPaused = false;
		    mPauseLock.notifyAll();
		    mTotalDelayTime = 0;
		    mControlThread.onResume();
		}
	}
	
	private void setTimeOut(int timeOut) {
		mRecvTimeout = timeOut;
	}

	private void setHandler(Handler handler) {
		mHandler = handler;
	}

	private void interrupt() {
		if (mVideoDecodeThread != null) {
			mVideoDecodeThread.interrupt();
		}
	}
	
	/**
	 * A second call while previewing returns without starting another thread.
	 */
	public synchronized void startPreview() {

		synchronized (Boolean.valueOf(mIsPreview)) {
			if (mIsPreview) {
				return;
			}
			mIsPreview = true;
		}

		mVideoDecodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				init();
				updatePrevTime(System.currentTimeMillis());
				mTotalDelayTime = 0;
				long curTime;
				try {
					while (mIsPreview) {
						curTime = System.currentTimeMillis();
						updatePrevTime(curTime);
						byte[] buffer = h264Queue.take().getData();
						// The decode methods read bytes up to index 7, so a shorter non-empty
						// buffer throws and ends the thread through the catch below.
						if (buffer.length > 0) {
							if(mIsplayback){
	                            playbackDecode(buffer);
						    }else{
						        decode(buffer);
						    }
						}
						// The current frame finishes before the thread blocks, and onPause has
						// already cleared the queue.
						synchronized (mPauseLock) {
							while (mPaused) {
								try {
									mPauseLock.wait();
								} catch (InterruptedException e) {
									// stopPreview interrupts a paused thread too: it ends here,
									// or at take() if the preview has started again.
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception ends the thread here, including the InterruptedException that
					// take() throws after stopPreview.
					e.printStackTrace();
				}
				Log.d("Allen", "Thread Video decode exit");
			}
		});

		mVideoDecodeThread.setName("VideoPlayThread");
		mVideoDecodeThread.start();
	}

	public void clearQueue() {
		h264Queue.clear();
		mControlThread.clearQueue();
	}
	public void resetTimeStamp() {
		mControlThread.mBaseTimeStamp = 0;
	}
	public void setDelayTime(int delay) {
		mControlThread.setDelay(delay);
	}
	public void setDecodeErrorFlag(boolean flag) {
		mDecodeFail = flag;
	}
	/**
	 * Each call opens the file in append mode, writes the whole buffer and closes it, so repeated
	 * calls build up one stream; errors are only printed.
	 */
	public void writeToFile(int index, byte[] buffer) {
		try {
			File dir = new File(DEBUG_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			output = new FileOutputStream(DEBUG_PATH + "/test_record_" + record
					+ ".h264", true);
			output.write(buffer);
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getDecodeQueueSize() {
		return h264Queue.size();
	}
	private void playbackDecode(byte[] buffer) {
	    // Byte 4 follows a four-byte start code, so 0x67 is an H.264 SPS NAL header: the counters
	    // reset and dropping stops.
	    if(buffer[4] == (byte)0x67 ){
            mPic = 2;
            mPoc = 3;
            mDrop = false;
            adjust = true;
            
		}else if(buffer[4] == (byte)0x41){
			if(buffer[6] == (byte)0x02 && buffer[7] == (byte)0x03){
				mPic = 2;
				mPoc = 3;
				Log.d("allen","reset in p frm (plybk)");
			}else{
				mPoc = buffer[7];
			}
			if ((buffer[0] & 0xff) == 0xaa ) {
				// Replay the picture counter over the frames dropped by the sender
				byte numOfDrop = buffer[3];
				// Worked example with mPic 6, mPoc 9 and three drops: t_p starts at 3 and never
				// hits 1, and the loop adds 2 twice (skipping i 0), so mPic is 10 when it is
				// compared with byte 6. A count with its top bit set is negative and runs no loop.
				int t_p = mPoc - 2 * numOfDrop;
				if ( numOfDrop != 0) 
				for (int i = 0; i < numOfDrop; i++) {
					// Passing 1 switches mPic between even and odd, so 8 becomes 9 and 9 becomes
					// 8.
					if ((t_p & 0xff) == 0x01) {
						if ((mPic % 2) == 0) {
							mPic += 1;
						} else {
							mPic -= 1;
						}
					}
					if (i != 0) {
						mPic += 2;
					}
					t_p += 2;
				}
				if ((mPoc & 0xff) == 0x01) {
					if ((mPic % 2) == 0) {
						mPic += 1;
					} else {
						mPic -= 1;
					}
				}
				if (mPic != buffer[6]) {
					mDrop = true;
				}
				// In this branch, reaching 0xFE only toggles adjust, without the plus-or-minus-one
				// step.
				if ((mPic & 0xff) >= 0xfe) {
					Log.d("allen","adjust pic");
					if (adjust) {
						adjust = false;
					} else {
						adjust = true;
					}
				}
			}else{
				if (mPic != buffer[6]) {
					mDrop = true;
				}
				if ((mPic & 0xff) >= 0xfe) {
					Log.d("allen","adjust pic");
					if (adjust) {
						++mPic;
						adjust = false;
					} else {
						--mPic;
						adjust = true;
					}
				}
			}
			mPic =(byte)( mPic + 2);
		}
	
	    // If bytes 1 and 2 are D8 FF, setting byte 0 to FF gives a JPEG start-of-image marker;
	    // otherwise the 0xAA header becomes the 00 00 00 01 start code.
	    if ((buffer[0]&0xFF) == 0xAA){
			if (((buffer[1]&0xFF) == 0xD8) && ((buffer[2]&0xFF) == 0xFF)){
                buffer[0] = (byte) 0xFF;
                Log.d("Allen","JPEG frame");
			}else{
			    buffer[0] =0;
			    buffer[1] =0;
			    buffer[2] =0;
			    buffer[3] =1;
			}
		}
        // Dropped frames still updated the counters above, so tracking continues through the drop.
        if (mDrop) {
            Log.d("Allen", String.format("drop: 0x%x/0x%x, 0x%x", buffer[6], mPic & 0xff, mPoc & 0xff));
        } else {
        	// stopPreview takes this same lock before interrupting, so the interrupt never arrives
        	// during a decode call.
        	synchronized(mDecoder){
	            mDecoder.decode(buffer, buffer.length);
        	}
        }
	}
	/**
	 * Runs the same counter check without the drop count or header rewrite, and passes buffers to
	 * the decoder unchanged.
	 */
	private void decode(byte[] buffer) {
		if(buffer[4] == (byte)0x67 ){
			mPic = 2;
			mPoc = 3;
			mDrop = false;
			adjust = true;
		}else if(buffer[4] == (byte)0x41){
			if(buffer[6] == (byte)0x02 && buffer[7] == (byte)0x03){
				mPic = 2;
				mPoc = 3;
				Log.d("allen","reset in p frm");
			}else{
				mPoc = buffer[7];
			}
			if (mPic != buffer[6]) {
				mDrop = true;
			}
			// Wrap example: mPic 0xFE with adjust true becomes 0xFF, then 0x01 after adding 2. The
			// later 0xFF steps down to 0xFE and then on to 0x00, so each wrap switches between odd
			// and even counters.
			if ((mPic & 0xff) >= 0xfe) {
				if (adjust) {
					++mPic;
					adjust = false;
				} else {
					--mPic;
					adjust = true;
				}
			}
			mPic+=2;
		}
		if (mDrop) {
			Log.d("Allen", "drop");
		} else {
        	synchronized(mDecoder){
        		mDecoder.decode(buffer, buffer.length);
        	}
		}
	}
	
	/**
	 * The data needs at least five bytes.
	 */
	private boolean isIFrame(byte[] data){
		if(data[0]==0 && data[1]==0 && data[2]==0 && data[3]==1 && data[4]==0x67){
			return true;
		}else{
			return false;
		}
	}

	public boolean isPreview() {
		return mIsPreview;
	}
	/**
	 * Counts the control queue, not the decode queue reported by getDecodeQueueSize.
	 */
	public int getQueueSize() {
		return mControlThread.video_Queue_control.size();
	}
	/**
	 * Blocks while 10000 frames are queued, and the frame is lost if the wait is interrupted.
	 */
	public void putVideoFrame(VideoObject frame) {
		try {
			h264Queue.put(frame);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public void putAudioFrame(AudioObject aframe) {
		mControlThread.putAudioFrame(aframe);
	}
	private void updatePrevTime(long tick) {
		mPreTime = tick;
	}
	/**
	 * The interrupt wakes a thread blocked in take() or in the pause wait, and mVideoDecodeThread
	 * is nulled even if interrupting throws.
	 */
	public void stopPreview() {
		synchronized (Boolean.valueOf(mIsPreview)) {
			mIsPreview = false;
		}
		try {
			synchronized(mDecoder){
				mVideoDecodeThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mVideoDecodeThread = null;
		}
		mControlThread.stop();
	}

	/**
	 * Wraps a thread instead of extending Thread. Its mPaused, mPauseLock and mIsPreview are
	 * separate from the outer fields with the same names.
	 */
	class ControlThread {
		/**
		 * Zero means no base yet, so the next frame taken becomes the base.
		 */
		public long mBaseTimeStamp = 0;
		/**
		 * Used for the first sleep, the sleep on an empty queue, and one sleep after each pause
		 * wakes.
		 */
		int bufferingDelayTime = 0;
		private boolean mPaused;
		private BlockingQueue<VideoObject> video_Queue_control;
		private BlockingQueue<AudioObject> audio_Queue_control;
		/**
		 * The base timestamp advances this much per pacing tick.
		 */
		private int mDelayInMilliSecond = 10;

		private Thread mControlThread;
		private Object mPauseLock = new Object();
		private boolean mIsPreview = false;

		private boolean mVideoFlag = false;
		private boolean mAudioFlag = false;

		
		private AudioObject mTempAudioObject = null;

		ControlThread() {
			video_Queue_control = new ArrayBlockingQueue<VideoObject>(1000);
			audio_Queue_control = new ArrayBlockingQueue<AudioObject>(1000);
		}
		public void setDelay(int delay) {
			bufferingDelayTime = delay;
		}

		public void clearQueue() {
			video_Queue_control.clear();
			audio_Queue_control.clear();
			if(mAudioUtil!=null){
				mAudioUtil.clearQueue();
			}
		}

		public void putVideoFrame(VideoObject frame) {
			try {
				video_Queue_control.put(frame);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void putAudioFrame(AudioObject frame) {
			// Nothing takes from audio_Queue_control, so frames go on to the audio player.
			if (mAudioUtil != null) {
				mAudioUtil.putAudioData(frame);
			}
		}

		private void stop() {
			synchronized (Boolean.valueOf(mIsPreview)) {
				mIsPreview = false;
			}
			try {
				mControlThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mControlThread = null;
			}
		}

		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
				video_Queue_control.clear();
				audio_Queue_control.clear();
				if(mAudioUtil!=null){
					mAudioUtil.clearQueue();
				}
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}

		public void start() {
			synchronized (Boolean.valueOf(mIsPreview)) {
				if (mIsPreview) {
					return;
				}
				mIsPreview = true;
			}

			mControlThread = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						// Lets frames build up before pacing starts.
						Thread.sleep(bufferingDelayTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					while (mIsPreview) {
						if (!video_Queue_control.isEmpty()) {
							 try {
								 if (mBaseTimeStamp == 0) {
	                                    VideoObject frame = video_Queue_control.take();
	                                    mBaseTimeStamp = frame.getTimeStamp();
	                                    h264Queue.put(frame);
	                                }
								 long t = System.currentTimeMillis();
								 mVideoFlag = true;
								 // Each tick forwards frames up to and including the first one at
								 // or past the base. For example, with base 1000 and queued
								 // timestamps 995 and 1003, both are forwarded and the base
								 // becomes 1010.
								 while (mVideoFlag) {
									 if (video_Queue_control.isEmpty()) {
										 mVideoFlag = false;
										 break;
									 }
									 VideoObject frame = video_Queue_control.take();
									 h264Queue.put(frame);
		                             // A jump of more than 1000 past the base rebases to this
		                             // frame, which then meets the check below at once.
		                             if (frame.getTimeStamp() > mBaseTimeStamp + 1000) {
		                            	 Log.d("Allen", "ts- rebase");
		                            	 mBaseTimeStamp = frame.getTimeStamp();
									 }
									 if (frame.getTimeStamp() >= mBaseTimeStamp) {
										 mBaseTimeStamp += mDelayInMilliSecond;
										 mVideoFlag = false;
										 break;
									 }
								 }

								 mAudioFlag = true;

								 long t2 = System.currentTimeMillis();// because check queue so have time
								 // Sleeps only the remainder of the tick, and not at all if
								 // forwarding took the whole tick.
								 long r = mDelayInMilliSecond - (t2 - t);// diff
								 if(r>0){
									 Thread.sleep(r);
								 }
							 } catch (InterruptedException e) {
								 e.printStackTrace();
							 }
						} else {
							try {
								// Keeps the base moving while no frames arrive, so frames that are
								// late are not held back later.
								Thread.sleep(bufferingDelayTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(mBaseTimeStamp!=0){
								mBaseTimeStamp+=mDelayInMilliSecond;
							}
						}

						synchronized (mPauseLock) {
							while (mPaused) {
								try {
									mPauseLock.wait();
								} catch (InterruptedException e) {
									// stop interrupts a paused thread too, and it ends.
									Thread.currentThread().interrupt();
									break;
								}
								try {
									Thread.sleep(bufferingDelayTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

					}
					Log.d("Allen", "Thread control exit");

				}
			});

			mControlThread.setName("ControlThread");
			mControlThread.start();
		}

	}

}
