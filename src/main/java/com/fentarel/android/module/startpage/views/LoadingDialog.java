package com.fentarel.android.module.startpage.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal spinner with an optional message. With a timeout set, it closes itself once the
 * timeout has passed, or, with a listener set, tells the listener instead.
 */
public class LoadingDialog extends Dialog {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;
    private int timeoutMillis;
    private LoadingDialogListener listener;

    public interface LoadingDialogListener {
        void onTimeout();

        void onCancel();
    }

    public LoadingDialog(Context context) {
        this(context, null);
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            box.addView(text);
        }
        setContentView(box);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        }
    }

    public void setListener(LoadingDialogListener listener) {
        this.listener = listener;
        setOnCancelListener(listener == null ? null : dialog -> listener.onCancel());
    }

    private void onTimeout() {
        if (listener != null) {
            listener.onTimeout();
        } else {
            dismiss();
        }
    }

    public void setTimeoutMillis(int millis) {
        timeoutMillis = millis;
    }

    @Override
    public void show() {
        super.show();
        if (timeoutMillis > 0) {
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, timeoutMillis);
        }
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(timeout);
        super.dismiss();
    }
}
