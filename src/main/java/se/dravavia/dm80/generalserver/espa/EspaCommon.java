/*
 * Runs the ESPA-style byte protocol over a TCP socket to a fire alarm central. A subclass drives
 * it through doWork: it opens the socket with createSocketConnection, reads buffers with
 * getResponse and passes each one to handleMessage. handleMessage answers poll sequences, either
 * the built-in ones or per-device sequences from the database. Frames that start with SOH or STX
 * are checksum-checked, stored, acknowledged and parsed into an alarm code and text, which
 * sendAlarm decodes and handles on a new thread. One-byte pseudo buffers from getResponse and the
 * poll timing set mState, which the subclass acts on, and the constructor loads all settings from
 * the database once.
 */
package se.dravavia.dm80.generalserver.espa;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.common.watchdog.BaseClient;

/**
 * Subclasses supply doWork, the connection loop, and handleResponse100, the recovery step that
 * getResponse runs after a read error.
 */
public abstract class EspaCommon extends BaseClient implements Runnable {

    ////////////////////////////////////////////////////
    //
    //	variables
    //
    ////////////////////////////////////////////////////

    private static int LANGUAGE_ID;
    /**
     * Maximum number of bytes getResponse collects in one call.
     */
    private static final int BUFFER_LENGTH = 256;
    /**
     * In standard frames the alarm code runs from byte index 5 up to the first RS.
     */
    private static final int START_OF_ALARM_CODE_POS = 5;
    private static final String FIRE_ALARM_CODE = "888888888888";
    /**
     * Added to the current time in handleFireAlarm. With 0, a later fire alarm passes as soon as
     * the clock has moved past the moment the previous one was handled.
     */
    private static final int BLOCK_NEXT_ALARM = 0;
    private static final int DEFAULT_READ_TIME_OUT_MS = 100;

    /**
     * Minimum interval in ms between two watchdog report requests raised by handlePollMessage.
     */
    static final int REPORT_DELAY = 10000;

    /**
     * Absolute time in ms after which the next poll sets REPORT_STATUS_WATCHDOG. It starts at
     * 10000, which lies far before any current epoch time, so the first poll always requests a
     * report.
     */
    long wathdogDelay = REPORT_DELAY;

    // Special characters Value Comment
    private static final byte SOH = 0x01; // Start of Heading, Used to indicate the start of ESPA commands.
    private static final byte STX = 0x02; // Start of Text, Marks the start of ESPA datablock.
    private static final byte ETX = 0x03; // End of Text, Marks the end of the datablock.
    private static final byte EOT = 0x04; // End of Transmission, Used to indicate the end of an ESPA telegram.
    private static final byte ENQ = 0x05; // Enquiry, Starts the ESPA protocol.
    private static final byte ACK = 0x06; // Acknowledge, Correct reception, Positive Acknowledge.
    private static final byte NACK = 0x15; // Negative Acknowledge, Incorrect reception.
    private static final byte RS = 0x1e; // Record Separator, Field separator within a any ESPA record.
    private static final byte US = 0x1f; // Unit Separator, Field separator within a any ESPA record.

    private static final byte VALUE_ONE = 0x31; // ESPA code One for conversion
    private static final byte VALUE_TWO = 0x32; // ESPA code Two for conversion

    // Pseudo Protocol States
    private static final byte NO_MORE_DATA = -1;
    /**
     * getResponse returns a one-byte array holding NO_MORE_DATA or SOCKET_CLOSED. handleMessage
     * tells these apart from protocol data only because they have length 1.
     */
    private static final byte SOCKET_CLOSED = -2;

    /**
     * Only alarm frames whose second byte equals this value are passed on by handleFireAlarm.
     * Other frames are stored and answered but go no further.
     */
    private static final byte ALARM_TYPE_FIRE = 0x31; // 1

    private final int mPort;
    private final String mIpAddress;
    final SttLogger logger;

