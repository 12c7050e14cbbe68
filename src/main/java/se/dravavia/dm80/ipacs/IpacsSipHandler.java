/*
 * Drives one audio session with a remote node through a SIP state machine: register, confirm
 * registration, place a call, connect audio, hold the call, then disconnect and unregister. Each
 * step sends a command through the shared IpacsTransmissionControlLayer and reads the result from
 * its master receive buffer. While the call is held, the matching Asterisk channel is handed to
 * CommonAlarmHandling and an IpacsAlarmHandler thread, whose return state ends the call. A
 * one-second Swing timer, running beside the worker thread that calls run(), paces call-progress
 * polling and counts down a session timeout that ends the loop when it expires.
 */
package se.dravavia.dm80.ipacs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.InvalidPropertiesFormatException;

import javax.swing.Timer;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.callmanager.everything.AsteriskAnalogChannel;
import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;

public class IpacsSipHandler implements ActionListener {

    /**
     * Carries every command exchange with the node; stop() also uses it to end the master session.
     */
    private IpacsTransmissionControlLayer ipacsTcl;
    /**
     * Position tag that prefixes every log line so that concurrent handlers can be told apart.
     */
    private int pos;
    private InetAddress clientAdress;
    private final SttLogger logger = SttLogger.getLogger(getClass());
    private IpacsServerParameters params;

    /**
     * True from construction until run() finishes, including when the session ends through an
     * exception.
     */
    private volatile boolean active;
    private volatile boolean sessionRunning;
    /**
     * Set once audio is connected; cleared again if the alarm handler finishes with return state
     * 2.
     */
    private volatile boolean success;

    /**
     * Byte count of the current command in the shared data buffer; each state rebuilds it from
     * zero.
     */
    private int dataLength;

    /**
     * Remaining one-second ticks before the session times out; it is meaningful only while
     * sipSessionTimerFlag is true.
     */
    private int sipSessionTimer;
    /**
     * Cleared by the timer when the countdown reaches zero; the main loop ends the session once it
     * sees the flag false.
     */
    private volatile boolean sipSessionTimerFlag;

    private Timer timer;
    /**
     * Raised on every timer tick and consumed by SIP_HANDLE_CALL, so the call status is polled at
     * most once per second.
     */
    private volatile boolean sipCheckCallProgressFlag;

    private DbApi dbApi;
    private GenericMessage message;
    
    
    /**
     * States of the session machine. Every state except SIP_HANDLE_CALL first presets its
     * successor to DONE or to disconnect, so any failed exchange ends the session unless a success
     * path overrides it.
     */
    public enum SIP_STATE {
	INIT, DONE, CONNECTION, SIP_REG, SIP_REG_STAT, SIP_CALL_CONNECT,
	SIP_CALL_STAT_CONNECT, SIP_CONNECT_AUDIO, SIP_HANDLE_CALL,
	SIP_CALL_DISCONNECT, SIP_CALL_STAT_DISCONNECT, SIP_UNREG, SIP_UNREG_STAT
    };
    
    /**
     * Created in INIT from the Asterisk server connection and later given the caller's channel
     * during call setup.
     */
    CommonAlarmHandling cah = null;
    boolean alarmHandled = false;
    /**
     * Remains null until call setup succeeds; a null value after setup sends the machine to
     * unregistration.
     */
    IpacsAlarmHandler ipacsAlarm = null;
    SIP_STATE sipState ;
    AsteriskChannel incomingChannel = null;
    AsteriskChannel incomingChannelName = null;
    private DefaultAsteriskServer asteriskServer = null;


    /**
     * The logger argument is not stored; log output goes to the class logger field instead.
     */
    public IpacsSipHandler(int pos, SttLogger logger, IpacsTransmissionControlLayer ipacsTcl,
	    InetAddress clientAdress, IpacsServerParameters params, DbApi dbApi, GenericMessage message) {
	this.ipacsTcl = ipacsTcl;
	this.pos = pos;
	this.params = params;
	this.clientAdress = clientAdress;
	active = true;
	success = false;
	
	this.dbApi = dbApi;
	this.message = message;
       
    }

