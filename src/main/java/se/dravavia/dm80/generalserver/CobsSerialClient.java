/*
 * Drives a serial link to a call switch on its own thread, polling for incoming frames and sending
 * queued outgoing frames. sendPagerMessage builds a framed, checksummed pager request and only
 * adds it to txQueue. The thread started by start() loops in doWork: each pass first polls for
 * incoming frames with ENQ '1', which are parsed into call events for the listener. If the queue
 * is not empty, it then asks the switch with ENQ '2' whether it is ready and writes the head
 * frame. A frame leaves the queue only after the switch acknowledges it. An IOException in a pass
 * closes and reopens the port, and stop() ends the loop after the current pass.
 */
package se.dravavia.dm80.generalserver;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Properties;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.logger.SttLogger;

public class CobsSerialClient implements Runnable {

	/**
	 * Used as a sentinel: readMessage throws an SttException carrying this text, and
	 * handleCobsMsgsToUs compares the message by equality to end its read loop.
	 */
	static String NO_MORE_MESSAGES = "No more messages";
	protected String COBS_SERIAL_PORT;
	/**
	 * Reads cobsConf.xml from the working directory in Java properties XML format; getProperty
	 * yields null if the COBS_SERIAL_PORT key is absent.
	 */
	public CobsSerialClient(CobsEventListener listener) throws IOException {
		this.listener = listener;

		Properties prop = new Properties();
		String propertyFile = "cobsConf.xml";
		FileInputStream fis = new FileInputStream(propertyFile);
		try {
			prop.loadFromXML(fis);
		} finally {
			fis.close();
		}
		COBS_SERIAL_PORT = prop.getProperty("COBS_SERIAL_PORT");
		
		prop = null;
		fis.close();
		fis=null;
		log.info("Startup Cobs parameters:");
		log.info("COBS_SERIAL_PORT = " + COBS_SERIAL_PORT);
	}
	
	CobsEventListener listener = null;
	/**
	 * Field initializers run before the constructor body, so log is already set when the
	 * constructor logs.
	 */
	SttLogger log = SttLogger.getLogger(CobsSerialClient.class);
	/**
	 * Volatile because stop() is called from another thread, while the serial thread reads the
	 * flag on each pass.
	 */
	volatile boolean isStopped = false;
	SerialPort serialPort = null;
	InputStream in = null;
	OutputStream out = null;
	/**
	 * Holds frames waiting to be sent; the head stays queued until the switch acknowledges it, so
	 * a failed send is retried on the next pass.
	 */
	LinkedList<CobsMessage> txQueue = new LinkedList<CobsSerialClient.CobsMessage>();


	static final byte NUL = 0;
	static final byte SOH = 1;
	static final byte ETX = 3;
	static final byte EOT = 4;
	static final byte ENQ = 5;
	static final byte ACK = 6;
	static final byte NAK = 21;
	static final byte DLE = 0x10;
	static final byte ETB = 0x17;
	static final byte RS = 0x1e;
	static final byte SP = 0x20;
	static final byte ESC = 0x1b;

	public String getPortName() {
		return COBS_SERIAL_PORT;
	}

