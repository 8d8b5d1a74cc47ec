/*
 * Maps numeric message levels to localized titles and formats timestamps as local date-time text.
 */
package com.fentarel.android.ob.util;

import android.content.Context;

import com.fentarel.android.ob.R;

import java.text.SimpleDateFormat;

/**
 * Message levels:
 * 0 Emergency
 * 1 Alert
 * 2 Critical
 * 3 Error
 * 4 Warning
 * 5 Notice
 * 6 Informational
 * 7 Debug
 * 8 End
 */
public class TipsUtils {

    /**
     * Starts from the informational title, so any level outside 0 to 8, negative ones included,
     * gets the same title as 6.
     */
    public static String getTipsTitle(Context mContext, int level) {
        String title = mContext.getString(R.string.tips_info);
        switch (level) {
            case 0:
                title = mContext.getString(R.string.tips_emergency);
                break;
            case 1:
                title = mContext.getString(R.string.tips_alert);
                break;
            case 2:
                title = mContext.getString(R.string.tips_critical);
                break;
            case 3:
                title = mContext.getString(R.string.tips_error);
                break;
            case 4:
                title = mContext.getString(R.string.tips_warning);
                break;
            case 5:
                title = mContext.getString(R.string.tips_notice);
                break;
            case 6:
                title = mContext.getString(R.string.tips_info);
                break;
            case 7:
                title = mContext.getString(R.string.tips_debug);
                break;
            case 8:
                title = mContext.getString(R.string.tips_end);
                break;
        }
        return title;
    }


    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it uses
     * the default locale and time zone, and the timestamp is in milliseconds since the epoch.
     */
    public static String formatTime(long timestamp) {
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formater.format(timestamp);
    }
}
