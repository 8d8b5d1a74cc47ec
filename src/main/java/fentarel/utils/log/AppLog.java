package fentarel.utils.log;

import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;

/**
 * This is the Log wrapper class.
 * <br/>
 * Output is written only while logging is enabled.
 */
public class AppLog {

    /**
     * Every method writes only while this flag is true, and it is on by default.
     */
    private static boolean logEnabled = true;
    private static String logTag = "fentarel0_wel";
    private static String defaultSuffix = "";
    private static int maxLogLength = 30;
    private static LinkedList<String> logHistory = new LinkedList<>();

    public static boolean enabled;

    /**
     * Logs an error message under the default tag.
     *
     * @param msg
     */
    public static void logError(String msg) {
        if (logEnabled) {
            Log.e(logTag, msg);
        }
    }

    /**
     * Appends the given tag to the base tag. For example, tag "WifiHelper" logs under
     * "fentarel0_wel_WifiHelper".
     */
    public static void logErrorWithTag(String tag, String msg) {
        if (logEnabled) {
            Log.e(logTag + "_" + tag, msg);
        }
    }

    /**
     * The writer that keeps a copy of every line in a log file; null until MyApplication installs
     * one (only with storage permission).
     */
    private static LogWriter logger;

    public static void setLogger(LogWriter writer) {
        logger = writer;
    }

    public static void log(String format, Object... args) {
        write(Log.DEBUG, "D", format, args);
    }

    public static void info(String format, Object... args) {
        write(Log.INFO, "I", format, args);
    }

    public static void warn(String format, Object... args) {
        write(Log.WARN, "W", format, args);
    }

    public static void error(String format, Object... args) {
        write(Log.ERROR, "E", format, args);
    }

    public static void exception(Throwable e, String msg) {
        write(Log.ERROR, "E", msg + ": " + Log.getStackTraceString(e));
    }

    private static void write(int priority, String level, String format, Object... args) {
        if (!logEnabled) {
            return;
        }
        String msg = args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
        Log.println(priority, logTag, msg);
        synchronized (logHistory) {
            logHistory.add(msg);
            while (logHistory.size() > maxLogLength) {
                logHistory.removeFirst();
            }
        }
        LogWriter writer = logger;
        if (writer != null) {
            writer.write(level, logTag + defaultSuffix, msg);
        }
    }
}
