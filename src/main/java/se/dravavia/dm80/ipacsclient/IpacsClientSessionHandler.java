/*
 * Runs one UDP session as a slave node. It opens a socket to the configured server and sends
 * invitations across three ports until a master sends a connection request, then answers the
 * master's requests until the session idles out or ends. run() drives processIpacsClientSession, a
 * loop that acts on the current state and then, while waiting, blocks up to 100 ms in
 * receiveFrame. A frame received there is handed to processIpacsFrames at the top of the next
 * pass, so counters measured in passes approximate tenths of a second when no traffic arrives. The
 * dispatcher polls getActive and may call stop, which ends the loop at its next pass.
 */
package se.dravavia.dm80.ipacsclient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsClientSessionHandler implements Runnable {

    /**
     * active is set here rather than in run, so the dispatcher counts the handler as busy from
     * creation, even before its pool thread has started.
     */
    public IpacsClientSessionHandler(SttLogger logger, int sessionNo, IpacsClientParameters params) {

        active = true;
        this.logger = logger;
        this.sessionNo = sessionNo;
        this.params = params;
        inBuff = new byte[16450];
    }

    @Override
    public void	run() {

        logger.info("IpacsClientSessionHandler[" + sessionNo + "] starting session handler.");
        sessionRunning = true;
        processIpacsClientSession();
        // socket is null when host resolution failed during INIT, so it is closed only if it was
        // created.
        if (socket != null) {
            socket.close();
        }
        logger.info("IpacsClientSessionHandler[" + sessionNo + "] end of operation..");
        // active is cleared last, after the socket is closed, so the dispatcher sees the handler
        // as finished only once its socket is released.
        active = false;
    }

    /**
     * Read from the dispatcher's thread; the field is volatile so the change made at the end of
     * run is seen there.
     */
    public boolean	getActive() {

        return active;
    }

    /**
     * The loop checks sessionRunning at the top of each pass, so the session ends within about one
     * 100 ms receive timeout plus processing. The socket is closed by run afterwards, not here.
     */
    public void	stop() {

        sessionRunning = false;
    }

    /**
     * Outcome of handling one frame. DISCONNECT and ERROR end inviting and start the short
     * wind-down in CONNECTION. CONNECT moves INVITING to CONNECTION. OK refreshes the session
     * timer, and INVALID_FRAME changes nothing.
     */
    private enum	IPACS_RESULT
    {
        OK,
        CONFIG_WRITE,
        ERROR,
        DISCONNECT,
        CONNECT,
        INVALID_FRAME
    }

    /**
     * INIT runs once and leads to INVITING or DONE. INVITING leads to CONNECTION or DONE,
     * CONNECTION leads only to DONE, and DONE ends the loop.
     */
    private enum	IPACS_CLIENT_STATE {
        INIT,
        INVITING,
        CONNECTION,
        DONE
    }

    //--------------------------------------------------------------------------
    //
    // processIpacsClientSession()
    //
    // State machine for the UDP based IPACS-protocol (tunnels through TCL)
    //
    //--------------------------------------------------------------------------
    private void        processIpacsClientSession() {

        IPACS_CLIENT_STATE ipacsState = IPACS_CLIENT_STATE.INIT;

        //----------------------------------------------------------------------
        // Number of receive rounds to wait for the master to respond
        //----------------------------------------------------------------------
        final int INVITE_TIMEOUT = 50;
        // Starting at 0 makes the first INVITING pass send an invite at once, without waiting a
        // full timeout.
        int timeoutCounter = 0;

        //----------------------------------------------------------------------
        // The master will be invited 3 times on each of the used ports
        // MAX_INVITES_ON_SAME_PORT + the initial one.
        //----------------------------------------------------------------------
        final int MAX_INVITES_ON_SAME_PORT = 2;
        // Counts invites sent on the current port, from 1 up to MAX_INVITES_ON_SAME_PORT + 1 = 3.
        int inviteCounter = 0;

        //----------------------------------------------------------------------
        // No new frame from the master within this many receive rounds
        // results in disconnect
        //----------------------------------------------------------------------
        final int SESSION_TIMEOUT = 600;
        int sessionTimeoutCounter = 0;

        // Stays false on the INIT pass, so no receive is attempted before the socket and
        // transmission layer exist.
        boolean waitForRxMessage = false;
        boolean frameReceived = false;
        // Kept across passes. The CONNECTION timeout check reads the result of the last frame
        // processed, not of the current pass.
        IPACS_RESULT result = IPACS_RESULT.OK;

        // Index into IpacsProtocolConstants.IPACS_PORTS. It goes up to 2, so that table must hold
        // at least three ports.
        int inviteIndex = 0;

        while (sessionRunning) {

            switch (ipacsState) {

                case INIT:
                    timeoutCounter = 0;
                    inviteCounter = 0;
                    inviteIndex = 0;
                    frameReceived = false;
                    sessionTimeoutCounter = 0;
                    // DONE is the default here, so if the socket or host setup fails the next pass
                    // ends the session.
                    ipacsState = IPACS_CLIENT_STATE.DONE;
                    if (handleServerAndSocket()) {
                        //----------------------------------------------------------
                        // Instantiate here, now we know the actual socket.
                        //----------------------------------------------------------
                        ipacsTcl = new IpacsTransmissionControlLayer(logger,
                                "IpacsClientSessionHandler[" + sessionNo + "]: ",
                                1, 0,
                                serverAddress, 0, socket);

                        ipacsState = IPACS_CLIENT_STATE.INVITING;
                    }
                    break;

                case INVITING:
                    waitForRxMessage = true;
                    if (frameReceived) {
                        // rxPacket was filled by receiveFrame on the previous pass and still holds
                        // that frame, because no receive has happened since.
                        result = processIpacsFrames(rxPacket);
                        if ((result == IPACS_RESULT.DISCONNECT) || (result == IPACS_RESULT.ERROR)) {

                            ipacsState = IPACS_CLIENT_STATE.DONE;
                        } else if (result == IPACS_RESULT.CONNECT) {
                            //------------------------------------------------------
                            // As long as communication goes on transfering data, we
                            // can basically keep the connection up.
                            //------------------------------------------------------
                            sessionTimeoutCounter = SESSION_TIMEOUT;
                            ipacsState = IPACS_CLIENT_STATE.CONNECTION;
                        }
                        // Cleared so the same packet is not processed again on the next pass if
                        // that receive times out.
                        frameReceived = false;
                    }
                    //--------------------------------------------------------------------
                    // If we received a Connect from the master, the state will be altered
                    // to CONNECTION here. So if we get here, the master has not responded.
                    //--------------------------------------------------------------------
                    if (ipacsState == IPACS_CLIENT_STATE.INVITING) {
                        //------------------------------------------------------------
                        // Invite the master again when the response timer runs out.
                        //------------------------------------------------------------
                        if (timeoutCounter == 0) {
                            //--------------------------------------------------------
                            // Wait INVITE_TIMEOUT receive rounds before the next
                            // invitation, 3 attempts per port.
                            //--------------------------------------------------------
                            timeoutCounter = INVITE_TIMEOUT;

                            // Schedule trace: invites 1 to 3 go to port index 0. When the timer
                            // runs out with the counter at 3, the index moves to 1 and the counter
                            // resets to 1, then likewise to index 2. After the third invite on
                            // index 2, the next expiry bails out, so nine invites are sent in
                            // total.
                            if (inviteCounter < MAX_INVITES_ON_SAME_PORT + 1) {
                                inviteCounter++;
                            } else {
                                if (inviteIndex < 2) {
                                    inviteIndex++;
                                    inviteCounter = 1;
                                } else {
                                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                                            + "]: Used up all invites without response, bailing out.");
                                    ipacsState = IPACS_CLIENT_STATE.DONE;
                                }
                            }
                            // Re-checked because the branch above may have just switched to DONE;
                            // in that case no invite is sent.
                            if (ipacsState == IPACS_CLIENT_STATE.INVITING) {
                                boolean stat;

                                logger.debug("IpacsClientSessionHandler[" + sessionNo
                                        + "]: Sending INVITE to :" + serverAddress);
                                // The destination port is reset before every invite, because
                                // inviteIndex may have just advanced to the next port.
                                ipacsTcl.setNodePort(IpacsProtocolConstants.IPACS_PORTS[inviteIndex]);

                                stat = ipacsTcl.prepAndSendUnsolicitedMessage
                                        (10,
                                                1, 1, 0,
                                                0,
                                                IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);

                                // A failed send ends the session instead of retrying.
                                if (!stat) {
                                    ipacsState = IPACS_CLIENT_STATE.DONE;
                                }
                            }
                        } else {
                            // Each idle pass takes about 100 ms. After an invite the counter runs
                            // 50 down to 0, and the invite after that goes out on the 51st pass,
                            // about 5.1 s later. Received frames make passes shorter.
                            timeoutCounter--;
                        }
                    }
                    break;

                case CONNECTION:
                    waitForRxMessage = true;
                    if (frameReceived) {
                        result = processIpacsFrames(rxPacket);
                        // On DISCONNECT or ERROR the timer drops to 30 passes, about 3 s when
                        // idle. Frames in that window are still answered, and an OK result
                        // restores the full 600. INVALID_FRAME leaves the timer as it was.
                        if ((result == IPACS_RESULT.DISCONNECT) || (result == IPACS_RESULT.ERROR)) {

                            //------------------------------------------------------
                            // Give the other node time to clean up
                            //------------------------------------------------------
                            sessionTimeoutCounter = 30;

                        } else if ((result == IPACS_RESULT.OK) || (result == IPACS_RESULT.CONFIG_WRITE)) {
                            //------------------------------------------------------
                            // As long as communication goes on transfering data, we
                            // can basically keep the connection up.
                            //------------------------------------------------------
                            sessionTimeoutCounter = SESSION_TIMEOUT;
                        }
                        frameReceived = false;
                    }
                    if (sessionTimeoutCounter == 0) {
                        // The timeout is logged only when the session was not already ended by a
                        // disconnect or an error.
                        if ((result != IPACS_RESULT.DISCONNECT) && (result != IPACS_RESULT.ERROR)) {

                            logger.debug("IpacsClientSessionHandler[" + sessionNo + "]: Session timed out.");
                        }
                        ipacsState = IPACS_CLIENT_STATE.DONE;
                    } else {
                        // One decrement per pass, so 600 passes is roughly 60 s without a valid
                        // frame when each receive times out.
                        sessionTimeoutCounter--;
                    }
                    break;

                case DONE:
                    System.out.println("Alarm sending DONE");
                    waitForRxMessage = false;
                    // Clearing the flag ends the while loop after this pass, and run then closes
                    // the socket.
                    sessionRunning = false;
                    break;

                default:
                    break;
            } // switch

            //------------------------------------------------------
            // If we are in a receiving state, listen for in-coming frames
            // until something happens or we time out. Note that due to
            // the socket.setSoTimeout routine, this is a 100 ms blocking call..
            //------------------------------------------------------
            if (waitForRxMessage && (ipacsState != IPACS_CLIENT_STATE.DONE)) {
                //------------------------------------------------------
                // If a frame is received, it will be processed in the beginning
                // of the state machine loop..
                //------------------------------------------------------
                frameReceived = receiveFrame();
            }

        } // while
    }

    /**
     * Resolves the configured host name and opens a UDP socket with a 100 ms receive timeout. It
     * returns true only when both steps succeed.
     */
    private boolean handleServerAndSocket() {

        boolean stat = false;

        try {
            // If the name cannot be resolved, the outer catch returns false and socket stays null.
            serverAddress = InetAddress.getByName(params.serverAdress);

            try {

                // No port is given, so the socket binds to a free local port chosen by the system;
                // the master's replies arrive there.
                socket = new DatagramSocket();

                logger.debug("IpacsClientSessionHandler[" + sessionNo
                        + "]: Started socket on local port: " + socket.getLocalPort());

                //----------------------------------------------------------------------
                // Timeout used in blocking operations (ie receive())
                //----------------------------------------------------------------------
                socket.setSoTimeout(SOCKET_TIMEOUT);

                stat = true;
            } catch (SocketException socketException) {
                logger.debug("IpacsClientSessionHandler[" + sessionNo
                        + "]: Could not open socket. Error:" + socketException.getMessage());
            }
        } catch (UnknownHostException ex) {
            logger.error("IpacsClientSessionHandler[" + sessionNo
                    + "]: Could not resolve host: "
                    + params.serverAdress, ex);
        }
        return stat;
    }

    /**
     * Validates one received frame through the transmission layer, decodes its type and sequence
     * number, sends the matching reply on the same socket, and maps the exchange to an
     * IPACS_RESULT. A frame that fails validation is not answered.
     */
    private IPACS_RESULT processIpacsFrames(DatagramPacket packet) {

        IPACS_RESULT result = IPACS_RESULT.OK;

        int messageType;
        int incomingFseq;

        // Payload of the alarm-event reply. It is fixed at 160 bytes, so every packed record must
        // fit within it.
        byte[] data = new byte[160];
        // buff is the packet's backing array, inBuff, so the offsets below index the raw frame.
        // The 15-byte deduction below means that, for example, a 17-byte frame leaves dataSize 2,
        // with data starting at buff[13].
        byte[] buff = packet.getData();
        //------------------------------------------------------
        // Shorten length to compensate for header and FCS.
        //------------------------------------------------------
        int dataSize = packet.getLength() - 15;

        // A frame rejected here yields INVALID_FRAME and no reply.
        if (ipacsTcl.checkReceivedFrame(packet, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE)) {

            messageType = ipacsTcl.btoi(buff[12]);

            // Sequence number in bytes 9 and 10, high byte first. For example, 0x01 and 0x02 give
            // 258. It is only logged.
            incomingFseq = ipacsTcl.btoi(buff[9]);
            incomingFseq <<= 8;
            incomingFseq |= ipacsTcl.btoi(buff[10]);

            // rxPacket is the same object passed in as packet, so its address and port are the
            // frame's sender.
            logger.debug("IpacsClientSessionHandler[" + sessionNo
                    + "]: Received frame from: " + rxPacket.getAddress()
                    + " port: " + rxPacket.getPort()
                    + " Message type: " + messageType
                    + " Fseq: " + incomingFseq);

            switch (messageType) {


                case 11:
                    //------------------------------------------------------------
                    // (Connection request)
                    //------------------------------------------------------------
                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                            + "]: Connection request from: " + rxPacket.getAddress()
                            + " Frame length: " + rxPacket.getLength() + " Data[13]: "
                            + ipacsTcl.btoi(buff[13])
                            + " Data[14]: " + ipacsTcl.btoi(buff[14]));

                    // Two data bytes (buff[13] and buff[14]) are required before replying.
                    if (dataSize >= 2) {
                        boolean stat;

                        // The reply is sent before the capability bit is checked, so it goes out
                        // even when the session then ends with ERROR.
                        stat = ipacsTcl.prepAndSendReplyToMaster(socket, 11,
                                3, 2, 0,
                                0);
                        // Returning directly skips the bit check, so a failed send ends the
                        // exchange as ERROR.
                        if (!stat) {
                            return IPACS_RESULT.ERROR;
                        }

                        //----------------------------------------------------------------
                        // Check bit 0 of the first data field
                        //----------------------------------------------------------------
                        if ((buff[13] & 0x01) > 0) {
                            // Only CONNECT moves an inviting session to CONNECTION and arms the
                            // 600-pass session timer.
                            logger.debug("IpacsClientSessionHandler[" + sessionNo
                                    + "]: Connected to IPACS master at adress: "
                                    + rxPacket.getAddress()
                                    + " port: " + rxPacket.getPort());
                            result = IPACS_RESULT.CONNECT;

                        } else {
                            logger.debug("IpacsClientSessionHandler[" + sessionNo
                                    + "]: Error: connection request from: "
                                    + rxPacket.getAddress()
                                    + ", but node has no Master capabilities."
                                    + " Terminating session. Frame length: "
                                    + rxPacket.getLength() + " Data[13]: "
                                    + ipacsTcl.btoi(buff[13])
                                    + " Data[14]: " + ipacsTcl.btoi(buff[14]));
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // The send result is ignored here, because the session ends with ERROR
                        // whether or not this reply arrives.
                        ipacsTcl.prepAndSendReplyToMaster(socket, 246);
                        logger.debug("IpacsClientSessionHandler[" + sessionNo
                                + "]: Error: Too few databytes["
                                + dataSize + "] from node: " + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;


                case 12:
                    //------------------------------------------------------------
                    // (Disconnect request)
                    //------------------------------------------------------------
                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                            + "]: Disconnection request from: " + rxPacket.getAddress());
                    // If the reply cannot be sent, ERROR is returned instead of DISCONNECT; both
                    // lead the caller to the same handling.
                    boolean stat = ipacsTcl.prepAndSendReplyToMaster(socket,
                            254);
                    if (!stat) {
                        return IPACS_RESULT.ERROR;
                    }

                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                            + "]: Disconnected from IPACS master at address: "
                            + rxPacket.getAddress());
                    // In INVITING this ends the session at once; in CONNECTION it starts the
                    // 30-pass wind-down.
                    result = IPACS_RESULT.DISCONNECT;
                    break;


                case 20:
                    //------------------------------------------------------------
                    // (NOOP - a ping to just reply to)
                    //------------------------------------------------------------
                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                            + "]: Ping request from: "
                            + rxPacket.getAddress());
                    // A successful reply leaves result OK, so in CONNECTION each ping refreshes
                    // the session timer and keeps the session up.
                    stat = ipacsTcl.prepAndSendReplyToMaster(socket,
                            254);
                    if (!stat) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;


                case 30:
                    //------------------------------------------------------------
                    // (Alarm event request)
                    //------------------------------------------------------------
                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                            + "]: Alarm event request from: " + rxPacket.getAddress()
                            + " Frame length: " + rxPacket.getLength()
                            + " Data[13]: " + ipacsTcl.btoi(buff[13])
                            + " Data[14]: " + ipacsTcl.btoi(buff[14]));

                    // At least the sub-command byte, buff[13], must be present.
                    if (dataSize >= 1) {
                        int reqMode = ipacsTcl.btoi(buff[13]);

                        //------------------------------------------------------------------
                        // Prepare "No more data" in case of bad request sub-command
                        //------------------------------------------------------------------
                        data[0] = 2;
                        // data[0] = 2 with length 1 is the default reply. It is sent unchanged for
                        // an invalid sub-command and for every request after the alarm has been
                        // used.
                        int dataLength = 1;


                        if ((reqMode != 0x00) && (reqMode != 0x01)) {
                            //----------------------------------------------------------
                            // Sub-command major shall be 0 or 1.
                            // Return "No more data" if invalid.
                            //----------------------------------------------------------
                            logger.debug("IpacsClientSessionHandler[" + sessionNo
                                    + "]: Invalid alarm event request sub-command: " + reqMode
                                    + " from Master at: " + serverAddress
                                    + " Sending No More Data.");
                        } else {
                            if ((reqMode == 1) && (alarmEventSentWaitForAck)) {
                            }

                            // alarmEventCtr starts at 1 and is only decremented, so each handler
                            // sends at most one alarm event in its lifetime.
                            if (alarmEventCtr > 0) {
                                int eventType = 0;

                                // Three bytes so far: the flag byte and the two-byte event type.
                                // Records are appended after them.
                                dataLength = 3;
                                //--------------------------------------------------------------------
                                // Release next alarm event
                                //--------------------------------------------------------------------
                                alarmEventCtr--;
                                if (params.randomizeAlarmType) {
                                  // Math.random() is in [0, 1), so the product truncated to int
                                  // picks an index from 0 to length - 1.
                                  eventType = IpacsProtocolConstants.ALARMTYPE_VALUES[(int) (Math.random() * IpacsProtocolConstants.ALARMTYPE_VALUES.length)];
                                } else {
                                  eventType = params.alarmType;
                                }

                                // The flag byte decides whether the extra records below are
                                // appended.
                                if ((eventType == 49) || (eventType == 50) || (eventType == 54) || (eventType == 9))
                                  data[0] = 0x01;
                                else
                                  data[0] = 0x00;

                                // Event type high byte first; for example, 306 gives data[1] =
                                // 0x01 and data[2] = 0x32.
                                data[1] = (byte) ((eventType >> 8) & 0x00ff);
                                data[2] = (byte) (eventType & 0x00ff);

                                //------------------------------------------------------
                                // Alarm event record: pack the configured alarm code
                                //------------------------------------------------------
                                dataLength += IpacsProtocolRoutines.packRecordString(1, params.alarmCode, data, dataLength, false);

                                // Each pack call's return value is added to dataLength, so every
                                // record is written directly after the previous one and the final
                                // dataLength is the payload size sent.
                                if (data[0] == 0x01)
                                {
                                    //----------------------------------------------------
                                    // Alarm state record
                                    //----------------------------------------------------
                                    dataLength += IpacsProtocolRoutines.packRecordInt(2, 2, 4, data, dataLength);

                                    if ((eventType == 49) || (eventType == 50) || (eventType == 54))
                                    {
                                        dataLength += IpacsProtocolRoutines.packRecordInt(3, 3, 1280, data, dataLength);
                                        if ((eventType == 49) || (eventType == 50)) {
                                            dataLength += IpacsProtocolRoutines.packRecordInt(4, 2, 10, data, dataLength);
                                        } else
                                            dataLength += IpacsProtocolRoutines.packRecordInt(5, 2, 25, data, dataLength);
                                    }
                                    else
                                    {
                                        dataLength += IpacsProtocolRoutines.packRecordInt(6, 3, 1122867, data, dataLength);
                                        dataLength += IpacsProtocolRoutines.packRecordInt(7, 1, 80, data, dataLength);
                                        dataLength += IpacsProtocolRoutines.packRecordInt(8, 3, 66051, data, dataLength);
                                    }
                                }
                                // Set after packing; the only read of this flag, in the
                                // sub-command check above, has an empty body.
                                alarmEventSentWaitForAck = true;

                                logger.debug("IpacsClientSessionHandler[" + sessionNo
                                        + "]: Sending alarm type: "
                                        + IpacsProtocolRoutines.getEventDescription(eventType)
                                        + " to Master at: " + serverAddress);
                            } else {
                                //----------------------------------------------------------------
                                // All events sent: send No More Data to stop the Master
                                // from requesting further events. Let the Client timeout after that.
                                //----------------------------------------------------------------
                                logger.debug("IpacsClientSessionHandler[" + sessionNo
                                        + "]: Sending No More Data to Master at: " + serverAddress);
                            }
                        }
                        // The same call carries either the packed alarm event or the one-byte
                        // default, with dataLength bytes taken from data.
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(socket, 243, dataLength, data);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        ipacsTcl.prepAndSendReplyToMaster(socket, 246);
                        logger.debug("IpacsClientSessionHandler[" + sessionNo
                                + "]: Error: Too few databytes["
                                + dataSize + "] from node: " + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;


                case 35:
                    //------------------------------------------------------------
                    // (23h - voice session request, includes callback request)
                    //------------------------------------------------------------
                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                            + "]: Voice session request from: "
                            + rxPacket.getAddress());

                    // Three data bytes are required: request type, callback mode and callback
                    // timer at buff[13] to buff[15].
                    if (dataSize >= 3) {
                        int tmp = ipacsTcl.btoi(buff[13]);
                        if (tmp == 0x01) {
                            // tmp is reused to hold the callback mode once the request is known to
                            // be a callback.
                            tmp = ipacsTcl.btoi(buff[14]);
                            logger.debug("IpacsClientSessionHandler[" + sessionNo
                                    + "]: Received callback session request from: "
                                    + rxPacket.getAddress()
                                    + ", initiating callback.");

                            logger.debug("IpacsClientSessionHandler[" + sessionNo
                                    + "]: Callback mode: " + tmp
                                    + " callback timer: "
                                    + ipacsTcl.btoi(buff[15]));

                            if (tmp == 0x00) {

                                logger.debug("IpacsClientSessionHandler[" + sessionNo
                                        + "]: Disabling callback mode.");
                            }
                            if (tmp == 0x01) {

                                logger.debug("IpacsClientSessionHandler[" + sessionNo
                                        + "]: Using default callback mode parameters.");
                            } else if (tmp == 0x02) {

                                logger.debug("IpacsClientSessionHandler[" + sessionNo
                                        + "]: Using specific callback mode parameters."
                                        + " Voice connection time: " + ipacsTcl.btoi(buff[16])
                                        + " Control flags 1: " + ipacsTcl.btoi(buff[17])
                                        + " Control flags 2: " + ipacsTcl.btoi(buff[18]));
                            } else {

                                logger.debug("IpacsClientSessionHandler[" + sessionNo
                                        + "]: Received invalid callback mode parameter: " + tmp);
                            }
                        } else {
                            logger.debug("IpacsClientSessionHandler[" + sessionNo
                                    + "]: Received voice session request type: " + tmp
                                    + " from: " + rxPacket.getAddress());
                        }
                        // The same reply is sent whatever the request contained; the parsed fields
                        // above are only logged.
                        stat = ipacsTcl.prepAndSendReplyToMaster(socket, 243, 1,
                                0, 0,
                                0);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        ipacsTcl.prepAndSendReplyToMaster(socket, 246);
                        logger.debug("IpacsClientSessionHandler[" + sessionNo
                                + "]: Error: Too few databytes["
                                + dataSize + "] from node: " + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                default:
                    logger.debug("IpacsClientSessionHandler[" + sessionNo
                            + "]: Unsupported message type (" + messageType + ") from: "
                            + rxPacket.getAddress() + ". Sending NOT_IMPLEMENTED.");
                    // Every type without its own case gets this reply. A successful send keeps
                    // result OK, which in CONNECTION still refreshes the session timer.
                    stat = ipacsTcl.prepAndSendReplyToMaster(socket, 242);
                    if (!stat) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
            }
        } else {
            // A frame that fails validation changes neither state nor timers in the caller.
            result = IPACS_RESULT.INVALID_FRAME;
        }
        return result;
    }

    /**
     * Waits up to SOCKET_TIMEOUT for one datagram and returns whether one arrived. The data lands
     * in inBuff through rxPacket.
     */
    private boolean receiveFrame() {

        boolean stat = true;

        //----------------------------------------------------------------------
        // Receive the datagram - the contents of the in buffer will end up as the "data"
        // field in the datagram packet.
        // Note that the timeout set on the socket according to its setSoTimeout()
        // routine is used here - so if no message is recieved within that time, a
        // SocketTimeoutException will be generated.
        //----------------------------------------------------------------------
        try {
            // A new packet each time resets its length to the full buffer, because receive shrinks
            // a packet's length to the size of the datagram it got. inBuff is shared, so the
            // previous frame's bytes are overwritten; they have already been processed by then.
            rxPacket = new DatagramPacket(inBuff, inBuff.length);
            socket.receive(rxPacket);
            logger.debug("IpacsClientSessionHandler("
                    + sessionNo + "): Got data. Length = " + rxPacket.getLength()
                    + " Data[12]:" + inBuff[12]);
        }
        catch(SocketTimeoutException socketTimeoutException) {
            // A timeout is the normal idle case and is not logged; the caller just sees no frame.
            stat = false;
        }
        catch(IOException ioException) {
            // Any other I/O error is logged and treated like a timeout; the state machine keeps
            // running and counting down.
            logger.debug("IpacsClientSessionHandler("
                    + sessionNo + ": Error:" + ioException.getMessage());
            stat = false;
        }
        return stat;
    }

    private final IpacsClientParameters params;
    private final SttLogger logger;
    private final int sessionNo;

    /**
     * Both flags are written and read across threads (the dispatcher's poll and stop, and this
     * handler's run), hence volatile.
     */
    private volatile boolean active;
    private volatile boolean sessionRunning;

    /**
     * Both are set only in the INIT state; socket remains null if host resolution failed.
     */
    private InetAddress serverAddress;
    private DatagramSocket socket;
    /**
     * Created once the socket exists, and used for every send; replies reuse the same socket.
     */
    private IpacsTransmissionControlLayer ipacsTcl;

    //----------------------------------------------------------------------
    // 100 ms timeout on receiving a packet
    //----------------------------------------------------------------------
    private final int SOCKET_TIMEOUT = 100;

    //--------------------------------------------------------------------------
    // TCL/UDP-layer related variables continues
    //--------------------------------------------------------------------------
    private DatagramPacket rxPacket;
    //--------------------------------------------------------------------------
    // Make the rx buffer big enough to handle our largest packet.
    //--------------------------------------------------------------------------
    private final byte[] inBuff;
    private int alarmEventCtr = 1; // Start by sending one alarm
    private boolean alarmEventSentWaitForAck = false;
}
