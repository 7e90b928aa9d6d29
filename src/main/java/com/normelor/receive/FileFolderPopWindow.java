/*
 * Popup that lists files stored on the device through RealCam's static calls, on two levels
 * tracked by mFolderType. The grid's row count and names come straight from RealCam for the
 * current level, and each tap or back press runs its RealCam call on the executor, showing the
 * progress dialog meanwhile and posting list refreshes and toasts back to the UI thread. Tapping a
 * folder moves to level 1; tapping a video or photo there starts device playback and opens
 * PlaybackActivity or ImageActivity. Every close goes through the dismiss override, which tells
 * RealCam to leave device file mode.
 */
package com.normelor.receive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.maiheng.rearcamera.R;
import com.normelor.RealCam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup that browses device files through RealCam on two levels. mFolderType 0 lists folders, and
 * 1 lists the files inside the chosen folder. setExecutor must be called before any grid or back
 * tap, because those clicks run on mExecutorService.
 */
public class FileFolderPopWindow extends PopupWindow {
    private static final String TAG = "FileFolderPopWindow";
    /**
     * Runs every RealCam call started by a tap, off the UI thread.
     */
    private ExecutorService mExecutorService;
    /**
     * Used for inflating views, the progress dialog, runOnUiThread and starting the viewer
     * activities.
     */
    Activity mContext;

    /**
     * Passed to RealCam's count and name calls to select the level; it returns to 0 on
     * showAtLocation, on the close button and after a successful back step.
     */
    private int mFolderType = 0;

    private View mInflateView;
    /**
     * Filled by loadFileListTest; the grid's rows come from RealCam instead.
     */
    private List<Map<String, JSONObject>> mFilesList = null;
    private SimpleAdapter simpleAdapter_grid;
    private GridView gv_file_list;
    private LinearLayout page_title;
    private TextView tvTitle;
    private ImageView ivTitleLeft, ivTitleRight;
    /**
     * NAME is the key loadFileListTest writes into each JSONObject.
     */
    public enum FileOpt {
        IMAGE,
        NAME,
        POSITION
    }

    /**
     * Key under which each map in mFilesList stores its JSONObject.
     */
    final String JSONOBJ = "JSONOBJ";
    /**
     * Caches a row's name and icon views in the row's tag so recycled rows skip findViewById.
     */
    class FolderViewHolder
    {
        TextView txt_file_name;
        ImageView img_phone_file;
    }
    private ProgressDialog mProgressDialog;

    public FileFolderPopWindow(final Activity context){
        mContext = context;

        mInflateView = LayoutInflater.from(mContext).inflate(R.layout.popwindow_folder, null);
        this.setContentView(mInflateView);

        // Created once and reused by openWaitDialog and closeWaitDialog; tapping outside does not
        // close it.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.Please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);

        mFilesList = new ArrayList<Map<String, JSONObject>>();
        simpleAdapter_grid = new SimpleAdapter(mContext, mFilesList, R.layout.item_file,
                new String[]{"image", "text"}, new int[]{R.id.img_phone_file, R.id.txt_file_name}) {

            // The row count comes from RealCam for the current level, not from mFilesList.
            @Override
            public int getCount() {
                Log.d("Morgan", "showFileFolderSetting enter getCount()");
                // getView is then asked for positions 0 to count-1 of the same level.
                int count = RealCam.getFileItemCount(mFolderType);
                Log.d("Morgan", String.format("showFileFolderSetting count = %d", count));
                return count;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FolderViewHolder viewHolder;
                Log.d("Morgan", "showFileFolderSetting enter getView() 1--------------------");
                // A new row is inflated only when there is no recycled view to reuse.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, null);
                    viewHolder = new FolderViewHolder();
                    viewHolder.txt_file_name = convertView.findViewById(R.id.txt_file_name);
                    viewHolder.img_phone_file = convertView.findViewById(R.id.img_phone_file);
                    convertView.setTag(viewHolder);
                } else
                {
                    viewHolder = (FolderViewHolder) convertView.getTag();
                }

                // The icon follows a case-sensitive substring test, so "CLIP.MP4" gets the video
                // icon while "clip.mp4" gets the folder icon.
                String name = RealCam.getFileNameInIndex(position, mFolderType);
                Log.d("Morgan", String.format("showFileFolderSetting name = %s", name.toString()));
                if(-1 != name.indexOf(".MP4"))
                {
                    viewHolder.img_phone_file.setBackgroundResource(R.drawable.def_video_img);
                }
                else if(-1 != name.indexOf(".JPG"))
                {
                    viewHolder.img_phone_file.setBackgroundResource(R.drawable.def_photo_img);
                }
                else
                {
                    viewHolder.img_phone_file.setBackgroundResource(R.drawable.ic_menu_folder_w);
                }
                viewHolder.txt_file_name.setText(name);

                return convertView;
            }
        };
        gv_file_list = mInflateView.findViewById(R.id.gv_file_list);
        Log.d("Morgan", "showFileFolderSetting setAdapter");
        gv_file_list.setAdapter(simpleAdapter_grid);

