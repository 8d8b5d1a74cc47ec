package com.fentarel.qrcodelibrary;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.fentarel.android.ob.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the back camera's preview and decodes QR codes from its frames (NV21) with zxing. The
 * first code found is reported once, with a grey-scale picture of the frame; a camera that cannot
 * be opened (or a missing camera permission) is reported as a failed scan.
 */
public class QrScanFragment extends Fragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    private QrCodeUtils.ScanCallback callback;
    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean reported;
    private boolean failed;
    private SurfaceTexture previewTexture;

    public QrScanFragment() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    public void setScanCallback(QrCodeUtils.ScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getArguments() == null ? 0 : getArguments().getInt(QrCodeUtils.LAYOUT_ID);
        View root = layout != 0 ? inflater.inflate(layout, container, false) : new TextureView(inflater.getContext());
        TextureView preview = root instanceof TextureView ? (TextureView) root : root.findViewById(R.id.qr_preview_view);
        if (preview != null) {
            preview.setSurfaceTextureListener(this);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail();
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            fail();
            return;
        }
        if (previewTexture != null) {
            try {
                camera.setPreviewTexture(previewTexture);
            } catch (IOException e) {
                fail();
            }
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void fail() {
        if (!reported && !failed && callback != null) {
            failed = true;
            callback.onScanFailed();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (reported || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        if (data.length < size.width * size.height) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        reported = true;
        int[] pixels = source.renderThumbnail();
        Bitmap frame = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        if (callback != null) {
            callback.onScanSuccess(frame, result.getText());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewTexture = surface;
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
            } catch (IOException e) {
                fail();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        previewTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
