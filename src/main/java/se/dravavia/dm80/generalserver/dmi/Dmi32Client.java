/*
 * Polls one digital I/O module over Modbus TCP. It turns changes on the module's inputs into
 * alarms, and it drives six output coils from a database work queue. doWork runs a state machine
 * that connects and resets the coils, fetches queued output lines, waits out the read interval,
 * closes coils whose hold time has passed, reports to the watchdog, and then reads 12 input bits
 * and checks them for alarms before starting over. Any socket error leads to a delay and a
 * reconnect. mOpenCoils is shared by the queue step and the close step and is cleared on every
 * connect, and each detected alarm is handled on its own thread.
 */
package se.dravavia.dm80.generalserver.dmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;

import se.dravavia.dm80.callmanager.everything.DMIAlarmHandler;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.DMIDecoder;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.watchdog.BaseClient;
import se.dravavia.dm80.generalserver.DmiAlarmDetector;

public class Dmi32Client extends BaseClient implements Runnable {

    private String ipaddress;
    /**
     * This is the standard Modbus TCP port; each client connects to its module's IP address on
     * this port.
     */
    private static int DMI32_PORT = 502;
    byte[] digitalAlarmLevels;
    private Socket socket;
    private OutputStream outgoingDatastream;
    private InputStream incomingDatastream;
    private final SttLogger logger;
    /**
     * Absolute time in ms at which the current read interval ends; it is set in WAIT_INTERVAL and
     * checked in WAIT_INTERVAL_DELAY.
     */
    private long intervalBreakTime;
    long lastTime = 0;

    // Query bytes: MBAP header, unit 1, function 0x01 (read coils), starting address 0x0000, quantity 12
    private final byte[] QUERY_DIGITAL_PORTS = new byte[]{0, 0, 0, 0, 0, 6, 1, 1, 0x00, 0x00, 0x00, 0x0c};

    DmiAlarmDetector alarmChecker;
    int DMI_RECONNECT_TIMEOUT_MS;
    long DMI_READ_EVERY_MS;
    String LatestAlarm = "";//TEMPCODE DEBUG
    /**
     * The current step of getResponse's parser: 0 syncs on leading zeros, 1 reads the length, 2
     * reads the payload, 3 means done and 100 means error. It is reset at the start of each call.
     */
    int receiveState = 0;
    /**
     * Holds the reply payload that follows the length byte; a reply longer than 256 bytes makes
     * the read fail.
     */
    private byte[] inputBuffer;

    private int languageID;

    private static final String dbPwd = "<db-password>";
    private static final String dbUrl = "jdbc:mariadb://localhost:3306/stt"; //the database URL
    private static final String dbUser = "sttdbuser";
    /**
     * Stays null when the constructor's connection attempt fails; CHECK_WORK_QUEUE retries the
     * connection, and reportStatus does nothing while it is null.
     */
    private DbApi mDbApi;

    enum DMI_STATE {
        VERIFY_SOCKET,
        SOCKET_CONNECT,
        WRITE_CLOSE_COIL,
        SOCKET_FAILURE_DELAY,
        WAIT_INTERVAL,
        WAIT_INTERVAL_DELAY,
        SEND_QUERY,
        WAIT_RESPONSE,
        CHECK_FOR_ALARM,
        CHECK_WORK_QUEUE,
        REPORT_STATUS_WATCHDOG
    }

    /**
     * Milliseconds a coil stays open after it was first seen in the work queue; the constructor
     * replaces this default with DMI_CLOSE_COIL_DELAY_MS.
     */
    private int OFF_DELAY = 20000; // keep output on 20 seconds
    /**
     * Modbus address of coil index 0; coil index i in mOpenCoils is written at address 0x0010 + i.
     */
    private static final int COIL_ADDRESS_START = 0x0010;
    /**
     * The coil value for a closed line; the open value is derived from it in writeToOutputLines.
     */
    private int SET_COIL_ON = 0;

    /**
     * Maps an output line index to the time in ms at which it was first taken from the work queue;
     * the lines held here are kept open.
     */
    Map<Integer, Long> mOpenCoils = new HashMap<>();
    DMI_STATE state;

