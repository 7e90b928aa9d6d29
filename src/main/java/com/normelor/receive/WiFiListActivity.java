/*
 * Keeps a saved list of camera Wi-Fi entries. It loads them from SharedPreferences into
 * mDeviceWifiList, shows them through a SimpleAdapter with an add-camera footer, and writes them
 * back after a password result and on stop. Tapping a row or the confirm button starts
 * NewMainActivity with request code 100, passing NAME, PWD and POS; a result code of 101 updates
 * or adds the entry. The SSID picker popup is filled from WifiManager scan results, both when it
 * opens and when a scan broadcast arrives while it is showing. onStart checks permission, Wi-Fi
 * and location and registers the receiver, and onStop unregisters it.
 */
package com.normelor.receive;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.maiheng.rearcamera.R;
import com.module.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists saved camera Wi-Fi entries and stores them as a JSON array under "SSID_LIST" in
 * "NormeLorSetting". Each row is a map with a single JSONOBJ key, whose object holds NAME and
 * optionally PWD.
 */
public class WiFiListActivity extends BaseActivity implements GPS_Interface {

    private Button btn_confirm;
    private TextView tv_selectSSID;
    private ListView lv_wifi;
    private SimpleAdapter mSimpleAdapter;
    private SharedPreferences mSharedPreferences;
    private LayoutInflater mInflater;
    /**
     * Backing list of the adapter. The row views, dialogs, result handling and saving all index
     * into it by the same position.
     */
    private List<Map<String, JSONObject>> mDeviceWifiList;
    /**
     * Last array parsed from preferences; only loadSharePreferenceToList assigns it.
     */
    private JSONArray mDeviceListInSharePreference;
    private NetworkUtil mNetworkUtil;
    private WifiSelectPopWindow mWifiSelectPopWindow;
    /**
     * Read by the confirm button and by onActivityResult; stays "" until an SSID is picked.
     */
    private String mSSID = "";
    /**
     * Anchor view under which the picker popup drops down.
     */
    private View view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_list);
        mNetworkUtil = new NetworkUtil(this);
        mWifiSelectPopWindow = new WifiSelectPopWindow(this,listener);
        mInflater = WiFiListActivity.this.getLayoutInflater();
        mDeviceWifiList = new ArrayList<Map<String, JSONObject>>();
        // getView is overridden, so each row binds only the NAME of its entry's JSONObject; the
        // "image" and "text" keys given here are not read by it.
        mSimpleAdapter = new SimpleAdapter(this, mDeviceWifiList,
                R.layout.item_wifi_camera, new String[] {"image", "text" }, new int[] {R.id.iv_camera_gb, R.id.tv_camera_name}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                // 获取view
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_wifi_camera, null);
                    // The holder caches the three row views on first inflation, and recycled rows
                    // get it back through the view tag.
                    holder = new ViewHolder();
                    holder.tv_camera_name = convertView.findViewById(R.id.tv_camera_name);
                    holder.iv_camera_gb = convertView.findViewById(R.id.iv_camera_gb);
                    holder.iv_delete = convertView.findViewById(R.id.iv_delete);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                try {
                    // A row whose object lacks NAME throws here; the exception is printed and a
                    // recycled view keeps its previous text.
                    JSONObject data = mDeviceWifiList.get(position).get(ViewHolder.JSONOBJ);
                    holder.tv_camera_name.setText(data.getString(ViewHolder.NAME));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        };

        lv_wifi = findViewById(R.id.lv_wifi);
        lv_wifi.setAdapter(mSimpleAdapter);
        // Returning true consumes the long press, so no item click follows it.
        lv_wifi.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view,
                    final int position, long id) {
                try {
                    // NAME is read before the dialog is built, so a row without NAME opens no
                    // dialog.
                    final String name = mDeviceWifiList.get(position).get(ViewHolder.JSONOBJ).getString(ViewHolder.NAME);
                    AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(WiFiListActivity.this);
                    alertDialogBuilder.setTitle(R.string.remove_device);
                    alertDialogBuilder.setMessage(name);

                    alertDialogBuilder.setPositiveButton(R.string.Ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // position is the one captured at the long press; the same index is
                            // used to read and then remove the row.
                            JSONObject data = mDeviceWifiList.get(position).get(ViewHolder.JSONOBJ);
                            try {
                                // getSSID returns the name wrapped in double quotes. The network
                                // is unregistered only when the removed entry is the current
                                // connection.
                                if(mNetworkUtil.getWifiManager().getConnectionInfo().getSSID().equals("\"" + data.getString(ViewHolder.NAME) + "\"")) {
                                    mNetworkUtil.unregisterNetwork();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only the in-memory list changes here. The removal reaches
                            // preferences at the next save, in onStop or after a 101 result.
                            mDeviceWifiList.remove(position);
                            mSimpleAdapter.notifyDataSetChanged();
                        }
                        });
                    alertDialogBuilder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });
                    openAlertDialog(alertDialogBuilder);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return true;
            }
        });

        lv_wifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WiFiListActivity.this,NewMainActivity.class);
                try {
                    String name = mDeviceWifiList.get(position).get(ViewHolder.JSONOBJ).getString(ViewHolder.NAME);
                    // A row with no PWD sends "" as the password. POS lets a 101 result write back
                    // to this same row.
                    intent.putExtra(ViewHolder.PWD,mDeviceWifiList.get(position).get(ViewHolder.JSONOBJ).has(ViewHolder.PWD)?mDeviceWifiList.get(position).get(ViewHolder.JSONOBJ).getString(ViewHolder.PWD):"");
                    intent.putExtra(ViewHolder.NAME,name);
                    intent.putExtra(ViewHolder.POS,position);
                    // Request code 100 matches the check in onActivityResult.
                    startActivityForResult(intent, 100);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The footer is not part of mDeviceWifiList; it opens the same picker as tv_selectSSID.
        setupDeviceWifiListFooter();
        mSimpleAdapter.notifyDataSetChanged();
        // Must be obtained before loading, since loadSharePreferenceToList reads from
        // mSharedPreferences.
        mSharedPreferences = getSharedPreferences("NormeLorSetting",Context.MODE_PRIVATE);
        loadSharePreferenceToList();

        tv_selectSSID = findViewById(R.id.tv_selectSSID);
        btn_confirm = findViewById(R.id.btn_confirm);
        view = findViewById(R.id.view);

        tv_selectSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the popup with the cached scan results before showing it; later results
                // come in through wifiScanReceiver.
                mWifiSelectPopWindow.updateScanWifiList(mNetworkUtil.getWifiManager().getScanResults());
                showWifiSelect();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts with an empty password, the SSID last chosen in the picker ("" if none),
                // and that SSID's row in the saved list (-1 while it has none).
                Intent intent = new Intent(WiFiListActivity.this,NewMainActivity.class);
                intent.putExtra(ViewHolder.PWD,"");
                    intent.putExtra(ViewHolder.NAME,mSSID);
                    intent.putExtra(ViewHolder.POS,indexOfDevice(mSSID));
                    startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 carries POS and a new PWD. The password is written into the row's JSONObject in
        // place and then saved at once. POS -1 comes from Connect for a picked SSID without a row:
        // it gets one as the picker's Add makes it; with nothing picked the list stays as it is.
        if (requestCode == 100 && resultCode == 101) {
            // -1 is also what is used when the extra is absent.
            int position_new = data.getIntExtra(ViewHolder.POS, -1);
            String pwd_new = data.getStringExtra(ViewHolder.PWD);
            try {
                if (position_new < 0) {
                    if (!mSSID.equals("")) {
                        JSONObject device = new JSONObject().put(ViewHolder.NAME, mSSID);
                        // An empty password leaves PWD out of the object, and the row click later
                        // reads it as "". A name already in the list only shows a toast.
                        addDeviceToList(pwd_new.equals("") ? device : device.put(ViewHolder.PWD, pwd_new));
                    }
                } else {
                    JSONObject data_new = mDeviceWifiList.get(position_new).get(ViewHolder.JSONOBJ);
                    data_new.put(ViewHolder.PWD, pwd_new);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSimpleAdapter.notifyDataSetChanged();
            // Saves after either branch, even when nothing was added.
            saveListToSharePreference();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // When permission has to be requested, the Wi-Fi and location checks wait for
        // onRequestPermissionsResult.
        if (!hasPermission()) {
            requestPermission();
        } else {
            checkWiFiGPSMobileNetwork();
        }

        // Registered on every start and unregistered in onStop, so the receiver runs only between
        // the two.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.registerReceiver(wifiScanReceiver, intentFilter);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            // Any denial asks again at once, so the checks run only after every permission is
            // granted. An empty grantResults counts as all granted.
            boolean hasAllPermissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissionGranted = false;
                    break;
                }
            }
            if (!hasAllPermissionGranted) {
                requestPermission();
            } else {
                checkWiFiGPSMobileNetwork();
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        closeAlertDialog();
        // Saving here persists rows removed by long press.
        saveListToSharePreference();

        this.unregisterReceiver(wifiScanReceiver);
    }
    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                printLog("SCAN_RESULTS_AVAILABLE_ACTION");
                // Only updated results refresh the popup, and only while it is showing.
                boolean isScanSuc = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (isScanSuc && mWifiSelectPopWindow.isShowing()) {
                    List<ScanResult> scanResults = mNetworkUtil.getWifiManager().getScanResults();
                    mWifiSelectPopWindow.updateScanWifiList(scanResults);
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                // Reports the current location switch as a toast through gpsSwitchState.
                gpsSwitchState(mNetworkUtil.getLocationManager().isLocationEnabled());
            }
        }
    };
    private WifiSelectPopWindow.ISelectItem listener = new WifiSelectPopWindow.ISelectItem() {
        @Override
        public void getSSID(String ssid, int position) {
            // Stores the picked SSID for the confirm button.
            tv_selectSSID.setText(ssid);
            mSSID = ssid;
        }
    };

    private void showWifiSelect() {
        // Works as a toggle: calling it while the popup is showing closes it.
        if (mWifiSelectPopWindow.isShowing()) {
            mWifiSelectPopWindow.dismiss();
        } else {
            printLog("showWifiSelect 00");
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            mWifiSelectPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mWifiSelectPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            LayoutInflater.from(this).inflate(R.layout.activity_wi_fi_list, null);

            /*添加此句则表示在软键盘弹出时，当前的activity的大小不变，所有控件都不移动位置.如果不加，弹出软键盘，会把所有控件都顶上去*/
            mWifiSelectPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mWifiSelectPopWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            // A focusable popup takes key input, including Back to dismiss it.
            mWifiSelectPopWindow.setFocusable(true);
            //在指定View的下方显示PopWindow
            mWifiSelectPopWindow.showAsDropDown(view);
        }
    }

    /** 开启Wifi与GPS */
    private void checkWiFiGPSMobileNetwork() {
        // When Wi-Fi is off, the dialog's only button closes this activity. The location check
        // below still runs, so both dialogs can be requested in one call.
        if (!mNetworkUtil.getWifiManager().isWifiEnabled()) {
            openOneButtonAlertDialog(R.string.Please_Open_Wifi,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WiFiListActivity.this.finish();
                }
            }, this);
        }

        // From API 28 the overall location switch is checked; earlier versions check only the GPS
        // provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!mNetworkUtil.getLocationManager().isLocationEnabled()) {
                openGPSAlertDialog();
            }
        } else {
            if (!mNetworkUtil.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                openGPSAlertDialog();
            }
        }
    }

    private void openGPSAlertDialog() {
        openOneButtonAlertDialog(R.string.Please_Open_GPS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 0 is not handled in onActivityResult, which acts only on 100.
                startActivityForResult(intent, 0);
            }
        }, this);
    }

    private void setupDeviceWifiListFooter() {
        // Reuses the row layout for the footer, swapping in the add icon and hiding the delete
        // icon.
        View footerView = mInflater.inflate(R.layout.item_wifi_camera, null);
        TextView textView = footerView.findViewById(R.id.tv_camera_name);
        textView.setText(R.string.Press_to_add_camera);
        ImageView imageView = footerView.findViewById(R.id.iv_camera_gb);
        imageView.setBackground(null);
        imageView.setImageResource(R.drawable.ic_add_camera);
        ImageView deleteView = footerView.findViewById(R.id.iv_delete);
        deleteView.setVisibility(View.GONE);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWifiSelectPopWindow.updateScanWifiList(mNetworkUtil.getWifiManager().getScanResults());
                showWifiSelect();
            }
        });
        lv_wifi.addFooterView(footerView);
    }

    /**
     * Compares the NAME values with equals, and a name that is already present only shows a toast.
     * A missing NAME in either object throws JSONException, which is printed, and nothing is
     * added. Saving is left to the caller.
     */
    public void addDeviceToList(JSONObject pDevice) {
        try {
            boolean hasSameItem = false;
            for (int index = 0; index < mDeviceWifiList.size(); index++) {
                if (mDeviceWifiList.get(index).get(ViewHolder.JSONOBJ).get(ViewHolder.NAME).
                    equals(pDevice.get(ViewHolder.NAME))) {
                    hasSameItem = true;
                    break;
                }
            }
            if (!hasSameItem) {
                HashMap<String,JSONObject> listItem = new HashMap<String,JSONObject>();
                listItem.put(ViewHolder.JSONOBJ, pDevice);
                mDeviceWifiList.add(listItem);
                mSimpleAdapter.notifyDataSetChanged();
            }else{
                toastMsg(R.string.device_already_added);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The row of the saved list whose NAME is name, or -1. */
    private int indexOfDevice(String name) {
        for (int index = 0; index < mDeviceWifiList.size(); index++) {
            // optString returns "" for a row without NAME instead of throwing.
            if (mDeviceWifiList.get(index).get(ViewHolder.JSONOBJ).optString(ViewHolder.NAME).equals(name)) {
                return index;
            }
        }
        return -1;
    }

    private void saveListToSharePreference() {
        JSONArray jsonArray = new JSONArray();
        for (int index = 0; index < mDeviceWifiList.size(); index++) {
            // Puts the same JSONObject instances the rows hold, so passwords written in place are
            // included.
            jsonArray.put(mDeviceWifiList.get(index).get(ViewHolder.JSONOBJ));
        }
        // commit writes synchronously on the calling thread.
        mSharedPreferences.edit().putString("SSID_LIST",jsonArray.toString()).commit();
    }

    private void loadSharePreferenceToList() {
        try {
            // Cleared first so that reloading never duplicates rows.
            mDeviceWifiList.clear();
            // When nothing is stored, the default "" is parsed; org.json rejects empty text with
            // JSONException, so the list stays empty.
            mDeviceListInSharePreference = new JSONArray(mSharedPreferences.getString("SSID_LIST", ""));
            if (mDeviceListInSharePreference.length() > 0) {
                for (int index = 0; index < mDeviceListInSharePreference.length(); index++) {
                    // A non-object element throws here, which ends the loading; rows added before
                    // it stay in the list.
                    JSONObject listData = mDeviceListInSharePreference.getJSONObject(index);
                    HashMap<String,JSONObject> map = new HashMap<String,JSONObject>();
                    map.put(ViewHolder.JSONOBJ, listData);
                    mDeviceWifiList.add(map);
                }
                mSimpleAdapter.notifyDataSetChanged();
            }else{
                printLog("loadItemToList empty");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void gpsSwitchState(boolean gpsSwitchState) {
        if (gpsSwitchState) {
            Toast.makeText(this, " 手机GPS 打开", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, " 手机GPS 关闭", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Holds the row views for recycling, plus the key names shared by the list maps, the stored
     * JSON objects and the Intent extras exchanged with NewMainActivity.
     */
    public static class ViewHolder {
        public static final String JSONOBJ = "JSONOBJ";
        public static final String NAME = "NAME";
        public static final String PWD = "PWD";
        /**
         * Extra key for the row index sent to NewMainActivity and expected back with result 101.
         */
        public static final String POS = "POS";
        TextView tv_camera_name;
        ImageView iv_camera_gb;
        ImageView iv_delete;
    }
}
