/*
 * Runs one AlarmMessage through CommonAlarmHandling on its own thread. run passes the stored
 * message to handleAlarm, which opens a DbApi connection from the credential fields.
 * CommonAlarmHandling then sets up and processes the alarm, and the connection is shut down in
 * finally. When setup rejects the alarm, removeAlarmBlock removes the WLR allocation for the
 * alarm's code, type and protocol instead.
 */
package se.dravavia.dm80.wlr;

import java.io.IOException;
import java.sql.SQLException;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class WlrAlarmHandler implements Runnable {
    private String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private String dbUser = "sttdbuser";
    private String dbPasswd = "DB_PASSWORD";
    private SttLogger logger;
    private AlarmMessage alarmMessage;

    public WlrAlarmHandler(AlarmMessage alarmMessage, SttLogger logger) {
        this.alarmMessage = alarmMessage;
        this.logger = logger;
    }

    /**
     * Returns cah.handleAlarm's result, or false when setup rejects the alarm and its allocation
     * is removed instead.
     */
    private boolean handleAlarm(AlarmMessage alarmMessage, boolean useAlarmLog) throws SQLException, IOException, SttException {
        DbApi dbApi = null;
        boolean alarmHandled = false;

        try {
            dbApi = new DbApi(dbUrl, dbUser, dbPasswd);

            CommonAlarmHandling cah = new CommonAlarmHandling(logger, dbApi, null, false);
            if (cah.setup(alarmMessage, null, null, "", true)) {
                alarmHandled = cah.handleAlarm();
            } else {
                removeAlarmBlock(dbApi, alarmMessage);
            }
        } catch (SQLException se1) {
            throw se1;
        } finally {
            if (dbApi != null) {
                dbApi.shutdown();
            }
            dbApi = null;
        }

        return alarmHandled;
    }

    /**
     * Opens its own connection only when given null; handleAlarm always passes its open one. If
     * that connection cannot be created, the error is logged and nothing is removed.
     */
    private void removeAlarmBlock(DbApi dbApi, AlarmMessage alarmMessage) {
        if (dbApi == null) {
            try {
                dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
            } catch (SQLException se1) {
                logger.error("Error when trying to create dbApi in the wlrAlarmHandler", se1);
                return;
            }
        }
        dbApi.removeWlrAllocation(alarmMessage.getAlarmCode(), alarmMessage.getAlarmTypeInProtocol(),
                alarmMessage.getProtocolID(), true);
    }

    public void run() {
        try {
            // A null message is only warned about; execution still continues into handleAlarm, and
            // its exceptions are caught below.
            if (alarmMessage == null) {
                logger.warn("Message to be reported is null");
            }

            handleAlarm(alarmMessage, false);
        } catch (Exception e) {
            logger.error("Handle alarm failed: " + e.getMessage(), e);
        }
    }

}
