/* Stand-in for the host application's API (not the real host code): small JDBC helpers (queries with parameters, generated keys, safe reads). */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.jkiss.dbeaver.Log;

public final class JDBCUtils {

    private static final Log log = Log.getLog(JDBCUtils.class);

    private JDBCUtils() {
    }

    /** Value of the first column of the first row, or null when there is no row. */
    @SuppressWarnings("unchecked")
    public static <T> T executeQuery(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rows = statement.executeQuery()) {
            return rows.next() ? (T) rows.getObject(1) : null;
        }
    }

    /** The first column of the first row as a Long, or null when there is no row or the value is NULL. */
    public static Long queryLong(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rows = statement.executeQuery()) {
            if (!rows.next()) {
                return null;
            }
            long value = rows.getLong(1);
            return rows.wasNull() ? null : value;
        }
    }

    public static int executeUpdate(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    public static void executeSQL(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            statement.execute();
        }
    }

    /** Runs an INSERT and returns the value that the database generated for {@code idColumn}. */
    public static long executeInsertAutoIncrement(Connection connection, String sql, String idColumn, Object... params)
        throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql, getColumnList(idColumn))) {
            bindParameters(statement, params);
            statement.executeUpdate();
            return getGeneratedKey(statement);
        }
    }

    /** Column names for {@link Connection#prepareStatement(String, String[])}. */
    public static String[] getColumnList(String... columns) {
        return columns.clone();
    }

    /** The first generated key of the last execution of {@code statement}. */
    public static long getGeneratedKey(Statement statement) throws SQLException {
        try (ResultSet keys = statement.getGeneratedKeys()) {
            if (keys == null || !keys.next()) {
                throw new SQLException("The database returned no generated key");
            }
            return keys.getLong(1);
        }
    }

    public static String safeGetString(ResultSet rows, int index) {
        try {
            return rows.getString(index);
        } catch (SQLException e) {
            log.debug("Can't read column " + index + ": " + e.getMessage());
            return null;
        }
    }

    public static int safeGetInt(ResultSet rows, int index) {
        try {
            return rows.getInt(index);
        } catch (SQLException e) {
            log.debug("Can't read column " + index + ": " + e.getMessage());
            return 0;
        }
    }

    public static long safeGetLong(ResultSet rows, int index) {
        try {
            return rows.getLong(index);
        } catch (SQLException e) {
            log.debug("Can't read column " + index + ": " + e.getMessage());
            return 0;
        }
    }

    public static Timestamp safeGetTimestamp(ResultSet rows, int index) {
        try {
            return rows.getTimestamp(index);
        } catch (SQLException e) {
            log.debug("Can't read column " + index + ": " + e.getMessage());
            return null;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            bindParameters(statement, params);
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
        return statement;
    }

    private static void bindParameters(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }
}
