package se.dravavia.dm80.ipacsclient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import se.dravavia.dm80.common.logger.SttLogger;

/*
 * This class stubs the Ipacs transmission control layer of the IPACS protocol.
 */
class IpacsTransmissionControlLayer {
	private final SttLogger logger;
	private final String debugStr;

	private final int localProtocolVerH;
	private final int encryptionMode;
	private final int localChannel;
	private final InetAddress nodeAddress;
	private final DatagramSocket socket;
	private final byte[] outBuff;

	private int nodePort;
	private int outLength;
	private int sessionID;
	private int MFseq;
	private int SFseq;
	private int slaveTFlags;
	private int lastReceivedMessageType;
	private int lastUsedInitialFseq;

	
	public IpacsTransmissionControlLayer (SttLogger logger, String debugStr, int protocolVerH, int localChannel, InetAddress nodeAddress, int nodePort, DatagramSocket socket) {
		this.logger = logger;
		this.debugStr = debugStr;
		this.localProtocolVerH = protocolVerH;
		this.localChannel = localChannel;
		this.nodeAddress = nodeAddress;
		this.nodePort = nodePort;
		this.socket = socket;
		this.MFseq = 65535;
		this.SFseq = 65535;
		this.slaveTFlags = IpacsProtocolConstants.DEFAULT_TFLAGS;
		this.encryptionMode = IpacsProtocolConstants.IPACS_DEFAULT_ENCRYPTION_MODE;
		this.lastReceivedMessageType = 0;
		this.lastUsedInitialFseq = 65535;
		this.outBuff = new byte[IpacsProtocolConstants.IPACS_TX_BUFFER_SIZE];
	}

	/**
	 * Changes the port of the node that frames are sent to and accepted from.
	 * @param nodePort The new node port
	 */
	public void setNodePort(int nodePort) {
		this.nodePort = nodePort;
	}


