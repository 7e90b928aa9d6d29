/*
 * Tests PlaybackActivity's decoders on a freshly set-up activity per test, torn down after it
 * along with the static decoder callback. The software test encodes frames with JCodec, feeds them
 * through the activity's video callback in playback form, and records each decoder note as its
 * flag followed by its message. A corrupt frame must give a different note and mark the preview
 * thread's decode as failed. The hardware test registers a shadow AVC decoder that checks the
 * surface and the codec config taken from an encoded frame.
 */
package com.normelor.receive;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.android.VideoCodec.VideoDecoder;
import com.android.VideoCodec.VideoHeader;
import com.normelor.module.PreviewUtil;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

/** PlaybackActivity's decoders: software with its view, and hardware. */
@RunWith(RobolectricTestRunner.class)
public class VideoPipelineTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity.
     */
    private final ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)).setup();
    private final PlaybackActivity activity = controller.get();
    private final Surface surface = new Surface(new SurfaceTexture(0));
    /**
     * Copy-on-write, since the decoder thread adds notes while the test thread reads them.
     */
    private final List<String> notes = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        VideoDecoder.setNotifyCallback(null);
    }

    /**
     * Every frame is encoded from the same unfilled 320x180 picture; the bytes between position
     * and limit are copied out of each encoder buffer.
     */
    private static byte[][] stream(int n) {
        H264Encoder enc = H264Encoder.createH264Encoder();
        Picture pic = Picture.create(320, 180, ColorSpace.YUV420J);
        byte[][] frames = new byte[n][];
        for (int i = 0; i < n; i++) {
            ByteBuffer b = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic))).getData();
            frames[i] = new byte[b.remaining()];
            b.get(frames[i]);
        }
        return frames;
    }

    /** Sends a frame in the playback form: 0xAA, position 0, no drops, NAL. */
    private void play(byte[] f) {
        // Changes the caller's array in place.
        f[0] = (byte) 0xAA;
        f[3] = 0;
        activity.mCallback.onVideo(0, f);
    }

    private void awaitNotes(int n) throws InterruptedException {
        // Waits up to about 5 s (1000 × 5 ms) and returns without failing; the assertion after it
        // reports any shortfall.
        for (int i = 0; notes.size() < n && i < 1000; i++) Thread.sleep(5);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void framesAreDecodedAndRenderedCorruptOnesReported() throws Exception {
        // Passes each note on to the activity's own handler, so it still reacts, then records it.
        VideoDecoder.setNotifyCallback((msg, flag) -> {
            activity.notifyCallback.onNotify(msg, flag);
            notes.add(flag + msg);
        });
        // The GL thread's render-request flag is cleared by reflection, so true afterwards shows
        // the decoded frames asked for a render.
        Object glThread = field(GLSurfaceView.class, "mGLThread").get(activity.mPreviewUi.getSWTextureView());
        Field render = field(glThread.getClass(), "mRequestRender");
        render.set(glThread, false);
        activity.mPreviewUiCallback.onSWSurfaceCreated(surface);
        for (byte[] f : stream(3)) play(f);
        awaitNotes(4);
        // Three frames give a note of flag 10 with the size "320x180", then three notes of flag 16
        // with empty text.
        assertEquals("[10320x180, 16, 16, 16]", notes.toString());
        assertTrue(render.getBoolean(glThread));

        // Hand-made bytes that cannot decode must produce a fifth note with flag 17.
        play(new byte[]{0, 0, 0, 0, 0x67, -1, -1, 0, 0, 0, 1, 0x41, (byte) 0x9a});
        awaitNotes(5);
        assertTrue(notes.get(4).startsWith("17"));
        assertEquals(true, field(PreviewUtil.class, "mDecodeFail").get(activity.mPreviewThread));
    }

    @Test
    public void hardwareDecoderOpensOnTheSurfaceAndCloses() throws Exception {
        // The config is cut from the encoded frame: bytes 0 to 12 as sps and bytes 13 to 20 as
        // pps.
        byte[] f = stream(1)[0], sps = Arrays.copyOf(f, 13), pps = Arrays.copyOfRange(f, 13, 21);
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1024, 1024,
                new CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    public void onConfigured(MediaFormat format, Surface s, MediaCrypto c, int flags) {
                        // Throwing here makes a configure without a surface fail the open.
                        if (s == null) throw new IllegalStateException("no surface");
                        assertSame(surface, s);
                        assertEquals(ByteBuffer.wrap(sps), format.getByteBuffer("csd-0"));
                        assertEquals(ByteBuffer.wrap(pps), format.getByteBuffer("csd-1"));
                    }
                }));
        activity.mVideoHeader = new VideoHeader(sps, pps);
        activity.MediaCodecRun(surface, 2, activity.mNotify);
        assertNotNull(activity.mDecoder);
        // Closing must clear mDecoder, so a later open starts anew.
        activity.closeHWDecoder();
        assertNull(activity.mDecoder);

        // With no surface the open must leave mDecoder null.
        activity.MediaCodecRun(null, 2, activity.mNotify);
        assertNull("-100 closes it", activity.mDecoder);
    }
}
