package com.fentarel.android.ob.util;

/**
 * Turns a user name (an e-mail address or phone number) into the suffix of that user's SQL table
 * name: every character other than an ASCII letter, digit or underscore becomes '_', so
 * "a.b@c.com" gives "a_b_c_com" and the name can stand unquoted in SQL text.
 */
public class TableNameUtil {

    public static String toTableSuffix(String userName) {
        StringBuilder sb = new StringBuilder(userName.length());
        for (int i = 0; i < userName.length(); i++) {
            char c = userName.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            sb.append(plain ? c : '_');
        }
        return sb.toString();
    }
}
