/*
 * Handles one incoming phone call over Asterisk FastAGI to register visits. The call identifies
 * the alarm code from caller ID or keypad entry, asks for a personal code, and closes one leftover
 * unfinished visit if there is one. It then either registers actions and ends the current visit,
 * or plays waiting messages and starts the visit. Whether a visit is running is kept as a
 * presence-indication row in the database, keyed by personal code and alarm code. Each start, stop
 * and action becomes an XML ActionMessage posted once per IP channel to the general queue handler.
 * Per-call state lives in fields that service and calleridHandling fill in before anything reads
 * them.
 */
package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.common.SttMail;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Keeps all call state in instance fields that service overwrites, so one instance can only serve
 * one call at a time.
 */
public class TesDirectHandler {
	private SttLogger logger;
	/**
	 * Channel and request of the current call, stored by service and used by every prompt, digit
	 * read and hangup below.
	 */
	AgiChannel agiChannel;
	AgiRequest agiRequest;
	/**
	 * Name of the queue that sendXMLToGeneralQueueHandler posts every outgoing XML message to.
	 */
	private final static String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";

	/**
	 * Created fresh in each service call; it supplies the database API (dbApi), the queue API
	 * (queueApi) and the audio/DTMF helpers used throughout.
	 */
	TesDirectUtil tesDirectUtil;

    /**
     * Phone number from which the call originates
     */
    String incomingNumber;
    /**
     * Set by calleridHandling, either from the database lookup of the caller's number or from
     * digits the caller types. It is the patient key in every database call and in every outgoing
     * message.
     */
    String alarmCode;
    /**
     * Serial number of the current visit: sendPresenceIndicationToTES sets it from a new database
     * value, and sendActionsToTES reloads it from the stored presence row.
     */
    String alarmSerialNumber;
    /**
     * Filled by personalIDHandling at the start of the call and paired with alarmCode to find this
     * caller's presence row.
     */
    String personalCode;
    /**
     * Becomes true only when the caller ID lookup found an alarm code; it is sent as the
     * PresenceVerified text in every message.
     */
    boolean callerIDVerifiaction = false;

    /**
     * The next four are loaded by readSettingsFromXML. This one is passed unchanged to the
     * unfinished-visit database query.
     */
    String UNFINISHED_VISIT_TRACKING_LIMIT_HOURS;
    /**
     * Upper bound, inclusive, for the visit length typed in registerStopTime; a value equal to it
     * is accepted.
     */
    int MAXIMUM_VISIT_LENGTH_MINS;
    /**
     * Together with the address list below, decides whether audioMessageToMail runs after a
     * recording and where the mail goes.
     */
    boolean MESSAGE_TO_TEXT_ENABLED;
    String MESSAGE_TO_TEXT_EMAILADDRESSES;

    /**
     * start tells failures apart by comparing exception message text against these two strings.
     */
    private final static String EXCEPTION_ALARMCODE_MISSING = "Alarmcode-in-db-missing";
    private final static String EXCEPTION_OLD_VISIT_HANDLING_FAILED = "Old-visit-handling-failed";

    /**
     * States of the keypad loop in recordActions; END_OF_RECORDING makes the loop return the
     * collected codes.
     */
    enum RecordActionState { WAIT_DTMFSTART, WAIT_DTMFKEY, END_OF_RECORDING };
    enum MessageType { COMMON_MSG, PRIVATE_MSG };
    /**
     * Records which list the current message in listenAllMessages came from, so its acknowledge
     * step picks the right delete or mark-read call.
     */
    enum ListenType { PrivateMessage, CommonMessage, PatientMessage };

	/**
	 * Entry point for a call. It stores the channel and request, builds the helper, and loads
	 * settings. It answers and runs the dialogue only when resources connected, then always shuts
	 * the helper down. An AgiException from the dialogue is logged, and the line is hung up
	 * without further error reporting.
	 */
	public void service(AgiRequest request,AgiChannel channel, DefaultAsteriskServer asteriskServer)
    {
        boolean startupProblem = false;
        logger = SttLogger.getLogger(Answer.class);
        agiChannel = channel;
        agiRequest = request;

        tesDirectUtil = new TesDirectUtil(logger, agiChannel);
        // readSettingsFromXML returns true in every case, so in practice only connectResources can
        // set startupProblem.
        if (readSettingsFromXML() == false)
            startupProblem = true;

        if (tesDirectUtil.connectResources() == false)
            startupProblem = true;

        if (startupProblem == false)
            try {
                agiChannel.answer();
                start();
                agiChannel.hangup();
            }
            catch (AgiException e1) {
            	logger.error("Main aborted because: " + e1.getMessage());
                try {agiChannel.hangup();} catch (AgiException e) {}
            }

        // Runs whether or not startup succeeded, so resources opened by connectResources are
        // released on every path.
        tesDirectUtil.shutdown();
    }


    /**
     * Copies the four settings from the CallManagerSettings singleton into fields; nothing here
     * checks the values.
     */
    private boolean readSettingsFromXML()
    {
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();
        UNFINISHED_VISIT_TRACKING_LIMIT_HOURS = cmSettings.get(CallManagerSettings.CallManagerString.UNFINISHED_VISIT_TRACKING_LIMIT_HOURS);
        MAXIMUM_VISIT_LENGTH_MINS = cmSettings.get(CallManagerSettings.CallManagerInt.MAXIMUM_VISIT_LENGTH_MINS);
        MESSAGE_TO_TEXT_ENABLED = cmSettings.get(CallManagerSettings.CallManagerBool.MESSAGE_TO_TEXT_ENABLED);
        MESSAGE_TO_TEXT_EMAILADDRESSES = cmSettings.get(CallManagerSettings.CallManagerString.MESSAGE_TO_TEXT_EMAILADDRESSES);
        return true;
    }

