/*
 * Lists filters in a ListView adapter, each row showing the filter name and a preview decoded from
 * the file at the same index in a separate path list. One index is highlighted as selected, and
 * setting it redraws all rows.
 */
package com.fentarel.mediaeditor.videoeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.mediaeditor.videoeditor.model.VideoFilterModel;
import com.fentarel.fentarel.mediaeditor.R;

import java.util.List;

public class VideoFilterAdapter extends BaseAdapter {
    private Context context;
    private List<VideoFilterModel> filters;
    private Bitmap bitmap;
    /**
     * Starts at the first filter; it is not checked against the list size.
     */
    private int selectedIndex = 0;
    private List<String> paths;

    public VideoFilterAdapter(Context context, List<VideoFilterModel> filters,Bitmap bitmap) {
        this.filters = filters;
        this.context = context;
        this.bitmap = bitmap;
    }

    public void setSelectedIndex(int index){
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Must be called before the first getView, since paths is read there without a null check; the
     * list may be shorter than the filters.
     */
    public void setPaths(List<String> paths){
        this.paths = paths;
    }

    @Override
    public int getCount(){
        return filters == null ? 0 : filters.size();
    }

    @Override
    public Object getItem(int position){
        // No bounds or null check here, unlike getCount, which treats a null list as empty.
        return filters.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent){
        FilterViewHolder holder = null;
        // Rows are inflated only when no recycled view is given; the holder saved in the view's
        // tag avoids repeated findViewById calls.
        if(itemView == null){
            itemView = LayoutInflater.from(context).inflate(R.layout.video_filter_layout,null);
            holder = new FilterViewHolder();
            holder.icon = (ImageView) itemView.findViewById(R.id.iv_filter_type);
            holder.nameView = (TextView) itemView.findViewById(R.id.tv_filter_name);
            holder.itemLayout = itemView.findViewById(R.id.rl_filter_item);
            itemView.setTag(holder);
        } else {
            holder = (FilterViewHolder) itemView.getTag();
        }
        VideoFilterModel filter = (VideoFilterModel)getItem(position);
        holder.nameView.setText(filter.getName());
        // The preview is decoded from the file on every bind. If the decode fails, or the covers
        // are not written yet, the result is null and the icon is cleared.
        Bitmap bitmap = position < paths.size() ? BitmapFactory.decodeFile(paths.get(position)) : null;
        holder.icon.setImageBitmap(bitmap);
        // Both branches set the background and text color because a recycled row keeps whatever
        // the last bind applied.
        if (selectedIndex == position) {
            holder.itemLayout.setBackgroundResource(R.drawable.item_select_bg);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.item_unselect_bg);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.media_edit_text));
        }
        return itemView;
    }

    /**
     * Caches the three views of one row, stored in the row's tag.
     */
    class FilterViewHolder {
        ImageView icon;
        RelativeLayout itemLayout;
        TextView nameView;
    }
}