	/**
	 * Converts a byte to a char in a way making sure the output is inside of the
	 * valid range also from negative input numbers (since a byte is signed).
	 */
	public int btoi (byte b) {
		return (char) (b & 0xFF);
	}

	
	/**
	 * @param packet The data to process
	 * @param ipacsNodeMode Running as master or slave?
	 * @return true if packet can be accepted, otherwise false
	 */
	public boolean checkReceivedFrame (DatagramPacket packet, IpacsProtocolConstants.NODE_MODE ipacsNodeMode) {
		byte[] buff = packet.getData();
		int length = packet.getLength();
 
		
		// Dump encrypted messages as received, before they are decrypted.
		final int incomingEFlags = btoi(buff[1]);
		if ((incomingEFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0) {
			printFrameInfo("checkReceivedFrame():<-- <enc>",buff,length);
		}

		if (length < IpacsProtocolConstants.IPACS_MIN_FRAME_LENGTH) {
			return false;
		}

		final int incomingProtocolVerH = btoi(buff[0]);

		if (incomingProtocolVerH > localProtocolVerH) {
			return false;
		}

		// Decode message buffer, if encrypted.
		// Encoding and decoding are the same operation for IPACS.
		if ((incomingEFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0) {
			int i = length - 5;
			int tmp = incomingEFlags & IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			encodeOrDecodeIpacsMessage(buff,tmp,i);
		}
		
		printFrameInfo("checkReceivedFrame():<--",buff,length);

		// Calculate and verify CRC value.
		char inCrc = (char) (buff[length-2] & 0xFF);
		inCrc <<= 8;
		inCrc |= (char) (buff[length-1] & 0xFF);
		
		char berCrc = crc16CalcBuff(buff,length-2);
		if(berCrc != inCrc) {
			return false;
		}

		int incomingChannel = btoi(buff[5]);

		int incomingFseq = btoi(buff[9]);
		incomingFseq <<= 8;
		incomingFseq |= btoi(buff[10]);
		
		int incomingGFlags = btoi(buff[3]);
		int incomingTFlags = btoi(buff[4]);	// To control slave errors
		int incomingMessageType = btoi(buff[12]);

		if (incomingChannel != localChannel) {
			// The channel number does not match so don't care about the frame
			return false;
		}

		// Now check if the source IP address and source port
		// match the same of the node. If not: discard frame.
		if (!packet.getAddress().equals(nodeAddress)) {
			return false;
		}
		if (packet.getPort() != nodePort) {
			return false;
		}

		/////////////////////////////////////////
		// Packet can be accepted to some extent:
		/////////////////////////////////////////

		switch (ipacsNodeMode) {
			case IPACS_SLAVE:
				// Am slave (receiving from master)
				// Handle and react on frame:
				// Check that flag is "not a response":
				if ((incomingGFlags & IpacsProtocolConstants.GFLAG_RESPONSE) != 0) {
					// This is a response which a slave should discard
					return false;
				}

				// Calculate Fseq difference between received and last processed/responded-to frame
				int seqDiff;
				if (incomingFseq >= SFseq) {
					seqDiff = (char) (incomingFseq - SFseq);
				}
				else {
					// Incoming seq has wrapped over from last possible FSeq = 32767:s value...
					seqDiff = (char) ((32768-SFseq)+incomingFseq);
				}

				// A connect request is accepted regardless of the Fseq difference,
				// as long as its Fseq differs from the one of the last accepted connect request:
				if ((incomingMessageType == IpacsProtocolConstants.IPACS_REQ_CONNECTION) && (incomingFseq != this.lastUsedInitialFseq)) {
					// A (perhaps) reconnect...
				}
				else
				// Usual behaviour from now:
				if ((incomingMessageType == IpacsProtocolConstants.IPACS_REQ_CONNECTION) || (seqDiff < 1) || (seqDiff > 256)) {
					if (seqDiff == 0) {
						// Equal! The master repeats a request, so respond with the same ACK
						// (or whatever) once more:
						if (incomingMessageType == lastReceivedMessageType) {
							// Send earlier answer once more to master:
							sendFrm(socket, outBuff, outLength);
							return false;
						}
						// Matching Fseq but differing requests make us discard the request, no additional answers...
						return false;
					}
					else {
						// Received Fseq is outside of the range 1..256...
						return false;
					}
				}

				// Message accepted
				// Store received Fseq, message type, and session ID
				lastReceivedMessageType = incomingMessageType;
				SFseq = incomingFseq;

				// Remember the Fseq of the last accepted connect request:
				if (incomingMessageType == IpacsProtocolConstants.IPACS_REQ_CONNECTION) {
					lastUsedInitialFseq = incomingFseq;
				}

				sessionID = btoi(buff[6]);
				sessionID <<= 8;
				sessionID |= btoi(buff[7]);
				sessionID <<= 8;
				sessionID |= btoi(buff[8]);

				// Keep track of TFlags for generating response
				slaveTFlags = incomingTFlags;
				break;

			case IPACS_MASTER:
				// Am master (receiving from slave)
	
				// Check that flag is response
				if ((incomingGFlags & IpacsProtocolConstants.GFLAG_RESPONSE) == 0) {
					// This is a request which a busy master should discard
					return false;
				}
				// Check session ID and Fseq 
				int incomingSessionID = btoi(buff[6]);
				incomingSessionID <<= 8;
				incomingSessionID |= btoi(buff[7]);
				incomingSessionID <<= 8;
				incomingSessionID |= btoi(buff[8]);
				
				if (incomingSessionID != sessionID) {
					// Session ID does not match with master's session ID
					return false;
				}
				if (incomingFseq != MFseq) {
					// Fseq does not match the one last transmitted by the master
					return false;
				}
				// Otherwise OK (Don't change MFseq here as it is stored at transmit time)
				break;

			default:
				return false;
		} // switch
		return true;
	}

	/**
	 * The message buff is encrypted (if not encrypted) or decrypted (if already encrypted) in
	 * the following way: First the encMode is checked. If higher than defined, it is reset
	 * to the maximum value which is 5. Further, if it is bigger than 0 it means that the message is encoded with
	 * encMode. Byte 2 of the message is used as random seed. If encMode
	 * is 5, a single value is generated with mode 2 and XOR:ed onto every byte.
	 * If encMode is between 1 and 4, the seed is iterated for every byte and the random sequence will
	 * evolve normally. Finally the encryption flag is toggled.
	 * @param buff The message buffer
	 * @param encMode The encryption mode
	 * @param count Number of bytes to process starting at byte 3
	 */
	private void encodeOrDecodeIpacsMessage (byte buff[], int encMode, int count) {
		char tmp, seed;
		if (encMode > IpacsProtocolConstants.IPACS_DEFAULT_ENCRYPTION_MODE) {
			encMode = IpacsProtocolConstants.IPACS_DEFAULT_ENCRYPTION_MODE;
		}
		if (encMode > 0) {
			seed = (char) (buff[2] & 0xFF);
			if (encMode == 5) {
				encMode = 2;
				tmp = getNewIpacsRandom (encMode, seed);
				for (int i=0; i<count; i++) {
					buff[3+i] ^=  tmp;
				}
			}
			else {
				if (encMode > 4) {
					encMode = 4;
				}
				for (int i=0; i<count; i++) {
					tmp = getNewIpacsRandom(encMode, seed);
					seed = tmp;
					tmp = (char) (buff[3+i] & 0xFF);
					buff[3+i] = (byte) (tmp ^ seed);
				}
			}
			// Change the encrypt flag:
			buff[1] ^= 0x80;
		}
	}
	
	/**
	 * Calculates a 16-bit CRC value given a buffer of bytes
	 * @param buff The given byte buffer
	 * @param length Number of bytes in the buffer
	 * @return The calculated 16-bit value
	 */
	private char crc16CalcBuff (byte[] buff, int length) {
		boolean mode = true;
		char crc;
		if (mode) {
			crc = (char) 0xFFFF;
		} else {
			crc = 0;
		}
		for (int i=0; i<length; i++) {
			if (mode) {
				crc = crc16Calc (crc, (char) (buff[i] & 0xFF));
			}
			else {
				crc += (char) (buff[i] & 0xFF);
				crc += 1;
			}
		}
		return crc;
	}

	
	/**
	 * Prepares and transmits a reply frame with data and in slave mode
	 * @param socket The socket to send on
	 * @param messageType The type of the transmitted message
	 * @param ctr Counter of data bytes to put in the message starting from dat1
	 * @param dat1 the first data byte to put in the prepared transmit frame.
	 * @param dat2 the second data byte to put in the prepared transmit frame.
	 * @param dat3 the third data byte to put in the prepared transmit frame.
	 * @return 'true' if sending was okay otherwise 'false'.
	 */
	public boolean prepAndSendReplyToMaster (DatagramSocket socket, int messageType, int ctr, int dat1, int dat2, int dat3) {
		boolean stat;

		outBuff[13] = (byte) dat1;
		outBuff[14] = (byte) dat2;
		outBuff[15] = (byte) dat3;
		prepBuff (messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		stat = sendFrm (socket, outBuff, outLength);
		return stat;
	}		
	
	
	/**
	 * Prepares and transmits a reply frame without additional data
	 * @param socket The socket to send on
	 * @param messageType The type of the transmitted message
	 * @return 'true' if sending was okay otherwise 'false'.
	 */		
	public boolean prepAndSendReplyToMaster (DatagramSocket socket, int messageType) {
		boolean stat;

		prepBuff (messageType, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		stat = sendFrm (socket, outBuff, outLength);
		return stat;
	}		

	/**
	 * Prepares and transmits a reply message with data in slave mode
	 * @param socket The socket to send on
	 * @param messageType The type of the transmitted message
	 * @param ctr Counter of data bytes to put in the message from buff
	 * @param buff The data buffer to put into the message
	 * @return 'true' if sending was okay otherwise 'false'.
	 */
	public boolean prepAndSendBuffReplyToMaster (DatagramSocket socket, int messageType, int ctr, byte buff[]) {
		boolean stat;

		if (ctr > IpacsProtocolConstants.IPACS_MAX_TX_DATA_SIZE) {
			return false;
		}
		
		for (int i=0; i<ctr; i++) {
			outBuff[13+i] = buff[i];
		}
		
		prepBuff (messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		stat = sendFrm (socket, outBuff, outLength);
		return stat;
	}
	
	
	/**
	 * This method prepares and transmits an unsolicited message from the current node
	 * to the node address/port.
	 * @param messageType The type of the transmitted message (RCG codes)
	 * @param ctr Number of parameter bytes to put in the message starting from dat1
	 * @param dat1 The first parameter byte to put in the prepared transmit buffer.
	 * @param dat2 The second parameter byte to put in the prepared transmit buffer.
	 * @param dat3 The third parameter byte to put in the prepared transmit buffer.
	 * @param nodeMode Selects which sendFrm method is used
	 * @return 'true' if sending was okay otherwise 'false'.
	 */		
	public boolean prepAndSendUnsolicitedMessage (int messageType, int ctr, int dat1, int dat2, int dat3, 
		IpacsProtocolConstants.NODE_MODE nodeMode) {
		
		byte[] outBuffTmp = new byte[IpacsProtocolConstants.IPACS_TX_BUFFER_SIZE];
		int outLengthTmp;

		// Compose the frame in a separate buffer, leaving outBuff untouched:
		
		outBuffTmp[0] = (byte)localProtocolVerH;
		outBuffTmp[1] = (byte)(encryptionMode & 0xF);
		// Our default random key for encryption:
		outBuffTmp[2] = (byte)(1+Math.random()*255);
		
		// Response flag and TFlags are cleared:
		outBuffTmp[3] = 0;
		outBuffTmp[4] = 0;	// Bits to signal missing parts or messages, TFlags.

		outBuffTmp[5] = (byte)localChannel;
		outBuffTmp[6] = (byte)(sessionID >> 16);
		outBuffTmp[7] = (byte)(sessionID >> 8);
		outBuffTmp[8] = (byte)(sessionID & 0xFF);
		outBuffTmp[9] = (byte)0xFF; // The highest possible fSeq
		outBuffTmp[10] = (byte)0xFF;

		outBuffTmp[11] = (byte)0; // Number of padding bytes = 0
		outBuffTmp[12] = (byte)messageType;
		outBuffTmp[13] = (byte)dat1;
		outBuffTmp[14] = (byte)dat2;
		outBuffTmp[15] = (byte)dat3;
	
		outLengthTmp = 13+ctr;

		// Now all data fields are set, so make the UDP frame and fire it off to the IP address and port of the Node:
		if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE) {
			return sendFrm (socket, outBuffTmp, outLengthTmp);
		}
		else {
			// Master mode:
			return sendFrm (outBuffTmp, outLengthTmp);
		}
	}

	
	/**
	 * Prepares frame for slave or master mode
	 * @param messageType The type of the transmitted message
	 * @param ctr counter of data bytes to put in the message
	 * @param nodeMode Whether the frame is prepared as master or slave
	 */
	private void prepBuff (int messageType, int ctr, IpacsProtocolConstants.NODE_MODE nodeMode) {
		outBuff[0] = (byte)localProtocolVerH;
		outBuff[1] = (byte)(encryptionMode & 0xF);
		// Our default random key for encryption:
		outBuff[2] = (byte)(1+Math.random()*255);
		
		// Flag 'response' and TFlags and so on vary depending on whether we are master or slave:
		if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER) {
			// Master mode:
			outBuff[3] = 0; // For a Master, the response flag is cleared.
			outBuff[4] = 0; // For a Master, the TFlags are zero.
		}
		else {
			// Slave mode:
			outBuff[3] = (byte)0x80; // The response flag.
			outBuff[4] = (byte)slaveTFlags;	// Bits to signal missing parts or messages, TFlags.
		}

		outBuff[5] = (byte)localChannel;
		outBuff[6] = (byte)(sessionID >> 16);
		outBuff[7] = (byte)(sessionID >> 8);
		outBuff[8] = (byte)(sessionID & 0xFF);

		
		// fSeq number depends on mode:
		// For a master used when issuing a request and expected from the
		// slave in the reply frame to verify.
		// For slave the Fseq of the last accepted frame from the master is echoed.
		if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER) {
			// Master mode:
			MFseq++;
			MFseq &= 0x7FFF;
			outBuff[9] = (byte)(MFseq >> 8);
			outBuff[10] = (byte)(MFseq & 0xFF);
		}
		else {
			// Slave mode:
			outBuff[9] = (byte)(SFseq >> 8);
			outBuff[10] = (byte)(SFseq & 0xFF);
		}

		outBuff[11] = 0; // Number of padding bytes = 0
		outBuff[12] = (byte)messageType;

		outLength = 13+ctr; // +crc done at transmit time by the sendFrm method...
	}

	/**
	 * Prepares the given frame for transmission without sending it on any socket
	 * @param buff The given buffer
	 * @param length The number of bytes starting from byte 0 in buff.
	 * @return Always 'true'.
	 */
	private boolean sendFrm (byte[] buff, int length) {
		boolean stat = true;
		int incomingEFlags;
		int i, tmp;
		
		// If the buffer is already encrypted, decrypt it before CRC calculation:
		int EFlags = btoi(buff[1]);
		if ((EFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0) {
			i = length - 3;
			tmp = EFlags & IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			logger.debug("sendFrm(): Decrypting message buffer" + " to: " + nodeAddress.getHostAddress() + " Enc mode is: " + tmp);
			encodeOrDecodeIpacsMessage(buff, tmp,i);
		}

		// Some variables needed for info after sending:
		int messageType = btoi(buff[12]);
		int Fseq = btoi(buff[9]);
		Fseq <<= 8;
		Fseq |= btoi(buff[10]);
		int sessionID = btoi(buff[6]);
		sessionID <<= 8;
		sessionID |= btoi(buff[7]);
		sessionID <<= 8;
		sessionID |= btoi(buff[8]);

		// Dump here and NOT after crc:	
		printFrameInfo("sendFrm():-->", buff, length);

		// Calculate and add CRC value unless message is encrypted:
		incomingEFlags = btoi(buff[1]);
		if ((incomingEFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) == 0) {
			char berCrc = crc16CalcBuff(buff,length);
			buff[length++] = (byte)(berCrc>>8); // Crc checksum's high part
			buff[length++] = (byte)(berCrc&0xFF); // Crc checksum's low part
			logger.debug("sendFrm(): Adding crc: " + ((int)berCrc) + " to outgoing frame. Target node is: " + nodeAddress.getHostAddress());
			// Check if data should be encrypted. If so, do it here, after CRC calculation:
			i = length - 5;
			tmp = incomingEFlags & IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			if (tmp > 0) {
				logger.debug("sendFrm(): Encrypting message" + " to: " + nodeAddress.getHostAddress() +" Enc mode is: " + tmp);
				encodeOrDecodeIpacsMessage (buff,tmp,i);
			}
		}
		else {
			// If message is encrypted, add crc length although no real crc bytes have been added.
			length += 2;
		}

		// Give confirmation to console
		incomingEFlags = btoi(buff[1]);
		if ((incomingEFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0) {
			printFrameInfo("sendFrm():--> <enc>", buff, length);
		}
		
		// Note that the following constructor creates a DatagramPacket object with an internal (shared)
		// buff variable, so we cannot modify the buff variable after this!
		DatagramPacket packet = new DatagramPacket(buff, length, nodeAddress, nodePort);
		logger.debug("sendFrm(): Sending frame type: " + messageType + " Fseq: " + Fseq + " SessionID: " + sessionID + " to :" 
				+ packet.getAddress().getHostAddress() + ", target port: " + packet.getPort());

		return stat;
	} // end sendFrm() for Master
		

	/**
	 * Transmits the prepared frame using the given socket
	 * @param socket The socket to send on
	 * @param buff The given buffer
	 * @param length The number of bytes to transmit starting from byte 0 in buff.
	 * @return 'true' if sending was okay otherwise 'false'.
	 */
	private boolean sendFrm (DatagramSocket socket, byte[] buff, int length) {
		boolean stat = true;
		int incomingEFlags;
		int i, tmp;
		
		// If the buffer is already encrypted, decrypt it before CRC calculation:
		int EFlags = btoi(buff[1]);
		if ((EFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0) {
			i = length - 3;
			tmp = EFlags & IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			logger.debug("sendFrm(): Decrypting message buffer" + " to: " + nodeAddress.getHostAddress() + " Enc mode is: " + tmp);
			encodeOrDecodeIpacsMessage(buff, tmp,i);
		}

		// Some variables needed for info after sending:
		int messageType = btoi(buff[12]);
		int Fseq = btoi(buff[9]);
		Fseq <<= 8;
		Fseq |= btoi(buff[10]);
		int sessionID = btoi(buff[6]);
		sessionID <<= 8;
		sessionID |= btoi(buff[7]);
		sessionID <<= 8;
		sessionID |= btoi(buff[8]);

		// Dump here and NOT after crc:	
		printFrameInfo("sendFrm():-->", buff, length);

		// Calculate and add CRC value unless message is encrypted:
		incomingEFlags = btoi(buff[1]);
		if ((incomingEFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) == 0) {
			char berCrc = crc16CalcBuff(buff,length);
			buff[length++] = (byte)(berCrc>>8); // Crc checksum's high part
			buff[length++] = (byte)(berCrc&0xFF); // Crc checksum's low part
			logger.debug("sendFrm(): Adding crc: " + ((int)berCrc) + " to outgoing frame. Target node is: " + nodeAddress.getHostAddress());
			// Check if data should be encrypted. If so, do it here, after CRC calculation:
			i = length - 5;
			tmp = incomingEFlags & IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			if (tmp > 0) {
				logger.debug("sendFrm(): Encrypting message" + " to: " + nodeAddress.getHostAddress() +" Enc mode is: " + tmp);
				encodeOrDecodeIpacsMessage (buff,tmp,i);
			}
		}
		else {
			// If message is encrypted, add crc length although no real crc bytes have been added.
			length += 2;
		}

		// Give confirmation to console
		incomingEFlags = btoi(buff[1]);
		if ((incomingEFlags & IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0) {
			printFrameInfo("sendFrm():--> <enc>", buff, length);
		}
		
		// Note that the following constructor creates a DatagramPacket object with an internal (shared)
		// buff variable which is used when sending, so we cannot modify the buff variable after this!
		DatagramPacket packet = new DatagramPacket(buff, length, nodeAddress, nodePort);
		logger.debug("sendFrm(): Sending frame type: " + messageType + " Fseq: " + Fseq + " SessionID: " + sessionID + " to :" 
				+ packet.getAddress().getHostAddress() + ", target port: " + packet.getPort());

		try {
			socket.send(packet);
		}
		catch(IOException ex){
			logger.debug("sendFrm(): Failed to transmit on socket. Error:"+ex.getMessage());
			stat = false;
		}

		return stat;
	} // end sendFrm() for socket
	

	/**
	 * Generates a random character given the last one as input.
	 * @param encMode random option ranging from 1 to 4
	 * @param seed the old byte/character used as seed
	 * @return the new byte/character that becomes a new seed
	 */
	private char getNewIpacsRandom (int encMode, char seed) {
		char[] polTab = {92,134,53,196};
		char[] offTab = {80,192,191,18};
		char tmp1, tmp2;
		int i, j;
		encMode = encMode-1;
		for (j=0; j<8; j++) {
			tmp1 = polTab[encMode];
			tmp1 &= seed;
			tmp2= 128;
			seed <<= 1;
			seed &= 255;
			for (i=1; i<8; i++) {
				if ((tmp1 & tmp2) > 0) {
					seed ^= 1;
				}
				tmp2 >>= 1;
			}
			seed = (char) (seed - offTab[encMode]);
			seed &= 0xFF;
		}
		if (encMode > 1) {
			seed ^= 0xA1;
		}
		return seed;
	}


	/**
	 * Calculates a CRC value based on entered 16-bit data (the given crc value is
	 * updated to include ch though).
	 * @param crc The input 16-bit value to update with the given character
	 * @param ch The character to use in the calculation of the crc value
	 * @return A 16-bit readings of the calculated value
	 */
	private char crc16Calc (char crc, char ch) {
		final char POLY = 0x1021;
		
		for (int i = 0; i < 8; i++) {
			ch &= 0xFF;		
			char tmp = (char) (crc ^ ch);
			crc >>= 1;

			if((tmp & 1) > 0) {
				crc ^= POLY;
			}

			ch >>= 1;
		}

		return (crc);
	}

	
	private void printFrameInfo(String prefix,byte[] buff,int length) {
		StringBuilder outStr = new StringBuilder(prefix);
		int dataLength = length - 13;	// 13 header bytes
		outStr.append(" Len: ").append(length);
		outStr.append(" Ver: ").append(btoi(buff[0]));
		outStr.append(" EFlags: ").append(byteToHex(buff[1]));
		outStr.append(" EncIndex: ").append(btoi(buff[2]));
		outStr.append(" GFlags: ").append(byteToHex(buff[3]));
		outStr.append(" TFlags: ").append(byteToHex(buff[4]));
		outStr.append(" Chan: ").append(btoi(buff[5]));
		int sessionID = btoi(buff[6]);
		sessionID <<= 8;
		sessionID |= btoi(buff[7]);
		sessionID <<= 8;
		sessionID |= btoi(buff[8]);
		outStr.append(" SessID: ").append(sessionID);
		int Fseq = btoi(buff[9]);
		Fseq <<= 8;
		Fseq |= btoi(buff[10]);
		outStr.append(" Fseq: ").append(Fseq);
		outStr.append(" PadCtr: ").append(btoi(buff[11]));
		outStr.append(" MType: ").append(btoi(buff[12]));
		
		if (dataLength > 0) {
			outStr.append(" Data:");
			
			for (int i=0;i<dataLength;i++) {
				outStr.append(" ").append(btoi(buff[13+i]));
			}
		} else {
			outStr.append(" Data: None");
		}
		int crc = btoi(buff[length-2]);
		crc <<= 8;
		crc |= btoi(buff[length-1]);
		outStr.append(" Crc: ").append(crc);
		logger.debug(outStr.toString());
	}

	private String byteToHex(byte b) {
		char[] hextab  = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		String hex = "0x"+hextab[(b>>4)&0x0F];
		hex += hextab[b&0x0F];
		return hex; 
	}
	
}

// end of class IpacsTransmissionControlLayer
