/*
 * Sends a patient-information request for an alarm code to the IP master and waits for the
 * matching reply, and also reworks reply XML. requestPatientInfo drives the flow. It takes a new
 * message ID from the database and builds the request with createXMLForPatientInfoRequest, which
 * stamps the database's corrected current time. It then sends the request through CommonMessaging
 * and polls a per-alarm response queue until a reply carrying the same MessageID arrives or the
 * timeout passes. The other two public methods only reshape reply text and keep no state between
 * calls.
 */
package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;

import org.w3c.dom.Document;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.utility.XmlUtils;

public class CommonTesFunctions {
	/**
	 * Returns a routing header in double parentheses followed by an XML document. The header
	 * timeout is in whole seconds by integer division, so 15500 ms becomes 15. The alarm code is
	 * the sender data and the value of each of the four request entries (PersonInfo, LatestVisit,
	 * NextVisit, LatestAlarm), and all values are inserted as given. Throws SQLException when
	 * dbApi is null or the time lookup fails.
	 */
	private static String createXMLForPatientInfoRequest(GenericMessage incomingMessage, SttLogger logger, DbApi dbApi,
															int PATIENTINFO_REQUEST_TIMEOUT_MS, String messageId) throws SQLException {
		logger.debug("sendXmlMessageToLogList()");
		if (dbApi == null)
			throw new SQLException("dbApi is null");

		String xmlMessage = "((FROM_TYPE=Callmanager;FROM_DATA=" + incomingMessage.getAlarmCode() + ";"
							+ "TO_TYPE=" + Constants.IPMASTER_TYPE + ";TO_DATA=" + Constants.IPMASTER_CHANNEL + ";"
							+ "useTimeout=1;timeout="
							+ (PATIENTINFO_REQUEST_TIMEOUT_MS / 1000) + ";"
							+ "alarmPriority=0))"
							+ "<?xml version=\"1.0\"?>"
							+ "<Request>"
							+ "<MessageID>" + messageId + "</MessageID>"
							+ "<DateTime>"+ getCurrentDateTime(dbApi)+"</DateTime>"
							+ "<Data>"
								+ "<RequestData>"
								+ "<RequestList>"
								+ "<Request>"
								+ "<Type>PersonInfo</Type>"
								+ "<Key>Alarmcode</Key>"
								+ "<Value>" + incomingMessage.getAlarmCode() + "</Value>"
								+ "</Request>"
								+ "<Request>"
								+ "<Type>LatestVisit</Type>"
								+ "<Key>Alarmcode</Key>"
								+ "<Value>" + incomingMessage.getAlarmCode() + "</Value>"
								+ "</Request>"
								+ "<Request>"
								+ "<Type>NextVisit</Type>"
								+ "<Key>Alarmcode</Key>"
								+ "<Value>" + incomingMessage.getAlarmCode() + "</Value>"
								+ "</Request>"
								+ "<Request>"
								+ "<Type>LatestAlarm</Type>"
								+ "<Key>Alarmcode</Key>"
								+ "<Value>" + incomingMessage.getAlarmCode() + "</Value>"
								+ "</Request>"
								+ "</RequestList>"
								+ "</RequestData>"
							+ "</Data>"
							+ "</Request>";
		return xmlMessage;
	}

	/**
	 * Returns the database's corrected current time unchanged and lets its SQLException propagate.
	 */
	private static String getCurrentDateTime(DbApi dbApi) throws SQLException {
		String currentDate = "";
		currentDate = dbApi.getCorrectedCurrentDateTime();
		return currentDate;
	}
	
	/**
	 * For non-empty input, extracts the content of four tags and concatenates them in the order
	 * PersonInfo, NextVisitList, LatestAlarmList, LatestVisitList, each rewrapped in its own tag.
	 * Null or empty input returns "".
	 */
	public static String formatIncomingPersonalInfo(String incomingXml, String CallbackNumber, SttLogger logger) {
		String formattedVersion = "";

		if (incomingXml != null && incomingXml.length() > 0) {
			String personInfo = XmlUtils.getValueForTag(incomingXml, "PersonInfo");
			// An empty extraction stays "" so that section is left out entirely instead of
			// producing an empty tag pair.
			if (!personInfo.equalsIgnoreCase(""))
				personInfo = "<PersonInfo>" + personInfo + "</PersonInfo>";

			String nextVisitList = XmlUtils.getValueForTag(incomingXml, "NextVisitList");
			if (!nextVisitList.equalsIgnoreCase(""))
				nextVisitList = "<NextVisitList>" + nextVisitList + "</NextVisitList>";

			String latestAlarmList = XmlUtils.getValueForTag(incomingXml, "LatestAlarmList");
			if (!latestAlarmList.equalsIgnoreCase(""))
				latestAlarmList = "<LatestAlarmList>" + latestAlarmList + "</LatestAlarmList>";

			String latestVisitList = XmlUtils.getValueForTag(incomingXml, "LatestVisitList");
			if (!latestVisitList.equalsIgnoreCase(""))
				latestVisitList = "<LatestVisitList>" + latestVisitList + "</LatestVisitList>";

			formattedVersion = personInfo + nextVisitList + latestAlarmList + latestVisitList;
		}

		return formattedVersion;
	}
	
