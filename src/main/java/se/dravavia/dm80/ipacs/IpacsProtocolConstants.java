/*
 * Collects the numeric codes, limits, timings and lookup tables of the IPACS protocol as fields of
 * an interface, which makes them implicitly public, static and final, so any class that implements
 * it or names the interface reads the same values. Request codes, response codes, general-data
 * record types and per-command subcommand and error codes are plain ints. Several tables are
 * parallel arrays indexed by a group of constants: sacCommands by SAC_MODE, VOICE_COM_VALUES and
 * VOICE_COM_STRINGS by VC_INDEX, and ALARMTYPE_VALUES and ALARMTYPE_STRINGS by ALARMINDEX. Two
 * nested holder classes carry mutable state: TargetInfo for identity, profile, config and status
 * values of a target, and QualInfo for the firmware, teleprog, log, RAM, redirection and
 * special-action settings. NODE_MODE names the role a node takes.
 */
package se.dravavia.dm80.ipacs;

import java.io.File;

public interface IpacsProtocolConstants {
    String AUTO_UPDATER_VERSION	= "1.0.28";
    String CLIENT_EMULATOR_VERSION = "1.0.36";
    String SERVER_EMULATOR_VERSION = "1.0.36";
    String SIP_HANDLER_VERSION = "1.0.5";
    /**
     * Receive and transmit buffers are 16384 + 66 = 16450 bytes, which is 34 more than
     * IPACS_MAX_DATA_BUFFER_SIZE.
     */
    int IPACS_RX_BUFFER_SIZE = (16384+66);
    int IPACS_TX_BUFFER_SIZE = (16384+66);
    /**
     * Equals the last and largest entry of IPACS_MAX_DATA_SIZE (16416), so a buffer of this size
     * fits any entry of that table.
     */
    int IPACS_MAX_DATA_BUFFER_SIZE = 16416;
    int IPACS_MIN_FRAME_LENGTH = 15; 
    /**
     * Parallel to IPACS_MAX_DATA_RW_SIZE, with seven entries each; every entry here is the
     * matching one there plus 32, e.g. index 0 gives 128 + 32 = 160 and index 6 gives 16384 + 32 =
     * 16416.
     */
    int[] IPACS_MAX_DATA_SIZE = {160, 288, 544, 1056, 4128, 8224, 16416};
    /**
     * Powers of two from 128 to 16384 with 2048 skipped; keep both arrays the same length and
     * order so that one index selects both limits.
     */
    int[] IPACS_MAX_DATA_RW_SIZE = {128, 256, 512, 1024, 4096, 8192, 16384};
    /**
     * Read as an index, 6 is the last valid position in the two size arrays above and selects
     * 16416 and 16384.
     */
    int IPACS_RESOURCE_PROFILE_SUPPORT = 6;
    int IPACS_MRT_INITIAL_DEV_VALUE	= 3000;
    /**
     * The three resend times share one unit: the FF calc wait is 30 times the default and the
     * config read/write wait is 3 times it.
     */
    int IPACS_DEFAULT_RESENDTIME = 1000;
    int IPACS_RESENDTIME_FF_CALC = 30000;
    int IPACS_RESENDTIME_CONFIG_RW = 3000;
    /**
     * Firmware writes to AUX get one resend fewer (3) than the default (4).
     */
    int IPACS_DEFAULT_RESENDS = 4;
    int IPACS_DEFAULT_RESENDS_AUX_FW_WRITE = 3;
    /**
     * Serial invites are resent five times sooner than IP ones (1000 versus 5000).
     */
    int INVITE_RESEND_TIMEOUT = 5000;
    int INVITE_RESEND_TIMEOUT_SERIAL = 1000;
    int INVITE_TRANSMISSIONS_PER_PORT = 3;
    /**
     * 1*60000 = 60000, which is one minute when read as milliseconds.
     */
    int DEFAULT_SLAVE_SESSION_TIMEOUT = 1*60000;
    int SLAVE_SESSION_TIMEOUT_DONE = 3000;
    /**
     * 255 is the largest value an unsigned byte can hold.
     */
    int MAX_ALARM_REQ_ATTEMPTS	= 255;
    /**
     * AUD_RES values are not contiguous: 0, 1 and 4.
     */
    int AUD_RES_OK = 0;
    int AUD_RES_ERROR =	1;
    int AUD_RES_CONN_ERROR = 4;
    /**
     * QUAL_MODE values run from 0 to 6. QualInfo holds one group of fields for each of them: main
     * and aux firmware, teleprog, log transfer, special action, RAM area read and redirection.
     */
    int QUAL_MODE_MAIN_FW =	0;
    int QUAL_MODE_AUX_FW = 1;
    int QUAL_MODE_TELEPROG = 2;
    int QUAL_MODE_LOG_TRANSFER = 3;
    int QUAL_MODE_SPECIAL_ACTION =	4;
    int QUAL_MODE_RAM_AREA_READ = 5;
    int QUAL_MODE_REDIRECTION = 6;
    int QUAL_RES_OK = 0;
    int QUAL_RES_ERROR = 1;
    int QUAL_RES_NO_MATCH =	2;
    /**
     * NONE is 0, so an unassigned QualInfo.mainFwUpdateMode or auxFwUpdateMode, which Java sets to
     * 0, reads as FW_UPDATE_MODE_NONE.
     */
    int FW_UPDATE_MODE_NONE = 0;
    int FW_UPDATE_MODE_ALWAYS =	1;
    int FW_UPDATE_MODE_UPGRADE =	2;
    int FW_UPDATE_MODE_DOWNGRADE =	3;
    int FW_UPDATE_MODE_FORCED =	4;
    /**
     * READ_AND_WRITE is 3, equal to READ (1) OR WRITE (2), so the modes can be tested as two bit
     * flags; an unassigned QualInfo.teleProgMode reads as NONE.
     */
    int TELEPROG_MODE_NONE = 0;
    int TELEPROG_MODE_READ = 1;
    int TELEPROG_MODE_WRITE	= 2;
    int TELEPROG_MODE_READ_AND_WRITE = 3;
    /**
     * SAC_MODE values 0 to 10 are row indexes into sacCommands, and SAC_MODE_NONE = 10 selects the
     * last row.
     */
    int SAC_MODE0_LOG_CONN = 0;
    int SAC_MODE1_PROG_PARAMS = 1;
    int SAC_MODE2_PROG_PARAMS = 2;
    int SAC_MODE3_DISABLE_BF_COPY = 3;
    int SAC_MODE4_PROGRAM_PING = 4;
    int SAC_MODE5_PROGRAM_SCAIP = 5;
    int SAC_MODE6_PROGRAM_BYTES	= 6;
    int SAC_MODE7_HANDLE_SCAP = 7;
    int SAC_MODE8_RESET_SCAP = 8;
    int SAC_MODE9_PROGRAM_PING_FORCED = 9;
    int SAC_MODE_NONE =	10;
    /**
     * Eleven rows, one per SAC_MODE value in the same order; column 0 is a lowercase identifier
     * and column 1 a readable label. QualInfo.sacModeFlags takes its length from this table, so
     * adding a row also adds a flag.
     */
    String sacCommands[][] = {
        {"sac0_log_conn"	, "Log connection"},
        {"sac1_prog_online" , "Prog Online 1"},
        {"sac2_prog_online" , "Prog Online 2"},
        {"sac3_disable_bf_copy" , "Disable BF copy"},
        {"sac4_program_ping" , "Program Online ping"},
        {"sac5_program_scaip" , "Program SCAIP"},
        {"sac6_program_bytes" , "Program bytes"},
        {"sac7_handle_scap" , "Handle super cap"},
        {"sac8_reset_scap" , "Reset super cap"},
        {"sac9_program_ping_forced" , "Prog ping forced"},
        {"sac_none" , "None"}
    };
    public int ITW_MODE_ADD		= 1;
    public int ITW_MODE_REMOVE	= 2;
    public int ITW_LIST_MAIN	= 1;
    public int ITW_LIST_AUX		= 2;
    /**
     * ITW_RES values are 0, 2, 3 and 4; 1 is not assigned.
     */
    public int ITW_RES_OK				= 0;
    public int ITW_RES_LIST_FULL		= 2;
    public int ITW_RES_ITEM_MISSING		= 3;
    public int ITW_RES_ERROR			= 4;
    int IPACS_DIR_IP		= 0;
    int IPACS_DIR_SERIAL	= 1;
    /**
     * Link types leave gaps: the serial kinds are 1 and 2 and the others are multiples of ten,
     * with 0 kept for UNKNOWN.
     */
    int IPACS_LINK_TYPE_UNKNOWN = 0;
    int IPACS_LINK_TYPE_SERIAL_BIOS = 1;
    int IPACS_LINK_TYPE_SERIAL_APP = 2;
    int IPACS_LINK_TYPE_CABLED_IP = 10;
    int IPACS_LINK_TYPE_GPRS = 20;
    int IPACS_LINK_TYPE_3G_UMTS	= 30;
// serial frame delimiter and escape bytes
    int IRBOF   = 0xC0;
    int IRCE    = 0x7D;
    int IREOF   = 0xC1;
    int IPACS_SERIAL_ID	= 0x980163;
    /**
     * All 24 low bits are set (16777215), the largest value that fits in 24 bits.
     */
    int EMPTY_SESSION_ID = 0x00ffffff;
    /**
     * The default mode and the highest selectable mode are both 5, equal in value to STT_ENC_KEY5,
     * while the mode field masked by EFLAG_ENC_MODE_MASK could hold up to 15.
     */
    int IPACS_DEFAULT_ENCRYPTION_MODE = 5;
    int IPACS_SECURITY_PROFILE_SUPPORT = 0;
    int IPACS_MAX_ENCRYPTION_MODE_SELECTION = 5;
    char IPACS_PROTOCOL_VERH_VERSION = 0x01;
    /**
     * As bit masks on one flag byte, the top bit marks encryption and the low nibble carries the
     * mode, e.g. 0x85 & 0x80 is nonzero and 0x85 & 0x0f is 5. EFLAG_ENCRYPTED is a char, which
     * widens to 128 in int arithmetic.
     */
    char EFLAG_ENCRYPTED = 0x80;
    int EFLAG_ENC_MODE_MASK = 0x0f;
    /**
     * The same bit, 0x80, as EFLAG_ENCRYPTED, but declared as an int.
     */
    int GFLAG_RESPONSE = 0x80;
    int DEFAULT_TFLAGS = 0x00;
    int[] IPACS_PORTS  = {60425, 59294, 59065};
    /**
     * Request codes run from 0 to 153 with gaps. The response codes below reuse 0 and 11
     * (CONNECTION) but otherwise start at 241, above every request code.
     */
    int IPACS_REQ_NONE 		=	0;
    int IPACS_REQ_PASV_PING	=	7;
    int IPACS_REQ_PASV_PONG	=	8;
    int IPACS_REQ_PASV_POLL	=	9;
    int IPACS_REQ_PASV_INVITE = 10;
    int IPACS_REQ_CONNECTION = 	11;
    int IPACS_REQ_DISCONNECTION = 12;
    int IPACS_REQ_AUTH_LOGON =	13;
    int IPACS_REQ_SESSION_CONTROL =	14;
    int	IPACS_REQ_PING =	20;
    int	IPACS_REQ_GENINFO =	22;
    int	IPACS_REQ_TIME_AND_DATE =	23;
    int	IPACS_REQ_ALARM_EVENT =	30;
    int	IPACS_REQ_DATA_EVENT =	31;
    int	IPACS_REQ_VOICE_SESS_SETUP =	35;
    int	IPACS_REQ_VOICE_SESS_CTRL =	36;
    int	IPACS_REQ_REDIRECTION =	37;
    int	IPACS_REQ_CONFIG_INFO =	60;
    int	IPACS_REQ_CONFIG_READ =	61;
    int	IPACS_REQ_CONFIG_WRITE =	62;
    int	IPACS_REQ_CONFIG_CSUM_CALC =	66;
    int	IPACS_REQ_RESET =	67;
    int	IPACS_REQ_CONFIG_FF_CALC =	68;
    int	IPACS_REQ_RADIO_CTRL =	69;
    int	IPACS_REQ_BOOT_CONTROL =	70;
    int	IPACS_REQ_AUX_VOIP_CTRL = 150;
    int	IPACS_REQ_AUX_VOIP_PBACK = 153;
    int	IPACS_RESP_NONE 		= 	0;
    int	IPACS_RESP_CONNECTION =	11;
    int	IPACS_RESP_NOT_LOGGED_ON =	241;
    int	IPACS_RESP_NOT_IMPLEMENTED =	242;
    int	IPACS_RESP_GEN_DATA =	243;
    int	IPACS_RESP_PARAMETER_ERROR =	246;
    int	IPACS_RESP_ACK =	254;
    /**
     * Record type numbers sit in groups with gaps: 14 to 16, 19 to 40, 46 to 50 and 53 to 60 are
     * unused. The two WLR constants at the end of the interface add 91 and 93.
     */
    int GENDATA_RECORD_ALARM_CODE   = 1;
    int GENDATA_RECORD_EVENT_TIME   = 2;
    int GENDATA_RECORD_PERS_ID      = 3;
    int GENDATA_RECORD_ADJ_TIME     = 4;
    int GENDATA_RECORD_ACTION       = 5;
    int GENDATA_RECORD_WATCH_ID     = 6;
    int GENDATA_RECORD_RSSI         = 7;
    int GENDATA_RECORD_ACTIVITY_DATA = 8;
    int GENDATA_RECORD_EXTENDED     = 9;
    int GENDATA_RECORD_GEN_EXTRA_DATA = 10;
    int GENDATA_RECORD_PROTOCOL     = 11;
    int GENDATA_RECORD_CONN_TYPE    = 12;
    int GENDATA_RECORD_CONN_ATTEMPTS = 13;
    int GENDATA_RECORD_TELENO		= 17;
    int GENDATA_RECORD_EXTENDED_EVENT_CODE = 18;
    int GENDATA_RECORD_IPV4_ADDR = 41;
    int GENDATA_RECORD_IPV4_NETMASK = 42;
    int GENDATA_RECORD_IPV4_DEF_GW = 43;
    int GENDATA_RECORD_IPV4_PRI_DNS = 44;
    int GENDATA_RECORD_IPV4_SEC_DNS = 45;
    int GENDATA_RECORD_INET_ADDR   = 51;
    int GENDATA_RECORD_IPACS_PORT   = 52;
    int GENDATA_RECORD_SIP_SERVER_ADDR = 61;
    int GENDATA_RECORD_SIP_USER_ID = 62;
    int GENDATA_RECORD_SIP_USER_PASS = 63;
    int GENDATA_RECORD_SIP_URI     = 64;
    int GENDATA_RECORD_SIP_REALM   = 65;
// advanced session control
    int SESSCTRL_REQ_TYPE_PASV_POLL = 1;
    int SESSCTRL_REQ_TYPE_SESS_TIMEOUT = 2;
    int SESSCTRL_REQ_TYPE_RES_PROFILE =   3;
    int SESSCTRL_REQ_TYPE_SEC_PROFILE =   4;
    int SESSCTRL_REQ_TYPE_ENC_MODE =      5;
    int SESSCTRL_REQ_TYPE_INT_MODE =     52;
    int SESSCTRL_REQ_TYPE_GSM_BAUD =     53;
    int SESSCTRL_REQ_TYPE_SCAP_STATE =   61;
    /**
     * SESSCTRL errors use 1 for invalid type and 2 for invalid parameter, unlike the later
     * subcommand groups, where 2 means invalid subcommand and 3 invalid parameter; 4 means
     * operation failed in both.
     */
    int SESSCTRL_REQ_ERR_NONE = 0;
    int SESSCTRL_REQ_ERR_INVALID_TYPE = 1;
    int SESSCTRL_REQ_ERR_INVALID_PARAM = 2;
    int SESSCTRL_REQ_ERR_OPERATION_FAILED = 4;
    /**
     * GSM_BAUD_DEFAULT is 0, and 1 to 4 are the rates in ascending order.
     */
    int GSM_BAUD_DEFAULT = 0;
    int GSM_BAUD_9600 = 1;
    int GSM_BAUD_38400 = 2;
    int GSM_BAUD_57600 = 3;
    int GSM_BAUD_115200 = 4;
// AUX voipctrl
    int AUX_IP_IFACE_SET_UP = 1;
    int AUX_IP_IFACE_STATUS = 2;
    int AUX_DATA_CHAN_SET_UP = 3;
    int AUX_DATA_CHAN_STATUS = 4;
    int AUX_DEFAULT_PARAMS_SET_UP = 5;
    /**
     * This error layout is shared by AUX, voice session setup and control, redirection, boot
     * control and time-and-date: 0 none, 2 invalid subcommand, 3 invalid parameter, 4 operation
     * failed. Voice session setup also uses 1 for invalid type.
     */
    int AUX_ERROR_NONE = 0;
    int AUX_ERROR_INVALID_SUBCMD = 2;
    int AUX_ERROR_INVALID_PARAM = 3;
    int AUX_ERROR_OPERATION_FAILED = 4;

