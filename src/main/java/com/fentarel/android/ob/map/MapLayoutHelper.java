/*
 * Places the camera view in a small window at the bottom of its frame, sized from the screen
 * dimensions saved in preferences. Also restores a map fragment's view to full size, scale,
 * opacity and visibility.
 */
package com.fentarel.android.ob.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;

public class MapLayoutHelper {

    public static void applyMiniCameraLayout(View cameraSurfaceHolder) {
        int height = PreferenceUtils.loadInt(cameraSurfaceHolder.getContext(), "screen_height");
        int width = PreferenceUtils.loadInt(cameraSurfaceHolder.getContext(), "screen_width");
        double ratio = MapCameraContainer.computeRatio(height, width);
        // The window is one fifth of the saved screen height, and its width follows from the
        // ratio. For example, a height of 1080 gives 216, and a ratio of 1.5 then gives 324.
        int camera_height = height / 5;
        int camera_width = (int) (camera_height * ratio);
        int margin_top = cameraSurfaceHolder.getResources().getDimensionPixelOffset(R.dimen.mini_camera_map_window_margin_top);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(camera_width, camera_height);
        // One dimension sets both the left and the bottom margin.
        layoutParams.leftMargin=margin_top;
        layoutParams.bottomMargin=margin_top;
        layoutParams.gravity = Gravity.BOTTOM;
        cameraSurfaceHolder.setLayoutParams(layoutParams);
        cameraSurfaceHolder.setBackgroundColor(cameraSurfaceHolder.getResources().getColor(R.color.black));
        cameraSurfaceHolder.requestLayout();
    }

    public static void resetMapFragmentView(View mapFragmentView) {
        View fpvMapFragment = mapFragmentView.findViewById(R.id.map_fragment);
        if (fpvMapFragment != null) {
            fpvMapFragment.setScaleX(1f);
            fpvMapFragment.setScaleY(1f);
        }
        mapFragmentView.setAlpha(1);
        mapFragmentView.setVisibility(View.VISIBLE);
        // Replaces any smaller layout params with match-parent in both directions, which undoes a
        // mini-window layout.
        mapFragmentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapFragmentView.requestLayout();
    }
}
