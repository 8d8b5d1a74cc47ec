/*
 * ListView adapter for scanned Wi-Fi networks, showing each network's SSID beside a signal icon.
 * SignalLevels maps the raw level of each WifiInfo to a level, and the values 1 to 6 pick one of
 * six icons. setWifiList swaps in a new list and refreshes the view.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.WifiInfo;
import com.fentarel.android.ob.util.SignalLevels;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {

    private Context context;
    private List<WifiInfo> wifiList;


    public WifiListAdapter(Context context, List<WifiInfo> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
    }

    public void setWifiList(List<WifiInfo> wifiList) {
        this.wifiList = wifiList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows no rows, so getView is not asked for rows of a null list.
        return wifiList == null ? 0 : wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList == null ? 0 : wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiViewHolder viewHolder;
        View viewItem;
        if (convertView == null) {
            viewHolder = new WifiViewHolder();
            // Inflated with no parent, so the layout's root parameters are not applied.
            viewItem = View.inflate(context, R.layout.drone_item_list, null);
            viewHolder.serialText = (TextView) viewItem.findViewById(R.id.tv_item_serial_num);
            viewHolder.signalIcon = (ImageView) viewItem.findViewById(R.id.iv_item_drone_single_rank);
            viewItem.setTag(viewHolder);
        } else {
            viewHolder = (WifiViewHolder) convertView.getTag();
            viewItem = convertView;
        }

        // Level 1 is the strongest signal, 6 means no signal
        switch (SignalLevels.getSignalLevel(wifiList.get(position).getLevel())) {
            case 1:
                viewHolder.signalIcon.setImageResource(R.drawable.signal_strength_five);
                break;
            case 2:
                viewHolder.signalIcon.setImageResource(R.drawable.signal_strength_four);
                break;
            case 3:
                viewHolder.signalIcon.setImageResource(R.drawable.signal_strength_three);
                break;
            case 4:
                viewHolder.signalIcon.setImageResource(R.drawable.signal_strength_two);
                break;
            case 5:
                viewHolder.signalIcon.setImageResource(R.drawable.signal_strength_one);
                break;
            case 6:
                viewHolder.signalIcon.setImageResource(R.drawable.signal_strength_null);
                break;
        }
        // The SSID is read from the same list entry as the level.
        viewHolder.serialText.setText(wifiList.get(position).getSSID());
        return viewItem;
    }

    /**
     * Holds the SSID text and signal icon of a row.
     */
    static class WifiViewHolder {
        TextView serialText;
        ImageView signalIcon;
    }
}
