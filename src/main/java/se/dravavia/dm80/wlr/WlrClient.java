/*
 * Serves one TCP connection from a WLR unit: run reads framed messages (a 33-byte header parsed by
 * ctHeader followed by a payload), answers link and keep-alive requests, and decodes alarm frames
 * into an alarm code (kod) and an alarm type. Payloads are sequences of typed elements, which
 * getElementAtPosition and getElement read by index. setupSocketConnection must be called before
 * run, because doWork reads from the streams it opens. When one frame, or for PS 1 a train of five
 * frames, completes an alarm, handleReceivedAllPackets either passes it to the external connection
 * handler or checks the allocation lock, queues Adam outputs, handles hazard zones and starts a
 * WlrAlarmHandler thread. State such as in_header, kod, alarmType and the packet counter carries
 * over between frames of this one connection.
 */
package se.dravavia.dm80.wlr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import kotlin.Unit;

import se.dravavia.dm80.callmanager.everything.TesLogHelper;
import se.dravavia.dm80.common.LogPeripheralHelper;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.AdamOutConfiguration;
import se.dravavia.dm80.common.database.AdamOutHelper;
import se.dravavia.dm80.common.database.Client;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.TranslatedAlarmType;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.decoders.WlrDecoder;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.watchdog.BaseClient;
import se.dravavia.dm80.generalserver.MessageCommon;
import se.dravavia.dm80.wlr.hazardzones.HazardousZone;
import se.dravavia.dm80.wlr.hazardzones.HazardousZoneHandler;
import se.dravavia.dm80.wlr.hazardzones.WlrHazardousZoneUtil;
import se.dravavia.dm80.wlr.settings.WlrSettings;

public class WlrClient extends BaseClient implements Runnable
{
    public static final String CLIENT_NAME_PREFIX = "Wlr-";
    /**
     * Decoded payload element: Type is the low seven bits of the type byte, and Data holds a
     * single value, with each array type held as one array, or is null for type 0.
     */
    public class Element<T>
    {
        public ArrayList<T> Data = new ArrayList<T>();
        public byte Type;
    }

    /**
     * Undecoded element: its type and the data bytes that follow the type byte and any length
     * byte.
     */
    private class RawElement
    {
        public byte[] Data;
        public byte Type;
    }

    /**
     * Copy of the last 106/1 frame, header and payload, which is echoed back to the unit whenever
     * a 100/3 frame arrives.
     */
    private byte[] alarmData = null;
    private short alarmType = 0;
    private long allocationTimeout;
    private Socket comSocket;
    private DbApi dbApi;
    private final String dbPwd = "DB_PASSWORD";
    /**
     * Connection settings used by the constructor and again by MessageCommon.verifyDbApiConnection
     * after an SQLException in doWork.
     */
    private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private final String dbUser = "sttdbuser";
    private int ID = 0;
    /**
     * Header of the most recent frame; sendData takes its destination IP from it, and reportStatus
     * reports its source IP.
     */
    private ctHeader in_header = new ctHeader();
    /**
     * Configured port, used by sendData as both the source and the destination port of outgoing
     * headers.
     */
    private int ip_remote_port;
    public String ipAddress = "";
    /**
     * Alarm code being assembled; handleReceivedAllPackets may prefix it with the WLR location and
     * clears it once an alarm thread starts.
     */
    private String kod = "";
    /**
     * kod as it was before appendWLRLocationIfExists prefixed it, passed to the allocation check.
     */
    String originalAlarmCode = "";
    public String RemoteIpAddress = "";
    public int rIpPort = 0;
    private SttLogger logger;
    /**
     * Reused for every outgoing header, so each send overwrites the fields the previous send set.
     */
    private ctHeader out_header = new ctHeader();
    private byte[] outpacket;
    /**
     * Set once a complete alarm is decoded; handleReceivedAllPackets acts only while it is true
     * and clears it when an alarm is handed on.
     */
    private boolean recivedAllPaket = false;
    private DataInputStream streamIn;
    private DataOutputStream streamOut;
    private byte transmitterType = 0;
    private int TX_code1 = 0;
    private short TX_code2 = 0;
    private byte TX_code3 = 0;
    private String TX4_alarmcode = "";
    private String TX4_alarmType = "";
    private int unicAlocation = 0;
    /**
     * Lock time added to the current time when the database holds no per-code allocation for kod.
     */
    private int WLR_DEFAULT_LOCKTIME_FOR_TX;
    /**
     * Longest gap in milliseconds between frames of one PS 1 train; a longer gap restarts the
     * train at packet 1.
     */
    private long packetTrainTimeout;
    /**
     * Interval in milliseconds between watchdog reports, checked only when a read returns, so a
     * quiet connection reports less often.
     */
    private static int REPORT_TIMEOUT = 5000;
    private long reportTime;
    private int position;
    /**
     * Protocol passed on with an alarm: 12 for 106/101 frames, 8 for PS 0 frames and 7 for PS 1
     * trains.
     */
    private int protocol ;
    private String wlrName;
    private HazardousZoneHandler hazardousZoneHandler;

