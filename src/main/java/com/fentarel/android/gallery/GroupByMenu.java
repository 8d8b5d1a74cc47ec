/*
 * Runs the overlay controls above a category grid: a group-by button that either sits on the grid
 * header or floats, a menu to pick all, photo or video items with their counts, a back-to-top
 * button and a floating section title. GalleryCategoryAdapter reports scrolling and title changes
 * through the listener methods, and these move or swap the buttons. Choices made here go back as
 * message codes to the GalleryHandler: 3000 for back to top, 3001 to 3003 for all, photo and
 * video. The menu and the back-to-top button are kept apart: showMenu hides the button and
 * hideMenu restores it when backToTopShown says it was up.
 */
package com.fentarel.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

import java.lang.ref.WeakReference;

public class GroupByMenu implements View.OnClickListener,
        GalleryCategoryAdapter.SelectionListener, GalleryCategoryAdapter.PositionListener {

    /**
     * Sentinel for lastTopMargin meaning no margin has been applied yet, so the first top-mode
     * scroll event always sets one.
     */
    private static final int FIRST_VISIBLE_TOP_VALUE = Integer.MIN_VALUE;

    /**
     * Starts false, so bindViews shows the floating button first.
     */
    private boolean topMode;
    private boolean suppressScroll;
    private int screenHeight;

    private RelativeLayout groupByLayout;
    private RelativeLayout menuLayout;
    private ImageButton groupByButton;
    private ImageView floatingButton;
    private ImageView backToTopButton;
    private TextView allOption;
    private TextView photoOption;
    private TextView videoOption;
    private RelativeLayout titleLayout;
    private TextView floatingTitle;

    private int groupBy;
    private int photoCount;
    private int videoCount;
    /**
     * Set once the button has been reset to the floating state, so that reset runs once per
     * departure from the top rather than on every scroll event.
     */
    private boolean atTop;
    private int lastTopMargin = FIRST_VISIBLE_TOP_VALUE;
    /**
     * Whether the back-to-top button should be up; hideMenu uses it to bring the button back after
     * the menu hid it.
     */
    private boolean backToTopShown;

    private WeakReference<Context> contextRef;
    private WeakReference<GalleryHandler> listenerRef;


    /**
     * Both references are weak: if the handler has been collected, clicks still update the menu
     * but send no message.
     */
    public GroupByMenu(Context context, GalleryHandler l) {
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(l);
        bindViews();
    }

    private void bindViews() {
        if (null == contextRef.get() || !(contextRef.get() instanceof Activity))
            return;

        Activity activity = (Activity) contextRef.get();
        // set group by button layout for margin changes
        groupByLayout = (RelativeLayout) activity.findViewById(R.id.groupby_btn_layout);
        // normal groupby button (always at the top of grid)
        groupByButton = (ImageButton) activity.findViewById(R.id.ibtn_groupby);
        // floating groupby button, will show when groupby button disappered
        floatingButton = (ImageView) activity.findViewById(R.id.ibtn_groupby_floating);
        // back to top button, will show when user scroll grid to some height
        backToTopButton = (ImageView) activity.findViewById(R.id.ibtn_backtotop);
        // the menu layout include options for all/photo/video items
        menuLayout = (RelativeLayout) activity.findViewById(R.id.groupby_menu);
        // one of menu options
        allOption = (TextView) activity.findViewById(R.id.groupby_menu_option_all);
        // one of menu options
        photoOption = (TextView) activity.findViewById(R.id.groupby_menu_option_photo);
        // one of menu options
        videoOption = (TextView) activity.findViewById(R.id.groupby_menu_option_video);
        // the header text for the first visible item
        titleLayout = (RelativeLayout) activity.findViewById(R.id.item_title_layout);
        // floating text for the first visible item
        floatingTitle = (TextView) activity.findViewById(R.id.txt_item_title_floating);

        // Every clickable control routes to this class's onClick, which dispatches on view id.
        groupByButton.setOnClickListener(this);
        floatingButton.setOnClickListener(this);
        backToTopButton.setOnClickListener(this);
        allOption.setOnClickListener(this);
        photoOption.setOnClickListener(this);
        videoOption.setOnClickListener(this);

        // Counts read 0 until setCounts or the single-count setters supply real numbers;
        // photoCount and videoCount start at 0 to match.
        allOption.setText("0");
        photoOption.setText("0");
        videoOption.setText("0");

        if (topMode)
            showGroupByButton();
        else
            showFloatingButton();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen height in pixels sets the back-to-top threshold; without an Activity it stays 0.
        screenHeight = dm.heightPixels;
    }

    public void setTopMode(boolean top) {
        if (topMode != top) {
            // Cleared before hideMenu so the back-to-top button is not brought back when the mode
            // changes.
            backToTopShown = false;
            hideMenu();
            if (top) {
                showGroupByButton();
            } else {
                showFloatingButton();
            }
            topMode = top;
        }
    }

    public void setSuppressScroll(boolean suppressScroll) {
        this.suppressScroll = suppressScroll;
    }

    public void hideBackToTop() {
        backToTopShown = false;
        if (isBackToTopVisible())
            backToTopButton.setVisibility(View.GONE);
    }

    public void hideMenu() {
        if (isMenuVisible()) {
            menuLayout.setVisibility(View.GONE);
            if (backToTopShown)
                backToTopButton.setVisibility(View.VISIBLE);
        }
    }

    private void showMenu() {
        if (!isMenuVisible()) {
            menuLayout.setVisibility(View.VISIBLE);
            if (isBackToTopVisible())
                backToTopButton.setVisibility(View.GONE);
        }
    }

    private boolean isMenuVisible() {
        return (menuLayout.getVisibility() == View.VISIBLE);
    }

    private boolean isBackToTopVisible() {
        return (backToTopButton.getVisibility() == View.VISIBLE);
    }

    /**
     * Updates only the visual selection; unlike a menu tap it sends no message to the handler.
     */
    public void setGroupBy(int gb) {
        updateGroupBySelection(gb);
    }

    public void setPhotoCount(int count) {
        if (photoCount != count) {
            // The all count is the sum of both: with videoCount 3 and a new photo count of 5 the
            // all option reads 8.
            int all = videoCount + count;
            allOption.setText( all + "");
            photoOption.setText("" + count);
            photoCount = count;
        }
    }

    public void setVideoCount(int count) {
        if (videoCount != count) {
            int all = photoCount + count;
            allOption.setText("" + all);
            videoOption.setText("" + count);
            videoCount = count;
        }
    }

    public void setCounts(GalleryItem.ItemCounter counter) {
        // The sum is compared before the fields change: going from 5 photos and 3 videos to 6 and
        // 2 leaves the all text at 8 untouched while both single counts update.
        if (photoCount + videoCount != counter.photoCount + counter.videoCount) {
            allOption.setText("" + (counter.photoCount + counter.videoCount));
        }
        if (photoCount != counter.photoCount) {
            photoOption.setText("" + counter.photoCount);
            photoCount = counter.photoCount;
        }
        if (videoCount != counter.videoCount) {
            videoOption.setText("" + counter.videoCount);
            videoCount = counter.videoCount;
        }
    }

    // type: 15 = all, 1 = photo, 2 = video
    private void updateGroupBySelection(int type) {
        // groupBy starts at 0, matching none of the codes, so the first call only applies the new
        // selection; without a context nothing changes, including groupBy.
        if (groupBy == type || contextRef.get() == null)
            return;

        // clear last selection
        if (groupBy == 15) {
            allOption.setTextColor(contextRef.get().getResources().getColor(R.color.gallery_text_color));
            Drawable leftDrawable = contextRef.get().getResources().getDrawable(R.mipmap.ic_gallery_groupby_all);
            leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            allOption.setCompoundDrawables(leftDrawable, null, null, null);
        } else if (groupBy == 1) {
            photoOption.setTextColor(contextRef.get().getResources().getColor(R.color.gallery_text_color));
            Drawable leftDrawable = contextRef.get().getResources().getDrawable(R.mipmap.ic_gallery_groupby_photo);
            leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            photoOption.setCompoundDrawables(leftDrawable, null, null, null);
        } else if (groupBy == 2) {
            videoOption.setTextColor(contextRef.get().getResources().getColor(R.color.gallery_text_color));
            Drawable leftDrawable = contextRef.get().getResources().getDrawable(R.mipmap.ic_gallery_groupby_video);
            leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            videoOption.setCompoundDrawables(leftDrawable, null, null, null);
        }
        // set new selection
        if (type == 15) {
            groupByButton.setImageResource(R.mipmap.ic_gallery_groupby_menu_all);
            floatingButton.setImageResource(R.mipmap.ic_gallery_groupby_menu_all_floating);
            allOption.setTextColor(contextRef.get().getResources().getColor(R.color.gallery_theme_color));
            Drawable leftDrawable = contextRef.get().getResources().getDrawable(R.mipmap.ic_gallery_groupby_all_selected);
            leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            allOption.setCompoundDrawables(leftDrawable, null, null, null);
        } else if (type == 1) {
            groupByButton.setImageResource(R.mipmap.ic_gallery_groupby_menu_photo);
            floatingButton.setImageResource(R.mipmap.ic_gallery_groupby_menu_photo_floating);
            photoOption.setTextColor(contextRef.get().getResources().getColor(R.color.gallery_theme_color));
            Drawable leftDrawable = contextRef.get().getResources().getDrawable(R.mipmap.ic_gallery_groupby_photo_selected);
            leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            photoOption.setCompoundDrawables(leftDrawable, null, null, null);
        } else if (type == 2) {
            groupByButton.setImageResource(R.mipmap.ic_gallery_groupby_menu_video);
            floatingButton.setImageResource(R.mipmap.ic_gallery_groupby_menu_video_floating);
            videoOption.setTextColor(contextRef.get().getResources().getColor(R.color.gallery_theme_color));
            Drawable leftDrawable = contextRef.get().getResources().getDrawable(R.mipmap.ic_gallery_groupby_video_selected);
            leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            videoOption.setCompoundDrawables(leftDrawable, null, null, null);
        }
        // Any other type still clears the old option and is stored, but leaves every option
        // unselected and the button images unchanged.
        groupBy = type;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_groupby:
            case R.id.ibtn_groupby_floating:
                if (isMenuVisible()) {
                    hideMenu();
                } else {
                    showMenu();
                }
                break;

            case R.id.ibtn_backtotop:
                if (listenerRef.get() != null) {
                    // The button stays unclickable until onScrollSettled, so taps during the
                    // scroll back to the top send no more 3000 messages.
                    backToTopButton.setClickable(false);
                    listenerRef.get().sendMessage(3000);
                }
                break;

            case R.id.groupby_menu_option_all:
                hideMenu();
                updateGroupBySelection(15);
                if (listenerRef.get() != null)
                    listenerRef.get().sendMessage(3001);
                break;

            case R.id.groupby_menu_option_photo:
                hideMenu();
                updateGroupBySelection(1);
                if (listenerRef.get() != null)
                    listenerRef.get().sendMessage(3002);
                break;

            case R.id.groupby_menu_option_video:
                hideMenu();
                updateGroupBySelection(2);
                if (listenerRef.get() != null)
                    listenerRef.get().sendMessage(3003);
                break;

            default:
                break;
        }
    }

    @Override
    public void onScrollSettled() {
        if (!backToTopButton.isClickable())
            backToTopButton.setClickable(true);
    }

    @Override
    public void onScrollState(int scrollState) {
        // Any drag or fling closes the menu.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            hideMenu();
    }

    /**
     * Moves the whole group-by button layout; the cast requires its parent to be a RelativeLayout.
     */
    private void setLayoutTopMargin(int topMargin) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) groupByLayout.getLayoutParams();
        layoutParams.topMargin = topMargin;
        groupByLayout.setLayoutParams(layoutParams);
    }

    /**
     * showGroupByButton and showFloatingButton swap which of the two buttons is visible, touching
     * each only when its state differs.
     */
    private void showGroupByButton() {
        if (floatingButton.getVisibility() == View.VISIBLE)
            floatingButton.setVisibility(View.GONE);
        if (groupByButton.getVisibility() != View.VISIBLE)
            groupByButton.setVisibility(View.VISIBLE);
    }

    private void showFloatingButton() {
        if (groupByButton.getVisibility() == View.VISIBLE)
            groupByButton.setVisibility(View.GONE);
        if (floatingButton.getVisibility() != View.VISIBLE)
            floatingButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollPositionChanged(int first, int last,
                                        int topMargin, int scrollY) {
        // In top mode, unless scrolling is suppressed, the button layout follows the header while
        // the first visible item is item 0 by copying its top margin; the layout is only touched
        // when that margin changes.
        if (topMode && !suppressScroll && first == 0) {
            if (topMargin != lastTopMargin) {
                setLayoutTopMargin(topMargin);
                showGroupByButton();
                atTop = false;
                lastTopMargin = topMargin;
            }
        } else if (!atTop) {
            setLayoutTopMargin(0);
            showFloatingButton();
            lastTopMargin = FIRST_VISIBLE_TOP_VALUE;
            atTop = true;
        }

        // Back-to-top appears once scrollY is below minus the screen height, e.g. on a 1920 px
        // screen at -2000 but not at -1500. It is not shown while the menu is open, and it hides
        // again as soon as the value is back within one screen.
        if (scrollY * (-1) > screenHeight) {
            if (!isBackToTopVisible() && !isMenuVisible()) {
                backToTopButton.setVisibility(View.VISIBLE);
                backToTopShown = true;
            }
        } else if (isBackToTopVisible()) {
            backToTopButton.setVisibility(View.GONE);
            backToTopShown = false;
        }
    }

    @Override
    public void onTitleVisibilityChanged(int visibility) {
        // The floating title is the inverse of the reported title: hidden while that title is
        // visible, shown otherwise.
        if (visibility == View.VISIBLE) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        // A null title hides the floating title layout and leaves the old text in place.
        if (title != null) {
            floatingTitle.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }
}
