package se.dravavia.dm80.ipacsclient;

public interface IpacsProtocolConstants
{
	static final int IPACS_MAX_TX_DATA_SIZE = 160;
	static final int IPACS_RX_BUFFER_SIZE = 16450;
	static final int IPACS_TX_BUFFER_SIZE = 16450; 
	static final int IPACS_MIN_FRAME_LENGTH = 15;
	static final int INVITE_RESEND_TIMEOUT = 5000;
	static final int INVITE_TRANSMISSIONS_PER_PORT = 3;
	static final int SLAVE_SESSION_TIMEOUT = 60000;
	static final int SLAVE_SESSION_TIMEOUT_DONE = 3000;
	static final int IPACS_DEFAULT_ENCRYPTION_MODE = 5;
	static final char IPACS_PROTOCOL_VERH_VERSION = 1;
	static final char EFLAG_ENCRYPTED = 0x80;
	static final int EFLAG_ENC_MODE_MASK = 0x0F;
	static final int GFLAG_RESPONSE = 0x80;
	static final int DEFAULT_TFLAGS = 0;
	static final int [] IPACS_PORTS = {60425, 59294, 59065};
	enum NODE_MODE {IPACS_IDLE_SLAVE, IPACS_SLAVE, IPACS_MASTER};
	static final int IPACS_REQ_NONE = 0;
	static final int IPACS_REQ_PASV_INVITE = 10;
	static final int IPACS_REQ_CONNECTION = 11;
	static final int IPACS_REQ_DISCONNECTION = 12;
	static final int IPACS_REQ_PING = 20;
	static final int IPACS_REQ_ALARM_EVENT = 30;	
	static final int IPACS_REQ_VOICE_SESS_SETUP = 35;

		
	static final int IPACS_RESP_CONNECTION = 11;
	static final int IPACS_RESP_NOT_IMPLEMENTED= 242;
	static final int IPACS_RESP_GEN_DATA = 243;
	static final int IPACS_RESP_PARAMETER_ERROR = 246;	
	static final int IPACS_RESP_ACK = 254;	


	static final int [] ALARMTYPE_VALUES =
		{
			0x10,	// Medical
			0x15,	// Medical batfail
	 		0x20,	// Assault
			0x25,	// Assault batfail
			0x31,	// Presence
			0x33,	// Ready
			0x34,	// Assistance
			0x36,	// Action
			0x42,	// Emergency
			0x43,	// Door
			0x44,	// Bed
			0x45,	// Carpet
			0x70,	// Passive
			0x37,	// Online poll
			0x71,	// Test alarm	
			0x73,	// Accumulator fail
			0x74,	// Mains failure
			0x75,	// Mains return	
			0x76,	// Auto batt		
			0x80,	// Fire
			0x77,	// Reminder
			0x51,	// Link test fail
			0x52,	// Link test fail
			0x53,	// Link test fail
			0x54,	// Link test fail
			0x13,	// Call reset
			0x12,	// Call canceled
			0x84,	// Gas alarm
			0x81,	// Water alarm 
			0x87,	// CO alarm			
			0x38,	// Repeated alarm
			0x39,	// Toilet guard
			0x61,	// Link return
			0x62,	// Link return
			0x63,	// Link return
			0x64,	// Link return
			0x65,	// Link return
			0x66,	// Link return
			0x67,	// Link return
			0x68,	// Link return
			0x69,	// Radio interference
			0x72,	// Active tagestaste 
			0x78,	// Broken accumulator
			0x79,	// Online update
			0x01,	// Vivago in charge
			0x02,	// Vivago bat full
			0x03,	// Vivago bat empty
			0x04,	// Vivago malfunction
			0x05,	// Vivago on wrist	
			0x06,	// Vivago off wrist
			0x07,	// Vivago passive
			0x08,	// Vivago deterioration
			0x09,	// Vivago activity
		};
	
	
	static final String[] ALARMTYPE_STRINGS =
		{
			"10,Medical",
			"15,Medical batfail",
	 		"20,Assault",
			"25,Assault batfail",
			"31,Presence",
			"33,Ready",
			"34,Assistance",
			"36,Action",
			"42,Emergency",
			"43,Door",
			"44,Bed",
			"45,Carpet", 
			"70,Passive",
			"37,Online poll",
			"71,Test alarm",
			"73,Accumulator fail",
			"74,Mains failure",
			"75,Mains return",
			"76,Auto batt",
			"80,Fire",
			"77,Reminder",
			"51,Link test fail 1",
			"52,Link test fail 2",
			"53,Link test fail 3",
			"54,Link test fail 4",
			"13,Call reset",
			"12,Call canceled",
			"84,Gas alarm",
			"81,Water alarm",
			"87,CO alarm",			
			"38,Repeated alarm",
			"39,Toilet guard",
			"61,Link return 1",
			"62,Link return 2",
			"63,Link return 3",
			"64,Link return 4",
			"65,Link return 5",
			"66,Link return 6",
			"67,Link return 7",
			"68,Link return 8-16",
			"69,Radio interference",
			"72,Active tagestaste ",
			"78,Broken accumulator",
			"79,Online update",
			"01,Vivago in charge",
			"02,Vivago bat full",
			"03,Vivago bat empty",
			"04,Vivago malfunction",
			"05,Vivago on wrist,",
			"06 Vivago off wrist",
			"07,Vivago passive",
			"08,Vivago deterioration",
			"09,Vivago activity"
		};
	
} // end of IpacsProtocolConstants interface
