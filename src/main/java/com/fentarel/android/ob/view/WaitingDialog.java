package com.fentarel.android.ob.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A waiting dialog whose owner reports the end of the work through its ProgressListener; a
 * cancelled dialog reports onCancel.
 */
public class WaitingDialog extends ProgressDialog {

    public interface ProgressListener {
        void onSuccess();

        void onFailure();

        void onCancel();
    }

    private ProgressListener progressListener;

    public WaitingDialog(Context context) {
        super(context);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressListener != null) {
                    progressListener.onCancel();
                }
            }
        });
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void showProgress() {
        show();
    }

    public void dismissProgress() {
        dismiss();
    }
}
