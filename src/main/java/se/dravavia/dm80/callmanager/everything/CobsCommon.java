package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.utility.XmlUtils;

// contains functionality common to alarm handlers implementing cobs, like text message sending
public class CobsCommon {

//  --------------------------------------------------------------------------------------------------------------------
    public static String createPagerMessage(String txt, String destinationPhoneNumber, DbApi dbApi, boolean voiceAlarm) throws SQLException{
        // Each call takes a new message id, so two messages built from the same text still get
        // different ids.
        String messageId;
        messageId = dbApi.getNewMessageId();

        String xmlForIpacs;

        String dateTime=dbApi.getCorrectedCurrentDateTime();

        // Only the phone number and the text are escaped; the message id and date time are
        // inserted as returned by dbApi. A voice alarm adds an empty Alarm element inside
        // PagerMessage.
        xmlForIpacs= "<?xml version=\"1.0\"?><Post><MessageID>" + messageId + "</MessageID>"
                + "<DateTime>" + dateTime + "</DateTime>"
                + "<Data><PagerMessage><DestinationPhoneNumber>" + escapeXmlText(destinationPhoneNumber)
                + "</DestinationPhoneNumber><Text>" + escapeXmlText(txt) + "</Text>"
                + (voiceAlarm?"<Alarm></Alarm>":"")
                + "</PagerMessage></Data></Post>";

        return xmlForIpacs;
    }

    /**
     * Escapes &, < and > for use as element text, for example "A&B" becomes "A&amp;B". Quotes are
     * left as they are, which is enough for element content but not for attribute values. Null is
     * returned unchanged.
     */
    private static String escapeXmlText(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
//  --------------------------------------------------------------------------------------------------------------------
    /**
     * Function to return the pager text to use with textmessagers
     *
     * The pager text of the incoming message is used if it is non-empty.
     * Otherwise, if requesting patient info from TES is active, the patient's first and last name
     * followed by the alarm code is used.
     * If the text is still empty, the alarm type description followed by the alarm code is used.
     *
     * @throws SQLException
     * @param  incomingMessage
     * @param  currentAlarmCode
     * @return the pager text
     */
    public static String getCobsPagerText(GenericMessage incomingMessage, String currentAlarmCode, int PATIENTINFO_REQUEST_TIMEOUT_MS, PersistantQueueApi queueApi, DbApi dbApi, SttLogger logger, boolean COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE) throws SQLException {
        String pagerText = incomingMessage.getPagerText();

        logger.debug("COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE=" + (COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE?"true":"false"));
        if (COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE) {
            // The patient lookup runs only when the incoming pager text is empty and the TES
            // request setting is on.
            if (pagerText.equalsIgnoreCase("")) {
                String firstname;
                String lastname;
                try {
                    String patientXml = CommonTesFunctions.requestPatientInfo(incomingMessage, logger, queueApi, dbApi, PATIENTINFO_REQUEST_TIMEOUT_MS);
                    firstname = XmlUtils.getValueForTag(patientXml, "FirstName");
                    lastname = XmlUtils.getValueForTag(patientXml, "LastName");
                    pagerText = firstname + " " + lastname + " " + currentAlarmCode;
                    // trim drops the space left by an empty name part; with an empty first name, "
                    // Smith 42" becomes "Smith 42".
                    pagerText = pagerText.trim();
                }
                catch(SttException se1) {
                    // A failed TES request clears the text so the alarm type description fallback
                    // below is used.
                    pagerText="";
                }
            }
        }

        // Other message types get no description here, so the text becomes a space followed by the
        // alarm code.
        if (pagerText.equalsIgnoreCase("")) {
            if (incomingMessage instanceof AlarmMessage) {
                pagerText = incomingMessage.getAlarmTypeDescription();
            }
            else if (incomingMessage instanceof AlarmMessageWithData) {
                pagerText = incomingMessage.getAlarmTypeDescription();
            }
            pagerText = pagerText + " " + incomingMessage.getAlarmCode(); //add alarmnumber
        }

        return pagerText;
    }
}
