/*
 * Static helpers for gallery file work: splitting path strings, reading and writing a whole file
 * as text, listing and deleting files, moving a file between folders and sorting comparable lists.
 * Each returns null or false instead of throwing when an argument is null or an I/O call fails.
 */
package com.fentarel.android.gallery;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryUtils {

    public enum SortOrder {
        DESCENDING,
        ASCENDING,
    };


    // Returns the extension of a file path string without the leading '.' character
    public static String getExtension(String fileName) {
        if (fileName != null) {
            // idx > 0 skips a dot at index 0, so 'clip.mp4' gives 'mp4' but '.nomedia' gives null,
            // as does a name with no dot.
            int idx = fileName.lastIndexOf('.');
            if (idx > 0) {
                return fileName.substring(idx + 1);
            }
        }
        return null;
    }

    // Returns the file path string without the extension and the leading '.' character
    public static String stripExtension(String fileName) {
        if (fileName != null) {
            int idx = fileName.lastIndexOf('.');
            if (idx > 0) {
                return fileName.substring(0, idx);
            }
        }
        return null;
    }

    // Return the parent folder of inputted file path string
    public static String getParentPath(String filePath) {
        if (filePath != null) {
            int idx = filePath.lastIndexOf('/');
            // The result keeps the trailing '/', e.g. '/sdcard/DCIM/a.jpg' gives '/sdcard/DCIM/',
            // the form moveFile expects for its folder arguments; a path whose only '/' is at
            // index 0 gives null.
            if (idx > 0) {
                return filePath.substring(0, idx + 1);
            }
        }
        return null;
    }

    // Read text from file by path, return null if can't succeed
    public static String readFileText(String filePath) {
        if (filePath == null)
            return null;

        File file = new File(filePath);
        if (!file.exists() || file.length() == 0L)
            return null;

        String content = null;
        try {
            // The whole file is read with one read call into a buffer of its length and decoded
            // with the platform default charset; content stays null unless that call returns more
            // than zero bytes.
            int len = Long.valueOf(file.length()).intValue();
            byte[] data = new byte[len];
            FileInputStream fis = new FileInputStream(file);
            if (fis.read(data) > 0) {
                fis.close();
                content = new String(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    public static boolean writeFileText(String filePath, String text) {
        if (filePath == null || text == null)
            return false;

        File file = new File(filePath);
        try {
            // createNewFile returns false when the file already exists; the FileWriter then
            // truncates it, so old contents are replaced, not appended to.
            if (!file.createNewFile()) {
                Log.i("GalleryUtils", "Create file done: " + file.getName());
            }

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                writer.write(text, 0, text.length());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // List all file items from a given folder by extension names, return null if it's not a folder
    public static ArrayList<File> listFilesByExtension(File dir, String[] extensions) {
        if (dir == null) {
            return null;
        }
        if (extensions == null) {
            return null;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }

        ArrayList<File> targets = new ArrayList<>();
        for(int i = 0; i < files.length; i++) {
            File file = files[i];
            // Only regular files directly in dir are listed; subfolders are skipped, not searched.
            if (!file.isFile())
                continue;

            for (String extension : extensions) {
                // 在此处检查后缀名，不是就跳过，是就加入
                if (file.getName().toLowerCase().endsWith(extension)) {
                    targets.add(file);
                    break;
                }
            }
        }
        return targets;
    }

    public static boolean deleteFileByPath(String filePath) {
        return  (filePath != null && deleteFile(new File(filePath)));
    }

    // Delete a file, return if success
    public static boolean deleteFile(File file) {
        try {
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Delete a list of files, return if all successful
    public static boolean deleteFiles(ArrayList<File> files) {
        if (files == null) {
            return false;
        }

        boolean success = true;
        for (File file : files) {
            // &= keeps deleting after a failure, so every file is tried and the result is false if
            // any one fails.
            success &= deleteFile(file);
        }
        return success;
    }

    public static boolean moveFile(String fileName, String fromFolder, String toFolder) {
        try {
            // Paths are built by plain concatenation, so both folders need a trailing separator;
            // the result is renameTo's.
            File fileFrom = new File(fromFolder + fileName);
            File fileTo = new File(toFolder + fileName);
            return fileFrom.renameTo(fileTo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static <T extends Comparable> void sortDescending(ArrayList<T> list) {
        sortWithOrder(list, SortOrder.DESCENDING);
    }

    // For list, use Collections.sort() for ascending, or Collections.sort(l, Collections.reverseOrder()) for descending
    public static <T extends Comparable> void sortWithOrder(ArrayList<T> list, SortOrder order) {
        if (list == null || list.size() == 0)
            return;

        // Uses the elements' natural ordering; reverseOrder flips it for descending.
        if (order == SortOrder.DESCENDING) {
            Collections.sort(list, Collections.<T>reverseOrder());
        } else {
            Collections.sort(list);
        }
    }
}
