package com.fentarel.android.module.startpage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * One row of the "more" list; a tap on it reports the view handed in with the listener.
 */
public class MoreInfoItemView extends RelativeLayout {

    public interface ItemClickListener {
        void onItemClick(View view);
    }

    public MoreInfoItemView(Context context) {
        this(context, null);
    }

    public MoreInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnItemClickListener(final ItemClickListener listener, final View item) {
        setOnClickListener(v -> listener.onItemClick(item));
    }
}