    public WlrClient()
    {
        super(CLIENT_NAME_PREFIX);
        logger = SttLogger.getLogger(WlrClient.class);
        WlrSettings settings = WlrSettings.getInstance();
        try
        {
            dbApi = new DbApi(dbUrl, dbUser, dbPwd);
        }
        catch (SQLException e)
        {
            logger.error("SQL Error when creating WlrClient: +", e );
        }
        WLR_DEFAULT_LOCKTIME_FOR_TX = settings.get(WlrSettings.WlrInt.DefaultLockTimeTx);
        ip_remote_port = settings.get(WlrSettings.WlrInt.Port);
        logger.trace("WLR_DEFAULT_LOCKTIME_FOR_TX: "+WLR_DEFAULT_LOCKTIME_FOR_TX);
        logger.trace("IP_REMOTE_PORT: "+ ip_remote_port);
        packetTrainTimeout = settings.get(WlrSettings.WlrInt.PacketTrainTimeoutMs);
        reportTime = System.currentTimeMillis();
        hazardousZoneHandler = new HazardousZoneHandler();
    }

    /**
     * Returns the 1-based positions of the set bits of n in ascending order by taking the lowest
     * set bit and clearing it each round; n = 10 (binary 1010) gives [2, 4], and 0 gives an empty
     * array.
     */
    public int[] extract( int n )
    {
        int c = Integer.bitCount( n );
        int[] ret = new int[ c ];

        int c2 = 0;

        while( n != 0 )
        {
            c = Integer.numberOfTrailingZeros( n );
            ret[ c2++ ] = c + 1;
            n &= ~( 1 << c );
        }

        return ret;
    }

    /**
     * Reads the element at index pos with getElementAtPosition and converts its bytes by type: 1
     * and 2 to Byte, 3 to byte[], 4 and 5 to a little-endian Short, 6 to short[], 7 and 8 to a
     * little-endian Integer, 9 to int[], 10 to a String.
     */
    public Element<?> getElement(byte[] data, int pos)
    {
        RawElement rawelement = getElementAtPosition(data, pos);
        switch (rawelement.Type)
        {
            case 0:
                Element<Byte> ele0 = new Element();
                ele0.Type = rawelement.Type;
                ele0.Data = null;
                return ele0;

            case 1:
                Element<Byte> ele1 = new Element();
                ele1.Type = rawelement.Type;
                ele1.Data.add(rawelement.Data[0]);
                return ele1;
            case 2:
                Element<Byte> ele2 = new Element();
                ele2.Type = rawelement.Type;
                ele2.Data.add(rawelement.Data[0]);
                return ele2;
            case 3:
                Element<byte[]> ele3 = new Element();
                ele3.Type = rawelement.Type;
                ele3.Data.add(rawelement.Data);
                return ele3;
            case 4:
                Element<Short> ele4 = new Element();
                ele4.Type = rawelement.Type;
                // Low byte first: the bytes 0x34, 0x12 give 0x1234, which is 4660.
                ele4.Data.add((short)(((short) (rawelement.Data[0] & 0xff) | (short) (rawelement.Data[1] & 0xff)<<8)));
                return ele4;
            case 5:
                Element<Short> ele5 = new Element();
                ele5.Type = rawelement.Type;
                ele5.Data.add((short)(((short) (rawelement.Data[0] & 0xff) | (short) (rawelement.Data[1] & 0xff)<<8)));
                return ele5;
            case 6:
                // The count byte was already stripped, so the element holds data length / 2
                // values, each made of two bytes with the low byte first.
                short[] ar = new short[rawelement.Data.length /2];
                for (int i = 0; i < (rawelement.Data.length /2); i++)
                {
                    ar[i] = (short) (((short) (rawelement.Data[(2*i)] & 0xff) | (short) (rawelement.Data[(2*i) + 1] & 0xff)<<8));
                }

                Element<short[]> ele6 = new Element();
                ele6.Type = rawelement.Type;
                ele6.Data.add(ar);
                return ele6;
            case 7:
                Element<Integer> ele7 = new Element();
                ele7.Type = rawelement.Type;
                // Four bytes, low byte first: 01 00 00 00 gives 1, and a top byte of 0x80 or
                // higher gives a negative int.
                ele7.Data.add((rawelement.Data[0] & 0xff | (rawelement.Data[1] & 0xff)<<8 | (rawelement.Data[2] & 0xff)<<16 | (rawelement.Data[3] & 0xff)<<24));
                return ele7;
            case 8:
                Element<Integer> ele8 = new Element();
                ele8.Type = rawelement.Type;
                ele8.Data.add((rawelement.Data[0] & 0xff | (rawelement.Data[1] & 0xff)<<8 | (rawelement.Data[2] & 0xff)<<16 | (rawelement.Data[3] & 0xff)<<24));
                return ele8;
            case 9:
                int[] ar_32 = new int[rawelement.Data.length /4];
                for (int i = 0; i < (rawelement.Data.length /4); i++)
                {
                    ar_32[i] = (int) (rawelement.Data[4*i] & 0xff | (rawelement.Data[(4*i) + 1] & 0xff)<<8 | (rawelement.Data[(4*i) + 2] & 0xff)<<16 | (rawelement.Data[(4*i) + 3] & 0xff)<<24);
                }

                Element<int[]> ele9 = new Element();
                ele9.Type = rawelement.Type;
                ele9.Data.add(ar_32);
                return ele9;
            case 10:
                Element<String> ele10 = new Element();
                ele10.Type = rawelement.Type;
                try
                {
                    // ISO-8859-1 maps each byte to exactly one character, so the string length
                    // equals the element's length byte.
                    ele10.Data.add(new String(rawelement.Data, "ISO-8859-1"));
                }
                catch (UnsupportedEncodingException e)
                {
                    ele10.Data.add(new String(rawelement.Data));
                }
                return ele10;


            // For unknown types the method returns null, and callers that read Data.get(0) then
            // throw NullPointerException, as they do for type 0 whose Data is null.
            default:
                return null;
        }
    }