    /**
     * IP interface, data channel, SIP registration and SIP call statuses all use the same five
     * steps: 0 down, 1 in progress, 2 up, 3 tearing down, 4 operation failed.
     */
    int IP_IFACE_STAT_DOWN = 0;
    int IP_IFACE_STAT_CONNECTING = 1;
    int IP_IFACE_STAT_CONNECTED = 2;
    int IP_IFACE_STAT_DISCONNECTING = 3;
    int IP_IFACE_STAT_OP_FAILED = 4;
    int IP_IFACE_ERR_NONE = 0;
    int IP_IFACE_ERR_UNSPEC = 1;
    int DATA_CHAN_STAT_DOWN = 0;
    int DATA_CHAN_STAT_CONNECTING = 1;
    int DATA_CHAN_STAT_CONNECTED = 2;
    int DATA_CHAN_STAT_DISCONNECTING = 3;
    int DATA_CHAN_STAT_OP_FAILED = 4;
    int DATA_CHAN_ERR_NONE = 0;
    int DATA_CHAN_ERR_UNSPEC = 1;
    /**
     * Unlike IP_IFACE_ERR and the SIP error sets, which stop at 1, the data channel has a third
     * error value, 2.
     */
    int DATA_CHAN_ERR_RESOLVE_FAILED = 2;

// voip session control
    int VOICE_SESS_SETUP_TYPE_SIP = 0;
    int VOICE_SESS_SETUP_TYPE_CALLBACK = 1;
    int VOICE_SESS_SETUP_TYPE_DIAL_OUT = 2;
    int VOICE_SESS_SETUP_ERR_NONE = 0;
    int VOICE_SESS_SETUP_ERR_INVALID_TYPE = 1;
    int VOICE_SESS_SETUP_ERR_INVALID_SUBCMD = 2;
    int VOICE_SESS_SETUP_ERR_INVALID_PARAM = 3;
    int VOICE_SESS_SETUP_ERR_OPERATION_FAILED = 4;
// redirection
    int REDIRECTION_CTRL_NEXT_RECEIVER = 0;
    int REDIRECTION_CTRL_NIGHT_MODE = 1;
    int REDIRECTION_CTRL_SPEC_CCE = 2;
    int REDIRECTION_CTRL_ERR_NONE = 0;
    int REDIRECTION_CTRL_ERR_INVALID_SUBCMD = 2;
    int REDIRECTION_CTRL_ERR_INVALID_PARAM = 3;
    int REDIRECTION_CTRL_ERR_OPERATION_FAILED = 4;
// sip ctrl
    int SIP_SUBCMD_REGISTER = 1;
    int SIP_SUBCMD_REG_STAT = 2;
    int SIP_SUBCMD_CALL_SETUP = 3;
    int SIP_SUBCMD_CALL_STAT = 4;

