/*
 * Runs the P100 DTMF dialogue with an alarm device on an Asterisk call. It requests a message by
 * playing DTMF, reads the reply, classifies it by prefix, decodes it, passes it to an alarm
 * handler, and then acknowledges and hangs up. isAbleToCommunicateWithRemoteParty makes the first
 * request and leaves the reply in dtmfIncomingMessage. handleAlarmCall then processes that reply
 * through checkIfLastMessage, verifyAndRespond, checksumVerified, checkMessageType and
 * handleMessageType. These steps share instance state: the last DTMF string, the decoded message,
 * the retry and success counters, and the end-of-session flags. endOperations reads that state to
 * decide whether to send a DTMF hangup before it drops the channel, so the methods expect to be
 * called in this order.
 */
package se.dravavia.dm80.common;

import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.common.AlarmSwitch.AlarmSwitchMessageType;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.P100Decoder;
import se.dravavia.dm80.common.logger.CustomLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.protocol.ProtocolFunctions;

public final class P100Protocol implements Protocol{



		/**
		 * Returns the message as given, with no characters appended, so every DTMF string sent
		 * through it goes out exactly as it was built.
		 */
		public static String addChecksum(String message) throws SttException {
			String messageWithChecksum = message;
			
			return messageWithChecksum;
		}

		/**
		 * Returns true for every input, including an empty or null string, because isOk starts
		 * true and nothing changes it.
		 */
		public static boolean verifyChecksum(String P100_message) {
			boolean isOk = true;
			int index = 0;
			
				index -= 2;
			
			
			return isOk;
		}

		/**
		 * Classifies a DTMF reply by case-insensitive prefix, testing ALARM_MESSAGE,
		 * ALARM_MESSAGE_WITH_DATA, MESSAGE_REQUEST, ACK, NEG_ACKNOWLEDGE and NON_EXISTING_FUNCTION
		 * in that order; the first match wins. For example, "c04123" gives ALARM_MESSAGE_WITH_DATA
		 * and "B#" gives NON_EXISTING_FUNCTION.
		 */
		public static AlarmSwitchMessageType checkMessageType(char[] message) {
			// Checking length of the message
			if (message.length >= 2) {
				// regionMatches fails when the message is shorter than the constant, so "C0" does
				// not match "C04" and ends up as UNKNOWN_TYPE.
				if (ALARM_MESSAGE.regionMatches(true, 0, String.valueOf(message), 0, ALARM_MESSAGE.length()))
					return AlarmSwitchMessageType.ALARM_MESSAGE;
				else if (ALARM_MESSAGE_WITH_DATA.regionMatches(true, 0, String.valueOf(message), 0, ALARM_MESSAGE_WITH_DATA.length()))
					return AlarmSwitchMessageType.ALARM_MESSAGE_WITH_DATA;
				else if (MESSAGE_REQUEST.regionMatches(true, 0, String.valueOf(message), 0, MESSAGE_REQUEST.length()))
					return AlarmSwitchMessageType.MESSAGE_REQUEST;
				else if (ACK.regionMatches(true, 0, String.valueOf(message), 0, ACK.length()))
					return AlarmSwitchMessageType.ACKNOWLEDGE;
				else if(NEG_ACKNOWLEDGE.regionMatches(true, 0, String.valueOf(message), 0, NEG_ACKNOWLEDGE.length()))
					return AlarmSwitchMessageType.NEG_ACKNOWLEDGE;
				else if (NON_EXISTING_FUNCTION.regionMatches(true, 0, String.valueOf(message), 0, NON_EXISTING_FUNCTION.length()))
					return AlarmSwitchMessageType.NON_EXISTING_FUNCTION;
				else
					return AlarmSwitchMessageType.UNKNOWN_TYPE;
			} else if (message.length == 1) {
				// A single character is never classified, even "A" or "D", because every prefix
				// test above sits inside the two-character check.
				return AlarmSwitchMessageType.UNKNOWN_TYPE;
			}

			// Only a zero-length array reaches here, and checkIfLastMessage treats this result as
			// a timeout.
			return AlarmSwitchMessageType.EMPTY_MESSAGE;
		}

