/*
 * Builds and parses a fixed 33-byte header whose multi-byte fields are stored low byte first. A
 * sender sets fields and then calls getnewHeader, which stamps the current local time into bytes 2
 * to 8, or getHeader, which leaves those bytes unchanged. A receiver passes raw bytes to
 * parseHeader, which copies them into the buffer, decodes every field and builds a dotted string
 * of the source address. All paths share one header array, which both getters return directly, so
 * a later call overwrites what an earlier caller holds.
 */
package se.dravavia.dm80.wlr;

import java.util.Calendar;

import se.dravavia.dm80.common.logger.SttLogger;

public class ctHeader{
    /**
     * Shared buffer; getHeader and getnewHeader return this same array rather than a copy.
     */
    private byte[] header = new byte[HEADER_LENGHT ]; 
    /**
     * Payload length only; the length written to bytes 0 and 1 adds the 31 header bytes that
     * follow the length field.
     */
    private short pLength;
    private short pYear;
    private byte pMonth;
    private byte pDay;
    private byte pHour;
    private byte pMin;
    private byte pSec;
    private short pType;
    private short pSType;
    private byte pFlags;
    private byte pPriority;
    private int  pIPSource;
    private short pPortSource;
    private int  pIPDestination;
    private short pPortDestination;
    private byte pInstanceIDSource;
    private byte pInstanceIDDestination;
    private byte pTagSource;
    private byte pTagDestination;
    private short pExtInfo;
    private SttLogger logger = SttLogger.getLogger(ctHeader.class);
    
    private String InIPSource;
    /**
     * 2 length + 7 time + 2 type + 2 subtype + 1 flags + 1 priority + 4 + 2 source address and
     * port + 4 + 2 destination + 4 instance and tag bytes + 2 ext info = 33.
     */
    public final static int HEADER_LENGHT = 33;
    /**
     * Defaults to priority 5 and source instance 1; type, subtype, addresses and time stay zero
     * until set or parsed.
     */
    public ctHeader(){
	pLength = 0;
	pFlags =  0;
	pPriority = 0x05;
	pPortSource = 0;
	pInstanceIDSource = 1;
	pInstanceIDDestination = 0;
	pTagSource = 0;
	pTagDestination = 0;
	pExtInfo = 0;
    }
	
    /**
     * Writes every field except the time. Bytes 2 to 8 keep what was there: zeros on a new object,
     * or the time from an earlier getnewHeader or parseHeader. With a payload of 10 the length is
     * 31 + 10 = 41, so byte 0 is 41 and byte 1 is 0.
     */
    public byte[] getHeader(){
    header[0] = (byte) (((HEADER_LENGHT-2)+pLength) & 0xFF);
    header[1] = (byte) ((((HEADER_LENGHT-2)+pLength) >> 8) & 0xFF);	
    header[9] = (byte) ((pType >> 0) & 0xFF);			
    header[10] = (byte) ((pType >> 8) & 0xFF);
    header[11] = (byte) ((pSType >> 0) & 0xFF);
    header[12] = (byte) ((pSType >> 8) & 0xFF);
    header[13] = pFlags ;
    header[14] = pPriority ;
    header[15] = (byte) ((pIPSource >> 0) & 0xFF);
    header[16] = (byte) ((pIPSource >> 8) & 0xFF);
    header[17] = (byte) ((pIPSource >> 16) & 0xFF);
    header[18] = (byte) ((pIPSource >> 24) & 0xFF);
    header[19] = (byte) ((pPortSource >> 0) & 0xFF);  
    header[20] = (byte) ((pPortSource >> 8) & 0xFF);
    header[21] = (byte) ((pIPDestination >> 0) & 0xFF);	
    header[22] = (byte) ((pIPDestination >> 8) & 0xFF);
    header[23] = (byte) ((pIPDestination >> 16) & 0xFF);
    header[24] = (byte) ((pIPDestination >> 24) & 0xFF);
    header[25] = (byte) ((pPortDestination >> 0) & 0xFF);   
    header[26] = (byte) ((pPortDestination >> 8) & 0xFF);
    header[27] = pInstanceIDSource ;
    header[28] = pInstanceIDDestination;
    header[29] = pTagSource  ;
    header[30] = pTagDestination ;
    header[31] = (byte) ((pExtInfo >> 0) & 0xFF);	
    header[32] = (byte) ((pExtInfo >> 8) & 0xFF);
	
    return header;	
    }
	
