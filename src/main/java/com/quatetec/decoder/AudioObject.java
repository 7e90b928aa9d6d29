package com.quatetec.decoder;

/**
 * An audio frame: FrameObject's buffer, stored as the caller's array itself, and its timestamp.
 */
public class AudioObject extends FrameObject {

	public AudioObject(byte[] obj, long timestamp) {
		super(obj, timestamp);
	}
}
