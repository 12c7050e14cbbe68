/*
 * Feeds a two-entry JSON array straight to handleResponse and then reads back every
 * PNCAlarmSuppressions row. Only the entry that has MinutesToSuppress is stored. Its AlarmCode,
 * IncomingCallCode and ConvertToCallCode land in alarmCode, incomingAlarmType and
 * outgoingAlarmType.
 */
package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.MCUDBHelper;

/** The PNC suppression download replaces the stored suppressions; an entry without minutes is skipped. */
class PNCAlarmSuppressionAPIClientTest {

    @Test
    void downloadReplacesSuppressions() throws Exception {
        try (DbApi db = new DbApi()) {
            PNCAlarmSuppressionAPIClient client = new PNCAlarmSuppressionAPIClient(new MCUDBHelper(db));
            // The second entry has no MinutesToSuppress.
            client.handleResponse("[{\"AlarmCode\":\"2001\",\"IncomingCallCode\":\"30\",\"ConvertToCallCode\":\"40\",\"MinutesToSuppress\":15},"
                    + "{\"AlarmCode\":\"2002\",\"IncomingCallCode\":\"31\",\"ConvertToCallCode\":\"41\"}]");
            try (PreparedStatement st = db.testConAndPrepareStatement(
                    "SELECT alarmCode, incomingAlarmType, outgoingAlarmType, minutesToSuppress FROM PNCAlarmSuppressions");
                 ResultSet rs = st.executeQuery()) {
                // All rows are joined as "code,in,out,minutes;", so a single string compare checks
                // the row count and content and that no earlier row survived the replacement.
                StringBuilder rows = new StringBuilder();
                while (rs.next()) {
                    rows.append(rs.getString(1)).append(',').append(rs.getString(2)).append(',')
                            .append(rs.getString(3)).append(',').append(rs.getInt(4)).append(';');
                }
                assertEquals("2001,30,40,15;", rows.toString());
            }
        }
    }
}
