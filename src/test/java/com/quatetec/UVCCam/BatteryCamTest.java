/*
 * Tests BatteryCam against a fake USB camera. A UsbManager subclass, reached through a
 * ContextWrapper, opens Camera connections: their bulk reads on endpoint 0x81 return the blocks
 * the test queues, and their writes to 0x02 are kept. BatteryCam's reader thread turns the blocks
 * into callbacks, which setUp records as strings for expect() to compare in order. The singleton
 * is cleared before each test and after teardown, so every test gets an instance bound to its own
 * fake manager.
 */
package com.quatetec.UVCCam;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BatteryCam reading a USB battery camera whose connection is faked. */
@RunWith(RobolectricTestRunner.class)
public class BatteryCamTest {
    /**
     * Written little-endian into bytes 14 to 21 of every block. Each expected callback ends with
     * it, so BatteryCam passes the timestamp on as read.
     */
    private static final long TS = 0x0102030405060708L;
    private final BlockingQueue<byte[]> blocks = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    /**
     * Interface classes in claim order, and the wValue of each class request written to interface
     * index 1.
     */
    private final List<Integer> claimed = new ArrayList<>(), probes = new ArrayList<>();
    private UsbManager usb;
    private Camera conn;
    private BatteryCam cam;

    /** The camera: reads from 0x81 wait for the queued blocks until closed, writes to 0x02 are kept. */
    private class Camera extends UsbDeviceConnection {
        final AtomicInteger reading = new AtomicInteger();
        /**
         * Volatile because close() runs on the test thread while the reader thread polls closed.
         */
        volatile boolean closed, overlap;

        Camera(UsbDevice d) {
            super(d);
        }

        @Override
        public boolean claimInterface(UsbInterface i, boolean force) {
            claimed.add(i.getInterfaceClass());
            return true;
        }

        @Override
        public int controlTransfer(int type, int req, int value, int index, byte[] buf, int len, int timeout) {
            // the framework's bounds check, which Robolectric's shadow leaves out
            if (len > (buf == null ? 0 : buf.length)) throw new IllegalArgumentException("bounds");
            // Per USB, 0x21 is a host-to-device class request to an interface, and in UVC the high
            // byte of wValue is the control selector. So the expected 0x100, 0x100, 0x200 are two
            // probe writes, then a commit.
            if (type == 0x21 && index == 1) probes.add(value);
            return len;
        }

        @Override
        public void close() {
            closed = true;
            super.close();
        }