		/**
		 * Builds a copy one character at a time, so the result equals the input; a null argument
		 * throws on toCharArray.
		 */
		public static String decryptMessage(String messageString) {
			// TODO: Decrypt message; currently the message is returned unchanged
		
			char currentChar;
			String decryptedMessageString = "";
			char[] message = messageString.toCharArray();

			
			for (int i = 0; i < messageString.length(); i++) {
				currentChar = messageString.charAt(i);
				decryptedMessageString += currentChar;
			}

		
			return decryptedMessageString;
		}

		// ######################################
		// Constants
		// ######################################

		private static final int _GEN_POLYNOM = 0x8E;

		/**
		 * Holds the same value as ACK; message classification and the acknowledgement in
		 * checksumVerified use ACK.
		 */
		public static final String ACKNOWLEDGE = "A"; // ACK
		public static final String ALARM_MESSAGE = "18";
		public static final String ALARM_MESSAGE_WITH_DATA = "C04";
		public static final String DUPLEX = "C0603";

		private SttLogger logger;



		public static final String ACK = "A";
		public static final String MESSAGE_REQUEST = "D";
		public static final String ALARM_REQUEST = "C03"; // Request alarms stored on PNC.
		public static final String NEG_ACKNOWLEDGE = "C#";
		public static final String NON_EXISTING_FUNCTION = "B#";

		public static final int PROTOCOL_ID = 3;
		public static final String PROTOCOL_NAME = "P100";

		/**
		 * Channel and timing values stored by the full constructor; the instance methods send and
		 * read DTMF through these fields rather than through their own channel arguments.
		 */
		private AgiChannel currentAgiChannel;
		private int DTMF_requestTimeOutInSeconds;
		private int DTMF_timeOutForEachDigitInMilliSeconds;
		private AsteriskChannel incomingChannel;
		private int DTMF_lengthOfDTMFTone;
		private int DTMF_timeBetweenTonesInMs;
		private int languageId;
		private int numberOfRetriesOfBrokenMessage;
		private int systemState;
		/**
		 * Most recent DTMF string read from the caller, shared by the request, retry and
		 * verification steps; it is null until isAbleToCommunicateWithRemoteParty first sets it.
		 */
		private String dtmfIncomingMessage;
		private long PAUS_BETWEEN_DTMF_MESS_MS;
		private int statusMessageRetries;
		private SttLogger magnusDebug;
		private CustomLogger cl = new CustomLogger();
		/**
		 * Counters and outcome flags set while handleAlarmCall runs; endOperations logs the
		 * counters and tests the flags to choose a DTMF hangup.
		 */
		private int statusMessagesSuccessfullyRead;
		private boolean sistaMsgVarEttAvslutsMsg;
		private boolean alarmHandledSuccessfully;
		/**
		 * Decoded form of the last verified message; set in checksumVerified and read by
		 * checkMessageType.
		 */
		private GenericMessage incomingMessage;
		private String currentAlarmCode = "";
		String duplicateincomingmessage = null;
		String lastIncomingMessage = null;
		/**
		 * Set only for an ALARM_MESSAGE type; it stops further fetching and allows the DTMF hangup
		 * in endOperations.
		 */
		private boolean sistaLarmetVarAvTypD1;

