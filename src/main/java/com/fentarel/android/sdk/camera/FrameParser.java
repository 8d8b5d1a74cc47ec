/*
 * Decodes a binary camera status frame into an Android Bundle of named values. parse walks the
 * frame as a chain of length-prefixed records. It copies each record, header included, into its
 * own array and passes it through dispatchRecord to parseRecord, which picks one handler by the
 * record's type. Each handler reads big-endian fields at fixed offsets counted from the record's
 * start, so offset 4 is the first payload byte. Results from all records merge into the one Bundle
 * that parse returns. The static remapEnabled flag changes how two of the handlers translate
 * codes.
 */
package com.fentarel.android.sdk.camera;

import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Holds only static methods and one static flag. parse is the single public entry point, and
 * everything it builds lives in the Bundle it returns.
 */
public class FrameParser {

    /**
     * When true, parseCameraData and parseCameraSettings translate some mode and format codes
     * before storing them. When false, every code is stored exactly as read.
     */
    private static boolean remapEnabled = false;

    /**
     * Parses a camera status frame into a Bundle.
     * Each record holds a 2-byte type, a 2-byte payload size and size + 1 further bytes.
     *
     * @param data raw frame, or null
     * @return the parsed values, or null if the frame is too short
     */
    public static final Bundle parse(byte[] data) {
        // Requires at least 11 bytes. The loop checks keep the last 6 bytes out of record space
        // and need more than 4 bytes before them. For example, length 10 gives 4 <= 4 and returns
        // null, while length 11 gives 5 > 4 and proceeds. An empty array also returns null.
        if (data == null || data.length - 6 <= 4) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // wrap shares the array, so the absolute positions used below index data directly.
        buffer.order(ByteOrder.BIG_ENDIAN);
        Bundle bundle = new Bundle();

        // Type is read as a signed short, so a header value of 0x8000 or above becomes negative
        // and matches no branch in parseRecord.
        int type = buffer.getShort(0);
        // Masking turns the size field into 0..65535.
        int tempSize = buffer.getShort(2) & 0xffff;

        // Each record occupies its 4-byte header, its size payload bytes and one more byte. For
        // example, size 20 gives 25 bytes, so the next record starts at offset 25.
        int position = tempSize + 4 + 1;
        byte[] itemData = new byte[position];
        // The copy keeps the header, which is why every handler starts reading at offset 4. If the
        // declared size runs past the frame end, copyArray swallows the failure and the handler
        // reads a zero-filled array of the declared length.
        copyArray(data, 0, itemData, 0, itemData.length);
        dispatchRecord(type, tempSize, bundle, itemData);

        // Each nested level reads one more record only while position + 10 < data.length. For
        // example, length 40 with a 25-byte first record gives 34 > 29, so a second record is read
        // at offset 25. At most nine records are read: the first plus eight nested ones.
        if(data.length - 6 > position + 4) {
            int type1 = buffer.getShort(position);
            int tempSize1 = buffer.getShort(position + 2) & 0xffff;
            itemData = new byte[tempSize1 + 4 + 1];
            copyArray(data, position, itemData, 0, itemData.length);
            dispatchRecord(type1, tempSize1, bundle, itemData);
            // position advances past the whole record, header and extra byte included, before the
            // next check.
            position += tempSize1 + 4 + 1;

            if(data.length - 6 > position + 4) {
                int type2 = buffer.getShort(position);
                int tempSize2 = buffer.getShort(position + 2) & 0xffff;
                itemData = new byte[tempSize2 + 4 + 1];
                copyArray(data, position, itemData, 0, itemData.length);
                dispatchRecord(type2, tempSize2, bundle, itemData);
                position += tempSize2 + 4 + 1;

                if(data.length - 6 > position + 4) {
                    int type3 = buffer.getShort(position);
                    int tempSize3 = buffer.getShort(position + 2) & 0xffff;
                    itemData = new byte[tempSize3 + 4 + 1];
                    copyArray(data, position, itemData, 0, itemData.length);
                    dispatchRecord(type3, tempSize3, bundle, itemData);
                    position += tempSize3 + 4 + 1;

                    if(data.length - 6 > position + 4) {
                        int type4 = buffer.getShort(position);
                        int tempSize4 = buffer.getShort(position + 2) & 0xffff;
                        itemData = new byte[tempSize4 + 4 + 1];
                        copyArray(data, position, itemData, 0, itemData.length);
                        dispatchRecord(type4, tempSize4, bundle, itemData);
                        position += tempSize4 + 4 + 1;

                        if(data.length - 6 > position + 4) {
                            int type5 = buffer.getShort(position);
                            int tempSize5 = buffer.getShort(position + 2) & 0xffff;
                            itemData = new byte[tempSize5 + 4 + 1];
                            copyArray(data, position, itemData, 0, itemData.length);
                            dispatchRecord(type5, tempSize5, bundle, itemData);
                            position += tempSize5 + 4 + 1;

                            if(data.length - 6 > position + 4) {
                                int type6 = buffer.getShort(position);
                                int tempSize6 = buffer.getShort(position + 2) & 0xffff;
                                itemData = new byte[tempSize6 + 4 + 1];
                                copyArray(data, position, itemData, 0, itemData.length);
                                dispatchRecord(type6, tempSize6, bundle, itemData);
                                position += tempSize6 + 4 + 1;

                                if(data.length - 6 > position + 4) {
                                    int type7 = buffer.getShort(position);
                                    int tempSize7 = buffer.getShort(position + 2) & 0xffff;
                                    itemData = new byte[tempSize7 + 4 + 1];
                                    copyArray(data, position, itemData, 0, itemData.length);
                                    dispatchRecord(type7, tempSize7, bundle, itemData);
                                    position += tempSize7 + 4 + 1;

                                    if(data.length - 6 > position + 4) {
                                        // The ninth record does not advance position, since
                                        // nothing after it is read. Any further records in the
                                        // frame are ignored.
                                        int type8 = buffer.getShort(position);
                                        int tempSize8 = buffer.getShort(position + 2) & 0xffff;
                                        itemData = new byte[tempSize8 + 4 + 1];
                                        copyArray(data, position, itemData, 0, itemData.length);
                                        dispatchRecord(type8, tempSize8, bundle, itemData);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returned even when every record was skipped or of unknown type, in which case the Bundle
        // is empty.
        return bundle;
    }

    /**
     * Parses into a fresh Bundle and merges it only when the handler finished. A record too short
     * for its fixed offsets therefore adds no keys at all, not even its Enable flag, instead of
     * leaving half its fields behind.
     */
    private static final Bundle dispatchRecord(int type, int tempSize, Bundle bundle, byte[] itemData) {
        Bundle record = new Bundle();
        try {
            // ByteBuffer reads past the end throw IndexOutOfBoundsException, and array indexing
            // throws its ArrayIndexOutOfBoundsException subclass, so both kinds of overrun reach
            // the catch. Any other exception propagates out of parse.
            parseRecord(type, tempSize, record, itemData);
        } catch (IndexOutOfBoundsException e) {
            // a record shorter than its type requires is skipped
            return bundle;
        }
        // putAll overwrites existing keys, so when two records of the same type appear in one
        // frame, the later one's values win.
        bundle.putAll(record);
        return bundle;
    }

    /**
     * Picks at most one handler by type. Any other type, including negative ones, returns the
     * bundle untouched, so that record contributes nothing.
     */
    private static Bundle parseRecord(int type, int tempSize, Bundle bundle, byte[] itemData) {
        if (type == 1) {
            return parseCameraData(tempSize, bundle, itemData);
        }else if(type == 2){
            return parseHistogram(tempSize, bundle, itemData);
        }else if(type == 0) {
            return parseInfrared(tempSize, bundle, itemData);
        }else if(type == 3) {
            return parseCameraSettings(tempSize, bundle, itemData);
        }else if(type == 4) {
            return parseFocusAndIris(tempSize, bundle, itemData);
        }else if(type == 5) {
            return parseCameraExtends(tempSize, bundle, itemData);
        }else if(type == 512) {
            return parseCvData(tempSize, bundle, itemData);
        }else if(type == 6) {
            return parseThermal(tempSize, bundle, itemData);
        }else if(type == 7) {
            return parseHistogramRgb(tempSize, bundle, itemData);
        }else if(type == 8) {
            return parseRemainingAmount(tempSize, bundle, itemData);
        }
        return bundle;
    }

    /**
     * Reads unsigned 32-bit counts at offsets 4 and 8 and an unsigned byte at 12. The record
     * therefore needs 13 bytes, which is a payload size of 8 or more. Masking into a long turns
     * bytes FF FF FF FF into 4294967295 rather than -1.
     */
    private static final Bundle parseRemainingAmount(int tempSize, Bundle bundle, byte[] itemData) {
        bundle.putBoolean("cameraKeepDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(itemData);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;
        long photo_amount_left = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        long record_time_left = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        int file_format_on_record = itemData[position] & 0xFF;

        bundle.putLong("camera_data_photo_amount_left",photo_amount_left);
        bundle.putLong("camera_data_record_time_left",record_time_left);
        bundle.putInt("camera_data_file_format_on_record",file_format_on_record);

        return bundle;
    }

    /**
     * Copies three 64-byte channel blocks at offsets 4, 68 and 132, ending at byte 195. Because
     * copyArray catches its own failures, a short record never reaches dispatchRecord's catch.
     * Instead, a block that does not fit stays all zeros and the flag is still set.
     */
    private static final Bundle parseHistogramRgb(int tempSize, Bundle bundle, byte[] itemData) {
        bundle.putBoolean("histogram_rgb_data_enable", true);
        int position = 4;
        byte[] temps = new byte[64];
        copyArray(itemData, position, temps, 0, temps.length);
        position += 64;
        byte[] temps_g = new byte[64];
        copyArray(itemData, position, temps_g, 0, temps_g.length);
        position += 64;
        byte[] temps_b = new byte[64];
        copyArray(itemData, position, temps_b, 0, temps_b.length);

        bundle.putByteArray("histogram_graphics_rgb_r", temps);
        bundle.putByteArray("histogram_graphics_rgb_g", temps_g);
        bundle.putByteArray("histogram_graphics_rgb_b", temps_b);

        return bundle;
    }

    /**
     * Reads 21 big-endian shorts from offset 4 through 45, so records under 46 bytes are skipped.
     * They form seven value, x, y triples. Temperatures keep their sign, so bytes FF 9C give -100,
     * while coordinates are masked to 0..65535.
     */
    private static final Bundle parseThermal(int tempSize, Bundle bundle, byte[] itemData) {
        bundle.putBoolean("thermalDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(itemData);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;
        int overall_central_temperature = buffer.getShort(position) ;
        position += 2;
        int overall_central_temperature_x_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int overall_central_temperature_y_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int overall_max_temperature = buffer.getShort(position) ;
        position += 2;
        int overall_max_temperature_x_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int overall_max_temperature_y_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int overall_min_temperature = buffer.getShort(position) ;
        position += 2;
        int overall_min_temperature_x_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int overall_min_temperature_y_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_area_central_temperature = buffer.getShort(position) ;
        position += 2;
        int selected_area_central_temperature_x_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_area_central_temperature_y_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_area_max_temperature = buffer.getShort(position) ;
        position += 2;
        int selected_area_max_temperature_x_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_area_max_temperature_y_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_area_min_temperature = buffer.getShort(position) ;
        position += 2;
        int selected_area_min_temperature_x_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_area_min_temperature_y_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_point_temperature = buffer.getShort(position) ;
        position += 2;
        int selected_point_x_coordinate = buffer.getShort(position) & 0xFFFF;
        position += 2;
        int selected_point_y_coordinate = buffer.getShort(position) & 0xFFFF;

        bundle.putInt("thermal_overall_central_temperature", overall_central_temperature);
        bundle.putInt("thermal_overall_central_temperature_x_coordinate", overall_central_temperature_x_coordinate);
        bundle.putInt("thermal_overall_central_temperature_y_coordinate", overall_central_temperature_y_coordinate);
        bundle.putInt("thermal_overall_max_temperature", overall_max_temperature);
        bundle.putInt("thermal_overall_max_temperature_x_coordinate", overall_max_temperature_x_coordinate);
        bundle.putInt("thermal_overall_max_temperature_y_coordinate", overall_max_temperature_y_coordinate);
        bundle.putInt("thermal_overall_min_temperature", overall_min_temperature);
        bundle.putInt("thermal_overall_min_temperature_x_coordinate", overall_min_temperature_x_coordinate);
        bundle.putInt("thermal_overall_min_temperature_y_coordinate", overall_min_temperature_y_coordinate);
        bundle.putInt("thermal_selected_area_central_temperature", selected_area_central_temperature);
        bundle.putInt("thermal_selected_area_central_temperature_x_coordinate", selected_area_central_temperature_x_coordinate);
        bundle.putInt("thermal_selected_area_central_temperature_y_coordinate", selected_area_central_temperature_y_coordinate);
        bundle.putInt("thermal_selected_area_max_temperature", selected_area_max_temperature);
        bundle.putInt("thermal_selected_area_max_temperature_x_coordinate", selected_area_max_temperature_x_coordinate);
        bundle.putInt("thermal_selected_area_max_temperature_y_coordinate", selected_area_max_temperature_y_coordinate);
        bundle.putInt("thermal_selected_area_min_temperature", selected_area_min_temperature);
        bundle.putInt("thermal_selected_area_min_temperature_x_coordinate", selected_area_min_temperature_x_coordinate);
        bundle.putInt("thermal_selected_area_min_temperature_y_coordinate", selected_area_min_temperature_y_coordinate);
        bundle.putInt("thermal_selected_point_temperature", selected_point_temperature);
        bundle.putInt("thermal_selected_point_x_coordinate", selected_point_x_coordinate);
        bundle.putInt("thermal_selected_point_y_coordinate", selected_point_y_coordinate);

        return bundle;
    }

    /**
     * Reads a fixed block from offset 4 through 43, so records under 44 bytes are skipped. It then
     * adds optional fields whose presence depends only on the record length: a cache file name,
     * storage bytes from offset 91 and a counter at 117.
     */
    private static final Bundle parseCameraData(int tempSize, Bundle bundle, final byte[] data) {
        bundle.putBoolean("cameraDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;
        int totalCapacity = buffer.getInt(position);
        position += 4;
        int freeCapacity = buffer.getInt(position);
        position += 4;
        int recordTime = buffer.getInt(position);
        position += 4;
        // recordStatus, cameraMode, captureTimelapse, cameraScene and both auto-EV bytes are read
        // without masking, so each is signed, -128..127. The capacities and record time at 4, 8
        // and 12 are signed ints.
        int recordStatus = data[position];
        position += 1;
        int cameraMode = data[position];
        position += 1;
        // The shutter parts at 18 and 20 are unsigned 16-bit. The ISO int at 22 and the three
        // colour shorts at 26 to 31 keep their sign.
        int shutterNumerator = buffer.getShort(position) & 0xffff;
        position += 2;
        int shutterDemominator = buffer.getShort(position) & 0xffff;
        position += 2;
        int isoValue = buffer.getInt(position);
        position += 4;
        int rgbR = buffer.getShort(position);
        position += 2;
        int rgbG = buffer.getShort(position);
        position += 2;
        int rgbB = buffer.getShort(position);
        position += 2;
        int captureTimelapse = data[position];
        position += 1;
        // Offsets 33 to 40 hold four signed shorts starting at an odd offset, which ByteBuffer
        // absolute reads allow.
        int coordinateX = buffer.getShort(position);
        position += 2;
        int coordinateY = buffer.getShort(position);
        position += 2;
        int areaWidth = buffer.getShort(position);
        position += 2;
        int areaHeight = buffer.getShort(position);
        position += 2;
        int cameraScene = data[position];
        position += 1;
        int autoEVNumerator = data[position];
        position += 1;
        int autoEVDenominator = data[position];

        // This branch copies up to 40 bytes at offset 51 as the cache file name.
        if (data.length > 52) {
            // Records of 53 bytes or more take this branch.
            byte[] cacheFileData = new byte[40];
            // Copies min(40, length - 51) bytes, so length 70 copies 19. The rest of the 40-byte
            // array stays zero.
            System.arraycopy(data, 51, cacheFileData, 0, Math.min(40, data.length - 51));
            bundle.putByteArray("cacheFileName", cacheFileData);
        } else  if(data.length > 50) {
            int counter;
            byte[] b = new byte[5];
            int m = 0;
            // Copies bytes 46..50, so b[1..2] and b[3..4] read below are data[47..48] and
            // data[49..50].
            for (counter = 46; counter < 51; counter++){
                b[m] = data[counter];
                m ++;
            }
            // ByteBuffer.wrap defaults to big-endian, matching the rest of the frame.
            int num = ByteBuffer.wrap(b).getShort(1) & 0xffff;
            int indexed = ByteBuffer.wrap(b).getShort(3) & 0xffff;
            byte[] cacheFileName = new byte[40];
            // If either number is zero, no cacheFileName key is written.
            if(num != 0 && indexed != 0) {
                // For example, num 3 and indexed 42 give 3, then the fixed text, then 00042. %05d
                // pads to five digits but does not truncate, so 123456 stays six digits. Locale.US
                // keeps the digits ASCII.
                String fileName =  num + "MEDIA-YUN" + String.format(Locale.US,"%05d",indexed);
                // getBytes uses the platform default charset. The result is cut to 40 bytes, and
                // any shorter name is zero-padded.
                byte[] fileNameBytes = fileName.getBytes();
                System.arraycopy(fileNameBytes,0,cacheFileName,0,Math.min(40,fileNameBytes.length));
                bundle.putByteArray("cacheFileName",cacheFileName);
            }
        }
        // Storage bytes start at offset 91: 13 bytes (91..103) when the record holds at least 104
        // bytes, and 26 bytes (91..116) from 117 bytes on. Each length check matches exactly the
        // bytes copied.
        if(data.length >= 104 ){
            byte[] supportStorage;
            if (data.length >=117){
               supportStorage = new byte[26];
            }else {
                supportStorage = new byte[13];
            }
            System.arraycopy(data,91,supportStorage,0,supportStorage.length);
            bundle.putByteArray("supportStoragebytes",supportStorage);
        }
        // Defaults to 0, and the key is always written. The signed int at 117..120 is read only
        // when the record holds 121 bytes.
        int timeLapsCounter = 0;
        if(data.length >= 121){
            timeLapsCounter = buffer.getInt(117);
        }


        bundle.putInt("takePhotoTimeLapsCounter",timeLapsCounter);
        // When remapping, cameraMode 0 becomes 2 and recordStatus 1 becomes 3. The other listed
        // branches keep their value, and unlisted values pass through unchanged.
        if (remapEnabled) {
            if (cameraMode == 0) {
                cameraMode = 2;
            } else if (cameraMode == 1) {
                cameraMode = 1;
            } else if (cameraMode == 2) {
                cameraMode = 2;
            }
            if (recordStatus == 0) {
                recordStatus = 0;
            } else if (recordStatus == 1) {
                recordStatus = 3;
            } else if (recordStatus == 2) {
                recordStatus = 2;
            }
        }
        // Shifts off the low 10 bits, then divides by 1024. For example, 8388608 gives 8192, then
        // 8.0. The shift is arithmetic, so a negative raw value stays negative.
        bundle.putFloat("totalCapacity", (float) (totalCapacity >> 10) / 1024);
        bundle.putFloat("freeCapacity", (float) (freeCapacity >> 10) / 1024);
        // Widened from the signed int at offset 12, so it keeps that int's sign.
        bundle.putLong("recordTime", recordTime);
        bundle.putInt("recordStatus", recordStatus);
        bundle.putInt("cameraMode", cameraMode);
        bundle.putInt("shutterNumerator", shutterNumerator);
        bundle.putInt("shutterDemominator", shutterDemominator);
        bundle.putInt("isoValue", isoValue);
        bundle.putInt("rgbR", rgbR);
        bundle.putInt("rgbG", rgbG);
        bundle.putInt("rgbB", rgbB);
        bundle.putInt("captureTimelapse", captureTimelapse);
        bundle.putInt("coordinateX", coordinateX);
        bundle.putInt("coordinateY", coordinateY);
        bundle.putInt("areaWidth", areaWidth);
        bundle.putInt("areaHeight", areaHeight);
        bundle.putInt("cameraScene", cameraScene);
        bundle.putInt("autoEVNumerator", autoEVNumerator);
        bundle.putInt("autoEVDenominator", autoEVDenominator);

        return bundle;
    }

    /**
     * Reads fields from offset 4 through 32, so records under 33 bytes are skipped. Every single
     * byte and short is masked to unsigned except evStep at 15, which stays signed, so byte FE
     * gives -2. The 32-bit values at 16 and 20 are masked into longs.
     */
    private static final Bundle parseCameraSettings(int tempSize, Bundle bundle, final byte[] data) {
        bundle.putBoolean("cameraSettingsDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;
        int wbMode = data[position] & 0xff;
        position += 1;
        int aeMode = data[position] & 0xff;
        position += 1;
        int meteingMode = data[position] & 0xff;
        position += 1;
        // photoWidth and photoHeight sit at 7 and 9, and photoAmount at 13. All three are
        // unaligned unsigned shorts.
        int photoWidth = buffer.getShort(position) & 0xffff;
        position += 2;
        int photoHeight = buffer.getShort(position) & 0xffff;
        position += 2;
        int photoFormat = data[position] & 0xff;
        position += 1;
        int photoMode = data[position] & 0xff;
        position += 1;
        int photoAmount = buffer.getShort(position) & 0xffff;
        position += 2;
        int evStep = data[position];
        position += 1;
        long interval_times = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        long photoTime = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        int dataLayers = data[position] & 0xff;
        position += 1;
        int gimbalPitch = data[position] & 0xff;
        position += 1;
        int gimbalYaw = data[position] & 0xff;
        position += 1;
        int currentNumsOfPanorama = data[position] & 0xff;
        position += 1;
        int totalNumsOfPanorama = data[position] & 0xff;
        position += 1;
        int hasTakenNumsOfPanorama = data[position] & 0xff;
        position += 1;
        int takenActionOfPanorama = data[position] & 0xff;
        position += 1;
        int takenActionOfContinuousShooting = data[position] & 0xff;
        position += 1;
        int audioSwitchState = data[position] & 0xff;

        // Remapping turns photoFormat 0, 1, 2 and 3 into 1, 2, 131 and 255. It also reorders
        // white-balance codes, so 1 becomes 6, 4 becomes 1, 5 becomes 4 and 7 becomes 5. Both
        // aeMode branches keep the value.
        if (remapEnabled) {
            if (photoFormat == 0) {
                photoFormat = 1;
            } else if (photoFormat == 1) {
                photoFormat = 2;
            } else if (photoFormat == 2) {
                photoFormat = 131;
            } else if (photoFormat == 3) {
                photoFormat = 0xFF;
            }
            if (aeMode == 0) {
                aeMode = 0;
            } else if (aeMode == 1) {
                aeMode = 1;
            }
            if (wbMode == 0) {
                wbMode = 0;
            } else if (wbMode == 1) {
                wbMode = 6;
            } else if (wbMode == 2) {
                wbMode = 2;
            } else if (wbMode == 3) {
                wbMode = 3;
            } else if (wbMode == 4) {
                wbMode = 1;
            } else if (wbMode == 5) {
                wbMode = 4;
            } else if (wbMode == 7) {
                wbMode = 5;
            } else if (wbMode == 99) {
                wbMode = 100;
            } else if (wbMode == 100) {
                wbMode = 99;
            }
        }

        bundle.putInt("wbMode", wbMode);
        bundle.putInt("aeMode", aeMode);
        bundle.putInt("meteingMode", meteingMode);
        bundle.putInt("photoWidth", photoWidth);
        bundle.putInt("photoHeight", photoHeight);
        bundle.putInt("photoFormat", photoFormat);
        bundle.putInt("photoMode", photoMode);
        bundle.putInt("photoAmount", photoAmount);
        bundle.putInt("evStep", evStep);
        bundle.putLong("interval_times", interval_times);
        bundle.putLong("photoTime", photoTime);
        bundle.putInt("dataLayers", dataLayers);
        bundle.putInt("gimbalPitch", gimbalPitch);
        bundle.putInt("gimbalYaw", gimbalYaw);
        bundle.putInt("currentNumsOfPanorama", currentNumsOfPanorama);
        bundle.putInt("totalNumsOfPanorama", totalNumsOfPanorama);
        bundle.putInt("hasTakenNumsOfPanorama", hasTakenNumsOfPanorama);
        bundle.putInt("takenActionOfPanorama", takenActionOfPanorama);
        bundle.putInt("takenActionOfContinuousShooting", takenActionOfContinuousShooting);
        bundle.putInt("audioSwitchState", audioSwitchState);

        return bundle;
    }

    /**
     * Copies 64 bytes from offset 4 through 67. As with the RGB histogram, a record shorter than
     * 68 bytes yields zeros and still sets the flag, since copyArray swallows the failure.
     */
    private static final Bundle parseHistogram(int tempSize, Bundle bundle, final byte[] data) {
        bundle.putBoolean("histogramDataEnable", true);
        int position = 4;
        byte[] temps = new byte[64];
        copyArray(data, position, temps, 0, temps.length);
        bundle.putByteArray("histogramGraphicsData", temps);
        return bundle;
    }

    /**
     * Reads ten signed 32-bit values from offset 4 through 43, so records under 44 bytes are
     * skipped. The part_ values go under local keys, and the block_ values go under locked keys.
     */
    private static final Bundle parseInfrared(int tempSize, Bundle bundle, final byte[] data) {
        bundle.putBoolean("infraredDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;
        int overall_center_tmpval = buffer.getInt(position);
        position += 4;
        int overall_max_tmpval = buffer.getInt(position);
        position += 4;
        int overall_min_tmpval = buffer.getInt(position);
        position += 4;
        int overall_avg_tmpval = buffer.getInt(position);
        position += 4;
        int part_center_tmpval = buffer.getInt(position);
        position += 4;
        int part_max_tmpval = buffer.getInt(position);
        position += 4;
        int part_min_tmpval = buffer.getInt(position);
        position += 4;
        int part_avg_tmpval = buffer.getInt(position);
        position += 4;
        int block_max_tmpval = buffer.getInt(position);
        position += 4;
        int block_min_tmpval = buffer.getInt(position);

        bundle.putInt("overallCenterTemperature", overall_center_tmpval);
        bundle.putInt("overallMaxTemperature", overall_max_tmpval);
        bundle.putInt("overallMinTemperature", overall_min_tmpval);
        bundle.putInt("overallAverageTemperature", overall_avg_tmpval);
        bundle.putInt("localCenterTemperature", part_center_tmpval);
        bundle.putInt("localMaxTemperature", part_max_tmpval);
        bundle.putInt("localMinTemperature", part_min_tmpval);
        bundle.putInt("localAverageTemperature", part_avg_tmpval);
        bundle.putInt("lockedMaxTemperature", block_max_tmpval);
        bundle.putInt("lockedMinTemperature", block_min_tmpval);
        return bundle;
    }

    /**
     * Reads unsigned bytes at offsets 4 and 5, so a record of 6 bytes, a payload size of 1 or
     * more, is enough.
     */
    private static final Bundle parseFocusAndIris(int tempSize, Bundle bundle, final byte[] data) {
        bundle.putBoolean("focusAndIrisDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;
        int forcusState = data[position] & 0xff;
        position += 1;
        int irisState = data[position] & 0xff;
        bundle.putInt("autoFocusState", forcusState);
        bundle.putInt("irisState", irisState);
        return bundle;
    }

    /**
     * Reads a base block from offset 4 through 23, needing 24 bytes. Two extra fields follow only
     * in longer records: a byte at 24 and a signed int at 25..28. Otherwise both stay 0 and the
     * flag is still set.
     */
    private static final Bundle parseCameraExtends(int tempSize, Bundle bundle, final byte[] data) {
        bundle.putBoolean("cameraExtendsDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;
        int iqValue = data[position] & 0xff;
        position += 1;
        int videoWidth = buffer.getShort(position) & 0xffff;
        position += 2;
        int videoHeight = buffer.getShort(position) & 0xffff;
        position += 2;
        int videoFps = data[position] & 0xff;
        position += 1;
        int video_data_rtsp_res_w = buffer.getShort(position) & 0xffff;
        position += 2;
        int video_data_rtsp_res_h = buffer.getShort(position) & 0xffff;
        position += 2;
        int video_data_rtsp_fps = data[position] & 0xff;
        position += 1;
        int photoQuality = data[position] & 0xff;
        position += 1;
        int flickerMode = data[position] & 0xff;
        position += 1;
        int video_data_manual_wb = data[position] & 0xff;
        position += 1;
        int video_data_encode_mode = data[position] & 0xff;
        position += 1;
        int video_data_system_mode = data[position] & 0xff;
        position += 1;
        int video_data_photo_ratio = data[position] & 0xff;
        position += 1;
        // The board temperature is the only unmasked byte here, so it is signed, -128..127.
        int video_data_board_temperature = data[position];
        position += 1;
        int video_data_slave_req_bind_flag = data[position] & 0xff;
        position += 1;
        int video_data_image_flip_angle = data[position] & 0xff;
        position += 1;
        int video_data_wdr_mode = 0;
        int video_data_dzoom = 0;
        // length > 28 is exactly what the int at 25..28 needs. A record of 25 to 28 bytes keeps
        // both defaults even though byte 24 exists.
        if (data.length > 28) {
            video_data_wdr_mode = data[position] & 0xff;
            position += 1;
            video_data_dzoom = buffer.getInt(position);
        }

        bundle.putInt("iqValue", iqValue);
        bundle.putInt("videoWidth", videoWidth);
        bundle.putInt("videoHeight", videoHeight);
        bundle.putInt("videoFps", videoFps);
        bundle.putInt("video_data_rtsp_res_w", video_data_rtsp_res_w);
        bundle.putInt("video_data_rtsp_res_h", video_data_rtsp_res_h);
        bundle.putInt("video_data_rtsp_fps", video_data_rtsp_fps);
        bundle.putInt("photoQuality", photoQuality);
        bundle.putInt("flickerMode", flickerMode);
        bundle.putInt("video_data_manual_wb", video_data_manual_wb);
        bundle.putInt("video_data_encode_mode", video_data_encode_mode);
        bundle.putInt("video_data_system_mode", video_data_system_mode);
        bundle.putInt("video_data_photo_ratio", video_data_photo_ratio);
        bundle.putInt("video_data_board_temperature", video_data_board_temperature);
        bundle.putInt("video_data_slave_req_bind_flag", video_data_slave_req_bind_flag);
        bundle.putInt("video_data_image_flip_angle", video_data_image_flip_angle);
        bundle.putInt("video_data_wdr_mode", video_data_wdr_mode);
        bundle.putInt("video_data_dzoom", video_data_dzoom);

        return bundle;
    }

    /**
     * Reads 32 unsigned fields from offset 4 through 81, so records under 82 bytes are skipped.
     * The seven 32-bit fields at 20, 26, 30, 34, 38, 42 and 46 are masked into longs. The 25
     * shorts are masked to 0..65535.
     */
    private static final Bundle parseCvData(int tempSize, Bundle bundle, final byte[] data) {
        bundle.putBoolean("cvDataEnable", true);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int position = 4;

        int cv_data_x = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_y = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_width = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_height = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_track = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_learn = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_tracked = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_detected = buffer.getShort(position) & 0xffff;
        position += 2;
        // The lost count at 20 is followed by a short at 24, which leaves the next five ints at
        // offsets 26 to 49.
        long cv_data_lost_num = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        int cv_data_ot_stop = buffer.getShort(position) & 0xffff;
        position += 2;
        long cv_data_model_var = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        long cv_data_real_var = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        long cv_data_candidate_box_num = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        long cv_data_detect_pass_var_num = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        long cv_data_detect_pass_ferns_num = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        long cv_data_detect_pass_nn_num = buffer.getInt(position) & 0xFFFFFFFFL;
        position += 4;
        int cv_data_positive_sample_num = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_negative_sample_num = buffer.getShort(position) & 0xffff;
        position += 2;
        int cv_data_model_w_scale = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_model_h_scale = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_real_w_scale = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_real_h_scale = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_omwIw_ratio_valid = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_omhIh_ratio_valid = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_om_ratio_valid = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_ot_valid_range_far = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_ot_valid_range_near = buffer.getShort(position) & 0xffff;
        position += 2;
        int invalid_real_range_far_count = buffer.getShort(position) & 0xffff;
        position += 2;
        int invalid_real_range_near_count = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_run_time_per_frame = buffer.getShort(position) & 0xffff;
        position += 2;
        int data_distance_camera_to_image_center = buffer.getShort(position) & 0xffff;
        position += 2;
        // The pitch angle is masked like the rest, so it is stored as 0..65535 rather than signed.
        int data_real_pitch_angle = buffer.getShort(position) & 0xffff;


        bundle.putInt("cv_data_x", cv_data_x);
        bundle.putInt("cv_data_y", cv_data_y);
        bundle.putInt("cv_data_width", cv_data_width);
        bundle.putInt("cv_data_height", cv_data_height);
        bundle.putInt("cv_data_track", cv_data_track);
        bundle.putInt("cv_data_learn", cv_data_learn);
        bundle.putInt("cv_data_tracked", cv_data_tracked);
        bundle.putInt("cv_data_detected", cv_data_detected);
        bundle.putLong("cv_data_lost_num", cv_data_lost_num);
        bundle.putInt("cv_data_ot_stop", cv_data_ot_stop);
        bundle.putLong("cv_data_model_var", cv_data_model_var);
        bundle.putLong("cv_data_real_var", cv_data_real_var);
        bundle.putLong("cv_data_candidate_box_num", cv_data_candidate_box_num);
        bundle.putLong("cv_data_detect_pass_var_num", cv_data_detect_pass_var_num);
        bundle.putLong("cv_data_detect_pass_ferns_num", cv_data_detect_pass_ferns_num);
        bundle.putLong("cv_data_detect_pass_nn_num", cv_data_detect_pass_nn_num);
        bundle.putInt("cv_data_positive_sample_num", cv_data_positive_sample_num);
        bundle.putInt("cv_data_negative_sample_num", cv_data_negative_sample_num);
        bundle.putInt("cv_data_model_w_scale", cv_data_model_w_scale);
        bundle.putInt("data_model_h_scale", data_model_h_scale);
        bundle.putInt("data_real_w_scale", data_real_w_scale);
        bundle.putInt("data_real_h_scale", data_real_h_scale);
        bundle.putInt("data_omwIw_ratio_valid", data_omwIw_ratio_valid);
        bundle.putInt("data_omhIh_ratio_valid", data_omhIh_ratio_valid);
        bundle.putInt("data_om_ratio_valid", data_om_ratio_valid);
        bundle.putInt("data_ot_valid_range_far", data_ot_valid_range_far);
        bundle.putInt("data_ot_valid_range_near", data_ot_valid_range_near);
        // Both invalid-range counts are stored under keys with a data_ prefix that their variables
        // lack.
        bundle.putInt("data_invalid_real_range_far_count", invalid_real_range_far_count);
        bundle.putInt("data_invalid_real_range_near_count", invalid_real_range_near_count);
        bundle.putInt("data_run_time_per_frame", data_run_time_per_frame);
        bundle.putInt("data_distance_camera_to_image_center", data_distance_camera_to_image_center);
        bundle.putInt("data_real_pitch_angle", data_real_pitch_angle);

        return bundle;
    }

    /**
     * Accepts any array type through Object. Because it catches every Exception, including those
     * for a null array or a bad range, callers get no signal when a copy fails.
     */
    private static void copyArray(Object src, int srcpos, Object dest, int destpos, int length) {
        try {
            System.arraycopy(src, srcpos, dest, destpos, length);
        } catch (Exception e) {
            // a failed copy leaves the destination as it is
        }
    }

}
