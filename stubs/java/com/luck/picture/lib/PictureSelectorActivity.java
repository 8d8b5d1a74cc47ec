// Stand-in for PictureSelector v2's picker screen (com.luck.picture.lib, not served). It lets the
// user pick pictures with the platform's own picker (or take one with the camera app), then, as
// asked, crops each to a centred square and compresses it to a JPEG of at most 1280 px, and
// returns the list (added to any earlier selection, up to the maximum).
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectorActivity extends Activity {

    static final String EXTRA_CAMERA = "picture_camera";
    static final String EXTRA_MAX = "picture_max";
    static final String EXTRA_CROP = "picture_crop";
    static final String EXTRA_COMPRESS = "picture_compress";
    static final String EXTRA_SELECTED = "picture_selected";
    static final String EXTRA_RESULT = "extra_result_media";
    private static final int PICK = 1;

    private boolean camera;
    private int max;
    private boolean crop;
    private boolean compress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        camera = getIntent().getBooleanExtra(EXTRA_CAMERA, false);
        max = getIntent().getIntExtra(EXTRA_MAX, 9);
        crop = getIntent().getBooleanExtra(EXTRA_CROP, false);
        compress = getIntent().getBooleanExtra(EXTRA_COMPRESS, false);
        if (savedInstanceState == null) {
            Intent pick;
            if (camera) {
                pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1);
            }
            startActivityForResult(pick, PICK);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK || resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<LocalMedia> result = new ArrayList<>();
        Object before = getIntent().getSerializableExtra(EXTRA_SELECTED);
        if (before != null && max > 1) {
            result.addAll((List<LocalMedia>) before);
        }
        File dir = new File(getCacheDir(), "picture_selector");
        dir.mkdirs();
        try {
            if (camera) {
                Bitmap shot = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                if (shot != null) {
                    File original = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
                    write(shot, original, 95);
                    result.add(process(Uri.fromFile(original), dir, result.size()));
                }
            } else {
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                for (Uri uri : uris) {
                    if (result.size() >= max) {
                        break;
                    }
                    result.add(process(uri, dir, result.size()));
                }
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result));
        finish();
    }

    private LocalMedia process(Uri uri, File dir, int index) throws IOException {
        String stamp = System.currentTimeMillis() + "_" + index;
        File original = new File(dir, "picked_" + stamp);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(original)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        LocalMedia media = new LocalMedia(original.getPath());
        Bitmap bitmap = BitmapFactory.decodeFile(original.getPath());
        if (bitmap == null) {
            throw new IOException("not a picture: " + uri);
        }
        if (crop) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            File cut = new File(dir, "cut_" + stamp + ".jpg");
            write(bitmap, cut, 100);
            media.setCutPath(cut.getPath());
        }
        if (compress) {
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > 1280) {
                float scale = 1280f / longest;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            File small = new File(dir, "compress_" + stamp + ".jpg");
            write(bitmap, small, 80);
            media.setCompressPath(small.getPath());
        }
        return media;
    }

    private static void write(Bitmap bitmap, File file, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
