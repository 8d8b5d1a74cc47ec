package com.fentarel.mediaeditor.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.fentarel.mediaeditor.R;
import com.fentarel.mediaeditor.videoeditor.model.VideoItemModel;
import com.fentarel.mediaeditor.videoeditor.view.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import com.fentarel.android.ob.common.StoragePaths;
import java.nio.file.Paths;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MyApplication is not in the build yet
public class EditVideoActivityTest {

    private File media;
    private File editor;
    private boolean saved;

    @Before
    public void setUp() throws Exception {
        // The app's storage paths are read once per class load; keep the platform's dir on them.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.externalStorageDir));
        media = new File(Environment.getExternalStorageDirectory(), "FentarelPilot/Media");
        editor = new File(media, "Editor");
        com.fentarel.mediaeditor.videoeditor.media.MediaUtils.delete(editor);
        media.mkdirs();
    }

    /** A media file the platform's extractor and metadata reader know (Robolectric's scripted data). */
    private File video(String name, long durationMs) throws Exception {
        File file = new File(media, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[4096]);
        return file;
    }

    private EditVideoActivity open(File clip) throws Exception {
        Intent intent = new Intent().putExtra("video_source_path", clip.getPath());
        EditVideoActivity activity = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved = true;
            }
        }, new IntentFilter("com.fentarel.android.action.EDIT_VIDEO_SAVE_COMPLETE"));
        idle();
        waitFor(activity, () -> {
            List<String> covers = ReflectionHelpers.getField(activity, "filterCoverPaths");
            return covers != null && covers.size() == 12;
        });
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(EditVideoActivity activity, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        }
    }

    private File[] editedFiles() {
        File[] files = editor.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    /** Trim the clip, pick a filter, save: progress is shown and the edit lands in Media/Editor. */
    @Test
    public void trimFilterAndExport() throws Exception {
        final EditVideoActivity activity = open(video("CLIP0001.MP4", 10000));
        RecyclerView clips = activity.findViewById(R.id.video_item_recycler_view);
        RangeSeekBar range = clips.getChildAt(0).findViewById(R.id.video_range_seek_bar);
        drag(range, 0, range.getWidth() * 0.25f);
        idle();
        List<VideoItemModel> items = ReflectionHelpers.getField(activity, "clipItems");
        assertTrue(items.get(0).getStartTime() > 2000 && items.get(0).getStartTime() < 3000);

        activity.findViewById(R.id.ibtn_video_filter).performClick();
        HListView filters = activity.findViewById(R.id.hlistview_video_filter);
        filters.getChildAt(2).performClick();
        activity.findViewById(R.id.ibtn_video_apply_current).performClick();
        idle();

        activity.findViewById(R.id.tv_video_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        waitFor(activity, () -> activity.isFinishing());
        File[] edited = editedFiles();
        assertEquals(1, edited.length);
        assertTrue(edited[0].getName().matches("EDIT_VIDEO_\\d+\\.MP4"));
        assertTrue(saved);
        assertFalse(progress.isShowing());
    }
}