    /**
     * Counts elements from index 1 by following the continuation bit and skipping each element's
     * size; for [x, 0x8A, 3, 'a', 'b', 'c', 0x04, 0x34, 0x12] the string element ends at 6, then
     * the short with a clear top bit ends at 9, giving 2.
     */
    public int getNumberOfElements(byte[] data)
    {
        int index = 1;
        int count = 0;
        boolean next = false;
        // Index 0 of a payload is not an element, so a payload of zero or one byte has none.
        if (data == null || data.length <= 1)
        {
            return count;
        }

        do
        {
            // Bit 0x80 of the type byte means another element follows this one; the low seven bits
            // select the size rule below.
            next = (data[index] & 0x80) != 0;
            count++;
            switch (data[index] & 127)
            {
                case 0:
                    index += 1;
                    break;
                case 1:
                    index += 2;
                    break;
                case 2:
                    index += 2;
                    break;
                case 3:
                    // Byte arrays and strings: the type byte, a length byte, then that many data
                    // bytes.
                    index += (data[index + 1] & 0xff) + 2;
                    break;
                case 4:
                    index += 3;
                    break;
                case 5:
                    index += 3;
                    break;
                case 6:
                    // Short arrays: the type byte, a count byte, then two bytes per value.
                    index += ((data[index + 1] & 0xff) * 2) + 2;
                    break;
                case 7:
                    index += 5;
                    break;
                case 8:
                    index += 5;
                    break;
                case 9:
                    index += ((data[index + 1] & 0xff) * 4) + 2;
                    break;
                case 10:
                    index += (data[index + 1] & 0xff) + 2;
                    break;
            }
        } while (next && index < data.length);
        return count;
    }

    /**
     * Strips the 33-byte header and returns the rest; the input must be at least 33 bytes long or
     * the array size is negative.
     */
    public byte[] getPayload(byte[] datain)
    {
        byte[] data = new byte[datain.length - 33];
        System.arraycopy(datain, 33, data, 0, datain.length - 33);
        return data;
    }

    /**
     * Returns "1" if bit i of thebit is set, otherwise "0"; the 106/1 PS 1 branch joins such
     * digits into a binary alarm type.
     */
    public String intToBinary(int thebit, int i)
    {
        String ret = "";
        if ((thebit & (1 << i)) != 0)
        {
            ret += "1";
        }
        else
        {
            ret += "0";
        }
        return ret;
    }

    @Override
    public void run()
    {
        try
        {
            doWork();
        }
        catch (Exception e)
        {
            logger.warn(e);
            logger.info("exception");
        }
    }


