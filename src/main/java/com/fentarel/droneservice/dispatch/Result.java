/*
 * Value object carrying an id, a status code where 0 means success, and an optional context;
 * ResponseTask branches on the code.
 */
package com.fentarel.droneservice.dispatch;

/**
 * 返回结果:id 为标识, code 为返回状态码(0 表示成功), context 可携带任意的自定义数据
 * 
 */
public class Result<O> {

    private int id;
    private int code;
    private O context;

    public Result(int id, int code) {
        this.id = id;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    /**
     * Equal when id, code and context all match, with two null contexts counting as equal.
     */
    public boolean equals(Object object) {
        if (!(object instanceof Result)) {
            return false;
        } else {
            Result response = (Result) object;
            return getId() == response.getId() && code == response.code
                    && (context == null ? response.context == null : context.equals(response.context));
        }
    }

    public void setContext(O context) {
        this.context = context;
    }

    public O getContext() {
        return this.context;
    }

    /**
     * With no context set, this yields for example "id:3  code:0  context:null".
     */
    public String toString() {
        String ctx = "null";
        if (context != null)
            ctx = context.toString();
        return String.format("id:%d  code:%d  context:%s", id, code, ctx);
    }
}
