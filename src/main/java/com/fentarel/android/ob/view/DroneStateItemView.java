/*
 * A row with a title, a coloured status text, an operate label that can be shown or hidden, and a
 * click target on the status area. The constructor inflates the row layout, keeps its child views
 * and adds the row to this LinearLayout. Each setter only forwards to one of those views.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

public class DroneStateItemView extends LinearLayout {
    private TextView titleView;
    private TextView operateView;
    private TextView statusView;
    private RelativeLayout statusLayout;

    public DroneStateItemView(Context context) {
        this(context, null);
    }

    public DroneStateItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DroneStateItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is inflated with no parent, so layout_ attributes on its root are dropped and
        // addView applies LinearLayout's default parameters.
        View childView = LayoutInflater.from(context).inflate(R.layout.drone_state_item_view, null);
        titleView = childView.findViewById(R.id.drone_state_item_title);
        operateView = childView.findViewById(R.id.drone_state_item_status_operate);
        statusView = childView.findViewById(R.id.drone_state_item_status);
        statusLayout = childView.findViewById(R.id.drone_state_item_status_layout);
        addView(childView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    public void setStatusColor(int color) {
        statusView.setTextColor(color);
    }

    /**
     * The visibility applies only to the operate label, while the listener goes on the whole
     * status layout.
     */
    public void configureOperate(int visibility, OnClickListener onClickListener){
        operateView.setVisibility(visibility);
        statusLayout.setOnClickListener(onClickListener);
    }
}
