/*
 * Sends a position-update push for an alarm to the user who accepted it. The private lookup reads
 * the AlarmAccepted table for the alarm. Only when a row exists does the public method resolve
 * that user's GPRS client id. It then builds an UPDATE_ALARM_POSITION push body, attaches the
 * indoor flag and position as JSON, and pushes it to that device.
 */
package se.dravavia.dm80.callmanager.everything;

import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import se.dravavia.dm80.callmanager.everything.jsonextra.AlarmPositionUpdate;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.common.push.pushbodies.PushData;

public class PositionManagerHelper {

    /**
     * Returns the AcceptedBy value of the first matching row, or empty when the alarm has no
     * acceptance row; the try blocks close the statement and result set.
     */
    private Optional<String> getUsernameFromOngoingAlarm(String alarmId, DbApi dbApi) throws SQLException {
        String findUserNameQuery = "SELECT * from AlarmAccepted where AlarmId = ?";
        try (PreparedStatement statement = dbApi.testConAndPrepareStatement(findUserNameQuery)) {
            statement.setString(1, alarmId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(resultSet.getString("AcceptedBy"));
                }
            }
        }
        return Optional.empty();
    }

    public void pushAlarmPositionUpdate(String alarmId, boolean isInDoor, String alarmPosition, DbApi dbApi) throws SQLException {

        // If nobody has accepted the alarm yet, no push is sent and no error is raised.
        getUsernameFromOngoingAlarm(alarmId, dbApi).ifPresent(username -> {
            String gprsClientId = dbApi.getGprsClientIdByUserName(username);
            PushType pushType = PushType.UPDATE_ALARM_POSITION;
            Pusher pusher = Pusher.getInstance(dbApi);
            PushData body = pusher.getBody(pushType, alarmId);
            Gson gson = new Gson();
            AlarmPositionUpdate alarmPositionUpdate = new AlarmPositionUpdate(alarmId, isInDoor, alarmPosition);
            String extraData = gson.toJson(alarmPositionUpdate);
            body.setExtraDataJson(extraData);
            pusher.pushToDevice(gprsClientId, body, pushType);
        });
    }
}
