/*
 * Binds a CaptureView to the CameraManager singleton. A change listener registered at construction
 * tracks readiness: when the camera becomes ready it refreshes every section of the view, and it
 * toggles the view's enabled state on each transition. The view receives video sizes and fps, the
 * bitrate list and current kbps, and the capture format list, each read fresh from the manager.
 * capture and setFormat issue requests and, on success or error, report what the manager holds
 * afterwards. All updates run on the supplied handler.
 */
package com.fentarel.android.ob.camera.camera.presenter;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.camera.CameraManager;

public class StoragePresenter {
    private CaptureView view;
    private Handler handler;
    private CameraManager cameraManager;
    /**
     * Set once by the constructor. When it is 0, each change event also re-sends the capture
     * state.
     */
    private int type;
    /**
     * Last readiness seen by syncRecording. It starts false, so the first ready event triggers a
     * full refresh.
     */
    private boolean recording;
    public StoragePresenter(int type, CaptureView view, @NonNull Handler handler) {
        this.view = view;
        this.handler = handler;
        this.type = type;
        init();
    }

    /**
     * Example with type 0 when the camera becomes ready: the outer post runs syncRecording, which
     * calls refreshAll and then onEnabledChanged(true). The inner post then sends onFilesChanged
     * again on a later handler turn.
     */
    private CameraManager.ChangeListener captureListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(() -> {
                syncRecording();
                if(type == 0) {
                    handler.post(() -> {
                        notifyCaptureState();
                    });
                }
            });
        }
    };

    private void init() {

        cameraManager = CameraManager.getInstance();

        registerCaptureListener();

    }

    public void refreshAll() {
        notifyCaptureState();
        notifyFileCount();
        notifyFormatState();
    }

    /**
     * Success and error are handled alike. Both send the manager's current video size and fps
     * through onFileChanged, not the size that was passed in.
     */
    public void capture(CameraManager.Size size, final int fileCount) {
        cameraManager.startCapture(size, fileCount, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                handler.post(() -> {
                    notifySuccess();
                });
            }

            private void notifySuccess() {
                if(view != null) {
                    view.onFileChanged(cameraManager.getVideoSize(), cameraManager.getVideoFps(), isSupported());
                }
            }

            @Override
            public void onError(int error) {
                handler.post(() -> {
                    notifyError();
                });
            }

            private void notifyError() {
                if(view != null) {
                    view.onFileChanged(cameraManager.getVideoSize(), cameraManager.getVideoFps(), isSupported());
                }
            }
        });
    }

    /**
     * The parameter shadows the type field, so a format change never alters the presenter's own
     * type.
     */
    public void setFormat(final int type) {
        cameraManager.setCaptureFormat(type, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                handler.post(() ->{
                    notifySuccess();
                });

            }

            private void notifySuccess() {
                if(view != null) {
                    view.onFormatChanged(cameraManager.getCameraFormat());
                }
            }

            @Override
            public void onError(int error) {
                handler.post(() ->{
                    notifyError();
                });
            }

            private void notifyError() {
                if(view != null) {
                    view.onFormatChanged(cameraManager.getCameraFormat());
                }
            }
        });
    }

    /**
     * Queried on every call. The answer fills each countDownSupported argument sent to the view.
     */
    public boolean isSupported() {
        return ProductManager.getInstance().isFeatureSupported(111);
    }

    public void release() {
       unregisterCaptureListener();
       handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only a change from the stored value notifies. refreshAll runs before onEnabledChanged, so
     * the view already has its data when it is enabled.
     */
    private void syncRecording() {
        if(recording != cameraManager.isReady()) {
            recording = cameraManager.isReady();

            if(recording) {
                refreshAll();
            }

            if(view != null) {
                view.onEnabledChanged(this.recording);
            }
        }
    }

    private void registerCaptureListener() {
        cameraManager.addChangeListener(captureListener);
    }

    private void unregisterCaptureListener() {
        cameraManager.removeChangeListener(captureListener);
    }

    public void notifyCaptureState() {
        if(view != null) {
            view.onFilesChanged(cameraManager.getVideoSizes(), cameraManager.getVideoSize(), cameraManager.getVideoFps(), isSupported());
        }
    }

    public void notifyFileCount() {
        if(view != null) {
            view.onOptionsChanged(cameraManager.getBitrateList(), cameraManager.getBitrateKbps());
        }
    }

    public void notifyFormatState() {
        if(view != null) {
            view.onOptionsListChanged(cameraManager.getCameraFormatList(), cameraManager.getCameraFormat());
        }
    }

}
