package se.dravavia.dm80.common.database;

import java.sql.SQLException;

/**
 * The database layer of DM80: one connection to the stt database, and the queries that the
 * programs share.
 */
public class DbApi extends DbApiPart4 {

    public DbApi() throws SQLException {
        connect();
    }

    /** The arguments are ignored: every program takes the connection from the one setting. */
    public DbApi(String url, String user, String password) throws SQLException {
        this();
    }
}