    /**
     * Runs the whole dialogue. Every outcome, including each caught exception, falls through to
     * the goodbye prompt and hangup at the end. callStillUp is only written, never used to branch
     * after the first check.
     */
    private void start()
    {
    	boolean callStillUp = true;

        try {agiChannel.answer();} catch (AgiException e) {callStillUp=false; logger.error("Couldn't answer the line because: " + e.getMessage());}

        try
        {
            if (callStillUp)
            {
                // A false result means no valid alarm code was found; the caller has already heard
                // why, and control jumps to the goodbye prompt.
                if (calleridHandling())
                {
                	//
                    // entry point
                    // begin by "asking" for personalcode
                    //
                	logger.debug("f\ufffdre personalid");
                	// The personal code must be known before the lookups below, because every
                	// presence query pairs it with alarmCode.
                	personalCode = tesDirectUtil.personalIDHandling();
                	logger.debug("efter personalid");

                    //
                    // check if other visit is not completed correctly....
                    //
                    List<Map<String, String>> listOfOtherUnfinishedVisit = tesDirectUtil.dbApi.tesDirekt_listOfOtherUnfinishedVisits(alarmCode, personalCode, UNFINISHED_VISIT_TRACKING_LIMIT_HOURS);
                    logger.debug("efter dbapi-call, antal i list = " + listOfOtherUnfinishedVisit.size() + " st");
                    // Only the first entry of the list is closed by finishOldVisit; any further
                    // unfinished visits stay in the database for later calls.
                    if (listOfOtherUnfinishedVisit.size() > 0)
                    {
                        finishOldVisit(listOfOtherUnfinishedVisit);
                    }

                    //
                    // check if this visit has started
                    // if yes -> register actions, end the visit and offer to record a message
                    // if no  -> play waiting messages and start the visit
                    //
                    if (visitAlreadyStarted())
                    {
                        // Actions are sent while the presence row still exists, because
                        // sendActionsToTES reads the alarm serial number from that row.
                        // mark_StartOfVisit_Or_StopOfVisit then sees the row and ends the visit.
                        registerActions();
                        mark_StartOfVisit_Or_StopOfVisit();
                    	if (tesDirectUtil.askUserIfRecord(TesDirectUtil.ASK_USER_TYPE.USER_RECORDING))
                    	{
                    		long messageId = tesDirectUtil.recordAudioMessage(TesDirectUtil.AUDIO_RECORDING_TYPE.PATIENT_MESSAGE, alarmCode, personalCode, 0L);
                    		if (MESSAGE_TO_TEXT_ENABLED && messageId != 0) // 0: the recording was discarded
                    			audioMessageToMail(messageId);
                    	}
                    } else
                    {
                    	// Here no presence row exists, so mark_StartOfVisit_Or_StopOfVisit takes
                    	// its start branch after the messages have been played.
                    	listenAllMessages();
                      	mark_StartOfVisit_Or_StopOfVisit();
                    }
                }
            }
        }
        catch (AgiException e)
        {
            logger.error("callerId misslyckades pga: " + e.getMessage());
        	callStillUp = false;
        }
        catch (Exception e)
        {
            // An old-visit failure has already given spoken feedback inside finishOldVisit, so
            // here it only stops the call. Any other message, such as a NumberFormatException
            // text, is logged with its stack trace.
            if (e.getMessage().equals(EXCEPTION_ALARMCODE_MISSING))
            {
            	callStillUp = false;
                logger.debug("Db-lookup (phonenumber->alarmcode) failed, no entry found. Hanging up.");
            }
            else
            if (e.getMessage().equals(EXCEPTION_OLD_VISIT_HANDLING_FAILED))
                callStillUp = false;
            else
            {
            	callStillUp = false;
            	logger.debug("Unrecognized error: " + e.getMessage());
            	e.printStackTrace();
            }
        }

       // Every path, success or failure, ends with this goodbye prompt and the hangup below.
       try {tesDirectUtil.playAudiofile("35 lagg pa luren");} catch (AgiException e) {}  // no matter if it fails
       try {agiChannel.hangup();} catch (AgiException e) {logger.info("Couldn't hang up the call because: " + e.getMessage()); callStillUp=false;}
    }


    /**
     * Asks the caller to close the first unfinished visit in the list. It reads out that visit's
     * alarm code and collects a visit length in registerStopTime. It then removes that visit's
     * presence row. A stop-time failure is turned into the EXCEPTION_OLD_VISIT_HANDLING_FAILED
     * exception so start ends the call.
     */
    private void finishOldVisit(List<Map<String,String>> listOfOtherUnfinishedVisit) throws Exception
    {
        try
        {
        	// remove(0) also shrinks the caller's list. Each map row must carry the AlarmCode,
        	// AlarmSerialNumber and PresenceDateTime keys.
        	Map<String,String> item = listOfOtherUnfinishedVisit.remove(0); // remove the first...
        	String unfinishedVisit_alarmCode = item.get("AlarmCode");
            String unfinishedVisit_alarmSerialNumber = item.get("AlarmSerialNumber");
            String unfinishedVisit_startTime = item.get("PresenceDateTime");

            tesDirectUtil.playAudiofile("49 50 oavslutat besok hos brukare med kod");

            // Speaks the other visit's alarm code digit by digit so the caller knows which visit
            // is meant.
            sayNumbers(unfinishedVisit_alarmCode);

            if (registerStopTime(unfinishedVisit_alarmCode, unfinishedVisit_startTime, unfinishedVisit_alarmSerialNumber) == false)
            {
                tesDirectUtil.feedbackToUser_functionFailed();
                throw new Exception(EXCEPTION_OLD_VISIT_HANDLING_FAILED);
            }

            tesDirectUtil.dbApi.tesDirekt_deletePresenceIndication(personalCode, unfinishedVisit_alarmCode);          // erase it from the SQL db...
            tesDirectUtil.playAudiofile("5 klar reg");
        }
        catch (java.sql.SQLException e)
        {
        	// A database error here is spoken and logged but not rethrown, so start still goes on
        	// to handle the current visit.
        	logger.error("Couldn't compete ready-indication because: " + tesDirectUtil.lessSQLException(e));
            tesDirectUtil.feedbackToUser_functionFailed();
        }
    }