        gv_file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Level 0: the tapped position is a folder index that RealCam switches into on the
                // executor.
                if(0 == mFolderType) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            openWaitDialog();
                            // The level is set before posting notifyDataSetChanged, so the
                            // refreshed getCount reads level 1; on failure the level stays 0 and a
                            // toast explains.
                            if (RealCam.switchToFileFolder(position)) {
                                mFolderType = 1;
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        simpleAdapter_grid.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                toastMsg(R.string.Switch_file_folder_fail);
                            }
                            // Runs on both paths; because show and dismiss are posted to the UI
                            // thread in order, the dialog shown above is closed afterwards.
                            closeWaitDialog();
                        }
                    });
                }
                else if (1 == mFolderType)
                {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            openWaitDialog();
                            // Level 1: the name's suffix picks the viewer, a ".MP4" name opens
                            // PlaybackActivity and a ".JPG" name opens ImageActivity; any other
                            // name just closes the dialog.
                            String name = RealCam.getFileNameInIndex(position, mFolderType);

                            Intent intent = null;
                            if(name.endsWith(".MP4"))
                            {
                                intent = new Intent(mContext, PlaybackActivity.class);
                            }
                            else if (name.endsWith(".JPG"))
                            {
                                intent = new Intent(mContext, ImageActivity.class);
                            }
                            else
                            {
                                closeWaitDialog();
                                return;
                            }

                            // The name, position and file count are passed under the names of
                            // ImageActivity.INTENT_DATA values, for both viewer activities.
                            intent.putExtra(String.valueOf(ImageActivity.INTENT_DATA.NAME), name);
                            intent.putExtra(String.valueOf(ImageActivity.INTENT_DATA.POS), position);
                            intent.putExtra(String.valueOf(ImageActivity.INTENT_DATA.TOTAL_FILE_COUNT), RealCam.getFileItemCount(mFolderType));

                            // Device playback starts before the activity; if it fails, a toast
                            // shows and no activity is launched.
                            boolean result = RealCam.startDeviceFilePlay(0, position, 0);
                            closeWaitDialog();
                            if(!result)
                            {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, R.string.Start_play_device_false, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else {
                                // The static flag is cleared only on the successful path, right
                                // before the viewer starts.
                                NewMainActivity.mIsCloseJNILibrary = false;
                                mContext.startActivity(intent);
                            }
                        }
                    });
                }

            }

        });

        page_title = mInflateView.findViewById(R.id.page_title);
        page_title.setBackgroundColor(Color.rgb(40, 151, 148));
        // The title views are looked up with another library's R ids.
        tvTitle = mInflateView.findViewById(com.quatetec.library.R.id.tvTitle);
        tvTitle.setText(R.string.File);
        ivTitleLeft = mInflateView.findViewById(com.quatetec.library.R.id.ivTitleLeft);
        ivTitleRight = mInflateView.findViewById(com.quatetec.library.R.id.ivTitleRight);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleLeft.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.drawable.cancel_btn);
        ivTitleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("Morgan", "showFileFolderSetting ivTitleRight click");
                // Resets the level, then dismisses on the UI thread; the dismiss override makes
                // the RealCam exit calls.
                mFolderType = 0;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        });
        ivTitleLeft.setImageResource(R.drawable.ic_back2);
        ivTitleLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Level 0: leaves device file mode and closes. Level 1: switches RealCam with
                // index 0 and on success returns the grid to level 0.
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if(0 == mFolderType) {
                            // dismiss below calls exitDeviceFile again, so in this path it runs
                            // twice.
                            RealCam.exitDeviceFile();

                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            });
                        }
                        else if(1 == mFolderType)
                        {
                            openWaitDialog();
                            if(RealCam.switchToFileFolder(0))
                            {
                                mFolderType = 0;
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        simpleAdapter_grid.notifyDataSetChanged();
                                    }
                                });
                            } else
                            {
                                toastMsg(R.string.Switch_file_folder_fail);
                            }
                            closeWaitDialog();
                        }
                    }
                });
            }
        });

        // Fills mFilesList with 20 sample entries.
        loadFileListTest();
    }

    /**
     * Posts the show to the UI thread, so executor tasks can call it directly.
     */
    private void openWaitDialog() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The guard stops a second show of the same dialog when calls overlap.
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    private void closeWaitDialog() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog.isShowing()) {
                    // Unwraps the dialog's context to reach its activity and check that it is
                    // still alive.
                    Context baseContext = ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
                    if (baseContext instanceof Activity) {
                        Activity activityContext = (Activity)baseContext;
                        // Dismissing when the owning activity is finishing or destroyed is
                        // skipped, since its window is going away.
                        if (!activityContext.isFinishing() && !activityContext.isDestroyed())
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                    else
                    {
                        mProgressDialog.dismiss();
                    }
                }
            }
        });
    }

    public void setExecutor(ExecutorService executor) {
        mExecutorService = executor;
    }

    /**
     * 测试数据
     */
    private void loadFileListTest() {
        JSONObject jsonObject;
        // Produces names "ABC0" to "ABC19", each in its own map under JSONOBJ.
        for (int i = 0; i < 20; i++) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put(FileOpt.NAME.toString(), "ABC" + i);
                Map<String, JSONObject> data = new HashMap<String, JSONObject>();
                data.put(JSONOBJ, jsonObject);
                mFilesList.add(data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void toastMsg(final Object msg) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(msg instanceof String)
                {
                    Toast.makeText(mContext, (String)msg, Toast.LENGTH_SHORT).show();
                }
                else if(msg instanceof Integer)
                {
                    Toast.makeText(mContext, (Integer)msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Each show restarts at the folder level, and reattaching the adapter makes the grid reload
     * its count from RealCam.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y)
    {
        mFolderType = 0;
        gv_file_list.setAdapter(simpleAdapter_grid);

        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss()
    {
        // Runs for every close path, the close button, a back press at level 0 or a direct call,
        // and leaves RealCam's device file mode before the window goes away.
        RealCam.exitDeviceFile();
        RealCam.parseVideoFileInfo(false);

        super.dismiss();
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener)
    {
        super.setOnDismissListener(onDismissListener);
    }

}
