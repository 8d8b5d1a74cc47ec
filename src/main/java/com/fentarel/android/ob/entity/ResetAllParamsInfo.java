/*
 * Collects the outcome of each step of a reset-all operation and combines them into one overall
 * result. Each setter records whether one step succeeded. isResetSuccess then requires all four
 * parameter flags, and also the settings flag when the USB controller helper reports a connection.
 */
package com.fentarel.android.ob.entity;

import com.fentarel.android.ob.device.UsbControllerHelper;

import java.io.Serializable;

/**
 * Describe: 重置全部参数的结果
 */
public class ResetAllParamsInfo implements Serializable{
    /** 高度限制 */
    public static final String ALTITUDE_LIMIT = "AltitudeLimit";
    /** LED灯模式 */
    public static final String LED_MODE = "LEDMode";
    /** 低电量返航 */
    public static final String LOW_POWER_RTL = "LowPowerRtl";
    /** RTL模式高度 */
    public static final String RTL_ALT = "RTLAlt";

    /**
     * Latched: once isResetSuccess sets this to true, nothing here sets it back to false, even if
     * a step flag turns false later.
     */
    private boolean isResetSuccess;
    private boolean isAltitudeLimitSuccess;
    private boolean isLEDModeSuccess;
    private boolean isLowPowerRtlSuccess;
    private boolean isRTLAltSuccess;

    private boolean isResetSettingsSuccess;

    public boolean isResetSuccess() {
        // The connection state is read on each call. Example: with all four parameter flags true
        // and the settings flag false, the result is true when disconnected and false when
        // connected, unless an earlier call already latched true.
        if (UsbControllerHelper.getInstance().isConnected()) {
            if (isAltitudeLimitSuccess
                    && isLEDModeSuccess
                    && isLowPowerRtlSuccess
                    && isRTLAltSuccess
                    && isResetSettingsSuccess) {
                this.isResetSuccess = true;
            }
        } else {
            if (isAltitudeLimitSuccess
                    && isLEDModeSuccess
                    && isLowPowerRtlSuccess
                    && isRTLAltSuccess) {
                this.isResetSuccess = true;
            }
        }
        return isResetSuccess;
    }

    /**
     * The settings flag has only a setter. It is read only inside isResetSuccess, and only while
     * connected.
     */
    public void setResetSettingsSuccess(boolean resetSettingsSuccess) {
        this.isResetSettingsSuccess = resetSettingsSuccess;
    }

    public boolean isAltitudeLimitSuccess() {
        return isAltitudeLimitSuccess;
    }

    public void setAltitudeLimitSuccess(boolean altitudeLimitSuccess) {
        isAltitudeLimitSuccess = altitudeLimitSuccess;
    }

    public boolean isLEDModeSuccess() {
        return isLEDModeSuccess;
    }

    public void setLEDModeSuccess(boolean LEDModeSuccess) {
        isLEDModeSuccess = LEDModeSuccess;
    }

    public boolean isLowPowerRtlSuccess() {
        return isLowPowerRtlSuccess;
    }

    public void setLowPowerRtlSuccess(boolean lowPowerRtlSuccess) {
        isLowPowerRtlSuccess = lowPowerRtlSuccess;
    }

    public boolean isRTLAltSuccess() {
        return isRTLAltSuccess;
    }

    public void setRTLAltSuccess(boolean RTLAltSuccess) {
        isRTLAltSuccess = RTLAltSuccess;
    }
}
