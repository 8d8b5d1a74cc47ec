/*
 * Keeps shared UI state for the waypoint screens as integer codes in LiveData: command result,
 * fold state, the visible panel, what a tap places, the progress button's state and the
 * background. Each LiveData has no value until something sets it. enterUI is a plain field, so
 * changing it notifies no one.
 */
package fentarel.android.map.waypoint;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class WaypointUIStateViewModel extends ViewModel {
    /**
     * Command states run 1 to 3; the other code groups below start at 0 or 1, so codes from
     * different groups overlap and must not be mixed.
     */
    public final static int COMMAND_STATE_LOADING = 1;
    public final static int COMMAND_STATE_SUCCESS = 2;
    public final static int COMMAND_STATE_FAIL = 3;
    private MutableLiveData<Integer> commandStateLiveData = new MutableLiveData<>();

    private MutableLiveData<Boolean> foldStateLiveData = new MutableLiveData<>();

    /**
     * 用整数来表示当前显示的是哪个UI
     */
    public final static int UI_WAYPOINT_EXECUTE_SETTING = 3;
    public final static int UI_WAYPOINT_PUT_POINT = 4;
    public final static int UI_WAYPOINT_MANAGE = 1;
    public final static int UI_WAYPOINT_EXECUTING = 2;

    private MutableLiveData<Integer> whichUILiveData = new MutableLiveData<>();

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

    private MutableLiveData<Integer> curPutTypeLiveData = new MutableLiveData<>();

    /**
     * Progress codes 0 to 2 name the action the button will take next.
     */
    public static final int PROGRESS_STATE_WAIT_START = 0;
    public static final int PROGRESS_STATE_WAIT_PAUSE = 1;
    public static final int PROGRESS_STATE_WAIT_BACK = 2;

    private MutableLiveData<Integer> progressButtonStateLiveData = new MutableLiveData<>();

    public static final int BACKGROUND_IS_MAP = 0;
    public static final int BACKGROUND_IS_CAMERA = 1;
    private MutableLiveData<Integer> backgroundTypeLiveData = new MutableLiveData<>();

    public MutableLiveData<Integer> getCommandStateLiveData() {
        return commandStateLiveData;
    }

    public MutableLiveData<Boolean> getFoldStateLiveData() {
        return foldStateLiveData;
    }

    public MutableLiveData<Integer> getWhichUILiveData() {
        return whichUILiveData;
    }

    public MutableLiveData<Integer> getCurPutTypeLiveData() {
        return curPutTypeLiveData;
    }

    public MutableLiveData<Integer> getProgressButtonStateLiveData() {
        return progressButtonStateLiveData;
    }

    public MutableLiveData<Integer> getBackgroundTypeLiveData() {
        return backgroundTypeLiveData;
    }

    public int getEnterUI() {
        return enterUI;
    }

    public void setEnterUI(int enterUI) {
        this.enterUI = enterUI;
    }
}
