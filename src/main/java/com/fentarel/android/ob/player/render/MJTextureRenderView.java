/*
 * A TextureView subclass that keeps whatever VideoParamListener is passed to setVideoParamListener
 * in a field; both constructors run init, whose body is empty, so creating the view sets up
 * nothing beyond what TextureView itself does.
 */
package com.fentarel.android.ob.player.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.fentarel.android.ob.player.VideoParamListener;

public class MJTextureRenderView extends TextureView {
    private VideoParamListener videoParams;

    public MJTextureRenderView(Context context) {
        super(context);
        init();
    }

    public MJTextureRenderView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setVideoParamListener(VideoParamListener listener) {
        videoParams = listener;
    }
    private void init() {
    }
}