	/**
	 * Returns the input with a self-closing CallbackNumber tag filled with the given number. Null
	 * or empty input comes back unchanged.
	 */
	public String checkForCallbackNumberPersonalInfo(String incomingXml, String CallbackNumber, SttLogger logger) {
		String formattedVersion = "";
		Document doc = null;
		boolean decodeSuccess = false;
		
		String phoneNumber = "";
		if (incomingXml != null && incomingXml.length() > 0) {
			//fill in the callback number if the xml has an empty CallbackNumber tag:
			phoneNumber = XmlUtils.getValueForTag(incomingXml, "CallbackNumber", 200);
			logger.debug("phonenumber....... " + phoneNumber + " " + CallbackNumber);
			String newCallbackNumber = "<CallbackNumber>" + CallbackNumber + "</CallbackNumber>";
			// The replacement runs only when the current value is empty, so an existing number is
			// kept. Only the exact text "<CallbackNumber />" is matched, so other spellings of an
			// empty tag, or no tag at all, leave the input unchanged.
			if("".equals(phoneNumber)){
				logger.debug("try to replace");
				String findString = "<CallbackNumber />";
				incomingXml = incomingXml.replace(findString, newCallbackNumber);
			}
		}
		
		return incomingXml;
	}
	
	
	/**
	 * Blocks for up to PATIENTINFO_REQUEST_TIMEOUT_MS after sending and returns the raw matching
	 * reply. Throws SttException when the request cannot be built, when no match arrives before
	 * the deadline, or when the thread is interrupted.
	 */
	public static String requestPatientInfo(GenericMessage incomingMessage, SttLogger logger, PersistantQueueApi queueApi,
											DbApi dbApi, int PATIENTINFO_REQUEST_TIMEOUT_MS) throws SttException, SQLException {
		String receivedPatientInfo = "";
		logger.debug("skapar xml f\ufffdr patientinforequest till v\ufffdr tesmaster");
		// The ID is fetched once so the same value goes into the request and is compared against
		// each reply.
		String messageId = dbApi.getNewMessageId();
		String incomingMessageId = "0";
		int start = 0;
		int stop = 0;
		int len = 0;
		String xmlRequestPatientInfo;
		try {
			xmlRequestPatientInfo = createXMLForPatientInfoRequest(incomingMessage, logger, dbApi, PATIENTINFO_REQUEST_TIMEOUT_MS, messageId);
		} catch (SQLException e) {
			logger.error("Kunde inte skapa patientrequest-xml pga: " + e.getMessage());
			throw new SttException("Kunde inte skapa patientrequest, f\ufffdr duga med ingen request alls ist\ufffdllet.");
		}

		
		String GprsRequestID = "";
		GprsRequestID = String.valueOf(incomingMessage.getAlarmCode());

		String extraInfo = "";
		extraInfo = String.valueOf(incomingMessage.getGeneralAlarmType());
		// The reply queue is named after the alarm code, so alarm code 1234 reads from
		// "STT.Callmanager.1234.fromIp".
		String ipClientResponseQueueName = "STT.Callmanager." + incomingMessage.getAlarmCode() + ".fromIp";
		GprsRequestID = "STT.Callmanager." + incomingMessage.getAlarmCode() + ".";


		logger.debug("Skickat xml vår tesmaster, borde komma i databasen nu...");
		CommonMessaging.sendXMLToGeneralQueueHandler(xmlRequestPatientInfo, queueApi, dbApi);

		// The deadline is set after sending, so time spent sending is not counted against the
		// timeout.
		long masterTimeout = System.currentTimeMillis() + PATIENTINFO_REQUEST_TIMEOUT_MS;
		boolean patientInfoInkommen = false;
		logger.debug("Väntar på svar från IpTesMastern");
		while (System.currentTimeMillis() < masterTimeout) {
			try {
				// Replies whose MessageID differs are consumed and dropped. Each pass without a
				// match pauses 250 ms, and a failed read adds 1000 ms before that pause.
				receivedPatientInfo = queueApi.receiveMsg(ipClientResponseQueueName, dbApi, null);
				if (receivedPatientInfo != null) {
					incomingMessageId = XmlUtils.getValueForTag(receivedPatientInfo, "MessageID");
					if (messageId.compareTo(incomingMessageId) == 0){ 
						logger.debug("Tes-servern gav oss denna (patientinfo?): " + receivedPatientInfo);
						patientInfoInkommen = true;
						break;
					}
				}
			} catch (SQLException ex) {
				logger.error("Gick inte att läsa kön p.g.a.: " + ex.getMessage());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			// An interrupt ends the wait with its status kept. Otherwise the loop runs until a match or the deadline.
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}

		// receivedPatientInfo may still hold a non-matching reply here, so the flag alone decides
		// between returning and throwing.
		if (patientInfoInkommen == false) {
			logger.debug("Receive patientinfo = timeout");
			throw new SttException("No patientinfo received");
		}
		return receivedPatientInfo;
	}
}
