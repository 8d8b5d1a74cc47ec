/*
 * ListView adapter for drone running-log entries. Each row shows a formatted time, a type title
 * and the message text. The type and message share one colour chosen from the entry's log type.
 * When the list or an entry is null, the row's views are left as they were.
 */
package com.fentarel.android.ob.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.RunningLogInfo;
import com.fentarel.android.ob.util.TipsUtils;

import java.util.List;

public class RunningLogAdapter extends BaseAdapter {

    private Context context;
    private List<RunningLogInfo> logs;

    public RunningLogAdapter(Context context, List<RunningLogInfo> logs) {
        this.context = context;
        this.logs = logs;
    }

    @Override
    public int getCount() {
        return logs == null ? 0 : logs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry itself, or null when no list was given.
        return logs != null ? logs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RunningLogViewHolder viewHolder;
        View viewItem;
        if (convertView == null) {
            viewHolder = new RunningLogViewHolder();
            viewItem = LayoutInflater.from(context).inflate(R.layout.list_item_drone_running_log_detail, parent, false);
            viewHolder.timeText = (TextView) viewItem.findViewById(R.id.tv_record_time);
            viewHolder.typeText = (TextView) viewItem.findViewById(R.id.tv_record_type);
            viewHolder.contentText = (TextView) viewItem.findViewById(R.id.tv_record_content);
            viewItem.setTag(viewHolder);
        } else {
            viewHolder = (RunningLogViewHolder) convertView.getTag();
            viewItem = convertView;
        }
        if (logs != null) {
            RunningLogInfo logInfo = logs.get(position);
            if (logInfo != null) {
                int logTextColor = getLogColor(logInfo.getLogType());
                viewHolder.timeText.setText(TipsUtils.formatTime(logInfo.getLogTime()));
                viewHolder.typeText.setText(TipsUtils.getTipsTitle(context, logInfo.getLogType()));
                viewHolder.typeText.setTextColor(logTextColor);
                viewHolder.contentText.setText(logInfo.getLogText());
                viewHolder.contentText.setTextColor(logTextColor);
            }
        }
        return viewItem;
    }

    /**
     * Picks the colour for a log type: 0 to 3 red, 4 yellow, 5 blue, and 7 and 8 light grey. Type
     * 6 and any other type get dark green.
     */
    private int getLogColor(int logType) {
        int color = context.getResources().getColor(R.color.dark_green);
        switch (logType) {
            case 6:
                color = context.getResources().getColor(R.color.dark_green);
                break;
            case 7:
                color = context.getResources().getColor(R.color.light_grey);
            case 8:
                color = context.getResources().getColor(R.color.light_grey);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                color = context.getResources().getColor(R.color.accent_red);
                break;
            case 4:
                color = context.getResources().getColor(R.color.dark_yellow);
                break;
            case 5:
                color = context.getResources().getColor(R.color.accent_blue);
                break;
        }
        return color;
    }

    /**
     * Holds the three text views of a row, so they are looked up only when the row is inflated.
     */
    static class RunningLogViewHolder {
        TextView timeText;
        TextView typeText;
        TextView contentText;
    }
}
