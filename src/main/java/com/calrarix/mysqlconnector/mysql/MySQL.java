/*
 * Builds SQL text from chained table, field, where, whereIn and order settings and runs it through
 * MySQLConnector. Connection settings live in static fields filled by loadJSON, so loadJSON must
 * run before any instance is constructed, and every instance then uses the same server with its
 * own database name. Builder calls only record state on the instance. A terminal method such as
 * select, count, insert or setField builds the SQL on a new thread, runs it, and posts either the
 * result or the exception message to the callback through the given View, so callbacks run on the
 * UI thread. Recorded conditions are never cleared, so reusing an instance adds to its earlier
 * filters.
 */
package com.calrarix.mysqlconnector.mysql;

import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySQL {
    /**
     * These are shared by all instances and set only by loadJSON. init refuses to build a
     * connector while any of them is null.
     */
    public static String host;
    public static String port;
    public static String username;
    public static String password;

    /**
     * Query state for one builder chain. table must be set before any SQL is built. where and
     * whereIn stay null until first used, and the SQL builders read null as "no conditions of that
     * kind".
     */
    private String table = null;
    private HashMap<String, List<String>> whereIn = null;
    private Map<String, String> where = null;
    private String order = null;
    /**
     * The column list is inserted verbatim after select and defaults to every column.
     */
    private String field = "*";

    private MySQLConnector mySQLConnector = null;
    /**
     * Used only to post callbacks from worker threads to the UI thread.
     */
    private final View view;

    /**
     * Throws IOException when loadJSON has not supplied all four static settings.
     */
    public MySQL(View view, String database) throws IOException {
        this.view = view;
        init(database);
    }

    /**
     * Reads the four keys in order. org.json getString throws JSONException on an absent key, so a
     * partial object leaves the fields before the missing key updated and the rest unchanged.
     */
    public static void loadJSON(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        host = obj.getString("host");
        port = obj.getString("port");
        username = obj.getString("username");
        password = obj.getString("password");
    }

    private void init(String database) throws IOException {
        if (host == null ||
                port == null ||
                username == null ||
                password == null) {
            throw new IOException("程序没有初始化");
        }
        mySQLConnector = new MySQLConnector(host, port, database, username, password);
    }

    public MySQL table(String table) {
        this.table = table;
        return this;
    }

    public MySQL field(String field) {
        this.field = field;
        return this;
    }

    /**
     * Merges into the existing conditions, so a repeated column keeps the last value given. All
     * conditions are later joined with and.
     */
    public MySQL where(Map<String, String> where) {
        if (this.where == null) {
            this.where = new HashMap<>();
        }
        this.where.putAll(where);
        return this;
    }

    public MySQL where(String field, String value) {
        if (this.where == null) {
            this.where = new HashMap<>();
        }
        this.where.put(field, value);
        return this;
    }

    /**
     * Keeps one list per column. Calling again for the same column replaces its list rather than
     * merging the two.
     */
    public MySQL whereIn(String field, List<String> value) {
        if (this.whereIn == null) {
            this.whereIn = new HashMap<>();
        }
        this.whereIn.put(field, value);
        return this;
    }

    /**
     * Example: table t, field *, where {id: 5} and order "id desc" give "select * from t where id
     * = '5' order by id desc". The where fragment supplies its own leading space after " where".
     */
    private String getSelectSql() throws Exception {
        if (table == null) {
            throw new Exception("表没有设置，不能查询");
        }

        String sql = "select " + field + " from " + table;
        if (where == null && whereIn == null) {
            return sql + getOrder();
        } else {
            return sql + " where" + getWhere() + getOrder();
        }
    }

    /**
     * The count is aliased as c so that count() can read it back by that name. order is not
     * applied here.
     */
    private String getCountSql() throws Exception {
        if (table == null) {
            throw new Exception("表没有设置，不能查询");
        }

        String sql = "select count(*) as c from " + table;
        if (where == null && whereIn == null) {
            return sql;
        } else {
            return sql + " where" + getWhere();
        }
    }

    /**
     * With no where or whereIn conditions, the delete statement has no where clause and covers the
     * whole table.
     */
    private String getDeleteSql() throws Exception {
        if (table == null) {
            throw new Exception("表没有设置，不能删除");
        }
        String sql = "delete from " + table;
        if (where == null && whereIn == null) {
            return sql;
        } else {
            return sql + " where" + getWhere();
        }
    }

    /**
     * Each map entry becomes a quoted assignment through getSetField. A null or empty map is
     * rejected before any SQL is built.
     */
    private String getUpdateSql(Map<String, String> field) throws Exception {
        if (table == null) {
            throw new Exception("表没有设置，不能更新");
        }
        if (field == null || field.size() == 0) {
            throw new Exception("字段为空，不能更新");
        }
        String sql = "update " + table + " set " + getSetField(field);
        if (where == null && whereIn == null) {
            return sql;
        } else {
            return sql + " where" + getWhere();
        }
    }

    /**
     * The sign of val picks + or -, and its magnitude is appended. setInc("n", -3) on table t
     * yields "update t set n = n-3", and val 0 yields "n = n-0".
     */
    private String getUpdateSqlInc(String field, long val) throws Exception {
        if (table == null) {
            throw new Exception("表没有设置，不能更新");
        }
        String sql = "update "
                + table
                + " set "
                + field
                + " = "
                + field
                + (val > 0 ? "+" : "-")
                + Math.abs(val);
        if (where == null && whereIn == null) {
            return sql;
        } else {
            return sql + " where" + getWhere();
        }
    }

    /**
     * Keys and values are read in the map's iteration order into two parallel arrays, so column i
     * always lines up with value i. A null value becomes the bare SQL null; other values are
     * escaped and single-quoted. Example: {name: a'b, note: null} gives "insert into t(name,note)
     * values ('a''b',null);", with the columns in whatever order the map iterates.
     */
    private String getInsertSql(Map<String, String> field) throws Exception {
        if (table == null) {
            throw new Exception("表没有设置，不能更新");
        }
        if (field == null || field.size() == 0) {
            throw new Exception("字段为空，不能插入");
        }
        String sql = "insert into " + table;
        String[] fields = new String[field.size()];
        String[] values = new String[field.size()];
        int i = 0;
        for (String s : field.keySet()) {
            fields[i] = s;
            String value = field.get(fields[i]);
            values[i] = value == null ? "null" : "'" + escape(value) + "'";
            i++;
        }
        return sql + "(" + TextUtils.join(",", fields) + ") values (" + TextUtils.join(",", values) + ");";
    }

    /**
     * Example: {n: 5} gives " n = '5'". Several pairs are joined with " , ".
     */
    private String getSetField(Map<String, String> field) {
        String[] fields = new String[field.size()];
        int i = 0;
        for (String s : field.keySet()) {
            fields[i] = " " + escape(s) + " = '" + escape(field.get(s)) + "'";
            i++;
        }
        return TextUtils.join(" , ", fields);
    }

    /**
     * Sizes the array from whichever maps are non-null. Every caller checks first that at least
     * one of them is set. Plain equality conditions come first and whereIn conditions after them,
     * each fragment starting with a space, all joined with and.
     */
    private String getWhere() {
        String[] where;
        if (whereIn == null) {
            where = new String[this.where.size()];
        } else if (this.where == null) {
            where = new String[whereIn.size()];
        } else {
            where = new String[this.where.size() + whereIn.size()];
        }
        int i = 0;
        if (this.where != null) {
            for (String s : this.where.keySet()) {
                where[i] = " " + escape(s) + " = '" + escape(this.where.get(s)) + "'";
                i++;
            }
        }
        if (this.whereIn != null) {
            for (String s : this.whereIn.keySet()) {
                // An empty list yields the always-false test 0 = 1, so the query matches no rows
                // instead of producing "in ()", which MySQL rejects.
                if (this.whereIn.get(s).size() == 0) {
                    where[i] = " 0 = 1";
                } else {
                    where[i] = " " + escape(s) + " in " + getWhereIn(this.whereIn.get(s));
                }
                i++;
            }
        }
        return TextUtils.join(" and ", where);
    }

    private String getOrder() {
        if (order == null) {
            return "";
        } else {
            return " order by " + order;
        }
    }

    /**
     * Escapes and single-quotes each value; for example, [a, b'c] becomes ('a','b''c').
     */
    private String getWhereIn(List<String> whereIn) {
        String[] arr = new String[whereIn.size()];
        for (int i = 0; i < whereIn.size(); i++) {
            arr[i] = escape(whereIn.get(i));
        }
        return "('" + TextUtils.join("','", arr) + "')";
    }

    /**
     * Doubles each backslash and each single quote: it's becomes it''s, and a\b becomes a\\b.
     */
    private String escape(String s) {
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The SQL is built on the worker thread, so a missing table is reported through onError rather
     * than thrown to the caller.
     */
    public void select(final SelectSqlCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String sql = getSelectSql();
                    final ArrayList rows = mySQLConnector.runSQLSelect(sql);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(rows);
                        }
                    });
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reports the int returned by runSQLUpdate for the delete statement.
     */
    public void delete(final NormalSqlCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String sql = getDeleteSql();
                    final int result = mySQLConnector.runSQLUpdate(sql);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Wraps one column and value in a map and delegates to the map form.
     */
    public void setField(String field, String value, NormalSqlCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put(field, value);
        setField(map, callback);
    }

    public void setField(final Map<String, String> field, final NormalSqlCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String sql = getUpdateSql(field);
                    final int result = mySQLConnector.runSQLUpdate(sql);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * A negative val decrements the column. See getUpdateSqlInc for how the statement is written.
     */
    public void setInc(final String field, final long val, final NormalSqlCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String sql = getUpdateSqlInc(field, val);
                    final int result = mySQLConnector.runSQLUpdate(sql);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Uses the same insert SQL as insert, but the reported int comes from runInsertGetId instead
     * of runInsert.
     */
    public void insertGetId(final Map<String, String> field, final NormalSqlCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String sql = getInsertSql(field);
                    final int result = mySQLConnector.runInsertGetId(sql);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    public void insert(final Map<String, String> field, final NormalSqlCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String sql = getInsertSql(field);
                    final int result = mySQLConnector.runInsert(sql);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reads the first row's c column, named by the alias in getCountSql, and parses it to an int.
     * Parsing happens inside the posted runnable, outside the worker's try block.
     */
    public void count(final NormalSqlCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String sql = getCountSql();
                    final ArrayList rows = mySQLConnector.runSQLSelect(sql);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(Integer.parseInt(((Map) rows.get(0)).get("c").toString()));
                        }
                    });
                } catch (Exception e) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Replaces any earlier ordering. The text is appended unchanged after "order by" and is used
     * only by select.
     */
    public MySQL order(String field) {
        order = field;
        return this;
    }
}
