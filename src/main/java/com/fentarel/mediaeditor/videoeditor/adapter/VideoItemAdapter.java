/*
 * Binds a list of video clips to a RecyclerView, with one extra footer row after the last clip
 * that opens the add-video screen. Each clip row shows a horizontal strip of extracted frames, a
 * range seek bar for trimming and fold-out edit buttons, whose clicks go to OnItemActionListener.
 * Seek bar events drive the EditorPlaybackController: preview on touch down, seek while moving,
 * and commit the range on release, which also stores it in the VideoItemModel so a rebind restores
 * it. Frames come from a FrameExtractThread through a FrameHandler into a VideoFrameAdapter that
 * is cached on the model, so later binds reuse it instead of extracting again. The fields
 * leftProgress, rightProgress and videoHeight are shared by all rows and hold whatever the latest
 * bind or drag set, and the host activity's save action reads them. The context must be an
 * EditVideoActivity, and setEditor must be called before save, share or any seek bar event, since
 * those reach editor without a null check.
 */
package com.fentarel.mediaeditor.videoeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.mediaeditor.videoeditor.activity.EditVideoActivity;
import com.fentarel.mediaeditor.videoeditor.activity.EditVideoAddActivity;
import com.fentarel.mediaeditor.videoeditor.media.DisplayHelper;
import com.fentarel.mediaeditor.videoeditor.media.EditorPaths;
import com.fentarel.mediaeditor.videoeditor.media.FrameExtractThread;
import com.fentarel.mediaeditor.videoeditor.model.VideoFrameModel;
import com.fentarel.mediaeditor.videoeditor.model.VideoItemModel;
import com.fentarel.mediaeditor.videoeditor.view.EditorPlaybackController;
import com.fentarel.mediaeditor.videoeditor.view.RangeSeekBar;
import com.fentarel.fentarel.mediaeditor.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class VideoItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Pixel height of the clip bound most recently, read from its metadata; the footer sends it to
     * the add screen as "videoResolution".
     */
    private int videoHeight;
    /**
     * System touch slop in pixels, read once in the constructor.
     */
    private int touchSlop;
    /**
     * Set on each clip bind, true when that clip's duration exceeds 1000 ms.
     */
    private boolean longVideo;
    private List<VideoItemModel> videoItems;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Extraction thread started by the latest bind that had no cached frames; each such bind
     * replaces it.
     */
    private FrameExtractThread frameExtractor;
    /**
     * Milliseconds per pixel of rangeWidth for the clip bound last, recomputed on every clip bind.
     */
    private float averageMsPerPx;
    /**
     * Inverse of averageMsPerPx: for a 10000 ms clip over 930 px this is 930 / 10000 = 0.093 px
     * per ms.
     */
    private float averagePxPerMs;
    /**
     * Trim start in milliseconds, set from the bound item and from every seek bar change; save
     * passes it to saveVideo.
     */
    private long leftProgress;
    /**
     * Trim end in milliseconds, kept the same way as leftProgress.
     */
    private long rightProgress;
    /**
     * Screen width minus thumbMarginPx; a 1080 px screen with a 150 px margin gives 930.
     */
    private int rangeWidth;
    /**
     * Added to every seek bar value; the constructor sets it to 0 and nothing here changes it, so
     * values pass through unchanged.
     */
    private long startOffset;
    /**
     * True while a thumb is being moved, reset to false on touch down and release.
     */
    private boolean dragging;
    /**
     * 50 dp converted to pixels in the constructor and taken off the screen width.
     */
    private int thumbMarginPx = 0;
    /**
     * Width of the duration label measured on touch down, used to centre it while dragging.
     */
    private int durationTextWidth;
    /**
     * Divisor for the thumbnail width and the threshold the accurate action must exceed: 930 / 4
     * gives 232 px thumbnails.
     */
    private int minExtractSeconds = 4;
    /**
     * Frame adapter of the row bound last, whether reused from the model or newly created.
     */
    private VideoFrameAdapter frameAdapter;
    private EditorPlaybackController editor;
    private OnItemActionListener listener;

    /**
     * Callbacks for a clip row's edit buttons; position is the adapter position the row had when
     * it was bound.
     */
    public interface OnItemActionListener {
        void onTransitionClick(View view, int position);

        void onSpeedClick(View view, int position);

        void onAccurateClick(View view, int position);

        void onDeleteClick(View view, int position);
    }

    /**
     * Must be set before save, share or any seek bar event, as those call the controller directly.
     */
    public void setEditor(EditorPlaybackController editorPlaybackController) {
        this.editor = editorPlaybackController;
    }

    /**
     * May be null; every button handler checks it before calling.
     */
    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The DisplayHelper context is set before dpToPx and getScreenWidth are used below, and the
     * save and share callbacks are registered on the host activity here.
     */
    public VideoItemAdapter(Context context, List<VideoItemModel> videoItems) {
        super();
        this.startOffset = 0;
        this.context = context;
        this.videoItems = videoItems;
        inflater = LayoutInflater.from(context);
        DisplayHelper.getInstance().setContext(context);

        // The frame extractor is given EditorPaths.tempDir as its output directory, so it is
        // created up front; the mkdirs result is not checked.
        File editorPath = new File(EditorPaths.tempDir);
        if (!editorPath.exists()) {
            editorPath.mkdirs();
        }
        thumbMarginPx = DisplayHelper.dpToPx(50);
        rangeWidth = DisplayHelper.getScreenWidth() - thumbMarginPx;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Throws ClassCastException if the context is not an EditVideoActivity.
        EditVideoActivity editActivity = ((EditVideoActivity) context);
        editActivity.setEditListener(new EditVideoActivity.OnEditActionListener() {
            @Override
            public void onSaveClicked(View v) {
                // Save always takes the first clip's path together with the shared trim fields, so
                // an empty list throws from get(0).
                String path = videoItems.get(0).getPath();
                String destPath = EditorPaths.editorDir;
                // Millisecond longs are narrowed to int for the controller.
                editor.saveVideo((int) leftProgress, (int) rightProgress, path, destPath);
            }

            @Override
            public void onShareClicked() {
                String shareFilePath = EditorPaths.editorDir;
                editor.shareVideo(shareFilePath);
            }
        });
    }

    public List<VideoItemModel> getVideoItems() {
        return videoItems;
    }

    /**
     * The new clip's index is set to its last position before notifying, and the footer moves down
     * one row.
     */
    public void addItem(VideoItemModel video) {
        videoItems.add(video);
        video.setIndex(videoItems.size() - 1);
        notifyItemInserted(videoItems.size() - 1);
    }

    /**
     * Rebinding the rows from position to the end refreshes their numbers and the positions their
     * click handlers captured: with 5 clips, removing 1 rebinds the 3 clips that now sit at 1 to
     * 3, and the footer is not in that range.
     */
    public void removeItem(int position) {
        videoItems.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, videoItems.size() - position);
    }

    @Override
    public int getItemViewType(int position) {
        // The position after the last video is the "add video" footer
        if (position == videoItems.size()) {
            // View type 2 marks the footer; onCreateViewHolder checks the same value.
            return 2;
        }
        // Every clip row gets the default type from super.
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // i is the view type from getItemViewType, not a position.
        if (i == 2) {
            View footView = inflater.inflate(R.layout.video_footer_layout, viewGroup, false);
            return new FooterViewHolder(footView);
        } else {
            View itemView = inflater.inflate(R.layout.video_item_layout, viewGroup, false);
            return new ItemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof FooterViewHolder) {
            FooterViewHolder footViewHolder = (FooterViewHolder) viewHolder;
            footViewHolder.addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add screen receives 0 when there are no clips, otherwise the height of
                    // the clip bound most recently, and its result comes back to the activity with
                    // request code 100.
                    Intent intent = new Intent((EditVideoActivity) context, EditVideoAddActivity.class);
                    int resolution = 0;
                    if (videoItems.size() > 0) {
                        resolution = videoHeight;
                    }
                    intent.putExtra("videoResolution", resolution);
                    ((EditVideoActivity) context).startActivityForResult(intent, 100);
                }
            });
        } else {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            final VideoItemModel item = videoItems.get(position);
            String path = item.getPath();
            final long duration = item.getDuration();
            // Number of frames the extractor is asked for; the accurate action raises it to one
            // per second.
            int thumbnailsCount = item.getThumbCount();

            // Reads metadata on the binding thread for every clip bind and overwrites the shared
            // videoHeight.
            videoHeight = getVideoHeight(path);
            // The model is attached to the index label as its tag.
            itemViewHolder.indexView.setTag(item);
            itemViewHolder.indexView.setText(String.valueOf(position + 1));

            int rangeWidth = this.rangeWidth;
            // Example: with a duration of 10000ms and rangeWidth 930, averageMsPerPx is about 10.75.
            averageMsPerPx = (1.0F * duration / (rangeWidth * 1.0F));
            Log.d("VideoItemAdapter", "-------thumbnailsCount--->>>>" + minExtractSeconds);
            Log.d("VideoItemAdapter", "-------rangeWidth--->>>>" + rangeWidth);
            Log.d("VideoItemAdapter", "-------localMedia.getDuration()--->>>>" + duration);
            Log.d("VideoItemAdapter", "-------averageMsPx--->>>>" + averageMsPerPx);

            // Integer division, so a 930 px range gives 232 px thumbnails and the remainder is
            // dropped.
            int thumbnailWidth = ((this.rangeWidth) / minExtractSeconds);
            int thumbnailHeight = DisplayHelper.dpToPx(40);
            // The stored trim range is loaded into the shared fields so the seek bar below can
            // restore it.
            leftProgress = item.getStartTime();
            rightProgress = item.getEndTime();
            // Float division, so a zero duration gives Infinity here rather than an exception.
            averagePxPerMs = (this.rangeWidth * 1.0f / duration);

            Log.d("VideoItemAdapter", "------averagePxMs---->>>>>" + averagePxPerMs
                    + "\n---leftProgress--->" + leftProgress + "---rightProgress---"
                    + ">" + rightProgress + "\n---startPosition--->0---endPosition--->" + duration);

            itemViewHolder.rangeSeekBar.setAbsoluteMaxValuePrim(1000.0);
            itemViewHolder.rangeSeekBar.setSelectedMinValue(0L);
            itemViewHolder.rangeSeekBar.setAbsoluteMinValuePrim(0.0);
            // The seek bar's absolute range becomes 0 to duration for every clip, replacing the
            // 1000.0 maximum set just above, before the selection is set to the clip's stored
            // range, so a redrawn row keeps its trim.
            longVideo = duration > 1000L;
            itemViewHolder.rangeSeekBar.setAbsoluteMaxValuePrim((double) duration);
            // The maximum is set before the minimum, both in milliseconds within 0 to duration.
            itemViewHolder.rangeSeekBar.setSelectedMaxValue(rightProgress);
            itemViewHolder.rangeSeekBar.setSelectedMinValue(leftProgress);
            itemViewHolder.rangeSeekBar.setMinCutTime(1000);
            itemViewHolder.rangeSeekBar.setNotifyWhileDragging(true);

            // Before the bar is first measured this is 0, so the label starts at x = 0 until a
            // drag moves it.
            int measuredWidth = itemViewHolder.rangeSeekBar.getMeasuredWidth();
            itemViewHolder.durationView.setX(measuredWidth / 2);
            // Whole seconds, truncated: a 4500 ms range shows "4s".
            itemViewHolder.durationView.setText((rightProgress - leftProgress) / 1000L + "s");

            // Reuse already extracted frames, otherwise start a new extraction
            if (item.getVideoFrameAdapter() != null && item.isExtractFrame()) {
                VideoFrameAdapter videoFrameAdapter = item.getVideoFrameAdapter();
                // The cached adapter's index is updated because the row may have moved since it
                // was created.
                videoFrameAdapter.setIndex(position);
                frameAdapter = videoFrameAdapter;
                itemViewHolder.frameRecycler.setAdapter(frameAdapter);
            } else {
                // Extracts thumbnailsCount frames across 0..duration. Results arrive through a
                // handler of this extraction's own, which appends them to the frameAdapter
                // assigned just below, so another row bound meanwhile does not receive them.
                FrameHandler frameHandler = new FrameHandler(this);
                // Frames span the whole clip, from 0 to duration, at the computed thumbnail size.
                frameExtractor = new FrameExtractThread(thumbnailWidth, thumbnailHeight, frameHandler, path, EditorPaths.tempDir, 0L, duration, thumbnailsCount);
                frameExtractor.start();
                frameAdapter = new VideoFrameAdapter(this.context);
                // These are assigned after start(), but the handler runs on the binding thread, so
                // no message is handled before this bind returns; any message seen while
                // frameAdapter is null is dropped.
                frameHandler.frameAdapter = frameAdapter;
                frameHandler.frameExtractor = frameExtractor;
                frameAdapter.setIndex(position);
                itemViewHolder.frameRecycler.setAdapter(frameAdapter);
                item.setVideoFrameAdapter(frameAdapter);
                // Marks the frames as extracted so later binds take the reuse branch above.
                item.setExtractFrame(true);
            }

            // The first clip has no clip before it, so its transition button is disabled and drawn
            // with the disabled icon.
            if (position == 0) {
                itemViewHolder.transitionView.setEnabled(false);
                itemViewHolder.transitionView.setTextColor(context.getResources().getColor(R.color.app_text_color));
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_video_edit_transition_disabled);
                // setCompoundDrawables uses the drawable's own bounds, so they are set first or
                // the icon would not show.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                itemViewHolder.transitionView.setCompoundDrawables(null, drawable, null, null);
            } else {
                itemViewHolder.transitionView.setEnabled(true);
                itemViewHolder.transitionView.setTextColor(context.getResources().getColor(R.color.app_tips_color));
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_video_edit_transition);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                itemViewHolder.transitionView.setCompoundDrawables(null, drawable, null, null);
            }

            // Fold state comes from the model, so a recycled holder shows this clip's state and
            // not its previous one.
            if (item.isUnfold()) {
                itemViewHolder.unfoldIcon.setImageResource(R.drawable.ic_video_edit_fold);
                itemViewHolder.editLayout.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.unfoldIcon.setImageResource(R.drawable.ic_video_edit_unfold);
                itemViewHolder.editLayout.setVisibility(View.GONE);
            }

            // The view and the model are updated together so a rebind shows the same fold state.
            itemViewHolder.unfoldIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.isUnfold()) {
                        itemViewHolder.unfoldIcon.setImageResource(R.drawable.ic_video_edit_unfold);
                        itemViewHolder.editLayout.setVisibility(View.GONE);
                        item.setUnfold(false);
                    } else {
                        itemViewHolder.unfoldIcon.setImageResource(R.drawable.ic_video_edit_fold);
                        itemViewHolder.editLayout.setVisibility(View.VISIBLE);
                        item.setUnfold(true);
                    }
                }
            });

            itemViewHolder.transitionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTransitionClick(v, position);
                    }
                }
            });

            itemViewHolder.speedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSpeedClick(v, position);
                    }
                }
            });

            itemViewHolder.accurateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whole seconds of the clip: 12000 ms gives 12, above 4, so the row
                    // re-extracts 12 frames after notifyItemChanged; a 4000 ms clip gives 4 and
                    // nothing is re-extracted, but the listener still runs.
                    int currentSeconds = (int) (duration / 1000);
                    if (currentSeconds > minExtractSeconds) {
                        // Clearing the flag makes the rebind skip the cached frame adapter and
                        // start a new extraction.
                        item.setExtractFrame(false);
                        item.setThumbCount(currentSeconds);
                        notifyItemChanged(position);
                    }
                    if (listener != null) {
                        listener.onAccurateClick(v, position);
                    }
                }
            });

            itemViewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clip is removed before the listener runs, so the listener gets the
                    // removed position.
                    removeItem(position);
                    if (listener != null) {
                        listener.onDeleteClick(v, position);
                    }
                }
            });

            itemViewHolder.rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, float pressed, boolean longDragging, RangeSeekBar.Thumb pressedThumb) {
                    Log.d("VideoItemAdapter", "-----minValue----->>>>>>" + minValue + "-----maxValue----->>>>>>" + maxValue);
                    // Values arrive in milliseconds because the bar's absolute range is 0 to
                    // duration.
                    leftProgress = minValue + startOffset;
                    rightProgress = maxValue + startOffset;
                    Log.d("VideoItemAdapter", "-----leftProgress----->>>>>>" + leftProgress + "-----rightProgress----->>>>>>" + rightProgress);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            Log.d("VideoItemAdapter", "-----ACTION_DOWN---->>>>>>");
                            dragging = false;
                            // The bar runs from 0 to the duration for every clip, so its values
                            // are passed unchanged as milliseconds.
                            editor.startPreview(position, (int) leftProgress, (int) rightProgress);
                            // Measured here once so the move branch does not measure the label on
                            // every event.
                            durationTextWidth = itemViewHolder.durationView.getMeasuredWidth();
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.d("VideoItemAdapter", "-----ACTION_UP--leftProgress--->>>>>>" + leftProgress);
                            dragging = false;
                            // On release the range is stored in the model first, so later rebinds
                            // and the controller agree on it.
                            item.setStartTime(leftProgress);
                            item.setEndTime(rightProgress);
                            editor.updateClipRange(position, (int) leftProgress, (int) rightProgress);
                            itemViewHolder.durationView.setText((rightProgress - leftProgress) / 1000L + "s");
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Log.d("VideoItemAdapter", "-----ACTION_MOVE---->>>>>>");
                            dragging = true;
                            // Seeks to the start when the left thumb moves and to the end
                            // otherwise.
                            editor.seekTo(position, (int) (pressedThumb == RangeSeekBar.Thumb.MIN ? leftProgress : rightProgress));
                            // Keep the duration label centred over the selected range
                            float rangeWidth = bar.getRangeR() - bar.getRangeL();
                            // Both branches give rangeL + width / 2 - labelWidth / 2: with rangeL
                            // 100, rangeR 500 and a 60 px label, x is 100 + 200 - 30 = 270.
                            itemViewHolder.durationView.setX(pressedThumb == RangeSeekBar.Thumb.MIN ?
                                    bar.getRangeL() + rangeWidth / 2 - durationTextWidth / 2 :
                                    rangeWidth / 2 + bar.getRangeL() - durationTextWidth / 2);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row more than the clips for the footer; a null list shows only the footer.
        return videoItems != null ? (1 + videoItems.size()) : 1;
    }

    /**
     * Reads the height metadata synchronously. A missing height gives 0, which the add screen
     * takes as no restriction. The retriever is released even when the path cannot be read.
     */
    private int getVideoHeight(String videoPath) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(videoPath);
            retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // A non-numeric height would make parseInt throw NumberFormatException.
            return TextUtils.isEmpty(videoHeight) ? 0 : Integer.parseInt(videoHeight);
        } finally {
            try { retr.release(); } catch (java.io.IOException ignored) { }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever it moves.
        return position;
    }

    /**
     * Holds the footer's add button; its click handler is set on each bind.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        ImageView addIcon;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            addIcon = itemView.findViewById(R.id.video_add_iv);
        }
    }

    /**
     * Holds every view of a clip row; the frame strip's layout manager is set once here.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView indexView;
        RecyclerView frameRecycler;
        RangeSeekBar rangeSeekBar;
        TextView durationView;
        ImageView unfoldIcon;
        LinearLayout editLayout;
        TextView transitionView;
        TextView speedView;
        TextView accurateView;
        TextView deleteView;


        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.video_index_tv);
            frameRecycler = itemView.findViewById(R.id.video_frame_recycler_view);
            rangeSeekBar = itemView.findViewById(R.id.video_range_seek_bar);
            durationView = itemView.findViewById(R.id.video_duration_tv);
            unfoldIcon = itemView.findViewById(R.id.video_unfold_iv);
            editLayout = itemView.findViewById(R.id.video_edit_layout);
            transitionView = itemView.findViewById(R.id.video_edit_transition_tv);
            speedView = itemView.findViewById(R.id.video_edit_speed_tv);
            accurateView = itemView.findViewById(R.id.video_edit_accurate_tv);
            deleteView = itemView.findViewById(R.id.video_edit_delete_tv);

            // The frame strip scrolls horizontally, one thumbnail after another.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            frameRecycler.setLayoutManager(linearLayoutManager);
        }
    }

    /**
     * Only messages with what == 0 are handled. Their obj must be a VideoFrameModel, which is
     * appended to the frameAdapter of the extraction this handler was made for. A Handler built
     * with no looper argument is tied to the looper of the thread that binds the row, so frames
     * posted from the extraction thread are handled there. It holds the adapter only by a weak
     * reference, so pending messages do not keep the adapter alive.
     */
    private static class FrameHandler extends Handler {
        /**
         * The adapter is reached only through this weak reference; a cleared reference drops every
         * message.
         */
        private final WeakReference<VideoItemAdapter> adapterRef;
        /**
         * Set by the bind after construction; messages are ignored while it is null.
         */
        private VideoFrameAdapter frameAdapter;
        /**
         * Thread whose frame count is compared against the received frames to stop it.
         */
        private FrameExtractThread frameExtractor;

        FrameHandler(VideoItemAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }


        @Override
        public void handleMessage(Message frameMsg) {
            VideoItemAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            if (frameMsg.what == 0 && frameAdapter != null) {
                // A message with what == 0 carrying any other object would throw
                // ClassCastException here.
                VideoFrameModel frameModel = (VideoFrameModel) frameMsg.obj;
                frameAdapter.addFrame(frameModel);
                // Stop extracting once every expected frame has arrived
                if (frameExtractor != null &&
                        frameExtractor.getFrameCount() == frameAdapter.getFrames().size()) {
                    frameExtractor.cancel();
                }
            }
        }
    }
}
