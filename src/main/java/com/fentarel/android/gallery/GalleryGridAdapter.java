/*
 * Backs a grid of GalleryItem cells, keeping one inflated view per item in viewCache, a running
 * ItemCounter of the items held, and a window of positions near the visible area. Edits such as
 * add, replace, remove, filter removal and selection update items, the cache and the counter. They
 * then report stats or selection to the listener and refresh through notifyDataSetChanged. getView
 * recomputes the window from the grid's visible rectangle and the thumbnail height recorded at
 * measure time, and binds only positions inside it. collectPending later gathers window items that
 * still lack a thumbnail URI.
 */
package com.fentarel.android.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.GalleryActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class GalleryGridAdapter extends GalleryListAdapter<GalleryItem> {
	private GalleryItem.ItemCounter summary = new GalleryItem.ItemCounter();
	private WeakReference<Context> contextRef;

	private boolean selectable;
	/**
	 * Views are looked up by item rather than recycled through convertView, so each item keeps its
	 * own view until it is removed or the list is cleared.
	 */
	private final HashMap<GalleryItem, View> viewCache = new HashMap<>();
	/**
	 * Extra rows bound beyond the visible rows on each side; setScrollDirection decides which side
	 * gets five.
	 */
	private int rowsBefore = 1;
	private int rowsAfter = 1;
	private int itemHeight = 0;
	private int firstVisible = 0;
	/**
	 * -1 means no window has been computed yet; getLastVisible then treats every position up to
	 * getCount() as visible.
	 */
	private int lastVisible = -1;
	/**
	 * Window seen by the last collectPending scan, kept so an unchanged window is not rescanned.
	 */
	private int previousFirst = 0;
	private int previousLast = -1;
	private GalleryItem.ItemListListener listener;

	private class ViewHolder {
		GalleryImageView thumbnail;
		ImageView downloadedIcon;
		ImageView cachedIcon;
		ImageView editedIcon;
		ImageView collectedIcon;
		CheckBox  checkBox;
		TextView durationText;
		ImageView overlayIcon;
	}

	GalleryGridAdapter(Context context, GalleryItem.ItemListListener listener) {
		this.contextRef = new WeakReference<>(context);
		this.listener = listener;
	}

	/**
	 * UP keeps one row before and five after the visible rows; any other direction keeps five
	 * before and one after.
	 */
	public void setScrollDirection(GalleryCategoryAdapter.ScrollDirection direction) {
		if (direction == GalleryCategoryAdapter.ScrollDirection.UP) {
			rowsBefore = 1;
			rowsAfter = 5;
		} else {
			rowsBefore = 5;
			rowsAfter = 1;
		}
	}

	private View createItemView(ViewGroup parent) {
		if (contextRef.get() == null) {
			return null;
		}
		View resultView = LayoutInflater.from(contextRef.get()).inflate(R.layout.gallery_item,
				parent, false);

		ViewHolder holder = new ViewHolder();
		holder.thumbnail = (GalleryImageView) resultView.findViewById(R.id.img_thumbnail);
		holder.downloadedIcon = (ImageView) resultView.findViewById(R.id.img_downloaded);
		holder.collectedIcon  = (ImageView) resultView.findViewById(R.id.img_collected);
		holder.cachedIcon     = (ImageView) resultView.findViewById(R.id.img_cached);
		holder.editedIcon     = (ImageView) resultView.findViewById(R.id.img_edited);
		holder.checkBox       = (CheckBox)  resultView.findViewById(R.id.chk_selected);
		holder.durationText   = (TextView)  resultView.findViewById(R.id.txt_duration);
		holder.overlayIcon    = (ImageView) resultView.findViewById(R.id.img_overlay_small);

		resultView.setTag(holder);
		// Every measure pass of a thumbnail overwrites itemHeight, which getView needs above zero
		// before it can compute a window.
		holder.thumbnail.setOnMeasureListener(measureView -> recordItemHeight(measureView));
		return resultView;
	}

	private void recordItemHeight(GalleryImageView measureView) {
		itemHeight = measureView.getMeasuredHeight();
	}

	/**
	 * An item whose serial already exists replaces the old one in place and takes over its cached
	 * view, without touching the counter. A new item is appended, the list is re-sorted with
	 * GalleryUtils.sortDescending, and the item is counted. Returns true, and refreshes, only when
	 * the item's resulting index lies in the window; before any window exists that range is 0 to
	 * getCount(), so any item in the list qualifies.
	 */
	public boolean addItem(GalleryItem item) {
		if (item == null) return false;
		boolean isNewItem = true;
		for (int i=0; i < getCount(); i++) {
			if (item.isSameSerial(getItem(i))) {
				isNewItem = false;
				GalleryItem deprItem;
				synchronized (items) {
					deprItem = items.set(i, item);
				}
				synchronized (viewCache) {
					// replace with new item and keep the old view
					View keepView = viewCache.remove(deprItem);
					viewCache.put(item, keepView);
				}
				Log.v("GridViewAdapter", "mItems has been updated!!");
				break;
			}
		}

		if (isNewItem) {
			synchronized (items) {
				items.add(item);
				GalleryUtils.sortDescending(items);
			}
			summary.countItem(item);
			if (listener != null) {
				listener.onStatsChanged(summary);
			}
		}
		int itemIndex;
		synchronized (items) {
			itemIndex = items.indexOf(item);
		}
		if (itemIndex >= getFirstVisible() && itemIndex <= getLastVisible()) {
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/**
	 * Unlike addItem, this never inserts: an unmatched serial returns false, and a match always
	 * refreshes.
	 */
	boolean replaceItem(GalleryItem item) {
		if (item == null) return false;
		for (int i=0; i < getCount(); i++) {
			if (item.isSameSerial(getItem(i))) {
				GalleryItem deprItem;
				synchronized (items) {
					deprItem = items.set(i, item);
				}
				synchronized (viewCache) {
					// replace with new item and keep the old view
					View keepView = viewCache.remove(deprItem);
					viewCache.put(item, keepView);
				}
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}


	/**
	 * Only the first item with a matching serial is removed.
	 */
	boolean removeItem(GalleryItem item) {
		boolean isRemoved = false;
		if (item == null) return false;
		for (int i=0; i < getCount(); i++) {
			if (item.isSameSerial(getItem(i))) {
				synchronized (items) {
					items.remove(i);
				}
				isRemoved = true;
				break;
			}
		}

		if (isRemoved) {
			synchronized (viewCache) {
				viewCache.remove(item);
			}
			summary.uncountItem(item);

			if (listener != null) {
				listener.onStatsChanged(summary);
			}
			notifyDataSetChanged();

		}
		return isRemoved;
	}

	/**
	 * Matching items are deselected, uncounted and dropped from the cache. The survivors still
	 * selected are reported, with allSelected true when they are all of the remaining items, which
	 * also holds when nothing remains (0 equals 0). Nothing is reported or refreshed if no item
	 * matched.
	 */
	void removeByFlag(int flag) {
		boolean isNeedNotify = false;
		ArrayList<GalleryItem> selected = new ArrayList<>();
		synchronized (items) {
			Iterator<GalleryItem> it = items.iterator();
			while(it.hasNext()) {
				GalleryItem item = it.next();
				if (item.matchesFilter(flag)) {
					item.setSelected(false);
					summary.uncountItem(item);
					it.remove();
					synchronized (viewCache) {
						viewCache.remove(item);
					}
					isNeedNotify = true;
				} else {
					if (item.isSelected()) {
						selected.add(item);
					}
				}
			}
		}
		if (!isNeedNotify) return;
		if (listener != null) {
			listener.onStatsChanged(summary);
			listener.onSelectionChanged(selected, selected.size() == getCount());
		}
		notifyDataSetChanged();
	}

	void openItem(int position) {
		GalleryItem item = getItem(position);
		if (item != null) {
			item.openPreview(contextRef.get());
		}
	}

	void setSelectionEnabled(boolean enabled) {
		selectable = enabled;
		notifyDataSetChanged();
	}

	/**
	 * allSelected is true when the number of selected items equals getCount(), for example 3 of 3.
	 */
	void toggleSelection(int position) {
		GalleryItem item = getItem(position);
		if (item != null) {
			item.setSelected(!item.isSelected());
			if (listener != null) {
				ArrayList<GalleryItem> selected = new ArrayList<>();
				for (GalleryItem it: items) {
					if (it.isSelected()) {
						selected.add(it);
					}
				}
				listener.onSelectionChanged(selected, selected.size() == getCount());
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Deselecting reports an empty list together with false.
	 */
	void selectAll(boolean select) {
		ArrayList<GalleryItem> selected = new ArrayList<>();
		if (select) {
			for (GalleryItem item: items) {
				item.setSelected(true);
				selected.add(item);
			}

		} else {
			for (GalleryItem item: items) {
				item.setSelected(false);
			}
		}
		if (listener != null) {
			listener.onSelectionChanged(selected, select);
		}
		notifyDataSetChanged();
	}

	/**
	 * No selected items remain after this loop, so an empty selection is reported.
	 */
	void removeSelected() {
		boolean isNeedNotify = false;
		synchronized (items) {
			Iterator<GalleryItem> it = items.iterator();
			while(it.hasNext()) {
				GalleryItem item = it.next();
				if (item.isSelected()) {
					item.setSelected(false);
					summary.uncountItem(item);
					it.remove();
					synchronized (viewCache) {
						viewCache.remove(item);
					}
					isNeedNotify = true;
				}
			}
		}
		if (!isNeedNotify) return;
		if (listener != null) {
			listener.onStatsChanged(summary);
			listener.onSelectionChanged(new ArrayList<GalleryItem>(), false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Scans only when the window moved since the previous call, so repeated calls with an
	 * unchanged window add nothing; positions where getItem returns null are skipped. The result
	 * is true whenever pendingList is non-empty, including entries the caller had already put
	 * there.
	 */
	public boolean collectPending(ArrayList<GalleryItem> pendingList) {
		if (previousFirst != firstVisible || previousLast != lastVisible) {
		    previousFirst = firstVisible;
		    previousLast = lastVisible;
			GalleryItem currentItem;
			for (int i=firstVisible; i<=lastVisible; i++) {
				currentItem = getItem(i);
				if (currentItem == null) {
					continue;
				}
				if (currentItem.getThumbnailUri() == null) {
					pendingList.add(currentItem);
				}
			}
		}
		return (pendingList.size() > 0);
	}

	public int getLastVisible() {
		return lastVisible == -1 ? getCount() : lastVisible;
	}

	/**
	 * A window computed in getView can start below zero; it is clamped to 0 here.
	 */
	public int getFirstVisible() {
		return firstVisible < 0 ? 0 : firstVisible;
	}

	@Override
	public void clearItems() {
		synchronized (viewCache) {
			viewCache.clear();
		}
		synchronized (items) {
			items.clear();
		}
		summary.reset();
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		GalleryActivity act = (GalleryActivity)contextRef.get();
		if (act != null) {
			// refresh only while the activity reports lifecycle state 2 or 3
			if (act.getLifecycleState() == 2 ||
				act.getLifecycleState() == 3) {
				super.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns each item's own cached view, inflating one on first use; a null item gets a fresh,
	 * unbound view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (contextRef.get() == null) {
			return convertView;
		}
		GalleryItem item = getItem(position);
		if (item == null) {
			return createItemView(parent);
		}

		View resultView;
		synchronized (viewCache) {
			resultView = viewCache.get(item);
		}

		if (resultView == null) {

			resultView = createItemView(parent);

			synchronized (viewCache) {
				viewCache.put(item, resultView);
			}
		}

		final ViewHolder holder = (ViewHolder) resultView.getTag();

		Rect r = new Rect();
		parent.getLocalVisibleRect(r);
		// Example: a visible rectangle from 0 to 1000 with itemHeight 200, spacing 10, 3 columns,
		// rowsBefore 1 and rowsAfter 5. This gives firstVisible (0/210 - 1) * 3 = -3 and
		// lastVisible (1000/210 + 5) * 3 = 27. Positions outside that range get a hidden thumbnail
		// and skip all binding below.
		if (r.top >= 0 && r.bottom >= 0) {
			if (itemHeight > 0) {
				GalleryGridView gvParent = (GalleryGridView) parent;
				int columns = gvParent.getNumColumns();
				int vspacing = gvParent.getVerticalSpacing();
				firstVisible = ((r.top / (itemHeight + vspacing)) - rowsBefore) * columns;
				lastVisible = ((r.bottom / (itemHeight + vspacing)) + rowsAfter) * columns;
				if (position < firstVisible || position > lastVisible) {
					holder.thumbnail.setVisibility(View.INVISIBLE);
					return resultView;
				}
			}
		}
		// A cached view hidden while outside an earlier window is made visible again here.
		holder.thumbnail.setVisibility(View.VISIBLE);

		if (item.isLocal() && item.isRemote()) {
			holder.downloadedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.downloadedIcon.setVisibility(View.GONE);
		}

		// When getCurrentMode returns 5, the cached and edited badges follow the item's descriptor
		// class; otherwise only the collected badge is set.
		if (((GalleryActivity)contextRef.get()).getCurrentMode() == 5) {
			if (item instanceof GalleryCacheFileDescriptor) {
				holder.cachedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.cachedIcon.setVisibility(View.GONE);
			}

			if (item instanceof GalleryEditedFileDescriptor) {
				holder.editedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.editedIcon.setVisibility(View.GONE);
			}
		} else {
			holder.collectedIcon.setVisibility((item.isCollected()) ? View.VISIBLE : View.GONE);
		}

		if (selectable) {
			holder.checkBox.setChecked(item.isSelected());
		}
		holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);

		// For items matching filter 2 that have no duration of their own, the duration comes from
		// their cache descriptor; when neither has one, the overlay icon is shown instead of a
		// time.
		if (item.matchesFilter(2)) {
			GalleryItem durationItem;
			if (item.getDuration() == 0 && item.hasCacheDescriptor()) {
				durationItem = ((GalleryFileDescriptor) item).getCacheDescriptor();
			} else {
				durationItem = item;
			}
			if (durationItem.getDuration() > 0) {
				holder.durationText.setText(formatDuration(durationItem.getDuration()));
				holder.durationText.setVisibility(View.VISIBLE);
			} else {
				holder.overlayIcon.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.durationText.getVisibility() == View.VISIBLE) {
				holder.durationText.setVisibility(View.GONE);
			}
			if (holder.overlayIcon.getVisibility() == View.VISIBLE) {
				holder.overlayIcon.setVisibility(View.GONE);
			}
		}

		// The thumbnail URI string is used as a file path; without one, a local item falls back to
		// its directory joined directly with its file name. Glide loads the file with a
		// placeholder and no disk cache, and only if the file exists.
		File thumbFile = null;
		if (item.getThumbnailUri() != null) {
			thumbFile = new File(item.getThumbnailUri().toString());
		} else if (item.isLocal()) {
			thumbFile = new File(item.getDirectory() + item.getLocalFileName());
		}

		if (thumbFile != null && thumbFile.exists()) {
			com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
					.placeholder(R.mipmap.ic_gallery_placeholder)
					.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
			com.bumptech.glide.Glide.with(contextRef.get())
					.load(thumbFile)
					.apply(options)
					.into(holder.thumbnail);
		}

		return resultView;
	}

	/**
	 * Converts to whole seconds and prints minutes:seconds with two-digit seconds and no hour
	 * part, so 125000 gives 2:05 and 3725000 gives 62:05.
	 */
	private static String formatDuration(long milliseconds) {
		long millis = milliseconds / 1000;
		String result = millis / 60 + ":";
		long seconds = millis % 60;
		result += ((String.valueOf(seconds).length() == 2) ? seconds + "" : "0" + seconds);
		return result;
	}
}
