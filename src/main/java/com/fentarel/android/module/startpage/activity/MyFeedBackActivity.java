/*
 * Lists the signed-in user's feedback entries page by page from a user-center endpoint and lets
 * the user wipe them all. Each resume and each pull-to-refresh loads page 1, and load-more asks
 * for the next page. Replies land in onSuccess, which is shared with the delete-all request and
 * tells the two apart by the deleting flag. Parsed pages are appended to feedBackList, and
 * messages sent to MyFeedBackHandler switch the screen state: list or empty text, delete icon
 * enabled or not, and load-more on or off. Tapping an entry opens MyFeedDetailActivity with the
 * whole list and closes this screen.
 */
package com.fentarel.android.module.startpage.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.fentarel.android.module.startpage.adapter.FeedBackAdapter;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.bean.FeedbackListBean;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFeedBackActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback{

    private TextView emptyView;
    private ImageView rightIconView;
    private XRecyclerView feedList;
    private FeedBackAdapter adapter;
    private List<FeedbackListBean.FeedBackList> feedBackList = new ArrayList<>();
    /**
     * Next page to request. It starts at 1 and pull-to-refresh and resume reset it to 1.
     */
    private int pageNo = 1;
    private MyFeedBackHandler handler = new MyFeedBackHandler(this);
    /**
     * Message codes for MyFeedBackHandler: a page that brought items, a page that brought none,
     * and a list cleared after delete-all.
     */
    private static final int LOAD_SUCC_AND_HIDDEN_NO_RECORD = 1;
    private static final int LOAD_SUCC_AND_SHOW_NO_RECORD = 2;
    private static final int REFRESH_ALL = 3;
    /**
     * True while the latest request came from load-more. The handler uses it to tell an empty
     * first page, which shows the empty text, from an empty later page, which only stops
     * load-more.
     */
    private boolean loadingMore = false;
    /**
     * Set before the delete-all request and cleared when its reply arrives. onSuccess uses it to
     * parse the reply as a delete result instead of a page.
     */
    private boolean deleting = false;


    @Override
    protected void initParams() {
        setContentView(R.layout.activity_my_feedback);
    }

    @Override
    protected void initViews() {
        setupViews();
    }

    private void setupViews(){
        ((TextView) findView(R.id.tv_activity_title)).setText(R.string.user_feed_back);
        rightIconView = (ImageView) findView(R.id.iv_right_view);
        feedList = (XRecyclerView) findView(R.id.recycler_feed_list);
        emptyView = (TextView) findView(R.id.tv_no_record_view);

        rightIconView.setVisibility(View.VISIBLE);
        rightIconView.setImageResource(R.drawable.icon_feed_delet);

        adapter = new FeedBackAdapter(this, feedBackList);
        feedList.setLayoutManager(new LinearLayoutManager(this));
        feedList.setRefreshProgressStyle(3);
        feedList.setLoadingMoreProgressStyle(3);
        feedList.getDefaultRefreshHeaderView().setRefreshTimeVisible(false);
        feedList.setAdapter(adapter);

    }

    /**
     * Every return to this screen starts over from page 1 with an empty list, so appending the
     * reply cannot duplicate entries already shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(feedBackList.size()>0){
            feedBackList.clear();
        }
        loadingMore = false;
        pageNo = 1;
        loadPage(pageNo);
    }

    /**
     * The page number parameter shadows the field. Username and token come from preferences with
     * an empty default. If a put throws, the trace is printed and the request still goes out with
     * the fields put so far. The reply arrives in this activity's onSuccess or onFailure.
     */
    private void loadPage(int pageNo){
        JSONObject object = new JSONObject();
        try {
            object.put("username", PreferenceUtils.getString("user name",""));
            object.put("token",PreferenceUtils.getString("token",""));
            object.put("pageNo",pageNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/getFeedBack", object.toString(), this, this);
    }

    @Override
    protected void bindListeners() {
        rightIconView.setOnClickListener(this);
        findView(R.id.ibtn_close_pc).setOnClickListener(this);
        feedList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // After a two-second delay the list is emptied and page 1 is requested. The null
                // check skips the work if onDestroy already ran. refreshComplete is called right
                // after sending, so the spinner stops before the reply arrives.
                new Handler().postDelayed(() -> {
                    if(feedList == null){
                        return;
                    }
                    feedBackList.clear();
                    loadingMore = false;
                    pageNo = 1;
                    loadPage(pageNo);
                    adapter.notifyDataSetChanged();
                    feedList.refreshComplete();
                }, 2000);
            }

            @Override
            public void onLoadMore() {
                // The flag is set at once, before the delay, so the reply for the new page is
                // handled as a load-more reply. Example: after page 1, the delayed block raises
                // pageNo to 2 and requests page 2.
                loadingMore = true;
                new Handler().postDelayed(() -> {
                    if(feedList == null){
                        return;
                    }
                    pageNo++;
                    loadPage(pageNo);
                    feedList.loadMoreComplete();
                }, 2000);
            }
        });

        adapter.setOnItemClickListener(this::openDetail);
    }

    @Override
    protected void initData() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void setupToolbar() {
    }

    /**
     * The whole list is sent as a Serializable extra along with the tapped index. This activity
     * then finishes, and the detail screen starts it again when closed or after a delete.
     */
    private void openDetail(int position){
        Intent intent = new Intent(MyFeedBackActivity.this, MyFeedDetailActivity.class);
        intent.putExtra("item position",position);
        intent.putExtra("feed back list",(Serializable) feedBackList);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_right_view:
                showDeleteDialog();
                break;
            case R.id.ibtn_close_pc:
                finish();
                break;
        }
    }

    private void showDeleteDialog(){
        MessageDialog dialog = new MessageDialog(this);
        dialog.setBackgroundResource(R.drawable.shape_dialog_white_bg_rect);
        dialog.setVisibility(View.GONE);
        dialog.setMessage(getResources().getString(R.string.delete_all_record));
        dialog.show();
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), v -> {
            dialog.dismiss();
        });
        dialog.setPositiveButton(getResources().getString(R.string.app_ok), v -> {
            requestDeleteAll();
            dialog.dismiss();
        });
    }

    /**
     * The flag is raised before the request is sent, so the shared onSuccess parses the reply as a
     * delete result.
     */
    private void requestDeleteAll(){
        deleting = true;
        JSONObject object = new JSONObject();
        try {
            object.put("token",PreferenceUtils.getString("token",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/delAllFeedBack",object.toString(),this,this);
    }



    /**
     * Clearing the flag lets later replies be parsed as pages again. A failed page load changes
     * nothing on screen.
     */
    @Override
    public void onFailure(IOException e) {
        deleting = false;
    }

    @Override
    public void onSuccess(String s) {
        if(s != null){
            if(deleting){
                SignUpBean response = new Gson().fromJson(s, SignUpBean.class);
                // A message code of 10000 counts as success: a toast is shown and REFRESH_ALL
                // empties the screen. Other codes leave the list as it is.
                if(response.getMessage() == 10000){
                    showToast(R.string.delete_successful);
                    handler.sendEmptyMessage(REFRESH_ALL);
                }
                deleting = false;
            }else{
                FeedbackListBean response = new Gson().fromJson(s, FeedbackListBean.class);
                // A reply with no status is dropped without any message.
                if(response.getStatus() == null){
                    return;
                }
                if(response.getStatus().equals("success")){
                    ArrayList<FeedbackListBean.FeedBackList> toAdd = response.getData().getFeedBackList();
                    feedBackList.addAll(toAdd);
                    // The message is chosen by the size of this page alone, not of the whole list.
                    // Example: on load-more, page 3 returns no items, so
                    // LOAD_SUCC_AND_SHOW_NO_RECORD is sent while loadingMore is true, and the
                    // handler only turns off load-more and keeps the earlier items shown.
                    if(toAdd.size() > 0){
                        handler.sendEmptyMessage(LOAD_SUCC_AND_HIDDEN_NO_RECORD);
                    }else{
                        handler.sendEmptyMessage(LOAD_SUCC_AND_SHOW_NO_RECORD);
                    }

                }else{
                    showToast(response.getMessage());
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending handler messages are dropped first. The list view is then destroyed and set to
        // null, so delayed refresh and load-more blocks see null and return.
        handler.removeCallbacksAndMessages(null);
        if (feedList != null) {
            feedList.destroy();
            feedList = null;
        }
    }

    /**
     * Applies screen state on the looper of the thread that built it, which is the thread that
     * constructed the activity. The weak reference is checked before any view is touched.
     */
    @SuppressLint("HandlerLeak")
    private class MyFeedBackHandler extends Handler{
        private final WeakReference<MyFeedBackActivity> activityRef;

        MyFeedBackHandler(MyFeedBackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityRef.get() == null){
                return;
            }
            if(msg.what == LOAD_SUCC_AND_HIDDEN_NO_RECORD){
                emptyView.setVisibility(View.GONE);
                feedList.setVisibility(View.VISIBLE);
                rightIconView.setImageResource(R.drawable.icon_feed_delet);
                rightIconView.setEnabled(true);
                adapter.setData(feedBackList);
                feedList.setLoadingMoreEnabled(true);
            }else if(msg.what == LOAD_SUCC_AND_SHOW_NO_RECORD){
                if(!loadingMore){
                    rightIconView.setImageResource(R.drawable.icon_feed_delet_enable);
                    rightIconView.setEnabled(false);
                    emptyView.setVisibility(View.VISIBLE);
                    feedList.setVisibility(View.GONE);
                }else{
                    feedList.setLoadingMoreEnabled(false);
                }
            }else if(msg.what == REFRESH_ALL){
                feedBackList.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                feedList.setVisibility(View.GONE);
                rightIconView.setImageResource(R.drawable.icon_feed_delet_enable);
                rightIconView.setEnabled(false);
            }
        }
    }
}