    /**
     * handleMessage compares these sequences whole with Arrays.equals, so one extra or missing
     * byte makes a buffer miss the poll branch and reach only the alarm check.
     */
    private static final byte[] POLL_MESSAGE_STANDARD_WITH_ALARM = {VALUE_ONE, ENQ, VALUE_TWO, ENQ};
    private static final byte[] POLL_MESSAGE_CONSILIUM = {EOT, VALUE_ONE, ENQ, VALUE_TWO, ENQ};
    private static final byte[] POLL_MESSAGE_AUTRONICA_AUTOSAFE = {VALUE_ONE, ENQ, EOT, VALUE_TWO, ENQ};
    private static final byte[] MESSAGE_ACK = {ACK};
    private static final byte[] MESSAGE_NACK = {NACK};
    private static final byte[] MESSAGE_EOT = {EOT};
    private static final byte[] VALUE_TWO_ENQ = {VALUE_TWO, ENQ};
    private static final byte[] EOT_VALUE_TWO_ENC = {EOT, VALUE_TWO, ENQ};
    private static final byte[] ZERO_VALUE_TWO_ENC = {0x00, VALUE_TWO, ENQ};

    /**
     * Number of consecutive NO_MORE_DATA buffers before handleMessage switches mState to
     * CHECK_CONNECTION.
     */
    private static final int CHECK_CONNECTION_AFTER_NO_DATA_COUNT = 120;

    private int mNoMoreDataCounter;
    EspaState mState;
    Socket mSocket;
    private OutputStream mOutgoingDatastream;
    private InputStream mIncomingDatastream;
    long mIntervalBreakTime;
    private long mIntervalToSendAlarm = 0L;
    DbApi mDbApi;
    private boolean mIsFireAlarmDebugEnabled = false;
    private boolean mUseFireAlarmWebConfiguration = false;
    /**
     * Set only when the database is reachable and FireAlarmDeviceConf has a row for this IP
     * address. When set, handleMessage uses its configured sequences and ignores the built-in
     * ones.
     */
    private CustomizedEspaDevice mCustomizedEspaDevice;

    /**
     * Starts at the default and is overridden by the response time of a customized device, if one
     * is configured.
     */
    int mReadTimeOutMs = DEFAULT_READ_TIME_OUT_MS;

    private FireAlarmDeviceType mFireAlarmDeviceType = FireAlarmDeviceType.DEFAULT;

    /**
     * Alarm type passed to the decoder in sendAlarm. Each standard alarm resets it to 0x50, and
     * the three-RS layout changes it to 0x2E.
     */
    private int alarmTypeInProtocol = 0x50;


    ////////////////////////////////////////////////////
    //
    //	methods
    //
    ////////////////////////////////////////////////////

    EspaCommon(String ipAddress, int port) {
        // The base name and the logger name are both "Espa-" followed by the IP address.
        super("Espa-" + ipAddress);
        mIpAddress = ipAddress;
        mPort = port;
        logger = SttLogger.getLogger("Espa-" + ipAddress);
        // LANGUAGE_ID is static, so each new instance overwrites the value for every instance.
        LANGUAGE_ID = PropertyLoader.getLanguageId();

        // If DbApi cannot be created, mDbApi stays null and every setting below keeps its field
        // default: debug logging off, web configuration off, DEFAULT device type and no customized
        // device.
        try {
            mDbApi = new DbApi();
        } catch (SQLException se1) {
            logger.error("Kunde inte skapa db-koppling, Klient får koppla upp igen");
        }

        if (mDbApi != null) {
            mIsFireAlarmDebugEnabled = mDbApi.SystemParameter(SystemParameter.Bool.FireAlarmDebugLogging);
            mUseFireAlarmWebConfiguration = mDbApi.SystemParameter(SystemParameter.Bool.FireAlarmWebConfiguration);
            mFireAlarmDeviceType = getFireAlarmDeviceType();
            if (isCustomConfigAvailable(ipAddress)) {
                logger.info("Using customized configuration for device with ip " + ipAddress);
                mCustomizedEspaDevice = new CustomizedEspaDevice(ipAddress, logger);
                mCustomizedEspaDevice.getResponseTime(mDbApi)
                        .ifPresent((i) -> mReadTimeOutMs = i);
            }
            logger.info("EspaCommon: mIsFireAlarmDebugEnabled: " + mIsFireAlarmDebugEnabled);
            logger.info("EspaCommon: mUseFireAlarmWebConfiguration: " + mUseFireAlarmWebConfiguration);
            logger.info("EspaCommon: mFireAlarmDeviceType: " + mFireAlarmDeviceType);
        }
    }

