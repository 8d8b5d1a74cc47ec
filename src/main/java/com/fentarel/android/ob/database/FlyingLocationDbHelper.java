/*
 * Opens the flight-track SQLite database and creates its single flying_location table: an
 * autoincrement id, two time columns, latitude, longitude, height and four spare text columns. Any
 * upgrade has no migration; it drops every user table and creates the schema again from scratch.
 * Name and version are fixed by the one-argument constructor, and the four-argument constructor
 * passes any values straight to SQLiteOpenHelper.
 */
package com.fentarel.android.ob.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 保存飞行轨迹的数据库助手类,提供创建和升级的方法,此数据库比较重要不要轻易删改表!
 */
public class FlyingLocationDbHelper extends SQLiteOpenHelper {

    public static final String FlyingLocation_table_name = "flying_location";

    public static final String TABLE_COLUMN_FlyingLocation_time = "FlyingLocation_time";
    public static final String TABLE_COLUMN_FlyingLocation_runTime = "FlyingLocation_runTime";
    public static final String TABLE_COLUMN_FlyingLocation_lat = "FlyingLocation_lat";
    public static final String TABLE_COLUMN_FlyingLocation_lon = "FlyingLocation_lon";
    public static final String TABLE_COLUMN_FlyingLocation_height = "FlyingLocation_height";

    public static final String TABLE_COLUMN_FlyingLocation_extendData1 = "FlyingLocation_extendData1";
    public static final String TABLE_COLUMN_FlyingLocation_extendData2 = "FlyingLocation_extendData2";
    public static final String TABLE_COLUMN_FlyingLocation_extendData3 = "FlyingLocation_extendData3";
    public static final String TABLE_COLUMN_FlyingLocation_extendData4 = "FlyingLocation_extendData4";

    public static final String FlyingLocation_db_name = "fentarel_flight_log.db";
    /**
     * Changing this value drops every table in fentarel_flight_log.db on the next open, deleting all
     * recorded track points.
     */
    public static final int FlyingLocation_db_ver = 5; // 数据库版本号

    public FlyingLocationDbHelper(Context context) {
        this(context, FlyingLocation_db_name, null, FlyingLocation_db_ver);
    }

    public FlyingLocationDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * 首次创建表，要加入若干字段，需要更新这个语句
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql;
        sql = new StringBuilder();
        // "if not exists" makes the statement do nothing when the table is already present.
        sql.append("create table if not exists " + FlyingLocation_table_name);
        sql.append("(");
        sql.append("id integer primary key autoincrement, ");
        // SQLite applies type affinity by name: "long" gets NUMERIC, "double" gets REAL, and
        // "varchar(100)" gets TEXT with the length not enforced.
        sql.append(TABLE_COLUMN_FlyingLocation_time + " long, ");
        sql.append(TABLE_COLUMN_FlyingLocation_runTime + " long, ");
        sql.append(TABLE_COLUMN_FlyingLocation_lat + " double, ");
        sql.append(TABLE_COLUMN_FlyingLocation_lon + " double, ");
        sql.append(TABLE_COLUMN_FlyingLocation_height + " double, ");

        sql.append(TABLE_COLUMN_FlyingLocation_extendData1 + " varchar(100), ");
        sql.append(TABLE_COLUMN_FlyingLocation_extendData2 + " varchar(100), ");
        sql.append(TABLE_COLUMN_FlyingLocation_extendData3 + " varchar(100), ");
        sql.append(TABLE_COLUMN_FlyingLocation_extendData4 + " varchar(100)");
        sql.append(")");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTables(db);
        onCreate(db);
    }

    private void dropAllTables(SQLiteDatabase db) {
        // 查询所有的表
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE " + "type ='table' AND name != 'sqlite_sequence'", null);
        //若游标不为空，说明存在表  那么就删除所有表
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Table names are used unquoted, as they come from sqlite_master.
                String sql = "DROP TABLE " + cursor.getString(0);
                db.execSQL(sql);
            }
            cursor.close();
        }
    }
}