    /**
     * Finds the alarm code for the call and returns true only when alarmCode holds a code the
     * database knows. A usable caller number is looked up first; otherwise the caller types the
     * code. Side effects: incomingNumber, alarmCode and callerIDVerifiaction are set here.
     */
    private boolean calleridHandling() throws AgiException, java.sql.SQLException
    {
        boolean validAlarmCodeFound = false;

        incomingNumber = agiRequest.getCallerIdNumber();
        boolean askForAlarmCode = false;

        // special casing trouble cases!!
        if (incomingNumber == null)
        {
            askForAlarmCode = true;
            logger.debug("case 1");
        }
        else
        {
        	logger.debug("case 2a");
        	// Only the first dash is removed before the numeric check. For example, "12-345"
        	// becomes "12345" and passes, while "1-2-3" becomes "12-3" and fails.
        	incomingNumber = incomingNumber.replaceFirst("-", "");
        	incomingNumber = incomingNumber.trim();
            if (incomingNumber.isEmpty())
            {
            	logger.debug("case 2b");
                askForAlarmCode = true;
            }
            else
            if (incomingNumber.equals("Anonymous"))
            {
            	logger.debug("case 2c");
            	askForAlarmCode = true;
            }
            else
            {
            	logger.debug("case 2d");

                // check if number is sane...
                try
                {
                	// Serves only as a digits check; the number is still looked up as a string, so
                	// leading zeros are kept. A number above 2147483647, such as an 11-digit one,
                	// overflows int, throws, and falls back to keypad entry.
                	Integer.parseInt(incomingNumber);
                	askForAlarmCode = false;
                }
                catch (NumberFormatException nfe)
                {
                	askForAlarmCode = true;
                }
            }
        }

        if (askForAlarmCode == false)
        {
        	logger.debug("case 3");
        	// phone number is unique per alarm, so lets find alarmCode for this phonenumber
        	alarmCode = tesDirectUtil.dbApi.tesDirekt_lookUpAlarmCodeForPhoneNumber(incomingNumber);

        	// An empty string from the lookup is treated as no match for this number.
        	if (alarmCode.equals(""))
        	{
        		logger.debug("case 4");
        		validAlarmCodeFound = false;
        	}
        	else
        	{
                validAlarmCodeFound = true;
                callerIDVerifiaction = true;
        		logger.debug("case 5");
        	}
        }

        if (askForAlarmCode || (!validAlarmCodeFound) )
        {
        	logger.debug("case 6");

        	if (askForAlarmCode)
        		logger.debug("Samtal fr\ufffdn ej anv\ufffdndbart telefonnummer: " + incomingNumber);
        	else
        	    logger.debug("Hittade inte alarmCode i db, eller var tom");

           	// Cleared first so the loop below repeats the prompt until the caller enters at least
           	// one digit; there is no retry limit.
           	incomingNumber = "";
        	while (incomingNumber.equals(""))
        		incomingNumber = tesDirectUtil.playFile_WaitForDTMFSequence_EndedBySquare("1 ange vtkod");

            logger.debug("Registrerad v\ufffdrdtagarkod: " + incomingNumber);
            // The typed code ends up in both fields, so later messages send it as
            // PresenceVerificationId, while callerIDVerifiaction stays false.
            alarmCode = incomingNumber;

	        // An unknown typed code plays a notice and returns false, which makes start hang up
	        // without asking again.
	        if (tesDirectUtil.dbApi.tesDirekt_verifyAlarmCode(alarmCode))
            {
	        	logger.debug("case 7");
                tesDirectUtil.playAudiofile("2 vtkod registrerad");
                validAlarmCodeFound = true;
            }
            else
            {
            	logger.debug("case 8");
                validAlarmCodeFound = false;
            	tesDirectUtil.playAudiofile("26 vardtagaren saknas");
            }
        }

        return validAlarmCodeFound;
    }

    /**
     * Waits for key 5 after the prompt. It looks up the stored file name for the new patient
     * message and mails the recording as a .gsm attachment to the configured addresses. A failure
     * while sending is spoken to the caller.
     */
    private void audioMessageToMail(long messageId) throws java.sql.SQLException, AgiException
    {
    	tesDirectUtil.playAudiofile_wait_DTMFkey("40 tal till text", "5");

    	String filename = tesDirectUtil.dbApi.tesDirekt_getPatientMessageFilename(messageId);
        try
        {
        	SttMail mail = new SttMail(logger);

        	// The stored file name has no directory or extension; both are added here to reach the
        	// file on disk.
        	String attachmentFilename = "/var/lib/asterisk/sounds/" + filename + ".gsm";
        	mail.sendEmailWithAttachment("TesDirekt", "Ljud till text", "H\ufffdr kommer ett inspelat ljudmeddelande fr\ufffdn DM80. En fil skall vara bifogad, ljudfilen \ufffdr i .gsm-format", MESSAGE_TO_TEXT_EMAILADDRESSES, attachmentFilename);
        } catch (SQLException e) {tesDirectUtil.feedbackToUser_functionFailed();}
    }

    private void mainMenu() throws AgiException
    {
    	tesDirectUtil.connectResources();

    	logger.debug("3 huvudmeny");
        char val = tesDirectUtil.playAudiofile_wait_DTMFkey("3 huvudmeny", "12345");

        switch (val)
        {
            case '1': mark_StartOfVisit_Or_StopOfVisit();           break;
            case '2': listenMessages(MessageType.PRIVATE_MSG);      break;
            case '3': listenMessages(MessageType.COMMON_MSG);       break;
            case '4': registerActions();                            break;
            case '5': try
                {tesDirectUtil.recordAudioMessage(TesDirectUtil.AUDIO_RECORDING_TYPE.PATIENT_MESSAGE, alarmCode, personalCode, 0L);}
                 catch (SQLException e) {} break;
        }
    }

