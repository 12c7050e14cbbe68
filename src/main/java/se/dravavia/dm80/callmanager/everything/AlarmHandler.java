/*
 * Answers an incoming alarm call on an Asterisk channel through FastAGI and runs a DTMF dialogue
 * with the calling unit as a state machine inside service. Each call goes from answering and line
 * registration, through protocol detection, message reading, classification, checksum check,
 * decoding and acknowledgement, to alarm handling, and then loops back for the next message until
 * a closing message, a final alarm, too many broken messages or an error reaches
 * ALARM_ENDOFREQUESTS. Protocol-specific request strings and checksum or decryption routines are
 * looked up by name through ProtocolBase.GetField and GetMethod, keyed by the protocol number 1, 2
 * or 3. DbApi records channel use, line usage and waiting times, and each decoded message is
 * handed to a fresh CommonAlarmHandling that sets up and handles the alarm. The constructor reads
 * timing and feature settings and opens the database API; shutdown, called when service ends,
 * releases the channels and closes the database.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.HangupCause;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.live.NoSuchChannelException;

import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.AlarmSwitch;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.AntennaDecoder;
import se.dravavia.dm80.common.decoders.P100Decoder;
import se.dravavia.dm80.common.decoders.SttDecoder;
import se.dravavia.dm80.common.logger.CustomLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.messages.MessageException;
import se.dravavia.dm80.common.protocol.ProtocolBase;

/**
 * Class that handles incoming calls from certain channels (telephone line number). The class will receive DTMF and act according to a state
 * machine.
 */
public class AlarmHandler {

    /**
     * States of the call dialogue in service. ALARM_INIT answers and registers the line,
     * ALARM_DETERMINE_PROTOCOL sends each protocol's message request until a unit replies,
     * ALARM_GET_DTMFTONES reads a message, ALARM_CHECK_IF_LASTMESSAGE classifies it,
     * ALARM_VERIFYCHECKSUM_AND_RESPOND verifies, decodes and acknowledges it,
     * ALARM_DUPLICATE_CHECK and ALARM_HANDLE_MESSAGETYPE act on it, ALARM_RETRY_BROKEN_MESSAGE and
     * ALARM_PAUS_BEFORE_NEXTMESSAGE lead back to detection, and ALARM_ENDOFREQUESTS cleans up and
     * ends the call.
     */
    public enum AnswerState {
        ALARM_CHECK_IF_LASTMESSAGE,
        ALARM_DETERMINE_PROTOCOL,
        ALARM_ENDOFREQUESTS,
        ALARM_GET_DTMFTONES,
        ALARM_HANDLE_MESSAGETYPE,
        ALARM_INIT,
        ALARM_NODTMF_ERROR,
        ALARM_PAUS_BEFORE_NEXTMESSAGE,
        ALARM_RETRY_BROKEN_MESSAGE,
        ALARM_VERIFYCHECKSUM_AND_RESPOND,
        ALARM_DUPLICATE_CHECK
    }

    private static Integer[] AVAILABLE_PROTOCOLS = {1, 2, 3};
    /**
     * These DTMF timing values are static but are assigned in the constructor, so each new
     * AlarmHandler overwrites the values seen by every instance.
     */
    private static int DTMF_requestTimeOutInSeconds;
    private static int DTMF_lengthOfDTMFTone;
    private static int DTMF_timeBetweenTonesInMs;
    private static int DTMF_timeOutForEachDigitInMilliSeconds;
    /**
     * Milliseconds slept in ALARM_PAUS_BEFORE_NEXTMESSAGE before detection runs again and asks the
     * unit for its next message.
     */
    private static int PAUS_BETWEEN_DTMF_MESS_MS;
    private int LANGUAGE_ID;
    /**
     * Only read when ANTENNA_WITH_CAMILLO is on; then it decides, together with AntennaTyp,
     * whether an antenna message's checksum is verified.
     */
    private boolean ANTENNA_CHECKSUM;
    /**
     * Off means AntennaTyp is fixed to "C028D" at detection and every antenna message gets its
     * checksum verified; on means the unit's reply decides.
     */
    private boolean ANTENNA_WITH_CAMILLO;
    /**
     * Milliseconds slept after answering, before the first protocol request is played to the unit.
     */
    private int TIMEOUT_BEFORE_STARTSIGNAL;
    /**
     * Zero turns off the software version query at the end of a call; any other value is passed to
     * dbApi.checkStoreSoftwareLevel.
     */
    private int STORE_SOFTWARE_LEVEL;
    /**
     * Protocol numbers as strings in priority order. It is fetched again from the database on each
     * detection pass and emptied by it, since each tried entry is removed from the front.
     */
    List<String> protocols = null;
    List<ActionGeneric> actionList = null;
    private AgiChannel currentAgiChannel;
    private AgiRequest currentAgiRequest;
    private String currentAlarmCode = "";
    private String currentAlarmType = "";
    String currentAlarmHandlerPhoneNumber;
    private String currentAlarmNr = "";
    private DbApi dbApi;
    private final String dbPasswd;
    private final String dbUrl;
    private final String dbUser;
    /**
     * Decrypted form of the current message; it is the input to the decoders and to the duplicate
     * key.
     */
    String decryptedIncomingMessage = null;
    /**
     * Decrypted message used only for the protocol 2 checksum check.
     */
    String TempDecryptedIncomingMessage = null;
    /**
     * Duplicate key of the last protocol 1 message starting with "D0", compared in
     * ALARM_DUPLICATE_CHECK.
     */
    String duplicateincomingmessage = null;
    String Tempvar = null;
    private boolean insert = false;
    AsteriskChannel incomingChannel = null;
    private String incomingChannelName;
    private String ISDNDAHDI = "DAHDI/i1/-";
    /**
     * Result of the last handleAlarm call; it gates the software version query and the DTMF hangup
     * in the end state.
     */
    boolean larmAlarmHandledSuccessfully;
    /**
     * Database channel id of the answered line, -1 until ALARM_INIT finds it; it marks the channel
     * in use and free and keys the line usage records.
     */
    private int lineNumber;
    private final SttLogger logger = SttLogger.getLogger(getClass());
    private SttLogger magnusDebug;
    /**
     * Limit compared with the call-wide retry count in ALARM_RETRY_BROKEN_MESSAGE; once the count
     * reaches it the call ends.
     */
    private final int numberOfRetriesOfBrokenMessage;
    /**
     * Minimum digit count of an antenna alarm code; zero turns the length check off.
     */
    private final int numberDigitsAntenna;
    AsteriskChannel outgoingChannel = null;
    /**
     * Set when the last handled message was a plain ALARM_MESSAGE. The next
     * ALARM_DETERMINE_PROTOCOL then ends the call instead of asking for more, and the end state
     * may hang up with DTMF.
     */
    private boolean sistaLarmetVarAvTypD1;
    /**
     * Set when the unit's message was classified NON_EXISTING_FUNCTION, meaning it had nothing
     * more to send; it also lets the end state hang up with DTMF.
     */
    private boolean sistaMsgVarEttAvslutsMsg;
    private AnswerState state;
    /**
     * When on, the channel name is built from the fixed DAHDI prefix and the dahdi_channel
     * variable instead of taken from the AGI channel.
     */
    private boolean DAHDI_WITH_ISDN = false;
    /**
     * Reset at each detection pass and set from the message only for the software level check at
     * the end.
     */
    private boolean voiceMode = false;
    CustomLogger cl = new CustomLogger();
    /**
     * Reply to the protocol 2 message request, kept to choose checksum handling and passed to
     * AntennaDecoder; without Camillo it is fixed to "C028D".
     */
    public String AntennaTyp = "";
    /**
     * One instance per decoded message; the previous one is shut down before a new one is made,
     * and shutdown closes the last one.
     */
    private CommonAlarmHandling commonAlarmHandler;

