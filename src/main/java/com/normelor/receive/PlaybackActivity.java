/*
 * Plays back a video file stored on the connected device, with its audio, a seek bar and play,
 * pause and jump buttons. onCreate starts the audio track, registers mCallback with RealCam, reads
 * the file index and count from the intent, and init builds the software decoder, GL renderer and
 * PreviewUtil frame queue. The device then pushes data through mCallback: video frames go to
 * mPreviewThread and are decoded, notifyCallback then asks for a redraw, audio goes to mAudioUtil,
 * and notify packets change the current file and its length. onStart and onStop start and tear
 * down this pipeline. mFilePos, mMoveLen and mIsOnStart are written from callbacks and read on the
 * UI thread.
 */
package com.normelor.receive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Hardware.Decoder;
import com.android.VideoCodec.VideoDecoder;
import com.android.opengl.GLESRendererImpl;
import com.maiheng.rearcamera.R;
import com.module.AudioUtil;
import com.normelor.RealCam;
import com.normelor.module.PreviewUtil;
import com.quatetec.decoder.AudioObject;
import com.quatetec.decoder.VideoObject;

public class PlaybackActivity extends BaseVedioActivity {

	/**
	 * Constant names are turned into the intent extra keys by getExtraFromIntent.
	 */
	enum INTENT_DATA {
		NAME, POS, TOTAL_FILE_COUNT
	};
	
	/**
	 * Milliseconds; two taps closer than this on a jump button count as a double tap.
	 */
	private final static long DOUBLE_CLICK_TIME_DELTA = 300;

	private boolean mIsVideoPlay = true;

	private String mFileName;
	private int mFilePos;
	private ImageView play_btn;
	private TextView now_time;
	private TextView total_time;
	RelativeLayout mPreviewLayout;
	PreviewUi mPreviewUi;
	
	ImageView iv_forward,iv_backword;
	long lastClickTimeFW = 0,lastClickTimeBW = 0;
	
	private int mTotalFileCount = 0;
	private int mLastVideoIndex = 0;
	private AlertDialog.Builder mBuilder;
	SeekBar seek;
	/**
	 * Gate for onVideo: frames are queued only between onStart and onStop.
	 */
	private boolean mIsOnStart = false;
	/**
	 * Length of the current video, in the seconds that intToDate formats; also the seek bar
	 * maximum.
	 */
	private int mMoveLen = 0;

	private boolean isPPSSPSInit = false;

