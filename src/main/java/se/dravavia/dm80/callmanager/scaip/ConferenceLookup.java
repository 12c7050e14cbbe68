/*
 * Runs as an AGI script that looks up which MeetMe conference belongs to a caller. It reads the
 * "from" request parameter and asks the database for a conference still within the SCAIP alarm
 * validity window. It writes the answer to the dialplan variable "confname". When nothing is
 * found, the variable is set to "CONF-NOT-FOUND", so the dialplan can branch on that value. Each
 * request opens its own database connection, then closes it in a finally block.
 */
package se.dravavia.dm80.callmanager.scaip;

import java.io.IOException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.fastagi.command.SetVariableCommand;

import se.dravavia.dm80.callmanager.everything.Answer;
import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class ConferenceLookup extends BaseAgiScript {

    private AgiChannel	agiChannel;
    private final SttLogger logger;
    {
        logger = SttLogger.getLogger(Answer.class);
    }
    private DbApi dbApi;
    /**
     * Loaded from CallManagerSettings in readProperties on every request, and passed to the lookup
     * as the age limit.
     */
    private int SCAIP_ALARM_VALIDITY_TIMEOUT_SECS;


    public void service(AgiRequest request, AgiChannel channel) throws AgiException {
        logger.info("MessageChecker started");
        // The AGI server shares one instance between calls, so each call gets its own fields
        new ConferenceLookup().servicePrivate(request, channel);
    }

    /**
     * Returns false on every path. service discards the result, so the outcome reaches the
     * dialplan only through the confname variable.
     */
    private boolean servicePrivate(AgiRequest request, AgiChannel channel) throws AgiException {

        try {

            this.agiChannel = channel;
            this.agiChannel.getName();

            // connectResources reports failure only through its return value, which is checked
            // here.
            if (!connectResources()) {
                return false;
            }

            String from = request.getParameter("from");
            // A non-empty name means a match within the timeout window. An empty string is treated
            // as no match.
            String meetmeConfName = dbApi.scaipLookupMeetmeConference(from, SCAIP_ALARM_VALIDITY_TIMEOUT_SECS);
            if (!meetmeConfName.equals("")) {
                SetDialPlanVariable("confname", meetmeConfName);
            }
            else
            {
                SetDialPlanVariable("confname", "CONF-NOT-FOUND");
            }

        } catch (Exception e) {
            logger.error("There was an error handling AGI request in ConferenceLookup", e);
            return false;
        } finally {
            // Runs on success, on failure and on the early return, so the connection opened by
            // connectResources is released each time.
            shutdownResources();
        }
        return false;
    }




    /**
     * Send failures are printed and not rethrown, so a lookup that succeeded still ends normally.
     */
    private void SetDialPlanVariable(String variableName, String messageResponse) {
        SetVariableCommand s = new SetVariableCommand(variableName,messageResponse);
        try {
            agiChannel.sendCommand(s);
        } catch (AgiException e) {
            e.printStackTrace();
        }
    }


    /**
     * Creating the connection and reading settings share one try block. A failure in either is
     * logged and reported as false, which ends the request before any lookup.
     */
    private boolean connectResources() {
        try {
            dbApi = new DbApi("jdbc:mariadb://localhost:3306/stt", "sttdbuser", "DB_PASSWORD");
            readProperties();

            return true;
        } catch (Exception e) {
            logger.error("Ohanterat fel:", e);
            return false;
        }
    }

    private void readProperties() throws IOException {

        CallManagerSettings cmSettings = CallManagerSettings.getInstance();

        SCAIP_ALARM_VALIDITY_TIMEOUT_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.SCAIP_ALARM_VALIDITY_TIMEOUT_SECS);

        logger.info("Startup parameters:");
        logger.info("SCAIP_ALARM_VALIDITY_TIMEOUT_SECS = " + SCAIP_ALARM_VALIDITY_TIMEOUT_SECS);
    }


    void shutdownResources() {
        // dbApi is null when connectResources failed before the connection was created, so
        // shutdown is skipped then.
        if (dbApi != null) {
            dbApi.shutdown();
        }
    }




}
