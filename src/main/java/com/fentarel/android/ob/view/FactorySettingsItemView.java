/*
 * A settings row with a title and a SwitchIOS toggle, inflated from a layout and added as this
 * LinearLayout's single child. Its methods forward to those two views, and setSwitchEnabled also
 * dims the title.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;

public class FactorySettingsItemView extends LinearLayout {

    private SwitchIOS switchView;
    private TextView titleView;

    public FactorySettingsItemView(Context context) {
        this(context, null);
    }

    public FactorySettingsItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FactorySettingsItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating without a parent drops the layout root's own size attributes, so addView below
        // gives the row full width and wrapped height.
        View rootView = LayoutInflater.from(context).inflate(R.layout.factory_settings_item_view, null);
        titleView = rootView.findViewById(R.id.tv_title);
        switchView = rootView.findViewById(R.id.sw_status);
        this.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSwitchChecked(boolean checked) {
        switchView.setState(checked);
    }

    public void setSwitchCheckedEvent(SwitchIOS.StateChangedListener event) {
        switchView.setOnStateChangedListener(event);
    }

    /**
     * The title and switch are enabled or disabled together; the title turns white50 when
     * disabled, and isSwitchEnabled reads back the switch's state.
     */
    public void setSwitchEnabled(boolean enabled) {
        int color;
        if (enabled) {
            color = getResources().getColor(R.color.white);
        } else {
            color = getResources().getColor(R.color.white50);
        }
        titleView.setEnabled(enabled);
        titleView.setTextColor(color);
        switchView.setEnabled(enabled);
    }

    public boolean isSwitchOn() {
        return switchView.isSwitchOn();
    }

    public boolean isSwitchEnabled() {
        return switchView.isEnabled();
    }
}
