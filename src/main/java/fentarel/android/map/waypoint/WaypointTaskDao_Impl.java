/*
 * Implements WaypointTaskDao on a RoomDatabase over the table waypoint_task_info_table, whose
 * columns are uuid, taskName, time, waypointList and poiList. Inserts and updates go through
 * adapters that bind an entry's fields to prepared statements. The waypoint and POI lists are
 * turned into strings by WaypointTaskEntry's converters, and reads turn those strings back into
 * lists. Each write runs in its own transaction, which rolls back if the statement throws. Each
 * read opens a cursor, then closes it and releases the query in finally, even when reading a row
 * fails.
 */
package fentarel.android.map.waypoint;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class WaypointTaskDao_Impl implements WaypointTaskDao {
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT and binds one entry at a time into it.
   */
  private final EntityInsertionAdapter<WaypointTaskEntry> __insertionAdapterOfWaypointTaskEntry;

  /**
   * Holds the compiled UPDATE keyed on uuid.
   */
  private final EntityDeletionOrUpdateAdapter<WaypointTaskEntry> __updateAdapterOfWaypointTaskEntry;

  /**
   * The delete statement is compiled once and shared; each call must acquire it and release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public WaypointTaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWaypointTaskEntry = new EntityInsertionAdapter<WaypointTaskEntry>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw. Because insert wraps the call in a
        // transaction, the whole batch is then rolled back.
        return "INSERT OR ABORT INTO `waypoint_task_info_table`(`uuid`,`taskName`,`time`,`waypointList`,`poiList`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, WaypointTaskEntry value) {
        // Bind indexes start at 1 and follow the column order in the query; null fields bind SQL
        // NULL.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getTaskName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTaskName());
        }
        // time is a primitive long, so it is always bound as a number and never as NULL.
        stmt.bindLong(3, value.getTime());
        final String _tmp;
        // The converter may return null, which is stored as SQL NULL instead of a string.
        _tmp = WaypointTaskEntry.WaypointConverter.fromWaypointList(value.getWaypointList());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = WaypointTaskEntry.POIConverter.fromPOIList(value.getPoiList());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
      }
    };
    this.__updateAdapterOfWaypointTaskEntry = new EntityDeletionOrUpdateAdapter<WaypointTaskEntry>(__db) {
      @Override
      public String createQuery() {
        // The uuid is both set and matched in WHERE with the same value, so an update cannot
        // change a row's uuid. An entry whose uuid matches no row changes nothing.
        return "UPDATE OR ABORT `waypoint_task_info_table` SET `uuid` = ?,`taskName` = ?,`time` = ?,`waypointList` = ?,`poiList` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, WaypointTaskEntry value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getTaskName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTaskName());
        }
        stmt.bindLong(3, value.getTime());
        final String _tmp;
        _tmp = WaypointTaskEntry.WaypointConverter.fromWaypointList(value.getWaypointList());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = WaypointTaskEntry.POIConverter.fromPOIList(value.getPoiList());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // Parameter 6 fills the WHERE clause with the entry's own uuid.
        if (value.getUuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUuid());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from waypoint_task_info_table where uuid=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(WaypointTaskEntry... taskEntries) {
    __db.beginTransaction();
    try {
      // Every entry is inserted in one transaction. If any insert throws, setTransactionSuccessful
      // is skipped and endTransaction rolls all of them back.
      __insertionAdapterOfWaypointTaskEntry.insert(taskEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(WaypointTaskEntry... taskEntries) {
    __db.beginTransaction();
    try {
      // Runs the update once per entry inside this transaction, so a failure undoes the earlier
      // ones.
      __updateAdapterOfWaypointTaskEntry.handleMultiple(taskEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(String uuid) {
    // Acquired before the transaction and released in finally, so the shared statement is freed
    // even when the delete throws.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      if (uuid == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, uuid);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<String> getAllTaskUUID() {
    final String _sql = "select uuid from waypoint_task_info_table order by time desc";
    // The query has no bind parameters, hence 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Pre-sized to the row count; an empty table returns an empty list, not null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getAllTaskName() {
    final String _sql = "select taskName from waypoint_task_info_table order by time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Same order as getAllTaskUUID, so positions line up with the uuids.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getAllTaskTime() {
    final String _sql = "select time from waypoint_task_info_table order by time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // time is read as a nullable Long here, while entries bind it as a primitive long.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WaypointTaskEntry> getWaypointTaskEntry(String uuid) {
    final String _sql = "select * from waypoint_task_info_table where uuid=?";
    // One bind slot for the uuid in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (uuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uuid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name because select * fixes no column order in code. A missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfTaskName = _cursor.getColumnIndexOrThrow("taskName");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfWaypointList = _cursor.getColumnIndexOrThrow("waypointList");
      final int _cursorIndexOfPoiList = _cursor.getColumnIndexOrThrow("poiList");
      final List<WaypointTaskEntry> _result = new ArrayList<WaypointTaskEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WaypointTaskEntry _item;
        final String _tmpTaskName;
        _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        // Name and time go to the constructor; uuid and both lists are set afterwards.
        _item = new WaypointTaskEntry(_tmpTaskName,_tmpTime);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final List<Waypoint> _tmpWaypointList;
        // The converter rebuilds the list from the stored string, including when the column is
        // NULL.
        _tmpWaypointList = WaypointTaskEntry.WaypointConverter.fromString(_cursor.getString(_cursorIndexOfWaypointList));
        _item.setWaypointList(_tmpWaypointList);
        final List<POI> _tmpPoiList;
        _tmpPoiList = WaypointTaskEntry.POIConverter.fromString(_cursor.getString(_cursorIndexOfPoiList));
        _item.setPoiList(_tmpPoiList);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
