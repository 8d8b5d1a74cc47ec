/*
 * Spinner list adapter that shows plain strings. The one equal to selectedItem gets the highlight
 * colour and all others are white. selectedItem is fixed when the adapter is built.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentarel.android.ob.R;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {
    private List<String> items;
    private String selectedItem;
    private Context context;
    private LayoutInflater mInflater;

    public SpinnerAdapter(Context context, List<String> items, String selectedItem) {
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null; the strings are only available through the list passed in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent, so the layout's root parameters are not applied.
            convertView = mInflater.inflate(R.layout.view_spinner_list_item, null);
            viewHolder = new SpinnerViewHolder();
            viewHolder.labelText = (TextView) convertView.findViewById(R.id.tv_spinner_item_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SpinnerViewHolder) convertView.getTag();
        }

        if (items != null && items.get(position) != null) {
            viewHolder.labelText.setText(items.get(position).toString());
            // equals compares text, so every copy of the selected string is highlighted.
            if (items.get(position).equals(selectedItem)) {
                viewHolder.labelText.setTextColor(context.getResources().getColor(R.color.wifi_channel_result_enable));
            } else {
                viewHolder.labelText.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        return convertView;
    }

    static class SpinnerViewHolder {
        TextView labelText;
    }
}
