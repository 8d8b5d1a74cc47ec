/*
 * Base for parsed responses that, when run, report their Result to a ResponseHandler. Code 0 calls
 * onSuccess, and any other code calls onError with that code. bind must be called before run,
 * otherwise run does nothing.
 */
package com.fentarel.droneservice.dispatch;

import com.fentarel.droneservice.support.RcLog;

/**
 * 响应任务,所有需要返回的任务都应继承此类, 并在其中实现响应的处理
 * 注意: 此任务实现了 Runnable 接口,但并不能独立执行,必须通过 bind 方法绑定响应和其处理器
 * 
 */
public abstract class ResponseTask implements Task {

    /**
     * 待处理的返回包
     */
    private Result response;
    private ResponseHandler handler;

    /**
     * 绑定返回数据包和响应处理器
     * 
     * @param response
     * 绑定的返回包
     * @param handler
     * 绑定的响应处理器
     */
    public void bind(Result response, ResponseHandler handler) {
        this.response = response;
        this.handler = handler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        if (response == null || handler == null) {
            return;
        }
        try {
            if (response.getCode()==0) {
                handler.onSuccess(response);
            } else {
                handler.onError(response.getCode());
            }
        } catch (Exception e) {
            /**
             * 响应处理器 handler 执行时出错将导致执行此分支,此时以错误码 254 通知处理器并记录日志
             */
            handler.onError(254);
            RcLog.error(String.format("handle response(id: %d ) error:%s", response.getId(), e.getMessage()));
        }
    }
}
