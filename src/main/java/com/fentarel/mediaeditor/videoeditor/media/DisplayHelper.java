/*
 * Holds one application-wide Context in a static field and derives display values from it. dpToPx
 * and getScreenWidth both read the Resources of whatever Context setContext last stored, so
 * setContext must be called on the singleton before any static helper runs; otherwise getResources
 * dereferences null. enterImmersiveMode hides an activity's action bar and system bars, then hides
 * the bars again whenever they reappear.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class DisplayHelper {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile DisplayHelper instance;
    /**
     * Static rather than per-instance so the static helpers can reach it without the singleton;
     * each setContext call overwrites it.
     */
    private static Context appContext;

    public static DisplayHelper getInstance() {
        if (instance == null) {
            synchronized (DisplayHelper.class) {
                if (instance == null) {
                    instance = new DisplayHelper();
                }
            }
        }
        return instance;
    }

    private DisplayHelper() {
        //do nothing
    }

    //tips：所有context调用前确保已经设置
    public void setContext(Context ctx) {
        appContext = ctx;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5
        // + 0.5 = 5 px rather than 4.
        return (int) (dp * scale + 0.5f);
    }

    public static int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static void enterImmersiveMode(final AppCompatActivity activity) {
        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Below KitKat only the immersive flag is dropped; the other five flags are
                // identical in both branches.
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                activity.getWindow().getDecorView().setSystemUiVisibility(mode);
            }
        };
        runnable.run();

        // 系统栏重新出现时，延时再次隐藏
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Triggers when either the fullscreen bit or the hide-navigation bit has been
                // cleared, as happens when a bar is brought back.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    // The Handler binds to the calling thread's looper, and the same runnable
                    // reapplies the flags three seconds later.
                    Handler handler = new Handler();
                    handler.postDelayed(runnable, 3000);
                }
            }
        });
    }
}
