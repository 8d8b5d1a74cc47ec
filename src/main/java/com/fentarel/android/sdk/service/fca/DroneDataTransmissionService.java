/*
 * Runs a background receive loop that turns incoming packets into local broadcasts for other parts
 * of the app. On creation the service starts a ReceiveThread that repeatedly calls
 * native_recvfrom(48) on the shared NativeClient and uses the byte at index 3 to pick a decoder.
 * Each decoder copies fields into a Bundle and sends one Intent, with its own action, through
 * LocalBroadcastManager, so delivery stays inside this process. The loop runs until onDestroy
 * clears the shared running flag. Packets with an unknown type byte are dropped.
 */
package com.fentarel.android.sdk.service.fca;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.sdk.net.NativeClient;
import com.fentarel.android.sdk.telemetry.TelemetryParser;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DroneDataTransmissionService extends Service {
	/**
	 * Written by the main thread in onDestroy and read by the receive thread; volatile makes the
	 * change visible across threads.
	 */
	private volatile boolean running = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// Each onCreate starts one new receive thread.
		new ReceiveThread().start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loop checks this only between receives, so the thread ends after the current
		// native_recvfrom call returns or times out.
		running = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service must be started to run.
		return null;
	}

	/**
	 * Inner class, so it reads the outer running flag and uses the service's application context
	 * for broadcasts.
	 */
	private class ReceiveThread extends Thread {
		@Override
		public void run() {

			byte[] mByte;

			while (running) {
				// A SocketTimeoutException or RuntimeException in one iteration is swallowed and
				// the loop reads again. This includes the ArrayIndexOutOfBoundsException from a
				// packet too short for the offsets read below.
				try {
					mByte = NativeClient.getInstance().getClient()
							.native_recvfrom(48);

					if (mByte != null && mByte.length > 0) {
						// Telemetry packets are decoded entirely by TelemetryParser.
						if (mByte[3] == (byte) 0x02) {
							Bundle bundle = TelemetryParser.parse(mByte);
							Intent intent = new Intent("com.fentarel.android.action.READ_FLIGHT_DATA");
							intent.putExtras(bundle);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						} else if (mByte[3] == 0x14) {
							// Reads signed little-endian shorts at absolute offsets 5, 7 and 9.
							// The buffer position does not move, and each value is sign-extended
							// to int.
							ByteBuffer byteBuffer = ByteBuffer.wrap(mByte);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
							int fd = byteBuffer.getShort(5);
							int angle = byteBuffer.getShort(7);
							int journeyStatus = byteBuffer.getShort(9);
							Bundle bundle = new Bundle();
							bundle.putInt("distance", fd);
							// Integer division truncates toward zero, so a raw 4550 becomes 45 and
							// -4550 becomes -45.
							bundle.putInt("angle", angle / 100);
							bundle.putInt("journeyStatus", journeyStatus);
							Intent intent = new Intent("com.fentarel.android.action.READ_DISTANCE_DATA");
							intent.putExtras(bundle);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						} else if (mByte[3] == (byte) 0x0F) {
							// Java bytes are signed, so raw values from 0x80 to 0xFF reach
							// receivers as negative ints (0xFF becomes -1).
							int type = mByte[4];
							int total_step = mByte[5];
							int cur_step = mByte[6];
							int total_progress = mByte[7];
							int cur_progress = mByte[8];
							int complete = mByte[9];
							Bundle bundle = new Bundle();
							bundle.putInt("calibration_type", type);
							bundle.putInt("calibration_total_step", total_step);
							bundle.putInt("calibration_cur_step", cur_step);
							bundle.putInt("calibration_total_progress", total_progress);
							bundle.putInt("calibration_cur_progress", cur_progress);
							bundle.putInt("calibration_complete", complete);
							Intent intent = new Intent("com.fentarel.android.action.READ_CALIBRATION_DATA");
							intent.putExtras(bundle);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						} else if (mByte[3] == (byte) 0x0b) {
							ByteBuffer byteBuffer = ByteBuffer.wrap(mByte);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
							int droneVersionCode = byteBuffer.getShort(4);
							// This is a single byte placed between two shorts, so the shorts that
							// follow start at odd offsets 7 through 19.
							int droneArgusNums = mByte[6];
							int defaultTakeOffDistance = byteBuffer.getShort(7);
							int defaultTakeOffHeight = byteBuffer.getShort(9);
							int lossGpsFixType = byteBuffer.getShort(11);
							int goHomeHeight = byteBuffer.getShort(13);
							int maxFlyingHeight = byteBuffer.getShort(15);
							int maxFlyingDistance = byteBuffer.getShort(17);
							int maxFlyingSpeed = byteBuffer.getShort(19);
							Bundle bundle = new Bundle();
							bundle.putInt("droneVersionCode", droneVersionCode);
							bundle.putInt("droneArgusNums", droneArgusNums);
							bundle.putInt("defaultTakeOffDistance", defaultTakeOffDistance);
							bundle.putInt("defaultTakeOffHeight", defaultTakeOffHeight);
							bundle.putInt("lossGpsFixType", lossGpsFixType);
							bundle.putInt("goHomeHeight", goHomeHeight);
							bundle.putInt("maxFlyingHeight", maxFlyingHeight);
							bundle.putInt("maxFlyingDistance", maxFlyingDistance);
							bundle.putInt("maxFlyingSpeed", maxFlyingSpeed);
							Intent intent = new Intent("com.fentarel.android.action.READ_DRONE_SETTINGS_DATA");
							intent.putExtras(bundle);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						} else if (mByte[3] == (byte) 0x09) {
							int droneSetSuccessNums = mByte[4];
							int droneSetResult = mByte[5];
							Bundle bundle = new Bundle();
							bundle.putInt("droneSetSuccessNums", droneSetSuccessNums);
							bundle.putInt("droneSetResult", droneSetResult);
							Intent intent = new Intent("com.fentarel.android.action.READ_DRONE_SETTINGS_ACK");
							intent.putExtras(bundle);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						} else if (mByte[3] == (byte) 0x11) {
							// The byte at index 8 is not read.
							int mode = mByte[4];
							int mnConfig = mByte[5];
							int mnMissStart = mByte[6];
							int mnairp_nums = mByte[7];
							int mn_FuncConfig = mByte[9];

							Bundle bundle = new Bundle();
							bundle.putInt("nofly_zone_query_status", mnMissStart);
							bundle.putInt("nofly_zone_nums", mnairp_nums);
							// Masking before the shift keeps only the wanted bit, even though the
							// byte was sign-extended, so each flag is 0 or 1. For example, 0xC5
							// gives ugly 1, fine 0, stable 1, use 1 and enable 1.
							bundle.putInt("gps_data_current_location_ugly", (mn_FuncConfig & 0x01));
							bundle.putInt("gps_data_current_location_fine", (mn_FuncConfig & 0x02) >> 1);
							bundle.putInt("gps_data_current_stable_status", (mn_FuncConfig & 0x04) >> 2);
							bundle.putInt("gps_data_current_use_status", (mn_FuncConfig & 0x40) >> 6);
							bundle.putInt("gps_data_current_enable_status", (mn_FuncConfig & 0x80) >> 7);
							// Bit fields of the config byte
							int nJamState = (mnConfig & 0x01);
							int nAutoSwtch = (mnConfig & 0x02) >> 1;
							// Bits 4 to 7 give a count from 0 to 15; the mask discards the
							// sign-extended upper bits.
							int nsubmitBd = (mnConfig & 0xf0) >> 4;
							int nzone_data_current_status = ((mnConfig & 0x04) >> 2);
							// The airport count, status and warning keys are added only when mode
							// and the query status are both 1. Otherwise receivers see only the
							// five GPS flags and two counts above.
							if (mode == 1 && mnMissStart == 1) {
								bundle.putInt("nofly_zone_airport_nums", nsubmitBd);
								if (nzone_data_current_status == 0) {

									bundle.putInt("nofly_zone_data_current_status", 0);

									// Gives warning type 2 for jam without auto switch, 3 for jam
									// with auto switch, and 1 for no jam, no switch and a nonzero
									// count; any other mix adds no warning key. Example: config
									// 0x31 gives jam 1, switch 0, count 3 and status 0, so type is
									// 2 and the airport count is 3.
									if (nJamState == 1 && nAutoSwtch == 0)
										bundle.putInt("nofly_zone_warning_type", 2);
									if (nJamState == 1 && nAutoSwtch == 1)
										bundle.putInt("nofly_zone_warning_type", 3);

									if (nJamState == 0 && nAutoSwtch == 0 && nsubmitBd > 0) {
										bundle.putInt("nofly_zone_warning_type", 1);
									}
								} else {
									// Only reached when bit 2 is set, so the stored status is 1.
									bundle.putInt("nofly_zone_data_current_status", nzone_data_current_status);
								}
							}
							Intent intent = new Intent("com.fentarel.android.action.READ_NO_FLY_ZONE_DATA");
							intent.putExtras(bundle);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						}
					}

				} catch (SocketTimeoutException | RuntimeException ignore) {

				}
			}
		}
	}
}
