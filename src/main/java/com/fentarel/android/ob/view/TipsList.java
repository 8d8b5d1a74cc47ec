/*
 * Turns drone status codes and posted text into a vertical list of warning items, and speaks some
 * of them aloud. Callers on any thread use the static post and clear methods, which wrap the
 * request in a Message for the shared handler; the handler then changes noticeItems and the
 * adapter on its own looper. parseErrorCode parses a "(group,code[,subCode])" string, picks a text
 * and a NoticeType, checks it against the flight state, and appends it. A local broadcast receiver
 * keeps mainMode, subMode and loggingData current and drops notices that no longer apply.
 * getControlMode, getDetailText and isNoticeAllowed read that cached state, so the text and filter
 * results depend on which broadcasts have already arrived.
 */
package com.fentarel.android.ob.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.DroneSettingsFragment;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.adapter.WarningAdapter;
import com.fentarel.android.ob.adapter.WarningAdapter.WarningMessage;
import com.fentarel.android.ob.camera.camera.CameraBaseFragment;
import com.fentarel.android.ob.common.MessageCodes;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.DynamicHomeManager;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.CameraErrorTips;
import com.fentarel.android.ob.util.VoiceReminder;
import com.fentarel.android.sdk.drone.property.LoggingData;

import java.util.ArrayList;
import java.util.ListIterator;

import fentarel.android.map.efence.MapEFenceFunAdapter;

/**
 * List of drone notices and tips, fed by static post methods and by
 * drone broadcasts.
 */
public class TipsList extends RecyclerView {
    /**
     * The most recently constructed TipsList, set in init; the static post methods and the handler
     * act on this view alone.
     */
    public static TipsList instance;
    /**
     * Created in init after instance is set, so a non-null handler means instance is non-null;
     * every static post method returns early while it is still null.
     */
    public static Handler handler;

    /**
     * Kept so the geofence dialog, the voice reminder and the broadcast manager can be reached
     * after construction.
     */
    private Context context;
    private WarningAdapter adapter;
    /**
     * The list handed to the adapter; the handler and removeNotice edit it directly and then tell
     * the adapter it changed.
     */
    private ArrayList<WarningMessage> noticeItems;
    /**
     * The notice last chosen by parseErrorCode or postNoticeOfType; getDetailText and
     * isNoticeAllowed branch on it. It is reset to FentarelNoticeIdUnknown on clear.
     */
    private NoticeType currentNotice = NoticeType.FentarelNoticeIdUnknown;
    /**
     * The last value returned by getControlMode, cached by the methods that call it; values run 0
     * to 6 and 0 means no logging data yet.
     */
    private int controlMode;
    /**
     * Holds getGimbalStatus() from the last getDetailText call; -1 until then and again after a
     * clear.
     */
    private int gpsState;
    /**
     * Copied from each heartbeat broadcast, defaulting to 0; mainMode 1 or 2 forces control mode
     * 2, and subMode 5 changes the detail text and mutes the low-battery voice.
     */
    private int mainMode, subMode;
    /**
     * The latest logging data from the broadcast receiver, or null until one arrives or when the
     * extra is missing; getControlMode and isNoticeAllowed treat null as "not in GPS mode".
     */
    private LoggingData loggingData;
    /**
     * Makes the manual-mode tip and voice fire once per armed manual spell; the receiver clears it
     * when the drone is disarmed, leaves manual state or reports position state 1.
     */
    private Boolean manualModeTipShown = false;
    /**
     * Stops a second geofence dialog being built while one is open; each dialog button sets it
     * back to false.
     */
    private Boolean geofenceDialogShown = false;
    /**
     * Kept so onAttachedToWindow can register the receiver again with the same three actions.
     */
    private IntentFilter noticeFilter;

    public TipsList(Context context) {
        this(context, null);
    }