    /**
     * Asks the database whether a presence row exists for this personal code and alarm code. On a
     * database error it gives spoken feedback and rethrows, so callers must handle the
     * SQLException too.
     */
    private boolean visitAlreadyStarted() throws AgiException, SQLException
    {
        boolean alreadyRegisteredPresence = false;

        try
        {
        	alreadyRegisteredPresence = tesDirectUtil.dbApi.tesDirekt_presenceIndicationAlreadyRegistered(personalCode, alarmCode);
        }
        catch (java.sql.SQLException e1)
        {
        	tesDirectUtil.feedbackToUser_functionFailed();
        	throw e1;
        }
        return alreadyRegisteredPresence;
    }

    /**
     * Toggles the visit. If a presence row exists, it sends a ready indication and deletes the row
     * (stop). Otherwise it sends a presence indication and stores a new row (start). Database
     * errors are spoken and logged, never thrown.
     */
    private void mark_StartOfVisit_Or_StopOfVisit() throws AgiException
    {
    	logger.debug("alarmcode="+alarmCode);

    	boolean alreadyRegisteredPresence;
    	try
    	{
    		alreadyRegisteredPresence = visitAlreadyStarted();
    	} catch (java.sql.SQLException e1)
    	{
    		tesDirectUtil.feedbackToUser_functionFailed();
    		return;
    	}

        // Sending comes before deleting. If a send fails, the row stays, and the next call still
        // finds the visit running.
        if (alreadyRegisteredPresence)
        {
            try
            {
            	sendReadyIndicationToTES();
            	tesDirectUtil.dbApi.tesDirekt_deletePresenceIndication(personalCode, alarmCode);          // erase it from the SQL db...
            } catch (java.sql.SQLException e)
            {
            	logger.error("Couldn't compete ready-indication because: " + tesDirectUtil.lessSQLException(e));
            	tesDirectUtil.feedbackToUser_functionFailed();
            }
        }
        else
        {
            try
            {
            	// Must run before regPresenceIndication: it assigns the new alarmSerialNumber that
            	// the stored row then keeps.
            	sendPresenceIndicationToTES();
                tesDirectUtil.dbApi.tesDirekt_regPresenceIndication(personalCode, alarmCode, alarmSerialNumber, getCurrentDateTime());
                tesDirectUtil.playAudiofile("32 besoket har startat");
            } catch (java.sql.SQLException e)
             {
            	 logger.error("Couldn't compete presence-indication because: " + e.getMessage());
            	 tesDirectUtil.feedbackToUser_functionFailed();
             }
        }
    }

    /**
     * Closes an earlier visit whose stop was never registered. The stop time is the stored start
     * time plus a length in minutes typed by the caller. It posts a ready indication at that time
     * and deletes the presence row. It returns false on a bad stored date or a database error.
     */
    private boolean registerStopTime(String unfinishedVisit_alarmCode, String unfinishedVisit_startTime, String unfinishedVisit_alarmSerialNumber) throws AgiException
    {
    	boolean done = false;
    	String stopTime = "";

    	logger.debug("unfini alarmcode = " + unfinishedVisit_alarmCode);
        logger.debug("unfini startTime = " + unfinishedVisit_startTime);
    	logger.debug("unfini alarmserialnumber = " + unfinishedVisit_alarmSerialNumber);

        // convert string to calendar...
        try
        {
        	Date d;
        	try {
            	// The stored start must match yyyy-MM-dd HH:mm:ss exactly; any other form gives
            	// spoken feedback and returns false.
            	d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(unfinishedVisit_startTime);
			} catch (ParseException e) {
				logger.error("Parsing error of date: " + e.getMessage());
				tesDirectUtil.feedbackToUser_functionFailed();
				return false;
			}

    	    Calendar calStartTime = Calendar.getInstance();
            calStartTime.setTime(d);

            //
            // format start time as HHmm for logging
            //
            SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
            // This HHmm value is only logged; the stop time below is computed from d.
            String startTime = sdf.format(d);

            logger.debug("HHmm starttime = " + startTime);


            // Keeps asking until a length between 1 and MAXIMUM_VISIT_LENGTH_MINS is entered.
            while (done == false)
            {
                // ask user for visit length in minutes
                String visitLengthMinutes = tesDirectUtil.playFile_WaitForDTMFSequence_EndedBySquare("56 ange besokets langd");

                // check for silly input, like too long visit, etc...
                int minutes = Integer.parseInt(visitLengthMinutes);
                // A non-numeric or empty entry makes parseInt throw NumberFormatException. That is
                // not caught in this method and ends the call through the generic branch in start.
                if (minutes == 0)
                {
                    // visit length isnt allowed to be 0 minutes
                    logger.debug("Visit length isnt allowed to be 0 minutes.");
                    tesDirectUtil.playAudiofile("57 besok far ej vara noll minuter");
                }
                else
                if (minutes > MAXIMUM_VISIT_LENGTH_MINS)
                {
                    // visit length exceeding the maximum allowed minutes
                	logger.debug("case 3 orimligt l\ufffdngt bes\ufffdk!! (minutes) = " + minutes + " f\ufffdr max vara = " + MAXIMUM_VISIT_LENGTH_MINS + "minutes long");
                    tesDirectUtil.playAudiofile("53 orimligt langt besok");
                }
                else
                {
                	// ok,... so lets calculate stoptime by adding visitlength (in minutes) to visit
                	// start time
                	Calendar stopCal = Calendar.getInstance();
                	// Calendar carries the minutes over into hours and days. For example, a start
                	// at 23:50 plus 20 minutes gives a stop at 00:10 the next day, written as
                	// yyyyMMddHHmmss.
                	stopCal.setTime(d);                         // define starttime as started date
                	stopCal.add(Calendar.MINUTE, minutes);      // add minutes to that time to create stop time
                	Date stopTimeDate = stopCal.getTime();      // convert it to date

                	SimpleDateFormat sdfTesFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                	String formattedStopTime = sdfTesFormat.format(stopTimeDate);
                	logger.debug("formattedStopTime = " + formattedStopTime);

                	// create new indication that inbodes ready indication
                    sendReadyIndicationToTES_withParams(formattedStopTime, unfinishedVisit_alarmSerialNumber, unfinishedVisit_alarmCode);

                    // Removes the presence row for the old visit's alarm code paired with the
                    // current caller's personal code.
                    tesDirectUtil.dbApi.tesDirekt_deletePresenceIndication(personalCode, unfinishedVisit_alarmCode);  // erase it from the SQL db...

                	// user input is done when execution gets here
                    done = true;
                }
            }
            // Reached only after a valid length has been sent and the row deleted.
            return true;
        } catch  (SQLException e) {tesDirectUtil.feedbackToUser_functionFailed(); return false;}
    }


