/*
 * Shows a three-column grid of videos to pick from. Each cell is bound with a placeholder, then a
 * thumbnail from the cache, then a label built from metadata read on a background thread. That
 * thread posts its result back to the thumbnail view, which compares the view's path tag so a
 * recycled cell does not show another video's data. When a selected height is set, videos of any
 * other height are dimmed and cannot be tapped. Tapping a video returns its path as the activity
 * result, finishes the activity and stops further binding through the shared hasSelection flag.
 */
package com.fentarel.mediaeditor.videoeditor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.mediaeditor.videoeditor.activity.EditVideoAddActivity;
import com.fentarel.mediaeditor.videoeditor.media.MediaUtils;
import com.fentarel.mediaeditor.videoeditor.media.ThumbnailCache;
import com.fentarel.mediaeditor.videoeditor.model.VideoItemModel;
import com.fentarel.fentarel.mediaeditor.R;

import java.util.List;

public class VideoAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<VideoItemModel> videoItems;
    private ThumbnailCache imageLoader;
    /**
     * Set on the first tap and never cleared here; once true, later binds only reset the
     * placeholder and attach no loading or click listener.
     */
    private boolean hasSelection;
    /**
     * Video height in pixels that a video must match exactly to stay selectable; zero means no
     * filter.
     */
    private int selectedResolution;

    public VideoAddAdapter(Context context, List<VideoItemModel> videoItems) {
        this.context = context;
        this.videoItems = videoItems;
        inflater = LayoutInflater.from(context);
        imageLoader = new ThumbnailCache();
    }

    public void setSelectedResolution(int resolution) {
        selectedResolution = resolution;
    }

    /**
     * Replaces the list reference without copying it and redraws every row.
     */
    public void setVideoItems(List videoItems) {
        this.videoItems = videoItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.video_add_layout,parent,false);
        // Three cells per row after 30 pixels of spacing, at a 4:3 aspect; a 1080-pixel parent
        // gives (1080-30)/3 = 350 wide and (350/4)*3 = 87*3 = 261 high, since the integer division
        // runs first.
        itemView.getLayoutParams().width = (parent.getWidth() - 30) / 3;
        itemView.getLayoutParams().height = (itemView.getLayoutParams().width / 4) * 3;
        return new VideoAddViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final VideoAddViewHolder viewHolder = (VideoAddViewHolder) holder;
        final String path = videoItems.get(position).getPath();
        // Reset first because a recycled holder still shows the previous video's image.
        viewHolder.thumb.setImageResource(R.mipmap.ic_gallery_placeholder);
        // An empty path keeps only the placeholder and gets no metadata or click listener.
        if (!TextUtils.isEmpty(path) && !hasSelection) {
            // Set thumbnail tag to the item
            viewHolder.thumb.setTag(path);
            if (viewHolder.thumb.getTag() == path) {
                if (imageLoader != null) {
                    imageLoader.loadThumbnail(path, viewHolder.thumb);
                } else {
                    viewHolder.thumb.setImageResource(R.mipmap.ic_gallery_placeholder);
                }
            } else {
                viewHolder.thumb.setImageResource(R.mipmap.ic_gallery_placeholder);
            }

            // Metadata is read off the main thread so binding does not wait on opening the file;
            // each bind starts a new thread, and nothing stops it when the holder is rebound.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    final String width;
                    final String height;
                    final String duration;
                    final String frameCount;
                    try {
                        retriever.setDataSource(path);
                        width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                    } catch (RuntimeException e) {
                        // Unreadable files keep the placeholder and show no metadata.
                        return;
                    } finally {
                        // Runs on both the success and the failure path; an IOException from
                        // release is ignored.
                        try { retriever.release(); } catch (java.io.IOException ignored) { }
                    }
                    // post runs the label update on the main thread, where views must be changed.
                    viewHolder.thumb.post(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been rebound to another video meanwhile.
                            if (!path.equals(viewHolder.thumb.getTag())) {
                                return;
                            }
                            // A missing height becomes 0, which matches no named height and falls
                            // through to the width x height label.
                            int optionHeight = TextUtils.isEmpty(height)?0:Integer.parseInt(height);
                            String resolution;
                            // For example, a height of 1080 gives "1080P", while 1920 by 1088
                            // gives "1920x1088".
                            if (optionHeight == 2160) {
                                resolution = "4K";
                            } else if (optionHeight == 1520) {
                                resolution = "2.7K";
                            } else if (optionHeight == 1080) {
                                resolution = "1080P";
                            } else if (optionHeight == 720) {
                                resolution = "720P";
                            } else if (optionHeight == 480) {
                                resolution = "480P";
                            } else {
                                resolution = width + "x" + height;
                            }
                            // Skipped when either value is missing or zero, which also keeps the
                            // division below from using a zero duration.
                            if (!TextUtils.isEmpty(duration)&&!TextUtils.isEmpty(frameCount) && Long.parseLong(duration) != 0 && Integer.parseInt(frameCount) != 0) {
                                // Frames per second, rounded to the nearest common rate
                                int fps = (int)(Integer.parseInt(frameCount)*1000.0/Long.parseLong(duration) + 0.5);
                                // Below 40 becomes 30, 40 to 54 becomes 50, anything higher 60; so
                                // 1500 frames over 30000 ms, 50.5 truncated to 50, appends "@50".
                                if (fps < 40) {
                                    fps = 30;
                                } else if (fps < 55) {
                                    fps = 50;
                                } else {
                                    fps = 60;
                                }
                                resolution += ("@" + fps);
                            }
                            // Both branches set every view state explicitly because a recycled
                            // holder keeps whatever the last bind applied.
                            if (selectedResolution != 0 && selectedResolution != optionHeight) {
                                viewHolder.checkBox.setVisibility(View.GONE);
                                viewHolder.thumb.setEnabled(false);
                                // Alpha 100 out of 255 dims the thumbnail.
                                viewHolder.thumb.setImageAlpha(100);
                                viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.white25));
                                viewHolder.resolutionView.setTextColor(context.getResources().getColor(R.color.white25));
                            } else {
                                viewHolder.checkBox.setVisibility(View.VISIBLE);
                                viewHolder.thumb.setEnabled(true);
                                viewHolder.thumb.setImageAlpha(255);
                                viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.white));
                                viewHolder.resolutionView.setTextColor(context.getResources().getColor(R.color.white));
                            }
                            // The duration key holds milliseconds, passed to
                            // MediaUtils.formatDuration; a missing value leaves the label empty.
                            viewHolder.durationView.setText(duration!=null? MediaUtils.formatDuration(Integer.valueOf(duration)):"");
                            viewHolder.resolutionView.setText(TextUtils.isEmpty(resolution)?"":resolution);
                        }
                    });
                }
            }).start();
            viewHolder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks loading and click wiring in every later bind of this adapter.
                    hasSelection = true;
                    viewHolder.checkBox.setChecked(true);
                    Intent intent = new Intent();
                    intent.putExtra("result_video_add_path", path);
                    ((EditVideoAddActivity) context).setResult(Activity.RESULT_OK,intent);
                    ((EditVideoAddActivity) context).finish();
                    // The cache's pending loads are cancelled after the result is set, since the
                    // activity is finishing.
                    if (imageLoader != null) {
                        imageLoader.cancelAll();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return videoItems != null ? videoItems.size() : 0;
    }

    /**
     * Holds the four views of one cell, looked up once per inflated layout.
     */
    class VideoAddViewHolder extends RecyclerView.ViewHolder {

        ImageView thumb;
        CheckBox checkBox;
        TextView durationView;
        TextView resolutionView;

        public VideoAddViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.video_edit_add_thumb_iv);
            checkBox = itemView.findViewById(R.id.video_edit_add_cb);
            durationView = itemView.findViewById(R.id.video_edit_add_duration_tv);
            resolutionView = itemView.findViewById(R.id.video_edit_add_resolution_tv);
        }
    }
}
