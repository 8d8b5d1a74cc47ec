/*
 * Holds one update's flags, file name, target and JSON description, and derives the version and
 * size text from the JSON. It carries the downloaded File once setFile is called; until then
 * getFile returns null.
 */
package fentarel.android.ota.download;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    private boolean encrypted, forced;
    private String fileName, target;
    private JSONObject json;
    private File file;

    public UpdateInfo(boolean encrypted, boolean forced, String fileName, String target, JSONObject json) {
        this.encrypted = encrypted;
        this.forced = forced;
        this.fileName = fileName;
        this.target = target;
        this.json = json;
    }

    public String getVersion() {
        try {
            // A missing version key yields an empty string.
            return json.getString("version");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getTarget() {
        return target;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSizeText() {
        try {
            // Integer division truncates bytes to whole mebibytes, so 5,500,000 gives 5MB and
            // anything under 1,048,576 gives 0MB; a missing key also gives 0MB.
            int length = json.getInt("fileSize");
            return length / 1024 / 1024 + "MB";
        } catch (JSONException e) {
            e.printStackTrace();
            return "0MB";
        }
    }

    /**
     * True when the target text appears nowhere within fileName.
     */
    public boolean isTargetMissing() {
        return !fileName.contains(getTarget());
    }

    public JSONObject getJson() {
        return json;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
