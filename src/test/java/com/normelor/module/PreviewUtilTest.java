package com.normelor.module;

import com.android.VideoCodec.SWDecoder;
import com.module.AudioUtil;
import com.quatetec.decoder.AudioObject;
import com.quatetec.decoder.VideoObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** PreviewUtil's frame rules, seen through what reaches the decoder. */
@RunWith(RobolectricTestRunner.class)
public class PreviewUtilTest {
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private final List<Integer> want = new ArrayList<>();
    private final CountDownLatch hold = new CountDownLatch(1);
    private volatile int holdAt = -1;
    private volatile Thread held;
    private PreviewUtil util;
    private int id;

    private void start(boolean playback) throws Exception {
        util = new PreviewUtil(new SWDecoder(2) {
            @Override
            public void decode(byte[] buf, int len) {
                decoded.add(Arrays.copyOf(buf, len));
                if (decoded.size() == holdAt) {
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    held = Thread.currentThread();
                }
            }
        });
        util.mIsplayback = playback;
        util.startPreview();
        // the decode thread clears the queue as it starts: wait until it waits for frames
        awaitWaiting(decodeThread());
    }

    private Thread decodeThread() throws Exception {
        Field f = PreviewUtil.class.getDeclaredField("mVideoDecodeThread");
        f.setAccessible(true);
        return (Thread) f.get(util);
    }

    private static void awaitWaiting(Thread t) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ((t == null || t.getState() != Thread.State.WAITING) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    @After
    public void tearDown() {
        hold.countDown();
        util.onResume();
        util.stopPreview();
    }

    /** Queues a frame: the given head bytes, then an id in bytes 8-9; returns the id. */
    private int put(int... head) {
        byte[] f = new byte[10];
        for (int i = 0; i < head.length; i++) f[i] = (byte) head[i];
        f[8] = (byte) (++id >> 8);
        f[9] = (byte) id;
        util.putVideoFrame(new VideoObject(f, 0, id));
        return id;
    }

    private int live(int b4, int b6, int b7) {
        return put(0, 0, 0, 1, b4, 0, b6, b7);
    }

    /** A frame in the camera's playback form: 0xAA, position, drop count, then the NAL. */
    private int play(int drops, int b4, int b6, int b7) {
        return put(0xAA, 0, 0, drops, b4, 0, b6, b7);
    }

    private static int id(byte[] f) {
        return (f[8] & 0xff) << 8 | (f[9] & 0xff);
    }

    /** Waits until the frames in want have been decoded, and checks that nothing else was. */
    private void expectDecoded() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (decoded.size() < want.size() && System.currentTimeMillis() < end) Thread.sleep(5);
        List<Integer> ids = new ArrayList<>();
        for (byte[] f : decoded) ids.add(id(f));
        assertEquals(want, ids);
    }

    @Test
    public void liveCountersDropsResetAndPause() throws Exception {
        start(false);
        want.add(live(0x67, 0, 0));
        for (int v = 2; v <= 0xfe; v += 2) want.add(live(0x41, v, 0));
        // past 0xFE the counter is nudged to odd values, then back to even past 0xFF
        for (int v = 1; v <= 0xff; v += 2) want.add(live(0x41, v, 0));
        want.add(live(0x41, 0, 0));
        // a wrong counter drops this and the following P frames, until a key frame
        live(0x41, 4, 0);
        live(0x41, 4, 0);
        live(0x41, 2, 3);
        want.add(live(0x67, 0, 0));
        want.add(live(0x41, 2, 0));
        want.add(live(0x41, 2, 3)); // 02/03 resets the counter
        expectDecoded();
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(decoded.get(0), 5));

        holdAt = want.size() + 1;
        want.add(live(0x41, 4, 0));
        expectDecoded();
        live(0x67, 0, 0); // cleared by onPause
        util.onPause();
        int a = live(0x41, 2, 0), b = live(0x41, 4, 0);
        hold.countDown();
        for (int i = 0; held == null && i < 1000; i++) Thread.sleep(5);
        awaitWaiting(held);
        assertEquals(2, util.getDecodeQueueSize()); // paused: not decoded
        expectDecoded();
        util.onResume();
        want.add(a);
        want.add(b);
        expectDecoded();
    }

    @Test
    public void playbackHeaderRewriteAndCounters() throws Exception {
        start(true);
        want.add(play(0, 0x67, 0, 0));
        for (int v = 2; v <= 0x100; v += 2) want.add(play(0, 0x41, v, 0));
        want.add(play(0, 0x41, 2, 0));
        want.add(play(3, 0x41, 8, 9)); // 3 dropped by the camera
        want.add(play(0, 0x41, 10, 11));
        want.add(play(0, 0x41, 13, 1)); // picture order 1 flips the parity
        want.add(play(2, 0x41, 16, 3));
        play(0, 0x41, 20, 5);
        play(0, 0x41, 20, 5);
        want.add(play(0, 0x67, 0, 0));
        want.add(put(0xAA, 0xD8, 0xFF, 0xE0));
        expectDecoded();
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(decoded.get(0), 5));
        // a JPEG frame reaches the decoder with its FF D8 FF marker
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(decoded.get(want.size() - 1), 3));
    }

    @Test
    public void stopWhilePausedEndsTheDecodeThread() throws Exception {
        start(false);
        Thread t = decodeThread();
        util.onPause();
        want.add(live(0x67, 0, 0));
        expectDecoded();
        awaitWaiting(t);
        util.stopPreview();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void audioFramesGoOnToThePlayer() throws Exception {
        start(false);
        AtomicInteger played = new AtomicInteger();
        util.setAudioUtil(new AudioUtil(null) {
            @Override
            public void putAudioData(AudioObject audio) {
                played.incrementAndGet();
            }
        });
        Thread feeder = new Thread(() -> {
            for (int i = 0; i < 1001; i++) util.putAudioFrame(new AudioObject(new byte[2], i));
        });
        feeder.start();
        feeder.join(5000);
        assertEquals(1001, played.get());
    }
}
