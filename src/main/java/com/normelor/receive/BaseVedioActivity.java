/*
 * Shared state and setup for video screens: decoders, renderer, the surfaces they draw into, audio
 * and preview helpers, and a screen wake lock. PreviewUi reports its surfaces through
 * mPreviewUiCallback, which stores them in mSurface and mHwSurface for subclasses to hand to
 * MediaCodecRun or the software decoder. The hardware decoder is created in MediaCodecRun and torn
 * down in closeHWDecoder; the wake lock follows the same acquire and release pairing.
 */
package com.normelor.receive;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.Hardware.Decoder;
import com.android.VideoCodec.SWDecoder;
import com.android.VideoCodec.VideoHeader;
import com.android.opengl.GLESRendererImpl;
import com.module.AudioUtil;
import com.normelor.module.PreviewUtil;

/**
 * 视频播放类Activity父类, 可在此扩展扩展播放功能。
 */
public class BaseVedioActivity extends BaseActivity {
    public SWDecoder mSwDecoder;
    public GLESRendererImpl mRender;
    /**
     * Stays null until PreviewUi reports its software surface; mHwSurface likewise waits for the
     * hardware one.
     */
    public Surface mSurface = null;
    public Surface mHwSurface = null;
    public Decoder mDecoder;
    public PreviewUtil mPreviewThread;
    public AudioUtil mAudioUtil;

    /**
     * Must be set before MediaCodecRun, which reads its SPS and PPS.
     */
    public VideoHeader mVideoHeader;

    /**
     * Non-null only between acquireWakeLock and a release that found it held.
     */
    public PowerManager.WakeLock mWakeLock;

    /**
     * Both video activities hand this to their PreviewUi, which reports the surfaces it creates.
     */
    public PreviewUi.Callback mPreviewUiCallback = new PreviewUi.Callback() {

        @Override
        public void onDebugNotify() {

        }

        @Override
        public void onSWSurfaceCreated(Surface surface) {
            Log.d("Tobin", "onSWSurfaceCreated");
            mSurface = surface;
        }

        @Override
        public void onHWSurfaceCreated(Surface surface) {
            mHwSurface = surface;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a Decoder on the given surface with the notify callback, then initialises it at a
     * fixed 1920x1080 with the stream's SPS and PPS; a null mVideoHeader throws here.
     */
    public void MediaCodecRun(Surface surface, int decode_type, Decoder.Notify decoderNotify) {
        mDecoder = new Decoder(surface, 1, decoderNotify);
        mDecoder.initial(1920, 1080, decode_type, mVideoHeader.getSPS(), mVideoHeader.getPPS());
    }

    public void swDecodeInit(int decode_type) {
        Log.d(TAG, "swDecodeInit");
        // decode_type is passed straight through, and init must follow construction before the
        // decoder is used.
        mSwDecoder = new SWDecoder(decode_type);
        mSwDecoder.init();
    }

    /**
     * Requires swDecodeInit to have run first. mSwDecoder is not nulled afterwards.
     */
    public void swDecodeDealloc() {
        mSwDecoder.dealloc();
        mSwDecoder.releaseGLES();
    }

    /**
     * Synchronized so two callers cannot both stop the same decoder; nulling the field makes later
     * calls no-ops until MediaCodecRun creates a new one.
     */
    public synchronized void closeHWDecoder() {
        if (mDecoder != null) {
            mDecoder.stopRunning();
            mDecoder = null;
        }
    }

    /**
     * A String argument binds to this overload at compile time; Integer resource ids still go to
     * BaseActivity's Object version.
     */
    public void toastMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseVedioActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void releaseWakeLock() {
        // Releases only a held lock; after a release the field is nulled, so the next
        // acquireWakeLock creates a fresh lock.
        if(mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public void acquireWakeLock() {
        // A non-null lock is left alone, so repeated calls do not stack acquisitions; the lock is
        // acquired without a timeout and stays held until releaseWakeLock.
        if(mWakeLock == null){
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            //创建WakeLock，参数为电源锁的等级和Log中的Tag标签
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

}
