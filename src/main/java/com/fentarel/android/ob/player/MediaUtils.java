package com.fentarel.android.ob.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.fentarel.android.ob.util.DurationFormatter;

/**
 * Helpers of the flight-college player: the activity behind a context, its action bar and
 * full-screen state, time texts and a video file's duration.
 */
public class MediaUtils {

    public static Activity scanForActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static Activity findHostActivity(Context context) {
        return scanForActivity(context);
    }

    public static String formatTime(int milliseconds) {
        return DurationFormatter.formatDuration(milliseconds);
    }

    public static void hideActionBar(Context context) {
        ActionBar actionBar = supportActionBar(context);
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static void showActionBar(Context context) {
        ActionBar actionBar = supportActionBar(context);
        if (actionBar != null) {
            actionBar.show();
        }
    }

    private static ActionBar supportActionBar(Context context) {
        Activity activity = scanForActivity(context);
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    /** Landscape without the status bar when full, back to portrait with it otherwise. */
    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Duration in milliseconds read from the file's metadata, 0 when it can't be read. */
    public static int getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
