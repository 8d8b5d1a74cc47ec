/*
 * Shows a row of small page indicator images, one per page, with one marked as selected. setView
 * rebuilds the row and marks the first page. setSelected moves the mark and records the new index,
 * so setView must come first.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.DisplayUtils;

public class AdGuideTabBar extends LinearLayout {
	

	private int selectedIndex;
	private int pageCount;
	
	public AdGuideTabBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		pageCount = 0;
		selectedIndex = 0;
	}
	
	public void setView(int pageCount) {
		removeAllViews();
		this.pageCount = pageCount;
		// A count of zero or less leaves the bar empty and selectedIndex unchanged.
		if (pageCount > 0) {
			selectedIndex = 0;
			for (int i = 0; i < this.pageCount; i++) {
				ImageView item = new ImageView(getContext());
				item.setScaleType(ImageView.ScaleType.FIT_XY);
				LinearLayout.LayoutParams params = new LayoutParams(DisplayUtils.dp2px(getContext(), 21), DisplayUtils.dp2px(getContext(), 5));
				// Only items after the first get a 4 dp start gap, so the row has no leading gap.
				if (i != 0) {
					params.setMarginStart(DisplayUtils.dp2px(getContext(), 4));
					item.setImageResource(R.drawable.page_tab_normal);
				}
				else {
					item.setImageResource(R.drawable.page_tab_selected);
				}
				item.setLayoutParams(params);
				addView(item);
			}
		}
	}

	public void setSelected(int index) {
		// Checking against pageCount keeps both getChildAt calls within the built children.
		if (index < 0 || index >= pageCount) {
			return;
		}
		((ImageView)getChildAt(selectedIndex)).setImageResource(R.drawable.page_tab_normal);
		((ImageView)getChildAt(index)).setImageResource(R.drawable.page_tab_selected);
		
		selectedIndex = index;
	}
}
