/*
 * Pairs a byte buffer with a channel number and timestamp, all fixed at construction and read
 * through getters.
 */
package com.quatetec.decoder;

public class VideoObject {
	private byte[] mData = null;
	private int mChannel = -1;
	private long mTimeStamp;

	public VideoObject(byte[] obj, int channel, long timestamp) {
		// Stores the given array reference itself, not a copy.
		mData = obj;
		mChannel = channel;
		mTimeStamp = timestamp;
	}

	public byte[] getData() {
		return mData;
	}

	public int getChannel() {
		return mChannel;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
}