    /**
     * Same layout as getHeader, but the timestamp is refreshed first. updateTime already writes
     * bytes 2 to 8, so those assignments here store the same values again.
     */
    public byte[] getnewHeader(){
    updateTime();
    header[0] = (byte) (((HEADER_LENGHT-2)+pLength) & 0xFF);
    header[1] = (byte) ((((HEADER_LENGHT-2)+pLength) >> 8) & 0xFF);
    header[2] = (byte) ((pYear >> 0) & 0xFF);
    header[3] = (byte) ((pYear >> 8) & 0xFF);
    header[4] = pMonth ;
    header[5] = pDay ;
    header[6] = pHour ;
    header[7] = pMin ;
    header[8] = pSec ;
    header[9] = (byte) ((pType >> 0) & 0xFF);			
    header[10] = (byte) ((pType >> 8) & 0xFF);
    header[11] = (byte) ((pSType >> 0) & 0xFF);
    header[12] = (byte) ((pSType >> 8) & 0xFF);
    header[13] = pFlags ;
    header[14] = pPriority ;
    header[15] = (byte) ((pIPSource >> 0) & 0xFF);
    header[16] = (byte) ((pIPSource >> 8) & 0xFF);
    header[17] = (byte) ((pIPSource >> 16) & 0xFF);
    header[18] = (byte) ((pIPSource >> 24) & 0xFF);
    header[19] = (byte) ((pPortSource >> 0) & 0xFF);  
    header[20] = (byte) ((pPortSource >> 8) & 0xFF);
    header[21] = (byte) ((pIPDestination >> 0) & 0xFF);	
    header[22] = (byte) ((pIPDestination >> 8) & 0xFF);
    header[23] = (byte) ((pIPDestination >> 16) & 0xFF);
    header[24] = (byte) ((pIPDestination >> 24) & 0xFF);
    header[25] = (byte) ((pPortDestination >> 0) & 0xFF);   
    header[26] = (byte) ((pPortDestination >> 8) & 0xFF);
    header[27] = pInstanceIDSource ;
    header[28] = pInstanceIDDestination;
    header[29] = pTagSource  ;
    header[30] = pTagDestination ;
    header[31] = (byte) ((pExtInfo >> 0) & 0xFF);	
    header[32] = (byte) ((pExtInfo >> 8) & 0xFF);
	
    return header;	
    }
	