    private void listenMessages(MessageType msgType) throws AgiException
    {
    	List<Map<String,String>> messageList = null;
        try
        {
            //
            // get list of messages - filter by current alarmcode
            //
        	if (msgType == MessageType.PRIVATE_MSG)
        		messageList = tesDirectUtil.dbApi.tesDirekt_getListOfPatientMessages(alarmCode);
        	else{
        		messageList = tesDirectUtil.dbApi.tesDirekt_getListOfCommonMessages(alarmCode);
        	}

            if (messageList.size() == 0)
                tesDirectUtil.playAudiofile("9 inga meddelanden");
            else
            {
            	logger.debug("Messages in queue: " + messageList.size());

                while (messageList.size() > 0)
                {
                	Map<String,String> messageDetails = messageList.remove(0);  // remove first item
                	String filename = messageDetails.get("MessageFilename");
                	String id = messageDetails.get("Id");

                	logger.debug("id="+id);
                	logger.debug("filename="+filename);

                	tesDirectUtil.playAudiofile(filename);
                    char choice = tesDirectUtil.playAudiofile_wait_DTMFkey("6 kvittera eller ha kvar", "12");

                    if (choice == '1')
                    {
                    	tesDirectUtil.eraseAudioFile(filename);
                       // elimiate message from db...
                        if (msgType == MessageType.PRIVATE_MSG)
                        	tesDirectUtil.dbApi.tesDirekt_removePatientMessage(id);
                        else
                        	tesDirectUtil.dbApi.tesDirekt_removeCommonMessage(id);
                        tesDirectUtil.playAudiofile("7 meddelandet raderat");
                    }

                    if (messageList.size() > 0)
                    	tesDirectUtil.playAudiofile("8 nasta meddelande");
                }
            }
        }
    	catch (java.sql.SQLException e)
        {
    		tesDirectUtil.feedbackToUser_functionFailed();
        }
    }

    /**
     * A state machine that plays every waiting message. State 1 loads the three lists, 2 picks the
     * next message, 3 plays it and reads a key, 4 acknowledges it, and 10 moves on or finishes.
     * The caller hears nothing at all when all three lists are empty.
     */
    private void listenAllMessages() throws AgiException
    {
    	List<Map<String,String>> patientMessageList = null;
    	List<Map<String,String>> privateMessageList = null;
    	List<Map<String,String>> commonMessageList = null;

    	ListenType listenType = null;
    	Map<String,String> messageDetails = null;
    	String filename = "";
    	String id = "";
        boolean privateMessage = false;

        // state machine stuff
        int listenState = 1;
        boolean done = false;

        try
        {
            while (!done)
            {
            	switch (listenState)
                {
                    //
                	// get message statuses
                    //
                    case 1:
                    {
                        // Patient messages are fetched by alarm code; common and private messages
                        // are fetched by personal code.
                        patientMessageList = tesDirectUtil.dbApi.tesDirekt_getListOfPatientMessages(alarmCode);
                        commonMessageList = tesDirectUtil.dbApi.tesDirekt_getListOfCommonMessages(personalCode);
                        privateMessageList = tesDirectUtil.dbApi.tesDirekt_getListOfPrivateMessages(personalCode);

                        if ((patientMessageList.size() == 0) && (commonMessageList.size() == 0) && (privateMessageList.size() == 0))
                        	done = true;
                        else
                        {
                        	tesDirectUtil.playAudiofile("33 meddelande finns");  // "meddelande finns"
                        	listenState = 2;
                        }
                        break;
                    }

                    //
                    // listen to first messages
                    //
                    case 2:
                    {
                        logger.debug("Messages in queue: " + patientMessageList.size() + commonMessageList.size() + privateMessageList.size());

                        // Patient messages come first, then private, then common. State 10 only
                        // returns here while some list is non-empty, so messageDetails is always
                        // set.
                        if (patientMessageList.size() > 0)
                        {
                            messageDetails = patientMessageList.remove(0);
                            listenType = ListenType.PatientMessage;
                        }
                        else
                        if (privateMessageList.size() > 0)
                        {
                            messageDetails = privateMessageList.remove(0);
                            listenType = ListenType.PrivateMessage;
                        }
                        else
                        if (commonMessageList.size() > 0)
                        {
                            messageDetails = commonMessageList.remove(0);
                            listenType = ListenType.CommonMessage;
                        }

                        filename = messageDetails.get("MessageFilename");
                        id = messageDetails.get("Id");

                        logger.debug("id="+id);
                        logger.debug("filename="+filename);

                        listenState = 3;
                        break;
                    }

                    //
                    // play the message and process choice: 7 acknowledge, 9 repeat, # next
                    //
                    case 3:
                    {
                        tesDirectUtil.playAudiofile(filename);

                        // 9 keeps the state at 3, so the same message is replayed. Any key other
                        // than 7, 9 or # also leaves the state at 3.
                        char choice = tesDirectUtil.playAudiofile_wait_DTMFkey("34 repetera kvittera eller lyssna pa nasta", "79#");

                        if (choice == '7')
                            listenState = 4;
                        else
                        if (choice == '9')
                            listenState = 3;
                        else
                        if (choice == '#')
                            listenState = 10;
                        break;
                    }

                    case 4:
                    {
                        //
                        // acknowledged: delete the message, or mark a common message as read
                        //
                        switch (listenType)
                        {
                        // Private and patient messages are removed from the database and their
                        // audio file is erased. A common message is only marked read for this
                        // personal code, and its file is kept.
                        case PrivateMessage:
                            logger.debug("delete private ( delete file)");
                            tesDirectUtil.dbApi.tesDirekt_removePrivateMessage( id );
                            tesDirectUtil.eraseAudioFile( filename );
                            break;

                        case CommonMessage:
                            logger.debug("delete commonmessge ( mark only)");
                            tesDirectUtil.dbApi.tesDirekt_markCommonMessagesAsRead( id, personalCode );
                            break;

                        case PatientMessage:
                            logger.debug("delete patientmessage (delete file)");
                        	tesDirectUtil.dbApi.tesDirekt_removePatientMessage( id );
                            tesDirectUtil.eraseAudioFile( filename );
                           break;
                        }

                        listenState = 10;
                        break;
                    }

                    //
                    // move on to the next message, if any remain in the lists
                    //
                    case 10:
                    {
                        // Moves to the next message without reloading the lists, so messages that
                        // arrive during the call are not played.
                        if ((commonMessageList.size() > 0) || (patientMessageList.size() > 0) || (privateMessageList.size() > 0))
                        {
                        	tesDirectUtil.playAudiofile("8 nasta meddelande");
                            // iterate...
                            listenState = 2;
                        }
                        else
                        	done = true;
                        break;
                    }

                }
            }
        }
    	catch (java.sql.SQLException e)
        {
    		tesDirectUtil.feedbackToUser_functionFailed();
        }
    }

