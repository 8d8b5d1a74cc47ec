/*
 * Inflates an empty layout and binds no views or listeners of its own, leaving click handling
 * entirely to BaseFragment.
 */
package com.fentarel.android.ob.activity;

import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;

/**
 * Do nothing, placeholder fragment
 */

public class EmptyFragment extends BaseFragment {
    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_empty);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindListeners() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
