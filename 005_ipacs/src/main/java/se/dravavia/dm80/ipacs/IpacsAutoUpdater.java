package se.dravavia.dm80.ipacs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;

import javax.swing.Timer;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.CustomLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.smp.diagnostics.SuperCapData;
import se.dravavia.dm80.ipacs.settings.IpacsSettings;

/**
 * Drives one auto update session, using a Swing timer as its one-second clock.
 */
public class IpacsAutoUpdater implements ActionListener, Protocol {

    private IpacsTransmissionControlLayer ipacsTcl1;
    private IpacsTransmissionControlLayer ipacsTcl2;
    private IpacsFileHandler fileHandler;
    private IpacsAudTargetQualification qualificationHandler;

    // Stores info from qualification phase.
    public IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
    private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
    public IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();

    private SuperCapData superCapData;

    private int pos;

    private int socketNo;
    private InetAddress clientAdress;
    private int clientPort;

    private IpacsLogger log;
    private IpacsServerParameters params;
    private IpacsITWHandler itwHandler;
    private int postProcessingEventType;

    private boolean active;
    private boolean sessionRunning;
    private IpacsPacketInterface packetInterface;
    private IpacsMessageBuffer txBuffer;
    private int dataLength;
    private FileInputStream fstream;
    private BufferedInputStream in;
    private File f;

    private boolean auxFwUpdateIsCellular = false;
    private boolean auxFwUpdateIsCellularNative = false;
    private SttLogger logger;

    private File auxFwFile;
    private FileInputStream auxFwStream; // For reading new aux FW binary
    private BufferedInputStream auxFwBufferedStream; // For reading new aux FW binary
    private int auxFwFileSize;

    private BufferedOutputStream binaryOutputBufferedStream; // Bufferd stream for binary output
    private BufferedInputStream binaryInputBufferedStream; // Bufferd stream for binary input

    private BufferedWriter audLogStream;
    private boolean audLoggingEnabled;
    private int audLoggingLevel;
    private File audLoggingFile;
    private String audLogFilename;

    private int sTimer1; // Simple timer for communication time out and other wake ups
    private boolean sTimer1Flag;

    private int sDurationTimer; // Timer for log and reporting only
    private boolean sDurationTimerFlag;

    private Timer timer;

    private final int RES_OK = 0x00;
    private final int RES_ERROR = 0x01;
    private final int RES_NOT_IMPL = 0x02;
    private final int RES_NOT_LGD_ON = 0x03;
    private final int RES_CONN_ERROR = 0x04;
    private final int RES_OK_UPDATE = 0x05;
    private final int RES_INVALID_TYPE = 0x06;
    private final int RES_INVALID_PARAM = 0x07;

    private final int INFO_REQ_LVL0 = 0;
    private final int INFO_REQ_LVL1 = 1;
    private final int INFO_REQ_LVL2 = 2;

    /**
     * These are the starting values for the attempt counter, with separate limits for main and aux
     * firmware.
     */
    private final int INITIAL_MAIN_FW_UPDATE_ATTEMPTS = 10;
    private final int INITIAL_AUX_FW_UPDATE_ATTEMPTS = 20;

    private final int MIN_UPDATEABLE_MAIN_VERSION = 777;
    private final int MIN_UPDATEABLE_AUX_VERSION = 519;
    private final int MIN_CELLULAR_NATIVE_UPDATEABLE_AUX_VERSION = 523;
    private final int MIN_CORRECT_FLASH2_INFO_AUX_VERSION = 1298;
    private final int CSUM16_BUG_CORRECTED_VERSION = 534;
    private final int MIN_REPORT_VIA_UPDATE = 1295;

