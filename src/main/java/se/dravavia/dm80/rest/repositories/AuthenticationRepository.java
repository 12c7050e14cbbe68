/*
 * Keeps the login state of mobile and admin users in SQL tables, using the ManagedDataSource that
 * SuperRepository holds. dm80Login writes a GprsClients row and an AuthToken row for a login. That
 * login needs an ActionID, which getActionId or getActionIdForAdmin find or create in Actions.
 * handleLogout removes these rows again, starting from the token. Credential checks read
 * TesAccounts, Actions or AdminAccount, and updateBackupUserInformationFromTES rebuilds
 * TesAccounts in one transaction. Most methods open their own connection, log any SQLException and
 * return a fallback such as null, false, -1, "" or "[]" instead of throwing.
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
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.database.systemparameter.SystemParameterDelegate;
import se.dravavia.dm80.common.sms.SmsManager;
import se.dravavia.dm80.rest.infrastructure.TriggerIsTesMobile;
import se.dravavia.dm80.rest.tes.models.AccountDTO;
import se.dravavia.dm80.rest.tes.responses.TESBackupAccountsResponse;

/**
 * Repository for the login, token and account tables; each call works on its own and keeps no
 * per-user state in memory.
 */
public class AuthenticationRepository extends SuperRepository {

  private final Logger logger = Logger.getLogger(AuthenticationRepository.class);
  /**
   * Built on the same data source as this repository; handleLogout uses it to drop the user's
   * registered alarm departments.
   */
  private AlarmRepository mAlarmRep;

  public AuthenticationRepository(ManagedDataSource dataSource) {
    super(dataSource);
    this.mAlarmRep = new AlarmRepository(managedDataSource);
  }

  /**
   * Logs out the owner of the token. It first reads that user's ActionID, GprsClients ID, user
   * name and PersonnelId in one join. It then deletes the TES action, the logged-on GprsClients
   * row, every token of the user and the alarm departments, and finally checks whether anyone is
   * still logged in. Returns false only on SQLException, so true means the steps ran, not that the
   * token was found.
   */
  public boolean handleLogout(String token) {
    try (Connection connection = managedDataSource.getConnection()) {
      logger.info("Logout of user with token=" + token);
      // Defaults stay in place when the token matches no row, and the deletes below then run with
      // these values as keys.
      int actionId = 0;
      int gprsClientId = -1;
      String username = "";
      String personnelId = "";
      String departmentName = "";

      // The join needs both an AuthToken row and a GprsClients row for the user; if several match,
      // only the first row read is used.
      String queryActionId = "SELECT ActionID, ID, gp.UserName, PersonnelId, DepartmentName FROM GprsClients gp JOIN AuthToken a ON gp.UserName = a.userName WHERE a.token = ?";
      try (PreparedStatement stmt = connection.prepareStatement(queryActionId)) {
        stmt.setString(1, token);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            actionId = rs.getInt("ActionID");
            gprsClientId = rs.getInt("ID");
            username = rs.getString("gp.UserName");
            personnelId = rs.getString("PersonnelId");
            departmentName = rs.getString("DepartmentName");
            logger.debug("Got actionId= " + actionId);
            logger.debug("Got gprsClientId= " + gprsClientId);
          }
        }
      }

      // remove tes from action table
      final String deleteTesFromActions = "DELETE FROM Actions WHERE ActionTypeID = ? AND ActionID = ?";
      try (PreparedStatement stmt = connection.prepareStatement(deleteTesFromActions)) {
        // 28 is the ActionTypeID that getActionId gives to the rows it creates with ActionName
        // "TES", so this removes the action created for this login.
        stmt.setInt(1, 28);
        stmt.setInt(2, actionId);
        int count = stmt.executeUpdate();
        logger.debug("Rows deleted in Actions with type TES is " + count);
      }

