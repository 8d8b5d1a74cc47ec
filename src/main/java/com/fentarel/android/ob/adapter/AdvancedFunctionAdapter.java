/*
 * RecyclerView adapter that shows feature entries, each with an icon and a title. Rows are sized
 * so the list fills the screen height. A tap sends the entry's feature id to the listener set
 * through setOnFeatureClickListener; with no listener, taps do nothing.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.AdvancedItemInfo;
import com.fentarel.android.ob.util.DisplayUtils;

import java.util.List;

public class AdvancedFunctionAdapter extends RecyclerView.Adapter<AdvancedFunctionAdapter.AdvancedViewHolder> {

    private List<AdvancedItemInfo> items;

    private Context context;

    private AdvancedFunctionAdapter.OnFeatureClickListener listener;

    /**
     * Receives the feature id stored in the tapped row's tag.
     */
    public interface OnFeatureClickListener {
        void onFeatureClick(int featureId);
    }

    public AdvancedFunctionAdapter(Context context, List<AdvancedItemInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnFeatureClickListener(AdvancedFunctionAdapter.OnFeatureClickListener listener) {
        this.listener = listener;
    }

    public class AdvancedViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView icon;
        private TextView title;

        public AdvancedViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.layout_ad_item);
            icon = (ImageView) itemView.findViewById(R.id.iv_ad_item_icon);
            title = (TextView) itemView.findViewById(R.id.iv_ad_item_title);
        }
    }

    @Override
    public void onBindViewHolder(AdvancedFunctionAdapter.AdvancedViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public AdvancedFunctionAdapter.AdvancedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    /**
     * Skips binding when the list or the entry is null. The feature id goes into the layout's tag,
     * so the click handler reads the id of the item bound now, even after the holder is reused for
     * another position.
     */
    public void bindItem(AdvancedFunctionAdapter.AdvancedViewHolder holder, int position) {
        if (items == null || items.get(position) == null) {
            return;
        }
        holder.icon.setBackground(ContextCompat.getDrawable(context, items.get(position).getAdvancedItemDrawableId()));
        holder.title.setText(context.getResources().getString(items.get(position).getAdvancedItemTitleId()));
        holder.layout.setTag(items.get(position).getFeatureId());
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFeatureClick((int) v.getTag());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public AdvancedFunctionAdapter.AdvancedViewHolder createItemView(ViewGroup parent, int viewType) {
        if (items == null || items.size() == 0) {
            return null;
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_advanced_function, parent, false);
        // Up to four items split the height; beyond that, each row holds two items
        if (items.size() <= 4) {
            // With 3 items on a 1920 px screen, each row gets 640 px.
            itemView.getLayoutParams().height = DisplayUtils.getScreenHeight(context) / items.size();
        } else {
            // The row count is n/2 rounded up. 6 items give 6/2 = 3 rows; 7 items give 7/2 + 1 = 4
            // rows, each a quarter of the screen height.
            if (items.size() % 2 == 0) {
                itemView.getLayoutParams().height = DisplayUtils.getScreenHeight(context) / (items.size() / 2);
            } else {
                itemView.getLayoutParams().height = DisplayUtils.getScreenHeight(context) / (items.size() / 2 + 1);
            }
        }
        return new AdvancedFunctionAdapter.AdvancedViewHolder(itemView);
    }
}
