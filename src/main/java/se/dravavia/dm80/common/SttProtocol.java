package se.dravavia.dm80.common;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.SttDecoder;
import se.dravavia.dm80.common.logger.CustomLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.protocol.ProtocolFunctions;
import se.dravavia.dm80.common.smp.SmpFileHandling;
import se.dravavia.dm80.common.utility.ArrayFunctions;

public final class SttProtocol implements Protocol {

	/**
	 * Polynomial handed to SerialConstants.getPseudoRandomNumber at every step of the
	 * alarm-message keystream, and when drawing the random key digits placed in flash commands.
	 */
	private static final int _GEN_POLYNOM = 0x8E; 

	/**
	 * Message-type prefixes. checkMessageType tests them against the start of a message, ignoring
	 * case, in the order alarm, alarm with data, request, acknowledge, negative acknowledge,
	 * non-existing function, version response, and the first one that matches decides the type.
	 */
	public static final String ACKNOWLEDGE = "";

	public static final String ALARM_MESSAGE = "";

	public static final String ALARM_MESSAGE_WITH_DATA = "";

	public static final String MESSAGE_REQUEST = "";

	public static final String VERSION_RESPONSE = "";

	public static final String NEG_ACKNOWLEDGE = "";

	public static final String NON_EXISTING_FUNCTION = "";

	/**
	 * Same value as the literal 1 that handleHangup and fetchVersion pass as currentProtocol,
	 * which makes hangupWithDtmf send a single tone before its command.
	 */
	public static final int PROTOCOL_ID = 1;

	public static final String PROTOCOL_NAME = "";

	/**
	 * Programming-mode command. enterProgrammingMode and exitProgrammingMode append a checksum
	 * before playing it, and flash reads or writes are only sent between entering and exiting.
	 */
	private static final String ENTER_PROGRAMMING_MODE = "";

	/**
	 * Appended right after the enter command and before the checksum is computed, so it is part of
	 * the checksummed payload.
	 */
	private static final String ENTER_PROGRAMMING_PASSWORD = "0000";

	private static final String EXIT_PROGRAMMING_MODE = "";

	private static final String READ_FROM_MEMORY = "";

	private static final Object EXTENDED_READ_FROM_MEMORY = "";
	private static final String REQUEST_TO_WRITE_TO_MEMORY = "";
	private static final int REQUEST_TO_WRITE_TO_MEMORY_MAX_LENGTH = 32;
	/**
	 * Largest block, in bytes, of one flash read or write command. readBytesFromFlash,
	 * writeBytesToFlash and findLengthToProgram all split longer requests at this size, and the
	 * encrypted command then carries two nibbles per byte.
	 */
	private static final int REQUEST_TO_EXTENDED_WRITE_TO_MEMORY_MAX_LENGTH = 16;

	/**
	 * One attempt per block: a checksum failure in readFlashBlock drops the count to zero after a
	 * one-second pause, and the block then returns null.
	 */
	private static final int FLASH_READ_RETRIES = 1;

	/**
	 * Same single attempt for writeFlashBlock, where a failed checksum returns false instead of
	 * null.
	 */
	private static final int FLASH_WRITE_RETRIES = 1;

	/**
	 * readSettings treats the request file as complete once its size reaches this value, and
	 * resumes reading at the file size until then.
	 */
	private static final int SETTINGS_FLASH_SIZE_IN_BYTES = 2048;

	/**
	 * Modes for encodeOrDecodeSTTMessage: 0 leaves the buffer untouched and anything above 4 is
	 * clamped to 4. The flash commands pass mode 2 and reuse STT_ENC_MODE_4 as the key position.
	 */
	private static final int STT_ENC_MODE_NONE = 0;
	private static final int STT_ENC_MODE_1 = 1;
	private static final int STT_ENC_MODE_2 = 2;
	private static final int STT_ENC_MODE_3 = 3;
	private static final int STT_ENC_MODE_4 = 4;

	/**
	 * Channel status that the flash answer handlers read as still connected; any other value turns
	 * a failed checksum into a hang-up error instead of a retryable checksum error.
	 */
	private static final int AGI_CHANNEL_STATUS_UP = 6;

	private SttLogger logger;

	private AgiChannel currentAgiChannel;

	/**
	 * Overall reply timeout, passed with the per-digit timeout below to the getDtmfMessage reads
	 * made with the instance timings.
	 */
	private int DTMF_requestTimeOutInSeconds;

	private int DTMF_timeOutForEachDigitInMilliSeconds;

	private AsteriskChannel incomingChannel;

	/**
	 * Tone length and gap used by every playDtmf call made with the instance timings.
	 */
	private int DTMF_lengthOfDTMFTone;

	private int DTMF_timeBetweenTonesInMs;

	private int languageId;

	/**
	 * Upper bound for statusMessageRetries; retryBrokenMessage gives up once the counter exceeds
	 * it.
	 */
	private int numberOfRetriesOfBrokenMessage;

	/**
	 * Compared in the instance checkMessageType for messages with data, where any value other than
	 * 2 is logged as full storage not being active.
	 */
	private int systemState;
	/**
	 * Last DTMF string read from the remote party. gotCorrectAnswer and receiveMessage write it,
	 * while verifyMessage and checksumVerified read it, so a message must be read into it before
	 * it is verified.
	 */
	private String dtmfIncomingMessage;
	/**
	 * Pause used by pauseBeforeNextMessage and retryBrokenMessage. Neither constructor assigns it,
	 * so it keeps the default 0 and Thread.sleep returns at once.
	 */
	private long PAUS_BETWEEN_DTMF_MESS_MS;
	/**
	 * Counted up by retryBrokenMessage, reset at the start of handleAlarmCall and logged by
	 * endOperations.
	 */
	private int statusMessageRetries;

	/**
	 * Refilled from the AlarmTrace logger on each trace write; cl is shut down after each such
	 * write.
	 */
	private SttLogger magnusDebug;
	private CustomLogger cl = new CustomLogger();

	/**
	 * Acknowledged messages plus end markers seen in this call; reset in handleAlarmCall and
	 * logged in endOperations.
	 */
	private int statusMessagesSuccessfullyRead;
	/**
	 * Set by checkIfLastMessage when the non-existing-function reply marks the end of the unit's
	 * messages. Together with sistaLarmetVarAvTypD1 it lets handleHangup try a DTMF hang-up.
	 */
	private boolean sistaMsgVarEttAvslutsMsg;

	/**
	 * Result of commonHandler.handleAlarm. Both fetchVersion and the DTMF hang-up in handleHangup
	 * require it to be true.
	 */
	private boolean alarmHandledSuccessfully;

	/**
	 * Message decoded by SttDecoder in checksumVerified. The instance checkMessageType reads its
	 * serial number and, for data messages, casts it to AlarmMessageWithData; fetchVersion reads
	 * its voice mode.
	 */
	private GenericMessage incomingMessage;

	/**
	 * Alarm code of the last decoded message; returned by getAlarmCode and stored with the version
	 * reply in fetchVersion.
	 */
	private String currentAlarmCode = "";
	/**
	 * Duplicate key built by checksumVerified for D0 messages. duplicateCheck compares it with
	 * lastIncomingMessage, which holds the key of the previous accepted message.
	 */
	String duplicateincomingmessage = null; 
	String lastIncomingMessage = null; 
	/**
	 * Set when the handled message was an alarm message. It ends the message loop in
	 * handleMessageType and enables the DTMF hang-up.
	 */
	private boolean sistaLarmetVarAvTypD1;
	/**
	 * Read from the STORE_SOFTWARE_LEVEL property. 0 turns fetchVersion off; other values are
	 * passed to dbApi.checkStoreSoftwareLevel.
	 */
	private int STORE_SOFTWARE_LEVEL;
	private Object sttProtocolSettingsReadSecondsPerSession;
	/**
	 * Time budget in seconds for the flash read done by one readSettings call.
	 */
	private int readSettingsSecondsMaxPerTestalarm;

	/**
	 * Copies the channel handles and DTMF timings that all send and receive methods rely on, and
	 * reads two settings from prop.
	 */
	public SttProtocol(SttLogger logger, Properties prop,
			AgiChannel currentAgiChannel, int dTMF_requestTimeOutInSeconds,
			int dTMF_timeOutForEachDigitInMilliSeconds,
			AsteriskChannel incomingChannel, int dTMF_lengthOfDTMFTone,
			int dTMF_timeBetweenTonesInMs, int numberOfRetriesOfBrokenMessage,
			int languageId, int systemState) {
		super();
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
		// No fallback here: a missing or non-numeric STORE_SOFTWARE_LEVEL makes Integer.parseInt
		// throw NumberFormatException, so construction fails.
		STORE_SOFTWARE_LEVEL = Integer.parseInt(prop
				.getProperty("STORE_SOFTWARE_LEVEL"));
		
		// Any parse failure, including an absent property, falls back to 120 seconds.
		try
		{
			readSettingsSecondsMaxPerTestalarm = Integer.parseInt(prop.getProperty("STT_PROTOCOL_READ_SETTINGS_SECONDS_MAX_PER_TESTALARM"));
		}
		catch(Exception e)
		{
			readSettingsSecondsMaxPerTestalarm = 120;
		}
		logger.info("STT_PROTOCOL_READ_SETTINGS_SECONDS_MAX_PER_TESTALARM = " + readSettingsSecondsMaxPerTestalarm + " seconds");
	}

	/**
	 * Leaves every field at its default, logger and channels included. An instance made this way
	 * can only use members that touch none of them, such as the static helpers.
	 */
	public SttProtocol() {
		super();
	}

	/**
	 * Appends the checksum in upper case. For payload "FF" calcChecksum gives "3c", so the result
	 * is "FF3C".
	 */
	public static String addChecksum(String message) {
		String messageWithChecksum = message
				+ SttProtocol.calcChecksum(message).toUpperCase();
		return messageWithChecksum;
	}

	/**
	 * Accumulates one nibble per character: 0-9 and A-F by hex value in either case, '*' as 14 and
	 * '#' as 15; any other character throws NumberFormatException. Each step adds the nibble,
	 * shifts left by 3 and XORs bits 8-10 back into bits 0-2, and only the low 8 bits are output,
	 * as two lowercase hex digits. Trace for "FF": 15 shifted gives 120; then 120+15=135, shifted
	 * to 1080 (0x438), whose bits 8-10 give 4, so 0x43C. The result is "3c".
	 */
	public static String calcChecksum(String messageString) {
		int i = 0;
		char[] message = messageString.toCharArray();
		int length = message.length;
		int cSum = 0x0000;
		int hex;
		// Calculate cSum
		for (i = 0; i < length; i++) {

			if(String.valueOf(message[i]).compareToIgnoreCase("*")==0)
			{
				hex = 0x0E;
			}
			else if(String.valueOf(message[i]).compareToIgnoreCase("#")==0)
			{
				hex = 0x0F;
			}
			else
			{
				hex = Integer.parseInt(String.valueOf(message[i]), 16);
			}
			cSum += hex;
			cSum <<= 3;
			// The three bits the shift has just moved above the low byte are folded back into it,
			// so a character still affects the output after its bits leave the low byte.
			cSum ^= ((cSum >> 8) & 7);
		}
		// Compress to 8 bits
		char[] charCSum = new char[2];
		// The second digit is the lowest nibble and the first is the next one up; everything above
		// bit 7 is discarded.
		charCSum[1] = Integer.toHexString(cSum & 0x000f).charAt(0);
		cSum >>= 4;
		charCSum[0] = Integer.toHexString(cSum & 0x000f).charAt(0);

		return String.valueOf(charCSum);
	}

