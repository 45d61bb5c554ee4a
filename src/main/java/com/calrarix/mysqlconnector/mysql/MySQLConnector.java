/*
 * Builds a MySQL JDBC URL from the constructor's host, port and database, then runs one SQL
 * statement per call on a new connection. Each run method loads the driver and opens a connection
 * and statement into the shared fields conn and stmt. It closes both before returning or
 * rethrowing. Updates and inserts return an int, and selects return rows as maps.
 */
package com.calrarix.mysqlconnector.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MySQLConnector {

    String dbUrl = "jdbc:mysql://localhost:3306/RUNOOB?allowMultiQueries=true&zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8";

    String user;
    String pass;
    Connection conn = null;
    Statement stmt = null;

    public MySQLConnector(String host,String port,String database,String user,String password){
        this.dbUrl = this.dbUrl.replaceAll("localhost:3306",host+":"+port);
        // Replaces every occurrence of the placeholder, not only the path segment.
        this.dbUrl = this.dbUrl.replaceAll("RUNOOB",database);
        this.user = user;
        this.pass = password;
    }

    public static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";

    // 执行sql语句update Insert
    public int runSQLUpdate(String sql) throws Exception{
        // Loading the driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName(JDBC_DRIVER);
        conn = DriverManager.getConnection(dbUrl, user, pass);
        stmt = conn.createStatement();
        int result;
        try {

            // Returns the row count reported by the driver.
            result = stmt.executeUpdate(sql);
            stmt.close();
            conn.close();
            return result;
        }catch (Exception e){
            stmt.close();
            conn.close();
            throw e;
        }

    }

    // 执行sql语句Insert(返回id)
    public int runInsertGetId(String sql) throws Exception{
        Class.forName(JDBC_DRIVER);
        conn = DriverManager.getConnection(dbUrl, user, pass);
        stmt = conn.createStatement();
        int result;
        try {
            // These session character settings apply only to this connection, which is closed
            // right after the insert.
            stmt.execute("SET character_set_client=latin1, character_set_results=utf8, character_set_server=latin1");
            stmt.executeUpdate(sql,Statement.RETURN_GENERATED_KEYS);
            ResultSet generatedKeys = stmt.getGeneratedKeys();
            // With no generated key, the thrown exception goes to the catch below, which closes
            // resources and rethrows it.
            if (generatedKeys.next()) {
                result = generatedKeys.getInt(1);
                stmt.close();
                conn.close();
                return result;
            } else {
                throw new Exception("插入失败");
            }
        }catch (Exception e){
            stmt.close();
            conn.close();
            throw e;
        }

    }

    // 执行sql语句Insert(返回影响行数)
    public int runInsert(String sql) throws Exception{
        Class.forName(JDBC_DRIVER);
        conn = DriverManager.getConnection(dbUrl, user, pass);
        stmt = conn.createStatement();
        int result;
        try {
            stmt.execute("SET character_set_client=latin1, character_set_results=utf8, character_set_server=latin1");
            result = stmt.executeUpdate(sql);
            stmt.close();
            conn.close();
            return result;
        }catch (Exception e){
            stmt.close();
            conn.close();
            throw e;
        }

    }

    //执行sql语句Select
    public ArrayList<Map<String,Object>> runSQLSelect(String sql) throws Exception{
        Class.forName(JDBC_DRIVER);
        conn = DriverManager.getConnection(dbUrl, user, pass);
        stmt = conn.createStatement();
        ArrayList<Map<String,Object>> result = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql);
            // A query with no rows returns an empty list.
            while (rs.next()){
                Map<String, Object> row = new HashMap<>();
                ResultSetMetaData md = rs.getMetaData();
                int col_size = md.getColumnCount();
                for (int i=1 ; i<= col_size ; i++){
                    // Keys are column labels, so aliases are used; for "SELECT a AS x, b AS x" the
                    // map holds only x with b's value.
                    row.put(md.getColumnLabel(i), rs.getObject(i));// 获取每列内容
                }
                result.add(row);
            }
            stmt.close();
            conn.close();
            return result;
        }catch (Exception e){
            // rs stays null when executeQuery itself threw.
            if(rs!=null){
                rs.close();
            }
            stmt.close();
            conn.close();
            throw e;
        }
    }

}
