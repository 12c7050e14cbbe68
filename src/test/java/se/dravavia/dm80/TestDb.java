package se.dravavia.dm80;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The statements the tests run on a connection of their own, with their values as parameters. */
public final class TestDb {

    private TestDb() {
    }

    /** Runs the statement; returns the number of rows it changed. */
    public static int update(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(connection, sql, Statement.NO_GENERATED_KEYS, params)) {
            return stmt.executeUpdate();
        }
    }

    /** Runs the insert; returns the key it generated, or 0 when it generated none. */
    public static int insert(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(connection, sql, Statement.RETURN_GENERATED_KEYS, params)) {
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    /** The first column of the first row, or null when there is no row. */
    public static String value(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(connection, sql, Statement.NO_GENERATED_KEYS, params);
             ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, int keys, Object... params) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(sql, keys);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