    int SIP_REG_STAT_UNREGISTERED = 0;
    int SIP_REG_STAT_REGISTERING = 1;
    int SIP_REG_STAT_REGISTERED = 2;
    int SIP_REG_STAT_UNREGISTERING = 3;
    int SIP_REG_STAT_OP_FAILED = 4;
    int SIP_REG_ERR_NONE = 0;
    int SIP_REG_ERR_UNSPEC = 1;
    int SIP_REG_TYPE_NONE = 0;
    int SIP_REG_TYPE_DEFAULT = 1;
    int SIP_REG_TYPE_SPECIFIC = 2;
    int SIP_CALL_STAT_DISCONNECTED = 0;
    int SIP_CALL_STAT_CONNECTING = 1;
    int SIP_CALL_STAT_CONNECTED = 2;
    int SIP_CALL_STAT_DISCONNECTING = 3;
    int SIP_CALL_STAT_OP_FAILED = 4;
    int SIP_CALL_ERR_NONE = 0;
    int SIP_CALL_ERR_UNSPEC = 1;
    int SIP_CALL_STAT_FLAG_RING_DETECTED = 1;

    /**
     * The three roles keep their declaration order in ordinal() (0, 1, 2), so reordering them
     * changes any stored ordinal.
     */
    public enum NODE_MODE {
        IPACS_IDLE_SLAVE,
        IPACS_SLAVE,
        IPACS_MASTER
    }

