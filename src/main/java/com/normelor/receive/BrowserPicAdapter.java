/*
 * Binds each BrowserPicViewModel to a grid cell, loading the picture from its file path and making
 * the cell's lin_item clickable for the activity's child-click listener.
 */
package com.normelor.receive;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.maiheng.rearcamera.R;

public class BrowserPicAdapter extends BaseQuickAdapter<BrowserPicViewModel, BaseViewHolder> {


    public BrowserPicAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, BrowserPicViewModel item) {
        SquareImageView image = baseViewHolder.getView(R.id.iv_image);
        // The bitmap is loaded from the full path on every bind, including rebinding of recycled
        // cells.
        image.setImageBitmap(BitmapUtil.getBitmapFromSDCard(item.getPicPath()));
        baseViewHolder.addOnClickListener(R.id.lin_item);
    }
}
