// Stand-in for XRecyclerView's refresh header (com.jcodecraeer:xrecyclerview, not served): it only
// keeps whether the last-refresh time is shown.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.widget.LinearLayout;

public class ArrowRefreshHeader extends LinearLayout {

    private boolean refreshTimeVisible = true;

    public ArrowRefreshHeader(Context context) {
        super(context);
    }

    public void setRefreshTimeVisible(boolean visible) {
        refreshTimeVisible = visible;
    }

    public boolean isRefreshTimeVisible() {
        return refreshTimeVisible;
    }
}
