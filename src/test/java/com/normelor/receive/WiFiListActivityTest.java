/*
 * Drives WiFiListActivity under Robolectric with faked scan results, permission grants, and Wi-Fi
 * and location switches, all set by start() before the activity is created. The tests act through
 * the camera list, its picker popup, alert dialogs and broadcasts. They check toasts, intents
 * started for a result, and the JSON list kept under "SSID_LIST" in the "NormeLorSetting"
 * preferences. connect() runs NewMainActivity on the intent the list started and feeds its result
 * back by hand. answer() plays the system's reply to a permission request.
 */
package com.normelor.receive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.maiheng.rearcamera.R;
import com.normelor.RealCam;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WiFiListActivityTest {
    /**
     * The order matters: answer() pairs each result code with the permission at the same index,
     * and the first permission test expects the activity to request exactly this array.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The switches are set before setup() because setup() runs create, start and resume, so the
     * activity sees them from its first callbacks. With perms false nothing is granted, so the
     * activity has to ask.
     */
    private ActivityController<WiFiListActivity> start(boolean perms, boolean wifi, boolean location) {
        if (perms) {
            shadowOf(app).grantPermissions(PERMS);
        }
        app.getSystemService(WifiManager.class).setWifiEnabled(wifi);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(location);
        return Robolectric.buildActivity(WiFiListActivity.class).setup();
    }

    /**
     * Builds the row's view afresh from the adapter, with a null convert view, so it works whether
     * or not the ListView has laid that row out.
     */
    private static String row(ListView lv, int pos) {
        View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(R.id.tv_camera_name)).getText().toString();
    }

    /**
     * The picker opens from the list's last row, so clicking the view at getCount() - 1 still
     * opens it after cameras are added ahead of it.
     */
    private PopupWindow openPicker(ListView lv) {
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop;
    }

    /**
     * Idling the main looper after the click runs the work the positive button posted, such as a
     * removal or finish().
     */
    private static void okDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraListAddRefuseRemoveOpenAndKeep() {
        // Of these six SSIDs the picker shows four: "Home" and the lowercase "mh_02" are left out,
        // so the filter is case-sensitive.
        ArrayList<ScanResult> results = new ArrayList<>();
        for (String s : new String[] {"305WF_1", "Home", "MH_01", "mh_02", "SON_A", "DUR_7"}) {
            ScanResult result = new ScanResult();
            result.SSID = s;
            results.add(result);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        ActivityController<WiFiListActivity> c = start(true, true, true);
        WiFiListActivity a = c.get();
        ListView lv = a.findViewById(R.id.lv_wifi);

        PopupWindow pop = openPicker(lv);
        View v = pop.getContentView();
        // add, pwd and scanList come from this first popup and are reused after every later
        // openPicker, so the test relies on the picker keeping the same content view.
        View add = v.findViewById(R.id.btn_add_device);
        TextView pwd = v.findViewById(R.id.et_pwd_input);
        add.performClick();
        assertEquals(a.getString(R.string.Please_select_wifi), ShadowToast.getTextOfLatestToast());
        ListView scanList = v.findViewById(R.id.lv_scan);
        String shown = "";
        for (int i = 0; i < scanList.getCount(); i++) {
            shown += ((ScanResult) scanList.getItemAtPosition(i)).SSID + " ";
        }
        assertEquals("305WF_1 MH_01 SON_A DUR_7 ", shown);
        scanList.performItemClick(null, 1, 1);
        assertFalse(pop.isShowing());

        openPicker(lv);
        pwd.setText("secret");
        // The password typed before Add is stored with the camera, and shows up later as the PWD
        // extra and in the saved JSON.
        add.performClick();
        assertEquals("MH_01", row(lv, 0));
        openPicker(lv);
        // Adding MH_01 again while it is still picked is refused with a toast, and the list keeps
        // one entry, since DUR_7 lands at row 1.
        add.performClick();
        assertEquals(a.getString(R.string.device_already_added), ShadowToast.getTextOfLatestToast());
        openPicker(lv);
        // Position 3 is DUR_7, added with an empty password that is later sent as PWD "".
        scanList.performItemClick(null, 3, 3);
        openPicker(lv);
        pwd.setText("");
        add.performClick();
        assertEquals("DUR_7", row(lv, 1));

        // Clicking a stored row starts NewMainActivity for a result, carrying the row's NAME, PWD
        // and POS.
        lv.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(NewMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("MH_01", started.intent.getStringExtra("NAME"));
        assertEquals("secret", started.intent.getStringExtra("PWD"));
        lv.performItemClick(null, 1, 1);
        started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("", started.intent.getStringExtra("PWD"));
        assertEquals(1, started.intent.getIntExtra("POS", -1));
        // A result with code 101 and POS 1 writes "pw2" over DUR_7's empty password, and the saved
        // JSON keeps the list order.
        shadowOf(a).receiveResult(started.intent, 101, new Intent().putExtra("POS", 1).putExtra("PWD", "pw2"));
        assertEquals("[{\"NAME\":\"MH_01\",\"PWD\":\"secret\"},{\"NAME\":\"DUR_7\",\"PWD\":\"pw2\"}]",
                app.getSharedPreferences("NormeLorSetting", 0).getString("SSID_LIST", ""));

        // A long press asks for confirmation with the camera's name; OK removes it, so DUR_7 moves
        // up to row 0.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        okDialog("MH_01");
        assertEquals("DUR_7", row(lv, 0));
        c.pause().stop().destroy();

        // A fresh activity reloads the list from the preferences, which shows the removal was
        // saved.
        c = start(true, true, true);
        assertEquals("DUR_7", row(c.get().findViewById(R.id.lv_wifi), 0));
        c.pause().stop().destroy();
    }

    // Connect, then the live view's password dialog, and its result handed back to the list.
    private static void connect(WiFiListActivity a, String pwd) {
        a.findViewById(R.id.btn_confirm).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pwd);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().finish();
        // Robolectric does not carry results between activities, so the code and intent
        // NewMainActivity set are handed to the list by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(main.get()).getResultCode(), shadowOf(main.get()).getResultIntent());
        main.pause().stop().destroy();
        RealCam.libUninit();
    }

    @Test
    public void connectStoresPasswordOnPickedCamera() {
        ArrayList<ScanResult> results = new ArrayList<>();
        for (String s : new String[] {"DUR_Boat", "SON_Trailer", "MH_Garage"}) {
            ScanResult result = new ScanResult();
            result.SSID = s;
            results.add(result);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        // SON_Trailer starts with no PWD key and still has none in the final JSON, so entries the
        // test never connects to are written back unchanged.
        app.getSharedPreferences("NormeLorSetting", Context.MODE_PRIVATE).edit().putString("SSID_LIST",
                "[{\"NAME\":\"MH_Garage\",\"PWD\":\"gate1234\"},{\"NAME\":\"SON_Trailer\"}]").commit();
        ActivityController<WiFiListActivity> c = start(true, true, true);
        WiFiListActivity a = c.get();
        ListView lv = a.findViewById(R.id.lv_wifi);
        // Nothing is picked yet, and "none-pw" appears nowhere in the final JSON, so a connect
        // with no camera picked stores no password.
        connect(a, "none-pw");
        ListView scanList = openPicker(lv).getContentView().findViewById(R.id.lv_scan);
        // Index 2 in scan order is MH_Garage, whose stored "gate1234" is replaced by "garage-pw".
        scanList.performItemClick(null, 2, 2);
        connect(a, "garage-pw");
        openPicker(lv);
        // DUR_Boat is not stored yet, so connecting appends it with its password after the
        // existing entries.
        scanList.performItemClick(null, 0, 0);
        connect(a, "boat-pw1");
        c.pause().stop().destroy();
        assertEquals("[{\"NAME\":\"MH_Garage\",\"PWD\":\"garage-pw\"},{\"NAME\":\"SON_Trailer\"},"
                + "{\"NAME\":\"DUR_Boat\",\"PWD\":\"boat-pw1\"}]",
                app.getSharedPreferences("NormeLorSetting", Context.MODE_PRIVATE).getString("SSID_LIST", ""));
    }

    // The system's answer path; it also ends the pending request.
    private static void answer(WiFiListActivity a, int... results) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public in Activity, hence the reflection. It
        // passes request code 100 on to onRequestPermissionsResult, so 100 must be the code the
        // activity asks with.
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                from(int.class, 100), from(Intent.class, data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionsAskedUntilGrantedThenWifiOffDialog() {
        ActivityController<WiFiListActivity> c = start(false, false, true);
        WiFiListActivity a = c.get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(PERMS, req.requestedPermissions);
        // 0 is PERMISSION_GRANTED, so only ACCESS_FINE_LOCATION is denied. The activity asks
        // again, which gives a new request object, and it shows no dialog.
        answer(a, 0, PackageManager.PERMISSION_DENIED, 0, 0);
        assertNotSame(req, shadowOf(a).getLastRequestedPermission());
        assertFalse(a.isAlertDialogShowing());

        shadowOf(app).grantPermissions(PERMS);
        answer(a, 0, 0, 0, 0);
        // With Wi-Fi switched off in start(), the all-granted answer leads to the open-Wi-Fi
        // dialog, and its OK finishes the activity.
        okDialog(a.getString(R.string.Please_Open_Wifi));
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void locationOffDialogAndGpsToasts() {
        ActivityController<WiFiListActivity> c = start(true, true, false);
        WiFiListActivity a = c.get();
        okDialog(a.getString(R.string.Please_Open_GPS));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        // Each PROVIDERS_CHANGED broadcast toasts the current location state: the off text first,
        // then the on text once location is enabled.
        assertEquals(" 手机GPS 关闭", locationChanged());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        assertEquals(" 手机GPS 打开", locationChanged());
        c.pause().stop().destroy();
    }

    private String locationChanged() {
        // Idling the main looper delivers the broadcast to the activity's receiver before the
        // toast is read.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