    private static int REPORT_DELAY = 5 * 1000; //Time between messages sent to watchdog
    /**
     * Absolute time after which the next watchdog report is due; it is reset to the current time
     * plus REPORT_DELAY on each connect.
     */
    private long wathdogDelay = REPORT_DELAY;
    
    /**
     * The constructor only stores settings and opens the database connection; no network traffic
     * happens until run. digitalAlarmLevels and digitalInputCounts go straight to the alarm
     * detector.
     */
    public Dmi32Client(String ipaddress, byte[] digitalAlarmLevels, int digitalInputCounts,
            int DMI_RECONNECT_TIMEOUT_MS, long DMI_READ_EVERY_MS, int languageID, int DMI_CLOSE_COIL_DELAY_MS, int DMI_ALL_COIL_ON) {
        super("Adam-" + ipaddress);
        this.languageID = languageID;
        this.ipaddress = ipaddress;
        this.DMI_RECONNECT_TIMEOUT_MS = DMI_RECONNECT_TIMEOUT_MS;
        this.DMI_READ_EVERY_MS = DMI_READ_EVERY_MS;
        this.OFF_DELAY = DMI_CLOSE_COIL_DELAY_MS;
        this.SET_COIL_ON = DMI_ALL_COIL_ON;
        this.logger = SttLogger.getLogger("Dmi32Client-" + ipaddress);
        this.inputBuffer = new byte[256];
        logger.debug("dmi32-creation");
        alarmChecker = new DmiAlarmDetector(digitalInputCounts, digitalAlarmLevels, logger);
        logger.debug("ipadress = " + this.ipaddress);
        try {
            mDbApi = new DbApi(dbUrl, dbUser, dbPwd);
        } catch (SQLException se1) {
            logger.error("Kunde inte skapa db-koppling, Dmi32Client f\ufffdr koppla upp igen");
        }
    }

    /**
     * Any exception that leaves doWork ends the polling thread after it is logged.
     */
    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    public DMI_STATE getState() {
        return state;
    }

