/*
 * Sends the same pager text to each receiver in a list by posting one COBS-headed pager XML per
 * receiver to the general queue handler. The constructor stores the logger, database, queue and
 * patient-info options and builds the queue helper. sendCobsTextMessage then works out the text
 * once through CobsCommon, which falls back from the message's pager text to the TES patient name
 * and then to the alarm type description with the alarm code.
 */
package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;
import java.util.List;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.actions.ActionCobsTextMessage;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;

public class CobsTextMessage {
    DbApi dbApi;
    SttLogger logger;
    AlarmHandlerSupport ahs;
    String ipClientResponseQueueName;
    int PATIENTINFO_REQUEST_TIMEOUT_MS;
    boolean COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE;
    PersistantQueueApi  queueApi;

//  --------------------------------------------------------------------------------------------------------------------
    public CobsTextMessage(SttLogger logger, DbApi dbApi, PersistantQueueApi queueApi, int PATIENTINFO_REQUEST_TIMEOUT_MS, GenericMessage incomingMessage, boolean COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE) {

        this.dbApi= dbApi;
        this.logger= logger;
        this.queueApi= queueApi;
        // Each instance builds its own support object over the same logger and queue.
        ahs = new AlarmHandlerSupport(logger, queueApi);
        // Derived from the alarm code, so an alarm code of A12 gives STT.Callmanager.A12.fromIp.
        this.ipClientResponseQueueName = "STT.Callmanager." + incomingMessage.getAlarmCode() + ".fromIp";
        this.PATIENTINFO_REQUEST_TIMEOUT_MS=PATIENTINFO_REQUEST_TIMEOUT_MS;
        this.COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE = COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE;
    }
//  --------------------------------------------------------------------------------------------------------------------
    public CommonAlarmHandling.ResultHandleStepActions sendCobsTextMessage(List<ActionCobsTextMessage> textReceivers, String alarmCode, String alarmNr, GenericMessage incomingMessage) throws SQLException {
        String pagerXml;
        String pagerText;
        String phoneNumber;

        // Starts as handled and only switches to failed, so a single failed send marks the whole
        // call failed, while the loop still tries the remaining receivers. An empty list returns
        // ALARM_HANDLED with nothing sent.
        CommonAlarmHandling.ResultHandleStepActions result= CommonAlarmHandling.ResultHandleStepActions.ALARM_HANDLED;

        // The text is worked out once before the loop, so a TES patient lookup happens at most
        // once per call, whatever the number of receivers.
        pagerText = CobsCommon.getCobsPagerText(incomingMessage, incomingMessage.getAlarmCode(), PATIENTINFO_REQUEST_TIMEOUT_MS, queueApi, dbApi, logger, COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE);

        for (int i=0; i< textReceivers.size(); i++) {
            // the pager message is created per receiver so that every text message gets its own messageId

            phoneNumber= textReceivers.get(i).getPhoneNumber();

            // The header is rebuilt inside the loop from the same alarmCode and alarmNr for every
            // receiver.
            String cobsHeader = Cobs.createReturningCobsHeader(alarmCode,alarmNr);
            pagerXml=cobsHeader + CobsCommon.createPagerMessage(pagerText, phoneNumber, dbApi, false);

            if (!ahs.sendXMLToGeneralQueueHandler(pagerXml, dbApi))
                result=CommonAlarmHandling.ResultHandleStepActions.ALARM_HANDLING_FAILED;
        }
        return result;
    }
}