    @Override
    public void run() {
        // Any exception from doWork is logged and ends this thread.
        try {
            doWork();
        } catch (Exception e) {
            logger.error("run: " + e.getMessage());
        }
    }

    public EspaState getState() {
        return mState;
    }

    protected abstract void doWork() throws Exception;

    void createSocketConnection() throws IOException {
        createSocketConnection(new Socket(mIpAddress, mPort));
    }

    /**
     * The 5 s socket timeout bounds only blocking reads, such as the one in isConnectionAvailable.
     * getResponse checks available() before it reads.
     */
    void createSocketConnection(Socket socket) throws IOException {
        this.mSocket = socket;
        mSocket.setKeepAlive(true);

        mSocket.setSoTimeout(5000);
        mOutgoingDatastream = new DataOutputStream(mSocket.getOutputStream());
        this.mOutgoingDatastream.flush();
        mIncomingDatastream = new DataInputStream(mSocket.getInputStream());
    }

    /**
     * An interrupt only ends the sleep early, and it is logged.
     */
    protected void sleep(int timeInMs) {
        try {
            Thread.sleep(timeInMs);
        } catch (InterruptedException e) {
            logger.error("sleep: " + e.getMessage());
        }
    }

    /**
     * Buffers longer than one byte are protocol data. One-byte buffers are the pseudo states from
     * getResponse, or a single stray byte.
     */
    void handleMessage(byte[] message) {
        // The check message[0] > NO_MORE_DATA keeps the NO_MORE_DATA and SOCKET_CLOSED buffers out
        // of the debug log.
        if (mIsFireAlarmDebugEnabled && message != null && message[0] > NO_MORE_DATA) {
            logger.debug("New buffer size: " + message.length);
            logger.debug(Arrays.toString(message));
        }
        // The assert runs only when assertions are enabled. Without them, a null message throws at
        // the length check below.
        assert message != null;
        if (message.length > 1) {
            // A customized device configuration takes precedence over every built-in sequence.
            if (mCustomizedEspaDevice != null) {
                handleCustomizedSequence(message);
            } else if (Arrays.equals(message, EOT_VALUE_TWO_ENC) || Arrays.equals(message, ZERO_VALUE_TWO_ENC)
                    || Arrays.equals(message, POLL_MESSAGE_AUTRONICA_AUTOSAFE) || Arrays.equals(message, VALUE_TWO_ENQ)) {
                // These poll forms get an EOT reply, which can also trigger a watchdog report
                // through handlePollMessage.
                handlePollMessage(MESSAGE_EOT);
            } else {

                if (Arrays.equals(message, POLL_MESSAGE_STANDARD_WITH_ALARM) || Arrays.equals(message, POLL_MESSAGE_CONSILIUM) || Arrays.equals(message, VALUE_TWO_ENQ)) {
                    logger.info("handleMessage: Entered 3");

                    sendMessage(MESSAGE_ACK);
                }
                // The alarm check runs on the same buffer after the poll check. An alarm frame
                // gets its ACK from handleAlarmMessage only after its checksum passes.
                if (checkIfAlarm(message)) {
                    handleAlarmMessage(message, MESSAGE_ACK);
                }
            }

            // Any multi-byte buffer resets the run of empty reads.
            mNoMoreDataCounter = 0;

        } else if (message[0] == SOCKET_CLOSED) {

            mNoMoreDataCounter = 0;
            // The subclass state machine reacts to SOCKET_FAILURE_DELAY.
            mState = EspaState.SOCKET_FAILURE_DELAY;
            logger.info("handleMessage: Entered 7");
        } else if (message[0] == NO_MORE_DATA) {
            // For example, after 120 empty reads in a row mState becomes CHECK_CONNECTION. The
            // counter is not reset here, so each further empty read sets the state again until
            // data arrives.
            mNoMoreDataCounter++;
            if (mNoMoreDataCounter >= CHECK_CONNECTION_AFTER_NO_DATA_COUNT) {
                mState = EspaState.CHECK_CONNECTION;
            }
        } else {
            // A single real byte is only logged, and it resets the empty-read count.
            logger.info("handleMessage: Entered 9");
            mNoMoreDataCounter = 0;
        }
    }

