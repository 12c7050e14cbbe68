/*
 * Handles one SCAIP message that Asterisk delivers over FastAGI. It takes the Base64 body from the
 * request URL, decodes and validates the XML, picks a handler by message type, records alarms in
 * the database and hands the answer back to the dialplan as a channel variable. service creates a
 * fresh instance and calls servicePrivate, which runs connectResources, fetchMessage and
 * parseAndCheckErrors, then either the error path or a type handler, and ends with
 * shutdownResources in a finally block. An alarm (ME) is looked up by sender user and reference; a
 * match is answered again from the stored row, while a new alarm gets its status, media reply and
 * callback details from voice mode, PNC mode, Navigil origin and server settings, and is saved
 * before the reply. The Asterisk manager connection is static and shared across requests, while
 * the database handle and settings belong to each instance, and a non-zero test mode sends every
 * reply through executeTestmode instead.
 */
package se.dravavia.dm80.callmanager.scaip;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Base64;
import java.util.InvalidPropertiesFormatException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.fastagi.command.SetVariableCommand;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.callmanager.everything.AsteriskAnalogChannel;
import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.ScaipServerSettings;
import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.scaip.ScaipProtocol;

/**
 * The AGI entry point is service; all other methods run on the per-request instance it creates, so
 * the instance fields below are filled by connectResources and fetchMessage before any handler
 * reads them.
 */
public class MessageChecker extends BaseAgiScript
{
    // general objects
    private AgiRequest agiRequest;
    private AgiChannel agiChannel;
    /**
     * Shared by every instance and request; connectResources creates, probes and clears it only
     * inside a block synchronized on MessageChecker.class.
     */
    private static DefaultAsteriskServer asteriskServer = null;
    private final SttLogger logger = SttLogger.getLogger(this.getClass());
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Opened anew for each request in connectResources and closed in shutdownResources; the XML
     * parser and every lookup and save in the handlers use it, so it must exist before parsing
     * starts.
     */
    private DbApi dbApi;
    
    // properties
    private int testMode;
    /**
     * Derived in readCallManagerProperties as testMode != 0; when true, sendTextMessage hands
     * every reply to executeTestmode instead of setting messageResponse.
     */
    private boolean testModeActive;
    /**
     * Time window passed to scaipMessageExists; an incoming alarm whose user and reference match a
     * row inside this window is treated as a resend (poll) rather than a new alarm.
     */
    private int SCAIP_ALARM_VALIDITY_TIMEOUT_SECS;
    /**
     * When true, doSpecialPncHandling runs its gsm: and voice checks for every sender, not only
     * Navigil messages.
     */
    private boolean scaipAgainstPNC;
    /**
     * Language passed to getAlarmTypeInfo in both voice checks.
     */
    private int LANGUAGE_ID;
    /**
     * Used as the callback target in the fallback PNC branch of handleNewMessage and in test mode
     * 21.
     */
    private String alarmCentralGsmNumber;

    /***
     * Entry method for each agi-request
     */
    @Override
    public void service(AgiRequest request, AgiChannel channel)
    throws AgiException
    {
        logger.info("MessageChecker started");
        // The result is dropped. When servicePrivate fails, the error is only logged and the
        // dialplan may get no messageResponse variable. The AGI server shares one instance
        // between calls, so each call gets its own fields.
        new MessageChecker().servicePrivate(request, channel);
    }

    /**
     * Returns true only when the whole flow finished without an exception; any exception is logged
     * and gives false, and the finally block still closes the database.
     */
    private boolean servicePrivate(AgiRequest request, AgiChannel channel)
    throws AgiException
    {
        try
        {
            // Kept in fields because SetDialPlanVariable, deep inside the handlers, sends its
            // command through agiChannel.
            agiRequest = request;
            agiChannel = channel;
            logger.debug("handling channel: " +
                    agiChannel.getName());
            
            // Must come before fetchMessage and parsing: XMLParser is built with dbApi and the
            // handlers read the test mode, language and timeout settings loaded here.
            connectResources();
            ScaipMessage msg = fetchMessage(agiRequest);

            logger.info("Parsing and errorchecking of message");
            // The parser methods return the message object, so msg is reassigned; messageHasError
            // on the result decides which branch below answers.
            msg = parseAndCheckErrors(msg);
            
            // pick out various details, either valid message, or invalid
            if (msg.messageHasError)
            {
            	// handle erroneus messages
            	logger.info("Message has errors");
            	handleMessageWithError(msg);
            }
            else
            {
            	logger.info("Message is valid");
            	handleValidMessage(msg);
            }
            
            return true;
        }
        catch (Exception e)
        {
            logger.error("There was an error handling AGI request in MessageChecker", e);
            return false;
        }
        finally
        {
            // Runs on success and on failure, so the per-request database handle is released even
            // when a handler throws.
            shutdownResources();
        }
    }
    
