/*
 * Shows extracted video frames in a RecyclerView, decoding each frame image from its file path
 * whenever a row is bound. Frames are appended one at a time, and each insert notifies only the
 * new last position. The frame list itself is handed out through getFrames.
 */
package com.fentarel.mediaeditor.videoeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fentarel.mediaeditor.videoeditor.media.DisplayHelper;
import com.fentarel.mediaeditor.videoeditor.model.VideoFrameModel;
import com.fentarel.fentarel.mediaeditor.R;

import java.util.ArrayList;
import java.util.List;

public class VideoFrameAdapter extends RecyclerView.Adapter {

    private List<VideoFrameModel> frames = new ArrayList<>();
    private int index;
    private Context context;

    public VideoFrameAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the live list, so changes made through it are not announced to the RecyclerView.
     */
    public List<VideoFrameModel> getFrames() {
        return frames;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addFrame(VideoFrameModel frame) {
        frames.add(frame);
        // After the add, the new frame sits at size - 1; the first frame is announced at position
        // 0.
        notifyItemInserted(frames.size() - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i){
        // The view type is ignored because every row uses the same layout.
        return createFrameHolder(viewGroup, i);
    }

    @NonNull
    public FrameViewHolder createFrameHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_frame_layout,parent,false);
        // Return a new holder instance
        return new FrameViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos){
        FrameViewHolder holder = (FrameViewHolder) viewHolder;
        bindFrame(holder,pos);
    }

    public void bindFrame(@NonNull FrameViewHolder viewHolder, int pos) {
        VideoFrameModel model = frames.get(pos);
        // Decoded from disk at full size on every bind, with no caching.
        Bitmap bitmap = BitmapFactory.decodeFile(model.getPath());
        // If the decode fails, the image view is cleared.
        if (bitmap != null && !bitmap.isRecycled()) {
            viewHolder.frameView.setImageBitmap(bitmap);
        } else {
            viewHolder.frameView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return frames != null ? frames.size() : 0;
    }

    class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView frameView;
        public FrameViewHolder(@NonNull View itemView) {
            super(itemView);
            frameView = itemView.findViewById(R.id.iv_video_frame);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)frameView.getLayoutParams();
            // Fits four frames across the screen after 50 dp of margin; on a 1080-pixel screen
            // where 50 dp is 150 pixels, each is (1080-150)/4 = 232 pixels wide after integer
            // division.
            params.width = (DisplayHelper.getScreenWidth() - DisplayHelper.dpToPx(50)) / 4;
            frameView.setLayoutParams(params);
        }
    }
}
