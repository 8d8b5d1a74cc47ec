package com.fentarel.android.ob.view;

import android.content.Context;
import android.view.View;

import com.fentarel.android.ob.R;

/**
 * A confirm dialog with a cancel and a confirm button; only confirm reaches the listener.
 */
public class ConfirmDialog extends MessageDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    private ConfirmListener confirmListener;

    public ConfirmDialog(Context context) {
        super(context);
        setNegativeButton(context.getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setPositiveButton(context.getString(R.string.app_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
    }

    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    public void setMessage(int resId) {
        setMessageRes(resId);
    }
}
