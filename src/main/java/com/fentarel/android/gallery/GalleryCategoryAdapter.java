/*
 * Drives a scrolling list whose optional first row is a header of selector labels ("slabels") for
 * either the drone or the local source, followed by one row per GalleryCategory showing a title
 * and a grid of that category's items. Every public setter only posts a message to messageHandler,
 * and handleMessage later runs the matching private method, which changes the shared state and
 * usually calls notifyDataSetChanged. Scroll callbacks from the list build a ScrollInfo snapshot
 * that the handler uses to record row heights, the first visible row and the scroll direction, and
 * to tell the listeners. Categories are created on demand from each item's date category string,
 * kept re-sorted, and dropped once their item total reaches zero.
 */
package com.fentarel.android.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.GalleryActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts both as the list's adapter and as its scroll listener. Row heights, the first visible row,
 * the scroll direction and the snap after a smooth scroll only get data when this same instance
 * also receives onScroll and onScrollStateChanged.
 */
public class GalleryCategoryAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    private static final String TAG = "GalleryListAdapter";
    /**
     * addItems posts its list in slices of at most this many items, each as its own ADD_ITEMS_MSG.
     */
    private static final int ADD_CHUNK_SIZE = 100;
    /**
     * Passed as the duration argument of AbsListView.smoothScrollBy in handleSmoothScroll.
     */
    private static final int SmoothScrollSpeed = 100;
    /**
     * Passed to sendDelayed for REFRESH_SETTLED_MSG during a fling and for REFRESH_VISIBLE_MSG
     * once the list goes idle.
     */
    private static final long PendingRefreshDelay = 200L;
    /**
     * Passed to sendDelayed for NOTIFY_VISIBLE_ITEMS_MSG once the list goes idle.
     */
    private static final long PendingNotifyDelay = 200L;

    // Message codes processed by the adapter's handler
    private static final int HIDE_HEADER_MSG = 1;
    private static final int SELECTABLE_MSG = 2;
    private static final int PRUNE_MSG = 3;
    private static final int SELECTED_MSG = 4;
    private static final int ADD_ITEM_MSG = 5;
    private static final int ADD_ITEMS_MSG = 6;
    private static final int REFRESH_MSG = 7;
    private static final int REMOVE_MSG = 8;
    private static final int FILTER_MSG = 9;
    private static final int CLEAR_MSG = 10;
    private static final int REFRESH_VISIBLE_MSG = 11;
    private static final int SET_ITEMS_LISTENER_MSG = 12;
    private static final int SMOOTH_SCROLL_MSG = 13;
    private static final int SET_SLABEL_LISTENER_MSG = 14;
    private static final int SET_POSITION_LISTENER_MSG = 15;
    private static final int SET_SELECTION_LISTENER_MSG = 16;
    private static final int SET_HEADER_ENABLED_MSG = 17;
    private static final int SET_DRONE_STATE_MSG = 18;
    private static final int SET_SLABEL_ENABLED_MSG = 19;
    private static final int SET_BORDER_VISIBLE_MSG = 20;
    private static final int NOTIFY_VISIBLE_ITEMS_MSG = 21;
    private static final int SET_VISIBLE_ITEMS_LISTENER_MSG = 22;
    /**
     * No public method sends the codes from 100 up. The adapter posts them itself from category
     * callbacks, slabel clicks and scroll events.
     */
    private static final int SEND_ITEMS_UPDATE_MSG = 100;
    private static final int SEND_LOADED_MSG = 101;
    private static final int SELECT_DRONE_START_MSG = 102;
    private static final int SELECT_DRONE_END_MSG = 103;
    private static final int SELECT_LOCAL_START_MSG = 104;
    private static final int SELECT_LOCAL_MID_MSG = 105;
    private static final int SELECT_LOCAL_END_MSG = 106;
    private static final int SCROLL_MSG = 107;
    private static final int SCROLL_STATE_MSG = 108;
    private static final int REFRESH_SETTLED_MSG = 109;

    /**
     * Category rows in list order. List position equals index plus getHeaderCount(). Insertions
     * and removals happen under the items lock, and the list is re-sorted with
     * GalleryUtils.sortDescending after each new category.
     */
    private final ArrayList<GalleryCategory> items = new ArrayList<>();
    /**
     * Held weakly, so getView returns null once the context is gone. notifyDataSetChanged casts it
     * to GalleryActivity, so the context passed in must be one.
     */
    private WeakReference<Context> contextRef;
    private GalleryItem.ItemListListener itemsListener;
    private SlabelStateListener slabelStateListener;
    private PositionListener positionListener;
    private SelectionListener selectionListener;
    private VisibleItemsListener visibleItemsListener;
    private boolean hideHeader;
    /**
     * Adapter position of the first visible row as last reported by handleScroll. It stays -1
     * until the first scroll, and clearAll sets it back to -1.
     */
    private int firstVisible = -1;
    /**
     * While this is 0, shouldLoad accepts every category, so additions before the first scroll
     * always trigger a redraw.
     */
    private int visibleCount = 0;
    private int totalCount = 0;
    /**
     * Starts at -1, which matches no View constant, so the first handleScroll always reports a
     * title visibility.
     */
    private int titleVisibility = -1;
    /**
     * Target row of a running smooth scroll, or -1 when there is none. onScrollStateChanged snaps
     * to it and handleScrollState clears it.
     */
    private int pendingScrollPosition = -1;
    /**
     * Each prev*State holds the state that updateSlabels last drew, or NONE after a header reset.
     * The select* methods compare against it to ignore a tap on the label already drawn.
     */
    private SlabelState prevDroneState = SlabelState.NONE;
    private SlabelState droneState = SlabelState.START;
    private SlabelState prevLocalState = SlabelState.NONE;
    private SlabelState localState = SlabelState.START;
    /**
     * Picks which slabel group updateSlabels draws. While this is NONE the header is left
     * untouched; applyHeaderEnabled replaces it with the activity's current source.
     */
    private GalleryActivity.GallerySource galleryMode = GalleryActivity.GallerySource.NONE;
    /**
     * Only applySlabelEnabled changes these two flags. In updateSlabels they make the drone labels
     * clickable or greyed out.
     */
    private boolean droneStartEnabled = true;
    private boolean droneEndEnabled = true;
    /**
     * Widest measured width so far for each slabel group, shared across all view holders so the
     * labels in a group end up the same width. These values only grow.
     */
    private int droneSlabelWidth;
    private int localSlabelWidth;
    /**
     * Drawables for the outer local labels. applyBorderVisible switches them between the border
     * shapes and the transparent fill.
     */
    private int leftBorderDrawable = R.drawable.gallery_transparent_fillrect;
    private int rightBorderDrawable = R.drawable.gallery_transparent_fillrect;
    private boolean showBorder;
    /**
     * Grid column counts by orientation. The constructor raises them to 6 and 4 on large screens.
     */
    private int landscapeColumns = 5;
    private int portraitColumns = 3;
    /**
     * Stay -1 when the constructor gets a null context.
     */
    private int enabledTextColor = -1;
    private int disabledTextColor = -1;
    /**
     * Always 0 or 1, set only by applyHeaderEnabled.
     */
    private int headerCount;
    /**
     * Height of the header row, taken from the scroll snapshot when the header is the first
     * visible row.
     */
    private int headerHeight;
    /**
     * onScroll keeps these between calls to find the direction: the previous first visible
     * position and the top offset of its first child.
     */
    private ScrollDirection scrollDirection = ScrollDirection.DOWN;
    private int lastFirstVisible = 0;
    private int lastScrollY = 0;
    /**
     * Every state change is routed through this handler, so changes run one at a time in the order
     * they were posted, not on the caller's stack.
     */
    private GalleryHandler messageHandler = new GalleryHandler() {
        /**
         * Handles an incoming Message.
         * @param msg Incoming message
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_HEADER_MSG) {
                handleHideHeader(msg);
            } else if (msg.what == SELECTABLE_MSG) {
                handleItemsSelectable(msg);
            } else if (msg.what == PRUNE_MSG) {
                // Removes selected items from every category, then drops categories left empty.
                pruneEmptyItems();
            } else if (msg.what == SELECTED_MSG) {
                handleItemSelected(msg);
            } else if (msg.what == ADD_ITEM_MSG) {
                handleAddItem(msg);
            } else if (msg.what == ADD_ITEMS_MSG) {
                handleAddItems(msg);
            } else if (msg.what == REFRESH_MSG) {
                handleRefreshItem(msg);
            } else if (msg.what == REMOVE_MSG) {
                handleRemoveItem(msg);
            } else if (msg.what == FILTER_MSG) {
                handleFilter(msg);
            } else if (msg.what == CLEAR_MSG) {
                // Besides emptying the list, clearAll cancels queued additions.
                clearAll();
            } else if (msg.what == REFRESH_VISIBLE_MSG) {
                updateVisibleItems();
            } else if (msg.what == SET_ITEMS_LISTENER_MSG) {
                applyItemsListener(msg);
            } else if (msg.what == SET_SLABEL_LISTENER_MSG) {
                applySlabelStateListener(msg);
            } else if (msg.what == SET_POSITION_LISTENER_MSG) {
                applyPositionListener(msg);
            } else if (msg.what == SET_SELECTION_LISTENER_MSG) {
                applySelectionListener(msg);
            } else if (msg.what == SET_VISIBLE_ITEMS_LISTENER_MSG) {
                applyVisibleItemsListener(msg);
            } else if (msg.what == SMOOTH_SCROLL_MSG) {
                handleSmoothScroll(msg);
            } else if (msg.what == SET_HEADER_ENABLED_MSG) {
                applyHeaderEnabled(msg);
            } else if (msg.what == SET_DRONE_STATE_MSG) {
                applyDroneState(msg);
            } else if (msg.what == SET_SLABEL_ENABLED_MSG) {
                applySlabelEnabled(msg);
            } else if (msg.what == SET_BORDER_VISIBLE_MSG) {
                applyBorderVisible(msg);
            } else if (msg.what == NOTIFY_VISIBLE_ITEMS_MSG) {
                notifyVisibleItemsChanged();
            } else if (msg.what == SEND_ITEMS_UPDATE_MSG) {
                dispatchItemsUpdate();
            } else if (msg.what == SEND_LOADED_MSG) {
                dispatchLoaded();
            } else if (msg.what == SELECT_DRONE_START_MSG) {
                selectDroneStart();
            } else if (msg.what == SELECT_DRONE_END_MSG) {
                selectDroneEnd();
            } else if (msg.what == SELECT_LOCAL_START_MSG) {
                selectLocalStart();
            } else if (msg.what == SELECT_LOCAL_MID_MSG) {
                selectLocalMid();
            } else if (msg.what == SELECT_LOCAL_END_MSG) {
                selectLocalEnd();
            } else if (msg.what == SCROLL_MSG) {
                handleScroll(msg);
            } else if (msg.what == SCROLL_STATE_MSG) {
                handleScrollState(msg);
            } else if (msg.what == REFRESH_SETTLED_MSG) {
                // REFRESH_SETTLED repeats itself through scheduleRefresh until the list goes idle.
                scheduleRefresh();
            } else {
                Log.w(TAG, "Unknown message (" + msg.what + ") received!");
            }
        }
    };

    /**
     * Creates an adapter assigned to the specified context.
     * @param context Context
     */
    public GalleryCategoryAdapter(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
        if (context != null) {
            // The masked size at or above SCREENLAYOUT_SIZE_LARGE covers both large and xlarge
            // screens, which get one more column in each orientation.
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                this.landscapeColumns = 6;
                this.portraitColumns = 4;
            }
            this.enabledTextColor = context.getResources().getColor(R.color.gallery_text_color);
            this.disabledTextColor = context.getResources().getColor(R.color.gallery_disabled_color);
        }
    }

    /**
     * Resets the gallery adapter.
     */
    public void reset() {
        // Queued messages are cancelled first so nothing posted earlier runs after the reset.
        // Unlike clear(), this empties the list at once on the calling thread.
        messageHandler.cancelAll();
        clearAll();
    }

    /**
     * Adds a single item to the gallery.
     * @param item Item to add
     */
    public void addItem(final GalleryItem item) {
        // The item is only queued here. handleAddItem later finds or creates its category.
        messageHandler.sendMessageObject(ADD_ITEM_MSG, item);
    }

    /**
     * Adds a list of items to the gallery.
     * @param items Items to add
     */
    public void addItems(final ArrayList<GalleryItem> items) {
        // For example, 250 items post slices 0–100 and 100–200 inside the loop. At i = 200 the
        // test 200 < 150 fails, so the tail 200–250 is posted after the loop. Exactly 100 items
        // post one slice, and an empty list posts nothing.
        int i = 0;
        while (i < items.size() - ADD_CHUNK_SIZE) {
            // The slices are subList views of the caller's list, and each is posted with its start
            // index as the third argument.
            messageHandler.sendDelayedObject(ADD_ITEMS_MSG, items.subList(i, i + ADD_CHUNK_SIZE), i);
            i += ADD_CHUNK_SIZE;
        }
        if (i < items.size()) {
            messageHandler.sendDelayedObject(ADD_ITEMS_MSG, items.subList(i, items.size()), i);
        }
    }

    /**
     * Refreshes the given item.
     * @param item Item to refresh
     */
    public void refreshItem(final GalleryItem item) {
        messageHandler.sendMessageObject(REFRESH_MSG, item);
    }

    /**
     * Removes the given item from the gallery.
     * @param item Item to remove
     */
    public void removeItem(final GalleryItem item) {
        messageHandler.sendMessageObject(REMOVE_MSG, item);
    }

    /**
     * Remove items by the specified mode.
     * @param mode Filter mode
     */
    public void setFilterMode(int mode) {
        // handleFilter passes the mode to each category's removeByFlag and then drops categories
        // left with no items.
        messageHandler.sendMessageInt(FILTER_MSG, mode);
    }

    /**
     * Hide the gallery header area.
     * @param hidden Flag to hide header area
     */
    public void setHeaderHidden(boolean hidden) {
        // The same flag also switches each category's selection mode in handleHideHeader.
        messageHandler.sendMessageBool(HIDE_HEADER_MSG, hidden);
    }

    /**
     * Enable or disable gallery items in selection mode.
     * @param enabled Flag to enable individual items
     */
    public void setItemsEnabled(boolean enabled) {
        messageHandler.sendMessageBool(SELECTABLE_MSG, enabled);
    }

    /**
     * Remove all items marked as selected.
     */
    public void prune() {
        messageHandler.sendMessage(PRUNE_MSG);
    }

    /**
     * Remove all items from the list.
     */
    public void clear() {
        messageHandler.sendMessage(CLEAR_MSG);
    }

    /**
     * Refresh all currently visible items.
     */
    public void refreshVisibleItems() {
        messageHandler.sendMessage(REFRESH_VISIBLE_MSG);
    }

    /**
     * Sets the item listener.
     * @param listener Items listener
     */
    public void setItemsListener(GalleryItem.ItemListListener listener) {
        messageHandler.sendMessageObject(SET_ITEMS_LISTENER_MSG, listener);
    }

    /**
     * Sets the slabel state listener.
     * @param listener Slabel listener
     */
    public void setSlabelStateListener(SlabelStateListener listener) {
        messageHandler.sendMessageObject(SET_SLABEL_LISTENER_MSG, listener);
    }

    /**
     * Sets the list position listener.
     * @param listener Position listener
     */
    public void setPositionListener(PositionListener listener) {
        messageHandler.sendMessageObject(SET_POSITION_LISTENER_MSG, listener);
    }

    /**
     * Sets the list selection listener.
     * @param listener Selection listener
     */
    public void setSelectionListener(SelectionListener listener) {
        messageHandler.sendMessageObject(SET_SELECTION_LISTENER_MSG, listener);
    }

    /**
     * Sets the visible item listener.
     * @param listener Visible items listener
     */
    public void setVisibleItemsListener(VisibleItemsListener listener) {
        messageHandler.sendMessageObject(SET_VISIBLE_ITEMS_LISTENER_MSG, listener);
    }

    /**
     * Scroll list to the given position.
     * @param list ListView reference
     * @param position Destination position
     */
    public void smoothScrollTo(AbsListView list, int position) {
        // Any queued smooth scroll is dropped so only the latest target runs. The list is passed
        // through a WeakReference.
        messageHandler.cancel(SMOOTH_SCROLL_MSG);
        messageHandler.sendMessageObject(SMOOTH_SCROLL_MSG,
                new GalleryHandler.IntObjectPair(position, new WeakReference<>(list)));
    }

    /**
     * Sets the enabled state of list header.
     * @param enabled Flag to enable header
     */
    public void setHeaderEnabled(boolean enabled) {
        messageHandler.sendMessageBool(SET_HEADER_ENABLED_MSG, enabled);
    }

    /**
     * Sets the border visibility to the given state.
     * @param visible Flag to show border
     */
    public void setBorderVisible(boolean visible) {
        messageHandler.sendMessageBool(SET_BORDER_VISIBLE_MSG, visible);
    }

    /**
     * Sets the current drone slabel state.
     * @param state Drone slabel state
     */
    public void setDroneState(SlabelState state) {
        messageHandler.sendMessageObject(SET_DRONE_STATE_MSG, state);
    }

    /**
     * Sets the enabled state of a specific slabel.
     * @param target Target slabel
     * @param enabled Flag to enable or disable the slabel
     */
    public void setSlabelEnabled(SlabelState target, boolean enabled) {
        // Only START and END targets have an effect; applySlabelEnabled ignores MID and NONE.
        messageHandler.sendMessageObject(SET_SLABEL_ENABLED_MSG,
                new GalleryHandler.FlaggedValue(enabled, target));
    }

    /**
     * Gets the current local state.
     * @return Local state
     */
    public SlabelState getLocalState() {
        // Returns the state last drawn in the header. It falls back to the requested localState
        // only while nothing has been drawn since the last reset.
        if (prevLocalState == SlabelState.NONE) {
            return localState;
        } else {
            return prevLocalState;
        }
    }

    /**
     * Returns the number of items in the list.
     * @return Total count
     */
    @Override
    public int getCount() {
        // The list view calls getCount and getItem, so they take the items lock that the add and
        // remove handlers also take.
        synchronized (items) {
            return items.size() + getHeaderCount();
        }
    }

    /**
     * Returns the count of header items.
     * @return Header count
     */
    public int getHeaderCount() {
        return headerCount;
    }

    /**
     * Returns the item at the specified position.
     * @param i Item position
     * @return Gallery category
     */
    @Override
    public Object getItem(int i) {
        // Header positions and out-of-range positions give null. For example, with one header,
        // position 0 is null and position 1 is items.get(0).
        if (i < getCount() && i >= getHeaderCount()) {
            synchronized (items) {
                return items.get(i - getHeaderCount());
            }
        }
        return null;
    }

    /**
     * Gets the id of the item at the specified position.
     * @param i Item position
     * @return Id of item
     */
    @Override
    public long getItemId(int i) {
        // The id is simply the adapter position, so ids are not stable across inserts.
        return i;
    }

    /**
     * Initializes and updates the list header.
     * @param convertView View to update
     * @param holder View holder associated with the given View
     */
    private void updateSlabels(final View convertView, ViewHolder holder) {
        // Backgrounds are set only when the holder's recorded state differs from the requested
        // one. getView resets that record to NONE on reuse, so a recycled header is always
        // repainted.
        if (galleryMode == GalleryActivity.GallerySource.DRONE) {
            if (holder.droneSlabelState != droneState) {
                holder.localSlabels.setVisibility(View.GONE);
                holder.droneSlabels.setVisibility(View.VISIBLE);
                // In START the start label gets the left fill and the end label goes transparent;
                // END is the mirror image. No other state changes the backgrounds.
                if (droneState == SlabelState.START) {
                    holder.droneEndSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_transparent_fillrect));
                    holder.droneStartSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_left_fillrect));
                } else if (droneState == SlabelState.END) {
                    holder.droneStartSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_transparent_fillrect));
                    holder.droneEndSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_right_fillrect));
                }
                holder.droneSlabelState = droneState;
            }
            // Marks the current state as drawn, so a later tap on the same label is ignored by
            // selectDroneStart and selectDroneEnd.
            if (prevDroneState != droneState) {
                prevDroneState = droneState;
            }
            // Text colour and clickability change only on a transition. A disabled label that is
            // the selected one stays clickable. For example, droneStartEnabled false while START
            // is drawn keeps the start label active.
            if (droneStartEnabled) {
                if (!holder.droneStartSlabel.isClickable()) {
                    holder.droneStartSlabel.setClickable(true);
                    holder.droneStartSlabel.setTextColor(enabledTextColor);
                }
            } else if (holder.droneStartSlabel.isClickable() && holder.droneSlabelState != SlabelState.START) {
                holder.droneStartSlabel.setClickable(false);
                holder.droneStartSlabel.setTextColor(disabledTextColor);
            }
            if (droneEndEnabled) {
                if (!holder.droneEndSlabel.isClickable()) {
                    holder.droneEndSlabel.setClickable(true);
                    holder.droneEndSlabel.setTextColor(enabledTextColor);
                }
            } else if (holder.droneEndSlabel.isClickable() && holder.droneSlabelState != SlabelState.END) {
                holder.droneEndSlabel.setClickable(false);
                holder.droneEndSlabel.setTextColor(disabledTextColor);
            }
        } else if (galleryMode == GalleryActivity.GallerySource.LOCAL) {
            // There are three local labels. In START and END the opposite outer label takes the
            // border drawable chosen by applyBorderVisible, and in MID both outer labels go
            // transparent.
            if (holder.localSlabelState != localState) {
                holder.droneSlabels.setVisibility(View.GONE);
                holder.localSlabels.setVisibility(View.VISIBLE);
                if (localState == SlabelState.START) {
                    holder.localMidSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_transparent_fillrect));
                    holder.localEndSlabel.setBackground(convertView.getResources().
                            getDrawable(rightBorderDrawable));
                    holder.localStartSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_left_fillrect));
                } else if (localState == SlabelState.MID) {
                    holder.localStartSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_transparent_fillrect));
                    holder.localEndSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_transparent_fillrect));
                    holder.localMidSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_mid_fillrect));
                } else if (localState == SlabelState.END) {
                    holder.localStartSlabel.setBackground(convertView.getResources()
                            .getDrawable(leftBorderDrawable));
                    holder.localMidSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_transparent_fillrect));
                    holder.localEndSlabel.setBackground(convertView.getResources()
                            .getDrawable(R.drawable.gallery_right_fillrect));
                }
                holder.localSlabelState = localState;
            }
            if (prevLocalState != localState) {
                prevLocalState = localState;
            }
        } else {
            // With no source chosen, the header is left exactly as it was, including its
            // visibility.
            Log.w(TAG, "Cannot update slabels in a wrong state!");
            return;
        }
        // Selection mode hides the header contents, though the header row itself stays in the
        // list.
        if (hideHeader) {
            if (holder.header.getVisibility() != View.GONE) {
                holder.header.setVisibility(View.GONE);
            }
        } else {
            if (holder.header.getVisibility() != View.VISIBLE) {
                holder.header.setVisibility(View.VISIBLE);
            }
        }
        // A header row never shows the category grid layout.
        if (holder.itemLayout.getVisibility() != View.GONE) {
            holder.itemLayout.setVisibility(View.GONE);
        }
        // The mid label shows only with the border, which matches applyBorderVisible moving MID
        // back to START when the border is turned off.
        if (showBorder) {
            if (holder.localMidSlabel.getVisibility() != View.VISIBLE) {
                holder.localMidSlabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.localMidSlabel.getVisibility() != View.GONE) {
                holder.localMidSlabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Initializes the view holder.
     * @param convertView View to initialize
     * @param holder View holder associated with the given View
     */
    private void initViewHolder(final View convertView, ViewHolder holder) {
        // The casts require gallery_top_item to contain these ids with these view types. Each
        // inflated row holds both a header and an item layout, and getView toggles between them.
        holder.header = (RelativeLayout)convertView.findViewById(R.id.gallery_list_header);
        holder.droneSlabels = (LinearLayout)convertView.findViewById(R.id.gallery_drone_slabels);
        holder.droneStartSlabel = (GalleryTextView)convertView.findViewById(R.id.txt_drone_start_slabel);
        holder.droneEndSlabel = (GalleryTextView)convertView.findViewById(R.id.txt_drone_end_slabel);
        holder.localSlabels = (LinearLayout)convertView.findViewById(R.id.gallery_local_slabels);
        holder.localStartSlabel = (GalleryTextView)convertView.findViewById(R.id.txt_local_start_slabel);
        holder.localMidSlabel = (GalleryTextView)convertView.findViewById(R.id.txt_local_mid_slabel);
        holder.localEndSlabel = (GalleryTextView)convertView.findViewById(R.id.txt_local_end_slabel);
        holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.gallery_list_item);
        holder.titleView = (TextView)convertView.findViewById(R.id.txt_item_title);
        holder.gridView = (GalleryGridView)convertView.findViewById(R.id.grid_item_content);

        // Clicks only post messages, so the selection and listener calls happen later on the
        // handler.
        holder.droneStartSlabel.setOnClickListener(v -> onDroneStartClick(v));
        holder.droneEndSlabel.setOnClickListener(v -> onDroneEndClick(v));
        holder.localStartSlabel.setOnClickListener(v -> onLocalStartClick(v));
        holder.localMidSlabel.setOnClickListener(v -> onLocalMidClick(v));
        holder.localEndSlabel.setOnClickListener(v -> onLocalEndClick(v));

        // One listener per group makes all labels of a group share the widest width, as in
        // syncDroneWidth.
        GalleryTextView.MeasureListener droneListener = v -> syncDroneWidth(v);
        holder.droneStartSlabel.setOnMeasureListener(droneListener);
        holder.droneEndSlabel.setOnMeasureListener(droneListener);
        GalleryTextView.MeasureListener localListener = v -> syncLocalWidth(v);
        holder.localStartSlabel.setOnMeasureListener(localListener);
        holder.localMidSlabel.setOnMeasureListener(localListener);
        holder.localEndSlabel.setOnMeasureListener(localListener);
    }

    private void onDroneStartClick(final View view) {
        messageHandler.sendMessage(SELECT_DRONE_START_MSG);
    }

    private void onDroneEndClick(final View view) {
        messageHandler.sendMessage(SELECT_DRONE_END_MSG);
    }

    private void onLocalStartClick(final View view) {
        messageHandler.sendMessage(SELECT_LOCAL_START_MSG);
    }

    private void onLocalMidClick(final View view) {
        messageHandler.sendMessage(SELECT_LOCAL_MID_MSG);
    }

    private void onLocalEndClick(final View view) {
        messageHandler.sendMessage(SELECT_LOCAL_END_MSG);
    }

    /**
     * For example, if the first label measures 120 it is stored; a later label measuring 90 is
     * widened to 120. A wider label raises the stored width instead, and labels measured earlier
     * are not widened again.
     */
    private void syncDroneWidth(GalleryTextView view) {
        if (droneSlabelWidth > view.getMeasuredWidth()) {
            view.setWidth(droneSlabelWidth);
        } else {
            droneSlabelWidth = view.getMeasuredWidth();
        }
    }

    private void syncLocalWidth(GalleryTextView view) {
        if (localSlabelWidth > view.getMeasuredWidth()) {
            view.setWidth(localSlabelWidth);
        } else {
            localSlabelWidth = view.getMeasuredWidth();
        }
    }

    /**
     * Returns an existing view or inflates a new instance for the given position.
     * @param i Gallery item position
     * @param convertView View to update or reuse
     * @param viewGroup Parent ViewGroup
     * @return Inflated view instance
     */
    @Override
    public View getView(final int i, final View convertView, final ViewGroup viewGroup) {
        // With no convertView and a collected context this returns null, so the list gets no view
        // for that position.
        ViewHolder holder;
        View result = convertView;
        if (convertView == null) {
            if (contextRef.get() == null) {
                return null;
            }
            holder = new ViewHolder();
            result = LayoutInflater.from(contextRef.get()).inflate(R.layout.gallery_top_item, viewGroup, false);
            result.setTag(holder);
            initViewHolder(result, holder);
        } else {
            holder = (ViewHolder)result.getTag();
            // Forces updateSlabels to repaint the reused header instead of trusting state drawn
            // for another position.
            holder.droneSlabelState = SlabelState.NONE;
            holder.localSlabelState = SlabelState.NONE;
        }
        // Positions below the header count are the slabel header, and all others are category
        // rows.
        if (i < getHeaderCount()) {
            updateSlabels(result, holder);
        } else {
            if (holder.header.getVisibility() != View.GONE) {
                holder.header.setVisibility(View.GONE);
            }
            if (holder.itemLayout.getVisibility() != View.VISIBLE) {
                holder.itemLayout.setVisibility(View.VISIBLE);
            }
            final GalleryCategory item = (GalleryCategory)getItem(i);
            if (item != null) {
                holder.titleView.setText(item.getCategoryName());
                holder.gridView.setAdapter(item.getAdapter());
                // The column count follows the orientation at bind time and is set only when it
                // differs from the grid's current value.
                if (result.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (holder.gridView.getNumColumns() != landscapeColumns) {
                        holder.gridView.setNumColumns(landscapeColumns);
                    }
                } else {
                    if (holder.gridView.getNumColumns() != portraitColumns) {
                        holder.gridView.setNumColumns(portraitColumns);
                    }
                }
                // The lambda captures this row's adapter position i, so a grid tap reaches the
                // right category even after the view is recycled for another row.
                holder.gridView.setOnItemClickListener(
                        (adapterView, view, position, id) -> onItemClick(i, adapterView, view, position, id));
            }
        }

        return result;
    }

    private void onItemClick(int listPosition, AdapterView adapterView, View view, int gridPosition, long id) {
        // The list position and the grid position travel together; handleItemSelected resolves the
        // category when the message runs.
        messageHandler.sendMessageObject(SELECTED_MSG, new GalleryHandler.IntPair(listPosition, gridPosition));
    }

    /**
     * Process scroll state changes.
     * @param absListView ListView reference
     * @param i Scroll state
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // When the list stops after a smooth scroll, it jumps straight to the target unless that
        // row is already first and flush at the top (child top 0). This corrects the distance
        // guessed from recorded heights.
        if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && pendingScrollPosition > -1) {
            int pendingOffset = absListView.getChildAt(0) != null ?
                    absListView.getChildAt(0).getTop() : 0;
            if (absListView.getFirstVisiblePosition() != pendingScrollPosition || pendingOffset != 0) {
                absListView.setSelection(pendingScrollPosition);
            }
        }
        // Posted after the snap, so handleScrollState still sees pendingScrollPosition and can
        // report the scroll as settled.
        messageHandler.sendMessageInt(SCROLL_STATE_MSG, i);
    }

    /**
     * Process scroll events.
     * @param absListView ListView reference
     * @param firstVisibleItem Position of first visible item
     * @param visibleItemCount Number of visible items
     * @param totalItemCount Total number of items in the list
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // View measurements must be read now, while the children match this callback, because the
        // handler only runs later.
        final ScrollInfo info = new ScrollInfo();
        info.firstVisible = firstVisibleItem;
        info.visibleCount = visibleItemCount;
        info.totalCount = totalItemCount;
        info.titleVisibility = View.VISIBLE;
        // Nothing is posted when the list has no children, so firstVisible and visibleCount keep
        // their old values.
        if (absListView.getChildAt(0) != null) {
            info.offsetY = absListView.getChildAt(0).getTop();
            info.itemHeight = absListView.getChildAt(0).getHeight();
            final ViewHolder holder = (ViewHolder)absListView.getChildAt(0).getTag();
            if (holder != null) {
                if (firstVisibleItem < getHeaderCount()) {
                    info.titleVisibility = View.VISIBLE;
                } else {
                    // The first row's title hides once the row is scrolled up but more than 63
                    // pixels of it remain. For example, height 400 and top -100 leave 300, so it
                    // hides; top -350 leaves 50, so it shows.
                    if (info.offsetY < 0 && info.itemHeight + info.offsetY > 63) {
                        info.titleVisibility = View.GONE;
                    } else {
                        info.titleVisibility = View.VISIBLE;
                    }
                    if (holder.titleView.getVisibility() != info.titleVisibility) {
                        holder.titleView.setVisibility(info.titleVisibility);
                    }
                }
            }
            // Every other visible row gets its title back, since only the first row ever hides it.
            for (int index = 1; index < visibleItemCount; ++index) {
                final ViewHolder holder2 = (ViewHolder)absListView.getChildAt(index).getTag();
                if (holder2 != null && holder2.titleView.getVisibility() != View.VISIBLE) {
                    holder2.titleView.setVisibility(View.VISIBLE);
                }
            }

            // Within the same first row, the direction changes only after the top moves more than
            // 10 pixels. For example, lastScrollY 0 and top -25 give UP, and top -5 keeps the
            // previous direction.
            if (firstVisibleItem == lastFirstVisible) {
                if (Math.abs(lastScrollY - info.offsetY) > 10) {
                    if (lastScrollY > info.offsetY) {
                        info.scrollDirection = ScrollDirection.UP;
                    } else {
                        info.scrollDirection = ScrollDirection.DOWN;
                    }
                } else {
                    info.scrollDirection = scrollDirection;
                }
                scrollDirection = info.scrollDirection;
                lastScrollY = info.offsetY;
            } else {
                // When the first visible row changes, comparing positions decides the direction: a
                // smaller index means UP.
                if (lastFirstVisible > firstVisibleItem) {
                    info.scrollDirection = ScrollDirection.UP;
                } else {
                    info.scrollDirection = ScrollDirection.DOWN;
                }
                scrollDirection = info.scrollDirection;
                lastScrollY = info.offsetY;
                lastFirstVisible = firstVisibleItem;
            }

            messageHandler.sendMessageObject(SCROLL_MSG, info);
        }
    }

    /**
     * Notifies the adapter that the data set has changed.
     */
    @Override
    public void notifyDataSetChanged() {
        // Change notices reach the list only when getLifecycleState returns 2 or 3; otherwise they
        // are dropped. Every redraw in this class goes through here.
        final GalleryActivity activity = (GalleryActivity)contextRef.get();
        if (activity != null && (activity.getLifecycleState() == 2 ||
                activity.getLifecycleState() == 3)) {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Checks if the given item should be loaded.
     * @param index Item position
     * @return Flag to load item
     */
    private boolean shouldLoad(int index) {
        // A category is loaded when nothing has been measured yet (visibleCount 0), when its list
        // position (index plus header count) is past totalCount, or when it lies within
        // firstVisible..firstVisible+visibleCount inclusive. Example: firstVisible 2 and
        // visibleCount 3 accept 2 through 5.
        final int position = index + getHeaderCount();
        return visibleCount == 0 || position > totalCount ||
                (position >= firstVisible && position <= firstVisible + visibleCount);
    }

    /**
     * Handles selection mode changes.
     * @param msg Incoming message
     */
    private void handleHideHeader(final Message msg) {
        // The header-hidden flag doubles as each category's selection mode.
        hideHeader = messageHandler.getBoolArg(msg, false);
        for (final GalleryCategory category : items) {
            category.setSelectionMode(hideHeader);
        }
        notifyDataSetChanged();
    }

    /**
     * Enables or disables selection mode.
     * @param msg Incoming message
     */
    private void handleItemsSelectable(final Message msg) {
        // The flag goes to every category's selectAll. Nothing here redraws the list.
        final boolean enable = messageHandler.getBoolArg(msg, false);
        for (final GalleryCategory category : items) {
            category.selectAll(enable);
        }
    }

    /**
     * Prunes empty items from the gallery.
     */
    private void pruneEmptyItems() {
        // removeSelected runs on every category first, and only categories whose summary total is
        // then 0 are removed.
        boolean modified = false;
        synchronized (items) {
            final Iterator<GalleryCategory> iterator = items.iterator();
            while (iterator.hasNext()) {
                final GalleryCategory category = iterator.next();
                category.removeSelected();
                if (category.getSummary().total == 0) {
                    Log.i(TAG, "Remove list item: " + category.getCategoryName());
                    iterator.remove();
                    modified = true;
                }
            }
        }
        if (modified) {
            notifyDataSetChanged();
        }
    }

    /**
     * Forwards a click on a grid item to its category.
     * @param msg Incoming message
     */

    private void handleItemSelected(final Message msg) {
        // pair.first is the list position and pair.second the grid position. A header position
        // makes getItem return null, so the click is dropped.
        final GalleryHandler.IntPair pair = (GalleryHandler.IntPair)messageHandler.takeObject(msg);
        if (pair == null) {
            return;
        }
        GalleryCategory category = (GalleryCategory)getItem(pair.first);
        if (category != null) {
            category.onItemClick(pair.second);
        }
    }

    /**
     * Adds a single item to the gallery.
     * @param msg Incoming message
     */
    private void handleAddItem(final Message msg) {
        // Runs for ADD_ITEM_MSG. It finds or creates the category named by the item's date
        // category and adds the item.
        final GalleryItem item = (GalleryItem)messageHandler.takeObject(msg);
        if (item == null) {
            return;
        }
        boolean update = false;
        GalleryCategory category = null;
        // Categories are keyed by the item's date category string, and each one's name is that
        // string.
        for (final GalleryCategory cat : items) {
            if (cat.getCategoryName().equals(item.getDateCategory())) {
                category = cat;
                break;
            }
        }
        if (category == null) {
            // The category's callbacks only post messages, so stats and selection changes are
            // handled later by dispatchItemsUpdate and dispatchLoaded. The context passed may be
            // null if it was already collected.
            category = new GalleryCategory(contextRef.get(), item.getDateCategory(),
                    new GalleryItem.ItemListListener() {
                        @Override
                        public void onStatsChanged(GalleryItem.ItemCounter summary) {
                            messageHandler.sendMessage(SEND_ITEMS_UPDATE_MSG);
                        }
                        @Override
                        public void onSelectionChanged(ArrayList<GalleryItem> selected, boolean allSelected) {
                            messageHandler.sendMessage(SEND_LOADED_MSG);
                        }
                    });
            // A new category starts in the current selection mode so it matches those already
            // shown.
            category.setSelectionMode(hideHeader);
            synchronized (items) {
                items.add(category);
                GalleryUtils.sortDescending(items);
            }
        }
        if (category.addItem(item)) {
            // indexOf is taken after the re-sort, because inserting the category may have moved
            // it. The list is redrawn only when addItem reports a change and the category falls in
            // the loaded window.
            if (shouldLoad(items.indexOf(category))) {
                update = true;
            }
        }
        if (update) {
            notifyDataSetChanged();
        }
        // The selection is reported only when every category, in list order, has a non-empty
        // adapter with all its items selected; the loop stops at the first one that does not. It is
        // always reported with allSelected set to false.
        ArrayList<GalleryItem> combined = new ArrayList<>();
        boolean allSelected = true;
        for (final GalleryCategory cat : items) {
            combined.addAll(cat.getItems());
            allSelected = allSelected && cat.getAdapter().getCount() != 0 &&
                    cat.getItems().size() == cat.getAdapter().getCount();
            if (!allSelected) {
                break;
            }
        }
        if (allSelected && itemsListener != null) {
            itemsListener.onSelectionChanged(combined, false);
        }
    }

    /**
     * Adds a list of items to the gallery.
     * @param msg Incoming message
     */
    private void handleAddItems(final Message msg) {
        // The local name items shadows the field, so this.items refers to the category list
        // throughout.
        final List<GalleryItem> items = (List<GalleryItem>)messageHandler.takeObject(msg);
        if (items == null) {
            return;
        }
        for (final GalleryItem item : items) {
            GalleryCategory category = null;
            for (final GalleryCategory cat : this.items) {
                if (cat.getCategoryName().equals(item.getDateCategory())) {
                    category = cat;
                    break;
                }
            }
            if (category == null) {
                category = new GalleryCategory(contextRef.get(), item.getDateCategory(),
                        new GalleryItem.ItemListListener() {
                            @Override
                            public void onStatsChanged(GalleryItem.ItemCounter summary) {
                                messageHandler.sendMessage(SEND_ITEMS_UPDATE_MSG);
                            }
                            @Override
                            public void onSelectionChanged(ArrayList<GalleryItem> selected, boolean allSelected) {
                                messageHandler.sendMessage(SEND_LOADED_MSG);
                            }
                        });
                category.setSelectionMode(hideHeader);
                synchronized (this.items) {
                    this.items.add(category);
                    GalleryUtils.sortDescending(this.items);

                }
            }
            if (category.addItem(item)) {
                if (shouldLoad(this.items.indexOf(category))) {
                    // A redraw may happen once per item in the slice, whenever the item lands in a
                    // category inside the loaded window.
                    notifyDataSetChanged();
                }
            }
        }
        // The same stop-at-first-failure check as in handleAddItem, run once after the whole
        // slice.
        ArrayList<GalleryItem> combined = new ArrayList<>();
        boolean allSelected = true;
        for (final GalleryCategory cat : this.items) {
            combined.addAll(cat.getItems());
            allSelected = allSelected && cat.getAdapter().getCount() != 0 &&
                    cat.getItems().size() == cat.getAdapter().getCount();
            if (!allSelected) {
                break;
            }
        }
        if (allSelected && itemsListener != null) {
            itemsListener.onSelectionChanged(combined, false);
        }
    }

    /**
     * Refreshes the given gallery item.
     * @param msg Incoming message
     */
    private void handleRefreshItem(final Message msg) {
        final GalleryItem item = (GalleryItem)messageHandler.takeObject(msg);
        if (item == null) {
            return;
        }
        // index counts the categories before the match, or ends at the list size when none
        // matches, in which case category stays null and nothing happens.
        int index = 0;
        boolean refreshed = false;
        GalleryCategory category = null;
        for (final GalleryCategory cat : items) {
            if (cat.getCategoryName().equals(item.getDateCategory())) {
                category = cat;
                break;
            }
            ++index;
        }
        // Items in categories outside the loaded window are not replaced here at all.
        if (shouldLoad(index)) {
            if (category != null) {
                if (category.replaceItem(item)) {
                    refreshed = true;
                }
            }
        }
        if (refreshed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the given item from the gallery.
     * @param msg Incoming message
     */
    private void handleRemoveItem(final Message msg) {
        final GalleryItem item = (GalleryItem)messageHandler.takeObject(msg);
        if (item == null) {
            return;
        }
        boolean modified = false;
        GalleryCategory category = null;
        for (final GalleryCategory cat : items) {
            // For strings, compareTo returning 0 means the same as equals, so the match follows
            // the same rule as the add handlers.
            if (cat.getCategoryName().compareTo(item.getDateCategory()) == 0) {
                category = cat;
                break;
            }
        }
        if (category != null) {
            modified = category.removeItem(item);
        }
        // The list is redrawn after any successful removal. The category itself is removed only
        // once its summary total reaches 0.
        if (modified) {
            synchronized (items) {
                if (category.getSummary().total == 0) {
                    items.remove(category);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Remove items by the specified mode.
     * @param msg Incoming message
     */
    private void handleFilter(final Message msg) {
        // A message without an int yields -1, which is still passed to every category's
        // removeByFlag.
        int mode = messageHandler.getIntArg(msg, -1);
        boolean removed = false;
        synchronized (items) {
            final Iterator<GalleryCategory> iterator = items.iterator();
            while (iterator.hasNext()) {
                final GalleryCategory category = iterator.next();
                category.removeByFlag(mode);
                if (category.getSummary().total == 0) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        if (removed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Clears all items and resets the gallery list.
     */
    private void clearAll() {
        // Queued ADD_ITEM and ADD_ITEMS messages are cancelled so slices posted before the clear
        // cannot refill the list.
        for (final GalleryCategory category : items) {
            category.clear();
        }
        messageHandler.cancel(ADD_ITEM_MSG);
        messageHandler.cancel(ADD_ITEMS_MSG);
        synchronized (items) {
            items.clear();
        }
        notifyDataSetChanged();
        // The old first position would not match the emptied list. The selection listener gets a
        // null title.
        firstVisible = -1;
        if (selectionListener != null) {
            selectionListener.onTitleChanged(null);
        }
    }

    /**
     * Refreshes all visible items in the list.
     */
    private void updateVisibleItems() {
        // Walks positions firstVisible to firstVisible + visibleCount - 1. Header positions and
        // the initial -1 give null from getItem and are skipped.
        int index = 0;
        while (index < visibleCount) {
            final GalleryCategory category = (GalleryCategory)getItem(firstVisible + index);
            if (category != null) {
                category.notifyChanged();
            }
            ++index;
        }
        notifyDataSetChanged();
    }

    /**
     * Applies the items listener from the given message.
     * @param msg Incoming message
     */
    private void applyItemsListener(final Message msg) {
        itemsListener = (GalleryItem.ItemListListener)messageHandler.takeObject(msg);
    }

    /**
     * Applies the slabel state listener from the given message.
     * @param msg Incoming message
     */
    private void applySlabelStateListener(final Message msg) {
        slabelStateListener = (SlabelStateListener)messageHandler.takeObject(msg);
    }

    /**
     * Applies the position listener from the given message.
     * @param msg Incoming message
     */
    private void applyPositionListener(final Message msg) {
        positionListener = (PositionListener)messageHandler.takeObject(msg);
    }

    /**
     * Applies the selection listener from the given message.
     * @param msg Incoming message
     */
    private void applySelectionListener(final Message msg) {
        selectionListener = (SelectionListener)messageHandler.takeObject(msg);
    }

    /**
     * Applies the visible items listener from the given message.
     * @param msg Incoming message
     */
    private void applyVisibleItemsListener(final Message msg) {
        visibleItemsListener = (VisibleItemsListener)messageHandler.takeObject(msg);
    }

    /**
     * Scrolls list to the target position in a smooth motion.
     * @param msg Incoming message
     */
    private void handleSmoothScroll(final Message msg) {
        // Runs for SMOOTH_SCROLL_MSG with the target position and the weakly held list posted by
        // smoothScrollTo.
        final GalleryHandler.IntObjectPair pair = (GalleryHandler.IntObjectPair)messageHandler.takeObject(msg);
        if (pair == null) {
            return;
        }
        final int destPosition = pair.key;
        final WeakReference<AbsListView> listRef = GalleryHandler.cast(pair.value);
        // Targets outside 0..getCount()-1 and collected lists are ignored, with no settle
        // callback.
        if (destPosition >= 0 && destPosition < getCount()) {
            if (listRef != null && listRef.get() != null) {
                int scrollOffset = 0; // smooth scroll offset in pixels
                int itemHeight = 0;
                // When the target row is on screen, its top gives the starting offset and its
                // bottom edge (top plus height) seeds the downward sum.
                final View destView = listRef.get().getChildAt(destPosition - listRef.get().getFirstVisiblePosition());
                if (destView != null) {
                     scrollOffset = destView.getTop();
                     itemHeight = scrollOffset + destView.getHeight();
                }
                // For example, first visible 5 and target 3 (off screen, so the offset starts at
                // 0) subtract the recorded heights of rows 5, 4 and 3, then clamp at -1000. Rows
                // whose height was never recorded count as 0.
                if (listRef.get().getFirstVisiblePosition() > destPosition) {
                    int idx = listRef.get().getFirstVisiblePosition();
                    while (idx >= destPosition) {
                        scrollOffset -= getItemHeight(idx);
                        --idx;
                    }
                    scrollOffset = Math.max(-1000, scrollOffset);
                } else if (listRef.get().getFirstVisiblePosition() < destPosition) {
                    int idx = listRef.get().getFirstVisiblePosition();
                    while (idx < destPosition) {
                        itemHeight += getItemHeight(idx);
                        ++idx;
                    }
                    scrollOffset = Math.min(1000, itemHeight);
                } else if (scrollOffset == 0) {
                    if (positionListener != null) {
                        positionListener.onScrollSettled();
                    }
                    return;
                }
                // Recorded so that onScrollStateChanged can snap to the exact row when the scroll
                // ends.
                pendingScrollPosition = destPosition;
                listRef.get().smoothScrollBy(scrollOffset, SmoothScrollSpeed);
            }
        }
    }

    /**
     * Handles the enabled state of the gallery header.
     * @param msg Incoming msg
     */
    private void applyHeaderEnabled(final Message msg) {
        // The boolean argument sets a header count of 1 or 0. The source comes from the activity,
        // or stays as it is when the context is gone.
        int headerTotal = messageHandler.getBoolArg(msg, false) ? 1 : 0;
        GalleryActivity.GallerySource source = galleryMode;
        if (contextRef.get() != null) {
            source = ((GalleryActivity)contextRef.get()).getCurrentSource();
        }
        // Changing either the header count or the source clears the drawn states, so the header
        // repaints and the select methods accept any tap. A redraw follows only while the top row
        // may still be on screen (firstVisible below 1).
        if (headerTotal != (getHeaderCount() > 0 ? 1 : 0) || source != galleryMode) {
            headerCount = headerTotal;
            galleryMode = source;
            prevDroneState = prevLocalState = SlabelState.NONE;
            if (firstVisible < 1) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the given drone slabel state.
     * @param msg Incoming message
     */
    private void applyDroneState(final Message msg) {
        // NONE and the current state are ignored. A redraw happens only while a header position
        // can be on screen.
        final SlabelState state = (SlabelState)messageHandler.takeObject(msg);
        if (state != SlabelState.NONE && state != droneState) {
            droneState = state;
            if (firstVisible < getHeaderCount()) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the enabled state of a specific slabel.
     * @param msg Incoming message
     */
    private void applySlabelEnabled(final Message msg) {
        // Only START and END map to the drone enabled flags. The redraw follows the same
        // header-on-screen rule as applyDroneState.
        final GalleryHandler.FlaggedValue FlaggedValue = (GalleryHandler.FlaggedValue)messageHandler.takeObject(msg);
        boolean updated = false;
        final SlabelState state = (SlabelState)FlaggedValue.value;
        if (state == SlabelState.START) {
            if (droneStartEnabled != FlaggedValue.flag) {
                droneStartEnabled = FlaggedValue.flag;
                updated = true;
            }
        } else if (state == SlabelState.END) {
            if (droneEndEnabled != FlaggedValue.flag) {
                droneEndEnabled = FlaggedValue.flag;
                updated = true;
            }
        }
        if (updated && firstVisible < getHeaderCount()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Applies the border visibility state from the given message.
     * @param msg Incoming message
     */
    private void applyBorderVisible(final Message msg) {
        // Turning the border off also moves a local MID selection back to START, since the mid
        // label is hidden without the border.
        boolean visible = messageHandler.getBoolArg(msg, false);
        if (visible != showBorder) {
            showBorder = visible;
            if (visible) {
                leftBorderDrawable = R.drawable.gallery_left_border;
                rightBorderDrawable = R.drawable.gallery_right_border;
            } else {
                leftBorderDrawable = R.drawable.gallery_transparent_fillrect;
                rightBorderDrawable = R.drawable.gallery_transparent_fillrect;
                if (localState == SlabelState.MID) {
                    localState = SlabelState.START;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Notifies listener that the visible items have changed.
     */
    private void notifyVisibleItemsChanged() {
        // Each visible category's adapter adds its pending items into one list. The listener hears
        // only when at least one item was collected.
        ArrayList<GalleryItem> combined = new ArrayList<>();
        int index = 0;
        while (index < visibleCount) {
            final GalleryCategory category = (GalleryCategory)getItem(firstVisible + index);
            if (category != null) {
                category.getAdapter().collectPending(combined);
            }
            ++index;
        }
        if (combined.size() > 0 && visibleItemsListener != null) {
            visibleItemsListener.onVisibleItemsChanged(combined);
        }
    }

    /**
     * Runs for SEND_ITEMS_UPDATE_MSG and sums every category's counters into one summary.
     */
    private void dispatchItemsUpdate() {
        if (itemsListener == null) {
            return;
        }
        GalleryItem.ItemCounter summary = new GalleryItem.ItemCounter();
        for (final GalleryCategory category : items) {
            GalleryItem.ItemCounter counter = category.getSummary();
            summary.addCounts(counter);
        }
        // A zero total is held back while adds are still queued, so the listener does not see an
        // empty gallery during loading.
        if (summary.total == 0 &&
                (messageHandler.hasPending(ADD_ITEM_MSG) || messageHandler.hasPending(ADD_ITEMS_MSG))) {
            return;
        }
        itemsListener.onStatsChanged(summary);
    }

    /**
     * Runs for SEND_LOADED_MSG. Unlike the check in handleAddItem, the loop visits every category,
     * so combined always holds all categories' items.
     */
    private void dispatchLoaded() {
        if (itemsListener == null) {
            return;
        }
        ArrayList<GalleryItem> combined = new ArrayList<>();
        // With no categories the listener still gets an empty list, with allSelected false.
        if (getCount() == getHeaderCount()) {
            itemsListener.onSelectionChanged(combined, false);
            return;
        }
        // allSelected is true only if every category's adapter is non-empty and holds as many
        // entries as the category has selected items.
        boolean allSelected = true;
        for (final GalleryCategory category : items) {
            combined.addAll(category.getItems());
            allSelected = allSelected && category.getAdapter().getCount() != 0 &&
                    category.getItems().size() == category.getAdapter().getCount();
        }
        itemsListener.onSelectionChanged(combined, allSelected);
    }

    /**
     * Each select method ignores a tap on the label already drawn, then requests a redraw and
     * tells the listener. The prev state is updated only when updateSlabels next runs.
     */
    private void selectDroneStart() {
        if (prevDroneState != SlabelState.START) {
            droneState = SlabelState.START;
            notifyDataSetChanged();
            if (slabelStateListener != null) {
                slabelStateListener.onStartSelected();
            }
        }
    }

    private void selectDroneEnd() {
        if (prevDroneState != SlabelState.END) {
            droneState = SlabelState.END;
            notifyDataSetChanged();
            if (slabelStateListener != null) {
                slabelStateListener.onEndSelected();
            }
        }
    }

    private void selectLocalStart() {
        if (prevLocalState != SlabelState.START) {
            localState = SlabelState.START;
            notifyDataSetChanged();
            if (slabelStateListener != null) {
                slabelStateListener.onLocalStartSelected();
            }
        }
    }

    private void selectLocalMid() {
        if (prevLocalState != SlabelState.MID) {
            localState = SlabelState.MID;
            notifyDataSetChanged();
            if (slabelStateListener != null) {
                slabelStateListener.onLocalMidSelected();
            }
        }
    }

    private void selectLocalEnd() {
        if (prevLocalState != SlabelState.END) {
            localState = SlabelState.END;
            notifyDataSetChanged();
            if (slabelStateListener != null) {
                slabelStateListener.onLocalEndSelected();
            }
        }
    }

    /**
     * Headers give headerHeight and categories give the value stored with setPosition. Anything
     * else gives 0, which the offset sums treat as a zero-height row.
     */
    private int getItemHeight(int position) {
        if (position < getCount() && position >= 0) {
            if (position < getHeaderCount()) {
                return headerHeight;
            } else {
                final GalleryCategory category = (GalleryCategory)getItem(position);
                if (category != null) {
                    return category.getPosition();
                }
            }
        }
        return 0;
    }

    /**
     * Out-of-range positions are ignored. For a category row, the height is kept in the category
     * through setPosition.
     */
    private void setItemHeight(int position, int height) {
        if (position < getCount() && position >= 0) {
            if (position < getHeaderCount()) {
                headerHeight = height;
            } else {
                final GalleryCategory category = (GalleryCategory)getItem(position);
                if (category != null) {
                    category.setPosition(height);
                }
            }
        }
    }

    /**
     * Header positions and out-of-range positions have no title, so the selection listener can
     * receive null.
     */
    private String getItemTitle(int position) {
        if (position < getCount() && position >= 0) {
            if (position < getHeaderCount()) {
                return null;
            } else {
                final GalleryCategory category = (GalleryCategory)getItem(position);
                if (category != null) {
                    return category.getCategoryName();
                }
            }
        }
        return null;
    }

    /**
     * Applies the scroll update coming from the UI.
     * @param msg Incoming message
     */
    private void handleScroll(final Message msg) {
        // Runs for SCROLL_MSG. Only the first visible row's height is recorded, so heights
        // accumulate as rows pass the top.
        final ScrollInfo info = (ScrollInfo)messageHandler.takeObject(msg);
        if (info == null) {
            return;
        }
        setItemHeight(info.firstVisible, info.itemHeight);
        if (titleVisibility != info.titleVisibility) {
            titleVisibility = info.titleVisibility;
            if (selectionListener != null) {
                selectionListener.onTitleVisibilityChanged(info.titleVisibility);
            }
        }
        // The scroll position is the first child's top minus the recorded heights of all rows
        // above it. For example, firstVisible 2, offset -30 and heights 200 and 300 give -530.
        int scrollOffset = info.offsetY;
        int idx = info.firstVisible - 1;
        while (idx > -1) {
            scrollOffset -= getItemHeight(idx);
            --idx;
        }
        if (positionListener != null) {
            // The snapshot's offset is passed as scrollOffset and the accumulated value as
            // scrollTo.
            positionListener.onScrollPositionChanged(info.firstVisible, info.itemHeight,
                    info.offsetY, scrollOffset);
        }
        // The title is reported only when the first visible row changes, not on every scroll step.
        if (firstVisible != info.firstVisible) {
            firstVisible = info.firstVisible;
            if (selectionListener != null) {
                selectionListener.onTitleChanged(getItemTitle(info.firstVisible));
            }
        }
        visibleCount = info.visibleCount;
        totalCount = info.totalCount;

        // Every category adapter gets the current direction. Header positions give null and are
        // skipped.
        int idx2 = 0;
        while (idx2 < getCount()) {
            final GalleryCategory category = (GalleryCategory)getItem(idx2);
            if (category != null) {
                category.getAdapter().setScrollDirection(info.scrollDirection);
            }
            ++idx2;
        }
    }

    /**
     * Any state other than a fling ends a pending smooth scroll and adds an onScrollSettled after
     * the state report.
     */
    private void handleScrollState(final Message msg) {
        int scrollState = messageHandler.getIntArg(msg, -1);
        boolean scrollSettled = false;
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (pendingScrollPosition > -1) {
                pendingScrollPosition = -1;
                scrollSettled = true;
            }
        }
        if (positionListener != null) {
            positionListener.onScrollState(scrollState);
            if (scrollSettled) {
                positionListener.onScrollSettled();
            }
        }
        // A fling starts the periodic refresh chain once. Going idle cancels it and queues one
        // delayed refresh and one visible-items notice, never a second copy of either.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (!messageHandler.hasPending(REFRESH_SETTLED_MSG)) {
                messageHandler.sendDelayed(REFRESH_SETTLED_MSG, PendingRefreshDelay);
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            messageHandler.cancel(REFRESH_SETTLED_MSG);
            if (!messageHandler.hasPending(REFRESH_VISIBLE_MSG)) {
                messageHandler.sendDelayed(REFRESH_VISIBLE_MSG, PendingRefreshDelay);
            }
            if (!messageHandler.hasPending(NOTIFY_VISIBLE_ITEMS_MSG)) {
                messageHandler.sendDelayed(NOTIFY_VISIBLE_ITEMS_MSG, PendingNotifyDelay);
            }
        }
    }

    /**
     * Queues a refresh and a visible-items notice unless already pending, then reposts itself. The
     * chain runs every PendingRefreshDelay until handleScrollState cancels it on idle.
     */
    private void scheduleRefresh() {
        if (!messageHandler.hasPending(REFRESH_VISIBLE_MSG)) {
            messageHandler.sendMessage(REFRESH_VISIBLE_MSG);
        }
        if (!messageHandler.hasPending(NOTIFY_VISIBLE_ITEMS_MSG)) {
            messageHandler.sendMessage(NOTIFY_VISIBLE_ITEMS_MSG);
        }
        messageHandler.sendDelayed(REFRESH_SETTLED_MSG, PendingRefreshDelay);
    }

    /**
     * NONE means nothing has been drawn or selected. Drone labels use START and END, and local
     * labels also use MID.
     */
    public enum SlabelState {
        NONE,
        START,
        MID,
        END;
    }

    /**
     * handleScroll passes the direction found in onScroll to each category adapter.
     */
    public enum ScrollDirection {
        DOWN,
        UP;
    }

    /**
     * Stored as the row view's tag. The two states record what updateSlabels last drew into this
     * particular view.
     */
    private class ViewHolder {
        RelativeLayout header;
        LinearLayout droneSlabels;
        GalleryTextView droneStartSlabel;
        GalleryTextView droneEndSlabel;
        LinearLayout localSlabels;
        GalleryTextView localStartSlabel;
        GalleryTextView localMidSlabel;
        GalleryTextView localEndSlabel;
        LinearLayout itemLayout;
        TextView titleView;
        GalleryGridView gridView;
        SlabelState droneSlabelState;
        SlabelState localSlabelState;

        ViewHolder() {
            super();
        }
    }

    /**
     * A snapshot built in onScroll and read in handleScroll, carrying the measurements taken while
     * the views were current.
     */
    private class ScrollInfo {
        int firstVisible;
        int visibleCount;
        int totalCount;
        int offsetY;
        int itemHeight;
        int titleVisibility;
        ScrollDirection scrollDirection;

        ScrollInfo() {
            super();
        }
    }

    /**
     * Listener to retrieve the current slabel state.
     */
    public interface SlabelStateListener {
        /**
         * Called after a redraw request when a tap selects a label that differs from the one
         * drawn; repeated taps on the drawn label are not reported.
         */
        void onStartSelected();
        void onEndSelected();
        void onLocalStartSelected();
        void onLocalMidSelected();
        void onLocalEndSelected();
    }

    /**
     * Listener to inform about scroll position changes.
     */
    public interface PositionListener {
        /**
         * scrollOffset receives the first child's top, and scrollTo receives that top minus the
         * recorded heights of the rows above.
         */
        void onScrollPositionChanged(int firstVisible, int itemHeight,
                                     int scrollOffset, int scrollTo);
        void onScrollState(int scrollState);
        /**
         * Called when a scroll ends, or at once when the smooth scroll target is already in place.
         */
        void onScrollSettled();
    }

    /**
     * Listener to inform about selection state changes.
     */
    public interface SelectionListener {
        /**
         * The title is null for the header row and after clearAll.
         */
        void onTitleChanged(String title);
        void onTitleVisibilityChanged(int visibility);
    }

    /**
     * Listener to inform about visible items.
     */
    public interface VisibleItemsListener {
        /**
         * The list holds the items collected from visible categories and is never empty when
         * delivered.
         */
        void onVisibleItemsChanged(final ArrayList<GalleryItem> items);
    }

}
