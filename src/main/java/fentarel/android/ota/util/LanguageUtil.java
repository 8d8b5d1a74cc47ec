/*
 * Returns 1 when the default locale's language code contains "zh", and 2 for every other language.
 */
package fentarel.android.ota.util;

import java.util.Locale;

public class LanguageUtil {
    public static int getLanguageType() {
        String language = Locale.getDefault().getLanguage();
        if (language.contains("zh")) {
            return 1;
        } else {
            return 2;
        }
    }
}