    /**
     * Loops until the caller saves a set of action codes or a send fails. The caller presses * to
     * begin and keys codes through recordActions. The codes are read back, then 1 saves and 2
     * discards and starts over. It returns at once with spoken feedback when the database
     * connection is invalid.
     */
    private void registerActions() throws AgiException
    {
        boolean done = false;

        if (tesDirectUtil.dbApi.isConnectionValid() == false)
        {
            tesDirectUtil.feedbackToUser_functionFailed();
            return;
        }

        while (!done)
        {
            // This waits for the * that opens entry; recordActions begins with that key already
            // counted, so entry starts directly in WAIT_DTMFKEY.
            char key = tesDirectUtil.playAudiofile_wait_DTMFkey("10 registrera insatser instruktion", "*");
            logger.debug("key..." + key);
            List<String> actions = recordActions();

            if (actions.size() == 0)
            {
            	tesDirectUtil.playAudiofile("29 du har inte angivit insatser");  // woops, nothing recorded
            }
            else
            {
            	tesDirectUtil.playAudiofile("11 registrerade insatser");
                replayRecordedActions(actions);
                // Choosing 2 leaves done false, so the whole entry sequence starts again from the
                // instruction prompt.
                char choice = tesDirectUtil.playAudiofile_wait_DTMFkey("13 spara el radera insatser", "12");

                if (choice == '2')
                	tesDirectUtil.playAudiofile("15 insatserna raderade");   //user denied doing any actions..
                else
                if (choice == '1')
                {
                    try
                    {
                        sendActionsToTES( actions );
                        tesDirectUtil.playAudiofile("14 insatserna sparade");
                        done = true;
                    }
                    catch ( java.sql.SQLException e )
                    {
                    	// A send failure also ends the loop, so actions are not asked for again in
                    	// this call.
                    	tesDirectUtil.feedbackToUser_functionFailed();  //error while trying to send actions to server
                    	done = true;
                    }
                }
            }
        }
    }

    /**
     * Blocks the call thread for the given number of seconds; an interrupt cuts the pause short
     * and is ignored.
     */
    private void pausSec(int secs)
    {
        try {Thread.sleep(1000 * secs);} catch (InterruptedException e) {}
    }

    //
    // sends a ready indication (RegType 0033) for the current visit to all IP channels
    //
    private void sendReadyIndicationToTES() throws SQLException
    {
        // The ready time is the database's corrected current time. The alarm serial number comes
        // from the stored presence row, so this must run before that row is deleted.
        String dateTime = tesDirectUtil.dbApi.getCorrectedCurrentDateTime();
        String alarmSerialNumber = "";
        alarmSerialNumber = tesDirectUtil.dbApi.tesDirekt_getAlarmSerialNumberFromPresenceIndication(personalCode, alarmCode);
        // An empty serial number is only logged; the ready indication is still sent with an empty
        // AlarmNr.
        if ("".equals(alarmSerialNumber))
            logger.error("Problem: no alarmserial number found for this alarmcode");

        sendReadyIndicationToTES_withParams(dateTime, alarmSerialNumber, alarmCode);
    }

    /**
     * Posts one ready indication per IP channel for the given alarm code, serial number and time.
     * Each message gets its own new message id, so two channels produce two separate posts. A
     * failure to get an id aborts the remaining channels with an SQLException.
     */
    private void sendReadyIndicationToTES_withParams(String dateTime, String alarmSerialNumber, String paramAlarmCode) throws java.sql.SQLException
    {
        // Gives the text "true" or "false" for the PresenceVerified element.
        String callerIDnewVerification = new Boolean(callerIDVerifiaction).toString();
        List<String> ipchannelList =  tesDirectUtil.dbApi.tesDirekt_getAllIpChannels();

        while (ipchannelList.size() > 0)
        {
        	String ipChannelNo = ipchannelList.remove(0);

            if (tesDirectUtil.dbApi == null)
            {
                logger.error( "DbApi down, could not get new mewssageID for message because dbapi = null");
                throw new SQLException("DbApi is null");
            }

            String newMessageId;
            try
            {
                newMessageId = tesDirectUtil.dbApi.getNewMessageId();
            }
            catch ( java.sql.SQLException e )
            {
                logger.error( "DbApi down, could not get new mewssageID for message because: " + tesDirectUtil.lessSQLException(e));
                throw new SQLException();
            }

            String alarmMessage =    "<ActionMessage>"+
						    	                 "<Protocol>STT_TESDIREKT</Protocol>"+
						    	                 "<PersonKey>"+
						    	                         "<AlarmCode>" + paramAlarmCode + "</AlarmCode>"+
						    	                 "</PersonKey>"+
						    	                 "<AlarmNr>" + alarmSerialNumber + "</AlarmNr>"+
						    	                 "<RegType>0033</RegType>"+
						    	                 "<PersonnelID></PersonnelID>"+
						    	                 "<PersonnelCode>"+personalCode+"</PersonnelCode>"+
						    	                 "<ActionCode></ActionCode>"+
						    	                 "<RelativeTime></RelativeTime>"+
						    	                 "<AdjustedTime></AdjustedTime>"+
						    	                 "<AdjustedDateTime>"+dateTime+"</AdjustedDateTime>"+
						    	                 "<RegistrationMethod>PhoneVoiceResponse</RegistrationMethod>"+
						    	                 "<PresenceVerified>" + callerIDnewVerification + "</PresenceVerified>"+
						    	                 "<PresenceVerificationId>" + incomingNumber + "</PresenceVerificationId>"+
		    	                         "</ActionMessage>";

            	String totalMessage = createMessage( "IP", ipChannelNo, newMessageId, alarmMessage);
            	sendXMLToGeneralQueueHandler(totalMessage);
        }
    }

