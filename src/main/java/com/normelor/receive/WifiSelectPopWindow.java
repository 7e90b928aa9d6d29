/*
 * Lets the user pick a Wi-Fi network from scan results, enter its password, and hand the choice to
 * the owning activity as a JSON object. The activity pushes scan results in through
 * updateScanWifiList. That method keeps only SSIDs with one of four fixed prefixes in mScanList,
 * the same list the adapter displays. Tapping a row fills the SSID label, notifies the optional
 * ISelectItem callback and dismisses. The add button reads the label and password, builds the JSON
 * and calls addDeviceToList. An icon toggles the password between hidden and visible input types.
 */
package com.normelor.receive;

import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.maiheng.rearcamera.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSelectPopWindow extends PopupWindow{
    private View mInflateView;
    private ListView lv_scan;
    private TextView tv_select_ssid;
    private Button btn_add_device;
    private EditText et_pwd_input;
    private WiFiListActivity mActivity;
    private LayoutInflater mInflater;
    private List<ScanResult> mScanList;
    private ArrayAdapter<ScanResult> mArrayAdapter;
    private ISelectItem mSelectItem;
    private ImageView iv_pwd_status_change;

    public WifiSelectPopWindow(final WiFiListActivity mActivity, ISelectItem selectItem) {
        this.mSelectItem = selectItem;
        this.mActivity = mActivity;
        mInflateView = LayoutInflater.from(mActivity).inflate(R.layout.popwindow_select_wifi, null);
        this.setContentView(mInflateView);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable());

        // Every touch on the root view is consumed, and a release whose y lies above the top of
        // rl_wifi_scan dismisses the popup. For example, with that top at 200, lifting at y 150
        // closes it while lifting at y 250 does not.
        mInflateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = v.findViewById(R.id.rl_wifi_scan).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        WifiSelectPopWindow.this.dismiss();
                    }
                }
                return true;
            }
        });

        iv_pwd_status_change = mInflateView.findViewById(R.id.iv_pwd_status_change);
        // Any input type other than the visible-password value counts as hidden, so a click from
        // the hidden state reveals the text. et_pwd_input is assigned a few lines below, which
        // still comes before any click can fire.
        iv_pwd_status_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPwd(et_pwd_input.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });

        et_pwd_input = mInflateView.findViewById(R.id.et_pwd_input);

        mInflater = mActivity.getLayoutInflater();

        tv_select_ssid = mInflateView.findViewById(R.id.tv_select_ssid);

        btn_add_device = mInflateView.findViewById(R.id.btn_add_device);
        btn_add_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = tv_select_ssid.getText().toString();
                // An empty label means no row has been picked, so a toast asks for a selection and
                // nothing is added or dismissed.
                if(ssid.equals(""))
                {
                    Toast.makeText(mActivity,R.string.Please_select_wifi,Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    JSONObject deviceJsonObject = new JSONObject();
                    deviceJsonObject.put(WiFiListActivity.ViewHolder.NAME, ssid);
                    String wifiPwd = et_pwd_input.getText().toString();
                    // The password key is added only when text was entered, so an open network
                    // yields a JSON holding just the name key.
                    if(!wifiPwd.equals(""))
                    {
                        deviceJsonObject.put(WiFiListActivity.ViewHolder.PWD, wifiPwd);
                    }
                    mActivity.addDeviceToList(deviceJsonObject);
                    WifiSelectPopWindow.this.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        mScanList = new ArrayList<>();

        lv_scan = mInflateView.findViewById(R.id.lv_scan);
        lv_scan.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mScanList directly because it is the adapter's backing list, so
                // the tapped row and the element read here match.
                tv_select_ssid.setText(mScanList.get(position).SSID);
                if(mSelectItem != null){
                    mSelectItem.getSSID(mScanList.get(position).SSID, position);
                }
                    WifiSelectPopWindow.this.dismiss();
            }
        });

        // Rows are built from mScanList and show only the SSID. getView reuses convertView and its
        // ScanViewHolder tag so each recycled row skips the findViewById lookup.
        mArrayAdapter = new ArrayAdapter<ScanResult>(mActivity,
                R.layout.item_scan_wifi, mScanList) {

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                ScanViewHolder holder;
                View v;

                if (convertView == null) {
                    v = mInflater.inflate(R.layout.item_scan_wifi, null);
                    holder = new ScanViewHolder();
                    holder.tv_scan_wifi_name = v.findViewById(R.id.tv_scan_wifi_name);
                    v.setTag(holder);
                } else {
                    v = convertView;
                    holder = (ScanViewHolder) v.getTag();
                }

                ScanResult scanResult = mScanList.get(position);

                holder.tv_scan_wifi_name.setText(scanResult.SSID);

                return v;
            }
        };

        mArrayAdapter.notifyDataSetChanged();
        lv_scan.setAdapter(mArrayAdapter);
        // The popup opens with the password hidden and the hide icon shown.
        showPwd(false);
    }

    /**
     * Refills the existing list instead of replacing it, because the adapter keeps a reference to
     * mScanList. startsWith is case-sensitive, so a scan of "MH01", "Home" and "DUR-2" leaves
     * "MH01" and "DUR-2". An empty input clears the list.
     */
    public void updateScanWifiList(List<ScanResult> list){
        mScanList.clear();
        for (int i = 0; i < list.size(); i++) {
            ScanResult scanResult = list.get(i);

            if(scanResult.SSID.startsWith("305WF") || scanResult.SSID.startsWith("MH") ||
                    scanResult.SSID.startsWith("SON") || scanResult.SSID.startsWith("DUR"))
            {
                mScanList.add(scanResult);
            }
        }

        mArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Hidden mode combines the text class with the password variation. Visible mode sets the bare
     * visible-password value, which is exactly what the toggle listener compares against.
     */
    private void showPwd(boolean isShow) {
        if (isShow) {
            iv_pwd_status_change.setBackgroundResource(R.drawable.ic_pwd_show);
            et_pwd_input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        } else {
            iv_pwd_status_change.setBackgroundResource(R.drawable.ic_pwd_hide);
            et_pwd_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Cached per row view through setTag so getView can rebind the SSID text without a lookup.
     */
    static class ScanViewHolder {
        TextView tv_scan_wifi_name;
    }

    /**
     * The callback gets the SSID and its index in the filtered list, and is invoked before the
     * popup dismisses itself.
     */
    public interface ISelectItem{
        /**
         *@Description:选中列表项回调
         */
        void getSSID(String SSID, int position);
    }
}
