package com.fentarel.speechmanager.util;

/**
 * Sound codes for approximate matching of recognised English text.
 */
public class PinyinUtil {
    private static final String CODES = "01230120022455012623010202";

    /**
     * American Soundex over the letters of the text: the first letter and three digits, e.g.
     * "take off" gives T210.
     */
    public static String soundex(String text) {
        StringBuilder out = new StringBuilder(4);
        char last = 0;
        for (int i = 0; i < text.length() && out.length() < 4; i++) {
            char c = Character.toUpperCase(text.charAt(i));
            if (c < 'A' || c > 'Z') {
                continue;
            }
            char code = CODES.charAt(c - 'A');
            if (out.length() == 0) {
                out.append(c);
            } else if (code != '0' && code != last) {
                out.append(code);
            }
            if (c != 'H' && c != 'W') {
                last = code;
            }
        }
        if (out.length() == 0) {
            return "";
        }
        while (out.length() < 4) {
            out.append('0');
        }
        return out.toString();
    }
}
