/*
 * Represents one serial frame, either built locally for sending or parsed from received bytes. A
 * data frame is STX, the payload as ISO-8859-1 bytes, ETX, a label byte, and a checksum byte that
 * is the XOR of all bytes before it. An ACK frame is ACK followed by a label byte, and any other
 * type is a single byte. getDataMessage and getMessageString are mirror images of this layout, so
 * a change to one must be made in the other.
 */
package se.dravavia.dm80.common;

import static se.dravavia.dm80.common.SerialConstants.ACK;
import static se.dravavia.dm80.common.SerialConstants.ENQ;
import static se.dravavia.dm80.common.SerialConstants.ETX;
import static se.dravavia.dm80.common.SerialConstants.NAK;
import static se.dravavia.dm80.common.SerialConstants.NULL;
import static se.dravavia.dm80.common.SerialConstants.STX;
import static se.dravavia.dm80.common.SerialConstants.calcChecksum;
import static se.dravavia.dm80.common.SerialConstants.signedToUnsigned;

import java.nio.charset.StandardCharsets;

import se.dravavia.dm80.common.logger.SttLogger;

public class SerialMessage {
	private final SttLogger logger = SttLogger.getLogger(SerialMessage.class);
	private byte type;
	private boolean lblExists = false;
	private byte lbl;
	private String message;
	/**
	 * Only the byte-array constructor ever sets this to false; locally built messages always
	 * report OK.
	 */
	private boolean messageIsOk = true;



	public SerialMessage(byte type) {
		this.type = type;
		this.lblExists = false;
	}

	public SerialMessage(byte type, byte lbl) {
		this.type = type;
		this.lbl = lbl;
		this.lblExists = true;
	}


	public SerialMessage(byte type, byte lbl, String data) {


		this.message = data;
		this.type = type;
		this.lbl = lbl;
		this.lblExists = true;
	}
	/**
	 * A frame of two or more bytes is accepted only as STX with a valid checksum or as ACK; a
	 * single byte is accepted unless it is NULL; an empty array is rejected.
	 */
	public SerialMessage(byte[] rawData){
		int rawDataLength=rawData.length;
		if(rawDataLength>1){
			type=rawData[0];
			if(type==STX){
				// The length check runs first, so frames of two or three bytes never reach
				// getMessageString, where length minus 4 would be negative.
				messageIsOk = rawDataLength >= 4 && compareChecksums(rawData);
				if (messageIsOk)
				{
					// The label is the second-to-last byte, just before the checksum.
					lbl=rawData[rawDataLength-2];
					lblExists=true;
					message=getMessageString(rawData);
					logger.info("rawDataLength:"+rawDataLength+"type="+type+"LBL="+signedToUnsigned(lbl));
				}
				else
				{
					logger.debug("Receieved message with wrong checksum");
					messageIsOk = false;
				}
			}
			else if(type == ACK){
				lbl=rawData[1];
				lblExists=true;
			}
			else{
				messageIsOk=false;
			}
		}
		else if (rawDataLength>0){
			type=rawData[0];
			if(type==NULL)
			{
				messageIsOk=false;
			}
		}
		else{
			messageIsOk=false;
		}
	}

	/**
	 * Compares the last byte with the XOR of every other byte, including STX, ETX and the label.
	 */
	private boolean compareChecksums(byte[] data)
	{
		int len = data.length;
    	byte dataWithoutChecksum[] = new byte[len - 1];
    	byte MsgChecksum = data[len-1];
    	byte CalcChecksum;

    	System.arraycopy(data, 0, dataWithoutChecksum, 0, len-1);
    	
    	CalcChecksum = calcChecksum(dataWithoutChecksum);
    	
    	if(MsgChecksum == CalcChecksum)
    	{
    		return true;
    	}

    	return false;
	}
	public byte[] getDataMessage() {
		byte out[] = null;
		int len;

		if(type==STX){
			// The message must be non-null here, or getBytes throws NullPointerException.
			byte payload[] = message.getBytes(StandardCharsets.ISO_8859_1);
			len = payload.length+4;
			out = new byte[len];
			out[0]=type;
			System.arraycopy(payload,0,out,1,(len-4));
			out[len-3]=ETX;
			out[len-2]=lbl;
			// The checksum slot is still 0 when this runs, so it does not change the XOR; for
			// payload "AB" the frame is 6 bytes: STX, 'A', 'B', ETX, label, checksum.
			out[len-1]=calcChecksum(out);
		}
		else if(type==ACK){
			if(lblExists==true){
				out =new byte[2];
				out[0]=type;
				out[1]=lbl;
			}
			else{
				out =new byte[1];
				out[0]=type;	
			}
		}
		else{
			out =new byte[1];
			out[0]=type;
		}
		return out;
	}
	public byte getLbl() {
		return lbl;
	}
	public String getMessage() {
		if(message!=null){
			return message;
		}
		else{
			return null;
		}
	}	
	
	
	
	/**
	 * Copies the bytes between STX and ETX; for a 6-byte frame that is bytes 1 and 2.
	 */
	private String getMessageString(byte[] messageFromSerial){
		int len=messageFromSerial.length-4;
		byte out[] = new byte[len];
		char outChar[] = new char[len];
		System.arraycopy(messageFromSerial,1,out,0,len);
		
		for (int i = 0; i < len ; i++){
			// Masking to 0 to 255 and casting to char decodes each byte as ISO-8859-1, matching
			// the encoding used in getDataMessage.
			outChar[i] = (char)(0xff & out[i]);
		}
		
		String outString = new String(outChar);
		return outString;
	}
	public String getReadableMessage() {
		// For a type not listed below, this stays null, so any appended label or message follows
		// the text "null".
		String outString = null;
		switch(type){
		case STX:
			outString = "STX:";
			break;
		case ETX:
			outString = "ETX:";
			break;
		case ENQ:
			outString = "ENQ:";
			break;
		case ACK:
			outString = "ACK:";
			break;
		case NAK:
			outString = "NAK:";
			break;
		}

		if(lblExists==true){
			outString+="LBL="+signedToUnsigned(lbl)+":";
		}
		if(message!=null){
			outString+="MSG="+message;
		}
		return outString;
	}

	public byte getType() {
		return type;
	}



	public boolean isLblExists() {
		return lblExists;
	}
	public boolean isOk() {
		return messageIsOk;
	}

	/**
	 * Does not set lblExists, so a message built without a label still has an ACK frame of one
	 * byte.
	 */
	public void setLbl(byte newLbl) {
		lbl=newLbl;
	}

}