    /**
     * Blocks the calling thread for the whole session. The timer's events arrive on the Swing
     * event thread, which is why the shared flags are volatile and the timer methods are
     * synchronized.
     */
    public void run() {
	logger.debug("SipHandler[" + this.pos + "]: IPACS SIP Handler version " + "1.0.5");
	sessionRunning = true;
	// Clears any voice command left from an earlier session so that SIP_HANDLE_CALL does not act
	// on it.
	params.evsVoiceCommandFlag = false;

	timer = new Timer(1000, this);
	timer.start();

	try {
	    processIpacsAudSession();
	} finally {
	    // Runs even if the state machine throws, so the timer never keeps ticking for a finished
	    // handler.
	    timer.stop();

	    logger.debug("SipHandler[" + this.pos + "]: IPACS SIP Handler end of operation.");
	    active = false;
	}
    }

    public boolean getActive() {
	return active;
    }
    
    
    public boolean success() {
	return success;
    }

    /**
     * Requests an end to the session: the loop exits at its next check of sessionRunning, and the
     * master session on the transmission layer is also stopped.
     */
    public void stop() {
	sessionRunning = false;
	if (ipacsTcl != null) {
	    ipacsTcl.stopMasterSession();
	}
    }

    @Override
    public synchronized void actionPerformed(ActionEvent evt) {
	sipCheckCallProgressFlag = true;
	if (sipSessionTimerFlag) {
	    if (sipSessionTimer > 0) {
		if (--sipSessionTimer == 0) {
		    sipSessionTimerFlag = false;
		}
	    } else
		sipSessionTimerFlag = false;
	    logger.debug("SipHandler[" + this.pos + "]: Session timer: " + sipSessionTimer);
	}
    }

    /**
     * Lowers the flag before writing the counter so that a tick taking place in between cannot
     * decrement a half-set timer; synchronized together with actionPerformed.
     */
    private synchronized void sessionTimerSet(int time) {
	sipSessionTimerFlag = false;
	sipSessionTimer = time;
	sipSessionTimerFlag = true;
    }

