/*
 * Hosts the find-drone screen. initData first loads the saved last-drone state with
 * LastDroneStore.load and only then builds FindDroneFragment from that state, so the order
 * matters. The fragment replaces the container with a slide animation, and closeScreen lets
 * outside code finish this activity.
 */
package com.fentarel.android.module.startpage.activity;

import android.support.v4.app.Fragment;

import com.fentarel.android.module.startpage.finddrone.FindDroneFragment;
import com.fentarel.android.module.startpage.finddrone.LastDroneStore;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;

public class FindDroneActivity extends UserCenterBaseActivity {

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_find_drone);
    }

    @Override
    protected void initData() {
        LastDroneStore.load(this);
        showFragment(FindDroneFragment.newInstanceFromLastState());
    }

    @Override
    protected void bindListeners() {
    }

    @Override
    protected void setupToolbar() {
    }

    @Override
    protected void initViews() {
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out).replace(R.id.iv_find_drone_container, fragment).commit();
    }

    public void closeScreen() {
        finish();
    }

}
