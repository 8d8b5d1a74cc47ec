/*
 * Maps a stored integer language tag (0 to 5) to a display name and a Locale, and pushes the
 * chosen locale into resource configurations. initLocaleFromSystem captures the system locale once
 * into currentLocale, which getConfiguredLocale returns for tag 0 or any unknown tag. wrapContext
 * builds a new context carrying the locale, while updateResourcesLocale rewrites the application's
 * own resources. setLanguage stores a new tag and applies it at once.
 */
package com.fentarel.android.module.startpage.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.PreferenceUtils;

import java.util.Locale;

/**
 * Applies the language chosen in the preferences to the app resources.
 */
public class LocaleHelper {

    /**
     * Stays null until initLocaleFromSystem runs, so follow-system resolves to null before then.
     */
    private static Locale currentLocale;

    public static String getLanguageName(Context context) {
        // -1 means nothing has been stored yet; like 0, it falls to default and shows the
        // follow-system label.
        int languageTag = PreferenceUtils.getInt("language_tag", -1);
        switch (languageTag) {
            case 1:
                return context.getString(R.string.language_chinese);

            case 2:
                return context.getString(R.string.language_english);

            case 3:
                return context.getString(R.string.language_french);

            case 4:
                return context.getString(R.string.language_german);

            case 5:
                return context.getString(R.string.language_Spanish);

            case 0:
            default:
                return context.getString(R.string.language_follow_system);
        }
    }

    private static Locale getConfiguredLocale() {
        int languageTag = PreferenceUtils.getInt("language_tag", -1);
        switch (languageTag) {
            case 1:
                return Locale.CHINA;
            case 2:
                return Locale.ENGLISH;
            case 3:
                return Locale.FRENCH;
            case 4:
                return Locale.GERMAN;
            case 5:
                // Spanish has no Locale constant, so it is built from language and country codes.
                return new Locale("es", "ES");
            case 0:
            default:
                // The locale captured at startup is used, not Locale.getDefault(), because
                // applyLocale and updateResourcesLocale overwrite the JVM default with the chosen
                // locale.
                return getCurrentLocale();
        }
    }

    public static void setLanguage(Context context, int languageTag) {
        PreferenceUtils.putInt("language_tag", languageTag);
        updateResourcesLocale(context);
    }

    public static Context wrapContext(Context context) {
        Locale locale = getConfiguredLocale();
        // Callers must use the returned context; on API 17 and above the passed-in context itself
        // is left unchanged.
        return applyLocale(context, locale);
    }

    @SuppressLint("ObsoleteSdkInt")
    private static Context applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // A copy is edited, so the resources object's own configuration is not touched on the API
        // 17+ path.
        Configuration configuration = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return context;
    }

    public static void updateResourcesLocale(Context context) {
        Resources res = context.getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration configuration = res.getConfiguration();
        Locale locale = getConfiguredLocale();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            // The context created here is discarded; the change reaches the resources through
            // updateConfiguration below.
            context.getApplicationContext().createConfigurationContext(configuration);
            Locale.setDefault(locale);
        }
        res.updateConfiguration(configuration, dm);
    }

    public static void initLocaleFromSystem() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        setCurrentLocale(locale);
    }

    public static void initLanguage(Context context) {
        // Must run first, so the system locale is captured before wrapContext and
        // updateResourcesLocale replace the defaults with the chosen one.
        initLocaleFromSystem();
        // The returned context is dropped; what this call leaves behind is its Locale.setDefault
        // side effect.
        wrapContext(context);
        updateResourcesLocale(context);
    }

    private static void setCurrentLocale(Locale locale) {
        currentLocale = locale;
    }

    private static Locale getCurrentLocale() {
        return currentLocale;
    }
}