    /**
     * The sequences are read from the database for every message. A buffer that matches the poll
     * sequence gets the poll answer, and one that matches the poll-with-alarm sequence gets that
     * answer, so both can be sent. An alarm frame is handled only when a poll-with-alarm answer is
     * configured, and it is acknowledged with that answer.
     */
    private void handleCustomizedSequence(byte[] message) {
        if (mCustomizedEspaDevice != null) {
            mCustomizedEspaDevice.getPollSequence(mDbApi).ifPresent(pollSequence -> {
                if (pollSequence.sequenceMatches(message)) {
                    mCustomizedEspaDevice.getPollAnswer(mDbApi).ifPresent(pollAnswer -> {
                        handlePollMessage(pollAnswer.getSequence());
                    });
                }
            });

            mCustomizedEspaDevice.getPollWithAlarm(mDbApi).ifPresent(pollWithAlarmSequence -> {
                if (pollWithAlarmSequence.sequenceMatches(message)) {
                    mCustomizedEspaDevice.getPollWithAlarmAnswer(mDbApi).ifPresent(pollWithAlarmAnswer -> {
                        handlePollMessage(pollWithAlarmAnswer.getSequence());
                    });
                }
            });
            if (checkIfAlarm(message)) {
                mCustomizedEspaDevice.getPollWithAlarmAnswer(mDbApi).ifPresent((pollWithAlarmAnswer) -> {
                    handleAlarmMessage(message, pollWithAlarmAnswer.getSequence());
                });
            }
        }
    }

    private void handlePollMessage(byte[] pollAnswer) {
        logger.info("Handling poll for device " + mIpAddress);

        // If now is past wathdogDelay, the deadline moves to now + 10000 and a report is
        // requested. Polls arriving every second therefore raise at most one request per 10 s.
        if (System.currentTimeMillis() > wathdogDelay) {
            wathdogDelay = System.currentTimeMillis() + REPORT_DELAY;
            mState = EspaState.REPORT_STATUS_WATCHDOG;
        }

        sendMessage(pollAnswer);
    }

    private void handleAlarmMessage(byte[] message, byte[] alarmAnswer) {
        logger.info("Handling alarm for device " + mIpAddress);
        logger.info("Alarms " + Arrays.toString(message));

        // Builds a comma-separated list of signed byte values. For example, {0x02, 0x31, 0x03}
        // becomes "2,49,3", and bytes of 0x80 or above appear as negative numbers.
        StringBuilder storeMessage = new StringBuilder();
        for (int i = 0; i < message.length; i++) {
            storeMessage.append(message[i]);
            if (i != message.length - 1) {
                storeMessage.append(",");
            }
        }

        // The checksum is skipped when web configuration is on. On a bad checksum only NACK is
        // sent: nothing is stored and nothing is parsed.
        if (!mUseFireAlarmWebConfiguration && !isCheckSumCorrect(message)) {
            sendMessage(MESSAGE_NACK);
        } else {
            // The raw payload is stored before the answer is sent and before any parsing.
            FireAlarmHelper.insertFireAlarmPayload(mDbApi, logger, mIpAddress, storeMessage.toString());
            sendMessage(alarmAnswer);
            handleFireAlarm(message);
        }
    }

    /**
     * An UNSUPPORTED id falls back to DEFAULT, so mFireAlarmDeviceType is never UNSUPPORTED after
     * construction.
     */
    private FireAlarmDeviceType getFireAlarmDeviceType() {
        int fireAlarmDeviceTypeId = mDbApi.SystemParameter(SystemParameter.Int.FireALarmDeviceTypeId);
        FireAlarmDeviceType type = FireAlarmDeviceType.valueOf(fireAlarmDeviceTypeId);
        if (type.equals(FireAlarmDeviceType.UNSUPPORTED)) {
            logger.info("Fire Alarm device type is unsupported. Fallback to Default");
            return FireAlarmDeviceType.DEFAULT;
        } else {
            logger.info("getFireAlarmDeviceType: type: " + type);
            return type;
        }
    }

    /**
     * XORs every byte from index 1 up to the first ETX, then XORs ETX itself, and compares the
     * result with the byte after ETX. For example, {STX, 0x31, ETX, X} gives 0x31 ^ 0x03 = 0x32,
     * so X must be 0x32. If there is no ETX, or ETX is the last byte, the result is false.
     */
    private boolean isCheckSumCorrect(byte[] message) {
        int i = 1;
        int csum = 0;    // Check sum
        while (i < message.length && message[i] != ETX) csum = csum ^ message[i++];
        if (i + 1 >= message.length) {
            return false;
        }
        csum = csum ^ ETX;
        return csum == message[i + 1];
    }

