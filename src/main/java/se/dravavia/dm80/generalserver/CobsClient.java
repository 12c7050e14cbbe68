/*
 * Bridges the general server's message bus and the serial link to the switch. Incoming bus
 * messages either change the phone-number subscription register or queue a pager message on the
 * serial client. Call events reported back by the serial client are sent to the call manager that
 * subscribed to that phone number. init_custom must run before any message or event arrives,
 * because it creates the register and starts the serial thread. The register is shared between the
 * bus handler and the serial thread's callbacks, so every access to it locks on the register.
 */
package se.dravavia.dm80.generalserver;

import java.io.IOException;
import java.sql.SQLException;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.queue.Header;
import se.dravavia.dm80.common.queue.MessageInfo;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.common.utility.XmlUtils;
import se.dravavia.dm80.generalserver.cobs.CobsSettings;

public class CobsClient extends DM80ClientBase implements CobsSerialClient.CobsEventListener {

	
	/**
	 * Set to the FROM_DATA of the latest message whose sender type is "callmanager", compared
	 * ignoring case; reset to empty in init_custom.
	 */
	String lastCallmanagerIdReceived;
	/**
	 * Maps phone numbers to the call manager ID that subscribed to them; also used as the lock
	 * object for every read and change.
	 */
	SubscriberRegister subscriberRegister;		
	CobsSerialClient cobsSerial;
	
	public CobsClient() throws IOException, SttException, SQLException {
		super(CobsClient.class);
	}
	
	/**
	 * Copies the timeout and blocking limits from CobsSettings into the base-class fields, marks
	 * the link online in the database, then creates the register and starts the serial thread, in
	 * that order.
	 */
	@Override
	public void init_custom() throws SQLException, IOException {
		CobsSettings settings = CobsSettings.getInstance();
		general_TIMEOUT_SECS = settings.get(CobsSettings.CobsInt.TimeOutSecs);
		general_detectHackerTimeSpanSeconds = settings.get(CobsSettings.CobsInt.DetectHackerTimeSpanSecs);
		general_maxHackAttempts = settings.get(CobsSettings.CobsInt.MaxHackAttempts);
		general_blockTimeSeconds = settings.get(CobsSettings.CobsInt.BlockTimeSecs);
		general_maxResponseTimeoutSecs = settings.get(CobsSettings.CobsInt.MaxResponseTimeoutSecs);
		
		logger.trace("Startup cobs-parameters:");
		logger.trace("GENERAL_TIMEOUT_SECS = " + general_TIMEOUT_SECS);
		logger.trace("GENERAL_detectHackerTimeSpanSeconds = " + general_detectHackerTimeSpanSeconds);
		logger.trace("GENERAL_maxHackAttempts = " + general_maxHackAttempts);
		logger.trace("GENERAL_blockTimeSeconds = " + general_blockTimeSeconds);
		logger.trace("GENERALCLIENT_maxTimeoutSecs = " + general_maxResponseTimeoutSecs);

		lastCallmanagerIdReceived = "";
		setMessageSenderDetails(Header.Type.Cobs, "");

		//Store the status for this client
		dbApi.setCobsOnlineStatus(true);
		// Created before the serial thread starts, so the listener callbacks never see a null
		// register.
		subscriberRegister = new SubscriberRegister(logger);

		/* Start the Cobs RX loop; a missing ./cobsConf.xml fails this client's start only */
		cobsSerial = new CobsSerialClient(this);
		cobsSerial.start();
	}


	@Override
	public void shutdown_custom() {
		// set the cobs communication status to 'offline' when this
		// client is shutting down
		try {
			dbApi.setCobsOnlineStatus(false);
		} catch (SQLException e) {
			logger.error(clientIDInfo() + ": kunde inte logga av cobsclienten i dbn");
		}
		// Ends the serial loop, which closes the port.
		if (cobsSerial != null) cobsSerial.stop();
		cobsSerial = null;
	}

	

