package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.gallery.GalleryFileDescriptor;
import com.fentarel.android.gallery.GalleryItem;
import com.fentarel.android.gallery.GalleryManager;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.mediaeditor.videoeditor.media.MediaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.drone.DroneMediaServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RealTimeSleep.class)
public class GalleryActivityTest {

    private File pilot;
    private LegacyMediaStore mediaStore;

    @Before
    public void setUp() throws Exception {
        // The app's storage paths are read once per class load; keep the platform's dir on them.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.externalStorageDir));
        pilot = new File(Environment.getExternalStorageDirectory(), "FentarelPilot");
        MediaUtils.delete(pilot);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(StoragePaths.externalStorageDir, 100000, 100000, 100000);
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        try {
            // MyApplication's start binds the drone client to DroneService; Robolectric answers with
            // no binder, which DroneClient.onServiceConnected does not expect (drone link, not the
            // gallery). The first test in a JVM meets it here.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException e) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        // What the Daemon does when it stops.
        GalleryManager.destroy();
        mediaStore.shutdown();
    }

    private File jpeg(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(time);
        return file;
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private GalleryActivity openGallery() throws Exception {
        // The gallery start of the Daemon (its drone-link start is not needed here).
        GalleryManager.init(RuntimeEnvironment.getApplication());
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        settle();
        return activity;
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view as a finger does and lets what it starts run. */
    private void tap(View view) throws Exception {
        IntelligentModesTest.tap(view);
        settle();
    }

    /** The cache, protected and edited folders (the edited one by date and by kind); the empty downloaded folder shows the placeholder. */
    @Test
    public void browsePhoneMedia() throws Exception {
        long day = 24L * 3600 * 1000;
        File editor = new File(pilot, "Media/Editor");
        jpeg(editor, "EDIT_IMG_0001_1.JPG", 1700000000000L);
        jpeg(editor, "EDIT_IMG_0002_2.JPG", 1700000000000L + 2 * day);
        jpeg(new File(pilot, "Media/Collection"), "EDIT_IMG_0003_3.JPG", 1700000000000L); // a protected edit
        File cached = new File(pilot, "VideoCache/YUN00000008.MP4");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[1024]);
        GalleryActivity activity = openGallery();

        // no drone: its label opens the phone's cache of drone videos
        activity.findViewById(R.id.txt_drone_label).performClick();
        settle();
        assertEquals(4, activity.getCurrentMode());
        assertEquals("1", text(activity, R.id.txt_videos_num));

        activity.findViewById(R.id.txt_local_label).performClick();
        settle();
        assertEquals(3, activity.getCurrentMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_media_placeholder).getVisibility());

        ListView list = activity.findViewById(R.id.list_top_content);
        list.getChildAt(0).findViewById(R.id.txt_local_mid_slabel).performClick();
        settle();
        assertEquals(6, activity.getCurrentMode());
        assertEquals("3", text(activity, R.id.txt_photos_num)); // edits, the protected one too
        assertEquals(3, list.getAdapter().getCount()); // the header and one row per date
        list.getChildAt(0).findViewById(R.id.txt_local_end_slabel).performClick();
        settle();
        assertEquals(5, activity.getCurrentMode());
        assertEquals("1", text(activity, R.id.txt_photos_num));
        list.getChildAt(0).findViewById(R.id.txt_local_mid_slabel).performClick();
        settle();

        activity.findViewById(R.id.groupby_menu_option_video).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
        activity.findViewById(R.id.groupby_menu_option_all).performClick();
        settle();
        assertEquals(3, list.getAdapter().getCount());
    }

    /** A protected edit, selected in the protected folder and deleted, is gone from the phone. */
    @Test
    public void deleteProtectedEdit() throws Exception {
        File edit = jpeg(new File(pilot, "Media/Collection"), "EDIT_IMG_0003_3.JPG", 1700000000000L);
        GalleryActivity activity = openGallery();
        tap(activity.findViewById(R.id.txt_local_label));
        ListView list = activity.findViewById(R.id.list_top_content);
        tap(list.getChildAt(0).findViewById(R.id.txt_local_end_slabel));
        assertEquals(5, activity.getCurrentMode());
        tap(activity.findViewById(R.id.ibtn_select));
        tap(activity.findViewById(R.id.chk_select_all));
        tap(activity.findViewById(R.id.ibtn_delete_play_pause));
        assertEquals(activity.getString(R.string.gallery_msg_delete_selected_files), text(activity, R.id.txt_alert_message));
        tap(activity.findViewById(R.id.txt_end_btn));
        assertFalse(edit.exists());
    }

    private GalleryPreviewActivity openFirstEdited(GalleryActivity activity) throws Exception {
        activity.findViewById(R.id.txt_local_label).performClick();
        settle();
        ListView list = activity.findViewById(R.id.list_top_content);
        list.getChildAt(0).findViewById(R.id.txt_local_mid_slabel).performClick();
        settle();
        GridView grid = list.getChildAt(1).findViewById(R.id.grid_item_content);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        GalleryPreviewActivity previewActivity = Robolectric.buildActivity(GalleryPreviewActivity.class, preview).setup().get();
        settle();
        return previewActivity;
    }

    /** Preview a photo, open it in the editor, protect and unprotect it, then delete it. */
    @Test
    public void previewEditProtectDelete() throws Exception {
        File editor = new File(pilot, "Media/Editor");
        long now = System.currentTimeMillis();
        jpeg(editor, "EDIT_IMG_0001_1.JPG", now - 60000);
        jpeg(editor, "EDIT_IMG_0002_2.JPG", now);
        GalleryPreviewActivity preview = openFirstEdited(openGallery());
        ViewPager pager = preview.findViewById(R.id.ic_gallery_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", text(preview, R.id.txt_current_position));

        preview.findViewById(R.id.ibtn_media_editor).performClick();
        settle();
        Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals("com.fentarel.mediaeditor.imageeditor.activity.EditImageActivity", edit.getComponent().getClassName());
        assertEquals(new File(editor, "EDIT_IMG_0002_2.JPG").getPath(), edit.getStringExtra("image_source_path"));

        preview.findViewById(R.id.ibtn_download_collect).performClick();
        settle();
        assertTrue(new File(pilot, "Media/Collection/EDIT_IMG_0002_2.JPG").exists());
        assertFalse(new File(editor, "EDIT_IMG_0002_2.JPG").exists());
        preview.findViewById(R.id.ibtn_download_collect).performClick(); // unprotect
        settle();
        assertFalse(new File(pilot, "Media/Collection/EDIT_IMG_0002_2.JPG").exists());
        assertTrue(new File(editor, "EDIT_IMG_0002_2.JPG").exists());

        preview.findViewById(R.id.ibtn_delete_play_pause).performClick();
        settle();
        assertEquals(preview.getString(R.string.gallery_msg_delete_current_file), text(preview, R.id.txt_alert_message));
        preview.findViewById(R.id.txt_end_btn).performClick();
        settle();
        assertFalse(new File(editor, "EDIT_IMG_0002_2.JPG").exists());
        assertEquals("1/1", text(preview, R.id.txt_current_position));
    }

    /** A share app on the phone that takes one image or several. */
    private ComponentName installShareApp() {
        ComponentName app = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            android.content.IntentFilter filter = new android.content.IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("image/*");
            } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            pm.addIntentFilterForActivity(app, filter);
        }
        return app;
    }

