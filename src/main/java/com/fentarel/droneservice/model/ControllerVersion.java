package com.fentarel.droneservice.model;

/**
 * Hardware, firmware and MCU versions of the remote controller (ThreeStringQueryCommand).
 */
public class ControllerVersion {
    private String hardwareVersion;
    private String firmwareVersion;
    private String mcuVersion;

    public String getHardwareVersion() { return hardwareVersion; }
    public void setHardwareVersion(String hardwareVersion) { this.hardwareVersion = hardwareVersion; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public String getMcuVersion() { return mcuVersion; }
    public void setMcuVersion(String mcuVersion) { this.mcuVersion = mcuVersion; }
}
