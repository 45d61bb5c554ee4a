/*
 * Tests the runSQL JS method of MySQLConnectorModule the way a page calls it, through UniHost,
 * against a live MySQL database. The connection settings come from system properties, then the
 * environment, then built-in defaults. Each answer is a JSON object with code 1 or 0, msg and
 * data. MySQLTest reuses the static setting and db helpers.
 */
package com.calrarix.mysqlconnector;

import com.alibaba.fastjson.JSONObject;

import host.UniHost;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MySQLConnectorModuleTest {

    /** A database setting: the system property db.<name>, else the environment's DB_<NAME>, else what .ci/run creates. */
    public static String setting(String name, String fallback) {
        // The environment value is only the default of the property lookup, so the property wins.
        // Example: db.port unset and DB_PORT=3307 gives 3307, and with neither set the fallback is
        // used.
        String value = System.getProperty("db." + name, System.getenv("DB_" + name.toUpperCase()));
        return value == null ? fallback : value;
    }

    /** The connection options of runSQL, from the settings. */
    public static JSONObject db() {
        JSONObject options = new JSONObject();
        options.put("host", setting("host", "127.0.0.1"));
        options.put("port", setting("port", "3306"));
        options.put("database", setting("database", "uniplugin"));
        options.put("username", setting("username", "uniplugin"));
        options.put("password", setting("password", "uniplugin"));
        return options;
    }

    private UniHost host;
    private UniModule module;

    /**
     * Each test builds a new host, so modules cached by an earlier test do not carry over.
     */
    @Before
    public void setUp() throws Exception {
        host = new UniHost((eventName, params) -> { });
        module = host.module(MySQLConnectorModule.class.getName());
    }

    private JSONObject runSQL(JSONObject options) throws Exception {
        // Waits up to 20 seconds for the first callback answer. With no answer the result is null,
        // and the next getter call in the test fails on it.
        return (JSONObject) host.call(module, "runSQL", options, 20000);
    }

    private JSONObject runSQL(String type, String sql) throws Exception {
        JSONObject options = db();
        options.put("type", type);
        options.put("sql", sql);
        return runSQL(options);
    }

    @Test
    public void normalSqlAnswersAffectedRowsAndSelectAnswersRows() throws Exception {
        // Dropping first lets the create succeed on every rerun; its answer is ignored.
        runSQL("normal", "drop table if exists module_item");
        assertEquals(1, runSQL("normal", "create table module_item (id int primary key, name varchar(32))").getIntValue("code"));
        JSONObject inserted = runSQL("normal", "insert into module_item values (1, 'tea'), (2, 'milk')");
        assertEquals("修改成功", inserted.getString("msg"));
        // data holds the affected row count: two rows inserted give 2.
        assertEquals(2, inserted.getIntValue("data"));

        JSONObject selected = runSQL("select", "select id, name from module_item order by id desc");
        assertEquals(1, selected.getIntValue("code"));
        assertEquals("查询成功", selected.getString("msg"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) selected.get("data");
        assertEquals(2, rows.size());
        // The descending order puts id 2 first. The id has to come back as an Integer, because a
        // Long would not equal the boxed 2.
        assertEquals(2, rows.get(0).get("id"));
        assertEquals("milk", rows.get(0).get("name"));
    }

    @Test
    public void errorsAnswerCodeZeroWithTheirMessage() throws Exception {
        JSONObject noSql = db();
        noSql.put("type", "select");
        // The options have a type but no sql key.
        JSONObject res = runSQL(noSql);
        assertEquals(0, res.getIntValue("code"));
        assertEquals("sql必传", res.getString("msg"));

        JSONObject noHost = db();
        noHost.remove("host");
        noHost.put("type", "select");
        noHost.put("sql", "select 1");
        // The options here still carry sql, so only the missing host produces this answer.
        assertEquals("HOST必传", runSQL(noHost).getString("msg"));

        // The type drop is refused with this message instead of running.
        assertEquals("SQL类型不正确", runSQL("drop", "drop table module_item").getString("msg"));

        res = runSQL("select", "select * from no_such_table");
        assertEquals(0, res.getIntValue("code"));
        // The database's own error text comes back in msg, and it also serves as the assertion
        // message when the check fails.
        assertTrue(res.getString("msg"), res.getString("msg").contains("no_such_table"));
    }
}
