/*
 * Supplies crop-ratio items to an Android list or grid. Each item is an icon plus a label. The
 * selected position shows a highlighted icon in white text, and the others show their normal icon
 * in the crop text color. Views are recycled through a tagged holder.
 */
package com.fentarel.mediaeditor.imageeditor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.fentarel.mediaeditor.R;

public class CropAdapter extends BaseAdapter {

	/**
	 * Indexed by the same position as normalIcons, so the arrays passed in must not have more
	 * entries than this one.
	 */
	int[] selectedIcons = new int[] { R.drawable.ic_original_selector, R.drawable.ic_one_to_one_selector,
			R.drawable.ic_four_to_three_selector, R.drawable.ic_three_to_four_selector, R.drawable.ic_sixteen_to_nine_selector,
			R.drawable.ic_nine_to_sixteen_selector, R.drawable.ic_free_selector };
	private final int[] normalIcons;
	private final String[] labels;
	/**
	 * Defaults to 0, so the first item shows as selected until setSelectedPosition is called.
	 */
	private int selectedPosition;

	public CropAdapter(int[] icons, String[] labels) {
		super();
		this.normalIcons = icons;
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return normalIcons.length;
	}

	@Override
	public Object getItem(int position) {
		return normalIcons.length;
	}

	@Override
	public long getItemId(int position) {
		return normalIcons.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CropViewHolder holder;
		if (convertView == null) {
			holder = new CropViewHolder();
			convertView = View.inflate(parent.getContext(), R.layout.crop_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_item_crop_pic);
			holder.label = (TextView) convertView.findViewById(R.id.tv_item_crop_name);
			convertView.setTag(holder);
		} else {
			// A recycled view already carries its holder, so the child lookups are done only once
			// per inflated view.
			holder = (CropViewHolder) convertView.getTag();
		}

		if (position == selectedPosition) {
			holder.label.setTextColor(parent.getContext().getResources().getColor(R.color.white));
			holder.icon.setImageResource(selectedIcons[position]);
		} else {
			holder.label.setTextColor(parent.getContext().getResources().getColor(R.color.crop_text_color));
			holder.icon.setImageResource(normalIcons[position]);
		}

		holder.label.setText(labels[position]);

		return convertView;
	}

	private class CropViewHolder {
		private ImageView icon;
		private TextView label;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		// Redraws every visible item so that the old and new selection both change style.
		notifyDataSetChanged();
	}

}