		/**
		 * Stores the channels and DTMF timing used by every exchange.
		 * numberOfRetriesOfBrokenMessage caps retryBrokenMessage, and systemState gates
		 * ALARM_MESSAGE_WITH_DATA handling.
		 */
		public P100Protocol(SttLogger logger, Properties prop, AgiChannel currentAgiChannel, int dTMF_requestTimeOutInSeconds,
				int dTMF_timeOutForEachDigitInMilliSeconds, AsteriskChannel incomingChannel, int dTMF_lengthOfDTMFTone,
				int dTMF_timeBetweenTonesInMs, int numberOfRetriesOfBrokenMessage, int languageId, int systemState) {
			this.logger = logger;

			this.currentAgiChannel = currentAgiChannel;
			DTMF_requestTimeOutInSeconds = dTMF_requestTimeOutInSeconds;
			DTMF_timeOutForEachDigitInMilliSeconds = dTMF_timeOutForEachDigitInMilliSeconds;
			this.incomingChannel = incomingChannel;
			DTMF_lengthOfDTMFTone = dTMF_lengthOfDTMFTone;
			DTMF_timeBetweenTonesInMs = dTMF_timeBetweenTonesInMs;
			this.numberOfRetriesOfBrokenMessage = numberOfRetriesOfBrokenMessage;
			this.languageId = languageId;
			this.systemState = systemState;
		}

		/**
		 * Leaves every field at its default, including a null logger, so instance methods that log
		 * need an object built with the full constructor.
		 */
		public P100Protocol() {
		};

		// #1
		private boolean sendMessageRequest() {
			// The first request waits only the base 1000 ms.
			return sendMessageRequest(0);
		}
		