    /**
     * Constructor of class.
     *
     * @throws IOException
     * @throws SQLException
     */
    public AlarmHandler() throws IOException, SQLException {

        //Reads settings.
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();

        // All settings are read once when the handler is built; changes made to
        // CallManagerSettings later do not reach an existing handler.
        numberOfRetriesOfBrokenMessage = cmSettings.get(CallManagerSettings.CallManagerInt.numberOfRetriesOfBrokenMessage);
        PAUS_BETWEEN_DTMF_MESS_MS = cmSettings.get(CallManagerSettings.CallManagerInt.PAUS_BETWEEN_DTMF_MESS_MS);
        DTMF_requestTimeOutInSeconds = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_requestTimeOutInSeconds);
        DTMF_timeOutForEachDigitInMilliSeconds = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_timeOutForEachDigitInMilliSeconds);
        DTMF_timeBetweenTonesInMs = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_timeBetweenTonesInMs);
        DTMF_lengthOfDTMFTone = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_lengthOfDTMFTone);
        LANGUAGE_ID = cmSettings.get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);
        TIMEOUT_BEFORE_STARTSIGNAL = cmSettings.get(CallManagerSettings.CallManagerInt.TIMEOUT_BEFORE_STARTSIGNAL);
        STORE_SOFTWARE_LEVEL = cmSettings.get(CallManagerSettings.CallManagerInt.STORE_SOFTWARE_LEVEL);
        numberDigitsAntenna = cmSettings.get(CallManagerSettings.CallManagerInt.numberDigitsAntenna);

        ANTENNA_CHECKSUM = cmSettings.get(CallManagerSettings.CallManagerBool.ANTENNA_CHECKSUM);
        ANTENNA_WITH_CAMILLO = cmSettings.get(CallManagerSettings.CallManagerBool.ANTENNA_WITH_CAMILLO);
        DAHDI_WITH_ISDN = cmSettings.get(CallManagerSettings.CallManagerBool.DAHDI_WITH_ISDN);

        // The database location and user are fixed here rather than read from CallManagerSettings.
        dbUrl = "jdbc:mariadb://localhost:3306/stt";
        dbUser = "sttdbuser";
        dbPasswd = "<DB_PASSWORD>";

        //Local log.
        logger.info("Startup parameters:");
        logger.info("PAUS_BETWEEN_DTMF_MESS_MS = " + PAUS_BETWEEN_DTMF_MESS_MS);
        logger.info("Number of retries when broken DTMF-message: " + numberOfRetriesOfBrokenMessage);
        logger.info("DTMF_requestTimeOutInSeconds = " + DTMF_requestTimeOutInSeconds);
        logger.info("DTMF_timeOutForEachDigitInMilliSeconds = " + DTMF_timeOutForEachDigitInMilliSeconds);
        logger.info("DTMF_timeBetweenTonesInMs = " + DTMF_timeBetweenTonesInMs);
        logger.info("DTMF_lengthOfDTMFTone = " + DTMF_lengthOfDTMFTone);
        logger.info("LANGUAGE_ID = " + LANGUAGE_ID);
        logger.info("ANTENNA_CHECKSUM = " + ANTENNA_CHECKSUM);
        logger.info("TIMEOUT_BEFORE_STARTSIGNAL = " + TIMEOUT_BEFORE_STARTSIGNAL);
        logger.info("STORE_SOFTWARE_LEVEL = " + STORE_SOFTWARE_LEVEL);
        logger.info("DAHDI_WITH_ISDN = " + DAHDI_WITH_ISDN);

        // The DbApi opened here is used by every state of service and is closed and nulled by
        // shutdown, so it lasts for one call.
        dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
    }
    
    /**
     * Runs shutdown when the object is garbage collected, in case service did not get to its own
     * shutdown; fields already nulled are skipped there.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        
        System.out.println("AlarmHandler: finalize()");
        this.shutdown();
    }

    /**
     * Maps a ChannelState to a short label for logs, for example UP gives "up"; a state without a
     * case yields a text that includes the state itself.
     */
    String getChannelStateString(ChannelState state) {
        String answer = "";
        switch (state) {
            case BUSY:
                answer = "Busy";
                break;
            case DIALING:
                answer = "Dialing";
                break;
            case DOWN:
                answer = "down";
                break;
            case HUNGUP:
                answer = "hungup";
                break;
            case OFFHOOK:
                answer = "off_hook";
                break;
            case RING:
                answer = "ring";
                break;
            case RSRVD:
                answer = "rsrvd";
                break;
            case UP:
                answer = "up";
                break;
            case RINGING:
                answer = "ringing";
                break;
            case DIALING_OFFHOOK:
                answer = "dialing_offhook";
                break;
            case PRERING:
                answer = "prering";
                break;
            default:
                answer = "default case taken, no case matching state=" + state;
                break;
        }
        return answer;
    }

    /**
     * Runs the whole dialogue of one answered call. Local variables hold per-call progress such as
     * the detected protocol, the retry and success counters and the last duplicate key, while
     * fields carry what the decoders and shutdown need. The loop runs until ALARM_ENDOFREQUESTS
     * clears keepRequesting; the finally block frees the line if an exception left the loop early
     * and then calls shutdown.
     */
    public void service(AgiRequest agiRequest, AgiChannel agiChannel, DefaultAsteriskServer asteriskServer)
            throws SttException, IOException, SQLException {

        //Save parameters in class members
        this.currentAgiRequest = agiRequest;
        this.currentAgiChannel = agiChannel;

        //Init variables

        lineNumber = -1;

        //Create date for this event.
        Date timeOfAlarmCall = dbApi.getCorrectedCurrentDate();
        
        GenericMessage incomingMessage = null;
        String lastIncomingMessage = null;
        

        long relativeTime = 0;

        //Some variables what is going on.
        boolean channelIsUp = true;
        boolean keepRequesting = true;
        String dtmfIncomingMessage = ""; //String to hold dtmf data incoming from remote unit, empty if no data incoming
        // Stays -1 until ALARM_INIT reads it from the database; only state 2 lets an
        // ALARM_MESSAGE_WITH_DATA be stored and handled.
        int systemState = -1;
        AlarmSwitch.AlarmSwitchMessageType messageType = null;
        int phoneLineUsageID = -1;
        currentAlarmHandlerPhoneNumber = "";
        Boolean verifiedChecksum = false;
        int statusMessagesSuccessfullyRead = 0;
        // Counts empty, rejected and too-short messages over the whole call, not per message, and
        // is never reset inside service.
        int statusMessageRetries = 0;
        currentAlarmNr = "";
        larmAlarmHandledSuccessfully = false;
        // After detection, 1, 2 or 3 selects the ProtocolBase entry used for every field and
        // method lookup; -1 before that.
        int currentProtocol = -1;
        String dtmf1 = "";

        //initial state
        state = AnswerState.ALARM_INIT;

        // The try only pairs with the finally block below, so any exception not caught inside a
        // state still frees the line and runs shutdown.
        try {
        while (keepRequesting) {
            switch (state) {

                case ALARM_INIT:

                    // Kolla om webgui har stoppat callmanager
                    try {
                        // Without a database the call is neither answered nor registered; it goes
                        // straight to the end state.
                        if (dbApi == null) {
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                            break;
                        } else if (dbApi.getSystemPaused() == true) {
                            logger.debug("System is paused (from webgui), call will be hungup");
                            agiRequest = null;
                            try {
                                agiChannel.answer();
                                agiChannel.hangup();
                            } catch (AgiException aex) {
                            }
                            agiChannel = null;
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                            break;
                        }
                    } catch (SQLException sqlEx1) {
                        // A failed pause query also ends the call.
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                        break;
                    }

                    if (dbApi != null) {
                        systemState = 2;
                        try {
                            systemState = dbApi.getSystemState();
                        } catch (SQLException se1) {
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                            break;
                        }
                        try {
                            // Both end-of-call flags start cleared; the end state reads them to
                            // decide on a DTMF hangup.
                            sistaLarmetVarAvTypD1 = false;
                            sistaMsgVarEttAvslutsMsg = false;
                            agiChannel.answer();

                            // With ISDN the name is the fixed prefix plus the dahdi_channel
                            // variable, for example a value of 3 gives "DAHDI/i1/-3", and the live
                            // channel is looked up through the ISDN variant; otherwise the AGI
                            // channel name is used as it is.
                            if (DAHDI_WITH_ISDN) {
                                incomingChannelName = "DAHDI/i1/-".concat(agiChannel.getFullVariable("${CHANNEL(dahdi_channel)}"));
                                ISDNDAHDI.concat(agiChannel.getFullVariable("${CHANNEL(dahdi_channel)}"));
                            } else {
                                incomingChannelName = agiChannel.getName();
                            }

                            logger.debug("Linjen heter: " + incomingChannelName + " " + agiChannel.getFullVariable("${CHANNEL(dahdi_channel)}"));
                            timeOfAlarmCall = dbApi.getCorrectedCurrentDate();
                            logger.debug("Answered incoming call on channel: " + incomingChannelName
                                    + " on date: " + DateFormat.getDateInstance().format(timeOfAlarmCall));

                            // Wait before sending the start signal
                            Thread.sleep(TIMEOUT_BEFORE_STARTSIGNAL);

                            if (DAHDI_WITH_ISDN) {
                                logger.debug("DAHDI_WITH_ISDN incomingChannelName " + incomingChannelName);
                                incomingChannel = AsteriskAnalogChannel.getChannelFromAsteriskServerwithISDN(incomingChannelName, asteriskServer, logger);
                            } else {
                                incomingChannel = AsteriskAnalogChannel.getChannelFromAsteriskServer(incomingChannelName, asteriskServer, logger);
                            }

                            // Without the matching live channel no DTMF can be played to the unit,
                            // so the call ends.
                            if (incomingChannel != null) {

                                if (dbApi != null) {
                                    // The channel id found here is marked in use and given a line
                                    // test result before the checks below; ALARM_ENDOFREQUESTS
                                    // later marks it free again.
                                    lineNumber = dbApi.getChannelIdFromChannelName(incomingChannelName);
                                    dbApi.setChannelInUse(lineNumber, true);
                                    dbApi.setPhoneLineTestResult(systemState, lineNumber, 1);
                                    // SIP channels are registered but not served; the call ends
                                    // right away.
                                    if (incomingChannelName.contains("SIP")) {
                                        logger.debug("SIP" + incomingChannelName);
                                        state = AnswerState.ALARM_ENDOFREQUESTS;
                                    } else if (lineNumber == -1) {
                                        logger.fatal("ERROR corrupt config");
                                        state = AnswerState.ALARM_ENDOFREQUESTS;
                                        throw new SttException("Check AsteriskChannels in Db, couldn't find channel: " + incomingChannelName);
                                    } else {
                                        //Starta linjeanvändning och spara id
                                        if (dbApi != null) {
                                            // The usage id returned here links later alarm codes
                                            // and waiting times to this call.
                                            phoneLineUsageID = dbApi.startPhoneLineUsage(systemState, lineNumber);
                                            state = AnswerState.ALARM_DETERMINE_PROTOCOL;
                                        } else {
                                            state = AnswerState.ALARM_ENDOFREQUESTS;
                                        }
                                    }

                                } else {
                                    state = AnswerState.ALARM_ENDOFREQUESTS;
                                }


                            } else {
                                logger.fatal("Couldn't find incoming channel. Check configuration of in/out channels.");
                                state = AnswerState.ALARM_ENDOFREQUESTS;
                            }
                        } catch (SQLException se1) {
                            // Any failure while answering or registering leads to the end state,
                            // which still runs its clean-up and hangs up.
                            logger.fatal("ERROR N\ufffdgot av SQL-anropen dog pga: " + se1.getMessage());
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                        } catch (SttException se1) {
                            logger.fatal("ERROR Fel pga: " + se1.getMessage());
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                        } catch (InterruptedException ie) {
                            logger.fatal("ERROR pga: " + ie.getMessage());
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                        } catch (ManagerCommunicationException mce) {
                            logger.fatal("ERROR pga: " + mce.getMessage());
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                        } catch (AgiException ae) {
                            logger.fatal("ERROR Kunde inte svara p\ufffd kanalen pga:" + ae.getMessage());
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                        }
                    } else { //if(dbApi != null)
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                    }

                    break;

                case ALARM_DETERMINE_PROTOCOL:

                    // voiceMode is cleared for each new message so a value from an earlier message
                    // is not reused.
                    voiceMode = false;

                    // After a plain ALARM_MESSAGE the unit is not asked again; the size check
                    // below also skips detection while this flag is set, so the end state follows.
                    if (sistaLarmetVarAvTypD1) {
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                    }

                    // Get the protocols in priority order
                    protocols = dbApi.getProtocolPriority();

                    // Protocols are tried in database order. Every later message of the same call
                    // goes through this detection again, so the request is replayed for each
                    // message.
                    int size = protocols.size();
                    int order = 0;
                    if (size > 0 && sistaLarmetVarAvTypD1 != true) {

                        for (int i = 0; i < size; i++) {

                            // Each pass takes and removes the front entry, so after size passes
                            // the list is empty; an entry that is not a number throws
                            // NumberFormatException, which leaves service through its finally
                            // block.
                            currentProtocol = Integer.parseInt(protocols.remove(0));
                            logger.debug("Testing to see if calling unit is Protocol: #" + ProtocolBase.GetField(currentProtocol, "PROTOCOL_NAME", logger));
                            // Send MESSAGE_REQUEST for deciding protocol, retry up to 3 times
                            String dtmf = (String) ProtocolBase.GetField(currentProtocol, "MESSAGE_REQUEST", logger);
                            String dtmfWithChecksum = dtmf;
                            // Protocols 2 and 3 append a checksum to the request through their
                            // addChecksum method; protocol 1 sends the request as stored.
                            if (currentProtocol == 2) {
                                dtmfWithChecksum = (String) ProtocolBase.GetMethod(currentProtocol,
                                        "addChecksum", new Class[]{dtmf.getClass()}, new Object[]{dtmf}, logger);
                                logger.debug("DTMF from protocol MESSAGE_REQUEST is with checkSum " + dtmfWithChecksum);

                            } else if (currentProtocol == 3) {
                                dtmfWithChecksum = (String) ProtocolBase.GetMethod(currentProtocol,
                                        "addChecksum", new Class[]{dtmf.getClass()}, new Object[]{dtmf}, logger);
                            }
                            // Up to three tries per protocol, waiting 1000, 1100 and 1200 ms
                            // before each play.
                            for (int retry = 0; retry < 3; retry++) {

                                try {
                                    Thread.sleep((int) 1000 + retry * 100);
                                    se.dravavia.dm80.common.protocol.ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel,
                                            DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                                } catch (SttException se1) {
                                    // A play failure sets the end state unless a reply read below
                                    // sets another one; either way the state change leaves both
                                    // loops.
                                    logger.fatal("ERROR " + se1.getMessage());
                                    state = AnswerState.ALARM_ENDOFREQUESTS;
                                } catch (InterruptedException ew2) {
                                }

                                dtmfIncomingMessage = "";

                                switch (currentProtocol) {

                                    // An STT unit's reply to the request is already its first
                                    // message, so it goes straight to classification.
                                    case 1: //for STT

                                        try {
                                            dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds,
                                                    DTMF_timeOutForEachDigitInMilliSeconds);
                                            logger.debug("DTMF->DM80: " + dtmfIncomingMessage);
                                        } catch (SttException se1) {
                                            logger.fatal("ERROR " + se1.getMessage());
                                            state = AnswerState.ALARM_ENDOFREQUESTS;
                                        }

                                        if (dtmfIncomingMessage.length() > 0) { //got some dtmf tones

                                            logger.debug("This is protocol #" + currentProtocol + " STT.");
                                            state = AnswerState.ALARM_CHECK_IF_LASTMESSAGE;
                                            break;
                                        }
                                        break;

                                    // For protocol 2 the reply is kept as AntennaTyp and the unit
                                    // is then sent ALARM_REQUEST with a checksum; the alarm
                                    // message itself is read in ALARM_GET_DTMFTONES.
                                    case 2: //for Antenna

                                        try {
                                            dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds,
                                                    DTMF_timeOutForEachDigitInMilliSeconds);
                                            AntennaTyp = dtmfIncomingMessage;

                                            if(!ANTENNA_WITH_CAMILLO) {
                                                AntennaTyp = "C028D";
                                                logger.debug("DTMF->DM80: "+"ANTENNA_WITH_WITOUT_CAMILLO" + AntennaTyp);
                                            }

                                            logger.debug("DTMF->DM80: " + dtmfIncomingMessage + " AntennaTyp " + AntennaTyp);

                                            if (dtmfIncomingMessage.length() > 0) { //got some dtmf tones

                                                logger.debug("This is protocol #" + currentProtocol + " Antenna. Now sending ALARM_REQUEST...");

                                                dtmf = (String) ProtocolBase.GetField(currentProtocol, "ALARM_REQUEST", logger);
                                                dtmfWithChecksum = (String) ProtocolBase.GetMethod(currentProtocol,
                                                        "addChecksum", new Class[]{dtmf.getClass()}, new Object[]{dtmf}, logger);
                                                se.dravavia.dm80.common.protocol.ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel,
                                                        DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);

                                                // send request in order to get _next_ message
                                                state = AnswerState.ALARM_GET_DTMFTONES;
                                            }
                                        } catch (SttException se1) {
                                            logger.fatal("ERROR " + se1.getMessage());
                                            state = AnswerState.ALARM_ENDOFREQUESTS;
                                            break;
                                        }
                                        break;

                                    // For P100 the reply kept in dtmfIncomingMessage is the
                                    // message itself; ALARM_GET_DTMFTONES does not read again for
                                    // protocol 3.
                                    case 3: //for P100

                                        try {
                                            dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds,
                                                    DTMF_timeOutForEachDigitInMilliSeconds);

                                            if (dtmfIncomingMessage.length() > 0) { //got some dtmf tones

                                                logger.debug("This is protocol #" + currentProtocol + " P100. Now sending ALARM_REQUEST...");

                                                state = AnswerState.ALARM_GET_DTMFTONES;
                                            }
                                        } catch (SttException se1) {
                                            logger.fatal("ERROR " + se1.getMessage());
                                            state = AnswerState.ALARM_ENDOFREQUESTS;
                                            break;
                                        }
                                        break;
                                } // switch(currentProtocol)

                                // leave the retry loop once the state has changed
                                if (state != AnswerState.ALARM_DETERMINE_PROTOCOL) {
                                    // Adding 100 ends the retry loop at once, since retry can no
                                    // longer be below 3.
                                    retry = retry + 100;
                                }

                            } // for(int retry=0; retry<3;retry++)
                            // Any state change, a match or an error, stops trying lower-priority
                            // protocols.
                            if (state != AnswerState.ALARM_DETERMINE_PROTOCOL) {
                                logger.debug("Message matched protocol #" + currentProtocol);
                                break;
                            }

                            logger.debug("Message did not match protocol #" + currentProtocol);

                        } // for(int i=0;i< size;i++)

                        // No unit answered any protocol, so the last reply is empty. The retry
                        // count is set to 3, so if classification leads to
                        // ALARM_RETRY_BROKEN_MESSAGE the call only goes on when
                        // numberOfRetriesOfBrokenMessage is above 3.
                        if (state == AnswerState.ALARM_DETERMINE_PROTOCOL) {
                            statusMessageRetries = 3;
                            logger.error("No protocol seems to match the incoming message. This is the " + statusMessageRetries
                                    + " time this occurs in a row. Moving on...");
                            state = AnswerState.ALARM_CHECK_IF_LASTMESSAGE;
                        }
                    } else if (state == AnswerState.ALARM_DETERMINE_PROTOCOL) {
                        // Reached only with an empty protocol list while still detecting; with
                        // sistaLarmetVarAvTypD1 set the state is already the end state.
                        logger.error("No protocols found in database.");
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                    } // if size > 0

                    break;

                case ALARM_GET_DTMFTONES:
                    try {
                        // Protocol 3 keeps the message read during detection; the other protocols
                        // read a new one here. An empty read is counted as a retry and still goes
                        // on to classification.
                        if(currentProtocol != 3) {
                            dtmfIncomingMessage = "";
                            dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeOutForEachDigitInMilliSeconds);
                            logger.debug("DTMF->DM80: " + dtmfIncomingMessage);
                        }
                        if (dtmfIncomingMessage.length() > 0) {
                            state = AnswerState.ALARM_CHECK_IF_LASTMESSAGE;
                        } else {
                            statusMessageRetries++;
                            logger.fatal("ERROR fick inga dtmf-toner" + "(retryNo=" + statusMessageRetries + ")");
                            state = AnswerState.ALARM_CHECK_IF_LASTMESSAGE;
                        }
                    } catch (SttException se1) {
                        logger.fatal("ERROR " + se1.getMessage());
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                    }
                    break;

                // checkMessageType gets the message as a char array. NON_EXISTING_FUNCTION is
                // taken as the unit's closing message and counted as read, EMPTY_MESSAGE goes to
                // the retry check, and any other type is verified and decoded.
                case ALARM_CHECK_IF_LASTMESSAGE:

                    // check if it is not a normal type of message
                    // it can be a timeout, check to se if it matches a terminating message

                    messageType = (AlarmSwitch.AlarmSwitchMessageType) ProtocolBase.GetMethod(currentProtocol, "checkMessageType",
                            new Class[]{dtmfIncomingMessage.toCharArray().getClass()}, new Object[]{dtmfIncomingMessage.toCharArray()}, logger);

                    // check if this message matches the endMessage
                    if (messageType == AlarmSwitch.AlarmSwitchMessageType.NON_EXISTING_FUNCTION) {

                        sistaMsgVarEttAvslutsMsg = true;
                        statusMessagesSuccessfullyRead++;
                        logger.debug("B#-meddelande" + "(ingen information, betyder att var sista meddelandet dtmf-burken hade)!");
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                    } else if (messageType == AlarmSwitch.AlarmSwitchMessageType.EMPTY_MESSAGE) {
                        logger.debug("Timeout - no DTMF received!");
                        state = AnswerState.ALARM_RETRY_BROKEN_MESSAGE;
                    } else {
                        logger.debug("Annan typ av meddelande (dvs ej B#)!" + " MessageType = " + messageType.toString());
                        state = AnswerState.ALARM_VERIFYCHECKSUM_AND_RESPOND;
                    }
                    break;

                case ALARM_VERIFYCHECKSUM_AND_RESPOND:

                    // Verify checksum
                    if (currentProtocol == 1) {
                        // Protocols 1 and 3 verify the checksum on the raw DTMF string; protocol 2
                        // first decrypts it and verifies the decrypted form.
                        verifiedChecksum = (Boolean) ProtocolBase.GetMethod(currentProtocol, "verifyChecksum",
                                new Class[]{dtmfIncomingMessage.getClass()}, new Object[]{dtmfIncomingMessage}, logger);
                        
                    } else if (currentProtocol == 2) {
                        TempDecryptedIncomingMessage = (String) ProtocolBase.GetMethod(currentProtocol, "decryptMessage",
                                new Class[]{dtmfIncomingMessage.getClass()}, new Object[]{dtmfIncomingMessage}, logger);
                        logger.debug("Return from DecryptMessage: msg=" + TempDecryptedIncomingMessage);
                        // AntennaTyp may be shorter than four characters; charAt(3) is read only
                        // when present. Without Camillo it is fixed to "C028D" at detection.
                        logger.debug("AntennaTyp: " + (AntennaTyp.length() > 3 ? String.valueOf(AntennaTyp.charAt(3)) : AntennaTyp));
                        if(ANTENNA_WITH_CAMILLO) {
                            // With Camillo, the checksum is checked only when ANTENNA_CHECKSUM is
                            // on and AntennaTyp has no '7' at index 3; for example a reply "C0271"
                            // is accepted without verification, while "C028D" is verified.
                            if(ANTENNA_CHECKSUM == true && (AntennaTyp.length() < 4 || AntennaTyp.charAt(3) != '7')) {
                                verifiedChecksum = (Boolean) ProtocolBase.GetMethod(currentProtocol, "verifyChecksum",
                                        new Class[]{TempDecryptedIncomingMessage.getClass()}, new Object[]{TempDecryptedIncomingMessage}, logger);
                                logger.debug("verified ANTENNA_CHECKSUM");
                            } else {
                                verifiedChecksum = true;
                                logger.debug("verified ANTENNA_CHECKSUM == false");
                            }
                        } else {
                           // Without Camillo every antenna message is verified, whatever
                           // ANTENNA_CHECKSUM says.
                           verifiedChecksum = (Boolean) ProtocolBase.GetMethod(currentProtocol, "verifyChecksum",
                                new Class[]{TempDecryptedIncomingMessage.getClass()}, new Object[]{TempDecryptedIncomingMessage}, logger); 
                           logger.debug("verified ANTENNA_CHECKSUM without camillo");
                        }
                    } else if(currentProtocol == 3) {
                        verifiedChecksum = (Boolean) ProtocolBase.GetMethod(currentProtocol, "verifyChecksum",
                                new Class[]{dtmfIncomingMessage.getClass()}, new Object[]{dtmfIncomingMessage}, logger);
                    }

                    // On a bad checksum the unit is sent NEG_ACKNOWLEDGE, with a checksum appended
                    // only for protocol 2, and the message counts as a retry; the break leaves the
                    // switch, so nothing is decoded or handled.
                    if (verifiedChecksum == false) {
                        statusMessageRetries++;
                        logger.fatal("ERROR DTMF-message: checksum is incorrect.");
                        try {
                            String dtmf = (String) ProtocolBase.GetField(currentProtocol, "NEG_ACKNOWLEDGE", logger);
                            String dtmfWithChecksum = dtmf;
                            if (currentProtocol == 2) {
                                dtmfWithChecksum = (String) ProtocolBase.GetMethod(currentProtocol, "addChecksum",
                                        new Class[]{dtmf.getClass()}, new Object[]{dtmf}, logger);
                            }
                            se.dravavia.dm80.common.protocol.ProtocolFunctions.playDtmf(logger, dtmfWithChecksum,
                                    incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                            state = AnswerState.ALARM_RETRY_BROKEN_MESSAGE;
                            break;
                        } catch (SttException e) {
                            logger.fatal("ERROR " + e.getMessage());
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                            break;
                        }
                    } else {
                        logger.debug("Checksum OK");
                    }
                    // Only protocol 1 sets this, so only STT messages pass through
                    // ALARM_DUPLICATE_CHECK.
                    boolean duplicateCheck = false;
                    try {
                        // The raw message is decrypted here for every protocol; for protocol 2
                        // this repeats the decryption done for the checksum.
                        decryptedIncomingMessage =
                                (String) ProtocolBase.GetMethod(currentProtocol, "decryptMessage",
                                new Class[]{dtmfIncomingMessage.getClass()}, new Object[]{dtmfIncomingMessage}, logger);
                                logger.debug("Decrypted: "+decryptedIncomingMessage);
                        // Only protocol 1 uses this key, and only for messages starting with "D0".
                        // The key is the first four characters plus everything from index 7, so
                        // characters 4 to 6 are left out of the comparison. For example
                        // "D012345678" gives "D012" + "678" = "D012678". Messages shorter than 7
                        // characters are not keyed. For other messages the
                        // field keeps the key from the previous message of the call.
                        if (decryptedIncomingMessage.length() >= 7 && decryptedIncomingMessage.charAt(0) == 'D' && decryptedIncomingMessage.charAt(1) == '0') {
                            duplicateincomingmessage = decryptedIncomingMessage.substring(0, 4);
                            Tempvar = decryptedIncomingMessage.substring(7);
                            duplicateincomingmessage += Tempvar;
                        }
                        // decode DTMF-message and create incoming alarm message
                        switch (currentProtocol) {

                            // Each decoder builds a message for this line, call time and language;
                            // a malformed message throws MessageException, which ends the call.
                            case 1:
                                incomingMessage = SttDecoder.decodeFromDtmfMessage(logger, decryptedIncomingMessage, lineNumber, timeOfAlarmCall, LANGUAGE_ID);
                                duplicateCheck = true;
                                break;

                            case 2:
                                incomingMessage = AntennaDecoder.decodeFromDtmfMessage(logger, decryptedIncomingMessage, lineNumber, timeOfAlarmCall, LANGUAGE_ID, AntennaTyp, ANTENNA_WITH_CAMILLO);
                                duplicateCheck = false;
                                break;

                            case 3:
                                incomingMessage = P100Decoder.decodeFromDtmfMessage(logger, decryptedIncomingMessage, lineNumber, timeOfAlarmCall, LANGUAGE_ID);
                                duplicateCheck = false;
                                break;
                        }

                        // The incoming message and channel are written to the logger named
                        // CallTraceDebug for call tracing.
                        magnusDebug = SttLogger.getLogger("CallTraceDebug");
                        magnusDebug.info("Incoming AlarmMessage " + decryptedIncomingMessage + " IncomingChannel " + incomingChannel.getName() + " Date " + dbApi.getCorrectedCurrentDate());
                        cl.shutDownLogger();

                        // The alarm code identifies the unit for line usage, the PT allocation
                        // clean-up in the end state and the stored software version.
                        currentAlarmCode = String.valueOf(incomingMessage.getAlarmCode());

                        logger.debug("ALARMCODE LEN: " + currentAlarmCode.length());
                        // For antenna units a configured digit count rejects short codes as broken
                        // before any ACK; for example with 6 digits required, code 1234 counts as
                        // a retry and the unit is asked again.
                        if(numberDigitsAntenna != 0 && currentProtocol == 2 && currentAlarmCode.length() < numberDigitsAntenna) {
                            logger.debug("ALARMCODE LEN: " + currentAlarmCode.length());
                            statusMessageRetries++;
                            state = AnswerState.ALARM_RETRY_BROKEN_MESSAGE;
                            break;
                        }

                        // The line usage record of this call is tagged with the unit's alarm code.
                        dbApi.updatePhoneLineUsage(phoneLineUsageID, currentAlarmCode);

                        boolean setupOk = true;
                    // Instansiera kopplingsklassen
                        if (commonAlarmHandler != null) {
                            commonAlarmHandler.shutDown();
                        }
                        commonAlarmHandler = new CommonAlarmHandling(dbApi, asteriskServer, true);

                        // setup receives the message, both views of the incoming channel and the
                        // handler's own manager connection; only a true result lets the unit be
                        // acknowledged, otherwise the call ends without an ACK.
                        setupOk = commonAlarmHandler.setup(incomingMessage, incomingChannel, currentAgiChannel, incomingChannelName, setupOk, commonAlarmHandler.managerConnection);
                    
                        logger.debug("commonAlarmHandler.setup " + setupOk + commonAlarmHandler.managerConnection);
                    // Om uppsättningen är ok kan vi gå vidare till att koppla upp allt
                    if (setupOk) {
                        try {
                        // skicka ACK, med checksumma beräknad
                        
                            if(currentProtocol == 2 && incomingMessage.getVoiceMode() == false) {
                                // Antenna units get a separate ACK when the message is not in
                                // voice mode; a checksum is appended only for protocol 2.
                                dtmf1 = (String) ProtocolBase.GetField(currentProtocol, "ACKNOWLEDGE_WITHOUT_SPEECH", logger);
                            } else {
                                dtmf1 = (String) ProtocolBase.GetField(currentProtocol, "ACKNOWLEDGE", logger);
                            }
                            String dtmfWithChecksum = dtmf1;
                            if (currentProtocol == 2) {
                                dtmfWithChecksum = (String) ProtocolBase.GetMethod(currentProtocol, "addChecksum",
                                        new Class[]{dtmf1.getClass()}, new Object[]{dtmf1}, logger);
                            }
                            // The message counts as read before the ACK is played, so a play
                            // failure still leaves it counted.
                            statusMessagesSuccessfullyRead++;
                            se.dravavia.dm80.common.protocol.ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel,
                                    DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                            
                            if (currentProtocol == 2) {
                                // Protocol 2 answers the ACK with its own DTMF, which is read and
                                // discarded here so it is not taken for the next message.
                                AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeOutForEachDigitInMilliSeconds);
                            }

                            magnusDebug = SttLogger.getLogger("CallTraceDebug");
                            magnusDebug.info("Sending ACK on incomingChannel " + incomingChannel.getName() + " Date " + dbApi.getCorrectedCurrentDate());
                            cl.shutDownLogger();

                            // The alarm is handled only after the ACK has been sent; STT messages
                            // first pass the duplicate check.
                            if (duplicateCheck){
                                state = AnswerState.ALARM_DUPLICATE_CHECK;
                            } else {
                                state = AnswerState.ALARM_HANDLE_MESSAGETYPE;
                            }                            

                        } catch (SttException e) {
                            logger.fatal("ERROR " + e.getMessage());
                            state = AnswerState.ALARM_ENDOFREQUESTS;
                            break;
                        }

                    } else {
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                    }



                } catch (MessageException me) {
                    // Decoder failures end the call; the log text names SttDecoder whichever
                    // protocol's decoder failed.
                    logger.fatal("ERROR Fel i meddelande, k\ufffdrde SttDecoder.decodeFromDtmfMessage( " +
                            decryptedIncomingMessage + " , " + lineNumber + " , " +
                            timeOfAlarmCall + " ). Fel pga: " + me.getMessage());
                    state = AnswerState.ALARM_ENDOFREQUESTS;
                }
                break;
                
            // lastIncomingMessage is local to service, so duplicates are found only within one
            // call, and the first keyed message is handled. A message with the same key as the
            // previous one is acknowledged but not handled again: "D012345678" and then
            // "D012999678" both give "D012678", so the second goes straight to the pause.
            case ALARM_DUPLICATE_CHECK:

                if(lastIncomingMessage != null){   
                    logger.info("LastIncommingMessage  != NULL " + lastIncomingMessage + " " + duplicateincomingmessage);

                    if(lastIncomingMessage.equals(duplicateincomingmessage)){

                        logger.info("DUPLICATE message detected, skipping it!.........");
                        state = AnswerState.ALARM_PAUS_BEFORE_NEXTMESSAGE;

                    } else {

                        state = AnswerState.ALARM_HANDLE_MESSAGETYPE;
                        lastIncomingMessage = duplicateincomingmessage;
                    }
                } else {
                    lastIncomingMessage = duplicateincomingmessage;
                    state = AnswerState.ALARM_HANDLE_MESSAGETYPE;
                }
                break;                         
                        

            case ALARM_HANDLE_MESSAGETYPE:

                // The flag is cleared here and set again only for ALARM_MESSAGE, so it reflects
                // the last handled message.
                sistaLarmetVarAvTypD1 = false;
                boolean meddelandeTypOk = false;

                if (messageType == AlarmSwitch.AlarmSwitchMessageType.ALARM_MESSAGE) {

                    meddelandeTypOk = true;
                    currentAlarmNr = incomingMessage.getAlarmSerialNumber();
                    logger.debug("Nuvarande alarmNr = " + currentAlarmNr);
                    sistaLarmetVarAvTypD1 = true;

                } else if (messageType == AlarmSwitch.AlarmSwitchMessageType.ALARM_MESSAGE_WITH_DATA) {
                

                    // A message with data is handled only in system state 2; in any other state
                    // the call ends without handling it. Its relative time is stored as the caller
                    // waiting time for this line usage.
                    meddelandeTypOk = true;
                    currentAlarmNr = incomingMessage.getAlarmSerialNumber();
                    if (dbApi == null) {
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                        break;
                    }
                    if (systemState != 2) {
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                        logger.info("SYSTEM-STATE: Fick D1(insats) d\ufffd full lagring \ufffdr ej ig\ufffdng. Avbryter d\ufffdrf\ufffdr och l\ufffdgger p\ufffd luren.");
                        break;
                    }
                    relativeTime = ((AlarmMessageWithData) incomingMessage).getRelativeTime();
                    if (dbApi == null) {
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                        break;
                    }
                   
                    try {
                        dbApi.storeCallerWaitingTime(phoneLineUsageID, lineNumber, relativeTime);
                    } catch (SQLException se1) {
                        logger.fatal("ERROR " + se1.getMessage());
                        state = AnswerState.ALARM_ENDOFREQUESTS;
                        break;
                    }

                } else {
                    logger.fatal("ERROR Ok\ufffdnd messageType inkommen");
                    meddelandeTypOk = false;
                }

                if (meddelandeTypOk) {
                    // The behaviour makes the handler look up receivers first and then call the
                    // first one found.
                    AlarmHandlingBehaviour behaviour = new AlarmHandlingBehaviour();

                    //  Initial mode: search for in-receiver(s) and then call the first in-receiver
                    behaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);

                    // The result is kept in a field because the end state uses it to decide on the
                    // software query and the DTMF hangup.
                    larmAlarmHandledSuccessfully = commonAlarmHandler.handleAlarm(behaviour);

                    if (larmAlarmHandledSuccessfully) {
                        logger.debug("*** Larm-meddelandet hanterat ***");
                    } else {                        
                        logger.debug("*** Varning: Larm-meddelandet blev ohanterat ***");
                    }

                    // Handled or not, the dialogue goes on with the next message after the pause.
                    state = AnswerState.ALARM_PAUS_BEFORE_NEXTMESSAGE;
                    
                } else {
                    logger.debug("Ok\ufffdnd meddelandetyp! Avbryter \ufffd l\ufffdgger p\ufffd luren!");
                    // An unknown message type ends the call.
                    state = AnswerState.ALARM_ENDOFREQUESTS;
                }

                break; // end ALARM_HANDLE_MESSAGETYPE

            case ALARM_RETRY_BROKEN_MESSAGE:

                // With a limit of 3, retry counts 1 and 2 go on to the pause and 3 ends the call;
                // since the count covers the whole call, broken messages add up across messages.
                if (statusMessageRetries < numberOfRetriesOfBrokenMessage) {
                    state = AnswerState.ALARM_PAUS_BEFORE_NEXTMESSAGE;
                } else {
                    state = AnswerState.ALARM_ENDOFREQUESTS;
                }
                break;

            case ALARM_PAUS_BEFORE_NEXTMESSAGE:
                //pause before the next message
                try {
                    Thread.sleep(PAUS_BETWEEN_DTMF_MESS_MS);
                    // After the pause, detection runs again, which replays the message request and
                    // so asks the unit for its next message.
                    state = AnswerState.ALARM_DETERMINE_PROTOCOL;
                } catch (InterruptedException ie) {
                    logger.fatal("ERROR " + ie.getMessage());
                    state = AnswerState.ALARM_ENDOFREQUESTS;
                }
                break;

            
            case ALARM_ENDOFREQUESTS:
                
                try {
                    // Clean-up runs whatever led here: PT allocations for the last alarm code are
                    // cleared, the line is marked free and its usage stopped. Each failure is only
                    // logged, so the call is still hung up.
                    dbApi.clearPTallocations(currentAlarmCode);
                } catch (SQLException ex1) {
                    logger.error("Kan inte t\ufffdmma PT-allokeringar pga: " + ex1.getMessage());
                }

                if (dbApi != null) {
                    try {
                        dbApi.setChannelInUse(lineNumber, false);
                    } catch (SQLException se1) {
                        logger.error("Could not clear channelUsage for line:" + lineNumber + " " + se1.getMessage());
                    }
                } else {
                    logger.error("DbApi down, could not clear channelUsage for line:" + lineNumber);
                }

                logger.info("No of correct messages read: " + statusMessagesSuccessfullyRead);
                logger.info("No of retries: " + statusMessageRetries);
                try {

                    if (dbApi != null) {
                        dbApi.stopPhoneLineUsage(lineNumber);
                    }

                } catch (SQLException se1) {
                    logger.error("Kunde inte lagra stoptid f\ufffdr Linjeanv\ufffdndning pga: " + se1.getMessage());
                }

                try {
                    // Short pause before any further DTMF is sent to the unit.
                    Thread.sleep(300);
                } catch (InterruptedException e1) {
                }

                boolean useDMTFHangup = false;
                boolean hangupSuccessful = false;
                int currentTry = 0;
                int level = 0;

                // The software query and the DTMF hangup are tried only after a successfully
                // handled alarm; otherwise the channel is hung up directly.
                if (larmAlarmHandledSuccessfully) {

                    String response = "";

                    if ( STORE_SOFTWARE_LEVEL != 0 ) {
                        //Check software level from unit
                        if (incomingMessage instanceof AlarmMessage) {
                            voiceMode = incomingMessage.getVoiceMode();
                        }
                        // The level returned by the database decides whether to ask; the query is
                        // only sent to protocol 1 units and only when the level is not 0.
                        level = dbApi.checkStoreSoftwareLevel(voiceMode, STORE_SOFTWARE_LEVEL);
            
                        try {
                        
                            // Up to three queries, for tries 0 to 2. A reply of at least 9
                            // characters ends the loop and is stored only if its first two
                            // characters match VERSION_RESPONSE; shorter replies count as a failed
                            // try.
                            while (currentTry <= 2 ) {

                                if (currentProtocol == 1 && level != 0) {
                            
                            response = AsteriskAnalogChannel.askForSoftwareVersion(logger, incomingChannel, currentAgiChannel,
                                    DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, DTMF_requestTimeOutInSeconds, currentProtocol);

                            logger.debug("Response on D7 " + response);

                            if(response.length() >= 9){
                                String temp = "";
                                temp = response.substring(0, 2);
                                logger.debug("CurrentProtocol "+ProtocolBase.GetField(currentProtocol, "VERSION_RESPONSE", logger)+"String "+temp);
                                if (temp.equalsIgnoreCase((String)ProtocolBase.GetField(currentProtocol, "VERSION_RESPONSE", logger))){
                                    //Store response in DB.
                                    logger.debug("get a D8 message");
                                    dbApi.InsertTTVersion(response, currentAlarmCode);
                                }
                                currentTry=3;
                            } else {
                                currentTry++;
                            }
                            
                        } else {
                            currentTry=3;
                        }
                    }
                        
                        } catch (ManagerCommunicationException mce) {
                            logger.error("Kunde inte hangup with dtmf pga: " + mce.getMessage());
                        }
                    }
                    
                        response = "";

                    // A DTMF hangup is tried when the unit sent its closing message or the last
                    // handled message was a plain ALARM_MESSAGE.
                    if (incomingChannel != null && (sistaMsgVarEttAvslutsMsg || sistaLarmetVarAvTypD1)) {

                        logger.debug("Will use: hangup with DTMF.");
                        useDMTFHangup = true;

                        // Skicka Hangup med dtmf
                        for (int hangupRetries = 3; hangupSuccessful == false && hangupRetries > 0; hangupRetries--) {
                            try {

                                logger.debug("(" + hangupRetries + " försök kvar): försöker skicka DTMF för hangup");

                                response = AsteriskAnalogChannel.hangupWithDtmf(logger, incomingChannel, currentAgiChannel,
                                        DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, DTMF_requestTimeOutInSeconds, currentProtocol);

                                logger.debug("DTMF-response=" + response);

                                // Check response
                                if (currentProtocol == 1 || currentProtocol == 3) {
                                    if (response.equalsIgnoreCase((String) ProtocolBase.GetField(currentProtocol, "ACKNOWLEDGE", logger))) {
                                        hangupSuccessful = true;
                                    } else {
                                        hangupSuccessful = false;
                                        try {
                                            Thread.sleep((int) 500);
                                        } catch (InterruptedException e2) {
                                        } // paus mellan ack-sändningar
                                    }
                                } else if (currentProtocol == 2) {

                                    response = (String) ProtocolBase.GetMethod(currentProtocol,
                                            "decryptMessage", new Class[]{response.getClass()}, new Object[]{response}, logger);

                                    if (response.equalsIgnoreCase((String) ProtocolBase.GetField(currentProtocol, "ACK", logger))) {
                                        hangupSuccessful = true;
                                    } else {
                                        hangupSuccessful = false;
                                        try {
                                            Thread.sleep((int) 500);
                                        } catch (InterruptedException e2) {
                                        } // paus mellan ack-sändningar
                                    }
                                }

                            } catch (ManagerCommunicationException mce) {
                                // A failed try is logged and still uses up one of the three tries.
                                logger.error("Kunde inte hangup with dtmf pga: " + mce.getMessage());
                            } catch (SttException se1) {
                                logger.error("Kunde inte hangup with dtmf pga: " + se1.getMessage());
                            }
                        }

                        if (hangupSuccessful) {
                            logger.debug("Hangup with DTMF was successful.");
                        } else {
                            logger.error("Failed to hangup with DTMF.");
                        }

                    } else {
                        useDMTFHangup = false;
                    }
                } else { // if alarm not handled successfully
                    useDMTFHangup = false;
                }

                // The incoming channel is hung up whether or not the DTMF hangup was acknowledged.
                if (!hangupSuccessful || hangupSuccessful) {
                    // Kopplar bort den inkommande kanalen
                    AsteriskAnalogChannel.hangup(logger, incomingChannel);
                }

                // Clearing the flag ends the loop, so the finally block does not free the line a
                // second time.
                keepRequesting = false;
                break;

        }

        }
        } finally {
        // keepRequesting is still true only when an exception left the loop, and then the line
        // would otherwise stay marked in use.
        if (keepRequesting && dbApi != null) {
            try {
                dbApi.setChannelInUse(lineNumber, false);
            } catch (SQLException se1) {
                logger.error("Could not clear channelUsage for line:" + lineNumber + " " + se1.getMessage());
            }
        }
        // shutdown nulls dbApi, which service uses from its first lines, so each call needs a new
        // AlarmHandler.
        this.shutdown();
        }
    }

    /**
     * Records audio from the current AGI channel to a file.
     * @param ouputFilename
     * @param filetype
     * @param escapeDigits
     * @throws AgiException
     */
    private void recordAudioFile(String ouputFilename, String filetype, String escapeDigits) throws AgiException {
        // Recording stops after 60000 ms, starts with a beep and passes 5 as the max silence; any
        // of escapeDigits pressed by the caller ends it early.
        int timeoutMillis = 60000; // how long to wait before messageReceived timeout is initiated
        int offset = 0;
        boolean beep = true;
        int maxSilence = 5;

        currentAgiChannel.recordFile(ouputFilename, filetype, escapeDigits, timeoutMillis, offset, beep, maxSilence);
    }

    /**
     * Shutdown method, used to close resources as nicely as possible.
     */
    public void shutdown() {
        // The AGI channel is hung up with a normal cause; an AgiException, such as on a channel
        // already hung up, is ignored and the field is cleared anyway.
        if (currentAgiChannel != null) {
            // If an exception was detected, the channel might be hung up already
            try {
                currentAgiChannel.setVariable("HANGUPCAUSE", HangupCause.AST_CAUSE_NORMAL.toString());
                currentAgiChannel.hangup();
            } catch (AgiException e) {
            } finally {
                currentAgiChannel = null;
            }
        }

        if (currentAgiRequest != null) {
            currentAgiRequest = null;
        }
        if (outgoingChannel != null) {
            try {
                // The outgoing channel is hung up if set; a missing channel or a manager error is
                // ignored and the field is cleared.
                outgoingChannel.hangup(HangupCause.AST_CAUSE_NORMAL);
            } catch (NoSuchChannelException e) {
            } catch (ManagerCommunicationException e) {
            }
            outgoingChannel = null;
        }

        // commonAlarmHandler is not nulled here, so a second shutdown, as from finalize, calls its
        // shutDown again.
        if (commonAlarmHandler != null) {
            commonAlarmHandler.shutDown();
        }

        incomingChannel = null;
        // Closing and nulling dbApi makes later shutdown calls skip it.
        if (dbApi != null) {
            dbApi.shutdown();
            dbApi = null;
        }

    }
}