	/**
	 * Checks message type, ie ALARM_MESSAGE ? ALARM_MESSAGE_WITH_DATA ?
	 * MESSAGE_REQUEST and so on, amd returns the proper type.
	 * 
	 * @param message
	 *            - the incoming message that is to be decrypted ex, ED11F4888,
	 *            and so on,.
	 * @return AlarmSwitchMessageType (see values in
	 *         AlarmSwitch.AlarmSwitchMessageType)
	 */
	public static AlarmSwitch.AlarmSwitchMessageType checkMessageType(
			char[] message) {
		// Prefixes are only tested for two or more characters, and regionMatches fails when the
		// message is shorter than a prefix. A single character is UNKNOWN_TYPE and an empty array
		// is EMPTY_MESSAGE.
		if (message.length >= 2) {
			/* ALARM_MESSAGE */
			if (SttProtocol.ALARM_MESSAGE.regionMatches(true, 0,
					String.valueOf(message), 0, SttProtocol.ALARM_MESSAGE
							.length()))
				return AlarmSwitch.AlarmSwitchMessageType.ALARM_MESSAGE;

			/* ALARM_MESSAGE_WITH_DATA */
			else if (SttProtocol.ALARM_MESSAGE_WITH_DATA.regionMatches(true,
					0, String.valueOf(message), 0,
					SttProtocol.ALARM_MESSAGE_WITH_DATA.length()))
				return AlarmSwitch.AlarmSwitchMessageType.ALARM_MESSAGE_WITH_DATA;

			/* MESSAGE_REQUEST */
			else if (SttProtocol.MESSAGE_REQUEST.regionMatches(true, 0, String
					.valueOf(message), 0, SttProtocol.MESSAGE_REQUEST.length()))
				return AlarmSwitch.AlarmSwitchMessageType.MESSAGE_REQUEST;

			/* ACKNOWLEDGE */
			else if (SttProtocol.ACKNOWLEDGE.regionMatches(true, 0, String
					.valueOf(message), 0, SttProtocol.ACKNOWLEDGE.length()))
				return AlarmSwitch.AlarmSwitchMessageType.ACKNOWLEDGE;

			/* NEG_ACKNOWLEDGE */
			else if (SttProtocol.NEG_ACKNOWLEDGE.regionMatches(true, 0, String
					.valueOf(message), 0, SttProtocol.NEG_ACKNOWLEDGE.length()))
				return AlarmSwitch.AlarmSwitchMessageType.NEG_ACKNOWLEDGE;

			/* NON_EXISTING_FUNCTION */
			else if (SttProtocol.NON_EXISTING_FUNCTION.regionMatches(true, 0,
					String.valueOf(message), 0, SttProtocol.NON_EXISTING_FUNCTION
							.length()))
				return AlarmSwitch.AlarmSwitchMessageType.NON_EXISTING_FUNCTION;

			/* VERSION_RESPONSE */
			else if (SttProtocol.VERSION_RESPONSE.regionMatches(true, 0, String
					.valueOf(message), 0, SttProtocol.VERSION_RESPONSE.length()))
				return AlarmSwitch.AlarmSwitchMessageType.VERSION_RESPONSE;

			else
				return AlarmSwitch.AlarmSwitchMessageType.UNKNOWN_TYPE;
		} else if (message.length == 1) {
			return AlarmSwitch.AlarmSwitchMessageType.UNKNOWN_TYPE;
		} else {
			return AlarmSwitch.AlarmSwitchMessageType.EMPTY_MESSAGE;
		}
	}

	/**
	 * Use SttProtocol.decryptMessage(String messageString), and not this
	 * private method. This method has only visibility to receive a char array
	 * that will be decrypted
	 * 
	 * @param message
	 *            - message to be decrypted
	 * @return message decrypted
	 * @see #decryptMessage(String)
	 */
	private static char[] decryptAlarmMessage(char[] message) {
		int messageInt;
		int length = message.length;
		int rnd;
		char[] decryptedMessage = new char[length - 2];
		char[] charEncryptionKey = new char[2];

		charEncryptionKey[0] = message[5];
		charEncryptionKey[1] = message[6];

		System.arraycopy(message, 0, decryptedMessage, 0, length - 2);

		// The key is read as two hex digits, giving a seed from 0 to 255.
		rnd = Integer.parseInt(String.valueOf(charEncryptionKey), 16);
		
		// The generator is stepped before first use, so the seed itself never touches a nibble.
		rnd = SerialConstants.getPseudoRandomNumber(rnd, _GEN_POLYNOM);

		// Set byte "D10364XXXXXX"
		messageInt = Integer.parseInt(String.valueOf(message[3]), 16);

		// Only the low four bits survive, and toHexString writes a lowercase digit. Decrypted
		// positions are therefore lowercase, while copied positions keep their case.
		decryptedMessage[3] = Integer
		.toHexString((char) (rnd ^ messageInt) & 0x000f).charAt(0);

		rnd = SerialConstants.getPseudoRandomNumber(rnd, _GEN_POLYNOM);

		// Set byte "D1036457XXXX"

		messageInt = Integer.parseInt(String.valueOf(message[4]), 16);

		decryptedMessage[4] = Integer.toHexString(
				(char) (rnd ^ Integer.parseInt(String.valueOf(message[4]), 16))
						& 0x000f).charAt(0);

		// Resumes after the key digits and stops before the checksum. Each position consumes
		// exactly one generator step, in order, so the sender's stream is only reproduced if the
		// positions are walked in this same sequence.
		for (int i = 7; i < ((length - 2)); i++) {

			rnd = SerialConstants.getPseudoRandomNumber(rnd, _GEN_POLYNOM);
			messageInt = Integer.parseInt(String.valueOf(message[i]), 16);
			decryptedMessage[i] = Integer.toHexString(
					(char) (rnd ^ messageInt) & 0x000f).charAt(0);
		}
		return decryptedMessage;
	}

	/**
	 * Use SttProtocol.decryptMessage(String messageString), and not this
	 * private method. This method has only visibility to receive a char array
	 * that will be decrypted
	 * 
	 * @param message
	 *            - message to be decrypted
	 * @return message decrypted
	 * @see #decryptMessage(String)
	 */
	private static char[] decryptAlarmMessageWithData(char[] message) {
		int messageInt;
		int length = message.length;
		int rnd;
		char[] decryptedMessage = new char[length - 2];
		char[] charEncryptionKey = new char[2];
		charEncryptionKey[0] = message[4];
		charEncryptionKey[1] = message[5];

		/* Copies all message chars except the two last (the checksum) */
		System.arraycopy(message, 0, decryptedMessage, 0, length - 2);

		/* Sets the seed for the pseudo random number generator */
		rnd = Integer.parseInt(String.valueOf(charEncryptionKey), 16);

		rnd = SerialConstants.getPseudoRandomNumber(rnd, _GEN_POLYNOM);

		// Set byte "D03XX"
		messageInt = Integer.parseInt(String.valueOf(message[2]), 16);

		decryptedMessage[2] = Integer
				.toHexString((char) (rnd ^ messageInt) & 0x000f).charAt(0);

		rnd = SerialConstants.getPseudoRandomNumber(rnd, _GEN_POLYNOM);
		
		// Set byte "D0364XX"

		messageInt = Integer.parseInt(String.valueOf(message[3]), 16);

		decryptedMessage[3] = Integer
				.toHexString((char) (rnd ^ messageInt) & 0x000f).charAt(0);

		for (int i = 6; i < ((length - 2)); i++) {

			rnd = SerialConstants.getPseudoRandomNumber(rnd, _GEN_POLYNOM);
			messageInt = Integer.parseInt(String.valueOf(message[i]), 16);
			decryptedMessage[i] = Integer.toHexString(
					(char) (rnd ^ messageInt) & 0x000f).charAt(0);
		}
		return decryptedMessage;
	}

	/**
	 * Decrypts the received message with algorithms specified in
	 * STTprotocol.
	 * 
	 * @param messageString
	 *            - message to be decrypted
	 * @return String - Decrypted message string
	 */
	public static String decryptMessage(String messageString) {
		char[] decryptedMessage;
		char[] message;
		message = messageString.toCharArray();

		int length = messageString.length();

		for (int j = 0; j < length; j++) {
			if (message[j] == '#') {
				message[j] = 'F';
			} else if (message[j] == '*') {
				message[j] = 'E';
			}
		}
		switch (SttProtocol.checkMessageType(message)) {
		case ALARM_MESSAGE:
			decryptedMessage = SttProtocol.decryptAlarmMessage(message);
			break;
		case ALARM_MESSAGE_WITH_DATA:
			decryptedMessage = SttProtocol
					.decryptAlarmMessageWithData(message);
			break;
		default:
			decryptedMessage = messageString.toCharArray();
			break;
		}
		String decryptedMessageString = String.valueOf(decryptedMessage);
		return decryptedMessageString;
	}

	/**
	 * Verifies the checksum of the string message using the algorithm specified
	 * in STTProtocol. The checksum must be the two last characters in the
	 * string.
	 * 
	 * @param message
	 *            - The string message to veify the checksum of.
	 * @return boolean ture - if the checksum of the message was verified
	 *         correct, false otherwise.
	 */
	public static boolean verifyChecksum(String message) {
		boolean isOk = false;
		String checksumFromMessage;
		int length = message.length();
		if (length >= 3) {
			checksumFromMessage = message.substring(length - 2);
			char[] charChecksumFromMessage = checksumFromMessage.toCharArray();
			for (int i = 0; i < 2; i++) {
				if (String.valueOf(charChecksumFromMessage[i]).compareToIgnoreCase("*")==0)
				{
					charChecksumFromMessage[i] = 'e';
				}
				else if (String.valueOf(charChecksumFromMessage[i]).compareToIgnoreCase("#")==0)
				{
					charChecksumFromMessage[i] = 'f';
				}
			}
			checksumFromMessage = String.valueOf(charChecksumFromMessage);
			String calculatedChecksum = SttProtocol.calcChecksum(message
					.substring(0, length - 2));
			if (checksumFromMessage.toUpperCase().compareTo(
					calculatedChecksum.toUpperCase()) == 0)
				isOk = true;
		}
		return isOk;

	}