    /**
     * Sends the visit-start indication. It first takes a new alarm serial number from the database
     * and stores it in the alarmSerialNumber field. It then posts one message per IP channel, each
     * with its own message id and a fresh corrected time.
     */
    private void sendPresenceIndicationToTES() throws java.sql.SQLException
    {
        // get unique serial key from db...
        alarmSerialNumber = tesDirectUtil.dbApi.getNewAlarmNr();
        logger.debug("alarmSerialNumber=" + alarmSerialNumber);

        List<String> ipchannelList =  tesDirectUtil.dbApi.tesDirekt_getAllIpChannels();

        while (ipchannelList.size() > 0)
        {
            String ipChannelNo = ipchannelList.remove(0);
            // Id and time are fetched inside the loop, so each channel's message can carry a
            // slightly different time.
            String callerIDnewVerification = new Boolean(callerIDVerifiaction).toString();
            String newMessageId = tesDirectUtil.dbApi.getNewMessageId();
            String dateTime = tesDirectUtil.dbApi.getCorrectedCurrentDateTime();

            // Same layout as the ready indication, except for RegType and the use of the
            // alarmSerialNumber field just assigned.
            String alarmMessage =    "<ActionMessage>"+
										     "<Protocol>STT_TESDIREKT</Protocol>"+
										     "<PersonKey>"+
										             "<AlarmCode>"+alarmCode+"</AlarmCode>"+
										     "</PersonKey>"+
										     "<AlarmNr>" + alarmSerialNumber + "</AlarmNr>"+
										     "<RegType>0031</RegType>"+
										     "<PersonnelID></PersonnelID>"+
										     "<PersonnelCode>"+personalCode+"</PersonnelCode>"+
										     "<ActionCode></ActionCode>"+
										     "<RelativeTime></RelativeTime>"+
										     "<AdjustedTime></AdjustedTime>"+
										     "<AdjustedDateTime>"+dateTime+"</AdjustedDateTime>"+
										     "<RegistrationMethod>PhoneVoiceResponse</RegistrationMethod>"+
										     "<PresenceVerified>" + callerIDnewVerification + "</PresenceVerified>"+
										     "<PresenceVerificationId>" + incomingNumber + "</PresenceVerificationId>"+
									     "</ActionMessage>";

            String totalMessage = createMessage( "IP", ipChannelNo, newMessageId, alarmMessage);
            sendXMLToGeneralQueueHandler(totalMessage);
        }
    }

    /**
     * Wraps an ActionMessage for delivery. A routing header in double parentheses comes first,
     * followed by an XML Post holding the message id, a database timestamp and the message as
     * Data. The values are inserted as given, without any escaping.
     */
    private String createMessage(String toType, String toChannel, String newMessageId, String message) throws SQLException
    {
        // Fixed routing values: no timeout and priority 3 for every message this class builds.
        final String useTimeout = "0";
        final String timeout = "0";
        final int pri = 3;

        // ((TO_TYPE=IP;TO_DATA=1;useTimeout=0;timeout=0;alarmPriority=3))
    	String output =  "((TO_TYPE=" + toType + ";TO_DATA=" + toChannel +
			    	         ";useTimeout=" + useTimeout +
							 ";timeout="+timeout+
							 ";alarmPriority="+pri+
							 "))"+
	                 "<?xml version=\"1.0\"?>" +
	                 "<Post>" +
	                 "<MessageID>"+newMessageId+"</MessageID>" +
	                 "<DateTime>"+getCurrentDateTime()+"</DateTime>" +
	                 "<Data>"+
	                         message+
					"</Data>" +
				 "</Post>";
    	return output;
    }

    /**
     * Posts one wrapped message to the general handler queue through queueApi, passing dbApi
     * along. A failure is logged and rethrown, so the caller's handler gives the spoken feedback.
     */
    private void sendXMLToGeneralQueueHandler(String xmlMessage) throws SQLException
    {
        logger.debug("sendXMLToGeneralQueueHandler(), sending xml to generalQueueHandler");
        try
        {
            tesDirectUtil.queueApi.postMsg( GENERAL_HANDLER_INPUT_QUEUE, xmlMessage, tesDirectUtil.dbApi );
        }
        catch ( java.sql.SQLException ex )
        {
        	logger.debug("Kunde ej skicka meddelande till generalQueueHandler-k\ufffdn p.g.a.: " + tesDirectUtil.lessSQLException(ex));
            throw ex;
        }
    }

    /**
     * Takes the current time from the database's corrected clock rather than the local clock, so
     * all message times share one source.
     */
    private String getCurrentDateTime() throws SQLException
    {
        String currentDate = "";

        currentDate = tesDirectUtil.dbApi.getCorrectedCurrentDateTime();
        return currentDate;
    }