    /**
     * Nothing in the loop sets done, so polling continues until an exception escapes.
     */
    private void doWork() throws Exception {
        logger.debug("dmi32-run");
        state = DMI_STATE.VERIFY_SOCKET;
        boolean done = false;
        boolean fakedAlarmTriggerExecuted = false;
        lastTime = System.currentTimeMillis();
        while (!done) {


            switch (state) {

                // Both branches lead to SOCKET_CONNECT, so a new socket is opened whether or not
                // one already exists.
                case VERIFY_SOCKET: {
                    if (socket == null) {
                        state = DMI_STATE.SOCKET_CONNECT;
                    }

                    if (socket != null) {
                        state = DMI_STATE.SOCKET_CONNECT;
                        logger.debug("Socket up ");
                    }
                    break;
                }

                case SOCKET_CONNECT: {
                    try {
                        // Blocks until the TCP connection is made; a failure moves the loop to
                        // SOCKET_FAILURE_DELAY.
                        socket = new Socket(ipaddress, DMI32_PORT);
                        socket.setSendBufferSize(100000);
                        socket.setKeepAlive(true);
                        // With a 5 s read timeout, a module that does not answer makes getResponse
                        // fail, and the loop then goes through a reconnect.
                        socket.setSoTimeout(5000); // sets time to wait for server to answer
                        outgoingDatastream = new DataOutputStream(socket.getOutputStream());
                        outgoingDatastream.flush();
                        incomingDatastream = new DataInputStream(
                                socket.getInputStream());
                        // Drives all six coils to the closed value and then clears mOpenCoils, so
                        // after each connect the device and the map agree that no line is open.
                        byte[] data = new byte[]{(byte) SET_COIL_ON,
                                (byte) SET_COIL_ON,
                                (byte) SET_COIL_ON,
                                (byte) SET_COIL_ON,
                                (byte) SET_COIL_ON,
                                (byte) SET_COIL_ON
                        };
                        writeMultipleCoils(COIL_ADDRESS_START, data);
                        mOpenCoils.clear();
                        state = DMI_STATE.WAIT_INTERVAL;
                        wathdogDelay = System.currentTimeMillis() + REPORT_DELAY;
                    }
                    catch (UnknownHostException e) {
                        logger.error("Problem 1: " + e.getMessage());
                        state = DMI_STATE.SOCKET_FAILURE_DELAY;
                    }
                    catch (IOException e) {
                        logger.error("Problem 2: " + e.getMessage());
                        state = DMI_STATE.SOCKET_FAILURE_DELAY;
                    }                    

                    break;
                }

                // Closes the old socket, sleeps for DMI_RECONNECT_TIMEOUT_MS, and then tries to
                // connect again.
                case SOCKET_FAILURE_DELAY: {
                    logger.debug("dmi32-state-socket-failure-delay");
                    if (socket != null) {
                        socket.close();
                    }
                    try {
                        Thread.sleep(DMI_RECONNECT_TIMEOUT_MS);
                    } catch (InterruptedException ex) {
                    }
                    state = DMI_STATE.SOCKET_CONNECT;
                    break;
                }

                case CHECK_WORK_QUEUE: {
                    // Retries the database connection that the constructor made; if this fails,
                    // the queue check is skipped for this cycle.
                    if (mDbApi == null) {
                        try {
                            mDbApi = new DbApi(dbUrl, dbUser, dbPwd);
                        } catch (SQLException se1) {
                            logger.error("Kunde inte skapa db-koppling, Dmi32Client f\ufffdr koppla upp igen");
                            state = DMI_STATE.WAIT_INTERVAL_DELAY;
                            break;
                        }
                    }

                    List<Integer> outputLines = mDbApi.getOutputLines(ipaddress);
                    boolean changed = false;
                    // Only lines that are not already tracked get a timestamp, so a line that
                    // stays in the queue keeps its first time and OFF_DELAY counts from then.
                    for (int outputLine : outputLines) {
                        if (!mOpenCoils.containsKey(outputLine)) {
                            mOpenCoils.put(outputLine, System.currentTimeMillis());
                            changed = true;
                        }
                    }

                    // The six coils are rewritten only when a new line appeared.
                    if (changed) {
                        writeToOutputLines(true);
                    }

                    state = DMI_STATE.WAIT_INTERVAL_DELAY;
                    break;
                }


                // Starts a new cycle. The deadline is fixed before the database check, so the time
                // the check takes counts toward the interval.
                case WAIT_INTERVAL: {

                    intervalBreakTime = System.currentTimeMillis() + DMI_READ_EVERY_MS;
                    state = DMI_STATE.CHECK_WORK_QUEUE;

                    break;
                }

                case WAIT_INTERVAL_DELAY: {
                    // Until the deadline passes, each step sleeps for a whole DMI_READ_EVERY_MS.
                    // As a result, the query is sent roughly one full interval after the database
                    // check.
                    if (System.currentTimeMillis() > intervalBreakTime) {
                        state = DMI_STATE.WRITE_CLOSE_COIL;
                        long newTime = System.currentTimeMillis();
                        long diff = newTime - lastTime;
                        lastTime = newTime;

                    } else {
                        try {
                            Thread.sleep(DMI_READ_EVERY_MS);
                        } catch (InterruptedException ex) {
                        }
                    }
                    break;
                }


                // Closes the coils whose OFF_DELAY has run out. This runs once per read interval,
                // so a coil can stay open up to one interval longer than OFF_DELAY.
                case WRITE_CLOSE_COIL: {

                    writeToOutputLines(false);
                    state = DMI_STATE.REPORT_STATUS_WATCHDOG;

                    break;
                }
                
                case REPORT_STATUS_WATCHDOG: {
                    
                    // Reports at most once every 5 s, however short the read interval is.
                    if(System.currentTimeMillis() > wathdogDelay){
                        wathdogDelay = System.currentTimeMillis() + 5000;
                        reportStatus();
                    }
                    state = DMI_STATE.SEND_QUERY;
                    
                } break;

                case SEND_QUERY: {
                    // A failed write means the connection is gone, so the loop reconnects.
                    if (sendMessage(QUERY_DIGITAL_PORTS)) {
                        state = DMI_STATE.WAIT_RESPONSE;
                    }
                    else {
                        state = DMI_STATE.SOCKET_FAILURE_DELAY;
                    }
                    break;
                }

                // A timeout, a closed stream or a reply too long for the buffer makes getResponse
                // return false, and the loop then reconnects.
                case WAIT_RESPONSE: {
                    boolean result = getResponse(inputBuffer);
                    if (result) {
                        state = DMI_STATE.CHECK_FOR_ALARM;
                    } else {
                        state = DMI_STATE.SOCKET_FAILURE_DELAY;
                    }

                    break;
                }

                case CHECK_FOR_ALARM: {
                    // The reply payload is the unit id, the function code, the byte count and then
                    // the coil bytes, so indexes 3 and 4 hold the 12 input bits that the query
                    // requested.
                    final byte[] alarmBytes = new byte[2];
                    alarmBytes[0] = inputBuffer[3]; //aka register 00
                    alarmBytes[1] = inputBuffer[4]; //aka register 00
                    // An entry of -1 means no alarm at that position; every other entry is treated
                    // as a pin number.
                    final int[] resultAlarms = alarmChecker.newDataCausesAlarm(alarmBytes);

                    if (!fakedAlarmTriggerExecuted) {
                        fakedAlarmTriggerExecuted = true;
                    }

                    for (int i = 0; i < resultAlarms.length; i++) {
                        if (resultAlarms[i] != -1) {
                            final String alarmCode = makeAlarmCode(ipaddress, resultAlarms[i]);
                            /**
                             * Do alarm-handling in own thread so that an error when handling
                             * an alarm does not stop the polling loop.
                             */
                            Thread t = new Thread(() -> {
                            // Every failure path, including handleAlarm returning false, calls
                            // revertToPreviousAlarmdata on the detector that the polling loop also
                            // uses; exceptions of other types are not caught here.
                            try {
                                LatestAlarm = alarmCode; // DEBUG INFO TEMPCODE TODO
                                AlarmMessage alarmMsg = DMIDecoder.decodeAlarmMessage(logger, alarmCode, languageID);
				logger.debug("alarmMsg.alarmcode = " + alarmMsg.getAlarmCode());
                                DMIAlarmHandler dmiAlarmHandler = new DMIAlarmHandler(logger);
                                boolean success = dmiAlarmHandler.handleAlarm(alarmMsg, true);
                                if (!success) {
                                    alarmChecker.revertToPreviousAlarmdata();
                                }
                            } catch (SQLException e) {
                                logger.error("Problem 3: " + e.getMessage());
                                alarmChecker.revertToPreviousAlarmdata();
                            } catch (InvalidPropertiesFormatException e) {
                                logger.error("Problem 4: " + e.getMessage());
                                alarmChecker.revertToPreviousAlarmdata();
                            } catch (IOException e) {
                                logger.error("Problem 5: " + e.getMessage());
                                alarmChecker.revertToPreviousAlarmdata();
                            } catch (SttException se) {
                                logger.error("Problem 6: " + se.getMessage());
                                alarmChecker.revertToPreviousAlarmdata();
                            }
                            });
                            t.start();     
                        }
                    }
                    // Loops back to a new interval; the alarm threads may still be running at this
                    // point.
                    state = DMI_STATE.WAIT_INTERVAL;

                    break;
                }
            }
        }
    }

