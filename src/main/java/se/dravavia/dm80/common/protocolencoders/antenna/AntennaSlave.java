/*
 * Drives one Antenna call. Each incoming string is checked for C...D framing and checksum,
 * destuffed, parsed and handed to a handler chosen by its message type; the shared alarm and
 * disconnect status objects are passed through. A valid message pushes a one-minute T2 deadline
 * forward. When a non-valid input arrives after that deadline and speech is not up, the call is
 * disconnected. shutdown() clears the logger, database and manager references, after which
 * afterCallIsUpAndBridgedDo returns without acting.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.manager.ManagerConnection;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;
import se.dravavia.dm80.common.protocolencoders.SlaveProtocol;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes.DisconnectCommand;

public class AntennaSlave implements SlaveProtocol {

	/**
	 * T2 window of 60,000 ms; the deadline restarts at construction and on every valid message.
	 */
	private static int ANTENNA_T2_DISCONNECTION_TIME_MS = 1*60*1000;


	SttLogger logger = null;

	DbWrapper dbApi = null;

	String incomingChannelName = "";

	ManagerConnection managerConnection = null;


	public static final int ALARMTYPE_ACTION = 36;
	public static final int ALARMTYPE_MEDICAL = 10;
	public static final int ALARMTYPE_PRESENCE = 31;
	public static final int ALARMTYPE_READY = 33;

	public static final int ALARMTYPE_TEST = 71;


	/**
	 * Message type codes read from the two digits after 'C'; MessageHandlerFactory switches on
	 * these values.
	 */
	public interface KOM {
		public int NO_COMMAND_PARSED_YET = -1;
		public int GENERAL_ACK = 1;
		public int IDENTIFICATION = 2;
		public int REQUEST_ALARM_CODE = 3;
		public int ALARM_CODE = 4;
		public int ALARM_ACKNOWLEDGEMENT = 5;
		public int COMMAND = 6;
		public int FORWARDING = 7;
	}


	private CallContext call;

	private boolean no_polarity_switch;

	private AsteriskChannel alarmChannel;

	private int alarmChannelProtocolID;

	private int DTMF_lengthOfDTMFTone;

	private int DTMF_timeBetweenTonesInMs;


	/**
	 * Absolute System.currentTimeMillis() deadline; once it has passed, a non-valid input,
	 * including an empty string, can trigger the disconnect.
	 */
	private long TimestampAtTimeout;
	private AlarmTransferStatus alarmTransferStatus;

	private DisconnectCommandStatus disconnectCommandStatus;

	private String alarmChannelName;

	public AntennaSlave(ManagerConnection mc, DbWrapper dbApi,
			String alarmChannelName,
			SttLogger logger,
			CallContext call, 
			boolean no_polarity_switch,
			AsteriskChannel alarmChannel,
			int alarmChannelProtocolID, 
			int DTMF_lengthOfDTMFTone, 
			int DTMF_timeBetweenTonesInMs,
			AlarmTransferStatus alarmTransferStatus, 
			DisconnectCommandStatus disconnectCommandStatus) throws Exception
	{
		this.alarmChannelName = alarmChannelName;

		this.managerConnection = mc;

		this.dbApi = dbApi;
		// Same value as alarmChannelName, but only this copy is cleared by shutdown(); its
		// emptiness decides alarmChannelExists for handlers.
		this.incomingChannelName = alarmChannelName;

		this.logger = logger;

		this.call = call;

		this.no_polarity_switch = no_polarity_switch;

		this.alarmChannel = alarmChannel;

		this.alarmChannelProtocolID = alarmChannelProtocolID;

		this.DTMF_lengthOfDTMFTone = DTMF_lengthOfDTMFTone;

		this.DTMF_timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
		
		this.alarmTransferStatus = alarmTransferStatus;
		
		this.disconnectCommandStatus = disconnectCommandStatus;


		// Starting the window here means a call that never sends a valid message is disconnected
		// at the first non-valid input after about a minute.
		updateT2TimeoutTimer();
	}


	@Override
	public void afterCallIsUpAndBridgedDo(int carelineMeetmeUserNumber) {
		if(logger != null)
			logger.debug("afterCallIsUpAndBridgedDo()");

		// After shutdown() these references are null, so this guard turns the call into a logged
		// no-op.
		if(this.managerConnection == null || this.dbApi == null || this.logger == null) {
			if(logger != null)
				logger.error("Failed to do afterCallIsUpAndBridgedDo() because managerconn or dbapi or logger was null");
			return;
		}

		// Call chooses which conference slot to deafen from this number, so it must be stored
		// before the deafen call below.
		call.setCarelineUserNumberInMeetMeConference(carelineMeetmeUserNumber);



		// Leaves the care phone deaf in the conference until something calls
		// enableHearingForCarePhoneInConference.
		call.deafenCarePhoneInConference();



	}

	@Override
	public void shutdown() {
		this.logger = null;
		this.dbApi = null;
		this.incomingChannelName = "";
		this.managerConnection = null;
	}

	public void handleProtocolData(String data, int generalAlarmType, String alarmCode) throws Exception {


		AntennaMessage message = null;
		
		boolean validMessage = validateMessage(data);
			

		if(validMessage) {
			// The deadline is extended before the handler runs, so a handler that throws still
			// counts as activity.
			updateT2TimeoutTimer();
			
			// Built from the destuffed data, because validateMessage destuffs only its own local
			// copy.
			message = new AntennaMessage(destuff(data));
			MessageHandlerFactory cf = new MessageHandlerFactory();
			boolean alarmChannelExists = true;
			if (incomingChannelName.equals(""))
				alarmChannelExists = false;
			
			// A new factory and handler are made per message; IpacsVoice is passed as false here.
			MessageHandler cmd = cf.createCommand(message, logger,generalAlarmType,alarmCode,dbApi,alarmChannelExists,
					no_polarity_switch,alarmChannel,alarmChannelProtocolID,
					DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs,alarmTransferStatus,disconnectCommandStatus,false);
					
			// The factory returns null for message types it does not handle
			if(cmd != null)
				cmd.handle(message,call);
		
	}
	else{
		// Empty input is the idle case and is not logged as invalid, but it still goes through the
		// timeout check below.
		if(!data.equals("") && logger != null)
			logger.warn("Invalid message");
		// Both conditions are needed: a call whose speech is up is never dropped by this timeout.
		if(System.currentTimeMillis()>TimestampAtTimeout && !call.isSpeechUp()){
			if(logger != null)
				logger.info("Disconnecting due to Antenna T2-timeout. No speech up either");
			
			DisconnectCommand cmd = new DisconnectCommand(disconnectCommandStatus);
	
			cmd.execute(call,logger);
		}
	}


	}

	private void updateT2TimeoutTimer() {
		TimestampAtTimeout = System.currentTimeMillis() + ANTENNA_T2_DISCONNECTION_TIME_MS;
		
	}


	/**
	 * Requires at least 5 characters (C, two KOM digits, checksum, D) and the C/D framing. After
	 * destuffing, the character before D is compared with calcChecksum over KOM plus data. For
	 * example, "C0418D": 0+4+1=5, plus length 3 gives 8, which matches.
	 */
	public boolean validateMessage(String data) {

		if(data == null)
			return false;

		if(data.length() < 5){
			return false;
		}


		if((data.charAt(0) != 'C') || (data.charAt(data.length()-1) != 'D')){
			return false;
		}
		data = destuff(data);
		String strKOM = data.substring(1,3);
		String strInData = data.substring(3,data.length()-2);
		String chkSum = data.substring(data.length()-2,data.length()-1);
		String calculatedChkSum = AntennaCommon.calcChecksum(strKOM+strInData,logger);


		if(!chkSum.equals(calculatedChkSum)){
			return false;
		}
		return true;
	}

	/**
	 * Reverses handleRepeatedCharacters. Working left to right on the already-restored string,
	 * each 'B' after position 0 becomes the character before it, so "1BB" gives "111". Null gives
	 * "", and strings shorter than 2 are returned unchanged.
	 */
	public String destuff(String data) {

		if(data == null)
			return "";

		if(data.length() < 2)
			return data;

		for(int i = 1; i < data.length(); i++)
			if(data.charAt(i) == 'B'){
				data = replaceCharAt(data, i, data.charAt(i-1));
			}
		return data;
	}

	/**
	 * Returns a new string with the character at pos replaced; pos must be within 0..length-1, or
	 * substring throws.
	 */
	public static String replaceCharAt(String s, int pos, char c) {
		return s.substring(0,pos) + c + s.substring(pos+1);
	}


}
