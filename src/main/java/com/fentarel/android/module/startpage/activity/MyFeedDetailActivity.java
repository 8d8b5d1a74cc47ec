/*
 * Shows one feedback entry from the list passed in by MyFeedBackActivity: the user's text and
 * time, the support reply when there is one, the user's avatar and a four-column grid of attached
 * pictures. initViews looks up the views and then fills them from the intent extras, keeping the
 * entry's createTime for a later delete. A delete posts that createTime with the stored token, and
 * a success code reopens the list screen and closes this one, as the close button also does.
 * Tapping a picture opens PhotoViewActivity with all picture URLs and the tapped index.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.bean.FeedbackListBean;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFeedDetailActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {

    private TextView userNameText;
    private TextView timeText;
    private TextView contentText;
    private RecyclerView picList;
    private ImageView rightIcon;
    private RelativeLayout csLayout;
    private TextView csTimeText;
    private TextView csContentText;
    /**
     * Filled once by fillData and handed to PicAdapter by reference, so it is the adapter's
     * backing list.
     */
    private List<String> picUrls = new ArrayList<>();
    /**
     * The createTime of the shown entry, which requestDelete sends to name the record to delete.
     */
    private String createTime;
    private View divider;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_my_feed_detail);
    }

    @Override
    protected void initViews() {
        // setUpViews must run first, because fillData writes into the views it looks up.
        setUpViews();
        fillData();
    }

    private void setUpViews(){
        ((TextView) findView(R.id.tv_activity_title)).setText(R.string.my_feed_back);
        rightIcon = (ImageView) findView(R.id.iv_right_view);
        userNameText = (TextView) findView(R.id.tv_feed_detail_userName);
        timeText = (TextView) findView(R.id.tv_feed_detail_msg_time);
        contentText = (TextView) findView(R.id.tv_detail_user_text);
        picList = (RecyclerView) findView(R.id.rc_feed_detail_pic);
        divider = findView(R.id.view_line_detail);

        csLayout = (RelativeLayout) findView(R.id.rl_customer_view);
        csTimeText = (TextView) findView(R.id.tv_cs_detail_msg_time);
        csContentText = (TextView) findView(R.id.tv_detail_cs_text);

        ImageView headPic = (ImageView) findView(R.id.iv_feed_detail_icon);

        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageResource(R.drawable.icon_feed_delet);
        String userHeadPic = PreferenceUtils.getString("head icon","");
        // The avatar URL comes from preferences with an empty default. It is cropped to a circle
        // and shows a placeholder until loaded. It is not kept in Glide's disk cache, but the
        // memory cache may serve it.
        RequestOptions options = RequestOptions.circleCropTransform().placeholder(R.drawable.icon_top_sercet).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false);
        Glide.with(this).load(userHeadPic).apply(options).into(headPic);
    }

    private void fillData(){
        if (getIntent() != null) {
            // The index defaults to -1 when the extra is absent, and the list is cast unchecked.
            // Both must come from MyFeedBackActivity.openDetail for get(itemPosition) to succeed.
            int itemPosition = getIntent().getIntExtra("item position",-1);
            List<FeedbackListBean.FeedBackList> feedBackList = (List<FeedbackListBean.FeedBackList>) getIntent().getSerializableExtra("feed back list");
            userNameText.setText(feedBackList.get(itemPosition).getUsername());
            timeText.setText(feedBackList.get(itemPosition).getCreateTime());
            contentText.setText(feedBackList.get(itemPosition).getDetail());
            createTime = feedBackList.get(itemPosition).getCreateTime();

            // Only a reversion status of exactly "Answered" shows the support block and its
            // divider. equals is called on the status itself, so the status must not be null.
            if(feedBackList.get(itemPosition).getReversionStatus().equals("Answered")){
                csLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                csTimeText.setText(feedBackList.get(itemPosition).getReversionTime());
                csContentText.setText(feedBackList.get(itemPosition).getReversionQuestion());
            }else{
                csLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            // Only the first PicList entry is read, and its nine slots are copied in order,
            // skipping null ones. Example: if only slots 1 and 3 are set, picUrls becomes [slot1,
            // slot3] and the grid shows two cells at positions 0 and 1. An empty list leaves
            // picUrls empty and the grid blank.
            List<FeedbackListBean.FeedBackList.PicList> pics = feedBackList.get(itemPosition).getUploadFile();
            if (pics.size() > 0) {
                if (pics.get(0).getUploadFile1() != null) {
                    picUrls.add(pics.get(0).getUploadFile1());
                }
                if (pics.get(0).getUploadFile2() != null) {
                    picUrls.add(pics.get(0).getUploadFile2());
                }
                if (pics.get(0).getUploadFile3() != null) {
                    picUrls.add(pics.get(0).getUploadFile3());
                }
                if (pics.get(0).getUploadFile4() != null) {
                    picUrls.add(pics.get(0).getUploadFile4());
                }
                if (pics.get(0).getUploadFile5() != null) {
                    picUrls.add(pics.get(0).getUploadFile5());
                }
                if (pics.get(0).getUploadFile6() != null) {
                    picUrls.add(pics.get(0).getUploadFile6());
                }
                if (pics.get(0).getUploadFile7() != null) {
                    picUrls.add(pics.get(0).getUploadFile7());
                }
                if (pics.get(0).getUploadFile8() != null) {
                    picUrls.add(pics.get(0).getUploadFile8());
                }
                if (pics.get(0).getUploadFile9() != null) {
                    picUrls.add(pics.get(0).getUploadFile9());
                }
            }
            PicAdapter adapter = new PicAdapter(picUrls);
            // The grid has four columns. Vertical scrolling and nested scrolling are turned off so
            // the grid does not scroll by itself inside the page.
            picList.setLayoutManager(new GridLayoutManager(this, 4) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            // Each cell gets 10 px on every side, so neighbouring cells sit 20 px apart.
            picList.addItemDecoration(new SpaceDecoration(10));
            picList.setNestedScrollingEnabled(false);
            picList.setAdapter(adapter);

        }
    }

    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list screen finished itself when it opened this one, so it is started again
                // on close.
                finish();
                Intent intent = new Intent(MyFeedDetailActivity.this,MyFeedBackActivity.class);
                startActivity(intent);
            }
        });

        rightIcon.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_right_view:
                showDeleteDialog();
                break;
        }
    }

    private void showDeleteDialog(){
        MessageDialog dialog = new MessageDialog(this);
        dialog.setBackgroundResource(R.drawable.shape_dialog_white_bg_rect);
        dialog.setVisibility(View.GONE);
        dialog.setMessage(getResources().getString(R.string.delete_this_record));
        dialog.show();
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), v -> {
            dialog.dismiss();
        });
        dialog.setPositiveButton(getResources().getString(R.string.app_ok), v -> {
            requestDelete();
            dialog.dismiss();
        });
    }

    /**
     * The record is named only by its createTime and the stored token. If a put throws, the trace
     * is printed and the request is still sent.
     */
    private void requestDelete(){
        JSONObject object = new JSONObject();
        try {
            object.put("token",PreferenceUtils.getString("token",""));
            object.put("createTime",createTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/delFeedBack",object.toString(),this,this);
    }

    /**
     * Failures are ignored and the screen stays as it is.
     */
    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onSuccess(String s) {
        if(s != null){
            SignUpBean response = new Gson().fromJson(s, SignUpBean.class);
            // A message code of 10000 counts as success: a toast is shown, a fresh list screen
            // starts and this one closes. Other codes do nothing.
            if(response.getMessage() == 10000){
                showToast(R.string.delete_successful);
                startActivity(new Intent(MyFeedDetailActivity.this,MyFeedBackActivity.class));
                finish();
            }
        }
    }

    /**
     * Gives every cell the same inset on all four sides. The value goes straight into the Rect, so
     * it is in pixels.
     */
    private class SpaceDecoration extends RecyclerView.ItemDecoration{

        private int space;

        SpaceDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }

    private class PicAdapter extends RecyclerView.Adapter{

        private final List<String> pics;
        private final LayoutInflater inflater;

        private PicAdapter(List<String> pics) {
            this.pics = pics;
            // Inflates with the application context. The inflated layout must hold an ImageView
            // with the id iv_select_picture.
            this.inflater = LayoutInflater.from(getApplicationContext());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.feed_back_item,parent,false);
            return new PicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PicViewHolder viewHolder = (PicViewHolder) holder;
            // Each bind builds options with a default placeholder, no disk caching and the memory
            // cache allowed. Glide then loads the URL at this position.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.icon_my_feedback_pic_defualt)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false);

            Glide.with(MyFeedDetailActivity.this).load(pics.get(position)).apply(options).into(((PicViewHolder) holder).picView);

            // The position is captured when the view is bound and is passed with the full URL
            // list, so the viewer can start at the tapped picture.
            viewHolder.picView.setOnClickListener(v -> openPhoto(position, v));
        }

        private void openPhoto(int position, View v){
            Intent intent = new Intent(MyFeedDetailActivity.this, PhotoViewActivity.class);
            // The list is cast to Serializable for the extra. This holds because picUrls is an
            // ArrayList.
            intent.putExtra("my feed pic",(Serializable) pics);
            intent.putExtra("my feed pic position",position);
            startActivity(intent);
        }

        @Override
        public int getItemCount() {
            return pics.size();
        }

        private class PicViewHolder extends RecyclerView.ViewHolder {
            private final ImageView picView;

            private PicViewHolder(View itemView) {
                super(itemView);

                picView = (ImageView) itemView.findViewById(R.id.iv_select_picture);
            }
        }
    }

}
