/*
 * Runs one session with a single connected IPACS node as a state machine on its own thread. run()
 * drives processIpacsSession through a connection check, reading and setting the node clock,
 * repeated alarm event reads with acknowledgement, optional SIP or GSM voice handling,
 * auto-updater post-processing and SMP polling, then disconnect and shutdown. Incoming packets
 * reach the session through putData into the packet interface that the transmission control layer
 * reads; requests made here go through that layer's commTarget or commTargetBuff, where status 1
 * means a reply, 2 a not-implemented reply from a legacy node, and anything else a failure. The
 * constructor opens the database and reads the system mode, which decides whether alarm handling,
 * SMP handling or both are active. stop() can end the loop from outside, and the database and
 * alarm handling are shut down either in DONE or after the loop.
 */
package se.dravavia.dm80.ipacs;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.InvalidPropertiesFormatException;
import java.util.TimeZone;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.IpacsDecoder;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.messages.MessageException;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.smp.SmpPoll;
import se.dravavia.dm80.common.smp.alarm.SmpAlarmAnswer;
import se.dravavia.dm80.common.smp.diagnostics.SmpDiagnosticsRamArea;
import se.dravavia.dm80.common.smp.diagnostics.SmpDiagnosticsSuperCap;
import se.dravavia.dm80.common.smp.diagnostics.SuperCapData;

public class IpacsSessionHandler implements Runnable  
{
	/**
	 * One transmission control layer per session, built in the constructor and passed on to the
	 * SIP handler and the auto updater, so all node traffic of the session shares its master
	 * session and receive buffer.
	 */
	private IpacsTransmissionControlLayer ipacsTcl;
	
	private int pos;
	private int socketNo;
	private InetAddress clientAdress;
	private int clientPort;
	private IpacsAutoUpdater aud;
	private IpacsServerParameters params;
	private IpacsSipHandler sip;
	private IpacsITWHandler	itwHandler;
	/**
	 * Starts true and is cleared only when run() returns; volatile so an owner polling getActive
	 * from another thread sees the change.
	 */
	private volatile boolean active;
	/**
	 * Loop condition of processIpacsSession; volatile because stop() may clear it from another
	 * thread, which ends the loop after the current state finishes.
	 */
	private volatile boolean sessionRunning;
	private IpacsPacketInterface packetInterface;
	private IpacsMessageBuffer txBuffer;
	private IpacsLogger log;
	
	/**
	 * Passed to the packet interface constructor as its time base.
	 */
	private final int PACKET_INTERFACE_TIMEBASE=10;

	/**
	 * States of processIpacsSession; each loop pass runs one case, which sets the next state
	 * before it breaks.
	 */
	private enum IPACS_STATE
	{
		INIT, CONNECTION, SET_TIME_AND_DATE, PING_TEST, INIT_ALARM_REQ, EXEC_ALARM_REQ, INIT_DATA_REQ, EXEC_DATA_REQ, INIT_VOICE, POST_PROCESSING, DISCONNECT, DONE, HANDLE_ALARM, INIT_VOICE_SIP, SEND_TO_SMP, SMP_POST_PROCESSING, GET_TIME_AND_DATE,  GET_GSM_IMSI, GET_GSM_IMEI, GET_SERIAL_NO
	}

	/**
	 * Selects the first payload byte of the alarm request: READ sends 0 (read without
	 * acknowledging), READ_AND_ACK sends 1 (acknowledge the last event and read the next).
	 */
	private enum ALM_DATA_REQ_MODE
	{
		READ, READ_AND_ACK, ACK
	}

	public enum VOICE_MODE
	{
		SIP_VOICE, GSM_VOICE, NO_VOICE
	}
	
	private final SttLogger logger = SttLogger.getLogger(this.getClass());
	private boolean success=false;
	private boolean legacyNode=false;
	private boolean IPACSGsm = false;
	public boolean logg = false;
	private SmpSettings smpSettings = SmpSettings.getInstance();
	private String username;
	private String password;
	private String urlProduction;
	private String urlStage;
	private boolean UsePingDbBuffering;
	private int alarmConnectTimeoutSecs;
	private int alarmReadTimeoutSecs;
	private boolean recievedSerialNo = false;
	private String batteryLevel = "";
	private int minutesToNext = 1;
	private boolean getSerialNumberFast;
	private DbApi dbApi = null;
	boolean initVoiceSend = false;
	GenericMessage message = null;
	private String serialNo;

	/**
	 * Result codes returned by targetReadGenInfo and compared with the auto updater result in
	 * POST_PROCESSING.
	 */
	private final int RES_OK=0;
	private final int RES_ERROR=1;
	private final int RES_NOT_IMPL=2;
	private final int RES_NOT_LGD_ON=3;
	private final int RES_CONN_ERROR=4;
	private final int RES_OK_UPDATE=5;
	private final int RES_INVALID_TYPE=6;
	private final int RES_INVALID_PARAM=7;
	private int initialSessId;
	/**
	 * Set only in the constructor from the system mode; alarmHandlingEnabled decides whether
	 * auto-update events are also stored and handled, smpHandlingEnabled whether POST_PROCESSING
	 * and GET_SERIAL_NO go on to SEND_TO_SMP.
	 */
	private boolean alarmHandlingEnabled=false;
	private boolean smpHandlingEnabled=false;

	/**
	 * Builds the session from the first packet of the node, which fixes socket, address and port
	 * for the whole session, then opens the database and reads the system mode. A failed database
	 * connection does not throw out of here: dbApi stays null, the system parameter read then
	 * fails inside its own try, and the mode falls back to SMP.
	 */
	public IpacsSessionHandler(IpacsLogger log, int pos, SttLogger logger, IpacsMessageBuffer txBuffer, IpacsDataPacket packet, IpacsServerParameters params, IpacsITWHandler itwHandler, int initialSessId)
	{	
		this.log=log;
		this.pos=pos;
		this.params=params;
		this.active=true;
		this.socketNo=packet.getSocketNoOrChannel();
		this.clientAdress=packet.getAddress();
		this.clientPort=packet.getPort(); 
		this.packetInterface=new IpacsPacketInterface(PACKET_INTERFACE_TIMEBASE);
		this.txBuffer=txBuffer;
		this.itwHandler=itwHandler;
		this.initialSessId=initialSessId;

		byte[] data=packet.getData(); // Get local GPRS channel
		// Byte 5 of the first packet holds the node's local channel; masking with 0xFF maps it
		// into 0..255 so a byte such as -1 becomes 255 rather than a negative channel.
		int localChannel=(char)(data[5]&0xFF);

		this.ipacsTcl=new IpacsTransmissionControlLayer(logger, "IpacsSessionHandler["+pos+"]: ", 1, 0, localChannel, pos, clientAdress, clientPort, txBuffer, socketNo, packetInterface);

		try {
			logger.debug("Establishing connection with database");
			// When this throws, dbApi stays null; INIT then creates no CommonAlarmHandling and the
			// session goes straight to DONE.
			dbApi = new DbApi("jdbc:mariadb://localhost:3306/stt", "sttdbuser", "<db-password>");
		} catch (SQLException e) {
			logger.error("Unable to establish connection with database", e);
		}
		int systemMode=1;
		try {
			systemMode = Integer.parseInt(dbApi.SystemParameter("106"));
		} catch (Exception e) {
			logger.error("Failed to retrieve system mode: " + e.getMessage());
		}
		// System parameter 106 picks the mode: 0 enables alarm handling only, 1 SMP only, and any
		// other number both, for example 2 turns on both flags.
		if(systemMode==0) { 	// Alarm
			alarmHandlingEnabled=true;
			logger.info("System mode is Alarm");
		} else if(systemMode==1) {  // SMP
			smpHandlingEnabled=true;
			logger.info("System mode is SMP");
		} else {		// Alarm+SMP
			alarmHandlingEnabled=true;
			smpHandlingEnabled=true;
			logger.info("System mode is Alarm+SMP");
		}
		// If SMP enabled, resolve SMP settings:
		if(smpHandlingEnabled)
		{
			// SMP settings are read only in SMP or combined mode, so in pure alarm mode the SMP
			// URLs and credentials stay null.
			resolveSmpSettings();
		}
	}


	/**
	 * Entry point of the session thread; it blocks in processIpacsSession until the state machine
	 * reaches DONE or stop() clears sessionRunning, and only then reports the session inactive.
	 */
	public void run()
	{
		logger.debug("IpacsSessionHandler["+pos+"]: Starting session handler.");
		this.sessionRunning=true;

		processIpacsSession();

		logger.debug("IpacsSessionHandler["+pos+"]: Session handler end of operation.");
		
		this.active=false;
	}

	/**
	 * Lets the owner see whether the session thread is still running; false once run() has
	 * returned.
	 */
	public boolean getActive()
	{
		return this.active;
	}

	public int getInitialSessId()
	{
		return this.initialSessId;
	}