    /**
     * Data must hold at least 33 bytes or arraycopy throws. Each byte is masked with 0xFF before
     * shifting, so Java's signed bytes do not spread sign bits into the higher byte.
     */
    public void parseHeader(byte[] Data, SttLogger parslog) {
	System.arraycopy(Data, 0, header, 0, HEADER_LENGHT );
    
	// The sender counts the 31 header bytes after the length field; only the payload length is kept.
	pLength =  (short) ((((short)(header[0] & 0xFF)) | ((short)(header[1] & 0xFF)) << 8) - (HEADER_LENGHT-2));      
    pYear=  (short) (((short)(header[2] & 0xFF)) | ((short)(header[3] & 0xFF)) << 8);   
    pMonth=header[4];
    pDay=header[5]; 
    pHour=header[6]; 
    pMin=header[7]; 
    pSec=header[8]; 
	pType =  (short) (((short)(header[9] & 0xFF)) | ((short)(header[10] & 0xFF)) << 8);
	pSType = (short) (((short)(header[11] & 0xFF)) | ((short)(header[12] & 0xFF)) << 8);
	pFlags  =header[13] ;
	pPriority = header [14];
	// Built as an int; a top byte of 128 or more gives a negative int with the same bit pattern.
	pIPSource = (header[15] & 0xFF) | (header[16] & 0xFF) << 8 | (header[17] & 0xFF) << 16 | (header[18] & 0xFF) << 24; 
	// Ports are kept in a signed short, so values above 32767 read back as negative.
	pPortSource = (short) (((short)(header[19] & 0xFF)) | ((short)(header[20] & 0xFF)) << 8);
	pIPDestination = (header[21] & 0xFF) | (header[22] & 0xFF) << 8 | (header[23] & 0xFF) << 16 | (header[24] & 0xFF) << 24;
	pPortDestination = (short) (((short)(header[25] & 0xFF)) | ((short)(header[26] & 0xFF)) << 8);
	pInstanceIDSource = header[27] ;
	pInstanceIDDestination = header[28] ;
	pTagSource = header[29] ;
	pTagDestination = header[30] ;
	pExtInfo = (short) (((short)(header[31] & 0xFF)) | ((short)(header[32] & 0xFF)) << 8);
	// Source address in dotted form, most significant byte first
	InIPSource = Integer.toString(hex2decimal(Integer.toHexString(header[18] & 0xFF)) );
	InIPSource = InIPSource + ".";
	InIPSource = InIPSource+Integer.toString(hex2decimal(Integer.toHexString(header[17] & 0xFF)));
	InIPSource = InIPSource + ".";
	InIPSource =InIPSource+Integer.toString(hex2decimal(Integer.toHexString(header[16] & 0xFF)));
	InIPSource = InIPSource + "." ;
	InIPSource =InIPSource+Integer.toString(hex2decimal(Integer.toHexString(header[15] & 0xFF)));
	
    }
    
    /**
     * Accumulates val = 16 * val + digit from left to right: "1F" gives 16 * 1 + 15 = 31. An empty
     * string gives 0, and a character outside 0-9 and A-F adds -1 (indexOf's miss value) with no
     * error.
     */
    public static int hex2decimal(String s) {
    	String digits = "0123456789ABCDEF";
    	s = s.toUpperCase();
    	int val = 0;
    	for (int i=0 ; i< s.length(); i++){
    	char c = s.charAt(i);
    	int d= digits.indexOf(c);
    	val = 16*val + d;
    	}
    	return val;
    }
    
    
    /**
     * Excludes the header; set it before getHeader or getnewHeader so that the length field
     * matches the payload.
     */
    public short getPayloadLength() {
	return pLength;
    }
    
    public void setPayloadLength(short Length) {
	pLength = Length;
    }
	
    public short getType() {
	return pType;
    }

    public void setType(short Type) {
	pType = Type;
    }

    public short getSType() {
	return pSType;
    }

    public void setSType(short SType) {
	pSType = SType;
    }

    public byte getFlags() {
	return pFlags;
    }

    public void setFlags(byte Flags) {
	pFlags = Flags;
    }

    public byte getPriority() {
	return pPriority;
    }

    public void setPriority(byte Priority) {
	pPriority = Priority;
    }

    public int getIPSource() {
	return pIPSource;
    }

    public void setIPSource(int IPSource) {
	pIPSource = IPSource;
    }
    /**
     * The dotted string goes through IpAddressToInt, which puts its first group in the top byte;
     * parseHeader's dotted form reads that same order back.
     */
    public void setIPSource(String IPSource) {
	pIPSource = this.IpAddressToInt(IPSource);
    }
    
    public String  getInIPSource() {
    	return InIPSource;
        }

    public short getPortSource() {
	return pPortSource;
    }

    public void setPortSource(short PortSource) {
	pPortSource = PortSource;
    }
    
    public int getIPDestination() {
	return pIPDestination;
    }

    public void setIPDestination(int IPDestination) {
	pIPDestination = IPDestination;
    }
    public void setIPDestination(String IPDestination) {
	pIPDestination = this.IpAddressToInt(IPDestination);
    }
    
