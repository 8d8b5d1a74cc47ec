/*
 * Commands sent to a waypoint task. Pausing, returning, starting, entering or leaving waypoint
 * mode, and uploading points each report a Boolean result through a Callback that the caller must
 * pass non-null.
 */
package fentarel.android.map.waypoint;

import android.support.annotation.NonNull;

public interface IWaypointCommand {

    /**
     * A single-method result handler, so callers can pass a lambda or an anonymous class.
     */
    interface Callback<T> {
        void onResult(T t);
    }

    void pauseWaypointTask(@NonNull Callback<Boolean> callback);

    void backWaypointTask(@NonNull Callback<Boolean> callback);

    void startWaypointTask(@NonNull Callback<Boolean> callback, boolean rtkEnable);

    void enterWaypointMode(@NonNull Callback<Boolean> callback, float height, int taskNumber);

    void exitWaypointMode(@NonNull Callback<Boolean> callback);

    void uploadAllPoints(@NonNull Callback<Boolean> callback, WaypointTaskViewModel viewModel);

    void warningText(int level, String text);

    void listenWaypointTaskBackData(WaypointTaskViewModel viewModel);

}
