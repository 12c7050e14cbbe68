/*
 * Runs a COBS alarm step and collects COBS steps from a step list. Requesting pmid numbers works
 * by posting XML subscription messages to a general queue, then polling a per-alarm-code reply
 * queue until numbers are allocated. The allocated numbers are turned into an "&"-joined channel
 * string, and one asynchronous Asterisk originate is placed through the manager connection after
 * global channel variables are set. While the call is set up, the instance listens to manager
 * events, and the same reply queue delivers ring, answer and hangup messages: a ring sends pager
 * text, and an answer enqueues a CallConnectedAction and waits for that line's hangup. Every dial
 * attempt ends with an unsubscribe. Text message steps are handed to CobsTextMessage.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.action.SetVarAction;
import org.asteriskjava.manager.event.DtmfEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.MeetMeLeaveEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.event.OriginateResponseEvent;
import org.asteriskjava.manager.response.ManagerResponse;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling.RedirectCallState;
import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling.ResultHandleStepActions;
import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.actions.ActionCobsCentral;
import se.dravavia.dm80.common.actions.ActionCobsTextMessage;
import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.AlarmLog;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.protocol.ProtocolFunctions;
import se.dravavia.dm80.common.queue.Header;
import se.dravavia.dm80.common.queue.Header.Type;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.common.utility.XmlUtils;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.misc.VerificationMethod;
import se.dravavia.dm80.rest.tes.persistence.CallConnectedAction;
import se.dravavia.dm80.rest.tes.requests.AlarmRequest;

/**
 * COBS ALARMING CLASS
 */
public class Cobs implements ManagerEventListener {
	
	SttLogger logger;
	
	long COBS_SLEEP_TIME_SECS_BEFORE_REDIAL;
	/**
	 * Alarm code this instance serves; it names the reply queue and is passed to CobsTextMessage
	 * as the sender's alarm code.
	 */
	String currentAlarmCode;
	long MAX_COBS_CALL_LENGTH_SECS;
	/**
	 * Event lists are filled by onManagerEvent on the manager's event thread and recreated by
	 * initEventListener before each dial. They stay null until the first dial, so events arriving
	 * earlier are dropped.
	 */
	private LinkedList<MeetMeLeaveEvent> meetMeLeaveEvents;
	private AsteriskServer asteriskServer;
	private LinkedList<DtmfEvent> dtmfEvents;
	/**
	 * The only event list consumed here: waitCobsAnswer removes one entry per polling round,
	 * locking on the list because onManagerEvent appends from another thread.
	 */
	private LinkedList<OriginateResponseEvent> originateResponseEvent;
	private LinkedList<NewStateEvent> newStateEvents;
	private final DbApi dbApi;
	/**
	 * Stays null if REST.getInstance throws in the constructor; it is handed unchecked to every
	 * ActionWrapper built in dialPart.
	 */
	private TESRest tesRest = null;
	private long TIMEOUT_REDIRECT_CALL_SECS;
	/**
	 * Forwarded to CobsCommon.getCobsPagerText and CobsTextMessage to decide whether patient info
	 * is requested for message text.
	 */
	boolean COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE;
	/**
	 * Single reply queue shared by the subscription, answer and hangup loops. Whichever loop is
	 * running reads every message arriving on it. Example: alarm code "A1" gives
	 * "STT.Callmanager.A1.fromCobs".
	 */
	String cobsResponseQueueName;
	
