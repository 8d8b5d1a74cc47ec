// Stand-in for HListView (it.sephiroth.android.library:hlistview, not served): a horizontal row
// that lays out one child per adapter item at its content width, rebuilt when the adapter's data
// changes, scrolls sideways on a drag and reports a tap on an item to its OnItemClickListener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private OnItemClickListener itemClickListener;
    private final int touchSlop;
    private float downX, lastX;
    private boolean dragged;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private void populate() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View child = adapter.getView(i, old, this);
            if (child != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(child, i);
            }
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getLayoutParams().width;
            child.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED,
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        scrollToX(getScrollX());
    }

    private void scrollToX(int x) {
        int end = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + getPaddingRight() - getWidth();
        scrollTo(Math.max(0, Math.min(end, x)), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragged |= Math.abs(event.getX() - downX) > touchSlop;
                if (dragged) {
                    scrollToX(getScrollX() + (int) (lastX - event.getX()));
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                int x = (int) event.getX() + getScrollX();
                for (int i = 0; i < getChildCount() && !dragged; i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight() && itemClickListener != null) {
                        itemClickListener.onItemClick(this, child, i, adapter.getItemId(i));
                    }
                }
                break;
        }
        return true;
    }
}