    public TipsList(final Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so init runs exactly once per view, after the RecyclerView base
     * is set up.
     */
    public TipsList(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }



    /**
     * Sets up the list, the layout, the camera status hook, the broadcast receiver and the
     * handler. Because it overwrites the static instance and handler, a newer TipsList takes all
     * static posts away from an older one.
     */
    private void init(Context context) {
        instance = this;
        this.context = context;
        noticeItems = new ArrayList<WarningMessage>();
        adapter = new WarningAdapter(noticeItems);
        controlMode = 0;
        // -1 marks "not read yet"; getDetailText replaces it before use.
        gpsState = -1;
        setItemAnimator(new DefaultItemAnimator());

        // Vertical layout with scrolling turned off, so the view shows only the items that fit its
        // height.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        adapter = new WarningAdapter(noticeItems);
        setLayoutManager(layoutManager);
        // Leaves a 10 px gap under every item and 10 px above the first one (position 0), so items
        // are spaced evenly with a margin at the top.
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = 0;
                outRect.right = 0;
                outRect.bottom = 10;

                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.top = 10;
            }
        });

        // Routes camera status text into this list as type-1 tips; the callback is static, so the
        // newest TipsList receives it.
        CameraBaseFragment.statusCallback = new CameraBaseFragment.StatusCallback() {
            @Override
            public void onStatus(String text) {
                postTip(text, 1);
            }
        };

        setAdapter(adapter);

        // The receiver reacts only to these three local actions: heartbeat, logging data and
        // extended system state.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.MSG_ID_HEARTBEAT");
        filter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA");
        filter.addAction("com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE");
        noticeFilter = filter;
        LocalBroadcastManager.getInstance(context).registerReceiver(noticeReceiver, filter);

        // Handles the what codes the post methods send: 0 adds a plain tip, 1 clears the list, 2
        // replaces a typed notice. Created with no Looper, it uses the looper of the thread that
        // runs init, so list changes happen on that thread whatever thread posted.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Plain tip: tagged FentarelNoticeIdUnknown, with the caller's tag as its
                    // type.
                    case 0: {
                        Bundle bundle = msg.getData();
                        WarningMessage warning = new WarningMessage(bundle.getString("content"),
                                bundle.getInt("type"), NoticeType.FentarelNoticeIdUnknown);

                        // indexOf uses WarningMessage.equals, so an item equal to one already
                        // listed is not added again; otherwise the current size is passed as the
                        // insert position, placing it last.
                        if (instance.noticeItems.indexOf(warning) == -1) {
                            instance.adapter.insertMessage(instance.noticeItems.size(), warning);
                        }
                    }
                    break;

                    // Clear also resets the cached control mode, gps state and current notice, so
                    // the next parse starts without stale state.
                    case 1: {
                        instance.controlMode = 0;
                        instance.gpsState = -1;
                        instance.currentNotice = NoticeType.FentarelNoticeIdUnknown;
                        // The ListIterator removes items safely while it walks; a plain for-each
                        // loop with remove would throw ConcurrentModificationException.
                        ListIterator<WarningMessage> iter = instance.noticeItems.listIterator();
                        while (iter.hasNext()) {
                            int type = iter.next().getType();

                            // items of type 3 and 4 survive a clear
                            if (type != 3
                                    && type != 4) {
                                iter.remove();
                            }
                        }
                        // One full refresh after the bulk removal, since single removals were not
                        // reported to the adapter.
                        instance.adapter.notifyDataSetChanged();
                    }
                    break;

                    case 2: {
                        Bundle bundle = msg.getData();
                        // The NoticeType travels in the bundle, as given to postNoticeOfType.
                        NoticeType notice = (NoticeType) bundle.getSerializable("notice");
                        WarningMessage warning = new WarningMessage(bundle.getString("content"),
                                bundle.getInt("type"), notice);
                        // Removes every item with the same NoticeType before adding, so a new text
                        // for a notice replaces the old one instead of stacking; this removal
                        // refreshes the adapter too.
                        removeNotice(notice);

                        if (instance.noticeItems.indexOf(warning) == -1) {
                            instance.adapter.insertMessage(instance.noticeItems.size(), warning);
                        }

                    }
                    break;
                }
            }
        };
        CameraErrorTips.registerCameraErrorListener(context);
    }
    /**
     * Queues a plain tip whose type is the given tag. It does nothing when no TipsList has been
     * built, and tip content is not checked here.
     */
    public static void postTip(String tip, int tag) {
        if (handler == null) {
            return;
        }

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", tag);
        bundle.putString("content", tip);
        msg.what = 0;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The same as postTip with tag 1.
     */
    public static void postInfo(String tips) {
        if (handler == null) {
            return;
        }

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putString("content", tips);
        msg.what = 0;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * A typed notice with type 1; see postNoticeOfType.
     */
    public static void postNotice(String tip, NoticeType tipListener) {
        postNoticeOfType(tip, tipListener, 1);
    }

    /**
     * Queues a notice that replaces any listed item with the same NoticeType. currentNotice is set
     * right away on the caller's thread, before the handler runs, so a parseErrorCode in between
     * can overwrite it.
     */
    public static void postNoticeOfType(String msgText, NoticeType tipListener, int type) {
        if (handler == null) {
            return;
        }

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("content", msgText);
        bundle.putSerializable("notice", tipListener);
        instance.currentNotice = tipListener;
        msg.what = 2;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Queues a clear; items of type 3 and 4 stay, as the handler shows.
     */
    public static void clearMessages() {
        if (handler == null) {
            return;
        }

        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Parses a code of the form (group,code) or (group,code,subCode) and shows
     * the matching notice.
     */
    public void parseErrorCode(String text) {
        // Only text that starts with "(" and contains a comma is handled; any other input returns
        // with no effect.
        if ((text.indexOf("(") != -1 || text.indexOf(")") != -1)
                && (text.indexOf("(") == 0 && text.indexOf(",") != -1)) {
            // Keeps the part from the opening "(" up to and including the first ")"; anything
            // after it is ignored. With no ")" the end index becomes 0 and content is empty.
            String content = text.substring(text.indexOf("("), text.indexOf(")") + 1);
            int groupId;
            int code;
            int subCode = -1;

            int index = content.indexOf(",");
            // content ends at ")" whenever one exists, so this return fires only in the empty
            // case: indexOf gives -1 and length - 1 is also -1.
            if(index == content.length() -1)
                return;
            String noBrachContent = content.replace(",", "");
            // Counts commas by length difference; for "(2,90,7)" that is 8 - 6 = 2. Each part must
            // be a decimal integer, otherwise Integer.valueOf throws NumberFormatException.
            int commasCount = content.length() - noBrachContent.length();
            // The group is the digits between "(" and the first comma; "(2,90,7)" gives 2.
            groupId = Integer.valueOf(content.substring(1, index));

            if (commasCount == 1) {
                code = Integer.valueOf(content.substring(index + 1, content.indexOf(")")));
            } else if (commasCount == 2) {
                // For "(2,90,7)": index 2, subCodeIndex 5, so code is "90" and subCode is "7".
                int subCodeIndex = content.indexOf(",", index + 1);
                code = Integer.valueOf(content.substring(index + 1, subCodeIndex));

                subCode = Integer.valueOf(content.substring(subCodeIndex + 1, content.indexOf(")")));
            } else {
                // Three or more commas give code -1 and subCode -1, which then run through the
                // branches below like any other code.
                code = -1;
                subCode = -1;
            }

            // The group sets the item's level (used as its type): 1→0, 2→1, 3→2. Any other group,
            // or any branch below that sets -1, means nothing is shown or spoken.
            int level;
            if (groupId == 1) {
                level = 0;
            } else if (groupId == 2) {
                level = 1;
            } else if (groupId == 3) {
                level = 2;
            } else {
                level = -1;
            }

            // Falls back to the raw text when no branch below picks a resource string.
            String message = text;

            // Each branch maps one code to a text and a NoticeType. The first match wins, so the
            // order matters where a later test does not compare the code.
            if (code == MessageCodes.protocolCode1) {
                message = getResourceString(R.string.drone_warning_gyroscope_init_failed);
                currentNotice = NoticeType.FentarelNoticeInitGyroFail;
            } else if (code == MessageCodes.protocolCode2Alt) {
                message = getResourceString(R.string.drone_warning_compass_init_failed);
                currentNotice = NoticeType.FentarelNoticeInitCompassFail;
            } else if (code == MessageCodes.protocolCode3Alt) {
                message = getResourceString(R.string.drone_warning_gps_init_failed);
                currentNotice = NoticeType.FentarelNoticeInitGpsFail;
            } else if (code == MessageCodes.protocolCode4Alt) {
                message = getResourceString(R.string.drone_warning_barometer_init_failed);
                currentNotice = NoticeType.FentarelNoticeInitBaroFail;
            } else if (code == MessageCodes.protocolCode5Alt) {
                message = getResourceString(R.string.drone_warning_ESC_init_failed);
                currentNotice = NoticeType.FentarelNoticeInitEscFail;
            } else if (code == MessageCodes.protocolCode6Alt) {
                message = getResourceString(R.string.drone_warning_accelerometer_need_calibration);
                currentNotice = NoticeType.FentarelNoticeInitAccelerUncalibrated;
            } else if (code == MessageCodes.protocolCode7Alt) {
                // The same NoticeType either way; only the wording depends on whether the drone is
                // armed.
                if (DeviceHelper.getInstance().isArmed()) {
                    message = getResourceString(R.string.drone_warning_geomagnetic_interfence_armed);
                } else {
                    message = getResourceString(R.string.drone_warning_geomagnetic_interfence);
                }
                currentNotice = NoticeType.FentarelNoticeInitMagDisturbed;
            } else if (code == MessageCodes.protocolCode9Alt) {
                message = getResourceString(R.string.drone_warning_geomagnetic_uncalibrated);
                currentNotice = NoticeType.FentarelNoticeInitMagUncalibrated;
            } else if (code == MessageCodes.protocolCode11Alt) {
                message = getResourceString(R.string.drone_tip_take_off);
                currentNotice = NoticeType.FentarelNoticeTakingOff;
            } else if (code == MessageCodes.protocolCode12Alt) {
                message = getResourceString(R.string.drone_warning_no_fly_zone);
                currentNotice = NoticeType.FentarelNoticeTakeOffNoFlyZone;
            } else if (code == MessageCodes.protocolCode13Alt) {
                message = getResourceString(R.string.drone_warning_no_fly_bufer_zone);
                currentNotice = NoticeType.FentarelNoticeTakeOffNoFlyBufferZone;
            } else if (code == MessageCodes.protocolCode14Alt) {
                // When any mode is forced in settings, this tip is suppressed by setting level -1.
                if (DroneSettingsFragment.isAnyModeForced()) {
                    level = -1;
                }
                message = getResourceString(R.string.drone_tip_take_off_point_record);
                currentNotice = NoticeType.FentarelNoticeTakeOffRecordPoint;
            } else if (code == MessageCodes.protocolCode52) {
                message = getResourceString(R.string.drone_tip_landing);
                currentNotice = NoticeType.FentarelNoticeLanding;
            } else if (code == MessageCodes.protocolCode90) {
                currentNotice = NoticeType.FentarelNoticeTakeOffArmDenied;
                // Without a third part subCode stays -1 and the generic arm-denied text is used;
                // an unknown subCode falls back to the same text.
                if (subCode == -1) {
                    message = getResourceString(R.string.drone_tip_take_off_arm_denied);
                } else if (subCode == MessageCodes.protocolCode1Alt) {
                    message = getResourceString(R.string.drone_tip_arm_denied_inverted);
                } else if (subCode == MessageCodes.protocolCode2) {
                    message = getResourceString(R.string.drone_tip_arm_denied_usb_connected);
                } else if (subCode == MessageCodes.protocolCode6) {
                    message = getResourceString(R.string.drone_tip_arm_denied_magnetometer_error);
                } else if (subCode == MessageCodes.protocolCode7) {
                    message = getResourceString(R.string.drone_tip_arm_denied_magnetometer_uncalibrated);
                } else if (subCode == MessageCodes.protocolCode8) {
                    message = getResourceString(R.string.drone_tip_arm_denied_accelerometer_error);
                } else if (subCode == MessageCodes.protocolCode9) {
                    message = getResourceString(R.string.drone_tip_arm_denied_accelerometer_uncalibrated);
                } else if (subCode == MessageCodes.protocolCode10) {
                    message = getResourceString(R.string.drone_tip_arm_denied_gyrometer_error);
                } else if (subCode == MessageCodes.protocolCode11) {
                    message = getResourceString(R.string.drone_tip_arm_denied_gyrometer_uncalibrated);
                } else if (subCode == MessageCodes.protocolCode12) {
                    message = getResourceString(R.string.drone_tip_arm_denied_barometer_error);
                } else if (subCode == MessageCodes.protocolCode13) {
                    message = getResourceString(R.string.drone_tip_arm_denied_barometer_uncalibrated);
                } else if (subCode == MessageCodes.protocolCode16) {
                    message = getResourceString(R.string.drone_tip_arm_denied_gps_error);
                } else if (subCode == MessageCodes.protocolCode17) {
                    message = getResourceString(R.string.drone_tip_arm_denied_ekf_check_error);
                } else if (subCode == MessageCodes.protocolCode25) {
                    message = getResourceString(R.string.drone_tip_arm_denied_accelerometer_temp_low);
                } else {
                    message = getResourceString(R.string.drone_tip_take_off_arm_denied);
                }
                // Arm-denied is always shown at level 1, whatever group came in.
                level = 1;
            } else if (code == MessageCodes.protocolCode93) {
                message = getResourceString(R.string.drone_warning_reach_half_meter_no_fly_zone);
                currentNotice = NoticeType.FentarelNoticeLandingReachHalfMeter;
            } else if (code == MessageCodes.protocolCode21Alt) {
                message = getResourceString(R.string.drone_tip_max_altitude);
                currentNotice = NoticeType.FentarelNoticeFlyingMaxAltitude;
            } else if (code == MessageCodes.protocolCode22Alt) {
                message = getResourceString(R.string.drone_warning_cannot_go_future);
                currentNotice = NoticeType.FentarelNoticeFlyingNoFlyZone;
            } else if (code == MessageCodes.protocolCode23Alt) {
                message = getResourceString(R.string.drone_warning_fly_to_no_fly_buffer_zone);
                currentNotice = NoticeType.FentarelNoticeFlyingNoFlyBufferZone;
            } else if (code == MessageCodes.protocolCode24Alt) {
                message = getResourceString(R.string.drone_notice_gps_signal_weak);
                currentNotice = NoticeType.FentarelNoticeFlyingGpsSignalWeak;
            } else if (code == MessageCodes.protocolCode25Alt) {
                if (DroneSettingsFragment.isAnyModeForced()) {
                    level = -1;
                }
                message = getResourceString(R.string.drone_tip_sport_mode);
                currentNotice = NoticeType.FentarelNoticeFlyingSportMode;
            } else if (code == MessageCodes.protocolCode26) {
                // Refreshes the cached control mode; in mode 3, or when a mode is forced, the
                // angle-mode tip is suppressed.
                controlMode = getControlMode();
                if (controlMode == 3) {
                    level = -1;
                }
                if (DroneSettingsFragment.isAnyModeForced()) {
                    level = -1;
                }
                message = getResourceString(R.string.drone_tip_angle_mode);
                currentNotice = NoticeType.FentarelNoticeFlyingAngleMode;
            } else if (code == MessageCodes.protocolCode27) {
                if (DroneSettingsFragment.isAnyModeForced()) {
                    level = -1;
                }

                message = getResourceString(R.string.drone_tip_IPS_mode);
                currentNotice = NoticeType.FentarelNoticeFlyingIpsMode;
            } else if (code == MessageCodes.protocolCode28) {
                message = getResourceString(R.string.drone_tip_manual_mode);
                currentNotice = NoticeType.FentarelNoticeFlyingManualMode;
            } else if (code == MessageCodes.protocolCode29) {
                message = getResourceString(R.string.drone_notice_low_battery);
                currentNotice = NoticeType.FentarelNoticeFlyingLowBattery;
            } else if (code == MessageCodes.protocolCode30) {
                message = getResourceString(R.string.drone_warning_auto_RTL);
                currentNotice = NoticeType.FentarelNoticeFlyingRtlForLowBattery;
            } else if (code == MessageCodes.protocolCode31) {
                message = getResourceString(R.string.drone_warning_extremely_low_battery);
                currentNotice = NoticeType.FentarelNoticeFlyingExtremeLowBattery;
            } else if (code == MessageCodes.protocolCode32) {
                message = getResourceString(R.string.drone_warning_emergency_shutdown_motors);
                currentNotice = NoticeType.FentarelNoticeFlyingEmergencyShutdown;
            } else if (code == MessageCodes.protocolCode33) {
                message = getResourceString(R.string.drone_warning_arming_denied_low_battery);
                currentNotice = NoticeType.FentarelNoticeFlyingArmingDeniedForLowBattery;
            } else if (code == MessageCodes.protocolCode61) {
                message = getResourceString(R.string.drone_warning_emergency_motor_error);
                currentNotice = NoticeType.FentarelNoticeFlyingMotorError;
            } else if (code == MessageCodes.protocolCode51) {
                // Picks the return target text from whether DynamicHomeManager reports a stable
                // signal, and tags it with the matching NoticeType.
                if (DynamicHomeManager.getInstance().isSignalStable()) {
                    message = getResourceString(R.string.drone_tip_RTL_dynamic_point);
                    currentNotice = NoticeType.FentarelNoticeRtlToDynamicPoint;
                } else {
                    message = getResourceString(R.string.drone_tip_RTL_take_off_point);
                    currentNotice = NoticeType.FentarelNoticeRtlToTakeOffPoint;
                }
            } else if (code == MessageCodes.protocolCodeRtlDynamic) {
                message = getResourceString(R.string.drone_tip_RTL_dynamic_point);
                currentNotice = NoticeType.FentarelNoticeRtlToDynamicPoint;
            } else if (code == MessageCodes.protocolCode34) {
                message = getResourceString(R.string.drone_violate_geofence);
                currentNotice = NoticeType.FentarelNoticeGeofenceViolated;
            } else if (code == MessageCodes.protocolCode35) {
                // Only while disarmed, and only if no geofence dialog is already up. This code
                // never adds a list item, because level is set to -1 below.
                if (!DeviceHelper.getInstance().isArmed()) {
                    if (!geofenceDialogShown) {
                        geofenceDialogShown = true;
                        final MessageDialog geofenceDialog = new MessageDialog(context);
                        geofenceDialog.setCancelable(false);
                        geofenceDialog.setMessageRes(R.string.drone_violate_geofence_dialot_text);
                        // context is cast to HomePageActivity here, so this view must live in that
                        // activity for the confirm button to work. Confirm starts map requests,
                        // marks the map not ready, hides ad settings and clears the geofences.
                        geofenceDialog.setPositiveButton(getResourceString(R.string.app_confirm), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((HomePageActivity) context).startMapRequests();
                                ((HomePageActivity) context).mapFragment.setMapReady(false);
                                ((HomePageActivity) context).hideAdSettings();
                                // Clear geofences
                                MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                                geofenceDialog.dismiss();
                                geofenceDialogShown = false;
                            }
                        });
                        geofenceDialog.setNegativeButton(getResourceString(R.string.app_cancel), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                geofenceDialog.dismiss();
                                geofenceDialogShown = false;
                            }
                        });
                    }
                }
                level = -1;
            } else if (code == MessageCodes.protocolCode36) {
                message = getResourceString(R.string.drone_violate_geofence_quit_task);
                currentNotice = NoticeType.FentarelNoticeGeofenceQuitTask;
            } else if (code == MessageCodes.protocolCode98) {
                message = getResourceString(R.string.drone_simple_move_reached);
                currentNotice = NoticeType.FentarelNoticeFlyingSimpleMoveReached;
            } else if (code == MessageCodes.protocolCode99) {
                message = getResourceString(R.string.drone_simple_move_cancelled);
                currentNotice = NoticeType.FentarelNoticeFlyingSimpleMoveCancelled;
            }

            // cinema camera mode
            else if (code == MessageCodes.protocolCode105) {
                message = getResourceString(R.string.drone_tip_task_cinema_not_in_gps);
                currentNotice = NoticeType.FentarelNoticeCinemaNotInGps;
            } else if (code == MessageCodes.protocolCodeCinemaAngleSport) {
                message = getResourceString(R.string.drone_tip_task_cinema_not_in_angle_sport);
                currentNotice = NoticeType.FentarelNoticeCinemaNotInAngleSport;
            } else if (code == MessageCodes.protocolCode113) {
                message = getResourceString(R.string.drone_tip_task_cinema_not_allowed);
                currentNotice = NoticeType.FentarelNoticeCinemaNotAllowedInPhoneMode;
            }

            else if (ProductManager.getInstance().isFeatureSupported(14)
                    && !ProductManager.getInstance().isFeatureSupported(16)) {
                level = -1;
            } else if (code == MessageCodes.protocolCode54) {
                message = getResourceString(R.string.drone_tip_task_fail_drone_too_close);
                currentNotice = NoticeType.FentarelNoticeTaskFailDroneTooClose;
            } else if (code == MessageCodes.protocolCode55) {
                message = getResourceString(R.string.drone_tip_task_fail_low_battery);
                currentNotice = NoticeType.FentarelNoticeTaskFailLowBattery;
            } else if (code == MessageCodes.protocolCode56) {
                message = getResourceString(R.string.drone_tip_task_fail_on_ground);
                currentNotice = NoticeType.FentarelNoticeTaskFailOnGround;
            } else if (code == MessageCodes.protocolCode57) {
                message = getResourceString(R.string.drone_tip_task_fail_gps_weak_for_journey);
                currentNotice = NoticeType.FentarelNoticeTaskFailGpsWeakForJourney;
            } else if (code == MessageCodes.protocolCode58) {
                // A gimbal status of 0 or 1 picks the "GPS disabled" text; anything else picks the
                // "no GPS" text.
                if (DeviceHelper.getInstance().getGimbalStatus() == 0 ||
                        DeviceHelper.getInstance().getGimbalStatus() == 1)
                    message = getResourceString(R.string.drone_tip_task_fail_disabled_gps);
                else
                    message = getResourceString(R.string.drone_tip_task_fail_no_gps);

                currentNotice = NoticeType.FentarelNoticeTaskFailNoGps;
            } else if (code == MessageCodes.protocolCode59) {
                message = getResourceString(R.string.drone_tip_task_fail_sport_mode);
                currentNotice = NoticeType.FentarelNoticeTaskFailNotInAngle;
            } else if (code == MessageCodes.protocolCode60) {
                message = getResourceString(R.string.drone_tip_task_fail_drone_too_close_visual_follow);
                currentNotice = NoticeType.FentarelNoticeTaskFailDroneTooCloseVisualFollow;
            } else if (code == MessageCodes.protocolCode91) {
                message = getResourceString(R.string.drone_tip_task_warn_reach_lowest_altitude);
                currentNotice = NoticeType.FentarelNoticeTaskWarnReachLowestAltitude;
            } else {
                level = -1;
            }

            // A shown notice goes through four steps in order: detail text, permission check,
            // duplicate check, and then insert and speak.
            if (level != -1) {
                // Only FentarelNoticeTaskFailNotInAngle gets a detail text. An empty result keeps
                // the message chosen above.
                String detail = getDetailText();

                if (!detail.equals(""))
                    message = detail;

                // isNoticeAllowed reads currentNotice and the latest logging data, so it must run
                // after the branch above has set currentNotice.
                if (isNoticeAllowed()) {
                    WarningMessage warning = new WarningMessage(message, level, currentNotice);

                    if (noticeItems.indexOf(warning) == -1) {
                        // Runs before the insert, so the new angle or sport tip never sits next to
                        // the other one.
                        toggleSportAngle(currentNotice);
                        adapter.insertMessage(noticeItems.size(), warning);

                        // Speaks every new item except the low-battery text while subMode is 5;
                        // duplicates already listed are neither added nor spoken.
                        if (subMode != 5
                                || !message.equals(getResourceString(R.string.drone_notice_low_battery))) {
                            VoiceReminder.getInstance(context).speak(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "" for every notice except FentarelNoticeTaskFailNotInAngle; for that notice the
     * first matching condition picks the text. Example: subMode 5 gives the RTL text before the
     * landed state or control mode is looked at.
     */
    private String getDetailText() {
        String message = "";
        // Also caches getGimbalStatus() in gpsState; values 1 and 0 act like manual and IPS
        // control in the checks below.
        gpsState = DeviceHelper.getInstance().getGimbalStatus();

        if (currentNotice == NoticeType.FentarelNoticeTaskFailNotInAngle) {
            controlMode = getControlMode();

            if (subMode == 5) {
                message = getResourceString(R.string.drone_tip_task_fail_on_rtl);
            } else if (DeviceHelper.getInstance().getLandedState() == 4) {
                message = getResourceString(R.string.drone_tip_task_fail_on_landing);
            } else if (controlMode == 5) {
                message = getResourceString(R.string.drone_tip_task_fail_sport_mode);
            } else if (controlMode == 2 || gpsState == 1) {
                message = getResourceString(R.string.drone_tip_task_fail_on_manual_mode);
            } else if (controlMode == 1 || gpsState == 0) {
                message = getResourceString(R.string.drone_tip_task_fail_on_ips_mode);
            } else {
                message = getResourceString(R.string.drone_tip_task_fail_not_in_angle);
            }
        }

        return message;
    }

    /**
     * Decides per notice whether it may be shown, using a fresh control mode and the GPS-mode flag
     * from the latest logging data. Any notice not named here is always allowed.
     */
    private boolean isNoticeAllowed() {
        controlMode = getControlMode();
        boolean isFlying = false;
        // Without logging data isFlying stays false, so the angle and sport tips are refused and
        // the IPS tip depends only on the control mode.
        if (loggingData != null) {
            isFlying = loggingData.isGpsMode();
        }
        if (currentNotice == NoticeType.FentarelNoticeFlyingAngleMode) {
            // Angle tip: only in GPS mode, with control mode 4 and no forced mode. Sport tip: the
            // same but with mode 5.
            return isFlying && controlMode == 4
                    && !DroneSettingsFragment.isAnyModeForced();
        } else if (currentNotice == NoticeType.FentarelNoticeFlyingSportMode) {
            return isFlying && controlMode == 5
                    && !DroneSettingsFragment.isAnyModeForced();
        } else if (currentNotice == NoticeType.FentarelNoticeFlyingIpsMode) {
            // IPS tip: only when not in GPS mode and control mode is not 2.
            return !isFlying && controlMode != 2;
        } else if (currentNotice == NoticeType.FentarelNoticeFlyingRtlForLowBattery) {
            return true;
        } else if (currentNotice == NoticeType.FentarelNoticeFlyingAngleMode) {
            return controlMode != 3 && controlMode != 1;
        } else if (currentNotice == NoticeType.FentarelNoticeTaskFailNotInAngle) {
            if (5 != controlMode)
                return false;
            if (5 == controlMode)
                return false;
        } else if (currentNotice == NoticeType.FentarelNoticeFlyingGpsSignalWeak) {
            // Weak-GPS tip: refused only in control mode 1.
            return controlMode != 1;
        } else {
            return true;
        }

        return false;
    }

    /**
     * Angle and sport mode tips replace each other: adding one removes every listed item of the
     * other type.
     */
    private void toggleSportAngle(NoticeType type) {
        if (NoticeType.FentarelNoticeFlyingAngleMode == type) {
            removeNotice(NoticeType.FentarelNoticeFlyingSportMode);
        } else if (NoticeType.FentarelNoticeFlyingSportMode == type) {
            removeNotice(NoticeType.FentarelNoticeFlyingAngleMode);
        }
    }

    /**
     * Remove a notice with specified type. No effect if the exact notice item
     * not existed.
     *
     * @param tipId The flag of the notice item.
     */
    public void removeNotice(NoticeType tipId) {
        ListIterator<WarningMessage> iter = noticeItems.listIterator();

        while (iter.hasNext()) {
            WarningMessage temp = iter.next();
            // Matches by enum identity, so removeNotice(FentarelNoticeIdUnknown) also drops every
            // tip added through postTip or postInfo.
            if (temp.getTipListener() == tipId) {
                iter.remove();
            }
        }
        // Refreshes the adapter even when nothing matched.
        adapter.notifyDataSetChanged();
    }

    /**
     * Get the current control type.
     *
     * @return The control type of UAV.
     */
    public int getControlMode() {
        // mainMode 1 or 2 takes priority over any logging data and gives 2.
        if (mainMode == 1 || mainMode == 2) {
            return 2;
        }

        if (loggingData != null) {
            byte type = loggingData.getControlType();

            if (loggingData.isGpsMode()) {
                // In GPS mode, control type 1 on a product with feature 16 gives 6; otherwise a
                // connected USB controller gives 5 or 4, and no controller gives 3.
                if (type == 1
                        && ProductManager.getInstance().isFeatureSupported(16)) {
                    return 6;
                } else {
                    if (UsbControllerHelper.getInstance().isConnected()) {
                        boolean speedControl;

                        // With feature 3, any flight mode other than 2 counts as speed control;
                        // without it, only flight mode 1 does.
                        if (ProductManager.getInstance().isFeatureSupported(3)) {
                            speedControl = 2 !=
                                    DeviceHelper.getInstance().getFlightMode();
                        } else {
                            speedControl = DeviceHelper.getInstance().getFlightMode() == 1;
                        }

                        if (speedControl) {
                            return 5;
                        } else {
                            return 4;
                        }
                    } else {
                        return 3;
                    }
                }
            } else if (loggingData.isIpsMode()) {
                return 1;
            }
        } else {
            // No logging data received yet gives 0.
            return 0;
        }

        return 2;
    }

    private String getResourceString(int id) {
        return getResources().getString(id);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(noticeReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(noticeReceiver, noticeFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops broadcasts reaching a view that is off screen; onAttachedToWindow registers it
        // again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(noticeReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Items are tagged and removed by these constants. FentarelNoticeIdUnknown tags plain tips.
     */
    public enum NoticeType {
        /**
         * The default for currentNotice and the tag on plain tips, so removeNotice with it drops
         * every plain tip.
         */
        FentarelNoticeIdUnknown,
        FentarelNoticeInitGyroFail,
        FentarelNoticeInitCompassFail,
        FentarelNoticeInitGpsFail,
        FentarelNoticeInitBaroFail,
        FentarelNoticeInitEscFail,
        FentarelNoticeInitAccelerUncalibrated,
        FentarelNoticeInitMagDisturbed,
        FentarelNoticeInitMagUncalibrated,
        FentarelNoticeTakingOff,
        FentarelNoticeTakeOffNoFlyZone,
        FentarelNoticeTakeOffNoFlyBufferZone,
        FentarelNoticeTakeOffRecordPoint,
        FentarelNoticeTakeOffArmDenied,

        FentarelNoticeLanding,
        FentarelNoticeLandingReachHalfMeter,

        FentarelNoticeFlyingStrongWind,
        FentarelNoticeFlyingMaxAltitude,
        FentarelNoticeFlyingNoFlyZone,
        FentarelNoticeFlyingNoFlyBufferZone,
        FentarelNoticeFlyingGpsSignalWeak,
        FentarelNoticeFlyingSportMode,
        FentarelNoticeFlyingAngleMode,
        FentarelNoticeFlyingIpsMode,
        FentarelNoticeFlyingManualMode,
        FentarelNoticeFlyingLowBattery,
        FentarelNoticeFlyingRtlForLowBattery,
        FentarelNoticeFlyingExtremeLowBattery,
        FentarelNoticeFlyingEmergencyShutdown,
        FentarelNoticeFlyingArmingDeniedForLowBattery,
        FentarelNoticeFlyingMotorError,
        FentarelNoticeRtlToTakeOffPoint,
        FentarelNoticeRtlToDynamicPoint,

        FentarelNoticeTaskFailDroneTooClose,
        FentarelNoticeTaskFailLowBattery,
        FentarelNoticeTaskFailOnGround,
        FentarelNoticeTaskFailGpsWeakForJourney,
        FentarelNoticeTaskFailNoGps,
        FentarelNoticeTaskFailNotInAngle,
        FentarelNoticeTaskFailDroneTooCloseVisualFollow,
        FentarelNoticeTaskWarnReachLowestAltitude,

        FentarelNoticeGeofenceViolated,
        FentarelNoticeGeofenceQuitTask,

        FentarelNoticeRCRightWheel,

        FentarelNoticeFlyingSimpleMoveReached,
        FentarelNoticeFlyingSimpleMoveCancelled,

        // cinema camera mode
        FentarelNoticeCinemaNotInGps, FentarelNoticeCinemaNotInAngleSport, FentarelNoticeCinemaNotAllowedInPhoneMode,
    }
    /**
     * Runs on the main thread for each local broadcast matching noticeFilter. It updates mainMode,
     * subMode and loggingData, which getControlMode, getDetailText and isNoticeAllowed read later,
     * and it removes notices the new state makes stale.
     */
    private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.fentarel.android.action.MSG_ID_HEARTBEAT": {
                    Bundle bundle = intent.getExtras();
                    // Both modes default to 0 when the extra is absent, which getControlMode
                    // treats as no forced mode.
                    mainMode = bundle.getInt("drone_data_main_mode", 0);
                    subMode = bundle.getInt("drone_data_sub_mode", 0);
                }
                break;

                case "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA": {
                    // The extra can be missing, which leaves loggingData null and makes
                    // getControlMode return 0 until a later broadcast.
                    loggingData = intent.getParcelableExtra("drone_data_logging_data_gimbal_pitch");

                    if(loggingData != null) {
                        // A magnetometer status of 0 drops both magnetometer notices.
                        if (loggingData.getMagStatus() == 0) {
                            removeNotice(NoticeType.FentarelNoticeInitMagUncalibrated);
                            removeNotice(NoticeType.FentarelNoticeInitMagDisturbed);
                        }
                        // On products with feature 6, an armed drone reporting manual state 1 gets
                        // one manual-mode tip and voice line; the flag is cleared once the drone
                        // leaves that state, so the tip can fire again on the next spell.
                        if (ProductManager.getInstance().isFeatureSupported(6)) {
                            if (DeviceHelper.getInstance().isArmed() && loggingData.getManualState() == 1) {
                                if (!manualModeTipShown) {
                                    postInfo(getResourceString(R.string.drone_manual_mode));
                                    VoiceReminder.getInstance(context).speak(getResourceString(R.string.drone_manual_mode));
                                    manualModeTipShown = true;
                                }
                            }
                            if (loggingData.getPositionState() == 1 || loggingData.getManualState() == 0 || !DeviceHelper.getInstance().isArmed()) {
                                manualModeTipShown = false;
                            }
                        }
                    }
                }
                break;

                case "com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE": {
                    Bundle bundle = intent.getExtras();
                    // A landed state of 1 drops the extreme-low-battery and low-battery return
                    // notices.
                    if (1 == bundle.getInt("drone_data_landed_state", 0)) {
                            removeNotice(NoticeType.FentarelNoticeFlyingExtremeLowBattery);
                            removeNotice(NoticeType.FentarelNoticeFlyingRtlForLowBattery);
                        }
                }
                break;
            }

        }
    };

}
