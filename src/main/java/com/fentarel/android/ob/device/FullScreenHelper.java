/*
 * Hides and restores a fixed set of screen panels with slide animations to switch a full-screen
 * mode on and off. toggleFullScreen announces the change with a local broadcast, runs animateView
 * on each panel, and only then flips the static fullScreen flag, because animateView reads that
 * flag to choose between showing and hiding. Panels hidden on entry are marked with a tag keyed by
 * their own id, and only marked panels are brought back on exit, so views already hidden by other
 * code stay hidden. The flag is static, so every instance and the static accessors share one mode.
 */
package com.fentarel.android.ob.device;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.view.TipsList;

public class FullScreenHelper {
    /**
     * Shared by all instances. setFullScreen changes it without moving any view, so the next
     * toggle follows the new value.
     */
    private static boolean fullScreen;
    private View leftPanel;
    private View topPanel;
    private View topPanel2;
    private View bottomPanel;
    private View bottomPanel2;
    private View rightPanel;
    private View rightPanel2;
    private View bottomPanel3;
    private View bottomPanel4;
    private View bottomExtra1;
    private View bottomExtra2;
    private View bottomExtra3;
    private View bottomExtra4;
    private View bottomExtra5;
    private View bottomPanel5;
    /**
     * Not passed to the constructor; it stays null until setSideView is called, and animateView
     * skips null views.
     */
    private View sideView;

    private FullScreenHelper() {
    }

    public FullScreenHelper(View leftPanel, View rightPanel, View rightPanel2, View topPanel, View topPanel2,
                            View bottomPanel, View bottomPanel2, View bottomPanel3, View bottomPanel4, View bottomPanel5,
                            View bottomExtra1, View bottomExtra2, View bottomExtra3, View bottomExtra4, View bottomExtra5) {
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.rightPanel2 = rightPanel2;
        this.topPanel = topPanel;
        this.topPanel2 = topPanel2;
        this.bottomPanel = bottomPanel;
        this.bottomPanel2 = bottomPanel2;
        this.bottomPanel3 = bottomPanel3;
        this.bottomPanel4 = bottomPanel4;
        this.bottomPanel5 = bottomPanel5;
        this.bottomExtra1 = bottomExtra1;
        this.bottomExtra2 = bottomExtra2;
        this.bottomExtra3 = bottomExtra3;
        this.bottomExtra4 = bottomExtra4;
        this.bottomExtra5 = bottomExtra5;
    }

    public void toggleFullScreen(Context context) {
        if (fullScreen) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("exitFullScreen"));
            animateView(context, leftPanel, R.anim.view_left_in);
            animateView(context, rightPanel, R.anim.view_right_in);
            animateView(context, rightPanel2, R.anim.view_right_in);
            animateView(context, topPanel, R.anim.view_top_in);
            animateView(context, topPanel2, R.anim.view_top_in);
            animateView(context, bottomPanel, R.anim.view_bottom_in);
            animateView(context, bottomPanel2, R.anim.view_bottom_in);
            animateView(context, bottomPanel5, R.anim.view_bottom_in);

            animateView(context, bottomPanel3, R.anim.view_bottom_in);
            animateView(context, bottomPanel4, R.anim.view_bottom_in);
            animateView(context, sideView, R.anim.view_left_in);

            // The five extra bottom views are moved only while DeviceHelper reports a connection.
            // If the connection changes between entering and leaving, extras hidden on entry keep
            // their tag and stay GONE.
            if (DeviceHelper.getInstance().isConnected()) {
                animateView(context, bottomExtra1, R.anim.view_bottom_in);
                animateView(context, bottomExtra2, R.anim.view_bottom_in);
                animateView(context, bottomExtra3, R.anim.view_bottom_in);
                animateView(context, bottomExtra4, R.anim.view_bottom_in);
                animateView(context, bottomExtra5, R.anim.view_bottom_in);
            }


            // Flipped after the animations start, so each animateView call above still saw the old
            // mode.
            fullScreen = false;
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("enterFullScreen"));
            // Only entering full screen shows the hint tip.
            TipsList.postInfo(context.getResources().getString(R.string.double_click_to_exit_fullscreen));
            animateView(context, leftPanel, R.anim.view_left_out);
            animateView(context, rightPanel, R.anim.view_right_out);
            animateView(context, rightPanel2, R.anim.view_right_out);
            animateView(context, topPanel, R.anim.view_top_out);
            animateView(context, topPanel2, R.anim.view_top_out);
            animateView(context, bottomPanel, R.anim.view_bottom_out);
            animateView(context, bottomPanel2, R.anim.view_bottom_out);
            animateView(context, bottomPanel5, R.anim.view_bottom_out);


            animateView(context, bottomPanel3, R.anim.view_bottom_out);
            animateView(context, bottomPanel4, R.anim.view_bottom_out);
            animateView(context, sideView, R.anim.view_left_out);

            if (DeviceHelper.getInstance().isConnected()) {


                animateView(context, bottomExtra1, R.anim.view_bottom_out);
                animateView(context, bottomExtra2, R.anim.view_bottom_out);
                animateView(context, bottomExtra3, R.anim.view_bottom_out);
                animateView(context, bottomExtra4, R.anim.view_bottom_out);
                animateView(context, bottomExtra5, R.anim.view_bottom_out);

            }


            fullScreen = true;
        }
    }

    private void animateView(Context context, final View view, int anim) {
        Animation animation = AnimationUtils.loadAnimation(context, anim);
        // Each animation lasts 200 ms. Fill-after keeps the view at its end position until the end
        // listener changes its visibility.
        animation.setDuration(200);
        animation.setFillAfter(true);
        if (view != null) {
            if (fullScreen) {
                // Only views hidden by entering full screen are tagged with their own id
                if (view.getVisibility() == View.GONE && view.getTag(view.getId()) != null && view.getTag(view.getId()).equals(view.getId())) {
                    // Visibility becomes VISIBLE only when the animation ends, and the tag is
                    // removed then, so this view is not treated as hidden by full screen on a
                    // later exit.
                    view.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                            view.setTag(view.getId(), null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            } else {
                // Only currently visible views are hidden. The tag stores the view's own id under
                // that id, which is the check the restoring branch makes.
                if (view.getVisibility() == View.VISIBLE) {
                    view.setTag(view.getId(), view.getId());
                    view.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clearing the animation drops the fill-after state before the view is
                            // set GONE, so it is not left transformed at its off-screen position.
                            view.clearAnimation();
                            view.invalidate();
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Drops any leftover fill-after transform from a visible view and redraws it; GONE or null
     * views are left untouched.
     */
    public static void resetView(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.clearAnimation();
            view.invalidate();
        }
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static void setFullScreen(boolean full) {
        fullScreen = full;
    }

    public void setSideView(View view) {
        sideView = view;
    }
}