    /**
     * Fetch the SCAIP-message and decode it into a scaip-message object
     * @param request the asterisk/AGI-request
     * @return a fully populated scaip-messge
     */
    private ScaipMessage fetchMessage(AgiRequest request)
	{
    	// Builds the message only from AGI parameters and the request URL; no database access
    	// happens here.
    	ScaipMessage msg = new ScaipMessage();
        msg.from = request.getParameter("from");
        msg.to = request.getParameter("to");
        msg.receivedFromIpPort = request.getParameter("receivedFromIpPort");
        msg.requrl = request.getRequestURL();
        // The body is everything after the last "&body=" marker, and 6 is that marker's length;
        // when the marker is missing, findPos is -1 and the body starts at index 5 of the URL.
        int findPos = msg.requrl.lastIndexOf("&body=");
        msg.rawBody = msg.requrl.substring(findPos + 6);

        // extract user-part from caller variable
        msg.fromUsername = extractUser(msg.from);

        // decode BASE64-coded body (xml-telegram)
        try
        {
            Base64.Decoder decoder = Base64.getDecoder();
            // The basic decoder throws IllegalArgumentException on characters outside the standard
            // Base64 alphabet, such as a URL-encoded "+" or the URL-safe "-" and "_"; the catch
            // below then only logs, decodedBody is not assigned here, and validation later sees
            // whatever value it already had.
            byte[] decodedarray = decoder.decode(msg.rawBody);
            // UTF-8 is fixed here, so the XML text handed to the parser does not depend on the
            // platform default charset.
            msg.decodedBody = new String(decodedarray, UTF8_CHARSET);
            logger.debug("Received xml = " + msg.decodedBody);
        }
        catch (Exception e1)
        {
            logger.error("There was an error doing BASE64 decode", e1);
        }
        
    	return msg;
	}

    private ScaipMessage parseAndCheckErrors(ScaipMessage msg)
	{
    	// The error flag is cleared before parsing. Any exception from validation or analysis is
    	// logged and marks the message as erroneous, so an error response is sent.
    	msg.messageHasError = false;

    	// parse XML
        XMLParser parser = new XMLParser(logger, dbApi);
        try
        {
            // parse and validate XML
            parser.validate(msg.decodedBody);
            // collectMessageDetails fills fields such as type, reference and controller ID, and
            // analyseExactError returns the message whose error flag and number drive the choice
            // of branch in servicePrivate.
            msg = parser.collectMessageDetails(msg);
            msg = parser.analyseExactError(msg);
        }
        catch (Exception e)
        {
            logger.error("Error checking XML", e);
            msg.messageHasError = true;
            // Every parsing or validation exception maps to the same UNDEFINED_ERROR status,
            // whatever its cause.
            msg.messageErrorNumber = ScaipProtocol.UNDEFINED_ERROR;
        }
        
    	return msg;
	}

	/**
	 * Saves the rejected message with its error number as status, then answers with that status
	 * and no media reply.
	 */
	private void handleMessageWithError(ScaipMessage msg)
	{
		logger.info("Handling an erroneus SCAIP message");
        
        // save in db
        try
        {
            // A message that failed before its reference was read still gets a row, stored with
            // reference "0".
            if (msg.reference == null)
            {
                msg.reference = "0";
            }

            // The stored body is the raw Base64 text wrapped in a marker rather than decoded XML,
            // because the decoded text may be absent or not valid XML.
            msg.decodedBody = "IS_BASE64_ENCODED_MSG(" + msg.rawBody + ")";
            msg.statusNumber = msg.messageErrorNumber;
            saveMessageInDb(msg);
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
            // A failed save replaces the parse error number in the answer with UNDEFINED_ERROR, so
            // the sender is told nothing more specific.
            msg.statusNumber = ScaipProtocol.UNDEFINED_ERROR;
        }

        // respond to error
        String messageResponse = MessageResponse.createResponse(logger, msg, msg.statusNumber, false, 0, null, null, false);
        logger.debug("MessageResponse = " + messageResponse);
        sendTextMessage(msg, messageResponse);
    }