    /**
     * The sector size is in bytes.
     */
    private final int AU_FW_UPDATE_SECTOR_SIZE = 128;
    private final int DEFAULT_MAIN_FW_ACTSECT_SAVESIZE = 16;
    private final int DEFAULT_AUX_FW_ACTSECT_SAVESIZE = 4;
    /**
     * This chip type matches the 0x44 row of targetWriteInfo, so that row must stay in the table.
     */
    private final int DEFAULT_AUX_PRE0_5_18_CHIP_TYPE = 0x44;
    private final int DEFAULT_AUX_PRE0_5_18_CHIP_SIZE = 0x04000000;

    /**
     * These four bytes are compared with the AU area bytes EE_AU_VALID_CFG_ID3..ID0
     * (0x185..0x188), in that order.
     */
    private final int AU_VALID_CFG_ID3_VALUE = 0x01;
    private final int AU_VALID_CFG_ID2_VALUE = 0x11;
    private final int AU_VALID_CFG_ID1_VALUE = 0x30;
    private final int AU_VALID_CFG_ID0_VALUE = 0x77;

    private final int EE_Online_Poll_Options = 0x98;
    private final int EE_Online_Poll_Interval = 0x99;
    private final int EE_Online_Ping_Interval_LSB = 0x9B;
    private final int EE_Online_Ping_Interval_MSB = 0x8B;

    private final int EE_Code_k = 0x0530;
    private final int EE_InetAddr_k = 0x0003F8;
    private final int EE_ATypeSeqPtr_Online = 0x05F0;
    private final int EE_Sequence_9_pos_1 = 0x05E0;
    private final int EE_Sequence_9_pos_2 = 0x05E1;
    private final int EE_Sequence_9_pos_3 = 0x05E2;
    private final int EE_Protocol_k = 0x055D;
    private final int EE_NoOfConnectionAttempts_k = 0x0575;
    private final int EE_ConnectionType_k = 0x058D;

    private final int EE_Scap_Attempt_Ctr = 0x5D;
    private final int EE_DSP_Boot_Options = 0xF8;
    private final int EE_Log_ManyFunctions = 0x74;
    private final int EE_Log_Temp_Disable = 0x75;

    private final int EE_Log_Head_Record_Ptr_Index_Legacy = 0x76;
    private final int EE_Log_Head_Record_Ptr_Array_Legacy = 0x77;
    private final int EE_Log_Tail_Record_Ptr_Index_Legacy = 0x80;
    private final int EE_Log_Tail_Record_Ptr_Array_Legacy = 0x81;
    private final int EE_Log_Head_Record_Ptr_Index_Mfg = 0x11C;
    private final int EE_Log_Head_Record_Ptr_Array_Mfg = 0x11D;
    private final int EE_Log_Tail_Record_Ptr_Index_Mfg = 0x126;
    private final int EE_Log_Tail_Record_Ptr_Array_Mfg = 0x127;
    private final int EE_Log_Ptr_Valid_ID = 0x118;

    private final int EE_HoursBetweenTestAlarms = 0xB5;
    private final int EE_Many_Functions_3 = 0xF0;
    private final int EE_DSP_SW_Version = 0xF4;

    private final int SEQUENCETYPE_NONE = 0x00;
    private final int SEQUENCETYPE_k = 0x16;
    private final int SEQUENCETYPE_h = 0x15;

    private final int PROTOCOL_IPACS = 0x80;
    private final int PROTOCOL_SCAIP = 0x81;

    private final int EE_ATypeSeqPtr_Medical = 0x05EA;
    private final int EE_ATypeSeqPtr_Test = 0x05F4;
    private final int EE_Sequences = 0x0590;
    private final int EE_InetAddr = 0x0278;
    private final int EE_TeleNo = 0x0210;
    private final int EE_Codes = 0x0488;
    private final int EE_Protocols = 0x0548;

    private final int EE_GSM_APN = 0x0608;

    private final int EE_InetAddr_h = 0x03C8;
    private final int EE_Code_h = 0x0528;
    private final int EE_Protocol_h = 0x055C;
    private final int EE_NoOfConnectionAttempts_h = 0x0574;
    private final int EE_ConnectionType_h = 0x058C;