    int IPACS_PASSW_LEN = 12;
    /**
     * Ten entries, indexed 0 to 9; IPACS_PASSW_LEN above gives 12 as the password length.
     */
    String[] AUTH_LOGON_PASS = {"",
                                "<AUTH_LOGON_PASS_1>",
                                "<AUTH_LOGON_PASS_2>",
                                "<AUTH_LOGON_PASS_3>",
                                "<AUTH_LOGON_PASS_4>",
                                "<AUTH_LOGON_PASS_5>",
                                "<AUTH_LOGON_PASS_6>",
								"<AUTH_LOGON_PASS_7>",
				                "<AUTH_LOGON_PASS_8>",
				                "<AUTH_LOGON_PASS_9>"};
    /**
     * Config and checksum errors use 0 for no error, and CSUM_REQ_ERR_INVALID_TYPE is 1.
     */
    int CONFIG_ERRSTAT_NO_ERROR = 0;
    int CONFIG_ERRSTAT_ERROR = 1;
    int CSUM_REQ_ERR_NONE = 0;
    int CSUM_REQ_ERR_INVALID_TYPE = 1;
    /**
     * Memory area codes run from 1 to 4; 0 is not assigned.
     */
    int MEM_AREA_EE = 0x01;
    int MEM_AREA_FLASH1 =  0x02;
    int MEM_AREA_RAM1 = 0x03;
    int MEM_AREA_FLASH2 =  0x04;
    /**
     * Sixteen transmitters of 13 bytes each take 16 * 13 = 208 bytes, which is 16 fewer than
     * TX_MAX_RAMSTAT_AREA_SIZE (224).
     */
    int TX_MAX_TRANSMITTERS	= 16;
    int TX_RAMSTAT_BLOCK_SIZE =	13;
    int TX_MAX_RAMSTAT_AREA_SIZE = 224;
// Voice session subcmds
    int VOICE_SESS_CTRL_SEND_COMMAND = 0;
    int VOICE_SESS_CTRL_SETUP_OUTGOING_DTMF = 1;
    int VOICE_SESS_CTRL_SETUP_INCOMING_DTMF = 2;
    int VOICE_SESS_CTRL_SPECIFIC_DTMF_MAPPING = 3;
    int VOICE_SESS_CTRL_DEFAULT_DTMF_MAPPING = 4;
    int VOICE_SESS_CTRL_READ_INCOMING_DTMF = 5;
    int VOICE_SESS_CTRL_ERR_NONE = 0;
    int VOICE_SESS_CTRL_ERR_INVALID_SUBCMD = 2;
    int VOICE_SESS_CTRL_ERR_INVALID_PARAM = 3;
    int VOICE_SESS_CTRL_ERR_OPERATION_FAILED = 4;

// boot ctrl
    int BOOT_CTRL_READ_OPTIONS = 0;
    int BOOT_CTRL_SET_BOOT_OPTIONS = 1;
    int BOOT_CTRL_SET_WPROT_OPTIONS = 2;
    int BOOT_CTRL_READ_PWR_STAT = 3;
    int BOOT_CTRL_SET_PWR_OPTIONS = 4;
    int BOOT_CTRL_SET_BOOT_MODE = 5;
    int BOOT_CTRL_ERR_NONE = 0;
    int BOOT_CTRL_ERR_INVALID_SUBCMD = 2;
    int BOOT_CTRL_ERR_INVALID_PARAM = 3;
    int BOOT_CTRL_ERR_OPERATION_FAILED = 4;
// time and date
    int TAD_SET_TIME_AND_DATE = 0;
    int TAD_GET_TIME_AND_DATE = 1;
    int TAD_ERR_NONE =    0;
    int TAD_ERR_INVALID_SUBCMD = 2;
    int TAD_ERR_INVALID_PARAM = 3;
    int TAD_ERR_OPERATION_FAILED = 4;
// encryption
    int STT_ENC_KEY1 = 1;
    int STT_ENC_KEY2 = 2;
    int STT_ENC_KEY3 = 3;
    int STT_ENC_KEY4 = 4;
    int STT_ENC_KEY5 = 5;
	
