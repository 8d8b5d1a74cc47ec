/*
 * Shows a menu whose rows either swap a fragment into a single container or hand off to a browser.
 * onCreate inflates the layout, sets up the back button and wires each row to one shared listener.
 * That listener and the protocol text both go through showFragment, which replaces whatever
 * fragment is in the container. The back key goes to a BackCallback only while interception is on
 * and a callback is set.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.module.startpage.finddrone.FindDroneFragment;
import com.fentarel.android.module.startpage.finddrone.LastDroneStore;
import com.fentarel.android.module.startpage.more.AboutAppFragment;
import com.fentarel.android.module.startpage.more.ClearCacheFragment;
import com.fentarel.android.module.startpage.more.CustomerServiceFragment;
import com.fentarel.android.module.startpage.more.ProtocolFragment;
import com.fentarel.android.module.startpage.views.MoreInfoItemView;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;

public class MoreActivity extends BaseActivity implements View.OnClickListener {

    MoreInfoItemView clearCacheItem;
    MoreInfoItemView onlineShopItem;
    MoreInfoItemView customerServiceItem;
    MoreInfoItemView feedbackItem;
    MoreInfoItemView aboutAppItem;

    private TextView protocolText;

    private BackCallback backCallback;

    /**
     * One listener serves all five rows and picks the action by the clicked view's id. The
     * fragment stays null for the shop row, which starts an ACTION_VIEW intent instead, and for
     * any id not listed, so no transaction is made in those cases.
     */
    MoreInfoItemView.ItemClickListener itemClickListener = new MoreInfoItemView.ItemClickListener() {

        @Override
        public void onItemClick(View view) {
            Fragment fragment = null;
            switch (view.getId()) {
                case R.id.miv_clear_cache:
                    fragment = new ClearCacheFragment();
                    break;
                case R.id.miv_online_shop:
                    Uri uri = Uri.parse("http://shop.example");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
                case R.id.miv_customer_service:
                    fragment = new CustomerServiceFragment();
                    break;
                case R.id.miv_feedback:
                    // The stored last-drone state is loaded, with this activity as context, before
                    // newInstanceFromLastState builds the fragment.
                    LastDroneStore.load(MoreActivity.this);
                    fragment = FindDroneFragment.newInstanceFromLastState();
                    break;
                case R.id.miv_about_app:
                    fragment = new AboutAppFragment();
                    break;
            }
            if (fragment != null) {
                showFragment(fragment);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        setupBackButton();
        initViews();
    }

    @Override
    protected void initLayout() {
        MyApplication.getInstance().addActivity(this);
    }

    /**
     * Each row is given the shared listener together with itself as the view passed back on click,
     * so the listener's switch on view id can tell the rows apart. The findViewById results are
     * cast without checks, so the layout must hold these ids with these types.
     */
    private void initViews() {
        clearCacheItem = (MoreInfoItemView) findViewById(R.id.miv_clear_cache);
        onlineShopItem = (MoreInfoItemView) findViewById(R.id.miv_online_shop);
        customerServiceItem = (MoreInfoItemView) findViewById(R.id.miv_customer_service);
        feedbackItem = (MoreInfoItemView) findViewById(R.id.miv_feedback);
        aboutAppItem = (MoreInfoItemView) findViewById(R.id.miv_about_app);

        clearCacheItem.setOnItemClickListener(itemClickListener, clearCacheItem);
        onlineShopItem.setOnItemClickListener(itemClickListener, onlineShopItem);
        customerServiceItem.setOnItemClickListener(itemClickListener, customerServiceItem);
        feedbackItem.setOnItemClickListener(itemClickListener, feedbackItem);
        aboutAppItem.setOnItemClickListener(itemClickListener, aboutAppItem);

        protocolText = (TextView) findViewById(R.id.tv_more_fentarel_protocol);
        protocolText.setOnClickListener(this);
    }

    /**
     * replace drops the current fragment in the container, so the container holds one menu page at
     * a time. Since no addToBackStack call is made, the back key does not reverse the transaction.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out)
                .replace(R.id.fl_wel_more_container, fragment)
                .commit();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_more_fentarel_protocol:
                showFragment(new ProtocolFragment());
                break;
        }
    }

    /**
     * When the back key is diverted, the callback runs and false is returned instead of the
     * default handling. In every other case the superclass decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isInterceptBack() && backCallback != null) {
            backCallback.onBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean interceptBack = false;

    public boolean isInterceptBack() {
        return interceptBack;
    }

    public interface BackCallback {
        void onBack();
    }
}