    private final int EE_Sequence_8 = 0x05D6;
    /**
     * This shares its address with EE_Sequence_8 (0x05D6): position 1 is the first byte of the
     * sequence.
     */
    private final int EE_Sequence_8_pos_1 = 0x05D6;
    private final int EE_ATypeSeqPtr_Online_Ping = 0x05F7;

    private final int EE_TimeToNewCallIP = 0x48;

    private final int EE_SCAIP_ManyFunctions = 0x4D;

    private final int EE_Protocol_a = 0x0555;
    private final int EE_Protocol_n = 0x055E;
    private final int EE_Protocol_v = 0x055F;


    // AU area in EEPROM CH2
    // Area is 0x000180 to 0x0001CF
    private final int AU_AREA_SIZE = 80;
    /**
     * 80 bytes (0x50) from 0x180 give the last address 0x1CF.
     */
    private final int EE_AU_FIRST_ADRESS = 0x180;
    private final int EE_AU_MODE = 0x180;
    private final int EE_AU_VALID_CFG_ID3 = 0x185;
    private final int EE_AU_VALID_CFG_ID2 = 0x186;
    private final int EE_AU_VALID_CFG_ID1 = 0x187;
    private final int EE_AU_VALID_CFG_ID0 = 0x188;
    private final int EE_AU_NEXT_SECTOR = 0x18E;
    private final int EE_AU_RESULT_REPORT_MODE = 0x192;
    private final int EE_AU_UPDATE_TYPE = 0x193;
    private final int EE_AU_RESULT_CODE = 0x194;
    private final int EE_AU_ID_INFO_HWTYPE_MSB = 0x1A5;
    private final int EE_AU_ID_INFO_HWTYPE_LSB = 0x1A6;
    private final int EE_AU_ID_INFO_SWTYPE_MSB = 0x1A7;
    private final int EE_AU_ID_INFO_SWTYPE_LSB = 0x1A8;
    private final int EE_AU_ID_INFO_VER_HH = 0x1A9;
    private final int EE_AU_OLD_VER_HH = 0x1AE;
    private final int EE_AU_SEED = 0x1B1;
    private final int EE_AU_ATTEMPT_CTR = 0x1B2;

    // For pointer usage of area above
    private final int PTR_AU_MODE = 0x00;
    /**
     * These are offsets into an 80-byte copy of the AU area, starting at EE_AU_FIRST_ADRESS. They
     * must stay below AU_AREA_SIZE.
     */
    private final int PTR_AU_VALID_CFG_ID3 = 0x05;
    private final int PTR_AU_VALID_CFG_ID2 = 0x06;
    private final int PTR_AU_VALID_CFG_ID1 = 0x07;
    private final int PTR_AU_VALID_CFG_ID0 = 0x08;
    private final int PTR_AU_NEXT_SECTOR = 0x0E;
    private final int PTR_AU_RESULT_REPORT_MODE = 0x12;
    private final int PTR_AU_UPDATE_TYPE = 0x13;
    private final int PTR_AU_RESULT_CODE = 0x14;
    private final int PTR_AU_ID_INFO_HWTYPE_MSB = 0x25;
    private final int PTR_AU_ID_INFO_HWTYPE_LSB = 0x26;
    private final int PTR_AU_ID_INFO_SWTYPE_MSB = 0x27;
    private final int PTR_AU_ID_INFO_SWTYPE_LSB = 0x28;
    private final int PTR_AU_ID_INFO_VER_HH = 0x29;
    private final int PTR_AU_OLD_VER_HH = 0x2E;
    private final int PTR_AU_SEED = 0x31;
    private final int PTR_AU_ATTEMPT_CTR = 0x32;

    // AU area in Calibration Flash(EEPROM) CH1
    // Area is 0x0000 to 0x002A
    private final int CFLASH_AREA_SIZE = 43;
    /**
     * 43 bytes from 0x00 give the last address 0x2A.
     */
    private final int CFLASH_FIRST_ADRESS = 0x00;

