package com.fentarel.android.ob.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.provider.FlightLogShareProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The flight-log dialog. Dialog type 0 (default) asks to confirm a delete. Dialog type 1 shows
 * a flight snapshot with the user's nick name; its confirm button saves the snapshot (share type
 * 20005, to DCIM/FENTAREL) or shares it as a PNG through FlightLogShareProvider, and reports the
 * outcome to the ShareResultCallback (10001 file not found, 10003 no app to share with, 10004
 * other error, 10005 saved). The OnDeleteConfirmListener runs after that in both types.
 */
public class DeleteLogsDialog extends MessageDialog {

    public interface OnDeleteConfirmListener {
        void onConfirm();
    }

    public interface ShareResultCallback {
        void onShareResult(int resultCode);
    }

    public static final String SHARE_AUTHORITY = "com.fentarel.android.ob.flightlog.fileprovider";

    private OnDeleteConfirmListener confirmListener;
    private ShareResultCallback shareResultCallback;
    private int dialogType;
    private int shareType;
    private Bitmap snapshot;
    private String nickName;
    private String userAvatar;
    private String takeOffTime;
    private String confirmText;
    private final ImageView snapshotView;
    private final TextView nickNameView;

    public DeleteLogsDialog(Context context) {
        super(context);
        snapshotView = new ImageView(context);
        snapshotView.setAdjustViewBounds(true);
        snapshotView.setVisibility(View.GONE);
        nickNameView = new TextView(context);
        nickNameView.setVisibility(View.GONE);
        LinearLayout root = (LinearLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Weighted so that on a short screen the snapshot gives up height to the title and buttons
        root.addView(snapshotView, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(nickNameView, 2);
        setCancelButton(context.getString(android.R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setConfirmText(android.R.string.ok);
    }

    public void setContent(int resId) {
        setMessage(resId);
    }

    public void setConfirmText(int resId) {
        confirmText = getContext().getString(resId);
        setConfirmButton(confirmText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogType == 1) {
                    share();
                }
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
    }

    public void setOnDeleteConfirmListener(OnDeleteConfirmListener listener) {
        confirmListener = listener;
    }

    public void setShareResultCallback(ShareResultCallback callback) {
        shareResultCallback = callback;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setTakeOffTime(String takeOffTime) {
        this.takeOffTime = takeOffTime;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        nickNameView.setText(nickName);
        nickNameView.setVisibility(nickName == null ? View.GONE : View.VISIBLE);
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setSnapshot(Bitmap snapshot) {
        this.snapshot = snapshot;
        snapshotView.setImageBitmap(snapshot);
        snapshotView.setVisibility(snapshot == null ? View.GONE : View.VISIBLE);
    }

    private void share() {
        if (snapshot == null) {
            report(10001);
            return;
        }
        String name = "flight_log_" + takeOffTime + ".png";
        if (shareType == 20005) {
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/FENTAREL");
            report(save(new File(dir, name)) ? 10005 : 10004);
            return;
        }
        File file = new File(new File(getContext().getCacheDir(), "flight_log_share"), name);
        if (!save(file)) {
            report(10004);
            return;
        }
        Uri uri = FlightLogShareProvider.getUriForFile(getContext(), SHARE_AUTHORITY, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, confirmText);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            report(10003);
        }
    }

    private boolean save(File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    private void report(int code) {
        if (shareResultCallback != null) {
            shareResultCallback.onShareResult(code);
        }
    }
}
