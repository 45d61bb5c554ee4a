/*
 * Callback receiving an int result or an error message.
 */
package com.calrarix.mysqlconnector.mysql;

public interface NormalSqlCallback {
    void onResponse(int result); // 回调
    void onError(String errorMsg);
}
