/*
 * Builds an error line of the form title[command],text, where a localized string is picked by the
 * command code.
 */
package com.fentarel.android.ob.util;

import android.content.Context;

import com.fentarel.android.ob.R;

public class ErrorMessageFormatter {
    public static final String formatErrorMessage(Context context, String title, int command) {
        String commentStr = "";

        switch (command) {
            case 1:
            case 2:
                commentStr = context.getString(R.string.is_error_cmd_reject);
                break;
            case 3:
                commentStr = context.getString(R.string.is_error_cmd_no_support);
                break;
            case 4:
                commentStr = context.getString(R.string.is_error_cmd_execute_failure);
                break;
        }

        // Example: title "Zoom" with command 3 gives "Zoom[3]," followed by the no-support string;
        // a code outside 1 to 4 leaves the text after the comma empty.
        return String.format("%s[%d],%s", title, command, commentStr);
    }
}
