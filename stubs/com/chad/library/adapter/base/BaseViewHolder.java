// Stand-in for BaseRecyclerViewAdapterHelper 2.x com.chad.library.adapter.base.BaseViewHolder,
// written from this project's callers.
package com.chad.library.adapter.base;

import android.view.View;

public class BaseViewHolder {
    public final View itemView;
    BaseQuickAdapter<?, ?> adapter;
    int position;

    public BaseViewHolder(View view) {
        itemView = view;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        return (T) itemView.findViewById(viewId);
    }

    public BaseViewHolder addOnClickListener(int viewId) {
        getView(viewId).setOnClickListener(v -> {
            if (adapter.onItemChildClickListener != null) {
                // Reports the position fixed at creation, while the library reports the holder's
                // current position minus header views.
                adapter.onItemChildClickListener.onItemChildClick(adapter, v, position);
            }
        });
        return this;
    }
}