	/**
	 * Constructor for Cobs class
	 * @param logger
	 * @param COBS_SLEEP_TIME_SECS_BEFORE_REDIAL
	 * @param currentAlarmCode
	 * @param MAX_COBS_CALL_LENGTH_SECS
	 * @param asteriskServer
	 * @param TIMEOUT_REDIRECT_CALL_SECS 
	 * @param COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE 
	 * @param dbApi 
	 */
	public Cobs(SttLogger logger,
			long COBS_SLEEP_TIME_SECS_BEFORE_REDIAL,
			String currentAlarmCode,
			long MAX_COBS_CALL_LENGTH_SECS,
			AsteriskServer asteriskServer,
			long TIMEOUT_REDIRECT_CALL_SECS, 
			boolean COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE, 
			DbApi dbApi){
		this.logger = logger;
		this.COBS_SLEEP_TIME_SECS_BEFORE_REDIAL = COBS_SLEEP_TIME_SECS_BEFORE_REDIAL;
		this.currentAlarmCode = currentAlarmCode;
		this.MAX_COBS_CALL_LENGTH_SECS = MAX_COBS_CALL_LENGTH_SECS;
		this.asteriskServer = asteriskServer;
		this.TIMEOUT_REDIRECT_CALL_SECS = TIMEOUT_REDIRECT_CALL_SECS;
		this.COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE = COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE;
		// Must be built after currentAlarmCode is known, since the reply queue is per alarm code.
		this.cobsResponseQueueName = "STT.Callmanager." + currentAlarmCode + ".fromCobs";
		this.dbApi = dbApi;
		// A failure here is only logged. The object is still created, with tesRest left null.
		try {
			this.tesRest = REST.getInstance(dbApi.con);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Generates list from a steplist with Cobs steps found in it. Mainly for use to generate list for
	 * a sending of text messages.
	 * @param stepList
	 * @return
	 */
	public List<ActionCobsTextMessage> collectCobsTextMessageReceivers(List<ActionGeneric> stepList) {
		// Keeps only ActionCobsTextMessage steps, in step-list order. Steps with a null or empty
		// phone number are still added; they only produce a debug line.
		List<ActionCobsTextMessage> cobsList = new LinkedList<ActionCobsTextMessage>();
		for (int n = 0; n < stepList.size(); n++){
			ActionGeneric action = stepList.get(n);
			boolean numberMissing = false;
			if (action instanceof ActionCobsTextMessage){
				String number = ((ActionCobsTextMessage) action).getPhoneNumber();
				Integer actionId = action.getActionId();
				logger.debug(action.getActionName() +" hittat " + "ActionCobsTextMessage (actionid=" + actionId + ")");
				cobsList.add((ActionCobsTextMessage) action);
				// Null and "" both count as a missing number; equalsIgnoreCase("") is just an
				// emptiness test.
				if (number != null){
					if (number.equalsIgnoreCase("")){
						numberMissing = true;
					}
				} else {
					numberMissing = true;
				}
				if (numberMissing == true){
					logger.debug("ERROR: Telefonnummer saknas i konfiguration f\ufffdr ActionCobsTextMessage ("+ action.getActionName() + ")");
				}
			}
		}
		return cobsList;
	}

	/**
	 * 
	 * Generates list from a steplist with the Cobs central steps found in it.
	 * 
	 * @param stepList
	 * @return
	 */
	public List<ActionCobsCentral> collectCobsInSteplist(
			List<ActionGeneric> stepList) {
		// Same filtering as collectCobsTextMessageReceivers, but for ActionCobsCentral steps.
		// Steps without a number are kept and only logged.
		List<ActionCobsCentral> cobsList = new LinkedList<ActionCobsCentral>();
			
		for (int n = 0; n < stepList.size(); n++){
			ActionGeneric action = stepList.get(n);
			boolean numberMissing = false;
			if (action instanceof ActionCobsCentral){
				String number = ((ActionCobsCentral) action).getPhoneNumber();
				Integer actionId = action.getActionId();
				logger.debug(action.getActionName() +" hittat " + "Cobs (actionid=" + actionId + ")");
				cobsList.add((ActionCobsCentral) action);
				if (number != null){
					if (number.equalsIgnoreCase("")){
						numberMissing = true;
					}
				} else {
					numberMissing = true;
				}
				if (numberMissing == true){
					logger.debug("ERROR: Telefonnummer saknas i konfiguration f\ufffdr Cobs (" + action.getActionName() + ")");
				}
			}
		}
		return cobsList;
	}
	
	/* ----------------------------------------------------------------------------------------------------*/
	/**
	 * COBS-hantering: prenumererar på nummer och ringer ut till de allokerade numren
	 * @param incomingChannel
	 * @param incomingMessage
	 * @param cobsAction
	 * @param logList
	 * @param useInternalAlarmLog
	 * @param alarmLog
	 * @param currentAlarmNr
	 * @param dbApi
	 * @param queueApi
	 * @param PATIENTINFO_REQUEST_TIMEOUT_MS
	 * @param incomingChannelName
	 * @param asteriskServer
	 * @param CHANNEL_TECHNOLOGY_NAME
	 * @param currentProtocol
	 * @param DTMF_lengthOfDTMFTone
	 * @param DTMF_timeBetweenTonesInMs
	 * @param MAXSPEECHTIME_MINUTES
	 * @param sequenceTimeout
	 * @return
	 * @throws SQLException
	 */
	ResultHandleStepActions handleCobsSearch(
			AsteriskChannel incomingChannel,
			GenericMessage incomingMessage, 
			ActionCobsCentral cobsAction,
			List<Integer> logList,
			boolean useInternalAlarmLog,
			AlarmLog alarmLog, 
			String currentAlarmNr,
			DbApi dbApi, 
			PersistantQueueApi queueApi, 
			int PATIENTINFO_REQUEST_TIMEOUT_MS,
			String incomingChannelName,
			AsteriskServer asteriskServer,
			String CHANNEL_TECHNOLOGY_NAME,
			int currentProtocol,
			int DTMF_lengthOfDTMFTone,
			int DTMF_timeBetweenTonesInMs,
			long MAXSPEECHTIME_MINUTES, 
			int sequenceTimeout) throws SQLException
	{
		// Absolute deadline in epoch milliseconds, shared by subscription, dial and answer
		// waiting. Example: sequenceTimeout 30 gives now + 30000 ms.
		long longCobsEndTime = System.currentTimeMillis() + ((sequenceTimeout) * 1000);
		
		if (System.currentTimeMillis() > longCobsEndTime)
			return ResultHandleStepActions.ALARM_HANDLING_FAILED;
		
		// Returned unchanged when no numbers are ever allocated before the deadline.
		ResultHandleStepActions result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
		String[] pmidList = null;
		
		/* Loopar igenom alla gruppnummer för att få fram deras pmid-nummer */
		/* eller hämtar direkta pmid och lägger i listan */
		if (cobsAction.isGroupNumber()) {
			logger.debug("gruppnr, med " + cobsAction.groupNumberCount()
					+ " antal nummer/pmidnummer");
			// Example: a group of 3 numbers gives a 3-element array filled from index 0 to 2.
			pmidList = new String[cobsAction.groupNumberCount()];
			for (int i = 0; i < cobsAction.groupNumberCount();i++)
				pmidList[i] = cobsAction.getGroupNumberPmid(i);
			logger.debug("size on pmidList = "+ pmidList.length );	
		} else {
			logger.debug("enskilt nummer, ej grupp");
			pmidList = new String[1];
			pmidList[0] = cobsAction.getPhoneNumberPmid();
		}
		
		// An empty string means nothing has been allocated yet. It doubles as the loop's success
		// test.
		String subscribedPhoneNumbers = "";
		/* Forever until timeout... */
		while (System.currentTimeMillis() < longCobsEndTime){
			/**************SKICKA UT PRENUMERATION**************/
			subscribePhoneNumbers(pmidList, queueApi, dbApi, incomingMessage);
			
			/**************VENTA PÅ SUBSCRIPTION-SVAR********************/
			subscribedPhoneNumbers = waitForSubscribtionAnswer(queueApi, dbApi, longCobsEndTime);
			if (subscribedPhoneNumbers.length() > 0)
				break;
	
			/* sov lite innan nästa */
			try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}

		// Dialing starts only when at least one number was allocated. Otherwise the result stays
		// ALARM_HANDLING_FAILED and nothing is unsubscribed here.
		if (subscribedPhoneNumbers.length() > 0){
			/* Om vi fått något svar börjar vi utrunga */
			result = dialPart(
					longCobsEndTime, 
					incomingChannel,
					cobsAction, 
					queueApi, 
					dbApi,
					logList,
					incomingChannelName,
					CHANNEL_TECHNOLOGY_NAME,
					currentAlarmNr,
					PATIENTINFO_REQUEST_TIMEOUT_MS,
					currentProtocol,
					incomingMessage,
					DTMF_lengthOfDTMFTone,
					DTMF_timeBetweenTonesInMs,
					MAXSPEECHTIME_MINUTES, 
					subscribedPhoneNumbers,
					useInternalAlarmLog, 
					alarmLog
					);
		} else {
			logger.info("Kunde inte allokera n\ufffdgra cobs-phonenumbers!");
		}
		
		return result;		
	}

	private ResultHandleStepActions dialPart(
			long longCobsEndTime, 
			AsteriskChannel incomingChannel,
			ActionCobsCentral cobsAction, 
			PersistantQueueApi queueApi, 
			DbApi dbApi,
			List<Integer> logList,
			String incomingChannelName,
			String CHANNEL_TECHNOLOGY_NAME,
			String currentAlarmNr,
			int PATIENTINFO_REQUEST_TIMEOUT_MS,
			int currentProtocol,
			GenericMessage incomingMessage,
			int DTMF_lengthOfDTMFTone,
			int DTMF_timeBetweenTonesInMs,
			long MAXSPEECHTIME_MINUTES, 
			String subscribedPhoneNumberPmids,
			boolean useInternalAlarmLog, 
			AlarmLog alarmLog) throws SQLException{
		
		// Stays failed if the dial does not succeed, no one answers, or a
		// SQLException/SttException is caught.
		ResultHandleStepActions result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
		
		logger.debug("Dessa nummer ska ringas p\ufffd (motsvarande Zap/x etc...): " + subscribedPhoneNumberPmids);
		
		/* wrap telefonnummer in tech channel "Zap/" osv */
		String availableZapChannels = constructZapChannelsToCallString(subscribedPhoneNumberPmids, cobsAction, dbApi);
		logger.debug("ChannelString blev: " + availableZapChannels);
		
		/* Vänta lite 5 sek */
		logger.debug("V\ufffdNTAR 5 SEK INNAN UTRINGNING SKER!");
		// This fixed 5 s pause counts against longCobsEndTime, because dialOut and dialOut_call
		// compute their remaining time after it.
		try {Thread.sleep(5000); } catch (InterruptedException e) {e.printStackTrace();}
		
		try{
			/* lägg in i larmloggen vilket nummer som försöks ringas */
			if (useInternalAlarmLog){
				// Records the action's configured number, not the allocated channels being rung.
				alarmLog.registerPhonenumberDialed(dbApi, cobsAction.getPhoneNumber());
			}
			
			/* gör utringningen till de enheter - med ex macro utifrån channel */
			boolean successfulDial = dialOut(
					longCobsEndTime, 
					incomingChannel, 
					cobsAction, 
					logList, 
					incomingChannelName, 
					CHANNEL_TECHNOLOGY_NAME, 
					dbApi,
					availableZapChannels);
			
			// When the dial fails, no answer wait happens and the result stays failed; the finally
			// block still unsubscribes.
			if (successfulDial){
				/* vänta på svar */
				String numberThatAnswered =	
					waitCobsAnswer(
							longCobsEndTime,
							queueApi, 
							dbApi, 
							incomingChannel, 
							currentProtocol, 
							DTMF_lengthOfDTMFTone, 
							DTMF_timeBetweenTonesInMs, 
							cobsAction.isGroupNumber(), 
							incomingMessage,
							PATIENTINFO_REQUEST_TIMEOUT_MS, 
							currentAlarmNr,
							cobsAction.isGroupNumber(),
							incomingChannelName, 
							useInternalAlarmLog,
							alarmLog);

				// An empty number covers three cases: the deadline passed, an originate failure
				// event arrived, or the queue read failed.
				if (!numberThatAnswered.equals("")){
					
					// The answering external number is reported with no verification method,
					// wrapped as a CallConnectedAction keyed by the alarm serial number, and
					// enqueued. ActionWrapper is also told whether the database has a TES
					// connection.
					AlarmRequest request = new AlarmRequest(
							dbApi.getCorrectedCurrentDate(), 
							numberThatAnswered,
							VerificationMethod.None, 
							null, 
							null,
							null);
					
					CallConnectedAction callConnectedAction = new CallConnectedAction();
					callConnectedAction.setData(request, incomingMessage.getAlarmSerialNumber());
					
					ActionWrapper actionWrapper = new ActionWrapper(callConnectedAction, dbApi.hasTesConnection(), tesRest);
					actionWrapper.enqueue();
					
					if (useInternalAlarmLog) {
						alarmLog.registerAlarmReceiver(dbApi, "CobsPhoneNumber:" + numberThatAnswered);
						/* Spara tid för när larmet besvarades */ 
						if (cobsAction.isGroupNumber()){
							alarmLog.registerAlarmAnsweredTime(dbApi);
						} else {
							alarmLog.registerAlarmAnsweredTime(dbApi);
						}
					}

					/* vänta på att samtalet avslutas */
					waitForCobsCallEnd(queueApi, dbApi, MAXSPEECHTIME_MINUTES, numberThatAnswered, cobsAction.isGroupNumber());
					
					result = ResultHandleStepActions.ALARM_HANDLED;
					if (useInternalAlarmLog)
						alarmLog.registerDisconnectTime(dbApi, true);
				} else {
					result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
				}

			}
		}  catch (SQLException e) {
			logger.error(e.getMessage());
			result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
		}catch (SttException e) {
			logger.error(e.getMessage());
			result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
		} finally {
			/* Pre-prenumerera om! */
			unsubscribePhoneNumbers(queueApi, dbApi, incomingMessage);
		}
		return result;
	}

	private String constructZapChannelsToCallString(String subscribedPhoneNumberPmids, ActionCobsCentral cobsAction, DbApi dbApi) throws SQLException {
		// Each comma-separated pmid is resolved to its COBS number (the group flag selects the
		// lookup) and then to a tech channel. The channels are joined with "&", with no trailing
		// separator: three pmids give "a&b&c".
		String channelString = "";
		String[] pmidArray = subscribedPhoneNumberPmids.split(",");
		for (int i = 0; i < pmidArray.length; i++){
			String pmid = pmidArray[i];
			String phoneNumber = dbApi.findCobsNumberFromPmid(pmid, cobsAction.isGroupNumber());
			String zapChannel = dbApi.getInternalPhoneNumberTechChannel(phoneNumber);
			
			channelString = channelString + zapChannel;
			if (i < pmidArray.length -1)
				channelString = channelString + "&";
		}
		return channelString;
	}

	private String waitForSubscribtionAnswer(PersistantQueueApi queueApi,
			DbApi dbApi, long maxTimeInCobsSearch) throws SQLException {
		// Polls every 250 ms until the deadline. The first message containing the literal
		// <CobsSubscribtionResult> tag (spelling included) ends the wait and returns its
		// NumbersAllocated value, which may be empty. Other messages are only logged as errors.
		String subscribtionAnswer = "";
		
		while (System.currentTimeMillis() < maxTimeInCobsSearch){
			logger.debug("v\ufffdntar p\ufffd subscription-svaret");
			String msg = queueApi.receiveMsg(cobsResponseQueueName, dbApi, null);
			if ((msg != null)){
				logger.debug("kom n\ufffdt i k\ufffdn:"+msg);
				/* Testa om vi har fått korrekt svar på subscription */
				if (msg.contains("<CobsSubscribtionResult>")){
					subscribtionAnswer =  XmlUtils.getValueForTag(msg, "NumbersAllocated");
					logger.debug("svaret var: " + subscribtionAnswer);
					break;
				}else {
					logger.error("Felaktig data fr\ufffdn cobs i meddelandek\ufffdn! Detta kom: " + msg);
				}	
			}
			
			/* sov lite innan nästa... */
			try {Thread.sleep(250);} catch (InterruptedException e) {}
		}
		return subscribtionAnswer;
	}

	private void waitForCobsCallEnd(
			PersistantQueueApi queueApi, 
			DbApi dbApi, 
			long MAXSPEECHTIME_MINUTES, 
			String numberToWaitForToHangup, 
			boolean groupNumberSearch) throws SQLException{
		// Speech-time limit in epoch milliseconds. Example: 10 minutes gives now + 600000.
		long maxTime = System.currentTimeMillis() + (MAXSPEECHTIME_MINUTES * 60 * 1000);
		
		/* Skaffa rätt pmid-nummer före while-loopen */ 
		logger.debug("S\ufffdker pmid f\ufffdr nummer: " + numberToWaitForToHangup + " grupps\ufffdkning: " + (groupNumberSearch ? "ja" : "nej" ));
		// Hangup messages identify lines by pmid, so the answering number is mapped back to its
		// pmid once, before polling.
		String phoneNumberPmid = dbApi.findPmidFromCobsTelephoneNumber(numberToWaitForToHangup, groupNumberSearch);
		
		boolean done = false;		
		while (!done){
			logger.debug("v\ufffdntar p\ufffd avslut");
			String msg = queueApi.receiveMsg(cobsResponseQueueName, dbApi,null);
			if (msg != null){
				logger.debug("fick detta msg fr\ufffdn cobs: " + msg);
				// Only <CobsCallHungup> messages are examined; everything else read here is only
				// logged.
				if (msg.contains("<CobsCallHungup>")){
					logger.debug("cobscallhangup japps");
					/* Kontrollera om det är den pmid-adressen som skall vänta på 
					 * avlutning nu
					 */
					String numberPmidHungup = XmlUtils.getValueForTag(msg, "PhoneNumber");
					logger.debug("numerPmidHungup=" + numberPmidHungup);
					// A hangup for another pmid keeps the wait going; only the answering line's
					// hangup ends it.
					if (numberPmidHungup.equals(phoneNumberPmid)){
						logger.debug("TR\ufffdFF mellan: "+numberPmidHungup + " och "+ phoneNumberPmid);
						logger.debug("Avbryter v\ufffdntan, samtalet \ufffdr \ufffdver!");
						done = true;
					} else {
						logger.debug("var inte tr\ufffdff mellan: "+numberPmidHungup + " och "+ phoneNumberPmid);
					}
				}
			}
			/* testa om maxtiden gått */
			if (System.currentTimeMillis() > maxTime)
				done = true;

			/* sov lite innan nästa... */
			try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}
	}

	/**
	 * Vänta på svar
	 * 
	 * @param maxTimeInCobsSearch
	 * @param queueApi
	 * @param dbApi
	 * @param incomingChannel
	 * @param currentProtocol
	 * @param DTMF_lengthOfDTMFTone
	 * @param DTMF_timeBetweenTonesInMs
	 * @param groupNumberSearchActive
	 * @param incomingMessage
	 * @param PATIENTINFO_REQUEST_TIMEOUT_MS
	 * @param alarmNr
	 * @param usingGroupNumber
	 * @param incomingChannelname
	 * @param useInternalAlarmLog
	 * @param alarmLog
	 * @return
	 * @throws SttException
	 * @throws SQLException
	 */
	private String waitCobsAnswer(
			long maxTimeInCobsSearch, 
			PersistantQueueApi queueApi,
			DbApi dbApi, 
			AsteriskChannel incomingChannel,
			int currentProtocol, 
			int DTMF_lengthOfDTMFTone,
			int DTMF_timeBetweenTonesInMs, 
			boolean groupNumberSearchActive, 
			GenericMessage incomingMessage, 
			int PATIENTINFO_REQUEST_TIMEOUT_MS, 
			String alarmNr, 
			boolean usingGroupNumber, 
			String incomingChannelname,
			boolean useInternalAlarmLog, 
			AlarmLog alarmLog) throws SttException, SQLException{
		
		// Stays empty unless a <CobsCallAnswered> message with a non-empty PhoneNumber pmid
		// arrives.
		String phoneNumberThatAnswered = "";
		
		/* testa om maxtiden gått */
		if (System.currentTimeMillis() > maxTimeInCobsSearch)
			return phoneNumberThatAnswered;
		// The try/finally guarantees the manager listener added in dialOut_call is removed on
		// every exit, including exceptions.
		try {
	
		while (System.currentTimeMillis() < maxTimeInCobsSearch){	
			logger.debug("V\ufffdntar p\ufffd answer-meddelande fr\ufffdn Cobs");
			
			/* om detta inte gäller gruppsökning så bör vi ägna häpnad åt eventuella events som
			 * triggar oss internt
			 */
			if (groupNumberSearchActive == false){
				synchronized (originateResponseEvent){
					if (originateResponseEvent.size() > 0){
						OriginateResponseEvent ore = originateResponseEvent.remove();
						if (ore.getResponse().equals("Failure")){
							/* bryt ner till no answer! */
							break;
						}else {
							/* Manage statistics */
							if (useInternalAlarmLog)
								alarmLog.registerDialStatus(dbApi, ore.getResponse() + ", " + ore.getReason());
						}
					}
				}
			}
			
			/* detta gäller både frö gruppsök och "enskild" nummersökning */
			String cobsMessage = "";
			/* persistent queue variant: */
			try {
				// Ring, answer and other messages share this queue. A single message is checked
				// for both the ring and the answered tag.
				cobsMessage = queueApi.receiveMsg(cobsResponseQueueName, dbApi, null);
				if (cobsMessage != null){
					logger.debug("Cobs gav oss detta meddelande: " + cobsMessage);
					
					/*
					 * ring-status? om det finns sk. "ringa"-tagg så ska vi skicka 
					 * pagermeddelanden om det 
					 */
					if (StringUtils.xmlStringExists(cobsMessage, "<CobsRing>")) {
						sendPagerMessage(
								cobsMessage, 
								incomingMessage, 
								dbApi, 
								queueApi, 
								PATIENTINFO_REQUEST_TIMEOUT_MS, 
								alarmNr, 
								usingGroupNumber, 
								true);
					}
					
					if ((StringUtils.xmlStringExists(cobsMessage, "<CobsCallAnswered>"))){
						/* Vilken cobs-linje? */
						String phonePmid = XmlUtils.getValueForTag(cobsMessage, "PhoneNumber");
						/* Här ska vi skaffa fram vilket external-nummer det är som svarat, oavsett om det är
						 * ett enskilt larmnummer eller ett internt anknutet grupplarmnummer
						 */
						if (!phonePmid.equals("")){
							phoneNumberThatAnswered = dbApi.findCobsNumberFromPmid(phonePmid, usingGroupNumber);
						}
						
						logger.debug("Cobslinje: " + phoneNumberThatAnswered + " har svarat");
						/* Ta bort prenumerationen på alla pmid-nummer utom det som svarade */
						unsubScribeAllCobsPmidsButOne(queueApi, dbApi, incomingMessage, phonePmid);
						
						logger.debug("Redirect to meetme sent!");
						/* sätt fullduplex på brukaren... */
						ProtocolFunctions.enableFullDuplex(incomingChannel, currentProtocol, logger, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);

						break;
					}
				}
			} catch (SQLException ex) {
				logger.error("Gick inte att l\ufffdsa k\ufffdn p.g.a.: " + ex.getMessage());
				/* Om något gick fel med kö-läsningen avbryter vi väntan */
				try {Thread.sleep(1000); break;} catch (InterruptedException e) {break;}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
			/* sov lite innan nästa */
			try {Thread.sleep(250);} catch (InterruptedException e) {}
		}
		
		} finally {
		// This is where the success path detaches the listener; dialOut removes it only on
		// failure.
		ManagerConnection managerConnection = asteriskServer.getManagerConnection();
		managerConnection.removeEventListener(this);
		managerConnection = null;
		}
		return phoneNumberThatAnswered;
	}

	/**
	 * Skickar meddelande till pagersystemet
	 * 
	 * @param cobsMessage
	 * @param incomingMessage
	 * @param dbApi
	 * @param queueApi
	 * @param PATIENTINFO_REQUEST_TIMEOUT_MS
	 * @param currentAlarmNr
	 * @param usingGroupNumber
	 * @param voiceAlarm - indikerar om detta kommer från ett röstlarm
	 * @throws SQLException 
	 */
	private void sendPagerMessage(
			String cobsMessage, 
			GenericMessage incomingMessage, 
			DbApi dbApi, 
			PersistantQueueApi queueApi,
			int PATIENTINFO_REQUEST_TIMEOUT_MS, 
			String currentAlarmNr,
			boolean usingGroupNumber, 
			boolean voiceAlarm) throws SQLException {
		/* Vilken cobs-linje? */
		String phonePmid = XmlUtils.getValueForTag(cobsMessage, "PhoneNumber");
		/* Här ska vi skaffa fram vilket external-nummer det är som svarat, oavsett om det är
		 * ett enskilt larmnummer eller ett internt anknutet grupplarmnummer
		 */
		String phoneNumber = "";
		// An empty pmid skips the lookup, leaving phoneNumber empty so no pager text is sent.
		if (!phonePmid.equals("")){
			phoneNumber = dbApi.findCobsNumberFromPmid(phonePmid, usingGroupNumber);
		}
		
		/* hantera eventuellt skickande av pager text om ring-att func är aktiverad. */
		if (!phoneNumber.equals("")){
			logger.debug("Sending pagertext to " + phoneNumber);
			// Pager text is built from the incoming alarm, optionally with patient info, within
			// PATIENTINFO_REQUEST_TIMEOUT_MS.
			String pagerText = CobsCommon.getCobsPagerText(
					incomingMessage, 
					incomingMessage.getAlarmCode(), 
					PATIENTINFO_REQUEST_TIMEOUT_MS, 
					queueApi, 
					dbApi,
					logger,
					COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE);
			
			// The one-way header has no sender type, so this pager message carries no return
			// address.
			String pagerHeader = createOneWayCobsHeader(currentAlarmNr);
			String pagerMessage = pagerHeader + 
					CobsCommon.createPagerMessage(pagerText, phoneNumber, dbApi, voiceAlarm);
		
			CommonMessaging.sendXMLToGeneralQueueHandler(pagerMessage, queueApi, dbApi);
		} else {
			logger.debug("Phonenumber = '' - cannot send pagertext");
		}		
	}
	
	/**
	 * Genererar ett messageheader för cobs utan returadress.
	 * 
	 * @param currentAlarmNr
	 * @return
	 */
	private String createOneWayCobsHeader(String currentAlarmNr) {
		// A null sender type and empty sender data mark the message as not expecting a reply.
		return cobsHeader(null, "", currentAlarmNr);
	}

	/**
	 * Genererar ett headermeddelande som används i kommunikation mellan Callmanager och Cobs.
	 * 
	 * @param alarmCode
	 * @param currentAlarmNr
	 * @return
	 */
	public static String createReturningCobsHeader(
			String alarmCode,
			String currentAlarmNr) {
		
		// Names CallManager plus the alarm code as sender, so COBS can address its replies.
		return cobsHeader(Type.CallManager, alarmCode, currentAlarmNr);
	}
	
	/**
	 * Every COBS header targets Type.Cobs with empty target data, carries the alarm number, and
	 * has no timeout.
	 */
	private static String cobsHeader(Type from, String fromData, String currentAlarmNr){
		return new Header.Builder()
			.to(Type.Cobs, "")
			.from(from, fromData)
			.alarmNumber(currentAlarmNr)				
			.noTimeout()
			.build();
	}

	/**
	 * Prenumererar på telefonnummer
	 * 
	 * @param phoneNumbers
	 * @param queueApi
	 * @param dbApi
	 * @param incomingMessage
	 * @throws SQLException
	 */
	private void subscribePhoneNumbers(
			String[] phoneNumbers, 
			PersistantQueueApi queueApi,
			DbApi dbApi,
			GenericMessage incomingMessage) throws SQLException {

		// The header's alarm number is empty here; the alarm code in the sender field identifies
		// the requester.
		String cobsHeader = createReturningCobsHeader(
				incomingMessage.getAlarmCode(), 
				"");

		String subscribeMessage = "";
		subscribeMessage = cobsHeader;
		subscribeMessage += 
			"<?xml version=\"1.0\"?>" +
			"<Post>" +
			"<MessageID>0</MessageID>" +
			"<CobsSubscription>" +
			"<PhoneNumbers>";

		// Joins pmids with commas and no trailing comma: ["11","12"] gives "11,12".
		for (int i = 0; i < phoneNumbers.length; i++){
			subscribeMessage += phoneNumbers[i];
			if (i < phoneNumbers.length-1)
				subscribeMessage += ",";
		}
		
		subscribeMessage += 
			"</PhoneNumbers>" + 
			"</CobsSubscription>";
		
		logger.debug("f\ufffdrs\ufffdker prenumerera p\ufffd telefonnummer, msg => " + subscribeMessage);
		
		CommonMessaging.sendXMLToGeneralQueueHandler(subscribeMessage, queueApi, dbApi);
	}
	

	/**
	 * Pre-prenumererar på telefonnummer
	 * 
	 * @param queueApi
	 * @param dbApi
	 * @param incomingMessage
	 * @throws SQLException
	 */
	private void unsubscribePhoneNumbers(
			PersistantQueueApi queueApi, 
			DbApi dbApi,
			GenericMessage incomingMessage) throws SQLException {
		
		String cobsHeader = createReturningCobsHeader(
				incomingMessage.getAlarmCode(), 
				"");

		String subscribeMessage = "";
		subscribeMessage = cobsHeader;
		// The unsubscription element carries no numbers.
		subscribeMessage += 
			"<?xml version=\"1.0\"?>" +
			"<Post>" +
			"<MessageID>0</MessageID>" +
			"<CobsUnsubscription>" +
			"</CobsUnsubscription>";
		
		CommonMessaging.sendXMLToGeneralQueueHandler(subscribeMessage, queueApi, dbApi);
	}

	/**
	 * Pre-prenumererar på alla telefonnummer utom ett
	 * 
	 * @param queueApi
	 * @param dbApi
	 * @param incomingMessage
	 * @param pmidToKeep
	 * @throws SQLException
	 */
	private void unsubScribeAllCobsPmidsButOne(
			PersistantQueueApi queueApi, 
			DbApi dbApi,
			GenericMessage incomingMessage, 
			String pmidToKeep) throws SQLException {
		
		String cobsHeader = createReturningCobsHeader(
				incomingMessage.getAlarmCode(), 
				"");

		String subscribeMessage = "";
		subscribeMessage = cobsHeader;
		// Names the single pmid that should stay subscribed.
		subscribeMessage += 
			"<?xml version=\"1.0\"?>" +
			"<Post>" +
			"<MessageID>0</MessageID>" +
			"<CobsUnsubscriptionAllButOne>" + "<PhoneNumber>" + pmidToKeep + "</PhoneNumber>" + 
			"</CobsUnsubscriptionAllButOne>";
		
		CommonMessaging.sendXMLToGeneralQueueHandler(subscribeMessage, queueApi, dbApi);
	}

	
	/**
	 * Gör utrugning
	 * 
	 * @param maxTimeInDialOut
	 * @param incomingChannel
	 * @param cobs
	 * @param logList
	 * @param incomingChannelName
	 * @param CHANNEL_TECHNOLOGY_NAME
	 * @param dbApi
	 * @param availableZapChannels
	 * @return
	 * @throws SttException
	 * @throws SQLException
	 */
	private boolean dialOut(
			long maxTimeInDialOut,
			AsteriskChannel incomingChannel, 
			ActionCobsCentral cobs, 
			List<Integer> logList,
			String incomingChannelName, 
			String CHANNEL_TECHNOLOGY_NAME, 
			DbApi dbApi,
			String availableZapChannels) throws SQLException, SttException {
		// Overwritten by the state machine; the early deadline return below never touches the
		// listener.
		boolean callSuccess = true;
		
		if (System.currentTimeMillis() > maxTimeInDialOut)
			return false;
		
		// Fresh event lists before each originate, so events from an earlier call are not read for
		// this one.
		initEventListener();
		
		logger.debug("dialOut()");
		logger.debug("Manager login");
		
		ManagerConnection managerConnection = asteriskServer.getManagerConnection();

		RedirectCallState callState = RedirectCallState.ASTERISK_REDIRECTING_CALL;
		
		boolean dialOutDone = false;
		// Starts in ASTERISK_REDIRECTING_CALL and performs one originate, which yields a terminal
		// state. The next iteration handles that state, so the loop runs twice.
		while (dialOutDone == false){
		
			switch (callState){
				case ASTERISK_REDIRECTING_CALL:
					logger.debug("ASTERISK_REDIRECTING_CALL");

					/* ett ev. delay kan eventuellt krävas innan nästa call */
					try {logger.debug("sleep 500msek"); Thread.sleep(500);} catch (InterruptedException e) {}
				
					/* Gör själva utringningen med managerinterface */
					boolean groupNumber = true;
					// Failure is the default if the originate step yields nothing else.
					callState = RedirectCallState.REDIRECT_FAILED;
				
					if (groupNumber == true){
						callState = dialOut_call(cobs.getPhoneNumber(), managerConnection, CHANNEL_TECHNOLOGY_NAME, dbApi, incomingChannelName, maxTimeInDialOut, availableZapChannels);
					}else {
						callState = dialOut_call(cobs.getPhoneNumber(), managerConnection, CHANNEL_TECHNOLOGY_NAME, dbApi, incomingChannelName, maxTimeInDialOut, availableZapChannels);
					}
					break;

				case REDIRECT_FAILED:
					logger.debug("REDIRECT_FAILED");
					logger.error("Could not make outgoing phonecall. Faulty configuration of asterisk?");
					callSuccess = false;
					dialOutDone = true;
					break;

				case REDIRECT_TIMEOUT:
					/* timeout vid utringningen */
					logger.debug("REDIRECT_TIMEOUT");
					callSuccess = false;
					dialOutDone = true;
					break;					

				case REDIRECT_LINKED_OK:
					logger.debug("REDIRECT_LINKED_OK");
					/* allt var uppkopplat bra helt enkelt, utgå härifrån med ok */
					callSuccess = true;
					dialOutDone = true;
					break;
			}
		}
		
		// On failure the listener is detached here. On success it stays registered until
		// waitCobsAnswer's finally block.
		if (callSuccess == false)
			managerConnection.removeEventListener(this);
		
		return callSuccess;
	}



	/**
	 * Gör utrugning mot given adress
	 * 
	 * @param telephoneNumber
	 * @param managerConnection
	 * @param CHANNEL_TECHNOLOGY_NAME
	 * @param dbApi
	 * @param incomingChannelName
	 * @param maxTimeInDialOut
	 * @param availableZapChannels
	 * @return
	 * @throws SQLException 
	 */
	private RedirectCallState dialOut_call(
			String telephoneNumber, 
			ManagerConnection managerConnection,
			String CHANNEL_TECHNOLOGY_NAME, 
			DbApi dbApi, 
			String incomingChannelName, 
			long maxTimeInDialOut,
			String availableZapChannels) throws SQLException {
		
		logger.debug("Originate call to: " + telephoneNumber);
		
		/* timeout måste innehålla antal millisekunder kvarstående ur via maxtime */
		long maxOriginateLengthMillis = maxTimeInDialOut - System.currentTimeMillis();
		
		RedirectCallState callState; 

		try
		{
			/* Gör själva utkoppling */
			OriginateAction oa = new OriginateAction();
			oa.setTimeout(maxOriginateLengthMillis);
			oa.setAsync(true);
			
			// SetVarAction without a channel sets Asterisk global variables. These are sent before
			// the originate so the dialplan can read the conference name, channel list and
			// timeout.
			SetVarAction sva = new SetVarAction("MEETME_CONFNAME_FROM_JAVA", incomingChannelName);
			managerConnection.sendAction(sva);
			
			sva = new SetVarAction("AVAILABLE_ZAPCHANNELS_FROM_JAVA", availableZapChannels);
			managerConnection.sendAction(sva);
			
			sva = new SetVarAction("TIMEOUT_SECS_FROM_JAVA", String.valueOf(maxOriginateLengthMillis / 1000));
			managerConnection.sendAction(sva);
			
			// A fixed Local channel; the extension dialed is the action's phone number in the
			// "cobs" context.
			String channel = "Local/909090@stt-meetme";
			
			oa.setChannel(channel);
			oa.setExten(telephoneNumber);
			oa.setContext("cobs");
			
			logger.debug("pre send action");
			// Registered before sending, so the asynchronous OriginateResponseEvent cannot arrive
			// before the listener exists.
			managerConnection.addEventListener(this);
			// With async originate, a "Success" response means Asterisk accepted the request. The
			// call's real outcome comes later as an OriginateResponseEvent, read in
			// waitCobsAnswer.
			ManagerResponse originateResponse = managerConnection.sendAction(oa, maxOriginateLengthMillis);
			logger.debug("Response = "+originateResponse);
			
			if (originateResponse.getResponse().equalsIgnoreCase("Success")) {
				logger.info("Call dialed successfully.");
				callState = RedirectCallState.REDIRECT_LINKED_OK;
			} else {
				logger.error("Call failed. Reason details:" + originateResponse);
				callState = RedirectCallState.REDIRECT_FAILED;
			}

		} catch (IOException ioe) {
			logger.error("Error because: " + ioe.getMessage());
			callState = RedirectCallState.REDIRECT_FAILED;			
		} catch (TimeoutException te) {
			callState = RedirectCallState.REDIRECT_TIMEOUT;
		} catch (IllegalStateException is) {
			logger.error("Error because: " + is.getMessage());
			callState = RedirectCallState.REDIRECT_FAILED;			
		} catch (IllegalArgumentException iae){
			logger.error("Error because: " + iae.getMessage());
			callState = RedirectCallState.REDIRECT_FAILED;
		}
		return callState;
	}

	
	/**
	 * Skickar cobstextmeddelanden
	 * 
	 * @param incomingMessage
	 * @param textMessageList
	 * @param currentProtocol
	 * @param dbApi
	 * @param queueApi
	 * @param PATIENTINFO_REQUEST_TIMEOUT_MS
	 * @return
	 * @throws SQLException
	 */
	ResultHandleStepActions handleCobsTextMessageList(
			GenericMessage incomingMessage, 
			List<ActionCobsTextMessage> textMessageList,
			int currentProtocol, 
			DbApi dbApi,
			PersistantQueueApi queueApi, 
			int PATIENTINFO_REQUEST_TIMEOUT_MS) throws SQLException {
		// An empty list counts as a failed step without creating a sender.
		if (textMessageList.size() == 0)
			return ResultHandleStepActions.ALARM_HANDLING_FAILED;
		
		// A new sender per call, using this instance's alarm code and patient-info flag.
		CobsTextMessage ctm = new CobsTextMessage(logger,
				dbApi,
				queueApi,
				PATIENTINFO_REQUEST_TIMEOUT_MS,
				incomingMessage,
				COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE);
		ResultHandleStepActions result = 
			ctm.sendCobsTextMessage(textMessageList, currentAlarmCode,
					incomingMessage.getAlarmSerialNumber(),
					incomingMessage);
		
		ctm = null;
		return result;
	}
	
	private void initEventListener(){
		// Replaces rather than clears the lists. The synchronized blocks lock on the list object
		// itself, and waitCobsAnswer reads only the list present after this call.
		meetMeLeaveEvents = new LinkedList<MeetMeLeaveEvent>();
		dtmfEvents = new LinkedList<DtmfEvent>();
		originateResponseEvent = new LinkedList<OriginateResponseEvent>();
		newStateEvents = new LinkedList<NewStateEvent>(); 
	}
	
	/**
	 * Called by the manager connection's event thread. Each event is appended to the list for its
	 * type if that list exists; events of other types are only logged.
	 */
	public void onManagerEvent(ManagerEvent event){
		logger.debug(event.toString());

		if (event instanceof MeetMeLeaveEvent) {
			if (meetMeLeaveEvents != null){
				synchronized (meetMeLeaveEvents) {
					meetMeLeaveEvents.add((MeetMeLeaveEvent)event);
					logger.debug(meetMeLeaveEvents.size() + " antal events i leave-listan nu.");
				}
			}
		}

		if (event instanceof DtmfEvent) {
			DtmfEvent d = (DtmfEvent)event;
			if (dtmfEvents != null){
				synchronized (dtmfEvents) {
					dtmfEvents.add(d);
					logger.debug(dtmfEvents.size() + " antal events i dtmf-listan nu.");
				}
			}
		}

		if (event instanceof NewStateEvent) {
			NewStateEvent d = (NewStateEvent)event;
			if (newStateEvents != null){
				synchronized (newStateEvents) {
					newStateEvents.add(d);
					logger.debug(newStateEvents.size() + " antal events i newStateEvents-listan nu.");
				}
			}
		}

		if (event instanceof OriginateResponseEvent) {
			OriginateResponseEvent d = (OriginateResponseEvent)event;
			if (originateResponseEvent != null){
				synchronized (originateResponseEvent) {
					originateResponseEvent.add(d);
					logger.debug(originateResponseEvent.size() + " antal events i originateResponseEvent-listan nu.");
				}
			}
		}
		
		
	}
	

}
