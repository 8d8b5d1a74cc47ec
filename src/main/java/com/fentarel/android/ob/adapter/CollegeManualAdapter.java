/*
 * ListView adapter for video manuals. Each row shows a name, a cover loaded by Glide, a label with
 * either the duration or the size, and a play button. Preview and play views are handed off per
 * row to the player controller, and download state to the download binder, both passed in.
 * Pressing play gives the title, path and index to the controller, starts playback and refreshes
 * the list, so visible rows are redrawn against the new playing index.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.CollegeManualInfo;
import com.fentarel.android.ob.player.DownloadProgressBinder;
import com.fentarel.android.ob.player.MJVideoPlayerController;
import com.fentarel.android.ob.util.DurationFormatter;

import java.math.BigDecimal;
import java.util.List;

public class CollegeManualAdapter extends BaseAdapter {

    private Context context;
    private MJVideoPlayerController playerCallback;
    private DownloadProgressBinder downloadCallback;
    private List<CollegeManualInfo> manuals;
    /**
     * 封面图片配置
     */
    private RequestOptions imageOptions;


    public CollegeManualAdapter(Context context, List<CollegeManualInfo> manuals,
                                MJVideoPlayerController playerCallback, DownloadProgressBinder downloadCallback) {
        this.context = context;
        this.manuals = manuals;
        this.playerCallback = playerCallback;
        this.downloadCallback = downloadCallback;
        // Covers are requested at 300x300 with the RoundedCorners(6) transform.
        imageOptions = RequestOptions.bitmapTransform(new RoundedCorners(6)).override(300, 300);
    }

    @Override
    public int getCount() {
        // The list given to the constructor must be non-null, because the count is read without a
        // check.
        return manuals.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the manual.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null or empty list keeps the current manuals, but the view is still refreshed.
     */
    public void setManuals(List<CollegeManualInfo> manuals) {
        if (manuals != null && manuals.size() > 0) {
            this.manuals = manuals;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollegeManualViewHolder viewHolder;
        View viewItem;
        // Rows are recycled: the holder built when the row is inflated is stored in the view's tag
        // and read back on reuse.
        if (convertView == null) {
            viewItem = LayoutInflater.from(context).inflate(R.layout.list_item_academy_video, parent, false);
            viewHolder = new CollegeManualViewHolder();

            viewHolder.nameText = (TextView) viewItem.findViewById(R.id.tv_manual_name);
            viewHolder.durationText = (TextView) viewItem.findViewById(R.id.tv_video_duration);
            viewHolder.playButton = (ImageView) viewItem.findViewById(R.id.iv_start_play);
            viewHolder.previewImage = (ImageView) viewItem.findViewById(R.id.iv_preview_img);
            viewHolder.playContainer = (FrameLayout) viewItem.findViewById(R.id.fl_play_container);
            viewHolder.previewContainer = (FrameLayout) viewItem.findViewById(R.id.fl_preview_container);
            viewHolder.downloadContainer = (FrameLayout) viewItem.findViewById(R.id.fl_download_container);

            viewItem.setTag(viewHolder);
        } else {
            viewItem = convertView;
            viewHolder = (CollegeManualViewHolder) viewItem.getTag();
        }

        CollegeManualInfo currentManual = manuals.get(position);

        viewHolder.nameText.setText(currentManual.getCollegeManualName());
        // The controller decides per position what fills the preview and play containers, so
        // recycled rows follow the current playing index.
        playerCallback.updateVideoView(position, viewHolder.previewContainer, viewHolder.playContainer);
        downloadCallback.bindDownloadState(this, position, currentManual, viewHolder.downloadContainer, viewHolder.durationText);
        Glide.with(context)
                .load(currentManual.getCollegeManualImageUrl())
                .apply(imageOptions)
                .into(viewHolder.previewImage);
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local file path, when set, is used in place of the remote URL.
                String targetPath = TextUtils.isEmpty(currentManual.getCollegeManualNativePath()) ?
                        currentManual.getCollegeManualDocUrl() :
                        currentManual.getCollegeManualNativePath();
                playerCallback.setVideoTitle(currentManual.getCollegeManualName());
                playerCallback.setVideoPath(targetPath);
                playerCallback.setPlayingIndex(position);
                playerCallback.startPlayback();
                notifyDataSetChanged();
            }
        });
        // Download state 2 shows the video's duration; any other state shows the file size
        // instead.
        if (currentManual.getCollegeManualDownloadState() == 2) {
            viewHolder.durationText.setText(DurationFormatter.formatDuration(currentManual.getCollegeManualVideoDuration()));
        } else {
            viewHolder.durationText.setText(formatFileSize(currentManual.getCollegeManualFileSize()));
        }
        return viewItem;
    }

    /**
     * 转换文件大小
     */
    private String formatFileSize(double fileSize) {
        // Converts bytes to megabytes, rounded half-up to two decimals. doubleValue drops trailing
        // zeros, so 1572864 bytes gives 1.5 and "1.5MB".
        return new BigDecimal(fileSize / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "MB";
    }

    /**
     * Keeps the views found once per inflated row.
     */
    private class CollegeManualViewHolder {
        TextView nameText;
        TextView durationText;
        ImageView playButton;
        ImageView previewImage;
        FrameLayout playContainer;
        FrameLayout previewContainer;
        FrameLayout downloadContainer;
    }
}