    /**
     * Opens/closes all lines that should be open/closed update timer and the list of open lines in the database
     * 
     * @param open
     */
    private void writeToOutputLines(boolean open) {
        // changed stays false when no coil is tracked, or when closing and no coil has expired,
        // and in that case no Modbus write is sent.
        boolean changed = false;
        byte[] values = new byte[6];

        // For example, a SET_COIL_ON of 1 gives open 0 and closed 1, and a SET_COIL_ON of 0 gives
        // open 1 and closed 0.
        byte openState = (byte) (SET_COIL_ON == 1 ? 0 : 1);
        byte closeState = (byte) SET_COIL_ON;

        // Only indexes 0 to 5 are written. The whole block of six is sent every time, so coils
        // that are not tracked are rewritten as closed.
        for (int coil = 0; coil < 6; coil++) {
            if (mOpenCoils.containsKey(coil)) {
                if (open) {
                    changed = true;
                    values[coil] = openState;
                }

                else {
                    // A coil first seen at time t closes once now - t reaches OFF_DELAY. For
                    // example, a coil seen at 1000 with an OFF_DELAY of 20000 closes on the first
                    // pass at or after 21000. It is then dropped from the database queue and from
                    // the map.
                    long time = mOpenCoils.get(coil);
                    if (System.currentTimeMillis() - time >= OFF_DELAY) {
                        changed = true;
                        values[coil] = closeState;
                        mDbApi.removeLineFromWorkQueue(coil);
                        mOpenCoils.remove(coil);
                    }
                    else {
                        values[coil] = openState; // Wait longer
                    }
                }
            }
            else {
                values[coil] = closeState;
            }
        }

        if(changed){
            writeMultipleCoils(COIL_ADDRESS_START, values);
        }
    }

