/*
 * Tests the main screen reached from the Wi-Fi list. The list helper stores a one-entry network
 * list in preferences and taps its row, and each test builds NewMainActivity from the intent that
 * tap started. One test plays the camera on a local UDP socket: it checks beacons, a decoded
 * picture, file mode while the file popup is up, the album start, and that a second stop closes
 * the library and silences beacons. The other checks that an entry without a password prompts for
 * one, returns it with result 101, and that the list stores it.
 */
package com.normelor.receive;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.maiheng.rearcamera.R;
import com.normelor.RealCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    /**
     * camera is one JSON object's text, wrapped here into the stored array.
     */
    private ActivityController<WiFiListActivity> list(String camera) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getSharedPreferences("NormeLorSetting", Context.MODE_PRIVATE).edit()
                .putString("SSID_LIST", "[" + camera + "]").commit();
        ActivityController<WiFiListActivity> list = Robolectric.buildActivity(WiFiListActivity.class).setup();
        ListView lv = list.get().findViewById(R.id.lv_wifi);
        // getChildAt(0) needs the row already laid out, which setup provides.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        return list;
    }

    /**
     * Waits up to the socket timeout; a timeout means no beacon. Otherwise the first 8 bytes of
     * the 64-byte buffer are compared with BEACON_DATA1.
     */
    private static boolean beaconArrives(DatagramSocket socket) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        try {
            socket.receive(p);
        } catch (SocketTimeoutException e) {
            return false;
        }
        return Arrays.equals(RealCam.BEACON_DATA1, Arrays.copyOf(p.getData(), 8));
    }

    @Test
    public void liveViewFromListLinksShowsPictureAndClosesLink() throws Exception {
        // Points the live stream at a local H.264 file, so a picture can be decoded without a
        // camera.
        System.setProperty("realcam.live", new File("stubs/live.h264").getAbsolutePath());
        ActivityController<WiFiListActivity> list = list("{\"NAME\":\"MH_CAM\",\"PWD\":\"pw\"}");
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        // The socket is bound before the main screen starts, so the first beacon is not missed.
        try (DatagramSocket camera = new DatagramSocket(50035, InetAddress.getByName("127.0.0.1"))) {
            camera.setSoTimeout(3000);
            ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class, started).setup();
            NewMainActivity activity = main.get();
            assertTrue(beaconArrives(camera));

            // Decoding runs off the main thread, so the picture is polled for up to 5 s.
            long deadline = System.currentTimeMillis() + 5000;
            while (activity.mSwDecoder.getPicture() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertNotNull(activity.mSwDecoder.getPicture());

            activity.findViewById(R.id.btn_file).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup instanceof FileFolderPopWindow && popup.isShowing());
            // File mode is on only while the popup shows; dismissing it must end it.
            assertTrue(RealCam.isFileinit());
            popup.dismiss();
            assertFalse(RealCam.isFileinit());
            activity.findViewById(R.id.btn_album).performClick();
            assertEquals(BrowserPicActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // The flag is cleared so its value after resume shows what this cycle did.
            NewMainActivity.mIsCloseJNILibrary = false;
            // The first stop keeps the library up; after the resume sets the flag, the next stop
            // must release it.
            main.pause().stop();
            assertTrue(RealCam.isInit());
            main.restart().start().resume();
            assertTrue(NewMainActivity.mIsCloseJNILibrary);
            main.pause().stop();
            assertFalse(RealCam.isInit());
            // With a 500 ms timeout, the loop ends at the first silent wait, so beacons already in
            // flight within 3 s are tolerated.
            camera.setSoTimeout(500);
            deadline = System.currentTimeMillis() + 3000;
            boolean silent = false;
            while (!silent && System.currentTimeMillis() < deadline) {
                silent = !beaconArrives(camera);
            }
            assertTrue(silent);
            main.destroy();
        } finally {
            // Released here too, in case an assertion above failed before the stop.
            RealCam.libUninit();
            list.pause().stop().destroy();
        }
    }

    @Test
    public void missingPasswordIsAskedAndStoredInList() throws Exception {
        ActivityController<WiFiListActivity> list = list("{\"NAME\":\"MH_CAM\"}");
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        // An entry without PWD is sent on as an empty password.
        assertEquals("", started.getStringExtra(WiFiListActivity.ViewHolder.PWD));
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class, started).setup();
        try {
            // Idling lets the main screen show its password dialog.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("secret");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // finish makes the result set by the dialog readable.
            main.get().finish();
            assertEquals(101, shadowOf(main.get()).getResultCode());
            Intent data = shadowOf(main.get()).getResultIntent();
            // The result names row 0, so the list knows which entry to update.
            assertEquals(0, data.getIntExtra(WiFiListActivity.ViewHolder.POS, -1));
            assertEquals("secret", data.getStringExtra(WiFiListActivity.ViewHolder.PWD));

            // Passing the result back to the list makes it store the password in its saved JSON.
            shadowOf(list.get()).receiveResult(started, 101, data);
            String saved = list.get().getSharedPreferences("NormeLorSetting", Context.MODE_PRIVATE)
                    .getString("SSID_LIST", "");
            assertEquals("[{\"NAME\":\"MH_CAM\",\"PWD\":\"secret\"}]", saved);
        } finally {
            main.pause().stop().destroy();
            RealCam.libUninit();
            list.pause().stop().destroy();
        }
    }
}
