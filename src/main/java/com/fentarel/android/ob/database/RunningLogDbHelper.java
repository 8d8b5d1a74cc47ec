package com.fentarel.android.ob.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for fentarel.db, which holds only the running_log table. Any version change deletes
 * everything stored in it.
 */
public class RunningLogDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_COLUMN_ID = "id";

    private static final String DATABASE_NAME = "fentarel.db";
    public static final String TABLE_RUNNING_LOG = "running_log";

    public static final String TABLE_COLUMN_RUNNING_LOG_TIME = "Running_log_time";
    public static final String TABLE_COLUMN_RUNNING_LOG_TYPE = "Running_log_type";
    public static final String TABLE_COLUMN_RUNNING_LOG_TEXT = "Running_log_text";
    public static final String TABLE_COLUMN_RUNNING_LOG_DATE = "Running_log_date";

    /**
     * Changing this value makes onUpgrade drop every table in fentarel.db and recreate running_log,
     * so all stored log rows are lost.
     */
    private static final int DATABASE_VERSION = 5;

    public RunningLogDbHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public RunningLogDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuilder sql;
        sql = new StringBuilder();
        sql.append("create table if not exists " + TABLE_RUNNING_LOG);
        sql.append("(");
        // SQLite autoincrement ids only grow, so ordering by id desc gives the newest rows first.
        sql.append("id integer primary key autoincrement, ");
        sql.append(TABLE_COLUMN_RUNNING_LOG_TIME + " long, ");
        sql.append(TABLE_COLUMN_RUNNING_LOG_DATE + " varchar(80), ");
        sql.append(TABLE_COLUMN_RUNNING_LOG_TYPE + " integer, ");
        sql.append(TABLE_COLUMN_RUNNING_LOG_TEXT + " varchar(100)");
        sql.append(")");
        sqLiteDatabase.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // This runs on any version change and does no migration: existing data is discarded.
        dropAllTables(sqLiteDatabase);
        onCreate(sqLiteDatabase);
    }

    /**
     * sqlite_sequence is left out because SQLite refuses to drop its own internal table.
     */
    private void dropAllTables(SQLiteDatabase db) {
        // Select all tables from the database.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE " + "type ='table' AND name != 'sqlite_sequence'", null);
        // If the cursor is not null, which means the table is exited. Then, drop all tables.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String sql = "DROP TABLE " + cursor.getString(0);
                db.execSQL(sql);
            }
            cursor.close();
        }
    }
}
