package com.fentarel.droneservice.model;

/**
 * Description of a firmware image sent to the remote controller before an update
 * (DeviceInfoCommand).
 */
public class DeviceInfo {
    private String name;
    private String model;
    private String serial;
    private String hardware;
    private String firmware;
    private long timestamp;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getSerial() { return serial; }
    public void setSerial(String serial) { this.serial = serial; }
    public String getHardware() { return hardware; }
    public void setHardware(String hardware) { this.hardware = hardware; }
    public String getFirmware() { return firmware; }
    public void setFirmware(String firmware) { this.firmware = firmware; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
