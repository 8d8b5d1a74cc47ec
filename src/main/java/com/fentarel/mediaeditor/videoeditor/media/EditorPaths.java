/*
 * Builds fixed storage paths once at class load; each ends with a separator so a file name can be
 * appended directly.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.os.Environment;

import java.io.File;

public class EditorPaths {
    public final static String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public final static String editorDir = externalRoot + File.separator + "FentarelPilot" + File.separator + "Media" + File.separator + "Editor" + File.separator;
    /**
     * Same as editorDir plus a dot-prefixed, hidden folder.
     */
    public final static String tempDir = externalRoot + File.separator + "FentarelPilot" + File.separator + "Media" + File.separator + "Editor" + File.separator + ".Temp" + File.separator; // 默认为隐藏文件
}
