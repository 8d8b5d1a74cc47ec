package com.fentarel.android.sdk.status;

import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.sdk.camera.CameraManager;

/**
 * The drone's state the flight screen checks before a mode and shows on its debug row, read from
 * the camera (recording, storage, live stream) and from the controller's flight mode switch.
 */
public class DroneStatus {
    /** Same callback as the camera's change listeners, so it can be registered with them. */
    public interface OnChangeListener extends CameraManager.ChangeListener {
    }

    private static final DroneStatus INSTANCE = new DroneStatus();

    public static DroneStatus getInstance() {
        return INSTANCE;
    }

    /** The controller's flight mode switch; 0 is the normal mode. */
    public int getFlightMode() {
        return DeviceHelper.getInstance().getFlightMode();
    }

    /** Free space of the camera's storage in GiB (the camera manager converts the MiB it reports). */
    public float getSdCardFreeSpace() {
        return CameraManager.getInstance().getFreeCapacity();
    }

    public int getRecordStatus() {
        return CameraManager.getInstance().getRecordStatus();
    }

    /** The live-stream debug row is shown while the camera's RTSP debug option is on. */
    public boolean isDebugInfoEnabled() {
        return CameraManager.getInstance().isRtspDebugOn();
    }

    public int getFrameRate() {
        return CameraManager.getInstance().getVideoFps();
    }

    /** Bitrate the camera encodes the live stream at, kbit/s. */
    public int getEncodeBitrate() {
        return CameraManager.getInstance().getBitrateKbps();
    }

    /** The stream is decoded as it arrives, so this is the rate it is sent at. */
    public int getDecodeBitrate() {
        return CameraManager.getInstance().getBitrateKbps();
    }

    public CameraManager.Size getResolution() {
        return CameraManager.getInstance().getMainSize();
    }
}
