package com.fentarel.android.ob.view;

import android.content.Context;

import com.fentarel.android.ob.R;

/**
 * Tells the user how to import flight logs: open a .kmz file with the app. A single button
 * closes it.
 */
public class ImportLogDialog extends DeleteLogsDialog {

    public ImportLogDialog(Context context) {
        super(context);
        setTitle(R.string.flight_log_dialog_import_log_title);
        setContent(R.string.flight_log_import_log_tips);
        setConfirmText(android.R.string.ok);
        setSingleButton(true);
        setOnDeleteConfirmListener(new OnDeleteConfirmListener() {
            @Override
            public void onConfirm() {
                dismiss();
            }
        });
    }
}
