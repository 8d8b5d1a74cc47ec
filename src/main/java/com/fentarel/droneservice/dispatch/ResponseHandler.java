package com.fentarel.droneservice.dispatch;

/**
 * 返回处理器,用于命令序列的多个命令间传递返回的结果
 */
public class ResponseHandler<T extends Result> {
    /**
     * 命令执行成功后的响应 handler
     * 注意:业务端不应长时间执行此方法,否则可能会导致分发线程池出现负载
     */
    public void onSuccess(T response) {

    }

    /**
     * 命令执行失败后的响应 业务端可在此方法内做未定的处理
     */
    public void onError(int result) {

    }

    /**
     * 命令响应超时后的响应 handler 默认超时时间为 5 秒 */
    public void onTimeout() {

    }

    /**
     * 默认超时时间为 5 秒
     */
    public long getTimeout() {
        // In milliseconds, compared against now minus sentAt. A subclass may override it, e.g.
        // return 10000 for ten seconds.
        return 5 * 1000;
    }

    /**
     * 发送时间(毫秒)
     */
    protected long sentAt;

}
