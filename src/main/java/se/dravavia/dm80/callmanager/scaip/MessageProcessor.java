/*
 * Handles one incoming SCAIP message for each Asterisk AGI request. It reads the message row named
 * by the "newalarmrowid" parameter and decides how to answer the client from the alarm type's
 * voice mode and the server settings, then writes the reply fields (status, media, cre, tnu) back
 * to the database. service makes a fresh instance, servicePrivate connects the Asterisk manager
 * and the database, and handleMessage passes new messages to handleNewMessage, which picks PNC
 * handling, normal voice handling or voiceless handling. Voice handling runs a state machine in
 * normalHandlingVoice that either writes settings-derived cre/tnu directly or calls handleAlarm,
 * which books a meetme conference, builds the alarm through BridgeToCommonAlarmHandler and lets a
 * listener write the reply as the call goes on. The Asterisk connection is static and shared by
 * all instances, while the DbApi belongs to one request and is shut down when it ends.
 */
package se.dravavia.dm80.callmanager.scaip;

import java.io.IOException;
import java.sql.SQLException;
import java.util.InvalidPropertiesFormatException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.callmanager.everything.AsteriskAnalogChannel;
import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.callmanager.everything.CommonAlarmHandlingListener;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.ScaipServerSettings;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.scaip.ScaipProtocol;

/**
 * This script is used when a new communication is detected. 
 * The script is responsible for parsing the communication and 
 * determining if it should be handled as a voice communication or not.
 * The request parameter "newalarmrowid" points to the message row in the database.
 */
public class MessageProcessor extends BaseAgiScript
{
	/**
	 * Kept so the bridge calls in handleAlarm, handleVoiceAlarm and handleVoicelessAlarm can reach
	 * the current AGI session.
	 */
	private AgiRequest agiRequest;
	private AgiChannel agiChannel;
	/**
	 * Shared by every request and every instance. It is created lazily under the class lock in
	 * connectResources and set back to null when the version probe fails, so a later request logs
	 * in again.
	 */
	private static DefaultAsteriskServer asteriskServer = null;
	private final SttLogger logger = SttLogger.getLogger(MessageProcessor.class);
	/**
	 * Opened for each request in connectResources and closed in shutdownResources.
	 */
	private DbApi dbApi;
	/**
	 * SCAIP test mode number from the call manager settings; 0 means off, and testmodeActive is
	 * true for any other value.
	 */
	private int testMode;
	private boolean testmodeActive;
	/**
	 * Language used for the alarm type lookups and for building the alarm message.
	 */
	private int LANGUAGE_ID;
	/**
	 * Used as the "gsm:" uri in the cre=62 reply when no server settings row matches the
	 * controller id.
	 */
	private String alarmCentralGsmNumber;
	/**
	 * When true, every voice alarm with a gsm: or sip: crd takes the PNC path; it is also passed
	 * to the bridge as 1 or 0.
	 */
	private boolean scaipAgainstPNC;

	/**
	 * States of the loop in normalHandlingVoice. It starts at checkCallbackRequest, callback
	 * states fall back to normalCallHandling, normalCallHandling branches to the Sip or Gsm state,
	 * and those always end in finalState, which stops the loop.
	 */
	private enum ScaipStates 
	{
		checkCallbackRequest,    
		callbackAccepted,        
		callbackRejected,        
		normalCallHandling,      
		normalCallHandlingSip,   
		normalCallHandlingGsm,   
		finalState        
	}

	@Override
	public void service(final AgiRequest request, final AgiChannel channel) throws AgiException
	{
		logger.info("MessageProcessor started");
		// The AGI server shares one instance between calls, so each call gets its own fields
		new MessageProcessor().servicePrivate(request, channel);
	}

	/**
	 * Returns false when the row id parameter is missing or empty, or when anything is thrown. It
	 * returns true otherwise, including the test-mode skips, which write no reply.
	 */
	boolean servicePrivate(final AgiRequest request, final AgiChannel channel) throws AgiException
	{
		try
		{
			// Session variables in asterisk: Use agiRequest.getParameter("paramname")
			agiRequest = request;
			agiChannel = channel;

			String alarmRowID = request.getParameter("newalarmrowid");
			if( alarmRowID == null || alarmRowID.equals("")) 
			{
				return false;
			}
			// Its boolean result is not checked; a failure leaves dbApi null, so the next database
			// call throws and the catch below returns false.
			connectResources();

			// These modes return before the message row is even read, so nothing about the message
			// is changed in the database.
			if( testmodeActive )
			{
				// These test modes skip the message handling
				switch( testMode )
				{
				case 5:
				case 8:
				case 10: 
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					return true; // do nothing
				}
			}

			ScaipMessage msg = dbApi.scaipGetMessage(alarmRowID);
			logger.debug("Got from db: ref=" + msg.reference + ", dty=" + msg.deviceType + ", cid=" + msg.controllerID);
			handleMessage(msg);
			return true;
		}
		catch (Throwable e)
		{
			logger.error("There was an error handling AGI request in MessageProcessor", e);
			return false;
		}
		finally
		{
			// Runs on every exit, also on the early return for a missing row id, where dbApi is
			// still null and shutdownResources does nothing.
			shutdownResources();
		}
	}

