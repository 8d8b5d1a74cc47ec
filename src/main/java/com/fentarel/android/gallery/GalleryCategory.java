/*
 * Groups one named category of gallery items and drives a GalleryGridAdapter for it, passing
 * edits, selection and clicks through to that adapter. An inner listener built in the constructor
 * records the adapter's latest totals and selection, then forwards both to the caller's listener.
 * As a result, getSummary and getItems reflect the most recent adapter callbacks.
 */
package com.fentarel.android.gallery;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Ordering is by name only: compareTo expects another GalleryCategory and compares names with
 * String.compareTo, which is case-sensitive.
 */
class GalleryCategory implements Comparable {

	private GalleryGridAdapter adapter;
	private String categoryName = "uncategorized";
	private int position;
	private boolean selectionMode;
	private GalleryItem.ItemCounter summary = new GalleryItem.ItemCounter();
	/**
	 * Holds the selection last reported by the adapter, not every item in the category, and is
	 * refilled on each onSelectionChanged.
	 */
	private ArrayList<GalleryItem> items = new ArrayList<>();
	private GalleryItem.ItemListListener listener;

	@Override
	public int compareTo(@NonNull Object another) {
		return compareByName((GalleryCategory) another);
	}

	GalleryCategory(Context context, String name, GalleryItem.ItemListListener listener) {
		if (context != null) {
			this.listener = listener;
			// The adapter, which every delegating method below relies on, is only created when a
			// context was supplied.
			adapter = new GalleryGridAdapter(context, new GalleryItem.ItemListListener() {
				@Override
				public void onStatsChanged(GalleryItem.ItemCounter totals) {
					summary = totals;
					if (GalleryCategory.this.listener != null) {
						GalleryCategory.this.listener.onStatsChanged(totals);
					}
				}
				@Override
				public void onSelectionChanged(ArrayList<GalleryItem> selected, boolean allSelected) {
					items.clear();
					items.addAll(selected);
					if (GalleryCategory.this.listener != null) {
						GalleryCategory.this.listener.onSelectionChanged(selected, allSelected);
					}
				}
			});
		}
		categoryName = name;
	}

	GalleryGridAdapter getAdapter() {
		return adapter;
	}

	boolean addItem(GalleryItem item) {
		return adapter.addItem(item);
	}

	boolean replaceItem(GalleryItem item) {
		return adapter.replaceItem(item);
	}

	boolean removeItem(GalleryItem item) {
		return adapter.removeItem(item);
	}
	void removeByFlag(int flags) {
		adapter.removeByFlag(flags);
	}

	void selectAll(boolean select) {
		adapter.selectAll(select);
	}

	void removeSelected() {
		adapter.removeSelected();
	}

	void setSelectionMode(boolean enabled) {
		selectionMode = enabled;
		adapter.setSelectionEnabled(enabled);
	}

	/**
	 * In selection mode, deselecting first makes the adapter report an empty selection, which
	 * empties items here before the adapter's contents are dropped.
	 */
	void clear() {
		if (selectionMode) {
			adapter.selectAll(false);
		}
		adapter.clearItems();
	}

	void notifyChanged() {
		adapter.notifyDataSetChanged();
	}

	void onItemClick(int index) {
		if (selectionMode) {						// selection feature
			adapter.toggleSelection(index);
		} else {									// click feature
			adapter.openItem(index);
		}
	}

	String getCategoryName() {
		return categoryName;
	}

	void setPosition(int pos) {
		position = pos;
	}

	int getPosition() {
		return position;
	}

	GalleryItem.ItemCounter getSummary() {
		return summary;
	}

	ArrayList<GalleryItem> getItems() {
		return items;
	}

	public int compareByName(@NonNull GalleryCategory anotherCategory) {
		return categoryName.compareTo(anotherCategory.getCategoryName());
	}
}
