package com.fentarel.android.ob.util;

import android.content.Context;

import com.fentarel.android.module.startpage.util.FileSizeUtil;

import java.io.File;

/**
 * The photo cache: the image loader's disk cache folder under the app cache directory.
 */
public class CacheManager {

    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    private File cacheDir(Context context) {
        return new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    public String getCacheSize(Context context) {
        return FileSizeUtil.formatSize(getFolderSize(cacheDir(context)));
    }

    public void clearCache(Context context) {
        FileSizeUtil.clearDirectory(cacheDir(context).getPath(), false);
    }

    public long getFolderSize(File file) {
        return FileSizeUtil.getFolderSize(file);
    }
}
