package com.fentarel.android.ob.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Slide bar of the confirm dialog: a finished slide reports the request code the bar was set up
 * with, so one callback serves the take-off, land and go-home confirmations.
 */
public class SlideConfirmView extends SlideView {
    public interface SlideCompleteCallBack {
        void onSlideComplete(int requestCode);
    }

    private int requestCode;
    private SlideCompleteCallBack slideCompleteCallBack;

    public SlideConfirmView(Context context) {
        super(context);
    }

    public SlideConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setSlideCompleteCallBack(SlideCompleteCallBack callBack) {
        this.slideCompleteCallBack = callBack;
    }

    @Override
    protected void onSlideCompleted() {
        super.onSlideCompleted();
        if (slideCompleteCallBack != null) {
            slideCompleteCallBack.onSlideComplete(requestCode);
        }
    }
}
