/*
 * Inflates the guide bottom layout into itself and keeps references to its no-tips checkbox and
 * confirm button. Both constructors inflate the same layout before the lookups, and nothing here
 * attaches a listener to either view.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.fentarel.android.ob.R;

public class BaseGuideBottomBar extends RelativeLayout {

    private View rootView;
    private CheckBox noTipsCheckBox;
    private Button confirmButton;


    public BaseGuideBottomBar(Context context) {
        super(context);
        // Passing this as the root attaches the layout, so rootView is this bar itself.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_base_advanced_guide_bottom,this);
        bindViews();
    }

    public BaseGuideBottomBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Log.d("BaseGuideView","super(context, attrs)");
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_base_advanced_guide_bottom,this);
        bindViews();

    }

    private void bindViews() {
        noTipsCheckBox = (CheckBox) rootView.findViewById(R.id.cb_guide_no_tips);
        confirmButton = (Button) rootView.findViewById(R.id.bt_guide_confirm);
    }
}
