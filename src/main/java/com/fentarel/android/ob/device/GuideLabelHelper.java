package com.fentarel.android.ob.device;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fentarel.android.ob.view.GuideLabelView;

import java.util.ArrayList;
import java.util.List;

/**
 * First-use guide: a dimmed layer over the activity with a GuideLabelView next to each given
 * view, labelled with the view's content description. The views come in up to three groups; a
 * tap on the layer moves to the next group, and after the last one the layer is removed.
 */
public class GuideLabelHelper {
    private final Activity activity;
    private final List<List<View>> groups = new ArrayList<>();
    private FrameLayout guideLayer;
    private int shownGroup = -1;

    public GuideLabelHelper(Activity activity, List<View> views) {
        this.activity = activity;
        groups.add(views);
    }

    public GuideLabelHelper(Activity activity, List<View> buttonViews, List<View> textViews, List<View> panelViews) {
        this.activity = activity;
        groups.add(buttonViews);
        groups.add(textViews);
        groups.add(panelViews);
    }

    public void showGroupOne() {
        showGroup(0);
    }

    /**
     * The map screen's guide: its only group.
     */
    public void showMapGuide() {
        showGroup(0);
    }

    public void removeGuideLayer() {
        if (guideLayer != null && guideLayer.getParent() != null) {
            ((ViewGroup) guideLayer.getParent()).removeView(guideLayer);
        }
        guideLayer = null;
        shownGroup = -1;
    }

    private void showGroup(int index) {
        if (index >= groups.size()) {
            removeGuideLayer();
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (guideLayer == null) {
            guideLayer = new FrameLayout(activity);
            guideLayer.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
            guideLayer.setClickable(true);
            guideLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroup(shownGroup + 1);
                }
            });
            content.addView(guideLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        guideLayer.removeAllViews();
        shownGroup = index;
        int[] layerOrigin = new int[2];
        content.getLocationInWindow(layerOrigin);
        for (View target : groups.get(index)) {
            if (target == null || target.getVisibility() != View.VISIBLE || target.getContentDescription() == null) {
                continue;
            }
            int[] at = new int[2];
            target.getLocationInWindow(at);
            GuideLabelView label = new GuideLabelView(activity);
            // Targets on the left half get the line on the label's left, the others on its right.
            boolean leftHalf = at[0] + target.getWidth() / 2 < content.getWidth() / 2;
            label.setLineDirection(leftHalf ? 1 : 2);
            label.setText(target.getContentDescription().toString());
            int width = label.getTextViewWidth() + label.getLineLength();
            float x = leftHalf ? at[0] - layerOrigin[0] + target.getWidth()
                    : at[0] - layerOrigin[0] - width;
            label.setX(Math.max(0, x));
            label.setY(at[1] - layerOrigin[1] + (target.getHeight() - label.getTextViewHeight()) / 2F);
            guideLayer.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
