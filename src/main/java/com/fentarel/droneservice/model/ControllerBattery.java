package com.fentarel.droneservice.model;

/**
 * Battery state of the remote controller (SensorQueryCommand).
 */
public class ControllerBattery {
    private int capacity;
    private float temperature;
    private boolean charging;

    public int getCapacity() { return capacity; }
    public void setCapacity(byte capacity) { this.capacity = capacity & 0xff; }
    public float getTemperature() { return temperature; }
    public void setTemperature(float temperature) { this.temperature = temperature; }
    public boolean isCharging() { return charging; }
    public void setCharging(boolean charging) { this.charging = charging; }
}
