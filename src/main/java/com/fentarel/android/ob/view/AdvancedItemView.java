/*
 * Builds a vertical, centered layout in code, with an image above a white 14sp text label. All
 * three constructors end in initView, so the children exist however the view is created.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

public class AdvancedItemView extends LinearLayout {

	private ImageView iconView;
	private TextView titleView;

	public AdvancedItemView(Context context) {
		this(context, null);
	}

	public AdvancedItemView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdvancedItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		// One LayoutParams object is shared by both children, and each wraps its content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		iconView = new ImageView(context);
		iconView.setLayoutParams(params);
		addView(iconView);

		titleView = new TextView(context);
		titleView.setLayoutParams(params);
		titleView.setTextColor(getContext().getResources().getColor(R.color.white));
		titleView.setTextSize(14);
		addView(titleView);

	}
}
