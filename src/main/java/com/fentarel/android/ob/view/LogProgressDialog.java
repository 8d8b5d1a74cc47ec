package com.fentarel.android.ob.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinning progress bar and a message, shown while flight logs are
 * exported or imported.
 */
public class LogProgressDialog extends Dialog {

    private final TextView messageView;

    public LogProgressDialog(Context context) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(pad, 0, 0, 0);
        root.addView(messageView);
        setContentView(root);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public CharSequence getMessage() {
        return messageView.getText();
    }
}
