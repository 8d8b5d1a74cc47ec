/*
 * A lazily created singleton that inflates item_toast_view, puts the message in its text view and
 * shows it as a short toast near the bottom of the screen.
 */
package com.fentarel.android.module.startpage.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.android.ob.R;

/**
 * Shows toasts with a custom layout.
 */
public class ToastUtils {
    /**
     * Holds only the most recent toast; each call replaces it without cancelling the previous one.
     */
    private Toast toast;
    public static ToastUtils instance = null;

    /**
     * No method in this class changes it, so showToast always proceeds.
     */
    private boolean enabled = true;

    private ToastUtils() {
    }

    public static ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public void showToast(Context context, String message) {
        if (!enabled) {
            return;
        }
        View toastView = LayoutInflater.from(context).inflate(R.layout.item_toast_view, null);
        TextView textView = (TextView) toastView.findViewById(R.id.tv_toast_name);
        textView.setText(message);
        toast = new Toast(context);
        // Bottom-centred, raised 400 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 400);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }

}
