/*
 * Reads and writes presence rows and patient details through JDBC on the managed data source.
 * presenceStart inserts a row linked to the GPRS client that owns the caller's auth token.
 * presencePause and presenceStop then find that row by its AlarmNr, which is the request's
 * identifier. Each public method opens its own pooled connection in try-with-resources. The
 * presence methods log an SQLException and return false instead of throwing.
 */
package se.dravavia.dm80.rest.repositories;

import com.google.gson.Gson;

import io.dropwizard.db.ManagedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.requests.PausePresenceRequest;
import se.dravavia.dm80.rest.tes.requests.StartPresenceRequest;
import se.dravavia.dm80.rest.tes.requests.StopPresenceRequest;

public class PresenceRepository extends SuperRepository {
    private final Logger logger = Logger.getLogger(PresenceRepository.class);

    public PresenceRepository(ManagedDataSource managedDataSource) {
        super(managedDataSource);
    }

    public boolean presenceStart(StartPresenceRequest request, String authToken) {
        try (Connection connection = managedDataSource.getConnection()) {
            // A null id, meaning the token is unknown or the lookup failed, stops the insert and
            // returns false.
            Integer id = getIdByAuthToken(authToken);
            if (id == null)
                return false;

            String query = "INSERT INTO Presence " +
                    "(GprsClientId, PresenceTime, PersonnelGUID, PatientId, AlarmCode, AlarmCodes, AlarmNr, PersonnelName, Presence, PhoneNumber)" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // With alarmCode "12,30", the AlarmCode column gets "12" and AlarmCodes keeps the full
            // "12,30". A value without commas fills both columns with the same text, and an empty
            // string yields an empty first code.
            String[] alarmCodes = request.alarmCode.split(",");
            String firstAlarmCode = "";
            if (alarmCodes[0] != null)
                firstAlarmCode = alarmCodes[0];

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                // Parameter order must follow the column list above. Index 9 writes personName
                // into the Presence column, and index 8 writes personnelName.
                stmt.setInt(1, id);
                stmt.setTimestamp(2, new Timestamp(request.startTime.getTime()));
                stmt.setString(3, request.personnelId.toString());
                stmt.setString(4, request.personId);
                stmt.setString(5, firstAlarmCode);
                stmt.setString(6, request.alarmCode);
                stmt.setString(7, request.identifier);
                stmt.setString(8, request.personnelName);
                stmt.setString(9, request.personName);
                stmt.setString(10, request.phoneNumber);
                stmt.execute();

                return true;
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    public boolean presenceStop(StopPresenceRequest request) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "DELETE FROM Presence WHERE AlarmNr = ?";

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                // true only means the statement ran. A delete or update that matches no AlarmNr
                // row still returns true.
                stmt.setString(1, request.identifier);
                stmt.execute();

                return true;
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    private Integer getIdByAuthToken(String authToken) {
        try (Connection connection = managedDataSource.getConnection()) {

            // Only the first matching row is used. ID is read as a string and converted, so a
            // non-numeric value throws; that exception is caught below and the method returns
            // null.
            String query = "SELECT ID FROM GprsClients gp JOIN AuthToken a ON gp.UserName = a.userName WHERE a.token = ?";

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, authToken);
                try(ResultSet rs = stmt.executeQuery()) {
                    if(rs.next())
                        return Integer.valueOf(rs.getString("ID"));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    public boolean presencePause(PausePresenceRequest request) {
        try (Connection connection = managedDataSource.getConnection()) {
            String query = "UPDATE Presence SET IsPaused=? WHERE AlarmNr = ?";

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setBoolean(1, request.isPaused);
                stmt.setString(2, request.identifier);
                stmt.execute();

                return true;
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    /**
     * Returns null when no row exists for patientsId or when reading, decrypting or parsing fails.
     * The stored personInfo column holds encrypted JSON, which is decrypted first and then mapped
     * onto PersonInfo.
     */
    public PersonInfo getPatientInfoById(String patientsId) {
        CryptoHelper cryptoHelper = new CryptoHelper();
        Gson gson = new Gson();
        PersonInfo personInfo = null;
        String sql = "select personInfo from PatientsInfo where patientsId = ?";

        try (Connection connection = managedDataSource.getConnection()) {

            try (PreparedStatement ps = connection.prepareStatement(sql)) {

                ps.setString(1, patientsId);

                try (ResultSet rs = ps.executeQuery()) {

                    if (rs.next()) {

                        String decryptedPersonInfo = cryptoHelper.decrypt(rs.getString(1));
                        personInfo = gson.fromJson(decryptedPersonInfo, PersonInfo.class);

                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return personInfo;
    }
}