    /**
     * Only the first byte decides. SOH or STX marks an alarm frame.
     */
    private boolean checkIfAlarm(byte[] message) {
        switch (message[0]) {
            case SOH:
            case STX:
                return true;
            default:
                break;
        }
        return false;
    }

    private void handleFireAlarm(byte[] message) {
        logger.info("handleFireAlarm");
        // message[1] exists because handleMessage passes only buffers longer than one byte.
        switch (message[1]) {
            case ALARM_TYPE_FIRE:
                //Skicka detta vidare in i sina moduler
                logger.info("handleFireAlarm: ALARM_TYPE_FIRE");
                // Only pass on the alarm once the blocking interval has passed
                if (System.currentTimeMillis() > mIntervalToSendAlarm) {
                    mIntervalToSendAlarm = System.currentTimeMillis() + BLOCK_NEXT_ALARM;
                    // The web configuration path takes precedence over the configured device type.
                    if (mUseFireAlarmWebConfiguration) {
                        handleTechnicianSetupAlarm(message);
                    } else {
                        switch (mFireAlarmDeviceType) {
                            case DEFAULT: {
                                logger.info("handleFireAlarm: mFireAlarmDeviceType: DEFAULT:");
                                handleStandardAlarm(message);
                                break;
                            }
                            case AUTRONICA: {
                                logger.info("handleFireAlarm: mFireAlarmDeviceType: AUTRONICA:");
                                handleAutroSafeAlarm(message);
                                break;
                            }
                            case UNSUPPORTED:
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A text configuration for this IP address is required; without one, NACK is sent after the
     * frame has already been answered in handleAlarmMessage. The code configuration is optional:
     * if it fails to parse, the error is logged and FIRE_ALARM_CODE is used. An error while
     * parsing the text configuration is not caught here and reaches the caller of handleMessage.
     */
    private void handleTechnicianSetupAlarm(byte[] message) {
        logger.info("handleTechnicianSetupAlarm");
        String fireAlarmConfigText = FireAlarmHelper.getFireAlarmTextConfiguration(mDbApi, logger, mIpAddress);
        if (!StringUtils.isNullOrEmpty(fireAlarmConfigText)) {
            FireAlarmConfiguration textConfig = (new Gson()).fromJson(fireAlarmConfigText, FireAlarmConfiguration.class);
            String fireAlarmTextCharset = FireAlarmHelper.getFireAlarmTextCharset(mDbApi, logger, mIpAddress);
            String alarmText = FireAlarmHelper.getFromFireAlarmConfiguration(message, textConfig, fireAlarmTextCharset);
            String fireAlarmConfigCode = FireAlarmHelper.getFireAlarmCodeConfiguration(mDbApi, logger, mIpAddress);
            String alarmCode = "";
            if (!StringUtils.isNullOrEmpty(fireAlarmConfigCode)) {
                try {
                    FireAlarmConfiguration codeConfig = (new Gson()).fromJson(fireAlarmConfigCode, FireAlarmConfiguration.class);
                    alarmCode = FireAlarmHelper.getFromFireAlarmConfiguration(message, codeConfig, fireAlarmTextCharset);
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            logger.debug("Alarm Text is " + alarmText);
            sendAlarm(alarmCode.isEmpty() ? FIRE_ALARM_CODE : alarmCode, alarmText);
        } else {
            sendMessage(MESSAGE_NACK);
        }
    }

    /**
     * The alarm code is always FIRE_ALARM_CODE, and the bytes parsed here go out as the alarm
     * text. The slice starts at the last US byte, including that byte, and runs up to the next RS
     * or ETX. For example, US at 10 and RS at 15 give bytes 10 to 14.
     */
    private void handleAutroSafeAlarm(byte[] message) {
        logger.info("handleAutroSafeAlarm");
        int usPos = findLastUSPayload(message);
        String alarmCode = getText(message, usPos, findNextPayload(message, usPos) - usPos);
        logger.debug("handleAutroSafeAlarm alarm code is " + alarmCode);
        sendAlarm(FIRE_ALARM_CODE, alarmCode.isEmpty() ? "" : alarmCode);
    }

    private void handleStandardAlarm(byte[] message) {

        logger.info("handleStandardAlarm: message" + Arrays.toString(message));
        // Reset first, so a 0x2E left over from an earlier three-RS frame is not reused.
        alarmTypeInProtocol = 0x50;

        // For example, with the first RS at index 9 the code is bytes 5 to 8 (size 4). With no RS,
        // the size is -6, getText returns "" and FIRE_ALARM_CODE is used.
        int endAlarmCode = findRS(message, 0);
        String alarmCode = getAlarmCode(message, endAlarmCode - START_OF_ALARM_CODE_POS);
        logger.debug("alarm code is " + alarmCode);

        String alarmText = "";
        // With a single RS, the text runs from two bytes after that RS up to ETX. For example, RS
        // at 9 and ETX at 20 give bytes 11 to 19.
        int secondRsPosition = findRS(message, endAlarmCode + 1);
        if (secondRsPosition == -1) {
            int etxPostion = findETX(message, endAlarmCode + 1);
            if (endAlarmCode != -1) {
                alarmText = getAlarmText(message, endAlarmCode, etxPostion);
                logger.debug("handleStandardAlarm: alarm text 1 is: " + alarmText);
            }
        } else {
            // Exactly three RS bytes select this layout. After each RS, the next byte names the
            // field: 0x32 is text up to the next RS, 0x33 the beep code and 0x34 the priority. The
            // beep code and priority are only logged.
            if (isElsiFloorAlarm(message)) {

                // This sets an instance field, which is set back to 0x50 at the start of each
                // standard alarm.
                alarmTypeInProtocol = 0x2E;
                logger.debug("handleStandardAlarm: isElsiFloorAlarm: TRUE");
                char alarmPriority = 0;
                char alarmBeepCode = 0;
                int pos = 0;
                while ((pos = findRS(message, pos)) != -1) {

                    // Stepping past the RS makes the next findRS start after it. Because findRS
                    // never returns the last index, pos stays in bounds.
                    pos++;
                    switch (message[pos]) {
                        case 0x32: {
                            int begin = pos + 2;
                            int end = findRS(message, begin);
                            alarmText = getText(message, begin, end - begin);
                            break;
                        }
                        case 0x33: { // 3 like in 3 = OPRE
                            if (pos + 2 < message.length) {
                                alarmBeepCode = (char) message[pos + 2];
                            }
                            break;
                        }
                        case 0x34: { // 4 like in 4 =B
                            if (pos + 2 < message.length) {
                                alarmPriority = (char) message[pos + 2];
                            }
                            break;
                        }
                    }
                }
                logger.debug(
                        "handleStandardAlarm: isElsiFloorAlarm: TRUE : AlarmText: " + alarmText + " AlarmBeepCode: " +
                                alarmBeepCode + " AlarmPrio: " + alarmPriority);
            } else {
                // Applies to two RS bytes, or four or more. If both another RS and an ETX follow
                // the second RS, the text lies between the first and second RS, and only when that
                // RS comes first. If only an ETX follows, the text runs from the second RS to ETX.
                // Otherwise the text stays empty.
                int etxPostion = findETX(message, secondRsPosition + 1);
                int rsPostion = findRS(message, secondRsPosition + 1);
                if (etxPostion != -1 && rsPostion != -1) {
                    if (rsPostion < etxPostion) {
                        alarmText = getAlarmText(message, endAlarmCode, secondRsPosition);
                        logger.debug("handleStandardAlarm: alarm text 2 is: " + alarmText);
                    }
                } else if (etxPostion != -1) {
                    alarmText = getAlarmText(message, secondRsPosition, etxPostion);
                    logger.debug("handleStandardAlarm: alarm text 3 is: " + alarmText);
                }
            }
        }
        String code = alarmCode.isEmpty() ? FIRE_ALARM_CODE : alarmCode;
        logger.debug("handleStandardAlarm: code: " + code);
        sendAlarm(code, alarmText);
    }

    private void sendAlarm(String alarmCode, String message) {

        // Each alarm is decoded and handled on its own thread, so the poll loop is not held up.
        // alarmTypeInProtocol is read before the thread starts.
        final int alarmType = alarmTypeInProtocol;
        // Exceptions other than those caught below end this thread without reaching the poll loop.
        new Thread(() -> {
            try {
                AlarmMessage alarmMsg = EspaDecoder.decodeAlarmMessage(logger, alarmCode,
                        LANGUAGE_ID, message, alarmType);
                logger.debug("alarmMsg.alarmcode = " + alarmMsg.getAlarmCode());
                EspaAlarmHandler espaAlarmHandler = new EspaAlarmHandler(logger);

                espaAlarmHandler.handleAlarm(alarmMsg, true);

            } catch (SQLException | SttException | IOException e) {
                logger.error("sendAlarm: " + e.getMessage());
            }
        }).start();

    }

    /**
     * Counts RS bytes. findRS moves pos onto each RS, and the loop's pos++ moves past it. For
     * example, RS at 3, 8 and 12 gives 3. An RS in the last byte is never counted.
     */
    private boolean isElsiFloorAlarm(byte[] message) {
        int foundRs = 0;
        for (int pos = 0; pos < message.length; pos++) {
            pos = findRS(message, pos);
            if (pos == -1) {
                break;
            }
            foundRs++;
        }
        return foundRs == 3;
    }

    /**
     * Returns -1 when no US byte is found. The last byte is never examined.
     */
    private int findLastUSPayload(byte[] message) {  // Returns the position of the last US

        int end = -1;
        for (int i = 0; i < message.length - 1; i++) {
            if (message[i] == US) {
                end = i;
            }


        }
        return end;
    }

    /**
     * The last byte is never examined, and the method returns -1 when neither RS nor ETX is found.
     */
    private int findNextPayload(byte[] message, int start) {  // Search forward
        int end = -1;
        for (int i = start; i < message.length - 1; i++) {
            if (message[i] == RS || message[i] == ETX) {
                end = i;
                break;
            }
        }
        return end;
    }

    private String getAlarmText(byte[] message, int posOfRS, int posOfETX) {
        logger.debug("getAlarmText: message: " + message.toString() + " posOfRS: " + posOfRS + " posOfETX: " + posOfETX);
        // Two is added to the RS position so the text starts two bytes after the RS.
        int posOfText = (posOfRS + 2);
        int sizeOfText = (posOfETX - posOfText);
        return getText(message, posOfText, sizeOfText);
    }

    private String getAlarmCode(byte[] message, int size) {
        return getText(message, START_OF_ALARM_CODE_POS, size);
    }

    /**
     * Returns "" for a negative start or size, or for a range that runs past the end. For example,
     * with length 20 and start 11, size 9 is copied but size 10 returns "". The charset is read
     * from the database on every call.
     */
    private String getText(byte[] message, int srsPos, int size) {
        if (srsPos < 0 || size < 0 || srsPos > message.length - size) {
            return "";
        }
        String fireAlarmTextCharset = FireAlarmHelper.getFireAlarmTextCharset(mDbApi, logger, mIpAddress);
        byte[] value = new byte[size];
        System.arraycopy(message, srsPos, value, 0, size);
        return StringUtils.getDecodedStringValue(value, fireAlarmTextCharset);
    }

    /**
     * Blocks on a one-byte read, bounded by the 5 s socket timeout, then sends EOT. The byte read
     * is only logged. A timeout surfaces as an IOException and gives false. With no socket, the
     * result is true.
     */
    boolean isConnectionAvailable() {
        boolean cSuccess = true;

        try {
            if (mSocket != null) {
                logger.debug("read from connection" + mIncomingDatastream.read());

                cSuccess = sendMessage(MESSAGE_EOT);
            }

        } catch (UnknownHostException e) {
            logger.error("Problem host: " + e.getMessage());
            cSuccess = false;
        } catch (IOException e) {
            logger.error("Problem 10: " + e.getMessage());

            cSuccess = false;
        }
        return cSuccess;
    }

    /**
     * A small state machine: state 0 reads, 3 completes and 100 is the error state. The inner loop
     * reads only while bytes are available and the deadline readTimeOutInMs after entry has
     * passed. While data is waiting before the deadline, the outer loop spins in state 0. For
     * example, with a 100 ms timeout and 5 bytes waiting, it spins about 100 ms and then returns
     * all 5 bytes. With nothing waiting, it returns NO_MORE_DATA at once.
     */
    byte[] getResponse(int readTimeOutInMs) {
        byte[] tempBuf = new byte[BUFFER_LENGTH];
        int maxSize = tempBuf.length;
        int bufferPos = 0;
        boolean complete = false;
        int newInt = 0;

        boolean error = false;
        int receiveState = 0;
        byte[] message = null;
        long responseTimeout = System.currentTimeMillis() + readTimeOutInMs;
        while (!(complete || error)) {
            switch (receiveState) {
                case 0:
                    try {

                        if (mSocket != null) {
                            while ((mIncomingDatastream.available() > 0) && System.currentTimeMillis() > responseTimeout) {
                                newInt = mIncomingDatastream.read();

                                // Bytes beyond 256 are not stored and move the state to 100. A
                                // later empty available() can still set state 3 and return the
                                // first 256 bytes.
                                if (bufferPos < maxSize) {
                                    tempBuf[bufferPos] = (byte) newInt;
                                    ++bufferPos;
                                } else {
                                    logger.error("Out of receive-buffer in ESPA");
                                    receiveState = 100;
                                }
                            }
                            if (mIncomingDatastream.available() == 0) {
                                if (bufferPos != 0) {
                                    message = new byte[bufferPos];
                                    System.arraycopy(tempBuf, 0, message, 0, bufferPos);
                                    tempBuf = null;
                                    bufferPos = 0;
                                } else {
                                    message = new byte[1];
                                    message[0] = NO_MORE_DATA;
                                }
                                receiveState = 3;
                            }
                        } else {
                            message = new byte[1];
                            message[0] = SOCKET_CLOSED;
                            receiveState = 100;
                        }
                    } catch (UnknownHostException e) {
                        logger.error("Problem host: " + e.getMessage());
                        receiveState = 100;
                    } catch (IOException e) {
                        logger.error("Problem 10: " + e.getMessage());
                        receiveState = 100;
                    }

                    break;
                case 3:
                    complete = true;
                    break;
                case 100:
                    error = true;
                    complete = true;
                    handleResponse100();
                    break;
                default:
                    break;
            }
        }

        return message;

    }

    /**
     * Called from getResponse in its error state. The subclass decides how to recover.
     */
    protected abstract void handleResponse100();

    /**
     * Returns false when the write or flush fails. In the shown code, only isConnectionAvailable
     * uses the result.
     */
    private boolean sendMessage(byte[] msg) {

        for (byte b : msg) {
            logger.debug("Send to alarmcentral " + b);
        }

        boolean sendSuccess = true;
        try {
            mOutgoingDatastream.write(msg);
            mOutgoingDatastream.flush();
        } catch (IOException e) {
            logger.error("Problem 9: " + e.getMessage());
            sendSuccess = false;
        }
        return sendSuccess;
    }

    /**
     * Returns -1 when no RS is found. The last byte is never examined, so an RS there is not
     * found.
     */
    private int findRS(byte[] message, int start) { // Search forward
        logger.debug("findRS: message: " + message.toString() + " start: " + start);
        int end = -1;
        for (int i = start; i < message.length - 1; i++) {
            if (message[i] == RS) {
                end = i;
                break;
            }
        }
        return end;
    }

    private int findETX(byte[] message, int start) { // Search forward
        int end = -1;
        for (int i = start; i < message.length - 1; i++) {
            if (message[i] == ETX) {
                end = i;
                break;
            }
        }
        return end;
    }

    /**
     * Does nothing when the database connection could not be created.
     */
    public void reportStatus() {
        // Report success
        if (mDbApi != null) {
            mDbApi.reportWatchdogStatus(getName(), mIpAddress);
        }
    }

    /**
     * True when at least one row exists for the IP address. SQL errors are logged and give false.
     */
    private boolean isCustomConfigAvailable(String ipAddress) {
        boolean available = false;
        String query = "SELECT * FROM stt.FireAlarmDeviceConf WHERE IpAddress = ?;";
        try (PreparedStatement statement = mDbApi.testConAndPrepareStatement(query)) {
            statement.setString(1, ipAddress);
            ResultSet resultSet = statement.executeQuery();
            available = resultSet.next();
        } catch (SQLException e) {
            logger.error(e);
            available = false;
        }
        return available;
    }
}