    /**
     * Fills out_header for a request (flags 4, priority 1), puts the local socket address as
     * source and the last received frame's source IP as destination, builds outpacket and writes
     * it; write failures are logged and any other exception is dropped.
     */
    public void sendData(short type, short stype, byte[] payloayd)
    {
        // The local address string is turned into a 32-bit int because the header stores IPs that
        // way.
        int local_ip = IpAddressToInt(comSocket.getLocalAddress().getHostAddress());
        short local_port = (short) ip_remote_port;

        logger.debug(" WLR local_ip " + in_header.getInIPSource());
        try
        {
            out_header.setPayloadLength((short) payloayd.length);
            out_header.setType(type);
            out_header.setSType(stype);
            out_header.setFlags((byte) 4);
            out_header.setPriority((byte) 1);
            out_header.setIPSource(local_ip);
            out_header.setPortSource(local_port);
            out_header.setIPDestination(in_header.getInIPSource());
            out_header.setPortDestination(local_port);
            out_header.setInstanceIDSource((byte) 1);
            out_header.setInstanceIDDestination((byte) 0);
            out_header.setTagSource((byte) 0);
            out_header.setTagDestination((byte) 0);
            out_header.setExtInfo((short) 0);
            combineHeaderWithPayloadInoutpacket(out_header.getHeader(), payloayd);
            try
            {
                if (streamOut == null)
                {
                    logger.info("streamOut = null");
                }
                streamOut.write(outpacket);
            }
            catch (Exception e)
            {
                logger.debug("Client send answer server exception: " + e);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fills out_header and outpacket like sendData but with flags and priority 0, and it only
     * fills outpacket; nothing is written to the stream here.
     */
    public void sendDataResp(short type, short stype, byte[] payloayd)
    {
        int local_ip = IpAddressToInt(comSocket.getLocalAddress().getHostAddress());
        short local_port = (short) ip_remote_port;
        try
        {
            out_header.setPayloadLength((short) payloayd.length);
            out_header.setType(type);
            out_header.setSType(stype);
            out_header.setFlags((byte) 0);
            out_header.setPriority((byte) 0);
            out_header.setIPSource(local_ip);
            out_header.setPortSource(local_port);
            // The destination stays whatever the previous send set in out_header.
            out_header.setIPDestination(out_header.getIPDestination());
            out_header.setPortDestination((short) ip_remote_port);
            out_header.setInstanceIDSource((byte) 1);
            out_header.setInstanceIDDestination((byte) 0);
            out_header.setTagSource((byte) 0);
            out_header.setTagDestination((byte) 0);
            out_header.setExtInfo((short) 0);
            combineHeaderWithPayloadInoutpacket(out_header.getHeader(), payloayd);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Takes over an accepted socket and opens the data streams that doWork reads and the send
     * methods write; blockTime is the read timeout in milliseconds.
     */
    public void setupSocketConnection(Socket s, int blockTime, String Adress, int Port) throws IOException
    {
        RemoteIpAddress = Adress;
        rIpPort = Port;
        comSocket = s;
        comSocket.setSendBufferSize(100000);
        comSocket.setKeepAlive(true);
        // A read that waits longer than blockTime throws SocketTimeoutException, which ends the
        // read loop in doWork and so closes the connection.
        comSocket.setSoTimeout(blockTime);
        logger.debug("test " + comSocket.getReuseAddress());
        streamIn = new DataInputStream(comSocket.getInputStream());
        streamOut = new DataOutputStream(comSocket.getOutputStream());
    }

    /**
     * Builds outpacket as the header bytes followed directly by the payload bytes.
     */
    private void combineHeaderWithPayloadInoutpacket(byte[] Header, byte[] Payload)
    {
        outpacket = null;
        outpacket = new byte[Header.length + Payload.length];
        System.arraycopy(Header, 0, outpacket, 0, Header.length);
        System.arraycopy(Payload, 0, outpacket, Header.length, Payload.length);
    }

    /**
     * Reads frames until end of stream or a read timeout; per frame it completes the 33-byte
     * header and the payload, answers link and keep-alive messages, decodes 106/101 and 106/1
     * alarm frames, and finally closes the database handle, the streams and the socket.
     */
    private void doWork() throws IOException
    {
        long time_now;
        long time_last_packet = 0;
        // One frame must fit in this buffer, so a payload can be at most 4096 - 33 = 4063 bytes.
        byte[] buf = new byte[4096];
        byte[] bufnew = null;
        int bytesRead;
        // Position inside a PS 1 train of five frames, starting at 1; kept across loop rounds so
        // the train can span several reads.
        int paketNumber = 1;
        byte PS = 0;
        recivedAllPaket = false;
        boolean run = true;

        try
        {
        while (run)
        {
            if (System.currentTimeMillis() - reportTime > REPORT_TIMEOUT)
            {
                reportTime = System.currentTimeMillis();
                if(comSocket.isConnected())
                {
                    reportStatus();
                }
            }
            try
            {
                bytesRead = streamIn.read(buf);

                if (bytesRead >= 0)
                {
	                if (bytesRead == 0)
	                {
	                    logger.warn("Zero bytes read, socket timeout or socket close?");
	                    continue;
	                }

                    // A short read is topped up with readFully so that the whole header is present
                    // before ctHeader parses it.
                    if (bytesRead < 33)
                    {
                        streamIn.readFully(buf, bytesRead, 33 - bytesRead);
                        bytesRead = 33;
                    }
                    in_header = null;
                    in_header = new ctHeader();
                    in_header.parseHeader(buf, logger);

                    int payloadLength = in_header.getPayloadLength();
                    // A payload length that is negative or could not fit in buf makes the frame
                    // skipped before anything is read into buf past its end.
                    if (payloadLength < 0 || payloadLength + 33 > buf.length)
                    {
                        logger.warn("Payload length " + payloadLength + " does not match received bytes: " + bytesRead);
                        continue;
                    }
                    // If the first read held only part of the payload, readFully blocks until the
                    // rest arrives; for a 10-byte payload and 20 bytes read it reads 23 more.
                    if (payloadLength + 33 > bytesRead)
                    {
                        streamIn.readFully(buf, bytesRead, payloadLength + 33 - bytesRead);
                        bytesRead = payloadLength + 33;
                    }

                    // The thread is renamed after the alarm code tied to the sender's IP, so logs
                    // and watchdog reports name the unit.
                    setName(CLIENT_NAME_PREFIX + Client.getAlarmCodeFromIp(in_header.getInIPSource()));
                    
                    time_now = System.currentTimeMillis();
                    // If more than packetTrainTimeout milliseconds passed since the previous
                    // frame, a half-received PS 1 train is dropped and counting restarts at 1.
                    if ((time_now - time_last_packet) > packetTrainTimeout)
                    {
                        paketNumber = 1;
                    }

                    time_last_packet = time_now;

                    // Copies exactly header plus payload out of buf, so bufnew keeps this frame
                    // after buf is reused by the next read.
                    byte[] dataIn = new byte[in_header.getPayloadLength() + 33];
                    System.arraycopy(buf, 0, dataIn, 0, in_header.getPayloadLength() + 33);

                    bufnew = null;
                    bufnew = new byte[in_header.getPayloadLength() + 33];
                    bufnew = dataIn;

                    // Type 100, subtype 3 is answered by echoing the frame stored by the last
                    // 106/1 branch.
                    if ((in_header.getType() == 100 && in_header.getSType() == 3))
                    {
                        logger.info("Client send answer CTLINK server");
                        try
                        {
                            if (streamOut == null)
                            {
                                logger.info("streamOut = null");
                            }
                            streamOut.write(alarmData);
                        }
                        catch (Exception e)
                        {
                            logger.info("Client send answer CTLINK server exception: " + e);
                        }
                    }
                    try
                    {
                        // Type 100, subtype 101 frames are acknowledged with the same type and
                        // subtype and then decoded as one complete alarm.
                        if (in_header.getType() == 106 && in_header.getSType() == 101)
                        {
                            byte[] aliveRspPayload = WlrConstants.IP_ALIVE_PAYLOAD_RESP_TEMPLATE.clone();
                            sendData(in_header.getType(), in_header.getSType(), aliveRspPayload);

                            byte[] payload =  getPayload(bufnew);
                            // A byte-array element (0x83) announcing 4 data bytes is read as 5 bytes
                            for (int i=1;i+1<payload.length;i+=elementLength(payload,i)){
                                byte b=payload[i];
                                // -125 is 0x83 as a signed byte, a type 3 element with the
                                // continuation bit set.
                                if (b== -125 && payload[i+1]==4){
                                    logger.error("AlarmData Length="+payload[i+1]);
                                    payload[i+1]=5;
                                }

                            }
                            // These frames carry no position, so position is reset to 0 for the
                            // alarm handling below.
                            protocol = 12;
                            position = 0;
                            // Element order in this payload: 0 id string, 1 trigger type, 2 signal
                            // strength, 3 radio, 4 WLR name, 5 alarm length, 6 alarm data bytes.
                            String id = (String) getElement(payload,0).Data.get(0);
                            Byte triggerType=(Byte) getElement(payload,1).Data.get(0);
                            Byte rssi_dbm=(Byte) getElement(payload,2).Data.get(0);
                            Byte radio=(Byte) getElement(payload,3).Data.get(0);
                            wlrName=(String) getElement(payload,4).Data.get(0);
                            Byte alarmLength=(Byte) getElement(payload,5).Data.get(0);
                            
                            byte[] alarmData=(byte[]) getElement(payload,6).Data.get(0);
                            
                            
                            
                            if (triggerType==2)
                            {
                                // The alarm id takes 18 bits: the low two bits of byte 2 and then
                                // bytes 1 and 0; for bytes 0x39, 0x30, 0x31 it is 65536 + 12288 +
                                // 57 = 77881.
                                int alarmId = (alarmData[2] & 0x3) << 16 |
                                        (alarmData[1] & 0xff) << 8 |
                                        (alarmData[0] & 0xff );
                                // The upper six bits of byte 2 hold the trigger type, so 0x31
                                // gives 12.
                                int alarmTrggertype = (alarmData[2] & 0xff)>>2;
                                int alarmTrggerEvent=(alarmData[3] & 0x03);
                                int generalstat =(alarmData[3]>>2) & 0x7;
                                int erpeaterstatus =(alarmData[3]>>5) &0x7;
                                int batteryStatus =alarmData[4] & 0x01;
                                int followOn =(alarmData[4]>>1) & 0x01 ;
                                int reserved= alarmData[4] >> 2;
                                logger.info("alarmId="+alarmId+" alarmTriggerType="+alarmTrggertype);
                                logger.info("batteryStatus="+batteryStatus+" alarmTrggerEvent="+alarmTrggerEvent);
                                logger.info("generalstat="+generalstat+" erpeaterstatus="+erpeaterstatus);
                                ID=alarmId ;
                                transmitterType=triggerType ;
                                // The alarm type is the decimal digits of trigger type, event and
                                // battery bit joined together: 12, 1 and 0 give "1210", so 1210;
                                // the largest result, "6331", still fits in a short.
                                alarmType=  Short.valueOf(alarmTrggertype+""+alarmTrggerEvent+""+batteryStatus); 
                                kod=Integer.toString(ID);
                                recivedAllPaket=true;
                                logger.info("AlarmCode="+kod+" AlarmType="+alarmType);
                                // The alarm is complete in this one frame, so it is handled at
                                // once.
                                handleReceivedAllPackets();
                            }
                            else{
                                logger.error("triggerType="+triggerType  + " alarmData: " + Arrays.toString(alarmData) );
                            }
                            String ipAddress = (String) getElement(payload,7).Data.get(0);
                            Byte aByte3=(Byte) getElement(payload,8).Data.get(0);
                            Integer integer=(Integer) getElement(payload,9).Data.get(0);
                        }
                    }
                    catch(SQLException e)
                    {
                        // Database errors are passed on to the outer catch, which reopens the
                        // database connection.
                        throw e;
                    }
                    catch(Exception e)
                    {
                        // Any other error, such as a cast or index error from a malformed payload,
                        // is only logged and the frame's decoding stops.
                        logger.error(e.getMessage());
                    }
                    // Type 106, subtype 1: the frame is echoed back unchanged and stored in
                    // alarmData, then decoded according to the PS element.
                    if (in_header.getType() == 106 && in_header.getSType() == 1)
                    {
                        ctHeader regHeader = new ctHeader();
                        regHeader.parseHeader(bufnew, logger);
                        byte[] sendHeader = new byte[33];
                        byte[] payload =  getPayload(bufnew);
                        System.arraycopy(regHeader.getHeader(), 0, sendHeader, 0, 33);
                        byte[] wlrpacket=new byte[33+regHeader.getPayloadLength()];
                        System.arraycopy(sendHeader, 0, wlrpacket, 0, sendHeader.length);
                        System.arraycopy(payload, 0, wlrpacket, sendHeader.length, regHeader.getPayloadLength());
                        // Stored in the field so later 100/3 frames get this same frame echoed.
                        alarmData = new byte[wlrpacket.length];
                        System.arraycopy(wlrpacket, 0, alarmData, 0, wlrpacket.length);
                        try
                        {
                            if (streamOut == null)
                            {
                                logger.info("streamOut = null");
                            }
                            streamOut.write(alarmData);
                        }
                        catch (Exception e)
                        {
                            logger.info("Client send answer server exception: " + e);
                        }
                        position=0;
                        // Element 6 selects the payload layout (PS) and element 7 holds the WLR
                        // name, which is recorded with the sender's IP as online.
                        PS=(Byte) getElement(payload,6).Data.get(0);
                        wlrName=(String) getElement(payload,7).Data.get(0);
                        dbApi.insertWLRonline(in_header.getInIPSource(), wlrName);
                        // Default for PS 1 trains; PS 0 replaces it with 8 below.
                        protocol = 7;
                        switch (PS)
                        {
                            // PS 0 is a complete alarm in one frame: elements 0 to 3 are the
                            // unsigned 16-bit id, the unsigned position, the transmitter type and
                            // the alarm type.
                            case 0x00:
                                ID = (Short) getElement(payload,0).Data.get(0) & 0xFFFF;
                                position = (Short) getElement(payload,1).Data.get(0) & 0xFFFF;
                                transmitterType = (Byte) getElement(payload,2).Data.get(0);
                                alarmType = (Byte)getElement(payload,3).Data.get(0);
                                kod = Integer.toString(ID);
                                logger.debug("************ Tx75 Alarm Code: " + kod + " and alarm type: " + alarmType + " transmitter type: " + transmitterType + " ***************");
                                recivedAllPaket = true;
                                protocol = 8;
                                break;
                            case 0x01:
                                // PS 1 packet 1 gives the first part of the code as decimal code1,
                                // then code3, then unsigned code2; code1 12, code3 3 and code2 456
                                // give "123456".
                                if (paketNumber == 1)
                                {
                                    TX_code1 = (Short) getElement(payload,0).Data.get(0) & 0xFFFF;
                                    TX_code2 = (Short) getElement(payload,1).Data.get(0);
                                    TX_code3 = (Byte) getElement(payload,2).Data.get(0);
                                    TX4_alarmcode = String.valueOf(TX_code1) + TX_code3 + String.valueOf(TX_code2 & 0xFFFF);
                                    recivedAllPaket = false;
                                    paketNumber++;
                                }
                                else if (paketNumber == 2)
                                {
                                    TX_code1 = (Short) getElement(payload,0).Data.get(0);
                                    TX_code2 = (Short) getElement(payload,1).Data.get(0);
                                    TX_code3 = (Byte) getElement(payload,2).Data.get(0);
                                    // Packet 2 appends the low byte of its first element in
                                    // decimal to the alarm code.
                                    int alarmCodePart = (TX_code1 & 0xff);
                                    TX4_alarmcode += String.valueOf(alarmCodePart);
                                    // The alarm type is eight binary digits: bits 9 and 8 of
                                    // code1, bits 9 and 8 of code2, then bits 3 to 0 of code3;
                                    // code1 0x200, code2 0x100 and code3 5 give "10010101", which
                                    // is 149.
                                    TX4_alarmType = intToBinary(TX_code1, 9).toString() +
                                    		intToBinary(TX_code1, 8).toString() +
                                    		intToBinary(TX_code2, 9).toString() +
                                    		intToBinary(TX_code2, 8).toString() +
                                    		intToBinary(TX_code3, 3).toString() +
                                    		intToBinary(TX_code3, 2).toString() +
                                    		intToBinary(TX_code3, 1).toString() +
                                    		intToBinary(TX_code3, 0).toString();
                                    alarmType = 0;
                                    alarmType = Short.parseShort(TX4_alarmType, 2);
                                    kod = "";
                                    kod = TX4_alarmcode;
                                    recivedAllPaket = false;
                                    paketNumber++;
                                }
                                else if (paketNumber == 3)
                                {
                                    recivedAllPaket = false;
                                    paketNumber++;
                                }
                                else if (paketNumber == 4)
                                {
                                    recivedAllPaket = false;
                                    paketNumber++;
                                }
                                else if (paketNumber == 5)
                                {
                                    // The fifth packet completes the train: the alarm is released
                                    // and the counter goes back to 1.
                                    logger.debug("************ Tx4 Alarm Code: " + kod + " and alarm type: " + alarmType + " ***************");
                                    recivedAllPaket = true;
                                    protocol = 7;
                                    paketNumber = 1;
                                }
                                break;
                            default:
                                logger.warn("Unknown  PS value: " + PS);
                                break;
                        }
                        // Called after every 106/1 frame, but it acts only when the steps above
                        // marked the alarm complete.
                        handleReceivedAllPackets();
                    }
                    // Runs for every frame, whatever branches above handled it.
                    handleKeepAlive();
                }
                else
                {
                    // read returned -1, meaning the peer closed the stream, so the loop stops.
                    logger.warn("End of file reached, or other socket error");
                    break;
                }
            }
            catch (SQLException e)
            {
            	// The database handle is checked and reopened if needed, and reading goes on with
            	// the next frame.
            	dbApi = MessageCommon.verifyDbApiConnection(false, 0, dbApi, dbUrl, dbUser, dbPwd, logger);
                logger.debug("dbAPI  " + dbApi + " SQLException: " + e.getMessage());
            }
            catch (SocketTimeoutException e)
            {
                // A read timeout ends the connection rather than retrying; the loop exits and the
                // finally block closes everything.
                logger.info("Socket read timed out! Retrying");
                run = false;
                break;
            }
        }
        }
        finally
        {
        // Runs on every exit, including exceptions from readFully or from decoding, which then
        // reach run's catch.
        if (dbApi != null)
        {
            dbApi.shutdown();
            logger.info("dbApi.shutdown()");
        }
        streamIn.close();
        streamOut.close();
        comSocket.close();
        }
        logger.warn("No more data from connection, leaving thread!");
    }

    /**
     * The byte count of the element at index: its type byte, any length byte and its data. An
     * unknown type counts as the rest of the data.
     */
    private int elementLength(byte[] data, int index)
    {
        switch (data[index] & 127)
        {
            case 0: return 1;
            case 1: case 2: return 2;
            case 4: case 5: return 3;
            case 7: case 8: return 5;
            case 3: case 10: return (data[index + 1] & 0xff) + 2;
            case 6: return ((data[index + 1] & 0xff) * 2) + 2;
            case 9: return ((data[index + 1] & 0xff) * 4) + 2;
            default: return data.length;
        }
    }

    /**
     * Answers type 100 keep-alive frames: subtype 5003 gets a 100/3 reply built from the alive
     * template, and subtype 5002 gets a 100/2 reply from the response template.
     */
    private void handleKeepAlive(){
        if (in_header.getType() == 100 && in_header.getSType() == 5003)
        {
            byte[] alivePayload =WlrConstants.IP_ALIVE_PAYLOAD_TEMPLATE.clone();
            // Records the peer's address in the public ipAddress field.
            ipAddress = comSocket.getInetAddress().getHostAddress();
            alivePayload[2] = (byte)106;
            alivePayload[3] = (byte)(0);
            sendData((short) 100, (short) 3, alivePayload);
        }
        if (in_header.getType() == 100 && in_header.getSType() == 5002)
        {
            byte[] aliveRspPayload = WlrConstants.IP_ALIVE_PAYLOAD_RESP_TEMPLATE.clone();
            logger.debug("KeepAlive from: "+comSocket.getInetAddress().getHostAddress());
            sendData((short) 100, (short) 2, aliveRspPayload);
        }
    }

    /**
     * Acts only when recivedAllPaket is set: with an external connection the alarm is logged and
     * handed to the external handler; otherwise the code gets its location prefix, an allocation
     * timeout and Adam outputs, and then goes to either the hazard zone handler or a new
     * WlrAlarmHandler thread.
     */
    private void handleReceivedAllPackets() throws SQLException
    {
        if (recivedAllPaket == true)
        {
            boolean checkExternalConnection = dbApi.checkExternalConnection();
            if (checkExternalConnection)
            {
                // Each alarm is registered in the alarm log under a new random UUID and the
                // current time.
                dbApi.alarmLog_registerAlarm(kod, UUID.randomUUID().toString(), new Date(),alarmType);
                // The lambda needs effectively final values, and the fields change with the next
                // frame, so they are copied here first.
                final int finalProtocol = protocol;
                final String finalKod = kod;
                final short finalAlarmType = alarmType;
                final int finalPosition = position;
                ExternalConnectionTokenHandler.INSTANCE.executeIfValid(() -> {
                    Runnable wlrAlarm1 = new ExternalConnectionWlrAlarmHandler(finalKod, finalAlarmType, finalProtocol, finalPosition, logger);
                    logger.info("New Alarm Started:  AlarmCode " + finalKod +", AlarmType "+finalAlarmType+", protocol "+finalProtocol+", finalPos "+finalPosition);
                    new Thread(wlrAlarm1).start();
                    return Unit.INSTANCE;
                });
                // Clearing the flag skips the local handling below, so an alarm goes either to the
                // external connection or to the local path, never both.
                recivedAllPaket =false;
            }
        }

        if(recivedAllPaket)
        {
            originalAlarmCode = kod;
            appendWLRLocationIfExists();
            LogPeripheralHelper.INSTANCE.logPeripheralConnection(protocol, kod, dbApi);

            // The allocation is the current corrected time plus the per-code allocation, or plus
            // WLR_DEFAULT_LOCKTIME_FOR_TX when that is 0; a value of 0 with a default of 30000 at
            // time T gives T + 30000.
            unicAlocation = dbApi.getUnicWlrAllocations(kod);
            if (unicAlocation != 0)
            {
                allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + unicAlocation;
            }
            else
            {
                allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + WLR_DEFAULT_LOCKTIME_FOR_TX;
            }
            logger.debug("allocationTimeout: " + allocationTimeout + " WLR_DEFAULT_LOCKTIME_FOR_TX: " + WLR_DEFAULT_LOCKTIME_FOR_TX + " unicAlocation: " + unicAlocation);
            
            List<AdamOutConfiguration> mAdamConfList = new ArrayList<>();
            // A system parameter decides whether Adam outputs are looked up by code, position and
            // alarm type, or by code and alarm type only.
            if (dbApi.SystemParameter(SystemParameter.Bool.UseAdamOutConfigByPosition)){
                logger.debug("Find Adam devices by kod: " + kod + ", alarmType: " + alarmType + " and position: " + position);
                mAdamConfList = AdamOutHelper.INSTANCE.getAdamOutConfigurationFromPosition(kod, position, alarmType);
            }
            else {
                logger.debug("Find Adam devices by kod: " + kod + " and alarmType: " + alarmType);
                mAdamConfList.addAll(AdamOutHelper.INSTANCE.getAdamOutConfigurationFromType(kod, alarmType));
            }
            logger.debug("GET of dbApi.mAdamConfList(size) " + mAdamConfList.size());
            if (mAdamConfList.size() > 0)
            {
                for (AdamOutConfiguration adamConf : mAdamConfList)
                {
                	// An output line is queued only when getOutputLine returns false for that
                	// address and line.
                	if (!dbApi.getOutputLine (adamConf.getIpAddress(), adamConf.getOutputLine())) {
                		dbApi.addToAdamWorkQueue(adamConf.getIpAddress(), adamConf.getOutputLine());
                	}
                }
            }
        }
        if(recivedAllPaket)
        {
            try
            {
                // Alarm type 10 with a hazard zone found for this position and code goes to the
                // hazard zone handler instead of starting an alarm thread.
                Optional<HazardousZone> hazardZone = WlrHazardousZoneUtil.getHazardousZone(position, kod);
                if(alarmType == 10 && hazardZone.isPresent()){
                    hazardousZoneHandler.handleHazardZone(hazardZone.get(), protocol);
                }
                else {
                    // Any other alarm for the code first removes a hazard zone entry held by the
                    // handler for that code.
                    hazardousZoneHandler.removeAndCancelIfNeeded(kod);
                    AlarmMessage message = WlrDecoder.decodeAlarmMessage(logger, kod, 9, alarmType, position, protocol);
                    TranslatedAlarmType translatedAlarmType = dbApi.translateAlarmType(alarmType, protocol);
                    // AlocationTimeWLR decides whether this code and type may start an alarm now;
                    // if not, the alarm is only logged as blocked.
                    if (dbApi.AlocationTimeWLR(
                            kod, allocationTimeout,
                            translatedAlarmType.alarmType,
                            message.getAlarmSerialNumber(),
                            protocol,
                            originalAlarmCode))
                    {
                        logger.debug("recivedAllPaket AlarmCode: " + kod + " AlarmType: " + translatedAlarmType.alarmType + " Time: " + dbApi.getCorrectedCurrentDateTime());
                        recivedAllPaket = false;
                        WlrAlarmHandler wlrAlarm = new WlrAlarmHandler(message, logger);
                        logger.info("New Alarm Started:  AlarmCode " + kod + " AlarmType " + translatedAlarmType);
                        new Thread(wlrAlarm).start();
                        // Cleared so a later frame must decode a new code before another alarm can
                        // start.
                        kod = "";
                        alarmType=99;
                    } else {
                        logger.debug("Blocked by WLR Allocation - AlarmCode: " + kod + " AlarmType: " + translatedAlarmType.alarmType);
                        TesLogHelper.sendBlockedAlarmForLogging(message, dbApi, logger);
                    }
                }
                // Reset on every path through this block, including hazard zone and blocked
                // alarms.
                alarmType=99;
            }
            catch(SttException | SQLException exception)
            {
                // Decode and database errors are logged, and recivedAllPaket may stay set, so the
                // next handled frame tries again with the state then present.
                logger.error("Error when trying to create alarm message for alarmCode= " + kod + " alarmType= " + alarmType);
            }
        }
    }

    /**
     * When the UseWLRLocation parameter is on, prefixes kod with wlrName read as an integer;
     * wlrName "007" and kod "1234" give "71234" because parseInt drops leading zeros, and a
     * non-numeric name leaves kod unchanged.
     */
    private void appendWLRLocationIfExists() {
        if(dbApi.SystemParameter(SystemParameter.Bool.UseWLRLocation) && wlrName != null)
        {
            try
            {
                int wlrLocation = Integer.parseInt(wlrName);
                kod = wlrLocation + kod;
            }
            catch (NumberFormatException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Walks the elements from index 1 until count reaches pos and returns the data bytes of that
     * element; pos must name an existing element, or the walk reads past the array and throws.
     */
    private RawElement getElementAtPosition(byte[] data, int pos)
    {
        RawElement newdata = new RawElement();
        int index = 1;
        int lastindex = 0;
        int count = -1;
        byte type = 0;
        int offset = 0;
        if (data != null && data.length > 1)
        {
            do
            {
                count++;
                lastindex = index;
                // The continuation bit is masked off, so 0x8A is read as type 10.
                type = (byte) (data[index] & 127);
                // Arrays and strings carry a length byte before their data
                offset = (type == 3 || type == 6 || type == 9 || type == 10) ? 1 : 0;
                index += elementLength(data, index);
            } while (count != pos);
        }
        // For [x, 0x8A, 3, 'a', 'b', 'c', 0x04, 0x34, 0x12] and pos 1, lastindex is 6 and index 9,
        // so 9 - 6 - 1 = 2 bytes are copied from index 7: 0x34, 0x12.
        byte[] val = new byte[index - lastindex - 1 - offset];
        System.arraycopy(data, lastindex + 1 + offset, val, 0, index - lastindex - 1 - offset);
        newdata.Type = type;
        newdata.Data = val;
        return newdata;
    }

    private int IpAddressToInt(String IPAddress)
    {
        int ip = 0;
        int group = 0;
        int j = 0;
        int i;
        for (i = 0; i < IPAddress.length(); i++)
        {
            if (IPAddress.substring(i, i + 1).equals("."))
            {
                if (group == 0)
                {
                    ip = Integer.parseInt(IPAddress.substring(j, i), 10) << 24;
                    j = i + 1;
                }
                if (group == 1)
                {
                    ip |= Integer.parseInt(IPAddress.substring(j, i), 10) << 16;
                    j = i + 1;
                }
                if (group == 2)
                {
                    ip |= Integer.parseInt(IPAddress.substring(j, i), 10) << 8;
                    j = i + 1;
                }
                group++;
            }
        }
        // The last octet is added only when exactly three dots were found.
        if (group == 3)
        {
        	ip |= Integer.parseInt(IPAddress.substring(j, i), 10) << 0;
        }
        return ip;
    }

    /**
     * Returns bit k of n as 0 or 1.
     */
    int getBit(int n, int k)
    	{
        return (n >> k) & 1;
    }

    /**
     * Sends the thread name and the last frame's source IP to the watchdog through the database.
     */
    public void reportStatus()
    {
        dbApi.reportWatchdogStatus(getName(), in_header.getInIPSource());
    }

}