    /**
     * The trailing values are the 8-bit complements of these constants. For example, 0x98 ^ 0xFF =
     * 0x67 and 0x12 ^ 0xFF = 0xED.
     */
    private final int AU_VALID_CFLASH_ID3_VALUE = 0x98; //~ 0x67;
    private final int AU_VALID_CFLASH_ID2_VALUE = 0x04; //~ 0xFB;
    private final int AU_VALID_CFLASH_ID1_VALUE = 0x12; //~ 0xED;
    private final int AU_VALID_CFLASH_ID0_VALUE = 0x96;

    /**
     * Each trailing pair gives the value and its complement, for example 0x67 ^ 0xFF = 0x98 and
     * 0x03 ^ 0xFF = 0xFC.
     */
    private final int AU_HW_CH_CODE2_VALUE = 0x67; //~67 0x98
    private final int AU_HW_CH_CODE1_VALUE = 0x11;
    private final int AU_HW_CH_CODE0_VALUE = 0x13;

    private final int AU_SW_CH_CODE2_VALUE = 0x65; //~65 0x9A
    private final int AU_SW_CH_CODE1_VALUE = 0x10;
    private final int AU_SW_CH_CODE0_VALUE = 0x03; //~03 0xFC

    // Results
    private final int AU_RES_NONE = 0x00;
    private final int AU_RES_UPDATE_TERMINATED_OK = 0x01;
    private final int AU_RES_INTERRUPTED_BY_RESET = 0x02;
    private final int AU_RES_INTERRUPTED_BY_USER = 0x03;
    private final int AU_RES_NO_MORE_DIALS = 0x04;
    private final int AU_RES_INVALID_CFG_ID_TT = 0x05;

    private final int AU_RES_BIOS_UPDATE_FATAL_ERROR = 0x14;
    private final int AU_RES_BIOS_WRONG_CSUM = 0x15;
    private final int AU_RES_BIOS_WRONG_CSUM16 = 0x16;
    private final int AU_RES_BIOS_NON_AU_FW_DETECTED = 0x17;
    private final int AU_RES_BIOS_GETINFO_ERR = 0x18;
    private final int AU_RES_BIOS_HW_CH_NOT_ALLOWED = 0x19;
    private final int AU_RES_BIOS_SW_CH_NOT_ALLOWED = 0x1A;
    private final int AU_RES_FLAG_FAILURE = 0x1E;
    private final int AU_RES_BIOS_SHADOW_WRITE_FAILED = 0x1F;
    private final int AU_RES_BIOS_SHADOW_SWAP_FAILED = 0x20;
    private final int AU_RES_BIOS_MAIN_WRITE_FAILED = 0x21;
    private final int AU_RES_BIOS_MAIN_SWAP_FAILED = 0x22;
    private final int AU_RES_BIOS_APP_WRITE_FAILED = 0x23;
    private final int AU_RES_BIOS_CSUM16_MATCH_FAILED = 0x24;

    private final int AU_RES_INVALID_CFG_ID_ONLINE = 0x28;
    private final int AU_RES_INVALID_MODE_ONLINE = 0x29;
    private final int AU_RES_NO_MORE_ATTEMPTS = 0x2A;
    private final int AU_RES_INVALID_SEQUENCE_ONLINE = 0x2B;
    private final int AU_RES_INVALID_ONLINE_SESSION_MODE = 0x2C;

    private final int AU_RES_INVALID_TELEPROG_MODE = 0x32;
    private final int AU_RES_MISSING_SPEC_TELEPROG = 0x33;
    private final int AU_RES_TELEPROGRAMMING_FAILED = 0x34;

