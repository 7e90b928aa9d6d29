// Stand-in for androidx.recyclerview.widget.RecyclerView, written from this project's callers.
// Holds one view per adapter item in a scrolling grid; views are rebuilt on every data change.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final Grid grid;
    private LayoutManager layout;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new Grid(context);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        grid.requestLayout();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        grid.requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // A null adapter throws NullPointerException here, whereas the library accepts null to
        // detach.
        adapter.recyclerView = this;
        // Every item view is built at once with no recycling, while the library creates and reuses
        // views only for rows that fit in view.
        rebuild();
    }

    public int getChildAdapterPosition(View child) {
        return grid.indexOfChild(child);
    }

    private void rebuild() {
        grid.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            grid.addView(adapter.createItemView(grid, i));
        }
    }

    private Rect offsets(View child) {
        Rect sum = new Rect(), one = new Rect();
        for (ItemDecoration d : decorations) {
            one.setEmpty();
            d.getItemOffsets(one, child, this, state);
            sum.left += one.left;
            sum.top += one.top;
            sum.right += one.right;
            sum.bottom += one.bottom;
        }
        return sum;
    }

    private class Grid extends ViewGroup {
        Grid(Context context) {
            super(context);
        }

        /** Measures (place false) or lays out the items row by row; returns the total height. */
        private int arrange(int width, boolean place) {
            // Without a layout manager this stub uses one column, where the library lays out
            // nothing.
            int span = layout == null ? 1 : layout.spanCount();
            int colW = width / span, y = 0, rowH = 0, n = getChildCount();
            for (int i = 0; i < n; i++) {
                View c = getChildAt(i);
                Rect r = offsets(c);
                if (place) {
                    int x = i % span * colW + r.left;
                    c.layout(x, y + r.top, x + c.getMeasuredWidth(), y + r.top + c.getMeasuredHeight());
                } else {
                    ViewGroup.LayoutParams lp = c.getLayoutParams();
                    c.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(colW, MeasureSpec.EXACTLY), r.left + r.right, lp.width),
                            getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), r.top + r.bottom, lp.height));
                }
                rowH = Math.max(rowH, c.getMeasuredHeight() + r.top + r.bottom);
                if (i % span == span - 1 || i == n - 1) {
                    y += rowH;
                    rowH = 0;
                }
            }
            return y;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(width, arrange(width, false));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            arrange(r - l, true);
        }
    }

    public abstract static class LayoutManager {
        int spanCount() {
            return 1;
        }
    }

    public abstract static class ItemDecoration {
        public abstract void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state);
    }

    public static class State {
    }

    /** Adapter hook: item count and one created, bound view per position. */
    public abstract static class Adapter {
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract View createItemView(ViewGroup parent, int position);

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }
}
