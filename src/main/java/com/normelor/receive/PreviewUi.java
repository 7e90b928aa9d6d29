/*
 * Stacks two full-size preview views in the given layout and tells a Callback when either one's
 * surface is created. initView reads setHardwareDecode's flag once to pick the visible view, so
 * that flag must be set beforehand. Each holder gets its own HolderCallback, which knows which
 * view it serves.
 */
package com.normelor.receive;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * One preview area: a GLSurfaceView for the software-decoded picture and a SurfaceView for the
 * hardware decoder. initView shows the one picked by setHardwareDecode; surface creation is
 * reported to the Callback only between initView and uninitView.
 */
public class PreviewUi {

	public interface Callback {
		void onDebugNotify();

		void onSWSurfaceCreated(Surface surface);

		void onHWSurfaceCreated(Surface surface);
	}

	private GLSurfaceView mSWView;
	private SurfaceView mHWView;
	private Callback mCallback;
	private boolean mHardwareDecode = false;
	private boolean mInit = false;

	public PreviewUi(RelativeLayout parent, int index, Activity activity) {
		mSWView = new GLSurfaceView(activity);
		// GLSurfaceView needs the client version set before a renderer is attached, which
		// NewMainActivity does afterwards.
		mSWView.setEGLContextClientVersion(2);
		mHWView = new SurfaceView(activity);
		parent.addView(mSWView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Added second, so it sits above the software view; only one of the two is visible at a
		// time.
		parent.addView(mHWView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mSWView.getHolder().addCallback(new HolderCallback(false));
		mHWView.getHolder().addCallback(new HolderCallback(true));
	}

	public GLSurfaceView getSWTextureView() {
		return mSWView;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void setHardwareDecode(boolean hardware) {
		mHardwareDecode = hardware;
	}

	public void initView() {
		mInit = true;
		mSWView.setVisibility(mHardwareDecode ? View.GONE : View.VISIBLE);
		mHWView.setVisibility(mHardwareDecode ? View.VISIBLE : View.GONE);
	}

	public void uninitView() {
		mInit = false;
		mSWView.setVisibility(View.GONE);
		mHWView.setVisibility(View.GONE);
	}

	private class HolderCallback implements SurfaceHolder.Callback {
		private final boolean mHW;

		HolderCallback(boolean hw) {
			mHW = hw;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A surface created before initView or after uninitView is dropped, and it is not
			// reported later either.
			if (!mInit || mCallback == null)
				return;
			if (mHW)
				mCallback.onHWSurfaceCreated(holder.getSurface());
			else
				mCallback.onSWSurfaceCreated(holder.getSurface());
		}

		/**
		 * Size changes and destruction are not forwarded.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}
}