    public short getPortDestination() {
	return pPortDestination;
    }

    public void setPortDestination(short PortDestination) {
	pPortDestination = PortDestination;
    }
    
    public byte getInstanceIDSource() {
	return pInstanceIDSource;
    }

    public void setInstanceIDSource(byte InstanceIDSource) {
	pInstanceIDSource = InstanceIDSource;
    }
   
    public byte getInstanceIDDestination() {
	return pInstanceIDDestination;
    }

    public void setInstanceIDDestination(byte InstanceIDDestination) {
	pInstanceIDDestination = InstanceIDDestination;
    }

    public byte getTagSource() {
	return pTagSource;
    }

    public void setTagSource(byte TagSource) {
	pTagSource = TagSource;
    }
    
    public byte getTagDestination() {
	return pTagDestination;
    }

    public void setTagDestination(byte TagDestination) {
	pTagDestination = TagDestination;
    }
    
    public short getExtInfo() {
	return pExtInfo;
    }
    
    public void setExtInfo(short ExtInfo) {
	pExtInfo = ExtInfo;
    }
    
    /**
     * Calendar months count from 0, hence the +1; the hour uses the 24-hour field, and each value
     * is narrowed to a byte for the header.
     */
    private void updateTime()   {
        pYear = (short)Calendar.getInstance().get(Calendar.YEAR);
        pMonth = (byte)(Calendar.getInstance().get(Calendar.MONTH)+1);
        pDay = (byte)Calendar.getInstance().get(Calendar.DATE);
        pHour = (byte)Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        pMin = (byte)Calendar.getInstance().get(Calendar.MINUTE);
        pSec = (byte)Calendar.getInstance().get(Calendar.SECOND);
        
        logger.info(" WlrStarter time is hour : "+pHour);
        logger.info(" WlrStarter time is min: "+pMin);
        logger.info(" WlrStarter time is sec: "+pSec);
        header[2] = (byte) ((pYear >> 0) & 0xFF);
        header[3] = (byte) ((pYear >> 8) & 0xFF);
        header[4] = pMonth ;
        header[5] = pDay ;
        header[6] = pHour ;
        header[7] = pMin ;
        header[8] = pSec ;
    }
    // Splits a dotted address into bytes, first group stored last
    private byte[] IpAddressToByteArray(String IPAddress) {
        byte[] ip_grouped = new byte[4];
        
        try {
            int group = 0;
            int j = 0;
            int i;
            // Parsing happens only at dots: groups 0 to 2 are stored at each dot, and the text
            // after the third dot is handled after the loop.
            for(i = 0; i < IPAddress.length(); i++)    {
                if(IPAddress.substring(i, i+1).equals("."))    {
                    if((group == 0))
                        ip_grouped[3] = (byte) Short.parseShort(IPAddress.substring(j, i),10);
                    
                    if((group == 1))
                        ip_grouped[2] = (byte) Short.parseShort(IPAddress.substring(j, i),10);

                    if((group == 2))
                        ip_grouped[1] = (byte) Short.parseShort(IPAddress.substring(j, i),10);

                    j = i+1;
                    group++;
                }
            }
            
            // With fewer than three dots the last group is never stored. A parse error is caught
            // and the bytes stored so far are returned, with the rest left at 0; a group above 255
            // keeps only its low byte when cast.
            if(group == 3) 
                ip_grouped[0] = (byte) Short.parseShort(IPAddress.substring(j, i),10);
                
        } catch(Exception e)  {}
        return ip_grouped;
    }
    
    private int IpAddressToInt(String IPAddress) {
        byte[] ip_grouped = this.IpAddressToByteArray(IPAddress);
        int ip = 0x0;
        ip = (int) (((ip_grouped[3] & 0xFF) << 24) | ((ip_grouped[2] & 0xFF) << 16) | ((ip_grouped[1] & 0xFF) <<  8) | (ip_grouped[0] & 0xFF));
    
        return ip;
    }    	
}