	private int mEndCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBuilder = getAlertDialogBuilder(this);
		mBuilder.setMessage(R.string.All_videos_are_played);
		mBuilder.setNegativeButton(R.string.Exit_app, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});
		
		// The track is started before the callback is registered, so audio that arrives early has
		// somewhere to go.
		mAudioUtil = new AudioUtil(this);
		mAudioUtil.setupAudioTrack();
		mAudioUtil.startPlay();
		RealCam.setCallback(mCallback);

		getExtraFromIntent();
		setContentView(R.layout.activity_playback);

		play_btn = findViewById(R.id.play_btn);
		play_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Drops buffered frames so nothing stale is shown across the pause or resume.
				mPreviewThread.clearQueue();
				if (mIsVideoPlay) {
					// Both branches send the same control; only the icon and the failure message
					// differ, and mIsVideoPlay flips only when the device accepts it.
					if (RealCam.devicePlayControl(RealCam.UI_TXPLY_JMPPAUSE, 0)) {
						play_btn.setBackgroundResource(R.drawable.ic_play);
					} else {
						toastMsg(R.string.Pause_fail);
						return;
					}
				} else {
					if (RealCam.devicePlayControl(RealCam.UI_TXPLY_JMPPAUSE, 0)) {
						play_btn.setBackgroundResource(R.drawable.ic_stop);
					} else {
						toastMsg(R.string.Resume_fail);
						return;
					}
				}
				mIsVideoPlay = !mIsVideoPlay;
			}
		});
		
		iv_forward = findViewById(R.id.iv_forward);
		iv_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				long clickTime = System.currentTimeMillis();
				// Two taps less than 300 ms apart send one jump. For example, taps at 1000 and
				// 1250 ms trigger it, but taps at 1000 and 1400 ms do not. A tap that jumps
				// starts no new pair.
				if (clickTime - lastClickTimeFW < DOUBLE_CLICK_TIME_DELTA) {
					if (!RealCam.devicePlayControl(RealCam.UI_TXPLY_JMPFW, 0))
						toastMsg(R.string.Jump_forward_fail);
					Log.d("tobin", "iv_forward onDoubleClick");
					lastClickTimeFW = 0;
				} else {
					lastClickTimeFW = clickTime;
				}
			}
		});
		
		iv_backword = findViewById(R.id.iv_backword);
		iv_backword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				long clickTime = System.currentTimeMillis();
				// Same double-tap pairing as the forward button, with its own timestamp.
				if (clickTime - lastClickTimeBW < DOUBLE_CLICK_TIME_DELTA) {
					if (!RealCam.devicePlayControl(RealCam.UI_TXPLY_JMPBW, 0))
						toastMsg(R.string.Jump_backward_fail);
					Log.d("tobin", "iv_backward onDoubleClick");
					lastClickTimeBW = 0;
				} else {
					lastClickTimeBW = clickTime;
				}
			}
		});

		now_time = findViewById(R.id.now_time);
		total_time = findViewById(R.id.total_time);
		total_time.setText(intToDate(mMoveLen));

		seek = findViewById(R.id.seek);
		Log.d("tobin", "mFilePos ~~" + mFilePos);

		seek.setMax(mMoveLen);
		seek.setEnabled(true);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

			}
		});
		
		init();
		// Needs mTotalFileCount, so it must run after getExtraFromIntent.
		mLastVideoIndex = findLastVideoIndex();
	}

	// Index of the last MP4 in the device file list, or 0 if none is found
	private int findLastVideoIndex() {
		int i;
		// The loop stops above 0, so index 0 is never tested, and a count of 0 or 1 yields 0.
		for (i = (mTotalFileCount - 1); i > 0; i--) {
			if (RealCam.getFileNameInIndex(i, 1).contains(".MP4"))
				break;
		}
		return i;
	}
	
	@Override
	protected void onStart() {
		// Registered before super.onStart so the preview UI has its callback when it is used.
		mPreviewUi.setCallback(mPreviewUiCallback);
		mIsOnStart = true;
		super.onStart();
		mPreviewUi.setHardwareDecode(false);
		startPreview();
		mPreviewThread.clearQueue();
		mPreviewThread.onResume();
		mPreviewUi.initView();
	}

	@Override
	protected void onStop() {
		// Cleared first so onVideo stops queuing frames while the pipeline is torn down.
		mIsOnStart =false;
		mPreviewThread.clearQueue();
		mPreviewThread.onPause();
		
		if (mSurface != null) {
			try {
				mSurface.release();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared in finally so a failed release still drops the reference; notifyCallback
				// checks it before rendering.
				mSurface = null;
			}
		}
		if (mHwSurface != null) {
			try {
				mHwSurface.release();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mHwSurface = null;
			}
		}
		mPreviewUi.uninitView();

        stopPreview();
		// Freed last, because the renderer and mPreviewThread both hold mSwDecoder.
		swDecodeDealloc();
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
    	releaseWakeLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	acquireWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RealCam.stopDeviceFilePlay();
		mAudioUtil.stopPlay();
		mAudioUtil.releaseAudioTrack();
	}

	private void updateSeekPos(final int pos) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Positions past the length are ignored. With mMoveLen 120, a position of 120 on
				// the last video opens the end dialog, and 121 does nothing.
				if (pos > mMoveLen)
					return;

				if (pos >= mMoveLen && mFilePos == mLastVideoIndex) {
					openAlertDialog(mBuilder);
					mEndCount++;
				}

				if (seek !=null)
					seek.setProgress(pos);
				now_time.setText(intToDate(pos) + "/");
			}
		});
	}
	
	Decoder.Notify mNotify = new Decoder.Notify() {

		@Override
		public void onNotify(int errno) {

			// Only errno -100 is acted on; it closes the hardware decoder.
			if (errno == -100) {
				closeHWDecoder();
			}
		}
	};

	RealCam.Callback mCallback = new RealCam.Callback() {

		@Override
		public void onVideo(long time, byte[] data) {
			Log.d("Tobin", "corin onvideo");
			// Big-endian position from bytes 1 and 2: 0x01 and 0x2C give 256 + 44 = 300. The seek
			// bar is updated before the start check, so it moves even while stopped.
			int position = ((data[1] << 8) + (data[2] & 0xFF));
			updateSeekPos(position);
			// Timestamp is scaled by 10 before it goes into the VideoObject.
			time *= 10;
			if (!mIsOnStart) {
				return;
			}

			VideoObject videoObject = new VideoObject(data, 0, time);
			mPreviewThread.putVideoFrame(videoObject);
		}

		@Override
		public void onFWInfo(byte[] data) {

		}

		@Override
		public void onHeartBeatEvent(int event) {

		}

		@Override
		public void onUpdateFWPercent(int type, int percent) {

		}

		@Override
		public void onAudio(long time, byte[] data) {
			// Audio is queued whether or not the activity is started.
			AudioObject audioObject = new AudioObject(data, time);
			mAudioUtil.putAudioData(audioObject);
		}

		@Override
		public void onNotify(int type, byte[] data) {
			// Little-endian file index from bytes 0 and 1: 0x05 and 0x00 give 5.
			int i = (data[1] << 8) + (data[0] & 0xFF);
			Log.d("Tobin", "opcode =" + type + " i=" + i);
			mFilePos = i;
			// Both fields are written on the callback thread; the UI changes are posted to the UI
			// thread.
			mMoveLen = RealCam.getVideoLength(i);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					seek.setMax(mMoveLen);
					total_time.setText(intToDate(mMoveLen));
				}
			});
		}
	};

	VideoDecoder.OnNotifyCallback notifyCallback = new VideoDecoder.OnNotifyCallback() {

		@Override
		public void onNotify(String message, int flag) {

			switch (flag) {
			case 16: // frame ready to draw
				// The surface is nulled in onStop, so late frames after that are not drawn.
				if (mSurface == null)
					return;
				mPreviewUi.getSWTextureView().requestRender();
				break;
		case 17: // decode error
			Log.d(TAG , "JNI_NOTIFY_DECODE_ERROR ="+ message);
			mPreviewThread.setDecodeErrorFlag(true);
			break;    
			case 10: // current resolution
				Log.d(TAG , "JNI_NOTIFY_CURRENT_RESOLUTION ="+ message);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Turns seconds into hh:mm:ss: 3725 gives 01:02:05. Hours above 99 print more than two digits.
	 */
	private String intToDate(int time) {
		String hh = "00";
		String mm = "00";
		String ss = "00";

		if (time >= 3600) {
			int HH = time / 3600;
			hh = String.format("%02d", HH);
			time = time % 3600;
		}

		if (time >= 60) {
			int MM = time / 60;
			mm = String.format("%02d", MM);
			time = time % 60;
		}

		ss = String.format("%02d", time);

		return hh + ":" + mm + ":" + ss;
	}

	private void init() {
		mPreviewLayout = findViewById(R.id.preview2);

		mPreviewUi = new PreviewUi(mPreviewLayout, 1, this);
        // This must run first, because the renderer and PreviewUtil both take mSwDecoder.
        swDecodeInit(2);
		mRender = new GLESRendererImpl(this,mSwDecoder);
		mPreviewUi.getSWTextureView().setRenderer(mRender);
		// RENDERMODE_WHEN_DIRTY means a frame is drawn only when notifyCallback calls
		// requestRender for case 16.
		mPreviewUi.getSWTextureView().setVisibility(View.GONE);
		mPreviewUi.getSWTextureView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mPreviewThread = new PreviewUtil(mSwDecoder);
		mPreviewThread.mIsplayback = true;
		VideoDecoder.setNotifyCallback(notifyCallback);
		setViewScale(mPreviewLayout, 1);
	}
	
	// mode 1: fit screen width at 16:9, otherwise fit screen height at 16:9
	private void setViewScale(View v, int mode) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		if (mode == 1) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, (width * 9 / 16));
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			v.setLayoutParams(lp);
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((height * 16 / 9), height);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			v.setLayoutParams(lp);
		}

	}

	private void getExtraFromIntent() {

		Intent i = getIntent();
		// Keys are the enum names, such as "POS". Missing ints default to 0.
		mFileName = i.getStringExtra(String.valueOf(INTENT_DATA.NAME));
		mFilePos = i.getIntExtra(String.valueOf(INTENT_DATA.POS), 0);
		mTotalFileCount = i.getIntExtra(String.valueOf(INTENT_DATA.TOTAL_FILE_COUNT), 0);
		// Read here because onCreate uses mMoveLen for the total time and the seek bar maximum
		// right after this call.
		mMoveLen = RealCam.getVideoLength(mFilePos);
		Log.d(TAG, "mTotalFileCount =" + mTotalFileCount);
		Log.d(TAG, "getExtraFromIntent nam=" + mFileName);

	}

	private void startPreview() {
		// Skips a second start when the thread is already previewing.
		if (mPreviewThread.isPreview())
			return;

		mPreviewThread.startPreview();
	}
	
	private void stopPreview() {
		// Lifts the pause set in onStop before the stop is requested.
		mPreviewThread.onResume();
		mPreviewThread.stopPreview();	
	}
	
}
