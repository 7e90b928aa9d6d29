package com.Hardware;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 hardware decoder (MediaCodec) drawing to a surface. A failure to create, configure or
 * start the codec is reported as -100.
 */
public class Decoder {

	public interface Notify {
		void onNotify(int errno);
	}

	private Surface mSurface;
	private Notify mNotify;
	private MediaCodec mCodec;

	public Decoder(Surface surface, int index, Notify notify) {
		mSurface = surface;
		mNotify = notify;
	}

	public void initial(int width, int height, int type, byte[] sps, byte[] pps) {
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
			mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			mCodec.configure(format, mSurface, null, 0);
			mCodec.start();
		} catch (Exception e) {
			e.printStackTrace();
			mNotify.onNotify(-100);
		}
	}

	// Safe after a failed initial: stop may throw on an unstarted codec, release still runs.
	public void stopRunning() {
		if (mCodec == null)
			return;
		try {
			mCodec.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		mCodec.release();
		mCodec = null;
	}
}