	/**
	 * Each call starts a new thread running this object's loop.
	 */
	public void start() {
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Only sets the flag; the port is closed later by the serial thread, after its current pass
	 * and the shutdown waits in endCommunication.
	 */
	public void stop() {
		isStopped = true;
	}

	/**
	 * Frame layout: five header bytes, the NUL-terminated destination, up to 29 text bytes, two
	 * NULs, the alert settings, and a DLE RS trailer followed by the checksum byte.
	 */
	public void sendPagerMessage(String destinationPhoneNumber, String message,
			boolean alarm) {
		String destination = "";
		log.debug("SendPagerMessage(" + destinationPhoneNumber + ","
				+ message);
		// Keeps only the characters before the first comma, so "123,456" sends to "123"; with a
		// leading comma the kept part is empty and the whole string is used.
		if ((destinationPhoneNumber.contains(","))) {
			char[] digits = destinationPhoneNumber.toCharArray();
			for (int j = 0; j < destinationPhoneNumber.length(); j++) {

				if (destinationPhoneNumber.charAt(j) != ',')
					destination += destinationPhoneNumber.charAt(j);
				else {
					j = destinationPhoneNumber.length();
				}
			}
			log.debug("SendPagerMessage TRUE " + destination);
		}

		// Assamble the payload.
		byte setupspec1 = 0x05;
		byte setupspec2 = 0x0f;
		byte setupspec3 = 0x00;
		byte alertPattern = 0x01;
		byte alertTone;
		byte alertTimeout = 0x3c;
		byte displayTimeout = 0x00;

		// The two variants differ in setup spec 1, alert tone and alert timeout.
		if (alarm) {
			alertTone = 0x0c;
		} else {
			alertTone = 0x07;
			setupspec1 = 0x02;
			setupspec2 = 0x0f;
			setupspec3 = 0x00;
			alertPattern = 0x01;
			alertTone = 0x07;
			alertTimeout = 0x01;
			displayTimeout = 0x00;

		}
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		try {
			// Byte 3 is written as 0x00 and overwritten below with the frame length.
			dataStream.write(new byte[] { 0x00, 0x21, 0x20, 0x00, setupspec1 });
			// Destination phone number
			dataStream.write((destination.isEmpty() ? destinationPhoneNumber : destination).getBytes());
			dataStream.write((byte)0x00);

	
			// Text of 30 or more characters is cut to its first 29, so a 40-character text sends
			// 29; each character becomes one ISO-8859-1 byte.
			int messageLen = message.length() >= 30 ? 29 : message.length();
			dataStream.write(message.substring(0, messageLen).getBytes(
					"ISO-8859-1"));
			dataStream.write((byte)0x00);
			dataStream.write((byte)0x00);

			dataStream.write(setupspec2); // Setup spec 2.
			dataStream.write(setupspec3); // Setup spec 3.

			dataStream.write(alertPattern); // Alert pattern.

			dataStream.write(alertTone); // Alert tone.
			dataStream.write(alertTimeout); // Alert
			// timeout.

			dataStream
					.write(displayTimeout); // Display Timeout

			dataStream.write((byte)0x00);// SetupSpec 5

			dataStream.write(DLE); // DLE
			dataStream.write(RS);
			dataStream.write((byte)0x00);

			// The length byte excludes the first four bytes: destination "12345" with text "Hi"
			// gives a 25-byte frame, so byte 3 becomes 21.
			byte[] data = dataStream.toByteArray();
			
			// Calculate length
			data[3] = (byte) (data.length - 4);
			
			// Calculate BCC

			byte bcc = 0;
			// Sums bytes 1 to length-5 with 8-bit wraparound; byte 0 and the final zero before DLE
			// are both 0x00, so the result equals the sum of every byte before the trailer.
			for (int i = 1; i < data.length - 4; i++) {
				bcc += data[i];
			}

			data[data.length - 1] = bcc;

			// Locked because this runs on the caller's thread while the serial thread peeks and
			// polls the queue.
			synchronized (txQueue) {
				txQueue.add(new CobsMessage(data));
			}
		} catch (IOException ex) {
			log.error("Failed to assemble the pager message.", ex);
		}
		log.debug("Sent message");
	}

	

	/**
	 * Any exception escaping the loop is logged and ends the thread, with no reconnect.
	 */
	@Override
	public void run() {
		try { 
			doWork();
		} catch (Exception e) {
			log.error(e);
		}
	} /* end run() */
	
	private void doWork() {
		/* Open the serial port connecting us to the COBS switch and start the RX loop */
		setupCommunication();
		boolean readChannelInfo = false;
		while(!isStopped) {
			try {
				
				// Incoming frames are drained before any outgoing frame is sent on each pass.
				handleCobsMsgsToUs();
				
				int queueSize;
				CobsMessage head;
				// Size and head are read together under the lock so they describe the same queue
				// state.
				synchronized (txQueue) {
					queueSize = txQueue.size();
					head = txQueue.peek();
				}
				if (queueSize > 0) {
					log.debug("queue-size:" + queueSize);
					log.debug(head.toString());
					boolean cobsIsReadyToReceiveMsg = AskCobsIfReadyToReceive();
					if (cobsIsReadyToReceiveMsg) { 
						CobsMessage msg = head;
						writeBytes(msg.GetData());
						// Expects the reply bytes 0x00 then ACK; if the first byte is not 0x00 the
						// second is not read, and the head stays queued.
						if(readByte() == 0 && readByte() == ACK){
							synchronized (txQueue) {
								txQueue.poll();
							}
							/*ACK*/
							writeBytes(new byte[]{DLE,ETB,NUL});
						}else{
							// Discards whatever reply remains, so the next pass starts from an
							// empty input buffer.
							flushRx(100);
						}
					}
				}

				/* Sleep for a bit before we loop around again */
				Thread.sleep(50);
				
			} catch (IOException e) {
				/* There is a serious problem with the serial connection. Hang & bang.. */
				try { Thread.sleep(1000);  } catch (InterruptedException e1) {  }
				// Reconnect path: readByte turns a missing stream or end of stream into
				// IOException, which lands here.
				endCommunication();
				setupCommunication();

			} catch (InterruptedException e) {
				log.warn("The RX loop sleep was interrupted.", e);
			}
		}
		
		/* Ah we are stopped... cleanup! */
		endCommunication();
	}

	/**
	 * On any failure it calls stop(), so doWork's loop exits at once and goes straight to
	 * endCommunication.
	 */
	private void setupCommunication() {
		try {
			log.info("Opening serial port {}." + getPortName());
			connect();
			// Pending frames are dropped on each (re)connect, so the initialization frame is
			// always the first frame sent on a new connection.
			txQueue.clear();
			
			byte level = 0x03;
			// The checksum is the 8-bit sum of the bytes before DLE: 0x00+0x25+0x22+0x01+0x03 =
			// 0x4B for level 3, and 0x4C for level 4.
			byte checksum = (byte) (level == 0x03 ? 0x4B : 0x4C);
			byte[] initData = new byte[]{NUL,0x25,0x22,0x01,level,DLE,RS,checksum};
			txQueue.offer(new CobsMessage(initData));
		} catch (Exception ex) {
			log.error("Failed to open port.", ex);
			stop();
		}
		
	}

	/**
	 * Asks the switch to reset, waits three seconds, then closes the port if one was opened.
	 */
	private void endCommunication() {
		resetCobs();
		try { Thread.sleep(3000); } catch (InterruptedException e) {  }
		if (serialPort != null) {
			
				serialPort.close();
				log.info("Closed the COBS serial port, " + getPortName());
		}
	}

	/**
	 * Sends ENQ '1' to request pending frames, then reads and handles frames until readMessage
	 * reports that no frame follows.
	 */
	private void handleCobsMsgsToUs() throws IOException {
		/*
		 * Ask if anything (msg) is waiting for our pick up ENQ ASCII(1)
		 */

	    // get no of pending 
		writeBytes(new byte[]{ENQ,0x31});
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		CobsMessage cobsMsg;
		do{
			try{
				// The same buffer is reused for every frame; readMessage resets it first.
				cobsMsg =  readMessage(byteStream);
				if(cobsMsg != null) {
					handleCobsMsg(cobsMsg);
				}
			}catch(IOException ie){
				/* Upwards */
				throw ie;
			}catch(SttException e){
				if(e == null)
					log.error("Fel! SttException e = null!");
				if(e.getMessage() == null) 
					log.error("Fel! SttException.getMessage = null!");
				if(e.getMessage().equals(NO_MORE_MESSAGES)){

					return;
				}
				
				
			}
			log.debug("Slut p\ufffd while");
		}while(true);

	}

	/**
	 * A frame starts with 0x00 or 0x80; any other first byte is taken to mean no more frames,
	 * after the remaining input is flushed.
	 */
	private CobsMessage readMessage(ByteArrayOutputStream byteStream)
			throws SttException, IOException {
		CobsMessage cobsMsg = null;
		
		byteStream.reset();
		byte firstByte = readByte();
		if(firstByte==NUL||firstByte==(byte)0x80){
			cobsMsg = readRemainingMessage(firstByte, byteStream);
		}else{
			/* Flush */
			flushRx(100);
			throw new SttException(NO_MORE_MESSAGES);	
		}
		return cobsMsg;
	}

	/**
	 * Checks are made in order and the first matching text wins; a frame matching none of them
	 * produces no event.
	 */
	private void handleCobsMsg(CobsMessage cobsMsg) throws IOException {
		// handle status messages etc inc
		String phoneNumber="";
		byte[] removedNonAsciiCodes = cobsMsg.GetData().clone();
		// Java bytes are signed, so both control bytes and bytes of 0x80 and above are below 32
		// and become spaces.
		for(int i=0;i<removedNonAsciiCodes.length;i++){
			if(removedNonAsciiCodes[i]<32)
				removedNonAsciiCodes[i] = 32;
		}
		log.debug("Omgjort data blev: " + new String(removedNonAsciiCodes));
		String asciiVersion = null;
		try {
			asciiVersion = new String(removedNonAsciiCodes, "US-ASCII");
		} catch (UnsupportedEncodingException e) { asciiVersion = new String(removedNonAsciiCodes); }
		if(asciiVersion.contains("Voice connected")){
			phoneNumber = getPhoneAddress(cobsMsg.GetData());
			log.debug(String.format("A call was connected at %s.", phoneNumber));
			listener.callAnswered(phoneNumber);
		}else if (asciiVersion.contains("Voice released")){
			phoneNumber = getPhoneAddress(cobsMsg.GetData());
			log.debug("A call was hungup.");
			listener.callHungup(phoneNumber);
		}else if (asciiVersion.contains("Number of Active calls")){
			phoneNumber = getPhoneAddress(cobsMsg.GetData());
			log.debug("A ring was detected.");
			listener.ring(phoneNumber);
		}
	}

	/**
	 * Replacing one byte with one byte and decoding as US-ASCII keeps the string index equal to
	 * the byte index, so a position found in the text points at the same byte in the raw data.
	 */
	private String getPhoneAddress(byte[] data) {
		try {
			byte[] removedNonAsciiCodes = data.clone();
			for(int i=0;i<removedNonAsciiCodes.length;i++){
				if(removedNonAsciiCodes[i]<32)
					removedNonAsciiCodes[i] = 32;
			}
			log.debug("Omgjort data blev: " + new String(removedNonAsciiCodes));
			String asciiVersion = null;
			try {
				asciiVersion = new String(removedNonAsciiCodes, "US-ASCII");
			} catch (UnsupportedEncodingException e) { asciiVersion = new String(removedNonAsciiCodes); }
			
			int pos = asciiVersion.indexOf("PMID: ");
			if (pos != -1){
				/* Get 5 bytes after 'PMID: ' */
				byte[] number = new byte[5];
				// Takes the five raw bytes after "PMID: "; if fewer follow, the index error is
				// caught below and "Unknown" is returned.
				number[0] = data[pos + 6];
				number[1] = data[pos + 7];
				number[2] = data[pos + 8];
				number[3] = data[pos + 9];
				number[4] = data[pos + 10];
				
				String part = new String(number);
				return part;
			}
			else {
				log.debug("Hittar inte 'PMID: ' i datat: " + data);
			}
			// An empty result means no "PMID: " marker was found in the frame.
			return "";
		} catch(Exception ex){
			log.error("Failed to parse phone address." + ex.getMessage());
		}
		return "Unknown";
	}

	/**
	 * If the port is owned or cannot be opened or configured, the method returns without setting
	 * the streams; writeBytes then does nothing and readByte throws, which triggers the reconnect
	 * path.
	 */
	private void connect() throws NoSuchPortException {
		CommPortIdentifier portIdentifier = CommPortIdentifier
				.getPortIdentifier(getPortName());
		if (portIdentifier.isCurrentlyOwned()) {

			log.error("Port is currently in use.");
		} else {
			CommPort commPort;
			try {
				commPort = portIdentifier.open(this.getClass().getName(), 2000);
			} catch (PortInUseException e1) {
				log.error("Failed to open port", e1);
				return;
			}

			if (commPort instanceof SerialPort) {

				serialPort = (SerialPort) commPort;

				try {

					// 19200 baud, 8 data bits, 1 stop bit, no parity; reads block for up to 10
					// seconds.
					serialPort.setSerialPortParams(19200,
							SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
					serialPort.enableReceiveTimeout(10 * 1000);

				} catch (UnsupportedCommOperationException e) {
					log.error("Failed to set port params.", e);
					return;
				}

				try {
					in = serialPort.getInputStream();
					out = serialPort.getOutputStream();
				} catch (IOException e) {
					log.error("Failed to get streams.", e);
				}
			}
		}
	}

	/**
	 * Sends ENQ '2' and treats a single ACK reply as ready; the rest of the reply is flushed
	 * either way.
	 */
	private boolean AskCobsIfReadyToReceive() throws IOException {
		byte[] data = new byte[]{ENQ,0x32};
		writeBytes(data);

		boolean receivedACK = readByte() == ACK;
	
		flushRx(100);

		return receivedACK;
	}

	/**
	 * Waits the given milliseconds so late bytes arrive, then reads and discards everything
	 * currently available.
	 */
	private void flushRx(long timeout) {
		try { Thread.sleep(timeout); } catch (InterruptedException e) {  }
		try { byte[] bytes = new byte[in.available()];
			in.read(bytes); }
		catch (IOException e) {
			log.error("Failed to flush the input stream.", e);
		}
	}
	
	private void writeBytes(byte[] data) throws IOException {
		if (out != null) {
			out.write(data);
		}
	}
	
	/**
	 * Returns a byte from the stream, throwing IOException when no stream exists or the stream
	 * reports end of data.
	 */
	private byte readByte() throws IOException {
		int b;
		if (in == null){
			b = -1;
		}
		else {
			b = in.read();
		}
		if (b == -1){
			throw new IOException("Nothing to read here unexpectedly.");
		}
		return (byte) b;
	}

	/**
	 * Collects bytes until DLE; the first byte read by readMessage is not part of the collected
	 * data or of its checksum.
	 */
	private CobsMessage readRemainingMessage(byte firstByte,
			ByteArrayOutputStream byteStream) throws IOException {
		CobsMessage msg=null;
		do {
			byte b = readByte();
			if (b == DLE) {
				b = readByte();
				// After DLE, RS ends the frame and the checksum byte follows; any other byte ends
				// the frame with no message, and null is returned.
				if (b == RS) {
					/*
					 * Check if this is a valid message
					 */
					byte bcc = readByte();
					byte[] msgData = byteStream.toByteArray();
					// A frame whose checksum does not match yields null, which handleCobsMsgsToUs
					// skips before reading the next frame.
					byte calculatedChecksum = get8BitSum(msgData);
					if (bcc != calculatedChecksum) {
						/* Checksum mismatch: the frame is dropped */
						log.debug("Dropped a frame with a mismatching checksum.");
					} else {
						/*
						 * Returnera det vi fann byteStream
						 */
						msg = new CobsMessage(msgData);
					
					}
				}
				/* Roger - this msg */
				//Flush rxbuf, all in vain
				flushRx(100);		
				// The acknowledgement echoes the frame's first byte followed by ACK, and is sent
				// whether or not a message was built.
				writeBytes(new byte[] { firstByte, ACK });
				break;
			} else {
				byteStream.write(b);
			}

		} while (true);
		return msg;
	}

	/**
	 * Adds all bytes with 8-bit wraparound, matching the checksum computed for outgoing frames.
	 */
	private static byte get8BitSum(byte[] data) {
		byte sum = 0;
		for (byte b : data) {
			sum += b;
		}
		return sum;
	}

	/**
	 * Wraps the array without copying it; callers that change bytes, such as handleCobsMsg, clone
	 * it first.
	 */
	class CobsMessage {
		byte[] data;
		public CobsMessage(byte[] data) {
			this.data = data;
		}
		
		public byte[] GetData(){
			return data;
		}
		
		@Override
		public String toString() {
		
			return ConvertBytes(data);
		}
	}
	
	/**
	 * Implemented by the owner to receive call events; the callbacks run on the serial thread.
	 */
	interface CobsEventListener{
		void ring(String phoneNumber);

		void callAnswered(String phoneNumber);
		void callHungup(String phoneNumber);
	}
	
	/**
	 * Named control bytes print as tags, bytes above 0x2f print as characters, and the rest print
	 * as hex; a byte of 0x80 or above is negative and prints as hex, for example "80".
	 */
	private static String ConvertByte(byte b){
		switch(b){
		case NUL: return "(NUL)";
		case NAK: return "(NAK)";
		case ENQ: return "(ENQ)";
		case ACK: return "(ACK)";
		case EOT: return "(EOT)";
		case DLE: return "(DLE)";
		case ETB: return "(ETB)";
		case SP:  return "(SP)";
		case ETX: return "(ETX)";
		case RS:  return "(RS)";
		default:
			if(b > 0x2f){
				return (char)b + "";
			}
			return String.format("%x", b);
		}
	}
	
	/**
	 * Hex representation of each character, with bit 7 set when needed for even parity.
	 */
	public static String stringToHex(String base)
	{
		StringBuffer buffer = new StringBuffer();
		for (int x = 0; x < base.length(); x++)
		{
			int cursor = 0;
		    int intValue = base.charAt(x);
		    String binaryChar = new String(Integer.toBinaryString(base.charAt(x)));
		    for (int i = 0; i < binaryChar.length(); i++)	{
		    	if(binaryChar.charAt(i) == '1') cursor +=1;
		    }
		    // An odd count of 1 bits adds 128: 'A' (0x41, two bits) stays "41", while 'C' (0x43,
		    // three bits) becomes "c3".
		    if ((cursor % 2) > 0)	{
		    	intValue += 128;
		    }
		    buffer.append(Integer.toHexString(intValue) + " ");
		}
		return buffer.toString();
	}

	
	/**
	 * Used by CobsMessage.toString to log frames byte by byte, each entry followed by a space.
	 */
	private static String ConvertBytes(byte[] data){
		final StringBuilder sb = new StringBuilder();
		for(byte b : data){
			sb.append(ConvertByte(b));
			sb.append(' ');
		}
		return sb.toString();
	}

	
	/**
	 * Sends DLE ESC and reads two reply bytes; a DLE ETB reply and any other outcome, including a
	 * read failure, both end the method with no further action.
	 */
	private void resetCobs(){
		
	try { writeBytes(new byte[]{DLE,ESC}); } catch (IOException e) {  }
	byte b1 = NUL;
	byte b2 = NUL;
	try {
		b1 = readByte();
		b2 = readByte();	
	} catch (IOException e) {  }
	if(b1 == DLE && b2 == ETB)
		return;
		/* Error on line */
	}
	

	/*
	 * Queues a channel info request for each channel of the IWU.
	 */
	private void getChannelInfo() throws IOException {
		byte bcc = 0;
		byte data[];
		byte k = 0;
		byte iwuNumber = 0x01;
		// The loop runs once, for channel 3 of IWU 1.
		for(byte channelNumber = 0x03;channelNumber <= 0x03;channelNumber++){
			log.debug("Requesting ChannelInfo for iwu:" + iwuNumber + " channel:" + channelNumber );
			data = new byte[9];
			k=0;
			data[k] = NUL;bcc+= data[k++];
			data[k] = 0x22;bcc+= data[k++];
			data[k] = 0x22;bcc+= data[k++];
			data[k] = 0x02;bcc+= data[k++];
			data[k] = iwuNumber;bcc+= data[k++];
			data[k] = channelNumber;bcc+= data[k++];
			data[k++] = DLE;
			data[k++] = RS;
			// The checksum sums the six bytes before DLE: 0x00+0x22+0x22+0x02+0x01+0x03 = 0x4A.
			data[k] = bcc;
			synchronized (txQueue) {
			txQueue.add(new CobsMessage(data));
			}
		}
		
	}
	
}
