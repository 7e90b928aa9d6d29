/*
 * Stand-in for the native video library's OpenGL renderer of SWDecoder pictures, written from
 * this project's callers (PlaybackActivity sets it on PreviewUi's GLSurfaceView). It only clears.
 */
package com.android.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.android.VideoCodec.SWDecoder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLESRendererImpl implements GLSurfaceView.Renderer {
	public GLESRendererImpl(Context context, SWDecoder decoder) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