		/**
		 * Waits 1000 ms plus 100 ms per retry before playing the request, so retries 0, 1 and 2
		 * wait 1000, 1100 and 1200 ms. Returns false only when building or playing the DTMF throws
		 * SttException.
		 */
		private boolean sendMessageRequest(int retry) {
			try {
				Thread.sleep(1000+(retry*100));
				String dtmf = MESSAGE_REQUEST;
				String dtmfWithChecksum = P100Protocol.addChecksum(dtmf);

				logger.debug("DTMF of MESSAGE_REQUEST is " + dtmf + ", and with checksum is " + dtmfWithChecksum);

				ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);

			} catch (SttException se1) {
				logger.fatal("ERROR " + se1.getMessage());
				return false;
			} catch (InterruptedException e) {
			}		
			return true;
		}

		
		// #2
		@Override
		public boolean isAbleToCommunicateWithRemoteParty(
				AgiChannel currentAgiChannel, AsteriskChannel incomingChannel) {
			// Makes up to three request-and-read attempts and stops early on any non-empty reply
			// or once the caller hangs up. The hangup test uses the incomingChannel argument,
			// while sending and reading use the constructor's fields. An exception, for example
			// from getState, is logged and the last result is returned.
			boolean correctAnswerReceived = false;
			try {
				for (int retry = 0; retry<3; retry++) {
					sendMessageRequest(retry);
					// Cleared before each read so that a failed read leaves an empty string for
					// gotCorrectAnswer to test, rather than an older reply or null.
					dtmfIncomingMessage = "";
					correctAnswerReceived = gotCorrectAnswer();
					if (correctAnswerReceived) {
						return correctAnswerReceived;
					} else if (incomingChannel.getState() == ChannelState.HUNGUP) {
						return correctAnswerReceived;
					}
				}

			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			return correctAnswerReceived;
		}
		
		// #3
		private boolean gotCorrectAnswer() {
			boolean correctAnswerReceived = false;
			try {
				dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger, currentAgiChannel, DTMF_requestTimeOutInSeconds,
						DTMF_timeOutForEachDigitInMilliSeconds);

				logger.debug("DTMF->DM80: " + dtmfIncomingMessage);

			} catch (Exception se1) {
				logger.fatal("ERROR " + se1.getMessage());
			}
			
			if (dtmfIncomingMessage.length()>0) {
				correctAnswerReceived = true;
			}
			return correctAnswerReceived;
		}

		// #4
		@Override
		public void handleAlarmCall(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, int lineNumber, Date timeOfAlarmCall,
				DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName,
				DefaultAsteriskServer asteriskServer) {
			logger.info("fetchAlarmData()");

			// Counters and flags are reset here, but dtmfIncomingMessage is kept because it holds
			// the reply from isAbleToCommunicateWithRemoteParty; calling this method first would
			// pass null to checkMessageType and throw.
			boolean moreToDo = true;
			statusMessagesSuccessfullyRead = 0;
			sistaMsgVarEttAvslutsMsg = false;
			statusMessageRetries = 0;
			alarmHandledSuccessfully = false;
			
			logger.info("sista emottagna: " + dtmfIncomingMessage);
		
			// The loop continues only through retryBrokenMessage. A B# reply, exhausted retries or
			// a message whose checksum passes ends it.
			while (moreToDo) {
				logger.info("fetchloop");
				moreToDo = checkIfLastMessage(dtmfIncomingMessage,lineNumber,timeOfAlarmCall,dbApi,phoneLineUsageID,commonHandler,
							incomingChannelName, asteriskServer);
			}		
		}

		/**
		 * Alarm code of the last decoded message, or an empty string if none has been decoded.
		 */
		@Override
		public String getAlarmCode() {
			return currentAlarmCode;
		}

		//############################################################
		//Del 1
		//############################################################

		private boolean checkIfLastMessage(String dtmf, int lineNumber, Date timeOfAlarmCall, DbApi dbApi,
				int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName,
				DefaultAsteriskServer asteriskServer) {
			logger.info("checkIfLastMessage");
			boolean moreToDo = true;
			
			logger.info("checkMessageType");
			// Kontrollera typ av meddelande
			AlarmSwitchMessageType messageType = checkMessageType(dtmf.toCharArray());
		
			// B# ends the session: it is counted as a read message and sets the end flag that
			// endOperations tests.
			if (messageType == AlarmSwitchMessageType.NON_EXISTING_FUNCTION) {
				// if B#-meddelande
				sistaMsgVarEttAvslutsMsg = true;
				statusMessagesSuccessfullyRead++;
				logger.debug("B#-meddelande(ingen information, " +
						"betyder att var sista meddelandet dtmf-burken hade)!");
				moreToDo = false;
			} else if (messageType == AlarmSwitchMessageType.EMPTY_MESSAGE) {
				// if Nodtmf
				logger.debug("Timeout - no DTMF received!");
				// An empty reply uses up one retry.
				moreToDo = retryBrokenMessage();
			} else {
				logger.debug("Annan typ av meddelande (dvs ej B#)! MessageType = " + messageType.toString());
				// Every other type, including UNKNOWN_TYPE and single characters, goes on to
				// verification and decoding.
				moreToDo = verifyAndRespond(lineNumber,timeOfAlarmCall,dbApi,phoneLineUsageID,commonHandler,
						incomingChannelName, asteriskServer, dtmf);
			}
			return moreToDo;
		}

		//############################################################
		//Del 2
		//############################################################
				
		private boolean retryBrokenMessage() {
			logger.info("retryBrokenMessage");
			boolean moreToDo = true;
			// The counter is shared by empty replies and bad checksums and is reset only in
			// handleAlarmCall. With numberOfRetriesOfBrokenMessage = 2, the third call returns
			// false without requesting again.
			statusMessageRetries++;
			
			if (statusMessageRetries <= numberOfRetriesOfBrokenMessage) {
				try {
					Thread.sleep(PAUS_BETWEEN_DTMF_MESS_MS);
				} catch (InterruptedException ie) {
					// An interrupt ends the session without sending another request.
					moreToDo = false;
				}
				if (moreToDo) {
					moreToDo = sendMessageRequest();
					if (moreToDo) {
						moreToDo = receiveMessage();
					}
				}
			} else {
				moreToDo = false;
			}
			return moreToDo;
		}
		
		private boolean receiveMessage() {
			// Returns true after any read that does not throw, even an empty one. handleAlarmCall
			// then makes another pass, and an empty reply returns through the EMPTY_MESSAGE branch
			// to spend another retry. A read that throws leaves dtmfIncomingMessage unchanged and
			// returns false.
			boolean moreToDo = false;
			try {
				dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger, currentAgiChannel,
						DTMF_requestTimeOutInSeconds, DTMF_timeOutForEachDigitInMilliSeconds);

				logger.debug("DTMF->DM80: " + dtmfIncomingMessage);
				
				boolean receivedMessageLengthNotZero = dtmfIncomingMessage.length() > 0;
					
				if (receivedMessageLengthNotZero) {
					moreToDo = true;
				} else {
					moreToDo = true;
				}
			} catch (Exception se1) {
				logger.fatal("ERROR " + se1.getMessage());
				moreToDo = false;
			}
			
			return moreToDo;
		}
		
		
		private boolean verifyAndRespond(int lineNumber, Date timeOfAlarmCall, DbApi dbApi, int phoneLineUsageID,
				AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer, String dtmf) {
			logger.info("verifyAndRespond");
			boolean moreToDo = true;
			
			//########################
			//Del 3
			//########################
			
			
			if (verifyMessage()) {
				// Once the checksum passes, the session stops after this message whatever the type
				// handling returns, because moreToDo is set to false below. A failed decode, setup
				// or ACK stops it as well.
				moreToDo = checksumVerified(lineNumber,timeOfAlarmCall,dbApi,phoneLineUsageID,
						commonHandler, incomingChannelName, asteriskServer);
				
				if (moreToDo) {
					// Kontrollera typ av meddelande
					AlarmSwitchMessageType messageType = checkMessageType(dtmf.toCharArray());
					// The type is taken again from dtmf, the same string that was decoded.
					boolean statusMessageType = checkMessageType(messageType,dbApi,lineNumber,phoneLineUsageID,commonHandler);
					
					// Pausa innan nästa DTMF sänds
			
					pauseBeforeNextMessage();
		
					// DM80 startar hang-up
					moreToDo = false;
				}
			} else {
				// A bad checksum sends NEG_ACKNOWLEDGE and, if that plays, asks for the message
				// again at the cost of one retry.
				if (handleChecksumBad()) {
					moreToDo = retryBrokenMessage();
				} else {
					moreToDo = false;
				}
			}

			return moreToDo;
		}
		
		/**
		 * Returns false only if building or playing the NEG_ACKNOWLEDGE DTMF throws, which ends
		 * the session.
		 */
		private boolean handleChecksumBad() {
			boolean returnValue = true;
			logger.fatal("ERROR DTMF-message: checksum is incorrect.");
			try {
				String dtmf = NEG_ACKNOWLEDGE; // NEG_ACKNOWLEDGE
				String dtmfWithChecksum = P100Protocol.addChecksum(dtmf);
				ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);

			} catch (SttException e) {
				logger.fatal("ERROR " + e.getMessage());
				returnValue = false;
			}
			return returnValue;
		}

		
		//############################################################
		//Del 4
		//############################################################

		private boolean verifyMessage() {
			//Verifierar checksumma på inkommande DTMF-meddelande.
			boolean verifiedChecksum = false;
			
			logger.debug("ALARM_VERIFYCHECKSUM_AND_RESPOND: msg="
					+ dtmfIncomingMessage);
			verifiedChecksum = P100Protocol.verifyChecksum(dtmfIncomingMessage);
			return verifiedChecksum;
		}
		
		private boolean checksumVerified(int lineNumber, Date timeOfAlarmCall, DbApi dbApi, int phoneLineUsageID,
				AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer) {
			// Returns true only after the message decodes, the handler setup succeeds and the ACK
			// is played. Any exception from decoding, the database or setup is caught, logged and
			// yields false.
			boolean doMoreWork = false;
			String decryptedIncomingMessage = "";
			logger.debug("Checksum OK");

			try {
				decryptedIncomingMessage = P100Protocol.decryptMessage(dtmfIncomingMessage);
				logger.debug("Decrypted: " + decryptedIncomingMessage);
				// A reply shorter than two characters throws here and is caught below. For a "D0"
				// reply, a copy without characters 4 to 6 is built: "D0123456789" gives "D012" +
				// "6789" = "D0126789". A D0 reply shorter than seven characters throws and is
				// caught.
				if(decryptedIncomingMessage.charAt(0) == 'D' && decryptedIncomingMessage.charAt(1) == '0') {
					// Drop the three characters following the first four.
					duplicateincomingmessage = decryptedIncomingMessage.substring(0,4);
					String Tempvar = decryptedIncomingMessage.substring(0+7);
					duplicateincomingmessage +=  Tempvar;
				} 
				incomingMessage = P100Decoder.decodeFromDtmfMessage(logger,decryptedIncomingMessage, lineNumber, timeOfAlarmCall, languageId);
				// Kept for getAlarmCode and written to the phone line usage record before setup
				// runs.
				currentAlarmCode = String.valueOf(incomingMessage.getAlarmCode());
				magnusDebug(currentAlarmCode, "Incoming AlarmMessage " + decryptedIncomingMessage + " IncomingChannel " + incomingChannel.getName() + " Date " + (dbApi.getCorrectedCurrentDate()));
			
				dbApi.updatePhoneLineUsage(phoneLineUsageID, currentAlarmCode);
				
				boolean setupOk = commonHandler.setup(logger, dbApi, asteriskServer, incomingMessage, incomingChannel, currentAgiChannel, incomingChannelName);
				
			
				if (setupOk) {
					try {
						// Send ACK
						String dtmfWithChecksum = addChecksum(ACK);
						// Counted before playing, so a failed ACK still raises the read count
						// while the method returns false.
						statusMessagesSuccessfullyRead = statusMessagesSuccessfullyRead + 1;
						ProtocolFunctions.playDtmf(logger,dtmfWithChecksum,incomingChannel,
								DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs);
						magnusDebug(currentAlarmCode, "Sending ACK on incomingChannel " + incomingChannel.getName() + " Date " + (dbApi.getCorrectedCurrentDate()));
						doMoreWork = true;
				
					} catch (SttException e) {

						logger.fatal("ERROR " + e.getMessage());
					}
			}
			} catch (Exception me) {
				logger.fatal("ERROR Fel i meddelande, k\ufffdrde"
						+ " SttDecoder.decodeFromDtmfMessage( "
						+ decryptedIncomingMessage + " , " + lineNumber
						+ " , " + timeOfAlarmCall + " ). Fel pga: "
						+ me.getMessage());
			}
			return doMoreWork;
		}
		
		
		/**
		 * Fetches a separately named logger on each call, writes one info line to it, then calls
		 * shutDownLogger on this instance's CustomLogger.
		 */
		private void magnusDebug(String currentAlarmCode, String message) {
			magnusDebug = SttLogger.getLogger("MagnusDebug");
			magnusDebug.info(message);
			cl.shutDownLogger();
		}
		
		//############################################################
		//Del 5
		//############################################################
		private boolean checkMessageType(AlarmSwitchMessageType messageType, DbApi dbApi, int lineNumber,
				int phoneLineUsageID, AlarmHandlerInterface commonHandler) {
			boolean doMoreWork = true;
			String currentAlarmNr = "";
			// Reset for each message so the flag reflects only the latest type.
			sistaLarmetVarAvTypD1 = false;
			boolean meddelandeTypOk = true;

			switch (messageType) {
			// ALARM_MESSAGE is handled and then ends the session, because handleMessageType
			// returns false while this flag is set.
			case ALARM_MESSAGE:
				sistaLarmetVarAvTypD1 = true;
				// Message read from DTMF
				currentAlarmNr = incomingMessage.getAlarmSerialNumber();
				logger.debug("Received AlarmMessage. AlarmNr = " + currentAlarmNr);
				break;
			
			case ALARM_MESSAGE_WITH_DATA:
				meddelandeTypOk = true;
				// Message read from DTMF
				currentAlarmNr = incomingMessage.getAlarmSerialNumber();
				logger.debug("Received AlarmMessageWithData. AlarmNr = " + currentAlarmNr);
				// Without a database, or when systemState is not 2, doMoreWork becomes false. The
				// && below then skips handleMessageType, so handleAlarm is not called and
				// alarmHandledSuccessfully stays false. The waiting time is still stored whenever
				// a database exists.
				if (dbApi != null) {
					// 2 = full logging active
					if (systemState != 2) {
						doMoreWork = false;
						logger.info("SYSTEM-STATE: Fick D1(insats) " +
								"då full lagring ej är igång. Avbryter därför och lägger på luren.");
					}
				
					// The cast requires P100Decoder to have produced an AlarmMessageWithData for
					// this prefix; otherwise a ClassCastException leaves this method uncaught.
					long relativeTime = ((AlarmMessageWithData) incomingMessage).getRelativeTime();
					try {
						dbApi.storeCallerWaitingTime(phoneLineUsageID, lineNumber,
								relativeTime);
					} catch (SQLException se1) {
						logger.fatal("ERROR " + se1.getMessage());
						doMoreWork = false;
					}
				} else {
					doMoreWork = false;
				}
				break;
				
			// Every other type, such as ACK, MESSAGE_REQUEST or UNKNOWN_TYPE, marks the message as
			// not understood, so no alarm is handled.
			default:
				logger.fatal("ERROR Okänd messageType inkommen");
				meddelandeTypOk = false;
				
			}
			// Short-circuit: handleMessageType, and with it handleAlarm, runs only while
			// doMoreWork is still true.
			doMoreWork = doMoreWork && handleMessageType(meddelandeTypOk, commonHandler);
			return doMoreWork;
		}

		
		//#################################################
		//Del 6
		//#################################################
		
		private boolean handleMessageType(boolean meddelandeTypOk, AlarmHandlerInterface commonHandler) {
			boolean doMoreWork = true;
			if (meddelandeTypOk) {
				// Message was interpreted and put into class object
				alarmHandledSuccessfully = commonHandler.handleAlarm();
				if (alarmHandledSuccessfully) {
					logger.debug("*** Larm-meddelandet hanterat ***");
				} else {
					logger.debug("*** Varning: Larm-meddelandet blev ohanterat ***");
				}


				// Pausa innan nästa DTMF sänds
				pauseBeforeNextMessage();

			} else {
				// Ooops, meddelandetypen okänd...
				logger.debug("Okänd meddelandetyp! Avbryter och lägger på luren!");
				doMoreWork = false;
			}

			// Checked after handling, so an ALARM_MESSAGE is still processed before it ends the
			// session.
			if (sistaLarmetVarAvTypD1) {
				doMoreWork = false;
			}
			return doMoreWork;
		}

		/**
		 * An interrupt is logged and the wait is cut short; callers carry on as normal.
		 */
		private void pauseBeforeNextMessage() {
			try {
				Thread.sleep(PAUS_BETWEEN_DTMF_MESS_MS);
			} catch (InterruptedException ie) {
				logger.fatal("ERROR " + ie.getMessage());
			}
		}

		//###################################################
		//# Del 7
		//###################################################
		
		// #################################################
		// Terminera protokollet
		// #################################################

		@Override
		public void endOperations(AgiChannel currentAgiChannel,
				AsteriskChannel incomingChannel, DbApi dbApi) {

			logger.info("No of correct messages read: " + statusMessagesSuccessfullyRead);
			logger.info("No of retries: " + statusMessageRetries);
			String response = "";
			boolean hangupSuccessful = false;
			// A DTMF hangup is tried only after a handled alarm on a non-null channel, and only
			// when the last reply was B# or an ALARM_MESSAGE.
			if (alarmHandledSuccessfully) {
				// Alla meddelanden hanterade korrekt

				response = "";
				if ((incomingChannel != null) && (sistaMsgVarEttAvslutsMsg || sistaLarmetVarAvTypD1)) {

					logger.debug("Will use: hangup with DTMF.");
					// Counts down 3, 2, 1 and stops at the first attempt that does not throw; the
					// reply is logged and decrypted but its content is not checked.
					for (int hangupRetries = 3; !hangupSuccessful && hangupRetries > 0; hangupRetries--) {

						try {

							logger.debug("(" + hangupRetries + " försök kvar): försöker skicka DTMF för hangup");

							response = hangupWithDtmf(logger, incomingChannel, currentAgiChannel, DTMF_lengthOfDTMFTone,
									DTMF_timeBetweenTonesInMs, DTMF_requestTimeOutInSeconds, 1);
							
							logger.debug("DTMF-response=" + response);
							
							response = decryptMessage(response);

							hangupSuccessful = true;
						}
						catch (ManagerCommunicationException mce) {
							logger.error("Kunde inte hangup with dtmf pga: " + mce.getMessage());
						}
						catch (SttException se1) {
							logger.error("Kunde inte hangup with dtmf pga: " + se1.getMessage());
						}
					}
					if (hangupSuccessful) {
						logger.debug("Hangup with DTMF was successful.");
					} else {
						logger.error("Failed to hangup with DTMF.");
					}
				}
			}

			// The condition holds whatever hangupSuccessful is, so the channel is hung up after
			// every DTMF attempt or none.
			if ((!hangupSuccessful) || (hangupSuccessful)) {
				AsteriskAnalogChannel.hangup(logger, incomingChannel);
			}

		}
		
		/**
		 * Plays "#" and waits for a reply, passing DTMF_timeBetweenTonesInMs as the per-digit
		 * timeout argument. Any failure in either step is rethrown as an SttException with a fixed
		 * message. Returns the raw reply, which may be empty.
		 */
		public static String hangupWithDtmf(SttLogger logger, AsteriskChannel channel, AgiChannel agiChannel,
				int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, int DTMF_requestTimeOutInSeconds, int currentProtocol)
				throws ManagerCommunicationException, SttException {

			String answer = "";
			logger.debug("hangupWithDtmf() start");
			String stringToSend = "";
			stringToSend = "#";

			try {
				ProtocolFunctions.playDtmf(logger, stringToSend, channel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
				answer = AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);
			} catch (Exception e) {
				logger.debug("hangupWithDtmf() end");
				throw new SttException("DTMF-string contains invalid characters. " + "Please check your input!");
			}

			logger.debug("hangupWithDtmf() end");

			return answer;
		}

		
		/**
		 * Performs the same "#" send-and-read exchange as hangupWithDtmf, with the same exception
		 * handling, and returns the raw reply.
		 */
		private String askForSoftwareVersion(SttLogger logger, AsteriskChannel channel, AgiChannel agiChannel,
				int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, int DTMF_requestTimeOutInSeconds, int currentProtocol)
				throws ManagerCommunicationException, SttException {

			String answer = "";
			logger.debug("Ask for software version start");
			String stringToSend = "";
			stringToSend = "#";

			try {
				ProtocolFunctions.playDtmf(logger, stringToSend, channel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
				answer = AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);
			} catch (Exception e) {
				logger.debug("Ask for version() end");
				throw new SttException("DTMF-string contains invalid characters. " + "Please check your input!");
			}

			logger.debug("Ask for version() end");

			return answer;
		}

		// TODO: Implement this
		@Override
		public byte[] readSettings(String serialNumber) throws Exception {
			// Returns null for every serial number.
			return null;
		}

		// TODO: Implement this
		@Override
		public boolean writeSettings(String SerialNumber, byte[] settingsData, byte[] settingsWriteMask) {
			// Reports failure for every call; nothing is written.
			return false;
		}

		@Override
		public boolean writeHeartBeatIntervalInMinutes(int interval) {
			// Not supported by this protocol.
			return false;
		}

		@Override
		public void cleanupSettings(String serialNumber) {
		}
}
