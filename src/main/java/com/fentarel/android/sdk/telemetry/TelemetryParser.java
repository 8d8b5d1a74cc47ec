/*
 * Decodes one little-endian telemetry frame into an Android Bundle of named values. It returns
 * null when the buffer is null, shorter than 40 bytes, or has something other than 0x02 at index
 * 3. Fields are read in a fixed order from offset 6 by moving byteIndex forward by hand, mixing
 * absolute ByteBuffer reads, which never move the buffer position, with direct array reads. Scaled
 * and bit-split values are stored under readable keys, and the raw readings are stored again under
 * origin_data_ keys.
 */
package com.fentarel.android.sdk.telemetry;

import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TelemetryParser {

    /**
     * The last read is the byte at index 39, so 40 is the shortest buffer that every read fits in.
     */
    private static final int MIN_FRAME_LENGTH = 40;

    public static Bundle parse(byte[] buffer) {
        if (null == buffer || buffer.length < MIN_FRAME_LENGTH) {
            return null;
        }

        // Only frames with 0x02 at index 3 are decoded. Any other frame gives null before a Bundle
        // is built.
        if (buffer[3] != 0x02) {
            return null;
        }

        //parse
        Bundle bundle;
        ByteBuffer wrapper = ByteBuffer.wrap(buffer);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        bundle = new Bundle();
        // Comes from bytes 4 and 5 and is stored only as a raw value at the end. It is signed, so
        // 0xFFFF reads as -1.
        short timestamp = wrapper.getShort(0x04);
        // Running offset for the reads below: latitude at 6 to 9, longitude at 10 to 13, altitude
        // at 14 to 17, velocities at 18 to 23, then single bytes and shorts up to 39.
        int byteIndex = 6;

        // GPS Location
        int latitude = wrapper.getInt(byteIndex);
        byteIndex += 4;
        int longitude = wrapper.getInt(byteIndex);
        byteIndex += 4;
        int altitude_bak = wrapper.getInt(byteIndex);
        // The raw value is multiplied by 0.01, so 12345 becomes 123.45. The unscaled int is kept
        // for origin_data_altitude.
        float altitude = (float)(altitude_bak*0.01);
        byteIndex += 4;

        // Velocity
        float newVX = (float)(wrapper.getShort(byteIndex) * 0.01);
        byteIndex += 2;
        float newVY = (float)(wrapper.getShort(byteIndex) * 0.01);
        byteIndex += 2;
        float newVZ = (float)(wrapper.getShort(byteIndex) * 0.01);
        byteIndex += 2;

        // Flight status
        byte status = buffer[byteIndex++];
        // Byte 24 packs the satellite count in bits 0 to 4 and a ready flag in bit 7, so 0x8A
        // gives 10 satellites and ready 1. Masking after sign extension keeps both results
        // non-negative.
        int satelliteNums    = status & 0x1F;
        int satelliteIsReady = (status & 0x80)>>7;
        // Masking with 0xFF reads byte 25 unsigned, so raw 70 gives 70 × 0.1 + 5 = 12.0.
        int receiverVoltageTmp = 0xFF & buffer[byteIndex++];
        float  receiverVoltage = (float) ((receiverVoltageTmp*0.1)+5);
        byte autoTakeoffFlag      = buffer[byteIndex++];
        // Byte 26 holds three fields: bits 5 to 7 give a reason from 0 to 7, bit 4 gives the
        // landing flag, and bits 0 to 3 give the takeoff status.
        int  takeOffFailureReason = (autoTakeoffFlag & 0xE0)>>5;
        // Roll is read at 27 to 28 before byteIndex moves past it. Pitch follows at 29 to 30 and
        // yaw at 31 to 32, each scaled by 0.01.
        short roll = wrapper.getShort(byteIndex);
        int autoTakeoffStatus     = 0xFF & autoTakeoffFlag & 0xF;
        int autoLandingStatus     = (autoTakeoffFlag & 0x10)>>4;
        byteIndex += 2;
        float newRoll = (float) (roll * 0.01);
        float newPitch = (float) (wrapper.getShort(byteIndex) * 0.01);
        byteIndex += 2;
        float newYaw = (float) (wrapper.getShort(byteIndex) * 0.01);
        byteIndex += 2;
        byte motorStatus = buffer[byteIndex++];
        byte imuStateTmp = buffer[byteIndex++];
        // Byte 34 is split into seven one-bit flags, bits 0 to 6. Bit 7 is not read.
        int imuStatusFlag               = imuStateTmp & 0x01;
        int infraredModuleStatus        = (imuStateTmp & 0x08)>>3;
        int infraredDataStatus          = (imuStateTmp & 0x10)>>4;
        int ipsModuleStatus             = (imuStateTmp & 0x20)>>5;
        int geomagneticDataStatus       = (imuStateTmp & 0x04)>>2;
        int ipsDataStatus               = (imuStateTmp & 0x40)>>6;
        int geomagneticSensorStatusFlag = (imuStateTmp & 0x02)>>1;
        byte hardwareInitStatus = buffer[byteIndex++];
        // Bits 0 and 1 of byte 35 are extracted, and the whole byte is also stored under
        // baroMagGpsStatus.
        int barometerModuleStatus = hardwareInitStatus & 0x01;
        int lidarModuleStatus     = (hardwareInitStatus & 0x02)>>1;
        // Plain casts sign-extend, so raw bytes from 0x80 up become negative ints, for example
        // 0xFF becomes -1.
        int flightMode = (int) buffer[byteIndex++];

        int vehicleType = (int) buffer[byteIndex++];
        int voltageWarning = (int) buffer[byteIndex++];
        // Byte 38 holds eight one-bit warnings, bit 0 through bit 7.
        int voltage1stWarning = voltageWarning & 0x01;
        int voltage2stWarning = (voltageWarning & 0x02)>>1;
        int motorWarning = (voltageWarning & 0x04)>>2;
        int sonarWarning = (voltageWarning & 0x08)>>3;
        int mainboardTempHighWarning = (voltageWarning & 0x10)>>4;
        int calibrationWarning = (voltageWarning & 0x20)>>5;
        int mainboardTempLowWarning = (voltageWarning & 0x40)>>6;
        int noflyzoneWarning = (voltageWarning & 0x80)>>7;
        // The final byte, index 39, is signed: raw 20 gives 1.0, and raw bytes from 0x80 up give
        // negative values.
        float gps_accuracy = (float) (buffer[byteIndex++] * 0.05);

        bundle.putInt("latitude", latitude);
        bundle.putInt("longitude", longitude);
        bundle.putFloat("altitude", altitude);

        bundle.putFloat("vx", newVX);
        bundle.putFloat("vy", newVY);
        bundle.putFloat("vz", newVZ);

        bundle.putInt("nsatNums", satelliteNums);
        bundle.putInt("nsatIsReady", satelliteIsReady);
        bundle.putFloat("voltage", receiverVoltage);
        bundle.putInt("takeOffStatus", autoTakeoffStatus);
        bundle.putInt("landingStatus", autoLandingStatus);
        bundle.putInt("takeOffFailureReason", takeOffFailureReason);

        bundle.putFloat("roll", newRoll);
        bundle.putFloat("pitch", newPitch);
        bundle.putFloat("yaw", newYaw);

        bundle.putInt("motorStatus", (int) motorStatus);
        bundle.putInt("imuStatus", imuStateTmp);
        bundle.putInt("imuModuleStatus", imuStatusFlag);
        bundle.putInt("geomagneticStatus", geomagneticSensorStatusFlag); //磁罗盘
        bundle.putInt("geomagneticDataStatus", geomagneticDataStatus);
        bundle.putInt("infraredModuleStatus", infraredModuleStatus);
        bundle.putInt("infraredDataStatus", infraredDataStatus);
        bundle.putInt("ipsModuleStatus", ipsModuleStatus);
        bundle.putInt("ipsDataStatus", ipsDataStatus);

        bundle.putInt("baroMagGpsStatus", (int) hardwareInitStatus);
        bundle.putInt("gpsModuleStatus", lidarModuleStatus);
        bundle.putInt("barometerModuleStatus", barometerModuleStatus);

        bundle.putInt("flightMode", flightMode);
        bundle.putInt("vehicleType", vehicleType);
        bundle.putInt("voltagePercent", vehicleType);

        bundle.putInt("errorFlags", voltageWarning);
        bundle.putInt("1stVoltageWarning", voltage1stWarning);
        bundle.putInt("2stVoltageWarning", voltage2stWarning);
        bundle.putInt("motorWarning", motorWarning);
        bundle.putInt("ultrasonicModuleStatus", sonarWarning);
        bundle.putInt("mainboardTempeHighWarning", mainboardTempHighWarning);
        bundle.putInt("mainboardTempeLowWarning", mainboardTempLowWarning);
        bundle.putInt("calibrationWarning", calibrationWarning);
        bundle.putInt("noFlyZoneWarning", noflyzoneWarning);
        bundle.putInt("electronRailWarning", noflyzoneWarning);

        bundle.putFloat("gpsAccH", gps_accuracy);

        //origin data
        bundle.putInt("origin_data_flightmode", flightMode);
        // These entries hold unscaled readings. Byte values are stored as sign-extended ints, so
        // an imu state of 0x90 is stored as -112.
        bundle.putInt("origin_data_altitude", altitude_bak);
        bundle.putInt("origin_data_imu_state", imuStateTmp);
        bundle.putInt("origin_data_latitude", latitude);
        bundle.putInt("origin_data_longitude", longitude);
        bundle.putInt("origin_data_auto_takeoff_status", autoTakeoffFlag);
        bundle.putInt("origin_data_roll", roll);
        // The fixed offsets 0x1D (29) and 0x1F (31) are the same bytes the pitch and yaw reads
        // used above.
        bundle.putInt("origin_data_pitch", (int) wrapper.getShort(0x1D));
        bundle.putInt("origin_data_yaw", (int) wrapper.getShort(0x1F));
        bundle.putInt("origin_data_motorstatus", (int) motorStatus);
        bundle.putInt("origin_data_errorflags", voltageWarning);
        bundle.putInt("origin_data_nsatnums", (int) status);
        bundle.putInt("origin_data_voltage", receiverVoltageTmp);
        bundle.putInt("origin_data_hardware_init_status", (int)hardwareInitStatus);
        bundle.putInt("origin_data_timestamp", (int) timestamp);
        return bundle;
    }
}
