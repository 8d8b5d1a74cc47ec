/*
 * Lists photo filters for an Android list or grid. Each row is a GPUImageView that renders the
 * shared source bitmap through that row's filter, with the filter's name below it. The row at
 * selectedIndex gets the highlighted background and white text, and the other rows get the focus
 * background and the edit text color.
 */
package com.fentarel.mediaeditor.imageeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.mediaeditor.imageeditor.filter.FilterFactory;
import com.fentarel.mediaeditor.imageeditor.filter.FilterItem;
import com.fentarel.fentarel.mediaeditor.R;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterAdapter extends BaseAdapter {

	private Context context;
	private List<FilterItem> filters;
	private Bitmap sourceBitmap;

	/**
	 * Defaults to 0, so the first filter is highlighted at first.
	 */
	private int selectedIndex = 0;

	public FilterAdapter(Context context, List<FilterItem> filters, Bitmap sourceBitmap) {
		super();
		this.filters = filters;
		this.context = context;
		this.sourceBitmap = sourceBitmap;
	}

	/**
	 * This does not call notifyDataSetChanged, so the caller must refresh the list to show the new
	 * selection.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, while getItem still expects a non-null list.
		return filters == null ? 0 : filters.size();
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FilterViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_filter_item, null);
			holder = new FilterViewHolder();
			holder.preview = (GPUImageView) convertView.findViewById(R.id.iv_filter_type);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_filter_name);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_filter_item);
			convertView.setTag(holder);
		} else {
			holder = (FilterViewHolder) convertView.getTag();
		}

		FilterItem itemData = (FilterItem) getItem(position);
		// Each bind sets the bitmap and a new filter again, because a recycled row may still show
		// another item's filter.
		holder.preview.setImage(sourceBitmap);
		holder.nameView.setText(itemData.getName());
		// Each row gets a new filter from FilterFactory with the value 0.0F for the filter's type.
		GPUImageFilter gpuImageFilter = FilterFactory.create(context, itemData.getFilterType(), 0.0F);
		holder.preview.setFilter(gpuImageFilter);

		if (selectedIndex == position) {
			holder.container.setBackgroundResource(R.drawable.shape_sign_up_bg);
			holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			holder.container.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
			holder.nameView.setTextColor(context.getResources().getColor(R.color.media_edit_text));
		}
		return convertView;
	}

	class FilterViewHolder {
		RelativeLayout container;
		GPUImageView preview;
		TextView nameView;
	}
}
