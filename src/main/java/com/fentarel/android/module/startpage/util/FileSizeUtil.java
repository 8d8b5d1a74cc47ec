package com.fentarel.android.module.startpage.util;

import java.io.File;
import java.util.Locale;

/**
 * Sizes of files and folders (summed over all files below), their text form, and emptying a
 * folder.
 */
public class FileSizeUtil {

    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static String getFolderSizeText(File file) {
        return formatSize(getFolderSize(file));
    }

    public static String getSizeText(File file) {
        return formatSize(getFolderSize(file));
    }

    /** For example 0 gives "0B", 1536 gives "1.50KB", 3 MB gives "3.00MB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * Deletes everything below path; the folder itself goes too when deleteSelf is true.
     */
    public static void clearDirectory(String path, boolean deleteSelf) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    clearDirectory(child.getPath(), true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }
}
