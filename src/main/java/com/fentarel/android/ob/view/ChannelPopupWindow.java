package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fentarel.android.ob.adapter.SpinnerAdapter;

import java.util.List;

/**
 * Drop-down list of Wi-Fi bands or channels under a SpinnerResultView; the chosen entry is
 * highlighted and a tap reports its position.
 */
public class ChannelPopupWindow extends PopupWindow {

    public interface OnChannelSelectListener {
        void onChannelSelected(int position);
    }

    private final Context context;
    private final ListView listView;
    private OnChannelSelectListener onChannelSelectListener;

    public ChannelPopupWindow(Context context, List<String> items, String selectedItem) {
        super(context);
        this.context = context;
        listView = new ListView(context);
        listView.setAdapter(new SpinnerAdapter(context, items, selectedItem));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onChannelSelectListener != null) {
                    onChannelSelectListener.onChannelSelected(position);
                }
            }
        });
        setContentView(listView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
    }

    public void setItems(List<String> items, String selectedItem) {
        listView.setAdapter(new SpinnerAdapter(context, items, selectedItem));
    }

    public void setOnChannelSelectListener(OnChannelSelectListener listener) {
        onChannelSelectListener = listener;
    }

    /** The list the popup shows, so a tap on an entry can be made. */
    public ListView getListView() {
        return listView;
    }
}
