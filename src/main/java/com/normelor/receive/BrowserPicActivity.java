/*
 * Shows a three-column grid of the image files saved in NewMainActivity.SNAPSHOT_PATH and opens
 * PreviewPhotoActivity for the one tapped. onCreate builds the list once through getData, which
 * turns each image file into a BrowserPicViewModel with a millisecond name, the raw file stem as
 * date, a size string and the full path. Taps reach onItemChildClick through the adapter's
 * child-click hook, and the back row finishes the activity.
 */
package com.normelor.receive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.maiheng.rearcamera.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BrowserPicActivity extends BaseActivity implements BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener {
    private RecyclerView rc_list;
    private LinearLayout lin_back;
    private BrowserPicAdapter browserPicAdapter;
    /**
     * Filename stems are parsed with this pattern, so only files named in this date-time form get
     * a non-empty display name.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_pic);
        rc_list = findViewById(R.id.rc_list);
        lin_back= findViewById(R.id.lin_back);
        // Three columns; the spacing decoration takes the same count so item gaps match the grid.
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        browserPicAdapter = new BrowserPicAdapter(R.layout.item_browser);
        rc_list.setLayoutManager(manager);
        rc_list.addItemDecoration(new GridSpacingItemDecoration(3, dp2px(this, 15), false));
        // The adapter is bound to the RecyclerView before data is set, so replaceData updates the
        // attached list.
        browserPicAdapter.bindToRecyclerView(rc_list);
        browserPicAdapter.replaceData(getData());
        // Child clicks, not item clicks, are used because the adapter registers lin_item as the
        // clickable child view.
        browserPicAdapter.setOnItemChildClickListener(this);
        lin_back.setOnClickListener(this);
    }

    /**
     * Lists only the top level of the directory, keeping files whose extension passes
     * checkIsImageFile, in whatever order listFiles returns.
     */
    private List<BrowserPicViewModel> getData() {
        List<BrowserPicViewModel> list =new ArrayList<BrowserPicViewModel>();
        String directoryName=NewMainActivity.SNAPSHOT_PATH;
        File file=new File(directoryName);
        File[] files = file.listFiles();
        // 目录不存在或无法读取时没有图片
        if (files == null) {
            return list;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (checkIsImageFile(f.getPath())) {
                BrowserPicViewModel browserPicViewModel = new BrowserPicViewModel();
                // Splits on literal dots and uses only the first two pieces, so a name like
                // "a.b.jpg" gives stem "a" and extension "b".
                String[] filenames=f.getName().split("\\.");
                String filename=filenames[0];
                StringBuffer stringBuffer=new StringBuffer();
                try
                {
                    // On success the buffer holds the epoch milliseconds of the stem; a
                    // ParseException leaves it empty and the file is still listed.
                    stringBuffer.append(df.parse(filename).getTime());
                }
                catch (ParseException e)
                {
                }
                // The extension is appended only when parsing produced digits, so an unparsable
                // name stays empty instead of becoming ".jpg".
                if (filenames.length>1&&!TextUtils.isEmpty(stringBuffer.toString()))
                {
                    stringBuffer.append(".").append(filenames[1]);
                }
                browserPicViewModel.setPicName(stringBuffer.toString());
                browserPicViewModel.setPicDate(filename);
                // The result from FileSizeUtils gets the "kb" suffix appended as text.
                String size= FileSizeUtils.getFileOrFilesSize(f.getPath(),2)+"kb";
                browserPicViewModel.setPicSize(size);
                browserPicViewModel.setPicPath(f.getPath());

                list.add(browserPicViewModel);
            }
        }
        return list;
    }
    
    /**
     * Takes the text after the last dot and lowercases it; a path with no dot compares the whole
     * path, since lastIndexOf returns -1 and the substring starts at 0. Accepts jpg, png, gif,
     * jpeg and bmp.
     */
    private boolean checkIsImageFile(String fName) {
        boolean isImageFile = false;
        // 获取扩展名
        String fileEnd = fName.substring(fName.lastIndexOf(".") +
                1, fName.length()).toLowerCase();
        if (fileEnd.equals("jpg") || fileEnd.equals("png") || fileEnd.equals("gif") ||
                fileEnd.equals("jpeg") || fileEnd.equals("bmp")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }


    /**
     * Scales by the display density and truncates, so 15 dp at density 2.0 gives 30 px and at
     * density 1.5 gives 22 px (22.5 cut down).
     */
    public int dp2px(Context mContext, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, mContext.getResources().getDisplayMetrics());
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int i) {
        // The position indexes the adapter's data, which is the list built by getData.
        BrowserPicViewModel item = browserPicAdapter.getData().get(i);
        String picPath=item.getPicPath();
        // Hands the full file path to PreviewPhotoActivity under the "path" extra.
        startActivity(new Intent(BrowserPicActivity.this,PreviewPhotoActivity.class).putExtra("path",picPath));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.lin_back:
                finish();
                break;
            default:break;
        }
    }
}
