/*
 * Shows a three-column grid of videos the user can add to an edit, and lets three tabs switch the
 * folder the videos come from. init binds the views, reads the requested resolution from the
 * launching intent and fills VideoAddAdapter with the videos under "Media". It also makes sure the
 * FentarelPilot folder exists under the external root. onClick drives the tabs: the chosen tab is
 * highlighted and stops listening, the other two listen again, and loadVideos refills the same
 * adapter from that tab's folder.
 */
package com.fentarel.mediaeditor.videoeditor.activity;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fentarel.mediaeditor.BaseActivity;
import com.fentarel.mediaeditor.videoeditor.adapter.VideoAddAdapter;
import com.fentarel.mediaeditor.videoeditor.media.EditorPaths;
import com.fentarel.mediaeditor.videoeditor.media.MediaUtils;
import com.fentarel.mediaeditor.videoeditor.model.VideoItemModel;
import com.fentarel.fentarel.mediaeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditVideoAddActivity extends BaseActivity implements View.OnClickListener{
    private ImageButton backButton;
    private TextView downloadTab;
    private TextView cacheTab;
    private TextView editedTab;
    private RecyclerView recyclerView;
    private VideoAddAdapter adapter;

    /**
     * Resolution passed by the caller under the "videoResolution" extra, 0 when the extra is
     * absent; it is set on the adapter again on every reload so the adapter keeps it after its
     * items are replaced.
     */
    private int resolution;

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_edit_video_add);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void init() {
        backButton = (ImageButton) findViewById(R.id.ibtn_video_edit_add_back);
        downloadTab = (TextView) findViewById(R.id.tv_video_edit_add_download);
        cacheTab = (TextView) findViewById(R.id.tv_video_edit_add_cache);
        editedTab = (TextView) findViewById(R.id.tv_video_edit_add_edited);
        recyclerView = (RecyclerView) findViewById(R.id.video_edit_add_recycler_view);
        // Three columns per row; with the 5-pixel inset applied on every side below, neighbouring
        // cells end up 10 pixels apart and cells sit 5 pixels in from the grid edge.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        resolution = getIntent().getIntExtra("videoResolution", 0);
        List<VideoItemModel> videoItems = new ArrayList<VideoItemModel>();
        // The first list comes from the same "Media" folder that the download tab's branch loads,
        // so the screen opens in that tab's state.
        videoItems = MediaUtils.getVideoItems("Media");
        adapter = new VideoAddAdapter(this, videoItems);
        adapter.setSelectedResolution(resolution);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(5, 5, 5, 5);
            }
        });
        recyclerView.setAdapter(adapter);
        // mkdirs also creates any missing parent folders; its boolean result is not checked.
        File file = new File(EditorPaths.externalRoot + File.separator + "FentarelPilot" + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    protected void initListeners() {
        // downloadTab gets no listener here because the list loaded in init already belongs to it;
        // onClick gives it one once another tab is chosen.
        backButton.setOnClickListener(this);
        cacheTab.setOnClickListener(this);
        editedTab.setOnClickListener(this);
    }

    @Override
    protected void releaseData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ibtn_video_edit_add_back) {
            finish();
        } else if (id == R.id.tv_video_edit_add_download) {
            downloadTab.setTextColor(getResources().getColor(R.color.app_color));
            cacheTab.setTextColor(getResources().getColor(R.color.white));
            editedTab.setTextColor(getResources().getColor(R.color.white));
            downloadTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline);
            cacheTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline_transparent);
            editedTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline_transparent);
            // The active tab drops its listener so tapping it again does not reload the same
            // folder, while the other two regain theirs so the user can switch back.
            downloadTab.setOnClickListener(null);
            cacheTab.setOnClickListener(this);
            editedTab.setOnClickListener(this);
            loadVideos("Media");
        } else if (id == R.id.tv_video_edit_add_cache) {
            downloadTab.setTextColor(getResources().getColor(R.color.white));
            cacheTab.setTextColor(getResources().getColor(R.color.app_color));
            editedTab.setTextColor(getResources().getColor(R.color.white));
            downloadTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline_transparent);
            cacheTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline);
            editedTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline_transparent);
            downloadTab.setOnClickListener(this);
            cacheTab.setOnClickListener(null);
            editedTab.setOnClickListener(this);
            loadVideos("VideoCache");
        } else if (id == R.id.tv_video_edit_add_edited) {
            downloadTab.setTextColor(getResources().getColor(R.color.white));
            cacheTab.setTextColor(getResources().getColor(R.color.white));
            editedTab.setTextColor(getResources().getColor(R.color.app_color));
            downloadTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline_transparent);
            cacheTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline_transparent);
            editedTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.video_edit_add_underline);
            downloadTab.setOnClickListener(this);
            cacheTab.setOnClickListener(this);
            editedTab.setOnClickListener(null);
            loadVideos("Media" + File.separator + "Editor");
        }
    }

    /**
     * Reuses the existing adapter instead of building a new one, so the layout manager and item
     * decoration set in init stay attached; resolution is set before the items are swapped.
     */
    private void loadVideos(String s) {
        List<VideoItemModel> videoItems = new ArrayList<VideoItemModel>();
        videoItems = MediaUtils.getVideoItems(s);
        adapter.setSelectedResolution(resolution);
        adapter.setVideoItems(videoItems);
    }
}
