/*
 * Runs all waypoint-task database work on one low-priority background thread. Each call fills
 * caller-owned lists or writes an entry, then runs an optional callback on that same thread. The
 * executor has a single thread, so operations run one at a time in the order they were submitted:
 * a read submitted after an insert sees the new row. Callers must not read the lists until the
 * callback fires, and UI work in the callback must be posted to the main thread.
 */
package fentarel.android.map.waypoint;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class WaypointRepository {

    private WaypointTaskDao taskInfoDao;
    /**
     * Priority 3 is below Thread.NORM_PRIORITY, which is 5, so database work yields to normal
     * threads such as the UI thread.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(3);
            return thread;
        }
    });

    public WaypointRepository(Context context) {
        // Uses the process-wide database singleton, so every repository shares one database.
        WaypointTaskDatabase db = WaypointTaskDatabase.getDatabase(context);
        taskInfoDao = db.waypointTaskDao();
    }

    /**
     * Each list comes from its own query sorted by time, newest first. Results are appended, so
     * lists reused across calls keep their earlier contents.
     */
    public void getAllTaskInfo(List<String> uuidList, List<String> taskNameList, List<Long> time, Runnable runnable) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The list shows size() = the uuid count rows and may lay out meanwhile, so the
                // uuids, which it counts, come last.
                time.addAll(taskInfoDao.getAllTaskTime());
                taskNameList.addAll(taskInfoDao.getAllTaskName());
                uuidList.addAll(taskInfoDao.getAllTaskUUID());
                // Runs only after all three lists are filled, still on the executor thread.
                if (runnable != null) runnable.run();
            }
        };
        // submit returns a Future that is dropped. An exception from the DAO or the callback is
        // held in that Future, is never reported, and the callback is skipped.
        executor.submit(task);
    }

    public void getWaypointTaskEntry(String uuid, List<WaypointTaskEntry> waypointTaskEntryList, Runnable callable) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Appends every row with this uuid; the list stays empty if none match.
                waypointTaskEntryList.addAll(taskInfoDao.getWaypointTaskEntry(uuid));
                if (callable != null) callable.run();
            }
        };
        executor.submit(task);
    }

    public void insert(WaypointTaskEntry entry, Runnable callable) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs through the DAO's insert transaction; a constraint failure throws before
                // the callback.
                taskInfoDao.insert(entry);
                if (callable != null) callable.run();
            }
        };
        executor.submit(task);
    }

    public void update(WaypointTaskEntry entry, Runnable callable) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                taskInfoDao.update(entry);
                if (callable != null) callable.run();
            }
        };
        executor.submit(task);
    }

    public void del(String uuid, Runnable callable) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null uuid deletes nothing, because uuid=NULL is never true in SQL.
                taskInfoDao.delete(uuid);
                if (callable != null) callable.run();
            }
        };
        executor.submit(task);
    }

}
