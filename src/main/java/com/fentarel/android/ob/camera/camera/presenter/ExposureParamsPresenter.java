/*
 * Keeps an ExposureView in step with the CameraManager singleton. init registers two listeners:
 * one for general changes, which reports readiness transitions, and one for photo ratio changes,
 * which reports the new ratio. setIso, setShutter and setAperture write the photo ratio, quality
 * and format respectively. On success or error alike, each reports the value read back from the
 * manager. Every view update is posted to the supplied handler, and release unregisters both
 * listeners and clears that handler's queue.
 */
package com.fentarel.android.ob.camera.camera.presenter;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.fentarel.android.sdk.camera.CameraManager;

public class ExposureParamsPresenter {
    private CameraManager sdkParams;
    private Handler handler;
    private ExposureView view;
    public ExposureParamsPresenter(ExposureView view, @NonNull Handler handler) {
        this.view = view;
        this.handler = handler;
        init();
    }

    /**
     * Reaches the view only when readiness actually flips. meteringEnabled holds the last reported
     * value, so repeated change events with the same isReady result are ignored.
     */
    private CameraManager.ChangeListener paramsListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(view != null) {
                        if(meteringEnabled != sdkParams.isReady()) {
                            meteringEnabled = sdkParams.isReady();
                            view.onAeLockChanged(meteringEnabled);
                        }
                    }
                }
            });
        }
    };

    /**
     * Registered as a photo ratio listener, so it reports only that setting. Quality and format
     * reach the view only through refresh or the setters.
     */
    private CameraManager.ChangeListener valueListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(view != null) {
                        view.onIsoChanged(sdkParams.getPhotoRatio());
                    }
                }
            });

        }
    };

    /**
     * Seeded in init before the listeners are added, so the first change event notifies only if
     * readiness differs from its state at construction.
     */
    private boolean meteringEnabled;

    /**
     * sdkParams must be assigned first, because both listener bodies and the registration calls
     * dereference it.
     */
    private void init() {
        sdkParams = CameraManager.getInstance();

        meteringEnabled = sdkParams.isReady();

        registerMeteringListener();

        registerValueListener();
    }

    /**
     * Pushes the supported list and current value of ratio, quality and format. It does not report
     * readiness.
     */
    public void refresh() {
        notifyIsoChanged();
        notifyShutterChanged();
        notifyApertureChanged();
    }

    /**
     * Returns without any callback when the value is already current. Otherwise both outcomes
     * report getPhotoRatio after the attempt, so the view shows what the manager holds rather than
     * the requested value.
     */
    public void setIso(int value) {
        if(sdkParams.getPhotoRatio() == value) {
            return;
        }
        sdkParams.setPhotoRatio(value, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.onIsoChanged(sdkParams.getPhotoRatio());
                        }
                    }
                });

            }

            @Override
            public void onError(int error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.onIsoChanged(sdkParams.getPhotoRatio());
                        }
                    }
                });

            }
        });

    }

    /**
     * Same pattern as setIso, applied to photo quality and reported through onShutterChanged.
     */
    public void setShutter(int value) {
        if(sdkParams.getPhotoQuality() == value) {
            return;
        }
        sdkParams.setPhotoQuality(value, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.onShutterChanged(sdkParams.getPhotoQuality());
                        }
                    }
                });
            }

            @Override
            public void onError(int error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.onShutterChanged(sdkParams.getPhotoQuality());
                        }
                    }
                });
            }
        });

    }

    /**
     * Same pattern as setIso, applied to photo format and reported through onApertureChanged.
     */
    public void setAperture(int value) {
        if(sdkParams.getPhotoFormat() == value) {
            return;
        }
        sdkParams.setPhotoFormat(value, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.onApertureChanged(sdkParams.getPhotoFormat());
                        }
                    }
                });
            }

            @Override
            public void onError(int error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.onApertureChanged(sdkParams.getPhotoFormat());
                        }
                    }
                });
            }
        });

    }

    /**
     * removeCallbacksAndMessages(null) drops every pending post on this handler. That includes
     * updates already queued by earlier results and any other work the caller queued on the same
     * handler.
     */
    public void release() {
       unregisterMeteringListener();
       unregisterValueListener();
       handler.removeCallbacksAndMessages(null);
    }

    private void registerValueListener() {
        sdkParams.addPhotoRatioListener(valueListener);
    }

    private void unregisterValueListener() {
        sdkParams.removePhotoRatioListener(valueListener);
    }

    private void registerMeteringListener() {
        sdkParams.addChangeListener(paramsListener);
    }

    public void unregisterMeteringListener() {
        sdkParams.removeChangeListener(paramsListener);
    }

    public void notifyIsoChanged() {
        if(view != null) {
            view.onIsoListChanged(sdkParams.getPhotoRatioList(), sdkParams.getPhotoRatio());
        }
    }

    public void notifyShutterChanged() {
        if(view != null) {
            view.onShutterListChanged(sdkParams.getPhotoQualityList(), sdkParams.getPhotoQuality());
        }
    }

    public void notifyApertureChanged() {
        if(view != null) {
            view.onApertureListChanged(sdkParams.getPhotoFormatList(), sdkParams.getPhotoFormat());
        }
    }

}
