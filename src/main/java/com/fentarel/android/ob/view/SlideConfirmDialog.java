package com.fentarel.android.ob.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

/**
 * Confirm dialog of the flight buttons: the user slides the bar to the end to confirm, or taps
 * cancel. The request code picks the text (13000 take off, 13001 land, 13002 return home) and is
 * handed back to the listener when the slide completes; the dialog then closes.
 */
public class SlideConfirmDialog extends Dialog {
    public static final int REQUEST_TAKE_OFF = 13000;
    public static final int REQUEST_LAND = 13001;
    public static final int REQUEST_GO_HOME = 13002;

    private final int requestCode;
    private SlideConfirmView.SlideCompleteCallBack listener;
    private SlideConfirmView slideConfirmView;

    public SlideConfirmDialog(Context context, int themeResId, int requestCode) {
        super(context, themeResId);
        this.requestCode = requestCode;
    }

    public void setListener(SlideConfirmView.SlideCompleteCallBack listener) {
        this.listener = listener;
    }

    public int getRequestCode() {
        return requestCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (16 * density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        title.setId(R.id.tv_slide_confirm_title);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setText(titleFor(requestCode));
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        slideConfirmView = new SlideConfirmView(context);
        slideConfirmView.setId(R.id.sv_slide_confirm);
        slideConfirmView.setRequestCode(requestCode);
        slideConfirmView.setText(context.getString(R.string.slide_confirm_hint));
        slideConfirmView.setSlideCompleteCallBack(new SlideConfirmView.SlideCompleteCallBack() {
            @Override
            public void onSlideComplete(int code) {
                dismiss();
                if (listener != null) {
                    listener.onSlideComplete(code);
                }
            }
        });
        LinearLayout.LayoutParams slideParams = new LinearLayout.LayoutParams((int) (260 * density), (int) (48 * density));
        slideParams.topMargin = pad;
        root.addView(slideConfirmView, slideParams);

        TextView cancel = new TextView(context);
        cancel.setId(R.id.tv_slide_confirm_cancel);
        cancel.setTextColor(Color.WHITE);
        cancel.setText(R.string.app_cancel);
        cancel.setPadding(pad, pad, pad, 0);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public SlideConfirmView getSlideConfirmView() {
        return slideConfirmView;
    }

    private static int titleFor(int requestCode) {
        switch (requestCode) {
            case REQUEST_TAKE_OFF:
                return R.string.slide_confirm_take_off;
            case REQUEST_LAND:
                return R.string.slide_confirm_land;
            case REQUEST_GO_HOME:
                return R.string.slide_confirm_go_home;
            default:
                return R.string.app_confirm;
        }
    }
}
