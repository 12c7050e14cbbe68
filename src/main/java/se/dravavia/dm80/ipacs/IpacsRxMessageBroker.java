/*
 * Runs a loop that takes received IPACS frames from the rx buffer and dispatches them by the frame
 * type in byte 12. PING frames (type 7) are decoded into device status fields, and their WLR and
 * taps light records are unpacked into the WLR buffer. A PONG is queued on the tx buffer, and when
 * SMP handling is enabled the status is forwarded to SMP. INVITE frames (type 10) start or feed an
 * IpacsSessionHandler kept in a fixed array of slots run on a thread pool. Every other frame goes
 * to the handler whose slot index equals its 24-bit session ID. run() must be started on its own
 * thread and ends after stop() clears the shared flag.
 */
package se.dravavia.dm80.ipacs;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.smp.ping.SmpPingSender;

public class IpacsRxMessageBroker implements Runnable {
    private final SttLogger logger = SttLogger.getLogger(this.getClass());
    private IpacsITWHandler itwHandler;
    private IpacsServerParameters params;
    private IpacsMessageBuffer rxBuffer;
    private IpacsMessageBuffer txBuffer;
    private IpacsTransmissionControlLayer ipacsTcl;
    /**
     * Volatile because stop() is called from a thread other than the one running processMessages;
     * the loop rereads it after each buffer poll.
     */
    private volatile boolean brokerStarted = false;
    /**
     * Session handler slots indexed by position; a slot's index is the session ID that non-INVITE
     * frames use to reach it, and null or inactive slots count as free.
     */
    private IpacsSessionHandler [] messageHandlers;
    private int maxHandlers;
    /**
     * Created in run(), so it is null until the broker thread has started.
     */
    private ExecutorService runHandlers;
    private SttLogger log;
    private IpacsLogger ipacsLogger;

    private SmpSettings smpSettings = SmpSettings.getInstance();
    private IpacsWlrMessageBuffer wlrBuffer;
    private DbApi dbApi = null;
    /**
     * Set once in the constructor from the database system mode and gates forwarding of PING data
     * to SMP.
     */
    private boolean smpHandlingEnabled = false;

    public IpacsRxMessageBroker(IpacsLogger ipacsLogger, SttLogger log,  IpacsMessageBuffer rxBuffer,  IpacsMessageBuffer txBuffer, int maxHandlers, IpacsServerParameters params, IpacsITWHandler itwHandler, IpacsWlrMessageBuffer wlrBuffer) {
        this.itwHandler = itwHandler;
        this.params = params;
        this.rxBuffer = rxBuffer;
        this.txBuffer = txBuffer;
        this.maxHandlers = maxHandlers;
        this.ipacsLogger = ipacsLogger;
        this.log = log;
        this.messageHandlers = new IpacsSessionHandler [maxHandlers];
        this.wlrBuffer = wlrBuffer;
        // A failed connection is only logged; dbApi then stays null and the system mode lookup
        // below falls back to its default.
        try {
            logger.debug("Establishing connection with database");
            dbApi = new DbApi("jdbc:mariadb://localhost:3306/stt", "sttdbuser", "<db-password>");
        } catch (SQLException e) {
            logger.error("Unable to establish connection with database", e);

        }

        // Default used when the lookup fails; since 1 enables SMP handling, any error here,
        // including a null dbApi or a non-numeric value, leaves forwarding on.
        int systemMode = 1;
        try {
            systemMode = Integer.parseInt(dbApi.SystemParameter("106"));
        } catch (Exception e) {
            logger.error("Failed to retrieve system mode: " + e.getMessage());
        }

        // Only modes 1 and 2 enable forwarding; a stored "3" parses to 3 and leaves
        // smpHandlingEnabled false.
        if (systemMode == 1 || systemMode == 2) {
            smpHandlingEnabled = true;
        }
    }