    /**
     * These are positions 0 to 28 in VOICE_COM_VALUES and VOICE_COM_STRINGS, not the values
     * themselves: VC_INDEX_ALLOW_AUDIO (11) selects value 30 and VC_INDEX_DTMF0 (13) selects 40.
     */
    int VC_INDEX_CMD_NONE				= 0;
    int VC_INDEX_HANDSFREE				= 1;
    int VC_INDEX_TOGGLE_MIC_LSP			= 2;
    int VC_INDEX_SELECT_MIC			= 3;
    int VC_INDEX_SELECT_LSP			= 4;
    int VC_INDEX_MIC_HIGH				= 5;
    int VC_INDEX_KEEP_ALIVE			= 6;
    int VC_INDEX_RELAY_MANOEUVRE		= 7;
    int VC_INDEX_INC_LSP				= 8;
    int VC_INDEX_DEC_LSP				= 9;
    int VC_INDEX_CLEAR_DOWN			= 10;
    int VC_INDEX_ALLOW_AUDIO			= 11;
    int VC_INDEX_CONV_BEGINS			= 12;
    int VC_INDEX_DTMF0					= 13;
    int VC_INDEX_DTMF1					= 14;
    int VC_INDEX_DTMF2					= 15;
    int VC_INDEX_DTMF3					= 16;
    int VC_INDEX_DTMF4					= 17;
    int VC_INDEX_DTMF5					= 18;
    int VC_INDEX_DTMF6					= 19;
    int VC_INDEX_DTMF7					= 20;
    int VC_INDEX_DTMF8					= 21;
    int VC_INDEX_DTMF9					= 22;
    int VC_INDEX_DTMFA					= 23;
    int VC_INDEX_DTMFB					= 24;
    int VC_INDEX_DTMFC					= 25;
    int VC_INDEX_DTMFD					= 26;
    int VC_INDEX_DTMF_STAR				= 27;
    int VC_INDEX_DTMF_SQUARE			= 28;
    /**
     * 29 values, one per VC_INDEX: 0 to 10, then 30 and 31, then 40 to 55 for the sixteen DTMF
     * keys. Keep this array, VOICE_COM_STRINGS and the VC_INDEX constants in step.
     */
    int VOICE_COM_VALUES[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 30, 31,
							  40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55
							  };
    /**
     * 29 labels in the same order, each beginning with its value in decimal and a comma, e.g.
     * index 12 holds 31 and "31,Conversation begins".
     */
    String VOICE_COM_STRINGS[] = {
        "0,No action",
        "1,Handsfree mode",
        "2,Toggle level mic/spkr",
        "3,Select mic",
        "4,Select speaker",
        "5,Toggle mic/spkr",
        "6,Keep alive",
        "7,Relay manoeuvre",
        "8,LSP level up",
        "9,LSP level down",
        "10,Clear down",
        "30,Allow audio",
        "31,Conversation begins",
		"40, DTMF 0",
        "41, DTMF 1", 
		"42, DTMF 2",
        "43, DTMF 3",
        "44, DTMF 4",
        "45, DTMF 5",
        "46, DTMF 6",
        "47, DTMF 7",
        "48, DTMF 8",
        "49, DTMF 9",
        "50, DTMF A",
        "51, DTMF B",
        "52, DTMF C",
        "53, DTMF D",
        "54, DTMF *",
        "55, DTMF #"
    };

