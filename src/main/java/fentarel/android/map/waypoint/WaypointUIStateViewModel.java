package fentarel.android.map.waypoint;

import android.arch.lifecycle.n;
import android.arch.lifecycle.t;

public class WaypointUIStateViewModel extends t {
    /**
     * Command states 1 to 3. They overlap the UI values below (3 is both FAIL and
     * EXECUTE_SETTING), so a value means something only inside its own holder.
     */
    public final static int COMMAND_STATE_LOADING = 1;
    public final static int COMMAND_STATE_SUCCESS = 2;
    public final static int COMMAND_STATE_FAIL = 3;
    private n<Integer> commandStateLiveData = new n<>();

    private n<Boolean> foldStateLiveData = new n<>();

    /**
     * 用整数来表示当前显示的是哪个UI
     */
    public final static int UI_WAYPOINT_EXECUTE_SETTING = 3;
    public final static int UI_WAYPOINT_PUT_POINT = 4;
    public final static int UI_WAYPOINT_MANAGE = 1;
    public final static int UI_WAYPOINT_EXECUTING = 2;

    private n<Integer> whichUILiveData = new n<>();

    /**
     * 应以常量UI_WAYPOINT_MANAGE，UI_WAYPOINT_EXECUTE_SETTING为参数
     */
    private int enterUI = UI_WAYPOINT_MANAGE;

    /**
     * 当前放置的类型
     */
    public static final int CUR_PUT_WAYPOINT = 0;
    public static final int CUR_PUT_POI = 1;
    public static final int CUR_DRAW_LINE = 2;

    private n<Integer> curPutTypeLiveData = new n<>();

    public static final int PROGRESS_STATE_WAIT_START = 0;
    public static final int PROGRESS_STATE_WAIT_PAUSE = 1;
    public static final int PROGRESS_STATE_WAIT_BACK = 2;

    private n<Integer> progressButtonStateLiveData = new n<>();

    public static final int BACKGROUND_IS_MAP = 0;
    public static final int BACKGROUND_IS_CAMERA = 1;
    private n<Integer> backgroundTypeLiveData = new n<>();

    public n<Integer> getCommandStateLiveData() {
        return commandStateLiveData;
    }

    public n<Boolean> getFoldStateLiveData() {
        return foldStateLiveData;
    }

    public n<Integer> getWhichUILiveData() {
        return whichUILiveData;
    }

    public n<Integer> getCurPutTypeLiveData() {
        return curPutTypeLiveData;
    }

    public n<Integer> getProgressButtonStateLiveData() {
        return progressButtonStateLiveData;
    }

    public n<Integer> getBackgroundTypeLiveData() {
        return backgroundTypeLiveData;
    }

    public int getEnterUI() {
        return enterUI;
    }

    public void setEnterUI(int enterUI) {
        this.enterUI = enterUI;
    }
}
