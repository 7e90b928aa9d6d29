package com.quatetec.decoder;

/**
 * The class maintains the video and audio frame buffer and other information
 * 
 */
public class FrameObject {

	/**
	 * The timestamp
	 */
	private long mTimeStamp = 0;

	/**
	 * The video or audio frame buffer
	 */
	private byte[] mData = null;

	/**
	 * Set only by the short constructor; mData then stays null, and the reverse for byte frames.
	 */
	private short[] mShortData = null;

	/**
	 * The indicator of i frame
	 */
	private boolean isI;

	/**
	 * Constructor of FrameObject
	 * 
	 * @param obj
	 *            The video or audio frame buffer
	 * @param timestamp
	 *            The timestamp
	 */
	public FrameObject(byte[] obj, long timestamp) {
		mTimeStamp = timestamp;
		// Stores the caller's array, not a copy, so later writes to it show through getData.
		mData = obj;
		// Only setIFlag can mark a frame as an i frame.
		isI = false;
	}

	public FrameObject(short[] obj, long timestamp) {
		mTimeStamp = timestamp;
		mShortData = obj;
		isI = false;
	}

	/**
	 * Get the indicator of i frame
	 * 
	 * @return the i frame indicator
	 */
	public boolean getIFlag() {
		return isI;
	}

	/**
	 * Set the indicator of i frame
	 * 
	 * @param isIFrame
	 *            The indicator of i frame
	 */
	public void setIFlag(boolean isIFrame) {
		isI = isIFrame;
	}

	/**
	 * Get the video or audio frame buffer
	 * 
	 * @return the video or audio frame buffer
	 */
	public byte[] getData() {
		return mData;
	}

	public short[] getShortData() {
		return mShortData;
	}

	/**
	 * Get the timestamp
	 * 
	 * @return the timestamp
	 */
	public long getTimeStamp() {
		return mTimeStamp;
	}

}