    /**
     * Collects action codes typed on the keypad, each ended by * or #. It returns once a # ends
     * input with at least one code stored. For example, * 1 2 * 3 # returns ["12", "3"], while a #
     * with no codes yet is ignored.
     */
    private List<String> recordActions() throws AgiException
    {
        logger.debug("recordActions()");

        RecordActionState recordState = RecordActionState.WAIT_DTMFSTART;
        boolean done = false;
        // Starts as * to count the key already read in registerActions, so the first pass moves
        // straight to WAIT_DTMFKEY without waiting.
        char answerKey = '*';
        String number = "";
        List<String> numberList = new LinkedList<String>();

        logger.debug("before while");

        while (!done)
        {
        	logger.debug("1");
            // waitForDigit returns 0 when its 20-second timeout passes, so this loop keeps waiting
            // until a real key arrives.
            while ((answerKey == 0) && (recordState != RecordActionState.END_OF_RECORDING))
            {
                logger.debug("while answerKey==0 BEFORE CALL TO WAITFORDIGIT");
                answerKey = agiChannel.waitForDigit(20000); // 20 sek paus
                logger.debug("while answerKey==0 AFTER CALL TO WAITFORDIGIT");
            }

            logger.debug("2");
            switch(recordState)
            {
                case WAIT_DTMFSTART:
                {
                    logger.debug("state wait_dtmfstart");

                    if (answerKey == '#')              // start/stopinsinspelning keys
                        recordState = RecordActionState.END_OF_RECORDING;
                    else
                    if (answerKey == '*')
                        recordState = RecordActionState.WAIT_DTMFKEY;

                    break;
                }

                case WAIT_DTMFKEY:
                {
                    logger.debug("state wait_dtmfkey");

                    // A * or # closes the current code if one was typed. Only # with at least one
                    // stored code ends entry; any other key is appended as a digit.
                    if ( (answerKey == '*') || (answerKey == '#') )
                    {
                        if (number != "")
                        {
                        	numberList.add(number);
                        	number = "";
                        }

                        if (numberList.size() > 0)
                        {
                            if (answerKey == '#')
                                recordState = RecordActionState.END_OF_RECORDING;
                        }
                    }
                    else
                        number = number + answerKey;
                    break;
                }

                case END_OF_RECORDING:
                {
                    logger.debug("state end_of_recording");
                    done = true;
                }
            }
            // Reset so the next pass waits for a new key instead of reusing the one just handled.
            answerKey = '\0';
        }

     	logger.debug("end of spela in");
        return numberList;
    }

    /**
     * Reads each code back digit by digit, with a one-second pause after each code so separate
     * codes can be told apart.
     */
    private void replayRecordedActions(List<String> actions) throws AgiException
    {
        for (int i=0; i < actions.size(); i++)
        {
        	String code = actions.get(i);  // get entry
        	sayNumbers(code);
        	pausSec(1);                            // 1 sek paus mellan koder
        }
    }

    /**
     * Speaks each character separately, so "12" is heard as one, two rather than twelve.
     */
    private void sayNumbers(String code) throws AgiException
    {
    	for (int j=0; j < code.length(); j++)   // sifferka numreringskoden
        {
    		String charString = "" + code.charAt(j);  // extrahera en siffra/char i koden
    		agiChannel.sayNumber(charString);       // speca siffran
        }
    }

    /**
     * Posts one action message per action code and per IP channel; two codes and three channels
     * give six posts, each with its own id. The actions list is emptied as a side effect. The
     * alarm serial number is read again from the presence row, so that row must still exist.
     */
    private void sendActionsToTES(List<String> actions) throws java.sql.SQLException
    {
        alarmSerialNumber = tesDirectUtil.dbApi.tesDirekt_getAlarmSerialNumberFromPresenceIndication(personalCode, alarmCode);
        String callerIDnewVerification = new Boolean(callerIDVerifiaction).toString();

        if (alarmSerialNumber.equals(""))
        {
            // not found...
        }

        String actionCode = "";
        // The size is saved first because remove(0) below shrinks the list on every pass.
        int imax = actions.size();

        List<String> ipchannelList = tesDirectUtil.dbApi.tesDirekt_getAllIpChannels();

        for (int i=0; i < imax; i++)
        {
            actionCode = actions.remove(0);

            // A fresh copy per action code, because the inner loop consumes it and the channel
            // list must be reused for the next code.
            List<String> ipChannelListClonedList = new LinkedList<String>();
            ipChannelListClonedList.addAll(ipchannelList);
            while ( ipChannelListClonedList.size() > 0)
            {
                String ipChannelNo = ipChannelListClonedList.remove(0);
                String newMessageId = tesDirectUtil.dbApi.getNewMessageId();
                String dateTime = tesDirectUtil.dbApi.getCorrectedCurrentDateTime();

                String alarmMessage =    "<ActionMessage>"+
    		    	                         "<Protocol>STT_TESDIREKT</Protocol>"+
    		    	                         "<PersonKey>"+
    		    	                                 "<AlarmCode>" + alarmCode + "</AlarmCode>"+
    		    	                         "</PersonKey>"+
    		    	                         "<AlarmNr>" + alarmSerialNumber + "</AlarmNr>"+
    		    	                         "<RegType>0036</RegType>"+
    		    	                         "<PersonnelID></PersonnelID>"+
    		    	                         "<PersonnelCode>"+personalCode+"</PersonnelCode>"+
    		    	                         "<ActionCode>" + actionCode + "</ActionCode>"+
    		    	                         "<RelativeTime></RelativeTime>"+
    		    	                         "<AdjustedTime></AdjustedTime>"+
    		    	                         "<AdjustedDateTime>"+dateTime+"</AdjustedDateTime>"+
    		    	                         "<RegistrationMethod>PhoneVoiceResponse</RegistrationMethod>"+
    		    	                         "<PresenceVerified>" + callerIDnewVerification + "</PresenceVerified>"+
    		    	                         "<PresenceVerificationId>" + incomingNumber + "</PresenceVerificationId>"+
    	    	                         "</ActionMessage>";

                    String totalMessage = createMessage("IP", ipChannelNo, newMessageId, alarmMessage);
                    sendXMLToGeneralQueueHandler(totalMessage);
            }
        }
    }

}