    /** Picks the share app in the panel; returns what the app was sent. */
    private Intent pickShareApp(android.app.Activity activity, ComponentName app) throws Exception {
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_share).getVisibility());
        GridView targets = activity.findViewById(R.id.horizontal_share_grid_view);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(app, sent.getComponent());
        return sent;
    }

    /** The MediaStore row the gallery made for the file. */
    private void assertMediaStoreUri(Uri uri, File file) {
        try (android.database.Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(uri.toString(), row.moveToFirst());
            assertEquals(file.getPath(), row.getString(0));
        }
        assertTrue(uri.toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    /** Share two selected photos from the list, then one from its preview. */
    @Test
    public void sharePhotos() throws Exception {
        ComponentName app = installShareApp();
        File editor = new File(pilot, "Media/Editor");
        long now = System.currentTimeMillis();
        File first = jpeg(editor, "EDIT_IMG_0001_1.JPG", now - 60000);
        File second = jpeg(editor, "EDIT_IMG_0002_2.JPG", now);
        GalleryActivity activity = openGallery();
        activity.findViewById(R.id.txt_local_label).performClick();
        settle();
        ((ListView) activity.findViewById(R.id.list_top_content)).getChildAt(0).findViewById(R.id.txt_local_mid_slabel).performClick();
        settle();
        activity.findViewById(R.id.ibtn_select).performClick();
        settle();
        activity.findViewById(R.id.chk_select_all).performClick();
        settle();
        activity.findViewById(R.id.ibtn_share).performClick();
        Intent several = pickShareApp(activity, app);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("image/*", several.getType());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertMediaStoreUri(uris.get(0), second); // newest first
        assertMediaStoreUri(uris.get(1), first);
        activity.findViewById(R.id.ibtn_cancel_editing).performClick();
        settle();

        GalleryPreviewActivity preview = openFirstEdited(activity);
        preview.findViewById(R.id.ibtn_share).performClick();
        Intent one = pickShareApp(preview, app);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertMediaStoreUri(one.getParcelableExtra(Intent.EXTRA_STREAM), second);
    }

    /** The preview plays a phone video through the app's player; its time and position show. */
    @Test
    public void previewPlaysVideo() throws Exception {
        File video = new File(pilot, "Media/Editor/EDIT_VID_0003.MP4");
        video.getParentFile().mkdirs();
        java.nio.file.Files.write(video.toPath(), new byte[1024]);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(video.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600_000, 0));
        GalleryPreviewActivity preview = openFirstEdited(openGallery());
        ViewPager pager = preview.findViewById(R.id.ic_gallery_view_pager);
        View page = pager.getChildAt(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_overlay).getVisibility());

        page.findViewById(R.id.img_overlay).performClick();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ic_gallery_surface_view).getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals("10:00", text(preview, R.id.txt_end_time));
        android.widget.SeekBar seek = preview.findViewById(R.id.seek_bar);
        assertEquals(600_000, seek.getMax());
        assertTrue(String.valueOf(seek.getProgress()), seek.getProgress() >= 1000);
    }

    private DroneMediaServer droneWith(String... names) throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drone");
        MediaUtils.delete(root);
        for (String name : names) {
            jpeg(new File(root, "0"), name, 1700000000000L);
        }
        com.fentarel.android.sdk.net.DroneLink.getInstance().init(RuntimeEnvironment.getApplication());
        return new DroneMediaServer(root, 9800).start();
    }

    /** What the drone link broadcasts when the drone connects. */
    private void droneConnected(android.content.Context context) throws Exception {
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
        settle();
    }

    /** Drone media from the stand-in: listed, downloaded to the phone, deleted on the drone. */
    @Test
    public void droneListDownloadDelete() throws Exception {
        DroneMediaServer server = droneWith("DSC00001.JPG", "DSC00001.THM", "DSC00002.JPG");
        try {
            GalleryActivity activity = openGallery();
            droneConnected(activity);
            activity.findViewById(R.id.txt_drone_label).performClick();
            settle();
            assertEquals(1, activity.getCurrentMode());
            assertEquals("2", text(activity, R.id.txt_photos_num));

            final List<GalleryItem> items = new ArrayList<>();
            GalleryManager.getInstance().getMediaFiles(1, 15, (mode, mask, got) -> items.addAll(got));
            waitFor(() -> !items.isEmpty());
            ArrayList<GalleryFileDescriptor> files = new ArrayList<>();
            for (GalleryItem item : items) {
                files.add((GalleryFileDescriptor) item);
            }
            final int[] result = {-1};
            GalleryManager.getInstance().downloadFiles(files, new GalleryManager.DownloadListener() {
                @Override
                public void onDownloadResult(int status) {
                    result[0] = status;
                }

                @Override
                public void onDownloadProgress(GalleryManager.DownloadProgress progress) {
                }
            });
            waitFor(() -> result[0] != -1);
            assertEquals(2, new File(pilot, "Media").listFiles(File::isFile).length);

            GalleryManager.getInstance().deleteRemoteFiles(files);
            File onDrone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drone/0");
            waitFor(() -> onDrone.list().length == 0);
            assertEquals(0, onDrone.list().length);
        } finally {
            server.stop();
        }
    }

    /** The drone connects while cached videos are being picked; after that its label opens the drone. */
    @Test
    public void droneConnectsWhileSelectingCache() throws Exception {
        File cached = new File(pilot, "VideoCache/YUN00000008.MP4");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[1024]);
        DroneMediaServer server = droneWith("DSC00001.JPG", "DSC00001.THM");
        try {
            GalleryActivity activity = openGallery();
            assertEquals(4, activity.getCurrentMode());
            tap(activity.findViewById(R.id.ibtn_select));
            droneConnected(activity);
            tap(activity.findViewById(R.id.ibtn_cancel_editing));
            tap(activity.findViewById(R.id.txt_local_label));
            tap(activity.findViewById(R.id.txt_drone_label));
            assertEquals(1, activity.getCurrentMode());
        } finally {
            server.stop();
        }
    }

    /** A video only on the drone: the preview asks to download it before it can play. */
    @Test
    public void droneVideoAsksForDownload() throws Exception {
        DroneMediaServer server = droneWith("DSC00003.MP4", "DSC00003.THM");
        try {
            GalleryActivity activity = openGallery();
            droneConnected(activity);
            activity.findViewById(R.id.txt_drone_label).performClick();
            settle();
            assertEquals("1", text(activity, R.id.txt_videos_num));
            assertEquals(1, new File(pilot, "Media/.thumbs").listFiles((d, n) -> n.endsWith(".THM")).length); // its thumbnail came down
            // one storage on the drone: no storage header, the first row is the day's grid
            GridView grid = ((ListView) activity.findViewById(R.id.list_top_content)).getChildAt(0).findViewById(R.id.grid_item_content);
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            settle();
            GalleryPreviewActivity preview = Robolectric.buildActivity(GalleryPreviewActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            settle();
            View page = ((ViewPager) preview.findViewById(R.id.ic_gallery_view_pager)).getChildAt(0);
            page.findViewById(R.id.img_overlay).performClick();
            settle();
            assertEquals(preview.getString(R.string.gallery_msg_video_not_downloaded), text(preview, R.id.txt_alert_message_3b));
            assertEquals(View.GONE, preview.findViewById(R.id.ic_gallery_surface_view).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    /** Downloading with no free space on the phone is refused and the user is told. */
    public void downloadRefusedWhenStorageFull() throws Exception {
        DroneMediaServer server = droneWith("DSC00001.JPG", "DSC00001.THM");
        try {
            GalleryActivity activity = openGallery();
            droneConnected(activity);
            ShadowStatFs.reset();
            final List<GalleryItem> items = new ArrayList<>();
            GalleryManager.getInstance().getMediaFiles(1, 15, (mode, mask, got) -> items.addAll(got));
            waitFor(() -> !items.isEmpty());
            ArrayList<GalleryFileDescriptor> files = new ArrayList<>();
            for (GalleryItem item : items) files.add((GalleryFileDescriptor) item);
            GalleryManager.getInstance().downloadFiles(files, null);
            settle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_alert_box).getVisibility());
            assertEquals(activity.getString(R.string.gallery_msg_no_storage_space), text(activity, R.id.txt_alert_message));
            assertEquals(0, new File(pilot, "Media").listFiles(File::isFile).length);
        } finally {
            server.stop();
        }
    }
}