    private void processIpacsAudSession() {
	// tmp holds first the result code (reply byte 13) and then the status byte (reply byte 14) of
	// each exchange.
	int tmp = 0, tmp2 = 0;

	// This local variable, not the field of the same name, is what the switch below reads and
	// writes.
	SIP_STATE sipState = SIP_STATE.INIT;
	byte[] data = new byte[0x4020];

	// Becomes true after the first connected-status poll in SIP_HANDLE_CALL, so the channel lookup
	// and alarm setup run at most once per session.
	boolean Setup = false;
	String userName = "";
	String passWord = "";
	int allocationTime = 0;
	
	String line = "";
	String sipServerAddress = "";
	String sipRealm = "";
	String sipUserURI = "";

	// Defaults from the server parameters. When the database value is missing or fails to parse,
	// the parse that throws and every later one in the block keep these defaults.
	int NoAnswerTimeout = params.evsNoAnswerTimeout;
	// Counts in seconds once multiplied by 10 in sessionTimerSet. For example, a value of 30 gives
	// 300 ticks, which is about five minutes.
	int connectionTimeout = params.evsConnectionTimeout * 10;
	int sipcheck = 0;

	try {
	    // allocationTime is added to the corrected current time to give the allocation timeout
	    // written by insertSIP.
	    allocationTime = Integer.parseInt(dbApi.SystemParameter("20"));
	    NoAnswerTimeout = Integer.parseInt(dbApi.SystemParameter("33"));
	    connectionTimeout = Integer.parseInt(dbApi.SystemParameter("34"));
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	} catch (SQLException e) {
	    e.printStackTrace();
	}
	
	// The no-answer timeout covers registration and call setup; it is replaced by the connection
	// timeout once audio is connected.
	sessionTimerSet(NoAnswerTimeout);
	
	while (sessionRunning) {
	    switch (sipState) {
	    case INIT:
		
		try {
		    // Failures are only logged and the machine still moves on, in which case cah keeps its
		    // earlier value.
		    asteriskServer = AsteriskAnalogChannel.loggedInAsteriskServer("localhost", "stt","ASTERISK_PASSWORD");
		    cah = new CommonAlarmHandling(logger, dbApi, asteriskServer, true);
		} catch (InvalidPropertiesFormatException e2) {
		    logger.error(e2);
		} catch (IOException e2) {
		    logger.error(e2);
		}		 
		sipState = SIP_STATE.SIP_REG;
		break;
		
	    case SIP_REG:
		// DONE is preset here and stays unless the node accepts the registration.
		sipState = SIP_STATE.DONE;
		data[0] = 0x00;
		data[1] = 0x01; // register
		data[2] = 0x01; // register

		dataLength = 3;

		try {
		    sipServerAddress = dbApi.SystemParameter("30");
		} catch (SQLException e2) {
		    logger.debug("Error getting sipServerAddress from database: "
				    + e2.getMessage());
		}

		// packRecordString returns the number of bytes it wrote, which advances dataLength past
		// each tagged record.
		dataLength += IpacsProtocolRoutines.packRecordString(0x3D, sipServerAddress, data,
			dataLength, true);

		try {
		    DbApi.SipInfo val = dbApi.getSIPinfo("UserName");
		    userName = val.UserName;
		    passWord = val.Password;
		    logger.debug("SipHandler[" + this.pos + "]: registration: Username:"
			    + userName + "Password: ****");
		} catch (SQLException e1) {
		    logger.error(e1);
		}
		
		dataLength += IpacsProtocolRoutines.packRecordString(0x3E, userName, data, dataLength,
			true);
		dataLength += IpacsProtocolRoutines.packRecordString(0x3F, passWord, data, dataLength,
			true);

		try {
		    sipRealm = dbApi.SystemParameter("31");
		} catch (SQLException e1) {
		    logger.debug("Error getting sipRealm from database: "
			    + e1.getMessage());
		}

		dataLength += IpacsProtocolRoutines.packRecordString(0x41, sipRealm, data, dataLength,
			true);

		// Writes a terminating zero after the last record without counting it in dataLength, so
		// the byte is present in the buffer but is not included in the sent length.
		data[dataLength++] = 0x00;
		dataLength--;

		logger.debug("SipHandler[" + this.pos + "]: Attempting SIP registration to server: "
			+ sipServerAddress + ", user: " + userName + " pass: ****");

		// Only a return value of 1 is treated as a reply; then byte 13 of the master receive
		// buffer holds the node's result code, where 0 means accepted.
		int stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000,
			0x0000, 1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP registration succeeded for node at adress: "
				+ clientAdress);
			sipState = SIP_STATE.SIP_REG_STAT;
		    } else
			logger.debug("SipHandler[" + this.pos + "]: SIP registration failed. Error code: "
				+ tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: SIP registration failed. Bailing out.");
		}
		break;

	    // Status 1 re-enters this state to poll again, status 2 moves on to calling, and any other
	    // value ends the session through DONE.
	    case SIP_REG_STAT:
		sipState = SIP_STATE.DONE;
		data[0] = 0;
		data[1] = 0x02; // status
		dataLength = 2;

		stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			tmp = ipacsTcl.btoi(buff[14]);
			logger.debug("SipHandler[" + this.pos + "]: Received SIP reg status: "
				+ tmp + " from slave at adress: " + clientAdress);

			if (tmp == 0x01)
			    sipState = SIP_STATE.SIP_REG_STAT;
			else if (tmp == 0x02) {
			    logger.debug("SipHandler[" + this.pos
				    + "]: Successfully registered to SIP server.");
			    sipState = SIP_STATE.SIP_CALL_CONNECT;
			} else
			    logger.debug("SipHandler[" + this.pos + "]: Received bad SIP reg status: "
				    + tmp + " from slave at adress: " + clientAdress
				    + ". Bailing out.");
		    } else
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP reg status check failed. Error code: " + tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: SIP reg status check failed. Bailing out.");
		}
		break;

	    case SIP_CALL_CONNECT:
		
		
		sipState = SIP_STATE.DONE;
		data[0] = 0x00;
		data[1] = 0x03; // call
		data[2] = 0x01; // connect
		dataLength = 3;

		try {
		    // The stored user URI gets a "SIP:" prefix before it is packed as record 0x40.
		    sipUserURI = "SIP:" + dbApi.SystemParameter("32");
		} catch (SQLException e1) {
		    logger.debug("Error conneting to database: " + e1.getMessage());
		}
		dataLength += IpacsProtocolRoutines.packRecordString(0x40, sipUserURI, data, dataLength,
			true);

		data[dataLength++] = 0x00;
		dataLength--;

		logger.debug("SipHandler[" + this.pos
			+ "]: Attempting SIP call connection to: " + sipUserURI);

		stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP call set up succeeded for node at adress: "
				+ clientAdress);
			sipState = SIP_STATE.SIP_CALL_STAT_CONNECT;
		    } else
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP call set up failed. Error code: " + tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos + "]: SIP call set up failed. Bailing out.");
		}
		break;

	    // Polls the call status the same way as the registration check: 1 repeats the poll and 2
	    // moves on to connecting audio.
	    case SIP_CALL_STAT_CONNECT:
		sipState = SIP_STATE.DONE;
		data[0] = 0;
		data[1] = 0x04; // status
		dataLength = 2;

		stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			tmp = ipacsTcl.btoi(buff[14]);
			logger.debug("SipHandler[" + this.pos + "]: Received SIP call status: "
				+ tmp + " from slave at adress: " + clientAdress);

			if (tmp == 0x01)
			    sipState = SIP_STATE.SIP_CALL_STAT_CONNECT;
			else if (tmp == 0x02) {
			    logger.debug("SipHandler[" + this.pos
				    + "]: Successfully connected SIP call.");
			    sipState = SIP_STATE.SIP_CONNECT_AUDIO;
			} else
			    logger.debug("SipHandler[" + this.pos + "]: Received bad SIP call status: "
				    + tmp + " from slave at adress: " + clientAdress
				    + ". Bailing out.");
		    } else
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP call status check failed. Error code: " + tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: SIP call status check failed. Bailing out.");
		}
		break;

	    case SIP_CONNECT_AUDIO:

		// Unlike the other command states, a failed audio connect falls through to call
		// disconnection rather than to DONE.
		sipState = SIP_STATE.SIP_CALL_DISCONNECT;
		data[0] = 0x00;
		data[1] = (byte) IpacsProtocolConstants.VOICE_COM_VALUES[12]; // connect audio
		dataLength = 2;

		stat = ipacsTcl.commTargetBuff(0x0024, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			logger.debug("SipHandler[" + this.pos
				+ "]: Voice control command CONVERSATION_BEGINS carried out successfully.");
			// The session now runs on the connection timeout. Only voice commands reset it again,
			// so a call with none ends after that many seconds.
			sessionTimerSet(connectionTimeout * 10);
			success = true;
			sipState = SIP_STATE.SIP_HANDLE_CALL;
		    } else
			logger.debug("SipHandler[" + this.pos
				+ "]: Voice control command failed. Error code: " + tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: Voice control command failed. Bailing out.");
		}
		break;

	    case SIP_HANDLE_CALL:
		// Runs only on a tick. Otherwise the else branch checks for a voice command or sleeps 50
		// ms, so this loop does not spin at full speed.
		if (sipCheckCallProgressFlag) {
		    sipCheckCallProgressFlag = false;
		    logger.debug("Checking call progress.");
			data[0] = 0;
			data[1] = 0x04; // status
			dataLength = 2;

			stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000,
				0x0000, 1000, 4, 1);
			if (stat == 1) {
			    logger.debug("SipHandler[" + this.pos + "]: sipState " + sipState);
			    byte[] buff = ipacsTcl.getMasterRxBuffer();
			    tmp = ipacsTcl.btoi(buff[13]);
			    if (tmp == 0x00) {
				tmp = ipacsTcl.btoi(buff[14]);
				logger.debug("SipHandler[" + this.pos
					+ "]: Received SIP call status: " + tmp
					+ " from slave at adress: " + clientAdress);

				// Status 2 means the call is still connected. Any other status, a bad result code
				// or a failed exchange jumps straight to SIP_UNREG, skipping the disconnect
				// states.
				if (tmp == 0x02) {
				    logger.debug("SipHandler[" + this.pos + "]: SIP call still connected. ");
				    if (Setup == false) {
					try {
						   // Look for the caller's channel under each channel technology
						   String[] techs = { "SIP", "PJSIP" };
						   
						   // Channels are named technology/user; "SIP" is tried first and "PJSIP"
						   // only if that finds nothing.
						   for( String tech: techs) {
							   line = tech + "/" + userName;
							   logger.debug("Trying to find a channel matching " + line);
							   incomingChannel = AsteriskAnalogChannel.getSIPFromAsteriskServer(line, asteriskServer, logger);
							   if( incomingChannel != null )
								   break;
						   }
						   
					    if(incomingChannel !=null){
					    	// Records the user's channel allocation in the database before the
					    	// alarm handling takes over the call.
					    	long allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + allocationTime; 
					    	logger.debug("Har en Asteriskchannel 2"+incomingChannel);
					    	dbApi.insertSIP(userName, incomingChannel.getName(), allocationTimeout);
					    	if(cah.setup(message,incomingChannel,null, line, true ))
					    	{
					    		logger.debug("IpacsSipHandler["+this.pos+"]: CAH.SETUP == TRUE"+line);
					    	}
					    	sipState = SIP_STATE.SIP_HANDLE_CALL;
					    	// The alarm handler runs on its own thread; its returnstate is read on
					    	// later ticks to decide when the call ends.
					    	ipacsAlarm = new IpacsAlarmHandler(logger,cah);
					    	new Thread(ipacsAlarm).start();
					    	logger.debug("After new Thread(ipacsAlarm(logger,cah))).start()");
					    }
					    else {
					    	logger.debug("Unable to retrieve channel from asterisk");
					    	sipState = SIP_STATE.SIP_UNREG;
					    }
					    
					    
					} catch (ManagerCommunicationException e) {
					    logger.error(e);
					} catch (SQLException e) {
					    logger.error(e);
					}
				      // Set even when the lookup throws, so the lookup is never retried within a
				      // session. Without an alarm handler the call is unregistered.
				      Setup = true;
				      if (ipacsAlarm == null) sipState = SIP_STATE.SIP_UNREG;
				    }
				    
				    else {
				    	// Return state 1 frees the SIP allocation and unregisters. State 2 does
				    	// the same and also clears success. Any other value keeps the call
				    	// running.
				    	if( ipacsAlarm.returnstate == 1 ){
				    		logger.debug("SipHandler alarmhandled " +ipacsAlarm.alarmHandled);			    		
				    		try {
								dbApi.deallocateSIP(userName);
							} catch (SQLException e) {
								logger.error(e);
							}
				    		sipState = SIP_STATE.SIP_UNREG;
				    	}
				    	else if( ipacsAlarm.returnstate == 2 ){
				    		logger.debug("SipHandler alarmhandled " +ipacsAlarm.alarmHandled);
				    		try {
				    			sipState = SIP_STATE.SIP_UNREG;
								success=false;
								dbApi.deallocateSIP(userName);
							} catch (SQLException e) {
								logger.error(e);
							}				    		
				    	}
				    }
				
				    
				} else {
				    logger.debug("SipHandler[" + this.pos + "]: Received bad SIP call status: "
					    + tmp + " from slave at adress: " + clientAdress
					    + ". Bailing out.");
				    sipState = SIP_STATE.SIP_UNREG;
				}
			    } else {
				logger.debug("SipHandler[" + this.pos
					+ "]: SIP call status check failed. Error code: " + tmp);
				sipState = SIP_STATE.SIP_UNREG;
			    }
			} else {
			    logger.debug("SipHandler[" + this.pos
				    + "]: SIP call status check failed. Bailing out.");
			    sipState = SIP_STATE.SIP_UNREG;
			}
		    
		    // The DTMF query runs only when this tick's status poll left the call active.
		    if (sipState == SIP_STATE.SIP_HANDLE_CALL) {

			data[0] = 0x05; // dtmf
			dataLength = 1;

			stat = ipacsTcl.commTargetBuff(0x0024, dataLength, data, 0xF3, 0x0000,
				0x0000, 1000, 4, 1);
			if (stat == 1) {
			    byte[] buff = ipacsTcl.getMasterRxBuffer();
			    tmp = ipacsTcl.btoi(buff[13]);
			    if (tmp == 0x00) {
				tmp = ipacsTcl.btoi(buff[14]);
				// Reply bytes 14 and 15 carry two DTMF statuses; each is logged only when it is
				// non-zero.
				if (tmp > 0) {
				    logger.debug("SipHandler[" + this.pos
					    + "]: Received DTMF command status 1: " + tmp
					    + " from slave.");
				}

				tmp = ipacsTcl.btoi(buff[15]);
				if (tmp > 0) {
				    logger.debug("SipHandler[" + this.pos
					    + "]: Received DTMF command status 2: " + tmp
					    + " from slave.");
				}
			    } else {
				logger.debug("SipHandler[" + this.pos
					+ "]: DTMF command status check failed. Error code: " + tmp);
				sipState = SIP_STATE.SIP_CALL_DISCONNECT;
			    }
			} else {
			    logger.debug("SipHandler[" + this.pos
				    + "]: DTMF command status check failed. Bailing out.");
			    sipState = SIP_STATE.SIP_CALL_DISCONNECT;
			}
		    }
		    break;
		}
		else {
		    // The voice-command flag and index are set outside this class through the shared
		    // params object. Index 10 disconnects the call, and any other index is sent to the
		    // node as a voice control command.
		    if (params.evsVoiceCommandFlag) {
			logger.debug("SipHandler[" + this.pos + "]: Detected Voice Command: "
				+ IpacsProtocolConstants.VOICE_COM_VALUES[params.evsVoiceCommandIndexValue]);
			if (params.evsVoiceCommandIndexValue == 10) {
			    sipState = SIP_STATE.SIP_CALL_DISCONNECT;
			} else {

			    data[0] = 0x00;
			    data[1] = (byte) IpacsProtocolConstants.VOICE_COM_VALUES[params.evsVoiceCommandIndexValue];
			    dataLength = 2;

			    stat = ipacsTcl.commTargetBuff(0x0024, dataLength, data, 0xF3, 0x0000,
				    0x0000, 1000, 4, 1);
			    if (stat == 1) {
				byte[] buff = ipacsTcl.getMasterRxBuffer();
				tmp = ipacsTcl.btoi(buff[13]);
				if (tmp == 0x00) {
				    logger.debug("SipHandler[" + this.pos + "]: Voice control command: "
					    + IpacsProtocolConstants.VOICE_COM_VALUES[params.evsVoiceCommandIndexValue]
					    + " carried out successfully.");
				} else {
				    logger.debug("SipHandler[" + this.pos
					    + "]: Voice control command failed. Error code: " + tmp);
				    sipState = SIP_STATE.SIP_CALL_DISCONNECT;
				}
			    } else {
				logger.debug("SipHandler[" + this.pos
					+ "]: Voice control command failed. Bailing out.");
				sipState = SIP_STATE.SIP_CALL_DISCONNECT;
			    }
			}
			// Consumes the command and restarts the connection timeout whether or not the command
			// succeeded.
			params.evsVoiceCommandFlag = false;
			sessionTimerSet(connectionTimeout * 10);
		    }
		    else
			msDelay(50);		   
		    break;
		}

	    // Sends call command 0x03 with 0x00 to hang up; success leads on to polling until the call
	    // reports idle.
	    case SIP_CALL_DISCONNECT:
		sipState = SIP_STATE.DONE;
		data[0] = 0x00;
		data[1] = 0x03; // call
		data[2] = 0x00; // disconnect
		dataLength = 3;
		
		logger.debug("SipHandler[" + this.pos
			+ "]: Attempting SIP call disconnection from: " + sipUserURI);

		stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP call disconnect succeeded for node at adress: "
				+ clientAdress);
			sipState = SIP_STATE.SIP_CALL_STAT_DISCONNECT;
		    } else
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP call disconnect failed. Error code: " + tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: SIP call disconnect failed. Bailing out.");
		}
		break;

	    case SIP_CALL_STAT_DISCONNECT:
		sipState = SIP_STATE.DONE;
		data[0] = 0;
		data[1] = 0x04; // status
		dataLength = 2;

		stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			tmp = ipacsTcl.btoi(buff[14]);
			logger.debug("SipHandler[" + this.pos + "]: Received SIP call status: "
				+ tmp + " from slave at adress: " + clientAdress);

			// Status 3 keeps polling and status 0 confirms the disconnect and moves on to
			// unregistration; any other value ends at DONE while still registered.
			if (tmp == 0x03)
			    sipState = SIP_STATE.SIP_CALL_STAT_DISCONNECT;
			else if (tmp == 0x00) {
			    logger.debug("SipHandler[" + this.pos
				    + "]: Successfully disconnected SIP call.");
			    sipState = SIP_STATE.SIP_UNREG;
			} else
			    logger.debug("SipHandler[" + this.pos + "]: Received bad SIP call status: "
				    + tmp + " from slave at adress: " + clientAdress
				    + ". Bailing out.");
		    } else
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP call status check failed. Error code: " + tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: SIP call status check failed. Bailing out.");
		}
		break;

	    // Reached from disconnect, from call-handling failures and from alarm completion; it sends
	    // the register command with 0x00 to unregister.
	    case SIP_UNREG:
		sipState = SIP_STATE.DONE;
		data[0] = 0x00;
		data[1] = 0x01; // register
		data[2] = 0x00; // unregister
		dataLength = 3;

		logger.debug("SipHandler[" + this.pos + "]: Attempting SIP unregistration from server: "
			+ sipServerAddress);

		stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP unregistration succeeded for node at adress: "
				+ clientAdress);
			sipState = SIP_STATE.SIP_UNREG_STAT;
		    } else
			logger.debug("SipHandler[" + this.pos + "]: SIP unregistration failed. Error code: "
				+ tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: SIP unregistration failed. Bailing out.");
		}
		break;

	    case SIP_UNREG_STAT:
		sipState = SIP_STATE.DONE;
		data[0] = 0;
		data[1] = 0x02; // status
		dataLength = 2;

		stat = ipacsTcl.commTargetBuff(0x0023, dataLength, data, 0xF3, 0x0000, 0x0000,
			1000, 4, 1);
		if (stat == 1) {
		    byte[] buff = ipacsTcl.getMasterRxBuffer();
		    tmp = ipacsTcl.btoi(buff[13]);
		    if (tmp == 0x00) {
			tmp = ipacsTcl.btoi(buff[14]);
			logger.debug("SipHandler[" + this.pos + "]: Received SIP reg status: "
				+ tmp + " from slave at adress: " + clientAdress);

			// Status 3 keeps polling and status 0 confirms unregistration; both this and any other
			// value finish in DONE.
			if (tmp == 0x03)
			    sipState = SIP_STATE.SIP_UNREG_STAT;
			else if (tmp == 0x00) {
			    logger.debug("SipHandler[" + this.pos
				    + "]: Successfully unregistered from SIP server.");
			    sipState = SIP_STATE.DONE;
			} else
			    logger.debug("SipHandler[" + this.pos + "]: Received bad SIP reg status: "
				    + tmp + " from slave at adress: " + clientAdress
				    + ". Bailing out.");
		    } else
			logger.debug("SipHandler[" + this.pos
				+ "]: SIP reg status check failed. Error code: " + tmp);
		} else {
		    logger.debug("SipHandler[" + this.pos
			    + "]: SIP reg status check failed. Bailing out.");
		}
		break;

	    case DONE:
		sessionRunning=false;
		break;

	    default:
		break;
	    }

	    // Checked after every state, so a timeout ends the session even in the middle of a
	    // multi-step teardown.
	    if (sipSessionTimerFlag == false) {
		logger.debug("SipHandler[" + this.pos
			+ "]: Session timed out. Bailing out.");
		sessionRunning = false;
	    }
	}
    }

    /**
     * Has no effect; a session is ended through stop() or its own state machine.
     */
    public void shutdown() {

    }

    /**
     * An interruption only cuts the sleep short and is logged; the loop carries on as usual.
     */
    private void msDelay(long ms) {
	try {
	    Thread.sleep(ms);
	} catch (InterruptedException ex) {
	    logger.debug("SipHandler[" + this.pos
		    + "]: Error - msDelay() terminated prematurely due to interruption.");
	}
    }
}
