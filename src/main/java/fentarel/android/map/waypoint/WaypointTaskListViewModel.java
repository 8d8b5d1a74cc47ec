/*
 * Backs the task list screen and moves data between a WaypointTaskViewModel and the repository.
 * Three parallel lists hold the uuid, name and time of each task, aligned by index, and size and
 * remove treat them as one table. Call initWaypointRepository before any query or save; only
 * getWaypointRepository and queryTaskInfoList check for it. Saving decides between insert and
 * update by whether the editor's uuid is already in the uuid list. Loading copies one stored entry
 * back into the editor. isAdding is cleared once a save is issued (update) or completes (insert).
 */
package fentarel.android.map.waypoint;

import android.arch.lifecycle.ViewModel;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WaypointTaskListViewModel extends ViewModel {
    /**
     * 任务的uuid,name,time列表，与数据后台相对应
     **/
    private List<String> taskUUIDList = new ArrayList<>();
    private List<String> taskNameList = new ArrayList<>();
    private List<Long> taskTimeList = new ArrayList<>();

    private List<WaypointTaskEntry> waypointTaskEntryList = new ArrayList<>();
    private WaypointRepository waypointRepository;

    private boolean isAdding;

    public int size() {
        return taskUUIDList.size();
    }

    /**
     * Removes the same index from all three lists to keep them aligned; it does not touch the
     * database.
     */
    public void remove(int position) {
        taskUUIDList.remove(position);
        taskNameList.remove(position);
        taskTimeList.remove(position);
    }

    public List<String> getTaskUUIDList() {
        return taskUUIDList;
    }

    public List<String> getTaskNameList() {
        return taskNameList;
    }

    public List<Long> getTaskTimeList() {
        return taskTimeList;
    }

    public List<WaypointTaskEntry> getWaypointTaskEntryList() {
        return waypointTaskEntryList;
    }

    /**
     * Creating a repository also resets the adding flag.
     */
    public void initWaypointRepository(Context context) {
        this.waypointRepository = new WaypointRepository(context);
        isAdding = false;
    }

    public WaypointRepository getWaypointRepository() {
        checkInitWaypointRepository();
        return waypointRepository;
    }

    private void checkInitWaypointRepository() {
        if (waypointRepository == null) {
            throw new NullPointerException("call initWaypointRepository() init first");
        }
    }

    public void queryTaskInfoList(Runnable callback) {
        checkInitWaypointRepository();
        // The lists are emptied before being passed with the callback to getAllTaskInfo, so old
        // rows do not survive a reload.
        taskUUIDList.clear();
        taskNameList.clear();
        taskTimeList.clear();
        waypointRepository.getAllTaskInfo(taskUUIDList, taskNameList, taskTimeList, callback);
    }

    public void queryWaypointTask(String uuid, WaypointTaskViewModel viewModel, Runnable successCallback) {
        // A one-slot list that the repository call receives and the callback reads; if it is still
        // empty, the editor is left as it was and only successCallback runs.
        final List<WaypointTaskEntry> waypointTaskEntryList = new ArrayList<>(1);
        waypointRepository.getWaypointTaskEntry(uuid, waypointTaskEntryList, new Runnable() {
            @Override
            public void run() {
                if (!waypointTaskEntryList.isEmpty()) {
                    // clear resets the editor first, so values from an earlier task do not mix
                    // with the loaded one.
                    viewModel.clear();
                    WaypointTaskEntry entry = waypointTaskEntryList.get(0);
                    viewModel.setUuid(entry.getUuid());
                    viewModel.getTaskNameLiveData().postValue(entry.getTaskName());
                    // Only the first POI is shown, because the editor holds at most one.
                    if (!entry.getPoiList().isEmpty()) {
                        viewModel.getPoiLiveData().postValue(entry.getPoiList().get(0));
                    }
                    viewModel.getWaypointList().clear();
                    // Sorts the entry's own list by stored index before copying, restoring the
                    // order fixed at save time.
                    WaypointUtils.sortWaypointByIndex(entry.getWaypointList());
                    viewModel.getWaypointList().addAll(entry.getWaypointList());
                    // 注意也要在这里把edited改回false
                    viewModel.setEdited(false);
                }
                if (successCallback != null) {
                    successCallback.run();
                }
            }
        });
    }

    public void delWaypointTask(String uuid, Runnable callback) {
        waypointRepository.del(uuid, callback);
    }

    /**
     * 新增/更新Waypoint任务
     */
    public void saveWaypointTask(WaypointTaskViewModel viewModel, final Runnable callable) {
        // A task counts as an update only if its uuid is already listed; after clear the uuid is
        // null, so the save becomes an insert.
        boolean update = taskUUIDList.contains(viewModel.getUuid());
        /**
         * 关于这里的uuid：
         * 编辑已有任务的时候uuid是viewModel自带的uuid。但这里新建WaypointTaskEntry的时候也会自动生成一个UUID，
         * 新建任务时便使用新建的WaypointTaskEntry的uuid属性作为数据库的主键。
         */
        final long taskTime = System.currentTimeMillis();
        final WaypointTaskEntry entry = new WaypointTaskEntry(viewModel.getTaskNameLiveData().getValue(), taskTime);

        final List<Waypoint> waypointList = viewModel.getWaypointList();
        // Indexes are rewritten as 0..n-1 in list order, for example three points get 0, 1 and 2,
        // so sortWaypointByIndex can rebuild this order on load.
        for (int i = 0; i < waypointList.size(); i++) {
            waypointList.get(i).setIndex(i);
        }
        // The entry holds the editor's own list object; later edits to it are visible through the
        // entry.
        entry.setWaypointList(waypointList);
        entry.setPoiList(viewModel.getPOIList());

        // On update the local name and time lists are not changed, and isAdding is cleared without
        // waiting for the callback.
        if (update) {
            entry.setUuid(viewModel.getUuid());
            waypointRepository.update(entry, callable);
            // 在保存后，把标志设为false
            isAdding = false;
        } else {
            // The editor takes the new entry's uuid at once, but the uuid list gains it only in
            // the insert callback.
            viewModel.setUuid(entry.getUuid());
            waypointRepository.insert(entry, new Runnable() {
                /**
                 * 新建之后要把它的uuid加入到uuidList中
                 */
                @Override
                public void run() {
                    // Appending all three values together keeps the parallel lists aligned after
                    // an insert.
                    taskUUIDList.add(entry.getUuid());
                    taskNameList.add(entry.getTaskName());
                    taskTimeList.add(taskTime);
                    // 在保存新增后，把标志设为false
                    isAdding = false;
                    if (callable != null) {
                        callable.run();
                    }
                }
            });
        }
    }

    public boolean getAddingState() {
        return isAdding;
    }

    public void setAddingState(boolean isAdding) {
        this.isAdding = isAdding;
    }
}