    private final int AU_RES_INVALID_FW_UPDATE_MODE = 0x3C;
    private final int AU_RES_MISSING_SPEC_FW_UPDATE = 0x3D;
    private final int AU_RES_FW_UPDATE_PROG_ERR = 0x3E;
    private final int AU_RES_MISSING_GEN_FW_UPDATE = 0x3F;
    private final int AU_RES_NON_AU_FW_DETECTED = 0x40;
    private final int AU_RES_NO_NEWER_FW_FOUND = 0x41;
    private final int AU_RES_LOST_TARGETED_FW = 0x42;
    private final int AU_RES_TARGETED_FW_CHANGED = 0x43;

    private final int AU_RES_UNSUPPORTED_CHIP_TYPE = 0x44;
    private final int AU_RES_UNSUPPORTED_HW_TYPE = 0x45;
    private final int AU_RES_ONLINE_START_FAILED = 0x46;
    private final int AU_RES_ONLINE_PROCESS_FAILED = 0x47;
    private final int AU_RES_AUX_INIT_CSUM_CALC_FAILED = 0x48;
    private final int AU_RES_AUX_CSUM_CALC_TIMEOUT = 0x49;
    private final int AU_RES_AUX_CSUM_MATCH_FAILED = 0x4A;
    private final int AU_RES_AUX_HW_WPROT_FAILED = 0x4B;
    private final int AU_RES_AUX_BOOT_SWAP_FAILED = 0x4C;
    private final int AU_RES_AUX_UPDATE_REPORT_FAILED = 0x4D;

    private final int AU_RES_TARGET_NOT_UPDATED = 0x5A;

    // AU mode
    private final int AU_MODE_IDLE = 0;
    private final int AU_MODE_PROCESS_ONLINE_SESSION = 4;
    private final int AU_MODE_ISSUE_RESET = 6;
    private final int AU_MODE_WAITING_FOR_RESET = 7;
    private final int AU_MODE_UPDATE_REPORT = 8;
    private final int AU_MODE_UNDEFINED = 0xFF;

    // AU result report mode
    private final int AU_RESULT_REPORT_MODE_ONLINE_POLL = 1;
    private final int AU_RESULT_REPORT_MODE_TEST_ALARM = 2;
    private final int AU_RESULT_REPORT_MODE_ONLINE_UPDATE = 3;

    // AU update type
    private final int AUD_UPDATE_TYPE_NONE = 0;
    private final int AUD_UPDATE_TYPE_MAIN_FW = 1;
    private final int AUD_UPDATE_TYPE_AUX_FW = 2;
    private final int AUD_UPDATE_TYPE_TELEPROG = 3;
    private final int AUD_UPDATE_TYPE_LOG_TRANSFER = 4;
    private final int AUD_UPDATE_TYPE_SPECIAL_ACTION = 5;
    private final int AUD_UPDATE_TYPE_REDIR = 6;

    // AU fw update mode
    private final int FW_UPDATE_MODE_NONE = 0;
    private final int FW_UPDATE_MODE_ALWAYS = 1;
    private final int FW_UPDATE_MODE_UPGRADE = 2;
    private final int FW_UPDATE_MODE_DOWNGRADE = 3;
    private final int FW_UPDATE_MODE_FORCED = 4;

    // Buffers
    private final int MAIN_FW_BUFF_SIZE = 131072; // (2^17)
    private byte[] mainFwBuff;

    private final int BINFO_ADDR = 0x0190;
    private final int APPINFO_ADDR = 0x1000;

    private final int AUX_DEFAULT_HW_TYPE = 0x1001;
    private final int AUX_DEFAULT_SW_TYPE = 0x1001;

    /**
     * Both timeouts are in seconds, since sTimer1 is decremented once per one-second tick.
     */
    private final int CSUM_CALC_TIMEOUT = 15;
    private final int DSP_PWR_UP_TIMEOUT = 45;

    /**
     * The second channel connection is never set by the constructor, so code that uses it must
     * allow it to be null.
     */
    CustomLogger cl = new CustomLogger();

    SttLogger aud;

