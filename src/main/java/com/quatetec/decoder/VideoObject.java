package com.quatetec.decoder;

public class VideoObject {
	private byte[] mdata = null;
	private int mChannel = -1;
	private long mTimeStamp;

	/**
	 * Stores the caller's array itself, not a copy; getData returns that same array.
	 */
	public VideoObject(byte[] obj, int channel, long timestamp) {
		mdata = obj;
		mChannel = channel;
		mTimeStamp = timestamp;
	}

	public byte[] getData() {
		return mdata;
	}

	public int getChhannel() {
		return mChannel;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
}
