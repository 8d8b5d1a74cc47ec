package com.fentarel.android.sdk.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;

import com.fentarel.android.sdk.cameraparam.FlickerParamSet;
import com.fentarel.android.sdk.cameraparam.StorageInformationRequest;
import com.fentarel.android.sdk.camera.set.CameraStatusRequest;
import com.fentarel.android.sdk.drone.property.StorageInformation;
import com.fentarel.android.sdk.media.FentarelMediaPlayer;
import com.fentarel.android.sdk.net.BaseRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The drone camera: its state, photo and video commands, settings, storage and live video.
 * Commands go out through {@link RequestRouter} as the requests the current {@link CameraOptions}
 * builds; replies and the camera broadcasts of DroneLink update the state, and every change is reported
 * to the listeners registered for it.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    /** The result code DroneLink reports when no reply arrived in time. */
    public static final int ERROR_TIMEOUT = 80002;
    /** The camera refused the command, or the current camera cannot do it. */
    public static final int ERROR_REJECTED = 1;
    public static final int ERROR_NOT_READY = 2;

    private static final String ACTION_CAPTURE_RESULT = "com.fentarel.android.action.MSG_ID_CAMERA_CAPTURE_RESULT";
    private static final String ACTION_VIDEO_STATUS = "com.fentarel.android.action.MSG_ID_CAMERA_VIDEO_STATUS";
    private static final String ACTION_SWITCH_MODE = "com.fentarel.android.action.MSG_ID_CAMERA_SWITCH_MODE_RESULT";
    private static final String ACTION_STORAGE = "com.fentarel.android.action.ACTION_MSG_ID_CAMERA_STORAGE_INFORMATION";
    private static final String ACTION_TRACKING = "com.fentarel.android.action.MSG_ID_CAMERA_TRACKING_IMAGE_STATUS";
    private static final String ACTION_DEVICE_ON = "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE";
    private static final String ACTION_DEVICE_OFF = "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE";

    // listener groups
    private static final String CONNECTION = "connection", STATE = "state", MODE = "mode", CAPTURE_STATUS = "captureStatus",
            RECORD_STATUS = "recordStatus", RECORD_TIME = "recordTime", CAPTURE_MODE = "captureMode",
            CONTINUOUS = "continuous", SHOT_COUNT = "shotCount", STORAGE = "storage", CAPACITY = "capacity",
            SDCARD_FULL = "sdcardFull", ISO = "iso", SHUTTER = "shutter", EV = "ev", AE_MODE = "aeMode",
            WHITE_BALANCE = "wb", FILTER = "filter", METERING = "metering", FLICKER = "flicker",
            PHOTO_FORMAT = "photoFormat", PHOTO_QUALITY = "photoQuality", PHOTO_RATIO = "photoRatio",
            PHOTO_STATE = "photoState", VIDEO_SIZE = "videoSize", VIDEO_FORMAT = "videoFormat", ZOOM = "zoom",
            VISUAL_TRACK = "visualTrack", TRACK_TARGET = "trackTarget", FACE = "face", GESTURE = "gesture",
            HISTOGRAM_MODE = "histogramMode", HISTOGRAM_DATA = "histogramData", MAIN_SIZE = "mainSize",
            MAIN_STATE = "mainState", SECONDARY_SIZE = "secondarySize", SECONDARY_STATE = "secondaryState",
            START = "start", STOP = "stop", ERROR = "error", POWER = "power", MAG = "mag", ACCEL = "accel",
            CAMERA_STATE = "cameraState";

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Size)) return false;
            Size s = (Size) o;
            return s.width == width && s.height == height;
        }

        @Override
        public int hashCode() {
            return width * 31 + height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class ShutterSpeed {
        public int numerator;
        public int denominator;

        public ShutterSpeed(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ShutterSpeed)) return false;
            ShutterSpeed s = (ShutterSpeed) o;
            return (long) s.numerator * denominator == (long) numerator * s.denominator;
        }

        @Override
        public int hashCode() {
            return Float.floatToIntBits(denominator == 0 ? 0 : (float) numerator / denominator);
        }
    }

    public static class ExposureValue {
        public int numerator;
        public int denominator;

        public ExposureValue(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ExposureValue)) return false;
            ExposureValue e = (ExposureValue) o;
            return (long) e.numerator * denominator == (long) numerator * e.denominator;
        }

        @Override
        public int hashCode() {
            return Float.floatToIntBits(denominator == 0 ? 0 : (float) numerator / denominator);
        }
    }

    public static class FaceRegion {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    public static class TrackingTarget {
        public int x;
        public int y;
        public int width;
        public int height;
        public int quality;
        public int trackingFlag;
    }

    public interface ChangeListener {
        void onChange();
    }

    /** Receives each H.264 NAL unit of the live stream with its NAL type (7 SPS, 8 PPS, 5 IDR). */
    public interface FrameListener {
        void onFrame(byte[] frame, int nalType);
    }

    /**
     * The result of one command. A failure calls onFailure, which hands the code on to onError
     * unless it is overridden.
     */
    public interface ResultCallback {
        default void onSuccess() {
        }

        default void onFailure(int error) {
            onError(error);
        }

        default void onError(int error) {
        }
    }

    public interface CaptureCallback {
        void onStart();

        void onSuccess();

        void onFailure(int error);

        void onFinish();
    }

    private static CameraManager instance;

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, CopyOnWriteArrayList<ChangeListener>> listeners = new HashMap<>();
    private final CopyOnWriteArrayList<FrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private Context context;
    private CameraOptions cameraApi;

    // connection
    private boolean connected;
    private boolean frameLoopOn;
    private boolean pushStreamMode;
    private boolean hwDecodeEnabled = true;

    // photo / video state
    private int cameraMode;
    private int pendingCameraMode = -1;
    private ResultCallback cameraModeCallback;
    private int captureStatus;
    private int recordStatus;
    private long recordStartMs;
    private int recordTime;
    private int captureMode;
    private int photoMode;
    private int continuousAction;
    private int shotCount;
    private int pendingValue = 3;
    private int intervalTimes = 2;
    private int lapseCount = 3;
    private int photoState;
    private int errorCode;
    private CaptureCallback captureCallback;
    private ResultCallback resultCallback;
    private ResultCallback recordErrorCallback;

    // settings
    private int iso = 100;
    private ShutterSpeed shutterSpeed = new ShutterSpeed(1, 60);
    private ExposureValue exposureValue = new ExposureValue(0, 1);
    private int aeMode;
    private int whiteBalance;
    private int filter;
    private int meteringMode;
    private int flickerMode;
    private int photoFormat;
    private int photoQuality;
    private int photoRatio;
    private int cameraFormat;
    private Size videoSize = new Size(1920, 1080);
    private int videoFps = 30;
    private int zoom;
    private boolean autoRecordOn;
    private boolean gridOn;
    private boolean histogramOn;
    private boolean centerPointOn;
    private int bitrateKbps = 4000;
    private int liveBitrate;
    private Size liveResolution;
    private int rtspFlowControl;
    private int rtspFlowControlDebug;
    private int timeLapse;
    private int trackerVersion;
    private boolean visualTrackOn;
    private final TrackingTarget trackTarget = new TrackingTarget();
    private FaceRegion[] faceRegions = new FaceRegion[0];
    private int[] histogramData = new int[0];
    private int magState;
    private int accelState;

    // storage, by storage id
    private final TreeMap<Integer, StorageInformation> storages = new TreeMap<>();
    private int storageId;

    // live view
    private String codec;
    private FentarelMediaPlayer player;
    private Surface mainSurface;
    private Surface secondarySurface;
    private Size previewSize = new Size(1280, 720);
    private Size secondarySize = new Size(0, 0);
    private int graphicsWidth;
    private int graphicsHeight;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case ACTION_DEVICE_ON:
                    setConnected(true);
                    break;
                case ACTION_DEVICE_OFF:
                    setConnected(false);
                    break;
                case ACTION_CAPTURE_RESULT:
                    onCaptureResult(intent.getIntExtra("image_capture_result", 0),
                            intent.getIntExtra("camera_error_code", 0));
                    break;
                case ACTION_VIDEO_STATUS:
                    onVideoStatus(intent.getIntExtra("video_capture_status", 0),
                            intent.getIntExtra("video_capture_result", 0),
                            intent.getIntExtra("camera_error_code", 0));
                    break;
                case ACTION_SWITCH_MODE:
                    onSwitchModeResult(intent.getIntExtra("camera_switch_mode_result", 0));
                    break;
                case ACTION_STORAGE:
                    onStorageInformation((StorageInformation) intent.getParcelableExtra("drone_data_storage_information"));
                    break;
                case ACTION_TRACKING:
                    onTrackingStatus(intent.getFloatArrayExtra("camera_tracking_rect"), intent.getIntExtra("camera_tracking_status", 0));
                    break;
                default:
                    break;
            }
        }
    };

    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (recordStatus != 1) return;
            recordTime = (int) ((System.currentTimeMillis() - recordStartMs) / 1000);
            notifyChange(RECORD_TIME);
            handler.postDelayed(this, 1000);
        }
    };

    private CameraManager() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DEVICE_ON);
        filter.addAction(ACTION_DEVICE_OFF);
        filter.addAction(ACTION_CAPTURE_RESULT);
        filter.addAction(ACTION_VIDEO_STATUS);
        filter.addAction(ACTION_SWITCH_MODE);
        filter.addAction(ACTION_STORAGE);
        filter.addAction(ACTION_TRACKING);
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }

    /** The option lists and request factories of the camera model now connected. */
    public void setCameraApi(CameraOptions api) {
        cameraApi = api;
        notifyChange(STATE, CONNECTION);
        if (isReady()) queryCameraState();
    }

    private void setConnected(boolean on) {
        if (connected == on) return;
        connected = on;
        if (!on) {
            captureStatus = 0;
            handler.removeCallbacks(recordTicker);
        } else if (recordStatus == 1) {
            handler.postDelayed(recordTicker, 1000);
        }
        notifyChange(CONNECTION, STATE, CAMERA_STATE, MAIN_STATE);
        if (isReady()) queryCameraState();
        updatePlayer();
    }

    /** Reads what the camera is doing now: recording state and the storage in use. */
    private void queryCameraState() {
        final CameraStatusRequest status = new CameraStatusRequest();
        send(status, new ResultCallback() {
            @Override
            public void onSuccess() {
                setRecordStatus(status.getVideoStatus() == 1 ? 1 : 0);
            }
        }, null);
        queryStorage(storageId);
        if (cameraApi != null) {
            send(cameraApi.createSystemTimeRequest(), null, null);
            queryCameraSettings();
        }
    }

    /** Reads the settings the camera can report: filter, metering, anti-flicker, stream options. */
    private void queryCameraSettings() {
        final CameraOptions api = cameraApi;
        final BaseRequest color = api.createColorModeQuery();
        send(color, null, () -> {
            filter = api.readColorMode(color);
            notifyChange(FILTER);
        });
        final BaseRequest metering = api.createMeteringQuery();
        send(metering, null, () -> {
            meteringMode = api.readMeteringMode(metering);
            notifyChange(METERING);
        });
        final BaseRequest flicker = api.createFlickerQuery();
        send(flicker, null, () -> {
            flickerMode = api.readFlickerMode(flicker);
            notifyChange(FLICKER);
        });
        final BaseRequest fileFormat = api.createFileFormatQuery();
        send(fileFormat, null, () -> {
            cameraFormat = api.readFileFormat(fileFormat);
            notifyChange(VIDEO_FORMAT);
        });
        final BaseRequest flowControl = api.createRtspFlowControlQuery();
        send(flowControl, null, () -> rtspFlowControl = api.readRtspFlowControlOn(flowControl) ? 1 : 0);
        final BaseRequest flowDebug = api.createRtspFlowControlDebugQuery();
        send(flowDebug, null, () -> rtspFlowControlDebug = api.readRtspFlowControlDebugOn(flowDebug) ? 1 : 0);
    }

    /** Asks the camera for the capacity of one storage; the answer arrives as a storage broadcast. */
    private void queryStorage(int id) {
        send(new StorageInformationRequest(id), null, null);
    }

    // ---------------------------------------------------------------- requests

    /**
     * Sends a request and reports its result on the main thread: a reply with status 0 (accepted)
     * or 5 (in progress) runs onAccepted, then the callback's onSuccess; no reply gives
     * {@link #ERROR_TIMEOUT}, any other status {@link #ERROR_REJECTED}.
     */
    private void send(final BaseRequest request, final ResultCallback callback, final Runnable onAccepted) {
        if (request == null || context == null) {
            if (callback != null) callback.onFailure(request == null ? ERROR_REJECTED : ERROR_NOT_READY);
            return;
        }
        Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int code = msg.getData().getInt("resultCode");
                int status = request.getReturnCode();
                if (code == 200 && (status == 0 || status == 5)) {
                    if (onAccepted != null) onAccepted.run();
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onFailure(code == 200 ? ERROR_REJECTED : code);
                }
            }
        });
        RequestRouter.dispatch(context, request, message);
    }

    /** The setters of ISO, shutter, EV and AE mode name no listeners for a value already held, so a
     * page that sends the value it shows is not told of a change and does not send it again. */
    private void set(BaseRequest request, ResultCallback callback, final Runnable apply, final String... changed) {
        send(request, callback, new Runnable() {
            @Override
            public void run() {
                apply.run();
                notifyChange(changed);
                notifyChange(CAMERA_STATE);
            }
        });
    }

    // ---------------------------------------------------------------- listeners

    private void add(String key, ChangeListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            CopyOnWriteArrayList<ChangeListener> list = listeners.get(key);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(key, list);
            }
            list.addIfAbsent(listener);
        }
    }

    private void remove(String key, ChangeListener listener) {
        synchronized (listeners) {
            CopyOnWriteArrayList<ChangeListener> list = listeners.get(key);
            if (list != null) list.remove(listener);
        }
    }

    private void notifyChange(String... keys) {
        for (String key : keys) {
            CopyOnWriteArrayList<ChangeListener> list;
            synchronized (listeners) {
                list = listeners.get(key);
            }
            if (list == null) continue;
            for (ChangeListener l : list) {
                l.onChange();
            }
        }
        // every change also reaches the listeners of any change
        if (keys.length > 0 && !ERROR.equals(keys[0])) {
            CopyOnWriteArrayList<ChangeListener> all;
            synchronized (listeners) {
                all = listeners.get("any");
            }
            if (all != null) for (ChangeListener l : all) l.onChange();
        }
    }

    public void addChangeListener(ChangeListener l) { add("any", l); }
    public void removeChangeListener(ChangeListener l) { remove("any", l); }
    public void addConnectionListener(ChangeListener l) { add(CONNECTION, l); }
    public void removeConnectionListener(ChangeListener l) { remove(CONNECTION, l); }
    public void addStateListener(ChangeListener l) { add(STATE, l); }
    public void removeStateListener(ChangeListener l) { remove(STATE, l); }
    public void addCameraStateListener(ChangeListener l) { add(CAMERA_STATE, l); }
    public void removeCameraStateListener(ChangeListener l) { remove(CAMERA_STATE, l); }
    public void addCameraStatusListener(ChangeListener l) { add(STATE, l); }
    public void removeCameraStatusListener(ChangeListener l) { remove(STATE, l); }
    public void addMainListener(ChangeListener l) { add(MODE, l); }
    public void removeMainListener(ChangeListener l) { remove(MODE, l); }
    public void addLockListener(ChangeListener l) { add(RECORD_STATUS, l); }
    public void removeLockListener(ChangeListener l) { remove(RECORD_STATUS, l); }
    public void addCameraModeListener(ChangeListener l) { add(MODE, l); }
    public void removeCameraModeListener(ChangeListener l) { remove(MODE, l); }
    public void addModeListener(ChangeListener l) { add(MODE, l); }
    public void removeModeListener(ChangeListener l) { remove(MODE, l); }
    public void addShootModeListener(ChangeListener l) { add(MODE, l); }
    public void removeShootModeListener(ChangeListener l) { remove(MODE, l); }
    public void addCaptureStatusListener(ChangeListener l) { add(CAPTURE_STATUS, l); }
    public void removeCaptureStatusListener(ChangeListener l) { remove(CAPTURE_STATUS, l); }
    public void addRecordStatusListener(ChangeListener l) { add(RECORD_STATUS, l); }
    public void removeRecordStatusListener(ChangeListener l) { remove(RECORD_STATUS, l); }
    public void addRecordTimeListener(ChangeListener l) { add(RECORD_TIME, l); }
    public void removeRecordTimeListener(ChangeListener l) { remove(RECORD_TIME, l); }
    public void addCaptureModeListener(ChangeListener l) { add(CAPTURE_MODE, l); }
    public void removeCaptureModeListener(ChangeListener l) { remove(CAPTURE_MODE, l); }
    public void addContinuousActionListener(ChangeListener l) { add(CONTINUOUS, l); }
    public void removeContinuousActionListener(ChangeListener l) { remove(CONTINUOUS, l); }
    public void addShotCountListener(ChangeListener l) { add(SHOT_COUNT, l); }
    public void removeShotCountListener(ChangeListener l) { remove(SHOT_COUNT, l); }
    public void addStorageListener(ChangeListener l) { add(STORAGE, l); }
    public void removeStorageListener(ChangeListener l) { remove(STORAGE, l); }
    public void addCapacityListener(ChangeListener l) { add(CAPACITY, l); }
    public void removeCapacityListener(ChangeListener l) { remove(CAPACITY, l); }
    public void addSdcardFullListener(ChangeListener l) { add(SDCARD_FULL, l); }
    public void removeSdcardFullListener(ChangeListener l) { remove(SDCARD_FULL, l); }
    public void addIsoListener(ChangeListener l) { add(ISO, l); }
    public void removeIsoListener(ChangeListener l) { remove(ISO, l); }
    public void addIsoChangeListener(ChangeListener l) { add(ISO, l); }
    public void removeIsoChangeListener(ChangeListener l) { remove(ISO, l); }
    public void addShutterSpeedListener(ChangeListener l) { add(SHUTTER, l); }
    public void removeShutterSpeedListener(ChangeListener l) { remove(SHUTTER, l); }
    public void addShutterChangeListener(ChangeListener l) { add(SHUTTER, l); }
    public void removeShutterChangeListener(ChangeListener l) { remove(SHUTTER, l); }
    public void addExposureValueListener(ChangeListener l) { add(EV, l); }
    public void removeExposureValueListener(ChangeListener l) { remove(EV, l); }
    public void addEvChangeListener(ChangeListener l) { add(EV, l); }
    public void removeEvChangeListener(ChangeListener l) { remove(EV, l); }
    public void addExposureListener(ChangeListener l) { add(EV, l); }
    public void removeExposureListener(ChangeListener l) { remove(EV, l); }
    public void addExposureModeListener(ChangeListener l) { add(AE_MODE, l); }
    public void removeExposureModeListener(ChangeListener l) { remove(AE_MODE, l); }
    public void addWhiteBalanceListener(ChangeListener l) { add(WHITE_BALANCE, l); }
    public void removeWhiteBalanceListener(ChangeListener l) { remove(WHITE_BALANCE, l); }
    public void addFilterListener(ChangeListener l) { add(FILTER, l); }
    public void removeFilterListener(ChangeListener l) { remove(FILTER, l); }
    public void addPhotoFormatListener(ChangeListener l) { add(PHOTO_FORMAT, l); }
    public void removePhotoFormatListener(ChangeListener l) { remove(PHOTO_FORMAT, l); }
    public void addPhotoFileFormatListener(ChangeListener l) { add(PHOTO_FORMAT, l); }
    public void removePhotoFileFormatListener(ChangeListener l) { remove(PHOTO_FORMAT, l); }
    public void addPhotoQualityListener(ChangeListener l) { add(PHOTO_QUALITY, l); }
    public void removePhotoQualityListener(ChangeListener l) { remove(PHOTO_QUALITY, l); }
    public void addPhotoRatioListener(ChangeListener l) { add(PHOTO_RATIO, l); }
    public void removePhotoRatioListener(ChangeListener l) { remove(PHOTO_RATIO, l); }
    public void addPhotoStateListener(ChangeListener l) { add(PHOTO_STATE, l); }
    public void removePhotoStateListener(ChangeListener l) { remove(PHOTO_STATE, l); }
    public void addVideoSizeListener(ChangeListener l) { add(VIDEO_SIZE, l); }
    public void removeVideoSizeListener(ChangeListener l) { remove(VIDEO_SIZE, l); }
    public void addVideoFormatListener(ChangeListener l) { add(VIDEO_FORMAT, l); }
    public void removeVideoFormatListener(ChangeListener l) { remove(VIDEO_FORMAT, l); }
    public void addZoomListener(ChangeListener l) { add(ZOOM, l); }
    public void removeZoomListener(ChangeListener l) { remove(ZOOM, l); }
    public void addVisualTrackListener(ChangeListener l) { add(VISUAL_TRACK, l); }
    public void removeVisualTrackListener(ChangeListener l) { remove(VISUAL_TRACK, l); }
    public void addTrackTargetListener(ChangeListener l) { add(TRACK_TARGET, l); }
    public void removeTrackTargetListener(ChangeListener l) { remove(TRACK_TARGET, l); }
    public void addFaceDetectionListener(ChangeListener l) { add(FACE, l); }
    public void removeFaceDetectionListener(ChangeListener l) { remove(FACE, l); }
    public void addGestureDetectionListener(ChangeListener l) { add(GESTURE, l); }
    public void removeGestureDetectionListener(ChangeListener l) { remove(GESTURE, l); }
    public void addHistogramModeListener(ChangeListener l) { add(HISTOGRAM_MODE, l); }
    public void removeHistogramModeListener(ChangeListener l) { remove(HISTOGRAM_MODE, l); }
    public void addHistogramDataListener(ChangeListener l) { add(HISTOGRAM_DATA, l); }
    public void removeHistogramDataListener(ChangeListener l) { remove(HISTOGRAM_DATA, l); }
    public void addMainSizeListener(ChangeListener l) { add(MAIN_SIZE, l); }
    public void removeMainSizeListener(ChangeListener l) { remove(MAIN_SIZE, l); }
    public void addMainStateListener(ChangeListener l) { add(MAIN_STATE, l); }
    public void removeMainStateListener(ChangeListener l) { remove(MAIN_STATE, l); }
    public void addSecondarySizeListener(ChangeListener l) { add(SECONDARY_SIZE, l); }
    public void removeSecondarySizeListener(ChangeListener l) { remove(SECONDARY_SIZE, l); }
    public void addSecondaryStateListener(ChangeListener l) { add(SECONDARY_STATE, l); }
    public void removeSecondaryStateListener(ChangeListener l) { remove(SECONDARY_STATE, l); }
    public void addStartListener(ChangeListener l) { add(START, l); }
    public void removeStartListener(ChangeListener l) { remove(START, l); }
    public void addStopListener(ChangeListener l) { add(STOP, l); }
    public void removeStopListener(ChangeListener l) { remove(STOP, l); }
    public void addMagListener(ChangeListener l) { add(MAG, l); }
    public void removeMagListener(ChangeListener l) { remove(MAG, l); }
    public void addAccelListener(ChangeListener l) { add(ACCEL, l); }
    public void removeAccelListener(ChangeListener l) { remove(ACCEL, l); }

    /** Registers for changes of the storage list (see getSupportStorageBytes). */
    public void powerOn(ChangeListener l) { add(POWER, l); }
    public void powerOff(ChangeListener l) { remove(POWER, l); }

    public void addFrameListener(FrameListener l) {
        if (l != null) frameListeners.addIfAbsent(l);
    }

    public void removeFrameListener(FrameListener l) {
        frameListeners.remove(l);
    }

    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    public void setRecordErrorCallback(ResultCallback callback) {
        recordErrorCallback = callback;
    }

    // ---------------------------------------------------------------- connection

    public boolean isConnected() {
        return connected;
    }

    /** Connected, and the camera model (its options) is known. */
    public boolean isReady() {
        return connected && cameraApi != null;
    }

    public int getCameraState() {
        return isReady() ? 1 : 0;
    }

    /** The camera's time-lapse setting as last read or set: 1 is off, another value the interval. */
    public int getRemoteStatus() {
        return timeLapse;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getMagState() {
        return magState;
    }

    public int getAccelState() {
        return accelState;
    }

    /** Formats the storage in use, then reads its capacity again. */
    public void powerOn(final ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        send(cameraApi.createPowerOnRequest(), callback, new Runnable() {
            @Override
            public void run() {
                queryStorage(storageId);
            }
        });
    }

    // ---------------------------------------------------------------- photo and video

    public int getCameraMode() {
        return cameraMode;
    }

    /**
     * 0 photo, 1 video. The camera confirms the switch with its own message, which completes
     * the callback; without it the callback gets ERROR_TIMEOUT after 3 s.
     */
    public void setCameraMode(final int mode, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        pendingCameraMode = mode;
        cameraModeCallback = callback;
        send(cameraApi.createCameraModeRequest(mode), new ResultCallback() {
            @Override
            public void onFailure(int error) {
                finishCameraMode(error);
            }
        }, new Runnable() {
            @Override
            public void run() {
                finishCameraMode(0);
            }
        });
        handler.postDelayed(cameraModeTimeout, 3000);
    }

    private final Runnable cameraModeTimeout = new Runnable() {
        @Override
        public void run() {
            finishCameraMode(ERROR_TIMEOUT);
        }
    };

    private void onSwitchModeResult(int result) {
        finishCameraMode(result == 0 ? 0 : ERROR_REJECTED);
    }

    private void finishCameraMode(int error) {
        if (pendingCameraMode < 0) return;
        handler.removeCallbacks(cameraModeTimeout);
        ResultCallback callback = cameraModeCallback;
        int mode = pendingCameraMode;
        pendingCameraMode = -1;
        cameraModeCallback = null;
        if (error == 0) {
            cameraMode = mode;
            notifyChange(MODE, STATE, CAMERA_STATE);
            if (callback != null) callback.onSuccess();
        } else if (callback != null) {
            callback.onFailure(error);
        }
    }

    public int getCaptureStatus() {
        return captureStatus;
    }

    public int getPhotoState() {
        return photoState;
    }

    /** Takes one photo; the camera's capture result ends it (captureStatus back to 0). */
    public void takePhoto(final CaptureCallback callback) {
        if (!isReady()) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        captureCallback = callback;
        captureStatus = 1;
        photoState = 1;
        notifyChange(CAPTURE_STATUS, PHOTO_STATE);
        if (callback != null) callback.onStart();
        send(cameraApi.createTakePhotoRequest(), new ResultCallback() {
            @Override
            public void onFailure(int error) {
                onCaptureResult(-1, error);
            }
        }, new Runnable() {
            @Override
            public void run() {
                onCaptureResult(0, 0);
            }
        });
    }

    /** A photo taken while recording. */
    public void takeSnapshot(ResultCallback callback) {
        if (!isReady()) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        send(cameraApi.createTakePhotoRequest(), callback, new Runnable() {
            @Override
            public void run() {
                shotCount++;
                notifyChange(SHOT_COUNT);
            }
        });
    }

    /** result 0 is a photo taken; the ack and the capture broadcast both end up here, once. */
    private void onCaptureResult(int result, int error) {
        if (captureStatus == 0 && captureCallback == null) return;
        captureStatus = 0;
        photoState = 0;
        CaptureCallback callback = captureCallback;
        captureCallback = null;
        if (result == 0) {
            shotCount++;
            // in interval mode the camera goes on shooting until stopCapture
            if (captureMode == 2) {
                continuousAction = 1;
                notifyChange(CONTINUOUS);
            }
            if (callback != null) callback.onSuccess();
            if (resultCallback != null) resultCallback.onSuccess();
            queryStorage(storageId);
        } else {
            errorCode = error;
            if (callback != null) callback.onFailure(error);
            if (resultCallback != null) resultCallback.onFailure(error);
            notifyChange(ERROR);
        }
        if (callback != null) callback.onFinish();
        notifyChange(CAPTURE_STATUS, PHOTO_STATE, SHOT_COUNT);
    }

    /** The video capture format of the video-format page: size and frame rate. */
    public void startCapture(Size size, int fps, ResultCallback callback) {
        setVideoSize(size, fps, callback);
    }

    public void stopCapture() {
        if (cameraApi == null) return;
        send(cameraApi.createStopCaptureRequest(), null, null);
        continuousAction = 0;
        captureStatus = 0;
        notifyChange(CONTINUOUS, CAPTURE_STATUS);
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public int getRecordTime() {
        return recordTime;
    }

    public void startRecord(ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        send(cameraApi.createStartRecordRequest(), callback, new Runnable() {
            @Override
            public void run() {
                setRecordStatus(1);
            }
        });
    }

    public void stopRecord(ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        send(cameraApi.createStopRecordRequest(), callback, new Runnable() {
            @Override
            public void run() {
                setRecordStatus(0);
            }
        });
    }

    public void startRecording(ResultCallback callback) {
        startRecord(callback);
    }

    public void stopRecording(ResultCallback callback) {
        stopRecord(callback);
    }

    private void onVideoStatus(int command, int result, int error) {
        if (result != 0) {
            errorCode = error;
            if (recordErrorCallback != null) recordErrorCallback.onFailure(error);
            notifyChange(ERROR);
            return;
        }
        setRecordStatus(command == 2500 ? 1 : 0);
    }

    private void setRecordStatus(int status) {
        if (recordStatus == status) return;
        recordStatus = status;
        handler.removeCallbacks(recordTicker);
        if (status == 1) {
            recordStartMs = System.currentTimeMillis();
            cacheFileName = new SimpleDateFormat("'VID_'yyyyMMdd_HHmmss", Locale.US).format(new Date(recordStartMs));
            recordTime = 0;
            handler.postDelayed(recordTicker, 1000);
        }
        notifyChange(RECORD_STATUS, RECORD_TIME, status == 1 ? START : STOP);
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public int getPhotoMode() {
        return photoMode;
    }

    /** While a time lapse runs: its interval in seconds, shown by the shutter button; else 0. */
    public int getShootingMode() {
        return continuousAction == 1 ? intervalTimes : 0;
    }

    public int getContinuousAction() {
        return continuousAction;
    }

    public int getPendingValue() {
        return pendingValue;
    }

    public float getIntervalTimes() {
        return intervalTimes;
    }

    public int[] getIntervalTimesOptions() {
        return new int[]{2, 5, 10, 20}; // the 2 s, 5 s, 10 s and 20 s icons
    }

    public int getLapseCount() {
        return lapseCount;
    }

    public int[] getLapseCountOptions() {
        return new int[]{3, 5, 7}; // the 3, 5 and 7 photo icons
    }

    /**
     * Photo mode (0 single, 2 time lapse, 3 burst, 17 face, 18 gesture, 19 countdown) with its
     * value where the mode has one: the interval of a time lapse, the photo count of a burst, the
     * delay of a countdown; 0 keeps the value set before. The camera takes mode, interval and count
     * in one request.
     */
    public void setCaptureMode(final int mode, int value, boolean extra, Object unused, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        final int interval = mode == 2 && value > 0 ? value : intervalTimes;
        final int count = mode == 3 && value > 0 ? value : lapseCount;
        final int delay = mode == 19 && value > 0 ? value : pendingValue;
        set(cameraApi.createCaptureModeRequest(mode, mode == 19 ? delay : interval, count), callback, new Runnable() {
            @Override
            public void run() {
                captureMode = mode;
                photoMode = mode;
                intervalTimes = interval;
                lapseCount = count;
                pendingValue = delay;
            }
        }, CAPTURE_MODE);
    }

    public void setCaptureMode(int mode, Object a, Object b, ResultCallback callback) {
        setCaptureMode(mode, 0, false, null, callback);
    }

    public void setCaptureMode(int mode, boolean extra, Object a, ResultCallback callback) {
        setCaptureMode(mode, 0, extra, null, callback);
    }

    public void setPhotoMode(int mode, boolean extra, Object a, ResultCallback callback) {
        setCaptureMode(mode, 0, extra, null, callback);
    }

    public void setTrackMode(int mode, boolean extra, Object a, ResultCallback callback) {
        setCaptureMode(mode, 0, extra, null, callback);
    }

    /** A command by number: the capture mode it names. */
    public void sendCommand(int command, boolean extra, Object a, ResultCallback callback) {
        setCaptureMode(command, 0, extra, null, callback);
    }

    // ---------------------------------------------------------------- exposure

    public int getIso() {
        return iso;
    }

    public int getIsoValue() {
        return iso;
    }

    public void setIso(final int value, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createIsoRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                iso = value;
            }
        }, value == iso ? new String[0] : new String[]{ISO});
    }

    public int[] getSupportedIsos() {
        return cameraApi == null ? new int[0] : cameraApi.getIsoValues();
    }

    public int[] getIsoRange() {
        return getSupportedIsos();
    }

    public ShutterSpeed getShutterSpeed() {
        return shutterSpeed;
    }

    public void setShutterSpeed(final ShutterSpeed value, ResultCallback callback) {
        if (cameraApi == null || value == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createShutterSpeedRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                shutterSpeed = value;
            }
        }, value.equals(shutterSpeed) ? new String[0] : new String[]{SHUTTER});
    }

    public ShutterSpeed[] getSupportedShutterSpeeds() {
        return cameraApi == null ? new ShutterSpeed[0] : cameraApi.getShutterSpeeds();
    }

    public ShutterSpeed[] getShutterRange() {
        return getSupportedShutterSpeeds();
    }

    public ExposureValue getExposureValue() {
        return exposureValue;
    }

    public ExposureValue getEvValue() {
        return exposureValue;
    }

    public void setExposureValue(final ExposureValue value, ResultCallback callback) {
        if (cameraApi == null || value == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createExposureValueRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                exposureValue = value;
            }
        }, value.equals(exposureValue) ? new String[0] : new String[]{EV});
    }

    public ExposureValue[] getSupportedExposureValues() {
        return cameraApi == null ? new ExposureValue[0] : cameraApi.getExposureCompensations();
    }

    /** 0 auto exposure, 1 manual. */
    public int getAeMode() {
        return aeMode;
    }

    public int getExposureMode() {
        return aeMode;
    }

    public void setAeMode(final int mode, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createAeModeRequest(mode), callback, new Runnable() {
            @Override
            public void run() {
                aeMode = mode;
            }
        }, mode == aeMode ? new String[0] : new String[]{AE_MODE});
    }

    public void setMeteringPoint(int x, int y, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        send(cameraApi.createMeteringPointRequest(x, y), callback, null);
    }

    // ---------------------------------------------------------------- white balance, colour

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public int getWbMode() {
        return whiteBalance;
    }

    public void setWhiteBalance(final int mode, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createWhiteBalanceRequest(mode), callback, new Runnable() {
            @Override
            public void run() {
                whiteBalance = mode;
            }
        }, WHITE_BALANCE);
    }

    public void setWbMode(int mode, ResultCallback callback) {
        setWhiteBalance(mode, callback);
    }

    public int[] getSupportedWhiteBalances() {
        return cameraApi == null ? new int[0] : cameraApi.getWhiteBalanceModes();
    }

    /** The colour filter (camera colour mode). */
    public int getMeteringMode() {
        return filter;
    }

    public int[] getMeteringList() {
        return cameraApi == null ? new int[0] : cameraApi.getColorModes();
    }

    public void applyFilter(final int value, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createColorModeRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                filter = value;
            }
        }, FILTER);
    }

    /** The metering mode: 0 centre, 1 average, 2 spot. */
    public int getFocusMode() {
        return meteringMode;
    }

    /** The burst photo counts the photo mode page offers (its three burst buttons). */
    public int[] getFocusList() {
        return getLapseCountOptions();
    }

    public void applyMetering(final int mode, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createMeteringRequest(mode), callback, new Runnable() {
            @Override
            public void run() {
                meteringMode = mode;
            }
        }, METERING);
    }

    /** Anti-flicker: 0 auto, 1 60 Hz, 2 50 Hz. */
    public int getFlickerMode() {
        return flickerMode;
    }

    /** The time-lapse intervals the photo mode page offers (its four time-lapse buttons). */
    public int[] getFlickerList() {
        return getIntervalTimesOptions();
    }

    public void applyFlicker(final int mode, ResultCallback callback) {
        set(new FlickerParamSet(mode), callback, new Runnable() {
            @Override
            public void run() {
                flickerMode = mode;
            }
        }, FLICKER);
    }

    public int getZoom() {
        return zoom;
    }

    // ---------------------------------------------------------------- photo format

    public int getPhotoFormat() {
        return photoFormat;
    }

    public int[] getPhotoFormatList() {
        return cameraApi == null ? new int[0] : cameraApi.getPhotoFormats();
    }

    public void setPhotoFormat(final int value, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createPhotoFormatRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                photoFormat = value;
            }
        }, PHOTO_FORMAT);
    }

    public int getPhotoQuality() {
        return photoQuality;
    }

    public int[] getPhotoQualityList() {
        return cameraApi == null ? new int[0] : cameraApi.getPhotoQualities();
    }

    public void setPhotoQuality(final int value, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createPhotoQualityRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                photoQuality = value;
            }
        }, PHOTO_QUALITY);
    }

    public int getPhotoRatio() {
        return photoRatio;
    }

    public int[] getPhotoRatioList() {
        return new int[]{1, 2, 3};
    }

    public void setPhotoRatio(final int value, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createPhotoRatioRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                photoRatio = value;
            }
        }, PHOTO_RATIO);
    }

    // ---------------------------------------------------------------- video format

    public Size getVideoSize() {
        return videoSize;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public Size[] getVideoSizes() {
        return cameraApi == null ? new Size[0] : cameraApi.getResolutions();
    }

    public int[] getSupportedFps(Size size) {
        return cameraApi == null ? new int[0] : cameraApi.getFrameRatesFor(size);
    }

    public void setVideoSize(final Size size, final int fps, ResultCallback callback) {
        if (cameraApi == null || size == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createVideoSizeRequest(size, fps), callback, new Runnable() {
            @Override
            public void run() {
                videoSize = size;
                videoFps = fps;
            }
        }, VIDEO_SIZE);
    }

    /** The record file format (0 MP4, 1 MOV). */
    public int getCameraFormat() {
        return cameraFormat;
    }

    public int[] getCameraFormatList() {
        return cameraApi == null ? new int[0] : cameraApi.getFileFormats();
    }

    public void setCaptureFormat(final int format, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createCaptureFormatRequest(format), callback, new Runnable() {
            @Override
            public void run() {
                cameraFormat = format;
            }
        }, VIDEO_FORMAT);
    }

    public int[] getBitrateList() {
        return new int[]{2000, 4000, 8000};
    }

    public int getBitrateKbps() {
        return bitrateKbps;
    }

    // ---------------------------------------------------------------- display options (app side)

    public boolean isAutoRecordOn() {
        return autoRecordOn;
    }

    public void setAutoRecordOn(boolean on) {
        autoRecordOn = on;
        notifyChange(CAMERA_STATE);
    }

    public boolean isGridOn() {
        return gridOn;
    }

    public boolean isGridLineEnabled() {
        return gridOn;
    }

    public void setGridOn(boolean on) {
        gridOn = on;
        notifyChange(CAMERA_STATE);
    }

    public boolean isHistogramOn() {
        return histogramOn;
    }

    public boolean isHistogramEnabled() {
        return histogramOn;
    }

    public void setHistogramOn(boolean on) {
        histogramOn = on;
        notifyChange(HISTOGRAM_MODE);
    }

    public int[] getHistogramData() {
        return histogramData;
    }

    public boolean isCenterPointOn() {
        return centerPointOn;
    }

    public boolean isCenterPointEnabled() {
        return centerPointOn;
    }

    public void setCenterPointOn(boolean on) {
        centerPointOn = on;
        notifyChange(CAMERA_STATE);
    }

    public FaceRegion[] getFaceRegions() {
        return faceRegions;
    }

    public void resetCameraSettings(ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createResetSettingsRequest(), callback, new Runnable() {
            @Override
            public void run() {
                gridOn = histogramOn = centerPointOn = autoRecordOn = false;
            }
        }, CAMERA_STATE, HISTOGRAM_MODE);
    }

    // ---------------------------------------------------------------- visual tracking

    public boolean isVisualTrackOn() {
        return visualTrackOn;
    }

    public void setVisualTrackOn(final boolean on) {
        if (cameraApi == null) return;
        set(cameraApi.createVisualTrackRequest(on ? 1 : 0), null, new Runnable() {
            @Override
            public void run() {
                visualTrackOn = on;
            }
        }, VISUAL_TRACK, MODE);
    }

    public void setTrackParam(int left, int top, int right, int bottom) {
        trackTarget.x = left;
        trackTarget.y = top;
        trackTarget.width = right - left;
        trackTarget.height = bottom - top;
        trackTarget.trackingFlag = 1;
        notifyChange(TRACK_TARGET);
    }

    /**
     * The box the camera reports it tracks (its corners as 0..1 of the image), in pixels of the
     * main stream; status 1 is tracking (quality 2, the box's normal look), idle (0) or error (2)
     * give quality 0.
     */
    private void onTrackingStatus(float[] rect, int status) {
        Size size = getMainSize();
        trackTarget.x = Math.round(rect[0] * size.width);
        trackTarget.y = Math.round(rect[1] * size.height);
        trackTarget.width = Math.round(rect[2] * size.width) - trackTarget.x;
        trackTarget.height = Math.round(rect[3] * size.height) - trackTarget.y;
        trackTarget.trackingFlag = status == 1 ? 1 : 0;
        trackTarget.quality = status == 1 ? 2 : 0;
        notifyChange(TRACK_TARGET);
    }

    public TrackingTarget getTrackTarget() {
        return trackTarget;
    }

    public int getTrackerVersion() {
        return trackerVersion;
    }

    public void setTrackerVersion(int version) {
        trackerVersion = version;
    }

    // ---------------------------------------------------------------- live stream settings

    public void setLiveBitrate(final int kbps, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createLiveBitrateRequest(kbps), callback, new Runnable() {
            @Override
            public void run() {
                liveBitrate = kbps;
                bitrateKbps = kbps;
            }
        }, CAMERA_STATE);
    }

    public void setLiveResolution(final int width, final int height, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createLiveResolutionRequest(width, height), callback, new Runnable() {
            @Override
            public void run() {
                liveResolution = new Size(width, height);
                previewSize = liveResolution;
            }
        }, MAIN_SIZE);
    }

    public void setRtspFlowControl(final int on, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createRtspFlowControlRequest(on), callback, new Runnable() {
            @Override
            public void run() {
                rtspFlowControl = on;
            }
        }, CAMERA_STATE);
    }

    public void setRtspFlowStatus(int on, ResultCallback callback) {
        setRtspFlowControl(on, callback);
    }

    public boolean isRtspFlowControlOn() {
        return rtspFlowControl == 1;
    }

    public void setRtspFlowControlDebug(final int on, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createRtspFlowControlDebugRequest(on), callback, new Runnable() {
            @Override
            public void run() {
                rtspFlowControlDebug = on;
            }
        }, CAMERA_STATE);
    }

    public boolean isRtspFlowControlDebugOn() {
        return rtspFlowControlDebug == 1;
    }

    public boolean isRtspDebugOn() {
        return rtspFlowControlDebug == 1;
    }

    public void setTimeLapse(final int value, ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        set(cameraApi.createTimeLapseRequest(value), callback, new Runnable() {
            @Override
            public void run() {
                timeLapse = value;
            }
        }, CAMERA_STATE);
    }

    /** Reads the time-lapse setting from the camera; getRemoteStatus gives it after onSuccess. */
    public void queryTimeLapse(ResultCallback callback) {
        if (cameraApi == null) {
            if (callback != null) callback.onFailure(ERROR_NOT_READY);
            return;
        }
        final BaseRequest request = cameraApi.createTimeLapseQuery();
        send(request, callback, new Runnable() {
            @Override
            public void run() {
                timeLapse = cameraApi.readTimeLapse(request);
            }
        });
    }

    // ---------------------------------------------------------------- storage

    private void onStorageInformation(StorageInformation info) {
        if (info == null) return;
        boolean wasFull = getFreeCapacity() <= 0 && getTotalCapacity() > 0;
        synchronized (storages) {
            storages.put((int) info.storageId, info);
        }
        if (storages.size() == 1) storageId = info.storageId;
        notifyChange(STORAGE, CAPACITY, POWER);
        if (!wasFull && getTotalCapacity() > 0 && getFreeCapacity() <= 0) notifyChange(SDCARD_FULL);
    }

    private StorageInformation currentStorage() {
        synchronized (storages) {
            StorageInformation info = storages.get(storageId);
            if (info == null && !storages.isEmpty()) info = storages.firstEntry().getValue();
            return info;
        }
    }

    /** Total capacity of the storage in use, GiB (the camera reports MiB). */
    public float getTotalCapacity() {
        StorageInformation info = currentStorage();
        return info == null ? 0 : info.total / 1024;
    }

    /** Free capacity of the storage in use, GiB. */
    public float getFreeCapacity() {
        StorageInformation info = currentStorage();
        return info == null ? 0 : info.remaining / 1024;
    }

    public float getTotalStorage() {
        return getTotalCapacity();
    }

    public float getRemainingStorage() {
        return getFreeCapacity();
    }

    public float getSdCardRemaining() {
        return getFreeCapacity();
    }

    /** STORAGE_INFORMATION status: 0 none, 1 unformatted, 2 ready. */
    public boolean isSdCardInserted() {
        StorageInformation info = currentStorage();
        return info != null && info.storageStatus != 0;
    }

    public boolean isStorageReady() {
        StorageInformation info = currentStorage();
        return info != null && info.storageStatus == 2;
    }

    public boolean isStorageAvailable() {
        return isStorageReady() && getFreeCapacity() > 0;
    }

    /**
     * The storages as 13-byte big-endian entries: id, main flag (0 for the storage in use),
     * status, available and total capacity (KiB), slot, storage count.
     */
    public byte[] getSupportStorageBytes() {
        synchronized (storages) {
            ByteBuffer bb = ByteBuffer.allocate(storages.size() * 13);
            int slot = 0;
            for (StorageInformation info : storages.values()) {
                bb.put((byte) info.storageId);
                bb.put((byte) (info.storageId == storageId ? 0 : 1));
                bb.put((byte) info.storageStatus);
                bb.putInt((int) (info.remaining * 1024));
                bb.putInt((int) (info.total * 1024));
                bb.put((byte) slot++);
                bb.put((byte) storages.size());
            }
            return bb.array();
        }
    }

    // ---------------------------------------------------------------- no-card video cache

    private String cacheFileName;

    /** The name of the video being recorded, which the phone's copy of the stream takes too. */
    public String getCacheFileName() {
        return cacheFileName;
    }

    public void clearCacheFile() {
        cacheFileName = null;
    }

    // ---------------------------------------------------------------- live view

    /**
     * The live stream's address. Its host is the drone's, taken from the same setting DroneLink sends to,
     * so a run against the stand-in drone plays from it.
     */
    public void setCodec(String url) {
        codec = url;
        updatePlayer();
    }

    String getStreamUrl() {
        if (codec == null) return null;
        Uri uri = Uri.parse(codec);
        String host = DroneLink.getInstance().getIpAddress();
        if (host == null || uri.getHost() == null) return codec;
        String authority = uri.getPort() > 0 ? host + ":" + uri.getPort() : host;
        return uri.buildUpon().encodedAuthority(authority).build().toString();
    }

    /** Frames are handed to the frame listeners only while the loop is on. */
    public void setFrameLoopOn(boolean on) {
        frameLoopOn = on;
        updatePlayer();
    }

    public void setPushStreamMode(boolean on) {
        pushStreamMode = on;
    }

    public void setHwDecodeEnabled(boolean on) {
        hwDecodeEnabled = on;
    }

    public boolean isHwDecodeEnabled() {
        return hwDecodeEnabled;
    }

    public void setMainSurface(Surface surface) {
        mainSurface = surface;
        updatePlayer();
    }

    public void setSecondarySurface(Surface surface) {
        secondarySurface = surface;
    }

    public void setGraphicsSize(int width, int height) {
        graphicsWidth = width;
        graphicsHeight = height;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getMainSize() {
        return previewSize;
    }

    public Size getSecondarySize() {
        return secondarySize;
    }

    /**
     * The player runs while there is a stream address and either a surface to show it on or the
     * frame loop is on.
     */
    private synchronized void updatePlayer() {
        boolean wanted = codec != null && connected && (mainSurface != null || frameLoopOn);
        if (wanted && player == null) {
            player = new FentarelMediaPlayer();
            player.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) -> {
                previewSize = new Size(width, height);
                notifyChange(MAIN_SIZE);
            });
            player.setFrameListener((frame, nalType) -> {
                if (!frameLoopOn) return;
                for (FrameListener l : frameListeners) l.onFrame(frame, nalType);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "live view error " + what + "/" + extra);
                handler.post(this::stopPlayer);
                return true;
            });
            player.setSurface(mainSurface);
            player.setDataSource(getStreamUrl());
            player.prepareAsync();
            notifyChange(MAIN_STATE);
        } else if (wanted) {
            player.setSurface(mainSurface);
        } else if (player != null) {
            stopPlayer();
        }
    }

    private synchronized void stopPlayer() {
        if (player == null) return;
        player.release();
        player = null;
        notifyChange(MAIN_STATE);
    }
}