    /**
     * Only ME, PI and RE are handled; any other type goes through none of the branches, and no
     * response variable is set for it.
     */
    private void handleValidMessage(ScaipMessage msg)
    throws IOException,
        SQLException
    {
        // check which type of message we have
        if (msg.messageType.toUpperCase().equals("ME"))
        {
            handleMessageTypeIsMessage(msg);
        }
        else if (msg.messageType.toUpperCase().equals("PI"))
        {
        	// always respond to a PING
            handleMessageTypeIsPing(msg);
        }
        else if (msg.messageType.toUpperCase().equals("RE"))
        {

            handleMessageTypeIsReset(msg);
        }
    }

    private void handleMessageTypeIsMessage(ScaipMessage msg)
    throws IOException, SQLException
    {
        // Check if we have this alarm stored already
        ScaipMessage storedMessage = existsInDb(msg);
        if (storedMessage != null)
        {
            logger.info("Hittade ett gammalt scaip-larm i dbn som matchade det inkomna meddelandet. Detaljerna = "
                    + "(ref=" + storedMessage.reference + ",cid=" + storedMessage.controllerID + ",dty=" + storedMessage.deviceType + ")");
        }

        if (storedMessage != null) // Existed? Then it was a poll
        {
            // The stored message is passed on, so the repeated answer uses the status, media reply
            // and callback values recorded the first time, not anything in the incoming copy.
            handleOldMessage(storedMessage);
        }
        else
        {
            handleNewMessage(msg);
        }
    }


    private void handleMessageTypeIsPing(ScaipMessage msg)
    {
    	// The OK answer is set on the channel before forwarding, so an exception from sendPing
    	// reaches servicePrivate only after the sender's response is already in place.
    	sendPingOkResponse(msg);
    	
    	/*
    	 * We now have an incoming PING message
    	 * We now need to check if we shall forward this Ping to another dm80 instance
    	 */
    	ScaipHeartbeatToSmpPing smp = new ScaipHeartbeatToSmpPing(logger);
    	smp.sendPing(msg);
    }
    
    private void sendPingOkResponse(ScaipMessage msg)
    {
        String messageResponse = MessageResponse.createResponse(logger, msg, 0, false, 0, null, null, false);
        logger.debug("PING MessageResponse = " + messageResponse);
        sendTextMessage(msg, messageResponse);
	}
    
    /**
     * Same as the OK answer but with UNDEFINED_ERROR as the status.
     */
    private void sendPingFailedResponse(ScaipMessage msg)
    {
        String messageResponse = MessageResponse.createResponse(logger, msg, ScaipProtocol.UNDEFINED_ERROR, false, 0, null, null, false);
        logger.debug("PING MessageResponse = " + messageResponse);
        sendTextMessage(msg, messageResponse);
	}

	private void handleMessageTypeIsReset(ScaipMessage msg)
    {
        // Resets are answered with the fixed status number 5 and nothing is stored in the
        // database.
        String messageResponse = MessageResponse.createResponse(logger, msg, 5, false, 0, null, null, false);
        logger.debug("RESET MessageResponse = " + messageResponse);
        sendTextMessage(msg, messageResponse);
    }

    private void handleOldMessage(ScaipMessage msg)
    throws SQLException
    {
		logger.info("Was old alarm event, resent to us (poll)");
        sendMessageResponse(msg);
	}