    /**
     * A mutable record declared static, so it is created with new
     * IpacsProtocolConstants.TargetInfo() without an outer instance. Int fields without
     * initializers start at 0 and the boolean starts false.
     */
    public static class TargetInfo {
        public int currentEventType;
        public int hwType   = 0;
        public int swType   = 0;
        public int version  = 0;
        public int resProfile;
        public int secProfile;
// aux data
        public int auxChannel;
        public int callType;
        public int embeddedVoiceSessionFlags;
        public int callbackFlags;
        public int dialOutFlags;
// config string
        public String serialNo = "";
        /**
         * Stays -1 until assigned, which sets it apart from the 0 default of the other ints.
         */
        public int configHash = -1;
        public String customer = "";
        public String district = "";
        public String medicalReceiver = "";
        public String medicalAlarmCode = "";
        public int medicalAlarmProtocol = 0;
        public String testAlarmReceiver = "";
        public String testAlarmCode = "";
        public int testAlarmProtocol = 0;
        public boolean legacyNode;
// advanced gen info
        public String deviceIMSI = "";
        public String deviceIMEI = "";
        public int deviceRSSIIndicator = 0;
        public int deviceRSSIVal = 0;
        public String apn = "";
        public int onlinePollInterval = 0;
        public int testAlarmInterval = 0;
        public int onlinePollTimerValue = 0;
        public int testAlarmTimerValue = 0;
        public int onlinePingInterval = 0;
        public int onlinePingTimerValue = 0;
        public int powerMode = 0;
        public int batteryLevel = 0;
        public int batteryLowLevel = 0;
        public int chargeTimer = 0;
        public int resetDetectedFlag = 0;
        public int resetTime = 0;
    }

