/*
 * Receives the Result of one operation when it is invoked.
 */
package com.obtalin.uniplugin_printer;

/**
 * 结果回调
 */
public interface Callback {
    void invoke(Result result);
}
