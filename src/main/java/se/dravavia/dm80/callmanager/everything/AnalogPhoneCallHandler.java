/*
 * Handles one incoming call answered through Asterisk AGI as a small state machine. service calls
 * init, which opens the database connection and loads settings, and then handler loops through the
 * states. The init state checks whether the system is paused, answers the call, resolves the
 * Asterisk channel and registers the line as in use. A ProtocolFactory then chooses a protocol
 * object, which runs the alarm exchange. Every path ends in ALARM_ENDOFREQUESTS, which releases
 * the database records and the channels and then calls shutdown; the fields carry this per-call
 * state between the steps.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.HangupCause;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.common.AsteriskAnalogChannel;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.protocol.ProtocolFactory;

@SuppressWarnings("deprecation")
public class AnalogPhoneCallHandler {

	/**
	 * States of the loop in handler: each step returns the next state, and only
	 * ALARM_ENDOFREQUESTS stops the loop.
	 */
	public enum AnswerState {
		ALARM_INIT, ALARM_DETERMINE_PROTOCOL, ALARM_PROTOCOL_FOUND, ALARM_ENDOFREQUESTS };

	/**
	 * Never assigned in this class, so 0 is both logged and passed to ProtocolFactory.
	 */
	private int numberOfRetriesOfBrokenMessage = 0;
	
	/**
	 * The DTMF and pause settings are static, so each call's readPropertyFile overwrites the
	 * values that every instance sees.
	 */
	private static int DTMF_requestTimeOutInSeconds;

	private static int DTMF_lengthOfDTMFTone;
	private static int DTMF_timeBetweenTonesInMs;
	private static int DTMF_timeOutForEachDigitInMilliSeconds;
	
	private static int PAUS_BETWEEN_DTMF_MESS_MS;

	private int LANGUAGE_ID;
	
	 /**
	  * Never assigned in this class, so both reach ProtocolFactory as false.
	  */
	 private boolean ANTENNA_CHECKSUM;
	 private boolean ANTENNA_WITH_CAMILLO;
	
	/**
	 * Milliseconds to sleep before the call is answered; see
	 * handleTimingIssueWithAnsweringReadingDTMFtones.
	 */
	private int TIMEOUT_BEFORE_STARTSIGNAL;

	private int STORE_SOFTWARE_LEVEL;

	private AgiChannel currentAgiChannel;
	private AgiRequest currentAgiRequest;
	/**
	 * Chooses both how identifyChannelName builds the channel name and which lookup
	 * getCorrectIncomingChannel_PSTN_or_ISDN uses.
	 */
	private boolean DAHDI_WITH_ISDN = false;	
	
	private String ISDNDAHDI = "DAHDI/i1/-"; 
	
	final boolean channelIsUp = true;

	private String incomingChannelName;
	AsteriskChannel incomingChannel = null;

	/**
	 * -1 means the database lookup has not yet produced a line; the cleanup methods use whatever
	 * value it holds.
	 */
	private int lineNumber;
	/**
	 * -1 until startPhoneLineUsage returns an ID in handleChannelUsage.
	 */
	int phoneLineUsageID;

	/**
	 * -1 until checkIfSystemIsPaused reads it; it becomes 2 if that read fails.
	 */
	int systemState = -1;

	boolean keepRequesting = true;

	private DbApi dbApi;

	private SttLogger logger;

	Date timeOfAlarmCall = null;

	AsteriskServer asteriskServer;
	
	private CommonAlarmHandling commonAlarmHandler;
	
	Properties prop;

	Protocol protocolObj = null;

	/**
	 * The logger is created first because init and every later step log through it. init's result
	 * decides whether the loop starts at ALARM_INIT or goes straight to cleanup.
	 */
	public void service(AgiRequest agiRequest, AgiChannel agiChannel, DefaultAsteriskServer asteriskServer) throws SttException, IOException,
			SQLException {

		logger = SttLogger.getLogger(Answer.class);
		logger.info("service()");
		boolean initSucceeded = init(agiRequest, agiChannel, asteriskServer);

		handler(initSucceeded);
	}

	/**
	 * Any exception while connecting or reading settings makes the call fail here. lineNumber and
	 * phoneLineUsageID are reset to -1 in every case, so cleanup can tell they were never
	 * assigned.
	 */
	private boolean init(AgiRequest agiRequest, AgiChannel agiChannel, AsteriskServer asteriskServer) {

		logger.info("init()");
		boolean initSucceeded = false;

		currentAgiRequest = agiRequest;
		currentAgiChannel = agiChannel;

		this.asteriskServer = asteriskServer;

		commonAlarmHandler = null;

		
		try {
			dbApi = new DbApi("jdbc:mariadb://localhost:3306/stt", "sttdbuser", "<password>");
			readPropertyFile();

			// Set before getCorrectedCurrentDate, but the catch turns it back to false if that
			// call throws.
			initSucceeded = true;

			timeOfAlarmCall = dbApi.getCorrectedCurrentDate();

		} catch (Exception e) {
			initSucceeded = false;
			logger.error("Error: " + e.getMessage());
		}

		lineNumber = -1;
		phoneLineUsageID = -1;

		return initSucceeded;
	}

	/**
	 * Copies the integer and boolean settings from the CallManagerSettings singleton into fields
	 * and logs them. Any exception reaches init, which then marks initialisation as failed.
	 */
	private void readPropertyFile() throws IOException {

		CallManagerSettings cmSettings = CallManagerSettings.getInstance();
	    
		PAUS_BETWEEN_DTMF_MESS_MS = cmSettings.get(CallManagerSettings.CallManagerInt.PAUS_BETWEEN_DTMF_MESS_MS);
		
		DTMF_requestTimeOutInSeconds = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_requestTimeOutInSeconds);
		DTMF_timeOutForEachDigitInMilliSeconds = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_timeOutForEachDigitInMilliSeconds);
		DTMF_timeBetweenTonesInMs = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_timeBetweenTonesInMs);
		DTMF_lengthOfDTMFTone = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_lengthOfDTMFTone);

		LANGUAGE_ID =  cmSettings.get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);

		TIMEOUT_BEFORE_STARTSIGNAL = cmSettings.get(CallManagerSettings.CallManagerInt.TIMEOUT_BEFORE_STARTSIGNAL);
		STORE_SOFTWARE_LEVEL = cmSettings.get(CallManagerSettings.CallManagerInt.STORE_SOFTWARE_LEVEL);
		
		DAHDI_WITH_ISDN =  cmSettings.get(CallManagerSettings.CallManagerBool.DAHDI_WITH_ISDN);
		
		logger.info("Startup parameters:");
		logger.info("PAUS_BETWEEN_DTMF_MESS_MS = " + PAUS_BETWEEN_DTMF_MESS_MS);

		logger.info("Number of retries when broken DTMF-message: "
				+ numberOfRetriesOfBrokenMessage);

		logger.info("DTMF_requestTimeOutInSeconds = " + DTMF_requestTimeOutInSeconds);
			
		logger.info("DTMF_timeOutForEachDigitInMilliSeconds = "
				+ DTMF_timeOutForEachDigitInMilliSeconds);

		logger.info("DTMF_timeBetweenTonesInMs = " + DTMF_timeBetweenTonesInMs);
		
		logger.info("DTMF_lengthOfDTMFTone = " + DTMF_lengthOfDTMFTone);

		logger.info("LANGUAGE_ID = " + LANGUAGE_ID);

		logger.info("TIMEOUT_BEFORE_STARTSIGNAL = " + TIMEOUT_BEFORE_STARTSIGNAL);
		logger.info("STORE_SOFTWARE_LEVEL = " + STORE_SOFTWARE_LEVEL);
		logger.info("DAHDI_WITH_ISDN = " + DAHDI_WITH_ISDN);
	}

	/**
	 * A normal call takes four passes: ALARM_INIT, then ALARM_DETERMINE_PROTOCOL, then
	 * ALARM_PROTOCOL_FOUND, then ALARM_ENDOFREQUESTS. A failed init takes one pass, straight to
	 * cleanup.
	 */
	private void handler(boolean initSucceeded) {

		logger.info("handler()");
		AnswerState answerState = null;

		if (initSucceeded) {

			answerState = AnswerState.ALARM_INIT;
			logger.debug("setting state to ALARM_INIT");

		} else {

			answerState = AnswerState.ALARM_ENDOFREQUESTS;
			logger.debug("setting state to ALARM_ENDOFREQUESTS");
		}

		while (keepRequesting) {

			switch (answerState) {
			case ALARM_INIT:
				logger.debug("ALARM_INIT");
				answerState = handleAlarmInit(answerState);
				break;

			case ALARM_DETERMINE_PROTOCOL:
				logger.debug("ALARM_DETERMINE_PROTOCOL");
				// Built here, after ALARM_INIT has read the system state from the database.
				ProtocolFactory factory = new ProtocolFactory(logger, dbApi,
						DTMF_requestTimeOutInSeconds, DTMF_timeOutForEachDigitInMilliSeconds,
						DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs,
						numberOfRetriesOfBrokenMessage,
						ANTENNA_CHECKSUM, ANTENNA_WITH_CAMILLO, LANGUAGE_ID, systemState);
				// A null result ends the call without any alarm handling.
				protocolObj = factory.getProtocol(currentAgiChannel, 
						incomingChannel, prop);

				if (protocolObj != null) {
					answerState = AnswerState.ALARM_PROTOCOL_FOUND;
				} else {
					answerState = AnswerState.ALARM_ENDOFREQUESTS;
				}

			break;

			case ALARM_PROTOCOL_FOUND:
				logger.info("Protocol found");
			
				CommonAlarmHandlerImpl commonAlarmHandler = new CommonAlarmHandlerImpl();

				// Runs the whole alarm exchange on the chosen protocol; afterwards the call always
				// moves on to cleanup.
				protocolObj.handleAlarmCall(currentAgiChannel, incomingChannel,
						lineNumber, timeOfAlarmCall, dbApi, phoneLineUsageID, commonAlarmHandler, incomingChannelName, (DefaultAsteriskServer)asteriskServer);

	
				answerState = AnswerState.ALARM_ENDOFREQUESTS;
				break;

			case ALARM_ENDOFREQUESTS:
				// endOperations runs only when a protocol was chosen, and before the database and
				// channel cleanup.
				if(protocolObj!=null)
				{
					protocolObj.endOperations(currentAgiChannel, incomingChannel, dbApi);
				}
				handleEndOfRequests();
				keepRequesting = false;
				break;
			}
		}
	}

	/**
	 * The steps run in this order, and stop after the first when the system is paused.
	 * ALARM_DETERMINE_PROTOCOL is reached only when no earlier
	 * step chose ALARM_ENDOFREQUESTS, because handleChannelUsage advances only from a state that
	 * is not ending.
	 */
	private AnswerState handleAlarmInit(AnswerState answerState) {

		AnswerState state = answerState;

		state = checkIfSystemIsPaused(state);

		// When the system is paused, the channel has already been hung up and set to null, and the
		// steps below would call methods on it.
		if (currentAgiChannel == null) {
			return state;
		}

		// This wait falls before identifyChannelName answers the call.
		handleTimingIssueWithAnsweringReadingDTMFtones();

		state = identifyChannelName(state);

		state = getCorrectIncomingChannel_PSTN_or_ISDN(state);

		state = handleChannelUsage(state);

		return state;
	}

	/**
	 * Maps the channel name to a line number, marks that line as in use, records a line test
	 * result of 1 and starts a usage record. The call ends on a missing channel, a missing dbApi,
	 * a SIP channel name, a line number of -1, an earlier end state or an SQLException. Example:
	 * the lookup returns 3 and no earlier step ended the call, so startPhoneLineUsage(systemState,
	 * 3) runs and the state becomes ALARM_DETERMINE_PROTOCOL. If the lookup returns -1, a fatal
	 * message is logged and the call ends.
	 */
	private AnswerState handleChannelUsage(AnswerState answerState) {

		AnswerState state = answerState;

		try {
			if (incomingChannel != null) {

				// Retrieve lineNumber
				if (dbApi != null) {

					lineNumber = dbApi.getChannelIdFromChannelName(incomingChannelName);
					dbApi.setChannelInUse(lineNumber, true);
					dbApi.setPhoneLineTestResult(systemState, lineNumber, 1);

				} else { 
					state = AnswerState.ALARM_ENDOFREQUESTS;
				}
				
				// SIP channels are turned away only after the database writes above, so the line
				// stays marked in use until freeChannelUsageInDb clears it.
				if(incomingChannelName.contains("SIP")) {
					logger.debug("SIP"+incomingChannelName);
					state = AnswerState.ALARM_ENDOFREQUESTS;
				}

				// lineNumber undefined = -1
				if (lineNumber == -1) {

					logger.fatal("ERROR corrupt config. Check AsteriskChannels in Db, couldn't find channel: "
							+ incomingChannelName);
					state = AnswerState.ALARM_ENDOFREQUESTS;

				} else if (dbApi != null && state != AnswerState.ALARM_ENDOFREQUESTS ) {

					phoneLineUsageID = dbApi.startPhoneLineUsage(systemState,
							lineNumber);

					state = AnswerState.ALARM_DETERMINE_PROTOCOL;

				} else {
					state = AnswerState.ALARM_ENDOFREQUESTS;

				}
			} else {

				logger.fatal("Couldn't find incoming channel. "
						+ "Check configuration of in/out channels.");
				state = AnswerState.ALARM_ENDOFREQUESTS;
			}
		} catch (SQLException e) {
			logger.fatal("ERROR: " + e.getMessage());
			state = AnswerState.ALARM_ENDOFREQUESTS;
		}

		return state;
	}

	/**
	 * Only a ManagerCommunicationException ends the call here. If the lookup returns null,
	 * handleChannelUsage sees the null channel and ends the call there.
	 */
	private AnswerState getCorrectIncomingChannel_PSTN_or_ISDN(AnswerState answerState) {

		AnswerState state = answerState;

		try {
			if (DAHDI_WITH_ISDN) {
				logger.debug("DAHDI_WITH_ISDN incomingChannelName "+ incomingChannelName);
				incomingChannel = AsteriskAnalogChannel
						.getChannelFromAsteriskServerwithISDN(incomingChannelName,
								asteriskServer, logger);
				

			} else {
				incomingChannel = AsteriskAnalogChannel
						.getChannelFromAsteriskServer(incomingChannelName,
								asteriskServer, logger);
							
			}
		} catch (ManagerCommunicationException mce) {
			logger.fatal("ERROR pga: " + mce.getMessage());
			state = AnswerState.ALARM_ENDOFREQUESTS;


		}

		return state;
	}

	/**
	 * An interrupted sleep is ignored and the call goes on.
	 */
	private void handleTimingIssueWithAnsweringReadingDTMFtones() {

		try {
			Thread.sleep(TIMEOUT_BEFORE_STARTSIGNAL);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Answers the call and builds its channel name. With ISDN the name is "DAHDI/i1/-" plus the
	 * dahdi_channel variable, so a value of 5 gives "DAHDI/i1/-5"; otherwise the AGI channel's own
	 * name is used. An AgiException ends the call.
	 */
	private AnswerState identifyChannelName(AnswerState answerState) {

		AnswerState state = answerState;

		// Answer the call, identify the channel and record the time of the call.
		try {
			currentAgiChannel.answer();

			if(DAHDI_WITH_ISDN) {
				incomingChannelName = "DAHDI/i1/-".concat(currentAgiChannel.getFullVariable("${CHANNEL(dahdi_channel)}"));
				ISDNDAHDI.concat(currentAgiChannel.getFullVariable("${CHANNEL(dahdi_channel)}"));
			} else {
				incomingChannelName = currentAgiChannel.getName();
			}
			logger.debug("Linjen heter: "+incomingChannelName + " "+ currentAgiChannel.getFullVariable("${CHANNEL(dahdi_channel)}"));
			// Overwrites the time recorded in init, so the stored time is the moment the call was
			// answered.
			timeOfAlarmCall = dbApi.getCorrectedCurrentDate();
			logger.debug("Answered incoming call on channel: "
					+ incomingChannelName + " on date: "
					+ DateFormat.getDateInstance().format(timeOfAlarmCall));
		} catch (AgiException ae) {
			logger.fatal("ERROR Kunde inte svara p\ufffd kanalen pga:"
					+ ae.getMessage());
			state = AnswerState.ALARM_ENDOFREQUESTS;

		}

		return state;
	}

	/**
	 * When the system is paused, the call is answered and hung up at once, and the channel and
	 * request are cleared. The system state is read in every case. A missing dbApi or any
	 * SQLException ends the call.
	 */
	private AnswerState checkIfSystemIsPaused(AnswerState incomingState) {

		AnswerState newState = incomingState; 

		try {
			if (dbApi != null) {

				if (dbApi.getSystemPaused()) {

					logger.debug("System is paused (from webgui), call will be hungup");

					currentAgiRequest = null;

					try {
						currentAgiChannel.answer();
						currentAgiChannel.hangup();
					} catch (AgiException ae) {

					}

					currentAgiChannel = null;

					newState = AnswerState.ALARM_ENDOFREQUESTS;

				}
			} else {
				newState = AnswerState.ALARM_ENDOFREQUESTS;
			}
		} catch (SQLException se) {

			newState = AnswerState.ALARM_ENDOFREQUESTS;
		}

		if (dbApi != null) {
			// Fallback value that stays if getSystemState throws; the call is ended in that case.
			systemState = 2;
			try {
				systemState = dbApi.getSystemState();
			} catch (SQLException se1) {
				newState = AnswerState.ALARM_ENDOFREQUESTS;
			}
		} else {
			newState = AnswerState.ALARM_ENDOFREQUESTS;
		}

		return newState;
	}
	
	 /**
	  * Skipped when no protocol was chosen; an SQL failure is only logged, so the remaining
	  * cleanup still runs.
	  */
	 private void freePtAllocationsInDb() {
			try {

				if (protocolObj != null) {
					dbApi.clearPTallocations(protocolObj.getAlarmCode());
				}
			} catch (SQLException e1) {
				logger.error("Kan inte t\ufffdmma PT-allokeringar pga: "
						+ e1.getMessage());
			}
	}

	/**
	 * The database cleanup comes first because shutdown closes dbApi and sets it to null. The AGI
	 * channel is hung up next and, after a 300 ms pause, the live Asterisk channel.
	 */
	private void handleEndOfRequests() {

		prop = null;

		freePtAllocationsInDb();
		
		freeChannelUsageInDb();

		freeAsteriskChannels();
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}

		AsteriskAnalogChannel.hangup(logger, incomingChannel);

		keepRequesting = false;
		shutdown();
	}

	/**
	 * The channel is set to null even if the hangup fails, so a later shutdown does not try to
	 * hang it up again.
	 */
	private void freeAsteriskChannels() {

		currentAgiRequest = null;
		if (currentAgiChannel != null) {
			try {
				currentAgiChannel.answer();
				currentAgiChannel.hangup();
			} catch (AgiException ae) {

			}
		}
		currentAgiChannel = null;
	}

	/**
	 * Both updates use lineNumber as it stands, which is -1 if the lookup never succeeded. Each
	 * failure is logged and does not stop the other update.
	 */
	private void freeChannelUsageInDb() {

		if (dbApi != null) {
			try {
				dbApi.setChannelInUse(lineNumber, false);
			} catch (SQLException se1) {
				logger.error("Could not clear channelUsage for line:"
						+ lineNumber + " " + se1.getMessage());
			}
		} else {
			logger.error("DbApi down, could not clear channelUsage for line:"
					+ lineNumber);
		}

		try {
			if (dbApi != null){
				dbApi.stopPhoneLineUsage(lineNumber);
			}
		}
		catch(SQLException se1){
			logger.error("Kunde inte lagra stoptid f\ufffdr Linjeanv\ufffdndning pga: " + se1.getMessage());
		}
	}

	/**
	 * The channel, the request and dbApi are set to null after they are released, so calling this
	 * again does not release them twice.
	 */
	public void shutdown() {

		if (currentAgiChannel != null) {
			try {
				currentAgiChannel.setVariable("HANGUPCAUSE",
						HangupCause.AST_CAUSE_NORMAL.toString());
				currentAgiChannel.hangup();
			} catch (AgiException e) {
			} finally {
				currentAgiChannel = null;
			}
		}

		if (currentAgiRequest != null) {
			currentAgiRequest = null;
		}

		if (commonAlarmHandler != null) {
			commonAlarmHandler.shutDown();
		}
		
		incomingChannel = null;

		if (dbApi != null) {
			dbApi.shutdown();
			dbApi = null;
		}
	}

}