        @Override
        public int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            if (ep.getAddress() == 0x02) sent.add(Arrays.copyOf(buf, len));
            if (ep.getAddress() != 0x81) return len;
            if (reading.incrementAndGet() > 1) overlap = true;
            try {
                // Polling in 20 ms steps lets close() end a waiting read quickly, and the -1 is
                // what the reader then gets.
                while (!closed) {
                    byte[] b = blocks.poll(20, TimeUnit.MILLISECONDS);
                    if (b != null) {
                        // Blocks are 16384 bytes, so a read asking for more than that would throw
                        // here.
                        System.arraycopy(b, 0, buf, 0, len);
                        return len;
                    }
                }
                return -1;
            } catch (InterruptedException e) {
                return -1;
            } finally {
                reading.decrementAndGet();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        usb = new UsbManager(app, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice d) {
                return conn = new Camera(d);
            }
        };
        // Cleared first so getInstance builds a new instance with this test's context.
        forget();
        cam = BatteryCam.getInstance(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.USB_SERVICE.equals(name) ? usb : super.getSystemService(name);
            }
        });
        cam.setFrameCallback(new BatteryCam.Framecallback() {
            public void onVideo(int ch, byte[] b, long ts) {
                seen.add("v" + ch + ":" + new String(b, ISO_8859_1) + "@" + ts);
            }

            public void onAudio(int ch, byte[] b, long ts) {
                seen.add("a" + ch + ":" + new String(b, ISO_8859_1) + "@" + ts);
            }

            public void onEvent(int ch, int motion, int audio, int rec, int silent) {
                seen.add("e" + ch + ":" + motion + audio + rec + silent);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        cam.stopRead();
        // Closing sets closed, which frees a reader blocked in bulkTransfer, so the join below can
        // finish instead of waiting out its 5 seconds.
        cam.closeDevice();
        if (cam.mBulkReadThread != null) cam.mBulkReadThread.join(5000);
        forget();
    }

    /** BatteryCam is a singleton: each test gets its own. */
    private static void forget() throws Exception {
        Field f = BatteryCam.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static UsbInterface iface(int cls, int sub, int proto, int... eps) {
        UsbInterface i = new UsbInterface(0, 0, "i", cls, sub, proto);
        Parcelable[] p = new Parcelable[eps.length];
        // Per USB, type 2 is bulk, and addresses with bit 7 set, such as 0x81 and 0x83, are
        // device-to-host.
        for (int k = 0; k < eps.length; k++) p[k] = new UsbEndpoint(eps[k], 2, 512, 0);
        i.setEndpoints(p);
        return i;
    }

    private static UsbDevice device(int vid, UsbInterface... ifs) {
        UsbConfiguration c = new UsbConfiguration(0, "c", 0, 0);
        c.setInterfaces(ifs);
        return new UsbDevice.Builder("/dev/usb/" + vid, vid, BatteryCam.PID, 0, 0, 0,
                "m", "p", "1", new UsbConfiguration[]{c}, "s", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) { return "s"; }
                });
    }

    /** Attaches the camera (video and mass-storage interfaces), finds, opens and reads it. */
    private void open() {
        // Class 14 is USB video; class 8, subclass 6, protocol 0x50 is SCSI mass storage over
        // bulk-only transport.
        UsbDevice dev = device(BatteryCam.VID, iface(14, 2, 0, 0x81), iface(8, 6, 0x50, 0x02, 0x83));
        shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        assertEquals(dev, cam.getConnectDevice());
        assertTrue(cam.openDevice(dev));
        assertEquals(Arrays.asList(14, 8), claimed);
        // The probes are checked without waiting, so they must be sent before startRead returns.
        cam.startRead();
        // the probe and commit settings are sent
        assertEquals(Arrays.asList(0x100, 0x100, 0x200), probes);
    }

    /** A block as the device sends it: header to byte 31, then the data. */
    private static byte[] block(int ch, int aux, int count, int idx, int frame, String data) {
        // Only byte 24 holds the length, so the data must stay under 256 bytes; header bytes that
        // are not set stay 0.
        byte[] b = new byte[16384];
        b[12] = (byte) ch;
        b[13] = (byte) aux;
        ByteBuffer.wrap(b, 14, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(TS);
        b[22] = (byte) count;
        b[23] = (byte) idx;
        b[24] = (byte) data.length();
        b[26] = (byte) frame;
        System.arraycopy(data.getBytes(ISO_8859_1), 0, b, 32, data.length());
        return b;
    }

    private void feed(int ch, int aux, int count, int idx, int frame, String data) {
        blocks.add(block(ch, aux, count, idx, frame, data));
    }

    private void expect(String callback) throws InterruptedException {
        assertEquals(callback, seen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cameraIsOpenedAndReadPerChannelAndTakesAudio() throws Exception {
        assertNull(cam.getConnectDevice());
        open();
        // Channel 6's XY arrives between channel 0's two subframes, yet v6 comes out first,
        // because channel 0 is only complete at subframe 1. Each channel is therefore assembled
        // separately.
        feed(0, 0, 2, 0, 0, "AB");
        feed(6, 0, 1, 0, 0, "XY");
        feed(0, 0, 2, 1, 0, "CD");
        feed(12, 2, 0, 0, 0, "pcm");
        byte[] event = block(1, 4, 0, 0, 0, "");
        // 0x0A is binary 1010, and the expected 0101 lists motion, audio, rec and silent, so those
        // are bits 0 to 3 of byte 27.
        event[27] = 0x0A;
        blocks.add(event);
        expect("v6:XY@" + TS);
        expect("v0:ABCD@" + TS);
        expect("a12:pcm@" + TS);
        expect("e1:0101");

        byte[] pcm = new byte[600];
        Arrays.fill(pcm, (byte) 7);
        cam.sendAudioData(12, pcm);
        // The two writes to 0x02 are a mass-storage command block, then the data.
        byte[] cbw = sent.poll(), data = sent.poll();
        assertEquals("USBC", new String(cbw, 0, 4, ISO_8859_1));
        assertArrayEquals(new byte[]{10, 0x2A, 0, 0, 0, 0, 0, 0, 0, 2}, Arrays.copyOfRange(cbw, 14, 24));
        // Byte 1 is the channel, bytes 4 and 5 hold the length little-endian (0x58 + 2 × 256 =
        // 600), and the samples start at byte 16.
        assertArrayEquals(new byte[]{2, 12, 1, 0, 0x58, 2}, Arrays.copyOf(data, 6));
        assertArrayEquals(pcm, Arrays.copyOfRange(data, 16, 616));

        // unplugged: reading ends
        cam.closeDevice();
        cam.mBulkReadThread.join(5000);
        assertFalse(cam.isPreview());
    }

    @Test
    public void brokenFramesAreDroppedUntilTheNextIFrame() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(device(1, iface(14, 2, 0, 0x81)), true);
        assertNull(cam.getConnectDevice());
        // A camera that is not attached and has only the video interface is refused; claimed is
        // then cleared because open() checks the exact list.
        assertFalse(cam.openDevice(device(BatteryCam.VID, iface(14, 2, 0, 0x81))));
        claimed.clear();
        open();
        // restarted while the reader waits for the device: one reads at a time
        while (conn.reading.get() == 0) Thread.sleep(5);
        cam.stopRead();
        cam.startRead();
        feed(1, 1, 1, 0, 0, "P0");
        feed(1, 0, 1, 0, 1, "I1");
        feed(1, 1, 1, 0, 2, "P2");
        expect("v1:I1@" + TS);
        expect("v1:P2@" + TS);
        // frame 3 lost: P frames wait for an I frame
        feed(1, 1, 1, 0, 4, "P4");
        feed(1, 1, 1, 0, 5, "P5");
        // an I frame missing subframe 1
        feed(1, 0, 3, 0, 6, "a");
        feed(1, 0, 3, 2, 6, "c");
        feed(1, 1, 1, 0, 7, "P7");
        feed(1, 0, 2, 0, 8, "J");
        feed(1, 0, 2, 1, 8, "K");
        expect("v1:JK@" + TS);
        // a P frame missing subframe 1
        feed(1, 1, 2, 0, 9, "x");
        feed(1, 1, 1, 0, 10, "y");
        feed(1, 0, 1, 0, 11, "I");
        expect("v1:I@" + TS);
        assertFalse(conn.overlap);
    }
}