	/**
	 * Dispatches on the first marker tag found, in the order shown; a message matching none of
	 * them is only logged.
	 */
	@Override
	public void onNewMessageFromGeneralServer(MessageInfo msgInfo) {
		logger.debug("Fick detta i ink\ufffdn: " + msgInfo.xml);
		if (msgInfo.FROM_TYPE.equalsIgnoreCase("callmanager")) {
			lastCallmanagerIdReceived = msgInfo.FROM_DATA;
		}

		if (msgInfo.xml.contains("<CobsSubscription>")) {
			String phoneNumbers = XmlUtils.getValueForTag(msgInfo.xml, "PhoneNumbers");
			// A list such as "100,101" becomes ["100","101"]; no whitespace is trimmed, so "100,
			// 101" yields " 101" as the second number.
			String[] phoneNumberArray = phoneNumbers.split(",");
			// Registration and the reply share one lock, so a callback cannot look up the register
			// between the allocation and the acknowledgement.
			synchronized(subscriberRegister) {
				// REGISTRERA
				String successfulAllocations = subscriberRegister.addSubscribingCallmanager(
								msgInfo.FROM_DATA,
								phoneNumberArray);
								
				// SKICKA ACK TILLBAKA 
				String reversedHeader = msgInfo.reversedHeader();
				// The reversed header addresses the reply back to the sender, with the allocation
				// result string from the register as its body.
				String completeMessage = reversedHeader
						+ "<CobsSubscribtionResult>"
						+ "<NumbersAllocated>"
						+ successfulAllocations
						+ "</NumbersAllocated>"
						+ "</CobsSubscribtionResult>";

				logger.debug("Allokeringssvaret blir: " + completeMessage);
				try {
					sendMessageToGeneralMessageHandler(completeMessage);
				} catch (SQLException e) {
					// A failed send is logged only; the numbers stay registered.
					logger.error("Allocation crash because: " + e.getMessage());
				}
			}
		} else if (msgInfo.xml.contains("<CobsUnsubscription>")) {
			synchronized(subscriberRegister) {
				subscriberRegister.removeSubscriber(msgInfo.FROM_DATA);
			}
		} else if (msgInfo.xml.contains("<CobsUnsubscriptionAllButOne>")) {
			String keepThisNumber = XmlUtils.getValueForTag(msgInfo.xml, "PhoneNumber");

			synchronized(subscriberRegister) {
				subscriberRegister.keepOnlyThisSubsciberPhoneNumber(msgInfo.FROM_DATA, keepThisNumber);		
			}
		} else if (msgInfo.xml.contains("<PagerMessage>")) {
			String destinationPhoneNumber = XmlUtils.getValueForTag(msgInfo.xml, "DestinationPhoneNumber");
			String text = XmlUtils.getValueForTag(msgInfo.xml, "Text");
			// The presence of an <Alarm> tag alone selects the alarm variant; its content is not
			// read.
			boolean alarm = StringUtils.xmlStringExists(msgInfo.xml, "<Alarm>");
			// Only builds and queues the frame; the serial thread writes it later, once the switch
			// reports it is ready to receive.
			cobsSerial.sendPagerMessage(destinationPhoneNumber, text, alarm);
		}
	}


	/**
	 * Builds a header addressed to the given call manager, sent from the Cobs client with no
	 * timeout.
	 */
	String createMessageHeaderToCallManager(String callmanagerId) {
		return Header.Builder()
				.to(Header.Type.CallManager, callmanagerId)
				.from(Header.Type.Cobs, "")
				.noTimeout()
				.build();
	}


	@Override
	public String clientIDInfo() {
		return "Cobs";
	}

	/**
	 * The three listener callbacks run on the serial client's thread and differ only in the event
	 * tag they wrap around the phone number.
	 */
	@Override
	public void callAnswered(String phoneNumber) {
		logger.debug("CobsSerialClient says: callAnswered on phonenumber: " + phoneNumber);
		sendMessage(phoneNumber, "<CobsCallAnswered>", "</CobsCallAnswered>");
	}


	@Override
	public void callHungup(String phoneNumber) {
		logger.debug("CobsSerialClient says: callHungup on phonenumber: " + phoneNumber);
		sendMessage(phoneNumber, "<CobsCallHungup>", "</CobsCallHungup>");
	}

	@Override
	public void ring(String phoneNumber) {
		logger.debug("CobsSerialClient says: ring on phonenumber: " + phoneNumber);
		sendMessage(phoneNumber, "<CobsRing>", "</CobsRing>");	
	}

	/**
	 * Looks up the subscriber under the register lock, then builds and sends the event outside it,
	 * so slow database calls do not hold the lock.
	 */
	private void sendMessage(String phoneNumber, String eventStart, String eventEnd) {
		logger.debug("sendMessage");
		
		/* Get the CallManager ID that subscibes to this phone number (if any) */
		String subscribingCallManager;
		
		synchronized(subscriberRegister) {
			subscribingCallManager = subscriberRegister.findSubscribingCallmanagerID(phoneNumber);
		}
		
		// An empty ID from the register means no subscriber for this number, and the event is
		// dropped.
		if (subscribingCallManager.equals("")) {
			logger.debug("Ingen prenumererar p\u00e5 detta phoneNumber: " + phoneNumber + " s\u00e5 eventen kastas");
			/* no one is interested of this phone number so lets del with it */
			return;
		}

		logger.debug("i while - ska skicka meddelande nu om att: " + eventStart + " har intr\u00e4ffat");
		try {
			String header  = createMessageHeaderToCallManager(subscribingCallManager);
			
			// A new message ID and the corrected current time are fetched from the database for
			// each event.
			String xml     = "<?xml version=\"1.0\"?>"
							+ "<Post>"
							+ "<MessageID>" + dbApi.getNewMessageId() + "</MessageID>"
							+ "<DateTime>" + dbApi.getCorrectedCurrentDateTime() + "</DateTime>"
							+ "<Data>" 
							+ eventStart 
							+ "<PhoneNumber>" + phoneNumber + "</PhoneNumber>" 
							+ eventEnd 
							+ "</Data>" 
							+ "</Post>";
			
			String completeMessage = header + xml;
			logger.debug("Nu anropas send to generalMessageHandler");
			
			sendMessageToGeneralMessageHandler(completeMessage);
			logger.debug("Skickat till gen.mes.handler");
		
		} catch (SQLException e) {
			// If either database call or the send fails, the event is logged and lost; it is not
			// retried.
			logger.error(e);
		}
	}


} /* END CobsClient */