    @Override
    public void run() {
        logger.debug("IpacsRxMessageBroker: Started message handler...");
        // Set before processing so the loop runs; stop() clearing it is the only way out of
        // processMessages.
        brokerStarted = true;
        runHandlers = Executors.newCachedThreadPool();
        processMessages();
        logger.debug("IpacsRxMessageBroker: Shutting down...");
        // After the loop ends, every non-null slot is told to stop before the pool is shut down;
        // shutdown() neither waits for nor interrupts running handlers.
        for (int i=0; i<maxHandlers; i++) {
            if (messageHandlers[i]!=null)
                messageHandlers[i].stop();
        }
        runHandlers.shutdown();
    }

    public void stop() {
        brokerStarted = false;
    }

    private void processMessages() {
        // These keep the last decoded PING values across iterations, so a PING with a rejected
        // status type leaves them unchanged. The SMP forwarding below then sends the previous
        // values or these defaults.
        String serialNo = "";
        int onlinePingInterval = 0;
        int powerMode = 1;
        int batteryLevel = 0;
        int batteryLowLevel = 0;
        int peripheralStatus = 0;
        int alarmType = 37;

        boolean UsePingDbBuffering = false;
        while (brokerStarted) {
            // getData returns null when its wait times out, which lets the loop recheck
            // brokerStarted even when no traffic arrives.
            IpacsDataPacket packet = rxBuffer.getData(); // timeout on data
            if (packet != null) {
                byte [] buff = packet.getData();
                // At least 13 bytes are needed because the header reads up to index 12: the
                // session ID is in bytes 6-8 and the frame type in byte 12.
                if (buff == null || buff.length < 13) {
                    logger.debug("Invalid packet length: " + (buff == null ? 0 : buff.length) + ". Skipping frame.");
                    continue;
                }
                // The packet's reported length minus two; it is the upper bound for record
                // searches within the PING payload.
                int messageSize = packet.getLength()-2;
                // The session ID is built big-endian from bytes 6, 7 and 8: if btoi gives 0, 1 and
                // 2, the result is (0<<16)|(1<<8)|2 = 258.
                int sessID = IpacsProtocolRoutines.btoi(buff[6]);
                sessID = sessID << 8;
                sessID = sessID | IpacsProtocolRoutines.btoi(buff[7]);
                sessID = sessID << 8;
                sessID = sessID | IpacsProtocolRoutines.btoi(buff[8]);

                int msgType = IpacsProtocolRoutines.btoi(buff[12]);
                if (msgType == 7) { // PING
                    logger.debug("Received PING from: " + packet.getAddress().toString());
                    int dataLen = packet.getDataLength();
                    // The status fields below read up to index 26, so both the reported size and
                    // the array must cover 27 bytes. A short frame is dropped with no PONG and no
                    // SMP forward.
                    if (messageSize < 27 || buff.length < 27) {
                        logger.debug("Invalid data length: " + dataLen + " for PING message. Skipping frame.");
                        continue;
                    } else {
                        int mType = IpacsProtocolRoutines.btoi(buff[13]);
                        // Only status types 1 to 4 are decoded and answered with a PONG; other
                        // types are logged but still fall through to the SMP block.
                        if (mType != 1
                            && mType != 2
                            && mType != 3
                            && mType != 4) {
                            logger.debug("Invalid ping status message type: " + mType);
                        } else {
                            logger.debug("Reading details..serial, online ping interval, power mode, battery level, battery low level, charge timers, peripherad status...");

                            // Read serial number from bytes 14-18
                            int tmp = IpacsProtocolRoutines.btoi(buff[14]);
                            String str = "S" + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                            tmp = IpacsProtocolRoutines.btoi(buff[15]);
                            str = str + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                            tmp = IpacsProtocolRoutines.btoi(buff[16]);
                            // Unlike the other four serial bytes, byte 16 is appended as its plain
                            // decimal value without strWithZeroes, so its width varies with the
                            // value.
                            str = str + tmp;
                            tmp = IpacsProtocolRoutines.btoi(buff[17]);
                            str = str + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                            tmp = IpacsProtocolRoutines.btoi(buff[18]);
                            str = str + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                            serialNo = str;
                            logger.debug("Serial number: " + str);

                            // Two-byte fields here are little-endian, low byte first: byte 19 =
                            // 0x2C and byte 20 = 0x01 give (1<<8)|44 = 300.
                            tmp = IpacsProtocolRoutines.btoi(buff[20]);
                            tmp = tmp << 8;
                            tmp = tmp | IpacsProtocolRoutines.btoi(buff[19]);
                            onlinePingInterval = tmp;
                            logger.debug("Online ping interval: " + tmp);

                            tmp = IpacsProtocolRoutines.btoi(buff[21]);
                            powerMode = tmp;
                            logger.debug("Power mode: " + tmp);

                            tmp = IpacsProtocolRoutines.btoi(buff[22]);
                            batteryLevel = tmp;
                            logger.debug("Battery level: " + tmp);

                            tmp = IpacsProtocolRoutines.btoi(buff[23]);
                            batteryLowLevel = tmp;
                            logger.debug("Battery low level: " + tmp);

                            // Same little-endian layout in bytes 24 and 25; the charge timer is
                            // only logged and is not kept for SMP.
                            tmp = IpacsProtocolRoutines.btoi(buff[25]);
                            tmp = tmp << 8;
                            tmp = tmp | IpacsProtocolRoutines.btoi(buff[24]);
                            int chargeTimer = tmp;
                            logger.debug("Charge timer: " + tmp);

                            tmp = IpacsProtocolRoutines.btoi(buff[26]); // Peripheral status
                            peripheralStatus = tmp;
                            logger.debug("Peripheral status: " + tmp);

                            // The link test status (bytes 27 and 28, little-endian) is read only
                            // when the array extends past index 28, and it is only logged.
                            if (mType == 2 && buff.length > 28) { // link test
                                tmp = IpacsProtocolRoutines.btoi(buff[28]);
                                tmp = tmp<<8;
                                tmp = tmp | IpacsProtocolRoutines.btoi(buff[27]);
                                logger.debug("Link test status: " + tmp);

                            }

                            if (mType == 3) { // WLR data
                                logger.debug("WLR data.");
                                // parse Alarm code record
                                // Check first if there is a code record included
                                String alarmCodeStr = ""; // Assume no alarm code record included int this PING !!!
                                // Searches for record type 1 from offset 27 up to messageSize; a
                                // negative result means none was found.
                                int pos1 = IpacsProtocolRoutines.findRecord(1,buff,27,messageSize);
                                // If here alarm record code not included - should not happen for ping WLR data message
                                logger.debug("WLR alarm code found at pos: " + pos1);
                                if (pos1 < 0)
                                    logger.debug("Error - received WLR data but no alarm code record included in the message!");
                                else {
                                    alarmCodeStr = IpacsProtocolRoutines.unpackRecordString(buff,pos1,false); // false - no special characters excpected inside string
                                    if (alarmCodeStr != "") {
                                        logger.debug("WLR message len: " + messageSize );
                                        logger.debug("WLR data alarm code: " + alarmCodeStr);
                                        logger.debug("WLR data len: " + alarmCodeStr.length());

                                        // Dumps up to 40 raw payload bytes from index 27, stopping
                                        // early at the end of the array.
                                        for (int i=0; i<40 && 27+i < buff.length; i++)
                                            logger.debug("Data[" + (27+i) + "] = " +IpacsProtocolRoutines.btoi(buff[27+i]));


                                    } else
                                        logger.debug("Error - received WLR data but alarm code is empty.");
                                } // else

                                // parse Following WLR radio data records
                                if (alarmCodeStr != "") {
                                    // Parse all following WLR radio data records into data buffer

                                    int wlrRecCtr = 0;

                                    // Each WLR radio record (type 91) found from offset 27 is
                                    // unpacked into its own packet carrying this PING's serial
                                    // number and alarm code.
                                    pos1 = IpacsProtocolRoutines.findRecord(91, buff, 27, messageSize);
                                    // The loop ends when no further record is found, an unpack
                                    // fails, or the WLR buffer refuses a packet; each failure
                                    // forces pos1 to -1.
                                    while (pos1 >= 0) {
                                        IpacsWlrDataPacket wlrPacket = new IpacsWlrDataPacket(1, serialNo, alarmCodeStr);
                                        boolean stat = IpacsProtocolRoutines.unpackRecordWlrData(buff, pos1, messageSize, wlrPacket);
                                        if (stat) {
                                            str = "tenancy: " + wlrPacket.getTenancy() + ",";
                                            str = str + "serialno: " + wlrPacket.getSerialNum() + ",";
                                            str = str + "alarm code: " + wlrPacket.getAlarmCode() + ",";
                                            str = str + "originator: " + wlrPacket.getOriginator() + ",";
                                            str = str + "radioTechnology: " + wlrPacket.getRadioTechnology() + ",";
                                            str = str + "time: " + wlrPacket.getTime() + ",";
                                            str = str + "type: " + wlrPacket.getType() + ",";
                                            str = str + "reason: " + wlrPacket.getReason() + ",";
                                            str = str + "fseq: " + wlrPacket.getFseq() + ",";
                                            str = str + "rseq: " + wlrPacket.getRseq() + ",";
                                            str = str + "RSSI: " + wlrPacket.getActRSSI() + ",";
                                            str = str + "RP address: " + wlrPacket.getRpAddress(0) + "." + wlrPacket.getRpAddress(1) + "." + wlrPacket.getRpAddress(2) + "." + wlrPacket.getRpAddress(3);
                                            logger.debug("WLR data - " + str);
                                            wlrRecCtr++;
                                            // The byte at the record start is its length, so the
                                            // next search starts recLen+1 bytes on: a record at 40
                                            // with length 12 moves the search to 53.
                                            int recLen = IpacsProtocolRoutines.btoi(buff[pos1]);
                                            pos1 = pos1 + recLen + 1;   // Offset from the length byte read above
                                            // The next position is found before storing, so a
                                            // failed putData can override it with -1 and end the
                                            // loop; records already stored stay in the buffer.
                                            pos1 = IpacsProtocolRoutines.findRecord(91, buff, pos1, messageSize);
                                            // and store valid radio data record into WLR data buffer
                                            stat = wlrBuffer.putData(wlrPacket);
                                            if (!stat) {
                                                logger.debug("Error - failed to store WLR radio data record in buffer. Bailing out.");
                                                pos1 = -1;
                                            }
                                        } else {
                                            logger.debug("Error - failed to unpack WLR radio data record!");
                                            pos1 = -1;
                                        }
                                    } // while
                                    logger.debug("WLR data - stored " + wlrRecCtr + " radio data records.");
                                } // if alarm code valid

                            }

                            if (mType == 4) { // WLR taps light data
                                logger.debug("New taps light wLR data.");
                                // parse Following WLR radio data records
                                // Parse all following WLR radio data records into data buffer
                                int wlrRecCtr = 0;
                                // Taps light records (type 93) are searched from offset 19 rather
                                // than 27, and no alarm code record is looked up for them.
                                int pos1 = IpacsProtocolRoutines.findRecord(93, buff, 19,messageSize);

                                while (pos1 >= 0) {
                                    // The packet is built without an alarm code, which is filled
                                    // in from the unpacked serial number after a successful
                                    // unpack.
                                    IpacsWlrDataPacket wlrPacket = new IpacsWlrDataPacket(1, serialNo);
                                    boolean stat = IpacsProtocolRoutines.unpackRecordTapsLightData(buff, pos1, messageSize,wlrPacket);
                                    if (stat) {
                                        // The alarm code is the serial number with every non-digit
                                        // removed, so "S010230405" becomes "010230405".
                                        wlrPacket.setAlarmCode(wlrPacket.getSerialNum().replaceAll("\\D", ""));
                                        str = "tenancy: " + wlrPacket.getTenancy() + ",";
                                        str = str + "serialno: " + wlrPacket.getSerialNum() + ",";
                                        str = str + "alarm code: " + wlrPacket.getAlarmCode() + ",";
                                        str = str + "originator: " + wlrPacket.getOriginator() + ",";
                                        str = str + "radioTechnology: " + wlrPacket.getRadioTechnology() + ",";
                                        str = str + "time: " + wlrPacket.getTime() + ",";
                                        str = str + "type: " + wlrPacket.getType() + ",";
                                        str = str + "reason: " + wlrPacket.getReason() + ",";
                                        str = str + "fseq: " + wlrPacket.getFseq() + ",";
                                        str = str + "rseq: " + wlrPacket.getRseq() + ",";
                                        str = str + "RSSI: " + wlrPacket.getActRSSI() + ",";
                                        str = str + "RP address: " + wlrPacket.getRpAddress(0) + "." + wlrPacket.getRpAddress(1) + "." + wlrPacket.getRpAddress(2) + "." + wlrPacket.getRpAddress(3) + ", ";
                                        str = str + "AlarmPos: " + wlrPacket.getAlarmPos();
                                        logger.debug("WLR data - " + str);
                                        wlrRecCtr++;
                                        // Same advance rule as for type 91 records: skip the
                                        // length byte plus recLen bytes, then search for the next
                                        // type 93 record.
                                        int recLen = IpacsProtocolRoutines.btoi(buff[pos1]);
                                        pos1 = pos1 + recLen + 1;   // Offset from the length byte read above
                                        pos1 = IpacsProtocolRoutines.findRecord(93,buff, pos1, messageSize);
                                        // and store valid radio data record into WLR data buffer
                                        stat = wlrBuffer.putData(wlrPacket);
                                        if (!stat) {
                                            logger.debug("Error - failed to store WLR radio data record in buffer. Bailing out.");
                                            pos1 = -1;
                                        }
                                    } else {
                                        logger.debug("Error - failed to unpack WLR radio data record!");
                                        pos1 = -1;
                                    }
                                } // while
                            }

                            // Send PONG...reply to PING
                            int localChannel = IpacsProtocolRoutines.btoi(buff[5]);
                            boolean stat;
                            // The PONG goes back to the sender's address, port and socket or
                            // channel, using the channel byte from buff[5]. A new transmission
                            // layer object is built for each PING and kept in ipacsTcl.
                            ipacsTcl = new IpacsTransmissionControlLayer(logger, "IpacsRxMessageBroker: ", 1,0,localChannel, packet.getAddress(), packet.getPort(),packet.getSocketNoOrChannel(), txBuffer, 0xffffff);
                            // Queues an unsolicited type 8 frame on the tx buffer; a false result
                            // is only logged and does not stop processing.
                            stat = ipacsTcl.prepAndSendUnsolicitedMessage(8, 1, 0x00, 0x00, 0x00,IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
                            if (stat)
                                logger.debug("Sent PONG to remote node: " + packet.getAddress().toString());
                            else
                                logger.debug("Failed to send PONG to remote node: " + packet.getAddress().toString());

                        } // else
                    } // else not bad dataLen

                    // SMP settings are read on every forwarded PING. The serial number and status
                    // values come from the locals above, and no client IP or port is sent.
                    if (smpHandlingEnabled) {
                        // Forward the ping data to SMP
                        UsePingDbBuffering = smpSettings.get(SmpSettings.SmpBool.UsePingDbBuffering);

                        String urlProduction = smpSettings.get(SmpSettings.SmpString.URLProduction);
                        String urlStage = smpSettings.get(SmpSettings.SmpString.URLStage);
                        String serialNumber = serialNo;
                        boolean sendClientIpInPing = false;
                        String clientIpAddress = "";
                        int clientPort = 0;

                        SmpPingSender pingSender = new SmpPingSender(logger);
                        pingSender.sendPings(urlProduction, urlStage, serialNumber, batteryLevel, batteryLowLevel, onlinePingInterval, sendClientIpInPing, clientIpAddress, clientPort, peripheralStatus, powerMode);
                    }
                } // ping msg
                else if (msgType == 10) { // INVITE
                    // Check if old session is active and if it has same initial session id
                    int pos = adressPortCombinationpos(packet.getAddress(), packet.getPort());
                    // A match means an active handler already serves this address and port. An
                    // INVITE carrying its initial session ID is passed to it; one with a different
                    // ID replaces it.
                    if (pos >= 0 && pos < maxHandlers) {
                        if (messageHandlers[pos].getInitialSessId() == sessID) {
                            messageHandlers[pos].putData(packet);
                        } else {
                            logger.debug("Received INVITE from: " + packet.getAddress().toString() + " with other initial session ID (" + sessID + ") than existing (" +
                                         messageHandlers[pos].getInitialSessId() + "). Terminating handler at pos: " + pos);
                            // The old handler is stopped before the free-slot search; whether its
                            // slot can be reused depends on findNextFreeHandlerpos seeing it as
                            // inactive.
                            messageHandlers[pos].stop();
                            pos = findNextFreeHandlerpos();
                            if (pos >= 0 && pos < maxHandlers) {
                                logger.debug("Received INVITE from: " + packet.getAddress().toString() + " with new initial session ID (" + sessID + "). Adding session handler at pos: " + pos);
                                // The handler is given its slot index pos, which is the session ID
                                // later frames must carry to be routed to it by the default branch
                                // below.
                                messageHandlers[pos] = new IpacsSessionHandler(ipacsLogger, pos, logger, txBuffer, packet, params, itwHandler, sessID);
                                runHandlers.execute(messageHandlers[pos]);
                            } else
                                logger.debug("Exceeded number of concurrent handlers, session cannot be started. Bailing out");
                        }
                    } else {
                        // Adress/port combination not found, find first free handler
                        pos = findNextFreeHandlerpos();
                        if (pos >= 0 && pos < maxHandlers) {
                            logger.debug("Received INVITE from: " + packet.getAddress().toString() + " Data[0]: " + (buff.length > 13 ? IpacsProtocolRoutines.btoi(buff[13]) : -1) + " Adding session handler at pos: " + pos);
                            messageHandlers[pos] = new IpacsSessionHandler(ipacsLogger, pos, logger, txBuffer, packet, params, itwHandler, sessID);
                            runHandlers.execute(messageHandlers[pos]);
                        } else
                            logger.debug("Exceeded number of concurrent handlers, session cannot be started. Bailing out");
                    }
                } else {
                    // Non-INVITE frames use the session ID directly as the slot index. An ID at or
                    // above maxHandlers, or a slot that is empty or inactive, drops the frame with
                    // a log line.
                    if (sessID < maxHandlers) {
                        if (messageHandlers[sessID] != null && messageHandlers[sessID].getActive()) {
                            messageHandlers[sessID].putData(packet);
                        } else {
                            logger.debug("Received packet with sessionID: "+sessID+" frame type: "+IpacsProtocolRoutines.btoi(buff[12])+" but no active messageHandler exists at that position.");
                        }
                    } else {
                        logger.debug("Received packet with invalid sessionID: "+sessID);
                    }
                } // else
            }
        }
    }

    /**
     * Returns the lowest index that is empty or holds an inactive handler, or -1 when every slot
     * is active. It also nulls every inactive slot it passes, not just the one returned: for slots
     * [active, inactive, null, inactive], both inactive slots become null and 1 is returned.
     */
    private int findNextFreeHandlerpos() {
        int pos = -1;
        for (int i=0; i<maxHandlers; i++) {
            if (messageHandlers[i]!=null) {
                if (messageHandlers[i].getActive() == false) {
                    messageHandlers[i] = null;
                    if (pos==-1) pos = i;
                } // if
            } // if
            else
                if (pos==-1) pos = i;
        }
        return pos;
    }

    /**
     * Returns the first slot whose active handler matches both the client address and port, or -1;
     * inactive handlers are ignored, so a finished session never matches.
     */
    private int adressPortCombinationpos(InetAddress adr,int port) {
        int pos = -1;
        for (int i=0; i<maxHandlers && pos==-1; i++) {
            if (messageHandlers[i]!=null && messageHandlers[i].getActive())
                if (messageHandlers[i].getClientAdress().equals(adr) && messageHandlers[i].getClientPort()==port)
                    pos = i;
        }
        return pos;
    }


}
