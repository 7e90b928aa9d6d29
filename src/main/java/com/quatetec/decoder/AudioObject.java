package com.quatetec.decoder;

public class AudioObject {
	private byte[] mdata = null;
	private long mTimeStamp;

	/**
	 * Stores the caller's array itself, not a copy; getData returns that same array.
	 */
	public AudioObject(byte[] obj, long timestamp) {
		mdata = obj;
		mTimeStamp = timestamp;
	}

	public byte[] getData() {
		return mdata;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
}
