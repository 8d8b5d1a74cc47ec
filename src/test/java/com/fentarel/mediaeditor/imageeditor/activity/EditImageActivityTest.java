package com.fentarel.mediaeditor.imageeditor.activity;

import static com.fentarel.android.ob.activity.IntelligentModesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fentarel.fentarel.mediaeditor.R;
import com.fentarel.mediaeditor.imageeditor.view.MiddleToSideSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import com.fentarel.android.ob.common.StoragePaths;
import java.nio.file.Paths;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import it.sephiroth.android.library.widget.HListView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {

    private File media;
    private File editor;
    private File source;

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
        com.fentarel.mediaeditor.videoeditor.media.MediaUtils.delete(editor);
        media.mkdirs();
        source = new File(media, "IMG_0001.JPG");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private EditImageActivity open() throws Exception {
        Intent intent = new Intent().putExtra("image_source_path", source.getPath());
        EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && ReflectionHelpers.getField(activity, "sourceBitmap") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    private File[] editedFiles() {
        File[] files = editor.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /** Crop 1:1, rotate, pick a filter, brighten, save: the edit lands in Media/Editor. */
    @Test
    public void editAndSave() throws Exception {
        EditImageActivity activity = open();
        final boolean[] saved = new boolean[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved[0] = true;
            }
        }, new IntentFilter("com.fentarel.android.action.EDIT_IMAGE_SAVE_COMPLETE"));

        activity.findViewById(R.id.ibtn_cut_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView ratios = activity.findViewById(R.id.grid_crop_view);
        ratios.performItemClick(null, 1, 1);
        activity.findViewById(R.id.iv_clockwise_btn).performClick();
        activity.findViewById(R.id.ibtn_save_current_pic).performClick();

        activity.findViewById(R.id.ibtn_add_filter).performClick();
        HListView filters = activity.findViewById(R.id.recycler_filter_item);
        tap(filters.getChildAt(3));
        GPUImageFilterGroup group = (GPUImageFilterGroup) activity.gpuImageView.getFilter();
        assertTrue(group.getFilters().get(0) instanceof GPUImageGrayscaleFilter);

        activity.findViewById(R.id.ibtn_trim).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MiddleToSideSeekBar light = activity.findViewById(R.id.seek_bar_light);
        TextView lightValue = activity.findViewById(R.id.tv_light_value);
        String before = lightValue.getText().toString();
        drag(light, -light.getScrollX() + 2, -light.getScrollX() + 60);
        assertNotEquals(before, lightValue.getText().toString());

        activity.findViewById(R.id.tv_save_final_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File[] edited = editedFiles();
        assertEquals(1, edited.length);
        assertTrue(edited[0].getName().startsWith("EDIT_IMG_0001_"));
        Bitmap result = BitmapFactory.decodeFile(edited[0].getPath());
        assertEquals(result.getWidth(), result.getHeight());
        assertTrue(saved[0]);
        assertTrue(activity.isFinishing());
    }

    /** The brightness slider, moved right, brightens the saved picture (a black one here). */
    @Test
    public void brightnessSliderBrightensTheSavedPicture() throws Exception {
        EditImageActivity activity = open();
        activity.findViewById(R.id.ibtn_trim).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MiddleToSideSeekBar light = activity.findViewById(R.id.seek_bar_light);
        drag(light, -light.getScrollX() + 2, -light.getScrollX() + light.getWidth());
        activity.findViewById(R.id.tv_save_final_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved = BitmapFactory.decodeFile(editedFiles()[0].getPath());
        assertTrue(Color.red(saved.getPixel(200, 150)) > 10);
    }

    /** One clockwise turn: the preview turns by +90 degrees, as a view turns clockwise for a positive angle (and the
     * save rotates by the same angle), and the saved picture is turned: the 400 px wide source is 300 px wide. */
    @Test
    public void clockwiseTurnsThePicture() throws Exception {
        EditImageActivity activity = open();
        tap(activity.findViewById(R.id.ibtn_cut_image));
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(R.id.iv_clockwise_btn));
        assertEquals(90f, activity.findViewById(R.id.iv_crop_view).getRotation(), 0f);
        tap(activity.findViewById(R.id.ibtn_save_current_pic));
        tap(activity.findViewById(R.id.tv_save_final_image));
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved = BitmapFactory.decodeFile(editedFiles()[0].getPath());
        assertEquals(300, saved.getWidth());
    }

    /** After a crop is applied, the adjust panel brightened and applied: the saved picture is the brightened one. */
    @Test
    public void adjustThenApplyChangesTheSavedPicture() throws Exception {
        EditImageActivity activity = open();
        tap(activity.findViewById(R.id.ibtn_cut_image));
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(R.id.ibtn_save_current_pic));
        tap(activity.findViewById(R.id.ibtn_trim));
        shadowOf(Looper.getMainLooper()).idle();
        MiddleToSideSeekBar light = activity.findViewById(R.id.seek_bar_light);
        drag(light, -light.getScrollX() + 2, -light.getScrollX() + light.getWidth());
        tap(activity.findViewById(R.id.ibtn_save_current_pic));
        tap(activity.findViewById(R.id.tv_save_final_image));
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved = BitmapFactory.decodeFile(editedFiles()[0].getPath());
        assertTrue(Color.green(saved.getPixel(5, saved.getHeight() / 2)) > 80);
    }

    /** A second crop cuts the first one's result: a 16:9 cut of the 1:1 crop is no wider than that square. */
    @Test
    public void secondCropCutsTheFirst() throws Exception {
        EditImageActivity activity = open();
        tap(activity.findViewById(R.id.ibtn_cut_image));
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) activity.findViewById(R.id.grid_crop_view)).performItemClick(null, 1, 1);
        tap(activity.findViewById(R.id.ibtn_save_current_pic));
        tap(activity.findViewById(R.id.ibtn_cut_image));
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) activity.findViewById(R.id.grid_crop_view)).performItemClick(null, 4, 4);
        tap(activity.findViewById(R.id.ibtn_save_current_pic));
        tap(activity.findViewById(R.id.tv_save_final_image));
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved = BitmapFactory.decodeFile(editedFiles()[0].getPath());
        assertTrue(saved.getWidth() <= 300);
    }

    /** A save that cannot be written (a file stands where the Editor folder goes) says so and keeps the editor open. */
    @Test
    public void failedSaveKeepsTheEdit() throws Exception {
        EditImageActivity activity = open();
        assertTrue(editor.createNewFile());
        tap(activity.findViewById(R.id.ibtn_cut_image));
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(R.id.ibtn_save_current_pic));
        tap(activity.findViewById(R.id.tv_save_final_image));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.edit_video_save_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Share after an edit sends the edited copy as an image, not the original. */
    @Test
    public void shareEdit() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.twitter.android";
        info.activityInfo.name = "com.twitter.composer.ComposerActivity";
        Intent query = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("image/*");
        shadowOf(androidx_pm()).addResolveInfoForIntent(query, info);

        EditImageActivity activity = open();
        activity.findViewById(R.id.ibtn_cut_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) activity.findViewById(R.id.grid_crop_view)).performItemClick(null, 1, 1);
        activity.findViewById(R.id.ibtn_save_current_pic).performClick();
        activity.findViewById(R.id.ibnt_share_edited_image).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_share).getVisibility());
        GridView targets = activity.findViewById(R.id.horizontal_share_grid_view);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"), sent.getComponent());
        assertEquals("image/*", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().contains("/Editor/.Temp/EDIT_IMG_0001_"));
    }

    /** Back after an edit asks first; confirming leaves without writing anything. */
    @Test
    public void cancelWithoutSaving() throws Exception {
        EditImageActivity activity = open();
        activity.findViewById(R.id.ibtn_cut_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ibtn_save_current_pic).performClick();
        activity.findViewById(R.id.ibtn_edit_back).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, editedFiles().length);
    }

    private android.content.pm.PackageManager androidx_pm() {
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    }
}
