package com.fentarel.qrcodelibrary;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Entry points of the QR module: which layout the scanner shows around its camera preview, and
 * the callback that gets the decoded text.
 */
public class QrCodeUtils {

    static final String LAYOUT_ID = "layout_id";

    public interface ScanCallback {
        void onScanSuccess(Bitmap bitmap, String result);

        void onScanFailed();
    }

    /**
     * The layout must hold a TextureView with id qr_preview_view for the camera image.
     */
    public static void setCameraLayout(QrScanFragment fragment, int layoutId) {
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        args.putInt(LAYOUT_ID, layoutId);
        fragment.setArguments(args);
    }
}
