/*
 * Picks the protocol handler for a live call by trying each protocol the database lists, in list
 * order, against the remote party. The constructor captures DTMF timing, retry count, language and
 * system state once, and protocolIdToProtocolObject hands the same values to every handler it
 * builds. getProtocol returns the first handler whose probe succeeds and stops early when the
 * incoming channel has hung up. It returns null when the list is empty, unreadable or exhausted. A
 * new handler object is built for each attempt, so no handler state carries over between probes.
 */
package se.dravavia.dm80.common.protocol;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.ChannelState;

import se.dravavia.dm80.common.AntennaProtocol;
import se.dravavia.dm80.common.P100Protocol;
import se.dravavia.dm80.common.SttProtocol;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class ProtocolFactory {
	private SttLogger logger;
	private int DTMF_requestTimeOutInSeconds;
	private int DTMF_timeOutForEachDigitInMilliSeconds;
	private int DTMF_lengthOfDTMFTone;
	private int DTMF_timeBetweenTonesInMs;
	private int numberOfRetriesOfBrokenMessage;
	private DbApi dbApi;
	private int languageId;
	private int systemState;

	public ProtocolFactory(SttLogger logger,
			DbApi dbApi,
			int DTMF_requestTimeOutInSeconds,
			int DTMF_timeOutForEachDigitInMilliSeconds,
			int DTMF_lengthOfDTMFTone,
			int DTMF_timeBetweenTonesInMs,
			int numberOfRetriesOfBrokenMessage,
			boolean ANTENNA_CHECKSUM,
			boolean ANTENNA_WITH_CAMILLO,
			int languageId,
			int systemState) {
		this.logger = logger;
		this.DTMF_requestTimeOutInSeconds = DTMF_requestTimeOutInSeconds;
		this.DTMF_timeOutForEachDigitInMilliSeconds = DTMF_timeOutForEachDigitInMilliSeconds;
		this.DTMF_lengthOfDTMFTone = DTMF_lengthOfDTMFTone;
		this.DTMF_timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
		this.dbApi = dbApi;
		this.numberOfRetriesOfBrokenMessage = numberOfRetriesOfBrokenMessage;
		this.languageId = languageId;
		this.systemState = systemState;

	}

	/**
	 * Maps IDs 1, 2 and 3 to SttProtocol, AntennaProtocol and P100Protocol. Any other ID is logged
	 * and yields null, which getProtocol treats as a non-match before moving on to the next row.
	 */
	private Protocol protocolIdToProtocolObject(int protocolId, String protocolName, Properties properties, AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, Properties propertiesCopy) {
		Protocol object = null;
		switch (protocolId) {
		case 1:
			object = new SttProtocol(logger, properties, currentAgiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeOutForEachDigitInMilliSeconds, incomingChannel, DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs,numberOfRetriesOfBrokenMessage,languageId, systemState);
			break;
		case 2:
			object = new AntennaProtocol(logger, properties, currentAgiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeOutForEachDigitInMilliSeconds, incomingChannel, DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs,numberOfRetriesOfBrokenMessage,languageId, systemState);
			break;
		case 3:
			object = new P100Protocol(logger, properties, currentAgiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeOutForEachDigitInMilliSeconds, incomingChannel, DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs,numberOfRetriesOfBrokenMessage,languageId, systemState);
			break;
		default:
			logger.error("ProtocolId (" + protocolId + " = " + protocolName + ") could not be instantiated into a protocol object.");
			object = null;
			break;
		}
		return object;
	}

	/**
	 * Returns the first protocol, in database priority order, that is able to
	 * communicate with the remote party, or null if none matches or the channel
	 * hangs up during identification.
	 * @param currentAgiChannel
	 * @param incomingChannel
	 * @param properties
	 * @return the matching protocol, or null
	 */
	public Protocol getProtocol(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, Properties properties) {
		int protocolId = -1;
		int size = 0;
		Map<String, String> row = null;
		List<Map<String, String>> protocols;
		try {
			// Rows come back as maps keyed by ProtocolId and ProtocolName, and their list order is
			// the order in which protocols are tried.
			protocols = dbApi.getProtocolPriority2();
		} catch (SQLException e) {
			// A database failure leaves size at zero, so the method returns null without probing.
			protocols = null;
			logger.error("No protocols could be read from database: " + e.getMessage());
		}
		size = protocols == null ? 0 : protocols.size();

		String protocolName = "";
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				row = protocols.get(i);
				// A missing or non-numeric ProtocolId makes parseInt throw NumberFormatException
				// out of this method.
				protocolId = Integer.parseInt(row.get("ProtocolId"));
				protocolName = row.get("ProtocolName");
				logger.debug("CurrentProtocol = " + protocolName + "(id=" + protocolId + ")");
                Protocol obj = protocolIdToProtocolObject(protocolId, protocolName, properties, currentAgiChannel, incomingChannel, properties);
				// Example: with rows for IDs 2, 1 and 3, if the Antenna probe fails and the line
				// is still up, the STT handler is tried next. If that probe succeeds, the STT
				// handler is returned and no P100Protocol is built.
				if (obj != null && obj.isAbleToCommunicateWithRemoteParty(currentAgiChannel, incomingChannel)) {
					return obj;
				}
				// Checked only after a failed probe, so a hang-up ends the search without trying
				// the remaining protocols.
				if(channelIsHungUp(currentAgiChannel,incomingChannel)){
					logger.info("Channel hung up, exiting protocol identification");
					break;
				}
			}
			// protocolName here is the last one tried, not every one that failed.
			logger.info("Message did not match protocol: " + protocolName);
			return null;
		} else
			return null;
	}

	/**
	 * Only the incoming channel's state is read. A state of HUNGUP counts as hung up, and any
	 * other state counts as still connected.
	 */
	private boolean channelIsHungUp(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel) {
		boolean isHungUp = false;
		if(incomingChannel.getState()==ChannelState.HUNGUP){
			isHungUp=true;
		}
		return isHungUp;
	}

}
