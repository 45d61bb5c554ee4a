/*
 * Tests the MySQL query builder against a live database. setUp loads the static connection
 * settings with loadJSON, takes the decor view of a Robolectric activity, and recreates
 * builder_item. Each builder call hands its answer to a callback; the helpers collect the answers
 * in a list and wait for the first with UniHost.await, which idles the main looper. Success and
 * error both land in the same list.
 */
package com.calrarix.mysqlconnector.mysql;

import android.app.Activity;
import android.view.View;

import com.calrarix.mysqlconnector.MySQLConnectorModuleTest;

import host.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class MySQLTest {
    private View view;
    private String database;

    @Before
    public void setUp() throws Exception {
        // loadJSON sets the static host, port, username and password read by the next lines and by
        // every builder; builderBeforeLoadJsonFails clears host, and this reload restores it.
        MySQL.loadJSON(MySQLConnectorModuleTest.db().toJSONString());
        database = MySQLConnectorModuleTest.setting("database", "uniplugin");
        view = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        MySQLConnector connector = new MySQLConnector(MySQL.host, MySQL.port, database, MySQL.username, MySQL.password);
        // Recreating the table each test restarts auto_increment, so the ids asserted below are 1,
        // 2, 3 and 4.
        connector.runSQLUpdate("drop table if exists builder_item");
        connector.runSQLUpdate("create table builder_item (id int auto_increment primary key, name varchar(32), qty int)");
    }

    private MySQL items() throws IOException {
        // A fresh builder per query keeps where, order and field conditions from one query out of
        // the next.
        return new MySQL(view, database).table("builder_item");
    }

    /** Waits for the answer of a builder call, which comes through the view: a number, rows or an error message. */
    private static Object await(List<Object> answers) throws InterruptedException {
        // Returns null when nothing arrives within 20 seconds.
        return UniHost.await(answers, 20000);
    }

    /**
     * The same list takes the success and the error answers, so await returns an Integer or a
     * String. A comparison with an expected count then fails and shows the error text.
     */
    private static NormalSqlCallback normal(List<Object> answers) {
        return new NormalSqlCallback() {
            @Override
            public void onResponse(int result) {
                answers.add(result);
            }

            @Override
            public void onError(String errorMsg) {
                answers.add(errorMsg);
            }
        };
    }

    private static SelectSqlCallback select(List<Object> answers) {
        return new SelectSqlCallback() {
            @Override
            public void onResponse(ArrayList<Map<String, Object>> result) {
                answers.add(result);
            }

            @Override
            public void onError(String errorMsg) {
                answers.add(errorMsg);
            }
        };
    }

    /**
     * With getId the answer is the new row's id; without it, the number of rows inserted.
     */
    private Object insert(String name, String qty, boolean getId) throws Exception {
        Map<String, String> row = new HashMap<>();
        row.put("name", name);
        row.put("qty", qty);
        List<Object> answers = new CopyOnWriteArrayList<>();
        if (getId) {
            items().insertGetId(row, normal(answers));
        } else {
            items().insert(row, normal(answers));
        }
        return await(answers);
    }

    private List<String> names(MySQL query) throws Exception {
        List<Object> answers = new CopyOnWriteArrayList<>();
        query.field("name").select(select(answers));
        List<String> names = new ArrayList<>();
        // An error answer is a String, so this cast fails with a ClassCastException instead of
        // returning names.
        for (Map<String, Object> row : (List<Map<String, Object>>) await(answers)) {
            names.add((String) row.get("name"));
        }
        return names;
    }

    private Object count(MySQL query) throws Exception {
        List<Object> answers = new CopyOnWriteArrayList<>();
        query.count(normal(answers));
        return await(answers);
    }

    @Test
    public void insertThenSelectWithWhereWhereInAndOrder() throws Exception {
        assertEquals(1, insert("tea", "5", true));
        assertEquals(2, insert("milk", "2", true));
        // The quote in rice's has to reach the database as data; the row takes id 3 and the answer
        // is 1 row.
        assertEquals(1, insert("rice's", "9", false));

        assertEquals(Arrays.asList("milk"), names(items().where("qty", "2")));
        // qty desc puts rice's (9) before tea (5).
        assertEquals(Arrays.asList("rice's", "tea"), names(items().whereIn("name", Arrays.asList("tea", "rice's")).order("qty desc")));
        assertEquals(Arrays.asList("tea"), names(items().where("qty", "5").whereIn("name", Arrays.asList("tea", "milk"))));
        // A null value is stored as SQL NULL, not as the text 'null'.
        assertEquals(4, insert(null, "7", true));
        assertEquals(Arrays.asList((String) null), names(items().where("qty", "7")));
        // An empty whereIn list matches no row and does not fail.
        assertEquals(Collections.emptyList(), names(items().whereIn("name", new ArrayList<>())));
        assertEquals(4, count(items()));
        // The ids are passed as strings and match the int column: 1 and 2 give a count of 2.
        assertEquals(2, count(items().whereIn("id", Arrays.asList("1", "2"))));
    }

    @Test
    public void setFieldSetIncAndDelete() throws Exception {
        insert("tea", "5", false);
        insert("milk", "2", false);
        List<Object> answers = new CopyOnWriteArrayList<>();
        items().where("name", "tea").setField("name", "green tea", normal(answers));
        assertEquals(1, await(answers));

        // Clearing the list makes the next await wait for the new answer instead of returning the
        // previous one at once.
        answers.clear();
        items().where("name", "green tea").setInc("qty", 3, normal(answers));
        assertEquals(1, await(answers));
        answers.clear();
        // A negative step decrements: milk goes 2 - 2 = 0, while green tea went 5 + 3 = 8 above.
        items().where("name", "milk").setInc("qty", -2, normal(answers));
        assertEquals(1, await(answers));
        assertEquals(1, count(items().where("qty", "8")));
        assertEquals(1, count(items().where("qty", "0")));

        answers.clear();
        items().where("name", "green tea").delete(normal(answers));
        assertEquals(1, await(answers));
        assertEquals(Arrays.asList("milk"), names(items()));

        answers.clear();
        // A builder with no table answers with an error message through the callback instead of
        // throwing.
        new MySQL(view, database).setField(new HashMap<>(), normal(answers));
        assertEquals("表没有设置，不能更新", await(answers));
    }

    @Test
    public void builderBeforeLoadJsonFails() {
        // The settings are static, so this clears host for the whole process; setUp loads them
        // again before the next test.
        MySQL.host = null;
        IOException e = assertThrows(IOException.class, () -> new MySQL(view, database));
        assertEquals("程序没有初始化", e.getMessage());
    }
}
