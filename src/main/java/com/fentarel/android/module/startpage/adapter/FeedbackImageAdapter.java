package com.fentarel.android.module.startpage.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentarel.android.ob.R;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

/**
 * The images picked for a feedback: one cell per image, then an "add" cell while fewer than nine
 * are picked and adding is enabled.
 */
public class FeedbackImageAdapter extends RecyclerView.Adapter<FeedbackImageAdapter.Holder> {

    public interface AddPhotoListener {
        void onAddPhoto();
    }

    private static final int MAX = 9;
    private final Context context;
    private final AddPhotoListener listener;
    private List<LocalMedia> media;
    private boolean addEnabled = true;

    public FeedbackImageAdapter(Context context, AddPhotoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setMedia(List<LocalMedia> media) {
        this.media = media;
    }

    public void setAddEnabled(boolean enabled) {
        addEnabled = enabled;
    }

    private int count() {
        return media == null ? 0 : media.size();
    }

    private boolean showsAdd() {
        return addEnabled && count() < MAX;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        int size = (int) (72 * context.getResources().getDisplayMetrics().density);
        image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new Holder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ImageView image = (ImageView) holder.itemView;
        if (position < count()) {
            LocalMedia item = media.get(position);
            String path = item.isCompressed() ? item.getCompressPath() : item.getPath();
            image.setImageBitmap(BitmapFactory.decodeFile(path));
            image.setOnClickListener(null);
        } else {
            image.setImageResource(android.R.drawable.ic_input_add);
            image.setOnClickListener(v -> listener.onAddPhoto());
        }
    }

    @Override
    public int getItemCount() {
        return count() + (showsAdd() ? 1 : 0);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView v) {
            super(v);
        }
    }
}