	/**
	 * Stops the master session of the transmission layer and any auto updater or SIP handler
	 * created so far, then clears sessionRunning so the state loop ends. DONE calls it too, so it
	 * must tolerate aud and sip still being null.
	 */
	public void stop()
	{
		if (ipacsTcl != null)
			ipacsTcl.stopMasterSession();
		if (aud != null)
			aud.stop();
		if (sip != null)
			sip.stop();
		this.sessionRunning = false;
	}
	
	/**
	 * Hands a packet received for this node to the packet interface that the transmission control
	 * layer was built with, which is how replies reach commTarget while the session waits.
	 */
	public void putData(IpacsDataPacket packet)
	{
		this.packetInterface.putData(packet);
	}
	
	public InetAddress getClientAdress()
	{
		return this.clientAdress;
	}
	
	public int getClientPort()
	{
		return this.clientPort;
	}
	
	/**
	 * Copies SMP credentials, URLs, timeouts and the buffering flag into fields used later by
	 * SEND_TO_SMP and sendDiagnostics. The password is logged only as a mask or as an empty
	 * marker.
	 */
	private void resolveSmpSettings()
	{
		this.username = this.smpSettings.get(SmpSettings.SmpString.Username);
		this.password = this.smpSettings.get(SmpSettings.SmpString.Password);
		this.urlProduction = this.smpSettings.get(SmpSettings.SmpString.URLProduction);
		this.urlStage = this.smpSettings.get(SmpSettings.SmpString.URLStage);
		this.alarmConnectTimeoutSecs = this.smpSettings.get(SmpSettings.SmpInt.AlarmConnectTimeoutSecs);
		this.alarmReadTimeoutSecs = this.smpSettings.get(SmpSettings.SmpInt.AlarmReadTimeoutSecs);
		this.UsePingDbBuffering = this.smpSettings.get(SmpSettings.SmpBool.UsePingDbBuffering);	
		this.logger.debug("SMP_Username: " + this.username);
		this.logger.debug("SMP_password: " + (this.password != null && this.password.length() != 0 ? "********" : "<EMPTY>"));
		this.logger.debug("URLProduction: " + (this.urlProduction != null ? this.urlProduction : "<EMPTY>"));
		this.logger.debug("URLStage: " + (this.urlStage != null ? this.urlStage : "<EMPTY>"));
		this.logger.debug("UsePingDbBuffering: " + (this.UsePingDbBuffering ? "Yes" : "No"));
	}

