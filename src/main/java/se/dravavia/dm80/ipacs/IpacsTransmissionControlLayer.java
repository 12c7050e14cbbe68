/*
 * Builds, checks and exchanges IPACS frames for one link, as a master that sends commands and
 * waits for replies, or as a slave that checks master frames and answers them. A frame is a
 * 13-byte header (version, EFlags, seed byte, GFlags, TFlags, channel, 3-byte session ID, 2-byte
 * Fseq, pad counter, message type), then data, then a 2-byte checksum. On the master path,
 * commTarget or commTargetBuff fills outBuff, prepBuff writes the header, and commXchg sends it
 * through sendFrm into txBuffer and polls masterRxPacketInterface, keeping replies that
 * checkReceivedFrame accepts. On the slave path, checkReceivedFrame in slave mode moves SFseq and
 * sessionID forward, and the prepAndSend methods reuse outBuff. In piggy-back mode, master
 * commands are wrapped as message type 153 and passed to another instance.
 */
package se.dravavia.dm80.ipacs;

import java.net.DatagramPacket;
import java.net.InetAddress;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsTransmissionControlLayer {
    private boolean                DEBUG_LOGGING = false;

    private final SttLogger logger = SttLogger.getLogger(getClass());
    
    /**
     * Prefix that log() puts before every line it writes.
     */
    private String					debugStr;
    private int                     localProtocolVerH;
    /**
     * 0 selects the network path, with address and port checks and the CRC-16 checksum. Any other
     * value is logged as the serial path and uses the additive checksum.
     */
    private int                     localDir;
    private int                     localChannel;
    /**
     * 24-bit value written into header bytes 6 to 8. In slave mode it is replaced by the session
     * ID of each accepted master frame.
     */
    private int                     sessionID;
    /**
     * The low 4 bits go into EFlags (byte 1) and pick the scrambling mode. The default 5 selects
     * the single-key XOR path.
     */
    private int	                    encryptionMode;
    /**
     * Index into the IPACS_MAX_DATA_SIZE tables. The size getters return 0 for values above 6.
     */
    private int                     resourceProfile;
    private int                     securityProfile;
    private InetAddress             nodeAddress;
    private int                     nodePort;
    /**
     * Holds the last prepared outgoing frame. sendFrm adds the checksum and may scramble it in
     * place, and the slave resends it unchanged when a master repeats a frame.
     */
    private byte[]                  outBuff;
    /**
     * Header plus data length, without the two checksum bytes, which sendFrm adds only for the
     * frame it puts in the packet.
     */
    private int                     outLength;
    private IpacsMessageBuffer	    txBuffer;
    private int                     txSocketNo;
    private boolean                 masterPiggyBackMode = false;
    /**
     * Instance that receives master commands when masterPiggyBackMode is set. It also supplies the
     * size limits and reply data.
     */
    private IpacsTransmissionControlLayer  masterPiggyBackTcl;

	// Master side variables
    private IpacsDataPacket         rxPacket;
	/**
	 * 15-bit master sequence. prepBuff increments it before each master frame, and
	 * checkReceivedFrame accepts ordinary replies only when they carry it back.
	 */
	private int                     MFseq;
	/**
	 * Volatile so that stopMasterSession, called from another thread, ends the polling loops in
	 * commXchg.
	 */
	private volatile boolean        masterSessionRunning;
    private IpacsPacketInterface    masterRxPacketInterface;

	// Slave side variables
	private int                     SFseq;
	private int                     lastReceivedMessageType;
    /**
     * Fseq of the last CONNECTION_REQUEST (11) that was accepted. A request carrying the same Fseq
     * again is rejected.
     */
    private int                     lastUsedInitialFseq;
    private int                     slaveTFlags;
    private int                     slaveAuthLevel;
    private int                     slavePassivePollReload;
    private int                     slaveSessionTimeoutReload;
    
    // Retransmit variables
    private int                     totalResends;
    /**
     * Each sample moves it halfway toward the new RTT. It is used only for logging.
     */
    private int                     averageRTT;
    private int						rteAverage = 0;
    private int						rteDev = 3000;
    /**
     * Field initializers run in order, so the first timeout base is 0 + 2*3000 = 6000 ms. Later
     * estimates use 4 times the deviation.
     */
    private int						rto = rteAverage + 2*rteDev;
    /**
     * Set until the first reply has been measured. After that sample the smoothed update takes
     * over for the life of the instance.
     */
    private boolean                 initRte = true;
        		
    /**
     * Minimal constructor: txBuffer, nodeAddress and the packet interface stay unset,
     * masterSessionRunning stays false, and lastUsedInitialFseq keeps 0 rather than 0xFFFF.
     */
    public IpacsTransmissionControlLayer(final SttLogger logger, String debugStr, int protocolVerH) {
        this.debugStr = debugStr;
        localProtocolVerH = protocolVerH;
        MFseq = 0xFFFF;
        SFseq = 0xFFFF;
        sessionID = 0x00FFFFFF;
        slaveTFlags = 0;
        slaveAuthLevel = 0;
        slavePassivePollReload = 0;
        slaveSessionTimeoutReload = 60000; // Default slave session timeout (60 sec)
        totalResends = 0;
        averageRTT = 0;
        encryptionMode = 5;
        resourceProfile = 0;
        securityProfile = 0;
        outBuff = new byte[16450];
    }    
    
    /**
     * Slave constructor for a network or serial link. masterSessionRunning stays false, so
     * commXchg would return 0 at once. lastUsedInitialFseq 0xFFFF cannot match an Fseq that
     * prepBuff builds, since those are masked to 15 bits, so the first CONNECTION_REQUEST from
     * such a master passes.
     */
    public IpacsTransmissionControlLayer(final SttLogger logger,
    		String debugStr, int protocolVerH, int dir, int channel, 
    		InetAddress nodeAddress, int nodePort, int txSocketNo,
            IpacsMessageBuffer txBuffer, int initialSessId) {
        this.debugStr = debugStr;
        localProtocolVerH = protocolVerH;
        localChannel = channel;
        localDir = dir;
        this.nodeAddress = nodeAddress;
        this.nodePort = nodePort;
        this.txBuffer = txBuffer;
        this.txSocketNo = txSocketNo;
        MFseq = 0xFFFF;
        SFseq = 0xFFFF;
        sessionID = initialSessId;
        slaveTFlags = 0;
        slaveAuthLevel = 0;
        slavePassivePollReload = 0;
        slaveSessionTimeoutReload = 60000; // Default slave session timeout (60 sec)
        encryptionMode = 5;
        resourceProfile = 0;
        securityProfile = 0;
        lastReceivedMessageType = 0;
        lastUsedInitialFseq = 0xFFFF;
        outBuff = new byte[16450];
    }
    
     /**
      * Slave constructor without a node address. If a frame arrives with direction 0,
      * checkReceivedFrame rejects it because nodeAddress is null. sessionID is 0x00FFFFFF until
      * the first accepted frame sets it.
      */
     public IpacsTransmissionControlLayer(
     final SttLogger logger,
     String debugStr, int protocolVerH, int dir, int channel, IpacsMessageBuffer txBuffer) {
        this.debugStr = debugStr;
        localProtocolVerH = protocolVerH;
        localChannel = channel;
        localDir = dir;
        this.txBuffer = txBuffer;
        MFseq = 0xFFFF;
        SFseq = 0xFFFF;
        sessionID = 0x00FFFFFF;
        slaveTFlags = 0;
        slaveAuthLevel = 0;
        slavePassivePollReload = 0;
        slaveSessionTimeoutReload = 60000; // Default slave session timeout (60 sec)
        encryptionMode = 5;
        resourceProfile = 0;
        securityProfile = 0;
        lastReceivedMessageType = 0;
        lastUsedInitialFseq = 0xFFFF;
        outBuff = new byte[16450];
     }
    
    /**
     * Master constructor. MFseq starts at a random value from 0 to 32767, and masterSessionRunning
     * is true so that commXchg can run.
     */
    public IpacsTransmissionControlLayer(final SttLogger logger,
    		String debugStr, int protocolVerH, int dir, int channel, int sessionID,
    		InetAddress nodeAddress, int nodePort, IpacsMessageBuffer txBuffer, 
    		int txSocketNo, IpacsPacketInterface packetInterface) {
    	this.debugStr = debugStr;
        localProtocolVerH = protocolVerH;
        localChannel = channel;
        localDir = dir;
        this.nodeAddress = nodeAddress;
        this.nodePort = nodePort;
        this.txBuffer = txBuffer;
        this.txSocketNo = txSocketNo;
        this.masterRxPacketInterface = packetInterface;
        MFseq = (int)(Math.random()*32768);
        SFseq = 0xFFFF;
        masterPiggyBackMode = false;
        slaveTFlags = 0;
        slaveAuthLevel = 0;
        slavePassivePollReload = 0;
        slaveSessionTimeoutReload = 60000; // Default slave session timeout (60 sec)
        totalResends = 0;
        averageRTT = 0;
        encryptionMode = 5;
        resourceProfile = 0;
        securityProfile = 0;
        outBuff = new byte[16450];
        this.sessionID = sessionID;
        masterSessionRunning = true;
    }
    
    // Constructor for Piggy back mode from a master.
    public IpacsTransmissionControlLayer(final SttLogger logger,
    	String debugStr, int protocolVerH, int dir, int channel,
    	int sessionID, InetAddress nodeAddress, int nodePort, IpacsMessageBuffer
    	txBuffer, int txSocketNo, IpacsPacketInterface packetInterface,
    	IpacsTransmissionControlLayer masterPiggyBackTcl,
    	boolean masterPiggyBackMode) {
    	// With the flag set, commTarget, commTargetBuff, the size getters and the getMasterRx
    	// methods all delegate to masterPiggyBackTcl. This instance's own outBuff is then not used
    	// for commands.
    	this.debugStr = debugStr;
        localProtocolVerH = protocolVerH;
        localChannel = channel;
        localDir = dir;
        this.nodeAddress = nodeAddress;
        this.nodePort = nodePort;
        this.txBuffer = txBuffer;
        this.txSocketNo = txSocketNo;
        this.masterRxPacketInterface = packetInterface;
        MFseq = (int)(Math.random()*32768);
        SFseq = 0xFFFF;
        this.masterPiggyBackMode = masterPiggyBackMode;
        this.masterPiggyBackTcl = masterPiggyBackTcl;
        slaveTFlags = 0;
        slaveAuthLevel = 0;
        slavePassivePollReload = 0;
        slaveSessionTimeoutReload = 60000; // Default slave session timeout (60 sec)
        totalResends = 0;
        averageRTT = 0;
        encryptionMode = 5;
        resourceProfile = 0;
        securityProfile = 0;
        outBuff = new byte[16450];
        this.sessionID = sessionID;
        masterSessionRunning = true;
    }
    
    public void setSlaveAuthLevel(int authLevel) {
    	slaveAuthLevel = authLevel;
    }
    
    public int getSlaveAuthLevel() {
    	return slaveAuthLevel;
    }
    
    public void setSlavePassivePollReload(int slavePassivePollReload) {
    	this.slavePassivePollReload = slavePassivePollReload;
    }
    
    public int getSlavePassivePollReload() {
    	return slavePassivePollReload;
    }
    
    public void setSlaveSessionTimeoutReload(int slaveSessionTimeoutReload) {
    	this.slaveSessionTimeoutReload = slaveSessionTimeoutReload;
    }
    
    public int getSlaveSessionTimeoutReload() {
    	return slaveSessionTimeoutReload;
    }
    
    public void setNodeResourceProfile(int resourceProfile) {
    	this.resourceProfile = resourceProfile;
    }
    
    /**
     * In piggy-back mode the master instance's profile is reported, not this instance's.
     */
    public int getNodeResourceProfile() {
    	if (masterPiggyBackMode) 
    		return masterPiggyBackTcl.getNodeResourceProfile();
    	else
    		return resourceProfile;
    }
    
    public int getMaxDatasize() {
    	// The local profile is checked before delegating. A piggy-back instance with its own
    	// profile above 6 therefore returns 0, even when the master's profile is valid.
    	if (resourceProfile <= 6) { 
	    	if (masterPiggyBackMode) 
	    		return masterPiggyBackTcl.getMaxDatasize();
	    	else
	    		return IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile];
    	} else {
    		return 0;
    	}
    }
    
    public int getMaxDataRWsize() {
    	if (resourceProfile <= 6) { 
	    	if (masterPiggyBackMode) 
	    		return masterPiggyBackTcl.getMaxDataRWsize();
	    	else
	    		return IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[resourceProfile];
    	} else {
    		return 0;
    	}
    }
    
    public void setNodeSecurityProfile(int securityProfile) {
    	this.securityProfile = securityProfile;
    }
    
    public void setNodeEncryptionMode(int encryptionMode) {
    	this.encryptionMode = encryptionMode;
    }
    
    public int getChannel() {
    	return localChannel;
    }
    
    public void setNodePort(int port) {
    	this.nodePort = port;
    }

    public void stopMasterSession() {
        // Clears the flag that commXchg checks, so a commTarget call in progress returns 0.
        masterSessionRunning = false;
    }

    public byte[] getMasterRxBuffer() {
    	// Returns the packet's whole array, with the data starting at offset 13. If the frame was
    	// scrambled, checkReceivedFrame has already unscrambled it in place.
    	if (masterPiggyBackMode) 
    		return masterPiggyBackTcl.getMasterRxBuffer();
    	else
        	return rxPacket.getData();
    }
    
    public int getMasterRxMessageSize() {
        if (masterPiggyBackMode) 
    		return masterPiggyBackTcl.getMasterRxMessageSize();
    	else
        	return rxPacket.getLength() - 2;
    }

    public int getMasterRxDataSize() {
        if (masterPiggyBackMode) 
        	return masterPiggyBackTcl.getMasterRxDataSize();
        else
        	return rxPacket.getLength() - 2 - 13;
    }

    // Byte-to-int conversion for buffer positions and boolean operation.
    public int btoi(byte b) {
    	// Masks the byte to 0..255. For example, (byte)0xF0, which is -16, becomes 240.
    	return (char)(b&0x00ff);
    }

    // Byte-to-int conversion for buffer positions that have numerical meaning.
    public int btoiBuff(byte[] b, int offset, int len) {
    	// Reads len bytes big-endian from offset. For example, 0x01 0x02 gives 258. For len above
    	// 4, only the last four bytes remain in the int.
    	int result = 0;
    	for (int i=0;i<len;i++) {
	    	result <<= 8;
	    	result |= (char)(b[offset+i]&0x00ff);
    	}
    	return result;
    }

    // Int-to-byte conversion for buffer positions.
    public byte itob(int dat, int bytePos) {
    	// Shifts right by 8 bits per position and keeps the low byte. For example, 0x123456 at
    	// bytePos 1 gives 0x34.
    	for (int i=0;i<bytePos;i++)
    		dat >>= 8;
    	return (byte)(dat&0x000000FF);
    }

    public void msDelay(long ms) {
    	try { Thread.sleep(ms); } 
   		catch (InterruptedException ex) {
   			log(0, "Error - msDelay() terminated prematurely due to interruption.");
   			// Sets the interrupt flag again so callers can still see the interruption after the
   			// shortened sleep.
   			Thread.currentThread().interrupt();
   		}
    }
    
    /**
     * Sends up to three data bytes as a master command and waits for one of three reply types. It
     * returns 1, 2 or 3 for the matching reply, 0 when every attempt timed out or the session
     * stopped, 4 when ctr exceeds the profile limit, and 5 when reply type 1 carries fewer than
     * minDataSize1 data bytes. Only ctr of the three bytes are sent, because outLength is 13 +
     * ctr.
     */
    public int commTarget(int cmd, int ctr, int dat1, int dat2, int dat3, int expectedReply1, int
                          expectedReply2, int expectedReply3, int maxtime, int resend,
                          int minDataSize1) {
        byte[] buff = new byte[4];

        if (masterPiggyBackMode) {
    		// The command byte goes in front of the data. With ctr 2, the master sends 3 bytes
    		// (cmd, dat1, dat2) as type 153, and the size check is done by the master instance.
    		buff[0] = (byte)cmd;
    	    buff[1] = (byte)dat1;
	        buff[2] = (byte)dat2;
	        buff[3] = (byte)dat3;
	        return masterPiggyBackTcl.commTargetBuff(153,
	        	ctr+1, buff, expectedReply1, expectedReply2, expectedReply3, 
		        maxtime, resend, minDataSize1);
    	} else {
            // The limit comes from this instance's resourceProfile.
            if (ctr > IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]) {
                log(0, "commTarget(): Attempt writing more data ("+ctr+") " +
                    "than allowed ("+IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]+") " +
                    "in current resource profile ("+resourceProfile+"). Bailing out.");
                return 4;
            } else {
                // Data is written before prepBuff, because prepBuff writes only bytes 0 to 12 and
                // then sets outLength.
                outBuff[13] = (byte)dat1;
                outBuff[13+1] = (byte)dat2;
                outBuff[13+2] = (byte)dat3;
                prepBuff(cmd, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER);

                int stat = commXchg(localDir, expectedReply1, expectedReply2,
                                    expectedReply3, maxtime, resend);
                if (stat == 1) {
                    // Only a reply of type 1 is checked against the size. For example, a 17-byte
                    // reply holds 17-13-2 = 2 data bytes, and with minDataSize1 3 the result
                    // becomes 5.
                    int dataSize = rxPacket.getLength()-13-2;
                    int messageType = btoi(rxPacket.getData()[12]);
                    if (dataSize < minDataSize1) {
                        log(0, "commTarget(): Too few databytes ("+dataSize+") " +
                            showSource(rxPacket) + " Expected datasize: " +
                            minDataSize1 + " Received message type: " + messageType);
                        stat = 5;
                    }
                }
                return stat;
            }
    	}
    }

    // For variable length data buffers.
    public int commTargetBuff(int cmd, int ctr, byte[] data, int expectedReply1, int expectedReply2,
    	int expectedReply3, int maxtime, int resend, int minDataSize1) {

        // One byte more than outBuff, to make room for the command byte put in front in piggy-back
        // mode.
        byte[] buff = new byte[16451];
        if (masterPiggyBackMode) {
            log(5, "commTargetBuff(): Piggy back message type: " + cmd + 
                " ExpectedReply1: " + expectedReply1 + " ExpectedReply2: " + expectedReply2 + 
                " ExpectedReply3: " + expectedReply3);
    		buff[0] = (byte)cmd;
            // Rejects ctr above 16450 before copying. The real size limit is applied by the master
            // instance that is called next.
            if ((ctr+1) > buff.length) {
                log(0, "commTargetBuff(): Attempt writing more data ("+(ctr+1)+") " +
                    "than buffer can handle ("+buff.length+"). Bailing out.");
                return 4;
            } else {
                for (int i=0;i<ctr;i++)
                    buff[1+i] = data[i];
                // If the target instance is itself in piggy-back mode, the frame is wrapped again.
                return masterPiggyBackTcl.commTargetBuff(153,
                    ctr+1, buff, expectedReply1, expectedReply2, expectedReply3, maxtime,
                    resend, minDataSize1);
            }
    	} else {

	        if (ctr > IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]) {
                log(0, "commTargetBuff(): Attempt writing more data ("+ctr+") " +
                    "than allowed ("+IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]+") " +
                    "in current resource profile ("+resourceProfile+"). Bailing out.");
                return 4;
            } else {
                // Copies the data to offset 13, where prepBuff expects it.
                for (int i=0;i<ctr;i++)
                    outBuff[13+i] = data[i];

    	        prepBuff(cmd, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER);

                int stat = commXchg(localDir, expectedReply1, expectedReply2,
                                expectedReply3, maxtime, resend);
                if (stat == 1) {
                    int dataSize = rxPacket.getLength()-13-2;
                    int messageType = btoi(rxPacket.getData()[12]);
                    if (dataSize < minDataSize1) {
                        log(0, "commTargetBuff(): Too few databytes ("+dataSize+") " +
                            showSource(rxPacket) + " Expected datasize: " + minDataSize1 +
                            " Received message type: " + messageType);
                        stat = 5;
                    }
                }
                return stat;
            }
    	}
    }

    /**
     * Sends outBuff once plus the given number of retransmits. After each send it polls
     * timeoutValue/timebase times. Only polls that return nothing add to rttTimer and count down
     * the timer. A valid reply updates the shared RTT estimate and returns 1, 2 or 3 when its type
     * matches. Valid frames of other types are logged, and polling continues. It returns 0 when
     * all attempts have timed out or the session has stopped.
     */
    private int commXchg(int dir, int expectedReply1, int expectedReply2,
                         int expectedReply3, int processTime, int retransmits) {

        // rto is kept between calls, so the estimate learned in one exchange sets the first
        // timeout of the next. For example, rto 6000 plus processTime 500 gives 6500 ms.
        int mrtValueLocal = rto;
        int timeoutValue = mrtValueLocal + processTime;

        // Timeout is capped at 60 seconds.
        if (timeoutValue > 60000) {
        	timeoutValue = 60000;
        }
	     	
        // Retransmission block
        int rttTimer = 0;
        int resendTimer;
        log(5, 
            "commXchg(): Retrans initial timeout value: "+timeoutValue+". Retransmit count: "+
            retransmits);

        // One initial transmission plus the requested retransmits.
        retransmits++;

        while (masterSessionRunning && (retransmits > 0)) {  

	        // Decrement transmits.
	        retransmits--;

			// Transmit packet.
	        sendFrm(dir, txBuffer, outBuff, outLength);

	        // Worked out again for every transmission from the current timeoutValue. With 6500 ms
	        // and a timebase of 10, that is 650 polls. A timeout shorter than the timebase gives 0
	        // polls, so the frame is sent again at once.
	        resendTimer = timeoutValue/masterRxPacketInterface.getTimebase();

            while (masterSessionRunning && (resendTimer > 0)) {

                // Check for received data and process.
                rxPacket = masterRxPacketInterface.getData();

                // Checked again after polling, so a stop takes effect before a received packet is
                // processed.
                if (!masterSessionRunning) {
                    return 0;
                }

                if (rxPacket != null) {
                    // A packet that fails checkReceivedFrame is dropped, and it does not count
                    // down resendTimer.
                    log(6, "commXchg(): processing data.");

                    // Validate the incoming packet.
                    if (checkReceivedFrame(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER)) {
                        byte[] buff = rxPacket.getData();
                        int messageType = btoi(buff[12]);

                        // Get Fseq for debug.
                        int incomingFseq = btoi(buff[9]);
                        incomingFseq <<= 8;
                        incomingFseq |= btoi(buff[9+1]);

                        // Update the round trip time estimate.
                        if (initRte) {
                        	// The first sample sets the mean to itself and the deviation to half
                        	// of it. For example, 200 ms gives mean 200, deviation 100 and rto
                        	// 600.
                        	rteAverage = (2 * rttTimer + 1) / 2;
                        	rteDev = rteAverage / 2;
                        	initRte = false;
                        } else {
                            // Smoothed mean with gain 1/8 and mean deviation with gain 1/4. For
                            // example, mean 200, deviation 100 and a sample of 280 give an error
                            // of 80, a mean of (1600+80)/8 = 210, a deviation of (400-20)/4 = 95,
                            // and rto 210+380 = 590.
                            int err = (rttTimer - rteAverage);
                            rteAverage = (8 * rteAverage + err) / 8;
                            rteDev = (4 * rteDev + (Math.abs(err) - rteDev)) / 4;
                        }
                        rto = rteAverage + 4 * rteDev;
                        mrtValueLocal = rto;
                        timeoutValue = mrtValueLocal + processTime;
                        if (timeoutValue > 60000) {
                            timeoutValue = 60000;
                    	}
                        
                        log(5,
                            "commXchg(): RTT: "+rttTimer+" new timeoutValue: "+timeoutValue);
                        
                        averageRTT += rttTimer;
                        averageRTT /= 2;
                        log(5,
                            "commXchg(): RTT:"+rttTimer+" Average RTT: "+
                            averageRTT + showSource(rxPacket) + " Message type: "+
                            messageType + " Total Resends: " + totalResends + " Fseq: "
                            +incomingFseq);
                        // Checked in this order, so when the expected types repeat a value, the
                        // lower return code wins.
                        if (messageType == expectedReply1) return 1;
                        else if (messageType == expectedReply2) return 2;
                        else if (messageType == expectedReply3) return 3;
                        else {
                            // Unsolicited messages.
                            if (messageType == 9) {
                                log(1, "commXchg(): Unsolicited message: PASV_POLL" +
                                    showSource(rxPacket));
                            } else if(messageType == 10) {
                                log(1, "commXchg(): Unsolicited message: PASV_INVITE" +
                                    showSource(rxPacket));
                            } else {
                                log(0, "commXchg(): Unexpected frame type: "+messageType +
                                    showSource(rxPacket));
                            }
                        }
                    }
                } else {
                	// rttTimer is not reset between retransmissions, so a reply to a resent frame
                	// is measured from the first send.
                	rttTimer += masterRxPacketInterface.getTimebase();
                    resendTimer--;
                    // This only lengthens the timeout. The resend itself is done by the outer
                    // loop's next sendFrm. The last attempt ends without this step, and 0 is
                    // returned.
                    if ((resendTimer == 0) && (retransmits > 0)) {
                        totalResends++;

                        if (localDir == 0) {
                            log(0, "commXchg(): Timeout. Retransmiting last frame to :" +
                                nodeAddress.getHostAddress() + " Length is: " + outLength +
                                " Total resends: " + totalResends);

                        } else {
                            log(0, "commXchg(): Timeout. Retransmiting last frame on serial line, channel :" +
                                localChannel + " Length is: " + outLength +
                                " Total resends: " + totalResends);

                        }

                        // Double the previous timeout value.
                        mrtValueLocal *= 2;
                    	timeoutValue = mrtValueLocal + processTime;
                   		if (timeoutValue > 60000) {
                   			timeoutValue = 60000;
                   		}

                        log(5,
                            "commXchg(): Retrans new timeout value: "+timeoutValue);
                    }
                }
            }
        }

        return 0;
    }
    
    // Validates a frame that is to be forwarded to another destination.
    public boolean checkValidIpacsFrame(IpacsDataPacket packet) {
        int length = packet.getLength();
        byte[] buff = packet.getData();
        int dir = packet.getDir();

        // Check length.
        int incomingEFlags = btoi(buff[1]);
        // The minimum length of 15 (header plus checksum) is required here only for scrambled
        // frames.
        if ((incomingEFlags&0x80)>0) {
	        if (length < 15) {
	            // Empty ack or segment.
				return false;
	        }
        }
        
        // Filter out frames with a newer protocol version.
        int protVer = btoi(buff[0]);
        if (protVer > localProtocolVerH) {
	        if ((incomingEFlags&0x80)>0) printFrameInfo(0, "checkReceivedFrame():<-- <enc>", buff, length);
	        else printFrameInfo(0, "checkReceivedFrame():<-- ", buff, length);
            return false;
        }

        // Check encryption and calculate CRC. Quit if it does not check.
        
        incomingEFlags = btoi(buff[1]);
        if ((incomingEFlags&0x80)>0) {
			// length-5 covers bytes 3 up to the checksum. Bytes 0 to 2 and the checksum itself are
			// never scrambled.
			int i = length-5;
			int tmp = incomingEFlags&0xf;
			encodeOrDecodeIpacsMessage(buff, tmp, i);
        }
        // The checksum is stored big-endian in the last two bytes and covers everything before it,
        // using the algorithm chosen by the packet's direction.
        char inCrc = (char)((char)(buff[length-2]&0x00ff)<<8);
        inCrc |= (char)(buff[length-1]&0x00ff);
        char berCrc = crc16CsumCalcBuff(dir, buff, length-2);
        if (berCrc != inCrc) {
            String str = "";
            for (int i=0;i<length;i++) str += " "+btoi(buff[i]);
			return false;
		}
        
        return true;		
    }
    
    /**
     * Filters in this order: length, version, unscrambling, checksum, direction and channel,
     * sender, then rules for the node mode. The buffer is unscrambled in place. In slave mode an
     * accepted frame updates SFseq, lastReceivedMessageType, lastUsedInitialFseq, sessionID and
     * slaveTFlags, and a repeated frame makes the last reply go out again.
     */
    public boolean checkReceivedFrame(IpacsDataPacket packet, IpacsProtocolConstants.NODE_MODE ipacsNodeMode) {
        byte[] buff = packet.getData();

        // Fast filter out. Check minimum length and version.
        int length = packet.getLength();
        int incomingDir = packet.getDir();

	    int incomingEFlags = btoi(buff[1]);
        if ((incomingEFlags&0x80)>0) {
        	printFrameInfo(4, "checkReceivedFrame():<-- <enc>", buff, length);
        }

        // 15 is the 13-byte header plus the 2-byte checksum.
        if (length < 15) {
            return false;
        }
        
        // Filter out frames with a newer protocol version.
        int incomingProtocolVerH = btoi(buff[0]);
        if (incomingProtocolVerH > localProtocolVerH) return false;

        // Check encryption and calculate CRC. Quit if it does not check.
        
        incomingEFlags = btoi(buff[1]);
        // Unscrambling must come before the checksum test, because sendFrm computes the checksum
        // over the plain bytes and then scrambles them.
        if ((incomingEFlags&0x80)>0) {
			int i = length-5;
			int tmp = incomingEFlags&0xf;
			encodeOrDecodeIpacsMessage(buff, tmp, i);
        }

	    printFrameInfo(4, "checkReceivedFrame():<--", buff, length);

        char inCrc = (char)((char)(buff[length-2]&0x00ff)<<8);
        inCrc |= (char)(buff[length-1]&0x00ff);
        char berCrc = crc16CsumCalcBuff(incomingDir, buff, length-2);
        if (berCrc != inCrc) {
            return false;
        }

        // Message type and session not used in all cases.
        int incomingChannel = btoi(buff[5]);
        int incomingFseq = btoi(buff[9]);
        incomingFseq <<= 8;
        incomingFseq |= btoi(buff[9+1]);
        int incomingGFlags = btoi(buff[3]);
        int incomingTFlags = btoi(buff[4]);
        int incomingMessageType;

        incomingMessageType = btoi(buff[12]);
        // Empty message.
        if ((incomingMessageType == 0) || (incomingMessageType == 0)) {
        	return false;
        }
        
        if (incomingDir != localDir) {
            return false;
        }

        if ((incomingChannel != localChannel)) {
	        return false;
        }

        // Check source for stray packets.
        if (incomingDir == 1) {
            if (incomingChannel != packet.getSocketNoOrChannel()) {
                return false;
            }
        } else if (incomingDir == 0) {
            if (nodeAddress == null) {
                return false;
            } else if (!packet.getAddress().equals(nodeAddress)) {
                return false;
            } else if (packet.getPort() != nodePort) {
                return false;
            }
        }

        switch (ipacsNodeMode) {
	        case IPACS_MASTER:
	            // Check sessionID.
	            int incomingSessionID = btoi(buff[6]);
	            incomingSessionID <<= 8;
	            incomingSessionID |= btoi(buff[6+1]);
	            incomingSessionID <<= 8;
	            incomingSessionID |= btoi(buff[6+2]);
	
	            // PASV_POLL (9) and PASV_INVITE (10).
	            if ((incomingMessageType == 9) ||
	                (incomingMessageType == 10)) {
	                // prepBuff sets GFlags bit 0x80 only in slave frames. The PASV messages must
	                // have it clear, and every other reply must have it set.
	                if ((incomingGFlags&0x80) != 0) {
	                    return false;
	                }
	
	                // Allow PASV_INVITE message on other sessions. Used to
	                // re-establish connection when node reboot.
	                if ((incomingSessionID == sessionID) ||
	                    (incomingMessageType == 10)) return true;
	                else return false;
	            } else {
	                if ((incomingGFlags&0x80) == 0) {
	                    return false;
	                }
	
	                if (incomingSessionID != sessionID) {
	                    return false;
	                }
	
	                // Retransmissions reuse the same MFseq, because prepBuff is not called again,
	                // so a reply to any copy matches. A reply to an earlier command carries an
	                // older MFseq and is dropped.
	                if (incomingFseq != MFseq) {
	                    return false;
	                }
	            }
	            break;
	
	        case IPACS_SLAVE:
	        case IPACS_IDLE_SLAVE:
	
	            // Allow only messages originating from the master.
	            if ((incomingGFlags&0x80) != 0) {
	                return false;
	            }
	
	            // Bail out at once if we are in IPACS_IDLE_SLAVE mode and the message is not CONNECTION_REQUEST (11)
	            if (ipacsNodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE) {
	                if (incomingMessageType != 11) {
	                    return false;
	                }
	            }
	
	            // Forward distance modulo 0x8000. For example, SFseq 32766 and incoming 1 give
	            // (0x8000-32766)+1 = 3. From the starting SFseq 0xFFFF, incoming 5 gives
	            // (char)(-32762) = 32774, so only a CONNECTION_REQUEST can open a new slave
	            // session.
	            int seqDiff = 0;
	            if (incomingFseq >= SFseq) {
	                seqDiff = (char)(incomingFseq-SFseq);
	            } else {
	                seqDiff = (char)((0x8000-SFseq)+incomingFseq);
	            }
	
	            // Accept a CONNECTION_REQUEST whose Fseq differs from the last used initial Fseq.
	            // If not connection request check if incoming fseq is in legal window (1-256).
	            if (((incomingMessageType == 11) &&
                    (incomingFseq != lastUsedInitialFseq)) ||
	                ((incomingMessageType != 11) &&
	                 (seqDiff >= 1) && (seqDiff <= 256))) {
	                // A new frame is accepted when it is a CONNECTION_REQUEST with a fresh initial
	                // Fseq, or another type 1 to 256 steps ahead.
	                lastReceivedMessageType = incomingMessageType;
	                SFseq = incomingFseq;
	
	                // Register last used initial fseq.
	                if (incomingMessageType == 11) {
	                    lastUsedInitialFseq = incomingFseq;
	                }
	            } else if (seqDiff == 0) {
	                // If same sequence and same messageType, resend the last message.
	                if (incomingMessageType == lastReceivedMessageType) {
	                    sendFrm(localDir, txBuffer, outBuff, outLength);
	                    return false;
	                } else {
	                    log(0, "checkReceivedFrame(): Same Fseq (" + incomingFseq +
	                        ") but not same message type as last" + showSource(packet) +
	                        ", Processing the new message.");
	                }
	            } else {
	                if (incomingMessageType == 11) {
	                    log(0,
	                        "checkReceivedFrame(): Received Connection Request with Fseq = Last used initial Fseq" + showSource(
	                    packet) + ", incomingFseq: " + incomingFseq + " SFseq: " + SFseq + " Last used initial Fseq: " + lastUsedInitialFseq + " Skipping message.");
	                    return false;
	                } else {
	                    return false;
	                }
	            }
	
	            // The slave adopts the master's session ID, and prepBuff writes it into the
	            // replies.
	            sessionID = btoi(buff[6]);
	            sessionID <<= 8;
	            sessionID |= btoi(buff[6+1]);
	            sessionID <<= 8;
	            sessionID |= btoi(buff[6+2]);
	            // slaveTFlags is echoed in byte 4 of slave replies.
	            slaveTFlags = incomingTFlags;
	
	            break;

	        default:
	            return false;
        }
     	return true;
    }

    public boolean prepAndSendReplyToMaster(int messageType) {

        // Replies carry SFseq from the last accepted master frame, with GFlags 0x80 set.
        prepBuff(messageType, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
        return sendFrm(localDir, txBuffer, outBuff, outLength);
    }

    public boolean prepAndSendReplyToMaster(int messageType, int ctr, int dat1, int dat2, int dat3) {

        // Sends the first ctr of the three bytes, without a size-limit check.
        outBuff[13] = (byte)dat1;
        outBuff[13+1] = (byte)dat2;
        outBuff[13+2] = (byte)dat3;
        prepBuff(messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
        return sendFrm(localDir, txBuffer, outBuff, outLength);
    }

    public boolean prepAndSendBuffReplyToMaster(int messageType, int ctr, byte[] buff) {

        // The data limit of the current profile is checked before outBuff is touched, so a
        // rejected call leaves the previous frame in place for duplicate resends.
        if (ctr > IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]) {
            log(0, "prepAndSendBuffReplyToMaster(): Attempt writing more data ("+ctr+") " +
                "than allowed ("+IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]+") " +
                "in current resource profile ("+resourceProfile+"). Bailing out.");
            return false;
        } else {
            for (int i=0;i<ctr;i++) outBuff[13+i] = buff[i];
            prepBuff(messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
            return sendFrm(localDir, txBuffer, outBuff, outLength);
        }
    }

    public boolean prepAndSendUnsolicitedMessage(int messageType, int ctr, int dat1, int dat2, int dat3, IpacsProtocolConstants.NODE_MODE nodeMode) {
    	// A separate buffer keeps outBuff, and the reply it holds for duplicate resends,
    	// unchanged. GFlags stays 0, which is what the master side requires for PASV_POLL (9) and
    	// PASV_INVITE (10), and Fseq is not checked for those types.
    	byte[] outBuffTmp = new byte[16450];
    	int outLengthTmp;
    	
        // Prepare the frame.
        outBuffTmp[0] = (byte)localProtocolVerH;
        outBuffTmp[1] = (byte)(encryptionMode&0x0F);
        // The seed is in the range 1 to 255 and is never 0, because Math.random() is below 1.
        outBuffTmp[2] = (byte)((int)(1+Math.random()*255));
        outBuffTmp[3] = 0;
        outBuffTmp[4] = 0;
        outBuffTmp[5] = (byte)localChannel;
        outBuffTmp[6] = (byte)(sessionID>>16);
        outBuffTmp[7] = (byte)(sessionID>>8);
        outBuffTmp[8] = (byte)(sessionID&0x000000FF);
        outBuffTmp[9] = (byte)255;
        outBuffTmp[10] = (byte)255;
        outBuffTmp[11] = 0;
        outBuffTmp[12] = (byte)messageType;
        outBuffTmp[13] = (byte)dat1;
        outBuffTmp[14] = (byte)dat2;
        outBuffTmp[15] = (byte)dat3;
        outLengthTmp = 13 + ctr;
        return sendFrm(localDir, txBuffer, outBuffTmp, outLengthTmp);
    }

    /**
     * Adds the checksum and queues the frame in txBuffer. Return true means the frame was queued.
     * Direction 0 is tagged with txSocketNo, and direction 1 with the channel from header byte 5.
     * Any other direction queues nothing and returns false.
     */
    public boolean sendFrm(int dir, IpacsMessageBuffer txBuffer, byte[] buff, int length, InetAddress addr, int port) {
     boolean stat = true;

        // A frame left scrambled by an earlier send is unscrambled first, so the checksum is
        // worked out again over plain bytes. Here length-3 equals the count used when scrambling,
        // because length then included the two checksum bytes.
        int EFlags = btoi(buff[1]);
        if ((EFlags&0x80)>0) {
        	int i = length-3;
        	int tmp = EFlags&0xf;
        	encodeOrDecodeIpacsMessage(buff, tmp, i);
        }

		int messageType = btoi(buff[12]);
		int Fseq = btoi(buff[9]);
		Fseq <<= 8;
		Fseq |= btoi(buff[9+1]);
		int channel = btoi(buff[5]);
        int sessionID = btoi(buff[6]);
        sessionID <<= 8;
        sessionID |= btoi(buff[6+1]);
        sessionID <<= 8;
        sessionID |= btoi(buff[6+2]);

		printFrameInfo(4, "sendFrm():-->", buff, length);

		EFlags = btoi(buff[1]);
        if ((EFlags&0x80)==0) {
			// fix crc.
			char berCrc = crc16CsumCalcBuff(dir, buff, length);
			buff[length++] = (byte)(berCrc>>8);
			buff[length++] = (byte)(berCrc&0x00FF);

			// encrypt the message, if encryption is set.
			int i = length-5;
			int tmp = EFlags&0xf;
			if (tmp > 0) encodeOrDecodeIpacsMessage(buff, tmp, i);
        } else {
			length+=2;
        }

        EFlags = btoi(buff[1]);
        if ((EFlags&0x80)>0) printFrameInfo(4, "sendFrm():--> <enc>", buff, length);

		DatagramPacket packet = new DatagramPacket(buff, length, addr, port);
 		if (dir == 0) {
 		    txBuffer.putData(new IpacsDataPacket(
 				dir, packet, txSocketNo));
 		} else if (dir == 1) {
 		    txBuffer.putData(new IpacsDataPacket(
 				dir, packet, channel));
 		} else {
 			stat = false;
 		}
        return stat;
    }

    // Show message source function.
    public String showSource(IpacsDataPacket packet) {
    	if (packet.getDir() == 0) {
		    return " received from: " + packet.getAddress().getHostAddress();
        } else {
		    return " received via serial interface, channel no:" +
		    		packet.getSocketNoOrChannel();
        }
    }

    // Show message that will be sent function.
    public String showSourceAt(IpacsDataPacket packet) {
    	if (packet.getDir() == 0) {
		    return " at address: " + packet.getAddress().getHostAddress()
					+ " port: " + packet.getPort();
        } else {
		    return " at channel no:" +
		    		packet.getSocketNoOrChannel();
        }
    }
    
    /*------------------------------------*/
    /*--- Private functionality below. ---*/
    /*------------------------------------*/
    
    private void prepBuff(int messageType, int ctr,	IpacsProtocolConstants.NODE_MODE nodeMode) {
        // Writes header bytes 0 to 12 into outBuff and sets outLength to 13 + ctr. Any data must
        // already be at offset 13.
        outBuff[0] = (byte)localProtocolVerH;
        outBuff[1] = (byte)(encryptionMode&0x0F);
        outBuff[2] = (byte)((int)(1+Math.random()*255));
        if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER) {
            outBuff[3] = 0;
            outBuff[4] = 0;
        } else {
            // GFlags 0x80 marks a frame as coming from the slave. checkReceivedFrame uses this bit
            // to tell the two directions apart.
            outBuff[3] = (byte)0x80;
            outBuff[4] = (byte)slaveTFlags;
        }
        outBuff[5] = (byte)localChannel;
        outBuff[6] = (byte)(sessionID>>16);
        outBuff[6+1] = (byte)(sessionID>>8);
        outBuff[6+2] = (byte)(sessionID&0x000000FF);
        if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER) {
            // The increment comes before writing, and the value wraps at 15 bits, so 32767 becomes
            // 0.
            MFseq++;
            MFseq &= 0x00007FFF;
            outBuff[9] = (byte)(MFseq>>8);
            outBuff[9+1] = (byte)(MFseq&0x000000FF);
        } else {
            outBuff[9] = (byte)(SFseq>>8);
            outBuff[9+1] = (byte)(SFseq&0x000000FF);
        }
        outBuff[11] = 0;
        outBuff[12] = (byte)messageType;
        outLength = 13 + ctr;
    }

    private boolean sendFrm(int dir, IpacsMessageBuffer txBuffer, byte[] buff,
    						int length) {
       return sendFrm(dir, txBuffer, buff, length, nodeAddress, nodePort);
    }

    /**
     * XOR scrambling of count bytes starting at offset 3. Because XOR undoes itself, the same call
     * both scrambles and unscrambles, and it flips EFlags bit 0x80 each time. Mode 5 XORs every
     * byte with one key from getNewIpacsRandom(2, seed). Modes 1 to 4 draw a new key per byte,
     * each built from the previous one. Mode 0 changes nothing, including the flag.
     */
    private void encodeOrDecodeIpacsMessage(byte[] buff, int encMode, int count) {

        if (encMode > 5) encMode = 5;

        if (encMode > 0) {

        	char seed = 0;
           	// The first seed is header byte 2, which stays unscrambled so the receiver can rebuild
           	// the same keys.
           	seed = (char)(buff[2]&0x00ff);

           	if (encMode == 5) {
                encMode = 2;
                char tmp = getNewIpacsRandom(encMode, seed);
		        for (int i=0;i<count;i++) {
		            buff[3+i] ^= tmp;
                }
	        } else {

		        if (encMode > 4) {
		            encMode = 4;
		        }

		        for (int i=0;i<count;i++) {
		        	char tmp = getNewIpacsRandom(encMode, seed);
		        	seed = tmp;
                    tmp = (char)(buff[3+i]&0x00ff);
		            buff[3+i] =
		            		(byte) (tmp ^ seed);
		        }
	        }

	        // Toggle the encrypted flag.
            buff[1] ^= 0x80;
        }
    }

    /**
     * Direction 0 uses a CRC-16 starting at 0xFFFF, through crc16Calc. Any other direction sums
     * each byte plus one, modulo 65536. For example, bytes 1 and 2 give (1+1)+(2+1) = 5.
     */
    private char crc16CsumCalcBuff(int dir, byte[] buff, int length) {
        char crcCsum;

        if (dir == 0) {
            crcCsum = 0xFFFF;
        } else {
            crcCsum = 0;
        }

        for (int i=0;i<length;i++) {
            if (dir == 0) {
		        crcCsum = crc16Calc(crcCsum, (char)(buff[i]&0x00ff));
		    } else {
                crcCsum += (char)(buff[i]&0x00ff);
                crcCsum++;
            }
        }
        return crcCsum;
    }

    // Seed starts as byte 2 of the frame.
  	private char getNewIpacsRandom(int encMode, char seed) {
        // Runs eight rounds on the seed. Each round shifts it left within 8 bits, sets the low bit
        // to the parity of bits 7 to 1 of the seed masked by the mode's first table entry, and
        // subtracts the mode's second table entry modulo 256. encMode must be 1 to 4 to index the
        // tables, and modes 3 and 4 XOR the result once more. The result is always 0 to 255.
        char[] polTab = {(char)0x5C, (char)0x86, (char)0x35, (char)0xC4};
        char[] offTab = {(char)0x50, (char)0xC0, (char)0xBF, (char)0x12};
        encMode--;
        for (int i=0;i<8;i++) {
            char n2 = (char)(seed & polTab[encMode]);
             char n3 = 0x80;
            seed <<= 1;
            seed &= 0xff;
            for (int j=1;j<8;j++) {
                if ((n2&n3)>0) seed ^= 0x01;
                n3 >>= 1;
            }
            seed -= offTab[encMode];
            seed &= 0xff;
        }
        if (encMode > 1) {
	        seed ^= 0xa1;
    	}
        return seed;
	}
	
    private char crc16Calc(char crc, char ch) {
        final char POLY = 0x1021;
        char tmp;
        int i;
        char crcPrev = crc;
        // Takes the byte least significant bit first. Each step XORs the low bit of the CRC with
        // the data bit, shifts the CRC right, and XORs in POLY when that bit was 1.
        for (i=0;i<8;i++) {
            ch &= 0x00ff;
            tmp = (char)(crcPrev^ch);
            crcPrev >>= 1;
            if ((tmp&1)>0) {
                crcPrev ^= POLY;
            }
            ch >>= 1;
        }
        crc = crcPrev;
        return crc;
    }

    /**
     * Reads the header fields in the layout prepBuff writes and reads the last two bytes as the
     * checksum. Data under 100 bytes is listed in full. The callers in this class pass level 4,
     * which log() drops.
     */
    private void printFrameInfo(int debugLevel, String str, byte[] buff, int length) {
    	String outStr = str;
        int dataLength = length-13;

        outStr += " Len: "+length;
        outStr += " Ver: "+btoi(buff[0]);
        outStr += " EFlags: "+ byteToHex(buff[1]);
        outStr += " EncIndex: "+btoi(buff[2]);
        outStr += " GFlags: "+ byteToHex(buff[3]);
        outStr += " TFlags: "+ byteToHex(buff[4]);
        outStr += " Chan: "+btoi(buff[5]);

        int sessionID = btoi(buff[6]);
        sessionID <<= 8;
        sessionID |= btoi(buff[6+1]);
        sessionID <<= 8;
        sessionID |= btoi(buff[6+2]);
        outStr += " SessID: "+sessionID;

        int Fseq = btoi(buff[9]);
        Fseq <<= 8;
        Fseq |= btoi(buff[9+1]);
        outStr += " Fseq: " + Fseq;

        outStr += " PadCtr: " + btoi(buff[11]);
        outStr += " MType: " + btoi(buff[12]);
        
        if (dataLength > 0) {
	        if (dataLength < 100) {
	        	outStr += " Data:";
	            for (int i=0;i<dataLength;i++) {
	                outStr += " "+btoi(buff[13+i]);
	            }
	        } else {
				outStr += " Data: >100 bytes";
	        }
        } else {
            	outStr += " Data: None";
        }

        int crc = btoi(buff[length-2]);
        crc <<= 8;
        crc |= btoi(buff[length-1]);
        outStr += " Crc: "+crc;
        
        log(debugLevel, outStr);
    }
    
    private String byteToHex(byte b) {
    	char[] hextab = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 
        		'B', 'C', 'D', 'E', 'F'};
    	String str = "0x";
    	// The masks remove the sign extension of negative bytes, so -1 gives "0xFF".
    	str += hextab[(b>>4)&0xf];
    	str += hextab[b&0xf];
    	return str; 
    }

   	private void log(int level, String str) {
   		// Only levels 0 and 1 reach the logger. The level 4 to 6 trace calls in this class produce
   		// no output.
   		if (level <= 1)
   		{
   			logger.debug(debugStr+" TransmissionControlLayer: "+str);
   		}
    }	
}
