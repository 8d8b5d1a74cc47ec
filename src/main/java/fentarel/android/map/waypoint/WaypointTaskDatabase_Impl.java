/*
 * Builds the SQLite open helper for a Room database that holds one table,
 * waypoint_task_info_table, keyed by a text uuid. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates, drops and validates that table. On open, the delegate stores the database handle
 * and starts the invalidation tracker before forwarding to any registered callbacks.
 * waypointTaskDao builds one DAO per database instance on first use, with double-checked locking
 * on a volatile field. clearAllTables empties the table inside a transaction, then checkpoints the
 * write-ahead log and vacuums.
 */
package fentarel.android.map.waypoint;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public class WaypointTaskDatabase_Impl extends WaypointTaskDatabase {
    /**
     * Volatile so a thread that sees a non-null value on the unlocked fast path of waypointTaskDao
     * also sees a fully constructed DAO.
     */
    private volatile WaypointTaskDao _waypointTaskDao;

    @Override
    protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
        // The delegate is built for schema version 1; the two strings after it go to
        // RoomOpenHelper unchanged.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // uuid is the NOT NULL primary key and time is a NOT NULL integer; both lists are
                // stored as nullable TEXT, so they must be turned into strings before they reach
                // this table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `waypoint_task_info_table` (`uuid` TEXT NOT NULL, `taskName` TEXT, `time` INTEGER NOT NULL, `waypointList` TEXT, `poiList` TEXT, PRIMARY KEY(`uuid`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id 42 keeps exactly one row in the master table,
                // however many times tables are created.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"187c887121dfca6c9ad02c1b05437223\")");
            }

            @Override
            public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Drops only the waypoint table; room_master_table is left in place.
                _db.execSQL("DROP TABLE IF EXISTS `waypoint_task_info_table`");
            }

            @Override
            protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered, so the loop is skipped
                // rather than failing.
                if (WaypointTaskDatabase_Impl.this.mCallbacks != null) {
                    int _size = WaypointTaskDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) WaypointTaskDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // The handle is stored and the tracker initialised before the callbacks run, so a
                // callback that queries through this database finds it ready.
                WaypointTaskDatabase_Impl.this.mDatabase = _db;
                WaypointTaskDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (WaypointTaskDatabase_Impl.this.mCallbacks != null) {
                    int _size = WaypointTaskDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) WaypointTaskDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Expected schema; each Column takes name, type, not-null flag and primary-key
                // position, so uuid (position 1) is the only key column.
                HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsWaypointTaskInfoTable = new HashMap<>(5);
                _columnsWaypointTaskInfoTable.put("uuid", new android.arch.persistence.room.util.TableInfo.Column("uuid", "TEXT", true, 1));
                _columnsWaypointTaskInfoTable.put("taskName", new android.arch.persistence.room.util.TableInfo.Column("taskName", "TEXT", false, 0));
                _columnsWaypointTaskInfoTable.put("time", new android.arch.persistence.room.util.TableInfo.Column("time", "INTEGER", true, 0));
                _columnsWaypointTaskInfoTable.put("waypointList", new android.arch.persistence.room.util.TableInfo.Column("waypointList", "TEXT", false, 0));
                _columnsWaypointTaskInfoTable.put("poiList", new android.arch.persistence.room.util.TableInfo.Column("poiList", "TEXT", false, 0));
                HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysWaypointTaskInfoTable = new HashSet<>(0);
                HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesWaypointTaskInfoTable = new HashSet<>(0);
                android.arch.persistence.room.util.TableInfo _infoWaypointTaskInfoTable = new android.arch.persistence.room.util.TableInfo("waypoint_task_info_table", _columnsWaypointTaskInfoTable, _foreignKeysWaypointTaskInfoTable, _indicesWaypointTaskInfoTable);
                // Reads the real table; any difference in columns, foreign keys or indices makes
                // equals false and throws with both descriptions.
                android.arch.persistence.room.util.TableInfo _existingWaypointTaskInfoTable = android.arch.persistence.room.util.TableInfo.read(_db, "waypoint_task_info_table");
                if (!_infoWaypointTaskInfoTable.equals(_existingWaypointTaskInfoTable)) {
                    throw new IllegalStateException("Migration didn't properly handle waypoint_task_info_table(fentarel.android.map.waypoint.WaypointTaskEntry).\n Expected:\n" + _infoWaypointTaskInfoTable + "\n" + " Found:\n" + _existingWaypointTaskInfoTable);
                }
            }
        }, "187c887121dfca6c9ad02c1b05437223", "2dec49647549ec4c83890cd0f2f2013b");
        // The open helper uses the configured name and the RoomOpenHelper above as its callback,
        // so creation, upgrade and open all pass through the delegate.
        android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
        // Only this table is observed, so only writes to it notify observers.
        return new android.arch.persistence.room.InvalidationTracker(this, "waypoint_task_info_table");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the delete and VACUUM below block.
        super.assertNotMainThread();
        android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `waypoint_task_info_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, so the checkpoint also happens when the delete failed; VACUUM is
            // skipped while an outer transaction is still open, because SQLite refuses it inside
            // one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public WaypointTaskDao waypointTaskDao() {
        // Fast path without locking once the DAO exists; the second null check under the lock
        // stops two racing threads from each creating one.
        if (this._waypointTaskDao != null) {
            return this._waypointTaskDao;
        }
        synchronized (this) {
            if (this._waypointTaskDao == null) {
                this._waypointTaskDao = new WaypointTaskDao_Impl(this);
            }
            return this._waypointTaskDao;
        }
    }
}