	/**
	 * Runs the session state machine until sessionRunning is false. Each pass executes the case
	 * for the current state, and most cases set a failure fallback state first and overwrite it
	 * only on success. Locals such as readMode, alarmType, alarmCode, disconnectSend and tmp2
	 * carry information from one state to a later one.
	 */
	private void processIpacsSession()
	{
		int stat, tmp, i, dataLength, length, result;
		int tmp2 = 0;
		// Holds byte 13 of the last alarm reply; 255 only until the first alarm reply arrives.
		int responseStatus = 255;
		IPACS_STATE ipacsState = IPACS_STATE.INIT;
		byte[] buff=null;
		int eventIndex=0;
		int ackIndex=0;
		boolean dataQueueFlag = false;
		boolean voiceCallFlag = false;
		String str="";
		// Scratch buffer reused for outgoing payloads (time request, alarm request mode byte) and
		// for the data returned by targetReadGenInfo.
		byte[] data = new byte[16416];
		ALM_DATA_REQ_MODE readMode=ALM_DATA_REQ_MODE.READ;
		VOICE_MODE voice=VOICE_MODE.NO_VOICE;
		int eventType=0;
		int alarmType=0;
		String alarmCode=null;
		// Counts alarm requests in the current alarm loop; INIT_ALARM_REQ resets it and
		// EXEC_ALARM_REQ stops at 255 requests.
		int recAttempts=0;
		boolean alarmHandled=false;
		int MAX_RESULT_ARRAY=10;
		// Receives the unpacked extended event code record; index 0 holds the piggybacked protocol
		// and indexes 1 and 2 the high and low bytes of the event code.
		int[] resultArray=new int[ MAX_RESULT_ARRAY+1];
		// Becomes true once a GSM voice alarm has been set up; the next alarm reply that carries
		// an alarm code then triggers callback or redirect handling and a disconnect instead of
		// normal processing.
		boolean disconnectSend=false;
		boolean gprsDisconnectSent=false;
		int withVoice=0;
		int postProcessingEventType=0;
		// Set after an extended event code has been received; from then on a reply without an
		// alarm code at offset 16 is searched again at offset 21.
		boolean useUKsmarthub=false;
		
		for (i=0; i<MAX_RESULT_ARRAY; i++) resultArray[i]=0;

		CommonAlarmHandling cah = null;
		boolean ptOnlineAndVoice=false;
		boolean alarmBeingHandled=false;
		boolean request=false;
		boolean resourcesShutdown=false;
		
		// One state per pass; stop() from another thread or DONE ends the loop.
		while (sessionRunning)
		{				
			logger.debug("Running code for ipacs state: " + ipacsState.name());
			
			switch (ipacsState)
			{
			case INIT:
				// Without a database connection or CommonAlarmHandling no alarm can be stored or
				// handled, so the session ends at DONE without connecting.
				ipacsState=IPACS_STATE.CONNECTION;
				
				// Create CommonAlarmHandling
				try {
					logger.debug("Creating new CommonAlarmHandling object");
					if (dbApi != null) cah = new CommonAlarmHandling(logger, dbApi, null, false);
				} catch (InvalidPropertiesFormatException e) {
					logger.error("Error creating CommonAlarmHandling: " + e.getMessage(), e);
				} catch (IOException e) {
					logger.error("IO error while creating CommonAlarmHandling: " + e.getMessage(), e);
				}
				if (cah == null) ipacsState=IPACS_STATE.DONE;
				
				break;

			case CONNECTION:
				ipacsState=IPACS_STATE.DONE;
				// Sends the connection query and waits for a reply; without a positive reply the
				// session ends at DONE without sending a disconnect.
				stat=ipacsTcl.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 1000, 4, 2);
				logger.debug("IpacsSessionHandler["+pos+"]: stat in case CONNECTION " + stat);
				if (stat==1) // Positive reply received from target
				{  
					tmp=this.ipacsTcl.getMasterRxDataSize();
					buff=ipacsTcl.getMasterRxBuffer();
					tmp=ipacsTcl.btoi(buff[13]);
					// Only the low two bits of byte 13 count: 2 means a TCP connection exists. For
					// example 0x06 gives 6 & 3 = 2 and continues, while 0x03 gives 3 and ends the
					// session.
					if ((tmp&0x3)==2)  // TCP connection exists
					{
						ipacsState = IPACS_STATE.INIT_ALARM_REQ;
						// tmp2 is reset because it is also the ping test counter and the length
						// holder for the IMSI and IMEI replies.
						tmp2 = 0;
						ipacsState = IPACS_STATE.GET_TIME_AND_DATE;
					}
				} else {
					logger.debug("IpacsSessionHandler["+pos+"]: Connection to target failed. Bailing out.");
				}
				break;

			// Requests the IMSI as general info. Byte 13 is the status, byte 14 the length and the
			// characters follow from byte 15. Success moves on to the IMEI request; a negative
			// status or a legacy node moves on to reading the clock; no reply ends in DISCONNECT.
			case GET_GSM_IMSI:
				ipacsState = IPACS_STATE.GET_TIME_AND_DATE;
				stat=ipacsTcl.commTarget(22, 1, 31, 0, 0, 243, 242, 0, 1000, 4, 1);
				if (stat == 1) {
					buff=ipacsTcl.getMasterRxBuffer();
					tmp=IpacsProtocolRoutines.btoi(buff[13]);
					if (tmp == 0x0) {
						tmp2 = IpacsProtocolRoutines.btoi(buff[14]);
						String str2 = "";
						// Each byte is taken as one character, so the string length equals the
						// length byte, for example a length of 3 reads bytes 15, 16 and 17.
						for(i=0; i<tmp2; i++) str2 += (char)buff[15+i];
						logger.debug("IMSI request succeeded. IMSI length:" + tmp2 + " IMSI: " + str2);
						ipacsState = IPACS_STATE.GET_GSM_IMEI;
					} else if (tmp == 0x1) {
						logger.debug("IMSI request failed. Unsupported info request type. Device is probably non-GSM or legacy node.");
					} else if (tmp == 0x4) {
						tmp2 = IpacsProtocolRoutines.btoi(buff[14]);
						if (tmp2 == 0x7) {
							logger.debug("IMSI request failed. GSM module is not initialized/switched on.");
						} else {
							logger.debug("IMSI request failed. Extra error info: " + tmp2);
						}
					} else {
						logger.debug("IMSI request failed. Error code: " + tmp);
					}
				} else if (stat==2) {
					logger.debug("IMSI request failed. Other node is legacy node.");
				} else {
					logger.debug("IMSI request failed. Bailing out.");
					ipacsState = IPACS_STATE.DISCONNECT;
				}
				break;

			case GET_GSM_IMEI:
				// Same exchange as GET_GSM_IMSI with a different info type; whatever the outcome
				// except no reply, the next state is reading the clock.
				ipacsState = IPACS_STATE.GET_TIME_AND_DATE;
				stat=ipacsTcl.commTarget(22, 1, 32, 0, 0, 243, 242, 0, 1000, 4, 1);
				if (stat == 1) {
					buff=ipacsTcl.getMasterRxBuffer();
					tmp=IpacsProtocolRoutines.btoi(buff[13]);
					if (tmp == 0x0) {
						tmp2 = IpacsProtocolRoutines.btoi(buff[14]);
						String str2 = "";
						for(i=0; i<tmp2; i++) str2 += (char)buff[15+i];
						logger.debug("IMEI request succeeded. IMEI length:" + tmp2 + " IMEI: " + str2);
					} else if (tmp == 0x1) {
						logger.debug("IMEI request failed. Unsupported info request type. Device is probably non-GSM or legacy node.");
					} else if (tmp == 0x4) {
						tmp2 = IpacsProtocolRoutines.btoi(buff[14]);
						if (tmp2 == 0x7) {
							logger.debug("IMEI request failed. GSM module is not initialized/switched on.");
						} else {
							logger.debug("IMEI request failed. Extra error info: " + tmp2);
						}
					} else {
						logger.debug("IMEI request failed. Error code: " + tmp);
					}
				} else if (stat==2) {
					logger.debug("IMEI request failed. Other node is legacy node.");
				} else {
					logger.debug("IMEI request failed. Bailing out.");
					ipacsState = IPACS_STATE.DISCONNECT;
				}
				break;

			case GET_TIME_AND_DATE:
				logger.debug("Executing time and date reading.");
				// Payload byte 0 set to 1 makes command 23 read the node's clock;
				// SET_TIME_AND_DATE uses 0 for writing.
				data[0]=1;
				dataLength=1;
				stat=ipacsTcl.commTargetBuff(23, dataLength, data, 243, 242, 0, 1000, 4, 1);
				if (stat == 1) // Requested information is available
				{
					dataLength=ipacsTcl.getMasterRxMessageSize();
					buff=ipacsTcl.getMasterRxBuffer();
					tmp=IpacsProtocolRoutines.btoi(buff[13]);
					if (tmp == 0x0) {
						// A data size of 1 means only the status byte came back, so the node has
						// no clock value to report; the clock is still set afterwards.
						if( ipacsTcl.getMasterRxDataSize() > 1 ) {
							str  = "H:" + IpacsProtocolRoutines.btoi(buff[14]);		// Hours
							str += " M:" + IpacsProtocolRoutines.btoi(buff[15]);	// Minutes
							str += " S:" + IpacsProtocolRoutines.btoi(buff[16]);	// Seconds
							// The year is sent as two bytes, high byte first: bytes 0x01 and 0x02
							// give (1 << 8) + 2 = 258.
							str += " Y:" + ((IpacsProtocolRoutines.btoi(buff[17])<<8)+IpacsProtocolRoutines.btoi(buff[18]));	// Year
							str += " M:" + IpacsProtocolRoutines.btoi(buff[19]);	// Month
							str += " D:" + IpacsProtocolRoutines.btoi(buff[20]);	// Day
							str += " Day of week:" + IpacsProtocolRoutines.btoi(buff[21]);
							str += " Valid:" + IpacsProtocolRoutines.btoi(buff[22]);
							logger.debug("Target time and date: " + str);
						} else {
							logger.debug("No time and date information present in target.");	
						}
						ipacsState = IPACS_STATE.SET_TIME_AND_DATE;
					} else {
						logger.debug("Time and date reading failed. Error code: " + tmp);
						ipacsState = IPACS_STATE.DISCONNECT;
					}
				} else if (stat==2) // Not Implemented reply
				{
					// A not-implemented reply marks the node as legacy and skips setting the
					// clock, going straight to alarm requests.
					logger.debug("Not Implemented reply to time and date read message, node is legacy node.");
					ipacsState = IPACS_STATE.INIT_ALARM_REQ;
					legacyNode=true;
				} else {
					logger.debug("Time and date reading failed. Bailing out.");
					ipacsState = IPACS_STATE.DISCONNECT;
				}
				break;

			case SET_TIME_AND_DATE:
				logger.debug("IpacsSessionHandler["+pos+"]: Executing time and date setting.");
				// Builds a 9-byte payload: the write mode byte 0 followed by the 8 clock bytes
				// that getTimeAndDate writes from index 1.
				data[0]=0;
				if (!getTimeAndDate(data, 1))
				{
					logger.debug("IpacsSessionHandler["+pos+"]: Unable to obtain date and time. Bailing out.");
					ipacsState = IPACS_STATE.DISCONNECT;
				} else {  
					str="";
					// Logs the 8 clock bytes as unsigned numbers separated by spaces.
					for (i=0; i<8; i++) str=str+IpacsProtocolRoutines.btoi(data[i+1])+" ";
					logger.debug("Setting time and date to: "+str);
					dataLength=9;
					stat=ipacsTcl.commTargetBuff(23, dataLength, data, 243, 242, 0, 1000, 4, 1);
					if (stat == 1) 
					{
						dataLength=ipacsTcl.getMasterRxMessageSize();
						buff=ipacsTcl.getMasterRxBuffer();
						tmp=ipacsTcl.btoi(buff[13]);
						if (tmp == 0x0) {	
							ipacsState = IPACS_STATE.INIT_ALARM_REQ;
						} else {
							logger.debug("IpacsSessionHandler["+pos+"]: Time and date setting failed. Error code: " + tmp);
							ipacsState = IPACS_STATE.DISCONNECT;
						}
					} else if (stat==2) // Not Implemented reply
					{
						logger.debug("IpacsSessionHandler["+pos+"]: No reply to time and date setting message, node is legacy node.");
						ipacsState = IPACS_STATE.INIT_ALARM_REQ;
						legacyNode=true;
					} else {
						logger.debug("IpacsSessionHandler["+pos+"]: Time and date setting failed. Bailing out.");
						ipacsState = IPACS_STATE.DISCONNECT;
					}
				}
				break;

			case PING_TEST:
				/* status 6 = ping test */
				ipacsTcl.setNodeResourceProfile(6);
				// tmp2 counts ping requests; each pass sends one 128-byte ping, and after 32
				// successful pings the session moves on to POST_PROCESSING. Any failed ping ends
				// in DISCONNECT.
				if (tmp2 < 32)
				{
					logger.debug("IpacsSessionHandler["+pos+"]: Executing ping test: "+tmp2);
					tmp2++;
					dataLength=128; 
					stat=ipacsTcl.commTargetBuff(20, dataLength, data, 254, 0, 0, 1000, 4, 0);
					if (stat != 1) {
						logger.debug("IpacsSessionHandler["+pos+"]: Ping request failed. Bailing out.");

						ipacsState = IPACS_STATE.DISCONNECT;
					}
				} else {
					ipacsState = IPACS_STATE.POST_PROCESSING;
				}
				break;

			// Starts a fresh alarm loop: the first request reads without acknowledging, and the
			// request counter starts again from zero.
			case INIT_ALARM_REQ:
				readMode=ALM_DATA_REQ_MODE.READ;
				voiceCallFlag=false;
				recAttempts=0;
				logger.debug("IpacsSessionHandler["+pos+"]: Requesting alarm event information from: "+clientAdress); 
				ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
				break;

			case EXEC_ALARM_REQ:
				logger.debug("EXEC_ALARM_REQ");
				// The post-increment compares the old count, so requests number 0 to 254 are sent,
				// 255 in all, before the session gives up and disconnects.
				if (recAttempts++ < 255) 
				{
					if (readMode==ALM_DATA_REQ_MODE.READ_AND_ACK) {
						logger.debug("IpacsSessionHandler["+pos+"]: Requesting next alarm event, ACK:ing last received alarm event.");
						data[0]=1;
					} else if (readMode==ALM_DATA_REQ_MODE.READ) {
						logger.debug("IpacsSessionHandler["+pos+"]: Requesting next alarm event.");
						data[0]=0;
					}	

					// Command 30 asks the node for its next alarm event. In READ_AND_ACK mode the
					// request also acknowledges the previous event, so an event is acknowledged
					// only by the request that follows its handling.
					stat=ipacsTcl.commTargetBuff(30, 1, data, 243, 241, 0, 1000, 4, 1);
					logger.debug("commTargetBuff status = " + stat);
					if (stat == 1) 
					{
						dataLength=ipacsTcl.getMasterRxDataSize();
						length=ipacsTcl.getMasterRxMessageSize();
						buff=ipacsTcl.getMasterRxBuffer();
						responseStatus=ipacsTcl.btoi(buff[13]);
						// alarmCode keeps its previous value when the reply carries none, so a
						// code seen earlier in the session still counts in the callback check
						// below.
						String code = IpacsProtocolRoutines.getAlarmCode(buff, 16);
						if (code != null) {
							alarmCode = code;
						} else if (useUKsmarthub) {
							alarmCode = IpacsProtocolRoutines.getAlarmCode(buff, 21);
						}
						
						// Reached only after a GSM voice alarm set disconnectSend. The stored
						// retry count per alarm code decides between a voice callback, a redirect
						// to the next in sequence, or neither; in each case the node is then
						// disconnected and the state moves to HANDLE_ALARM.
						if(alarmCode!=null && disconnectSend) {
							int retries = 0;
							boolean sendCallbackRetry = false;
							boolean sendNextInSequence = false;
							retries = dbApi.getCallbackRetries(alarmCode);
							// With maxCallbackRetries 3: a stored count of 0 or 2 still sends a
							// callback, a count of 3 sends none and redirects only if
							// useNextInSequenceAfterCallbacks is set. With maxCallbackRetries 0 a
							// callback is sent every time.
							if(params.maxCallbackRetries > 0 && retries >= params.maxCallbackRetries) {
								if(params.useNextInSequenceAfterCallbacks) {
									sendNextInSequence = true;
								}
							} else {
								sendCallbackRetry = true;
							}
							
							// Once retries are exhausted the stored count is removed, so the next
							// alarm with this code starts counting from zero again.
							if(!sendCallbackRetry && retries > 0) {
								dbApi.deleteCallbackRetries(alarmCode);
							}
							
							if(sendCallbackRetry){
								logger.debug("IpacsSessionHandler["+pos+"]: sendVoiceCommand");
								sendVoiceCommand();
								if(alarmCode != null && params.maxCallbackRetries > 0) {
									// The first callback inserts a count of 1, later ones update
									// the stored count, for example 2 becomes 3. Nothing is
									// recorded when maxCallbackRetries is 0.
									if(++retries == 1) {
										dbApi.insertCallbackRetries(alarmCode,1);
									}else {
										dbApi.updateCallbackRetries(alarmCode, retries);
									}
								}
							}else if(sendNextInSequence) {
								logger.debug("IpacsSessionHandler["+pos+"]: sendNextInSequence");
								sendNextInSequenceCommand();
							}
							// The disconnect is sent here, and gprsDisconnectSent keeps DISCONNECT
							// from sending it a second time.
							GPRSDisconnect();
							gprsDisconnectSent=true;
							ipacsState = IPACS_STATE.HANDLE_ALARM;
							break;
						
						} else {
							str = "";
							for (i = 0; i < dataLength; i++)
								str = str + ipacsTcl.btoi(buff[13 + i]) + " ";
							logger.debug("responseStatus = " + responseStatus);
							
							// Status 2 means the node has no more events, which leads on to
							// POST_PROCESSING.
							if (responseStatus == 0x2)
							{  
								if (ipacsState == IPACS_STATE.HANDLE_ALARM) {
									ipacsState = IPACS_STATE.HANDLE_ALARM;
								} else {
									ipacsState = IPACS_STATE.POST_PROCESSING;
								}

							} else if (responseStatus==0x0 || responseStatus==0x1){
								// The alarm type and the event type are both built from bytes 14
								// and 15, high byte first; they differ only when an extended event
								// code replaces them below.
								alarmType=ipacsTcl.btoi(buff[14]);
								alarmType<<=8;
								alarmType|=ipacsTcl.btoi(buff[15]);

								eventType=ipacsTcl.btoi(buff[14]);
								eventType<<=8;
								eventType|=ipacsTcl.btoi(buff[15]);
							
								// 65535 (both bytes 0xFF) says the real event code sits in a
								// type-18 record searched from offset 16 up to the message length.
								if (alarmType == 65535) { // Extended event code indicator
									int pos1 = IpacsProtocolRoutines.findRecord(18, buff, 16, length);
									if (pos1 < 0) {
										logger.error("Error - received Extended event code indicator but no extended event code record!");
									} else {
										tmp = IpacsProtocolRoutines.unpackRecordArray(buff, pos1, resultArray, 3);
										// At least two unpacked values are needed for the high and
										// low byte at indexes 1 and 2; fewer leaves the type at
										// 65535, which the hex check below then rejects.
										if (tmp >= 2) {
											eventType = resultArray[1];
											eventType <<= 8;
											eventType |= resultArray[2];
									
											alarmType = resultArray[1];
	                                        alarmType <<= 8;
	                                        alarmType |= resultArray[2];
	                                        logger.debug("Received piggybacked protocol: "+resultArray[0]+", Extended event code: "+eventType);
	                                        useUKsmarthub=true;
										} else {
											logger.error("Error - received Extended Event Code alarm type but too few bytes for Extended Event Code record!");
										}
									}
								}
								
								String hexAlarmType;

								// Only alarm types whose hex form consists of decimal digits are supported
								try{
									// The hex form must also parse as a decimal number: type 0x12
									// gives "12" and is accepted, while 0x3A gives "3a", fails,
									// and ends the session. The accepted string is what
									// insertIpacsInfo stores.
									hexAlarmType = Integer.toHexString(alarmType);
									Integer.parseInt(hexAlarmType);
								}catch(NumberFormatException ex)
								{
									logger.error("Failed to convert alarm type to hex string and back: " + ex);
									hexAlarmType = null;
								}


								// Fewer than 6 data bytes cannot hold the alarm data, so the
								// session disconnects instead of decoding.
								if (dataLength<6) {
									logger.debug("IpacsSessionHandler["+pos+"]: Alarm request failed. Too few databytes ("+dataLength+") for alarm or event data"); 
									ipacsState = IPACS_STATE.DISCONNECT;
								} else if(hexAlarmType == null) {
									logger.debug("IpacsSessionHandler["+pos+"]: Alarm request failed. Unsupported alarm type: "+alarmType); 
									ipacsState = IPACS_STATE.DISCONNECT;
								} else {
									
									str = IpacsProtocolRoutines.unpackRecordsToString(buff, 16, length);
									
									if(str == null || str.length() == 0)
									{
										logger.debug("IpacsSessionHandler[" + pos + "]: Received alarm type: " + IpacsProtocolRoutines.getEventDescription(alarmType) + ", no other alarm event information from node: " + this.clientAdress);
									} else {	
										logger.debug("IpacsSessionHandler["+pos+"]: Received alarm type: "+IpacsProtocolRoutines.getEventDescription(alarmType)+" "+str+" from node: "+this.clientAdress);
									}
								
									// Test, online poll and online update events whose
									// auto-updater option is enabled are remembered for
									// POST_PROCESSING. In SMP-only mode they are acknowledged at
									// once and not stored or handled as alarms.
									if ((((eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) && (params.enableAudTest)) ||((eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13]) && (params.enableAudOnlinePoll)) ||((eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[43]) && (params.enableAudOnlineUpdate))))
									{	
										postProcessingEventType = eventType;  	
										if(!alarmHandlingEnabled) {
											readMode = ALM_DATA_REQ_MODE.READ_AND_ACK;
											ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
											break;
										}
									}

									// The unpacked record text is stored with the hex type and the
									// alarm code; a database error is only logged and processing
									// continues.
									try {
										if (str!=null)
										{
											dbApi.insertIpacsInfo(str, hexAlarmType, alarmCode);
										}
									}catch (SQLException e) {
										logger.error("Catch insertIpacsInfo", e);
									}

									logger.debug("IpacsSessionHandler["+pos+"]: Response status "+responseStatus);

									try { 
										// Status 1 carries the alarm data in the reply; a
										// successful setup passes the alarm to HANDLE_ALARM.
										if (responseStatus == 0x1) //Alarm with data
										{			
											logger.debug("IpacsSessionHandler["+pos+"]: RESPONSE 1");			
											message = IpacsDecoder.decodeAlarmMessageWithData(logger, alarmType, buff);
											if (cah.setup(message,  null, null, "", true)) 
											{
												logger.debug("IpacsSessionHandler["+pos+"]: CommonAlarmHandling.setup DATA OK");
												ipacsState = IPACS_STATE.HANDLE_ALARM;	// Let everything else handle it.
											} else {
												logger.debug("IpacsSessionHandler["+pos+"]: CommonAlarmHandling.setup Alarmmessagedata failed");
												// On setup failure the next request reads without
												// acknowledging this event.
												readMode = ALM_DATA_REQ_MODE.READ;	
												ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
											}
										} else if (responseStatus == 0x0) { // Old format, without alarm data

											logger.debug("IpacsSessionHandler["+pos+"]: RESPONSE 0 "+alarmType);
										
											// Asks the node which voice path it supports: 1
											// embedded SIP session, 2 legacy node, 3 the call type
											// bit 0 set, 0 otherwise or on a failed or negative
											// reply.
											withVoice=CheckIfVoiceExist();
	
											logger.debug("IpacsSessionHandler["+pos+"]: withVoice "+withVoice);
									
											if (alarmType != 0x12) // if not call cancelled alarm
											{
												message = IpacsDecoder.decodeAlarmMessage(logger, alarmType, buff, withVoice);
											} else {
												message = IpacsDecoder.decodeAlarmMessageCallCancled(logger, alarmType, buff);
											}

											// An embedded SIP voice session is run here
											// synchronously; on success the event is acknowledged
											// with the next request, on failure the session ends
											// at DONE.
											if((message.getVoiceMode() && withVoice==1) ){
												logger.debug("IpacsSessionHandler["+pos+"]: SIP Call with voice");
											
												if (!initSIP()) {
												  ipacsState=IPACS_STATE.DONE;
												  break;
												}
											
												readMode=ALM_DATA_REQ_MODE.READ_AND_ACK;
												ipacsState=IPACS_STATE.EXEC_ALARM_REQ;
											}

											// setup runs for every old-format alarm, but the voice
											// branches below apply only when it succeeds and the
											// node did not take the SIP path.
											if (cah.setup(message, null, null, "", true) && withVoice!=1) {
												if (message.getVoiceMode() && withVoice==1) {
 				  									logger.debug("IpacsSessionHandler["+pos+"]: SIP Call with voice");
                          									if (!initSIP()) {
															ipacsState=IPACS_STATE.DONE;
															break;
                          										}
								
													readMode = ALM_DATA_REQ_MODE.READ_AND_ACK;
													ipacsState=IPACS_STATE.EXEC_ALARM_REQ;
										
												} else if (message.getVoiceMode() && withVoice==2) {
													logger.debug("IpacsSessionHandler["+pos+"]: GSM Call with voice");
										
													// With a legacy node, the call goes ahead when
													// checkForPTOnlineInSteps allows it (it always does). disconnectSend then makes
													// the next reply with an alarm code trigger the
													// callback and disconnect.
													if(cah.checkForPTOnlineInSteps()) {
														ptOnlineAndVoice=true; 
														logger.debug("IpacsSessionHandler["+pos+"]: ptOnlineAndVoice");
														readMode=ALM_DATA_REQ_MODE.READ_AND_ACK;
														ipacsState=IPACS_STATE.EXEC_ALARM_REQ;
														disconnectSend=true;
													} 
												} else if (!message.getVoiceMode()) {
													// Alarms without voice go to HANDLE_ALARM, which
													// acknowledges them with the next request.
													logger.debug("IpacsSessionHandler["+pos+"]: Ipacs without voice");
													ipacsState = IPACS_STATE.HANDLE_ALARM;	// Let everything else handle it.
												} else {
													// Voice mode with a voice check result of 0 or 3;
													// handled like the legacy case, and
													// UseIpacsAgainstPNC arms the disconnect handling
													// even when checkForPTOnlineInSteps returns false.
													logger.debug("IpacsSessionHandler["+pos+"]: GSM Call with voice with old software");
										
													if(cah.checkForPTOnlineInSteps()) {
														ptOnlineAndVoice=true; 
														logger.debug("IpacsSessionHandler["+pos+"]: ptOnlineAndVoice");
														readMode=ALM_DATA_REQ_MODE.READ_AND_ACK;
														ipacsState=IPACS_STATE.EXEC_ALARM_REQ;
														disconnectSend=true;
													} 
										
													logger.debug("IpacsSessionHandler["+pos+"]: UseIpacsAgainstPNC "+params.UseIpacsAgainstPNC);
													if (params.UseIpacsAgainstPNC) {
														readMode=ALM_DATA_REQ_MODE.READ_AND_ACK;
														ipacsState=IPACS_STATE.EXEC_ALARM_REQ;
														disconnectSend=true;
													}
												}
	
											} else {
												// Reached when setup fails or the SIP path ran; a
												// non-voice alarm still goes to HANDLE_ALARM, while
												// a voice alarm keeps the state chosen above.
												if (!message.getVoiceMode()) {
		     											logger.debug("IpacsSessionHandler["+pos+"]: Ipacs without voice");
        			      								ipacsState = IPACS_STATE.HANDLE_ALARM;  
        				 						        }
      											}
										} else {
								logger.debug("are we here");
						}

					} catch (SQLException e) {
						// After any of these errors the state stays EXEC_ALARM_REQ with the
						// current readMode, so the request is repeated within the 255-request
						// limit.
						logger.error("Catch SQLException responseStatus ", e);
					} catch (SttException e) {
						logger.error("Catch SttException responseStatus ", e);
					} catch (MessageException e) {
						logger.error("Catch MessageException responseStatus ", e);
					}
				}
			}
		}
		} else {
			// No reply, or a not-implemented reply, to an alarm request ends the session.
			logger.debug("IpacsSessionHandler["+pos+"]: Alarm request failed. Bailing out.");
			ipacsState = IPACS_STATE.DISCONNECT;
		}
	} else {
		logger.debug("IpacsSessionHandler["+pos+"]: Exceeded number of allowed alarm requests. Bailing out.");
		ipacsState = IPACS_STATE.DISCONNECT;				
	}
	if (IpacsServer.IPACS_Advanced_Logging) logger.debug("IpacsSessionHandler["+pos+"]: IPACS_STATE: " + ipacsState);
	break;

			case INIT_VOICE_SIP:
				ipacsState=IPACS_STATE.DISCONNECT;
				logger.debug("IpacsSessionHandler["+pos+"]: Invoking SIP handler..."); 
				// Runs the SIP handler synchronously with the last decoded message; on success
				// alarm requests continue with the current readMode, otherwise the session
				// disconnects.
				sip=new IpacsSipHandler(this.pos, logger, this.ipacsTcl, this.clientAdress, this.params, dbApi, message);
				sip.run();
				if (sip.success()) ipacsState=IPACS_STATE.EXEC_ALARM_REQ;
				break;

			case POST_PROCESSING:

				// Runs the auto updater only when it is enabled in the parameters and the shared
				// counter admits this node; otherwise the session just disconnects.
				ipacsState=IPACS_STATE.DISCONNECT;
				
				if (this.params.useIpacsAutoUpdater)
				{
					
					// Operation 1 on the counter: 0 registers this node so the updater may run, 2
					// means the limit of concurrent sessions is reached. Operation 2 below
					// releases the slot after the updater returns.
					result = itwHandler.handleAudCounter(pos, 1); 
					if (result == 0) // Slave not registered in AUD table
					{
						logger.debug("Invoking Auto Updater..."); 
						// The updater reuses this session's transmission layer and packet
						// interface, so it talks to the node over the same connection;
						// postProcessingEventType tells it which event caused the session.
						aud = new IpacsAutoUpdater(this.log, logger, this.ipacsTcl, this.clientAdress, this.clientPort, this.txBuffer, this.socketNo, this.packetInterface, this.params, this.itwHandler, this.pos, postProcessingEventType, this.dbApi);
						result=aud.run();
						logger.debug("Auto Updater... "+result);
						if (result==RES_CONN_ERROR) ipacsState=IPACS_STATE.DONE;
						else if (params.ackAfterAudSession) ipacsState=IPACS_STATE.EXEC_ALARM_REQ;

						itwHandler.handleAudCounter(pos, 2); 
						
						// The next state is chosen here from the mode and serial number flags
						// alone: SEND_TO_SMP in SMP modes, otherwise DONE when a serial number was
						// read, else DISCONNECT.
						if (this.smpHandlingEnabled) {
							ipacsState = IPACS_STATE.SEND_TO_SMP;
						}  else if (recievedSerialNo) {
							ipacsState = IPACS_STATE.DONE;
						} else {
							ipacsState=IPACS_STATE.DISCONNECT;
						}
					} else if (result == 2) {
						logger.debug("Reached max number of concurrent AUD sessions. Bailing out.");
					} else {
						logger.debug("Error when handling AUD session counter. Bailing out.");
					}
				}
				
				break;	

			case HANDLE_ALARM:
				// Hands the prepared alarm to CommonAlarmHandling; any exception from it counts as
				// an unhandled alarm.
				alarmHandled=false;
				try {

					logger.debug("IpacsSessionHandler["+pos+"]: before cah.handleAlarm");
					alarmBeingHandled=true;
					// A new default behaviour object is created for each handled alarm.
					final AlarmHandlingBehaviour behaviour = new AlarmHandlingBehaviour();
					logger.debug("IpacsSessionHandler["+pos+"]: after AlarmHandlingBehaviour");
					alarmHandled = cah.handleAlarm(behaviour);
				} catch (InvalidPropertiesFormatException e) {
					logger.error("Handled Alarm InvalidPropertiesFormatException", e);
				} catch (SQLException e) {
					logger.error("Handled alarm SQLException", e);
				} catch (IOException e) {
					logger.error("Handled alarm IOException" + e.getMessage());
				} catch (SttException e) {
					logger.error("Handled alarm SttException", e);
				}

				// A handled voice alarm ends the session when disconnectSend is set; every other
				// handled alarm is acknowledged with the next request.
				if (alarmHandled) {
					logger.debug("IpacsSessionHandler["+pos+"]: alarm handled before getVoicemode");
					if (message.getVoiceMode()) {
						logger.debug("IpacsSessionHandler["+pos+"]: alarm handled .......");
						
						/* if disconnectSend and a call (with or without voice) was made, then
						 * session is finished for this slave
						 */
					
						if (disconnectSend) {
							ipacsState = IPACS_STATE.DONE;
						} else {
							readMode = ALM_DATA_REQ_MODE.READ_AND_ACK;
							ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
						}
					
					} else  {
						logger.debug("IpacsSessionHandler["+pos+"]: alarm handled not voice");
						readMode = ALM_DATA_REQ_MODE.READ_AND_ACK;
						ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
					}
				} else {
					// An unhandled alarm after a callback command ends the session and clears
					// initVoiceSend; otherwise the event is still acknowledged and the next one
					// requested.
					logger.debug("IpacsSessionHandler["+pos+"]: alarm not handled ..."+initVoiceSend);
					if (!initVoiceSend) {
						readMode = ALM_DATA_REQ_MODE.READ_AND_ACK;
						ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
					} else {
						initVoiceSend = false;
						ipacsState = IPACS_STATE.DONE;
					}
				}
				break;

			case GET_SERIAL_NO:
				ipacsState = IPACS_STATE.DISCONNECT;
				// Reads general info type 11 into data; anything but RES_OK ends in DISCONNECT.
				result = targetReadGenInfo(this.ipacsTcl, 11, data);
				if (result == RES_OK) {
					tmp = IpacsProtocolRoutines.btoi(data[0]);
					// Builds "S" followed by five numbers from bytes 0 to 4; all but the third go
					// through strWithZeroes with width 2, while the third is appended as a plain
					// number, so its width varies with its value.
					str = "S"+ IpacsProtocolRoutines.strWithZeroes(tmp, 2);
					tmp = IpacsProtocolRoutines.btoi(data[1]);
					str = str + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
					tmp = IpacsProtocolRoutines.btoi(data[2]);
					str = str + tmp;
					tmp = IpacsProtocolRoutines.btoi(data[3]);
					str = str + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
					tmp = IpacsProtocolRoutines.btoi(data[4]);
					str = str + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
					this.serialNo = str;

					logger.debug("readGeneralInfo(): Received general info: Serial number: "+str);
					this.recievedSerialNo = true;

					// SMP modes send the serial number along in SEND_TO_SMP; otherwise the session
					// ends without a disconnect.
					if(this.smpHandlingEnabled) {
						ipacsState = IPACS_STATE.SEND_TO_SMP;
					} else {
						ipacsState = IPACS_STATE.DONE;
					}
				} else {
					logger.debug("readGeneralInfo(): Serial number info request failed. Error code: "+result);
				}
				break;

			case DISCONNECT:
				if (IpacsServer.IPACS_Advanced_Logging) logger.debug("IpacsSessionHandler["+pos+"]: Before  case DISCONNECT command");
				
				// When gprsDisconnectSent is true the disconnect was already sent by GPRSDisconnect,
				// so it is not repeated here. Both branches end in DONE.
				if (!gprsDisconnectSent) {
					logger.debug("IpacsSessionHandler["+pos+"]: Send disconnect from case Disconect");
					// Command 12 is the disconnect request, the same one GPRSDisconnect sends.
					stat=ipacsTcl.commTarget(12, 0, 0, 0, 0, 254, 0, 0, 1000, 4, 0);
					if (stat==1) 
					{
						logger.debug("IpacsSessionHandler["+pos+"]: Disconnected from IPACS slave at adress: "+clientAdress);
					} else {
						logger.debug("IpacsSessionHandler["+pos+"]: Disconnection from target failed. Bailing out.");
					}
					ipacsState=IPACS_STATE.DONE;
 				}
				ipacsState=IPACS_STATE.DONE;
				break;

			case DONE:
				logger.debug("DONE");
				// Shuts down the database and alarm handling, marks them so the cleanup after the
				// loop is skipped, and stops the transmission layer and any helpers.
				if (dbApi != null) dbApi.shutdown();
				if (cah != null) cah.shutdown();
				resourcesShutdown=true;
				this.stop();
				this.sessionRunning=false;
				break;

			case SEND_TO_SMP:
				logger.debug("SEND_TO_SMP");
				// Collects the node address, the first-channel info the auto updater read and the
				// serial numbers, then polls the production and stage servers with them.
				String ipAddress = this.getClientAdress().getHostAddress();
				int port = this.getClientPort();
				int version = 0;
				String medicalAlarmCode = "";
				int hwType = 0, swType = 0;
				String medicalReceiver = "", testAlarmReceiver = "";
				String testAlarmCode = "";
				int medicalAlarmProtocol = 0, testAlarmProtocol = 0;
				int dialOutFlags = 0, callbackFlags = 0, embeddedVoiceSessionFlags = 0;
				int callType = 0;
				String deviceIMSI = "", deviceIMEI = "";
				int onlinePollInterval = 0, testAlarmInterval = 0;
				String apn = "";
				String alarmSerialNumber = "";
				String pingSerialNumber = "";
				boolean writeSettingsEnabledForDevice = false;

				// Settings writing is enabled for the node when its tele-programming mode is 2 or
				// 3.
				IpacsProtocolConstants.QualInfo qi = this.aud.getQualInfo();
				if (qi.teleProgMode == 3 || qi.teleProgMode == 2)
				{
					writeSettingsEnabledForDevice = true;
				}

				// The ping serial number comes from GET_SERIAL_NO, the alarm serial number from
				// the updater's channel info; each stays empty when its source is missing.
				if (this.recievedSerialNo)
				{
					pingSerialNumber = this.serialNo;
				}
				// Without channel info every device field keeps its empty or zero default.
				if (this.aud != null && this.aud.ch1Info != null)
				{
					version = this.aud.ch1Info.version;
					medicalAlarmCode = this.aud.ch1Info.medicalAlarmCode;
					hwType = this.aud.ch1Info.hwType;
					swType = this.aud.ch1Info.swType;
					medicalReceiver = this.aud.ch1Info.medicalReceiver;
					testAlarmReceiver = this.aud.ch1Info.testAlarmReceiver;
					testAlarmCode = this.aud.ch1Info.testAlarmCode;
					medicalAlarmProtocol = this.aud.ch1Info.medicalAlarmProtocol;
					testAlarmProtocol = this.aud.ch1Info.testAlarmProtocol;
					dialOutFlags = this.aud.ch1Info.dialOutFlags;
					callbackFlags = this.aud.ch1Info.callbackFlags;
					embeddedVoiceSessionFlags = this.aud.ch1Info.embeddedVoiceSessionFlags;
					callType = this.aud.ch1Info.callType;
					deviceIMSI = this.aud.ch1Info.deviceIMSI;
					deviceIMEI = this.aud.ch1Info.deviceIMEI;
					onlinePollInterval = this.aud.ch1Info.onlinePollInterval;
					testAlarmInterval = this.aud.ch1Info.testAlarmInterval;
					apn = this.aud.ch1Info.apn;
					alarmSerialNumber = this.aud.ch1Info.serialNo;
				}

				logger.info("SMP alarmtype = " + alarmType);
				// The poll carries the alarm type as hex, for example type 18 becomes "12",
				// matching the string stored by insertIpacsInfo.
				String ipacsAlarmcodeInHex = Integer.toHexString(alarmType);
				logger.info("ipacs alarmtype (dec) = " + alarmType + ". ipacs alarmtype (hex) = " + ipacsAlarmcodeInHex);
				SmpPoll smp = new SmpPoll(this.logger, ipacsAlarmcodeInHex, ipAddress, port, version, medicalAlarmCode,
						hwType, swType, medicalReceiver, testAlarmReceiver, testAlarmCode, medicalAlarmProtocol,
						testAlarmProtocol, dialOutFlags, callbackFlags, embeddedVoiceSessionFlags, callType,
						deviceIMSI, deviceIMEI, onlinePollInterval, testAlarmInterval, apn, alarmSerialNumber,
						pingSerialNumber, writeSettingsEnabledForDevice, this.dbApi);
				Protocol ipacsDevice = this.aud;
				
				/* SEND TO PRODUCTION AND TO STAGING */

				SmpAlarmAnswer productionAlarmAnswer = null, stageAlarmAnswer = null;

				// A null URL is logged as missing configuration; an empty URL silently skips that
				// server. Either way its answer stays null.
				if(this.urlProduction != null)
				{
					if(!this.urlProduction.equals(""))
					{
						productionAlarmAnswer = smp.sendPoll(this.urlProduction, ipacsDevice);
					}
				} else {
					logger.info("Configuration for URLProduction is missing in smp.xml. Not sending anything to production server");
				}

				if(this.urlStage != null)
				{
					if(!this.urlStage.equals(""))
					{
						stageAlarmAnswer = smp.sendPoll(this.urlStage, ipacsDevice);
					}
				} else {
					logger.info("Configuration for URLStage is missing in smp.xml. Not sending anything to stage server");
				}

				// Cleanup runs once after both polls, before the answers are processed.
				smp.cleanup(ipacsDevice);

				this.handleSmpAlarmResponses(productionAlarmAnswer, stageAlarmAnswer, ipacsDevice);

				// Without a serial number the node is disconnected first; with one the session
				// ends at DONE directly.
				if (this.recievedSerialNo)
				{
					ipacsState = IPACS_STATE.DONE;
				} else {
					ipacsState = IPACS_STATE.DISCONNECT;
				}
				break;	

			default:
				break;
			}
		}
		// Covers the loop ending through stop() from outside, when DONE did not run and did not
		// shut these resources down.
		if (!resourcesShutdown) {
			if (dbApi != null) dbApi.shutdown();
			if (cah != null) cah.shutdown();
		}
	}

	/**
	 * Sends RAM area diagnostics, and super capacitor diagnostics when the updater has such data,
	 * to the server that answered the poll. A null answer sends nothing, and both the updater and
	 * its serial number are needed.
	 */
	private void sendDiagnostics(SmpAlarmAnswer alarmAnswer, String serverUrl)
	{
		if (alarmAnswer == null) {
			// NOOP
		} else if (this.aud == null) {
			this.logger.error("aud = null, can't send diagnostics");
		} else if(this.aud.ch1Info == null || this.aud.ch1Info.serialNo == null || this.aud.ch1Info.serialNo.length() == 0)
		{
			this.logger.error("No serial number set, can't send diagnostics");
		} else {
			SmpDiagnosticsRamArea smpDiagnosticsRamArea = new SmpDiagnosticsRamArea(this.logger, serverUrl, this.username,
					this.password, this.alarmConnectTimeoutSecs, this.alarmReadTimeoutSecs, this.aud.ch1Info.serialNo);

			smpDiagnosticsRamArea.sendDiagnostics();

			// Super capacitor diagnostics are optional; only a non-null data object is sent.
			SuperCapData superCapData = this.aud.getSuperCapData();
			if(superCapData != null)
			{
				SmpDiagnosticsSuperCap smpDiagnosticsSuperCap = new SmpDiagnosticsSuperCap(this.logger, serverUrl, this.username, this.password,
						this.alarmConnectTimeoutSecs, this.alarmReadTimeoutSecs, superCapData);
				smpDiagnosticsSuperCap.sendDiagnostics();
			}
		}
	}

	/**
	 * Uses the production answer when there is one, otherwise the stage answer with the stage URL;
	 * when both are null, sendDiagnostics does nothing and no heartbeat is written.
	 */
	private void handleSmpAlarmResponses(SmpAlarmAnswer productionAlarmAnswer, SmpAlarmAnswer stageAlarmAnswer, Protocol ipacsDevice) 
	{
		SmpAlarmAnswer answer = null;		/* Used for answer processing */
		String serverUrl;

		if (productionAlarmAnswer != null) {
			answer = productionAlarmAnswer;
			serverUrl = this.urlProduction;
		} else {
			answer = stageAlarmAnswer;
			serverUrl = this.urlStage;
		}

		// Send diagnostics from production if it exists, otherwise from stage
		this.sendDiagnostics(answer, serverUrl);

		// Update heartbeat if it has been specified
		if(answer != null && answer.heartBeatIntervalExists())
		{
			// A heartbeat interval in the answer is written back to the node through the device
			// protocol.
			int heartbeatIntervalInMinutes = answer.getHeartBeatIntervalInMinutes();
			ipacsDevice.writeHeartBeatIntervalInMinutes(heartbeatIntervalInMinutes);

		}

	}

	/**
	 * Sends command 35 with a 9-byte payload to start a callback voice session; bytes 2, 3 and 7
	 * come from system parameters 9, 10 and 21. The outcome is only logged. If a parameter fails
	 * to parse, the bytes from that point stay 0 and the command is still sent, for example a
	 * failure on parameter 9 leaves bytes 2 to 8 at 0.
	 */
	private void sendVoiceCommand(){
		byte[] data = new byte[16416];

		// Set before sending, so HANDLE_ALARM ends the session when the alarm is not handled,
		// whether or not the command succeeded.
		initVoiceSend = true;
		int stat;
		byte[] buff;
		int tmp;
		logger.debug("IpacsSessionHandler["+pos+"]: case init voice "+initVoiceSend);
		data[0] = 1;
		data[1] = 2;
		try{
			// The narrowing cast keeps the low 8 bits: 200 becomes -56, which is sent as 0xC8, and
			// 300 becomes 44.
			data[2] = (byte) Integer.parseInt(dbApi.SystemParameter("9"));
			data[3] = (byte) Integer.parseInt(dbApi.SystemParameter("10"));
			logger.debug("(byte)Integer.parseInt(dbApi.SystemParameter(9)) " +(byte) Integer.parseInt(dbApi.SystemParameter("9")));
			logger.debug("(byte)Integer.parseInt(dbApi.SystemParameter(10)) " +(byte) Integer.parseInt(dbApi.SystemParameter("10")));
			data[4] = 7;
			data[5] = (byte) 155;
			data[6]=3;
			data[7] = (byte) Integer.parseInt(dbApi.SystemParameter("21"));
			data[8]=1;
			logger.debug("(byte)Integer.parseInt(dbApi.SystemParameter(21)) " +(byte) Integer.parseInt(dbApi.SystemParameter("21")));
		}
		catch(NumberFormatException ex){
			logger.error("Error Ipacs sendVoiceCommand NumberFormatException: "+ ex.getMessage());
		}
		catch(SQLException ex){
			logger.error("Error Ipacs sendVoiceCommand SQLException: "+ ex.getMessage());
		}
		stat=ipacsTcl.commTargetBuff(35, 9, data, 243, 0, 0, 1000, 4, 1);

		if (stat == 1) {
			buff=ipacsTcl.getMasterRxBuffer();
			tmp=ipacsTcl.btoi(buff[13]);
			if (tmp == 0x0) {
				logger.debug("IpacsSessionHandler["+pos+"]: Initiated voice session for slave at adress: "+clientAdress);	
			} else {
				logger.debug("IpacsSessionHandler["+pos+"]: Voice session set up failed. Error code: "+tmp); 	
			}
		} else {
			logger.debug("IpacsSessionHandler["+pos+"]: Voice session set up failed. Bailing out.");
		}
	}

		/**
		 * Sends command 37 with a single 0 byte to redirect the node to the next in sequence; the
		 * reply status is only logged.
		 */
		private void sendNextInSequenceCommand(){
		byte[] data = new byte[16416];

		int stat;
		byte[] buff;
		int tmp;
		data[0] = 0;
		stat=ipacsTcl.commTargetBuff(37, 1, data, 243, 0, 0, 1000, 4, 1);

		if (stat == 1) {
			buff=ipacsTcl.getMasterRxBuffer();
			tmp=ipacsTcl.btoi(buff[13]);
			if (tmp == 0x0) {
				logger.debug("IpacsSessionHandler["+pos+"]: Initiated redirect to next in sequence for slave at adress: "+clientAdress);	
			} else {
				logger.debug("IpacsSessionHandler["+pos+"]: Redirect to next in sequence failed. Error code: "+tmp); 	
			}
		} else {
			logger.debug("IpacsSessionHandler["+pos+"]: Redirect to next in sequence failed. Bailing out.");
		}
	}

	/**
	 * Sends the disconnect request used when a callback or redirect has just been issued; a
	 * failure is only logged.
	 */
	private void GPRSDisconnect(){
		//call commTarget to disconnect.

		logger.debug("IpacsSessionHandler["+pos+"]: Before DISCONNECT command 1");

		int stat=ipacsTcl.commTarget(12,0,0, 0, 0, 254, 0, 0, 1000, 4, 0);
		if (stat==1) 
		{
			logger.debug("IpacsSessionHandler["+pos+"]: Disconnected from IPACS slave at adress: "+clientAdress);	
		} else {
			logger.debug("IpacsSessionHandler["+pos+"]: Disconnection from target failed. Bailing out.");
		}
	}


	/**
	 * Sends the 6-byte form of command 35; bytes 2 and 3 come from system parameters 9 and 10, and
	 * a parse or database error is ignored, leaving those bytes 0.
	 */
	private void sendVoiceCommandOrginal(){
		byte[] data = new byte[16416];
		
		int stat;
		byte[] buff;
		int tmp;
		logger.debug("IpacsSessionHandler["+pos+"]: case init voice"); 
		data[0] = 1;
		data[1] = 2;
		try{
			data[2] = (byte) Integer.parseInt(dbApi.SystemParameter("9"));
			data[3] = (byte) Integer.parseInt(dbApi.SystemParameter("10"));
			logger.debug("(byte)Integer.parseInt(dbApi.SystemParameter(9)) " +(byte) Integer.parseInt(dbApi.SystemParameter("9")));
			logger.debug("(byte)Integer.parseInt(dbApi.SystemParameter(10)) " +(byte) Integer.parseInt(dbApi.SystemParameter("10")));
			}
		catch(NumberFormatException | SQLException ex){
		}
		data[4] = 7;
		data[5] = 27;
		stat=ipacsTcl.commTargetBuff(35, 6, data, 243, 0, 0, 1000, 4, 1);

		if (stat == 1) {
			buff=ipacsTcl.getMasterRxBuffer();
			tmp=ipacsTcl.btoi(buff[13]);
			if (tmp == 0x0) {
				logger.debug("IpacsSessionHandler["+pos+"]: Initiated voice session for slave at adress: "+clientAdress);	
			} else {
				logger.debug("IpacsSessionHandler["+pos+"]: Voice session set up failed. Error code: "+tmp); 	
			}
		} else {
			logger.debug("IpacsSessionHandler["+pos+"]: Voice session set up failed. Bailing out."); 	
		}
	}


	/**
	 * Writes 8 bytes from index: hours, minutes, seconds, year high, year low, month, day,
	 * weekday. All of them come from UTC. Returns false on the first unparsable field and
	 * leaves dest partly written.
	 */
	private boolean getTimeAndDate(byte[] dest, int index)
	{
		// Calendar and formatter both use UTC, so the reported fields and the weekday come from
		// the same instant and zone.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = sdf.format(cal.getTime());

		// Calendar counts Sunday as 1 and Saturday as 7; after the decrement Monday is 1 and
		// Saturday 6, and Sunday's 0 becomes 7.
		int weekday=cal.get(Calendar.DAY_OF_WEEK);
		weekday--; 
		if (weekday==0) weekday=7;

		logger.debug("IpacsSessionHandler["+pos+"]: getTimeAndDateDate(): Reporting time and date: "+str+" Day of week: "+weekday);

		int dat;	
		// Fixed positions in "yyyy-MM-dd HH:mm:ss": year 0-3, month 5-6, day 8-9, hours 11-12,
		// minutes 14-15, seconds 17-18.
		String str2=str.substring(11, 13); // Hours
		try {
			dat=Integer.parseInt(str2);
		} catch (NumberFormatException ex)
		{
			logger.debug("IpacsSessionHandler["+pos+"]: getTimeAndDateDate(): Invalid value for hours: "+str2+". Bailing out");
			return false;
		}
		dest[index++]=(byte)(dat&0xFF);

		str2=str.substring(14, 16); // Minutes
		try {
			dat=Integer.parseInt(str2);
		} catch (NumberFormatException ex)
		{
			logger.debug("IpacsSessionHandler["+pos+"]: getTimeAndDateDate(): Invalid value for minutes: "+str2+". Bailing out");
			return false;
		}
		dest[index++]=(byte)(dat&0xFF);

		str2=str.substring(17, 19); // Seconds
		try {
			dat=Integer.parseInt(str2);
		} catch (NumberFormatException ex)
		{
			logger.debug("IpacsSessionHandler["+pos+"]: getTimeAndDateDate(): Invalid value for seconds: "+str2+". Bailing out");
			return false;
		}
		dest[index++]=(byte)(dat&0xFF);

		str2=str.substring(0, 4); // Year
		try {
			dat=Integer.parseInt(str2);
		} catch (NumberFormatException ex)
		{
			logger.debug("IpacsSessionHandler["+pos+"]: getTimeAndDateDate(): Invalid value for year: "+str2+". Bailing out");
			return false;
		}
		// The year goes out high byte first: 258 becomes 1 and 2.
		dest[index++]=(byte)(dat>>8);
		dest[index++]=(byte)(dat&0xFF); 

		str2=str.substring(5, 7);// Month
		try {
			dat=Integer.parseInt(str2);
		} catch (NumberFormatException ex)
		{
			logger.debug("IpacsSessionHandler["+pos+"]: getTimeAndDateDate(): Invalid value for month: "+str2+". Bailing out");
			return false;
		}
		dest[index++]=(byte)(dat&0xFF);

		str2=str.substring(8, 10);// Day of month
		try {
			dat=Integer.parseInt(str2);
		} catch (NumberFormatException ex)
		{
			logger.debug("IpacsSessionHandler["+pos+"]: getTimeAndDateDate(): Invalid value for day: "+str2+". Bailing out");
			return false;
		}
		dest[index++]=(byte)(dat&0xFF);

		dest[index]=(byte)weekday;

		return true;
	}

	/**
	 * Sends general info request type 20 and reads the call type and flag bytes 14 to 18; the
	 * fields are only logged, and only bytes 14 and 15 decide the result.
	 */
	private int CheckIfVoiceExist() {

		byte[] buff;
		int stat,tmp,tmp2;
		int callType = 0, embeddedVoiceSessionFlags = 0, callbackFlags = 0, dialOutFlags = 0, callParams = 0; 
		int voiceMode=(byte)0;

		// Sending General Info Request
		String str = "";
		stat = ipacsTcl.commTarget(22, 1, 20, 0, 0, 243, 242, 0, 1000, 4, 1);

		if (stat == 1) {
			buff=ipacsTcl.getMasterRxBuffer();
			tmp=ipacsTcl.btoi(buff[13]);

			if (tmp == 0x0) {
				tmp2 = ipacsTcl.btoi(buff[14]);
				callType = tmp2;
				str = "Call type: " + tmp2;
				tmp2 = ipacsTcl.btoi(buff[15]);
				embeddedVoiceSessionFlags = tmp2;
				str += " Embedded in-session flags: " + tmp2;
				tmp2 = ipacsTcl.btoi(buff[16]);
				callbackFlags = tmp2;
				str += " Callback session flags: " + tmp2;
				tmp2 = ipacsTcl.btoi(buff[17]);
				dialOutFlags = tmp2;
				str += " Dial-out session flags: " + tmp2;
				tmp2 = ipacsTcl.btoi(buff[18]);
				callParams = tmp2;
				str += " Call params: " + tmp2;
				logger.debug("IpacsSessionHandler["+pos+"]: Voice call info: "+str);

				// Call type bit 0 clear with embedded flag bit 2 set and evsEnableEmbeddedSession
				// gives 1, for example bytes 0 and 0x04. Bit 0 set gives 3 whatever the flags.
				// Bytes 0 and 0x02 give 0.
				if((ipacsTcl.btoi(buff[14]) & 1) == 0) {
					if ((ipacsTcl.btoi(buff[15]) & 4) > 0 && (params.evsEnableEmbeddedSession)) {
						voiceMode=(byte)1;//sipVoice
					}
				} else {
					voiceMode=(byte)3; 
				}
			}
		} else 
			if (stat==2) {
				// A not-implemented reply gives 2; no reply at all gives 0, the same as no voice.
				voiceMode=(byte)2;
			}
		return voiceMode;
	}

	/**
	 * Runs the SIP handler synchronously on this thread with the current message, so message must
	 * be decoded first; the handler is kept in sip so stop() can stop it.
	 */
	boolean initSIP(){
		logger.debug("IpacsSessionHandler["+pos+"]: Invoking SIP handler...");
		sip=new IpacsSipHandler(this.pos, logger, this.ipacsTcl, this.clientAdress, this.params, this.dbApi, this.message);
		sip.run();
		if(sip.success()){
			logger.debug("IpacsSessionHandler["+pos+"]: Invoking SIP handler succes...");
			return true;
		}
		else {
			logger.debug("IpacsSessionHandler["+pos+"]: Invoking SIP handler failed...");
			return false;
		}
 	}

	/**
	 * Sends a general info request for param and copies len data bytes, starting at reply byte 14,
	 * into dest. Returns RES_OK on status 0, RES_NOT_IMPL for an unsupported type or a legacy
	 * node, RES_CONN_ERROR when there is no reply, and RES_ERROR otherwise.
	 */
	private int targetReadGenInfo(IpacsTransmissionControlLayer ipacsTcl, int param, byte[] dest)
	{
		int tmp, len, result;
		byte[] buff;
		int stat=ipacsTcl.commTarget(22, 1, param, 0, 0, 243, 242, 0, 1000, 4, 1);
		if (stat == 1) {
			buff=ipacsTcl.getMasterRxBuffer();
			len=ipacsTcl.getMasterRxDataSize();
			// The size check comes before the status check, so an oversized reply is rejected even
			// when its status is 0.
			if (len>dest.length) 
			{
				logger.debug("targetReadGenInfo(): Received more data ("+len+") than buffer can handle ("+dest.length+"). Requested parameter is: "+param+". Bailing out.");
				result=RES_ERROR;

			} else {
				tmp=IpacsProtocolRoutines.btoi(buff[13]);
				if (tmp == 0x0) { 
					for (int i=0; i<len; i++) dest[i]=buff[14+i];
					result=RES_OK;
				} else if (tmp == 0x1) { 
					logger.debug("targetReadGenInfo(): Unsupported request type: "+param); 
					result=RES_NOT_IMPL;
				} else {
					logger.debug("targetReadGenInfo(): Info request failed. Error code: "+tmp); 
					result=RES_ERROR;
				}
			} 
		} else
			if (stat==2) {
				logger.debug("targetReadGenInfo(): Info request failed. Target is legacy node.");
				result=RES_NOT_IMPL;
			} else {
				logger.debug("targetReadGenInfo(): Info request failed. Target is not responding.");
				result=RES_CONN_ERROR;
			}
		return result;
	}

}
