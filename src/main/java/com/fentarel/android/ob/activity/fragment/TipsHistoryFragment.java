/*
 * Lists up to 100 of the latest running-log entries in a list, with a placeholder text when there
 * are none. loadTips queries on a new background thread, stores the result in tipsItems and
 * signals loadHandler. The handler then shows the list with a new adapter, or shows the empty
 * text. Deleting clears all entries and reloads, and both back and close pop the back stack.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.adapter.RunningLogAdapter;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.database.flightlog.RunningLogManager;
import com.fentarel.android.ob.entity.RunningLogInfo;

import java.util.ArrayList;
import java.util.List;

public class TipsHistoryFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backButton;
    private ImageView closeButton;
    private TextView emptyTipsText;
    private ListView tipsListView;
    private TextView deleteButton;

    /**
     * The loader thread writes this field before sending its message, and the handler reads it
     * when that message arrives.
     */
    private List<RunningLogInfo> tipsItems = new ArrayList<>();
    private RunningLogAdapter tipsAdapter;

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_factory_settings_tips_history);
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) findView(R.id.back_button);
        closeButton = (ImageView) findView(R.id.close_button);
        emptyTipsText = (TextView) findView(R.id.no_tips_history);
        tipsListView = (ListView) findView(R.id.tips_history_list);
        deleteButton = (TextView) findView(R.id.delete_tips_history);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after initViews has found the list and empty-text views that the
        // handler updates.
        loadTips();
    }

    private void loadTips() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query runs off the UI thread and is capped at 100 entries.
                tipsItems = RunningLogManager.getInstance().queryLatest(100);
                loadHandler.sendEmptyMessage(loadTipsWhat);
            }
        }).start();
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
            case R.id.close_button:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.delete_tips_history:
                // clearAll runs on the calling thread before the reload thread starts, so the
                // reload sees the cleared store.
                RunningLogManager.getInstance().clearAll();
                loadTips();
                break;
        }
    }

    private final int loadTipsWhat = 0;
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case loadTipsWhat:
                    // A null or empty result shows the empty text and hides the list. Otherwise
                    // each load builds a fresh adapter over the new list.
                    if (tipsItems != null && tipsItems.size() > 0) {
                        emptyTipsText.setVisibility(View.GONE);
                        tipsListView.setVisibility(View.VISIBLE);
                        tipsAdapter = new RunningLogAdapter(getContext(), tipsItems);
                        tipsListView.setAdapter(tipsAdapter);
                    } else {
                        emptyTipsText.setVisibility(View.VISIBLE);
                        tipsListView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
