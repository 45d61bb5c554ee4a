/*
 * Generic outcome of an operation: a success flag, a message and a payload of type T. It can be
 * built in one step with all three, or empty and then filled through the setters.
 */
package com.obtalin.uniplugin_printer;

/**
 * 操作结果：是否成功、消息和数据
 */
public class Result<T> {
    private boolean success;
    private String msg;
    private T data;

    public Result() {
    }

    public Result(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
