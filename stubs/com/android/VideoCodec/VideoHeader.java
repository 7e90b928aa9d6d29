/*
 * Stand-in for the native video decoder library's VideoHeader, written from this project's
 * callers: it holds a stream's SPS and PPS for BaseVedioActivity.MediaCodecRun.
 */
package com.android.VideoCodec;

public class VideoHeader {
	private byte[] mSps;
	private byte[] mPps;

	public VideoHeader(byte[] sps, byte[] pps) {
		mSps = sps;
		mPps = pps;
	}

	public byte[] getSPS() {
		return mSps;
	}

	public byte[] getPPS() {
		return mPps;
	}
}
