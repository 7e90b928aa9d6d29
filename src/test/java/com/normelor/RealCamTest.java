/*
 * Tests RealCam under Robolectric. The first test plays the camera on a loopback socket at port
 * 50035. It checks the heartbeat that libInit sends, replies with a firmware-info packet and a
 * bare header, and checks that each reaches the callback and that nothing arrives after libUninit.
 * The second test checks WEP key lengths, the firmware check, short encoding and audio header
 * framing, and that two TWC commands raise no uncaught exception on any thread they start.
 */
package com.normelor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RealCamTest {

    /**
     * Filled from RealCam's callback thread; poll with a timeout lets each check wait for
     * delivery.
     */
    private final BlockingQueue<Object> delivered = new LinkedBlockingQueue<>();

    private final RealCam.Callback callback = new RealCam.Callback() {
        public void onVideo(long time, byte[] data) {
        }

        public void onAudio(long time, byte[] data) {
        }

        public void onFWInfo(byte[] mac) {
            // A copy is stored so the assertion sees the bytes as they were at delivery.
            delivered.add(mac.clone());
        }

        public void onHeartBeatEvent(int event) {
            delivered.add(event);
        }

        public void onNotify(int result, byte[] data) {
        }

        public void onUpdateFWPercent(int type, int percent) {
        }
    };

    @Test
    public void heartbeatReachesCameraAndRepliesReachCallback() throws Exception {
        RealCam.setCallback(callback);
        // Bound before libInit so the first heartbeat is caught; the 3000 ms timeout makes receive
        // fail instead of hanging.
        try (DatagramSocket camera = new DatagramSocket(50035, InetAddress.getByName("127.0.0.1"))) {
            camera.setSoTimeout(3000);
            RealCam.libInit(RuntimeEnvironment.getApplication(), 0);
            DatagramPacket beat = new DatagramPacket(new byte[64], 64);
            camera.receive(beat);
            // Sixteen bytes are expected: the first 8 of BEACON_DATA1, the app's UDP port as two
            // bytes from intToByteShort, then six fixed bytes.
            byte[] expected = new byte[16];
            System.arraycopy(RealCam.BEACON_DATA1, 0, expected, 0, 8);
            System.arraycopy(RealCam.intToByteShort((short) RealCam.getUdpPort()), 0, expected, 8, 2);
            System.arraycopy(new byte[]{(byte) 0xC3, 0x75, (byte) 0xC3, 0x76, (byte) 0xC3, 0x77}, 0, expected, 10, 6);
            assertArrayEquals(expected, Arrays.copyOf(beat.getData(), beat.getLength()));

            // Replies go to the address the heartbeat came from.
            SocketAddress app = beat.getSocketAddress();
            byte[] header = Arrays.copyOf(RealCam.BEACON_DATA1, 8);
            byte[] info = {0x35, 0x31, 0x30, 1, 2, 3, 4, 5, 6, 7};
            // 18 bytes: the 8-byte header followed by the 10 info bytes.
            byte[] packet = Arrays.copyOf(header, 8 + info.length);
            System.arraycopy(info, 0, packet, 8, info.length);
            camera.send(new DatagramPacket(packet, packet.length, app));
            byte[] fw = (byte[]) delivered.poll(5, TimeUnit.SECONDS);
            // Only the first 10 bytes are compared, so the delivered array may be longer.
            assertArrayEquals(info, Arrays.copyOf(fw, info.length));

            // A bare 8-byte header whose last byte is WD_OP_STA_ALIVE must come back as a
            // heartbeat event with that value.
            header[7] = RealCam.WD_OP_STA_ALIVE;
            camera.send(new DatagramPacket(header, 8, app));
            assertEquals(RealCam.WD_OP_STA_ALIVE, delivered.poll(5, TimeUnit.SECONDS));

            RealCam.libUninit();
            assertFalse(RealCam.isInit());
            camera.send(new DatagramPacket(packet, packet.length, app));
            camera.send(new DatagramPacket(header, 8, app));
            // After libUninit, both replies must go undelivered for 300 ms.
            assertNull(delivered.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // Repeated in finally so a failed assertion does not leave the library running or the
            // callback set for the next test.
            RealCam.libUninit();
            RealCam.setCallback(null);
        }
    }

    @Test
    public void commandsAndEncodingRules() throws Exception {
        // A 20-byte key is accepted, 21 bytes is rejected, and null is accepted.
        assertTrue(RealCam.setWEP(new byte[20]));
        assertFalse(RealCam.setWEP(new byte[21]));
        assertTrue(RealCam.setWEP(null));

        // "510A" passes, while "511A" and "410A", each differing in one of the first three
        // characters, fail.
        assertTrue(RealCam.checkFw("510A".getBytes()));
        assertFalse(RealCam.checkFw("511A".getBytes()));
        assertFalse(RealCam.checkFw("410A".getBytes()));

        // Big-endian: 0xC3 * 256 + 0x73 = 49920 + 115 = 50035.
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x73}, RealCam.intToByteShort((short) 50035));

        byte[] pcm = {9, 8, 7, 6, 5};
        // Without a header the output equals the input; with one, it is genAudio32Header's bytes
        // followed by the PCM; a length of 0 gives null.
        assertArrayEquals(pcm, RealCam.audio32Encode(pcm, pcm.length, false));
        byte[] header = new byte[100];
        int headerLength = RealCam.genAudio32Header(header, pcm.length);
        byte[] withHeader = RealCam.audio32Encode(pcm, pcm.length, true);
        assertEquals(headerLength + pcm.length, withHeader.length);
        assertArrayEquals(Arrays.copyOf(header, headerLength), Arrays.copyOf(withHeader, headerLength));
        assertArrayEquals(pcm, Arrays.copyOfRange(withHeader, headerLength, withHeader.length));
        assertNull(RealCam.audio32Encode(pcm, 0, false));

        List<Throwable> errors = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from threads the commands start, which would otherwise go unnoticed
        // by the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            // Threads that exist before the commands are left out, so only new ones are joined, up
            // to 2 s each.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            RealCam.sendTWCCmd((byte) RealCam.UI_TWC_PAIRING, new byte[]{1});
            RealCam.sendTWCCmd((byte) RealCam.UI_APPTWC_SET_PRVSRC, new byte[]{1, 2}, 2);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t)) {
                    t.join(2000);
                }
            }
            assertTrue(errors.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
