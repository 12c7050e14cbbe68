/*
 * Stores per-user alarm sound preferences in two tables. AlarmSoundSettings holds one row per
 * user, with ids pointing to four AlarmSound rows (one per priority) and an alarm signal flag.
 * Reads turn those ids into AlarmSoundV2 objects. Updates first look up the sound id for a
 * priority, then rewrite that AlarmSound row. New users get copies of a template user's four
 * sounds. Each method opens its own connection from the inherited data source, and public methods
 * log SQL failures rather than throw them, returning null, false, a partial list or nothing.
 */
package se.dravavia.dm80.rest.repositories;

import io.dropwizard.db.ManagedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import se.dravavia.dm80.rest.data.AlarmSound;
import se.dravavia.dm80.rest.data.AlarmSoundSettings;
import se.dravavia.dm80.rest.data.AlarmSoundV2;

public class AlarmSoundRepository extends SuperRepository {

    /**
     * Uuid of the user whose stored settings initUser copies as the starting values for every new
     * user; without a settings row for it, initUser returns false.
     */
    public static final String DEFAULT_USER = "5fe26c91-a231-42c6-986c-a871d111ce23";
    private final Logger logger = Logger.getLogger(AlarmSoundRepository.class);
    /**
     * Maps the priority names accepted by updateAlarmSound to the AlarmSoundSettings column
     * holding that priority's sound id; the looked-up name is concatenated into the SQL text
     * rather than bound as a parameter.
     */
    private static final Map<String, String> priority2column = new HashMap<>();

    static {
        priority2column.put("priority1", "priority1id");
        priority2column.put("priority2", "priority2id");
        priority2column.put("priority3", "priority3id");
        priority2column.put("priority4", "priority4id");
    }

    public AlarmSoundRepository(ManagedDataSource managedDataSource) {
        super(managedDataSource);
    }


