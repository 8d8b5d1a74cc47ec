package com.fentarel.android.module.startpage.util;

import java.util.regex.Pattern;

/**
 * Checks the account fields before they are sent: e-mail addresses, mainland-China mobile numbers
 * (11 digits from 13x to 19x), North-American numbers (10 digits, area code not starting with 0
 * or 1) and passwords (6 to 16 characters, no spaces).
 */
public class AccountValidator {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern CN_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern NA_PHONE = Pattern.compile("^[2-9]\\d{9}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,16}$");

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isMobileNumber(String s) {
        return s != null && CN_MOBILE.matcher(s).matches();
    }

    public static boolean isPhoneNumber(String s) {
        return s != null && NA_PHONE.matcher(s).matches();
    }

    public static boolean isValidPhone(String s) {
        return isMobileNumber(s);
    }

    public static boolean isValidAccount(String s) {
        return isPhoneNumber(s);
    }

    public static boolean isValidPassword(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }
}
