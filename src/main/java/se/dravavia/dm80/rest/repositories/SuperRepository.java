/*
 * Answers token and lookup questions from a pooled SQL data source for the REST layer, and
 * subclasses can build on it. Each method borrows its own connection from the ManagedDataSource
 * and hands it back through try-with-resources, so methods can call one another without sharing a
 * connection. Most methods run one parameterized query. Database errors are logged or swallowed
 * and turned into a fallback result: -1 for ids and counts, false, an empty or partial list, an
 * empty Optional or the parameter's default. Token checks resolve an id and compare it with -1,
 * and the department check combines two separate queries.
 */
package se.dravavia.dm80.rest.repositories;

import com.google.gson.Gson;

import io.dropwizard.db.ManagedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.database.systemparameter.SystemParameterDelegate;
import se.dravavia.dm80.rest.tes.models.PersonInfo;

public class SuperRepository {

    protected static final int ACTION_TYPE_ID_POCKET_TRIGGER = 11;
    protected static final int ACTION_TYPE_ID_TES = 28;
    protected static final int ACTION_TYPE_ID_DEPARTMENT = 25;
    protected static final String ACTION_NAME_TES = "TES";

    /**
     * Protected so subclasses open connections from the same pool.
     */
    protected final ManagedDataSource managedDataSource;
    private final Logger logger = Logger.getLogger(SuperRepository.class);

    public SuperRepository(ManagedDataSource managedDataSource) {
        this.managedDataSource = managedDataSource;
    }

    /**
     * A lookup that fails with a database error also reads as not authenticated, because getGprsId
     * returns -1 in that case too.
     */
    public boolean isAuthenticated(String token) {
        return getGprsId(token) > -1;
    }

    /**
     * True only when the token matches an AdminAccount row. A GPRS client token alone gives false.
     */
    public boolean isAdmin(String token) {
        return getAdminId(token) > -1;
    }

