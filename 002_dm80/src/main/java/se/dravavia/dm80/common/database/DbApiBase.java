package se.dravavia.dm80.common.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.database.systemparameter.SystemParameterDelegate;
import se.dravavia.dm80.common.logger.SttLogger;

// Temporary piece of DbApi while its members are written; merged into DbApi.java.
public class DbApiBase implements AutoCloseable {

    /** The open connection; callers prepare their own statements on it. */
    public Connection con;

    protected final SttLogger logger = SttLogger.getLogger(DbApi.class);

    /**
     * Every program reaches the database through the one setting: the environment variables
     * DM80_DB_URL, DM80_DB_USER and DM80_DB_PASSWORD, with the defaults below.
     */
    protected void connect() throws SQLException {
        con = DriverManager.getConnection(setting("DM80_DB_URL", "jdbc:mariadb://localhost:3306/stt"),
                setting("DM80_DB_USER", "sttdbuser"), setting("DM80_DB_PASSWORD", "sttdbpass"));
    }

    private static String setting(String name, String def) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? def : value;
    }

    /** Reopens the connection when it is closed or no longer answers. */
    public void testConnection() throws SQLException {
        if (con == null || !con.isValid(5)) {
            shutdown();
            connect();
        }
    }

    public PreparedStatement testConAndPrepareStatement(String sql) throws SQLException {
        testConnection();
        return con.prepareStatement(sql);
    }

    public Statement testConAndCreateStatement() throws SQLException {
        testConnection();
        return con.createStatement();
    }

    public boolean isConnectionValid() {
        try {
            return con != null && con.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    public void executeStatement(String sql) throws SQLException {
        try (Statement stmt = testConAndCreateStatement()) {
            stmt.execute(sql);
        }
    }

    public String SystemParameter(String id) throws SQLException {
        testConnection();
        return new SystemParameterDelegate(con).SystemParameter(id);
    }

    public boolean SystemParameter(SystemParameter.Bool sysParam) {
        return new SystemParameterDelegate(con).SystemParameter(sysParam);
    }

    public int SystemParameter(SystemParameter.Int sysParam) {
        return new SystemParameterDelegate(con).SystemParameter(sysParam);
    }

    public String SystemParameter(SystemParameter.String sysParam) {
        return new SystemParameterDelegate(con).SystemParameter(sysParam);
    }

    public void shutdown() {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException e) {
            logger.error("Failed closing the database connection", e);
        }
    }

    @Override
    public void close() throws SQLException {
        shutdown();
    }
}