    /**
     * Shared by new alarms and resends: builds the full ME response from the message fields,
     * optionally waits, then sets it on the channel.
     */
    private void sendMessageResponse(ScaipMessage msg)
    throws SQLException
    {
        boolean sendMediaReply = false;
        // A media reply is only sent with status 0; for example, a no-voice alarm given status 4
        // gets no media reply element.
        if (msg.statusNumber == 0)
        {
            sendMediaReply = true;
        }

        // Looked up per controller ID and passed as the last argument, so the response builder can
        // shape the answer for SIP-over-GSM devices.
        boolean shouldUseSipOverGsm = dbApi.shouldUseSipOverGsm(msg.controllerID);
        
        String messageResponse = MessageResponse.createResponse(logger, msg, msg.statusNumber, sendMediaReply,
                                                            msg.mediaReplyNumber, msg.callhandlingReply, msg.transferedNumber, shouldUseSipOverGsm);

        logger.debug("ME MessageResponse = " + messageResponse);

        /*
         * ARC / LUC:
         * Send SCAIP-ACK/NACK message (message-response)
         */
        
        // If we want to sleep here..
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();
        // A positive SCAIP_ANSWER_SLEEP_TIME_MILLIS delays setting the dialplan variable, and with
        // it the reply, by that many milliseconds; zero or a negative value skips the wait.
        int sleepTime = cmSettings.get(CallManagerSettings.CallManagerInt.SCAIP_ANSWER_SLEEP_TIME_MILLIS);
        if (sleepTime > 0)
        {
            logger.debug("Sleeping for " + sleepTime + " milliseconds");
            try
            {
                // An interrupted sleep is only logged and the response is still sent, just earlier
                // than configured.
                Thread.sleep(sleepTime);
            }
            catch(Exception e)
            {
                logger.error("Sleep got interrupted: " + e);
            }
        }
        
        sendTextMessage(msg, messageResponse);
	}

	/**
	 * Maps the SCAIP alarm to a general alarm type and asks the alarm type table, for the
	 * configured language, whether that type carries voice.
	 */
	private boolean alarmHasVoice(ScaipMessage msg)
    throws SQLException
	{
		int generalAlarmType = dbApi.scaipTranslateAlarmToGeneralAlarmType(msg);
        AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(ScaipProtocol.PROTOCOL_ID,
                                                             generalAlarmType, LANGUAGE_ID);
        return alarmTypeInfo.getVoiceMode();
	}

	/**
	 * Returns true only when PNC handling is enabled for this message, its contact list holds a
	 * "gsm:" entry and its alarm type is a voice type.
	 */
	private boolean doSpecialPncHandling(ScaipMessage msg)
    throws SQLException
	{
		boolean doPncHandling = false;
		
		// Navigil messages enter the checks even when scaipAgainstPNC is off.
		if (!scaipAgainstPNC && !msg.isNavigilMessage())
        {
            logger.debug("PNC-mode IS DISABLED");
        }
		else
		{
            logger.debug("PNC-mode IS ENABLED");
            // -1 means no contact entry starts with "gsm:", which ends the check with false
            // without touching the database.
            int result  = msg.findPrefixInCrds("gsm:");
            if (result != -1) 
            {
                logger.debug("We have gsm:");
                
                // Repeats the voice lookup done in alarmHasVoice; because handleNewMessage calls
                // alarmHasVoice first and short-circuits, this code only runs for voice alarms.
                int generalAlarmType = dbApi.scaipTranslateAlarmToGeneralAlarmType(msg);
                AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(ScaipProtocol.PROTOCOL_ID,
                                                                     generalAlarmType, LANGUAGE_ID);

                if (alarmTypeInfo.getVoiceMode())
                {
                    logger.debug("Alarm type is voice!");
                    doPncHandling = true;
                }
                else
                {
                    logger.debug("Alarmtype (" + generalAlarmType + " is without voice");
                }
            }
            else
            {
                logger.debug("No GSM: found");
            }
        }
		
		return doPncHandling;
	}


