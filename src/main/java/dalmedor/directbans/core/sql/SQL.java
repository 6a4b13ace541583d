/*
 * Wraps a single JDBC connection for the plugin's storage. A subclass implements connect() for its
 * engine and fills the protected connection field. executeUpdate, executeUpdateAndGetID,
 * executeQuery and createTables all send raw SQL text through that one connection, so they work
 * only after a successful connect. createTables builds the schema and picks the Ban table's
 * auto-increment syntax from the SQLType given to the constructor, and close releases the
 * connection.
 */
package dalmedor.directbans.core.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class SQL {

    /**
     * The SQLType that is being used as the storage engine.
     */
    private SQLType sqlType;

    /**
     * The stored engine type is what createTables branches on, so it must match the database that
     * connect() opens.
     */
    public SQL(SQLType sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * Should connect the plugin to the selected
     * storage engine, entering appropriate values.
     *
     * @return A boolean containing whether connect was successful or not.
     */
    public abstract boolean connect();

    /**
     * Null until a subclass's connect() assigns it; every execute method dereferences it, so
     * calling one before a successful connect throws NullPointerException.
     */
    protected Connection connection = null;

    public Connection getConnection() {
        return connection;
    }

    public void executeUpdate(String sql) throws SQLException {
        // Try-with-resources closes the Statement as soon as the update finishes, so no Statement
        // outlives the call.
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    public int executeUpdateAndGetID(String sql) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // RETURN_GENERATED_KEYS asks the driver for the auto-increment value it created, and
            // the first column of the first key row is returned, such as the ID of a newly
            // inserted Ban row.
            stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            ResultSet resultSet = stmt.getGeneratedKeys();
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    /**
     * The Statement is not closed here because closing it would close the returned ResultSet; the
     * caller closes the ResultSet, which closes the Statement too.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        Statement stmt = connection.createStatement();
        stmt.closeOnCompletion();
        return stmt.executeQuery(sql);
    }

    // Getting SQLType
    public SQLType getSqlType() {
        return sqlType;
    }

    /**
     * Closes the connection, if it is open.
     */
    public void close() {
        try {
            // The null check covers close() before any connect, and isClosed avoids closing the
            // same connection twice.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            // A failure is only printed, so close() never throws to its caller.
            e.printStackTrace();
        }
    }

    public void createTables() throws SQLException {
        // SQLite needs INTEGER PRIMARY KEY AUTOINCREMENT, while every other SQLType, NONE
        // included, gets the MySQL form with AUTO_INCREMENT.
        if (sqlType == SQLType.SQLite) {
            executeUpdate("""
            CREATE TABLE IF NOT EXISTS Ban (
                ID INTEGER PRIMARY KEY AUTOINCREMENT,
                TEMPLATE INTEGER,
                PLAYER_UUID VARCHAR(32),
                ISSUER VARCHAR(1000),
                REASON VARCHAR(1000),
                MESSAGE VARCHAR(1000),
                NOTE VARCHAR(1000),
                DURATION BIGINT,
                TIME BIGINT,
                UNBAN TINYINT
            );""");
        } else {
            executeUpdate("""
            CREATE TABLE IF NOT EXISTS Ban (
                ID INT AUTO_INCREMENT PRIMARY KEY,
                TEMPLATE INT,
                PLAYER_UUID VARCHAR(32),
                ISSUER VARCHAR(1000),
                REASON VARCHAR(1000),
                MESSAGE VARCHAR(1000),
                NOTE VARCHAR(1000),
                DURATION BIGINT,
                TIME BIGINT,
                UNBAN TINYINT
            );""");
        }
        // These tables use syntax that both engines accept, and IF NOT EXISTS lets createTables
        // run at every start without touching existing tables or rows.
        executeUpdate("""
        CREATE TABLE IF NOT EXISTS Players (
            PLAYER_UUID VARCHAR(32) PRIMARY KEY,
            PLAYER_NAME VARCHAR(32),
            ONLINE TINYINT
        );""");
        executeUpdate("""
        CREATE TABLE IF NOT EXISTS Users (
            PLAYER_UUID VARCHAR(32) PRIMARY KEY,
            PASSWORD VARCHAR(9999),
            MFA VARCHAR(16)
        );""");
        executeUpdate("""
        CREATE TABLE IF NOT EXISTS Sessions (
            SESSION VARCHAR(300) PRIMARY KEY,
            PLAYER_UUID VARCHAR(32),
            MFA TINYINT,
            ACTIVE BIGINT
        );""");
        executeUpdate("""
        CREATE TABLE IF NOT EXISTS Messages (
            INPUT VARCHAR(100) PRIMARY KEY,
            OUTPUT VARCHAR(9999));""");
    }

}
