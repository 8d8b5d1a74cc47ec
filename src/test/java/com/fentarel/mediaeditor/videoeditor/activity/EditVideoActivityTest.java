package com.fentarel.mediaeditor.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class EditVideoActivityTest {

    private File media;
    private File editor;
    private boolean saved;

    @Before
    public void setUp() throws Exception {
        try {
            // MyApplication's start binds the drone client to DroneService; Robolectric answers with
            // no binder, which DroneClient.onServiceConnected does not expect (drone link, not the
            // editor). The first test in a JVM meets it here.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException e) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The app's storage paths are read once per class load; keep the platform's dir on them.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.externalStorageDir));
        media = new File(Environment.getExternalStorageDirectory(), "FentarelPilot/Media");
        editor = new File(media, "Editor");
        com.fentarel.mediaeditor.videoeditor.media.MediaUtils.delete(media.getParentFile());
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
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(source, format, new byte[4096]);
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
        com.fentarel.android.ob.activity.IntelligentModesTest.tap(filters.getChildAt(2));
        assertEquals(2, ((com.fentarel.mediaeditor.videoeditor.adapter.VideoFilterAdapter) filters.getAdapter()).getSelectedIndex());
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

    /** A clip of under a second keeps its whole range when its trim handles are dragged. */
    @Test
    public void shortClipKeepsItsRangeOnTrim() throws Exception {
        final EditVideoActivity activity = open(video("CLIP0001.MP4", 800));
        RecyclerView clips = activity.findViewById(R.id.video_item_recycler_view);
        RangeSeekBar range = clips.getChildAt(0).findViewById(R.id.video_range_seek_bar);
        assertEquals(800, range.getSelectedMaxValue());
        drag(range, range.getWidth(), range.getWidth() * 0.5f);
        idle();
        List<VideoItemModel> items = ReflectionHelpers.getField(activity, "clipItems");
        assertEquals(0, items.get(0).getStartTime());
        assertEquals(800, items.get(0).getEndTime());
    }

    /** A trimmed row that is drawn again still shows its trim. */
    @Test
    public void trimSurvivesRedraw() throws Exception {
        final EditVideoActivity activity = open(video("CLIP0001.MP4", 10000));
        RecyclerView clips = activity.findViewById(R.id.video_item_recycler_view);
        drag(clips.getChildAt(0).findViewById(R.id.video_range_seek_bar), 0, clips.getWidth() * 0.25f);
        idle();
        row(clips, 0).findViewById(R.id.video_edit_accurate_tv).performClick();
        long start = ((com.fentarel.mediaeditor.videoeditor.adapter.VideoItemAdapter) clips.getAdapter()).getVideoItems().get(0).getStartTime();
        View redrawn = row(clips, 0);
        assertEquals(start, ((RangeSeekBar) redrawn.findViewById(R.id.video_range_seek_bar)).getSelectedMinValue());
        assertEquals((10000 - start) / 1000 + "s", ((android.widget.TextView) redrawn.findViewById(R.id.video_duration_tv)).getText().toString());
    }

    /** Two rows re-extracting at once each get their own clip's thumbnails. */
    @Test
    public void accurateFramesStayInTheirRow() throws Exception {
        video("CLIP0002.MP4", 12500);
        final EditVideoActivity activity = open(video("CLIP0001.MP4", 12500));
        addClip(activity, 1);
        RecyclerView clips = activity.findViewById(R.id.video_item_recycler_view);
        View first = row(clips, 0).findViewById(R.id.video_edit_accurate_tv);
        View second = row(clips, 1).findViewById(R.id.video_edit_accurate_tv);
        first.performClick();
        second.performClick();
        List<VideoItemModel> items = ((com.fentarel.mediaeditor.videoeditor.adapter.VideoItemAdapter) clips.getAdapter()).getVideoItems();
        waitFor(activity, () -> items.get(0).getVideoFrameAdapter().getFrames().size() == 12
                && items.get(1).getVideoFrameAdapter().getFrames().size() == 12);
        assertEquals(12, items.get(0).getVideoFrameAdapter().getFrames().size());
        assertEquals(12, items.get(1).getVideoFrameAdapter().getFrames().size());
    }

    /** A clip whose metadata gives no height still opens in the clip list. */
    @Test
    public void clipWithoutHeightOpens() throws Exception {
        File clip = video("CLIP0001.MP4", 6000);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, null);
        final EditVideoActivity activity = open(clip);
        RecyclerView clips = activity.findViewById(R.id.video_item_recycler_view);
        assertEquals("1", ((android.widget.TextView) row(clips, 0).findViewById(R.id.video_index_tv)).getText().toString());
    }

    private File music(String name, boolean readable) throws Exception {
        File dir = new File(media.getParentFile(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        if (readable) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            format.setLong(MediaFormat.KEY_DURATION, 30000000L);
            ShadowMediaExtractor.addTrack(source, format, new byte[2048]);
        }
        return file;
    }

    /** The footer's add button, the add screen's first-row pick, and the result handed back. */
    private void addClip(EditVideoActivity activity, int pick) {
        RecyclerView clips = activity.findViewById(R.id.video_item_recycler_view);
        row(clips, clips.getAdapter().getItemCount() - 1).findViewById(R.id.video_add_iv).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditVideoAddActivity add = Robolectric.buildActivity(EditVideoAddActivity.class, request).setup().get();
        RecyclerView videos = add.findViewById(R.id.video_edit_add_recycler_view);
        idle();
        videos.getChildAt(pick).findViewById(R.id.video_edit_add_thumb_iv).performClick();
        assertTrue(add.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
    }

    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void selectMusic(EditVideoActivity activity) throws Exception {
        activity.findViewById(R.id.ibtn_video_music).performClick();
        RecyclerView musics = activity.findViewById(R.id.video_edit_detail_music_recyclerview);
        waitFor(activity, () -> musics.getChildCount() > 0);
        musics.getChildAt(0).findViewById(R.id.tv_music_name).performClick();
        activity.findViewById(R.id.ibtn_video_apply_current).performClick();
        idle();
    }

    /** Add clips, drop one, speed, transition, music and its volume, save: one file in Media/Editor. */
    @Test
    public void clipsMusicAndExport() throws Exception {
        video("CLIP0002.MP4", 4000);
        music("SONG.aac", true);
        final EditVideoActivity activity = open(video("CLIP0001.MP4", 6000));
        addClip(activity, 1);
        addClip(activity, 1);
        RecyclerView clips = activity.findViewById(R.id.video_item_recycler_view);
        assertEquals(4, clips.getAdapter().getItemCount());
        row(clips, 2).findViewById(R.id.video_edit_delete_tv).performClick();
        idle();
        assertEquals(3, clips.getAdapter().getItemCount());

        row(clips, 0).findViewById(R.id.video_edit_speed_tv).performClick();
        ((android.widget.SeekBar) activity.findViewById(R.id.video_speed_seekbar)).setProgress(15);
        activity.findViewById(R.id.video_speed_cb).performClick();
        activity.findViewById(R.id.ibtn_video_apply_current).performClick();

        row(clips, 1).findViewById(R.id.video_edit_transition_tv).performClick();
        RecyclerView transitions = activity.findViewById(R.id.video_edit_detail_transition_recyclerview);
        idle();
        transitions.getChildAt(2).findViewById(R.id.rl_transition_item).performClick();
        activity.findViewById(R.id.ibtn_video_apply_current).performClick();
        idle();

        selectMusic(activity);
        activity.findViewById(R.id.ibtn_video_voice).performClick();
        ((android.widget.SeekBar) activity.findViewById(R.id.music_voice_seekbar)).setProgress(50);
        assertEquals("50%", ((android.widget.TextView) activity.findViewById(R.id.tv_music_voice)).getText().toString());
        activity.findViewById(R.id.ibtn_video_apply_current).performClick();
        idle();

        List<VideoItemModel> items = ((com.fentarel.mediaeditor.videoeditor.adapter.VideoItemAdapter) clips.getAdapter()).getVideoItems();
        assertEquals(1.5f, items.get(1).getSpeedMultiple(), 0.001f);
        assertEquals(2, items.get(1).getTransition());

        activity.findViewById(R.id.tv_video_save).performClick();
        waitFor(activity, () -> activity.isFinishing());
        File[] edited = editedFiles();
        assertEquals(1, edited.length);
        assertTrue(saved);
    }

    /** Music that cannot be read fails the export: the user is told, Save stays available. */
    @Test
    public void unreadableMusicFailsExport() throws Exception {
        music("BROKEN.aac", false);
        final EditVideoActivity activity = open(video("CLIP0001.MP4", 6000));
        selectMusic(activity);

        activity.findViewById(R.id.tv_video_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(activity, () -> !progress.isShowing());
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.edit_video_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.tv_video_save).isEnabled());
        assertEquals(0, editedFiles().length);
        assertFalse(activity.isFinishing());
    }
}
