package com.fentarel.android.ob.activity.connection;

/**
 * Receives connection state codes 0 to 2 and readiness changes from a ConnectionAwarePresenter.
 */
public interface ConnectionListener {
    /**
     * 监听连接设备、遥控器状态
     * @param state {@link ConnectionAwarePresenter#connectionState}
     */
    void onStateChanged(int state);

    /**
     * 监听设备、遥控器连接状态是否准备就绪
     */
    void onControllerChanged(boolean isConnected);
}
