package com.fentarel.android.ob.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A confirm dialog: a title, a message and up to two buttons. It shows as soon as it is made;
 * a button shows only once its text and listener are set; the title can be hidden.
 */
public class MessageDialog extends Dialog {

    private final LinearLayout root;
    private final TextView titleView;
    private final TextView messageView;
    private final Button negativeButton;
    private final Button positiveButton;

    public MessageDialog(Context context) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(17);
        titleView.setTextColor(Color.BLACK);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, pad, 0, pad);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = new Button(context);
        positiveButton = new Button(context);
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(negativeButton, half);
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(half));
        root.addView(titleView);
        root.addView(messageView);
        root.addView(buttons);
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        show(); // its callers build it and fill it in; most of them call no show() themselves
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitleText(int resId) {
        setTitle(resId);
    }

    public void setTitleRes(int resId) {
        setTitle(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /** Shows or hides the title row. */
    public void setVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageRes(int resId) {
        messageView.setText(resId);
    }

    public void setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    public void setBackgroundRes(int resId) {
        root.setBackgroundResource(resId);
    }

    public void setBackgroundResource(int resId) {
        setBackgroundRes(resId);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
        positiveButton.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
        negativeButton.setVisibility(View.VISIBLE);
    }

    public void close() {
        dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }

    public void setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    // The same operations under the other names the app's dialogs call them by.
    public void setMessage(int resId) {
        setMessageRes(resId);
    }

    public void setContentRes(int resId) {
        setMessageRes(resId);
    }

    public void setContentGravity(int gravity) {
        setMessageGravity(gravity);
    }

    public void setGravity(int gravity) {
        setMessageGravity(gravity);
    }

    public void setTitleVisibility(int visibility) {
        setVisibility(visibility);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        setNegativeButton(text, listener);
    }

    /** Only the confirm button is offered. */
    public void setSingleButton(boolean single) {
        negativeButton.setVisibility(single ? View.GONE : View.VISIBLE);
    }

    /** The back key and a touch outside close the dialog. */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }

    public void setCancelableOnBack(boolean cancelable) {
        setCancelable(cancelable);
    }
}
