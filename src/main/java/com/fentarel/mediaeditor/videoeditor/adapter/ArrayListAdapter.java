/*
 * Keeps adapter items in a list that is locked on every read and write, so items can be added or
 * cleared from several threads; addItem and clear do not notify observers.
 */
package com.fentarel.mediaeditor.videoeditor.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ArrayListAdapter<T> extends BaseAdapter {
	protected final ArrayList<T> items = new ArrayList<T>();

	@Override
	public int getCount() {
		synchronized (items) {
			return items.size();
		}
	}

	@Override
	public T getItem(int position) {
		// Out-of-range positions, including negative ones, return null instead of throwing.
		if (position < getCount() && position >= 0) {
			synchronized (items) {
				return items.get(position);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void addItem(T item) {
		if (item == null) {
			return;
		}
		synchronized (items) {
			items.add(item);
		}
	}

	public void clear() {
		synchronized(items) {
			items.clear();
		}
	}
}