    /**
     * Though declared without static, a class nested in an interface is implicitly public and
     * static, so it also needs no outer instance. Each QUAL_MODE group has a found or enabled flag
     * that starts false, plus its mode, directory and File fields; the object fields stay null
     * until set.
     */
    public class QualInfo {
        public boolean mainFwFound = false;
        public int mainFwUpdateMode;
        public int hwTypeMain;
        public int swTypeMain;
        public int versionMain;
        public String mainFwDir;
        public File mainFwFile;
        public boolean auxFwFound = false;
        public int auxFwUpdateMode;
        public int hwTypeAux;
        public int swTypeAux;
        public int versionAux;
        public String auxFwDir;
        public File auxFwFile;
        public boolean teleprogFound = false;
        public int teleProgMode;
        public String teleProgReadDir;
        public File teleProgReadFile;
        public String teleProgWriteDir;
        public File teleProgWriteFile;
        public File teleProgWriteFileOld;
        public boolean redirectionEnabled;
        public String redirectionAddress;
        public boolean logTransferEnabled = false;
        public String logTransferDir;
        public File logTransferFile;
        public boolean ramAreaReadEnabled;
        public String ramAreaReadDir;
        public File ramAreaReadFile;
        public boolean specialActionEnabled;
        public int specialActionMode;
        /**
         * One flag per sacCommands row (11 in all), indexed by SAC_MODE value, e.g.
         * SAC_MODE4_PROGRAM_PING selects index 4. Each instance creates its own array, which
         * starts all false.
         */
        public boolean[] sacModeFlags = new boolean[IpacsProtocolConstants.sacCommands.length];
    }