    /**
     * Splits the low 16 bits into the low byte at index 0 and the high byte at index 1, and
     * callers write index 1 first to send the bytes in big-endian order. For example, 0x0010 gives
     * {0x10, 0x00}, which is sent as 00 10.
     */
    public static byte[] toByteArray(int value) { //Converts integer to a bytearray
        byte[] result = new byte[2];
        result[1] = (byte) (value >> 8);
        result[0] = (byte) (value);
        return result;
    }

    /**
     * Joins the IP octets from the third one on, each zero-padded to three digits, and then
     * appends the pin number without padding; octets of three digits are kept as they are.
     */
    String makeAlarmCode(String ipaddress, int digitalPinNo) { // Generate string unique to each IO and internal alarm pin
        String newAlarmCode = "";
        String array[] = ipaddress.split("\\.");
        for (int i = 2; i < array.length; i++) {
            if (array[i].length() == 2) {
                newAlarmCode = newAlarmCode + "0" + array[i];
            } else {
                if (array[i].length() == 1) {
                    newAlarmCode = newAlarmCode + "00" + array[i];
                } else {
                    newAlarmCode = newAlarmCode + array[i];
                }
            }
        }
        newAlarmCode = newAlarmCode + "" + digitalPinNo;
        return newAlarmCode;
    }

    /**
     * Returns false only when the write or the flush throws.
     */
    boolean sendMessage(byte[] msg) {
        boolean sendSuccess = true;
        try {
            outgoingDatastream.write(msg);
            outgoingDatastream.flush();
        } catch (IOException e) {
            logger.error("Problem 9: " + e.getMessage());
            sendSuccess = false;
        }
        return sendSuccess;
    }

    /**
     * Reads one Modbus TCP reply without checking its transaction id. It syncs on five zero bytes
     * in a row, which begin the reply to the query (transaction 0, protocol 0, length high byte
     * 0), then takes the next byte as the length and copies that many bytes into buf. Replies to
     * coil writes carry transaction id 1, and no coil byte after the header is zero, so those
     * replies never reach five zeros and are consumed during the sync.
     */
    boolean getResponse(byte[] buf) {
        int maxSize = buf.length;
        int bufferPos = 0;
        int newInt = 0;
        int zeroesFound = 0;
        boolean complete = false;
        boolean error = false;
        int remainingLength = 0;
        int datalength = 0;

        receiveState = 0;

        while (!complete && !error) {
            switch (receiveState) {

                case 0: { //receiveState: wait4start
                    try {
                        if (socket == null) {
                            logger.debug("socket down");
                        }
                        newInt = incomingDatastream.read();
                    } catch (UnknownHostException e) {
                        logger.error("Problem host: " + e.getMessage());
                        receiveState = 100;
                    } catch (IOException e) {
                        logger.error("Problem 10: " + e.getMessage());
                        receiveState = 100;
                    }
                    if (newInt == -1) { // end of stream, connection closed
                        receiveState = 100;
                    }
                    // Counts consecutive zeros; any non-zero byte restarts the count.
                    if (newInt == 0) {
                        zeroesFound++;
                        if (zeroesFound == 5) {
                            receiveState = 1;
                        }
                    } else {
                        zeroesFound = 0;
                    }

                    break;
                }
                case 1: { //receiveState: Length of data
                    try {
                        newInt = incomingDatastream.read();
                        // Only the low length byte is read here, because the high byte was the
                        // fifth zero.
                        remainingLength = newInt;
                        datalength = newInt; // save for future
                        receiveState = (newInt == -1) ? 100 : 2;
                    } catch (IOException e) {
                        logger.error("Problem 11: " + e.getMessage());
                        receiveState = 100;
                    }
                    break;
                }
                case 2: { //receiveState: Get data
                    try {
                        newInt = incomingDatastream.read();
                    } catch (IOException e) {
                        logger.error("Problem 12: " + e.getMessage());
                        receiveState = 100;
                    }

                    // Stores bytes while some remain; when the buffer end is reached, the read
                    // fails instead of writing past it.
                    if (remainingLength > 0) {
                        if (bufferPos < maxSize) {
                            buf[bufferPos] = (byte) newInt;
                            bufferPos++;
                        } else {
                            logger.error(
                                    "Out of receive-buffer in Dmi32Client");
                            receiveState = 100;
                        }
                        remainingLength--;
                    }
                    if (remainingLength == 0) {
                        receiveState = 3;
                    }

                    break;
                }
                case 3: { //receiveState: success
                    complete = true;
                    break;
                }
                case 100: { //receiveState: network error
                    error = true;
                    complete = true;
                    break;
                }

            }


        }

        return error ? false : true;

    }

