/*
 * Keeps adapter items in an ArrayList, and every access here locks on that list; subclasses
 * touching items directly should hold the same lock.
 */
package com.fentarel.android.gallery;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Common base class for adapters backed by a synchronized item list.
 */
public abstract class GalleryListAdapter<T> extends BaseAdapter {
  public boolean addItem(T item) {
    if (item == null) {
      return false;
    }

    synchronized (this.items) {
      return this.items.add(item);
    }
  }

  public void clearItems() {
    synchronized (this.items) {
      this.items.clear();
    }
  }

  @Override
  public int getCount() {
    synchronized (this.items) {
      return this.items.size();
    }
  }

  @Override
  public T getItem(int position) {
    // Positions that are out of range, negative ones included, give null rather than an exception.
    if (position >= getCount() || position < 0) {
      return null;
    }

    synchronized (this.items) {
      return this.items.get(position);
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  protected final ArrayList<T> items = new ArrayList<>();
}
