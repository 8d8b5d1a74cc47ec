/*
 * Catches uncaught exceptions for the whole process and writes each crash to a .log file: one
 * key:value line of device info per entry, then the stack trace. Later passes upload those files
 * and delete each one once the server accepts it. init must run first, because it stores the
 * context and places this handler in front of the previously installed default handler. Uploaded
 * metadata is parsed back out of the saved file, so the key names written by collectDeviceInfo and
 * matched by readLogInfo must stay in step.
 */
package com.fentarel.android.ob.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.DroneSnHelper;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.entity.CrashLogInfo;
import com.fentarel.android.ob.product.ProductManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * The stored context is used later by the crash path and by the upload pass, so it has to stay
     * usable for the life of the process.
     */
    public void init(Context context) {
        this.context = context;

        // The previous handler is saved before being replaced, so uncaughtException can pass the
        // crash on to it afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The upload does file and network I/O, so it runs off the calling thread; each call starts
     * its own thread.
     */
    public void uploadLogsAsync() {
        new Thread(() -> uploadCrashLogs()).start();
    }

    /**
     * When external storage is mounted, both the external crash folder and the internal files
     * directory are scanned, matching the two places saveCrashLog may write to. Otherwise only the
     * internal directory is scanned.
     */
    private void uploadCrashLogs() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File crashDir = getCrashDir();
            if (crashDir != null) {
                uploadLogsIn(crashDir);
            }

            crashDir = getInternalCrashDir(context);
            if (crashDir != null) {
                uploadLogsIn(crashDir);
            }
        } else {
            File crashDir = getInternalCrashDir(context);
            if (crashDir != null) {
                uploadLogsIn(crashDir);
            }
        }
    }

    /**
     * For each .log file, reads the product and build version back from the file, then uploads it.
     * A file is deleted only when the server's JSON reply carries message 10000. Any file that is
     * skipped or fails stays on disk and is picked up again by the next pass.
     */
    private void uploadLogsIn(File logDir) {
        if (logDir.exists()) {
            File[] logFiles = logDir.listFiles();
            if (logFiles != null) {
                // Drone version and serial are read once per directory from preferences, and
                // default to null when absent.
                String droneVersion = PreferenceUtils.getString("DRONE-VERSION", null);
                String droneSn = PreferenceUtils.getString("DRONE-SN", null);

                for (File file : logFiles) {
                    if (file != null && file.isFile()) {
                        if (file.getName().endsWith(".log")) {
                            CrashLogInfo crashLogInfo = new CrashLogInfo();
                            crashLogInfo.setDroneVersion(droneVersion);
                            crashLogInfo.setDroneSn(droneSn);
                            readLogInfo(crashLogInfo, file);

                            String versionCode = crashLogInfo.getBulidVersion();
                            int version = 0;
                            try {
                                // A saved line versionCode:1200 passes this check, versionCode:999
                                // is skipped, and a non-numeric value throws NumberFormatException
                                // and is skipped as well.
                                version = Integer.valueOf(versionCode).intValue();
                                if (version < 1000) {
                                    continue; //只提交build.version >= 1000 的case
                                }
                            } catch (NumberFormatException nfe) {
                                continue;
                            }

                            // This is a blocking network call on the upload thread. A null or
                            // empty response leaves the file in place.
                            String response = HttpHelper.getInstance().uploadCrashLog(crashLogInfo, file);
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    int message = jsonObject.getInt("message");
                                    // A reply that is not JSON, or that lacks an int message
                                    // field, throws JSONException; the exception is logged and the
                                    // file stays.
                                    if (message == 10000) {
                                        //delete log if upload success.
                                        if (file.delete()) {
                                            Log.d("ERRORINFO", "delete success");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private String getCurrentTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(date);
    }

    /**
     * Scans the whole file for lines starting with DRONE-PRODUCT or versionCode and keeps the text
     * between the first and second colon. Device-info lines are written in HashMap order, so
     * scanning every line finds them wherever they fall. If a key repeats, the last occurrence
     * wins.
     */
    private void readLogInfo(CrashLogInfo crashLogInfo, File file) {
        FileInputStream inputStream = null;
        BufferedReader in = null;
        try {
            inputStream = new FileInputStream(file);
            in = new BufferedReader(new InputStreamReader(inputStream));
            String line = in.readLine();
            while (line != null) {
                if (line.startsWith("DRONE-PRODUCT")) {
                    String[] strArray = line.split(":");
                    if (strArray.length > 1) {
                        crashLogInfo.setDroneProduct(strArray[1]);
                    }
                }

                if (line.startsWith("versionCode")) {
                    String[] strArray = line.split(":");
                    if (strArray.length > 1) {
                        crashLogInfo.setBulidVersion(strArray[1]);
                    }
                }

                line = in.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Upload time and file name are set even when reading failed, and checkAndFillNull then
        // runs on whatever was gathered.
        crashLogInfo.setUploadTime(getCurrentTime());
        crashLogInfo.setFileName(file.getName());

        crashLogInfo.checkAndFillNull();
    }

    /**
     * Saves the report and starts the toast, then sleeps five seconds so the toast thread has time
     * to show. The finally block hands the crash to the previous handler; if there was none, it
     * kills the process with exit status 10.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            saveCrashLog(context, e);
            showToast(context, "...@_@...");

            Thread.sleep(5000);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        } finally {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        }
    }

    /**
     * Builds the report text, picks a directory and writes the report as a yyyy-MM-dd-HH-mm-ss.log
     * file. Returns that file name, or null when no directory could be obtained. A write failure
     * is only logged, and the name is still returned.
     */
    private String saveCrashLog(Context context, Throwable e) {
        StringBuffer sb = new StringBuffer();

        Map<String, String> deviceInfoMap = collectDeviceInfo(context);
        for (Map.Entry<String, String> entry : deviceInfoMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append(":").append(value).append("\n");
        }
        sb.append(getStackTraceString(e));

        File path = null;
        // External storage is used only when it is mounted, the crash folder exists or can be
        // created, and write permission is granted. Every other case falls back to the internal
        // files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = getCrashDir();
            if (path == null
                    || ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                path = getInternalCrashDir(context);
            }
        } else {
            path = getInternalCrashDir(context);
        }

        if (path == null) {
            Log.e("ERRORINFO", "save error file to :" + path);
            return null;
        }

        // Two reports in the same second share one name, and the later write replaces the earlier
        // file.
        String fileName = path.toString() + File.separator + formatFileTime(System.currentTimeMillis()) + ".log";
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            fos.write(sb.toString().getBytes());
            fos.flush();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        Log.d("ERRORINFO", "save error file to :" + fileName);
        return fileName;
    }

    /**
     * File.mkdir creates only the last path segment, so this returns null when the SkyApp parent
     * folder does not already exist.
     */
    private File getCrashDir() {
        File file = new File(StoragePaths.externalStorageDir + File.separator + "SkyApp" + File.separator
                + "Crash" + File.separator);
        if (file.exists() || file.mkdir()) {
            return file;
        }
        return null;
    }

    /**
     * Wraps the app's private files directory, using the same existence check and mkdir fallback
     * as getCrashDir.
     */
    private File getInternalCrashDir(Context context) {
        File file = new File(context.getFilesDir().getPath());
        if (file.exists() || file.mkdir()) {
            return file;
        }
        return null;
    }

    /**
     * The map keys become the line prefixes of the crash file. readLogInfo later depends on the
     * versionCode and DRONE-PRODUCT keys.
     */
    private HashMap<String, String> collectDeviceInfo(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        map.put("versionName", pi.versionName);
        map.put("versionCode", "" + pi.versionCode);

        map.put("MODEL", "" + Build.MODEL);
        map.put("SDK_INT", "" + Build.VERSION.SDK_INT);
        map.put("BRAND", Build.BRAND);
        map.put("PRODUCT", Build.PRODUCT);
        map.put("DISPLAY", Build.DISPLAY);
        // The value stored under HARDWARE is the build fingerprint.
        map.put("HARDWARE", Build.FINGERPRINT);

        map.put("DRONE-SN", DroneSnHelper.getInstance().getDroneSn());
        map.put("DRONE-PRODUCT", DeviceHelper.getInstance().getDeviceName());
        // Drone version falls back to Unknown when the product manager reports null or empty.
        if(!TextUtils.isEmpty(ProductManager.getInstance().getDroneVersion())) {
            map.put("DRONE-VERSION", ProductManager.getInstance().getDroneVersion());
        } else {
            map.put("DRONE-VERSION", "Unknown");
        }
        map.put("DRONE-CONNECTION", Integer.toString(DeviceHelper.getInstance().computeConnectionMode()));
        return map;
    }

    /**
     * Renders the full trace, including causes, into a string, and also writes it to the error
     * log.
     */
    private String getStackTraceString(Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        printWriter.close();
        Log.e("ERRORINFO", stringWriter.toString());
        return stringWriter.toString();
    }

    /**
     * Changes the process-wide default time zone to Asia/Shanghai, so the file name is always in
     * that zone. Every later default-zone formatting in the process is affected too.
     */
    private String formatFileTime(long timestamp) {
        System.setProperty("user.timezone", "Asia/Shanghai");
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(timeZone);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        Date date = new Date(timestamp);
        return sdf.format(date);
    }

    /**
     * A Toast needs a thread with a Looper, and the crash may happen on any thread. So a new
     * thread prepares its own Looper and keeps looping until the process ends.
     */
    private void showToast(Context context, String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }).start();
    }
}
