/*
 * Compound view that inflates the YouTube guide item layout into itself and shows one text and one
 * picture set through setContent.
 */
package com.fentarel.android.ob.live;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

public class LiveYouTubeGuideItem extends LinearLayout {

    private View rootView;
    private ImageView picImage;
    private TextView infoText;

    public LiveYouTubeGuideItem(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.item_live_youtube_guide, this);
        bindViews();
    }

    public LiveYouTubeGuideItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        rootView = LayoutInflater.from(context).inflate(R.layout.item_live_youtube_guide, this);
        bindViews();
    }

    /**
     * Both constructors call this right after inflating, since the child views exist only once the
     * layout is attached to this view.
     */
    private void bindViews() {
        infoText = rootView.findViewById(R.id.tv_guide_info);
        picImage = rootView.findViewById(R.id.img_guide_pic);
    }

    /**
     * img is a drawable resource id passed straight to setImageResource.
     */
    public void setContent(String infoStr, int img) {
        infoText.setText(infoStr);
        picImage.setImageResource(img);
    }

}
