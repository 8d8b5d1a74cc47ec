/*
 * Stores flight logs in per-user SQLite tables and flight location points in one shared
 * flying_location table, all through a single lazily created instance. setUserName chooses the
 * current log table, named from the prefix plus a suffix derived from the user name, or Anonymous.
 * When it moves from Anonymous to a named user, it copies the anonymous logs across, and every
 * later log read and write uses whichever table name is current when it runs. Each database
 * operation runs under this instance's lock, opens the database through a reference count and
 * releases it in a finally block. Exceptions from the operation body are printed and swallowed, so
 * reads fall back to empty lists or zero. Every *Async method starts one new thread per call, and
 * that thread runs the matching synchronized method.
 */
package com.fentarel.android.ob.database.flightlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.database.FlyingLocationDbHelper;
import com.fentarel.android.ob.entity.FlyingLocationInfo;
import com.fentarel.android.ob.entity.FlyingLogInfo;
import com.fentarel.android.ob.util.TableNameUtil;
import com.fentarel.android.sdk.SdkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps one database helper for the process lifetime, while the SQLiteDatabase handle itself is
 * opened and closed around each operation.
 */
public class FlyingLogDao {

    /**
     * Shared start of every per-user log table name; countUserTables finds these tables by
     * matching names that begin with it.
     */
    private static final String USER_TABLE_NAME_PREFIX = "flying_log_user_";
    private FlyingLocationDbHelper dbHelper;
    /**
     * Handle returned by the helper; it is reused while openCount is above zero and replaced when
     * the count climbs back from zero.
     */
    private SQLiteDatabase database;
    private static volatile FlyingLogDao instance;
    /**
     * Empty only until the first setUserName call, which tells the first call from later ones by
     * this emptiness. Afterwards it holds either "Anonymous" or a TableNameUtil.toTableSuffix
     * result.
     */
    private String userName = "";
    /**
     * Until setUserName runs, this is the bare prefix "flying_log_user_", so log calls made that
     * early read or create a table of exactly that name.
     */
    private String tableName = USER_TABLE_NAME_PREFIX + userName;
    /**
     * Fixed name of the anonymous table, used only as the copy source in migrateDefaultTable;
     * tableName equals it whenever userName is "Anonymous".
     */
    private String defaultTableName = USER_TABLE_NAME_PREFIX + "Anonymous";
    /**
     * Number of operations currently holding the database. Every caller of openDatabase holds this
     * object's lock, so calls never overlap and the count moves between 0 and 1.
     */
    private AtomicInteger openCount;

