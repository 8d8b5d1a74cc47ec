/*
 * Settings page with three clear buttons. Each button shows a loading dialog and, after a fixed
 * 3000 ms delay, hides the pressed button and shows its success icon. A click posts a message to
 * ClearCacheHandler whose what code names the action, and the handler dismisses the dialog and
 * updates the views.
 */
package com.fentarel.android.module.startpage.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fentarel.android.ob.R;

import java.lang.ref.WeakReference;

public class ClearCacheFragment extends MoreBaseFragment implements View.OnClickListener {
    Button allCacheButton;
    Button cacheButton;
    Button flightDataButton;
    ImageView allCacheSuccess;
    ImageView cacheSuccess;
    ImageView flightDataSuccess;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment, so messages are handled on that thread.
     */
    private ClearCacheHandler handler = new ClearCacheHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more_clear_cache, container, false);
        bindBackButton();
        bindViews();
        return rootView;
    }

    private void bindViews() {
        allCacheSuccess = rootView.findViewById(R.id.iv_all_cache_clear_success);
        allCacheButton = rootView.findViewById(R.id.btn_all_cache_clear);
        allCacheButton.setOnClickListener(this);
        cacheSuccess = rootView.findViewById(R.id.iv_cache_cache_clear_success);
        cacheButton = rootView.findViewById(R.id.btn_cache_cache_clear);
        cacheButton.setOnClickListener(this);
        flightDataSuccess = rootView.findViewById(R.id.iv_clear_flight_data_success);
        flightDataButton = rootView.findViewById(R.id.btn_clear_flight_data);
        flightDataButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The what codes are 0 for all data, 1 for cache and 2 for flight data, and handleMessage
        // reads them back.
        Message message = Message.obtain();
        // The dialog is shown before the switch, so it opens for any click routed here.
        showLoadingDialog(getResources().getString(R.string.str_clear_cache_clear));
        switch (v.getId()) {
            case R.id.btn_all_cache_clear:
                message.what = 0;
                // The row stays in its loading state for 3000 ms before the result is shown.
                handler.sendMessageDelayed(message, 3000);
                break;
            case R.id.btn_cache_cache_clear:
                message.what = 1;
                handler.sendMessageDelayed(message, 3000);
                break;
            case R.id.btn_clear_flight_data:
                message.what = 2;
                handler.sendMessageDelayed(message, 3000);
                break;
        }
    }

    /**
     * Runs after the delay on the handler's looper and checks fragmentRef before touching any
     * views.
     */
    private class ClearCacheHandler extends Handler {
        private WeakReference<ClearCacheFragment> fragmentRef;

        public ClearCacheHandler(ClearCacheFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Returns without changes once the referenced fragment has been collected.
            if (fragmentRef.get() == null) {
                return;
            }

            // Dismissed before the switch, so the dialog closes for any what code.
            dismissLoadingDialog();

            switch (msg.what) {
                // Code 0 marks all three rows as done, matching the all-data button.
                case 0:
                    allCacheSuccess.setVisibility(View.VISIBLE);
                    allCacheButton.setVisibility(View.GONE);
                    cacheSuccess.setVisibility(View.VISIBLE);
                    cacheButton.setVisibility(View.GONE);
                    flightDataSuccess.setVisibility(View.VISIBLE);
                    flightDataButton.setVisibility(View.GONE);
                    break;
                case 1:
                    cacheSuccess.setVisibility(View.VISIBLE);
                    cacheButton.setVisibility(View.GONE);
                    break;
                case 2:
                    flightDataSuccess.setVisibility(View.VISIBLE);
                    flightDataButton.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
