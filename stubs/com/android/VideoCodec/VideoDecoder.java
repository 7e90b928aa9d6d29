/*
 * Stand-in for the native video decoder library's VideoDecoder (its notify channel to Java),
 * written from this project's callers: PlaybackActivity sets the callback, SWDecoder reports.
 */
package com.android.VideoCodec;

public class VideoDecoder {
	private static OnNotifyCallback sCallback;

	public interface OnNotifyCallback {
		void onNotify(String msg, int flag);
	}

	public static void setNotifyCallback(OnNotifyCallback callback) {
		sCallback = callback;
	}

	static void sendNotify(String msg, int flag) {
		OnNotifyCallback cb = sCallback;
		if (cb != null)
			cb.onNotify(msg, flag);
	}
}
