package fentarel.utils.log;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the lines AppLog writes to a dated file under the app's external files folder
 * ("logs/yyyyMMdd.txt"), on a thread of its own. start() opens the folder, stop() ends the thread.
 */
public class LogWriter {

    private HandlerThread thread;
    private Handler handler;
    private File dir;

    public void start(Application app) {
        File base = app.getExternalFilesDir(null);
        if (base == null) {
            base = app.getFilesDir();
        }
        dir = new File(base, "logs");
        dir.mkdirs();
        thread = new HandlerThread("LogWriter");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void stop() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    void write(String level, String tag, String msg) {
        Handler h = handler;
        if (h == null) {
            return;
        }
        final Date now = new Date();
        final String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
                + " " + level + "/" + tag + ": " + msg + "\n";
        final File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt");
        h.post(() -> {
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
