package se.dravavia.dm80.ipacs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.swing.Timer;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;
import se.dravavia.dm80.common.AlarmHandlerInterface;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.CustomLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.smp.SmpFileHandling;
import se.dravavia.dm80.common.smp.diagnostics.SuperCapData;
import se.dravavia.dm80.ipacs.settings.IpacsSettings;
import static se.dravavia.dm80.ipacs.IpacsProtocolConstants.*;
import static se.dravavia.dm80.ipacs.IpacsProtocolRoutines.*;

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
    private volatile boolean sessionRunning;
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
    private volatile boolean sTimer1Flag;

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
    public synchronized void actionPerformed(ActionEvent evt) {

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
    private synchronized void sTimer1Set(int time) {
        this.sTimer1Flag = false;
        this.sTimer1 = time;
        this.sTimer1Flag = true;
    }

    /**
     * This re-enables the countdown even if it had already expired. That is harmless: with the
     * value at 0, the next tick clears the flag again.
     */
    private synchronized int sTimer1Get() {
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
    private synchronized void sDurationTimerSet(int time) {
        this.sDurationTimerFlag = false;
        this.sDurationTimer = time;
        this.sDurationTimerFlag = true;
    }

    private synchronized int sDurationTimerGet() {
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

	/**
	 * Runs the automatic update session as a state machine over ipacsTcl1, and over ipacsTcl2 for
	 * the Aux processor. Each state first sets its default next state and then overrides it. The
	 * result is 0 when the last step gave 0 or 5, stays 4 if it was 4, and is 1 otherwise.
	 */
	private int processIpacsAudSession(boolean disableRestoreOnPing)
	{
		int tmp2 = 0;
		int tmp3 = 0;
		// If sessionRunning is already false, the loop never runs and this default makes the
		// method return 1.
		int result = 1; // Failure is default state
		AUD_STATE audState = AUD_STATE.INIT;
		byte[] data = new byte[16416];
		byte[] wrData = new byte[16416];
		int blockCnt = 0;
		int writeAddress = 0;
		int maxCfgBytes32 = 0;
		long berCsum32 = 0;
		int[] bootStat = new int[2];

		IpacsTransmissionControlLayer ipacsTcl = ipacsTcl1;

		
			while (sessionRunning) // Set false by off CMD or error
			{
				switch (audState)
				{
				case INIT:
					audState = AUD_STATE.DONE;
					audState = AUD_STATE.CH1_IDENTIFICATION; // Same state here
					break;
				
				case CH1_IDENTIFICATION:
				{
					// ERROR is preset, and only a full run of session control, logon and both info
					// reads moves on.
					audState = AUD_STATE.ERROR;
					int tmp = 2;

					// For this alarm type, the extra 0xc bits are added to the value 2 sent with
					// session control command 52.
					if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13])
						tmp |= 0xc;

					result = targetSessionControl(ipacsTcl, 52, tmp);
					if (result != 0)
						log(0, "Interruption mode setting failed! Bailing out.");

					if (result == 0)
					{
							result = authLogon(ipacsTcl,
									IpacsProtocolConstants.AUTH_LOGON_PASS[7],
									7);
							if (result != 0)
								log(0, "Log on to target failed! Bailing out.");
					}

					if (result == 0)
					{
						result = readGeneralInfo(ipacsTcl1, ch1Info, 0);
						if (result != 0)
							log(0, "General info read failed! Bailing out.");
					}

					if (result == 0 && params.audTargetLogEnable)
					{
						// Start target specific log file writer.
						// The log file is named after the target's serial number


						audLogFilename = ch1Info.serialNo + ".txt";
								
						
						boolean bStat;
						logger.debug("OnlineServerWithHarddrive: " + params.OnlineServerWithHarddrive);
						if (params.UseAudLogging)
						{
							// The serial number comes from the target. It must be a bare name so
							// the log file stays inside the target-aud-logs directory.
							if (!isPlainFileName(audLogFilename))
							{
								log(0, "Target serial number is not usable as a log file name.");
								bStat = false;
							}
							else if (!params.OnlineServerWithHarddrive)
							{
								bStat = startAudLogging(new File(params.audFilesParentDir, "/" + "target-aud-logs"),
										audLogFilename, params.audTargetLogLevel);
							}
							else
							{
								bStat = startAudLogging(new File("/var/ipacs/", "target-aud-logs"), audLogFilename,
										params.audTargetLogLevel);
							}
						}
						else
						{
							// With UseAudLogging off, no log is started but the session continues
							// as if it had started.
							bStat = true;
						}

						if (bStat != true)
						{
							log(0, "Starting target specific AUD logging failed! Bailing out.");
							result = 1;
						}
					}

					if (result == 0)
					{

						// ch1Info carries the event type into the mode 2 read and into every later
						// qualification call.
						ch1Info.currentEventType = postProcessingEventType;
						
						result = readGeneralInfo(ipacsTcl1, ch1Info, 2);
						if (result != 0)
							log(0, "General info read failed! Bailing out.");
					}

					
					if(result == 0)
					{
						audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
					}
					
					break;
				}
					
				case PREPARE_SPECIAL_ACTION:// Special Action qualification
					// The same rule applies to every optional step. A qualification result of 1
					// goes to ERROR and 0 runs the step. Any other value keeps the default set
					// here, so the step is skipped and the session goes on.
					audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
					if (params.enableAudSpecialAction)
					{
						log(0, "Checking for Special Action...");
						int stat = qualificationHandler.targetQualification(4,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Special Action failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_SPECIAL_ACTION;

						if (audState == AUD_STATE.PREPARE_SPECIAL_ACTION)
						{
							result = processSpecialAction(ipacsTcl1, disableRestoreOnPing);

							if (result == 5 || result == 0)
							{
								audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
							}
							else
								audState = AUD_STATE.ERROR;
						}
					}

					break;

				case PREPARE_MAIN_FW_UPDATE:
					audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
					if (params.enableAudFWUpdate)
					{
						log(0, "Checking for Main FW update...");
						int stat = qualificationHandler.targetQualification(0,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for main FW failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;

						if (audState == AUD_STATE.PREPARE_MAIN_FW_UPDATE)
						{
							result = processMainFWUpdate(ipacsTcl1);

							// Here a result of 5 ends the session at DONE, so the steps after it
							// are skipped. For the other steps, 5 counts the same as 0.
							if (result == 5)
								audState = AUD_STATE.DONE;
							else if (result == 0)
								audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
							else
								audState = AUD_STATE.ERROR;
						}
					}
					break;

				case PREPARE_AUX_FW_UPDATE:
					// It is also possible for the target not to contain a Aux processor.
					
					audState = AUD_STATE.PREPARE_TELEPROG;
					if (params.enableAudAuxFWUpdate)
					{
						log(0, "Checking for Aux FW update...");
						int stat = qualificationHandler.targetQualification(1,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Aux FW failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;

						if (audState == AUD_STATE.PREPARE_AUX_FW_UPDATE)
						{
							audState = AUD_STATE.PREPARE_TELEPROG;
							
							// Bit 4 of embeddedVoiceSessionFlags marks an Aux processor. Without
							// it the Aux update is skipped and the session goes to
							// PREPARE_TELEPROG.
							if ((ch1Info.embeddedVoiceSessionFlags & 4) > 0)
							{
								
								// Special handling of cellular update
								if((ch1Info.callType & 1) != 0 &&
										params.auxCellularUpdateAllowed)
								{
									auxFwUpdateIsCellular = true;
									
									log(0, "Note: Aux FW update will take place over the cellular interface.");
									
									// Set up special handling of native cellular update
									if((ch1Info.hwType != 2561) ||
											((ch1Info.hwType == 2561) &&
											((ch1Info.callType & 8) != 0)))
									{
										auxFwUpdateIsCellularNative = true;
									
										log(0, "Note: Aux FW update will take place over the native cellular interface.");
									}
								}
								
								// The call came in with callType bit 1 set, but the cellular
								// update is not allowed. The continue re-enters the loop with
								// PREPARE_TELEPROG, which was set above.
								if((ch1Info.callType & 1) != 0 &&
										!auxFwUpdateIsCellular)
								{
									log(0, "Target contains VoIP processor but " +
											"incoming call is via the cellular interface and " +
											"cellular update is disabled. Skipping Aux FW update.");
									
									continue;
								}

								// ERROR is preset. It is left only by a successful slave connect,
								// or by the native path, which skips the connect and checks Aux
								// power instead.
								audState = AUD_STATE.ERROR;
								
								// The native cellular flag is fixed when the link is built, so it
								// must be decided before this point.
								ipacsTcl2 = new IpacsTransmissionControlLayer(logger, "AutoUpdater[" + pos + "]: ", 1,
										0, ch1Info.auxChannel, pos, clientAdress, clientPort, txBuffer, socketNo,
										packetInterface, ipacsTcl1, auxFwUpdateIsCellularNative);
								
								// Only connect here when the update is not over native cellular.
								if(!auxFwUpdateIsCellularNative)
								{
									log(0, "Attempting to connect to Aux VoIP processor on channel: " + ch1Info.auxChannel);

									result = connectSlave(ipacsTcl2, clientAdress);
									if (result == 0)
										audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
								}
								else
								{
									audState = AUD_STATE.CHK_DSP_POWER_STATUS;
								}
							}
							else
								log(0, "Target contains no VoIP processor. Skipping Aux FW update.");
						}
					}
					break;
					
				case CHK_DSP_POWER_STATUS:
					audState = AUD_STATE.ERROR;

					log(0, "Checking Aux processor power status...");
					// ipacsTcl is ipacsTcl1, so the power query and power-up commands go over the
					// channel 1 link.
					result = bootControl(ipacsTcl, 3, 0, bootStat);
					if (result == 0)
					{
						if (bootStat[0] == 0) // Off
						{
							log(0, "Aux processor was off. Powering up.");
							log(1, "Setting Aux processor boot mode to: Default boot mode.");
							result = bootControl(ipacsTcl, 5, 0,
									bootStat);
							// A result of 6 from the boot mode command is accepted, and the
							// power-on command is still sent.
							if (result == 0 || result == 6) // Ignore if not implemented
							{
								if (result == 6)
									log(0,
											"Boot mode command not implemented in target node. Using default boot mode.");
								result = bootControl(ipacsTcl, 4,
										1, bootStat);
							}
							if (result == 0)
							{
								// WAIT_FOR_DSP_POWER polls sTimer1Flag and treats its clearing as
								// the end of this 45 second wait.
								sTimer1Set(45);
								log(0, "Waiting 45 seconds for Aux processor power up...");
								audState = AUD_STATE.WAIT_FOR_DSP_POWER;
							}
						}
						else
						{
							log(0, "Aux processor already powered on. Continuing with qualification.");
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
						}
					}
					break;
					
				case WAIT_FOR_DSP_POWER:
					// The power state is read only after the wait, so one failed query or a
					// processor that is still off goes to ERROR.
					if (!sTimer1Flag) // Timeout
					{
						log(0, "Checking Aux processor power status...");
						result = bootControl(ipacsTcl, 3, 0, bootStat);
						if (result != 0)
						{
							audState = AUD_STATE.ERROR;
							continue;
						}
						if (bootStat[0] == 0) // Off
						{
							log(0, "Aux processor power up failed. Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else
						{
							log(0, "Aux processor powered on. Continuing with qualification.");
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
						}
					}
					else
						msDelay(100);// To avoid burning CPU
					break;
					
				case PREPARE_AUX_FW_UPDATE_STEP2:
					audState = AUD_STATE.PREPARE_TELEPROG;

					// A failed info read is not an error. The node is treated as legacy with
					// default types and version 0, and result is reset to 0.
					result = readGeneralInfo(ipacsTcl2, ch2Info, 1);
					if (result == 0)
					{
						ch2Info.legacyNode = false;
						
						// When ch1 hwType is 2561, a reported type of 4097 is replaced by 4098
						// before logging and qualification.
						if(ch1Info.hwType == 
							2561)
						{
							if(ch2Info.hwType == 4097 ||
									ch2Info.swType == 4097)
							{
								log(0, "Note: Target is Careline 4G with " + 
										"incorrect VoIP hardware/software types. Emulating the " + 
										"correct info.");

								ch2Info.hwType = 4098; 
								ch2Info.swType = 4098; 
							}
						}

						String str = "HW type: " + ch2Info.hwType;
						str = str + " SW type: " + ch2Info.swType;
						// The version is packed as major<<16 | minor<<8 | patch. For example, 523
						// = 0x00020B, which reads as 0.2.11.
						int tmp = (ch2Info.version >> 16) & 0xFF;
						str = str + " SW ver: " + tmp + ".";
						tmp = (ch2Info.version >> 8) & 0xFF;
						str = str + tmp + ".";
						tmp = ch2Info.version & 0xFF;
						str = str + tmp;
						log(0, "VoIP processor hardware and software info: " + str);
					}
					else
					{
						log(0, "Info request failed. SW is probably pre 0.1.15. Using default values.");
						ch2Info.legacyNode = true;
						ch2Info.hwType = 4097;
						ch2Info.swType = 4097;
						ch2Info.version = 0;
						result = 0;
					}
					// The aux info takes the serial number from the main target, since it has no
					// serial number of its own here.
					ch2Info.serialNo = ch1Info.serialNo;

					// Enforce ver 0.2.11 as minimum version for native cellular
					if (result == 0 && auxFwUpdateIsCellularNative && 
							ch2Info.version < 523)
					{
						log(0, "Target Aux version (" + 
							IpacsProtocolRoutines.verToString(ch2Info.version) + 
							") does not meet minimum version requirements for " + 
							"native cellular update (at least ver " + 
							IpacsProtocolRoutines.verToString(523) + 
							"). Skipping update.");
						// The state stays PREPARE_TELEPROG as set above, so the Aux update is
						// skipped and the session goes on.
						result = 1;
					}

					if (result == 0)
					{
						// Both links are passed, because ipacsTcl2 was built on top of ipacsTcl1.
						result = processAuxFWUpdate(ipacsTcl1, ipacsTcl2, params);
						if (result == 5 || result == 0)
						{
							audState = AUD_STATE.PREPARE_TELEPROG;
						}
						else
							audState = AUD_STATE.ERROR;
					}
					break;
				
				case PREPARE_TELEPROG:
					audState = AUD_STATE.PREPARE_LOG_TRANSFER;
					
					if (params.enableAudTeleprog)
					{
						log(0, "Checking for Teleprog...");
						int stat = qualificationHandler.targetQualification(2,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Teleprog failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_TELEPROG;

						if (audState == AUD_STATE.PREPARE_TELEPROG)
						{
							result = processTeleProg(ipacsTcl1);

							if (result == 5 || result == 0)
							{
								audState = AUD_STATE.PREPARE_LOG_TRANSFER;
							}
							else
								audState = AUD_STATE.ERROR;
						}
					}

					break;
					
				case PREPARE_LOG_TRANSFER:
					audState = AUD_STATE.PREPARE_RAM_AREA_READ;
					if (params.enableAudLogTransfer)
					{
						log(0, "Checking for Log Transfer...");
						int stat = qualificationHandler.targetQualification(3,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Log Transfer failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_LOG_TRANSFER;

						if (audState == AUD_STATE.PREPARE_LOG_TRANSFER)
						{
							result = processLogTransfer(ipacsTcl1);

							if (result == 5 || result == 0)
							{
								audState = AUD_STATE.PREPARE_RAM_AREA_READ;
							}
							else
								audState = AUD_STATE.ERROR;
						}
					}

					break;

				case PREPARE_RAM_AREA_READ:
					audState = AUD_STATE.PREPARE_REDIRECTION;
					if (params.enableAudRamAreaRead)
					{
						log(0, "Checking for Ram area read...");
						int stat = qualificationHandler.targetQualification(5,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Ram area read failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_RAM_AREA_READ;

						if (audState == AUD_STATE.PREPARE_RAM_AREA_READ)
						{
							result = processRamAreaRead(ipacsTcl1);

							if (result == 5 || result == 0)
							{
								audState = AUD_STATE.PREPARE_REDIRECTION;
							}
							else
								audState = AUD_STATE.ERROR;
						}
					}

					break;

				case PREPARE_REDIRECTION:
					audState = AUD_STATE.DONE;
					if (params.enableAudRedirection)
					{
						log(0, "Checking for Redirection...");
						int stat = qualificationHandler.targetQualification(
								6, ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Redirection failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_REDIRECTION;

						if (audState == AUD_STATE.PREPARE_REDIRECTION)
						{
							result = processRedirection(ipacsTcl1);

							if (result == 5)
								audState = AUD_STATE.DONE;
							else if (result == 0)
								audState = AUD_STATE.DONE;
							else
								audState = AUD_STATE.ERROR;
						}
					}
					break;
				
				case ERROR:
					log(0, "processIpacsAudSession(): Operation failed! Error code: " + result);
					// The input file is closed on both exits from the loop.
					closeInputFile();
					sessionRunning = false;
					break;
					
				case DONE:
					closeInputFile();
					sessionRunning = false;
					break;
				}// End switch
			}// End while

		// Maps the last step result to the return value. 0 and 5 become 0, 4 is kept, and anything
		// else becomes 1.
		if (result != 0 && result != 5)
		{
			if (result != 4)
				result = 1;
			else
				result = 4;
		}
		else
			result = 0;

		return (result);
	}// EOF processIpacsAudSession()

	/**
	 * Rejects null, empty, '/', '\\', the platform separator, and any name that File.getName would
	 * shorten. For example "12345.txt" passes and "a/b.txt" does not.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0 && name.equals(new File(name).getName());
	}

	private enum MFU_STATE
	{
		INIT, CHECK_AUD_STATUS, INITIATE_FW_UPDATE, RESUME_FW_UPDATE, START_FW_UPDATE, PROCESS_FW_UPDATE, INIT_TARGET_RESET, ABORT_AUD, ERROR, DONE
	};

    /**
     * Runs the main FW update state machine until done or until sessionRunning is cleared. It
     * returns 0 when no update runs, 5 after the transfer and reset request, 4 when the link is
     * lost, and 1 on any other failure. Struct layout at 384: mode 0, CFG ID 5-8, sector pointer
     * 14-17, report mode 18, update type 19, error code 20, custom 21-36, new HW/SW/version 37-43,
     * previous SW/version 44-48, seed 49, attempt counter 50.
     */
    private int processMainFWUpdate(IpacsTransmissionControlLayer ipacsTcl)
    {
        int ack = 0;
        boolean done = false;
        byte[] audData = new byte[80];
        byte[] data = new byte[16384 + 32];
        int actHwType;
        int actSwType;
        int actVer;
        int previousVer;
        int actSect = 0;
        int audMode;
        int updateType;
        int resultCode;
        int targetChipType;
        int i32;
        int offs;
        int flags1;
        int flags2;
        int fwUpdateAttemptCtr = 0;
        int fwUpdateAttemptCtrTarget = 0;
        int audErrorCode = 0;
        int tmp;
        int maxCfgBytes32 = 0;
        int sectorEraseSize = 0;
        int sectorsForFirmware = 0;
        int maxCodeBufferSize = 0;
        int csum32 = 0;
        int lastDataSector = 0;
        boolean csum16LegacyBugMode = false;
        Random rand = new Random();
        char seed = 0;
        String temp;
        String temp2;
        int[] bootStat = new int[2];
        
        MFU_STATE mfuState = MFU_STATE.INIT;

        while (sessionRunning && !done)
        {
            switch (mfuState)
            {
                case INIT:
                    // Resetting the timer here makes the elapsed time logged at reset cover only
                    // this call.
                    sDurationTimerSet(0);

                    mfuState = MFU_STATE.DONE;
                    if (qualInfo.mainFwFound)
                    {
                        mfuState = MFU_STATE.CHECK_AUD_STATUS;
                    }
                    else
                    {
                        // No action. But other processes may continue with auxiliary or bootloader FW update.
                        ack = 0;
                        log(0, "No main firmware found for the target during qualification. Skipping update.");
                    }
                    break;

                case CHECK_AUD_STATUS:
                    log(2, "Checking AUD status...");
                    mfuState = MFU_STATE.ERROR;

                    // A fresh session gets 10 attempts. This is overwritten when the target's
                    // struct shows an earlier session.
                    fwUpdateAttemptCtr = 10;
                    ack = 1;

                    // First check if the target matches the file suggested by qualification.
                    if (handleMainFwFile())
                    {
                        ack = 0;
                    }
                    if (ack == 0)
                    {
                        if ((qualInfo.hwTypeMain != ch1Info.hwType) || (qualInfo.swTypeMain != ch1Info.swType))
                        {
                            // Qualification has failed. Do not allow the file to be uploaded.
                            log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
                            log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
                            log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));

                            ack = 1;
                        }
                        else
                        {
                            log(1, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
                            log(1, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
                            log(1, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
                        }
                        // Files below version 777 are rejected even when the types match.
                        if ((ack == 0) && (qualInfo.versionMain < 777))
                        {
                            // Qualification has failed. Do not allow the file to be uploaded.
                            log(0, "Error: Suggested file from qualification does not meet minimum version requirements (at least ver " + IpacsProtocolRoutines.verToString(777) + "). Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeMain + " SW type from file: " + qualInfo.swTypeMain);
                            log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));

                            ack = 1;
                        }
                    }
                    if (ack == 0)
                    {
                        // This reads the 80-byte AUD struct at 384, the same address and length
                        // INITIATE_FW_UPDATE writes. Field offsets are the same as those used when
                        // the struct is built.
                        ack = targetReadMem(ipacsTcl, 1, 384, 80, audData);
                    }
                    if (ack == 0)
                    {
                        audMode = IpacsProtocolRoutines.btoi(audData[0]);
                        log(2, "Current Auto updater mode: " + audMode);

                        updateType = IpacsProtocolRoutines.btoi(audData[19]);
                        log(2, "Current Update type code: " + updateType);

                        resultCode = IpacsProtocolRoutines.btoi(audData[20]);
                        log(2, "Current Auto updater result code: " + resultCode);

                        fwUpdateAttemptCtrTarget = IpacsProtocolRoutines.btoi(audData[50]);
                        // The cap keeps a value read back from the target from exceeding the count
                        // given to a fresh session.
                        if (fwUpdateAttemptCtrTarget > 10)
                        {
                            // Cap the attempt counter read from the target.
                            fwUpdateAttemptCtrTarget = 10;
                        }

                        // Check if there is a update session ongoing in the target.
                        if (audMode == 4)
                        {
                            // The target's counter is decremented before use. A stored 1 becomes 0
                            // and aborts with code 42, while a stored 3 becomes 2 and resumes.
                            if (updateType == 1)
                            {
                                fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                if (fwUpdateAttemptCtr > 0)
                                {
                                    fwUpdateAttemptCtr--;
                                }
                                if (fwUpdateAttemptCtr <= 0)
                                {
                                    log(0, "Detected ongoing AUD main FW update session but no more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Aborting AUD session.");
                                    audErrorCode = 42;
                                    mfuState = MFU_STATE.ABORT_AUD;
                                }
                                else
                                {
                                    log(0, "Detected ongoing AUD main FW update session, resuming operation. Attempt counter: " + fwUpdateAttemptCtr);
                                    mfuState = MFU_STATE.RESUME_FW_UPDATE;
                                }
                            }
                            else
                            {
                                log(0, "Detected ongoing Aux FW update session in target. Taking over update session for main FW update.");
                                // Leaving the marker state sends an aux session to the decision
                                // below as a fresh start. INITIATE_FW_UPDATE then overwrites the
                                // target's struct.
                                mfuState = MFU_STATE.CHECK_AUD_STATUS;
                            }
                        }
                        else if ((audMode == 6) || (audMode == 7))
                        {
                            log(0, "Detected ongoing internal AUD operation: " + audMode + " in target, skipping update.");
                            mfuState = MFU_STATE.DONE;
                        }
                        else if ((audMode == 0) || (audMode == 8))
                        {
                            mfuState = MFU_STATE.CHECK_AUD_STATUS;

                            // Check the result of the last update session.
                            actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
                            previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);

                            if (updateType == 1)
                            {
                                if (actVer == qualInfo.versionMain)
                                {
                                    // After success the state stays CHECK_AUD_STATUS, so the
                                    // update-mode decision below still runs.
                                    if ((resultCode == 1) && (ch1Info.version == actVer))
                                    {
                                        log(0, "Update to version: " + IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(previousVer) + " carried out successfully.");

                                        String deviceInfo = createDeviceInfoStr();

                                        // Remove target from the ITW list.
                                        int stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, deviceInfo);
                                        if (stat == 3)
                                        {
                                            log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                        }
                                        else
                                        {
                                            audLog(ch1Info.serialNo, "AUD_MAIN_FW_OK", 1, resultCode, deviceInfo, IpacsProtocolRoutines.verToString(previousVer), " Main FW update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " carried out successfully.");
                                            if (stat != 0)
                                            {
                                                log(0, "Error - could not remove the device from the ITW list.");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Last update attempt has failed.
                                        fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                        if (fwUpdateAttemptCtr > 0)
                                        {
                                            fwUpdateAttemptCtr--;
                                        }
                                        
                                        // A target not running the version recorded in the struct
                                        // is treated as failed with code 90, whatever result code
                                        // it stored.
                                        if (ch1Info.version != actVer)
                                        {
                                            resultCode = 90;
                                        }

                                        if ((resultCode == 36) && (previousVer < 534))
                                        {
                                            // CSUM16 calculation bug in target.
                                            log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " failed with CSUM16 calculation failure after update.");
                                            log(0, "This is due to the CSUM16 calculation bug which was corrected in version: " + IpacsProtocolRoutines.verToString(534) + " and upwards.");
                                            if (fwUpdateAttemptCtr > 0)
                                            {
                                                log(0, "Restarting update. It will not fail due to CSUM16 the second time. Attempt counter: " + fwUpdateAttemptCtr);
                                                mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                                            }
                                        }
                                        else
                                        {
                                            log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " failed. Error code: " + resultCode);
                                            if (fwUpdateAttemptCtr > 0)
                                            {
                                                // Try restart.
                                                log(0, "Restarting main FW update. Attempt counter: " + fwUpdateAttemptCtr);
                                                mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                                            }
                                        }
                                        if (fwUpdateAttemptCtr <= 0)
                                        {
                                            String deviceInfo = createDeviceInfoStr();

                                            // No more attempts. Remove target from the ITW list and log the failure.
                                            int stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, deviceInfo);
                                            if (stat == 3)
                                            {
                                                log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                            }
                                            else
                                            {
                                                audLog(ch1Info.serialNo, "AUD_MAIN_FW_ERROR", 1, resultCode, deviceInfo, IpacsProtocolRoutines.verToString(previousVer), "Main FW update to version: " + IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(previousVer) + " failed. No more attempts. Error code last attempt: " + resultCode);
                                                if (stat != 0)
                                                {
                                                    log(0, "Error - could not remove the device from the ITW list.");
                                                }
                                            }
                                            // Forced mode ignores an exhausted counter, resets it
                                            // to 10 and starts a new session.
                                            if (qualInfo.mainFwUpdateMode == 4)
                                            {
                                                log(0, "No more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));
                                                log(0, "However Forced update mode is selected. Initializing new AUD session.");
                                                fwUpdateAttemptCtr = 10;
                                                mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                                            }
                                            else
                                            {
                                                log(0, "No more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Bailing out.");
                                                mfuState = MFU_STATE.DONE;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Older. Just ignore it.
                                    log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + IpacsProtocolRoutines.verToString(actVer));
                                }
                            }
                        }
                        else
                        {
                            mfuState = MFU_STATE.CHECK_AUD_STATUS;
                        }
                    }
                    // Within this case, CHECK_AUD_STATUS and RESUME_FW_UPDATE act only as markers
                    // for "go on to the update-mode decision". The block below always replaces
                    // them, so the case never loops back on itself. Retries after a failed attempt
                    // set INITIATE_FW_UPDATE directly and skip this decision.
                    if ((mfuState == MFU_STATE.CHECK_AUD_STATUS) || (mfuState == MFU_STATE.RESUME_FW_UPDATE))
                    {
                        // Decide if to start a main FW update session.
                        MFU_STATE mfuAction = MFU_STATE.INITIATE_FW_UPDATE;
                        if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                        {
                            mfuAction = MFU_STATE.RESUME_FW_UPDATE;
                        }

                        mfuState = MFU_STATE.DONE;
                        if (qualInfo.mainFwUpdateMode == 1)
                        {
                            log(0, "Update mode: Always. Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
                            mfuState = mfuAction;
                        }
                        else if (qualInfo.mainFwUpdateMode == 4)
                        {
                            // Forced update. Update regardless.
                            log(0, "Update mode: Forced. Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
                            mfuState = mfuAction;
                        }
                        else if (qualInfo.mainFwUpdateMode == 2)
                        {
                            // Upload will occur if a newer FW version exist.
                            if (ch1Info.version < qualInfo.versionMain)
                            {
                                log(0, "Update mode: Upgrade. Newer firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") found. Starting update.");
                                mfuState = mfuAction;
                            }
                            else
                            {
                                log(0, "Update mode: Upgrade. Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") is newer or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
                            }
                        }
                        else if (qualInfo.mainFwUpdateMode == 3)
                        {
                            // Upload will occur if an older FW version exist.
                            if (ch1Info.version > qualInfo.versionMain)
                            {
                                log(0, "Update mode: Downgrade. Older firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") foumd. Starting update.");
                                mfuState = mfuAction;
                            }
                            else
                            {
                                log(0, "Update mode: Downgrade. Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") is older or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
                            }
                        }
                        else if (qualInfo.mainFwUpdateMode == 0)
                        {
                            if (mfuAction == MFU_STATE.RESUME_FW_UPDATE)
                            {
                                // Resume an ongoing session even without an update mode.
                                log(0, "Update mode: None. But detected ongoing Main FW update session for the target. Resuming current update.");
                                mfuState = mfuAction;
                            }
                            else
                            {
                                // No update.
                                log(0, "Update mode: None and no ongoing Main FW update session for the target. No Main FW update will be carried out.");
                            }
                        }
                        else
                        {
                            log(0, "Error: No update action defined by qualification. Bailing out.");
                            mfuState = MFU_STATE.ERROR;
                        }
                    }
                    break;

                case INITIATE_FW_UPDATE:
                    log(2, "Initializing for main FW update...");
                    mfuState = MFU_STATE.ERROR;

                    String deviceInfo = createDeviceInfoStr();

                    // Register the device serial number in the ITW (In The Works) list.
                    int stat = itwHandler.handleList(pos, 1, 1, ch1Info.serialNo, deviceInfo);
                    if (stat == 0)
                    {
                        // Build AUD data.
                        for (i32 = 0; i32 < 80; i32++)
                        {
                            audData[i32] = 0;
                        }

                        audData[0] = 0; // Mode. Set after the struct has been written.

                        audData[5] = 1; // CFG ID MSB.
                        audData[6] = 0x11; // CFG ID.
                        audData[7] = '0'; // CFG ID.
                        audData[8] = 'w'; // CFG ID LSB.
                        audData[9] = 0; // Customer ID MSB.
                        audData[10] = 0; // Customer ID.
                        audData[11] = 0; // Customer ID.
                        audData[12] = 0; // Customer ID LSB.
                        audData[13] = 0; // Alarm report route length.
                        audData[14] = 0; // First sector MSB.
                        audData[15] = 0; // First sector.
                        audData[16] = 0; // First sector.
                        audData[17] = 0; // First sector LSB.

                        // The reporting mode stored in byte 18 follows postProcessingEventType: 2
                        // and 3 for the two matched alarm types, and 1 otherwise.
                        if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14])
                        {
                            log(2, "Setting reporting mode to report via Periodic Test Alarm.");
                            audData[18] = 2;
                        }
                        else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[43])
                        {
                            log(2, "Setting reporting mode to report via Online Update.");
                            audData[18] = 3;
                        }
                        else
                        {
                            log(2, "Setting reporting mode to report via Online Poll.");
                            audData[18] = 1;
                        }

                        audData[19] = 1;  // Update type.
                        audData[20] = 0; // AUD error code.

                        // Custom data.
                        for (i32 = 0; i32 < 16; i32++)
                        {
                            audData[21 + i32] = 0;
                        }

                        IpacsProtocolRoutines.itobBuff(audData, 37, qualInfo.hwTypeMain, 2); // New HW type.
                        IpacsProtocolRoutines.itobBuff(audData, 39, qualInfo.swTypeMain, 2); // New SW type.
                        IpacsProtocolRoutines.itobBuff(audData, 41, qualInfo.versionMain, 3); // New version.
                        IpacsProtocolRoutines.itobBuff(audData, 44, ch1Info.swType, 2); // Previous SW type.
                        IpacsProtocolRoutines.itobBuff(audData, 46, ch1Info.version, 3); // Previous version.
                        // A drawn 0 becomes 1, so the seed is always in 1-255.
                        tmp = rand.nextInt(256); // Range 0-255
                        if (tmp == 0)
                        {
                            tmp = 1;
                        }
                        audData[49] = (byte)tmp; // Seed. Can be any value between 1-255.
                        audData[50] = (byte)fwUpdateAttemptCtr; // Attempt counter.

                        // Write to EEPROM.
                        ack = targetWriteEE(ipacsTcl, 384, 80, audData, 0);
                    }
                    else
                    {
                        ack = 1;

                        if (stat == 2)
                        {
                            log(0, "ITW list is full! Skipping update.");
                        }
                        else
                        {
                            log(0, "Error - could not add the device to the ITW list. Skipping update.");
                        }
                    }
                    // The 80-byte write above leaves the mode byte at 0. Only this separate 1-byte
                    // write turns it to 4, so a struct that was only partly written is never
                    // marked as an ongoing session.
                    if (ack == 0)
                    {
                        audData[0] = 4;
                        ack = targetWriteEE(ipacsTcl, 384, 1, audData, 0);
                    }
                    if (ack == 0)
                    {
                        // Clear 20 bytes at EEPROM address 118.
                        for (i32 = 0; i32 < 20; i32++)
                        {
                            data[i32] = 0;
                        }
                        ack = targetWriteEE(ipacsTcl, 118, 20, data, 0);
                    }
                    if (ack == 0)
                    {
                        // Clear 20 bytes at manufacturing EEPROM address 284.
                        for (i32 = 0; i32 < 20; i32++)
                        {
                            data[i32] = 0;
                        }
                        ack = targetWriteMfgEE(ipacsTcl, 284, 20, data, 0);
                    }

                    if (ack == 0)
                    {
                        log(0, "Starting main FW update to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " for target: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " + ch1Info.swType + " Current version: " + IpacsProtocolRoutines.verToString(ch1Info.version));

                        deviceInfo = createDeviceInfoStr();
                        audLog(ch1Info.serialNo, "AUD_MAIN_FW_START", 1, 0, deviceInfo, IpacsProtocolRoutines.verToString(qualInfo.versionMain), "Starting Main FW update from version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + " to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));

                        mfuState = MFU_STATE.START_FW_UPDATE;
                    }
                    break;

                case RESUME_FW_UPDATE:
                    log(2, "Resuming main FW update...");

                    // audData still holds the struct read in CHECK_AUD_STATUS, the only state that
                    // leads here.
                    audMode = IpacsProtocolRoutines.btoi(audData[0]);
                    actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
                    previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);

                    if (audMode != 4)
                    {
                        log(0, "Error: Detected invalid mode: " + audMode + " when resuming update to version: " + IpacsProtocolRoutines.verToString(actVer) + ". Skipping resume and starting over.");
                        mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                    }
                    if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                    {
                        if ((IpacsProtocolRoutines.btoi(audData[5]) != 1) || (IpacsProtocolRoutines.btoi(audData[6]) != 0x11) || (IpacsProtocolRoutines.btoi(audData[7]) != '0') || (IpacsProtocolRoutines.btoi(audData[8]) != 'w'))
                        {
                            log(0, "Error: Invalid CFG ID: 0x" + IpacsProtocolRoutines.bytesToHex(audData, 5, 4) + " detected when resuming update to version: " + IpacsProtocolRoutines.verToString(actVer) + ". Skipping resume and starting over.");
                            mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }
                    if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                    {
                        actHwType = IpacsProtocolRoutines.btoiBuff(audData, 37, 2);
                        actSwType = IpacsProtocolRoutines.btoiBuff(audData, 39, 2);
                        actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);

                        if ((actHwType != qualInfo.hwTypeMain) || (actSwType != qualInfo.swTypeMain) || (actVer != qualInfo.versionMain))
                        {
                            log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
                            log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + actHwType);
                            log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + actSwType);
                            log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Version from target: " + IpacsProtocolRoutines.verToString(actVer));
                            mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                        }
                        if ((actHwType != ch1Info.hwType) || (actSwType != ch1Info.swType))
                        {
                            log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
                            log(0, "Target HW type: " + ch1Info.hwType + " HW type in code previously downloaded: " + actHwType);
                            log(0, "Target SW type: " + ch1Info.swType + " SW type in code previously downloaded: " + actSwType);
                            log(0, "Target version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + " Version of code previously downloaded: " + IpacsProtocolRoutines.verToString(actVer));
                            mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }

                    if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                    {
                        log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte)fwUpdateAttemptCtr;
                        // The counter goes to 434 (384 + 50), the attempt-counter byte of the AUD
                        // struct, and is already decremented for this attempt.
                        ack = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                        if (ack == 0)
                        {
                            mfuState = MFU_STATE.START_FW_UPDATE;
                        }
                        else
                        {
                            mfuState = MFU_STATE.ERROR;
                        }
                    }
                    break;

                case START_FW_UPDATE:
                    log(2, "Starting main FW update session...");
                    
                    audErrorCode = 70;

                    ack = readConfigInfo(ipacsTcl, 2, data);    // Read data flash1 device info.
                    if (ack != 0)
                    {
                        audErrorCode = 70;
                        mfuState = MFU_STATE.ABORT_AUD;
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        targetChipType = IpacsProtocolRoutines.btoi(data[0]);
                        log(1, "Data Flash 1 chip type reported by target: " + targetChipType);

                        maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
                        log(1, "Data Flash1 memory size reported by target: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));

                        // Look up device info (ID: targetChipType) which is used for target.
                        tmp = IpacsProtocolRoutines.scanInfoTable(targetWriteInfo, targetChipType);
                        if (tmp >= 0)
                        {
                            sectorEraseSize = targetWriteInfo[tmp][2];
                            log(1, "Sector erase size for Data Flash1 device in target: " + sectorEraseSize);
                        }
                        else
                        {
                            // Unsupported chip type for Data Flash 1.
                            log(0, "Unsupported Data Flash 1 chip type: " + targetChipType + ". Aborting AUD session.");
                            audErrorCode = 68;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        tmp = IpacsProtocolRoutines.scanInfoTable(targetHWSupportList, ch1Info.hwType);
                        if (tmp >= 0) // Save stuff for later.
                        {
                            sectorsForFirmware = targetHWSupportList[tmp][1];

                            maxCodeBufferSize = targetHWSupportList[tmp][3] * 256;

                            log(1, "Sectors for firmware for the target: " + sectorsForFirmware);
                            log(2, "Max code buffer size requirement: 0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4));

                            // maxCodeBufferSize is the table entry times 256 and must fit in
                            // mainFwBuff, because the encoding and checksum loops index it up to
                            // that length.
                            if (maxCodeBufferSize > mainFwBuff.length)
                            {
                                log(0, "Max code buffer size requirement (0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4) + ") exceeds actual code buffer size (0x" + IpacsProtocolRoutines.intToHex(mainFwBuff.length, 4) + "). Aborting AUD session.");
                                audErrorCode = 70;
                                mfuState = MFU_STATE.ABORT_AUD;
                            }
                        }
                        else
                        {
                            // Unsupported HW type.
                            log(0, "Unsupported HW type: " + ch1Info.hwType + ". Aborting AUD session.");
                            audErrorCode = 69;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        // Check if the current target has an old software version and set a work around for the known CSUM16 legacy bug.
                        previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);

                        // The 534 threshold must match the one used when CHECK_AUD_STATUS reads
                        // result code 36. Here previousVer comes from the struct built on a fresh
                        // start, or from the one read back on a resume.
                        if (previousVer < 534)
                        {
                            log(0, "Current target SW contains the CSUM16 bug. Salting image to foil the bug.");
                            csum16LegacyBugMode = true;

                            // Legacy mode drops the last sector before the CSUM16 is computed, and
                            // the normal-mode subtraction below is skipped. Either way the encoded
                            // and checksummed length ends one sector short. For example, a table
                            // entry of 64 gives 16384 bytes, of which 16256 are used.
                            maxCodeBufferSize -= 128;

                            // Add a CSUM16 to the firmware image.
                            int csum16 = calcCsum(mainFwBuff, maxCodeBufferSize);

                            log(2, "Adding new CSUM16 to file: " + csum16);

                            mainFwBuff[4107] = IpacsProtocolRoutines.itob(csum16, 0);
                            mainFwBuff[4108] = IpacsProtocolRoutines.itob(csum16, 1);
                        }

                        int ffLimit = calcFFLimit(mainFwBuff, 0, maxCodeBufferSize);
                        log(2, "FF limit calculated for the code buffer: " + ffLimit);

                        // CSUM32 covers the plain image, after the CSUM16 salt but before
                        // encoding, and travels to the target in the CFLASH record. Moving it
                        // after the encoding loop would change the value the record carries.
                        csum32 = calcCsum32(0, maxCodeBufferSize, mainFwBuff); // Calculate before encrypting.
                        log(2, "CSUM32 calculated for the code buffer: " + csum32);

                        lastDataSector = findLastDataSector(sectorsForFirmware, 128, mainFwBuff);

                        log(0, "Last data sector is: " + lastDataSector);

                        // Check that the data fits in the flash memory.
                        tmp = maxCfgBytes32 / 128;
                        // The flash holds maxCfgBytes32 / 128 sectors, and the last one is kept
                        // free. For example, 262144 bytes gives 2048 sectors, so lastDataSector
                        // may be at most 2047.
                        if (tmp > 0)
                        {
                            tmp--; // Exclude the last sector.
                        }
                        if (lastDataSector > tmp)
                        {
                            log(0, "Error - File contains more sectors to write (" + lastDataSector + ") than available (" + tmp + ") in the flash memory.");
                            log(0, "File size must be reduced to be able to fit all data in the external flash.");
                            audErrorCode = 70;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }                        
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        if (!csum16LegacyBugMode)
                        {
                            // In normal mode the last sector is excluded as well.
                            maxCodeBufferSize -= 128;
                        }

                        // Encrypt flash memory contents.
                        i32 = 0;
                        // On a fresh session the seed is the one just generated. On a resume it is
                        // the seed stored in the target, so the resumed sectors use the same keys
                        // as the sectors already written.
                        seed = (char)audData[49];
                        log(2, "Encrypting firmware contents. Initial seed: " + (int)seed);
                        while (i32 < maxCodeBufferSize)
                        {
                            // Each 128-byte block is encoded with its own key: the seed plus the
                            // block index, masked to 8 bits, with 0 bumped to 1. For example, seed
                            // 250 at i32 768 (block 6) gives 256 & 0xFF = 0, which becomes key 1.
                            // The mask also drops the high bits that the byte-to-char cast adds
                            // when the stored seed is above 127.
                            char tmpChar = (char)((seed + (i32 >> 7)) & 0xFF); // Mask to remain under 256.

                            if (tmpChar == 0)
                            {
                                tmpChar = 1;
                            }
                            
                            IpacsProtocolRoutines.encodeOrDecodeBufferSTT(mainFwBuff, i32, 5, tmpChar, 128);

                            temp = "";
                            temp = temp + IpacsProtocolRoutines.intToHex(i32, 4);
                            for (int i = 0; i < 128; i++)
                            {
                                temp2 = temp + " " + IpacsProtocolRoutines.byteToHex(mainFwBuff[i32 + i]);
                                temp = temp2;
                            }

                            log(5, "FW buffer after encryption: " + temp);

                            i32 += 128;
                        }
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        // Read the next sector pointer from the AUD data.
                        actSect = IpacsProtocolRoutines.btoiBuff(audData, 14, 4);
                        log(1, "Reading next sector pointer: " + actSect);

                        mfuState = MFU_STATE.PROCESS_FW_UPDATE;
                    }
                    break;

                case PROCESS_FW_UPDATE:
                    // Here the main part of the firmware update transfer takes place.
                    {
                        offs = actSect * 128;

                        // The CFLASH record goes to sector 0 only after every other sector is
                        // done, so the record is present only once the whole image has been
                        // transferred. It holds a fixed 4-byte marker, then the last data sector
                        // (bytes 4-5), the seed (6), CSUM32 (7-10), HW and SW type low byte first
                        // (32-35), and 0xFE at byte 42 in legacy mode. Every other byte stays
                        // 0xFF.
                        if ((actSect >= sectorsForFirmware) || (offs >= maxCfgBytes32))
                        {
                            // All done...
                            log(0, "Firmware transfer completed.");
                            
                            // Write CFLASH restart info as the very last operation.

                            for (i32 = 0; i32 < 43; i32++)
                            {
                                data[i32] = (byte)0xFF; // Fill up rest of buffer.
                            }

                            data[0] = (byte)0x98;
                            data[1] = 4;
                            data[2] = 0x12;
                            data[3] = (byte)0x96;
                            IpacsProtocolRoutines.itobBuff(data, 4, lastDataSector, 2); // Store last data sector position.
                            data[6] = (byte)(seed & 0xFF); // The seed used for flash content encoding.
                            IpacsProtocolRoutines.itobBuff(data, 7, csum32, 4); // CSUM32.

                            data[32] = (byte)(qualInfo.hwTypeMain & 0xFF);
                            data[33] = (byte)((qualInfo.hwTypeMain >> 8) & 0xFF);
                            data[34] = (byte)(qualInfo.swTypeMain & 0xFF);
                            data[35] = (byte)((qualInfo.swTypeMain >> 8) & 0xFF);
                            
                            if (csum16LegacyBugMode)
                            {
                                data[42] = (byte)0xFE;
                            }

                            // Write the CFLASH data to sector 0.
                            log(0, "Writing CFLASH area to sector 0...");
                            log(1, "Enabling write protection after write to sector 0.");
                            flags1 = 5;
                            flags2 = 16;

                            // ack 4 means the link is lost. It goes straight to ERROR, because
                            // ABORT_AUD could not write to the target anyway.
                            ack = targetWriteMemBlock(ipacsTcl, 2, flags1, flags2, 0, 43, data, 0, true, 4);

                            if (ack == 0)
                            {
                                mfuState = MFU_STATE.INIT_TARGET_RESET;
                            }
                            else if (ack == 4)
                            {
                                // Lost link to target. Just bail out.
                                log(0, "Connection lost when writing CFLASH sector 0. Bailing out.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ERROR;
                            }
                            else
                            {
                                // Error along the way.
                                log(0, "Error when writing CFLASH sector 0. Aborting AUD session.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ABORT_AUD;
                            }

                            break;
                        }

                        // Process next sector.
                        flags1 = 5;
                        flags2 = 0x00;
                        if (sectorEraseSize > 0)
                        {
                            // A sector is erased only when its byte offset starts an erase unit.
                            // For example, with an erase size of 4096 that is every 32nd sector
                            // (offs 0, 4096, 8192, ...).
                            if ((offs % sectorEraseSize) == 0)
                            {
                                log(1, "Erasing at sector: " + actSect);
                                flags2 |= 0x03; // Erase sector or block before writing contents.
                            }
                        }
                        else
                        {
                            log(0, "Error: No sector erase size supplied for target Data Flash1 memory device. Aborting AUD session.");
                            audErrorCode = 62;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }

                        if (mfuState == MFU_STATE.PROCESS_FW_UPDATE)
                        {
                            if (actSect <= lastDataSector)
                            {
                                log(0, "Main FW update: programming sector: " + actSect);
                            }
                            else
                            {
                                log(1, "Main FW update: empty sector: " + actSect + ". Skipping unnecessary write.");
                            }

                            if (actSect == 0)
                            {
                                // Sector 0 only holds the CFLASH data, which is written last.
                                log(1, "Removing write protection at sector: " + actSect);
                                flags2 |= 0x08;
                                // Sector 0 gets no data here, only the flags to remove write
                                // protection and erase. Its content is written last as the CFLASH
                                // record.
                                ack = targetWriteMemBlock(ipacsTcl, 2, 0, flags2, 0, 0, mainFwBuff, 0, true, 4);
                            }
                            else if (actSect <= lastDataSector)
                            {
                                // Sector n holds buffer bytes starting at (n - 1) * 128, because
                                // sector 0 is kept for the CFLASH record. For example, sector 5
                                // has offs 640 and takes buffer bytes 512 to 639.
                                ack = targetWriteMemBlock(ipacsTcl, 2, flags1, flags2, offs, 128, mainFwBuff, offs - 128, true, 4);
                            }
                            else if ((flags2 & 0x1F) > 0)
                            {
                                // Empty sector: erase only, no data written.
                                ack = targetWriteMemBlock(ipacsTcl, 2, 0, flags2, offs, 0, mainFwBuff, offs - 128, true, 4);
                            }

                            if (ack == 0)
                            {
                                actSect++;

                                // Store next sector every 16 sectors in EEPROM.
                                if (((actSect <= lastDataSector) && (actSect % 16) == 0) || (actSect >= sectorsForFirmware))
                                {
                                    log(0, "Main FW update: saving next sector pointer: " + actSect);
                                    IpacsProtocolRoutines.itobBuff(data, 0, actSect, 4);
                                    ack = targetWriteEE(ipacsTcl, 398, 4, data, 0);
                                    if (ack != 0)
                                    {
                                        log(0, "Error when storing next sector pointer. Aborting AUD session.");
                                        audErrorCode = 62;
                                        mfuState = MFU_STATE.ABORT_AUD;
                                    }
                                }
                            }
                            else if (ack == 4)
                            {
                                // Lost link to target. Just bail out.
                                log(0, "Connection lost when writing sector: " + actSect + ". Bailing out.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ERROR;
                            }
                            else
                            {
                                // Error along the way.
                                log(0, "Error when writing sector: " + actSect + ". Aborting AUD session.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ABORT_AUD;
                            }
                        }
                        break;
                    }

                case INIT_TARGET_RESET:
                    log(2, "Initializing for target reset...");

                    // Mode 6 is one of the values CHECK_AUD_STATUS treats as an ongoing internal
                    // AUD operation, so later calls skip the target while it holds that mode.
                    data[0] = 6;
                    ack = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    if (ack == 0)
                    {
                        log(0, "Successfully initialized target reset. AUD operation ends.");

                        tmp = sDurationTimerGet();
                        // The timer value is treated as seconds. For example, 125 is logged as 2m,
                        // 5s.
                        log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");

                        ack = 5;
                        mfuState = MFU_STATE.DONE;
                    }
                    else
                    {
                        log(0, "Failed to initialize target reset. AUD operation failed!");
                        mfuState = MFU_STATE.ERROR;
                    }
                    break;

                case ABORT_AUD:
                    log(0, "Aborting AUD session...");
                    
                    if (ack == 4)
                    {
                        log(0, "Connection to target lost. Abort failed!");
                    }
                    else
                    {
                        log(0, "Storing error code: " + audErrorCode);
                        
                        // The abort writes go into the AUD struct at 384: error code at 404 (384 +
                        // 20), CFG ID at 389 (384 + 5), attempt counter at 434 (384 + 50), and
                        // mode at 384 last. Each write runs only if the one before it succeeded.
                        // If the abort stops part way, the mode stays 4 with a zeroed CFG ID, and
                        // the CFG ID check on resume then forces a fresh start.
                        data[0] = (byte)audErrorCode;
                        ack = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                        if (ack == 0)
                        {
                            log(1, "Erasing config ID...");
                            
                            for (i32 = 0; i32 < 4; i32++)
                            {
                                data[i32] = 0;
                            }
                            ack = targetWriteEE(ipacsTcl, 389, 4, data, 0); // CFG ID in the AUD struct.
                        }
                        if (ack == 0)
                        {
                            // Store attempt counter.
                            log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
                            data[0] = (byte)fwUpdateAttemptCtr;
                            ack = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                        }
                        if (ack == 0)
                        {
                            log(1, "Setting IDLE mode.");
                            data[0] = 0;
                            ack = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                        }
                    }
                    mfuState = MFU_STATE.ERROR;
                    break;

                case ERROR:
                    log(0, "AUD operation failed! Error code: " + audErrorCode);
                    // Failures return 1 unless the link was lost (4).
                    if ((ack != 1) && (ack != 4))
                    {
                        ack = 1;
                    }
                    done = true;
                    break;

                default:
                    // DONE keeps 0 (no update run), 1, 4 and 5 (transfer finished and reset
                    // requested). Any other value becomes 1.
                    if ((ack != 0) && (ack != 1) && (ack != 5) && (ack != 4))
                    {
                        ack = 1;
                    }
                    done = true;
                    break;
            }
        }
        
        // A session stopped from outside always reports 1, even if the last step succeeded.
        if (!sessionRunning)
        {
            ack = 1;
        }
        
        return ack;
    }
    

    private enum AFU_STATE
    {
        INIT,
        CHECK_AUD_STATUS,
        INITIATE_FW_UPDATE,
	   	RESUME_FW_UPDATE,
		START_FW_UPDATE,
		PROCESS_FW_UPDATE,
		INIT_CSUM_CALC,
		CHK_CSUM_CALC,
		WRITE_DONE,
		INIT_UPDATE_REPORT,
		ABORT_AUD,
        ERROR,
        DONE
    }

    /**
     * Runs the Aux FW update as a state machine over two channels: ipacsTcl for the update record
     * and boot control, ipacsTcl2 for flash transfer and checksum. Returns 0 when no update is
     * done, 1 on error, 4 on connection loss, and 5 when the transfer finished and the report is
     * scheduled.
     */
    private int processAuxFWUpdate(IpacsTransmissionControlLayer ipacsTcl, IpacsTransmissionControlLayer ipacsTcl2, IpacsServerParameters params) {
        int result = 0;
        boolean done = false;
        // Mirror of the 80-byte record at EE offset 384. Byte 0 is the mode, 5..8 the config ID,
        // 14..17 the next sector pointer, 19 the update type, 20 the result code, 37..48 the types
        // and versions, and 50 the attempt counter.
        byte[] audData = new byte[80];
        // Shared scratch buffer for config info, checksum replies and single EE writes. Each use
        // overwrites the previous contents.
        byte[] data = new byte[16416];
        byte[] auxFwBuff = null; //Buffer holding the current sector of the Aux FW.
        byte[] auxFwBuff2 = null; //Buffer holding the current sector of the Aux FW.
        int fwUpdateAttemptCtr = 0;
        int fwUpdateAttemptCtrTarget = 0;
        int audErrorCode = 0;
        int maxCfgBytes32 = 0;
        int sectorEraseSize = 0;
        int sectorsForFirmware = 0;
        int actSect = 0;
        int sector = 0;
        int berCsum32 = 0;
        boolean auxFwReadDone = false;
        int auxLocalProfileIndex = 0;
        // Profile levels indexed by auxLocalProfileIndex. Demotion only moves the index downward.
        final int auxResProfileTable[] = {0, 3, 6};
        final int INITIAL_AUX_LOCAL_PROFILE_INDEX = 2;
        String str = "";

        int bootStat[] = new int[2];
        AFU_STATE afuState = AFU_STATE.INIT;
        // Each pass handles one state. Clearing sessionRunning ends the loop at the next pass, and
        // also ends the sector write loop.
        while (sessionRunning && !done) {
            switch (afuState) {
                case INIT:
                    // Starts the duration reported when the update report is initialized.
                    sDurationTimerSet(0);
                    afuState = AFU_STATE.DONE;
                    if (qualInfo.auxFwFound) {
                        afuState = AFU_STATE.CHECK_AUD_STATUS;
                    } else {
                        result = 0;
                        log(0, "No AUX firmware found for the target during qualification. Skipping update.");
                    }
                    break;
                case CHECK_AUD_STATUS:
                    log(2, "Checking AUD status...");
                    // ERROR is the fallback if the file or target checks below fail.
                    afuState = AFU_STATE.ERROR;
                    // Fresh attempt budget, which is also the ceiling applied to the counter read
                    // from the target.
                    fwUpdateAttemptCtr = 20;

                    //Read AUX firmware file.
                    result = handleAuxFwFile();

                    //Compare version between file and target.
                    if (result == 0) {
                        // Types must match the running Aux target exactly. The version check below
                        // runs only if they do.
                        if (qualInfo.hwTypeAux != ch2Info.hwType || qualInfo.swTypeAux != ch2Info.swType) {
                            log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + ch2Info.hwType);
                            log(0, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + ch2Info.swType);
                            log(0, "Version from file: " + verToString(qualInfo.versionAux) + " Version from target: " + verToString(ch2Info.version));
                            result = 1;
                        } else {
                            log(1, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + ch2Info.hwType);
                            log(1, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + ch2Info.swType);
                            log(1, "Version from file: " + verToString(qualInfo.versionAux) + " Version from target: " + verToString(ch2Info.version));
                        }

                        if (result == 0 && qualInfo.versionAux < 519) {
                            log(0, "Error: Suggested file from qualification does not meet minimum version requirements (at least ver " + verToString(519) + "). Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeAux + " SW type from file: " + qualInfo.swTypeAux);
                            log(0, "Version from file: " + verToString(qualInfo.versionAux));
                            result = 1;
                        }
                    }

                    //Read current AUD mode.
                    if (result == 0) {
                        //Read AUD status/mode from target.
                        result = targetReadMem(ipacsTcl, 1, 384, 80, audData);
                    }

                    //Handle AUD result.
                    if (result == 0) {
                        //Extract current AUD mode.
                        int audMode = btoi(audData[0]);
                        log(2, "Current Auto updater mode: " + audMode);

                        //Extract update type.
                        int updateType = btoi(audData[19]);
                        log(2, "Current Update type code: " + updateType);

                        //Extract current AUD result code.
                        int resultCode = btoi(audData[20]);
                        log(2, "Current Auto updater result code: " + resultCode);

                        //Extract write attempt counter.
                        fwUpdateAttemptCtrTarget = btoi(audData[50]);
                        // The clamp keeps a corrupt byte from granting more than the fresh budget
                        // of 20 attempts.
                        if (fwUpdateAttemptCtrTarget > 20) {
                            fwUpdateAttemptCtrTarget = 20; //For safety.
                        }

                        //Check if there is already an ongoing AUD operation in the target.
                        if (audMode == 4) {
                            if (updateType == 2) {
                                //Ongoing AUD Aux FW update detected. Resume if we havn't exceeded max number of attempts.
                                fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                // The target counter already counts this attempt, so a stored
                                // value of 1 leaves 0 and aborts. A stored 0 also aborts.
                                if (fwUpdateAttemptCtr > 0) {
                                    fwUpdateAttemptCtr--; //Decrease counter for this attempt.
                                }
                                if (fwUpdateAttemptCtr <= 0) {
                                    log(0, "Detected ongoing AUD Aux FW update session but no more attempts left for updating to version: " + verToString(qualInfo.versionAux) + ". Aborting AUD session.");
                                    audErrorCode = 42;
                                    afuState = AFU_STATE.ABORT_AUD; //Abort current AUD session.
                                } else {
                                    log(0, "Detected ongoing AUD Aux FW update session, resuming operation. Attempt counter: " + fwUpdateAttemptCtr);
                                    afuState = AFU_STATE.RESUME_FW_UPDATE;
                                }
                            } else {
                                if (params.enableAudFWUpdate) {
                                    log(0, "Detected ongoing main FW update operation, skipping Aux FW update.");
                                    afuState = AFU_STATE.DONE; //Normal situation - don't do any more checks.
                                } else {
                                    log(0, "Detected ongoing main FW update in target, but main FW update is currently not enabled. Taking over update session.");
                                    // Staying in CHECK_AUD_STATUS sends this through the mode
                                    // decision below, which normally leads to INITIATE_FW_UPDATE
                                    // and overwrites the main update's block.
                                    afuState = AFU_STATE.CHECK_AUD_STATUS;
                                }
                            }
                        } else if (audMode == 6 || audMode == 7) {
                            log(0, "Detected ongoing internal AUD operation: " + audMode + " in target, skipping update.");
                            afuState = AFU_STATE.DONE;
                        } else if (audMode == 0 || audMode == 8) {
                            //IDLE phase detected, possibly with previous AUD result.
                            //Check if update was successful on the latest AUD attempt.
                            afuState = AFU_STATE.CHECK_AUD_STATUS;
                            int actVer = btoiBuff(audData, 41, 3);
                            int previousVer = btoiBuff(audData, 46, 3);
                            if (updateType == 2) {
                                //Aux version check...
                                if (actVer == qualInfo.versionAux) {
                                    //Same version as this attempt. Check result code.
                                    if (resultCode == 1 && ch2Info.version == actVer) {
                                        log(0, "Update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " carried out successfully.");

                                        str = createDeviceInfoStr();
                                        int stat = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
                                        // Per the log text, 3 means the device was not on the ITW
                                        // list, so the result is not logged again as a new
                                        // outcome.
                                        if (stat == 3) {
                                            log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                        } else {
                                            audLog(ch1Info.serialNo, "AUD_AUX_FW_OK", 2, resultCode, str, verToString(previousVer), "Aux FW update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " carried out successfully.");
                                            if (stat != 0) {
                                                log(0, "Error - could not remove the device from the ITW list.");
                                            }
                                        }

                                    } else {
                                        //Update failed for this attempt. Check attempts left.
                                        fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                        if (fwUpdateAttemptCtr > 0) {
                                            fwUpdateAttemptCtr--; //Decrease counter for this attempt.
                                        }
                                        if (ch2Info.version != actVer) {
                                            resultCode = 90; //Version does not match suggested version, even if the target reports a result code of "success".
                                        }
                                        log(0, "Update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " failed. Error code: " + resultCode);
                                        if (fwUpdateAttemptCtr > 0) {
                                            log(0, "Restarting Aux FW update. Attempt counter: " + fwUpdateAttemptCtr);
                                            // Setting INITIATE_FW_UPDATE here skips the update
                                            // mode decision below, so a retry after a failed
                                            // attempt starts regardless of mode.
                                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                                        }
                                        if (fwUpdateAttemptCtr <= 0) {
                                            str = createDeviceInfoStr();
                                            int stat = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
                                            if (stat == 3) {
                                                log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                            } else {
                                                audLog(ch1Info.serialNo, "AUD_AUX_FW_ERROR", 2, resultCode, str, verToString(previousVer), "Aux FW update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " failed. No more attempts. Error code last attempt: " + resultCode);
                                                if (stat != 0) {
                                                    log(0, "Error - could not remove the device from the ITW list.");
                                                }
                                            }
                                            if (qualInfo.auxFwUpdateMode == 4) {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionAux));
                                                log(0, "However Forced update mode is selected. Initializing new AUD session.");
                                                fwUpdateAttemptCtr = 20;
                                                // Forced mode restarts with a fresh budget of 20
                                                // attempts. The ITW entry was just removed and is
                                                // added again in INITIATE_FW_UPDATE.
                                                afuState = AFU_STATE.INITIATE_FW_UPDATE;
                                            } else {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionAux) + ". Bailing out.");
                                                afuState = AFU_STATE.DONE;
                                            }
                                        }
                                    }
                                } else {
                                    //AUD result from some other version. Skip further processing.
                                    log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + verToString(actVer));
                                }
                            }
                        } else {
                            // Any other mode is treated like idle without a previous result.
                            afuState = AFU_STATE.CHECK_AUD_STATUS;
                        }
                    }

                    // Reaching here still in CHECK_AUD_STATUS or RESUME_FW_UPDATE means "decide by
                    // update mode". Any other state set above, such as INITIATE_FW_UPDATE, DONE or
                    // ABORT_AUD, bypasses this mode check.
                    if (afuState == AFU_STATE.CHECK_AUD_STATUS || afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        //Update something? Use this state to determine what action to take.
                        AFU_STATE afuAction = AFU_STATE.INITIATE_FW_UPDATE;
                        if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                            afuAction = AFU_STATE.RESUME_FW_UPDATE;
                        }

                        //Check what action the qualification procedure suggests.
                        afuState = AFU_STATE.DONE;
                        if (qualInfo.auxFwUpdateMode == 1) {
                            log(0, "Update mode: Always. Firmware version for update: " + verToString(qualInfo.versionAux) + " Firmware version in target: " + verToString(ch2Info.version));
                            //Write Aux FW anyway.
                            afuState = afuAction;
                        } else if (qualInfo.auxFwUpdateMode == 4) {
                            log(0, "Update mode: Forced. Firmware version for update: " + verToString(qualInfo.versionAux) + " Firmware version in target: " + verToString(ch2Info.version));
                            //Write Aux FW anyway.
                            afuState = afuAction;
                        } else if (qualInfo.auxFwUpdateMode == 2) {
                            //Suggested by qualification - difference between target and file is upgrade. Write Aux FW.
                            if (ch2Info.version < qualInfo.versionAux) {
                                log(0, "Update mode: Upgrade. Newer firmware (" + verToString(qualInfo.versionAux) + ") than current (" + verToString(ch2Info.version) + ") found. Starting update.");
                                afuState = afuAction;
                            } else {
                                log(0, "Update mode: Upgrade. Current target firmware (" + verToString(ch2Info.version) + ") is newer or same as the suggested (" + verToString(qualInfo.versionAux) + "). Skipping update.");
                            }
                        } else if (qualInfo.auxFwUpdateMode == 3) {
                            //Suggested by qualification - difference betwen target and file is downgrade. Write Aux FW.
                            if (ch2Info.version > qualInfo.versionAux) {
                                log(0, "Update mode: Downgrade. Older firmware (" + verToString(qualInfo.versionAux) + ") than current (" + verToString(ch2Info.version) + ") foumd. Starting update.");
                                afuState = afuAction;
                            } else {
                                log(0, "Update mode: Downgrade. Current target firmware (" + verToString(ch2Info.version) + ") is older or same as the suggested (" + verToString(qualInfo.versionAux) + "). Skipping update.");
                            }
                        } else if (qualInfo.auxFwUpdateMode == 0) {
                            //No update mode specified. If this is a resume session, allow updating.
                            if (afuAction == AFU_STATE.RESUME_FW_UPDATE) {
                                log(0, "Update mode: None. But detected ongoing Aux FW update session for the target. Resuming current update.");
                                afuState = afuAction;
                            } else {
                                log(0, "Update mode: None and no ongoing Aux FW update session for the target. No Aux FW update will be carried out.");
                            }
                        } else {
                            log(0, "Error: No update action defined by qualification. Bailing out.");
                            afuState = AFU_STATE.ERROR;
                        }
                    }
                    break;
                case INITIATE_FW_UPDATE:
                    log(2, "Initializing for Aux FW update...");
                    afuState = AFU_STATE.ERROR;

                    //Add current entry to the ITW list of devices entering AUD.
                    str = createDeviceInfoStr();
                    // The device is added to the ITW list before anything is written to the
                    // target. Per the log text, status 2 means the list is full.
                    int stat = itwHandler.handleList(pos, 1, 2, ch1Info.serialNo, str);

                    if (stat != 0) {
                        result = 1;
                        if (stat == 2) {
                            log(0, "ITW list is full! Skipping update.");
                        } else {
                            log(0, "Error - could not add the device to the ITW list. Skipping update.");
                        }
                    }

                    if (result == 0) {
                        //Clear data.
                        for (int i = 0; i < 80; i++) {
                            audData[i] = 0x00;
                        }
                        //Mode.
                        audData[0] = 0x00; //IDLE
                        audData[1] = 0x00;
                        audData[2] = 0x00;
                        audData[3] = 0x00;

                        audData[4] = 0x00;

                        //Cfg Id
                        audData[5] = (byte) 0x01;
                        audData[6] = (byte) 0x11;
                        audData[7] = (byte) 0x30;
                        audData[8] = (byte) 0x77;

                        audData[9] = 0x00;
                        audData[10] = 0x00;
                        audData[11] = 0x00;
                        audData[12] = 0x00;

                        audData[13] = 0x00;
                        audData[14] = 0x00;
                        audData[15] = 0x00;
                        audData[16] = 0x00;

                        audData[17] = 0;

                        //Reporting method selection.
                        if (postProcessingEventType == ALARMTYPE_VALUES[14]) {
                            log(2, "Setting reporting mode to report via Periodic Test Alarm.");
                            audData[18] = 0x02;
                        } else {
                            log(2, "Setting reporting mode to report via Online Poll.");
                            audData[18] = 0x01;
                        }
                        //end reporting method selection.

                        //Update type code.
                        audData[19] = (byte) 2;

                        //Result code.
                        audData[20] = 0x00;

                        for (int i = 0; i < 16; i++) {
                            audData[21 + i] = 0x00;
                        }

                        //Config HW Aux type.
                        itobBuff(audData, 37, qualInfo.hwTypeAux, 2);

                        //Config SW Aux type.
                        itobBuff(audData, 39, qualInfo.swTypeAux, 2);

                        //Config version Aux.
                        itobBuff(audData, 41, qualInfo.versionAux, 3);

                        //Target SW Aux type.
                        itobBuff(audData, 44, ch2Info.swType, 2);

                        //Previous version Aux.
                        itobBuff(audData, 46, ch2Info.version, 3);

                        audData[49] = 0;

                        //Write attempt counter.
                        audData[50] = (byte) fwUpdateAttemptCtr;

                        // The whole block is written with mode byte 0 (IDLE) first. Mode 4 goes in
                        // a separate one-byte write only after that succeeds, so the record is
                        // complete before the target sees the update mode.
                        result = targetWriteEE(ipacsTcl, 384, 80, audData, 0);

                        if (result == 0) {
                            //Set AUD loader mode.
                            audData[0] = (byte) 4;
                            result = targetWriteEE(ipacsTcl, 384, 1, audData, 0);
                        }

                        if (result == 0) {
                            log(0, "Starting Aux FW update to version: " + verToString(qualInfo.versionAux) + " for target: " + ch2Info.serialNo + " HW type: " + ch2Info.hwType + " SW type: " + ch2Info.swType + " Current version: " + verToString(ch2Info.version));
                            str = createDeviceInfoStr();
                            audLog(ch1Info.serialNo, "AUD_AUX_FW_START", 2, 0, str, verToString(qualInfo.versionAux), "Starting Aux FW update from version: " + verToString(ch2Info.version) + " to version: " + verToString(qualInfo.versionAux));
                            afuState = AFU_STATE.START_FW_UPDATE;
                        }
                    }

                    break;
                case RESUME_FW_UPDATE:
                    log(2, "Resuming Aux FW update...");
                    // audData still holds the block read in CHECK_AUD_STATUS, the only state that
                    // leads here.
                    int audMode = btoi(audData[0]);
                    int actVer = btoiBuff(audData, 41, 3);
                    btoiBuff(audData, 46, 3);
                    //Check mode.
                    if (audMode != 4) {
                        log(0, "Error: Detected invalid mode: " + audMode + " when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                        afuState = AFU_STATE.INITIATE_FW_UPDATE;
                    }
                    //Check configuration ID.
                    if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        // These four bytes must equal the config ID written in INITIATE_FW_UPDATE.
                        // ABORT_AUD zeroes them, so an aborted session can never be resumed.
                        if (btoi(audData[5]) != 0x01 || btoi(audData[6]) != 0x11 || btoi(audData[7]) != 0x30 || btoi(audData[8]) != 0x77) {
                            log(0, "Error: Invalid CFG ID: " + "0x" + bytesToHex(audData, 5, 4) + " detected when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }
                    //Check HW and SW type and version.
                    if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        int actHwType = btoiBuff(audData, 37, 2);
                        int actSwType = btoiBuff(audData, 39, 2);
                        actVer = btoiBuff(audData, 41, 3);
                        if (actHwType != qualInfo.hwTypeAux || actSwType != qualInfo.swTypeAux || actVer != qualInfo.versionAux) {
                            log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
                            log(0, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + actHwType);
                            log(0, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + actSwType);
                            log(0, "Version from file: " + verToString(qualInfo.versionAux) + " Version from target: " + verToString(actVer));
                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                        }
                        // The block must match both the file and the running target. Either
                        // mismatch discards the partial transfer and starts over.
                        if (actHwType != ch2Info.hwType || actSwType != ch2Info.swType) {
                            log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
                            log(0, "Target HW type: " + ch2Info.hwType + " HW type in code previously downloaded: " + actHwType);
                            log(0, "Target SW type: " + ch2Info.swType + " SW type in code previously downloaded: " + actSwType);
                            log(0, "Target version: " + verToString(ch2Info.version) + " Version of code previously downloaded: " + verToString(actVer));
                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }
                    //Update the AUD attempt counter.
                    if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte) fwUpdateAttemptCtr;
                        // EE offset 434 is 384 + 50, so the already-decremented counter is stored
                        // before any writing starts.
                        result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                        if (result != 0) {
                            afuState = AFU_STATE.ERROR;
                        } else {
                            afuState = AFU_STATE.START_FW_UPDATE;
                        }
                    }

                    break;
                case START_FW_UPDATE:
                    log(2, "Starting main FW update session...");
                    // Default code for failures in this state. Chip type failures use 68 instead.
                    audErrorCode = 70;

                    //Promote resource profile level.
                    if (!auxFwUpdateIsCellularNative) {
                        // Cellular native updates skip the promotion and go straight to the local
                        // profile setting.
                        result = resourceLevelPromote(ipacsTcl2, 6);
                        if (result != 0) {
                            //Abort session.
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD;
                        }
                    }

                    //Set local resource profile level.
                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        // Starts at index 2 of {0, 3, 6}, which is profile 6. A negative return
                        // means the level could not be set.
                        auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, INITIAL_AUX_LOCAL_PROFILE_INDEX);
                        if (auxLocalProfileIndex >= 0) {
                            log(1, "Initial resource profile level: " + auxResProfileTable[auxLocalProfileIndex] + " Data size: " + IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]);
                        } else {
                            log(0, "Failed to set local resource profile level. Aborting AUD session.");
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        // The transfer channel ipacsTcl2 is logged on at level 6 here. The control
                        // channel ipacsTcl is logged on separately at level 7 below.
                        result = authLogon(ipacsTcl2, AUTH_LOGON_PASS[6], 6);
                        if (result != 0) {
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }
                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        result = readConfigInfo(ipacsTcl2, 4, data);
                        if (result != 0) {
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        //Read reported config memory size.
                        int targetChipType = btoi(data[0]);
                        log(1, "Data Flash 2 chip type reported by target: " + targetChipType);
                        maxCfgBytes32 = btoiBuff(data, 1, 4);
                        log(1, "Data Flash2 memory size reported by target: 0x" + intToHex(maxCfgBytes32, 4));

                        // Older versions of this hardware type report wrong Data Flash 2 info, so
                        // fixed values replace them. 67108864 is 0x4000000 bytes, which is 64 MiB.
                        if (auxFwUpdateIsCellularNative && ch2Info.hwType == 4098 && ch2Info.version < 1298) {
                            //Older Aux versions report incorrect Data Flash 2 info - use default values.
                            log(0, "Note: Target Aux version (" + verToString(ch2Info.version) + ") reports incorrect info for Data Flash 2. Using default values.");
                            targetChipType = 68;
                            maxCfgBytes32 = 67108864;
                            log(0, "Data Flash 2 default chip type: " + targetChipType);
                            log(0, "Data Flash2 default memory size: 0x" + intToHex(maxCfgBytes32, 4));
                        }

                        // Column 2 of the matching targetWriteInfo row is the erase size. A chip
                        // type not found in the table aborts with code 68.
                        int tmp = scanInfoTable(targetWriteInfo, targetChipType);
                        if (tmp >= 0) {
                            sectorEraseSize = targetWriteInfo[tmp][2];
                            log(1, "Sector erase size for Data Flash2 device in target: " + sectorEraseSize);
                        } else {
                            //Unable to handle error.
                            log(0, "Unsupported Data Flash 2 chip type: " + targetChipType + ". Aborting AUD session.");
                            audErrorCode = 68;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        if (sectorEraseSize == 0) {
                            log(0, "Error: Sector erase size has been calculated to 0. Aborting AUD session.");
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        } else {
                            // Integer division drops any remainder. For example, 67108864 / 65536
                            // = 1024 sectors. A partial last sector is never written, because
                            // writing aborts with code 62 when a sector would run past the end of
                            // memory.
                            sectorsForFirmware = maxCfgBytes32 / sectorEraseSize;
                            log(0, "Sectors for firmware calculated for the target: " + sectorsForFirmware);
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        //Check file size against device memory size.
                        if (ch2Info.hwType == 4097) {
                            //VoIP firmware - check against reported VoIP DataFlash2 memory area size.
                            if (auxFwFileSize != maxCfgBytes32) {
                                log(0, "Error: Aux FW file size: " + auxFwFileSize + " does not match VoIP DataFlash2 memory size: " + maxCfgBytes32 + ". Aborting AUD session.");
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                            }
                        } else {
                        //Other firmware - file must fit in the reported memory area.
                            if (auxFwFileSize > maxCfgBytes32) {
                                log(0, "Error: Aux FW file size: " + auxFwFileSize + " exceeds VoIP DataFlash2 memory size: " + maxCfgBytes32 + ". Aborting AUD session.");
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                            }
                        }
                    }

                    //Authorize logon.
                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        result = authLogon(ipacsTcl, AUTH_LOGON_PASS[7], 7);
                        if (result != 0) {
                            //Abort session.
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort for further processing.
                        } else {
                            //Check boot area.
                            log(1, "Checking current boot area status.");
                            // Per the log text, the first call reads boot area status and the
                            // second disables hardware write protection. WRITE_DONE enables
                            // protection again before the boot swap.
                            result = bootControl(ipacsTcl, 0, 0, bootStat);
                            if (result != 0) {
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD;
                            } else {
                                log(0, "Disabling hardware write protection for VoIP FLASH.");
                                result = bootControl(ipacsTcl, 2, 30, bootStat);
                                if (result != 0) {
                                    audErrorCode = 70;
                                    afuState = AFU_STATE.ABORT_AUD;
                                }
                            }
                        }
                    }


                    //Set GSM modem serial line speed. Targets lacking the command reject it.
                    if (afuState == AFU_STATE.START_FW_UPDATE && auxFwUpdateIsCellularNative) {
                        // Status 6 is treated as the target rejecting the command, and the default
                        // speed is kept. Any other failure aborts.
                        result = targetSessionControl(ipacsTcl, 53, 3);
                        if (result != 0) {
                            if (result != 6) {
                                //Unexpected error.
                                log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD;
                            } else {
                                //Rejected - use default speed.
                                log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
                            }
                        } else {
                            //Successfully set line speed.
                            log(2, "Successfully set target GSM modem serial line speed setting to: " + 3);
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        //Restart check.
                        //Get next sector to send.
                        actSect = btoiBuff(audData, 14, 4);
                        log(1, "Reading next sector pointer: " + actSect);
                        // Sector-sized buffers, allocated only now that the erase size is known.
                        auxFwBuff = new byte[sectorEraseSize];
                        auxFwBuff2 = new byte[sectorEraseSize];
                        berCsum32 = 0;
                        // Sector restarts at 0 even on a resume, because the checksum must cover
                        // the whole memory; sectors below actSect are read and summed again but
                        // not re-sent.
                        sector = 0; //Start from beginning.
                        auxFwReadDone = false;
                        afuState = AFU_STATE.PROCESS_FW_UPDATE;
                    }

                    break;
                case PROCESS_FW_UPDATE:
                    {
                        //Actual target write start address.
                        int targetAddress32 = sector * sectorEraseSize;

                        // Completion is measured against the reported memory size, not the file
                        // size, so a shorter file is written out to the end of memory as
                        // 0xFF-padded sectors.
                        if (targetAddress32 >= maxCfgBytes32) {
                            //All sectors sent. Aux FW update done!
                            log(0, "Firmware transfer completed.");
                            afuState = AFU_STATE.INIT_CSUM_CALC;
                        } else {
                            //Final double check of target address validity before writing.
                            if (targetAddress32 + sectorEraseSize > maxCfgBytes32) {
                                //Error: Target memory overflow.
                                log(0, "Error: Attempt writing outside valid address space. Sector: " + sector + " sectorEraseSize: " + sectorEraseSize + " maxCfgBytes32: " + maxCfgBytes32 + "  Aborting AUD session.");
                                audErrorCode = 62;
                                afuState = AFU_STATE.ABORT_AUD; //Abort File for further processing.
                            } else {
                                //Target address is valid. Calculate CSUM.
                                if (!auxFwReadDone) {
                                    //Fill buffer with FF (erased FLASH value) and read to buffer.
                                    for (int i = 0; i < sectorEraseSize; i++) {
                                        // Bytes past the end of the file stay 0xFF, the erased
                                        // flash value, so the padding written and summed matches
                                        // what an erased sector holds.
                                        auxFwBuff[i] = (byte) 0xff;
                                    }
                                    readAuxFwFile(auxFwBuff, 0, sectorEraseSize);
                                }

                                if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
                                    //No error - continue. Calculate Berkeley CSUM.
                                    for (int i = 0; i < sectorEraseSize; i++) {
                                        // The checksum is an unsigned byte sum over every sector,
                                        // including the 0xFF padding, and wraps modulo 2^32 the
                                        // way the target's 32-bit value does. One full 65536-byte
                                        // sector of 0xFF adds 65536 * 255 = 16711680.
                                        berCsum32 += btoi(auxFwBuff[i]);
                                    }

                                    //Check if this sector have been previously uploaded to target.
                                    if (sector < actSect) {
                                        //Already sent.
                                        sector++;
                                    } else {
                                        //Not yet sent - start uploading
                                        log(0, "Aux FW update: programming sector: " + sector);

                                        //Write this sector to target.
                                        int address32 = targetAddress32;

                                        while ((address32 < (targetAddress32 + sectorEraseSize)) && afuState == AFU_STATE.PROCESS_FW_UPDATE && sessionRunning) {
                                            int wrFlags1, wrFlags2;
                                            if (auxFwReadDone) {
                                                //Nothing to write.
                                                wrFlags1 = 0;
                                            } else {
                                                //Write.
                                                wrFlags1 = 5;
                                            }

                                            wrFlags2 = 0x00;

                                            //Default initial value - largest allowed size. Changed below handling failed writes (resource profile level changes).
                                            int writeSize = ipacsTcl2.getMaxDataRWsize();
                                            log(2, "Initial writeSize for current resource profile: " + writeSize);

                                            //Check if writeSize is outside of sector.
                                            if (writeSize > sectorEraseSize) {
                                                writeSize = sectorEraseSize;
                                                log(1, "Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                                            }

                                            //Check unprotect sector.
                                            if (address32 == (actSect * sectorEraseSize)) {
                                                //First write of this session - unprotect.
                                                log(0, "Disabling write protection at sector: " + sector + ", address: " + address32);
                                                wrFlags2 |= 0x08; //Unprotect
                                            }
                                            //Check protect sector.
                                            if (address32 + writeSize >= maxCfgBytes32) {
                                                //Last write - protect.
                                                log(0, "Enabling write protection at sector: " + sector + ", address: " + address32 + " writeSize: " + writeSize);
                                                wrFlags2 |= 0x10; //Protect
                                            }

                                            if (sectorEraseSize > 0) {
                                                //Check sector address.
                                                if (address32 % sectorEraseSize == 0) {
                                                    //Erase current sector.
                                                    log(1, "Erasing at sector: " + sector + ", address: " + address32);
                                                    wrFlags2 |= 0x03;
                                                }
                                            } else {
                                                log(0, "Error: No sector erase size supplied for associated config memory device. Aborting AUD session.");
                                                audErrorCode = 62;
                                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                            }

                                            if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
                                                if (wrFlags1 > 0 || wrFlags2 > 0) {
                                                    //Write.
                                                    log(2, "Writing at address: " + address32 + " writeSize: " + writeSize + " Offset: " + (address32 - targetAddress32) + " wrFlags1: " + wrFlags1 + " wrFlags2: " + wrFlags2);
                                                    // The offset into auxFwBuff is the chunk's distance
                                                    // from the sector start, and the data is verified
                                                    // after writing.
                                                    result = targetWriteMemBlock(ipacsTcl2, 4, wrFlags1, wrFlags2, address32, writeSize, auxFwBuff, address32 - targetAddress32, true /*Do verify the written data */, 3);
                                                } else {
                                                    //Nothing to write, no erase or protect/unprotect.
                                                    log(4, "Nothing to write and no erase/protect/unprotect command at address: " + address32 + ". Skipping write.");
                                                    result = 0; //Shortcut.
                                                }

                                                if (result == 0) {
                                                    //Writing done.

                                                    //Update address pointer.
                                                    address32 += writeSize;
                                                    if (address32 >= targetAddress32 + sectorEraseSize) {
                                                        //Sector done.
                                                        sector++;

                                                        //Save the next sector pointer every 4th sector, at the last sector, and on every sector for cellular native updates.
                                                        if ( (sector % 4 == 0) ||  sector >= sectorsForFirmware || auxFwUpdateIsCellularNative) {
                                                            log(0, "Aux FW update: saving next sector pointer: " + sector);
                                                            itobBuff(data, 0, sector, 4);
                                                            // EE offset 398 is 384 + 14, so this is the next
                                                            // sector pointer at audData[14..17]. START_FW_UPDATE
                                                            // reads it back as actSect.
                                                            result = targetWriteEE(ipacsTcl, 398, 4, data, 0);

                                                            // On connection loss the code goes to ERROR
                                                            // directly, since the abort writes could not reach
                                                            // the target.
                                                            if (result == 4) {
                                                                //Connection lost.
                                                                log(0, "Connection lost when storing next sector pointer. Bailing out.");
                                                                audErrorCode = 62;
                                                                afuState = AFU_STATE.ERROR; //Abort AUD session.
                                                            } else if (result != 0) {
                                                                //Update of Aux FW area failed!
                                                                log(0, "Error when storing next sector pointer. Aborting AUD session.");
                                                                audErrorCode = 62;
                                                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    //Handle error.
                                                    if (result ==  4) {
                                                        //Connection lost.
                                                        if (auxLocalProfileIndex > 0) {
                                                            //Decrease resource level and retry.
                                                            auxLocalProfileIndex--;
                                                            auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, auxLocalProfileIndex);
                                                            if (auxLocalProfileIndex >= 0) {
                                                                log(0, "Switching resource profile level to: " + auxResProfileTable[auxLocalProfileIndex] + " Data size: " + IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]);
                                                            } else {
                                                                log(0, "Failed to set local resource profile level. Aborting AUD session.");
                                                                audErrorCode = 70;
                                                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                                            }
                                                        } else {
                                                            log(0, "Connection to target lost. Bailing out.");
                                                            audErrorCode = 62;
                                                            afuState = AFU_STATE.ERROR;
                                                        }
                                                    } else {
                                                        log(0, "Error when writing at sector: " + sector + ", base address: " + address32 + ". Aborting AUD session.");
                                                        audErrorCode = 62;
                                                        afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                                    }
                                                }
                                            }
                                        }

                                        // A stop during a sector write records code 62 through
                                        // ABORT_AUD.
                                        if (!sessionRunning) {
                                            //Session interrupted during sector write.
                                            log(0, "Error: Session interrupted when writing at sector: " + sector + ". Aborting AUD session.");
                                            audErrorCode = 62;
                                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
            case INIT_CSUM_CALC:
                log(0, "Initializing for target CSUM calculation...");
                // Passing true starts the calculation on the target and false polls it. When
                // polling, data[0] is the status and data[1..4] the target checksum.
                result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, true);
                if (result == 0) {
                    //Start 15 seconds timer.
                    sTimer1Set(15); //15 seconds.
                    afuState = AFU_STATE.CHK_CSUM_CALC;
                } else {
                    log(0, "Error: Initializing target CSUM calculation failed. Status code:" + result + " Aborting AUD session.");
                    audErrorCode = 72;
                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                }
                break;
            case CHK_CSUM_CALC:
                //Check request status.
                log(3, "Checking CSUM calc status....");
                result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, false);
                if (result == 0) {
                    //Check status.
                    int tmp = btoi(data[0]);
                    // Status 1 means still running and 2 means done. Any other value is a failure.
                    if (tmp == 1) {
                        if (!sTimer1Flag) {
                            //15 seconds elapsed since CSUM calculation was initiated, calculation not finished.
                            log(0, "Error - target CSUM calculation not finished within timeout (15 seconds). Aborting AUD session.");
                            audErrorCode = 73;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        } else {
                            //No timeout - wait and check later.
                            msDelay(100L);
                        }
                    } else {
                        //Check if request done without error.
                        if (tmp == 2) {
                            //CSUM calculation done. Parse acquired CSUM.
                            int csum32Target = btoiBuff(data, 1, 4);
                            log(0, "CSUM calcuation done. Elapsed time: " + (15 - sTimer1Get()) + "s. Target CSUM: 0x" + intToHex(csum32Target, 4) + ", calculated CSUM: 0x" + intToHex(berCsum32, 4));

                            //Compare target and calculated CSUM.
                            if (csum32Target == berCsum32) {
                                //CSUM is same. Enable write protection.
                                afuState = AFU_STATE.WRITE_DONE;
                            } else {
                                // A mismatch is accepted only for this main hardware type combined
                                // with this exact target checksum, as the log text states. Every
                                // other mismatch aborts with code 74.
                                if (ch1Info.hwType == 2561 && csum32Target == 0xfc000000) {
                                    log(0, "Note: calculated CSUM (0x" + intToHex(berCsum32, 4) + ") and target CSUM (0xFC000000) differs. This is probably a CLIP 4G device with uninitialized flash. Boot swapping anyway - device will recover when booted from.");
                                    afuState = AFU_STATE.WRITE_DONE;
                                } else {
                                    //Error??
                                    log(0, "Error - calculated CSUM (0x" + intToHex(berCsum32, 4) + ") and target CSUM (0x" + intToHex(csum32Target, 4) + ") differs. Aborting AUD session.");
                                    audErrorCode = 74;
                                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                }
                            }
                        } else {
                            //Request failed with error code.
                            log(0, "CSUM calcuation failed. Status code:" + tmp + " Aborting AUD session.");
                            audErrorCode = 72;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }
                } else {
                    //Error
                    log(0, "CSUM calcuation request failed. Error code:" + result + " Aborting AUD session.");
                    audErrorCode = 72;
                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                }
                break;

            case WRITE_DONE:
                log(0, "Enabling hardware write protection for VoIP FLASH.");
                // Protection is enabled before the boot swap, so a failure here aborts without
                // swapping.
                result = bootControl(ipacsTcl, 2, 20, bootStat);
                if (result != 0) {
                    log(0, "Enabling hardware write protection failed. Aborting AUD session.");
                    audErrorCode = 75;
                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                }
                if (afuState == AFU_STATE.WRITE_DONE) {
                    //Hardware protection enabled. Continue with boot swapping.
                    log(0, "Boot swapping VoIP FLASH.");
                    result = bootControl(ipacsTcl, 1, 30, bootStat);
                    if (result == 0) {
                        afuState = AFU_STATE.INIT_UPDATE_REPORT;
                    } else {
                        log(0, "Boot swapping failed. Aborting AUD session.");
                        audErrorCode = 76;
                        afuState = AFU_STATE.ABORT_AUD; //Abort session.
                    }
                }
                break;

            case INIT_UPDATE_REPORT:
                log(0, "Initializing for update report...");
                //Store result code.
                data[0] = (byte) 1;
                // EE offset 404 is 384 + 20, the result code byte. Result 1 together with mode 8
                // is what CHECK_AUD_STATUS later reports as a successful update, provided the
                // target version matches.
                result = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                if (result != 0) {
                    log(0, "Failed to set result code. AUD operation failed!");
                    audErrorCode = 77;
                    afuState = AFU_STATE.ERROR; //Abort session.
                }
                //Set AUD mode.
                if (afuState == AFU_STATE.INIT_UPDATE_REPORT) {
                    //No error - continue.
                    data[0] = (byte) 8;
                    // Mode 8 is written only after the result code is stored, so the
                    // idle-with-result state never appears without its result.
                    result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    if (result == 0) {
                        log(0, "Successfully initialized for update report. AUD operation ends.");
                        //Log elapsed update duration.
                        int tmp2 = sDurationTimerGet();
                        log(0, "Elapsed update time (this session): " + (tmp2 / 60) + "m, " + (tmp2 % 60) + "s.");

                        // Result 5 marks a completed transfer with the report scheduled, and it
                        // survives the DONE handling in the default case.
                        result = 5;
                        afuState = AFU_STATE.DONE;
                    } else {
                        log(0, "Failed to initialize update report. AUD operation failed!");
                        audErrorCode = 77;
                        afuState = AFU_STATE.ERROR;
                    }
                }
                break;
            case ABORT_AUD:
                log(0, "Aborting AUD session...");
                // Result 4 means the connection is gone, so the abort writes are not attempted and
                // the result stays 4.
                if (result == 4) {
                    //Not much to do...
                    log(0, "Connection to target lost. Abort failed!");
                } else {
                    //Store error result code.
                    log(0, "Storing error code: " + audErrorCode);
                    data[0] = (byte) audErrorCode;
                    // The order is: error code, then clear the config ID, then the attempt
                    // counter, and the mode back to IDLE last. Each write runs only if the
                    // previous one succeeded.
                    result = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                    if (result == 0) {
                        log(1, "Erasing config ID...");
                        for (int i = 0; i < 4; i++) {
                            data[i] = (byte) 0x00;
                        }
                        //Erase config ID.
                        result = targetWriteEE(ipacsTcl, 389, 4, data, 0);
                    }
                    if (result == 0) {
                        //Store updated attempt counter.
                        log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte) fwUpdateAttemptCtr;
                        // EE offset 434 is 384 + 50, the attempt counter that CHECK_AUD_STATUS
                        // reads back and decrements.
                        result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                    }
                    if (result == 0) {
                        //Step AUD to idle mode.
                        log(1, "Setting IDLE mode.");
                        data[0] = (byte) 0;
                        result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    }
                }
                // Every abort ends in ERROR, whether or not its writes succeeded.
                afuState = AFU_STATE.ERROR;
                break;
            case ERROR:
                log(0, "AUD Operation failed! Error code: " + audErrorCode);
                // Results 1 and 4 are kept. Anything else, including 0 left by successful abort
                // writes, becomes 1.
                if (!(result == 1 || result == 4)) {
                    result = 1;
                }
                done = true;
                break;
            default:
                // DONE and any other state end the loop. Results 0, 1, 4 and 5 are kept and
                // anything else becomes 1.
                if (!(result == 0 || result == 1 || result == 5 || result == 4)) {
                    result = 1;
                }
                done = true;
                break;
            }
        }

        // The file is closed on every exit from the loop, including when the session stops.
        closeAuxFwFile();
        // A stopped session always reports 1, even after a successful transfer.
        if (!sessionRunning) {
            result = 1;
        }
        return result;
    }


    private enum SAC_STATE {
        INIT
        , SAC_MODE0_LOG_CONNECTION
        , SAC_MODE1_PROGRAM_ONLINE
        , SAC_MODE3_DISABLE_BF_COPY
        , SAC_MODE4_PROGRAM_PING
        , SAC_MODE5_PROGRAM_SCAIP
        , SAC_MODE6_PROGRAM_BYTES
        , SAC_MODE7_HANDLE_SUPERCAP
        , SAC_MODE8_RESET_SUPERCAP
        , SAC_MODE9_PROGRAM_PING_FORCED
        , ERROR
        , DONE
        , NO_ACTION
    }

    private final int ONLINE_POLL_INTERVAL_MODE1_RELOAD = 360;
    private final int ONLINE_POLL_INTERVAL_MODE2_RELOAD = 10;
    private final int MIN_MAIN_VERSION_SPEC_ACT2 = 0x040c;
     

	/**
	 * Mode "execute special action".
	 * Target special programming (if applicable) and then terminates the session.
	 * @param ipacsTcl Connection to target device.
	 * @param disableRestoreOnPing Leave the ping address, protocol and interval in the target untouched.
	 * @return Termination result code of the special action.
	 */
    private int processSpecialAction(IpacsTransmissionControlLayer ipacsTcl, boolean disableRestoreOnPing) { 

    	int result = 0;
		int tmp = 0;
		
		// Variables for holding values read from target.
		int onlinePollOptions = 0;
    	int onlinePollInterval = 0;
    	int onlinePollConnType = 0;
    	int onlinePingInterval = 0;
    	
    	int redialTimeout = 0;
    	
    	int resultCode = 0; // Feedback from the special action process, selects the AUD log entry.
    	
    	// Parameters read from target in mode 4 (program Online ping parameters).
    	String hAddress = "";
    	String hCode = "";
    	int hProtocol = 0;
    	int hConnectionAttempts = 0;
    	int hConnectionType = 0;
    	int sequence8_1 = 0;
    	int sequence8_2 = 0;
    	
    	int sequencePtrOnlinePing = 0;
    	
    	// Parameters read from target in mode 5 (program SCAIP protocol).
    	int scaipOptions = 0;
    	int[] protocols = new int[11]; // Handle protocol letters a-h,k,n,v
    	char ch = 0; // Used for displaying protocol letters in log text.
		
		boolean done = false;
		// A shared scratch buffer for all reads and writes. Each target call fills or sends it
		// from index 0, so every value has to be copied out before the next call reuses the
		// buffer.
		byte[] data = new byte[32 * 513];
	            
	    SAC_STATE sacState = SAC_STATE.INIT;
	    
	    // Constants for SMP diagnostics data.
	    final int SCAP_TEST_STATE_IDLE = 0;
	    final int SCAP_TEST_STATE_PENDING = 1;
	    final int SCAP_TEST_STATE_DONE = 2;
	    final int SCAP_TEST_STATE_FAILED = 3;
	    final int SCAP_TEST_STATE_DONE_ALL = 4; // This is not used in reporting to SMP but rather
                                                // in mimicing target behavior just as error codes below.

	    final int SCAP_ERR_NONE = 0;
	    final int SCAP_ERR_GENERAL = 1;
	    final int SCAP_ERR_MODULE_OFF = 2;
	    final int SCAP_ERR_TIMEOUT = 3;
	    final int SCAP_ERR_NOT_IMPLEMENTED = 4;
	    final int SCAP_ERR_NOT_APPLICABLE = 5;
	    final int SCAP_ERR_MODULE_START_FAILED = 6;
	    
	    int onlinePollReload = 360;
	    
	    // One state runs per pass. sessionRunning is checked before every pass, so a stop request
	    // ends the loop between states but not inside one.
	    while (sessionRunning && !done) {
	        switch (sacState) {
	        
	        case INIT:
	      	    // The session timer starts here and is read in DONE for the elapsed-time log.
	      	    sDurationTimerSet(0);
	      	    
	      	    sacState = SAC_STATE.NO_ACTION;
	      	    
	      	    if (qualInfo.specialActionEnabled) {
	      	    	
	      	    	if (qualInfo.specialActionMode == 0) {
	      	    		sacState = SAC_STATE.SAC_MODE0_LOG_CONNECTION;
	      	    	}     	    	
	      	    		
	      	    	else if (qualInfo.specialActionMode == 1) {
	      	            sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 2) {
	      	    		// Only older main FW versions get the Online poll programming, with a short interval.
		      	    	if (ch1Info.version < 1036) {
		      	    		// Mode 2 reuses mode 1 with a poll interval of 10 instead of 360, but
		      	    		// only for main FW below 1036.
		      	    		onlinePollReload = 10;
		      	    		sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
		      			}
		      	    	else {
		      	    		log(0, "No special action needed for target with main FW version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + ". Skipping session.");		      	    		
		      	    	}
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 3) {
	      	            sacState = SAC_STATE.SAC_MODE3_DISABLE_BF_COPY;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 4) {
	      	    		sacState = SAC_STATE.SAC_MODE4_PROGRAM_PING;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 5) {
	      	    		sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 6) {
	      	    		sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 7) {
	      	    		sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 8) {
	      	    		sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 9) {
	      	    		sacState = SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 10) {
	      	    		log(0, "No Special Action scheduled for the target. Skipping session.");
	      	    	}
	      	    	
	      	    	else {
	      	    		// An unknown mode leaves NO_ACTION with result 1, so the default case
	      	    		// returns 1 without going through ERROR or DONE.
	      	    		log(0, "Invalid Special Action mode: " + qualInfo.specialActionMode + ". Bailing out.");
	      	    		result = 1;
	      	    	}
	      	    }
	      		else {                
	      		    log(0, "No Special Action scheduled for the target. Skipping session.");
	      		}
	      	    
	    	    break;
	    	    
	        case SAC_MODE0_LOG_CONNECTION:
        	    // The str declared below is shared by all later cases through the common switch
        	    // scope. Each of them assigns it before use, since jumping to another label skips
        	    // this declaration.
        	    log(0, "Logging connection attempt to the AUD log file.");
        	    // Create information about the device...
	            String str = createDeviceInfoStr();
	            // ...and log it to AUD log file.
	            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_0_LOG_CONNECTION", 5, 0, str, "", " Logging connection attempt from device.");
	            // Mode 0 writes nothing to the target. result stays 0, so DONE returns 5.
	            sacState = SAC_STATE.DONE;
	            
	            break;

	        case SAC_MODE1_PROGRAM_ONLINE:
	      	    // Read old data from dongle as it was before any programming is done.
	            log(0, "Checking Online Poll status...");
	      	    
	      	    // The three bytes at 152 are the option byte followed by the big-endian poll
	      	    // interval. For example, 0x01 then 0x68 gives 0x0168 = 360, the default
	      	    // onlinePollReload.
	      	    result = targetReadMem(ipacsTcl, 1, 152, 3, data);
	      	    if (result == 0) {
	      	    	onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
	      	    	onlinePollInterval = IpacsProtocolRoutines.btoi(data[1]);
	      	    	onlinePollInterval = onlinePollInterval << 8;
	      	    	onlinePollInterval |= IpacsProtocolRoutines.btoi(data[2]);
	            	// This read reuses data[0]. The option byte and interval have to be extracted
	            	// before it runs.
	            	result = targetReadMem(ipacsTcl, 1, 1421, 1, data);
	      	    }
	      	    if (result == 0) {
	      	    	onlinePollConnType = IpacsProtocolRoutines.btoi(data[0]);
	      	    	
                    // The expected connection type comes from bit 0 of the incoming call type: 1
                    // for wireless, 0 for wired. It is compared with the stored value at 1421.
                    int tmp2 = 0;
                    if ((ch1Info.callType & 1) > 0)
                        tmp2 = 1;
                      
	      	    	// Examine current poll option data...
	      		    log(0, "Current Online poll options: " + onlinePollOptions + ", online poll interval: " + onlinePollInterval + ", connection type: " + onlinePollConnType);
	      		    // Note that enabling or disabling detailed log is not considered here.
	      	    	if ((onlinePollOptions & 1) != 0 
	      	    		 && (onlinePollOptions & 4) == 0 
	      	    		 && onlinePollInterval == onlinePollReload
	      	    		 && onlinePollConnType == tmp2) {
	      			    log(0, "Online poll is already activated with the correct interval and connection type. No need to set default values. Bailing out.");
	      			    sacState = SAC_STATE.DONE;
	      	    	}
	      	    	else if ((onlinePollOptions & 1) != 0 && (onlinePollOptions & 4) == 0) {
	      	    		if (onlinePollInterval != onlinePollReload) {
	      			    	log(0, "Online poll is not activated with the correct interval: " + onlinePollReload + ". Setting default values and activating.");
	      	    		}
	      	    		else {
	      			    	log(0, "Online poll connection type not same as incoming connection type: " + tmp2 + ". Setting default values and activating.");
	      	    		}
	      	    	}
	      		    else {
	      			    log(0, "Online poll is not activated. Setting default values and activating.");
	      		    }
	      	    }
	      	    else {
	      	    	sacState = SAC_STATE.ERROR;
	      	    }
	      	    
	      	    // The state is still SAC_MODE1 only when programming is needed. It is preset to
	      	    // ERROR so that only a complete write chain reaches DONE.
	      	    if (sacState == SAC_STATE.SAC_MODE1_PROGRAM_ONLINE) {
		            sacState = SAC_STATE.ERROR;
		            int i;
		            
		            log(0, "Programming Online Alarm code to: 9999999999999998");
		            for (i = 0; i < 7; i++)
		                data[i] = (byte)0x99;
		            data[7] = (byte)0x98; // Dummy code
		            result = targetWriteEE(ipacsTcl, 1328, 8, data, 0);
		
		            if (result == 0) {
		            	String str2 = "poll-host.example";
		                log(0, "Programming Online server address to: " + str2);
		                // External online server...
		                int len = str2.length(); // Utilize that the address is pure ASCII
		                for (i = 0; i < len; i++)
		                    data[i] = (byte)str2.charAt(i);
		                // A terminator is appended only while the address is shorter than 48
		                // bytes. A 48-byte address is written with no terminator.
		                if (len < 48) {
		                	data[len] = 0;
		                    len++;
		                }
		                result = targetWriteEE(ipacsTcl, 1016, len, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online alarm type group sequence to: 9");            	            	
		                data[0] = 9;
		                result = targetWriteEE(ipacsTcl, 1520, 1, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online sequence 9 to: kk--------");
		                data[0] = 22;
		                data[1] = 22;
		                
		                for (i = 0; i < 8; i++)
		                    data[2 + i] = 0; // Sequence end marker
		                
		                result = targetWriteEE(ipacsTcl, 1504, 10, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online sequence type k protocol to: IPACS");
		                data[0] = (byte)128;
		                result = targetWriteEE(ipacsTcl, 1373, 1, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online sequence type k connection attempts to: 10");
		                data[0] = 10;
		                result = targetWriteEE(ipacsTcl, 1397, 1, data, 0);
		            }
		            
		            if (result == 0) {
		                if ((ch1Info.callType & 1) > 0) {
		                	log(0, "Programming Online sequence type k connection type to: 1 (wireless)");
		                    data[0] = 1;
		                }
		                else {
		                	log(0, "Programming Online sequence type k connection type to: 0 (wired)");
		                    data[0] = 0;
		                }
		                result = targetWriteEE(ipacsTcl, 1421, 1, data, 0);
		            }
		            
		            if (result == 0) {
		            	tmp = onlinePollReload;
		            	log(0, "Programming Online interval to: " + tmp);
		                data[0] = (byte)(tmp >> 8);
		                data[1] = (byte)(tmp & 0xFF);
		                result = targetWriteEE(ipacsTcl, 153, 2, data, 0);
		            }
		
		            // The option byte is written last. If any earlier write fails, the byte that
		            // activates polling stays as it was. For example, a read value of 0x04 becomes
		            // 0x2B (bits 1, 2, 8 and 0x20 set, bit 4 cleared).
		            if (result == 0) {
		                onlinePollOptions |= 1;
		                onlinePollOptions |= 2;
		                onlinePollOptions &= ~4;
		                onlinePollOptions |= 8;
		                onlinePollOptions |= 0x20;
		                
		                data[0] = (byte)onlinePollOptions;
		                log(0, "Programming Online poll option byte to: " + IpacsProtocolRoutines.btoi(data[0]));
		                result = targetWriteEE(ipacsTcl, 152, 1, data, 0);
		            }
		
		            if (result == 0) {
		                str = createDeviceInfoStr();
		                audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_OK", 5, 0, str, "", " Programming Online parameters carried out successfully.");
		                sacState = SAC_STATE.DONE;
		            }
		            else {
		                str = createDeviceInfoStr();
		                audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_ERROR", 5, 0, str, "", " Programming Online parameters failed!");
		            }
	            }
	            
	      	    break;
	      	    
	        case SAC_MODE3_DISABLE_BF_COPY:
	      	    log(0, "Executing Special Action 3 - Disabling boot flag copy.");
	      	    // Only versions from 0x0501 up to but not including 0x0509 are changed. All others
	      	    // finish as DONE with resultCode 1.
	      	    if (ch1Info.version < 0x0501 || ch1Info.version >= 0x0509) {
	                log(0, "Target version (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") does not need boot flag copy disabling. Bailing out.");
	      	    	resultCode = 1;
	      	    	sacState = SAC_STATE.DONE;
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
		      	    result = targetReadMem(ipacsTcl, 1, 153, 2, data); // Read online poll data
		      	    if (result != 0) {
		                log(0, "Failed to read online poll interval from target. Bailing out.");
		      		    sacState = SAC_STATE.ERROR;
		      	    }
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
		      	    result = targetReadMem(ipacsTcl, 1, 248, 1, data); // Read boot option flags
		      	    if (result != 0) {
		                log(0, "Failed to read boot option flags from target. Bailing out.");
		      		    sacState = SAC_STATE.ERROR;
		      	    }
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
		      	    tmp = IpacsProtocolRoutines.btoi(data[0]);
		      	    // Bit 0x80 of the boot option flags at 248 is the copy flag. Clearing it keeps
		      	    // the other bits, so 0xC3 is written back as 0x43.
		      	    if ((tmp & 0x80) == 0) {
	      			    log(0, "Boot options copy flag already disabled. No need to update, bailing out.");
		      			resultCode = 2;
		      		    sacState = SAC_STATE.DONE;
		      	    }
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
	      	    	// Disable boot flag copy
	      	    	tmp &= ~0x80;
	      		    data[0] = (byte)tmp;
	      		    result = targetWriteEE(ipacsTcl, 248, 1, data, 0);
	      		    if (result != 0) {
	      			    log(0, "Failed to write boot option flags to target. Bailing out.");
	                    sacState = SAC_STATE.ERROR;
	      		    }
	      		    else {
	      		    	log(0, "Successfully updated boot option flags in target to: " + tmp + ".");
	      			    resultCode = 3;
	                    sacState = SAC_STATE.DONE;
	      		    }
	      	    }
            	// resultCode picks the AUD text: 1 means the version did not need it, 2 means it
            	// was already disabled, and 3 means it was written.
            	str = createDeviceInfoStr();
            	if (sacState == SAC_STATE.DONE) {
            		if (resultCode == 1) {
            	        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Target version does not require boot flag copy disabling.");            			
            		}
            		else if (resultCode == 2) {
            	        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Boot flag copy was already disabled.");            			
            		}
            		else {
            	        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Successfully updated boot option flags in target to: " + tmp);            			
            		}
            	}
            	else {
        	       	audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_ERROR", 5, 0, str, "", " Disable Boot Flag Copy failed!");            			
            	}
	      	    
	            break;	
	      	    
	      // Modes 4 and 9 share this code. Mode 9 skips the check below and always programs. Mode
	      // 4 programs only when the check finds a mismatch.
	      case SAC_MODE4_PROGRAM_PING:
	      
	      case SAC_MODE9_PROGRAM_PING_FORCED:
	    	  
	    	  final int pingProtocol = 128; // IPACS
	    	  // External ping server...
	    	  final String pingAddress = "ping-host.example";
	    	  final int pingConnectionAttempts = 5;
	    	  final int pingSequence = 8;
	    	  
	    	  final int pingInterval = params.pingInterval;
	    	  final int pingRedialTimeout = 10;	          
    		  
	    	  int pingConnectionType = 0;
	
	    	  log(0, "Executing Special Action " + sacState + " - Programming online ping parameters. Ping interval requested: " + pingInterval);
	    	  
	    	  if (pingInterval != 1) {
	    		  log(0, "Note: Requested ping interval is other than 1 minute ping!!");
	    	  }
	    	  
	          // Bit 0 of the incoming call type selects the ping connection type, in the same way
	          // as in mode 1.
	          if ((ch1Info.callType & 1) > 0) {
	        	  pingConnectionType = 1; // Wireless
	          }
	          else {
	        	  pingConnectionType = 0; // Wired
	          }
	             
	    	  // Read old data from dongle as it was before any programming is done.
	    	  log(0, "Checking Online Ping settings...");
	          result = targetReadMem(ipacsTcl, 1, 152, 1, data);
	          if (result == 0) {
	        	  onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
	        	  result = targetReadMem(ipacsTcl, 1, 155, 1, data);
	          }
	          if (result == 0) {
	        	  onlinePingInterval = IpacsProtocolRoutines.btoi(data[0]); // LSB
	        	  result = targetReadMem(ipacsTcl, 1, 139, 1, data);
	          }
	          // The ping interval is split across two addresses: LSB at 155 and MSB at 139. An MSB
	          // of 0xFF counts as 0, so MSB 0xFF with LSB 0x01 reads as 1.
	          if (result == 0) {
	        	  tmp = IpacsProtocolRoutines.btoi(data[0]); // MSB
	        	  if (tmp == 0xFF)
	        		  tmp = 0;
	        	  tmp = tmp << 8;
	        	  onlinePingInterval += tmp; // Full ping interval value
	        	  log(0, "Reading online ping interval: " + onlinePingInterval);
	        	  result = targetReadMem(ipacsTcl, 1, 72, 1, data);
	          }
	          if (result == 0) {
	        	  redialTimeout = IpacsProtocolRoutines.btoi(data[0]);
		          log(0, "Reading sequence type h parameters...");
		          result = targetReadMem(ipacsTcl, 1, 968, 48, data);
	          }
	          if (result == 0) {
	            hAddress = IpacsProtocolRoutines.inetAddrToString(data, 48, 0);
	            log(0, "Reading Address: " + hAddress);
		        result = targetReadMem(ipacsTcl, 1, 1320, 8, data);
	          }
	          if (result == 0) {
	            hCode = IpacsProtocolRoutines.alarmCodeToString(data, 16, 0);
	            log(0, "Reading Alarm code: " + hCode);
		        result = targetReadMem(ipacsTcl, 1, 1372, 1, data);
	          }
	          if (result == 0) {
	            hProtocol = IpacsProtocolRoutines.btoi(data[0]);
	            log(0, "Reading Protocol: " + hProtocol);
		        result = targetReadMem(ipacsTcl, 1, 1396, 1, data);
	          }
	          if (result == 0) {
	            hConnectionAttempts = IpacsProtocolRoutines.btoi(data[0]);
	            log(0, "Reading Connection attempts: " + hConnectionAttempts);
		        result = targetReadMem(ipacsTcl, 1, 1420, 1, data);
	          }
	          if (result == 0) {
	        	hConnectionType = IpacsProtocolRoutines.btoi(data[0]);
	        	log(0, "Reading Connection type: " + hConnectionType);
	        	result = targetReadMem(ipacsTcl, 1, 1494, 2, data);
	          }
	          if (result == 0) {
	            sequence8_1 = IpacsProtocolRoutines.btoi(data[0]);
	            sequence8_2 = IpacsProtocolRoutines.btoi(data[1]);
	            log(0, "Reading Sequence type for sequence pos 8.1: " + sequence8_1 + ", pos 8.2: " + sequence8_2);
	        	result = targetReadMem(ipacsTcl, 1, 1527, 1, data);
	          }
	          if (result == 0) {
	            sequencePtrOnlinePing = IpacsProtocolRoutines.btoi(data[0]);
	            log(0, "Reading Sequence pointer for Online Ping: " + sequencePtrOnlinePing);
	          }
	          else {
	        	  // Declare read failure...
	        	  sacState = SAC_STATE.ERROR;
	          }
	          
	          // This block only runs in mode 4. It presets DONE with resultCode 1 ("nothing
	          // programmed") and goes back to the program state only when a check fails.
	          if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
	        	  // Preset code value for error reporting.
	        	  resultCode = 1;
	        	  
	        	  // Change state to special action done and set back if programming is needed.
	        	  sacState = SAC_STATE.DONE;
	          
		          // Examine reported online ping parameters and change state correspondingly.
		          log(0, "Examining ping settings, disableRestoreOnPing = " + disableRestoreOnPing);
		          // With disableRestoreOnPing set, mode 4 never reprograms. Otherwise it does so
		          // when the interval differs from params.pingInterval, the h address is empty, or
		          // the h protocol is not 128.
		          if (!disableRestoreOnPing &&
		        	  ((onlinePingInterval != pingInterval) ||
		        	   // If all other parameters are correctly set, assume that programming is not needed.
		               hAddress.length() == 0 ||
                       (!(hProtocol == pingProtocol)))) {
		
		              log(0, "Online Ping interval not correctly set. Programming needed.");
		              // Still not all parameters examined but OK for now :)
		              sacState = SAC_STATE.SAC_MODE4_PROGRAM_PING;
		          }
	          }
		      
	          // The server address is written in forced mode or when the stored address is empty.
	          // A non-empty address is kept in mode 4.
	          if (sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED ||
		          hAddress.length() == 0) {
		          if (!disableRestoreOnPing) {
			        // Program address only if it was empty or when programming is forced.
			        resultCode = 0;
			        
			        int len;
			        log(0, "Programming Online Ping server address to: " + pingAddress);
		            len = IpacsProtocolRoutines.stringToInetAddr(data, pingAddress, 0);
		            result = targetWriteEE(ipacsTcl, 968, len, data, 0);
		          }
		          else {
		              log(0, "disableRestoreOnPing -> Not programming Online Ping server address.");
		              result = 0;
		          }
	          }
	          // disableRestoreOnPing only skips the address, protocol and both interval bytes. The
	          // alarm code, attempts, connection type, sequence, pointer, redial timeout and flags
	          // are still written.
	          if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING ||
                  sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED) {
		          log(0, "Writing ping related settings");
		          if (result == 0) {
		        	  int len;
		              log(0, "Programming Online Ping alarm code to: " + ch1Info.medicalAlarmCode);
		        	  len = IpacsProtocolRoutines.stringToAlarmCode(data, ch1Info.medicalAlarmCode, 0);
		        	  result = targetWriteEE(ipacsTcl, 1320, len, data, 0);
		          }
		          if (result == 0) {
		              if (!disableRestoreOnPing) {
			        	  log(0, "Programming Online Ping protocol to: " + pingProtocol);
		            	  data[0] = (byte)pingProtocol;
		            	  result = targetWriteEE(ipacsTcl, 1372, 1, data, 0);
		              }
		              else {
		                  log(0, "disableRestoreOnPing -> Not programming Online Ping protocol.");
		                  result = 0;
		              }
		          }
		          if (result == 0) {
		        	  log(0, "Programming Online Ping connection attempts to: " + pingConnectionAttempts);
		        	  data[0] = pingConnectionAttempts;
		        	  result = targetWriteEE(ipacsTcl, 1396, 1, data, 0);
		          }
		          if (result == 0) {
		        	  log(0, "Programming Online Ping connection type to: " + pingConnectionType);
		        	  data[0] = (byte)pingConnectionType;
		        	  result = targetWriteEE(ipacsTcl, 1420, 1, data, 0);
		          }
		          if (result == 0) {
		        	  int i;
		        	  log(0, "Programming Online Ping sequence to: h---------");
		        	  for (i = 0; i < 10; ++i) {
		        		  data[i] = 0;
		        	  }
		        	  data[0] = 21;
		        	  result = targetWriteEE(ipacsTcl, 1494, 10, data, 0);
		          }		
		          // The pointer at 1527 must name the sequence written at 1494. Both are written
		          // in this chain, so they change together.
		          if (result == 0) {
		        	  // Cross-reference to proper sequence, i.e. h
		        	  log(0, "Programming Online ping alarm type group sequence to: " + pingSequence);
		        	  data[0] = pingSequence;
		        	  result = targetWriteEE(ipacsTcl, 1527, 1, data, 0);
		          }
		          if (result == 0) {
		              if (!disableRestoreOnPing) {
			        	  log(0, "Programming Online ping interval to: " + pingInterval);
			        	  // The interval is written in the same split form: the high byte goes to
			        	  // 139 and the low byte to 155. An interval of 1 is written as 0x00 and
			        	  // 0x01.
			        	  data[0] = (byte)(pingInterval >> 8);
			        	  result = targetWriteEE(ipacsTcl, 139, 1, data, 0);
		              }
		              else {
		                  log(0, "disableRestoreOnPing -> Not programming Online Ping interval MSB.");
		                  result = 0;
		              }
		          }
		          if (result == 0) {
		              if (!disableRestoreOnPing) {
			        	  data[0] = (byte)(pingInterval & 0xFF);
			        	  result = targetWriteEE(ipacsTcl, 155, 1, data, 0);
		              }
		              else {
		                  log(0, "disableRestoreOnPing -> Not programming Online Ping interval LSB.");
		                  result = 0;
		              }
		          }
		          if (result == 0) {
		        	  log(0, "Programming redial timeout to: " + pingRedialTimeout);
		        	  data[0] = pingRedialTimeout;
		              result = targetWriteEE(ipacsTcl, 72, 1, data, 0);
		          }
		          // The other bits of the option byte read at 152 are kept. Only 0x10 is cleared
		          // and 0x20 and 0x40 are set. The byte is written after all other ping settings.
		          if (result == 0) {
		        	  onlinePollOptions &= ~0x10;
		        	  onlinePollOptions |= 0x20;
		        	  onlinePollOptions |= 0x40;
		        	  
		        	  log(0, "Programming Online ping flags to: " + onlinePollOptions);
		        	  data[0] = (byte)onlinePollOptions;
		        	  result = targetWriteEE(ipacsTcl, 152, 1, data, 0);
		          }
		          if (result == 0) {
		        	  sacState = SAC_STATE.DONE;
		          }
		          else {
		        	  sacState = SAC_STATE.ERROR;
		          }
	          }
	          else {
	        	  log(0, "No programming needed. Exiting.");
	          }
		      str = createDeviceInfoStr();
		      if (sacState == SAC_STATE.DONE) {
		          // resultCode 1 means the check found nothing to program, so no AUD entry is
		          // made.
		          if (resultCode == 1) {
		        	  // Nothing was programmed, no AUD log entry.
		          }
		          else {
	                  audLog(ch1Info.serialNo, "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_OK", 5, 0, str, "", " Successfully programmed online ping parameters.");
		          }
		      }
		      else {
	              if (resultCode == 0x80)
	            	  audLog(ch1Info.serialNo, "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_ERROR", 5, 0, str, "", " Program online ping parameters failed, address h was not empty.");
		      }
	
	      	  break;
	      	  
		case SAC_MODE5_PROGRAM_SCAIP:
			final int MIN_MAIN_VERSION_SPEC_ACT5 = 0x050B;
			final int MIN_AUX_VERSION_SPEC_ACT5 = 0x0401;
			
			final int scaipRedialTimeout = 10;
			
			log(0, "Executing Special Action 5 - Programming SCAIP.");
	
	        // Read old data from dongle as it was before any programming is done.
	        result = targetReadMem(ipacsTcl, 1, 77, 1, data);
	        if (result == 0) {
	        	scaipOptions = IpacsProtocolRoutines.btoi(data[0]);
	        	result = targetReadMem(ipacsTcl, 1, 72, 1, data);
	        }
	        if (result == 0) {
	        	redialTimeout = IpacsProtocolRoutines.btoi(data[0]);
		        log(0, "Reading protocols...");
		        result = targetReadMem(ipacsTcl, 1, 1365, 11, data);
	        }
	        if (result == 0) {
		    	// The 11 protocol bytes start at 1365: indices 0-7 are a-h (1365-1372), 8 is k
		    	// (1373), 9 is n (1374) and 10 is v (1375). The value 128 is logged as IPACS and
		    	// 129 as SCAIP.
		    	for (int i = 0; i < 11; i++) {
		    		protocols[i] = (int)(IpacsProtocolRoutines.btoi(data[i]));
	            	if (i < 8) {
	            		ch = (char)(i + 'a');
	            	}
	            	else if (i == 8) {
	            		ch = 'k';
	            	}
	            	else if (i == 9) {
	            		ch = 'n';
	            	}
	            	else if (i == 10) {
	            		ch = 'v';
	            	}
	            	if (protocols[i] == 128) {
	            		log(0, "Protocol " + ch + ": IPACS");
	            	}
	            	else if (protocols[i] == 129) {
	            		log(0, "Protocol " + ch + ": SCAIP");
	            	}
	            	else {
	            		log(0, "Protocol " + ch + ": " + protocols[i]);
	            	}
		    	}
	        }
	        else {
	        	// Declare read failure...
	        	sacState = SAC_STATE.ERROR;
	        }
	
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	        	// The serial number must be long enough to check its prefix.
	        	if (ch1Info.serialNo.length() < 3) {
		        	// Preset result value for error reporting.
		            log(0, "Serial number is invalid: " + ch1Info.serialNo + ". Bailing out.");
		        	// resultCode 0x80 marks a device rejected for its serial number or version. It
		        	// selects the "invalid HW or SW version(s)" AUD text.
		        	resultCode = 0x80;
		        	sacState = SAC_STATE.ERROR;
	        	}
	        }
	        
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
        	    // Check first the serial number, it starts with...
        	    str = ch1Info.serialNo.substring(0,3);
        	    if (str.compareTo("S13") == 0) {
		        	// Device from 2013
		            log(0, "Device is from 2013. SCAIP2 cannot be used. Bailing out.");
		        	resultCode = 0x80;
		        	sacState = SAC_STATE.ERROR;
        	    }
	        }
	        
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	        	// ...and second check that the main FW is sufficiently young.
	        	if (ch1Info.version < MIN_MAIN_VERSION_SPEC_ACT5) {
		        	// Preset result value for error reporting.
		            log(0, "Device contains too old main FW. SCAIP2 cannot be used. Bailing out.");
		        	resultCode = 0x80;
		        	sacState = SAC_STATE.ERROR;
	        	}
	        }
	        
	        // Checked in this order: redial timeout, then option bits 8/0x10/0x20/0x40, then
	        // protocols a-h, n and v. Index 8 (k) is neither checked nor written.
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	        	// Preset result value for error reporting.
	        	resultCode = 1;
	        	
	        	// Change state to special action done and set back if programming is needed.
	        	sacState = SAC_STATE.DONE;
	          
		          if (redialTimeout != scaipRedialTimeout) {
		              log(0, "Redial timeout not correctly set. Programming needed.");
		              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
		          }
		          if (sacState == SAC_STATE.DONE) {
			          if ((scaipOptions & 8) == 0 ||
			        	  (scaipOptions & 0x10) == 0 ||
			        	  (scaipOptions & 0x20) == 0 ||
			        	  (scaipOptions & 0x40) == 0) {
			              log(0, "SCAIP options not correctly set. Programming needed.");
			              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
			          }
		          }
		          if (sacState == SAC_STATE.DONE) {
		        	  // Check all protocols sending class a-h...
			          for (int i = 0; i < 8 && sacState == SAC_STATE.DONE; i++) { // Select DONE as breaking condition...
			        	  if (protocols[i] != 129) {
			             	  ch = (char)('0' + i);
			                  log(0, "Protocol " + ch + " not correctly set. Programming needed.");
			                  sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
			        	  }
			          }
		              // Check protocol receiving class n...
			          if (sacState == SAC_STATE.DONE) {
				          if (protocols[9] != 129) {
				              log(0, "Protocol n not correctly set. Programming needed.");
				              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
		          	      }
			          }
		              // Check protocol receiving class v...
			          if (sacState == SAC_STATE.DONE) {
				          if (protocols[10] != 129) {
				              log(0, "Protocol v not correctly set. Programming needed.");
				              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
				          }
			          }
		          }
	        }
	        
	        // Once any check fails, every setting is rewritten, not only the one that differed.
	        // The write chain stops at the first failed write.
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	            resultCode = 0; // Clear error code for next programming round
	            int i;
	            log(0, "Programming redial timeout to: " + scaipRedialTimeout);
	            data[0] = (byte)scaipRedialTimeout;
	            result = targetWriteEE(ipacsTcl, 72, 1, data, 0);
	            if (result == 0) {
	            	scaipOptions |= 8;
	            	scaipOptions |= 0x10;
	            	scaipOptions |= 0x20;
	            	scaipOptions |= 0x40;
	            	
	            	log(0, "Programming SCAIP options to: " + scaipOptions);
	            	data[0] = (byte)scaipOptions;
	            	result = targetWriteEE(ipacsTcl, 77, 1, data, 0);
	            }
	            if (result == 0) {
	            	for (i = 0; i < 8; i++) {
	            		data[i] = (byte)129;
            		}
	            	log(0, "Programming protocol a-h to SCAIP.");
	            	result = targetWriteEE(ipacsTcl, 1365, 8, data, 0);
	            }
	            if (result == 0) {
	            	data[0] = (byte)129;
	            	log(0, "Programming protocol n to SCAIP.");
	            	result = targetWriteEE(ipacsTcl, 1374, 1, data, 0);
	            }
	            if (result == 0) {
	            	data[0] = (byte)129;
	            	log(0, "Programming protocol v to SCAIP.");
	            	result = targetWriteEE(ipacsTcl, 1375, 1, data, 0);
	            }
	            if (result == 0) {
	                sacState = SAC_STATE.DONE;
	            }
	            else {
	    		    sacState = SAC_STATE.ERROR;
	            }
	        }
	        str = createDeviceInfoStr();
	        if (sacState == SAC_STATE.DONE) {
		          if (resultCode == 1) {
		        	  // No further action taken
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " No programming needed, target already up to date.");
		          }
		          else {
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " Successfully programmed SCAIP protocol.");
		          }
	        }
	        else {
	        	if (resultCode == 0x80)
	        		audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed, invalid HW or SW version(s).");
	        	else
                    audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed!");
	        }
	
			break;
			
		case SAC_MODE6_PROGRAM_BYTES:
			// 0x4D is address 77, the same byte mode 5 reads as the SCAIP options.
			final int byteAddress = 0x4D;
			final int byteCtr = 1;
			byte[] byteArray = new byte[byteCtr];
			
	    	byteArray[0] = (byte)0xEF;
			
			log(0, "Executing Special Action 6 - Attempting programming " + byteCtr + " byte(s) at address: " + byteAddress);
			for (int i = 0; i < byteCtr; i++) {
				log(0, "Intended programming - address: " + (byteAddress + i) + " data: " + IpacsProtocolRoutines.btoi(byteArray[i]));
			}
			
	        // Read old data from dongle as it was before any programming is done.
	        result = targetReadMem(ipacsTcl, 1, byteAddress, byteCtr, data);
	        if (result == 0) {
				for (int i = 0; i < byteCtr; i++) {
					log(0, "Device data at address: " + (byteAddress + i) + " is: " + IpacsProtocolRoutines.btoi(data[i]));
				}
	        }
	        else {
	        	// Declare read failure...
	        	sacState = SAC_STATE.ERROR;
	        }
	
	        if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
	        	// Preset result value for error reporting.
	        	resultCode = 1;
	        	
	        	// Change state to special action done and set back if programming is needed.
	        	sacState = SAC_STATE.DONE;
	          
	        	// Bytes are compared as unsigned values, so 0xEF read back matches 0xEF. The first
	        	// mismatch stops the loop and the whole block is rewritten.
	        	for (int i = 0; i < byteCtr && sacState == SAC_STATE.DONE; i++) { // Select DONE as breaking condition...
		            if (IpacsProtocolRoutines.btoi(data[i]) != IpacsProtocolRoutines.btoi(byteArray[i])) { // Compare as unsigned values.
		              log(0, "Data at address: " + (byteAddress + i) + " not correctly set. Programming needed.");
		              sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
		            }
				}
	            if (sacState == SAC_STATE.DONE) { // All data already programmed
	        	    log(0, "No programming needed. Device was already up to date.");
	            }
	        }
	        
	        if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
	            resultCode = 0; // Clear error code for next programming round
	            log(0, "Programming " + byteCtr + " byte(s) at address: " + byteAddress);
	            // The source is byteArray, not data. The scratch buffer only holds the bytes read
	            // back.
	            result = targetWriteEE(ipacsTcl, byteAddress, byteCtr, byteArray, 0);
	            if (result == 0) {
	                sacState = SAC_STATE.DONE;
	            }
	            else {
	    		    sacState = SAC_STATE.ERROR;
	            }
	        }
	        str = createDeviceInfoStr();
	        if (sacState == SAC_STATE.DONE) {
		          if (resultCode == 1) {
		        	  // No further action taken
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " No programming needed, target already up to date.");
		          }
		          else {
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " Successfully programmed " + byteCtr + " bytes at address: " + byteAddress);
		          }
	        }
	        else {
               audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_ERROR", 5, 0, str, "", " Programming bytes failed!");
	        }
	
			break;
						
		case SAC_MODE7_HANDLE_SUPERCAP:
			int maxSuperCapAttempts = 5;
			
			log(0, "Executing Special Action 7 - handling super cap.");
			
			sacState = SAC_STATE.NO_ACTION;
			
			int superCapTestState = SCAP_TEST_STATE_FAILED; // Preset failed state for error reporting of all other than target error
			int superCapTestResult = SCAP_ERR_NOT_APPLICABLE;
			
			int superCapAttemptCtr = 0;
			
			final int superCapTestMethod = 1; // Test method reported to SMP.
	        
			// Verify target HW type
	        if (ch1Info.hwType == 769 || ch1Info.hwType == 1281) {
    			sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	        }
	        else {
	        	log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
	        }
			
	        if (sacState == SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP) {
        		// Read current super cap test state and result.
	            result = targetReadGenInfo(ipacsTcl, 34, data);

	            if (result == 0) {
	            	superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
	            	superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);

	            	result = targetReadMem(ipacsTcl, 1, 93, 1, data);
		            if (result == 0) {
		            	// Read attempt counter.
		            	superCapAttemptCtr = IpacsProtocolRoutines.btoi(data[0]);
		            	// An unset counter (0xFF) or an idle test state starts the count from 0.
		            	// An idle state therefore never uses up an attempt.
		            	if (superCapAttemptCtr == 0xFF || superCapTestState == SCAP_TEST_STATE_IDLE) {
		            		// Restart counting when the counter is unset or the test state is idle.
		            		superCapAttemptCtr = 0;
		            	}

		            	str = "state: " + superCapTestState;
		            	str += " result: " + superCapTestResult;
		            	str += " current attempt counter: " + superCapAttemptCtr;

		            	// Report test status to log file...
	    	    		log(0, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);

	    	    		// Preset...
	    	    		sacState = SAC_STATE.DONE;
	    	    		
	            		if (superCapTestState == SCAP_TEST_STATE_IDLE) {
	            			// Super cap test requested.
	            			sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	            		}
	            		else if (superCapTestState == SCAP_TEST_STATE_FAILED || superCapTestState == SCAP_TEST_STATE_DONE) {
	            			// Worked example with a limit of 5: a counter of 3 becomes 4 and a new
	            			// test is requested. A counter of 4 becomes 5, so no test is
	            			// requested, but this last result is still reported. The next session
	            			// reads 5 and switches to DONE_ALL.
	            			if (superCapAttemptCtr < maxSuperCapAttempts) {
	            				// Allow a new test to be requested unless maximum number of attempts has been reached.
	            				superCapAttemptCtr += 1;
	            				if (superCapAttemptCtr < maxSuperCapAttempts) {
	            					// Super cap test requested.
		            				sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	            				}
	            			}
	            			else {
	            				// Maximum test attempts reached.
	            				superCapTestState = SCAP_TEST_STATE_DONE_ALL;
	            			}
	            		}

	            		// PENDING and DONE_ALL are left out, so neither a running test nor an
	            		// exhausted counter causes a write to address 93.
	            		if (superCapTestState == SCAP_TEST_STATE_IDLE || superCapTestState == SCAP_TEST_STATE_DONE || superCapTestState == SCAP_TEST_STATE_FAILED) {
	    	    			data[0] = (byte)superCapAttemptCtr;
	    	    			// Write super cap test attempt counter without post configuration.
	    	    			result = targetWriteEENoPostConfig(ipacsTcl, 93, 1, data, 0, false);
	    	    			if (result != 0) {
	    		            	log(0, "Super cap health test attempt counter write failed. Error code: " + result + ". Bailing out.");
	    	    		    	// Declare programming failure...
	    	    		    	sacState = SAC_STATE.ERROR;
	    	    			}
	            		}
	            	}
	            	else {
	            		log(0, "Super cap health test attempt counter read failed. Error code: " + result + ". Bailing out.");
	    		    	// Declare programming failure...
	            		sacState = SAC_STATE.ERROR;
	            	}
	            }

	            else if (result == 2) {
	            	// Set "supercap not implemented" data
	            	log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	sacState = SAC_STATE.DONE;
	            }

	            else {
	            	// Failed to read supercap test status from target for some other reason.
	            	log(0, "Super cap health test info request failed. Error code: " + result);
		    		// Declare programming failure...
		    		sacState = SAC_STATE.ERROR;
	            }
	        }
	        

	        // Do session control programming of super cap test state.
	        if (sacState == SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP) {        		
	        	if (superCapTestState == SCAP_TEST_STATE_IDLE) {
	        		log(0, "Special Action 7 - super cap test state idle. Setting pending state...");
	        	}
	        	else {
	        		log(0, "Special Action 7 - super cap test attempt counter: " + superCapAttemptCtr + ". Setting pending state...");
	        	}
	        		
        		// Session-control parameter 61 with value 1 asks the target to start a test
        		// (pending). Mode 8 sends value 0 to return it to idle.
        		result = targetSessionControl(ipacsTcl, 61, 1);
        		if (result == 0) {
        			log(1, "Super cap test state setting succeeded.");
        			// Only an idle start is shown as PENDING. For a DONE or FAILED state the
        			// previous result read from the target is reported, although a new test has
        			// just been requested.
        			if (superCapTestState == SCAP_TEST_STATE_IDLE) {
        				// Not read from target again thereby also ignoring any old results.
        		    	superCapTestState = SCAP_TEST_STATE_PENDING;
        		    	superCapTestResult = SCAP_ERR_NONE;
        			}
        			sacState = SAC_STATE.DONE;
        		}
        		else if (result == 6 || result == 7 || result == 2) {
	            	if (result == 6)
	            		log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
	            	else if (result == 7)
	            		log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
	            	else
	            	    log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
        			// Set super cap test state failed.
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	// Report to SMP.
	            	sacState = SAC_STATE.DONE;
        		}
        		else {        			
	            	log(0, "Super cap health test state setting failed. Error code: " + result);
            		// Declare set failure...
            		sacState = SAC_STATE.ERROR;
        		}
	        }

    	    if (sacState == SAC_STATE.DONE) {
        		// Report OK from here on.
        		result = 0;
        		
    	    	log(1, "Special Action 7 - handling super cap succeeded.");
	        	// Report supercap test result to SMP and add to AUD log.
	        	str = "serial number: " + ch1Info.serialNo + " superCapTestState: " + superCapTestState + " superCapTestResult: " + superCapTestResult +
	        		  " superCapAttemptCtr: " + superCapAttemptCtr + " superCapTestMethod: " + superCapTestMethod + " HW type: " + ch1Info.hwType; 
	        	// Nothing reaches SMP while a test is pending or once all attempts are used.
	        	// superCapData is replaced only when a finished or failed result is reported.
	        	if (superCapTestState == SCAP_TEST_STATE_PENDING || superCapTestState == SCAP_TEST_STATE_DONE_ALL) {
	        		if (superCapTestState == SCAP_TEST_STATE_PENDING) {
	        			log(0, "Special Action 7 - pending state detected. Skipping reporting to SMP: " + str);
	        		}
	        		else {
	        			// No more test attempts, nothing is reported to SMP.
	        			log(0, "Special Action 7 - no more test attempts. Skipping reporting to SMP: " + str);
	        		}
	        	}
	        	else {
	        		// Test done and not yet reported
		        	log(0, "Special Action 7 - will report to SMP via diagnostics: " + str);
		            String str2 = createDeviceInfoStr();
        		    audLog(ch1Info.serialNo, "AUD_SPEC_ACT_7_HANDLE_SCAP", 5, superCapTestState, str2, Integer.toString(superCapTestResult), str);
        		    // Save data of super cap test attempts for SMP transfer.
        		    superCapData = new SuperCapData(ch1Info.serialNo, ch1Info.hwType, superCapAttemptCtr, superCapTestState, superCapTestResult, superCapTestMethod);
	        	}
    	    }
            
			break;
			
		case SAC_MODE8_RESET_SUPERCAP:
			log(0, "Executing Special Action 8 - resetting super cap.");
			
			sacState = SAC_STATE.NO_ACTION;
	        
	        // superCapTestState and superCapTestResult are declared under the mode 7 label. All
	        // cases share one switch scope, so this case must assign both before reading them,
	        // because those declarations never ran on this path.
	        superCapTestState = SCAP_TEST_STATE_FAILED; // Preset failed state for error reporting of all other than target error
	        superCapTestResult = SCAP_ERR_NOT_APPLICABLE;
	        
			// Verify target HW type
	        if (ch1Info.hwType == 769 || ch1Info.hwType == 1281) {
	        	sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
	        }
	        else {
	        	log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
	        }
			
	        if (sacState == SAC_STATE.SAC_MODE8_RESET_SUPERCAP) {
        		// Read current super cap test state and result.
	            result = targetReadGenInfo(ipacsTcl, 34, data);

	            if (result == 0) {
	            	superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
	            	str = "state: " + superCapTestState;
	            	superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);
	            	str += " result: " + superCapTestResult;

	            	// Report test status to log file...
    	    		log(1, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);
    	    		
            		// An already idle target needs no session control. It goes straight to DONE
            		// and is still written to the AUD log.
            		if (superCapTestState == SCAP_TEST_STATE_IDLE) {
            			sacState = SAC_STATE.DONE;
            		}
	            }

	            else if (result == 2) {
	            	// Set "supercap not implemented" data
	            	log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	sacState = SAC_STATE.DONE;
	            }

	            else {
	            	// Failed to read supercap test status from target for some other reason.
	            	log(0, "Super cap health test info request failed. Error code: " + result);
		    		// Declare programming failure...
		    		sacState = SAC_STATE.ERROR;
	            }
	        }

	        // Do session control programming of super cap test state to idle.
	        if (sacState == SAC_STATE.SAC_MODE8_RESET_SUPERCAP) {
           		// Reached only when the state read from the target was not idle.
           		log(1, "Special Action 8 - super cap test state not idle. Resetting to idle state...");
	    		result = targetSessionControl(ipacsTcl, 61, 0);
	    		if (result == 0) {
	    			log(1, "Super cap test state setting succeeded.");
			    	superCapTestState = SCAP_TEST_STATE_IDLE;
			    	superCapTestResult = SCAP_ERR_NONE;
	    			sacState = SAC_STATE.DONE;
	    		}
	    		else if (result == 6 || result == 7 || result == 2) {
	            	if (result == 6)
	            		log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
	            	else if (result == 7)
	            		log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
	            	else
	            	    log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
	    			// Set super cap test state failed.
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	// Report to SMP.
	            	sacState = SAC_STATE.DONE;
	    		}
	    		else {
	            	log(0, "Super cap health test state setting failed. Error code: " + result);
            		// Declare set failure...
            		sacState = SAC_STATE.ERROR;
	    		}
	        }

    	    if (sacState == SAC_STATE.DONE) {
        		// Report OK from here on.
        		result = 0;
    	        	
    	    	log(1, "Special Action 8 - resetting super cap succeeded.");
	        	// Add test state to AUD log.
	        	str = "serial number: " + ch1Info.serialNo + " superCapTestState: " + superCapTestState + " superCapTestResult: " + superCapTestResult + " HW type: " + ch1Info.hwType; 
	        	
	        	log(0, "Special Action 8 - reporting to AUD log: " + str);
	            String str2 = createDeviceInfoStr();
    		    audLog(ch1Info.serialNo, "AUD_SPEC_ACT_8_RESET_SCAP", 5, superCapTestState, str2, Integer.toString(superCapTestResult), str);
    	    }
            
			break;
			
	        
	      case ERROR: // Something went wrong!

	    	  log(0, "Special Action AUD operation failed! Bailing out.");
	    	  
	    	  // Codes 1 and 4 are kept as they are. Every other failure code, including 0 left by
	    	  // a check that failed without a target error, is reported as 1.
	    	  if (result != 1 && result != 4) {
	    		  result = 1;
	    	  }
	    	  done = true;
	    	  break;
	    	  
	      case DONE: // Something went hopefully right!

	          if (result == 0) {
	        	  
	    		  log(0, "Special Action terminated OK. AUD operation ends.");

	    		  // Duration...
		          tmp = sDurationTimerGet();
		          // Whole seconds split into minutes and seconds: 125 is logged as "2m, 5s".
		          log(0, "Elapsed update time (this session): " + tmp / 60 + "m, " + tmp % 60 + "s.");
		          result = 5;
	    	  }

	          else {
	    		  log(0, "Special Action terminated with errors. AUD operation failed!");
	          }
	    	  
	          // DONE can only pass on 0, 1, 4 or 5. Any other code from the last target call
	          // becomes 1. A result of 0 never gets here, because it was turned into 5 above.
	          if (!(result == 0 || result == 1 || 
	        		result == 5 || result == 4)) {
	    		  result = 1;
	          }
	    	  done = true;
	    	  break;
	    	  
	        default:
	      	    done = true;
	      	    break;

	        } // Switch sacState

    } // While
    
	// A session that stops mid-action always reports 1, even if the current state had already
	// reached DONE.
	if (!sessionRunning) {
		result = 1;
	}

    // Possible return values: 0 when no action ran (NO_ACTION), 5 when an action finished through
    // DONE with result 0, 4 when the target reported it, and 1 for every other failure or when the
    // session stopped.
    return result;
} // processSpecialAction

    /**
     * NO_ACTION has no case of its own, so it reaches the default branch and ends the loop with
     * result still 0.
     */
    private enum LTF_STATE {
        INIT,
        GET_TARGET_INFO,
        READ_LOG_DATA,
        SAVE_LOG_DATA,
        UPDATE_LOG_PTR,
        ERROR,
        DONE,
        NO_ACTION
    }

    // Log transfer state machine: reads the log records from the target,
    // saves them to a file and updates the target's log tail pointers.
    private int processLogTransfer(IpacsTransmissionControlLayer ipacsTcl) {
        int result = 0;
        int address32 = 0;
        int maxCfgBytes32 = 0;
        int logPtrId32 = 0;
        // These offsets are relative to each other: tail index = head index offset + 10 and tail
        // array = head index offset + 11, in both the legacy and the MFG layout (118/128/129 and
        // 284/294/295).
        int log_Head_Record_Ptr_Index = 118;
        int log_Tail_Record_Ptr_Index = 128;
        int log_Tail_Record_Ptr_Array = 129;
        int recordCtr = 0;
        int logManyFunctions = 0;
        int logTempDisable = 0;
        int audMode = 0;
        int audType = 0;
        int headIndex = 0;
        int tailIndex = 0;
        int headPtr = 0;
        int tailPtr = 0;
        int oldTailIndex = 0;
        int oldTailPtrLSB = 0;
        int oldTailPtrMSB = 0;
        boolean allowMfgWrites = false;
        boolean done = false;
        // The ring holds 2048 records of 64 bytes, so the largest address is 2047*64 = 131008 and
        // the whole ring fills logBuffer exactly (2048*64 = 131072).
        int TOTAL_LOG_RECORDS = 2048;
        int LOG_RECORD_SIZE = 64;
        int LOG_RECORD_ID2 = 99;
        int LOG_RECORD_ID1 = 16;
        int LOG_RECORD_ID0 = 39;
        int LOG_PTR_VALID_ID = -1744563562;
        byte[] logBuffer = new byte[131072];
        int logSize = 0;
        byte[] data = new byte[16416];
        LTF_STATE ltfState = LTF_STATE.INIT;

        while(sessionRunning && !done) {
            switch (ltfState) {
                case INIT:
                    // Reset session duration timer
                    sDurationTimerSet(0);

                    ltfState = LTF_STATE.NO_ACTION;
                    if(qualInfo.logTransferEnabled) {
                        ltfState = LTF_STATE.GET_TARGET_INFO;
                    } else {
                        log(0, "No Log Transfer scheduled for the " +
                                "target. Skipping session.");
                    }
                    break;

                case GET_TARGET_INFO:
                    log(3, "Getting target info...");
                    // Get LogManyFunctions value:
                    result = targetReadMem(ipacsTcl, 1, 116, 2, data);
                    if (result != 0) {
                        log(0, "Failed to read log many functions. " +
                                "Bailing out.");
                        ltfState = LTF_STATE.ERROR;
                    }
                    // Each later step checks the state again, so the first failed read skips all
                    // remaining reads and goes straight to ERROR.
                    if (ltfState == LTF_STATE.GET_TARGET_INFO) {
                        logManyFunctions = IpacsProtocolRoutines.btoi(data[0]);
                        logTempDisable = IpacsProtocolRoutines.btoi(data[1]);
                        // Let's see if there is an ongoing AUD session:
                        result = targetReadMem(ipacsTcl, 1, 384, 1, data);
                        if (result != 0) {
                            log(0, "Failed to read Auto Updater " +
                                    "mode. Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if (ltfState == LTF_STATE.GET_TARGET_INFO) {
                        audMode = IpacsProtocolRoutines.btoi(data[0]);
                        // Get audType value:
                        result = targetReadMem(ipacsTcl, 1, 403, 1, data);
                        if (result != 0) {
                            log(0, "Failed to read AUD type. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if (ltfState == LTF_STATE.GET_TARGET_INFO) {
                        audType = IpacsProtocolRoutines.btoi(data[0]);
                        log(1, "Log Many Functions: " + logManyFunctions +
                                ", Log temp disable: " + logTempDisable +
                                ", Auto Updater mode: " + audMode +
                                ", AUD type: " + audType);
                        if((logManyFunctions & 0x01) == 0) {
                            log(0, "Note: Device logging " +
                                    "is disabled by LogManyFunctions.");
                        }
                        if(logTempDisable == 0) {
                            log(0, "Note: Device logging " +
                                    "is disabled by LogTempDisable.");
                        }
                        if((audMode != 0) && (audType == 1)) {
                            log(0, "Note: Device logging " +
                                    "is disabled by ongoing AUD Main FW update" +
                                    " session.");
                        }
                    }

                    // Get Data Flash 1 configuration from CONFIG:
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        result = readConfigInfo(ipacsTcl, 2, data);
                        if (result != 0) {
                            ltfState = LTF_STATE.ERROR;
                        }
                    }

                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        int targetChipType = IpacsProtocolRoutines.btoi(data[0]);
                        log(1, "Data Flash 1 chip type " +
                                "reported by target: " + targetChipType);
                        maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
                        log(1, "Data Flash1 memory size " +
                                "reported by target: 0x" +
                                IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
                    }

                    // Get log pointer valid ID:
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        result = targetReadMem(ipacsTcl, 1, 280, 4, data);
                        if (result != 0) {
                            log(0, "Failed to read log ptr valid ID. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }

                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        logPtrId32 = IpacsProtocolRoutines.btoiBuff(data, 0, 4);
                        log(2, "Log pointer ID in target: 0x" +
                                IpacsProtocolRoutines.intToHex(logPtrId32, 4));
                        // Compared as a 32-bit int read from 4 bytes; any other value falls back
                        // to the legacy pointer area.
                        if(logPtrId32 == LOG_PTR_VALID_ID) {
                            log(0, "Valid log pointer ID found in " +
                                    "target MFG area. Using log pointers from MFG area.");
                            allowMfgWrites = true;
                            // Set values:
                            log_Head_Record_Ptr_Index = 284;
                            log_Tail_Record_Ptr_Index = 294;
                            log_Tail_Record_Ptr_Array = 295;
                        } else {
                            log(0, "Invalid log pointer ID: 0x" +
                                    IpacsProtocolRoutines.intToHex(logPtrId32, 4) + " found in target MFG area. " +
                                    "Using log pointers from legacy area.");
                            allowMfgWrites = false;
                            // Set values:
                            log_Head_Record_Ptr_Index = 118;
                            log_Tail_Record_Ptr_Index = 128;
                            log_Tail_Record_Ptr_Array = 129;
                        }
                    }

                    // Get log head and tail indexes as well as the values
                    // of the pointer arrays.
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        // Start with reading the head index, head array and tail index:
                        result = targetReadMem(ipacsTcl, 1,
                                log_Head_Record_Ptr_Index, 20, data);
                        if (result != 0) {
                            log(0, "Failed to read head and tail indexes and " +
                                    "pointer arrays. Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        headIndex = IpacsProtocolRoutines.btoi(data[0]);
                        if(headIndex > 7) {
                            log(0, "Unitialized head index pointer: " +
                                    headIndex + ". No log data has been stored in " +
                                    "the device yet. Bailing out.");
                            ltfState = LTF_STATE.DONE;
                        }
                    }
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        // Pointers are stored LSB first at 1+index and MSB at 2+index. For
                        // example, bytes 0x34 and 0x01 give 0x134 = 308.
                        headPtr = IpacsProtocolRoutines.btoi(data[2+headIndex]);
                        headPtr = (headPtr << 8);
                        headPtr = headPtr | IpacsProtocolRoutines.btoi(data[1+headIndex]);
                        if(headPtr >= TOTAL_LOG_RECORDS) {
                            log(0, "Head pointer out of bounds: " +
                                    headPtr + ". No log data has been stored in the " +
                                    "device yet. Bailing out.");
                            ltfState = LTF_STATE.DONE;
                        }
                    }
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        tailIndex = IpacsProtocolRoutines.btoi(data[10]); // Tail_Record_Ptr_Index
                        // The raw value is kept, so a reset to 0 below makes tailIndex differ from
                        // it and index 0 is written back in UPDATE_LOG_PTR.
                        oldTailIndex = tailIndex;
                        if(tailIndex > 7) {
                            log(0, "Unitialized tail index pointer: " +
                                    tailIndex + ". No log data has been read from " +
                                    "the device yet. Initializing pointer to 0.");
                            tailIndex = 0;
                        }
                        // The old bytes are kept as read even if tailPtr is reset to 0 below, so
                        // the reset value is written back when it differs.
                        oldTailPtrMSB = IpacsProtocolRoutines.btoi(data[12+tailIndex]);
                        tailPtr = oldTailPtrMSB;
                        tailPtr = (tailPtr << 8);
                        oldTailPtrLSB = IpacsProtocolRoutines.btoi(data[11+tailIndex]);
                        tailPtr = tailPtr | oldTailPtrLSB;
                        if(tailPtr >= TOTAL_LOG_RECORDS) {
                            log(0, "Tail pointer out of bounds: " +
                                    tailPtr + ". No log data has been read from " +
                                    "the device yet. Initializing pointer to 0.");
                            tailPtr = 0;
                        }
                        // Show values:
                        log(1, "Head index: " + headIndex +
                                ", Head pointer: " + headPtr +
                                ", Tail index: " + tailIndex +
                                ", Tail pointer: " + tailPtr);
                    }

                    // No errors occurred:
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        ltfState = LTF_STATE.READ_LOG_DATA;
                    }
                    break;

                case READ_LOG_DATA:
                    // Download log data -- end read operation if head
                    // and tail equals:
                    if(tailPtr == headPtr) {
                        // No more data to read --> change state
                        log(0, "Number of valid log records downloaded: " +
                                recordCtr);
                        ltfState = LTF_STATE.SAVE_LOG_DATA;
                        break;
                    }

                    // Read record data:
                    address32 = tailPtr*LOG_RECORD_SIZE;
                    log(2, "Reading log data at address: " + address32);
                    result = targetReadMem(ipacsTcl, 2, address32, LOG_RECORD_SIZE, data);
                    if (result == 0) {
                        for(int i=0; i<LOG_RECORD_SIZE; i++) {
                            log(0, "logData["+i+"]=" + IpacsProtocolRoutines.btoi(data[i]));
                        }
                        // Make a small check that the first three bytes
                        // of logData are 0x63,0x10,0x27.
                        if( (IpacsProtocolRoutines.btoi(data[0]) == LOG_RECORD_ID2) &&
                                (IpacsProtocolRoutines.btoi(data[1]) == LOG_RECORD_ID1) &&
                                (IpacsProtocolRoutines.btoi(data[2]) == LOG_RECORD_ID0) ) {
                            // Send log buffer info to console:
                            int recIndex = IpacsProtocolRoutines.btoi(data[9]);
                            // The record index is MSB first (byte 9, then byte 10), the reverse of
                            // the pointer byte order.
                            recIndex = (recIndex << 8);
                            recIndex = recIndex | IpacsProtocolRoutines.btoi(data[10]);
                            if(recIndex == 0xFFFF) {
                                // Invalid record index:
                                log(0, "Found valid log record at address: " + address32
                                    + ", no valid record index.");
                            } else {
                                // Valid record index:
                                log(0, "Found valid log record at address: " + address32
                                    + ", record index: " + recIndex);
                            }
                            // Log record is OK, let's store it:
                            recordCtr++;
                            // Turns an overrun into ERROR instead of an
                            // ArrayIndexOutOfBoundsException.
                            if(logSize + LOG_RECORD_SIZE > logBuffer.length) {
                                log(0, "Error - attempt writing outside log buffer. " +
                                        "Attempted length: " + (logSize + LOG_RECORD_SIZE));
                                ltfState = LTF_STATE.ERROR;
                            } else {
                                for(int i=0; i<LOG_RECORD_SIZE; i++) {
                                    logBuffer[logSize++] = data[i];
                                }
                            }
                        } else {
                            // Invalid log data found, send warning:
                            log(0, "Invalid log record found at address: " + address32
                                    + ". Skipping record.");
                            for(int i=0; i<LOG_RECORD_SIZE; i++) {
                                log(0, "logData["+i+"]=" + IpacsProtocolRoutines.btoi(data[i]));
                            }
                        }
                    } else {
                        log(0, "Error when reading log data at address: " + address32 + ".");
                        ltfState = LTF_STATE.ERROR;
                    }
                    // Update tail pointer for next read attempt:
                    tailPtr++;
                    // Check if we need to reset tail (and/or index)
                    // pointers:
                    if (tailPtr >= TOTAL_LOG_RECORDS) {
                        tailPtr = 0;
                        tailIndex++;
                        if(tailIndex > 7) {
                            tailIndex = 0;
                        }
                        log(1, "Tail pointer wrap around. " +
                                "Using next tail index: " + tailIndex);
                    }
                    break;

                case SAVE_LOG_DATA:
                    log(3, "Saving log data to file...");
                    // Only logSize bytes are written, so skipped records leave no gaps in the
                    // file.
                    result = saveBuffToBinFile(qualInfo.logTransferFile,
                            logBuffer, logSize);
                    if (result == 0) {
                        ltfState = LTF_STATE.UPDATE_LOG_PTR;
                    } else {
                        log(0, "Failed to save log data to file. " +
                            "Bailing out.");
                        ltfState = LTF_STATE.ERROR;
                    }
                    break;

                case UPDATE_LOG_PTR:
                    log(3, "Updating target log data pointers...");
                    // Write new tail index pointer to device if it has changed:
                    if( (ltfState == LTF_STATE.UPDATE_LOG_PTR) &&
                            (tailIndex != oldTailIndex) ) {
                        log(1, "Saving new tail index: " + tailIndex);
                        data[0] = (byte) tailIndex;
                        result = targetWriteEENoPostConfig(ipacsTcl, log_Tail_Record_Ptr_Index,
                                1, data, 0, allowMfgWrites);
                        if (result != 0) {
                            log(0, "Failed to write tail index. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    // Write new tail pointer values to device if they have changed:
                    if( (ltfState == LTF_STATE.UPDATE_LOG_PTR) &&
                            ((tailPtr & 0xFF) != oldTailPtrLSB) ) {
                        log(1, "Saving new tail pointer LSB: " + (tailPtr & 0xFF));
                        data[0] = (byte) (tailPtr & 0xFF);
                        // The new pointer goes into the slot of the current tailIndex, LSB at
                        // array+index and MSB at the next address.
                        result = targetWriteEENoPostConfig(ipacsTcl,
                                log_Tail_Record_Ptr_Array + tailIndex, 1, data, 0, allowMfgWrites);
                        if (result != 0) {
                            log(0, "Failed to write tail pointer LSB. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if( (ltfState == LTF_STATE.UPDATE_LOG_PTR) &&
                            (((tailPtr >> 8) & 0xFF) != oldTailPtrMSB) ) {
                        log(1, "Saving new tail pointer MSB: " + ((tailPtr >> 8) & 0xFF));
                        data[0] = (byte) ((tailPtr >> 8) & 0xFF);
                        result = targetWriteEENoPostConfig(ipacsTcl,
                                log_Tail_Record_Ptr_Array + tailIndex + 1, 1, data, 0, allowMfgWrites);
                        if (result != 0) {
                            log(0, "Failed to write tail pointer MSB. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    // If a write fails part-way, bytes already written stay on the target.
                    if(ltfState == LTF_STATE.UPDATE_LOG_PTR) {
                        // No errors:
                        ltfState = LTF_STATE.DONE;
                    }
                    break;

                case ERROR:
                    log(0, "Log transfer failed! Bailing out.");
                    // Failures keep code 1 or 4 and anything else becomes 1, so an error never
                    // returns 0.
                    if((result != 1) && (result != 4)) {
                        result = 1;
                    }
                    done = true;
                    break;

                case DONE:
                    // DONE is also reached from GET_TARGET_INFO when the head is uninitialized or
                    // out of range, so those cases also return 5.
                    if(result == 0) {
                        log(0, "Log transfer terminated OK. AUD operation ends.");
                        int tmp = sDurationTimerGet();
                        // tmp is in seconds, so 125 prints as "2m, 5s."
                        log(0, "Elapsed update time (this session): " + (tmp/60) + "m, " + (tmp%60) + "s.");
                        result = 5;
                    } else {
                        log(0, "Log transfer terminated with errors. AUD operation failed!");
                    }
                    // Limits the returned code to 0, 1, 4 or 5.
                    if((result != 0) && (result != 1) && (result != 5) &&
                            (result != 4)) {
                        result = 1;
                    }
                    done = true;
                    break;

                default:
                    done = true;
                    break;
            }
        }
        // Overrides any result, including 5 from a finished transfer, when the session was stopped
        // during the loop.
        if(!sessionRunning) {
            // No matter what happened, the user has
            // terminated AUD in progress.
            result = 1;
        }

        return result;
    }

    private enum TEP_STATE {
        INIT,
        PREPARE_TELEPROG,
        PREPARE_READ,
        TELEPROG_READ,
        TELEPROG_SAVE,
        PREPARE_WRITE,
        TELEPROG_WRITE,
        WRITE_POSTPROCESSING,
        ERROR,
        DONE,
        NO_ACTION,
        WRITE_POSTPROCESSING_READ_WRITE
    }

    /**
     * Reads and/or writes the target's config memory, depending on qualInfo.teleProgMode: 1 reads,
     * 2 writes, 3 reads then writes, and 0 does nothing. Returns 5 on success and 1 or 4 on
     * failure. It also returns 1 whenever the session stops running, even in the middle of a
     * transfer.
     */
    private int processTeleProg(IpacsTransmissionControlLayer ipacsTcl) 
    {
        final int MAX_MEMSIZE_SUPPORT = 3;
        int memSize[] = {
            0x800, 0x1000, 0x8000
        };
        // tepData is twice this size, so a 0x8000 memory image and its 0x8000 control bytes both
        // fit.
        final int TELEPROG_MAX_MEMORY_SIZE = 0x8000;
        final int TELEPROG_BUFFER_SIZE = 0x10000;
        int result = 0;
        int cmd = 0, address = 0;
        int cfgBytes = 0, readSize = 0, maxWriteSize = 0, writeSize = 0;
        int totWriteSize = 0, chunkSize = 0, chunk = 0, chunkCtr = 0, procentCtr = 0;
        int maxWriteSizeFromFile = 0;
        byte tepData[] = new byte[TELEPROG_BUFFER_SIZE];
        byte buff[] = new byte[16416];
        TEP_STATE teleProgState;
        boolean done = false, found = false;

        teleProgState = TEP_STATE.INIT;
        // Each pass handles one state. Reads and writes move at most 128 bytes per pass, so
        // sessionRunning is checked between blocks.
        while(sessionRunning && !done)
        { 
            switch(teleProgState)
            {
                case ERROR:
                    log(0, "Teleprog failed! Bailing out.");
                    // A result of 4 set by a lower layer is kept so the caller can tell no
                    // response apart from other failures.
                    if(result != 1 && result != 4)
                        result = 1;
                    done = true;
                    break;

                case DONE:
                    // Reaching DONE with result 0 means every step passed; 5 then reports
                    // completion to the caller.
                    if(result == 0)
                    {
                        log(0, "Teleprog terminated OK. AUD operation ends.");
                        int et32 = sDurationTimerGet();
                        // et32 is split as seconds, so 125 is logged as "2m, 5s".
                        log(0, "Elapsed update time (this session): " + et32 / 60 + "m, " + et32 % 60 + "s.");
                        result = 5;
                    } else
                    {
                        log(0, "Teleprog terminated with errors. AUD operation failed!");
                    }
                    if(result == 0 || result == 1 || result == 5 || result == 4)
                        ;
                    else
                        result = 1;
                    done = true;
                    break;
                    
                case INIT:
                    sDurationTimerSet(0);
                    teleProgState = TEP_STATE.NO_ACTION;
                    if(qualInfo.teleProgMode != 0)
                        teleProgState = TEP_STATE.PREPARE_TELEPROG;
                    else
                        log(0, "No Teleprog scheduled for the target. Skipping session.");
                    break;

                case PREPARE_TELEPROG:
                    log(3, "Getting target info...");
                    // The reply carries the chip type in byte 0 and the memory size starting at
                    // byte 1.
                    result = readConfigInfo(ipacsTcl, 1, buff);
                    if(result != 0)
                        teleProgState = TEP_STATE.ERROR;
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG)
                    {
                        cmd = IpacsProtocolRoutines.btoi(buff[0]);
                        log(1, "Config memory chip type reported by target: " + cmd);
                        cfgBytes = IpacsProtocolRoutines.btoiBuff(buff, 1, 4);
                        log(1, "Config memory size reported by target: 0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4));
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG && cfgBytes > TELEPROG_MAX_MEMORY_SIZE)
                    {
                        log(0, "Error - target config memory size (" + cfgBytes + ") exceeds max number of bytes that can be handled by Teleprog routines (" + TELEPROG_MAX_MEMORY_SIZE + "). Bailing out.");
                        teleProgState = TEP_STATE.ERROR;
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG)
                    {
                        found = false;
                        cmd = 0;
                        // Only the exact sizes in memSize are accepted: 0x800, 0x1000 or 0x8000.
                        do
                            if(memSize[cmd++] == cfgBytes)
                                found = true;
                        while(!found && cmd < 3);
                        if(!found)
                        {
                            log(0, "Error - unsupported target config memory size (" + cfgBytes + "). Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        }
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG && cfgBytes > tepData.length)
                    {
                        log(0, "Error - target config memory size (" + cfgBytes + ") exceeds max number of bytes that can be handled by Teleprog data buffer (" + tepData.length + ").");
                        teleProgState = TEP_STATE.ERROR;
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG)
                    {
                        teleProgState = TEP_STATE.DONE;
                        if(qualInfo.teleProgMode == 1 || qualInfo.teleProgMode == 3)
                            teleProgState = TEP_STATE.PREPARE_READ;
                        else
                        if(qualInfo.teleProgMode == 2)
                            teleProgState = TEP_STATE.PREPARE_WRITE;
                        else
                            teleProgState = TEP_STATE.DONE;
                    }
                    break;

                case PREPARE_READ:
                    log(3, "Preparing for Teleprog Read...");
                    address = 0;
                    // Every supported size is a multiple of 128, so the last block ends exactly at
                    // cfgBytes.
                    readSize = 128;
                    chunkSize = cfgBytes;
                    // Progress is logged in 10% steps. For cfgBytes 0x800 (2048), chunk is 204, so
                    // the first 10% line appears once address reaches 256. At most one step is
                    // logged per pass.
                    chunk = chunkSize / 10;
                    chunkCtr = chunk;
                    procentCtr = 0;
                    teleProgState = TEP_STATE.TELEPROG_READ;
                    break;

                case TELEPROG_READ:
                    if(address >= cfgBytes)
                    {
                        teleProgState = TEP_STATE.TELEPROG_SAVE;
                    } else
                    {
                        // The data is stored at the same offset it has in target memory, so
                        // tepData[0..cfgBytes) is an image of that memory.
                        result = targetReadMemBlock(ipacsTcl, 1, address, readSize, tepData, address);
                        if(result != 0)
                        {
                            log(0, "Failed to read target config memory. Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        } else
                        {
                            address += readSize;
                            if(address > chunkCtr)
                            {
                                procentCtr += 10;
                                log(0, "Teleprog read: " + procentCtr + "%");
                                chunkCtr += chunk;
                            }
                        }
                    }
                    break;

                case TELEPROG_SAVE:
                    log(3, "Saving Teleprog read data to file...");
                    result = saveBuffToBinFile(qualInfo.teleProgReadFile, tepData, cfgBytes);
                    if(result != 0)
                    {
                        log(0, "Failed to save Teleprog read data to file. Bailing out.");
                        teleProgState = TEP_STATE.ERROR;
                    }
                    if(teleProgState == TEP_STATE.TELEPROG_SAVE)
                    {
                        if(qualInfo.teleProgMode == 3 || qualInfo.teleProgMode == 2)
                            teleProgState = TEP_STATE.PREPARE_WRITE;
                        else
                            teleProgState = TEP_STATE.DONE;
                    }
                    break;

                case PREPARE_WRITE:
                    // The write file is looked up by the target's serial number under
                    // teleProgWriteDir.
                    qualInfo.teleProgWriteFile = new File(params.audFilesParentDir, qualInfo.teleProgWriteDir + "/write-" + ch1Info.serialNo + ".bin");
                    if(qualInfo.teleProgWriteFile.exists() && qualInfo.teleProgWriteFile.isFile())
                    {
                        log(0, "Teleprog write enabled. Teleprog will be written from file: " + qualInfo.teleProgWriteFile.getName());
                        qualInfo.teleprogFound = true;
                    }
                    if(qualInfo.teleprogFound)
                    {
                        //Will write teleprog if qualInfo.teleprogFound.
                        log(3, "Reading Teleprog write data from file...");
                        long fileSize = qualInfo.teleProgWriteFile.length();
                        found = false;
                        cmd = 0;
                        // The file must hold the data followed by one control byte per data byte.
                        // Its size must therefore be twice a supported size, for example 0x2000
                        // for 0x1000 bytes of memory.
                        do
                            if(memSize[cmd++] * 2 == (int)fileSize)
                                found = true;
                        while(!found && cmd < 3);
                        if(!found)
                        {
                            log(0, "Error - unsupported Teleprog write file size (" + fileSize + "). Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        }
                        if(teleProgState == TEP_STATE.PREPARE_WRITE)
                        {
                            maxWriteSizeFromFile = (int)((fileSize / 2));
                            log(1, "Max write size from target: 0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4));
                            log(1, "Max write size from Teleprog file: 0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
                            // A smaller file shrinks cfgBytes to the file's half size. Everything
                            // after this uses the reduced value both as the data length and as the
                            // offset of the control bytes.
                            if(maxWriteSizeFromFile < cfgBytes)
                            {
                                log(0, "Note: max write size from Teleprog file (0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4) + ") is less than max write size from target (0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4) + "). Decreasing max write size to: 0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
                                cfgBytes = maxWriteSizeFromFile;
                            } else
                            if(maxWriteSizeFromFile > cfgBytes)
                            {
                                log(0, "Error - max write size from Teleprog file (0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4) + ") is more than max write size from target (0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4) + "). Bailing out.");
                                teleProgState = TEP_STATE.ERROR;
                            }
                        }
                        if(teleProgState == TEP_STATE.PREPARE_WRITE)
                        {
                            // cfgBytes * 2 is the whole file after any reduction: the data half
                            // followed by the control half.
                            result = readBuffFromBinFile(qualInfo.teleProgWriteFile, tepData, cfgBytes * 2);
                            if(result != 0)
                            {
                                log(0, "Failed to read Teleprog data from file. Bailing out.");
                                teleProgState = TEP_STATE.ERROR;
                            }
                        }
                        if(teleProgState == TEP_STATE.PREPARE_WRITE)
                        {
                            address = 0;
                            maxWriteSize = 128;
                            totWriteSize = 0;
                            chunkSize = cfgBytes;
                            chunk = chunkSize / 10;
                            chunkCtr = chunk;
                            procentCtr = 0;
                            teleProgState = TEP_STATE.TELEPROG_WRITE;
                        }
                    } else
                    {
                        teleProgState = TEP_STATE.DONE;
                    }
                    break;

                case TELEPROG_WRITE:
                    if(address >= cfgBytes)
                    {
                        teleProgState = TEP_STATE.WRITE_POSTPROCESSING;
                        break;
                    }
                    // cmd starts at 1 so the loop is entered. A run ends at the first control byte
                    // below 1, at 128 bytes, or at the end of memory. A control byte above 1
                    // aborts the session.
                    cmd = 1;
                    // The second half of tepData holds one control byte per data byte; 1 marks a byte to write
                    for(writeSize = 0; writeSize < maxWriteSize && address + writeSize < cfgBytes && cmd == 1 && teleProgState == TEP_STATE.TELEPROG_WRITE;)
                    {
                        cmd = tepData[cfgBytes + address + writeSize];
                        if(cmd == 1)
                            writeSize++;
                        else
                        if(cmd > 1)
                        {
                            log(0, "Invalid control data: " + cmd + " at address: " + (cfgBytes + address + writeSize) + ". Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        }
                    }
                    if(teleProgState == TEP_STATE.TELEPROG_WRITE)
                    {
                        if(writeSize > 0)
                        {
                            log(2, "Teleprog write: Address: " + address + " writeSize: " + writeSize + " data: " + IpacsProtocolRoutines.btoi(tepData[address]));
                            result = targetWriteEE(ipacsTcl, address, writeSize, tepData, address);
                            if(result != 0)
                            {
                                log(0, "Failed to write EEPROM. Bailing out.");
                                teleProgState = TEP_STATE.ERROR;
                            } else
                            {
                                address += writeSize;
                                totWriteSize += writeSize;
                            }
                        } else
                        {
                            // A control byte that does not mark a write leaves that address of the
                            // target unchanged.
                            address++;
                        }
                        if(address > chunkCtr)
                        {
                            procentCtr += 10;
                            log(0, "Teleprog write: " + procentCtr + "%");
                            chunkCtr += chunk;
                        }
                    }
                    break;

                case WRITE_POSTPROCESSING:
                    log(0, "Teleprog write: Programmed " + totWriteSize + " byte(s) total.");
                    // After the rename, the write-<serial>.bin name no longer exists, so a later
                    // PREPARE_WRITE finds no file to write.
                    result = renameFile(qualInfo.teleProgWriteFile, qualInfo.teleProgWriteFileOld);
                    if(result != 0)
                    {
                        log(0, "Failed to rename Teleprog input file. Bailing out.");
                        teleProgState = TEP_STATE.ERROR;
                    } else
                    {
                        teleProgState = TEP_STATE.DONE;
                    }
                    break;

                default:
                    done = true;
                    break;
            }
        }
        if(!sessionRunning)
            result = 1;
        return result;
    }

    /**
     * Reads 224 bytes from the target and saves them to qualInfo.ramAreaReadFile, creating its
     * directory first if needed.
     */
    private int processRamAreaRead(IpacsTransmissionControlLayer ipacsTcl)
    {
        byte buff[];

        buff = new byte[16416];
        logger.debug("Performing Ram area read...");
        int result = targetReadMem(ipacsTcl, 3, 0, 224, buff);
        if(result != 0)
            logger.error("Failed to read ram buffer type. Bailing out.");
        if(result == 0)
            if(!checkAndCreateDir(qualInfo.ramAreaReadFile.getParentFile()))
            {
                result = 1;
                logger.error("Failed to create ramarea directory");
            } else
            {
                result = saveBuffToBinFile(qualInfo.ramAreaReadFile, buff, 224);
                logger.debug("Ram area read completed successfully and was saved to file " + qualInfo.ramAreaReadFile.getAbsolutePath());
            }
        if(result != 0)
            logger.error("Failed to read ram buffer type. Bailing out.");
        return result;
    }

    /**
     * Sends the redirection address to the target. Returns 0 when no redirection is scheduled, 5
     * when the target accepts it, 4 when the target does not respond, and 1 otherwise. An address
     * that is too long fails before anything is sent and is not written to audLog.
     */
    private int processRedirection(IpacsTransmissionControlLayer ipacsTcl) 
    {
        byte data[] = new byte[16416];
        int result = 1;
        if(qualInfo.redirectionEnabled)
        {
            // Addresses longer than 48 characters are rejected before packing.
            if(qualInfo.redirectionAddress.length() > 48)
            {
                log(0, "Redirection failed. Length of redirection address (" + qualInfo.redirectionAddress + ") exceeds 48 chars. Bailing out.");
            } else
            {
                log(0, "Executing IPACS redirection to address: " + qualInfo.redirectionAddress);
                String str = qualInfo.redirectionAddress;
                int recNoInData = 1;
                // Byte 0 is filled in here; packing starts at offset 1. recNoInData ends as the
                // total length, including the trailing 0 byte.
                data[0] = 2;
                recNoInData += IpacsProtocolRoutines.packRecordString(51, str, data, recNoInData, true);
                data[recNoInData++] = 0;
                
                int stat = ipacsTcl.commTargetBuff(37, recNoInData, data, 243, 242, 0, 1000, 4, 1);
                String str2 = createDeviceInfoStr();
                // stat 1 means a reply arrived, 2 means the remote node does not implement the
                // command, and any other value means no reply.
                if(stat == 1)
                {
                    byte buff[] = ipacsTcl.getMasterRxBuffer();
                    // Byte 13 of the reply is the target's status; 0 means the redirection was
                    // accepted.
                    int tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if(tmp == 0)
                    {
                        log(0, "Redirected call for slave at adress: " + clientAdress);
                        result = 5;
                        audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, tmp, str2, "OK", str);
                    } else
                    {
                        log(0, "Redirection failed. Error code: " + tmp + ". Bailing out.");
                        audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, tmp, str2, "ERROR", str);
                    }
                } else
                if(stat == 2)
                {
                    log(0, "Redirection not implemented in remote node at adress: " + clientAdress + ". Bailing out.");
                    audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, 0, str2, "NOT_IMPLEMENTED", str);
                } else
                {
                    log(0, "Redirection failed. Target is not responding.");
                    audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, 0, str2, "CONN_ERROR", str);
                    result = 4;
                }
            }
        } else
        {
            log(0, "No Redirection scheduled for the target. Skipping session.");
            result = 0;
        }
        return result;
    }

    /**
     * Writes the first noToWrite bytes of buff to file, replacing any earlier content. After a
     * failure it tries once more to close the stream before returning the error.
     */
    private int saveBuffToBinFile(File file, byte buff[], int noToWrite) 
    {
        int result = createBinFile(file);
        if(result != 0)
        {
            log(0, "Error when creating binary file: " + file.getPath() + ".");
        } else
        {
            result = writeBinFile(file, binaryOutputBufferedStream, buff, noToWrite);
            if(result != 0)
            {
                log(0, "Error when writing to binary file: " + file.getPath() + ".");
            } else
            {
                result = closeBinFile(file, binaryOutputBufferedStream);
                if(result != 0)
                    log(0, "Error when closing binary file: " + file.getPath() + ".");
            }
        }
        if(result != 0)
            closeBinFile(file, binaryOutputBufferedStream);
        return result;
    }

    /**
     * Reads exactly noToRead bytes from the start of file into buff. Any bytes after those are
     * left unread and are not an error.
     */
    private int readBuffFromBinFile(File file, byte buff[], int noToRead) 
    {
        int result = openBinFile(file);
        if(result != 0)
        {
            log(0, "Error when opening binary file: " + file.getPath() + ".");
        } else
        {
            result = readBinFile(file, binaryInputBufferedStream, buff, noToRead);
            if(result != 0)
            {
                log(0, "Error when reading from binary file: " + file.getPath() + ".");
            } else
            {
                result = closeInputBinFile(file, binaryInputBufferedStream);
                if(result != 0)
                    log(0, "Error when closing binary file: " + file.getPath() + ".");
            }
        }
        if(result != 0)
            closeInputBinFile(file, binaryInputBufferedStream);
        return result;
    }

    private int renameFile(File oldName, File newName) 
    {
        int result = 0;
        try
        {
            // The existing target is deleted first because File.renameTo may fail when the
            // destination already exists. A failed delete shows up as a failed rename.
            if(newName.exists())
                newName.delete();
            if(!oldName.renameTo(newName))
            {
                result = 1;
                log(0, "Failed to rename file: " + oldName.getPath() + " to: " + newName.getPath());
            }
        }
        catch(Exception e)
        {
            try
            {
                log(0, "Error renaming file. Error message: " + e.getMessage());
                log(0, "Error renaming file: " + oldName.getPath() + " to: " + newName.getPath() + ". Error message: " + e.getMessage());
            }
            catch(Exception ee)
            {
                log(0, "Error: " + ee.getMessage());
            }
            result = 1;
        }
        return result;
    }

    private int createBinFile(File file) 
    {
        int result = 1;
        try
        {
            // false truncates an existing file instead of appending to it.
            binaryOutputBufferedStream = new BufferedOutputStream(new FileOutputStream(file, false));
            result = 0;
            log(1, "Successfully created binary file: " + file.getPath());
        }
        catch(Exception e)
        {
            log(0, "Error creating binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int openBinFile(File file) 
    {
        int result = 1;
        try
        {
            binaryInputBufferedStream = new BufferedInputStream(new FileInputStream(file));
            result = 0;
            log(1, "Successfully opened binary file: " + file.getPath());
        }
        catch(Exception e)
        {
            log(0, "Error opening binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int closeOutputBinFile(File file, BufferedOutputStream outStream) 
    {
        int result = 1;
        try
        {
            if(outStream != null)
            {
                outStream.close();
            }
            result = 0;
        }
        catch(Exception e)
        {
            log(0, "Error closing binary output file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int closeInputBinFile(File file, BufferedInputStream inStream) 
    {
        int result = 1;
        try
        {
            if(inStream != null)
            {
                inStream.close();
                log(2, "Successfully closed binary input file: " + file.getPath());
            }
            result = 0;
        }
        catch(Exception e)
        {
            log(0, "Error closing binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int closeBinFile(File file, BufferedOutputStream outStream) 
    {
        int result = 1;
        try
        {
            if(outStream != null)
            {
                outStream.close();
                log(2, "Successfully closed binary file: " + file.getPath());
            }
            result = 0;
        }
        catch(Exception e)
        {
            log(0, "Error closing binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int writeBinFile(File file, BufferedOutputStream outStream, byte buff[], int noToWrite) 
    {
        int result = 1;
        try
        {
            outStream.write(buff, 0, noToWrite);
            result = 0;
        }
        catch(IOException e)
        {
            log(0, "Error writing binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads one byte at a time. It fails on end of file before noToRead bytes, and it fails if
     * noToRead is larger than buff.
     */
    private int readBinFile(File file, BufferedInputStream inStream, byte buff[], int noToRead) 
    {
        int result = 0;
        int cmd = 0;
        do
        {
            if(cmd >= noToRead || result != 0)
                break;
            try
            {
                int x = inStream.read();
                if(x < 0)
                {
                    log(0, "Error: Premature End Of File reading binary input file: " + file.getPath() + ". Bailing out.");
                    result = 1;
                } else
                if(cmd < buff.length)
                {
                    buff[cmd++] = (byte)x;
                } else
                {
                    log(0, "Error: Buffer overrun reading binary input file: " + file.getPath() + ". Bailing out.");
                    result = 1;
                }
            }
            catch(IOException e)
            {
                log(0, "Error reading binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
                result = 1;
            }
        } while(true);
        return result;
    }

    /**
     * Returns a 16-bit sum of the first maxBuff bytes, without the bytes at 4107 and 4108. The
     * buffer must therefore be at least 4109 bytes long. A subtraction that goes below zero wraps;
     * for example, 3 - 5 gives 0xFFFE.
     */
    private int calcCsum(byte codeBuff[], int maxBuff) 
    {
        int csum = 0;
        for(int i = 0; i < maxBuff; i++)
        {
            csum += IpacsProtocolRoutines.btoi(codeBuff[i]);
            // Masking after each add keeps the sum within 16 bits. For example, 0xFFFF + 0x06
            // becomes 0x0005.
            csum &= 0xffff;
        }

        csum -= IpacsProtocolRoutines.btoi(codeBuff[4107]);
        csum -= IpacsProtocolRoutines.btoi(codeBuff[4108]);
        csum &= 0xffff;
        return csum;
    }

    /**
     * Each byte in [startAddr32, endAddr32) adds its value plus one, modulo 2^32. For example,
     * bytes 0x00 and 0xFF sum to 1 + 256 = 257. Sums of 2^31 or more come back as negative ints.
     */
    private int calcCsum32(int startAddr32, int endAddr32, byte buff[]) 
    {
        long csum32 = 0L;
        for(int i = startAddr32; i < endAddr32; i++)
        {
            csum32 += IpacsProtocolRoutines.btoi(buff[i]);
            csum32 &= 4294967295L;
            csum32++;
            csum32 &= 4294967295L;
        }

        return (int)csum32;
    }

    /**
     * Returns the number of sectors up to and including the last one that holds any byte other
     * than 0xFF, or 0 when every sector is all 0xFF. buff must cover sectorCtr * sectorSize bytes.
     * Example: with 4 sectors of 256 bytes and data only in bytes 256..511, the result is 2.
     */
    private int findLastDataSector(int sectorCtr, int sectorSize, byte buff[]) 
    {
        int currAdr = (sectorCtr - 1) * sectorSize;
        boolean found = false;
        while(!found && sectorCtr > 0) 
        {
            for(int i = 0; i < sectorSize && !found; i++) {
                if(IpacsProtocolRoutines.btoi(buff[currAdr+i]) != 255) {
                    found = true;
                }
            }
            if(!found) 
            {
                sectorCtr--;
            }
            currAdr -= sectorSize;
        }
        return sectorCtr;
    }

    /* Returns the index of the last byte in the range that is not 0xFF. */
    private int calcFFLimit(byte[] buff, int startAddr, int ctr) {
        int adr = startAddr + ctr;
        while (adr > startAddr) {
            // The byte goes through btoi before the compare, because a raw Java byte is signed and
            // never equals 0xFF.
            if (IpacsProtocolRoutines.btoi(buff[adr - 1]) != 0xFF) {
                return adr - 1;
            }
            adr--;
        }
        // A range that is all 0xFF, or a ctr of 0 or less, returns startAddr. This is the same
        // value returned when only the first byte is not 0xFF.
        return startAddr;
    }


    /**
     * Walks down the table from reqIndex, clamped to the last entry, to the first profile not
     * above the node's current profile. It sets that profile and returns its index. An empty
     * table, a negative index or no match sets profile 0 and returns -1. For example, table {0, 2,
     * 4}, reqIndex 5 and current profile 3 give index 1 and profile 2.
     */
    private int localResourceLevelDemote(IpacsTransmissionControlLayer ipacsTcl,
            int[] resProfileTable, int reqIndex) {
        int retval = -1;
        int index;
        int currentProfile;
        if (resProfileTable.length <= 0 || reqIndex < 0) {
            log(0,
                    "localResourceLevelDemote(): Error: Zero length resource profile table or negative index supplied. Bailing out.");
            retval = -1;
        } else {
            index = reqIndex;
            if (index > resProfileTable.length - 1) {
                log(0,
                        "localResourceLevelDemote(): Error: Resource profile table index: "
                                + index
                                + " out of bounds. Restricting index to: "
                                + (resProfileTable.length - 1));
                index = resProfileTable.length - 1;
            }
            currentProfile = ipacsTcl.getNodeResourceProfile();
            for (int i1 = index; i1 >= 0; i1--) {
                if (resProfileTable[i1] <= currentProfile) {
                    index = i1;
                    break;
                }
            }
            // This check is needed because, when the loop finds no match, index still holds the
            // clamped start value.
            if (resProfileTable[index] <= currentProfile)
                retval = index;
            else
                retval = -1;
        }
        if (retval >= 0) {
            /* Found suitable profile in table. */
            log(1, "localResourceLevelDemote(): Setting local resource profile to: "
                            + resProfileTable[retval] + ". Index: " + retval);
            ipacsTcl.setNodeResourceProfile(resProfileTable[retval]);
        } else {
            log(0,
                    "localResourceLevelDemote(): No suitable resource profile found in supplied table. Setting default profile.");
            ipacsTcl.setNodeResourceProfile(0);
        }
        return retval;
    }


    /**
     * Reads target info step by step into tInfo. Mode 0 reads only the serial number. Mode 1 reads
     * hardware and software, profiles, voice and aux channel. Mode 2 adds alarm contacts, timers,
     * power, aux version, APN and GSM data. Every step runs only while result is 0, so the first
     * failure skips the rest and is returned. Result 2 (unsupported) is cleared to 0 for power
     * mode, IMSI, IMEI and RSSI. For the timer request it triggers a memory fallback instead.
     */
    private int readGeneralInfo(IpacsTransmissionControlLayer ipacsTcl,
            IpacsProtocolConstants.TargetInfo tInfo, int mode) {
        int params;
        int testAlarmInterval = 0;
        String text = "";
        // A single buffer is reused by every request, so each step must take its values out before
        // the next read overwrites it.
        byte buff[] = new byte[16416];
        int result;
        int tmp = 0;
        int tmp2;

        result = 0;
        log(0, "readGeneralInfo(): Reading general info level " + mode
                + " for the target.");
        // A mode other than 0, 1 or 2 reads nothing and returns 0.
        if (mode == 0) {
            /* Request serial number */
            result = targetReadGenInfo(ipacsTcl, 11, buff);
            if (result == 0) {
                tmp = IpacsProtocolRoutines.btoi(buff[0]);
                text = "S" + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tmp = IpacsProtocolRoutines.btoi(buff[1]);
                text += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tmp = IpacsProtocolRoutines.btoi(buff[2]);
                // buff[2] is appended without strWithZeroes, so its width in the serial string
                // depends on its value.
                text += tmp;
                tmp = IpacsProtocolRoutines.btoi(buff[3]);
                text += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tmp = IpacsProtocolRoutines.btoi(buff[4]);
                text += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tInfo.serialNo = text;
                log(0,
                        "readGeneralInfo(): Received general info: Serial number: "
                                + text);
            } else {
                log(0,
                        "readGeneralInfo(): Serial number info request failed. Error code: "
                                + result);
            }
        }
        if (result == 0) {
            if (mode == 1 || mode == 2) {
                /* Request HW and SW info */
                result = targetReadGenInfo(ipacsTcl, 0, buff);
                if (result == 0) {
                    /* Interpret and log result. */
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 0, 2);
                    text = "HW type: " + tmp;
                    tInfo.hwType = tmp;
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 2, 2);
                    text += " SW type: " + tmp;
                    tInfo.swType = tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[4]);
                    text += " SW ver: " + tmp + ".";
                    tmp = IpacsProtocolRoutines.btoi(buff[5]);
                    text += tmp + ".";
                    tmp = IpacsProtocolRoutines.btoi(buff[6]);
                    text += tmp;
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 4, 3);
                    tInfo.version = tmp;
                    // Year and day each come as two decimal digits in separate bytes. For example,
                    // bytes 1 and 9 give 19.
                    tmp = IpacsProtocolRoutines.btoi(buff[7]) * 10
                            + IpacsProtocolRoutines.btoi(buff[8]);
                    text += " SW date: Y" + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[9]);
                    text += "M" + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[10]) * 10
                            + IpacsProtocolRoutines.btoi(buff[11]);
                    text += "D" + tmp;
                    log(0,
                            "readGeneralInfo(): Received hardware and software info: "
                                    + text);
                } else {
                    log(0,
                            "readGeneralInfo(): HW and SW info request failed. Error code: "
                                    + result);
                }
                if (result == 0) {
                    /* Request resource profile. */
                    result = targetReadGenInfo(ipacsTcl, 1, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        tInfo.resProfile = tmp;
                        text = "Max resource profile support: " + tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: "
                                        + text);
                    } else {
                        log(0,
                                "readGeneralInfo(): Resource profile info request failed. Error code: "
                                        + result);
                    }
                }
                if (result == 0) {
                    /* Request security profile. */
                    result = targetReadGenInfo(ipacsTcl, 2, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        tInfo.secProfile = tmp;
                        text = "Max security profile support: " + tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: "
                                        + text);
                    } else {
                        log(0,
                                "readGeneralInfo(): Security profile info request failed. Error code: "
                                        + result);
                    }
                }
            }
        }
        if (result == 0) {
            if (mode == 1 || mode == 2) {
                /* Send general voice info request calls. */
                result = targetReadGenInfo(ipacsTcl, 20, buff);
                if (result == 0) {
                    tmp = IpacsProtocolRoutines.btoi(buff[0]);
                    tInfo.callType = tmp;
                    text = "Call type: " + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[1]);
                    tInfo.embeddedVoiceSessionFlags = tmp;
                    text += " Embedded in-session flags: " + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[2]);
                    tInfo.callbackFlags = tmp;
                    text += " Callback session flags: " + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[3]);
                    tInfo.dialOutFlags = tmp;
                    text += " Dial-out session flags: " + tmp;
                    log(0,
                            "readGeneralInfo(): Voice call info: "
                                    + text);
                } else {
                    log(0,
                            "readGeneralInfo(): Voice info request failed. Error code: "
                                    + result);
                }
            }
        }
        if (result == 0) {
            if (mode == 1 || mode == 2) {
                /* Request voip processor aux channel info. */
                if ((tInfo.embeddedVoiceSessionFlags & 0x4) > 0) {
                    result = 1;
                    result = targetReadGenInfo(ipacsTcl, 21, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        tInfo.auxChannel = tmp;
                        text = "VoIP processor aux channel: " + tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: "
                                        + text);
                        result = 0;
                    } else {
                        log(0,
                                "readGeneralInfo(): Aux VoIP channel info request failed. Error code: "
                                        + result);
                    }
                } else {
                    log(0,
                            "readGeneralInfo(): Call is wireless. Skipping VoIP channel info request. Device might be GSM only.");
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Request alarm contact details for test and medical alarms */
                for (int i = 0; i < 2; i++) {
                    // A failure in the medical pass leaves result nonzero, so the test alarm pass
                    // is skipped and the error is returned.
                    if (result == 0) {
                        if (i == 0) {
                            params = 1514;
                        } else {
                            params = 1524;
                        }
                        /* Read sequence pointer for selected alarm type. */
                        result = targetReadMem(ipacsTcl, 1, params, 1, buff);
                        if (result == 0) {
                            /* Interpret sequence pointer. */
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            if (i == 0) {
                                log(1,
                                        "readGeneralInfo(): Medical alarm sequence pointer: "
                                                + tmp);
                            } else {
                                log(1,
                                        "readGeneralInfo(): Test alarm sequence pointer: "
                                                + tmp);
                            }
                            /* Use sequence pointer to get sequence type. */
                            params = 1424 + 10 * (tmp - 1);
                            result = targetReadMem(ipacsTcl, 1, params, 1,
                                    buff);
                        }
                        if (result == 0) {
                            /*
                             * Interpret sequence type. Determine where contact
                             * info is stored.
                             */
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            if (i == 0) {
                                log(1,
                                        "readGeneralInfo(): Sequence type for medical alarm: "
                                                + tmp);
                            } else {
                                log(1,
                                        "readGeneralInfo(): Sequence type for test alarm: "
                                                + tmp);
                            }
                            if (tmp > 13) {
                                /* IP type alarm sequence. */
                                params = 632 + (tmp - 14) * 48;
                                result = targetReadMem(ipacsTcl, 1, params,
                                        48, buff);
                                if (result == 0) {
                                    /* Interpret IP addr result */
                                    text = IpacsProtocolRoutines
                                            .inetAddrToString(buff, 48, 0);
                                }
                            } else {
                                /* Telephone alarm sequence. */
                                params = 528 + (tmp - 1) * 8;
                                result = targetReadMem(ipacsTcl, 1,
                                        params, 8, buff);
                                if (result == 0) {
                                    /* Interpret phone no. (BCD digits, 0xA ends it) */
                                    int eoThis = 0;
                                    int xType = 0;
                                    int digit;
                                    text = "";
                                    // 8 bytes give at most 16 BCD nibbles, high nibble first.
                                    // Nibbles 0xB to 0xF are dropped without ending the number.
                                    // For example, bytes 0x12 0x3A give "123".
                                    for (int i1 = 0; i1 < 16; i1++) {
                                        if (i1 % 2 == 0) {
                                            xType = IpacsProtocolRoutines
                                                    .btoi(buff[eoThis++]);
                                            digit = xType >> 4;
                                        } else {
                                            digit = xType & 0xF;
                                        }
                                        if (digit == 0xA)
                                            break;
                                        if (digit <= 0x9) {
                                            text += (char) (digit + '0');
                                        }
                                    }
                                }
                            }
                        }
                        if (result == 0) {
                            /*
                             * Received contact info. Print it and get alarm
                             * type.
                             */
                            if (i == 0) {
                                log(0,
                                        "readGeneralInfo(): Contact info for medical alarm: "
                                                + text);
                                tInfo.medicalReceiver = text;
                            } else {
                                log(0,
                                        "readGeneralInfo(): Contact info for test alarm: "
                                                + text);
                                tInfo.testAlarmReceiver = text;
                            }
                            // tmp still holds the sequence type here, because the phone branch
                            // decodes into xType and digit. The alarm code is 8 bytes at 1160 +
                            // (type - 1) * 8, so type 3 reads 1176. Any new use of tmp between the
                            // type read and this line would shift this address and the protocol
                            // address below.
                            params = 1160 + (tmp - 1) * 8;
                            result = targetReadMem(ipacsTcl, 1, params,
                                    8, buff);
                        }
                        if (result == 0) {
                            /* Interpret alarm code. */
                            text = IpacsProtocolRoutines.alarmCodeToString(buff,
                                    16, 0);
                            if (i == 0) {
                                log(0,
                                        "readGeneralInfo(): Alarm code for medical alarm: "
                                                + text);
                                tInfo.medicalAlarmCode = text;
                            } else {
                                log(0,
                                        "readGeneralInfo(): Alarm code for test alarm: "
                                                + text);
                                tInfo.testAlarmCode = text;
                            }
                            /* Get protocol for the selected alarm seqeunce. */
                            params = 1352 + (tmp - 1);
                            result = targetReadMem(ipacsTcl, 1, params, 1,
                                    buff);
                        }
                        if (result == 0) {
                            /* Interpret alarm protocol. */
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            if (i == 0) {
                                log(0,
                                        "readGeneralInfo(): Protocol for medical alarm: "
                                                + tmp);
                                tInfo.medicalAlarmProtocol = tmp;
                            } else {
                                log(0,
                                        "readGeneralInfo(): Protocol for test alarm: "
                                                + tmp);
                                tInfo.testAlarmProtocol = tmp;
                            }
                        }
                    }
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Request periodic timer info. */
                result = targetReadGenInfo(ipacsTcl, 41, buff);
                if (result == 0) {
                    /* Interpret general info detailed result status information. */
                    tmp = IpacsProtocolRoutines.btoi(buff[1]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[0]);
                    tInfo.testAlarmInterval = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Periodic test alarm interval: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[3]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[2]);
                    tInfo.onlinePollInterval = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online poll interval: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[5]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[4]);
                    tInfo.testAlarmTimerValue = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Periodic test alarm timer value: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[7]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[6]);
                    tInfo.onlinePollTimerValue = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online poll timer value: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[10]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[8]);
                    tInfo.onlinePingInterval = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online ping interval: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[11]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[9]);
                    tInfo.onlinePingTimerValue = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online ping timer value: "
                                    + tmp);
                } else if (result == 2) {
                    /* Request not supported: read the values from EEPROM instead. */
                    result = targetReadMem(ipacsTcl, 1, 152, 3, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        // The poll interval is the big-endian 16-bit value in the two bytes after
                        // the flag byte, so 0x01 0x2C gives 300. It is forced to 0 unless bit 0x1
                        // of the flag byte is set and bit 0x4 is clear.
                        if ((tmp & 0x1) != 0 && (tmp & 0x4) == 0) {
                            tmp = IpacsProtocolRoutines.btoi(buff[1]);
                            tmp = tmp << 8;
                            tmp |= IpacsProtocolRoutines.btoi(buff[2]);
                        } else
                            tmp = 0;
                        tInfo.onlinePollInterval = tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: Online poll interval: "
                                        + tmp);
                    }
                    if (result == 0) {
                        result = targetReadMem(ipacsTcl, 1, 181, 1, buff);
                        if (result == 0) {
                            testAlarmInterval = IpacsProtocolRoutines
                                    .btoi(buff[0]);
                            result = targetReadMem(ipacsTcl, 1, 240, 1, buff);
                        }
                        if (result == 0) {
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            // Bit 0x8 of the byte at 240 zeroes the test interval. Only when bit
                            // 0x10 is clear does the raw byte from 181 go through
                            // convertFromHoursOrDays.
                            if ((tmp & 0x8) > 0)
                                testAlarmInterval = 0;
                            if ((tmp & 0x10) == 0) {
                                testAlarmInterval = convertFromHoursOrDays(testAlarmInterval);
                            }
                            tInfo.testAlarmInterval = testAlarmInterval;
                            log(0,
                                    "readGeneralInfo(): Received general info: Test alarm interval: "
                                            + testAlarmInterval);
                        }
                    }
                } else {
                    log(0,
                            "readGeneralInfo(): Periodic timer request failed. Error code: "
                                    + result);
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Request power mode info. */
                result = targetReadGenInfo(ipacsTcl, 42, buff);
                if (result == 0) {
                    /* Interpret general info result. */
                    tmp = IpacsProtocolRoutines.btoi(buff[0]);
                    tInfo.powerMode = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Power mode: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[1]);
                    tInfo.batteryLevel = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Battery level: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[2]);
                    tInfo.batteryLowLevel = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Battery low level: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[4]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[3]);
                    tInfo.chargeTimer = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Charge timer: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[5]);
                    tInfo.resetDetectedFlag = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Reset detected flag: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[7]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[6]);
                    tInfo.resetTime = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Minutes since reset: "
                                    + tmp);
                } else if (result == 2) {
                    /*
                     * Request not implemented in the remote node; this is not
                     * treated as an error.
                     */
                    log(0,
                            "readGeneralInfo(): Note: Power mode request not implemented in remote node.");
                    result = 0;
                } else {
                    log(0,
                            "readGeneralInfo(): Power mode request failed. Error code: "
                                    + result);
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read sw version for aux processor (EEPROM version). */
                result = targetReadMem(ipacsTcl, 1, 244, 3, buff);
                if (result == 0) {
                    tmp = IpacsProtocolRoutines.btoi(buff[0]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[1]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[2]);
                    // The three bytes form a big-endian 24-bit version, so 0x01 0x02 0x03 gives
                    // 0x010203. All three bytes 0xFF means no version is stored, and
                    // ch2Info.version is then left as it was. The value is always written to
                    // ch2Info, whichever tInfo is passed in.
                    if (tmp != 0xFFFFFF) {
                        ch2Info.version = tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: Aux processor SW version (from EEPROM) : "
                                        + IpacsProtocolRoutines
                                                .verToString(tmp));
                    } else {
                        log(0,
                                "readGeneralInfo(): Aux processor SW version from EEEPROM is not available.");
                    }
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read APN */
                result = targetReadMem(ipacsTcl, 1, 1544, 48, buff);
                if (result == 0) {
                    params = 0;
                    text = "";
                    int chCode;
                    // Stops at the first byte below 0x20 or after 48 bytes. An APN that fills all
                    // 48 bytes has no terminator and is taken whole.
                    do {
                        chCode = IpacsProtocolRoutines.btoi(buff[params]);
                        if (chCode >= 0x20) {
                            text += (char) chCode;
                            params++;
                        }
                    } while (params < 48 && chCode >= 0x20);
                    ch1Info.apn = text;
                    log(0, "readGeneralInfo(): Received general info: APN: "
                                    + text);
                } else {
                    log(0, "readGeneralInfo(): APN request failed. Bailing out.");
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read additional GSM info for wireless users. */
                if ((ch1Info.callType & 0x1) > 0) {

                    /* Read IMSI */
                    result = targetReadGenInfo(ipacsTcl, 31, buff);
                    if (result == 0) {
                        tmp2 = IpacsProtocolRoutines.btoi(buff[0]);
                        text = "";
                        // buff[0] is the string length, at most 255, and the characters start at
                        // buff[1]. A byte cast straight to char keeps Java's sign extension, so
                        // bytes of 0x80 and above do not map to Latin-1 characters.
                        for (int i = 0; i < tmp2; i++) {
                            text += (char) buff[i + 1];
                        }
                        tInfo.deviceIMSI = text;
                        log(0,
                                "readGeneralInfo(): Received general info: IMSI length:"
                                        + tmp2 + " IMSI: " + text);
                    } else if (result == 2) {
                        log(0,
                                "readGeneralInfo(): IMSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0,
                                "readGeneralInfo(): IMSI request failed. Bailing out.");
                    }
                    // IMEI is requested only if IMSI succeeded. An unsupported IMSI request
                    // (result 2) skips IMEI too, and both are then cleared by the reset below.
                    if (result == 0) {
                        /* Read IMEI */
                        result = targetReadGenInfo(ipacsTcl, 32, buff);
                        if (result == 0) {
                            tmp2 = IpacsProtocolRoutines.btoi(buff[0]);
                            text = "";
                            for (int i = 0; i < tmp2; i++) {
                                text += (char) buff[i + 1];
                            }
                            tInfo.deviceIMEI = text;
                            log(0,
                                    "readGeneralInfo(): Received general info: IMEI length:"
                                            + tmp2 + " IMEI: " + text);
                        } else if (result == 2) {
                            log(0,
                                    "readGeneralInfo(): IMEI request failed. Unsupported info request type. Device is probably legacy node.");
                        } else {
                            log(0,
                                    "readGeneralInfo(): IMEI request failed. Bailing out.");
                        }
                    }
                    if (result == 2) {
                        /* An unsupported request is not treated as an error. */
                        result = 0;
                    }

                } else {
                    log(0,
                            "readGeneralInfo(): Non wireless call. Skipping IMSI and IMEI read request.");
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read RSSI for wireless users. */
                if ((ch1Info.callType & 0x1) > 0) {
                    result = targetReadGenInfo(ipacsTcl, 33, buff);
                    if (result == 0) {
                        tInfo.deviceRSSIIndicator = IpacsProtocolRoutines
                                .btoi(buff[0]);
                        tInfo.deviceRSSIVal = IpacsProtocolRoutines
                                .btoi(buff[1]);
                        log(0,
                                "readGeneralInfo(): Received general info: RSSI indicator:"
                                        + tInfo.deviceRSSIIndicator
                                        + " RSSI value: " + tInfo.deviceRSSIVal);
                    } else if (result == 2) {
                        log(0,
                                "readGeneralInfo(): RSSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0,
                                "readGeneralInfo(): RSSI request failed. Bailing out.");
                    }
                    if (result == 2) {
                        /* An unsupported request is not treated as an error. */
                        result = 0;
                    }
                } else {
                    log(0,
                            "readGeneralInfo(): Non wireless call. Skipping RSSI read request.");
                }
            }
        }
        return result;
    }

    private int connectSlave(IpacsTransmissionControlLayer ipacsTcl,
            InetAddress clientAdress) {
        byte buff[];
        int tmp;
        int result = 1;
        int stat = ipacsTcl.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 1000, 4, 2);
        if (stat == 1) {
            /* Successful response, but not necessarily enter slave request */
            /* Read data to find out. */
            buff = ipacsTcl.getMasterRxBuffer();
            // The low two bits of byte 13 give the peer's role. Only the value 2 counts as a slave
            // and returns 0. Any other value, or a commTarget status other than 1, returns 1.
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if ((tmp & 3) == 2) {
                /* Target does want to be slave. */
                log(0, "Connected to IPACS slave at adress: "
                        + clientAdress);
                result = 0;
            } else if ((tmp & 1) > 0) {
                log(0,
                        "Error: remote node: "
                                + clientAdress
                                + " also wants to act as master, but local node has no slave capabilities. Terminating session. Data[13]: "
                                + tmp);
            } else if ((tmp & 2) == 0) {
                log(0,
                        "Error: other node: "
                                + clientAdress
                                + " has no slave capabilities. Terminating session. Data[13]: "
                                + tmp);
            }
        } else {
            log(0, "Connection to target failed. Bailing out.");
        }
        return result;
    }

    /*  ***  ********************************************************************************* */
    /*  ***  ****************************  * Tx/Rx routines *  ****************************** */
    /*  ***  ********************************************************************************* */

    /**
     * @brief Adjust resource profile level that shall be used to communicate with the remote node
     *        (target in update/diag master context). The function reads the highest profile level
     *        supported by target and compares it with requested level. If target supports equal
     *        or higher level than requested, then requested level will be used.<br>
     *        This routine promotes also ipacsTcl (target node resource profile), i.e. sets
     *        the node resource profile in the tcl layer before promoting the target.
     * @param ipacsTcl: reference to ipacs tcl interface object
     * @param requestedMaxLevel: resource profile level that shall be used to communicate
     *        with remote node, given as input parameter
     * @return 0 = Successfully set, or promotion skipped since level 0 is to be used<br>
     *         otherwise the error code returned by targetReadGenInfo() or targetSessionControl()<br>
     */
    private int resourceLevelPromote(IpacsTransmissionControlLayer ipacsTcl, int requestedMaxLevel)
        {
        int result = 0;
        byte buff[];
        int resLevel = 0;

        /* Read max resource profile information from target... */
        buff = new byte[10];
        // Parameter 1 is read into a 10-byte buffer, and byte 0 is taken as the maximum profile
        // level. If the reply carries no payload, byte 0 stays 0 from the new array and promotion
        // is skipped.
        result = targetReadGenInfo(ipacsTcl, 1, buff);
        if (result == 0)
            {
            resLevel = IpacsProtocolRoutines.btoi(buff[0]);
            String resInfo = "Max resource profile support: " + resLevel;
            log(1, "Received general info: " + resInfo);
            }

        /* ...and promote if supported by target. */
        if (result == 0)
            {
            /* Do not use a higher level than requested */
            if (resLevel > requestedMaxLevel)
                {
                /* If target supports higher level than requested, promote to requested level */
                resLevel = requestedMaxLevel;
                }

            // The level used is the smaller of the target maximum and the request. Target 3 with
            // request 2 gives 2; target 1 with request 2 gives 1. A zero or negative request skips
            // promotion and returns 0.
            if (resLevel > 0)
                {
                /* Promote resource profile level in ipacs tcl-layer and target node */
                log(1, "Promoting target node resource profile to level: " + resLevel);
                // The tcl layer is set before the target is told. If the session control command
                // then fails, the tcl layer keeps resLevel and that command's error code is
                // returned.
                ipacsTcl.setNodeResourceProfile(resLevel);
                // Session control parameter 3 carries the level, sent as a single byte.
                result = targetSessionControl(ipacsTcl, 3, resLevel);
                }
            else
                {
                /* Target does not support any more than default resource profile level (0) */
                log(1, "Target node does not support more than default resource level " +
                        "or default resoruce level requested. Skipping promotion.");
                }

            }

        // A failed info read skips promotion and returns the read error unchanged.
        return (result);
        }

    /**
     * @brief Read general info request from target.
     * @param ipacsTcl: reference to ipacs tcl interface object
     * @param param: ID of requested parameter.
     * @param dest: Pointer to destination buffer allocated by caller
     * @return 0 = Target info read successfully<br>
     *         1 = Error<br>
     *         2 = Unsupported request (target responded that requested info is not supported,
     *             or target is legacy node)<br>
     *         4 = Target is not responding<br>
     *         Result is received in destination buffer.
     */
    private int targetReadGenInfo(IpacsTransmissionControlLayer ipacsTcl, int param, byte[] dest)
    {
        int stat;
        int result;
        int tmp;
        int i;
        
        byte buff[];
        int len;                                    // data length (payload size)
        
        result = 1;         // default 1 = some error happaned

        /* Send GENINFO commont through ipacs routines */
        stat = ipacsTcl.commTarget(22, 1, param, 0, 0,
                243, 242, 0, 1000, 4, 1);

        // Here and in the other helpers, stat 1 means a reply was received, 2 means the target
        // answered as a legacy node, and any other value means no response. The read and write
        // block helpers also map stat 3 to not logged on.
        if (stat == 1)
            {
            // The reply status is at byte 13 and the payload starts at 14. len is the payload size
            // reported by the tcl layer.
            buff = ipacsTcl.getMasterRxBuffer();
            len = ipacsTcl.getMasterRxDataSize();

            /* Parse the answer */
            if (len > dest.length)
                {
                // An oversized payload is refused whole, not truncated, and dest is left
                // untouched. A zero-length payload also leaves dest untouched but returns 0.
                log(0,
                    "targetReadGenInfo(): Received more data (" + len +
                    ") than buffer can handle (" + dest.length + "). Requested parameter is: " + param + ". Bailing out.");
                result = 1;
                }
            else
                {
                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0)
                    {
                    /* OK has been sent back from target, copy info */
                    for (i = 0; i < len; i++)
                        {
                        dest[i] = buff[14+i];
                        }
                    result = 0;
                    }
                else
                if (tmp == 1)
                    {
                    log(1,
                        "targetReadGenInfo(): Unsupported request type: " + param);
                    result = 2;
                    }
                else
                    {
                    log(0,
                        "targetReadGenInfo(): Info request failed. Error code: " + tmp);
                    result = 1;
                    }
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "targetReadGenInfo(): Info request failed. Target is legacy node.");
            result = 2;
            }
        else
            {
            log(0,
                "targetReadGenInfo(): Info request failed. Target is not responding.");
            result = 4;
            }

        return(result);
        }
    
    /**
     * @brief Enter a target session control command
     * @param ipacsTcl : reference to ipacs tcl interface object
     * @param param : parameter to set.<br>
     * @param value : value of parameter.
     * @return 0 = Command executed successfully<br>
     *         1 = Error<br>
     *         2 = Target is legacy node, command not implemented<br>
     *         4 = Target is not responding<br>
     *         6 = Target responded with error status 1<br>
     *         7 = Target responded with error status 2<br>
     */
    private int targetSessionControl(IpacsTransmissionControlLayer ipacsTcl, int param, int value)
        {
        int result;
        int stat;
        int tmp;

        byte buff[];
        byte data[];                                // buff to send data from

        result = 1;         // default 1 = some error happaned

        data = new byte[2];         // length 2 (parameter, value)

        log(2,
            "targetSessionControl(): Setting parameter: " + param + " to value: " + value);

        // Both bytes keep only their low 8 bits. For example, a value of 300 is sent as 44.
        data[0] = (byte)param;
        data[1] = (byte)value;
        

        /* Send SESSION CONTROL commont through ipacs routines */
        stat = ipacsTcl.commTargetBuff(14, 2, data,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0)
                {
                /* OK has been sent back from target */
                result = 0;
                }
            else
                {
                // Target status 1 maps to 6, status 2 maps to 7, and any other nonzero status maps
                // to 1.
                if (tmp == 1)
                    {
                    result = 6;
                    }
                else
                if (tmp == 2)
                    {
                    result = 7;
                    }
                else
                    {
                    result = 1;
                    }
                if (tmp != 0)
                    {
                    log(1,
                        "targetSessionControl(): Setting parameter: " + param + " to value: " + value
                        + " failed. Error status: " + tmp);
                    }
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "targetSessionControl(): Session control command not implemented in target. Target is legacy node.");
                result = 2;
            }
        else
            {
            log(0,
                "targetSessionControl(): Session set up failed. No or incorrect response from target.");
            result = 4;
            }

        return(result);
        }
    
    
    /**
     * @brief Logon to target with pw
     * @param ipacsTcl: ipacs layer object
     * @param pw: pw reference, at most 12 characters are sent
     * @param authLevel: authentication level
     * @return 0 = Successful logon<br>
     *         1 = Error<br>
     *         2 = Legacy node, not supported<br>
     *         3 = Logon failed due to wrong password<br>
     *         4 = Target is not responding<br>
     */
    private int authLogon(IpacsTransmissionControlLayer ipacsTcl, String pw, int authLevel)
        {
        int result;
        int stat;
        int tmp;
        char ch;

        byte buff[];
        byte data[];
        
        result = 1;         // default 1 = some error happaned

        data = new byte[16416];

        tmp = pw.length();      // tmp = number of characters in pw
        // Characters past the twelfth are dropped before sending, so two passwords that share
        // their first 12 characters send identical data.
        if (tmp > 12)
            {
            tmp = 12;
            }

        int i;

        for (i = 0; i < tmp; i++)           // prepare data to send (password+0+level)
            {
            ch = pw.charAt(i);
            // Each char keeps only its low 8 bits. For example, U+0141 is sent as 0x41.
            data[i] = (byte)ch;
            }

        // The payload is a fixed 13 bytes: up to 12 password characters from index 0, zero fill
        // after them from the new array, and the level at 12. A 12-character password fills 0..11,
        // and the zero written at index 12 is replaced by the level byte.
        data[i] = 0;
        data[12] = (byte)authLevel;            // level

        /* Send AUTH LOGON request through ipacs routines */
        stat = ipacsTcl.commTargetBuff(13,
                13, data,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            // Any nonzero status is reported as a wrong password (3), whatever its value.
            if (tmp == 0)
                {
                /* OK has been sent back from target */
                log(2,
                    "authLogon(): Successfully logged on to target on channel: "
                    + ipacsTcl.getChannel() + " at level: " + authLevel);
                result = 0;
                }
            else
                {
                /* Logon refused by target */
                log(0,
                    "authLogon(): Logon to target failed. Incorrect password.");
                result = 3;
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "authLogon(): Logon to target failed. Other node is legacy node.");
                result = 2;
            }
        else
            {
            log(0,
                "authLogon(): Logon to target failed. Target is not responding.");
            result = 4;
            }

        return(result);
        }
    
    /**
     * @brief Execute boot control command towards target.
     * @param ipacsTcl : reference to ipacs tcl interface object
     * @param subCmd: Boot control sub command
     * @param value: Value, valid only for some boot control sub command, 0 otherwise
     * @param status: int[] result codes received from target.<br>
     *              Array must be allocated by calling routine.<br>
     *              Sub command 0 stores 2 result codes, sub command 3 stores 1 result code.
     * @return 0 = Command executed successfully. Values existing in response are copied to status.<br>
     *         1 = Error<br>
     *         2 = Other node is legacy node<br>
     *         4 = Target is not responding<br>
     *         6 = Unsupported sub command<br>
     */
    private int bootControl(IpacsTransmissionControlLayer ipacsTcl, int subCmd, int value, int status[])
        {
        int result;
        int stat;
        int tmp;
        int tmp2;
        String bootAreaInfo;

        byte buff[];
        byte data[];
        
        result = 1;
        
        data = new byte[16416];
        
        // The payload is a fixed 3 bytes: sub command, the constant 1, and the value.
        data[0] = (byte)subCmd;
        data[1] = (byte)1;
        data[2] = (byte)value;

        /* Send BOOT CONTROL request through ipacs routines */
        /* anropa kommando */
        stat = ipacsTcl.commTargetBuff(70,
                3, data,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);

            if (tmp == 0)
                {
                /* OK has been sent back from target */
                /* Fill up status array with booting options (onl for subcommand get */
                result = 0;
                log(1,
                    "bootControl(): Boot control command:" + subCmd + " executed successfully.");
                // Result codes are copied only for sub commands 0 and 3. Other sub commands return
                // 0 and leave status untouched.
                if (subCmd == 0)
                    {
                    /* Get default options, i.e. expecting 2 result codes */
                    tmp2 = IpacsProtocolRoutines.btoi(buff[14]) & 1;    // Default boot option
                    bootAreaInfo = "Default boot area flag: " + tmp2 + " (0 = area 2, 1 = area 1)";
                    tmp2 = IpacsProtocolRoutines.btoi(buff[15]) & 1;    // Actual boot option
                    bootAreaInfo += " Actual boot area flag: " + tmp2 + " (0 = area 2, 1 = area 1)";
                    log(1,
                        "bootControl(): Received boot option info: " + bootAreaInfo);
                    
                    // The array size is checked only after the target has answered, so a short
                    // status array returns 1 even though the command ran. status receives the
                    // whole bytes, not just the bit 0 shown in the log.
                    if (status.length > 1)
                        {
                        status[0] = IpacsProtocolRoutines.btoi(buff[14]);
                        status[1] = IpacsProtocolRoutines.btoi(buff[15]);
                        }
                    else
                        {
                        log(0,
                            "bootControl(): Error - not enough space to store result codes.");
                        result = 1;
                        }
                    }
                else
                if (subCmd == 3)
                    {
                    /* Get power on status, i.e. expecting 1 result code */
                    tmp2 = IpacsProtocolRoutines.btoi(buff[14]);
                    log(1,
                        "bootControl(): Received power up status: " + tmp2);

                    if (status.length > 0)
                        {
                        status[0] = tmp2;
                        }
                    else
                        {
                        log(0,
                            "bootControl(): Error - not enough space to store result code.");
                        result = 1;
                        }
                    }
                }
            else
                {
                // Status 2 maps to 6; every other nonzero status maps to 1.
                if (tmp == 2)
                    {
                    log(0,
                        "bootControl(): Boot control command failed. Target does not support supplied sub command: " + subCmd);
                    result = 6;
                    }
                else
                    {
                    log(0,
                        "bootControl(): Boot control command failed. Error code: " + tmp);
                    result = 1;
                    }
                }
            }
        else
            {
            if (stat == 2)
                {
                /* Something is wrong. Maybe target does not support this new command. */
                log(0,
                    "bootControl(): Boot control command failed. Other node is legacy node.");
                result = 2;         // not supported command
                }
            else
                {
                log(0,
                    "bootControl(): Boot control command failed. Target is not responding.");
                result = 4;      // no response from target
                }
            }

        return(result);
        }
    
    /**
     * @brief Send a checksum calculation command to target
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param startAddress : start address for calculation
     * @param blockSize : block size for calculation
     * @param dBuff : Destination buffer for result.
     *        Checksum status from target (1 byte) and calculated checksum (4 byte)
     * @param startMode : if start = true, then initiate checksum calculation<br>
     *        if false then return checksum result<br>
     * @return 0 = Checksum calculated and available in destination buffer<br>
     *         1 = Error<br>
     *         2 = Target is legacy node, command not implemented<br>
     *         4 = Target is not responding<br>
     */
    private int targetCsumCalc(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int blockSize, byte dBuff[], boolean startMode)
        {
        int result;
        byte data[];
        int stat;
        int tmp;
        int i;
        
        byte buff[];

        result = 1;         // default 1 = some error happaned
        data = new byte[10];
        
        if (startMode)
            {
            log(4,
                "targetCsumCalc(): Initalizing for checksum calculation in remote node. " +
                "Start address: " + startAddress + ". Block size: " + blockSize);
            }
        else
            {
            log(4,
                "targetCsumCalc(): Requesting checksum calculation status from remote node.");
            }
        
        
        // The payload is 10 bytes: the constant 4 at 0, the mode at 1 (1 starts, 2 queries), the
        // address in 2..5 and the block size in 6..9.
        data[0] = 4;
        
        /* Start calculation or request its status */
        if (startMode)
            {
            data[1] = 1;
            }
        else
            {
            data[1] = 2;
            }

        /* store addr  and size */
        IpacsProtocolRoutines.itobBuff(data, 2, startAddress, 4);
        IpacsProtocolRoutines.itobBuff(data, 6, blockSize, 4);
        
        /* Send CALC CSUM request through ipacs routines */
        stat = ipacsTcl.commTargetBuff(66,
                10, data,
                243, 242, 0, 1000, 4, 1);
        
        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0)
                {
                /* OK has been sent back from target, copy info */
                if (dBuff.length < 5)
                    {
                    // The buffer size is checked only after the target has accepted the command. A
                    // start request with a short buffer still starts the calculation but returns
                    // 1.
                    log(0,
                        "targetCsumCalc(): Insufficient destination buffer size: " + dBuff.length);
                    result = 1;
                    }
                else
                    {
                    if (startMode == false)
                        {
                        log(4,
                            "targetCsumCalc(): Checksum calculation status: " +
                            IpacsProtocolRoutines.btoi(buff[14]));
                        }
                    // Five bytes are copied in both modes: a status byte and then the 4-byte
                    // checksum.
                    for (i = 0; i < 5; i++)
                        {
                        dBuff[i] = buff[14+i];
                        }
                    result = 0;
                    }
                }
            else
                {
                /* Other failure */
                log(1,
                    "targetCsumCalc(): Operation failed. Error status: " + tmp);
                result = 1;
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "targetCsumCalc(): Csum calc command not implemented in target. Target is legacy node.");
            result = 2;
            }
        else
            {
            log(0,
                "targetCsumCalc(): Csum calc operation failed. No or incorrect response from target.");
            result = 4;      // no response from target
            }

        return(result);
        }
    
    /**
     * @brief Send a config info read request
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param memArea : Memory area to read config info for
     * @param dBuff : Destination buffer for result, at least 5 bytes
     * @return 0 = Data read and available in destination buffer<br>
     *         1 = Error<br>
     *         2 = Other node is legacy node<br>
     *         4 = Target is not responding<br>
     */
    private int readConfigInfo(IpacsTransmissionControlLayer ipacsTcl,
            int memArea, byte dBuff[])
        {
        int result;
        int stat;
        int tmp;
        int i;
        byte buff[];

        result = 1;         // default 1 = some error happaned
        
        /* Send CONFIG INFO request through ipacs routines */
        stat = ipacsTcl.commTarget(60, 1, memArea, 0, 0,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();

            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            // A nonzero status only logs, and result stays 1.
            if (tmp == 0)
                {
                /* OK has been sent back from target, copy info */
                if (dBuff.length < 5)
                    {
                    log(0,
                        "readConfigInfo(): Insufficient destination buffer size: " + dBuff.length);
                    result = 1;
                    }
                else
                    {
                    // Exactly five bytes are copied whatever the reply length; any extra room in
                    // dBuff is left as it was.
                    for (i = 0; i < 5; i++)
                        {
                        dBuff[i] = buff[14+i];
                        }
                    result = 0;
                    }
                }
            else
                {
                /* Other failure */
                log(0,
                    "readConfigInfo(): Config info request failed. Error code: " + tmp);
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "readConfigInfo(): Config info request failed. Other node is legacy node.");
            result = 2;
            }
        else
            {
            log(0,
                "readConfigInfo(): Config info request failed. Target is not responding.");
            result = 4;      // no response from target
            }

        return(result);
        }
    
    /**
     * @brief Read data from target node memory
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param destBuff : given as input parameter. Destination buffer to store result.
     *                   Buffer must be allocated by caller.
     * @param area : target memory area, given as input parameter
     * @param startAddress : start address in memory
     * @param readLength : number of bytes to read
     * @return result<br>
     *         0 = Read operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported read request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetReadMem(IpacsTransmissionControlLayer ipacsTcl, int area,
            int startAddress, int readLength, byte destBuff[])
        {
        int result;
        boolean done;
        int stat;
        int address;
        int readSize;

        result = 1;
        done = false;           // no reading done
        address = startAddress;

        // A readLength of 0 still sends one zero-length request before finishing with 0. destBuff
        // must hold readLength bytes.
        while (!done && sessionRunning)
            {
            // The block size is read again on every pass, so a profile change during the read
            // applies to the following blocks. For example, max 128 and readLength 300 give blocks
            // of 128, 128 and 44 at destBuff offsets 0, 128 and 256.
            readSize = ipacsTcl.getMaxDataRWsize();         // read in blocks
            if (readSize > readLength)                      // if last less than block size, read only to wanted addr
                {
                readSize = readLength;
                }

            stat = targetReadMemBlock(ipacsTcl, area, address, readSize,
                    destBuff, address - startAddress);

            // The first failing block stops the read. Bytes from earlier blocks stay in destBuff,
            // and its error code is returned.
            if (stat != 0)
                {
                result = stat;
                done = true;
                }
            else
                {
                address += readSize;
                readLength -= readSize;
                if (readLength == 0)
                    {
                    done = true;
                    result = 0;
                    }
                }
            }

        // A cleared session flag overrides any result, including a finished read.
        if (!sessionRunning)
            {
            result = 1;
            }

        return(result);
        }

    /**
     * @brief Read a data block from target memory. Block length must not exceed the maximum
     *        data RW size of the target node.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param destBuff : given as input parameter. Destination buffer to store result.
     *                   Buffer must be allocated by caller. The returned data is stored in
     *                   the buffer from index "offset".
     * @param area : target memory area, given as input parameter
     * @param address : start address of block in target memory
     * @param readLength : number of bytes to read
     * @param offset : offset in destBuff where result is to be stored
     * @return result<br>
     *         0 = Read operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported read request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetReadMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area,
            int address, int readLength, byte destBuff[], int offset)
        {
        int result;
        byte data[];
        
        int i;
        int stat;
        int tmp;
        
        byte buff[];

        result = 1;         // default 1 = some error happaned
        data = new byte[16416];

        log(2,
            "targetReadMemBlock(): Reading data block from area: " + area +
            " at address: " + address + " Read length: " + readLength +
            " Buffer offset: " + offset);
        
        // An oversized request leaves result at 1 and sends nothing.
        if (readLength > ipacsTcl.getMaxDataRWsize())
            {
            log(0,
                "targetReadMemBlock(): Attempt reading more data (" + readLength +
                ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
            }
        else
            {
            // Read header layout: area at 0, address in bytes 1..4, length in 5..6, zeros in
            // 7..10.
            data[0] = (byte)area;                        // area
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);               // store address
            IpacsProtocolRoutines.itobBuff(data, 5, readLength, 2);            // store size

            data[7] = 0x00;
            data[8] = 0x00;
            data[9] = 0x00;
            data[10] = 0x00;
            // dataLength is a field shared with the write path. Each request sets it just before
            // sending.
            dataLength = 11;

            /* Send read request through ipacs routines */
            stat =ipacsTcl.commTargetBuff(61, dataLength,
                    data, 243, 242, 241, 3000, 4, 1);

            if (stat == 1)
                {
                buff = ipacsTcl.getMasterRxBuffer();
                
                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0)
                    {
                    /* Copy received data into destination buffer */
                    for (i = 0; i < readLength; i++)
                        {
                        // destBuff must have room up to offset + readLength; the data comes from
                        // reply byte 14 onward.
                        destBuff[offset+i] = buff[14+i];
                        }
                    result = 0;
                    }
                else
                    {
                    /* Read faied, fill out the reason */
                    log(0,
                        "targetReadMemBlock(): Read operation failed. Error stat: " + tmp +
                        ". Error info: " + IpacsProtocolRoutines.btoi(buff[14]));
                    }
                }
            else
            if (stat == 2)
                {
                /* Something is wrong. Maybe target does not support this new command. */
                result = 2;
                log(0,
                    "targetReadMemBlock(): Read operation failed. Other node is legacy node.");
                }
            else
            if (stat == 3)
                {
                /* Not logged on */
                result = 3;
                log(0,
                    "targetReadMemBlock(): Read operation failed. Not logged on.");
                }
            else
                {
                /* No or corrupt answer, maybe disconnected */
                result = 4;      // no response from target
                log(0,
                    "targetReadMemBlock(): Read operation failed. Target is not responding.");
                }
            }

        return(result);
        }

    /**
     * @brief Write data into target config memory (area 1) without post configuration.
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength : number of bytes to write
     * @param offset : offset in srcBuff where data to write is stored
     * @param allowMfgWrites : if set to true, then manufacturing page writes are enabled for config
     *        memory
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteEENoPostConfig(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int writeLength, byte srcBuff[], int offset, boolean allowMfgWrites)
        {
        int result;

        // Area 1 with no post configuration: each block gets flag 0x10 added, plus 2 when
        // manufacturing writes are allowed. The erase size 0 and FF elimination off have no effect
        // on area 1.
        result = targetWriteMemBlocks(ipacsTcl, 1,
                startAddress, writeLength, srcBuff, offset, 0, false, false, allowMfgWrites);

        return(result);
        }
    
    /**
     * @brief Write data into target config memory (area 1) with post configuration.
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength : number of bytes to write
     * @param offset : offset in srcBuff where data to write is stored
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteEE(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int writeLength, byte srcBuff[], int offset)
        {
        int result;

        // Area 1 with post configuration and no manufacturing writes, so each block sends wrFlags1
        // = 5.
        result = targetWriteMemBlocks(ipacsTcl, 1,
                startAddress, writeLength, srcBuff, offset, 0, false, true, false);

        return(result);
        }

    /**
     * @brief Write data into target config memory (area 1) with manufacturing writes enabled.<br>
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param writeLength : number of bytes to write
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param startAddress: start address in memory, given as input parameter
     * @param offset : offset in srcBuff where data to write is stored
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteMfgEE(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int writeLength, byte srcBuff[], int offset)
        {
        int result;

        // Area 1 with post configuration and manufacturing writes, so each block sends wrFlags1 =
        // 7.
        result = targetWriteMemBlocks(ipacsTcl, 1,
                startAddress, writeLength, srcBuff, offset, 0, false, true, true);

        return(result);
        }

    /**
     * @brief Write data into target flash.
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use and by the flash sector boundaries.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param area : Target flash area (2 or 4)
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength: number of bytes to write
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param offset: offset in srcBuff where data to write is stored
     * @param flashEraseSize: Flash erase block size
     * @param ffElim: FF elimination on/off
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     * @desc Writes are performed as follows:
     *        - Erase flash at each sector boundary
     *        - Disable write protection at first write
     *        - If at last block, then enable write protection
     *        - Write data
     */
    private int targetWriteFlash(IpacsTransmissionControlLayer ipacsTcl,
            int area, int startAddress, int writeLength, byte srcBuff[],
            int offset, int flashEraseSize, boolean ffElim)
        {
        int result;

        result = 1;
        
        /* Flash write can only be ordered for flash areas 2 and 4 */
        if ((area == 2) ||
            (area == 4))
            {
            // Areas other than 2 and 4 return 1 without contacting the target. The erase size and
            // FF elimination are passed on only for these two areas.
            result = targetWriteMemBlocks(ipacsTcl, area,
                    startAddress, writeLength, srcBuff, offset, flashEraseSize, ffElim,
                    false, false);
            }
        else
            {
            log(0,
                "targetWriteFlash(): Unsupported memory area requested: " + area + ". Bailing out.");
            }
      
        return(result);
        }

    /**
     * @brief Write data into target memory. Memory can be either config memory (area 1) or
     *        flash (area 2 or 4).<br>
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use and, for flash, by the sector boundaries.<br>
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param area : target memory area
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength : number of bytes to write
     * @param srcBuff : given as input parameter. Source buffer where the data to write is stored.
     * @param offset : offset in buff where data to write is stored
     * @param flashEraseSize : flash sector erase size, used for flash writes only.
     * @param ffElim: FF elimination flag. Only used if writing to flash.
     *           If set to true then trailing FF:s are not written to flash
     * @param postConfig : if false, then flag 0x10 is set in wrFlags1
     * @param allowMfgWrites : enable manufacturing writes or not.
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteMemBlocks(IpacsTransmissionControlLayer ipacsTcl,
            int area, int startAddress, int writeLength, byte srcBuff[], int offset,
            int flashEraseSize, boolean ffElim, boolean postConfig, boolean allowMfgWrites)
        {
        int result;
        boolean done;
        int stopAddress;
        int address;
        int wrFlags1;
        int wrFlags2;
        int stat;

        int writeSize;
        int writeSizeFlash;

        result = 1;
        done = false;
        address = startAddress;                     // next address to write to
        stopAddress = startAddress + writeLength;

        // Area 1 blocks are limited only by the read/write size of the current profile. Erase,
        // protection and FF elimination apply only to areas 2 and 4.
        if ((area == 1) ||
            (area == 2) ||
            (area == 4))
            {   
            while (!done && sessionRunning)
                {
                /* Reset local write flag and bytes to write */
                wrFlags1 = 5;                  // Default flags
                if (allowMfgWrites)
                    {
                    wrFlags1 = wrFlags1 | 2;     // allow manufacturing writes
                    }
                
                if (!postConfig)
                    {
                    wrFlags1 = wrFlags1 | 0x10;
                    }
                
                /* Reset remote map write flags flags */
                wrFlags2 = 0;

                writeSize = ipacsTcl.getMaxDataRWsize();
                log(3,
                    "targetWriteMemBlocks(): Initial writeSize for current resource profile: " + writeSize);
                    
                /* Limit writeSize to erase size */
                if ((area == 2) ||
                    (area == 4))
                    {
                    /* Writing to flash, do not write past the next sector boundary */
                    writeSizeFlash = flashEraseSize - (address & (flashEraseSize-1));
                    if (writeSize > writeSizeFlash)
                        {
                        writeSize = writeSizeFlash;
                        log(1,
                            "targetWriteMemBlocks(): Attempt writing more than needed for " +
                            "getting to the sector boundary. Limiting writeSize to: " +
                            writeSize);
                        }
                    }
                
                /* Limit writeSize to nbytes left to write */
                if (writeSize > writeLength)
                    {
                    writeSize = writeLength;
                    log(3,
                        "targetWriteMemBlocks(): Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                    }

                /* Setup write flags for each block write */
                if ((area == 2) ||
                    (area == 4))
                    {
                    /* Disable write protection before first write */
                    if (address == startAddress)
                        {
                        log(2,
                            "targetWriteMemBlocks(): Disabling config memory write protection at address: " +
                            address);
                        wrFlags2 = wrFlags2 | 8;          // disable write protect flag
                        }

                    /* Enable write protection after last write */
                    if ((address + writeSize) >= stopAddress)
                        {
                        log(2,
                            "targetWriteMemBlocks(): Enabling config memory write protection at address: " +
                            address + " writeSize: " + writeSize);
                        wrFlags2 = wrFlags2 | 0x10;      // enable write protect flag
                        }

                    // With a zero erase size the loop ends before any block is sent and result
                    // stays 1. The boundary limit computed above is then never used.
                    if (flashEraseSize > 0)
                        {
                        /* Erase flash at start of each sector */
                        if ((address % flashEraseSize) == 0)
                            {
                            log(2,
                                "targetWriteMemBlocks(): Erasing at address: " +
                                address);
                            wrFlags2 = wrFlags2 | 3;
                            }
                        }
                    else
                        {
                        log(0,
                            "targetWriteMemBlocks(): Error: No sector erase size supplied" +
                            " for associated config memory device. Bailing out!");
                        
                        /* Stop without writing */
                        done = true;
                        }                    
                    } 

                if (!done)
                    {
                    stat = targetWriteMemBlock(ipacsTcl, area, wrFlags1, wrFlags2, address, writeSize,
                            srcBuff, address - startAddress + offset, ffElim, 4);

                    if (stat != 0)
                        {
                        result = stat;
                        done = true;
                        }
                    else
                        {
                        address += writeSize;
                        writeLength -= writeSize;
                        if (writeLength == 0)
                            {
                            done = true;
                            result = 0;
                            }
                        }
                    }
                
                }
            }
        else
            {
            log(0,
                "targetWriteMemBlocks(): Unsupported memory area requested: " + area + ". Bailing out.");
            }

        // A cleared session flag overrides any result, including a finished transfer. If the flag
        // is already false on entry, nothing is sent and 1 is returned.
        if (!sessionRunning)
            {
            result = 1;
            }

        return(result);
        }

    /**
     * @brief Write a data block into target memory
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param area : target memory area
     * @param wrFlags1 : first write flag byte
     * @param wrFlags2 : second write flag byte (erase/protection commands)
     * @param address : start address in memory
     * @param writeLength : number of bytes to write
     * @param srcBuff : source buffer where data to be written is stored.
     * @param offset : offset in srcBuff where data to write is stored
     * @param ffElim : if true, trailing FF:s are not written to flash areas (2 or 4)
     * @param resends : Number of resends used for resends for current data block
     * @return int result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area,
            int wrFlags1, int wrFlags2, int address, int writeLength, byte srcBuff[],
            int offset, boolean ffElim, int resends)
        {
        int result;
        byte data[];
        
        int i;
        int stat;
        int tmp;
        int bytesToWrite;
        int errAddr;
        
        byte buff[];

        result = 1;         // default 1 = some error happaned
        data = new byte[16416];

        log(3,
            "targetWriteMemBlock(): Writing data block to area: " + area +
            " at address: " + address + " Write length: " + writeLength +
            " Buffer offset: " + offset + " wrFlags1: " + wrFlags1 +
            " wrFlags2: " + wrFlags2);
        
        /* Do FF elimination if requested before sending */
        if (ffElim)
            {
            if ((area == 2) ||
                (area == 4))
                {
                /* Store initial nbytes to write for tmp */
                bytesToWrite = writeLength;
                
                /* Remove ffs from end */
                while ((writeLength > 0) &&
                        (IpacsProtocolRoutines.btoi(srcBuff[offset+writeLength-1]) == 255))
                    {
                    writeLength--;
                    }

                /* Calculate elimination length */
                tmp = bytesToWrite - writeLength;
                 
                /* Inform about elimination if it has taken place */
                if (tmp > 0)
                    {
                    log(3,
                            "targetWriteMemBlock(): FF elimination: " + tmp + " bytes. Bytes left to write: " + writeLength +
                            " Buffer base address: " + offset +
                            " target base address: " + address);
                    }
                }
            }
        
        // This check sees the length after FF elimination. An oversized block leaves result at 1
        // and sends nothing.
        if (writeLength > ipacsTcl.getMaxDataRWsize())
            {
            log(0,
                "targetWriteMemBlock(): Attempt writing more data (" + writeLength +
                ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
            }
        else
            {
            // Write header layout: area at 0, address in bytes 1..4, length in 5..6, flag bytes at
            // 7 and 8, zeros through 15, payload from 16.
            data[0] = (byte)area;                        // area
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);               // store address
            IpacsProtocolRoutines.itobBuff(data, 5, writeLength, 2);           // store size
         
            // An empty write sends no wrFlags1, only the erase/protection byte.
            if (writeLength == 0)
                {
                data[7] = 0x00;
                }
            else
                {
                data[7] = (byte)wrFlags1;
                }
                
            data[8] = (byte)wrFlags2;
            data[9] = 0x00;
            data[10] = 0x00;
            data[11] = 0x00;
            data[12] = 0x00;
            data[13] = 0x00;
            data[14] = 0x00;
            data[15] = 0x00;

            /* Fill in data after header */
            for (i = 0; i < writeLength; i++)
                {
                data[16+i] = srcBuff[offset+i];
                }
                
            // The frame length is the 16-byte header plus the payload. A 200-byte block gives 216;
            // an empty write gives 16.
            dataLength = 16 + writeLength;

            // Mask 0x1f covers the erase bits (3), protection disable (8) and enable (0x10). If
            // any of them is set, an empty frame is still sent so the command reaches the target.
            // Otherwise a fully eliminated block is reported as written without any traffic.
            if ((writeLength <= 0) && ((wrFlags2 & 0x1f) <= 0))
                {
                /* Nothing to write and no other command than flags to handle, write can be skipped */
                log(4,
                    "targetWriteMemBlock(): Nothing to write and no erase/protection command." +
                    " Skipping write. Target address: " + address);
                result = 0;
                }
            else
                {
                if (writeLength == 0)
                    {
                    /* Nothing to write but erase/protection flags to send */
                    log(4,
                        "targetWriteMemBlock(): Nothing to write but erase/protection command: " + wrFlags2 +
                        ". Sending empty write at target address: " + address);
                    }
                /* Send write-request through ipacs routines */
                stat = ipacsTcl.commTargetBuff(62, dataLength,
                        data, 243, 242, 241, 3000, resends, 1);

                // Only stat 1 carries a reply. A nonzero status at byte 13 leaves result at 1, and
                // the error info is taken from byte 14.
                if (stat == 1)
                    {
                    buff = ipacsTcl.getMasterRxBuffer();
                    
                    /* Parse the answer */
                    tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if (tmp == 0)
                        {
                        /* OK has been sent back from target */
                        result = 0;
                        }
                    else
                        {
                        /* Failure, but successfully transmitted. Fill out reason */
                        log(0,
                            "targetWriteMemBlock(): Write failed. " +
                            "Error stat from target: " + tmp + ". Error info from target: " +
                            IpacsProtocolRoutines.btoi(buff[14]));
                        // Bit 0x40 in the error info means a mismatch report follows: address in
                        // bytes 15..18, device byte at 19, write buffer byte at 20.
                        if ((IpacsProtocolRoutines.btoi(buff[14])& 0x40) > 0)
                            {
                            errAddr = IpacsProtocolRoutines.btoiBuff(buff, 15, 4);
                            log(0,
                                    "targetWriteMemBlock(): First err at address: " + errAddr +
                                    " Data from device: " + IpacsProtocolRoutines.btoi(buff[19]) +
                                    " Data from write buffer: " + IpacsProtocolRoutines.btoi(buff[20]));
                            }
                        }
                    }
                else
                    {
                    if (stat == 2)
                        {
                        /* Something is wrong. Maybe target does not support this new command. */
                        result = 2;
                        log(0,
                            "targetWriteMemBlock(): Write operation failed. Other node is legacy node.");
                        }
                    else
                    if (stat == 3)
                        {
                        /* Not logged on */
                        result = 3;
                        log(0,
                            "targetWriteMemBlock(): Write operation failed. Not logged on.");
                        }
                    else
                        {
                        /* No or corrupt answer, maybe disconnected */
                        result = 4;      // no response from target
                        log(0,
                            "targetWriteMemBlock(): Write operation failed. Target is not responding.");
                        }
                    }
                }
            }

        return(result);
        }

    /**
     * @brief Opens the given input file for reading.
     * @param file_name: name of file to open
     * @return boolean : result of operation<br>
     *         true: file successfully opened<br>
     *         false: opening failed
     */
    private boolean openInputFile(String file_name)
    {
         boolean result;

         result = false;

         // Any exception gives false. f is assigned before the stream opens, so after a failed
         // open it names the new file, while fstream and in keep their earlier values.
         try
            {
            f = new File(file_name);
            fstream = new FileInputStream(f);
            in = new BufferedInputStream(fstream);

            result = true;      // set result to true as now file is opened
            log(1,
                    "Successfully opened input file: " + file_name);
            }
        catch (Exception e)
            {
            log(0,
                    "Error opening input file: " + e.getMessage());
            }

        return(result);
        }



	/**
	* Handles the main firmware file and extracts HW type, SW type and version info from its contents.
	* The location of the Flash BIOS core is at address 400.
	* @return true if operation went OK, false if error.
	*/
	private boolean handleMainFwFile() {
		boolean result = false;
		
                // Signature characteristics and database addresses of Flash BIOS image
                int BINFO_ADDR = 0x190;                                  // Address of database in Boot Flash
                int INFO_ID0 = 0x67;                                   // Identifier bytes
                int INFO_ID1 = 0x11;
		int INFO_ID2 = 0x13;
		
		if(qualInfo.mainFwFile == null) {
			log(0, "handleMainFwFile(): No file object supplied. Bailing out");
			result = false;
		}
		else {
			// mainFwBuff is indexed up to BINFO_ADDR+15 (0x19F), so it must hold at least 0x1A0
			// bytes. This applies even when readSfd reports success.
			result = fileHandler.readSfd(qualInfo.mainFwFile.getPath(), mainFwBuff, 128*1024);
			// Check if it looks OK...
			if(result) {
				// All three identifier bytes at offsets +8 to +10 must match before any field is
				// read. On a mismatch the method returns false and the main fields of qualInfo
				// keep their previous values.
				if(	(IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+8]) == INFO_ID0) &&
				(IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+9]) == INFO_ID1) &&
				(IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+10]) == INFO_ID2)) {
					
					// HW type is stored low byte first: the byte at offset +14 is the low byte and
					// +15 the high byte. For example, 0x34 at +14 and 0x12 at +15 give 0x1234
					// (4660).
					int hwType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+15])<<8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+14]);
					// SW type uses the same low-byte-first layout, at offsets +6 (low) and +7
					// (high).
					int swType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+7])<<8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+6]);
					// The version comes from the three bytes at offsets +3 to +5, just below the
					// SW type bytes.
					int version = IpacsProtocolRoutines.btoiBuff(mainFwBuff, BINFO_ADDR+3, 3);
										
					log(2, "handleMainFwFile(): Firmware file contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));
					qualInfo.hwTypeMain = hwType;
					qualInfo.swTypeMain = swType;
					qualInfo.versionMain = version;
										
				}
				else {
					log(0, "handleMainFwFile(): No hardware type and Flash BIOS core information exists in firmware file. You need a newer firmware file. Operation failed.");
					result = false;
				}
			}
		}
		
		return result;
	}



	/**
	* Handles the auxiliary firmware file and extracts HW type, SW type and version info from its filename.
	* @return Zero if operation went OK, 1 if error.
	*/
	private int handleAuxFwFile() {
		int result = 0; // Zero indicates OK, non-zero indicates errors
		int hwType = 0;
		int swType = 0;
		int version = 0;
		int val[] = new int[1]; // Result int from searchForInt() function
		
		if(qualInfo.auxFwFile == null) {
			log(0, "handleAuxFwFile(): No file object supplied. Bailing out");
			result = 1;
		}
		
		if(result == 0) {
			// Extract the HW type from the file name
			int pos = searchForInt(qualInfo.auxFwFile.getName(), "hwtype", 0, val);
			if(pos < 0) {
				log(0, "handleAuxFwFile(): Error: Could not find hardware type info in Aux file name: " + qualInfo.auxFwFile.getName());
			}
			else {
				log(3, "handleAuxFwFile(): HW type number extracted from file name: " + val[0]);
				hwType  = val[0];
			}
		
			if(pos >= 0) {
				// Extract the SW type from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), "swtype", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find software type info in Aux file name: " + qualInfo.auxFwFile.getName());
				}
				else {
					log(3, "handleAuxFwFile(): SW type number extracted from file name: " + val[0]);
					swType = val[0];
				}
			}
		
			if(pos >= 0) {
				// Extract the major version number from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), "ver", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find major version number in Aux file name: " + qualInfo.auxFwFile.getName());
				}
				else {
					log(3, "handleAuxFwFile(): Major version number extracted from file name: " + val[0]);
					version = val[0];
				}
			}
		
			if(pos >= 0) {
				// Extract the mid version number from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), ".", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find mid version number in Aux file name: " + qualInfo.auxFwFile.getName());
				}
				else {
					log(3, "handleAuxFwFile(): Mid version number extracted from file name: " + val[0]);
					// Each version part takes 8 bits. A part above 255 runs into the bits of the
					// part before it.
					version <<= 8;
					version |= val[0];
				}
			}
		
			if(pos >= 0) {
				// Extract the minor version number from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), ".", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find minor version number in Aux file name: " + qualInfo.auxFwFile.getName());
					result = 1;
				}
				else {
					log(3, "handleAuxFwFile(): Minor version number extracted from file name: " + val[0]);
					version <<= 8;
					version |= val[0];
					
					// All info complete...
					log(1, "handleAuxFwFile(): Firmware file name contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));				
				}
			}
			else {
				// An earlier failure skips every later step and reaches this point with pos < 0.
				// Only a failed minor-number search sets the error at its own step.
				result = 1;
			}
		}
		
		// These fields are written even on failure. They then hold the parts parsed before the
		// failure and zero for the rest, so they are only meaningful when 0 is returned.
		qualInfo.hwTypeAux = hwType;
		qualInfo.swTypeAux = swType;
		qualInfo.versionAux = version;
		
		if(result == 0) {
			// If it looks OK...open the file for reading
    	    try {
				// The opened streams stay in fields until closeAuxFwFile releases them.
				auxFwFile = new File(qualInfo.auxFwFile.getPath());
				auxFwStream = new FileInputStream(auxFwFile);
				auxFwBufferedStream = new BufferedInputStream(auxFwStream);
    	    	log(1, "handleAuxFwFile(): Successfully opened input file: " +  qualInfo.auxFwFile);
			} catch (Exception e) {
	    		log(0, "handleAuxFwFile(): Error opening input file: " + qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}
		}
		
		// Also get the aux file size
		if(result == 0) {
    	    try {
    	    	auxFwFileSize = (int)auxFwFile.length();
    	    	log(3, "handleAuxFwFile(): Successfully obtained file size: " + auxFwFileSize + " for file: "  +  qualInfo.auxFwFile);
			} catch (Exception e) {
	    		log(0, "handleAuxFwFile(): Error obtaining file size for file: " + qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}			
		}
		
		
		return result;
	}
	
	
	/**
	* Closes the auxiliary firmware file if is was opened correctly
	* @return Zero if operation went OK
	*/
	private int closeAuxFwFile() {
		// This returns 0 when no stream was ever opened.
		int result = 1; // assume the worst..
		
		try {
			if(auxFwBufferedStream != null) {
				auxFwBufferedStream.close();
				log(2, "closeAuxFwFile(): Successfully closed the Aux FW file.");
			}		
			result = 0;
		} catch (Exception e) {
    		log(0, "closeAuxFwFile(): Error closing Aux FW file: " + e.getMessage());
		}
		
		return result;
	}	

	
	
	
	
	/**
	* Reads data from the opened Auxiliary Firmware file.
	* @param buff Destination buffer for the read data.
	* @param offset Destination offset within destination buffer for read data
	* @param length Number of bytes to read
	* @return Number of actually read bytes
	*/
	private int readAuxFwFile(byte buff[], int offset, int length) {
		
		int ctr = 0;
		try {
			int size = (int) auxFwFile.length();
			// The loop is bounded by the whole file size, not by what is left in the stream. After
			// end of stream, read() returns -1, which is stored as 0xFF.
			while (ctr < size && ctr < length) {
			    // One byte is consumed before the bounds check. On overflow, 0 is returned and the
			    // bytes already taken from the stream are not put back.
			    int dat = auxFwBufferedStream.read();
			    if(offset+ctr >= buff.length) {
					log (0, "readAuxFwFile(): Error - attempt reading more data than buffer can handle. Bailing out.");
					ctr = 0;
					return ctr;
			    }
			    buff[offset+ctr] = (byte)dat;
			    ctr++;
			}
		}
		catch (IOException e) {
			log(0, "Error reading input file: "+auxFwFile + " Error message:" + e.getMessage());
			ctr = 0;
		}
		
		return ctr;
	}	

	
	/**
	* Reads data from input file.
	* @param buff Destination buffer for the read data.
	* @param offset Destination offset within destination buffer for read data
	* @param length Number of bytes to read
	* @return Number of actually read bytes
	*/
	private int readInputFile(byte buff[], int offset, int length) {
		
		int ctr = 0;
		try {
			int size = (int) f.length();
			// This follows the same rules as readAuxFwFile, but for the main file through f and
			// in.
			while (ctr < size && ctr < length) {
			    int dat = in.read();
			    if(offset+ctr >= buff.length) {
					log (0, "readInputFile(): Error - attempt reading more data than buffer can handle. Bailing out.");
					ctr = 0;
					return ctr;
			    }
			    buff[offset+ctr] = (byte)dat;
			    ctr++;
			}
		}
		catch (IOException e) {
			log(0, "Error reading input file: "+e.getMessage());
			ctr = 0;
		}
		
		return ctr;
	}	
	
	/**
	* Closes the input file.
	* @return true if closing went OK
	*/
	private boolean closeInputFile() {
		boolean result = false;

		try {
			if(in != null) {
				in.close();
				log(2, "Successfully closed the input file.");
			}		
			result = true;
		} catch (Exception e) {
    		log(0, "Error closing input file: "+e.getMessage());
		}
		
		return result;
	}

	
	/**
	* Checks if the supplied directory exists, and if not it will be created
	* param File descriptor pointing to the directory in question
	* @return true if operation went OK
	*/	
	private boolean checkAndCreateDir( File path) {
		boolean stat = true;
		
	    try {
			if(!path.exists()) {
				// The mkdirs result is not checked. Only a thrown exception makes this method
				// return false.
				path.mkdirs();
			}
	    } catch (Exception e) {
	    	log(0, "Error checking/creating directorey structure: " + path.getName() + ". Error message: " +  e.getMessage());
	    	stat = false;
		}
		
		return stat;
	}


	/*
	* Function searchForInt
	* This method looks for the supplied string identifier and then extracts an integer value from the string following the identifier string.
	* parameters
	* srcStr - Source string
	* identStr - String contained in srcStr which the system is looking for, followed by one or several digits 
	* startPos - Position within src where to start the search.
	* digitResult - Array of integers acting as container for the resulting digits from the conversion
	* @return The position in srcStr where the digit string ends. If anything goes wrong, -1 is returned.
	*/
	private int searchForInt(String srcStr, String identStr, int startPos, int digitResult[]) {
		int result = -1;
		// Both strings are lowercased, so the identifier matches in any case.
		String src = srcStr.toLowerCase();
		String ident = identStr.toLowerCase();
		
		if(digitResult.length < 1) {
			log (0, "searchForInt(): Error: Zero size int array supplied.");
		}
		else {
			// The result slot is reset first, so every failure path leaves it at 0.
			digitResult[0] = 0;

            // Make sure the start position lies within the string
            if(startPos < 0)
                log(0, "searchForInt(): Error: Negative startPos supplied.");
            else if(startPos >= src.length())
                log(0, "searchForInt(): Error:  startPos: "+startPos + " out of bounds. String length is:  "+src.length() + ", string contents: "+src+".");
            else
            {
            	// Do a case insensitive search for the presence of the supplied identifier string in the supplied string.
            	int pos = src.indexOf(ident, startPos);
                if(pos >= 0)
                {
                    log(4, "searchForInt(): String: " + ident + " found at pos: " + pos + " in source string: "+src);
                    pos = pos + ident.length(); // Skip the text and point at first digit
                    // Traverse the source string and extract all subsequent digits (if such exists)
                    String digits = "";
                    // Only ASCII digits are taken; a sign is not.
                    while (pos < src.length() && (src.charAt(pos) >= '0' && src.charAt(pos) <= '9'))
                    {
                        digits += src.charAt(pos);
						pos++;
                    }

                    log(4, "searchForInt(): Extracted digit string: " + digits);
                    // Convert the digits into an integer
                    try {
                    	// An empty digit string, or one too large for an int, throws here and
                    	// gives -1. On success the position just past the last digit is returned;
                    	// for example, "hwtype5" returns 7.
                    	int val = Integer.parseInt(digits);
                    	log(4, "searchForInt(): Found integer: " + val);
                    	digitResult[0] = val; // Return the number
                    	result = pos;
                    } catch (NumberFormatException ex) {
                    	log(0, "searchForInt(): No integer found in string: "+ digits + ". Bailing out.");
                    }
                } else {
                    log(0, "searchForInt(): String: " + ident + " not found in source string: "+src +" from position: "+startPos+" and on.");
                }
            } // If - Make sure the start position lies within the string
		   } // digitResult.length >= 1
		
		return result;
	}
	
	/**
	* Converts a duration parameter given in hours, or in days when above 200, to minutes.
	* 
	* @param param The value for the duration
	*
	* @return Value in minutes
	*/
	private int convertFromHoursOrDays(int param) {
		int tmp;
		
		// Values 0 to 200 are hours. Values 201 and above are days counted from 200, capped at 45
		// days. For example, 12 gives 720, 230 gives 30 days (43200), and 300 gives 45 days
		// (64800).
		if(param >= 201) {
			// Days extension added
			param -= 200;
			if(param > 45) {
				param = 45; // Set max value for days
			}
			tmp = param * 24 * 60; // Calc. min from days
		}
		else {
			// Hours
			tmp = param * 60; // Calc. min from hours
		}
		return tmp;
	}	
	
	/**
	* Utility to set a delay of the current thread.
	* 
	* @param ms Delay time in milliseconds
	*/		
	private void msDelay(long ms) {
	    try {
	        Thread.sleep(ms);
	    } catch (InterruptedException ex) {
	    	log (0, "Error - msDelay() terminated prematurely due to interruption.");
	    }
	}

	/**
	* Starts target specific audit logging
	* 
	* @param audLogDir Directory where to save the audit log files
	* @param audLogFileName Name of the target specific audit logging file
	* @param logLevel Highest log level written to the audit logging file
	*
	* @return true if the open/creation of the file went well else no
	*/	
	private boolean startAudLogging(File audLogDir, String audLogFileName, int logLevel) {
		boolean result = false;
		boolean stat;
		
		stat = checkAndCreateDir(audLogDir);
		if(!stat) {
			log(0, "Error when creating AUD logging directory. Bailing out.");
		}
		else {
			audLoggingFile = new File(audLogDir, audLogFileName);
			
		    try {
		    	audLogStream = new BufferedWriter(new FileWriter(audLoggingFile, true)); // Use append parameter = true
				// The flag is set before the log call below, so the start message goes into the
				// new file. The file is opened in append mode, so earlier sessions are kept.
				audLoggingEnabled = true;
				audLoggingLevel = logLevel;
				result = true;
				log(0, "Started target specific AUD logging to file: " + audLogFileName);
			} catch (Exception e) {
				log(0, "Error creating AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());					
			}
		}
		
		return result;
	}

	/**
	* Stops the target specific audit logging
	* 
	*/	
	private void stopAudLogging() {
		
		if(audLoggingEnabled) {
			log(0, "Stopping target specific AUD logging: " + audLogFilename);
			
			// The flag is cleared before the trailer is written. Any error below therefore goes
			// only to the debug logger and not to the closing file.
			audLoggingEnabled = false;
		    try {
		    	audLogStream.write("\r\n");
		    	audLogStream.write(";--------------------------------------------------------------------------------------------------------------------------------\r\n");
		    	audLogStream.write("\r\n");
		    	audLogStream.close();
			} catch (Exception e) {
				log(0, "Error closing AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());
			}
		}
	}	

	/**
	* This method writes the supplied string to the appropriate logging file
	* 
	* @param level Level of the instance. Used for filtering nonwanted log info.
	* @param str The sring that's bound to be logged
	*/
	private void log(int level, String str) {
	    // Every message reaches the debug logger whatever its level. Only the AUD file is
	    // filtered, keeping levels at or below audLoggingLevel.
	    logger.debug("AutoUpdater[" + pos + "]: " + str);
	    
	    // Check if target specific AUD logging is enabled or not... 
	    if(audLoggingEnabled && level <= audLoggingLevel) {
			Calendar cal = Calendar.getInstance();
			// A new formatter is made per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String totStr = sdf.format(cal.getTime());
			totStr += ": ";
			totStr += level + "-";
			totStr += str;
			try {
				audLogStream.write(totStr + "\r\n");
				// Also flush the stream to prevent loss of data if crashed
				audLogStream.flush();
			} catch (Exception e) {
				// Clearing the flag first stops the recursive log call from writing to the failing
				// file again. AUD logging then stays off until it is started again.
				audLoggingEnabled = false; // Avoid writing the error to the failing file again
				log(0, "Error when writing to AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());
			}
		}
	    
	}

	/**
	* This method creates a comma separated device info string for the audit log
	* 
	*/

	private String createDeviceInfoStr()
	{
		// This builds 30 fields in a fixed order, with no trailing comma. Readers go by position,
		// so reordering shifts every later column. Only the three target type and version fields
		// come from ch2Info.
		String str = "";

		// DeviceHWType
		str += ch1Info.hwType+",";
		
		// DeviceSWType
		str += ch1Info.swType+",";
		
		// DeviceSWVersion
    	str += IpacsProtocolRoutines.verToString(ch1Info.version)+",";

		// TargetHWType
		str += ch2Info.hwType+",";
		
		// TargetSWType
		str += ch2Info.swType+",";
		
		// TargetSWVersion
    	str += IpacsProtocolRoutines.verToString(ch2Info.version)+",";
		
		// AlarmReceiver
		str += ch1Info.medicalReceiver+",";

		// AlarmCode
		str += ch1Info.medicalAlarmCode+",";

		// CallType
		str += ch1Info.medicalAlarmProtocol+",";

		// TestAlarmReceiver
		str += ch1Info.testAlarmReceiver+",";

		// TestAlarmCode
		str += ch1Info.testAlarmCode+",";

		// TestAlarmCallType
		str += ch1Info.testAlarmProtocol+",";

		// Apn
		str += ch1Info.apn+",";

		// IMSI
		str += ch1Info.deviceIMSI+",";

		// IMEI
		str += ch1Info.deviceIMEI+",";

		// RSSI
		str += ch1Info.deviceRSSIIndicator+",";
		
		// RSSI
		str += ch1Info.deviceRSSIVal+",";

		// TestAlarmInterval
		str += ch1Info.testAlarmInterval+",";

		// OnlinePollInterval
		str += ch1Info.onlinePollInterval+",";

		// TestAlarmTimerValue
		str += ch1Info.testAlarmTimerValue+",";

		// OnlinePollTimerValue
		str += ch1Info.onlinePollTimerValue+",";

		// CallType
		str += ch1Info.callType+",";

		// OnlinePingInterval
		str += ch1Info.onlinePingInterval+",";

		// OnlinePingTimerValue
		str += ch1Info.onlinePingTimerValue+",";

		// PowerMode
		str += ch1Info.powerMode+",";

		// BatteryLevel
		str += ch1Info.batteryLevel+",";

		// BatteryLowLevel
		str += ch1Info.batteryLowLevel+",";

		// ChargeTimer
		str += ch1Info.chargeTimer+",";

		// ResetDetectedFlag
		str += ch1Info.resetDetectedFlag+",";

		// ResetTime
		str += ch1Info.resetTime;

		return str;
	}

	/**
	* This method passes the audit log info to the audit logger
	* 
	*/
	private void audLog(String ser, String mode, int type, int res, String deviceInfo, String extraInfo, String str) {
		
		// The seven values are joined with commas, and deviceInfo adds its own 30 columns, giving
		// 36 columns in all.
		log.audLog(ser+","+mode+","+type+","+res+","+deviceInfo+","+extraInfo+","+str);
		
	}

	/**
	 * This always returns false.
	 */
	public boolean isAbleToCommunicateWithRemoteParty(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel) {
		return false;
	}
	
	public void handleAlarmCall(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, int lineNumber, Date timeOfAlarmCall, DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer) {
		return;// Not supported
	}
	
	public void endOperations(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, DbApi dbApi) {
		return; // not supported yet
	}

	/**
	 * Callers always get null here.
	 */
	public String getAlarmCode() {
		return null; // not supported yet
	}

	public byte[] readSettings(String serialNumber) throws Exception
	{
		
		// The session runs first. The file at the read-settings path is then read, and
		// cleanupSettings deletes that same path.
		sessionRunning = true;
		processTeleProg(ipacsTcl1);
		
		byte[] blobfileContent = SmpFileHandling.readBinaryFile(SmpFileHandling.makeReadSettingFilePath(serialNumber),logger);
		return blobfileContent;
	}
	
	public boolean writeSettings(String serialNumber, byte[] settingsData, byte[] settingsWriteMask)
	{
		logger.info("Skriv settingsblob till fil \u5d20kalle ipacs i r\u4d34 mapp med..\u5832\u4d34 filnamn");
		
		// Settings data followed by the write mask
	    byte[] newbuf = new byte[settingsData.length * 2];
	    
	    System.arraycopy(settingsData, 0, newbuf, 0, settingsData.length);
	    
	    // settingsData.length bytes are copied from the mask, so the mask must be at least as long
	    // as the data or arraycopy throws. For 64 data bytes the file is 128 bytes, with the mask
	    // starting at offset 64.
	    System.arraycopy(settingsWriteMask, 0, newbuf, settingsData.length, settingsData.length);
	    
		String filename = SmpFileHandling.createSettingsFilename(serialNumber);
		SmpFileHandling.createBinaryFile(logger,"/var/lib/dm80/audfiles/teleprog-jobs/", filename, newbuf);		
		
		logger.info("returnera ett objekt till ipacs med info om vad den ska g? el s\u5834ittar den bara i sin skrivmapp f?eleprog-write... \u5828ittar en fil..eller ej");
		
		// The job file is written before the session is processed.
		sessionRunning = true;
		processTeleProg(ipacsTcl1);
		
		// This returns false whatever the outcome.
		return false;
	}
	
	public void cleanupSettings(String serialNumber)
	{
		SmpFileHandling.deleteFile(SmpFileHandling.makeReadSettingFilePath(serialNumber),logger);
	}
	
	@Override
	public boolean writeHeartBeatIntervalInMinutes(int interval) {
		logger.info("Calling writeHeartBeatIntervalInMinutes with value: " + interval + " minutes");
		IpacsSettings settings = IpacsSettings.getInstance();
		boolean disableRestoreOnPing = settings.get(IpacsSettings.IpacsBool.DisableRestoreOnPing);
		// Mode, enable flag and ping interval are all set before the session starts.
		qualInfo.specialActionEnabled = true;
		qualInfo.specialActionMode = 4; // Set ping interval mode
		// And set the internal heartbeat limit parameter interval here
		params.pingInterval = interval;

		sessionRunning = true;
		processSpecialAction(ipacsTcl1, disableRestoreOnPing);

		return false;
	}
}