    // Auto fw update target table
    //								{targetType, Start address, PageProgSize, ChipEraseSize, FFWriteSize}
    private final int[][] targetWriteInfo = {{0x01, 0x10, 0x00, 0x00, 0x00},
            {0x02, 0x0100, 0x00, 0x00, 0x00},
            {0x03, 0x10, 0x00, 0x00, 0x00},

            {0x40, 0x80, 0x8000, 0x0000, 0x0000},
            {0x41, 0x0100, 0x10000, 0x1000, 0x0100},
            {0x42, 0x0100, 0x8000, 0x1000, 0x0000},

            {0x43, 0x0100, 0x10000, 0x1000, 0x0000},
            {0x44, 0x0100, 0x10000, 0x1000, 0x0000}
    };

    // HW types that support AU
    private final int[][] targetHWSupportList = {{0x0001, 0x0000, (1 << 3), 0x00f0},
            {0x0002, 0x01E0, (1 << 2), 0x00f0},
            {0x0101, 0x01e0, (1 << 2), 0x00f0},
            {0x0102, 0x0400, (1 << 2), 0x0200},
            {0x0201, 0x0400, (1 << 2), 0x0200},
            {0x0301, 0x0400, (1 << 2), 0x0200},
            {0x0401, 0x0400, (1 << 2), 0x0200},
            {0x0501, 0x0400, (1 << 2), 0x0200},
            {0x0601, 0x0400, (1 << 2), 0x0200},
            {0x0701, 0x0400, (1 << 2), 0x0200},
            {0x0701, 0x0400, (1 << 2), 0x0200},

            {0x0901, 0x0400, (1 << 2), 0x0200},
            {0x0A01, 0x0400, (1 << 2), 0x0200}

    };

    public IpacsProtocolConstants.QualInfo getQualInfo() {
        return qualInfo;
    }

    public SuperCapData getSuperCapData() {
        return superCapData;
    }

    /**
     * Constructor, used for main server.
     *
     * @param ipacsTcl
     * @param clientAdress
     * @param clientPort
     */
    public IpacsAutoUpdater(IpacsLogger log,
                            SttLogger logger,
                            IpacsTransmissionControlLayer ipacsTcl,
                            InetAddress clientAdress,
                            int clientPort,
                            IpacsMessageBuffer txBuffer,
                            int socketNo,
                            IpacsPacketInterface packetInterface,
                            IpacsServerParameters params,
                            IpacsITWHandler itwHandler,
                            int pos,
                            int postProcessingEventType,
                            DbApi dbApi) {

        // Only the first channel is wired here, and the session is marked active before run() is
        // called.
        this.ipacsTcl1 = ipacsTcl;
        this.pos = pos;
        this.logger = logger;
        this.clientAdress = clientAdress;
        this.clientPort = clientPort;
        this.socketNo = socketNo;
        this.packetInterface = packetInterface;
        this.txBuffer = txBuffer;
        this.params = params;
        this.itwHandler = itwHandler;
        this.postProcessingEventType = postProcessingEventType;

        this.active = true;

        this.fileHandler = new IpacsFileHandler(logger, "AutoUpdater[" + this.pos + "]:");
        this.qualificationHandler = new IpacsAudTargetQualification(logger, params, this.pos, dbApi);

        this.log = log;

        // The firmware buffer (2^17 bytes) is allocated once per updater and reused for the whole
        // session rather than per transfer.
        this.mainFwBuff = new byte[MAIN_FW_BUFF_SIZE];

        this.audLoggingEnabled = false;
    }

    /**
     * Runs one auto update session and returns its result.
     */
    public int run() {
        IpacsSettings settings = IpacsSettings.getInstance();
        int result;
        log(0, "Auto Updater version 1.0.28");

        this.sessionRunning = true;
        this.timer = new Timer(1000, this);
        timer.start();

        // Start session
        boolean testmode = settings.get(IpacsSettings.IpacsBool.DisableRestoreOnPing);
        result = this.processIpacsAudSession(testmode);

        log(0, "Auto Updater end of operation.");

        this.active = false;

        timer.stop();
        timer = null;

        stopAudLogging();

        return result;
    }