    /**
     * Double-checked locking: the volatile field lets threads that skip the synchronized block see
     * a fully built instance, and the second null check stops two threads that both saw null from
     * building two instances.
     */
    public static FlyingLogDao getInstance() {
        if (instance == null) {
            synchronized (FlyingLogDao.class) {
                if (instance == null) {
                    // Built from the application-wide context, so the singleton ties no
                    // screen-level object to its lifetime.
                    instance = new FlyingLogDao(MyApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Only creates the helper and the counter; no database is opened until the first operation
     * calls openDatabase.
     */
    private FlyingLogDao(Context context) {
        dbHelper = new FlyingLocationDbHelper(context);
        openCount = new AtomicInteger();
    }

    /**
     * Decides the table from the previous and new names. First call with an empty name gives
     * Anonymous and creates that table now; first call with a name only sets it. Later calls with
     * an empty name go back to Anonymous. Anonymous followed by a name migrates the anonymous
     * logs; a name followed by another name just switches. Example: setUserName(null) on a fresh
     * instance makes tableName "flying_log_user_Anonymous".
     */
    public synchronized void setUserName(String userName) {
        if (TextUtils.isEmpty(this.userName)) {
            if (TextUtils.isEmpty(userName)) {
                this.userName = "Anonymous";
                tableName = USER_TABLE_NAME_PREFIX + this.userName;
                // Only this branch creates the table straight away. A named user's table is first
                // created by an insert or by migrateDefaultTable, so queries before that fail
                // inside their catch and return empty or zero.
                createTable();
            } else {
                // The raw user name is never used in SQL directly; only the converted suffix goes
                // into the table name.
                this.userName = TableNameUtil.toTableSuffix(userName);
                tableName = USER_TABLE_NAME_PREFIX + this.userName;
            }
        } else {
            // Switching back to Anonymous does not call createTable, and the previous user's table
            // is left untouched.
            if (TextUtils.isEmpty(userName)) {
                this.userName = "Anonymous";
                tableName = USER_TABLE_NAME_PREFIX + this.userName;
            } else {
                // Copying happens only on the Anonymous-to-named step; moving between two named
                // users copies nothing.
                if (this.userName.equals("Anonymous")) {
                    // Logging in after anonymous use: copy the anonymous logs into the user's table
                    this.userName = TableNameUtil.toTableSuffix(userName);
                    tableName = USER_TABLE_NAME_PREFIX + this.userName;
                    // Must run after tableName is updated, because migrateDefaultTable creates and
                    // fills whatever tableName holds as the target.
                    migrateDefaultTable();
                } else {
                    this.userName = TableNameUtil.toTableSuffix(userName);
                    tableName = USER_TABLE_NAME_PREFIX + this.userName;
                }
            }
        }
        // Records which table all later log operations will use.
        SdkLog.info("jd.doe", "FlyingLogDao:: current table name is: " + tableName);
    }


    // Reference-counted open; the database is closed when the last user releases it
    private synchronized SQLiteDatabase openDatabase() {
        // Opens on the 0-to-1 step, or when no handle exists yet. Example: count 0, call gives 1,
        // so getWritableDatabase supplies a fresh handle after the previous operation's close.
        if (openCount.incrementAndGet() == 1 || database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Each openDatabase call is followed by one closeDatabase in the caller's finally block. The
     * count therefore returns to zero after every operation, and the handle is closed then.
     */
    private synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * Each call starts its own thread, so several async inserts run in whatever order their
     * threads win the lock. The target table is read when the thread runs, not when this method is
     * called.
     */
    public void insertLogAsync(final FlyingLogInfo flyingLogInfo) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                insertLog(flyingLogInfo);
            }
        }.start();
    }

    /**
     * Ignores a null log. Otherwise it makes sure the current table exists and appends one row to
     * it.
     */
    private synchronized void insertLog(FlyingLogInfo flyingLogInfo) {

        if (flyingLogInfo == null) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            // Skips all work if the helper handed back a closed handle; the finally still releases
            // the count.
            if (db.isOpen()) {
                // The same column list appears in four methods of this class. "create table if not
                // exists" leaves an existing table's columns as they are, so a column added here
                // appears only in tables created after the change, and the four copies must be
                // kept alike.
                String sql = "create table if not exists " + tableName + "(id integer primary key autoincrement, FlyingLog_userID integer, FlyingLog_userName varchar(100), FlyingLog_homeLat double, FlyingLog_homeLon double, FlyingLog_lastLat double, FlyingLog_lastLon double, FlyingLog_location varchar(250), " +
                        "FlyingLog_city varchar(50), FlyingLog_droneType integer, FlyingLog_droneTypeStr varchar(100), FlyingLog_droneSSID varchar(150), FlyingLog_droneSN varchar(150), " +
                        "FlyingLog_takeoffTime long, FlyingLog_landingTime long, FlyingLog_duration long, FlyingLog_takeoffTimeStr varchar(150), FlyingLog_rawOffset long, FlyingLog_appVersion varchar(100), FlyingLog_fcVersion varchar(100), " +
                        "FlyingLog_rcVersion varchar(100), FlyingLog_camVersion varchar(100), FlyingLog_maxHeight double, FlyingLog_maxSpeed double, FlyingLog_maxDistance double, FlyingLog_totalMileage double, FlyingLog_flightStatus double, FlyingLog_platform varchar(50), FlyingLog_extendData1 varchar(100), FlyingLog_extendData2 varchar(100), FlyingLog_extendData3 varchar(100), FlyingLog_extendData4 varchar(100)" + ")";

                // 执行SQL语句
                db.execSQL(sql);

                // Keys must match the column names in the statement above; any column not put here
                // is stored as NULL.
                ContentValues values = new ContentValues();

                values.put("FlyingLog_userID", flyingLogInfo.getLogUserID());
                values.put("FlyingLog_userName", flyingLogInfo.getLogUserName());
                values.put("FlyingLog_homeLat", flyingLogInfo.getLogHomeLat());
                values.put("FlyingLog_homeLon", flyingLogInfo.getLogHomeLon());
                values.put("FlyingLog_lastLat", flyingLogInfo.getLogLastLat());
                values.put("FlyingLog_lastLon", flyingLogInfo.getLogLastLon());
                values.put("FlyingLog_location", flyingLogInfo.getLogLocation());
                values.put("FlyingLog_city", flyingLogInfo.getLogCity());
                values.put("FlyingLog_droneType", flyingLogInfo.getLogDroneType());
                values.put("FlyingLog_droneTypeStr", flyingLogInfo.getLogDroneTypeStr());
                values.put("FlyingLog_droneSSID", flyingLogInfo.getLogDroneSSID());
                values.put("FlyingLog_droneSN", flyingLogInfo.getLogDroneSN());
                values.put("FlyingLog_takeoffTime", flyingLogInfo.getLogTakeOffTime());
                values.put("FlyingLog_landingTime", flyingLogInfo.getLogLandingTime());
                values.put("FlyingLog_duration", flyingLogInfo.getLogDuration());
                values.put("FlyingLog_takeoffTimeStr", flyingLogInfo.getLogTakeOffTimeStr());
                values.put("FlyingLog_rawOffset", flyingLogInfo.getLogRawOffset());
                values.put("FlyingLog_appVersion", flyingLogInfo.getLogAppVersion());
                values.put("FlyingLog_fcVersion", flyingLogInfo.getLogFCVersion());
                values.put("FlyingLog_rcVersion", flyingLogInfo.getLogRCVersion());
                values.put("FlyingLog_camVersion", flyingLogInfo.getLogCamVersion());

                values.put("FlyingLog_maxHeight", flyingLogInfo.getLogMaxHeight());
                values.put("FlyingLog_maxSpeed", flyingLogInfo.getLogMaxSpeed());
                values.put("FlyingLog_maxDistance", flyingLogInfo.getLogMaxDistance());
                values.put("FlyingLog_totalMileage", flyingLogInfo.getLogTotalMileage());
                values.put("FlyingLog_flightStatus", flyingLogInfo.getLogFlightStatus());
                values.put("FlyingLog_platform", flyingLogInfo.getLogPlatform());

                values.put("FlyingLog_extendData1", flyingLogInfo.getExtendData1());
                values.put("FlyingLog_extendData2", flyingLogInfo.getExtendData2());
                values.put("FlyingLog_extendData3", flyingLogInfo.getExtendData3());
                values.put("FlyingLog_extendData4", flyingLogInfo.getExtendData4());

                // The new row receives the next autoincrement id, which queryLogs returns as the
                // log ID and which updateLog, deleteLog and deleteLogs match against.
                db.insert(tableName, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * The list is iterated later on the new thread, so changes made to it after this call can
     * alter what gets written.
     */
    public void insertLogsAsync(final List<FlyingLogInfo> flyingLogInfoList) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                insertLogsInTransaction(flyingLogInfoList);
            }
        }.start();
    }

    /**
     * Does nothing for a null or empty list, without touching the database. Otherwise it writes
     * every entry to the current table as one unit.
     */
    public synchronized void insertLogsInTransaction(List<FlyingLogInfo> flyingLogInfoList) {
        if (flyingLogInfoList == null || flyingLogInfoList.size() <= 0) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            if (db.isOpen()) {
                String sql = "create table if not exists " + tableName + "(id integer primary key autoincrement, FlyingLog_userID integer, FlyingLog_userName varchar(100), FlyingLog_homeLat double, FlyingLog_homeLon double, FlyingLog_lastLat double, FlyingLog_lastLon double, FlyingLog_location varchar(250), " +
                        "FlyingLog_city varchar(50), FlyingLog_droneType integer, FlyingLog_droneTypeStr varchar(100), FlyingLog_droneSSID varchar(150), FlyingLog_droneSN varchar(150), " +
                        "FlyingLog_takeoffTime long, FlyingLog_landingTime long, FlyingLog_duration long, FlyingLog_takeoffTimeStr varchar(150), FlyingLog_rawOffset long, FlyingLog_appVersion varchar(100), FlyingLog_fcVersion varchar(100), " +
                        "FlyingLog_rcVersion varchar(100), FlyingLog_camVersion varchar(100), FlyingLog_maxHeight double, FlyingLog_maxSpeed double, FlyingLog_maxDistance double, FlyingLog_totalMileage double, FlyingLog_flightStatus double, FlyingLog_platform varchar(50), FlyingLog_extendData1 varchar(100), FlyingLog_extendData2 varchar(100), FlyingLog_extendData3 varchar(100), FlyingLog_extendData4 varchar(100)" + ")";

                // The table is created before the transaction begins, so it remains even if the
                // batch is rolled back.
                db.execSQL(sql);
                // Wrapping all inserts in one transaction means one commit for the whole list
                // instead of one per row.
                db.beginTransaction();

                for (FlyingLogInfo flyingLogInfo : flyingLogInfoList) {
                    ContentValues values = new ContentValues();

                    values.put("FlyingLog_userID", flyingLogInfo.getLogUserID());
                    values.put("FlyingLog_userName", flyingLogInfo.getLogUserName());
                    values.put("FlyingLog_homeLat", flyingLogInfo.getLogHomeLat());
                    values.put("FlyingLog_homeLon", flyingLogInfo.getLogHomeLon());
                    values.put("FlyingLog_lastLat", flyingLogInfo.getLogLastLat());
                    values.put("FlyingLog_lastLon", flyingLogInfo.getLogLastLon());
                    values.put("FlyingLog_location", flyingLogInfo.getLogLocation());
                    values.put("FlyingLog_city", flyingLogInfo.getLogCity());
                    values.put("FlyingLog_droneType", flyingLogInfo.getLogDroneType());
                    values.put("FlyingLog_droneTypeStr", flyingLogInfo.getLogDroneTypeStr());
                    values.put("FlyingLog_droneSSID", flyingLogInfo.getLogDroneSSID());
                    values.put("FlyingLog_droneSN", flyingLogInfo.getLogDroneSN());
                    values.put("FlyingLog_takeoffTime", flyingLogInfo.getLogTakeOffTime());
                    values.put("FlyingLog_landingTime", flyingLogInfo.getLogLandingTime());
                    values.put("FlyingLog_duration", flyingLogInfo.getLogDuration());
                    values.put("FlyingLog_takeoffTimeStr", flyingLogInfo.getLogTakeOffTimeStr());
                    values.put("FlyingLog_rawOffset", flyingLogInfo.getLogRawOffset());
                    values.put("FlyingLog_appVersion", flyingLogInfo.getLogAppVersion());
                    values.put("FlyingLog_fcVersion", flyingLogInfo.getLogFCVersion());
                    values.put("FlyingLog_rcVersion", flyingLogInfo.getLogRCVersion());
                    values.put("FlyingLog_camVersion", flyingLogInfo.getLogCamVersion());

                    values.put("FlyingLog_maxHeight", flyingLogInfo.getLogMaxHeight());
                    values.put("FlyingLog_maxSpeed", flyingLogInfo.getLogMaxSpeed());
                    values.put("FlyingLog_maxDistance", flyingLogInfo.getLogMaxDistance());
                    values.put("FlyingLog_totalMileage", flyingLogInfo.getLogTotalMileage());
                    values.put("FlyingLog_flightStatus", flyingLogInfo.getLogFlightStatus());
                    values.put("FlyingLog_platform", flyingLogInfo.getLogPlatform());

                    values.put("FlyingLog_extendData1", flyingLogInfo.getExtendData1());
                    values.put("FlyingLog_extendData2", flyingLogInfo.getExtendData2());
                    values.put("FlyingLog_extendData3", flyingLogInfo.getExtendData3());
                    values.put("FlyingLog_extendData4", flyingLogInfo.getExtendData4());

                    db.insert(tableName, null, values);
                }
                // Marks the batch for commit at endTransaction. If anything throws before this
                // line, endTransaction rolls back every row from this list.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally can be reached before beginTransaction ran, for example when the create
            // statement throws or the handle is closed, so it ends a transaction only if one is
            // active.
            if (db.isOpen() && db.inTransaction()) {
                db.endTransaction();
            }
            closeDatabase();
        }
    }

    /**
     * Returns up to limit logs from the current table, newest id first, optionally only those with
     * the given drone SSID. Example: queryLogs(20, null) runs "SELECT * FROM
     * flying_log_user_Anonymous ORDER BY ID DESC LIMIT 20" when the user is Anonymous.
     */
    public synchronized List<FlyingLogInfo> queryLogs(int limit, String droneSSID) {

        List<FlyingLogInfo> flyingLogInfoList = new ArrayList<FlyingLogInfo>();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {

            String sql = "";
            String[] selectionArgs = null;

            if (TextUtils.isEmpty(droneSSID)) {
                // limit goes straight into the SQL text. In SQLite, a limit of 0 returns no rows
                // and a negative limit returns all rows.
                sql = "SELECT * FROM " + tableName + " ORDER BY ID DESC LIMIT " + limit;
            } else {
                sql = "SELECT * FROM " + tableName + " WHERE FlyingLog_droneSSID = ?" + " ORDER BY ID DESC LIMIT " + limit;
                // The SSID is bound as a parameter rather than pasted into the SQL, so any
                // characters in it are matched literally.
                selectionArgs = new String[]{droneSSID};
            }

            cursor = db.rawQuery(sql, selectionArgs);
            // A new cursor sits before the first row, so moveToNext visits each result row once,
            // in the ORDER BY sequence.
            while (cursor.moveToNext()) {

                // The id column is read as an int and widened to long for setLogID.
                long id = cursor.getInt(cursor.getColumnIndex("id"));

                int logUserID = cursor.getInt(cursor.getColumnIndex("FlyingLog_userID"));
                String logUserName = cursor.getString(cursor.getColumnIndex("FlyingLog_userName"));

                double logHomeLat = cursor.getDouble(cursor.getColumnIndex("FlyingLog_homeLat"));
                double logHomeLon = cursor.getDouble(cursor.getColumnIndex("FlyingLog_homeLon"));

                double logLastLat = cursor.getDouble(cursor.getColumnIndex("FlyingLog_lastLat"));
                double logLastLon = cursor.getDouble(cursor.getColumnIndex("FlyingLog_lastLon"));

                String logLocation = cursor.getString(cursor.getColumnIndex("FlyingLog_location"));
                String logCity = cursor.getString(cursor.getColumnIndex("FlyingLog_city"));
                int logDroneType = cursor.getInt(cursor.getColumnIndex("FlyingLog_droneType"));
                String logDroneTypeStr = cursor.getString(cursor.getColumnIndex("FlyingLog_droneTypeStr"));
                String logDroneSSID = cursor.getString(cursor.getColumnIndex("FlyingLog_droneSSID"));
                String logDroneSN = cursor.getString(cursor.getColumnIndex("FlyingLog_droneSN"));
                long logTakeOffTime = cursor.getLong(cursor.getColumnIndex("FlyingLog_takeoffTime"));
                long logLandingTime = cursor.getLong(cursor.getColumnIndex("FlyingLog_landingTime"));
                long logDuration = cursor.getLong(cursor.getColumnIndex("FlyingLog_duration"));
                String logTakeOffTimeStr = cursor.getString(cursor.getColumnIndex("FlyingLog_takeoffTimeStr"));
                int logRawOffset = cursor.getInt(cursor.getColumnIndex("FlyingLog_rawOffset"));
                String logAppVersion = cursor.getString(cursor.getColumnIndex("FlyingLog_appVersion"));
                String logFCVersion = cursor.getString(cursor.getColumnIndex("FlyingLog_fcVersion"));
                String logRCVersion = cursor.getString(cursor.getColumnIndex("FlyingLog_rcVersion"));
                String logCamVersion = cursor.getString(cursor.getColumnIndex("FlyingLog_camVersion"));

                double logMaxHeight = cursor.getDouble(cursor.getColumnIndex("FlyingLog_maxHeight"));
                double logMaxSpeed = cursor.getDouble(cursor.getColumnIndex("FlyingLog_maxSpeed"));
                double logMaxDistance = cursor.getDouble(cursor.getColumnIndex("FlyingLog_maxDistance"));
                double logTotalMileage = cursor.getDouble(cursor.getColumnIndex("FlyingLog_totalMileage"));
                String logFlightStatus = cursor.getString(cursor.getColumnIndex("FlyingLog_flightStatus"));
                String logPlatform = cursor.getString(cursor.getColumnIndex("FlyingLog_platform"));

                String extendData1 = cursor.getString(cursor.getColumnIndex("FlyingLog_extendData1"));
                String extendData2 = cursor.getString(cursor.getColumnIndex("FlyingLog_extendData2"));
                String extendData3 = cursor.getString(cursor.getColumnIndex("FlyingLog_extendData3"));
                String extendData4 = cursor.getString(cursor.getColumnIndex("FlyingLog_extendData4"));

                // Each row becomes a new entity, so the returned objects are not shared with any
                // other call.
                FlyingLogInfo flyingLogInfo = new FlyingLogInfo();
                flyingLogInfo.setLogID(id);
                flyingLogInfo.setLogUserID(logUserID);
                flyingLogInfo.setLogUserName(logUserName);
                flyingLogInfo.setLogHomeLat(logHomeLat);
                flyingLogInfo.setLogHomeLon(logHomeLon);
                flyingLogInfo.setLogLastLat(logLastLat);
                flyingLogInfo.setLogLastLon(logLastLon);
                flyingLogInfo.setLogLocation(logLocation);
                flyingLogInfo.setLogCity(logCity);
                flyingLogInfo.setLogDroneType(logDroneType);
                flyingLogInfo.setLogDroneTypeStr(logDroneTypeStr);
                flyingLogInfo.setLogDroneSSID(logDroneSSID);
                flyingLogInfo.setLogDroneSN(logDroneSN);
                flyingLogInfo.setLogTakeOffTime(logTakeOffTime);
                flyingLogInfo.setLogLandingTime(logLandingTime);
                flyingLogInfo.setLogDuration(logDuration);
                flyingLogInfo.setLogTakeOffTimeStr(logTakeOffTimeStr);
                flyingLogInfo.setLogRawOffset(logRawOffset);
                flyingLogInfo.setLogAppVersion(logAppVersion);
                flyingLogInfo.setLogFCVersion(logFCVersion);
                flyingLogInfo.setLogRCVersion(logRCVersion);
                flyingLogInfo.setLogCamVersion(logCamVersion);
                flyingLogInfo.setLogMaxHeight(logMaxHeight);
                flyingLogInfo.setLogMaxSpeed(logMaxSpeed);
                flyingLogInfo.setLogMaxDistance(logMaxDistance);
                flyingLogInfo.setLogTotalMileage(logTotalMileage);
                flyingLogInfo.setLogFlightStatus(logFlightStatus);
                flyingLogInfo.setLogPlatform(logPlatform);
                flyingLogInfo.setExtendData1(extendData1);
                flyingLogInfo.setExtendData2(extendData2);
                flyingLogInfo.setExtendData3(extendData3);
                flyingLogInfo.setExtendData4(extendData4);

                flyingLogInfoList.add(flyingLogInfo);
            }
        } catch (Exception e) {
            // If reading fails midway, the method still returns the rows collected before the
            // failure.
            e.printStackTrace();
        } finally {
            // The cursor is closed before closeDatabase, so the handle is not released while a
            // cursor on it is still open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }
        return flyingLogInfoList;
    }

    /**
     * Counts logs in the current table, either all of them or those with the given SSID. It
     * returns 0 when the query fails, for example when the table does not exist yet.
     */
    public synchronized int countLogs(String droneSSID) {

        int count = 0;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {

            String sql = "";
            String[] selectionArgs = null;

            if (TextUtils.isEmpty(droneSSID)) {
                sql = "SELECT count(*) FROM " + tableName;
            } else {
                sql = "SELECT count(*) FROM " + tableName + " WHERE FlyingLog_droneSSID = ?";
                selectionArgs = new String[]{droneSSID};
            }

            cursor = db.rawQuery(sql, selectionArgs);
            // An aggregate without GROUP BY always yields exactly one row, so moveToFirst lands on
            // it even for an empty table.
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }

        return count;
    }

    /**
     * Adds up the total-mileage column over the current table, or over one SSID's logs, returning
     * 0.0 when the query fails.
     */
    public synchronized double sumMileage(String droneSSID) {

        double total = 0.0;

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {

            String sql = "";
            String[] selectionArgs = null;

            if (TextUtils.isEmpty(droneSSID)) {
                // Example: with logs of 1.5 and 2.0 in the table, the single result row holds 3.5.
                sql = "SELECT sum(FlyingLog_totalMileage) FROM " + tableName;
            } else {
                sql = "SELECT sum(FlyingLog_totalMileage) FROM " + tableName + " WHERE FlyingLog_droneSSID = ?";
                selectionArgs = new String[]{droneSSID};
            }

            cursor = db.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
            total = cursor.getDouble(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }

        return total;
    }

    /**
     * Adds up the duration column in the same way as sumMileage and returns the total as a long,
     * or 0 when the query fails.
     */
    public synchronized long sumDuration(String droneSSID) {

        long total = 0;

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {

            String sql = "";
            String[] selectionArgs = null;

            if (TextUtils.isEmpty(droneSSID)) {
                sql = "SELECT sum(FlyingLog_duration) FROM " + tableName;
            } else {
                sql = "SELECT sum(FlyingLog_duration) FROM " + tableName + " WHERE FlyingLog_droneSSID = ?";
                selectionArgs = new String[]{droneSSID};
            }

            cursor = db.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
            total = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }

        return total;
    }

    /**
     * Lists each distinct drone SSID found in the current table once. Rows with a NULL SSID form
     * one group and appear as a single null entry.
     */
    public synchronized List<String> getDroneSSIDs() {
        List<String> droneSSIDList = new ArrayList<String>();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            String sql = "";
            sql = "SELECT FlyingLog_droneSSID FROM " + tableName + " GROUP BY FlyingLog_droneSSID ORDER BY ID DESC";

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String droneSSID = cursor.getString(0);
                droneSSIDList.add(droneSSID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }
        return droneSSIDList;
    }

    /**
     * Lists each distinct city in the current table once, in the same way as getDroneSSIDs.
     * updateLog can change these values after a log is inserted.
     */
    public synchronized List<String> getCities() {
        List<String> cityList = new ArrayList<String>();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            String sql = "";

            sql = "SELECT FlyingLog_city FROM " + tableName + " GROUP BY FlyingLog_city ORDER BY ID DESC";

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String city = cursor.getString(0);
                cityList.add(city);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }
        return cityList;
    }

    /**
     * Runs updateLog on a new thread; the table it updates is the one current when that thread
     * runs.
     */
    public void updateLogAsync(final FlyingLogInfo flyingLogInfo) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                updateLog(flyingLogInfo);
            }
        }.start();
    }

    /**
     * Changes only the location and city of the row whose id equals the log's ID, leaving every
     * other column as inserted. An ID that matches no row changes nothing, and a null log is
     * ignored.
     */
    public synchronized void updateLog(FlyingLogInfo flyingLogInfo) {

        if (flyingLogInfo == null) {
            return;
        }

        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("FlyingLog_location", flyingLogInfo.getLogLocation());
            values.put("FlyingLog_city", flyingLogInfo.getLogCity());
            // The ID is converted to text and bound to the placeholder, and SQLite compares it
            // with the integer id column by value.
            db.update(tableName, values, "id = ?", new String[]{String.valueOf(flyingLogInfo.getLogID())});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }


    /**
     * Runs deleteLog on a new thread, so the caller does not wait for the delete.
     */
    public void deleteLogAsync(final long id) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                deleteLog(id);
            }
        }.start();
    }

    /**
     * Removes the one row with this id from the current table. The id is a long, so the SQL text
     * can only contain a number.
     */
    private synchronized void deleteLog(long id) {
        SQLiteDatabase db = openDatabase();
        try {
            if (db.isOpen()) {
                String sql = "DELETE FROM " + tableName + " WHERE id = " + id;
                db.execSQL(sql);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * Runs deleteLogs on a new thread; the list should not be changed after this call.
     */
    public void deleteLogsAsync(final List<FlyingLogInfo> flyingLogInfoList) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                deleteLogs(flyingLogInfoList);
            }
        }.start();
    }

    /**
     * Deletes the rows whose ids match the listed logs' IDs, typically entities obtained from
     * queryLogs, all in one transaction. A null or empty list returns without opening the
     * database.
     */
    private synchronized void deleteLogs(List<FlyingLogInfo> flyingLogInfoList) {
        if (flyingLogInfoList == null || flyingLogInfoList.size() <= 0) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            if (db.isOpen()) {
                // One transaction makes the whole list commit together, or roll back together if
                // any delete throws.
                db.beginTransaction();
                for (int i = 0; i < flyingLogInfoList.size(); i++) {
                    FlyingLogInfo flyingLogInfo = flyingLogInfoList.get(i);
                    String sql = "DELETE FROM " + tableName + " WHERE id = " + flyingLogInfo.getLogID();
                    db.execSQL(sql);
                }
                // Without this mark, the endTransaction in the finally rolls back every delete in
                // the loop.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Runs insertLocation on a new thread; location points go to the shared table whatever the
     * current user is.
     */
    public void insertLocationAsync(final FlyingLocationInfo flyingLocationInfo) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                insertLocation(flyingLocationInfo);
            }
        }.start();
    }

    /**
     * Appends one point to flying_location; a null point is ignored. Unlike the log tables, this
     * table is written without a create-if-absent step here, so the insert relies on it already
     * existing in the helper's database.
     */
    private synchronized void insertLocation(FlyingLocationInfo flyingLocationInfo) {
        if (flyingLocationInfo == null) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                // This time value is what queryLocations matches against a flight's takeoff time,
                // so a point belongs to a flight only if this field holds that flight's takeoff
                // time.
                values.put("FlyingLocation_time", flyingLocationInfo.getLocationTime());
                values.put("FlyingLocation_runTime", flyingLocationInfo.getLocationRunTime());
                values.put("FlyingLocation_lat", flyingLocationInfo.getLocationLat());
                values.put("FlyingLocation_lon", flyingLocationInfo.getLocationLon());
                values.put("FlyingLocation_height", flyingLocationInfo.getLocationHeight());
                values.put("FlyingLocation_extendData1", flyingLocationInfo.getExtendData1());
                values.put("FlyingLocation_extendData2", flyingLocationInfo.getExtendData2());
                values.put("FlyingLocation_extendData3", flyingLocationInfo.getExtendData3());
                values.put("FlyingLocation_extendData4", flyingLocationInfo.getExtendData4());
                db.insert("flying_location", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * Runs insertLocations on a new thread; the list is read only when that thread runs.
     */
    public void insertLocationsAsync(final List<FlyingLocationInfo> flyingLocationInfoList) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                insertLocations(flyingLocationInfoList);
            }
        }.start();
    }

    /**
     * Writes a batch of points in one transaction, so a failure partway through rolls back every
     * point from the list. A null or empty list returns without opening the database.
     */
    private synchronized void insertLocations(List<FlyingLocationInfo> flyingLocationInfoList) {
        if (flyingLocationInfoList == null || flyingLocationInfoList.size() <= 0) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        try {
            if (db.isOpen()) {
                db.beginTransaction();
                for (FlyingLocationInfo flyingLocationInfo : flyingLocationInfoList) {
                    ContentValues values = new ContentValues();
                    values.put("FlyingLocation_time", flyingLocationInfo.getLocationTime());
                    values.put("FlyingLocation_runTime", flyingLocationInfo.getLocationRunTime());
                    values.put("FlyingLocation_lat", flyingLocationInfo.getLocationLat());
                    values.put("FlyingLocation_lon", flyingLocationInfo.getLocationLon());
                    values.put("FlyingLocation_height", flyingLocationInfo.getLocationHeight());
                    values.put("FlyingLocation_extendData1", flyingLocationInfo.getExtendData1());
                    values.put("FlyingLocation_extendData2", flyingLocationInfo.getExtendData2());
                    values.put("FlyingLocation_extendData3", flyingLocationInfo.getExtendData3());
                    values.put("FlyingLocation_extendData4", flyingLocationInfo.getExtendData4());
                    db.insert("flying_location", null, values);
                }
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Returns the points recorded for one flight, identified by its takeoff time, in insertion
     * order, optionally capped at limit.
     */
    public synchronized List<FlyingLocationInfo> queryLocations(int limit, long mTakeOffTime) {
        List<FlyingLocationInfo> flyingLocationInfoList = new ArrayList<FlyingLocationInfo>();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        String sql = "";
        try {

            // A limit of 0 returns all points of the flight
            if (limit == 0) {
                // Example: queryLocations(0, 1000) runs "SELECT * FROM flying_location WHERE
                // FlyingLocation_time = 1000 ORDER BY ID ASC" with no LIMIT clause.
                sql = "SELECT * FROM flying_location WHERE FlyingLocation_time = " + mTakeOffTime + " ORDER BY ID ASC";
            } else {
                // Here too a negative limit returns all rows in SQLite, the same as limit 0.
                sql = "SELECT * FROM flying_location WHERE FlyingLocation_time = " + mTakeOffTime + " ORDER BY ID ASC LIMIT " + limit;
            }

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {

                // Read as an int and widened to long, as in queryLogs.
                long id = cursor.getInt(cursor.getColumnIndex("id"));
                long locationTime = cursor.getLong(cursor.getColumnIndex("FlyingLocation_time"));
                long locationRunTime = cursor.getLong(cursor.getColumnIndex("FlyingLocation_runTime"));
                double locationLat = cursor.getDouble(cursor.getColumnIndex("FlyingLocation_lat"));
                double locationLon = cursor.getDouble(cursor.getColumnIndex("FlyingLocation_lon"));
                double locationHeight = cursor.getDouble(cursor.getColumnIndex("FlyingLocation_height"));
                String extendData1 = cursor.getString(cursor.getColumnIndex("FlyingLocation_extendData1"));
                String extendData2 = cursor.getString(cursor.getColumnIndex("FlyingLocation_extendData2"));
                String extendData3 = cursor.getString(cursor.getColumnIndex("FlyingLocation_extendData3"));
                String extendData4 = cursor.getString(cursor.getColumnIndex("FlyingLocation_extendData4"));


                FlyingLocationInfo flyingLocationInfo = new FlyingLocationInfo();
                flyingLocationInfo.setLocationID(id);
                flyingLocationInfo.setLocationTime(locationTime);
                flyingLocationInfo.setLocationRunTime(locationRunTime);
                flyingLocationInfo.setLocationLat(locationLat);
                flyingLocationInfo.setLocationLon(locationLon);
                flyingLocationInfo.setLocationHeight(locationHeight);
                flyingLocationInfo.setExtendData1(extendData1);
                flyingLocationInfo.setExtendData2(extendData2);
                flyingLocationInfo.setExtendData3(extendData3);
                flyingLocationInfo.setExtendData4(extendData4);

                flyingLocationInfoList.add(flyingLocationInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }

        return flyingLocationInfoList;
    }


    /**
     * Counts schema entries whose name starts with the log-table prefix, the Anonymous table
     * included. Example: Anonymous and one named user's table give 2.
     */
    public synchronized int countUserTables() {

        int count = 0;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // LIKE here is case-insensitive for ASCII letters, and its underscore matches any
            // single character. sqlite_master also lists indexes, views and triggers, so any of
            // those with a matching name is counted too.
            String sql = "SELECT count(*) FROM sqlite_master WHERE name like'flying_log_user%'";
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }

        return count;
    }

    /**
     * Copies anonymous logs into the current user's table; setUserName calls it, holding the lock,
     * right after switching away from Anonymous.
     */
    private synchronized void migrateDefaultTable() {
        SQLiteDatabase db = openDatabase();
        try {
            if (db.isOpen()) {
                String sql = "create table if not exists " + tableName + "(id integer primary key autoincrement, FlyingLog_userID integer, FlyingLog_userName varchar(100), FlyingLog_homeLat double, FlyingLog_homeLon double, FlyingLog_lastLat double, FlyingLog_lastLon double, FlyingLog_location varchar(250), " +
                        "FlyingLog_city varchar(50), FlyingLog_droneType integer, FlyingLog_droneTypeStr varchar(100), FlyingLog_droneSSID varchar(150), FlyingLog_droneSN varchar(150), " +
                        "FlyingLog_takeoffTime long, FlyingLog_landingTime long, FlyingLog_duration long, FlyingLog_takeoffTimeStr varchar(150), FlyingLog_rawOffset long, FlyingLog_appVersion varchar(100), FlyingLog_fcVersion varchar(100), " +
                        "FlyingLog_rcVersion varchar(100), FlyingLog_camVersion varchar(100), FlyingLog_maxHeight double, FlyingLog_maxSpeed double, FlyingLog_maxDistance double, FlyingLog_totalMileage double, FlyingLog_flightStatus double, FlyingLog_platform varchar(50), FlyingLog_extendData1 varchar(100), FlyingLog_extendData2 varchar(100), FlyingLog_extendData3 varchar(100), FlyingLog_extendData4 varchar(100)" + ")";

                // The target table is created first, so it exists even when the copy below fails.
                db.execSQL(sql);

                // Copies every column except id, so each copied row gets a new id in this table
                // and cannot collide with rows already present here. A log whose takeoff time is
                // already here was copied by an earlier login and is skipped.
                String columns = "FlyingLog_userID, FlyingLog_userName, FlyingLog_homeLat, FlyingLog_homeLon, FlyingLog_lastLat, FlyingLog_lastLon, FlyingLog_location, " +
                        "FlyingLog_city, FlyingLog_droneType, FlyingLog_droneTypeStr, FlyingLog_droneSSID, FlyingLog_droneSN, " +
                        "FlyingLog_takeoffTime, FlyingLog_landingTime, FlyingLog_duration, FlyingLog_takeoffTimeStr, FlyingLog_rawOffset, FlyingLog_appVersion, FlyingLog_fcVersion, " +
                        "FlyingLog_rcVersion, FlyingLog_camVersion, FlyingLog_maxHeight, FlyingLog_maxSpeed, FlyingLog_maxDistance, FlyingLog_totalMileage, FlyingLog_flightStatus, FlyingLog_platform, FlyingLog_extendData1, FlyingLog_extendData2, FlyingLog_extendData3, FlyingLog_extendData4";
                // The anonymous table is not emptied afterwards, so each later login from
                // Anonymous runs this copy again over the same source rows.
                String migrateSql = "INSERT INTO " + tableName + " (" + columns + ") SELECT " + columns + " FROM " + defaultTableName
                        + " WHERE NOT EXISTS (SELECT 1 FROM " + tableName + " WHERE " + tableName + ".FlyingLog_takeoffTimeStr = " + defaultTableName + ".FlyingLog_takeoffTimeStr)";
                // If the anonymous table was never created, this statement throws and the catch
                // swallows it, leaving the empty target table in place.
                db.execSQL(migrateSql);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * Counts logs in the current table that carry this takeoff-time string, the same key
     * migrateDefaultTable uses to skip logs already copied. Returns 0 when the query fails.
     */
    public synchronized int countByTakeoffTime(String takeoffTimeStr) {
        int count = 0;

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {

            String sql = "SELECT count(*) FROM " + tableName + " WHERE FlyingLog_takeoffTimeStr = ?";
            // String.valueOf turns a null argument into the text "null", so a null search matches
            // only rows that hold that literal text.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(takeoffTimeStr)});
            cursor.moveToFirst();
            count = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }

        return count;
    }

    /**
     * Creates the current table if absent, without inserting anything; only the first setUserName
     * call with an empty name uses it, so Anonymous queries work before any log is written.
     */
    private synchronized void createTable() {
        SQLiteDatabase db = openDatabase();
        try {
            if (db.isOpen()) {
                String sql = "create table if not exists " + tableName + "(id integer primary key autoincrement, FlyingLog_userID integer, FlyingLog_userName varchar(100), FlyingLog_homeLat double, FlyingLog_homeLon double, FlyingLog_lastLat double, FlyingLog_lastLon double, FlyingLog_location varchar(250), " +
                        "FlyingLog_city varchar(50), FlyingLog_droneType integer, FlyingLog_droneTypeStr varchar(100), FlyingLog_droneSSID varchar(150), FlyingLog_droneSN varchar(150), " +
                        "FlyingLog_takeoffTime long, FlyingLog_landingTime long, FlyingLog_duration long, FlyingLog_takeoffTimeStr varchar(150), FlyingLog_rawOffset long, FlyingLog_appVersion varchar(100), FlyingLog_fcVersion varchar(100), " +
                        "FlyingLog_rcVersion varchar(100), FlyingLog_camVersion varchar(100), FlyingLog_maxHeight double, FlyingLog_maxSpeed double, FlyingLog_maxDistance double, FlyingLog_totalMileage double, FlyingLog_flightStatus double, FlyingLog_platform varchar(50), FlyingLog_extendData1 varchar(100), FlyingLog_extendData2 varchar(100), FlyingLog_extendData3 varchar(100), FlyingLog_extendData4 varchar(100)" + ")";
                db.execSQL(sql);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }
}
