/*
 * Base activity for the app's screens, holding shared helpers for runtime permissions, logging,
 * one alert dialog and toasts. The dialog helpers share the single mAlertDialog slot: the open
 * methods fill it and closeAlertDialog clears it, and each post its work to the UI thread, so they
 * can be called from background threads. hasPermission and requestPermission cover the same fixed
 * permission list, and the request result comes back asynchronously under
 * PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION.
 */
package com.normelor.receive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.maiheng.rearcamera.R;

/**
 * Activiy基类，后续的Activity可以继承BaseActivity类，扩展额外的功能
 */
public class BaseActivity extends Activity {
    /**
     * Uses the runtime class name, so each subclass logs under its own name rather than
     * BaseActivity's.
     */
    public final String TAG = getClass().getName();

    /**
     * Sent as the request code for the whole PERMISSION_ARR batch (all four permissions), so the
     * grant result arrives in onRequestPermissionsResult under this value.
     */
    public static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 100;
    //运行时需要动态申请的权限
    private static final String[] PERMISSION_ARR = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Single dialog slot: the open methods return early while it is showing, so these helpers
     * never show a second dialog over a visible one.
     */
    public AlertDialog mAlertDialog;
    public boolean mIsWiFiDisconnectDialog = false;// 标记检测到wifi断开对话框
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * @return true：已经获取权限
     */
    public boolean hasPermission() {
        // Below API 23 permissions are granted at install time, so the method falls through to
        // true; otherwise it returns false at the first permission not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < PERMISSION_ARR.length; i++) {
                if (checkSelfPermission(PERMISSION_ARR[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }



    public void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is asynchronous and shows the system prompt; call hasPermission again
            // once the result arrives rather than right after this returns.
            requestPermissions(PERMISSION_ARR, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }
    }

    public void printLog(String log) {
        Log.d(TAG, log);
    }

    /**
     * The lock only covers posting the Runnable; the dismiss itself runs later on the UI thread.
     * The field is cleared even when the dialog was already hidden, so the next open builds a
     * fresh one.
     */
    public synchronized void closeAlertDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
                mAlertDialog = null;
            }
        });
    }

    /**
     * msg may be a String or an Integer string resource id; context is the one the builder uses
     * for theming and inflation.
     */
    public synchronized void openOneButtonAlertDialog(final Object msg, final DialogInterface.OnClickListener listener, final Context context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing a dialog on an activity that is finishing can fail because its window is
                // going away, so the request is dropped.
                if (BaseActivity.this.isFinishing()) return;
                // A visible dialog wins: the new message is discarded, not queued.
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                if (msg instanceof String) {
                    builder.setMessage((String) msg);
                } else if (msg instanceof Integer) {
                    builder.setMessage((Integer) msg);
                } else {
                    // Any other type, for example a Long or null, returns here without showing
                    // anything and leaves mAlertDialog as it was.
                    return;
                }
                builder.setPositiveButton(R.string.Ok, listener);
                // Back and outside taps cannot close it, so the positive button (and its listener)
                // is the only way out besides closeAlertDialog.
                builder.setCancelable(false);
                mAlertDialog = builder.show();
            }
        });
    }

    /**
     * Uses the same theme as openOneButtonAlertDialog; the caller configures the builder and
     * passes it to openAlertDialog.
     */
    public AlertDialog.Builder getAlertDialogBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        return builder;
    }

    /**
     * Shows the caller's builder on the UI thread unless a dialog is already visible, storing the
     * result so closeAlertDialog can dismiss it.
     */
    public void openAlertDialog(final AlertDialog.Builder builder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    return;
                }
                mAlertDialog = builder.show();
            }
        });
    }

    /**
     * Reflects the state at call time; a show posted by an open method may not have run yet, so
     * this can still return false right after one.
     */
    public boolean isAlertDialogShowing() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Same String or Integer dispatch as the dialog; any other type posts nothing visible.
     */
    public void toastMsg(final Object msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg instanceof String) {
                    Toast.makeText(BaseActivity.this, (String) msg, Toast.LENGTH_SHORT).show();
                } else if (msg instanceof Integer) {
                    Toast.makeText(BaseActivity.this, (Integer) msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Compares Build.MANUFACTURER to a fixed string with equals, so the match is exact and
     * case-sensitive; it also prints the value to standard output.
     */
    public boolean isMIUI() {
        String manufacturer= Build.MANUFACTURER;
        //这个字符串可以自己定义,例如判断华为就填写huawei,魅族就填写meizu
        System.out.println("Build.MANUFACTURER = "+manufacturer);
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            return true;
        }
        return false;
    }

}