    /**
     * These are positions in ALARMTYPE_VALUES and ALARMTYPE_STRINGS, not alarm codes:
     * ALARMINDEX_TEST (14) selects value 113 and ALARMINDEX_ONLINE_UPDATE (43) selects 121.
     */
    int ALARMINDEX_MEDICAL = 0;
    int ALARMINDEX_MEDICAL_BATFAIL = 1;
    int ALARMINDEX_CALL_CANCELLED = 26;
    int ALARMINDEX_ONLINE_POLL = 13;
    int ALARMINDEX_TEST = 14;
    int ALARMINDEX_ONLINE_UPDATE = 43;
    /**
     * 53 values, parallel to ALARMTYPE_STRINGS; inserting or removing one shifts the target of
     * every ALARMINDEX constant after it.
     */
    int ALARMTYPE_VALUES[] = { 16, 21, 32, 37, 49, 51, 52, 54, 66, 67, 68, 69, 112, 55, 113, 115, 116, 117, 118, 128, 119,  81,  82,   83,  84,  19,  18, 132, 129, 135,   56,  57,   97,   98,   99,  100,  101,  102,  103,  104,  105,  114,  120,  121,   1,   2,   3,   4,   5,   6,   7,   8,   9 };
    /**
     * 53 labels in the same order, each led by its value in hexadecimal, e.g. index 0 holds 16 =
     * 0x10 and "10,Medical", and index 13 holds 55 = 0x37 and "37,Online poll".
     */
    String ALARMTYPE_STRINGS[] = { "10,Medical"         , 
                                   "15,Medical batfail" ,
                                   "20,Assault"         ,
                                   "25,Assault batfail" ,
                                   "31,Presence"        ,
                                   "33,Ready"           ,
                                   "34,Assistance"      ,
                                   "36,Action"          ,
                                   "42,Emergency"       ,
                                   "43,Door"            ,
                                   "44,Bed"             ,
                                   "45,Carpet"          ,
                                   "70,Passive"         ,
                                   "37,Online poll"     ,
                                   "71,Test alarm"      , 
                                   "73,Accumulator fail",
                                   "74,Mains failure"   ,
                                   "75,Mains return"    , 
                                   "76,Auto batt"       , 
                                   "80,Fire"            , 
                                   "77,Reminder"        ,
                                   "51,Link test fail 1",
                                   "52,Link test fail 2",
                                   "53,Link test fail 3",
                                   "54,Link test fail 4",
                                   "13,Call reset"      ,
                                   "12,Call canceled"   ,
                                   "84,Gas alarm"       ,
                                   "81,Water alarm"     ,
                                   "87,CO alarm"        ,
                                   "38,Repeated alarm"  ,
                                   "39,Toilet guard"    ,
                                   "61,Link return 1"   ,
                                   "62,Link return 2"   ,
                                   "63,Link return 3"   ,
                                   "64,Link return 4"   ,
                                   "65,Link return 5"   ,
                                   "66,Link return 6"   ,
                                   "67,Link return 7"   ,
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
    
    /**
     * Written in hex, these are 91 and 93, above GENDATA_RECORD_SIP_REALM (65) and outside the
     * decimal groups declared earlier.
     */
    int GENDATA_RECORD_WLR_DATA = 0x5b;
    int GENDATA_RECORD_WLR_TAPS_LIGHT_DATA = 0x5d;
}
