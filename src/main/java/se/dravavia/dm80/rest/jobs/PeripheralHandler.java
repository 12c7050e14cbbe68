/*
 * Turns a peripheral health event into an alarm and sends it through the same CommonAlarmHandling
 * path as other alarms. The constructor opens a DbApi and builds the AlarmMessage at once. run
 * later passes that message to handleAlarm, which shuts the DbApi down. The supplied
 * RunAfterComplete is called only when the alarm is reported as handled. Each instance owns one
 * DbApi and is spent after a single run.
 */
package se.dravavia.dm80.rest.jobs;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.PeripheralHealth;
import se.dravavia.dm80.common.decoders.IpacsDecoder;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

/**
 * Creates a peripheral alarm message for a peripheral and handles it as a common alarm.
 */
public class PeripheralHandler implements Runnable {
    /**
     * Protocol-level alarm types a caller can pass as protocolSent; getAlarmMessage converts the
     * chosen one to a general alarm type.
     */
    public static final int PERIPHERAL_ALARM_TYPE_IN_PROTOCOL_NOT_ALIVE = 51;
    public static final int PERIPHERAL_ALARM_TYPE_IN_PROTOCOL_BACK_TO_LIVE = 61;
    /**
     * Connection settings used only to build this handler's own DbApi in the constructor.
     */
    private String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private String dbUser = "sttdbuser";
    private String dbPasswd = "<DB_PASSWORD>";
    private final SttLogger logger = SttLogger.getLogger(PeripheralHandler.class);

    private DbApi dbApi;
    private AlarmMessage alarmMessage;
    private RunAfterComplete runAfterComplete;
    private int peripheralAlarmTypeInProtocol;

    public PeripheralHandler(PeripheralHealth peripheralHealth, int protocolSent, RunAfterComplete afterComplete) {
        logger.debug("Creating PeripheralHandler for alarm code: " + peripheralHealth.alarmCode + "AND peripheralAlarmTypeInProtocol " + peripheralHealth);
        // Assigned first because getAlarmMessage reads it. If the DbApi cannot be created,
        // getAlarmMessage fails on the null dbApi. That exception is logged and alarmMessage stays
        // null, which run treats as nothing to report.
        peripheralAlarmTypeInProtocol = protocolSent;
        try {
            dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
        } catch (SQLException e) {
            logger.error("Could not create dbApi");
        }
        try {
            alarmMessage = getAlarmMessage(peripheralHealth);
        } catch (Exception e) {
            logger.error("Could not create alarmMessage");
        }
        runAfterComplete = afterComplete;
    }


    /**
     * Builds a protocol 1 message with priority 2, stamped with the current time and the
     * peripheral's alarm code. The alarm number is drawn from the database here, before run
     * decides anything.
     */
    private AlarmMessage getAlarmMessage(PeripheralHealth peripheralHealth) throws SQLException, SttException {
        int protocol = 1;
        int messageNo = 0;
        char messageData[] = new char[1];
        AlarmMessage am = new AlarmMessage(protocol, messageNo, messageData);
        am.setAlarmPrio(2);

        int generalAlarmType = IpacsDecoder.convertToGeneralAlarmType(logger, protocol, peripheralAlarmTypeInProtocol);
        am.setAlarmInfo(Calendar.getInstance().getTime(), generalAlarmType, Integer.toString(peripheralAlarmTypeInProtocol), peripheralHealth.alarmCode);
        am.setAlarmSerialNumber(dbApi.getNewAlarmNr());
        AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(protocol, generalAlarmType, 9);
        am.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());

        return am;
    }

    private boolean handleAlarm(AlarmMessage alarmMessage) throws
            SQLException, IOException, SttException {

        boolean alarmHandled = false;

        try {
            // Set up and handle the peripheral alarm as a common alarm
            CommonAlarmHandling cah = new CommonAlarmHandling(logger, dbApi, null, false);
            logger.debug("Setting up peripheral alarm with alarm code: " + alarmMessage.getAlarmCode());
            // handleAlarm is attempted only when setup returns true; otherwise the method reports
            // false.
            if (cah.setup(alarmMessage, null, null, "", true)) {
                alarmHandled = cah.handleAlarm();
            }
        } finally {
        /* Shutdown database connection pool. Will return connection to pool */
            if (dbApi != null) dbApi.shutdown();
        }

        return alarmHandled;
    }

    @Override
    public void run() {
        // Reached when the constructor could not build the message, whether the DbApi or the
        // message creation failed.
        if (alarmMessage == null) {
            logger.error("Message for peripheral to be reported is null");
            try {
                /* Shutdown database connection pool, since handleAlarm will not run */
                if (dbApi != null) dbApi.shutdown();
            } catch (Exception e) {
                logger.error("Could not shut down dbApi: " + e.getMessage(), e);
            }
            return;
        }
        try {
            // Runs only when handleAlarm reported the alarm as handled, so an alarm that was not
            // raised is tried again on the next poll.
            if (handleAlarm(alarmMessage)) {
                runAfterComplete.run();
            }
        } catch (Exception e) {
            logger.error("Handle peripheral alarm failed: " + e.getMessage(), e);
        }
    }

    /**
     * Named callback type for the completion action, so the constructor takes a RunAfterComplete
     * rather than any Runnable.
     */
    interface RunAfterComplete extends Runnable {
    }


}
