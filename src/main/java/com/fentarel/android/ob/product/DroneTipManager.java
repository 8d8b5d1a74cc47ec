/*
 * Turns drone task-failure message codes into localized tip text and posts it to TipsList as a
 * notice. One shared instance holds the notice type chosen by the last lookup. A static context
 * supplies string resources, so setContext must be called before any tip can show. Tips are posted
 * only while the product reports feature 14 as supported.
 */
package com.fentarel.android.ob.product;

import android.content.Context;
import android.text.TextUtils;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.common.MessageCodes;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.view.TipsList;

public class DroneTipManager {
    private static DroneTipManager instance = null;     
    private static Context appContext = null;
    private TipsList.NoticeType noticeId = TipsList.NoticeType.FentarelNoticeIdUnknown;
    
    public static DroneTipManager getInstance() {
        if (instance == null) {
            instance = new DroneTipManager();
        }
        return instance;
    }
    
    public void setContext(Context context) {
        appContext = context;
    }
    
    /**
     * Returns an empty string while no context is set, which makes showTip post nothing.
     */
    private String getTipString(int id) {
        return (appContext != null) ? appContext.getResources().getString(id) : ""; 
    }
    
    public void showTip(int msgId) {
        boolean supportAutoTip = ProductManager.getInstance().isFeatureSupported(14);
        // Arguments are evaluated left to right, so getTipText runs before noticeId is read and
        // the notice type matches this msgId. Unknown codes give empty text and are dropped,
        // leaving noticeId unchanged.
        if (supportAutoTip && !TextUtils.isEmpty(getTipText(msgId).trim())){
            TipsList.postNoticeOfType(getTipText(msgId), noticeId, 2);
        }
    }
    
    // Resolves the tip text for a message code and records the matching notice type
    private String getTipText(int msgId){
        String tipStr = "";
        if (msgId == MessageCodes.protocolCode54) {
            tipStr = getTipString(R.string.drone_tip_task_fail_drone_too_close);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskFailDroneTooClose;
        } else if (msgId ==MessageCodes.protocolCode55) {
            tipStr = getTipString(R.string.drone_tip_task_fail_low_battery);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskFailLowBattery;
        } else if (msgId ==MessageCodes.protocolCode56) {
            tipStr = getTipString(R.string.drone_tip_task_fail_on_ground);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskFailOnGround;
        } else if (msgId ==MessageCodes.protocolCode57) {
            tipStr = getTipString(R.string.drone_tip_task_fail_gps_weak_for_journey);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskFailGpsWeakForJourney;
        } else if (msgId ==MessageCodes.protocolCode58) {
            // Gimbal status 0 or 1 selects the disabled-GPS text; any other status selects the
            // no-GPS text.
            tipStr = (DeviceHelper.getInstance().getGimbalStatus() == 0) 
                    || (DeviceHelper.getInstance().getGimbalStatus() == 1) 
                        ? getTipString(R.string.drone_tip_task_fail_disabled_gps)
                        : getTipString(R.string.drone_tip_task_fail_no_gps);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskFailNoGps;
        } else if (msgId ==MessageCodes.protocolCode59) {
            // Status 0 picks the IPS-mode text, 1 the manual-mode text, and anything else the
            // sport-mode text.
            tipStr = DeviceHelper.getInstance().getGimbalStatus()   == 0 ? getTipString(R.string.drone_tip_task_fail_on_ips_mode) 
                   : DeviceHelper.getInstance().getGimbalStatus()   == 1 ? getTipString(R.string.drone_tip_task_fail_on_manual_mode)
                   : getTipString(R.string.drone_tip_task_fail_sport_mode);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskFailNotInAngle;
        } else if (msgId ==MessageCodes.protocolCode60) {
            tipStr = getTipString(R.string.drone_tip_task_fail_drone_too_close_visual_follow);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskFailDroneTooCloseVisualFollow;
        } else if (msgId ==MessageCodes.protocolCode91) {
            tipStr = getTipString(R.string.drone_tip_task_warn_reach_lowest_altitude);
            noticeId= TipsList.NoticeType.FentarelNoticeTaskWarnReachLowestAltitude;
        }
        return tipStr;
    }
    
    /**
     * Clears the shared instance and context; the next getInstance builds a new manager, which
     * needs setContext again before tips show.
     */
    public void release() {
        instance = null;
        appContext = null;
    }
}
