/*
 * Builds, in code, a vertical layout of an icon centered horizontally above a text label and fills
 * both from the ShareItemView styled attributes. The children are added before the attributes are
 * read because every attribute targets one of them.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.DisplayUtils;

public class ShareItemView extends LinearLayout {

    public ShareItemView(Context context) {
        this(context, null);
    }

    public ShareItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareItemView( Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attributeSet) {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(VERTICAL);

        // The icon keeps its image at natural size, centered with no scaling.
        ImageView iconView = new ImageView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconView.setLayoutParams(params);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        TextView labelView = new TextView(context);
        LayoutParams labelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 4 dp gap between the icon and the label, converted to pixels for the current density.
        labelLayoutParams.topMargin = DisplayUtils.dp2px(context, 4);
        labelView.setLayoutParams(labelLayoutParams);
        // 14 sp label in the app text color, with all-caps off so the text shows as written.
        labelView.setTextColor(ContextCompat.getColor(context, R.color.app_text_color));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setAllCaps(false);
        addView(iconView);
        addView(labelView);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ShareItemView);
        int n = typedArray.getIndexCount();
        // Only attributes present in the layout are applied, so an absent one leaves its child at
        // the default set above.
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    // Index 0 sets the icon background; a missing resource id falls back to 0,
                    // which clears the background.
                    iconView.setBackgroundResource(typedArray.getResourceId(attr, 0));
                    break;
                case 1:
                    // Index 1 sets the icon image itself, drawn over that background.
                    iconView.setImageResource(typedArray.getResourceId(attr, 0));
                    break;
                case 2:
                    // Index 2 is the label text.
                    labelView.setText(typedArray.getString(attr));
                    break;
            }
        }
        typedArray.recycle();
    }
}
