/*
 * Shows the live camera picture. onCreate builds the audio player, the decoder with its GL
 * renderer and the PreviewUtil thread that feeds it, then joins the Wi-Fi named in the Intent,
 * asking for a password when none was passed. onStart registers the RealCam and decoder callbacks,
 * initialises the library and sends the start command; onStop undoes these steps. Video from
 * RealCam.Callback goes to the preview queue and audio goes to AudioUtil. A decoder notification
 * with flag 16 triggers a GL redraw. The file button runs the device file window between
 * deviceFileInit and deviceFileUninit.
 */
package com.normelor.receive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.VideoCodec.VideoDecoder;
import com.android.opengl.GLESRendererImpl;
import com.maiheng.rearcamera.R;
import com.module.AudioUtil;
import com.module.NetworkUtil;
import com.normelor.RealCam;
import com.normelor.module.PreviewUtil;
import com.quatetec.decoder.AudioObject;
import com.quatetec.decoder.VideoObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live view of the chosen camera, with the device file browser and the album.
 */
public class NewMainActivity extends BaseVedioActivity {

	public static final String SNAPSHOT_PATH = Environment.getExternalStorageDirectory() + "/iRealCam2/Snapshot";
	/**
	 * Cleared by FileFolderPopWindow before a device file opens, so onStop keeps the link.
	 */
	public static boolean mIsCloseJNILibrary = true;

	private String mSSID;
	private int mPos;
	private NetworkUtil mNetworkUtil;
	private PreviewUi mPreviewUi;
	private FileFolderPopWindow mFileFolderPopWindow;
	/**
	 * A single thread handed to the file window and shut down in onDestroy.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_main);

		mAudioUtil = new AudioUtil(this);
		mAudioUtil.setupAudioTrack();
		// Playback starts at creation and runs across onStop until onDestroy, so audio queued by
		// onAudio plays as soon as it arrives.
		mAudioUtil.startPlay();

		RelativeLayout preview1 = findViewById(R.id.preview1);
		mPreviewUi = new PreviewUi(preview1, 0, this);
		swDecodeInit(2);
		mRender = new GLESRendererImpl(this, mSwDecoder);
		mPreviewUi.getSWTextureView().setRenderer(mRender);
		// With RENDERMODE_WHEN_DIRTY a frame is drawn only when requestRender is called, which
		// notifyCallback does on flag 16.
		mPreviewUi.getSWTextureView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mPreviewThread = new PreviewUtil(mSwDecoder);
		mPreviewThread.setAudioUtil(mAudioUtil);

		mFileFolderPopWindow = new FileFolderPopWindow(this);
		mFileFolderPopWindow.setExecutor(mExecutorService);
		mFileFolderPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mFileFolderPopWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Dismissing the window ends the device file session that the file button started.
		mFileFolderPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				RealCam.deviceFileUninit();
			}
		});
		findViewById(R.id.btn_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RealCam.deviceFileInit();
				mFileFolderPopWindow.showAtLocation((View) findViewById(R.id.rl_main), Gravity.CENTER, 0, 0);
			}
		});
		findViewById(R.id.btn_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewMainActivity.this, BrowserPicActivity.class));
			}
		});

		mNetworkUtil = new NetworkUtil(this);
		Intent intent = getIntent();
		mSSID = intent.getStringExtra(WiFiListActivity.ViewHolder.NAME);
		mPos = intent.getIntExtra(WiFiListActivity.ViewHolder.POS, 0);
		String pwd = intent.getStringExtra(WiFiListActivity.ViewHolder.PWD);
		// With no saved password nothing is joined until Ok is pressed in the dialog.
		if (StringUtils.isEmpty(pwd)) {
			askPassword();
		} else {
			mNetworkUtil.connectWifi(mSSID, pwd);
		}
	}

	/**
	 * A password typed here is used to join and handed back to the list with result 101.
	 */
	private void askPassword() {
		final EditText et_pwd = new EditText(this);
		AlertDialog.Builder builder = getAlertDialogBuilder(this);
		builder.setTitle(R.string.Input_password);
		builder.setView(et_pwd);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String pwd = et_pwd.getText().toString();
				// setResult only records the result; the caller receives it when this activity
				// finishes. An empty typed password joins the network as open.
				setResult(101, new Intent().putExtra(WiFiListActivity.ViewHolder.POS, mPos)
						.putExtra(WiFiListActivity.ViewHolder.PWD, pwd));
				mNetworkUtil.connectWifi(mSSID, pwd);
			}
		});
		// Cancel leaves the activity with no Wi-Fi request made.
		builder.setNegativeButton(R.string.Cancel, null);
		openAlertDialog(builder);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset on every start, so onStop closes the library unless FileFolderPopWindow clears the
		// flag in the meantime.
		mIsCloseJNILibrary = true;
		RealCam.setCallback(mCallback);
		VideoDecoder.setNotifyCallback(notifyCallback);
		RealCam.libInit(this, 0);
		mPreviewUi.setCallback(mPreviewUiCallback);
		// Software decoding is always chosen here, so initView shows the GL view.
		mPreviewUi.setHardwareDecode(false);
		if (!mPreviewThread.isPreview()) {
			mPreviewThread.startPreview();
		}
		// Drops frames left over from before the last stop.
		mPreviewThread.clearQueue();
		mPreviewThread.onResume();
		mPreviewUi.initView();
		// Sent last, after the callbacks, the preview thread and the view are ready.
		RealCam.sendStartCmd(new byte[0]);
	}

	@Override
	protected void onStop() {
		// The camera is stopped first, then the preview queue is cleared and the thread paused.
		RealCam.sendStopCmd();
		mPreviewThread.clearQueue();
		mPreviewThread.onPause();
		// With mSurface null, a flag 16 notification no longer requests a render.
		mSurface = null;
		mPreviewUi.uninitView();
		mPreviewThread.onResume();
		mPreviewThread.stopPreview();
		// The library stays open while a device file is being opened from the file window.
		if (mIsCloseJNILibrary) {
			RealCam.libUninit();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued tasks still run, but no new ones are accepted.
		mExecutorService.shutdown();
		mAudioUtil.stopPlay();
		mAudioUtil.releaseAudioTrack();
		swDecodeDealloc();
	}

	RealCam.Callback mCallback = new RealCam.Callback() {

		@Override
		public void onVideo(long time, byte[] data) {
			// Frames are only queued here; the PreviewUtil thread decodes them.
			mPreviewThread.putVideoFrame(new VideoObject(data, 0, time));
		}

		@Override
		public void onAudio(long time, byte[] data) {
			mAudioUtil.putAudioData(new AudioObject(data, time));
		}

		@Override
		public void onFWInfo(byte[] data) {
			printLog("onFWInfo " + data.length);
		}

		@Override
		public void onHeartBeatEvent(int event) {
			printLog("onHeartBeatEvent " + event);
		}

		@Override
		public void onNotify(int result, byte[] data) {

		}

		@Override
		public void onUpdateFWPercent(int type, int percent) {

		}
	};

	VideoDecoder.OnNotifyCallback notifyCallback = new VideoDecoder.OnNotifyCallback() {

		@Override
		public void onNotify(String msg, int flag) {
			// Flag 16 redraws only while a surface is set, and flag 17 marks a decode error on the
			// preview thread. Other flags are ignored.
			if (flag == 16 && mSurface != null) {
				mPreviewUi.getSWTextureView().requestRender();
			} else if (flag == 17) {
				mPreviewThread.setDecodeErrorFlag(true);
			}
		}
	};
}
