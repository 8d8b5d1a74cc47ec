package com.fentarel.android.sdk.net.listener.model;

/** Message 0 (HEARTBEAT from the flight controller): state bits of byte 10, custom mode bytes, base mode (flight flags) and system state (link type). */
public class FlightStatus {
    private int cust1State;
    private int byodState;
    private int byodExists;
    private int rcut1State;
    private int radarState;
    private int absState;
    private int tofState;
    private int visionState;
    private byte dsmMode;
    private byte dsmTxNumber;
    private int flightCount;
    private int flightFlags;

    public int getCust1State() {
        return cust1State;
    }

    public void setCust1State(int cust1State) {
        this.cust1State = cust1State;
    }

    public int getByodState() {
        return byodState;
    }

    public void setByodState(int byodState) {
        this.byodState = byodState;
    }

    public int getByodExists() {
        return byodExists;
    }

    public void setByodExists(int byodExists) {
        this.byodExists = byodExists;
    }

    public int getRcut1State() {
        return rcut1State;
    }

    public void setRcut1State(int rcut1State) {
        this.rcut1State = rcut1State;
    }

    public int getRadarState() {
        return radarState;
    }

    public void setRadarState(int radarState) {
        this.radarState = radarState;
    }

    public int getAbsState() {
        return absState;
    }

    public void setAbsState(int absState) {
        this.absState = absState;
    }

    public int getTofState() {
        return tofState;
    }

    public void setTofState(int tofState) {
        this.tofState = tofState;
    }

    public int getVisionState() {
        return visionState;
    }

    public void setVisionState(int visionState) {
        this.visionState = visionState;
    }

    public byte getDsmMode() {
        return dsmMode;
    }

    public void setDsmMode(byte dsmMode) {
        this.dsmMode = dsmMode;
    }

    public byte getDsmTxNumber() {
        return dsmTxNumber;
    }

    public void setDsmTxNumber(byte dsmTxNumber) {
        this.dsmTxNumber = dsmTxNumber;
    }

    public int getFlightCount() {
        return flightCount;
    }

    public void setFlightCount(int flightCount) {
        this.flightCount = flightCount;
    }

    public int getFlightFlags() {
        return flightFlags;
    }

    public void setFlightFlags(int flightFlags) {
        this.flightFlags = flightFlags;
    }

    public int getLinkType() {
        return flightCount;
    }

    public int getLinkMode() {
        return dsmMode;
    }

    public int getLinkLevel() {
        return dsmTxNumber;
    }
}