    /**
     * Rewrites the sound for one priority of a user in two steps: read the sound id from the
     * settings column chosen by type, then update that AlarmSound row. A missing settings row or
     * an update touching no row is raised as SQLException and only logged, so the caller gets no
     * indication of failure.
     */
    public void updateAlarmSound(String userUuid, String type, AlarmSound alarmSound) {
        try (Connection connection = managedDataSource.getConnection()) {

            // Only a placeholder: the lookup below either overwrites it or throws before the
            // update runs.
            long alarmSoundId = 0L;
            // Look up the alarm sound id for the given priority.
            String getQuery = "SELECT " + priority2column.get(type) + " FROM AlarmSoundSettings WHERE userUuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(getQuery)) {
                stmt.setString(1, userUuid);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                      // Read back by the same mapped column name that the SELECT asked for.
                      alarmSoundId = rs.getLong(priority2column.get(type));
                    }
                    else {
                        throw new SQLException("No alarm sound id found.");
                    }
                }
            }

            // Only AlarmSoundV2 carries a volume percentage; for a plain AlarmSound the
            // volumeInPercent column is left unchanged.
            boolean isV2 = alarmSound instanceof AlarmSoundV2;
            String updateQuery = "UPDATE AlarmSound SET sound = ?, soundFile = ?, volume = ?, quietHours = ?, quietFrom = ?, quietTo = ?, vibration = ? ";
            if (isV2) {
                updateQuery += ", volumeInPercent = ? ";
            }

            // The id clause goes last, so its parameter index depends on whether the percentage
            // column was added.
            updateQuery += " WHERE alarmSoundId = ?";

            try (PreparedStatement updateStmt = connection.prepareStatement(updateQuery)) {
                updateStmt.setBoolean(1, alarmSound.sound);
                updateStmt.setString(2, alarmSound.soundFile);
                updateStmt.setInt(3, alarmSound.volume);
                updateStmt.setBoolean(4, alarmSound.quietHours);
                updateStmt.setString(5, alarmSound.quietFrom);
                updateStmt.setString(6, alarmSound.quietTo);
                updateStmt.setBoolean(7, alarmSound.vibration);
                // Parameter positions shift with the optional column: for a V2 sound the
                // percentage is index 8 and the id index 9, otherwise the id is index 8.
                if (isV2) {
                    updateStmt.setInt(8, ((AlarmSoundV2)alarmSound).volumeInPercentage);
                    updateStmt.setLong(9, alarmSoundId);
                } else {
                    updateStmt.setLong(8, alarmSoundId);
                }

                // Zero affected rows means the id read from settings no longer has an AlarmSound
                // row.
                int affectedRows = updateStmt.executeUpdate();
                if (affectedRows == 0) {
                    throw new SQLException("Updating alarm sound failed, no rows affected.");
                }

            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Builds a user's settings from their settings row, fetching each of the four referenced
     * sounds with a separate query. Returns null when the user has no row or any query fails,
     * including a referenced sound that does not exist, because getAlarmSound rethrows.
     */
    public AlarmSoundSettings getAlamSoundSettings(String userUuid) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT priority1id, priority2id, priority3id, priority4id, alarmSignal FROM AlarmSoundSettings WHERE userUuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, userUuid);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        AlarmSoundSettings alarmSoundSettings = new AlarmSoundSettings();
                        alarmSoundSettings.priority1 = getAlarmSound(rs.getInt("priority1id"));
                        alarmSoundSettings.priority2 = getAlarmSound(rs.getInt("priority2id"));
                        alarmSoundSettings.priority3 = getAlarmSound(rs.getInt("priority3id"));
                        alarmSoundSettings.priority4 = getAlarmSound(rs.getInt("priority4id"));
                        // The flag is read as text and only the exact string "1" counts as true;
                        // "0" or "true" both give false.
                        alarmSoundSettings.alarmSignal = rs.getString("alarmSignal").equals("1");
                        // Only the first row is used; further rows for the same user are just
                        // logged.
                        if (rs.next()) {
                            logger.warn("Multiple results for alarm sound settings if userName=" + userUuid);
                        }
                        return alarmSoundSettings;
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }
        return null;
    }

    /**
     * Loads one sound as AlarmSoundV2 on a fresh connection, opened while the caller's connection
     * is still open. An unknown id becomes an SQLException, is logged here, and is rethrown
     * wrapped, so the caller aborts instead of storing a null sound.
     */
    private AlarmSoundV2 getAlarmSound(int alarmSoundId) throws SQLException {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT sound, soundFile, volume, quietHours, quietFrom, quietTo, vibration ,volumeInPercent FROM AlarmSound WHERE alarmSoundId = ?";

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setInt(1, alarmSoundId);

                try (ResultSet rs = stmt.executeQuery()) {

                    if (rs.next()) {
                        AlarmSoundV2 alarmSound = new AlarmSoundV2();
                        alarmSound.sound = rs.getBoolean("sound");
                        alarmSound.soundFile = rs.getString("soundFile");
                        alarmSound.volume = rs.getInt("volume");
                        alarmSound.quietHours = rs.getBoolean("quietHours");
                        alarmSound.quietFrom = rs.getString("quietFrom");
                        alarmSound.quietTo = rs.getString("quietTo");
                        alarmSound.vibration = rs.getBoolean("vibration");

                        alarmSound.volumeInPercentage = rs.getInt("volumeInPercent");
                        return alarmSound;
                    } else {
                        // This is caught by the catch below as well, so a missing id is logged
                        // here and again by the caller.
                        throw new SQLException("No alarm sound found for alarmSoundId=" + alarmSoundId);
                    }

                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw new SQLException(ex);
        }
    }

    /**
     * Returns true when at least one settings row exists for the uuid. Any exception, including
     * failure to get a connection, yields false, so false does not tell an absent user from an
     * unreachable database.
     */
    public boolean userExists(String userUuid) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT userUuid FROM AlarmSoundSettings WHERE userUuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, userUuid);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return false;
    }

    /**
     * Creates settings for a new user by copying the template user's four sounds into new
     * AlarmSound rows, then inserting a settings row pointing at them. Each sound insert uses its
     * own connection and no transaction is used, so on failure the method deletes the sound rows
     * recorded in createdIds. Returns false when the template is missing or any insert fails. It
     * does not check whether the user already has settings.
     */
    public boolean initUser(String userUuid) {
        AlarmSoundSettings alarmSoundSettings = getAlamSoundSettings(DEFAULT_USER);
        if (alarmSoundSettings == null) {
            return false;
        }
        // Receives each generated sound id only after its insert succeeded, so the catch block
        // removes exactly the rows this call created.
        List<Long> createdIds = new ArrayList<>();
        try (Connection connection = managedDataSource.getConnection()) {
            // Insert new alarmSoundSettings.
            String insertSql = "INSERT INTO AlarmSoundSettings (userUuid, priority1id, priority2id, priority3id, priority4id, alarmSignal) VALUES (?, ?, ?, ?, ?, ?)";
            try (PreparedStatement preparedStatement = connection.prepareStatement(insertSql)) {
                preparedStatement.setString(1, userUuid);
                // The sound rows are inserted here, while parameters are bound and before the
                // settings insert runs, so the settings row can reference their generated ids.
                preparedStatement.setLong(2, createAlarmSound(alarmSoundSettings.priority1, createdIds));
                preparedStatement.setLong(3, createAlarmSound(alarmSoundSettings.priority2, createdIds));
                preparedStatement.setLong(4, createAlarmSound(alarmSoundSettings.priority3, createdIds));
                preparedStatement.setLong(5, createAlarmSound(alarmSoundSettings.priority4, createdIds));
                preparedStatement.setBoolean(6, alarmSoundSettings.alarmSignal);

                int affectedRows = preparedStatement.executeUpdate();
                if (affectedRows == 0) {
                    throw new SQLException("Creating failed, no rows affected.");
                }
            }
            return true;
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            // Example: if the priority3 insert fails, the list holds the ids for priority1 and
            // priority2 and only those two rows are deleted; if the settings insert itself fails,
            // all four are deleted.
            for (long createdId : createdIds) {
                deleteAlarmSound((int) createdId);
            }
            return false;
        }
    }

    /**
     * Records the id in createdIds only after the insert returned it; a thrown exception leaves
     * the list unchanged.
     */
    private long createAlarmSound(AlarmSoundV2 alarmSound, List<Long> createdIds) throws SQLException {
        long id = createAlarmSound(alarmSound);
        createdIds.add(id);
        return id;
    }

    /**
     * Inserts a copy of the given sound and returns its database-generated id. Both a zero-row
     * insert and a missing generated key are raised, logged, and rethrown wrapped, which triggers
     * the rollback in initUser.
     */
    private long createAlarmSound(AlarmSoundV2 alarmSound) throws SQLException {
        try (Connection connection = managedDataSource.getConnection()) {

            // Insert new alarmSound.
            String insertSql = "INSERT INTO AlarmSound (sound, soundFile, volume, quietHours, quietFrom, quietTo, vibration, volumeInPercent ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            // RETURN_GENERATED_KEYS is needed for getGeneratedKeys below to yield the new row's
            // id.
            try (PreparedStatement preparedStatement = connection.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                preparedStatement.setBoolean(1, alarmSound.sound);
                preparedStatement.setString(2, alarmSound.soundFile);
                preparedStatement.setInt(3, alarmSound.volume);
                preparedStatement.setBoolean(4, alarmSound.quietHours);
                preparedStatement.setString(5, alarmSound.quietFrom);
                preparedStatement.setString(6, alarmSound.quietTo);
                preparedStatement.setBoolean(7, alarmSound.vibration);
                preparedStatement.setInt(8, alarmSound.volumeInPercentage);

                int affectedRows = preparedStatement.executeUpdate();
                if (affectedRows == 0) {
                    throw new SQLException("Creating failed, no rows affected.");
                }

                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // Read by position: the first generated key column is taken as the new
                        // sound id.
                        return generatedKeys.getLong(1);
                    }
                    else {
                        throw new SQLException("Creating user failed, no ID obtained.");
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw new SQLException(ex);
        }
    }

    /**
     * Updates only the flag column. A user without a settings row affects zero rows; the resulting
     * SQLException is logged and, with no return value, is not visible to the caller.
     */
    public void setAlarmSignal(String userUuid, boolean alarmSignal) {
        try (Connection connection = managedDataSource.getConnection()) {
            String updateSql = "UPDATE AlarmSoundSettings SET alarmSignal = ? WHERE userUuid = ?";
            try (PreparedStatement preparedStatement = connection.prepareStatement(updateSql)) {
                preparedStatement.setBoolean(1, alarmSignal);
                preparedStatement.setString(2, userUuid);

                int affectedRows = preparedStatement.executeUpdate();
                if (affectedRows == 0) {
                    throw new SQLException("Updating alarmSignal failed, no rows affected.");
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Removes a user's four sound rows and then the settings row. Sound ids come from the first
     * matching settings row only. A failed sound delete is logged inside deleteAlarmSound and does
     * not stop the settings delete. With no settings row, no sounds are deleted and the final
     * delete affecting zero rows is logged as an error.
     */
    public void deleteAlarmSoundSettings(String userUuid) {
        try(Connection connection = managedDataSource.getConnection()) {
            //----------------------------------------------------------------------------------------------------------
            // Get the alarmSounds IDs.
            //----------------------------------------------------------------------------------------------------------

            String query = "SELECT priority1id, priority2id, priority3id, priority4id, alarmSignal FROM AlarmSoundSettings WHERE userUuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, userUuid);
                try (ResultSet rs = stmt.executeQuery()) {
                    // Each deleteAlarmSound call below opens its own connection while this result
                    // set is still open.
                    if (rs.next()) {
                        // Delete all alarm sounds.
                        deleteAlarmSound(rs.getInt("priority1id"));
                        deleteAlarmSound(rs.getInt("priority2id"));
                        deleteAlarmSound(rs.getInt("priority3id"));
                        deleteAlarmSound(rs.getInt("priority4id"));
                        if (rs.next()) {
                            logger.warn("Multiple results for alarm sound settings if userUuid=" + userUuid);
                        }
                    }
                }
            }
            //----------------------------------------------------------------------------------------------------------
            // Delete the alarmSoundSetting.
            //----------------------------------------------------------------------------------------------------------

            String deleteQuery = "DELETE FROM AlarmSoundSettings WHERE userUuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(deleteQuery)) {
                stmt.setString(1, userUuid);
                int affectedRows = stmt.executeUpdate();
                if (affectedRows == 0) {
                    throw new SQLException("Delete alarmSoundSetting failed, no rows affected, userUuid=" + userUuid);
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }
    }


    /**
     * Deletes one sound row and swallows every SQLException. initUser's cleanup loop and
     * deleteAlarmSoundSettings rely on this: one failed delete does not stop deletion of the
     * remaining ids.
     */
    private void deleteAlarmSound(int alarmSoundId) {
        try(Connection connection = managedDataSource.getConnection()) {
            //----------------------------------------------------------------------------------------------------------
            // Delete the alarmSound.
            //----------------------------------------------------------------------------------------------------------
            String deleteQuery = "DELETE FROM AlarmSound WHERE alarmSoundId = ?";
            try (PreparedStatement stmt = connection.prepareStatement(deleteQuery)) {
                stmt.setInt(1, alarmSoundId);
                int affectedRows = stmt.executeUpdate();
                if (affectedRows == 0) {
                    throw new SQLException("Delete alarmSound failed, no rows affected, alarmSoundId=" + alarmSoundId);
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Returns every userUuid in the settings table, in the order the database returns them and
     * with duplicates kept. If a read fails midway, the rows collected so far are returned,
     * possibly none.
     */
    public List<String> getAllUserUuids() {
        List<String> userUuids = new ArrayList<>();

        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT userUuid FROM AlarmSoundSettings ";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        userUuids.add(rs.getString("userUuid"));
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }

        return userUuids;
    }

    /**
     * Returns the ActionID values of the Actions table as strings. On a database error it returns
     * the values read before the failure, possibly an empty list.
     */
    public List<String> getAllActionIds() {
        List<String> actiondIds = new ArrayList<>();

        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT ActionID FROM Actions ";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        actiondIds.add(rs.getString("ActionID"));
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }

        return actiondIds;
    }

    /**
     * Returns the personID values of the TesAccounts table. Like the other list methods, it logs a
     * database error and returns the values read up to that point.
     */
    public List<String> getAllTesUuids() {
        List<String> personIds = new ArrayList<>();

        try (Connection connection = managedDataSource.getConnection()) {
            String query = "SELECT personID FROM TesAccounts ";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        personIds.add(rs.getString("personID"));
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }

        return personIds;
    }

    
}