    /**
     * Returns the first matching Id, or -1 when no row matches or the query throws. Only the
     * exception message is logged.
     */
    public int getAdminId(String token) {
        try (Connection connection = managedDataSource.getConnection()) {
            final String query = "SELECT Id FROM AdminAccount WHERE token = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, token);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("Id");
                    }
                }
            }

            return -1;
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }

        return -1;
    }

    /**
     * The client is found through AuthToken by user name. The query has no ORDER BY, so if several
     * rows match, which ID comes first is up to the database.
     */
    public int getGprsId(String token) {
        try (Connection connection = managedDataSource.getConnection()) {
            final String query =
                    "SELECT ID FROM GprsClients gp JOIN AuthToken a ON gp.UserName = a.userName WHERE a.token = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, token);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        int id = rs.getInt("ID");
                        // This second next() only detects duplicates and never changes the
                        // returned id.
                        if (rs.next())
                            logger.warn("Multiple results when getting GPRS client id by token.");
                        return id;
                    }
                }
            }

            return -1;
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }
        return -1;
    }

    /**
     * Compares how many departments the admin is linked to with the size of the whole Department
     * table. For example, 3 linked out of 3 rows gives true. If the count query fails it returns
     * -1, which a list size never equals, so the answer is false. With an empty Department table,
     * an empty list matches 0 and gives true.
     */
    public boolean hasAdminPermissionForAllDepartment(String token) {
        return getDepartmentGuidsForAdmin(token).size() == getDepartmentsCount();
    }

    public List<String> getDepartmentGuidsForAdmin(String token) {
        List<String> res = new ArrayList<>();
        // getAdminId borrows and returns its own pooled connection before this one is taken. An
        // unknown token gives -1, which matches no row, so the result is empty.
        int adminId = getAdminId(token);
        try (Connection connection = managedDataSource.getConnection()) {

            String query = "SELECT ad.DepartmentId FROM " +
                    " AdminAccount aa" +
                    "         JOIN  Admin2Department ad ON aa.Id = ad.AdminId" +
                    "         WHERE aa.Id = ?";

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setInt(1, adminId);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        res.add(rs.getString("ad.DepartmentId"));
                    }
                }
            }
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }

        return res;
    }

    /**
     * Returns the row count, or -1 on error. The value is read by the label "COUNT(*)", which is
     * the name the unaliased aggregate gets.
     */
    public int getDepartmentsCount() {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT COUNT(*) FROM " +
                    " Department";

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next())
                        return rs.getInt("COUNT(*)");
                }
            }
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }

        return -1;
    }

    /**
     * This String variant catches every Exception, not only SQLException, so any failure in the
     * delegate falls back to sysParam.def().
     */
    public String getSystemParameter(SystemParameter.String sysParam) {
        try (Connection connection = managedDataSource.getConnection()) {
            return new SystemParameterDelegate(connection).SystemParameter(sysParam);
        } catch (Exception exception) {
            return sysParam.def();
        }
    }

    /**
     * Unlike the String variant, only an SQLException falls back to the default. Other runtime
     * exceptions reach the caller.
     */
    public int getSystemParameter(SystemParameter.Int sysParam) {
        try (Connection connection = managedDataSource.getConnection()) {
            return new SystemParameterDelegate(connection).SystemParameter(sysParam);
        } catch (SQLException exception) {
            return sysParam.def();
        }
    }

    public boolean getSystemParameter(SystemParameter.Bool sysParam) {
        try (Connection connection = managedDataSource.getConnection()) {
            return new SystemParameterDelegate(connection).SystemParameter(sysParam);
        } catch (SQLException exception) {
            return sysParam.def();
        }
    }


    /**
     * Uses a separate DbApi instead of the pool. The finally block shuts it down whether the check
     * succeeds or throws. The null check covers the case where the DbApi constructor itself
     * failed.
     */
    public boolean hasTesConnection() {
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            return dbApi.hasTesConnection();
        } catch (Exception exception) {
            logger.error(exception.getMessage());
            return false;
        } finally {
            if (dbApi != null) {
                dbApi.shutdown();
            }
        }
    }

    /**
     * Returns the names of features with Enabled = 1. If an error happens partway through reading,
     * the names already collected are still returned.
     */
    public List<String> getEnabledFeatures() {
        List<String> result = new ArrayList<>();

        try (Connection connection = managedDataSource.getConnection()) {
            String featureSql = "SELECT Feature FROM AppFeatures WHERE Enabled = 1";
            try (PreparedStatement ps = connection.prepareStatement(featureSql)) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(rs.getString("Feature"));
                    }
                }
            }
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }

        return result;
    }

    /**
     * Runs the given SQL text as-is, with no bound parameters. Errors are logged with the
     * statement and swallowed, so the caller cannot tell whether it ran.
     */
    public void executeStatement(String statement) {
        try (Connection connection = managedDataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(statement)) {
                stmt.execute();
            }
        } catch (SQLException exception) {
            logger.error(statement + "\t" + exception.getMessage());
        }
    }

    /**
     * Stamps HeartBeatTime on every GprsClients row whose user name owns the token. An unknown
     * token updates nothing and raises no error.
     */
    public void updateHeartBeatTime(String authToken) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query =
                    "UPDATE GprsClients gp JOIN AuthToken a ON gp.UserName = a.userName SET HeartBeatTime = ? where a.token = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                // The time comes from the application server's clock, not the database's.
                stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                stmt.setString(2, authToken);
                stmt.execute();
            }
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }
    }

    /**
     * Valid when at least one RestApiClient row carries this token.
     */
    public boolean isExternalApiTokenValid(String authToken) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT ID FROM RestApiClient WHERE AuthToken = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, authToken);
                // This ResultSet has no try block of its own. It is closed when the enclosing
                // statement is closed.
                ResultSet rs = stmt.executeQuery();
                return rs.next();
            }
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }
        return false;
    }


    /**
     * Links the token's uid to PatientsInfo.patientsId, decrypts the stored personInfo text with
     * CryptoHelper and parses it as JSON into a PersonInfo. Any exception, from decryption,
     * parsing or the query, is logged and gives an empty Optional. If fromJson yields null,
     * Optional.of throws, and that also ends in the empty result.
     */
    public Optional<PersonInfo> findPersonInfoBySsnToken(String token) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT personInfo " +
                    "FROM SsnAuthToken join PatientsInfo ON PatientsInfo.patientsId = SsnAuthToken.uid " +
                    "WHERE SsnAuthToken.token = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, token);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    Gson gson = new Gson();
                    // Column 1 is personInfo, the only selected column.
                    String decryptedPersonInfo = cryptoHelper.decrypt(rs.getString(1));
                    return Optional.of(gson.fromJson(decryptedPersonInfo, PersonInfo.class));
                }
            }
        } catch (Exception exception) {
            logger.error(exception.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Only checks that the token row exists, not that it joins a PatientsInfo row. This can return
     * true while findPersonInfoBySsnToken returns empty for the same token.
     */
    public boolean ssnTokenExists(String token) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT uid FROM SsnAuthToken WHERE token = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, token);
                ResultSet rs = stmt.executeQuery();
                return rs.next();
            }
        } catch (SQLException exception) {
            logger.error(exception.getMessage());
        }
        return false;
    }
}
