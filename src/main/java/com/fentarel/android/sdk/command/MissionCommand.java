/*
 * Packs a GPS-style fix (time, position, accuracy, speed, course, fix type and counts) into a
 * 44-byte little-endian frame with type byte 0x23. Two constructors fill the fields: the short one
 * supplies fixed defaults, and the other stores every value as given. beforeSend narrows each
 * field to its slot width without checking range, and the remaining hooks either do nothing or
 * assign fixed values to inherited FrameRequest fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MissionCommand extends FrameRequest {

    /**
     * beforeSend writes timeUsec as eight bytes and lat, lon, alt and dgpsAge as four bytes each.
     * eph, epv, vel and cog keep their low 16 bits, while fixType, satellitesVisible and dgpsNumch
     * keep their low 8.
     */
    private long timeUsec;
    private int lat;
    private int lon;
    private int alt;
    private int dgpsAge;
    private int eph;
    private int epv;
    private int vel;
    private int cog;
    private int fixType;
    private int satellitesVisible;
    private int dgpsNumch;

    /**
     * In this short form, dgpsAge and dgpsNumch default to 0xFF, fixType to 3, and eph and epv to
     * 0.
     */
    public MissionCommand(long timeUsec, int lat, int lon, int alt,
                          int vel, int cog, int satellitesVisible) {
        this.timeUsec = timeUsec;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.dgpsAge = 0xFF;
        this.eph = 0;
        this.epv = 0;
        this.vel = vel;
        this.cog = cog;
        this.fixType = 3;
        this.satellitesVisible = satellitesVisible;
        this.dgpsNumch = 0xFF;
    }

    /**
     * Stores all twelve values unchecked. Out-of-range values are cut down only when the payload
     * is built.
     */
    public MissionCommand(long timeUsec, int lat, int lon, int alt, int dgpsAge, int eph, int epv, int vel, int cog, int fixType, int satellitesVisible, int dgpsNumch) {
        this.timeUsec = timeUsec;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.dgpsAge = dgpsAge;
        this.eph = eph;
        this.epv = epv;
        this.vel = vel;
        this.cog = cog;
        this.fixType = fixType;
        this.satellitesVisible = satellitesVisible;
        this.dgpsNumch = dgpsNumch;
    }

    @Override
    protected void prepare() {
        version = 44;
    }

    @Override
    protected void beforeSend() {
        // The 44 bytes from prepare hold the header at 0 to 5, then fields packed without gaps
        // from 9 up to the last index, 43.
        payload = new byte[version];
        payload[0] = 0x23;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0x0;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);

        wrapper.putLong(9, timeUsec);
        wrapper.putInt(17, lat);
        wrapper.putInt(21, lon);
        wrapper.putInt(25, alt);

        // Takes four bytes, 29 to 32, so the short form's 0xFF default goes out as FF 00 00 00.
        wrapper.putInt(29, dgpsAge);

        wrapper.putShort(33, (short) eph);
        wrapper.putShort(35, (short) epv);

        // The cast drops high bits, so vel 70000 is written as 4464 (70000 − 65536).
        wrapper.putShort(37, (short) vel);
        wrapper.putShort(39, (short) cog);

        // Byte casts wrap above 255, so satellitesVisible 260 would be sent as 4.
        wrapper.put(41, (byte) fixType);
        wrapper.put(42, (byte) satellitesVisible);
        wrapper.put(43, (byte) dgpsNumch);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x7C;
    }

    @Override
    protected void buildRequest() {
        destinationId = 0x57;
    }

    @Override
    protected void parseResponse() {

    }

    @Override
    protected void onFailure() {
        enabled = false;
    }

    @Override
    protected void handleResponse() {

    }

}