      //delete row in gprsclient
      final String query = "DELETE FROM GprsClients WHERE LoggedOn = 1 AND ID = ?";
      try (PreparedStatement preparedStmt = connection.prepareStatement(query)) {
        preparedStmt.setInt(1, gprsClientId);
        int count = preparedStmt.executeUpdate();
        logger.debug("Rows deleted from GprsClients is " + count);
      }

      //delete Auth Token
      final String deleteToken = "DELETE FROM AuthToken WHERE userName = ?";
      try (PreparedStatement preparedStmt = connection.prepareStatement(deleteToken)) {
        preparedStmt.setString(1, username);
        int count = preparedStmt.executeUpdate();
        logger.debug("Rows deleted from AuthToken is " + count);
      }

      // Runs through mAlarmRep, which is not tied to the connection used above.
      mAlarmRep.deleteRegisteredAlarmDepartments(personnelId);


      // if no users left, send SMS
      final String lastGprsClient = "SELECT COUNT(*) FROM GprsClients";
      try (PreparedStatement statement = connection.prepareStatement(lastGprsClient)) {
        ResultSet resultSet = statement.executeQuery();
        // Starts at Integer.MAX_VALUE so that a count query returning no row can never trigger the
        // warning.
        int totalAvailableGprsUsers = Integer.MAX_VALUE;
        if (resultSet.next()) {
          totalAvailableGprsUsers = resultSet.getInt(1);
        }
        // For example, if the deleted row was the only one, the count is 0 and the last-user SMS
        // is sent.
        if (totalAvailableGprsUsers < 1) {
          logger.debug("This was the last user in the gprs table");
          SmsManager.INSTANCE.sendWarningAboutLastUserSms();
        }
      }
      return true;
    } catch (SQLException e) {
      logger.error("Problem when logging out, exception: " + e.getMessage());
    }
    return false;
  }

  /**
   * Reads TriggerBeepSpeechAlarm from the first Actions row for the user as text and parses it.
   * For example, "3" gives 3. No row, a null or empty value, or any exception (including a
   * NumberFormatException for text such as "x") gives null, because the catch takes every
   * Exception.
   */
  public Integer getTriggerBeepSpeechAlarm(String userName) {
    try (Connection connection = managedDataSource.getConnection()) {

      String sqlQuery = "select TriggerBeepSpeechAlarm from Actions where TriggerUsername = ?";

      try (PreparedStatement stmt = connection.prepareStatement(sqlQuery)) {
        stmt.setString(1, userName);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            String TriggerBeepSpeechAlarm = rs.getString("TriggerBeepSpeechAlarm");
            if (TriggerBeepSpeechAlarm != null && !TriggerBeepSpeechAlarm.isEmpty()) {
              return Integer.valueOf(TriggerBeepSpeechAlarm);
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  /**
   * Works like getTriggerBeepSpeechAlarm, but on the TriggerBeepSilentAlarm column, with the same
   * null cases.
   */
  public Integer getTriggerBeepSilentAlarm(String userName) {
    try (Connection connection = managedDataSource.getConnection()) {

      String sqlQuery = "select TriggerBeepSilentAlarm from Actions where TriggerUsername = ?";

      try (PreparedStatement stmt = connection.prepareStatement(sqlQuery)) {
        stmt.setString(1, userName);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            String TriggerBeepSilentAlarm = rs.getString("TriggerBeepSilentAlarm");
            if (TriggerBeepSilentAlarm != null && !TriggerBeepSilentAlarm.isEmpty()) {
              return Integer.valueOf(TriggerBeepSilentAlarm);
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  /**
   * Registers a login and returns the given authToken, or null on SQLException. A null actionID
   * returns null before any database work. The user's existing GcmToken and Department are read
   * first so the new row carries them over. REPLACE then overwrites any row that collides on a
   * unique key of GprsClients, and a separate AuthToken row is added for this login.
   */
  public String dm80Login(String actionID, String mobileAppVersion, String userName, String authToken,
                          String appType,
                          String phoneNumber, String personnelName, String personnelId, String deviceId) {
    if (actionID == null)
      return null;
    try (Connection connection = managedDataSource.getConnection()) {
      // These helpers each open their own connection and must run before the REPLACE, which would
      // otherwise wipe the values they read.
      String gcmToken = getUserGcmToken(userName);
      String currentDepartmentGuid = getUserCurrentDepartment(userName);
      // On a first login the department GUID is null, and "= NULL" matches no row, so the name
      // falls back to "".
      String departmentName = getDepartmentName(currentDepartmentGuid);

      // LoggedOn is fixed to '1' and CallmanagerId and AlarmNo to null. The thirteen placeholders
      // are bound in column order below.
      String replaceQuery = "REPLACE INTO GprsClients (ActionID, LoggedOn, " +
          "AppVersion, CallmanagerId, AlarmNo, UserName, Department, GcmToken, " +
          "AuthToken, Platform, PhoneNumber, PersonnelName, LoggedOnTime, " +
          "PersonnelId, DepartmentName, DeviceId) " +
          "VALUES (?, '1', ?, null, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

      try (PreparedStatement preparedStatement = connection.prepareStatement(replaceQuery)) {
        preparedStatement.setString(1, actionID);
        preparedStatement.setString(2, mobileAppVersion);
        preparedStatement.setString(3, userName);
        preparedStatement.setString(4, currentDepartmentGuid);
        preparedStatement.setString(5, gcmToken);
        preparedStatement.setString(6, authToken);
        preparedStatement.setString(7, appType);
        preparedStatement.setString(8, phoneNumber);
        preparedStatement.setString(9, personnelName);
        // LoggedOnTime is what cleanLoginRecords ages out after three days and what
        // cleanLoginDuplicate uses to keep the newest row per user.
        preparedStatement.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
        preparedStatement.setString(11, personnelId);
        preparedStatement.setString(12, departmentName);
        preparedStatement.setString(13, deviceId);

        preparedStatement.execute();
      }

      final String insertAuthTokenQuery = "INSERT INTO AuthToken (userName, token) VALUES (?, ?)";
      // One token row is added per login. Logout and revokeAuthFor later remove all of them by
      // user name.
      try (PreparedStatement statement = connection.prepareStatement(insertAuthTokenQuery)) {
        statement.setString(1, userName);
        statement.setString(2, authToken);
        statement.execute();
      }

      return authToken;
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  @Nullable
  public String getIfUserAlreadyLoggedInWithAnotherDevice(String userName, String deviceId) {
    final String selectQuerey = "SELECT ID FROM GprsClients WHERE UserName = ? AND DeviceId != ?";

    try (Connection connection = managedDataSource.getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(selectQuerey)) {
        statement.setString(1, userName);
        statement.setString(2, deviceId);

        try (ResultSet resultSet = statement.executeQuery()) {
          if (resultSet.next()) {
            return resultSet.getString("ID");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e);
    }

    return null;
  }

  @Nullable
  private String getUserGcmToken(String userName) {
    final String selectQuery = "SELECT GcmToken FROM GprsClients WHERE UserName = ?";

    String gcmToken = null;

    try (Connection connection = managedDataSource.getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(selectQuery)) {
        statement.setString(1, userName);

        try (ResultSet resultSet = statement.executeQuery()) {
          if (resultSet.next()) {
            gcmToken = resultSet.getString("GcmToken");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e);
    }

    return gcmToken;
  }

  @Nullable
  private String getUserCurrentDepartment(String userName) {
    final String selectQuery = "SELECT Department FROM GprsClients WHERE UserName = ?";

    String department = null;

    try (Connection connection = managedDataSource.getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(selectQuery)) {
        statement.setString(1, userName);

        try (ResultSet resultSet = statement.executeQuery()) {
          if (resultSet.next()) {
            department = resultSet.getString("Department");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e);
    }

    return department;
  }

  /**
   * Deletes the row by its ID; deviceId is used only in the log message.
   */
  public void removeRecordFromGprsClients(String gprsId, String deviceId) {
    final String removeQuery = "DELETE from GprsClients where ID = ?";
    logger.info("Removing record from GprsClients for device: " + deviceId);
    try (Connection connection = managedDataSource.getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(removeQuery)) {
        statement.setString(1, gprsId);
        statement.execute();
      }
    } catch (SQLException e) {
      logger.error(e);
    }
  }

  /**
   * Finds the ActionID matching both user name and password. If none exists, it inserts a row with
   * TriggerIsTesMobile 1 and TESLoggedIn true, then reads the new ID. For example, the first call
   * for a pair inserts and returns the new ID, and later calls return that same ID.
   */
  public String getActionIdForAdmin(String username, String password) {
    try (Connection connection = managedDataSource.getConnection()) {
      String findSql = "select ActionID from Actions where TriggerUsername = ? and TriggerPassword = ?";
      String insertSql = "insert into Actions ( TriggerUsername, TriggerPassword, TriggerIsTesMobile,TESLoggedIn) values (?, ?, ?, ?)";
      try (PreparedStatement ps = connection.prepareStatement(findSql)) {
        ps.setString(1, username);
        ps.setString(2, password);
        String actionId = null;

        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            actionId = rs.getString("ActionID");
          }
        }

        if (actionId == null) {
          try (PreparedStatement psInsert = connection.prepareStatement(insertSql)) {
            psInsert.setString(1, username);
            psInsert.setString(2, password);
            psInsert.setInt(3, 1);
            psInsert.setBoolean(4, true);
            psInsert.executeUpdate();
          }
          // Runs the same find statement again, whose parameters are still bound, to pick up the
          // ID the insert generated.
          try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
              actionId = rs.getString("ActionID");
            }
          }
        }
        return actionId;
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  /**
   * Finds the action by user name alone. If none exists, it creates a "TES" action of type 28 that
   * stores ptNumber as the trigger phone number, then reads the generated ActionID back with the
   * same bound query. Returns null on SQLException.
   */
  public String getActionId(String username, String password, String ptNumber) {
    try (Connection connection = managedDataSource.getConnection()) {
      String findSql = "select ActionID from Actions where TriggerUsername = ?";
      String insertSql = "insert into Actions (ActionName, ActionTypeID, TriggerTelephoneNumber, " +
          "TriggerUsername,TriggerPassword, TriggerIsTesMobile,TESLoggedIn,TriggerBeepSilentAlarm, " +
          "TriggerBeepSpeechAlarm) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
      try (PreparedStatement ps = connection.prepareStatement(findSql)) {
        ps.setString(1, username);
        String actionId = null;

        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            actionId = rs.getString("ActionID");
          }
        }

        if (actionId == null) {
          // The default beep counts are read from system parameters only when a row has to be
          // created, on the same connection.
          int beepsSilentAlarm = new SystemParameterDelegate(connection).SystemParameter(SystemParameter.Int.BeepsTesSilentAlarm);
          int beepsSpeechAlarm = new SystemParameterDelegate(connection).SystemParameter(SystemParameter.Int.BeepsTesSpeechAlarm);
          try (PreparedStatement psInsert = connection.prepareStatement(insertSql)) {
            psInsert.setString(1, "TES");
            psInsert.setInt(2, 28);
            psInsert.setString(3, ptNumber);
            psInsert.setString(4, username);
            psInsert.setString(5, "");
            psInsert.setInt(6, 1);
            psInsert.setBoolean(7, true);
            psInsert.setInt(8, beepsSilentAlarm);
            psInsert.setInt(9, beepsSpeechAlarm);
            psInsert.executeUpdate();
          }
          try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
              actionId = rs.getString("ActionID");
            }
          }
        }
        return actionId;
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  /**
   * Returns true when a TesAccounts row matches both values and its id is non-zero. No row or a
   * database error leaves id at 0, which gives false.
   */
  public boolean isTesUserValid(String userName, String password) {
    int id = 0;
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "SELECT id FROM TesAccounts WHERE username = ? AND password = ?";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, userName);
        stmt.setString(2, password);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            id = rs.getInt("id");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return id != 0;
  }

  /**
   * Returns the raw departments column, which updateBackupUserInformationFromTES stores as Gson
   * JSON. No row or an error gives "[]", but a SQL NULL in the column is returned as null.
   */
  public String getDepartmentJson(String userName) {
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "SELECT departments FROM TesAccounts WHERE username = ?";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, userName);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            return rs.getString("departments");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return "[]";
  }

  /**
   * Returns "" when the GUID matches no Department row or on error.
   */
  public String getDepartmentName(String departmentGuid) {
    try (Connection connection = managedDataSource.getConnection()) {
      String queryDepartmentName = "SELECT DepartmentName FROM Department WHERE DepartmentGUID = ?";
      try (PreparedStatement stmt = connection.prepareStatement(queryDepartmentName)) {
        stmt.setString(1, departmentGuid);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            return rs.getString("DepartmentName");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return "";
  }

  /**
   * Maps the integer TriggerIsTesMobile of the user's type-11 action: 0 gives Mobilarm, 1 gives
   * None and 2 gives Both. Any other value, no row or an error also gives None.
   */
  public TriggerIsTesMobile getTriggerIsTesMobile(String userName) {
    try (Connection connection = managedDataSource.getConnection()) {
      String queryDepartmentName = "SELECT CAST(TriggerIsTesMobile as integer) FROM Actions WHERE ActionTypeID = ? AND TriggerUsername = ?";
      try (PreparedStatement stmt = connection.prepareStatement(queryDepartmentName)) {
        stmt.setInt(1, 11);
        stmt.setString(2, userName);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            int result = rs.getInt(1);
            switch (result) {
              case 0:
                return TriggerIsTesMobile.Mobilarm;
              case 1:
                return TriggerIsTesMobile.None;
              case 2:
                return TriggerIsTesMobile.Both;
            }
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return TriggerIsTesMobile.None;
  }

  /**
   * Returns the personID written from the account's personnelGuid by the backup update, or null
   * when there is no row or on error.
   */
  public String getPersonGUID(String userName) {
    try (Connection connection = managedDataSource.getConnection()) {
      String queryDepartmentName = "SELECT personID FROM TesAccounts WHERE username = ?";
      try (PreparedStatement stmt = connection.prepareStatement(queryDepartmentName)) {
        stmt.setString(1, userName);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            return rs.getString("personID");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  /**
   * Returns true when an Actions row matches user name and password with a non-zero ActionID,
   * otherwise false, including on error.
   */
  public boolean isDM80UserValid(String userName, String password) {
    int id = 0;
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "SELECT ActionID FROM Actions WHERE TriggerUsername = ? AND TriggerPassword = ?";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, userName);
        stmt.setString(2, password);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            id = rs.getInt("ActionID");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return id != 0;
  }

  /**
   * Returns Dm80UUID from the first DM80Client row read, or null when the table is empty or on
   * error. With no ORDER BY, the row picked is not fixed if the table holds several.
   */
  public String getDm80uuid() {
    String sql = "select * from DM80Client";

    try (Connection connection = managedDataSource.getConnection()) {
      try (PreparedStatement stmt = connection.prepareStatement(sql)) {
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            return rs.getString("Dm80UUID");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  /**
   * Replaces the whole TesAccounts table with the accounts in the response. Each account's
   * departments are stored as JSON and its personnelName encrypted with CryptoHelper. Any failure,
   * including a null accounts list, rolls back to the old contents and is then only logged. An
   * empty list commits an empty table.
   */
  public void updateBackupUserInformationFromTES(TESBackupAccountsResponse response) {

    Gson gson = new Gson();
    CryptoHelper cryptoHelper = new CryptoHelper();

    try (Connection connection = managedDataSource.getConnection()) {
      // Auto-commit is off so the delete and all the inserts commit together or not at all.
      connection.setAutoCommit(false);
      try {
        try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM TesAccounts")) {
          stmt.execute();
        }
        for (AccountDTO account : response.accounts) {
          String insertQuery = "INSERT INTO TesAccounts(username, password, departments, personID, personnelName " +
              ") VALUES(?, ?, ?, ?, ?)";
          try (PreparedStatement stmt = connection.prepareStatement(insertQuery)) {
            stmt.setString(1, account.username);
            stmt.setString(2, account.password);
            stmt.setString(3, gson.toJson(account.departments));
            stmt.setString(4, account.personnelGuid);
            stmt.setString(5, cryptoHelper.encrypt(account.personnelName));

            stmt.execute();
          }
        }
        connection.commit();
      } catch (Exception e) {
        // The rollback keeps the old rows if any insert or the encryption fails partway through.
        connection.rollback();
        // Rethrown so that the outer catch logs the reason after auto-commit has been restored.
        throw e;
      } finally {
        // Restored because the connection goes back to the pool and later users expect
        // auto-commit.
        connection.setAutoCommit(true);
      }
    } catch (Exception e) {
      logger.error("Could not insert into TesAccounts table with user back up information. Reason: " + e.getMessage());
    }
  }

  /**
   * Returns the matching AdminAccount Id, or -1 when there is no match or on error.
   */
  public int isAdminValid(String userName, String password) {
    int id = -1;
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "SELECT Id FROM AdminAccount WHERE UserName = ? AND Password = ?";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, userName);
        stmt.setString(2, password);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            id = rs.getInt("Id");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return id;
  }

  /**
   * personnelID must not be null: its toString() would throw a NullPointerException, which the
   * SQLException catch does not handle.
   */
  public void saveAdminPersonalId(String userName, UUID personnelID) {
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "UPDATE AdminAccount SET PersonalId = ? WHERE UserName = ?;";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, personnelID.toString());
        stmt.setString(2, userName);
        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * Runs three deletes in order. The first drops GprsClients rows logged on more than three days
   * ago, unless their platform is ANDROID-INSIGHT. The second drops tokens older than three days,
   * unless their user has an ANDROID-INSIGHT row. The third drops every token whose user has no
   * GprsClients row left. For example, a user whose only row is a four-day-old non-INSIGHT login
   * loses that row in the first step and all their tokens in the third, however new those tokens
   * are.
   */
  public void cleanLoginRecords() {
    executeStatement("delete from GprsClients where DATE_ADD(LoggedOnTime, Interval 3 day) < now() and platform != 'ANDROID-INSIGHT';");
    executeStatement("delete from AuthToken where DATE_ADD(timeStamp, Interval 3 day) < now() and userName not in (select UserName from GprsClients where platform = 'ANDROID-INSIGHT')");
    executeStatement("delete from AuthToken where userName not in (select UserName from GprsClients)");
  }

  /**
   * Keeps only the newest GprsClients row per user name, by LoggedOnTime with ties broken by the
   * higher ID. For example, rows (ID 3, 09:00), (ID 5, 10:00) and (ID 7, 10:00) for one user leave
   * only ID 7. It then removes type-28 actions whose ActionID is no longer in GprsClients, and
   * type-28 actions of users who also have a type-11 action.
   */
  public void cleanLoginDuplicate() {
    // The inner select is wrapped in derived table x so that the list of IDs to keep is built
    // before any row is deleted.
    executeStatement("delete from GprsClients where ID not in (select ID from (select g.ID from GprsClients g where not exists (select 1 from GprsClients g2 where g2.UserName = g.UserName and (g2.LoggedOnTime > g.LoggedOnTime or (g2.LoggedOnTime = g.LoggedOnTime and g2.ID > g.ID)))) as x);");
    executeStatement("delete from Actions where ActionTypeID=28 and ActionID not in (select ActionID from GprsClients);");

    // The names are collected on one connection and used for the delete on a second one. A failure
    // in the first step leaves the list empty, so nothing more is deleted.
    List<String> usernameList = new ArrayList<>();
    try (Connection connection = managedDataSource.getConnection()) {
      String q = "Select TriggerUserName from Actions where ActionTypeID=11";
      try (PreparedStatement stmt = connection.prepareStatement(q)) {
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            usernameList.add(rs.getString(1));
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }

    // Skipped when there are no names, since "in ()" would not be valid SQL.
    if (!usernameList.isEmpty()) {
      // Builds one placeholder per name; for example, three names give "?,?,?".
      String join = String.join(",", Collections.nCopies(usernameList.size(), "?"));
      try (Connection connection = managedDataSource.getConnection();
           PreparedStatement stmt = connection.prepareStatement(
               "delete from Actions where ActionTypeID=28 and TriggerUserName in (" + join + ");")) {
        for (int i = 0; i < usernameList.size(); i++) {
          stmt.setString(i + 1, usernameList.get(i));
        }
        stmt.executeUpdate();
      } catch (SQLException e) {
        logger.error(e.getMessage());
      }
    }
  }

  /**
   * Sets the Token of the admin with this Id. deleteTokenIfAdmin passes null to clear it.
   */
  public void updateAdminToken(int adminId, String authToken) {
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "UPDATE AdminAccount SET Token = ? WHERE Id = ?;";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, authToken);
        stmt.setInt(2, adminId);
        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * Clears the admin Token only when getAdminId returns a value above -1 for this token.
   */
  public void deleteTokenIfAdmin(String authToken){
    int adminId = getAdminId(authToken);
    if (adminId > -1)
      updateAdminToken(adminId, null);
  }

  /**
   * Returns every token stored for the user name, or an empty list when there are none or on
   * error.
   */
  public List<String> getAuthFor(String userName){
    List<String> tokens = new ArrayList<>();
    try (Connection connection = managedDataSource.getConnection()) {
      String q = "SELECT * FROM AuthToken where userName = ?";
      try (PreparedStatement stmt = connection.prepareStatement(q)) {
        stmt.setString(1, userName);
        try (ResultSet rs = stmt.executeQuery()) {
          while(rs.next()){
            tokens.add(rs.getString("token"));
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return tokens;
  }

  /**
   * Removes every token of the user name in one statement. Errors are logged, not thrown.
   */
  public void revokeAuthFor(String userName) {
    final String deleteTokens = "DELETE FROM AuthToken WHERE userName = ?";
    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(deleteTokens)) {
      statement.setString(1, userName);
      statement.executeUpdate();
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * Adds one SsnAuthToken row linking uid to token. A failure is only logged.
   */
  public void addSsnToken(String uid, String token) {
    final String insertSnnToken = "INSERT INTO SsnAuthToken(uid, token) VALUES (?, ?)";
    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(insertSnnToken)) {
      statement.setString(1, uid);
      statement.setString(2, token);
      statement.execute();
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * Returns true when at least one row held the token and was deleted. The debug line is logged
   * before the delete runs, whatever its outcome.
   */
  public boolean removeSsnToken(String token) {
    final String removeSsnToken = "DELETE FROM SsnAuthToken WHERE token = ?";
    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(removeSsnToken)) {
      statement.setString(1, token);
      logger.debug("Removed Ssn token from table");
      return statement.executeUpdate() > 0;
    } catch (SQLException e) {
      logger.error(e.getMessage());
    }
    return false;
  }

}