	/**
	 * Makes up to three attempts. Each one sends MESSAGE_REQUEST after a pause of 1000, 1100 and
	 * then 1200 ms, clears the last reply and reads a new one, and any non-empty reply counts as
	 * correct. The loop stops early on success or when the incomingChannel parameter reports
	 * HUNGUP, while sending and reading use the fields set in the constructor. An exception is
	 * logged and the result so far is returned.
	 */
	@Override
	public boolean isAbleToCommunicateWithRemoteParty(
			AgiChannel currentAgiChannel, AsteriskChannel incomingChannel) {

		boolean correctAnswerReceived = false;
		try {
			for(int retry = 0; retry < 3; retry++)
			{
				sendMessageRequest(retry);
				// Cleared so that a read which throws in gotCorrectAnswer leaves an empty reply,
				// not the one from the previous attempt.
				dtmfIncomingMessage = "";
				correctAnswerReceived = gotCorrectAnswer();

				if(correctAnswerReceived || incomingChannel.getState() == ChannelState.HUNGUP)
					return correctAnswerReceived;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return correctAnswerReceived;
	}

	/**
	 * Reads five bytes from flash address 251 inside programming mode, with a 15-second budget per
	 * attempt. It retries up to three times while makeSerialNumber returns an empty string.
	 * Programming mode is exited whatever the read outcome, but only if it was entered. An empty
	 * result means no serial number was obtained.
	 */
	private String readSerialNumber(
			AgiChannel currentAgiChannel, AsteriskChannel incomingChannel) {
		
		String serialNumber = "";
		
		if(enterProgrammingMode())
		{
			try {
				//wait 1 sek between entering progmode and doing any flash functions
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			
			try {
				int retries = 3;
				byte [] serialNumberArray;
				while(retries > 0 && serialNumber.equals(""))
				{
					serialNumberArray = readBytesFromFlash(251,5,15);
					serialNumber = CarelineFunctions.makeSerialNumber(serialNumberArray);
					retries--;
				}
				
			} catch (Exception e) {
				logger.error("Error reading serialnumber: " + e.getMessage());
				e.printStackTrace();
				serialNumber = "";
			}
			
			exitProgrammingMode();
		}		
		return serialNumber;
	}

	/**
	 *
	 * @return Returns true if ok, false otherwise.
	 *
	 */
	private boolean enterProgrammingMode() {
		boolean enterProgrammingModeSuccess = false;
		String cmd = ENTER_PROGRAMMING_MODE;
		String password = ENTER_PROGRAMMING_PASSWORD;
		String dtmf = cmd + password;
		String dtmfWithChecksum = addChecksum(dtmf);
		// Sends command, password and checksum as one DTMF string and reads one reply. Success
		// requires the reply to equal ACKNOWLEDGE exactly, case included, and the reply's own
		// checksum is not checked. Any exception, such as a failed tone play or read, counts as
		// failure.
		try {
			logger.debug("Sending DTMF of ENTER PROGRAMMING MODE");
			ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel,
					DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
			String statusDTMF = AsteriskAnalogChannel.getDtmfMessage(logger,
					currentAgiChannel, DTMF_requestTimeOutInSeconds,
					DTMF_timeOutForEachDigitInMilliSeconds);
			logger.debug("" + statusDTMF);

			// Checks if negative acknowledge was returned from smp

			if (statusDTMF.equals(ACKNOWLEDGE)) {
				enterProgrammingModeSuccess = true;
			} else if (statusDTMF.equals(NEG_ACKNOWLEDGE)) {
				enterProgrammingModeSuccess = false;
				logger.error("Enter programming mode failed, got NEG_ACK: ");
			} else {
				enterProgrammingModeSuccess = false;
				logger
						.error("Enter programming mode failed, got this response: "
								+ statusDTMF);
			}

		} catch (Exception se1) {
			logger.fatal("Enter Programming Mode error: " + se1.getMessage());
			enterProgrammingModeSuccess = false;
		}
		logger.info("enterProgrammingModeSuccess = " + enterProgrammingModeSuccess);
		return enterProgrammingModeSuccess;
	}

	/**
	 * Mirrors enterProgrammingMode without a password: success only on an exact ACKNOWLEDGE reply,
	 * and failure on any other reply or on an exception.
	 */
	private boolean exitProgrammingMode() {
		boolean exitProgrammingModeSuccess = false;
		String dtmf = EXIT_PROGRAMMING_MODE;
		String dtmfWithChecksum = addChecksum(dtmf);
		try {
			logger.debug("DTMF of EXIT PROGRAMMING MODE is " + dtmf
					+ ", and with checksum is " + dtmfWithChecksum);
			ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel,
					DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
			String statusDTMF = AsteriskAnalogChannel.getDtmfMessage(logger,
					currentAgiChannel, DTMF_requestTimeOutInSeconds,
					DTMF_timeOutForEachDigitInMilliSeconds);
			logger.debug("" + statusDTMF);

			// Checks if negative acknowledge was returned from smp

			if (statusDTMF.equals(ACKNOWLEDGE)) {
				exitProgrammingModeSuccess = true;
			} else if (statusDTMF.equals(NEG_ACKNOWLEDGE)) {
				exitProgrammingModeSuccess = false;
				logger.error("Exit programming mode failed, got NEG_ACK: ");
			} else {
				exitProgrammingModeSuccess = false;
				logger
						.error("Exit programming mode failed, got this response: "
								+ statusDTMF);
			}

		} catch (Exception se1) {
			logger.fatal("Exit Programming Mode error: " + se1.getMessage());
			exitProgrammingModeSuccess = false;
		}
		return exitProgrammingModeSuccess;
	}

	/**
	 * @param address
	 *            - adress read
	 * @param length
	 *            - number of bytes to read
	 * @return byte array.
	 */
	private byte [] OLDreadBytesFromFlash(int address, int length) throws Exception {

		logger.info("readBytesFromFlash( addr=" + address + ", len=" + length);
		
		// a single byte is read as a double byte, and the wanted byte is picked out afterwards.
		
		boolean readingFromLastAddress = false;
		boolean readingOneSingleByte = false;
		if(length == 1)
		{
			length = 2;
			readingOneSingleByte = true;
			logger.info("reading single byte, becomes 2 byte read");
		}

		if(address == 0xFF)
		{
			address--;
			readingFromLastAddress = true;
			logger.info("reading last address ie 255, becomes a 2 bytes read from 254 and 255.");
		}

		// Only addresses 0-255 are accepted here
		if (address >= 0 && address <= 255) {
			int hiNibble = address / 16;
			int loNibble = address & 15;
			String hiDtmfChar = getDtmfChar(hiNibble);
			String loDtmfChar = getDtmfChar(loNibble);
			int n = (length * 2) - 1;
			String nDtmfChar = getDtmfChar(n);

			String cmd = READ_FROM_MEMORY;
			String dtmf = cmd + hiDtmfChar + loDtmfChar + nDtmfChar;
			String dtmfWithChecksum = addChecksum(dtmf);
			try {
				logger.debug("DTMF of Read from memory is: " + dtmf
						+ ", and with checksum is " + dtmfWithChecksum);
				ProtocolFunctions.playDtmf(logger, dtmfWithChecksum,
						incomingChannel, DTMF_lengthOfDTMFTone,
						DTMF_timeBetweenTonesInMs);
				String memoryContentinDtmf = AsteriskAnalogChannel
						.getDtmfMessage(logger, currentAgiChannel,
								DTMF_requestTimeOutInSeconds,
								DTMF_timeOutForEachDigitInMilliSeconds);
				logger.debug("" + memoryContentinDtmf);
				if(verifyChecksum(memoryContentinDtmf))
				{
					if(memoryContentinDtmf.substring(0, 1).equals(READ_FROM_MEMORY))
					{
						byte [] memoryArray = convertDTMFMemoryReadtoByteArray(memoryContentinDtmf);
						if(readingOneSingleByte)
						{
							byte [] resultArray = new byte[1];
							if(readingFromLastAddress)
							{
								resultArray[0] = memoryArray[1];
							}
							else
							{
								resultArray[0] = memoryArray[0];
							}
							memoryArray = resultArray;
						}
						else
						{
							if(readingFromLastAddress)
							{
								byte [] resultArray = new byte[1];
								resultArray[0] = memoryArray[1];
								memoryArray = resultArray;
							}
						}
						logger.info("END OF READING FLASH");
						return memoryArray;
					}
					else
					{
						throw new Exception("WrongAnswerFromMemoryRead");
					}
				}
				else
				{
					throw new Exception("WrongChecksum");
				}
			} catch (SttException se1) {
				logger.fatal("readBytesFromFlash: " + se1.getMessage());
				throw new Exception(se1);
			}
		} else {
			logger.error("readBytesFromFlash: illegal address start: "+address+". Only 0-255 allowed today.");
			return null;
		}
	}

	/**
	 * Splits the range into blocks of at most 16 bytes and reads them through readFlashBlock under
	 * one shared deadline. A null block does not advance the address, so the same block is asked
	 * for again until the deadline. The result holds only the bytes read before the deadline, as a
	 * prefix of the range. For address 100 and length 40 the blocks start at 100, 116 and 132 with
	 * lengths 16, 16 and 8; if time runs out after two blocks, 32 bytes come back. Exceptions from
	 * readFlashBlock, such as a hang-up, propagate.
	 */
	private byte[] readBytesFromFlash(int address, int length, int secondsLeftToUse) throws Exception 
	{
		if(address < 0 || address > 2047)
		{
			throw new Exception("Address out of valid range (0-2047)");
		}
		if(length < 0 || length > 2048)
		{
			throw new Exception("Length out of valid numbers (0-2048)");
		}
		byte [] inputArray = new byte[length];
		int currentStartAddress = address;
		int lengthLeftToRead = length;
		int destinationOffset = 0;
		
		// 1 second left to use = 1,000 miliseconds
		long endTimeMillis = System.currentTimeMillis() + (secondsLeftToUse * 1000);
		while(lengthLeftToRead > 0 && System.currentTimeMillis() < endTimeMillis)
		{
			int lengthToRead = lengthLeftToRead;
			if(lengthToRead > REQUEST_TO_EXTENDED_WRITE_TO_MEMORY_MAX_LENGTH)
			{
				lengthToRead = REQUEST_TO_EXTENDED_WRITE_TO_MEMORY_MAX_LENGTH;
			}
			
			byte [] readBytes = readFlashBlock(currentStartAddress, lengthToRead,endTimeMillis);
			if(readBytes != null)
			{
				// ok, data was read from flash. add bytes to the temporary array inputArray
				System.arraycopy(readBytes, 0, inputArray, destinationOffset, lengthToRead);
				lengthLeftToRead-=lengthToRead;
				destinationOffset+=lengthToRead;
				currentStartAddress+=lengthToRead;
			}
		}
		// How far the address advanced is the number of bytes actually read, and it also sizes the
		// returned copy.
		int bytesRead = currentStartAddress - address;
		byte [] resultArray = Arrays.copyOfRange(inputArray, 0, bytesRead);
		logger.info("Antal bytes l\u00e4sta = " + resultArray.length);
		return resultArray;
	}

	/**
	 * Validates the same ranges as readBytesFromFlash, then writes blocks of at most 16 bytes
	 * through writeFlashBlock until done or the deadline passes; a failed block is retried from
	 * the same address. databuf is indexed by flash address, because createWriteFlashString reads
	 * data[address + i], so it must hold a full image and not just the bytes to write. Each block
	 * call also gets the full secondsLeftToUse as its own budget. The returned array's length
	 * equals the number of bytes written.
	 */
	private byte[] writeBytesToFlash(int address, byte[] databuf, int length, int secondsLeftToUse) throws Exception 
	{
		if(address < 0 || address > 2047)
		{
			throw new Exception("Address out of valid range (0-2047)");
		}
		if(length < 0 || length > 2048)
		{
			throw new Exception("Length out of valid numbers (0-2048)");
		}
		if(databuf == null)
		{
			throw new Exception("Data buf is null");
		}
		if(databuf.length < length)
		{
			throw new Exception("Databuf doesnt contain enough data to support length to be written.");
		}
		byte [] inputArray = new byte[length];
		int currentStartAddress = address;
		int lengthLeftToWrite = length;
		int destinationOffset = 0;

		// 1 second left to use = 1,000 miliseconds
		long endTimeMillis = System.currentTimeMillis() + (secondsLeftToUse * 1000);
		while(lengthLeftToWrite > 0 && System.currentTimeMillis() < endTimeMillis)
		{
			int lengthToWrite = lengthLeftToWrite;
			if(lengthToWrite > REQUEST_TO_EXTENDED_WRITE_TO_MEMORY_MAX_LENGTH)
			{
				lengthToWrite = REQUEST_TO_EXTENDED_WRITE_TO_MEMORY_MAX_LENGTH;
			}

			boolean writtenOk = writeFlashBlock(currentStartAddress, databuf, lengthToWrite,secondsLeftToUse);
			if(writtenOk)
			{
				lengthLeftToWrite-=lengthToWrite;
				destinationOffset+=lengthToWrite;
				currentStartAddress+=lengthToWrite;
			}
		}
		int bytesRead = currentStartAddress - address;
		byte [] resultArray = Arrays.copyOfRange(inputArray, 0, bytesRead);
		logger.info("Antal bytes l\u00e4sta = " + resultArray.length);
		return resultArray;
	}

	/**
	 * Builds, plays and awaits one write command within maxSeconds. A WrongChecksum failure costs
	 * one attempt and a one-second pause, and with the single attempt allowed it then returns
	 * false. Any other exception is rethrown as "Channel hung up". A reply that decodes but has a
	 * wrong header or a non-zero status yields false without a retry. False is also returned if
	 * the deadline passed before the first attempt.
	 */
	private boolean writeFlashBlock(int currentStartAddress, byte[] databuf,
			int lengthToRead, int maxSeconds) throws Exception{

		boolean done = false;
		int retries = FLASH_WRITE_RETRIES;

		long endTimeMillis = System.currentTimeMillis() + (maxSeconds * 1000);

		boolean successWriting = false;
		
		while(!done && retries > 0 && System.currentTimeMillis() < endTimeMillis)
		{
			try
			{
				logger.info("Sending dtmf to read flash");
				String dtmfWithChecksum = createWriteFlashString(currentStartAddress, databuf, lengthToRead);
				ProtocolFunctions.playDtmf(logger, dtmfWithChecksum,
						incomingChannel, DTMF_lengthOfDTMFTone,
						DTMF_timeBetweenTonesInMs);
				successWriting = handleWriteFlashAnswer();
				logger.info("successWriting = " + successWriting);
				// Set even when the reply reports a failed write, since only a bad checksum is
				// worth repeating.
				done = true;
			}
			catch(Exception e)
			{
				if(e.getMessage().equals("WrongChecksum"))
				{
					retries--;
					logger.info("Checksum error, retrying");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}

					if(retries <= 0)
					{
						logger.error("Error: " + e.getMessage());
						return false;
					}
				}
				else
				{
					logger.info("readFlashBlock(): Exception caught: " + e.getMessage());
					done = true;
					throw new Exception("Channel hung up");
				}
			}
		}
		return successWriting;
	}

	/**
	 * Lays out one nibble per array entry, then encrypts the entries, turns each one into a DTMF
	 * digit and adds the checksum. Entries 0-1 are a fixed header, 2-3 the command, 4-5 a random
	 * key byte, 6-7 the package length, 8-9 the memory area, 10-13 the address and 14-15 the
	 * length, followed by two entries per data byte. For 16 data bytes that is 48 nibbles, of
	 * which the 42 from entry 6 on are encrypted, giving 50 DTMF digits with the checksum.
	 */
	private String createWriteFlashString(int currentStartAddress, byte[] data, int lengthToWrite) {

		logger.info("writeFlashBlock to address = " + currentStartAddress
				+ " with length = " + lengthToWrite);
		// 16 header nibbles followed by two nibbles per data byte
		int lengthOfMessage = 16 + (lengthToWrite * 2);
		byte [] buff = new byte[lengthOfMessage];
		
		char cmd = 0x0020;

		// The key nibbles at entries 4 and 5 stay in clear and seed the cipher, so the unit can
		// rebuild the same stream from them.
		int msRandom = SerialConstants.getPseudoRandomNumber((int)System.nanoTime(), _GEN_POLYNOM);
		int packageLenInBytes = 8;
		
		buff[0] = (byte) 0x0C;
		buff[1] = (byte) 0x00;
		buff[2] = (byte) (cmd >> 4);
		buff[3] = (byte) (cmd & 0x0f);
		buff[4] = (byte) (msRandom >> 4);
		buff[5] = (byte) (msRandom & 0x0f);
		buff[6] = (byte) (packageLenInBytes >> 4);
		buff[7] = (byte) (packageLenInBytes & 0x0f);
		
		char memoryAreaIdentifier = 0x0001;
		buff[8] = (byte) (memoryAreaIdentifier >> 8);
		buff[9] = (byte) (memoryAreaIdentifier & 0x00ff);
		
		// Address 419 (0x1A3) gives entries 0, 1, 0x1A and 3. Entry 12 holds more than a nibble,
		// but the cipher's mask keeps only its low four bits, so 0xA is sent.
		buff[10] = (byte)(currentStartAddress >> 8 >> 4);
		buff[11] = (byte)((currentStartAddress >> 8) & 0x0f);

		buff[12] = (byte)(currentStartAddress >> 4);
		buff[13] = (byte)(currentStartAddress & 0x0f);
		
		buff[14] = (byte) (lengthToWrite >> 4);
		buff[15] = (byte) (lengthToWrite & 0x0f);
		
		// now, loop through to the length in bytes
		int offset = 16;
		for(int i = 0; i < lengthToWrite; i++)
		{
			byte dataByte = data[currentStartAddress + i]; 
			logger.info("data byte [" + (currentStartAddress + i) + "] = " + (int)(dataByte & 0xff));
			// A negative data byte sign-extends on the shift, but after the XOR only the low four
			// bits are kept, so the high nibble still goes out correctly.
			buff[offset] = (byte)(dataByte >> 4);
			buff[offset+1] = (byte)(dataByte & 0x0f);
			offset+=2;
		}
		// now encrypt
		logger.info("uncrypted version = " + bytesToHex(buff));
		// ctr counts the entries after the first six, so every entry from 6 to the end is
		// encrypted, while entries 0, 1, 4 and 5 stay in clear.
		byte [] encryptedBuf = encodeOrDecodeSTTMessage(buff,(char)STT_ENC_MODE_2,(char)STT_ENC_MODE_4,((char)(lengthOfMessage-6)));
		logger.info("crypted version = " + bytesToHex(encryptedBuf));
		String dtmfString = byteArrayToDtmfString(encryptedBuf);
		logger.info("dtmf-string  = " + dtmfString);
		String dtmfWithChecksum = addChecksum(dtmfString);
		logger.info("dtmf-string with checksum  = " + dtmfWithChecksum);
		return dtmfWithChecksum; 
	}

	/**
	 * Reads one reply and, if its checksum holds, turns each digit into a nibble, decrypts it with
	 * the same mode and key position as the command, and pairs the nibbles into bytes. Success
	 * needs the first two bytes to be 0xC0 and 0x5C and byte 4 to be 0. On a bad checksum it
	 * throws, telling a channel that is no longer up apart from WrongChecksum, which is the only
	 * case the caller retries.
	 */
	private boolean handleWriteFlashAnswer() throws Exception {

		long before = System.currentTimeMillis();
		String memoryContentinDtmf = AsteriskAnalogChannel
				.getDtmfMessage(logger, currentAgiChannel,
						DTMF_requestTimeOutInSeconds,
						DTMF_timeOutForEachDigitInMilliSeconds);

		long after = System.currentTimeMillis();
		logger.info("handleReadFlashAnswer(): Time in getDtmfMessage = " + (after - before) + "");
		if(verifyChecksum(memoryContentinDtmf))
		{
			// now convert from dtmf to byte array
			byte [] memoryContentByteArray = convertDTMFMemoryReadtoByteArray(memoryContentinDtmf);
			logger.info("handleReadFlashAnswer():dtmf -> byte array (hex = " + bytesToHex(memoryContentByteArray));
			int lengthOfMessage = memoryContentByteArray.length - 6 - 2; // first 6 bytes are left intact, and two last bytes are checksum
			// For a 20-digit reply, the 12 nibbles at entries 6 to 17 are decrypted and the two
			// checksum nibbles are left as read.
			byte[] decryptedAnswer = encodeOrDecodeSTTMessage(memoryContentByteArray,
					(char) STT_ENC_MODE_2, (char) STT_ENC_MODE_4, (char)(lengthOfMessage));
			logger.info("handleReadFlashAnswer():decrypted array (hex =    " + bytesToHex(decryptedAnswer));
			
			byte [] combinedArray = getByteArrayFromDoubleDTMFarray(decryptedAnswer);
			logger.info("handleReadFlashAnswer():combinedArray array (hex = " + bytesToHex(combinedArray));
			if(combinedArray[0] == (byte)0xC0 && combinedArray[1] == (byte)0x5C)
			{
				logger.info("handleReadFlashAnswer():Correct content found");
				int len = combinedArray[3];
				logger.info("length = " + len);
				
				int readStatus = (int) combinedArray[4];
				if(readStatus == 0)
				{
					logger.info("Write succeeded");
					return true;
				}
				else
				{
					logger.error("handleWriteFlashAnswer():Error writing to flash, error code = " + readStatus + ", error code = " + (int)combinedArray[5]);
					return false;
				}
				
			}
			else
			{
				return false;
			}
		}
		else
		{
			if(currentAgiChannel.getChannelStatus() != AGI_CHANNEL_STATUS_UP)
			{
				throw new Exception("Channel is not available anymore... channel status value = " + currentAgiChannel.getChannelStatus());
			}
			else
			{
				throw new Exception("WrongChecksum");
			}
		}
	}

	/**
	 * Runs eight rounds on the seed. In each round, the bits of the value selected by the mode's
	 * polTab entry are tested from bit 7 down to bit 1, each set bit flips bit 0 of the
	 * left-shifted value, and the mode's offTab entry is subtracted. encMode is decremented first
	 * to index the tables, so modes 1 to 4 use entries 0 to 3, and the final XOR with 0xA1 applies
	 * to modes 3 and 4 only. A mode of 0 would wrap to 65535, and encodeOrDecodeSTTMessage only
	 * calls this for modes above 0.
	 */
	char getNewSTTRandom(char encMode, char seed) 
	{
		char n1;
		char n2;
		char n3;
		char i;
		char j;
	
		char [] polTab = new char[]{};
		char [] offTab = new char[]{};

		n1 = seed;
		encMode--;

		for( i = 0; i < 8;  i++ )
		{
			n2 = (char) (n1 & polTab[encMode]);
			n3 = 0x80;
			n1 <<= 1;
			for( j = 1; j < 8;  j++, n3 >>= 1 )
			if( (n2 & n3) > 0 ) n1 ^= 1;
			n1 -=  offTab[encMode];
		}

		if( encMode > 1 ) n1 ^= 0xA1;

		return n1;
	}

	/**
	 * Works in place on nibble entries and returns the same array. The seed is the byte formed by
	 * entries kpos and kpos+1, which are never modified, so a second run with the same arguments
	 * restores the low nibbles: XOR with the same stream undoes itself. Entries kpos-2 and kpos-1
	 * are processed first, then ctr entries from kpos+2, each XORed with the current value and
	 * masked to four bits before the generator steps. With kpos 4 and ctr 10, entries 2, 3 and
	 * 6-15 change, while 0, 1, 4 and 5 do not.
	 */
	byte[] encodeOrDecodeSTTMessage(byte [] buff, char encMode, char kpos, char ctr) {
		int n1;
		int temp;
		char k;
		char i;
		
		if( encMode > 4 ) encMode = 4;
		if(encMode > 0 )
		{
			// get new seed
			n1 = getNewSTTRandom(encMode, (char) ((buff[kpos] << 4) + buff[kpos + 1]));
			k = kpos;

			buff[k - 2] = (byte) (buff[k - 2]^n1);
			buff[k - 2] = (byte) (buff[k - 2]&0x0F);
			
			n1 = getNewSTTRandom(encMode, (char) n1);

			temp = buff[k - 1];
			buff[k - 1] = (byte) (temp^n1);
			buff[k - 1] = (byte) (buff[k - 1]&0x0F);

			n1 = getNewSTTRandom(encMode, (char) n1);

			for( i = 0; i < ctr; i++ )
			{
				buff[k + i + 2] = (byte) (buff[k + i + 2] ^ n1);
				buff[k + i + 2] = (byte) (buff[k + i + 2] & 0x0F);
				
				n1 = getNewSTTRandom(encMode, (char) n1);

			}
		}

		return buff;
	 }
		
	/**
	 * Same retry scheme as writeFlashBlock, but under the caller's absolute deadline instead of a
	 * fresh budget. null means the checksum attempt failed or the deadline had already passed. Any
	 * other failure, including a reply with a wrong header or a non-zero status, is rethrown as
	 * "Channel hung up" and ends the whole read.
	 */
	private byte[] readFlashBlock(int address, int length,long endTimeMillis) throws Exception {
		boolean done = false;
		int retries = FLASH_READ_RETRIES;
		byte [] bytesRead = null;
		
		while(!done && retries > 0 && System.currentTimeMillis() < endTimeMillis)
		{
			try
			{
				logger.info("Sending dtmf to read flash");
				String dtmfWithChecksum = createReadFlashString(address, length);
				
					ProtocolFunctions.playDtmf(logger, dtmfWithChecksum,
							incomingChannel, DTMF_lengthOfDTMFTone,
							DTMF_timeBetweenTonesInMs);
					bytesRead = handleReadFlashAnswer();
					done = true;
				
			}
			catch(Exception e)
			{
				if(e.getMessage().equals("WrongChecksum"))
				{
					retries--;
					logger.info("Checksum error, retrying");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}

					if(retries <= 0)
					{
						logger.error("Error: " + e.getMessage());
						return null;
					}
				}
				else
				{
					logger.info("readFlashBlock(): Exception caught: " + e.getMessage());
					bytesRead = null;
					done = true;
					throw new Exception("Channel hung up");
				}
			}
		}
		return bytesRead;
	}

	/**
	 * Decodes the reply the same way handleWriteFlashAnswer does. A reply with the 0xC0 0x5C
	 * header, status 0 in byte 4 and a positive count in byte 3 yields an array of that many
	 * bytes, filled from byte 5 on. Other headers or statuses throw, and a bad checksum throws as
	 * in the write handler. The count is a signed byte, so a value above 127 reads as negative and
	 * is treated as an error.
	 */
	private byte[] handleReadFlashAnswer() throws Exception {
		byte [] answer = null;
		
		long before = System.currentTimeMillis();
		String memoryContentinDtmf = AsteriskAnalogChannel
				.getDtmfMessage(logger, currentAgiChannel,
						DTMF_requestTimeOutInSeconds,
						DTMF_timeOutForEachDigitInMilliSeconds);
		
		long after = System.currentTimeMillis();
		logger.info("handleReadFlashAnswer(): Time in getDtmfMessage = " + (after - before) + "");
		if(verifyChecksum(memoryContentinDtmf))
		{
			// now convert from dtmf to byte array
			byte [] memoryContentByteArray = convertDTMFMemoryReadtoByteArray(memoryContentinDtmf);
			logger.info("handleReadFlashAnswer():dtmf -> byte array (hex = " + bytesToHex(memoryContentByteArray));
			int lengthOfMessage = memoryContentByteArray.length - 6 - 2; // first 6 bytes are left intact, and two last bytes are checksum
			byte[] decryptedAnswer = encodeOrDecodeSTTMessage(memoryContentByteArray,
					(char) STT_ENC_MODE_2, (char) STT_ENC_MODE_4, (char)(lengthOfMessage));
			logger.info("handleReadFlashAnswer():decrypted array (hex =    " + bytesToHex(decryptedAnswer));
			
			byte [] combinedArray = getByteArrayFromDoubleDTMFarray(decryptedAnswer);
			logger.info("handleReadFlashAnswer():combinedArray array (hex = " + bytesToHex(combinedArray));
			if(combinedArray[0] == (byte)0xC0 && combinedArray[1] == (byte)0x5C)
			{
				logger.info("handleReadFlashAnswer():Correct content found");
				int len = combinedArray[3];
				
				int readStatus = (int) combinedArray[4];
				if(readStatus == 0 && len > 0)
				{
					answer = new byte[len];
					System.arraycopy(combinedArray, 5, answer, 0, len-1);
					return answer;
				}
				else
				{
					logger.error("handleReadFlashAnswer():Error reading flash, error code = " + readStatus);
					throw new Exception("Error reading flash memory");
				}
			}
			else
			{
				throw new Exception("WrongAnswerFromMemoryRead");
			}
		}
		else
		{
			if(currentAgiChannel.getChannelStatus() != AGI_CHANNEL_STATUS_UP)
			{
				throw new Exception("Channel is not available anymore... channel status value = " + currentAgiChannel.getChannelStatus());
			}
			else
			{
				throw new Exception("WrongChecksum");
			}
		}
	}

	/**
	 * Joins pairs of nibbles, high one first, so {0xC, 0x0, 0x5, 0xC} becomes {0xC0, 0x5C}.
	 * Entries must already be in 0-15, or the OR would mix bits, and the count must be even. An
	 * empty array gives null.
	 */
	private byte[] getByteArrayFromDoubleDTMFarray(byte[] inputArray) {
		
		int bytesToConvert = inputArray.length;
		if(bytesToConvert > 0)
		{
			byte [] resultArray = new byte[bytesToConvert/2];
			for(int i = 0; i < bytesToConvert; i+=2)
			{
				byte val = (byte)(inputArray[i] << 4 | inputArray[i+1]);
				resultArray[i/2] = val;
			}
			return resultArray;
		}
		return null;
	}

	/**
	 * Builds the same 16-nibble header as createWriteFlashString, with command 0x1F and no data.
	 * It encrypts entries 2, 3 and 6-15 and yields 18 DTMF digits with the checksum. For address
	 * 300 (0x12C) and length 16, the address entries are 0, 1, 0x12 (reduced to 2 by the cipher's
	 * mask) and 0xC, and the length entries are 1 and 0.
	 */
	private String createReadFlashString(int currentStartAddress, int lengthToRead) {

		logger.info("readFlashBlock from address = " + currentStartAddress
				+ " and length = " + lengthToRead);
		int lengthOfMessage = 16;
		byte [] buff = new byte[lengthOfMessage];
		
		char cmd = 0x001F;

		int msRandom = SerialConstants.getPseudoRandomNumber((int)System.nanoTime(), _GEN_POLYNOM);
		int packageLenInBytes = 8;
		
		buff[0] = (byte) 0x0C;
		buff[1] = (byte) 0x00;
		buff[2] = (byte) (cmd >> 4);
		buff[3] = (byte) (cmd & 0x0f);
		buff[4] = (byte) (msRandom >> 4);
		buff[5] = (byte) (msRandom & 0x0f);
		buff[6] = (byte) (packageLenInBytes >> 4);
		buff[7] = (byte) (packageLenInBytes & 0x0f);
		
		char memoryAreaIdentifier = 0x0001;
		buff[8] = (byte) (memoryAreaIdentifier >> 8);
		buff[9] = (byte) (memoryAreaIdentifier & 0x00ff);
		
		buff[10] = (byte)(currentStartAddress >> 8 >> 4);
		buff[11] = (byte)((currentStartAddress >> 8) & 0x0f);

		buff[12] = (byte)(currentStartAddress >> 4);
		buff[13] = (byte)(currentStartAddress & 0x0f);
		
		buff[14] = (byte) (lengthToRead >> 4);
		buff[15] = (byte) (lengthToRead & 0x0f);
		
		// now encrypt
		byte [] encryptedBuf = encodeOrDecodeSTTMessage(buff,(char)STT_ENC_MODE_2,(char)STT_ENC_MODE_4,((char)(lengthOfMessage-6)));
		String dtmfString = byteArrayToDtmfString(encryptedBuf);
		String dtmfWithChecksum = addChecksum(dtmfString);
		return dtmfWithChecksum; 
	}

	/**
	 * Maps each value 0-15 to its DTMF digit. A value out of range is logged and dropped, so the
	 * string is then shorter than the array.
	 */
	private String byteArrayToDtmfString(byte[] encryptedBuf) {

		int len = encryptedBuf.length;
		String totString = "";
		for(int i = 0; i < len; i++)
		{
			int inputVal = encryptedBuf[i];
			try
			{
				String c = getDtmfChar(inputVal);
				totString += c;
			}
			catch(Exception e)
			{
				logger.error("Error converting value to DTMF-char: intput value was: " + inputVal);
			}
		}
		return totString;
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Formats every byte as two uppercase hex digits followed by a comma, for the logs: {0x0C,
	 * 0xA5} gives "0C,A5,". Masking with 0xFF keeps negative bytes in 0-255 before the table
	 * lookup.
	 */
	public static String bytesToHex(byte[] encryptedBuf) 
	{
	    char[] hexChars = new char[encryptedBuf.length * 3];
	    for ( int j = 0; j < encryptedBuf.length; j++ ) 
	    {
	        int v = encryptedBuf[j] & 0xFF;
	        hexChars[j * 3] = hexArray[v >>> 4];
	        hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	        hexChars[j*3 + 2] = ',';
	    }
	    return new String(hexChars);
	}

	/**
	 * Inverse of dtmfArray, producing one value per character, checksum digits included.
	 * Characters it does not know, lowercase letters among them, become 0 without an error. An
	 * empty string gives null.
	 */
	private byte[] convertDTMFMemoryReadtoByteArray(
			String memoryContentDtmfEncoded) throws Exception {

		if(memoryContentDtmfEncoded.length() > 0)
		{
			// some data to parse from dtmf to byte array values
			int bytesToConvert = memoryContentDtmfEncoded.length();
			byte [] resultArray = new byte[bytesToConvert];
			
			// look up each dtmf char to see what value that are in the byte array
			int stringOffset = 0;
			
			for(int i = 0; i < bytesToConvert; i++)
			{
				char c = memoryContentDtmfEncoded.substring(stringOffset++, stringOffset).charAt(0);
				byte val = 0;
				switch(c)
				{
				case '0' :
					val = 0;
					break;
					
				case '1' :
					val = 1;
					break;
					
					case '2' :
					val = 2;
					break;
					
					case '3' :
					val = 3;
					break;
					
				case '4' :
					val = 4;
					break;
					
				case '5' :
					val = 5;
					break;
					
				case '6' :
					val = 6;
					break;
					
				case '7' :
					val = 7;
					break;
					
				case '8' :
					val = 8;
					break;
					
				case '9' :
					val = 9;
					break;
					
				case 'A' :
					val = 10;
					break;
					
				case 'B' :
					val = 11;
					break;
					
				case 'C' :
					val = 12;
					break;
					
				case 'D' :
					val = 13;
					break;
					
				case '*' :
					val = 14;
					break;
					
				case '#' :
					val = 15;
					break;
					
				default:
					break;
				}
				resultArray[i] = val;
			}
			return resultArray;
		}
		else
		{
			return null;
		}
	}

	/**
	 * The index equals the nibble value, so 'A'-'D' are 10-13, '*' is 14 and '#' is 15, the same
	 * mapping calcChecksum uses.
	 */
	private char [] dtmfArray = new char [] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', '*', '#'};
	
	private String getDtmfChar(int offset) throws Exception
	{
		if(offset >= 0 && offset <= 15)
		{
			return String.valueOf(dtmfArray[offset]);
		}
		throw new Exception("getDtmfChar: address out of range ("+offset+")");
	}
	
	/**
	 * Reads two DTMF digits as one byte, high digit first, in the same 16-symbol order: "*5" gives
	 * 14*16+5 = 229, stored as -27. Any other length, or a digit outside that set, throws.
	 */
	private byte getByteOfDtmfDouble(String input) 
	throws Exception
	{
		if(input.length() == 2)
		{
			char first = input.charAt(0);
			char second = input.charAt(1);
			String digits = "0123456789ABCD*#";
			int hi = digits.indexOf(first);
			int lo = digits.indexOf(second);
			if(hi != -1 && lo != -1)
			{
				byte result = (byte)(hi * 16 + lo);
				return result;
			}
			throw new Exception("Unable to parse digit in input:" + input);
		}
		throw new Exception("Wrong length of input");
	}
	
	/**
	 * Request made with the base one-second pause only.
	 */
	private boolean sendMessageRequest() {
		
		return sendMessageRequest(0);
	}
	
	/**
	 * Waits 1000 ms plus 100 ms per retry, so attempts 0, 1 and 2 wait 1.0, 1.1 and 1.2 s, then
	 * plays the request as it stands, without a checksum. Returns false when playDtmf throws
	 * SttException.
	 */
	private boolean sendMessageRequest(int retry) {
		try {
			Thread.sleep(1000 + retry * 100);
			String dtmf = MESSAGE_REQUEST;
			String dtmfWithChecksum = dtmf;
			logger.debug("DTMF of MESSAGE_REQUEST is " + dtmf
					+ ", and with checksum is " + dtmfWithChecksum);
			ProtocolFunctions
					.playDtmf(logger, dtmfWithChecksum, incomingChannel,
							DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
		} catch (SttException se1) {
			logger.fatal("ERROR " + se1.getMessage());
			return false;
		} catch (InterruptedException e) {
		}
		return true;
	}

	/**
	 * Any non-empty reply counts, whatever its content. If the read throws, dtmfIncomingMessage
	 * keeps its earlier value, which is why the caller clears it first.
	 */
	private boolean gotCorrectAnswer() {
		boolean correctAnswerReceived = false;

		try {
			dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger,
					currentAgiChannel, DTMF_requestTimeOutInSeconds,
					DTMF_timeOutForEachDigitInMilliSeconds);
			logger.debug("" + dtmfIncomingMessage);

		} catch (Exception se1) {
			logger.fatal("ERROR " + se1.getMessage());
		}
		if (dtmfIncomingMessage.length() > 0) {
			correctAnswerReceived = true;
		}
		return correctAnswerReceived;

	}

	/**
	 * Resets the per-call counters and flags that endOperations, fetchVersion and handleHangup
	 * read later. The loop body runs once: it logs the previous reply, calls doTestProgramming and
	 * breaks.
	 */
	@Override
	public void handleAlarmCall(AgiChannel currentAgiChannel,
			AsteriskChannel incomingChannel, int lineNumber, Date timeOfAlarmCall, 
			DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer) {
		logger.info("fetchAlarmData()");
		boolean moreToDo = true;
		statusMessagesSuccessfullyRead = 0;
		sistaMsgVarEttAvslutsMsg = false;
		statusMessageRetries = 0;
		alarmHandledSuccessfully = false;

		while(true)
		{
			logger.info("sista emottagna: " + dtmfIncomingMessage);
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		logger.info("###############################################################");
		doTestProgramming();
		
		break;
		}
	}

	/**
	 * Classifies the reply as received, before any decryption. The non-existing-function reply
	 * marks the end of the unit's messages and stops, an empty reply (timeout) goes to
	 * retryBrokenMessage, and anything else is verified and answered.
	 */
	private boolean checkIfLastMessage(String dtmf, int lineNumber, Date timeOfAlarmCall,
			DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer) {
		logger.info("checkIfLastMessage");
		boolean moreToDo = true;
		logger.info("checkMessageType");
		AlarmSwitch.AlarmSwitchMessageType messageType = checkMessageType(dtmf.toCharArray());
		if (messageType == AlarmSwitch.AlarmSwitchMessageType.NON_EXISTING_FUNCTION) {
			sistaMsgVarEttAvslutsMsg = true;
			statusMessagesSuccessfullyRead++;
			logger
					.debug("B#-meddelande(ingen information, betyder att var sista meddelandet dtmf-burken hade)!");
			moreToDo = false;
		} else if (messageType == AlarmSwitch.AlarmSwitchMessageType.EMPTY_MESSAGE) {
			logger.debug("Timeout - no DTMF received!");
			moreToDo = retryBrokenMessage();
		} else {
			logger.debug("Annan typ av meddelande (dvs ej B#)! MessageType = "
					+ messageType.toString());
			moreToDo = verifyAndRespond(lineNumber, timeOfAlarmCall, dbApi,
					phoneLineUsageID, commonHandler, incomingChannelName, asteriskServer, dtmf);
		}

		return moreToDo;
	}

	/**
	 * Checks the checksum of dtmfIncomingMessage while classifying dtmf, so callers must pass that
	 * same string. With a valid checksum the message is decoded and acknowledged; unless
	 * duplicateCheck flags it as already seen, it is then handled by type. After a pause false is
	 * returned, so each call handles one message. With a bad checksum, handleChecksumBad answers
	 * and retryBrokenMessage asks again, and if that answer cannot be sent, processing stops.
	 */
	private boolean verifyAndRespond(int lineNumber, Date timeOfAlarmCall,
			DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler,
			String incomingChannelName, DefaultAsteriskServer asteriskServer, String dtmf) {
		logger.info("verifyAndRespond");
		boolean moreToDo = true;
		if (verifyMessage()) {
			moreToDo = checksumVerified(lineNumber,  timeOfAlarmCall,
					dbApi, phoneLineUsageID, commonHandler, incomingChannelName, asteriskServer);
			if (moreToDo) {
				AlarmSwitch.AlarmSwitchMessageType messageType = checkMessageType(dtmf.toCharArray());
				if(!duplicateCheck()) {
				if(checkMessageType(messageType, dbApi,
						lineNumber, phoneLineUsageID, commonHandler))
					;
				}
				pauseBeforeNextMessage();
				moreToDo = false;
			}
			
		} else {
			if (handleChecksumBad()) {
				moreToDo = retryBrokenMessage();
			} else {
				moreToDo = false;
			}
		}
		return moreToDo;
	}

	private boolean verifyMessage() {
		boolean verifiedChecksum = false;
		logger
				.debug("ALARM_VERIFYCHECKSUM_AND_RESPOND: msg="
						+ dtmfIncomingMessage);
		verifiedChecksum = verifyChecksum(dtmfIncomingMessage);
		return verifiedChecksum;
	}

	/**
	 * Plays ACKNOWLEDGE as it stands, without a checksum. True means the tones were sent and a
	 * retry may follow.
	 */
	private boolean handleChecksumBad() {
		boolean returnValue = true;
		logger.fatal("ERROR DTMF-message: checksum is incorrect.");
		try {
			String dtmf = SttProtocol.ACKNOWLEDGE;
			ProtocolFunctions
					.playDtmf(logger, dtmf, incomingChannel,
							DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
		} catch (SttException e) {
			logger.fatal("ERROR " + e.getMessage());
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Decrypts and decodes the message, records its alarm code on the phone line usage and runs
	 * commonHandler.setup. Only when setup succeeds is ACKNOWLEDGE with checksum sent and the read
	 * counter raised. Returns true only after the acknowledgement was played; any exception from
	 * decryption, decoding or the database is logged and yields false.
	 */
	private boolean checksumVerified(int lineNumber, Date timeOfAlarmCall, DbApi dbApi,
			int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer) {
		boolean doMoreWork = false;		
		String decryptedIncomingMessage = "";
		logger.debug("Checksum OK");
		try {
			decryptedIncomingMessage = decryptMessage(dtmfIncomingMessage);
			logger.debug("Decrypted: " + decryptedIncomingMessage);
			// For a D0 message, the characters at positions 4-6 are left out
			// of the duplicate check.
			if(decryptedIncomingMessage.charAt(0)=='D' && decryptedIncomingMessage.charAt(1)=='0') {
				// The duplicate key keeps characters 0-3 and 7 onward: for "D0ABCDEFGH" it is
				// "D0AB" plus "FGH", so positions 4, 5 and 6 do not affect the comparison. Only D0
				// messages update the key.
				duplicateincomingmessage = decryptedIncomingMessage.substring(0,4);
				String Tempvar = decryptedIncomingMessage.substring(7);
				duplicateincomingmessage = duplicateincomingmessage + Tempvar;	
			}			
			
			incomingMessage = SttDecoder.decodeFromDtmfMessage(logger,
					decryptedIncomingMessage, lineNumber, timeOfAlarmCall, languageId);
			currentAlarmCode = String.valueOf(incomingMessage.getAlarmCode());
			magnusDebug(currentAlarmCode, "Incoming AlarmMessage " + decryptedIncomingMessage + " IncomingChannel " + incomingChannel.getName() + " Date " + dbApi.getCorrectedCurrentDate());
			dbApi.updatePhoneLineUsage(phoneLineUsageID, currentAlarmCode);

			// setup must succeed before the unit gets an acknowledgement; when it fails, the
			// method returns false and nothing is sent.
			boolean setupOk = commonHandler.setup(logger, dbApi, asteriskServer, incomingMessage, incomingChannel, currentAgiChannel, incomingChannelName);
			if(setupOk)
			{
				try {
					String dtmf = SttProtocol.ACKNOWLEDGE;
					String dtmfWithChecksum = addChecksum(dtmf);
					statusMessagesSuccessfullyRead++;
					ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel,
							DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
					magnusDebug(currentAlarmCode,"Sending ACK on incomingChannel " + incomingChannel.getName() + " Date " + dbApi.getCorrectedCurrentDate());
					doMoreWork = true;
				} catch (SttException e) {
					logger.fatal("ERROR " + e.getMessage());
				}
			}

		} catch (Exception me) {
			logger.fatal("ERROR Fel i meddelande, k\ufffdrde SttDecoder.decodeFromDtmfMessage( "
					+ decryptedIncomingMessage + " , " + lineNumber + " , "
					+ timeOfAlarmCall + "" + me.getMessage());
		}
		return doMoreWork;
	}

	/**
	 * Returns true for a duplicate, meaning the message is skipped. The first key seen, or any key
	 * different from the last one, is stored and returns false. The same key twice in a row
	 * returns true and is not stored again.
	 */
	private boolean duplicateCheck(){
		boolean doMoreWork;
		/* Check whether the message is a duplicate */
		if (lastIncomingMessage != null ) {
			logger.info("LastIncommingMessage  != NULL " + lastIncomingMessage + " " + duplicateincomingmessage);
			if ( lastIncomingMessage.equals(duplicateincomingmessage) ) {
				// This is message is a duplicate and should not be processed.
				logger.info("DUPLICATE message detected, skipping it!.........");
				doMoreWork = true;
			}
			else
			{
				lastIncomingMessage = duplicateincomingmessage;
				doMoreWork = false;
			}		
		}
		else
		{
			lastIncomingMessage = duplicateincomingmessage;
			doMoreWork = false;
		}				
		return doMoreWork;
	}

	/**
	 * Alarm messages set sistaLarmetVarAvTypD1, which ends the message loop. Messages with data
	 * store the caller waiting time from the decoded message when dbApi is present. Any other type
	 * is reported as unknown and skips the handler. The value returned comes from
	 * handleMessageType.
	 */
	private boolean checkMessageType(
			AlarmSwitch.AlarmSwitchMessageType messageType, DbApi dbApi, int lineNumber, int phoneLineUsageID, AlarmHandlerInterface commonHandler) {
		boolean doMoreWork=true;
		String currentAlarmNr = "";
		sistaLarmetVarAvTypD1 = false;
		boolean meddelandeTypOk = true;
		if (messageType == AlarmSwitch.AlarmSwitchMessageType.ALARM_MESSAGE) {
			// The incoming message is an ALARM_MESSAGE
			sistaLarmetVarAvTypD1 = true;
			currentAlarmNr = incomingMessage.getAlarmSerialNumber();
			logger.debug("Received AlarmMessage. AlarmNr = "
					+ currentAlarmNr);
		} else if (messageType == AlarmSwitch.AlarmSwitchMessageType.ALARM_MESSAGE_WITH_DATA) {
			// The incoming message is an ALARM_MESSAGE_WITH_DATA
			currentAlarmNr = incomingMessage.getAlarmSerialNumber();
			logger.debug("Received AlarmMessageWithData. AlarmNr = "
					+ currentAlarmNr);
			if (dbApi != null) {
				// WTT on D0 msgs is not handled unless full save is present
				if (systemState != 2) {
					doMoreWork = false;
					logger
							.info("SYSTEM-STATE: Fick D1(insats) d\u00e5 full lagring ej \u00e4r ig\u00e5ng. Avbryter d\u00e4rf\u00f6r och l\u00e4gger p\u00e5 luren.");
				}
				long relativeTime = ((AlarmMessageWithData) incomingMessage)
						.getRelativeTime();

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
		} else {
			logger.fatal("ERROR Ok\u00e4nd messageType inkommen");
			meddelandeTypOk = false;
		}
		doMoreWork = handleMessageType(meddelandeTypOk, commonHandler);
		return doMoreWork;
	}

	/**
	 * Runs commonHandler.handleAlarm for known types and stores the result in
	 * alarmHandledSuccessfully, which fetchVersion and handleHangup need. The alarm-message flag
	 * forces false, so no further message is requested.
	 */
	private boolean handleMessageType(
			boolean meddelandeTypOk, AlarmHandlerInterface commonHandler) {
		boolean doMoreWork = true;
		if (meddelandeTypOk) {

			alarmHandledSuccessfully = commonHandler.handleAlarm();
			if (alarmHandledSuccessfully) {
				logger.debug("*** Larm-meddelandet hanterat ***");
			} else {
				logger.debug("*** Varning: Larm-meddelandet blev ohanterat ***");
			}
			pauseBeforeNextMessage();
		} else {
			logger
					.debug("Ok\u00e4nd meddelandetyp! Avbryter och l\u00e4gger p\u00e5 luren!");
			doMoreWork = false;
		}
		if(sistaLarmetVarAvTypD1) {
			doMoreWork = false;
		}
		return doMoreWork;
	}

	/**
	 * Sleeps PAUS_BETWEEN_DTMF_MESS_MS; an interruption is logged and ends the pause early.
	 */
	private void pauseBeforeNextMessage() {
		try {
			Thread.sleep(PAUS_BETWEEN_DTMF_MESS_MS);
		} catch (InterruptedException ie) {
			logger.fatal("ERROR " + ie.getMessage());
		}
	}

	/**
	 * Fetches the AlarmTrace logger on every call, writes one line to it, then calls
	 * shutDownLogger on cl.
	 */
	private void magnusDebug(String currentAlarmCode, String message) {
		magnusDebug = SttLogger.getLogger("AlarmTrace");
		magnusDebug.info(message);		
		cl.shutDownLogger();
	}

	/**
	 * Counts every retry and stops once the count passes numberOfRetriesOfBrokenMessage. With a
	 * limit of 2, the first two calls pause, request again and read a reply, and the third returns
	 * false. An interrupted pause also stops.
	 */
	private boolean retryBrokenMessage() {
		logger.info("retryBrokenMessage");
		boolean moreToDo = true;
		statusMessageRetries++;

		if (statusMessageRetries <= numberOfRetriesOfBrokenMessage) {
			try {
				Thread.sleep(PAUS_BETWEEN_DTMF_MESS_MS);
			} catch (InterruptedException ie) {
				moreToDo = false;
			}
			if (moreToDo) {
				// Possible to retry retrieval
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

	/**
	 * Stores the next reply in dtmfIncomingMessage and returns true even for an empty one, leaving
	 * a timeout to the caller's type check. Only a read exception returns false.
	 */
	private boolean receiveMessage() {
		boolean moreToDo = false;
		try {
			// get the next status DTMF message
			dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger,
					currentAgiChannel, DTMF_requestTimeOutInSeconds,
					DTMF_timeOutForEachDigitInMilliSeconds);
			logger.debug("" + dtmfIncomingMessage);
			if (dtmfIncomingMessage.length() > 0) {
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

	/**
	 * Asks for the version before hanging up, because the query needs the line still open.
	 */
	@Override
	public void endOperations(AgiChannel currentAgiChannel,
			AsteriskChannel incomingChannel, DbApi dbApi) {
		// Ask for software version before hanging up
		logger.info("No of correct messages read: "
				+ statusMessagesSuccessfullyRead);
		logger.info("No of retries: " + statusMessageRetries);
		fetchVersion(dbApi);
		handleHangup();

	}

	/**
	 * Concatenates hex text for settings data and mask, two hex digits per byte, so each 128-digit
	 * line adds 64 bytes, then writes them through writeSettings. parseHexBinary throws
	 * IllegalArgumentException on an odd length or a non-hex digit. In the mask, bytes equal to 1
	 * mark what programBytes writes.
	 */
	private void doTestProgramming()
	{
		String maskStr = "";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		maskStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		String dataStr = "";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		dataStr += "";

		byte [] settingsData = DatatypeConverter.parseHexBinary(dataStr);
		byte [] settingsMask = DatatypeConverter.parseHexBinary(maskStr);
		writeSettings("S12345678", settingsData, settingsMask);
		
	}
	
	/**
	 * Mask offsets are flash addresses and also data indexes. Each region starts at a byte equal
	 * to 1 and ends before the next byte equal to 0, and a region without a closing 0 runs to the
	 * end of the mask. The mask {0,1,1,1,0,0,1} yields regions 1-3 and 6. The search resumes one
	 * past the region end, which holds a 0. An empty mask, or one with no 1, returns true without
	 * writing.
	 */
	private boolean programBytes(byte[] data, byte[] mask, int maxSeconds)
	{
		logger.info("programBytes (data, mask)");
	
		// find blocks here of the mask area, and only write those areas that are marked with '1' for writing.
		int stopOffsetExclusive;
		boolean programmingFinishedOk = true;
		for(int currentOffsetInMask = 0; currentOffsetInMask < mask.length; currentOffsetInMask = stopOffsetExclusive + 1)
		{
			int startOffset = findMaskStartOffset(mask, currentOffsetInMask);
			if(startOffset < 0)
			{
				// no more found
				break;
			}
			stopOffsetExclusive = findStopOffsetInclusive(mask,startOffset);
			if(stopOffsetExclusive < 0)
			{
				// the marked area runs to the end of the mask
				stopOffsetExclusive = mask.length;
			}
			logger.info("Found blockstart in mask at: " + startOffset);
			logger.info("Found blockstop in mask at: " + stopOffsetExclusive);
			
			programmingFinishedOk = programRegion(data, mask, startOffset, stopOffsetExclusive,maxSeconds);
			if(!programmingFinishedOk)
			{
				// a later region must not hide a failed one
				break;
			}
		}
		return programmingFinishedOk;
	}

	/**
	 * Writes the region in blocks of at most 16 bytes and advances only after a block succeeds, so
	 * a 40-byte region goes as 16, 16 and 8. The first failed block or exception ends the region
	 * with false. Each block gets the full maxSeconds, so the region as a whole can take longer
	 * than maxSeconds.
	 */
	private boolean programRegion(byte[] data, byte[] mask, int startOffset,
			int stopOffsetExclusive,int maxSeconds) {
		
		boolean programmingFinishedOk = true;
		logger.info("ProgramSequence from " + startOffset + " to (exclusive): " + stopOffsetExclusive);
		// loop until this part of the data has been successfully written.
		
		int bytesLeftToProgram = stopOffsetExclusive - startOffset;
		logger.info("total length of block = " + bytesLeftToProgram);
		while(bytesLeftToProgram > 0)
		{
			try
			{
				logger.info("Data offset = " + startOffset);
				logger.info("Bytes left to program = " + bytesLeftToProgram);
				int lengthToProgram = findLengthToProgram(bytesLeftToProgram);
				logger.info("Found length to write = " + lengthToProgram);
				programmingFinishedOk = writeFlashBlock(startOffset,data,lengthToProgram,maxSeconds);
				if(programmingFinishedOk)
				{
					bytesLeftToProgram -= lengthToProgram;
					startOffset += lengthToProgram;			
				}
				else
				{
					logger.error("Failed to write block: startOffset=" + startOffset + ", length=" + lengthToProgram);
					break;
				}
			}
			catch(Exception e)
			{
				// the channel has hung up, so the rest of the block cannot be written
				e.printStackTrace();
				programmingFinishedOk = false;
				break;
			}
		}
		return programmingFinishedOk;
	}

	private boolean programBlockUNUSED(
			byte[] data, int startOffset, int lengthToProgram) {
		
		logger.info("programBlock start");
		boolean writtenSuccessfully = true;
		
		// a single byte is written as a pair, together with the current content of its neighbour
		if(lengthToProgram == 1)
		{
			lengthToProgram = 2;
			if(startOffset == 255)
			{
				startOffset = 254;
				try {
					byte [] readBuffer = readBytesFromFlash(254, 1, 60);
					data[254] = readBuffer[0];
				} catch (Exception e) {
				}
			}
			else
			{
				try {
					byte [] readBuffer = readBytesFromFlash(startOffset + 1, 1, 60);
					data[startOffset + 1] = readBuffer[0];
				} catch (Exception e) {
				}
			}
		}
		
		try {
			String cmd = REQUEST_TO_WRITE_TO_MEMORY;
			int hiAdrNibble = startOffset / 16;
			int loAdrNibble = startOffset & 15;
			String hiAdrDtmfChar = getDtmfChar(hiAdrNibble);
			String loAdrDtmfChar = getDtmfChar(loAdrNibble);
			int n = (lengthToProgram / 2) - 1;
			String nDtmfChar = getDtmfChar(n);

			String dataPartDtmf = "";
			for(int i = startOffset; i < (startOffset + lengthToProgram); i++)
			{
				int singleByte = (int)data[i] & 0xFF;
				int hiByteNibble = singleByte / 16;
				int loByteNibble = singleByte & 15;
				String hiByteDtmfChar = getDtmfChar(hiByteNibble);
				String loByteDtmfChar = getDtmfChar(loByteNibble);
				dataPartDtmf += hiByteDtmfChar + loByteDtmfChar;
			}
			logger.info(dataPartDtmf);
			String dtmf = cmd + hiAdrDtmfChar + loAdrDtmfChar + nDtmfChar + dataPartDtmf;
			
			String dtmfWithChecksum = SttProtocol.addChecksum(dtmf);
			logger.info("dtmf message to flash = " + dtmfWithChecksum);
			ProtocolFunctions
					.playDtmf(logger, dtmfWithChecksum, incomingChannel,
							DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
			String dtmfAnswer = AsteriskAnalogChannel
					.getDtmfMessage(logger, currentAgiChannel,
							DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);
			
			logger.info("answer = " + dtmfAnswer);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("programBlock end");
		return writtenSuccessfully;
	}

	/**
	 * Caps a block at 16 bytes: 40 bytes left gives 16, and 8 left gives 8.
	 */
	private int findLengthToProgram(int bytesLeftToProgram) {

		if(bytesLeftToProgram > REQUEST_TO_EXTENDED_WRITE_TO_MEMORY_MAX_LENGTH)
		{
			return REQUEST_TO_EXTENDED_WRITE_TO_MEMORY_MAX_LENGTH;
		}
		return bytesLeftToProgram;
	}

	/**
	 * Offset of the first 0 byte at or after startOffset. Since startOffset holds a 1, that is the
	 * first offset past the region; a negative value means none was found.
	 */
	private int findStopOffsetInclusive(byte[] mask, int startOffset) {
		return ArrayFunctions.findoffsetOfByteOccurenceInByteArray(mask,startOffset,(byte)0);
	}

	/**
	 * First byte equal to 1 at or after startOffset, or a negative value when there is none.
	 */
	private int findMaskStartOffset(byte[] mask, int startOffset) {
		return ArrayFunctions.findoffsetOfByteOccurenceInByteArray(mask,startOffset,(byte)1);
	}

	/**
	 * Runs only after a handled alarm and with STORE_SOFTWARE_LEVEL non-zero.
	 * dbApi.checkStoreSoftwareLevel decides the level from the voice mode of an alarm message
	 * (false for any other message), and a level of 0 skips the query. Up to three queries are
	 * made. A reply of nine or more characters ends the loop and is stored only when its first two
	 * characters match VERSION_RESPONSE, ignoring case; shorter replies count as a failed try.
	 */
	private void fetchVersion(DbApi dbApi) {
		String response = "";

		if (alarmHandledSuccessfully && STORE_SOFTWARE_LEVEL != 0) {
			boolean voiceMode = false;
			// Try 3 times ..
			int currentTry = 0;
			int level = 0;
			if (incomingMessage instanceof AlarmMessage) {
				voiceMode = incomingMessage.getVoiceMode();
			}
			// Check if alarm is transferred without speech ..
			level = dbApi.checkStoreSoftwareLevel(voiceMode,
					STORE_SOFTWARE_LEVEL);

			try {
				while (currentTry <= 2) {

					if (level != 0) {

						response = askForSoftwareVersion(logger,
								incomingChannel, currentAgiChannel,
								DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs,
								DTMF_requestTimeOutInSeconds, 1);

						logger.debug("Response on D7 " + response);
						if (response.length() >= 9) {
							String temp = "";
							temp = response.substring(0, 2);
							logger.debug("CurrentProtocol D8String " + temp);

							if (temp.equalsIgnoreCase(SttProtocol.VERSION_RESPONSE)) {
								logger.debug("get a D8 message");
								dbApi.InsertTTVersion(response,
										currentAlarmCode);
							}
							currentTry = 3;
						} else {
							currentTry++;
						}
					} else {
						currentTry = 3;
					}
				}// While
			} catch (ManagerCommunicationException mce) {
				logger.error("Kunde inte hangup with dtmf pga: "
						+ mce.getMessage());
			} catch (SttException e) {
				logger.error(e.getMessage());
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}

		}
	}

	private void handleHangup() {
		// After a handled alarm whose last message was B# or D1, try to hang up
		// with DTMF first. The channel is always hung up at the end.
		boolean hangupSuccessful = false;
		if (alarmHandledSuccessfully) {
			String response = "";
			if ((incomingChannel != null)
					&& (sistaMsgVarEttAvslutsMsg || sistaLarmetVarAvTypD1)) {

				// Hangup sker med dtmf
				logger.debug("Will use: hangup with DTMF.");
				// Up to three attempts. Each reply is decrypted and compared with ACKNOWLEDGE
				// ignoring case, with a 500 ms pause after a wrong reply, and a send that throws
				// also uses up an attempt.
				int hangupRetries = 3;
				while (!hangupSuccessful && (hangupRetries > 0)) {

					try {
						logger.debug("(" + hangupRetries
								+ " f\u00f6rs\u00f6k kvar): f\u00f6rs\u00f6ker skicka DTMF f\u00f6r hangup");
						response = SttProtocol.hangupWithDtmf(logger,
								incomingChannel, currentAgiChannel,
								DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs,
								DTMF_requestTimeOutInSeconds, 1);

						logger.debug("DTMF-response=" + response);
						// decryptMessage returns non-alarm replies unchanged, so a plain
						// acknowledgement is compared as received.
						response = decryptMessage(response);

						if (response.equalsIgnoreCase(SttProtocol.ACKNOWLEDGE)) {
							logger.debug("Fick ACKNOWLEDGE som svar. Response: "
									+ response);
							hangupSuccessful = true;
						} else {
							hangupSuccessful = false;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}

						}
						hangupRetries--;
					} catch (ManagerCommunicationException mce) {
						logger.error("Kunde inte hangup with dtmf pga: "
								+ mce.getMessage());
						hangupRetries--;
					} catch (SttException se1) {
						logger.error("Kunde inte hangup with dtmf pga: "
								+ se1.getMessage());
						hangupRetries--;
					}

				}
				if (hangupSuccessful) {
					logger.debug("Hangup with DTMF was successful.");
				} else {
					logger.error("Failed to hangup with DTMF.");
				}
			}
		}
		if (!hangupSuccessful || hangupSuccessful) {
			AsteriskAnalogChannel.hangup(logger, incomingChannel);
		}

	}


	/**
	 * For protocol 1, sends a single tone and waits 500 ms before playing the checksummed command,
	 * then waits for one reply and returns it. Any failure while playing or reading is rethrown as
	 * SttException with a fixed message.
	 */
	public static String hangupWithDtmf(SttLogger logger, AsteriskChannel channel,
			AgiChannel agiChannel, int DTMF_lengthOfDTMFTone,
			int DTMF_timeBetweenTonesInMs, int DTMF_requestTimeOutInSeconds,
			int currentProtocol) throws ManagerCommunicationException,
			SttException {

		logger.debug("hangupWithDtmf() start");
		String stringToSend = "";

		if (currentProtocol == 1) {
			AsteriskAnalogChannel.sendAnSingelTone("7", channel);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			stringToSend = "";
			String answer = "";

			stringToSend = addChecksum(stringToSend);

		}

		try {
			ProtocolFunctions.playDtmf(logger, stringToSend, channel,
					DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
			// Now I wait for the answer from the caretaker

			String answer = AsteriskAnalogChannel.getDtmfMessage(logger,
					agiChannel, DTMF_requestTimeOutInSeconds,
					DTMF_timeBetweenTonesInMs);
			logger.debug("hangupWithDtmf() end");
			return answer;

		} catch (Exception e) {
			logger.debug("hangupWithDtmf() end");
			throw new SttException(
					"DTMF-string contains invalid characters. Please check your input!");
		}

	}

	/**
	 * Plays the checksummed version query and returns the raw reply, which fetchVersion checks for
	 * length and prefix; failures become SttException.
	 */
	private String askForSoftwareVersion(SttLogger logger, AsteriskChannel channel,
			AgiChannel agiChannel, int DTMF_lengthOfDTMFTone,
			int DTMF_timeBetweenTonesInMs, int DTMF_requestTimeOutInSeconds,
			int currentProtocol) throws ManagerCommunicationException,
			SttException {
		logger.debug("Ask for software version start");
		String stringToSend = "";

		stringToSend = "";
		String answer = "";

		stringToSend = addChecksum(stringToSend);

		try {
			ProtocolFunctions.playDtmf(logger, stringToSend, channel,
					DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
			// Now I wait for the answer from the caretaker

			answer = AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel,
					DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);
			logger.debug("Ask for version() end");
			return answer;

		} catch (Exception e) {
			logger.debug("Ask for version() end");
			throw new SttException(
					"DTMF-string contains invalid characters. Please check your input!");
		}

	}

	@Override
	public String getAlarmCode() {
		return currentAlarmCode;
	}

	/**
	 * Tries up to three times to enter programming mode, then programs the masked regions with 30
	 * seconds per block and exits programming mode. Exit is only attempted after a successful
	 * entry. The result is true only if entry, programming and exit all succeeded.
	 */
	@Override
	public boolean writeSettings(String SerialNumber, byte[] settingsData,
			byte[] settingsMask) {

		boolean writeStatusOk = false;
		boolean programmingStatusOk = false;
		boolean exitStatus = false;
		int retries = 3;
		boolean enterStatusOk = false;
		while(retries > 0 && !enterStatusOk)
		{
			logger.info("Calling...");
			enterStatusOk = enterProgrammingMode();
			logger.info("Exit...getting return value");
			logger.info("enterStatusOk = " + enterStatusOk);
			retries--;
		}
		
		int secondsMaximumForFlashing = 30;
		if(enterStatusOk)
		{
			programmingStatusOk = programBytes(settingsData,settingsMask,secondsMaximumForFlashing);
			exitStatus = exitProgrammingMode();
		}
		writeStatusOk = enterStatusOk && programmingStatusOk && exitStatus;
		return writeStatusOk;
	}

	/**
	 * Reads the 2048-byte settings area over several calls, keeping progress in a
	 * per-serial-number request file. Without a file, the file is created and reading starts at
	 * address 0. With a partial file, reading resumes at the file size. With a full file, it is
	 * renamed to the flash file and that file's content is returned. Calls that read instead
	 * return null.
	 */
	@Override
	public byte[] readSettings(String serialNumber) throws Exception 
	{
		int secondsLeftToUse = readSettingsSecondsMaxPerTestalarm; // max seconds of reading per call
		int startAddress = 0x0000;
		int length = 0x0800;
		
		if(SmpFileHandling.settingsRequestFileExist(serialNumber))
		{
			logger.info("Settings-request-read-file exists");
			long fileSize = SmpFileHandling.sizeOfRequestReadSettingsFile(serialNumber);
			if(fileSize >= SETTINGS_FLASH_SIZE_IN_BYTES)
			{
				logger.info("Settings-request-read-file is completely read, ready to be sent to smp.");
				length = 0;
				logger.info("File read completely");
				// the file is completely read: rename the request file to the flash file
				
				SmpFileHandling.renameRequestFileToFlashFile(serialNumber);
				String filepath = SmpFileHandling.makeReadSettingFilePath(serialNumber);
				logger.info("reading settingsfile from here: " + filepath);
				byte [] fileData = SmpFileHandling.readBinaryFile(filepath,logger);
				if(fileData != null)
				{
					logger.info("Got buffer of size: " + fileData.length);
				}
				return fileData;
			}
			else
			{
				logger.info("Settings-request-read-file has less than full size..more to read.");
				// continue reading from where the file ends
				long leftToRead = SETTINGS_FLASH_SIZE_IN_BYTES - fileSize;
				// A file of 1000 bytes makes this read start at address 1000 with 1048 bytes left.
				startAddress = (int)fileSize;
				length = (int)leftToRead;
			}
		}
		else
		{
			logger.info("Settings-request-read-file does not exist. Creating it.");
		
			SmpFileHandling.createRequestReadSettingsFile(serialNumber);
			startAddress = 0x0000;
			length = 0x0800;
		}
		
		byte[] arrayRead = null;		
		if(length > 0)
		{
			arrayRead = readSettingsPrivate(startAddress, length, secondsLeftToUse);
	
			// append what was read to the request file; null when nothing could be read
			if(arrayRead != null)
				SmpFileHandling.appendToBinaryRequestSettingsFile(serialNumber,arrayRead,length);
		}
		
		return null;
	}

	/**
	 * Wraps the flash read in programming mode, trying the exit a second time if the first exit
	 * fails. Returns the bytes read, which may be fewer than asked for if time ran out, or null if
	 * entry or the read failed.
	 */
	private byte[] readSettingsPrivate(int startAddress, int length,
			int secondsLeftToUse) {

		logger.info("readSettingsPrivate(): 0");
		boolean enterStatusOk = enterProgrammingMode();
		if(enterStatusOk)
		{
			logger.info("readSettingsPrivate(): 1");
			try {
				logger.info("readSettingsPrivate(): 2");
				byte [] arrayRead = readBytesFromFlash(startAddress,length,secondsLeftToUse);
				logger.info("readSettingsPrivate(): 3");
				boolean exitStatusOk = exitProgrammingMode();
				logger.info("readSettingsPrivate(): 4");
				if(!exitStatusOk)
				{
					// try again once
					exitStatusOk = exitProgrammingMode();
				}
				return arrayRead;
			} catch (Exception e) {
				logger.info("readSettingsPrivate(): 5");
				logger.error("Could not read flash because: " + e.getMessage());
			}
		}
		logger.info("readSettingsPrivate(): 6");
		return null;
	}

	/**
	 * Does nothing for this protocol.
	 */
	@Override
	public void cleanupSettings(String serialNumber) {
	}

	/**
	 * Returns false; no interval is sent to the unit.
	 */
	@Override
	public boolean writeHeartBeatIntervalInMinutes(int interval) {
		return false;

	}

}
