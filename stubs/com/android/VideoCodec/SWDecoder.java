/*
 * Stand-in for the native video decoder library's software H.264 decoder, written from this
 * project's callers (BaseVedioActivity, PreviewUtil). Decoding is handed to jcodec; one Annex-B
 * frame per decode call. Notifies through VideoDecoder: 10 "WxH" on a new size, 16 when a picture
 * is ready, 17 when a frame can't be decoded.
 */
package com.android.VideoCodec;

import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

public class SWDecoder {
	private H264Decoder mDecoder;
	private byte[][] mBuffer;
	private volatile Picture mPicture;
	private String mSize = "";

	public SWDecoder(int type) {
	}

	public void init() {
		mDecoder = new H264Decoder();
	}

	public void decode(byte[] buf, int len) {
		try {
			List<ByteBuffer> nals = H264Utils.splitFrame(ByteBuffer.wrap(buf, 0, len));
			for (ByteBuffer nal : nals) {
				if ((nal.get(nal.position()) & 0x1f) == 7) {
					ByteBuffer sps = nal.duplicate();
					sps.get();
					Size s = H264Utils.getPicSize(H264Utils.readSPS(sps));
					mBuffer = Picture.create((s.getWidth() + 15) & ~15, (s.getHeight() + 15) & ~15,
							ColorSpace.YUV420J).getData();
				}
			}
			Picture pic = mDecoder.decodeFrameFromNals(nals, mBuffer);
			if (pic == null) {
				VideoDecoder.sendNotify("no picture", 17);
				return;
			}
			String size = pic.getCroppedWidth() + "x" + pic.getCroppedHeight();
			if (!size.equals(mSize)) {
				mSize = size;
				VideoDecoder.sendNotify(size, 10);
			}
			mPicture = pic;
			VideoDecoder.sendNotify("", 16);
		} catch (Exception e) {
			VideoDecoder.sendNotify(String.valueOf(e), 17);
		}
	}

	/** The last decoded picture, or null. */
	public Picture getPicture() {
		return mPicture;
	}

	public void dealloc() {
		mDecoder = null;
		mBuffer = null;
		mPicture = null;
	}

	public void releaseGLES() {
		mPicture = null;
	}
}
