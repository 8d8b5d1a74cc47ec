package fentarel.android.map.waypoint;

import android.arch.persistence.room.f;
import android.arch.persistence.room.h;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database holding the one table `waypoint_task_info_table`. Adding or changing an entity
 * means changing the CREATE TABLE, validateMigration and the invalidation tracker together.
 */
public class WaypointTaskDatabase_Impl extends WaypointTaskDatabase {
    /**
     * Volatile so the lock-free read in waypointTaskDao() sees a fully built DAO published by
     * another thread.
     */
    private volatile WaypointTaskDao _waypointTaskDao;

    @Override
    protected android.arch.persistence.a.c_2 createOpenHelper(android.arch.persistence.room.a_2 configuration) {
        h openCallback = new h(configuration, new h.a_2(1) {
            @Override
            public void createAllTables(android.arch.persistence.a.b_2 _db) {
                // Columns mirror WaypointTaskEntry: uuid is the NOT NULL primary key, time is NOT
                // NULL, and the two lists are stored as TEXT.
                _db.c("CREATE TABLE IF NOT EXISTS `waypoint_task_info_table` (`uuid` TEXT NOT NULL, `taskName` TEXT, `time` INTEGER NOT NULL, `waypointList` TEXT, `poiList` TEXT, PRIMARY KEY(`uuid`))");
                _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row under the fixed id, even if this runs more
                // than once. The hash must match the first hash passed below.
                _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"187c887121dfca6c9ad02c1b05437223\")");
            }

            @Override
            public void dropAllTables(android.arch.persistence.a.b_2 _db) {
                _db.c("DROP TABLE IF EXISTS `waypoint_task_info_table`");
            }

            @Override
            protected void onCreate(android.arch.persistence.a.b_2 _db) {
                if (WaypointTaskDatabase_Impl.this.mCallbacks != null) {
                    int _size = WaypointTaskDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f.b_2) WaypointTaskDatabase_Impl.this.mCallbacks.get(_i)).a(_db);
                    }
                }
            }

            @Override
            public void onOpen(android.arch.persistence.a.b_2 _db) {
                // The database and the invalidation tracker are set before the callbacks run, so
                // callbacks already see an initialized database.
                WaypointTaskDatabase_Impl.this.mDatabase = _db;
                WaypointTaskDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (WaypointTaskDatabase_Impl.this.mCallbacks != null) {
                    int _size = WaypointTaskDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f.b_2) WaypointTaskDatabase_Impl.this.mCallbacks.get(_i)).b(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(android.arch.persistence.a.b_2 _db) {
                // The expected layout must match the CREATE TABLE above. Only uuid carries a
                // primary-key position (1), and uuid and time are the only required columns.
                HashMap<String, android.arch.persistence.room.b.a_2.a_3> _columnsWaypointTaskInfoTable = new HashMap<>(5);
                _columnsWaypointTaskInfoTable.put("uuid", new android.arch.persistence.room.b.a_2.a_3("uuid", "TEXT", true, 1));
                _columnsWaypointTaskInfoTable.put("taskName", new android.arch.persistence.room.b.a_2.a_3("taskName", "TEXT", false, 0));
                _columnsWaypointTaskInfoTable.put("time", new android.arch.persistence.room.b.a_2.a_3("time", "INTEGER", true, 0));
                _columnsWaypointTaskInfoTable.put("waypointList", new android.arch.persistence.room.b.a_2.a_3("waypointList", "TEXT", false, 0));
                _columnsWaypointTaskInfoTable.put("poiList", new android.arch.persistence.room.b.a_2.a_3("poiList", "TEXT", false, 0));
                HashSet<android.arch.persistence.room.b.a_2.b_2> _foreignKeysWaypointTaskInfoTable = new HashSet<>(0);
                HashSet<android.arch.persistence.room.b.a_2.d> _indicesWaypointTaskInfoTable = new HashSet<>(0);
                android.arch.persistence.room.b.a_2 _infoWaypointTaskInfoTable = new android.arch.persistence.room.b.a_2("waypoint_task_info_table", _columnsWaypointTaskInfoTable, _foreignKeysWaypointTaskInfoTable, _indicesWaypointTaskInfoTable);
                android.arch.persistence.room.b.a_2 _existingWaypointTaskInfoTable = android.arch.persistence.room.b.a_2.a(_db, "waypoint_task_info_table");
                // A table left in any other shape after a migration fails fast, and the message
                // shows both layouts.
                if (!_infoWaypointTaskInfoTable.equals(_existingWaypointTaskInfoTable)) {
                    throw new IllegalStateException("Migration didn't properly handle waypoint_task_info_table(fentarel.android.map.waypoint.WaypointTaskEntry).\n Expected:\n" + _infoWaypointTaskInfoTable + "\n" + " Found:\n" + _existingWaypointTaskInfoTable);
                }
            }
        }, "187c887121dfca6c9ad02c1b05437223", "2dec49647549ec4c83890cd0f2f2013b");
        android.arch.persistence.a.c_2.b_2 _sqliteConfig = android.arch.persistence.a.c_2.b_2.a(configuration.b).a(configuration.c).a(openCallback).a();
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    protected android.arch.persistence.room.d createInvalidationTracker() {
        // Only this table is watched. A new table has to be named here too, or its observers get
        // no change notices.
        return new android.arch.persistence.room.d(this, "waypoint_task_info_table");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        android.arch.persistence.a.b_2 _db = super.getOpenHelper().a();
        try {
            super.beginTransaction();
            _db.c("DELETE FROM `waypoint_task_info_table`");
            super.setTransactionSuccessful();
        } finally {
            // Runs in finally so the transaction is ended even when the DELETE throws.
            super.endTransaction();
            _db.b("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.d()) {
                // VACUUM is issued only after the transaction has ended, because SQLite refuses
                // VACUUM inside a transaction.
                _db.c("VACUUM");
            }
        }
    }

    @Override
    public WaypointTaskDao waypointTaskDao() {
        // Fast path: once created, the DAO is returned without taking the lock.
        if (this._waypointTaskDao != null) {
            return this._waypointTaskDao;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads racing here still create only one DAO.
            if (this._waypointTaskDao == null) {
                this._waypointTaskDao = new WaypointTaskDao_Impl(this);
            }
            return this._waypointTaskDao;
        }
    }
}