	/**
	 * Is a new alarm event
	 * we have not seen this alarm/event before
	 * so lets handle a new alarm
	 * @param msg
     * @throws IOException 
	 * @throws SQLException 
	 */
	private void handleNewMessage(ScaipMessage msg) 
	throws SQLException, IOException
	{
        int rowID;
        
        logger.info("Is a new alarm event");

        /**
         * Navigil-specific behaviour
         */
        ScaipServerSettings serverSettings = dbApi.ScaipPatternMatchCID(msg.controllerID);
    	logger.info("Is a new alarm event serverSettings "+serverSettings);
        
        // Voice alarms with a gsm: contact get a callback answer when PNC handling applies
        if (alarmHasVoice(msg) && doSpecialPncHandling(msg))
        {
            /**
             * ARC / LUC:
             * // answer without checking reference, because we have PNC
             * statusNumber = 0
             * media-reply (mre) = 1
             * callhandling reply (cre) = 8
             * transfer number (tnu) = gsm:
             * statusNumber = ok
             */
            if(serverSettings != null && !msg.isNavigilMessage())
            {
            	// Chosen for a voice alarm with PNC handling, a controller ID matching server
            	// settings, and a sender that is not Navigil.
            	logger.debug("Have server settings");
            	serverSettings = dbApi.ScaipGetServerSettings(); 
            	// The database row receives status 0, media reply 1 and the callback cre and tnu
            	// values from the server settings, while the message used for the reply below gets
            	// the fixed values "8" and "gsm:".
            	dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0, 1, serverSettings.callback_accepted_gsm_cre_answer, serverSettings.callback_accepted_gsm_tnu_answer);                	
            	// vi svarar att vi accepterar uppringningen från larmknappen
                msg.statusNumber = 0;
                msg.mediaReplyNumber = 1;
                msg.callhandlingReply = "8";
                msg.transferedNumber = "gsm:";
            }
            else if(msg.isNavigilMessage())
            {
            	logger.debug("Have Navigil S1, returning OK");
            	
                // A Navigil voice alarm under PNC is answered OK with media reply 0, and no
                // callback fields are set or stored.
                msg.statusNumber = 0;
                msg.mediaReplyNumber = 0;
            }
            else if(dbApi.shouldUseSipOverGsm(msg.controllerID))
            {
            	// Status 4 with media reply 0 for a SIP-over-GSM controller, and no database
            	// update before the save.
            	msg.statusNumber = 4;
                msg.mediaReplyNumber = 0;
            }
            else
            {
            	logger.debug("Does not have server settings");
            	
            	// vi svarar att vi själva tänker ringa upp larmcentralen
            	dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0, 1, "62", this.alarmCentralGsmNumber);
                // Fallback PNC branch: the stored row and the reply both get status 0, media reply
                // 1 and cre "62", with the configured alarm-central number as the transfer target.
                msg.statusNumber = 0;
                msg.mediaReplyNumber = 1;
                msg.callhandlingReply = "62";
                // With a configured number N, the reply's tnu is "gsm:N" while the database update
                // above stored N without the prefix.
                msg.transferedNumber = "gsm:" + this.alarmCentralGsmNumber;

            }
        }
        else if(msg.isNavigilMessage())
        {
        	// Non-voice or non-PNC Navigil alarms are still accepted with status 0 and media reply
        	// 0.
        	logger.debug("Have Navigil S1, returning OK without PNC");
        	
            msg.statusNumber = 0;
            msg.mediaReplyNumber = 0;
        }
        else
        {
            // user-mode has no voice, means unsupported media
            msg.statusNumber = 4;
            // Any other non-voice or non-PNC alarm gets status 4 with no media reply; the message
            // is still saved below.
            msg.mediaReplyNumber = 0;
        }
        
        /*
         *  SPARA NYTT MEDDELANDE I DB
         *  
         *  ARC/LUC
         *  Save message in database
         */
        rowID = saveMessageInDb(msg);

        String rawTextMessage = new String();
        // && binds tighter than ||, so the row ID is published when test mode is off, or when it
        // is on with mode 6 or 13; for example mode 7 skips it, mode 13 sets it.
        if (!testModeActive || testModeActive && testMode == 6 || testModeActive && testMode == 13)
        {
            // Set Pollid as the rowid just created. We trick the
            // dialplan.
            SetDialPlanVariable("newalarmrowid", String.valueOf(rowID));
        }
        
        // Sent only after the save, so the row already exists with the status, media reply and
        // callback values chosen above.
        sendMessageResponse(msg);
	}

    /**
     * Returns the new row's ID from scaipSaveMessage; handleNewMessage publishes it as the
     * newalarmrowid dialplan variable.
     */
    public int saveMessageInDb(ScaipMessage msg) throws SQLException
    {
        logger.debug("Saving scaip-message in database");
        return dbApi.scaipSaveMessage(msg);
    }

    /**
     * Returns the stored message for the same user and reference inside the validity window, or
     * null when there is none or when the query fails.
     */
    public ScaipMessage existsInDb(ScaipMessage msg)
    {
        try
        {
            ScaipMessage storedMessage = dbApi.scaipMessageExists(msg.fromUsername, msg.reference, SCAIP_ALARM_VALIDITY_TIMEOUT_SECS);
            return storedMessage;
        }
        catch (SQLException e)
        {
            logger.error("There was an error querying database for ScaipMessage", e);
            return null;
        }
    }

    // ================================================================================
    // =====
    // ===== PRIVATE INTERNAL METHODS
    // =====
    private String extractUser(String caller)
    {
        // The "sip:" search ignores case, but the cut uses the original string; for example "Alarm
        // <SIP:1234@host>" becomes "1234@host>" and then "1234".
        int pos = caller.toLowerCase().indexOf("sip:");
        if (pos >= 0)
        {
            caller = caller.substring(pos + 4);
        }

        // Everything from the first '@' on is dropped; a caller with neither "sip:" nor '@' is
        // returned unchanged.
        pos = caller.indexOf('@');
        if (pos >= 0)
        {
            caller = caller.substring(0, pos);
        }

        return caller;
    }

    private void sendTextMessage(ScaipMessage msg, String messageResponse)
    {
    	logger.info("Preparing to send message to client");
    	
        // In test mode the prepared messageResponse is not used at all; executeTestmode builds its
        // own answer, or none, from the message and the mode number.
        if (testModeActive)
        {
            executeTestmode(msg);
        }
        else
        {
            // The dialplan reads the reply from the messageResponse channel variable.
            SetDialPlanVariable("messageResponse", messageResponse);
        }
    }
    
    private void SetDialPlanVariable(String variableName, String messageResponse)
    {
        // Sends the AGI SET VARIABLE command over the channel of the current request.
        SetVariableCommand s = new SetVariableCommand(variableName, messageResponse);
        try
        {
            agiChannel.sendCommand(s);
        }
        catch (AgiException e)
        {
            // A failure is only logged and not rethrown, so the handler carries on and the
            // dialplan simply lacks the variable.
            logger.error("There was an error setting dialplan variabel", e);
        }
    }
    
    /**
     * Returns true for modes 6 and 13 to 26, false for modes 5 and 7 to 12 and for any unknown
     * mode.
     */
    private boolean executeTestmode(ScaipMessage msg)
    {
        String messageResponse;
        boolean continueExecution = false;
        logger.info("Executing testmode = " + testMode);

        switch (testMode)
        {
        case 5:
        {
            logger.debug("Wrong ref in answer to CLIP. CLIP will not process and use this answer. snu 0 and mre 1 will be returned but with wrong ref");
            messageResponse = MessageResponse.createResponseTestmode5(msg);
            logger.debug("messageReponse = " + messageResponse);
            // Test modes write the variable as "messageresponse", all lowercase, unlike the normal
            // path's "messageResponse".
            SetDialPlanVariable("messageresponse", messageResponse);
            break;
        }
        case 6:
        {
            logger.debug("Responding necessary tags + extra tags not included in profile 1. CLIP should not die, should handle just the necessary tags.");

            boolean sendMediaReply = false;
            if (msg.statusNumber == 0)
            {
                sendMediaReply = true;
            }
            // Mode 6 keeps the normal rule that a media reply goes only with status 0.
            messageResponse = MessageResponse.createResponseTestmode6(msg, msg.statusNumber, sendMediaReply, msg.mediaReplyNumber);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 7:
        {
            logger.debug("Responding HOLD every time to CLIP");

            messageResponse = MessageResponse.createResponseTestmode7(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);
            break;
        }
        case 8:
        {
            logger.debug("Responding random data to CLIP");

            messageResponse = "Randomfsfdsf hf asfhsfh afshfslhjiu2yr203y43wyowy094y0c2x48u710c4y2409213y5c<>>>>><<z</Y<8<Y<y)>(Y><";
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);
            break;
        }
        case 9:
        {
            logger.debug("Responding but one mandatory tag(snu) is missing in the response to CLIP");

            // Mode 9 changes the message's status to 4 before building its answer.
            msg.statusNumber = 4;
            messageResponse = MessageResponse.createResponseTestmode9(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);
            break;
        }
        case 10:
        {
            logger.debug("Resurser \ufffdr slut hos Arc, kan ej hantera larmet, svarar status-number 5 (not treated)");

            messageResponse = MessageResponse.createResponseTestmode10(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);
            break;
        }
        case 11:
        {
            logger.debug("Responding but one mandatory tag(ref) is missing in the response to CLIP");

            messageResponse = MessageResponse.createResponseTestmode11(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);
            break;
        }
        case 12:
        {
            // Mode 12 sets no variable at all, so the dialplan gets no answer to send.
            logger.debug("No response at all sent to CLIP. We just receive, and respond nothing back.");
            break;
        }
        case 13:
        {
            logger.debug("Ett korrekt svaret delayas 15 sekunder, innan det returneras till CLIP. ARC fungerar som vanligt annars, s\u00e4ker larmemottagare etc.");

            try
            {
                // Mode 13 blocks this AGI thread for 15 seconds before setting the answer; an
                // interrupt only prints the stack trace and the answer is still sent.
                Thread.sleep(15000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            messageResponse = MessageResponse.createResponseTestmode13(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 14:
        {
            logger.debug("LUC receives a message-response where ref is missing. LUC ignores the message-response.");

            messageResponse = MessageResponse.createResponseTestmode14(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 15:
        {
            logger.debug("LUC receives a message-response where ref is empty. LUC ignores the message-response.");

            messageResponse = MessageResponse.createResponseTestmode15(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 16:
        {
            logger.debug("LUC receives a message-response where ref contains 123abc (illegal content). LUC ignores the message-response.");

            messageResponse = MessageResponse.createResponseTestmode16(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 17:
        {
            logger.debug("LUC receives a message-response where snu is missing. LUC ignores the message-response.");

            messageResponse = MessageResponse.createResponseTestmode17(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 18:
        {
            logger.debug("LUC receives a message-response where snu is empty. LUC ignores the message-response.");

            messageResponse = MessageResponse.createResponseTestmode18(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 19:
        {
            logger.debug("LUC receives a message-response where snu contains 0abc (illegal content). LUC ignores the message-response.");

            messageResponse = MessageResponse.createResponseTestmode19(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 20:
        {
            logger.debug("The ARC sends back a message-response with status-number <snu> = 0,");
            logger.debug("<ref> same as in the message-request <mre> = 1 and <tnu> set to 'gsm:'.");

            messageResponse = MessageResponse.createResponseTestmode20(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 21:
        {
            logger.debug("The ARC sends back a message-response with status-number <snu> = 0, <ref> same as in the message-request");
            logger.debug("<mre> = 1, <cre> = 62 and <tnu> set to \ufffdgsm:+xxxxxxxxx\ufffd");

            messageResponse = MessageResponse.createResponseTestmode21(msg, alarmCentralGsmNumber);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 22:
        {
            logger.debug("ARC testl\ufffdge. Om cha=1 inkommer, godk\ufffdnn och svara cre=nn (minuter) och tnu=gsm:.");
            logger.debug("Sen ringer ARC mobilnumret i tnu och placerar i meetme");
            logger.debug("(d\ufffdr uppringd larmpart redan finns). De kan nu prata.");

            messageResponse = MessageResponse.createResponseTestmode22(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 23:
        {
            logger.debug("ARC testl\u00e4ge. Om cha=1 inkommer, godk\u00e4nn och svara cre=nn (minuter) och tnu=gsm:.");
            logger.debug("Sen ringer ARC mobilnumret i tnu och placerar i meetme");
            logger.debug("(d\u00e4r uppringd larmpart redan finns). De kan nu prata.");

            messageResponse = MessageResponse.createResponseTestmode23(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 24:
        {
            logger.debug("scaip profil 1, 3.1, LUC tar emot mandatory tags samt n\ufffdgra som ej \ufffdr required by profile 1. Larmet blir avslutat i CLIP och inget mer skickas.");

            messageResponse = MessageResponse.createResponseTestmode24(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 25:
        {
            logger.debug("scaip profil 1, 3.1, LUC tar emot mandatory tags samt n\ufffdgra som ej \ufffdr required by profile 1. Larmet blir avslutat i CLIP och inget mer skickas.");

            messageResponse = MessageResponse.createResponseTestmode25(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        case 26:
        {
            logger.debug("scaip profil 1, 3.1, LUC tar emot mandatory tags samt n\ufffdgra som ej \ufffdr required by profile 1. Larmet blir avslutat i CLIP och inget mer skickas.");

            messageResponse = MessageResponse.createResponseTestmode26(msg);
            logger.debug("messageReponse = " + messageResponse);
            SetDialPlanVariable("messageresponse", messageResponse);

            continueExecution = true;
            break;
        }
        // An unknown non-zero mode also sets no response variable, although the normal handling
        // and database work have already run.
        default:
            break;
        }

        return continueExecution;
    }

    // ----------------------------------------
    // Internal initialization methods
    // ----------------------------------------
    private boolean connectResources()
    {
        // Resource setup; any exception not caught inside ends with an error log and false, and
        // servicePrivate goes on regardless.
        try
        {
            // connect to asterisk
            synchronized (MessageChecker.class)
            {
            if (asteriskServer == null)
            {
                // Created once and reused. getVersion serves as a connectivity
                // probe; on failure the server is shut down and cleared so the next request tries
                // again.
                asteriskServer = AsteriskAnalogChannel.loggedInAsteriskServer(
                        "localhost", "stt", "<AMI_PASSWORD>");
            }
            // Probed on every request, including right after creation, so a broken connection is
            // noticed and replaced on the next request.
            if (asteriskServer != null)
            {
                try
                {
                    asteriskServer.getVersion();
                }
                catch (ManagerCommunicationException e)
                {
                    logger.error("Was not able to determine Asterisk version: " + e.getMessage());
                    if (asteriskServer != null)
                    {
                        asteriskServer.shutdown();
                    }
                    asteriskServer = null;
                }
            }
            }

            // connect to database
            dbApi = new DbApi("jdbc:mariadb://localhost:3306/stt", "sttdbuser", "<DB_PASSWORD>");
            
            // read asterisk/app-specific properties
            try
            {
                // Property read errors are only printed. The fields then keep 0, false and null.
                readProperties();
            }
            catch (InvalidPropertiesFormatException e1)
            {
                e1.printStackTrace();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            
            // Reached even when reading properties failed, so the request goes on with default
            // field values.
            return true;
        }
        catch (Exception e)
        {
            // Catches failures such as the DbApi constructor throwing; dbApi then stays null and
            // shutdownResources skips it.
            logger.error("Ohanterat fel", e);
            return false;
        }
    }

    /**
     * Only the call manager settings are read; both methods declare IOException, which
     * connectResources catches.
     */
    private void readProperties()
    throws IOException
    {
        readCallManagerProperties();
    }

    /**
     * Reads each setting from the CallManagerSettings singleton on every request, so changed
     * settings apply to the next AGI call.
     */
    private void readCallManagerProperties()
    throws IOException
    {
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();
        testMode = cmSettings.get(CallManagerSettings.CallManagerInt.SCAIP_TESTMODE);
        LANGUAGE_ID = cmSettings.get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);
        SCAIP_ALARM_VALIDITY_TIMEOUT_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.SCAIP_ALARM_VALIDITY_TIMEOUT_SECS);
        alarmCentralGsmNumber = cmSettings.get(CallManagerSettings.CallManagerString.SCAIP_ALARMCENTRAL_GSMNUMBER);
        scaipAgainstPNC = cmSettings.get(CallManagerSettings.CallManagerBool.DM80_againstPNC);
        // Any non-zero mode turns test behaviour on; for example SCAIP_TESTMODE 0 gives normal
        // answers and 13 gives the delayed answer in executeTestmode.
        testModeActive = testMode != 0;
        logger.info("LANGUAGE_ID = " + LANGUAGE_ID);
        logger.info("SCAIP_ALARM_VALIDITY_TIMEOUT_SECS = " + SCAIP_ALARM_VALIDITY_TIMEOUT_SECS);
        logger.info("SCAIP-alarmcentral-gsm-number = " + alarmCentralGsmNumber);
    }

    /**
     * Closes only this request's database handle; the static Asterisk server stays open for later
     * requests.
     */
    void shutdownResources()
    {
        if (dbApi != null)
        {
            dbApi.shutdown();
        }
    }
}