	/**
	 * Only message type "ME" is handled, compared without case, so "me" also counts. Any other
	 * non-null type is dropped without a log entry or a database write.
	 */
	private void handleMessage(ScaipMessage msg) throws Throwable
	{
		// send message to server only if it is new!
		if (msg.messageType != null )
		{
			if (msg.messageType.toUpperCase().equals("ME") )
			{
				// New alarm
				AlarmHandlingBehaviour serverBehaviour = new AlarmHandlingBehaviour();
				handleNewMessage(msg, serverBehaviour);

			}
		}
		else
		{
			logger.error("MessageType is NULL");
		}
	}
	/**
	 * Returns true only when PNC mode is on or the message check on the first branch holds, and
	 * the message has a gsm: or sip: crd, and the alarm type has voice mode. For example, PNC mode
	 * on with only a sip: crd and a voice alarm type gives true, while the same message with no
	 * crds gives false.
	 */
	private boolean doSpecialPncHandling(ScaipMessage msg) throws SQLException 
	{		
		boolean doPncHandling = false;

		if( scaipAgainstPNC || msg.isNavigilMessage() )
		{
			logger.debug("PNC-mode IS ENABLED");

			// PNC handling needs at least one gsm: or sip: crd in the message

			if( msg.findPrefixInCrds("gsm:") == -1 && msg.findPrefixInCrds("sip:") == -1 )
			{
				logger.debug("No GSM: found");
			}
			else
			{
				logger.debug("We have gsm: or sip: !");

				// Only alarm types with voice get PNC handling
				int generalAlarmType = dbApi.scaipTranslateAlarmToGeneralAlarmType(msg);				

				AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(ScaipProtocol.PROTOCOL_ID, generalAlarmType, LANGUAGE_ID);

				if( alarmTypeInfo.getVoiceMode() ) 
				{					
					logger.debug("Alarm type is voice!");
					doPncHandling = true;
				}
				else
				{
					logger.debug("Alarmtype (" + generalAlarmType + " is without voice");
				}
			}
		}
		else
		{
			logger.debug("PNC-mode IS DISABLED");
		}

		return doPncHandling;
	}
	/**
	 * Maps the message to a general alarm type, then reads that type's info for the SCAIP protocol
	 * and the configured language; the voice mode flag is the result.
	 */
	private boolean alarmHasVoice(ScaipMessage msg) throws SQLException 
	{
		int generalAlarmType = dbApi.scaipTranslateAlarmToGeneralAlarmType(msg);				
		
		AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(ScaipProtocol.PROTOCOL_ID, generalAlarmType, LANGUAGE_ID);
		return alarmTypeInfo.getVoiceMode();
	}
	/**
	 * Voice alarms take the PNC path when doSpecialPncHandling agrees and otherwise use the global
	 * server settings row. Alarms without voice only look up the receiver. The PNC check repeats
	 * the same alarm type lookup already done by alarmHasVoice.
	 */
	private void handleNewMessage(ScaipMessage msg, AlarmHandlingBehaviour serverBehaviour) throws Throwable 
	{
		boolean isVoiceAlarm = alarmHasVoice(msg);
		if( isVoiceAlarm ) 
		{
			if(doSpecialPncHandling(msg))
			{
				handlePncExisting(msg, serverBehaviour, isVoiceAlarm);
			}
			else 
			{
				ScaipServerSettings serverSettings = dbApi.ScaipGetServerSettings();
				
				logger.debug(" Server setiings " + serverSettings.callbackNotRequestedOrRejectedSipChoice + " " + serverSettings.callback_rejected_or_unrequested_sip_tnu_answer + " " + serverSettings.callbackNotRequestedOrRejectedGsmChoice);
				
				normalHandlingVoice(msg, serverBehaviour, isVoiceAlarm, serverSettings);
			}
		}
		else // -------- ie NO VOICE ----------
		{
			normalHandlingNoVoice(msg, serverBehaviour);
		}
	}
	/**
	 * Exceptions are logged and swallowed here, so servicePrivate still reports success for the
	 * request.
	 */
	private void normalHandlingNoVoice(ScaipMessage msg, AlarmHandlingBehaviour serverBehaviour) 
	{
		try 
		{
			logger.info("No voice alarm, running websearch (hardcoded)");
			ScaipServerSettings serverSettings = dbApi.ScaipGetServerSettings();
			MessageCommonAlarmHandlingListener listener = new MessageCommonAlarmHandlingListener(msg, serverSettings, false);
			serverBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_BUT_DO_NOT_CALL_THE_RECEIVER);
			handleAlarm(serverBehaviour, msg, listener);			
		}
		catch( Throwable e ) 
		{
			logger.error(e);
		}
	}
	/**
	 * Server settings are chosen in this order: the fixed settings for messages passing the first
	 * check, the sip-over-gsm settings, then the row whose pattern matches the controller id. When
	 * nothing matches and the controller is not sip over gsm, the client gets cre=62 pointing at
	 * the alarm central's gsm number. If the system parameter is set, the alarm is then also run
	 * with the dial-out settings.
	 */
	private void handlePncExisting(ScaipMessage msg, AlarmHandlingBehaviour serverBehaviour, boolean isVoiceAlarm) throws Throwable
	{
		logger.debug("Running PNC handling of message");
		ScaipServerSettings serverSettings;

		if( msg.isNavigilMessage() )
		{
			serverSettings = getNavigilServerSettings();
		}
		else if( dbApi.shouldUseSipOverGsm(msg.controllerID)) 
		{
			logger.debug("MessageProcessor shouldUseSipOverGsm");
			serverSettings = getSipOverGsmSettings();
		}
		else 
		{	
			serverSettings = dbApi.ScaipPatternMatchCID(msg.controllerID);
		}

		if(serverSettings != null )
		{
			serverSettings.consolePrint(logger);
			logger.debug("Hittade serversettings p\u00e5 en rad");
			normalHandlingVoice(msg, serverBehaviour, isVoiceAlarm, serverSettings);
		}
		else if( dbApi.shouldUseSipOverGsm(msg.controllerID)) 
		{
			normalHandlingVoice(msg, serverBehaviour, isVoiceAlarm, serverSettings);
		}
		else
		{
			logger.debug("hittade ingen rad. Skickar till alarmcentralen (callmanager-xml-settingen)");

			// No server settings found for this controller id: reply cre=62 with the alarm central's gsm number as uri
			dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0, 1 /*voice*/, "62", "gsm:" + alarmCentralGsmNumber );

			if( dbApi.SystemParameter(SystemParameter.Bool.SendMcuMessageOnRedirectToPnc))
			{
				serverSettings = getDialoutSettings();

				normalHandlingVoice(msg, serverBehaviour, isVoiceAlarm, serverSettings);
			}			
		}
	}
	/**
	 * Starts from the global settings row and forces the gsm: path to reply with stored fields cre
	 * "8" and tnu "gsm". Traced through normalCallHandlingGsm, "8" parses to 8, which lies in
	 * 1..60, so the alarm is also run with FIND_RECEIVER_AND_CALL_RECEIVER_AND_MOBILE_CALLBACK.
	 * This only happens for messages that reach the gsm: state.
	 */
	private ScaipServerSettings getDialoutSettings() throws SQLException {
		ScaipServerSettings serverSettings;
		serverSettings = dbApi.ScaipGetServerSettings();
		serverSettings.callbackNotRequestedOrRejectedGsmChoice = ScaipServerSettings.CallbackNotRequestedOrRejectedGsm.USE_DB_CRE_TNU_FIELDS;
		serverSettings.callback_rejected_or_unrequested_gsm_cre_answer = "8";
		serverSettings.callback_rejected_or_unrequested_gsm_tnu_answer = "gsm";
		return serverSettings;
	}
	/**
	 * Forces the sip: path to NORMAL_CALL_IMPLICIT_61. Because normalCallHandling ignores gsm:
	 * crds for sip-over-gsm controllers, such messages always reach the sip: state and run the
	 * alarm with a listener that writes media and status 0 once the receiver answers.
	 */
	private ScaipServerSettings getSipOverGsmSettings() throws SQLException {
		ScaipServerSettings serverSettings;
		serverSettings = dbApi.ScaipGetServerSettings();
		serverSettings.callbackNotRequestedOrRejectedSipChoice = ScaipServerSettings.CallbackNotRequestedOrRejectedSip.NORMAL_CALL_IMPLICIT_61;
		serverSettings.callback_rejected_or_unrequested_gsm_tnu_answer = "sip";
		return serverSettings;
	}
	/**
	 * Same overrides as getDialoutSettings: the gsm: path replies with stored cre "8" and tnu
	 * "gsm" and also runs the alarm.
	 */
	private ScaipServerSettings getNavigilServerSettings() throws SQLException {
		ScaipServerSettings serverSettings;
		serverSettings = dbApi.ScaipGetServerSettings();

		// NAVIGIL
		serverSettings.callbackNotRequestedOrRejectedGsmChoice = ScaipServerSettings.CallbackNotRequestedOrRejectedGsm.USE_DB_CRE_TNU_FIELDS;
		serverSettings.callback_rejected_or_unrequested_gsm_cre_answer = "8";
		serverSettings.callback_rejected_or_unrequested_gsm_tnu_answer = "gsm";
		return serverSettings;
	}

	/**
	 * Runs the SCAIP state machine on one message. Each pass of the loop handles one state and
	 * sets the next one, and a break inside the switch only ends that pass. The reply is written
	 * either directly from serverSettings or later by the listener passed to handleAlarm.
	 */
	private void normalHandlingVoice(ScaipMessage msg, AlarmHandlingBehaviour serverBehaviour, boolean isVoiceAlarm, ScaipServerSettings serverSettings) throws Throwable
	{
		logger.debug("Running normal handling of message");

		ScaipStates state = ScaipStates.checkCallbackRequest;
		boolean finished = false;

		while (!finished)
		{
			switch (state)
			{
			case checkCallbackRequest:
				// A callHandling value of exactly "1" means the client asked for a callback; any
				// other value, including null, means a normal call.
				if ("1".equals(msg.callHandling))
				{
					if (serverSettings.callbackChoice == ScaipServerSettings.CallbackMode.CALLBACK_ACCEPTED)
					{
						state = ScaipStates.callbackAccepted;
					}
					else
					{
						state = ScaipStates.callbackRejected;
					}
				}
				else
				{
					state = ScaipStates.normalCallHandling;
				}
				break;
			case callbackAccepted:
				logger.debug("CALLBACK ACCEPTED.");

				// The client requested callback, and server accepted it. We select first gsm:-crd and start call there.
				// We will not return a crd in the return message.

				// If no gsm: crd is found, we fall back to normal call handling.

				int foundGsmPos = msg.findPrefixInCrds("gsm:");

				if( foundGsmPos != -1)
				{
					// 1. Get gsm's number
					String callbackNumber = "";

					String phoneNumberToClip = "";

					if( phoneNumberToClip.length() > 0 ) 
					{
						logger.debug("Callback to: + " + phoneNumberToClip + " will be done by server (DM80)");
						callbackNumber = phoneNumberToClip;
					}
					else
					{
						String callbackNumberFromDb = "";

						if( callbackNumberFromDb.length() > 0 )
						{
							logger.debug("DBn hade gsmnummer: + " + callbackNumberFromDb );
							callbackNumber = callbackNumberFromDb;
						}
						else
						{
							logger.debug("Hittade inget telefonnummer i crdf\ufffdltet och heller ej i databasen (GSM-nummer). Kan ej ringa tillbaka. Rejectar callback");
							state = ScaipStates.normalCallHandling;
							break; // note - break statement in a switch block.
						}
					}

					// 2. Get what to respond on (on behalf of later CLIP-ringing) your original callback
					String creResponse = serverSettings.callback_accepted_gsm_cre_answer;
					String tnuResponse = serverSettings.callback_accepted_gsm_tnu_answer;

					logger.debug("Response to clip will later be: cre = " + creResponse + ", tnu = " + tnuResponse);

					// 3. ---------------- RUN  COMMON ALARM HANDLER ------------ 
					MessageCommonAlarmHandlingListener listener = new MessageCommonAlarmHandlingListener(msg, serverSettings, false); // no 61-behaviour
					// This mode makes the common handler call back the given number; the
					// listener's executePreCallbackAction writes the accepted cre/tnu before that
					// callback.
					serverBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER_AND_CALLBACK_TO_LUC);
					serverBehaviour.setCallbackNumber(callbackNumber);
					handleAlarm(serverBehaviour, msg, listener);
					state = ScaipStates.finalState;
					break;
				}
				else
				{
					// Reached when the callback request has no gsm: crd, for example when it has
					// only sip: crds.
					logger.info("CaLLback with SIP: is rejected. Reverting to normal call handling. Client will call server instead.");
					state = ScaipStates.normalCallHandling;
					break;
				}
			case callbackRejected:
			{
				logger.info("Callback was rejected by server. Instead handling as normal call, ie client calls server.");
				state = ScaipStates.normalCallHandling;
				break;
			}
			case normalCallHandling:

				logger.debug("Normal Call handling. (callback omitted or 0). Checking CRDs.");

				int foundPos = msg.findPrefixInCrds("gsm:"); // first usergiven uri in sequence

				// A gsm: crd is not used for controllers set to sip over gsm.
				if (foundPos != -1 && !dbApi.shouldUseSipOverGsm(msg.controllerID) )
				{
					state = ScaipStates.normalCallHandlingGsm;
					break;
				}
				else
				{
					foundPos = msg.findPrefixInCrds("sip:");

					// Both branches lead to the sip: state: an unsupported media type is tried as
					// sip, just like a sip: crd or omitted crds.
					if( foundPos == -1 && !msg.crdIsOmitted() )
					{					
						// found crd = unknown mediatype we are not supporting.
						logger.debug("found crd = unknown mediatype we are not supporting. Trying with sip: as backup");
						state = ScaipStates.normalCallHandlingSip;
						break;
					}
					else
					{
						// sip crd found or crds omitted
						state = ScaipStates.normalCallHandlingSip;
						break;
					}
				}
			case normalCallHandlingSip:
			{
				// IMPLICIT_61 runs the alarm, and the listener writes media and status 0 when the
				// receiver answers. EXPLICIT_61 writes cre "61" instead. USE_DB_CRE_TNU_FIELDS
				// only writes the stored sip fields and places no call. Any other value answers
				// status 5 with media 0.
				switch( serverSettings.callbackNotRequestedOrRejectedSipChoice )
				{
				case NORMAL_CALL_IMPLICIT_61:
					logger.info("Normal call handling sip: -> Mobilarm omitted cre (=61)");				
					MessageCommonAlarmHandlingListener listener = new MessageCommonAlarmHandlingListener(msg, serverSettings, false); // no 61-behavoiur
					serverBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);
					handleAlarm(serverBehaviour,msg,listener);
					state = ScaipStates.finalState;
					break;
				case NORMAL_CALL_EXPLICIT_61:
					logger.info("Normal call handling sip: -> Mobilarm explicit cre=61");	
					listener = new MessageCommonAlarmHandlingListener(msg, serverSettings, true); // 61-behaviour
					serverBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);
					handleAlarm(serverBehaviour,msg,listener);			
					state = ScaipStates.finalState;
					break;
				case USE_DB_CRE_TNU_FIELDS:
					logger.info("Normal call handling sip: -> USING FIELDS");
					dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0 ,1,serverSettings.callback_rejected_or_unrequested_sip_cre_answer, serverSettings.callback_rejected_or_unrequested_sip_tnu_answer);
					state = ScaipStates.finalState;
					break;
					
				default:
					logger.error("Wrong setting in webgui. Only 0,1,2 is supported. Returning NOT TREATED to client.");
					dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 5, 0, "", "");
					state = ScaipStates.finalState;
					break;
				}
				// Ends the outer switch case; state is already finalState from each inner branch.
				break;
			}

			case normalCallHandlingGsm:
			{
				logger.debug("Normal callhandling gsm:");

				// The stored gsm cre/tnu, or the values forced by the getters above, decide this
				// branch.
				ScaipServerSettings.CallbackNotRequestedOrRejectedGsm mode = serverSettings.callbackNotRequestedOrRejectedGsmChoice;

				switch( mode )
				{
				case USE_DB_CRE_TNU_FIELDS:
					logger.info("GSM: USING SERVER CRE/TNU-FIELDS");
					logger.debug("CRD GSM - server says, use server db-stored cre and tnu field");
					logger.debug("CRE=" + serverSettings.callback_rejected_or_unrequested_gsm_cre_answer );
					logger.debug("TNU=" + serverSettings.callback_rejected_or_unrequested_gsm_tnu_answer );
					dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0, 1,serverSettings.callback_rejected_or_unrequested_gsm_cre_answer, serverSettings.callback_rejected_or_unrequested_gsm_tnu_answer);
					// The reply is written before the number check, so a malformed cre only adds a
					// warning. For example, "8" also runs the alarm with a mobile callback, while
					// "0" or "61" stops after the database write.
					try
					{
						// check if cre between 01-60. If so, also do websearch to allow logging to go its way (to mobilarm, or spawn a pager message etc)
						Integer cre = Integer.parseInt(serverSettings.callback_rejected_or_unrequested_gsm_cre_answer);
						if( cre >= 1 && cre <= 60 )
						{
							logger.debug("Found cre is between 01-60 (min). Running websearch to allow logging to pass control to PNC etc.");
							MessageCommonAlarmHandlingListener listener = new MessageCommonAlarmHandlingListener(msg, serverSettings, false); // no 61-behaviour
							serverBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER_AND_MOBILE_CALLBACK);
							handleAlarm(serverBehaviour,msg,listener);
						}
						else
						{
							logger.debug("Cre field did not contain 01-60 minutes, so no callback active. Will not run websequences.");
						}
					}
					catch( NumberFormatException nfe ) 
					{
						logger.warn("Malformed serversettings",nfe);
					}
					state = ScaipStates.finalState;
					break;					
				case USE_MOBILARM_NUMBER_FOR_GSM:
				{
					logger.debug("GSM: (server set to use mobilarm number if voiced, and mobilarm in sequence)");

					MessageCommonAlarmHandlingListener listener = new MessageCommonAlarmHandlingListener(msg, serverSettings, false); // no 61 behaviour
					serverBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_BUT_DO_NOT_CALL_THE_RECEIVER);

					// The listener's anAlarmReceiverTookTheAlarm stores the answering receiver's
					// number in msg.alarmReceiverPhoneNumber, which the reply below reads.
					boolean alarmHandled = handleAlarm(serverBehaviour, msg, listener);

					// Reply with the gsm number of the receiver who took the alarm
					if(alarmHandled && isVoiceAlarm ) 
					{
						dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0, 1,ScaipProtocol.CALLHANDLING_REPLY_SETUP_VOICE_CALL_TO_TRANSFERED_URI, "gsm:" + msg.alarmReceiverPhoneNumber);
					}
					state = ScaipStates.finalState;
					break;
				}

				}
				// Always go to final state if not yet
				state = ScaipStates.finalState;
				break;
			}

			case finalState:
				finished = true;
				break;
			default:
			}
		}
	}
	/**
	 * Books a meetme conference keyed by the client's ip:port; an empty name means none is free,
	 * and the message gets status 5. The finally block frees the conference for that ip:port even
	 * when booking returned empty or the handling threw. Booking itself sits outside the try, so a
	 * failure there skips the freeing. The result is true only when the bridge reports the alarm
	 * handled.
	 */
	private boolean handleAlarm(AlarmHandlingBehaviour serverBehaviour, ScaipMessage msg, MessageCommonAlarmHandlingListener listener) throws Throwable 
	{
		boolean setupOk = false;
		boolean alarmHandled = false;
		String meetmeConference = "";
		
		meetmeConference = dbApi.scaipAllocateMeetmeConference(msg.receivedFromIpPort);
		logger.debug("Allocated meetmeConference for " + msg.receivedFromIpPort + " is " + meetmeConference);
		try
		{

		if( !meetmeConference.equals("") ) 
		{
			setupOk = true;
			dbApi.scaipSetMeetmeForMessage(msg, meetmeConference);			
		}
		else
		{
			setupOk = false;
		}
		if(setupOk)
		{
			// Creates alarm message and reads the alarm info from database
			logger.debug("Meetme setup OK. ServerBehaviour " + serverBehaviour.getAlarmHandlingBehaviour());
			
			// The PNC flag is passed as 1 when scaipAgainstPNC is true, otherwise 0.
			BridgeToCommonAlarmHandler bridge = new BridgeToCommonAlarmHandler(logger, dbApi, asteriskServer, agiChannel, meetmeConference, msg.receivedFromIpPort, scaipAgainstPNC ? 1 : 0);
			
			GenericMessage alarmMessage = bridge.makeAlarmMessage(agiRequest,msg,LANGUAGE_ID,serverBehaviour);
			
			if( alarmMessage != null )
			{
				// Called before setFrom, using the ip:port from the message itself.
				sendToSmp(msg, alarmMessage.getGeneralAlarmType(), msg.receivedFromIpPort );

				alarmMessage.setFrom(msg.receivedFromIpPort); 

				alarmHandled  = handleAlarmMessage(bridge, alarmMessage, msg, serverBehaviour, listener);
			}
			else
			{
				logger.error("Could not make alarmMessage. Maybe protocol codes are missing");
				dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, ScaipProtocol.UNDEFINED_ERROR);
			}
		}
		else
		{
			logger.warn("No meetme conference available");

			dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 5);
		}

		}
		finally
		{
		dbApi.scaipDeallocateMeetmeConference( msg.receivedFromIpPort  ); 
		}

		return alarmHandled;
	}
	private void sendToSmp(ScaipMessage msg, int generalAlarmTypeId, String receivedFromIpPort) throws SttException, SQLException {
		String strIpacsAlarmType = dbApi.getProtocolAlarmType(4, generalAlarmTypeId);			

		logger.debug("Parsing " + receivedFromIpPort);
		String[] tokens = receivedFromIpPort.split(":");
		String clientIpAddress = tokens[0];
		int clientPort = -1;
		if( tokens.length == 2) // _must_ be 2
		{			
			try 
			{
				clientPort = Integer.parseInt(tokens[1]);
			}
			catch( NumberFormatException e ) 
			{
				logger.warn("Malformed port number");
			}
		}
		else 
		{
			logger.warn("Malformed socket address");
		}
		logger.info("Sending alarm of type " + strIpacsAlarmType + " from " + clientIpAddress + ":" + clientPort + " to SMP."); 

	}
	/**
	 * A failed bridge setup gives status 5. Otherwise the message's own isVoice flag, not the
	 * alarm type's voice mode, picks the voice or voiceless path.
	 */
	private boolean handleAlarmMessage(BridgeToCommonAlarmHandler bridge, GenericMessage alarmMessage, ScaipMessage msg, AlarmHandlingBehaviour serverBehaviour, MessageCommonAlarmHandlingListener listener) throws SQLException 
	{
		boolean setupOk = bridge.setup(alarmMessage,agiChannel);
		boolean alarmHandled = false;
			if(setupOk) 
			{
				if( msg.isVoice ) 
				{
					alarmHandled = handleVoiceAlarm(bridge, alarmMessage, msg, listener, serverBehaviour);
				}
				else
				{
					alarmHandled = handleVoicelessAlarm(bridge, alarmMessage, msg, listener, serverBehaviour);
				}
			}			
			else 
			{
				try
				{
					logger.debug("Setup failed (out of some resource?)5");
					dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 5);
				}
				catch( SQLException e )
				{
					e.printStackTrace();
				}
			}		
		return alarmHandled;
	}
	/**
	 * When handled, the final status comes from the listener callbacks during the call; only the
	 * failure cases write status 5 here.
	 */
	private boolean handleVoiceAlarm(BridgeToCommonAlarmHandler bridge, GenericMessage alarmMessage, ScaipMessage msg, MessageCommonAlarmHandlingListener listener,AlarmHandlingBehaviour serverBehaviour) throws SQLException 
	{
		boolean alarmHandled;
		boolean resourcesAvailable = bridge.resourcesAvailable();
		// checks if there are resources available to handle the alarm

		if (resourcesAvailable)
		{
			// Runs the common alarm handler
			alarmHandled  = bridge.handleAlarm(agiRequest, agiChannel, asteriskServer, alarmMessage, listener, serverBehaviour);
			
			if(!alarmHandled)
			{
				dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 5);
			}
		}
		else
		{
			logger.info("Resources unavailable to handle the alarm");

			alarmHandled  = false;
			dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 5);
		}
		return alarmHandled;
	}
	/**
	 * Unlike the voice path, the media reply and status 0 are written here directly once the
	 * common handler reports success.
	 */
	private boolean handleVoicelessAlarm(BridgeToCommonAlarmHandler bridge, GenericMessage alarmMessage, ScaipMessage msg, MessageCommonAlarmHandlingListener listener,AlarmHandlingBehaviour serverBehaviour) throws SQLException 
	{
		boolean alarmHandled = false;
		alarmHandled  = bridge.handleAlarm(agiRequest, agiChannel, asteriskServer, alarmMessage, listener, serverBehaviour);
		// Use the alarmHandled state to choose which status code to return

		if( alarmHandled )
		{
			logger.info ("Alarm handled");
			try
			{
				setMediaReply(msg.isVoice, msg);
				dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 0);
			}
			catch( SQLException e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			logger.info ("Alarm not handled");
			dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 5);
		}
		return alarmHandled;
	}
	/**
	 * Gets progress callbacks from the common alarm handler and turns them into reply fields for
	 * this message. explicit61 picks a cre "61" reply over the media plus status 0 reply when the
	 * receiver is reached.
	 */
	private class MessageCommonAlarmHandlingListener implements CommonAlarmHandlingListener
	{
		private ScaipMessage msg;
		private ScaipServerSettings serverSettings;
		private boolean explicit61;

		public MessageCommonAlarmHandlingListener(ScaipMessage msg, ScaipServerSettings serverSettings, boolean explicit61)
		{
			this.msg = msg;
			this.serverSettings = serverSettings;
			this.explicit61 = explicit61;
		}

		@Override
		public void AlarmReceiverReached()
		{
			logger.debug("AlarmReceiverReached: NU \ufffdR SAMTALET UPPE (BESVARAT)");

			try
			{
				if (explicit61)
				{

					// Status 0, media 1 for voice messages else 0, cre "61" and an empty tnu.
					dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0, msg.isVoice ? 1 : 0, "61", "");
				}
				else
				{
					setMediaReply(msg.isVoice, msg);
					dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 0);
				}

			}
			catch (SQLException e)
			{
				logger.error("Error: " + e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void AlarmReceiverNotReached()
		{
			logger.debug("AlarmReceiver NOT Reached: SAMTALET KUNDE INTE KOPPLAS UPP!");

			try
			{
				dbApi.scaipUpdateMessageStatus(msg.fromUsername, msg.reference, 5);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void anAlarmReceiverTookTheAlarm(String phoneNumber)
		{
			// Read after handleAlarm returns, in the USE_MOBILARM_NUMBER_FOR_GSM branch, to build
			// the "gsm:" reply.
			msg.alarmReceiverPhoneNumber = phoneNumber;			
		}

		@Override
		public void executePreCallbackAction()
		{
			try
			{
				logger.debug("Settings cre, tnu before callback");
				// Writes the accepted-callback cre/tnu from the settings, with status 0 and media
				// 1, before the callback is placed.
				dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 0, 1, serverSettings.callback_accepted_gsm_cre_answer,
						serverSettings.callback_accepted_gsm_tnu_answer);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void executeCallbackFailedAction()
		{
			try
			{
				logger.debug("Settings callbackfailed-response");
				
				// Status 5, media 0, with empty cre and tnu.
				dbApi.Scaip_set_snu_mre_cre_tnu(msg.fromUsername, msg.reference, 5, 0, "", "");
			}
			catch (SQLException e) 
			{
				logger.error("There was an error setting snu_mre_cre_tnu", e);
			}
		}
	}

	/**
	 * Writes media 1 for voice messages and 0 otherwise.
	 */
	private void setMediaReply(boolean isVoice, ScaipMessage msg) throws SQLException
	{
		int mediaReply = 0;

		if (isVoice)
		{
			mediaReply = 1;
		}
		else
		{
			mediaReply = 0;
		}

		dbApi.scaipSetMediaReply(msg.fromUsername, msg.reference, mediaReply);
	}

	/**
	 * The lock guards the static asteriskServer against requests running at the same time. A
	 * getVersion call probes the connection; if it fails, the server is shut down and cleared, so
	 * this request goes on with a null server and a later one logs in again. Any other exception
	 * returns false and may leave dbApi null.
	 */
	private boolean connectResources()
	{
		try
		{
			synchronized (MessageProcessor.class)
			{
			if (asteriskServer == null)
				asteriskServer = AsteriskAnalogChannel.loggedInAsteriskServer("localhost", "stt", "PASSWORD_PLACEHOLDER");

			if (asteriskServer != null)
			{
				try
				{
					asteriskServer.getVersion();
				}
				catch (ManagerCommunicationException e)
				{
					logger.error("Kunde inte h\ufffdmta asteriskversion pga: " + e.getMessage());
					if (asteriskServer != null)
						asteriskServer.shutdown();
					asteriskServer = null;
				}
			}
			}
			
			// A new database connection is made for each request and closed in shutdownResources.
			dbApi = new DbApi("jdbc:mariadb://localhost:3306/stt", "sttdbuser", "PASSWORD_PLACEHOLDER");
			
			try
			{
				// Settings errors are only printed, so the fields keep 0, false and null.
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

			return true;

		}
		catch (Exception e)
		{
			logger.error("Ohanterat fel:", e);
			return false;
		}
	}

	/**
	 * Loads language, test mode, PNC mode and the alarm central number from the shared settings,
	 * then sets testmodeActive from the test mode value.
	 */
	private void readProperties() throws IOException
	{
		CallManagerSettings cmSettings = CallManagerSettings.getInstance();

		LANGUAGE_ID = cmSettings.get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);
		testMode = cmSettings.get(CallManagerSettings.CallManagerInt.SCAIP_TESTMODE);
		scaipAgainstPNC = cmSettings.get(CallManagerSettings.CallManagerBool.DM80_againstPNC);
		
		// calling for voice alarm
		
		alarmCentralGsmNumber = cmSettings.get(CallManagerSettings.CallManagerString.SCAIP_ALARMCENTRAL_GSMNUMBER);

		testmodeActive = testMode != 0;

		logger.info("Startup parameters:");

		if (testmodeActive)
		{
			logger.debug("TEST MODE ENABLED");
			logger.debug("TEST NUMBER: " + testMode);
		}
		else
		{
			logger.debug("TEST MODE DISABLED");
		}
		logger.info("LANGUAGE_ID = " + LANGUAGE_ID);
	}

	/**
	 * The null check covers requests that ended before connectResources made the DbApi.
	 */
	void shutdownResources()
	{
		if (dbApi != null)
		{
			dbApi.shutdown();
		}

	}
}
