package com.fentarel.mediaeditor.videoeditor.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** Vertical list layout for the clip rows. */
public class MyLinearLayoutManager extends LinearLayoutManager {
    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
