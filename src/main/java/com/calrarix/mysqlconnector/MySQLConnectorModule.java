/*
 * Exposes a script-callable runSQL method that reads connection settings and one SQL statement
 * from an options object and runs the statement against MySQL through MySQLConnector on a new
 * background thread. The worker thread never calls the callback directly. Each outcome is posted
 * to the activity's decor view, so the callback runs on the UI thread. A reply carries code 1 with
 * either an affected-row count or a list of rows, or code 0 with the exception message when
 * validation or the query fails.
 */
package com.calrarix.mysqlconnector;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.calrarix.mysqlconnector.mysql.MySQLConnector;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

public class MySQLConnectorModule extends UniModule {
    @UniJSMethod(uiThread = true)
    public void runSQL(final JSONObject options, final UniJSCallback callback) {
        // Without a callback there is nowhere to report a result, so no thread is started and no
        // statement is run.
        if (callback == null) {
            return;
        }
        // The decor view is captured here so the worker thread has a View whose post() queues the
        // replies onto the UI thread.
        Activity context = (Activity) mUniSDKInstance.getContext();
        final View view = context.getWindow().getDecorView();

        new Thread() {
            @Override
            public void run() {
                // All validation runs inside the try, so a missing option reaches the script as a
                // code 0 reply rather than escaping the thread.
                try {
                    String type = options.getString("type");
                    String host = options.getString("host");
                    String port = options.getString("port");
                    String database = options.getString("database");
                    String username = options.getString("username");
                    String password = options.getString("password");
                    String sql = options.getString("sql");
                    // Only port has a default, 3306. The other options are required and are
                    // checked in the order type, host, database, username, password, sql, so only
                    // the first missing one is reported.
                    if (port == null) {
                        port = "3306";
                    }
                    if (type == null) {
                        throw new Exception("SQL类型不正确");
                    }
                    if (host == null) {
                        throw new Exception("HOST必传");
                    }
                    if (database == null) {
                        throw new Exception("database必传");
                    }
                    if (username == null) {
                        throw new Exception("username必传");
                    }
                    if (password == null) {
                        throw new Exception("password必传");
                    }
                    if (sql == null) {
                        throw new Exception("sql必传");
                    }
                    // A new connector is built for every call, and this class keeps nothing
                    // between calls.
                    MySQLConnector mysqlConnector = new MySQLConnector(host, port, database, username, password);
                    // "normal" sends the statement as an update and returns the int from
                    // runSQLUpdate. "select" returns the row list. Any other type falls through to
                    // the same message as a missing type.
                    if ("normal".equals(type)) {
                        final int result = mysqlConnector.runSQLUpdate(sql);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject res = new JSONObject();
                                res.put("code", 1);
                                res.put("msg", "修改成功");
                                res.put("data", result);
                                callback.invoke(res);
                            }
                        });
                    } else if ("select".equals(type)) {
                        final ArrayList rows = mysqlConnector.runSQLSelect(sql);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject res = new JSONObject();
                                res.put("code", 1);
                                res.put("msg", "查询成功");
                                res.put("data", rows);
                                callback.invoke(res);
                            }
                        });
                    } else {
                        throw new Exception("SQL类型不正确");
                    }
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject res = new JSONObject();
                            res.put("code", 0);
                            res.put("msg", e.getMessage());
                            callback.invoke(res);
                        }
                    });
                }
            }
        }.start();
    }
}