    /**
     * Function returning active status.
     */
    public boolean getActive() {
        return this.active;
    }

    /**
     * This clears sessionRunning first and then ends the master session on each channel that
     * exists. Either channel may still be null, so both are checked.
     */
    public void stop() {
        this.sessionRunning = false;
        if (ipacsTcl1 != null) {
            ipacsTcl1.stopMasterSession();
        }
        if (ipacsTcl2 != null) {
            ipacsTcl2.stopMasterSession();
        }
    }

    /**
     * This is called once per second on the Swing event thread, not on the thread running the
     * session. sTimer1 counts down to 0 and then disables itself. sDurationTimer only counts up
     * and never stops on its own.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        // Timers
        if (this.sDurationTimerFlag) this.sDurationTimer++;

        if (this.sTimer1Flag) {
            if (this.sTimer1 > 0) {
                // If the timer holds 0 or a negative value when enabled, it is switched off on the
                // next tick without counting. For example, setting 3 gives 2, 1, 0 over three
                // ticks, then the flag is cleared.
                if (--this.sTimer1 == 0) this.sTimer1Flag = false;
            } else this.sTimer1Flag = false;
            // This logs every tick while the countdown runs.
            log(1, "sTimer1: " + this.sTimer1);
        }
    }

    /**
     * Sets a countdown in seconds. The flag is cleared before the value is written and set again
     * last, so ticking resumes from the new value.
     */
    private void sTimer1Set(int time) {
        this.sTimer1Flag = false;
        this.sTimer1 = time;
        this.sTimer1Flag = true;
    }

    /**
     * This re-enables the countdown even if it had already expired. That is harmless: with the
     * value at 0, the next tick clears the flag again.
     */
    private int sTimer1Get() {
        // Disable while reading
        this.sTimer1Flag = false;

        int time = this.sTimer1;

        // Enable and return
        this.sTimer1Flag = true;
        return time;
    }

    /**
     * Sets the elapsed-time counter in seconds. From then on it counts up by one per tick until
     * set again.
     */
    private void sDurationTimerSet(int time) {
        this.sDurationTimerFlag = false;
        this.sDurationTimer = time;
        this.sDurationTimerFlag = true;
    }

    private int sDurationTimerGet() {
        // Disable while reading
        this.sDurationTimerFlag = false;

        int time = this.sDurationTimer;

        // Enable and return
        this.sDurationTimerFlag = true;
        return time;
    }

    /**
     * These are the session states. The CH2_ states form one group.
     */
    private enum AUD_STATE {
        INIT,
        CH1_IDENTIFICATION,
        CH2_IDENTIFICATION,
        QUALIFICATION,
        PREPARE_MAIN_FW_UPDATE,
        PREPARE_AUX_FW_UPDATE,
        PREPARE_TELEPROG,
        PREPARE_REDIRECTION,
        PREPARE_LOG_TRANSFER,
        PREPARE_SPECIAL_ACTION,
        PREPARE_RAM_AREA_READ,
        PREPARE_AUX_FW_UPDATE_STEP2,
        CHK_DSP_POWER_STATUS,
        WAIT_FOR_DSP_POWER,

        CH2_CONNECTION,
        CH2_RESOURCE_PROMOTE,
        CH2_GET_TYPE_AND_VERSION,
        CH2_AUTH_LOGON,
        CH2_GET_CONFIG_INFO,
        CH2_INIT_CSUM_CALC,
        CH2_CHK_CSUM_CALC,
        CH2_PREPARE_TO_WRITE,
        CH2_WRITE_MEM,
        CH2_PING_CH1,
        CH2_WRITE_DONE,

        CH2_DISCONNECTION,

        DONE,
        ERROR,
        READ_MEM,
        FF_CALC,
        WRITE_MEM,
        WRITE_MEM2,
        RESET,
        PING_CH1;
    }
}