    /**
     * Formats the first length bytes as two-digit lowercase hex, each followed by a space; for
     * example, {0x0a, 0xff} gives "0a ff ".
     */
    String hexString(byte chars[], int length) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < length; i++) {
            String newChar = Integer.toHexString(chars[i] & 0xFF);
            if (newChar.length() == 1) {
                newChar = "0" + newChar;
            }
            output.append(newChar + " ");

        }
        return output.toString();
    }

    /**
     * Builds a Modbus function 15 request for the coils starting at coilAddress, packing each
     * value into one bit, least significant first. For six values {1,0,1,0,0,0} at 0x0010, the 14
     * bytes are 00 01 00 00 00 08 01 0F 00 10 00 06 01 05. The reply is not read here, and a
     * failed send is only logged, by sendMessage.
     */
    private void writeMultipleCoils(int coilAddress, byte[] values) {

        byte unitIdentifier = 0x01;
        // For six values this is 1 byte.
        byte byteCount = (byte) ((values.length / 8) + 1); // Bytes holding the coil bits
        byte[] quantityOfOutputs = toByteArray(values.length);
        byte singleCoilValue = 0x00;


        // MBAP Header----------------------------------------------------------
        byte[] transactionIdentifier = toByteArray(1);
        byte[] protocolIdentifier = toByteArray(0);
        // The length counts the bytes after it: the unit id, the function code, the address, the
        // quantity, the byte count and the coil bytes, which comes to 8 for six values.
        byte[] length = toByteArray((7 + (values.length / 8 + 1)));
        // END MBAP Header------------------------------------------------------


        // Function 15 description ---------------------------------------------
        byte functionCode = (byte) 15; // Function 15 (0x0f): write multiple coils
        byte[] startingAddress = toByteArray(coilAddress);

        // Data part ------------------------------------------------------------
        byte data[] = new byte[14 + (values.length / 8)];

        data[0] = transactionIdentifier[1];
        data[1] = transactionIdentifier[0];

        data[2] = protocolIdentifier[1];
        data[3] = protocolIdentifier[0];

        data[4] = length[1];
        data[5] = length[0];

        data[6] = unitIdentifier;
        data[7] = functionCode;

        data[8] = startingAddress[1];
        data[9] = startingAddress[0];

        data[10] = quantityOfOutputs[1];
        data[11] = quantityOfOutputs[0];

        data[12] = byteCount;

        for (int i = 0; i < values.length; i++) {
            if (i % 8 == 0) {
                singleCoilValue = 0x00; // First time we want 0 as base, then every 8 we need to reset
            }

            byte CoilValue = (byte) values[i];
            // OR-ing into the running byte sets bit i mod 8. The byte is stored into data on every
            // step, so its last store holds all the bits of that group.
            singleCoilValue = (byte) ((CoilValue << (i % 8)) | singleCoilValue);
            data[13 + (i / 8)] = singleCoilValue;

        }

        logger.debug("Send data to adam");
        sendMessage(data);
    }

    /**
     * Does nothing while there is no database connection; otherwise it passes this client's name
     * and IP address to reportWatchdogStatus.
     */
    public void reportStatus() {
        if (mDbApi != null) {
            mDbApi.reportWatchdogStatus(getName(), ipaddress);
        }
        
    }
}
