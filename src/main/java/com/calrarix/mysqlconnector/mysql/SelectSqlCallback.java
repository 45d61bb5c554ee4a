/*
 * Callback receiving selected rows as label-keyed maps, or an error message.
 */
package com.calrarix.mysqlconnector.mysql;

import java.util.ArrayList;
import java.util.Map;

public interface SelectSqlCallback {
    void onResponse(ArrayList<Map<String,Object>> result); // 回调
    void onError(String errorMsg);
}
