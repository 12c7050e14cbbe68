/*
 * Holds shared constants for the WLR code: socket buffer and debug print sizes, header type and
 * subtype codes, a UDP port, encryption flag values, fixed byte payloads, a reconnect limit in
 * seconds and a set of data-type tags.
 */
package se.dravavia.dm80.wlr;

public class WlrConstants {
    /**
     * One mebibyte: 1024 * 1024 = 1048576 bytes.
     */
    public static final int SOCKET_BUFFERSIZE = (1024*1024);
    public static final int DEBUG_PRINT_LENGTH = 5000;
    public static final short SERVER_REG_TYPE = 100;
    public static final short ALIVE_SUBTYPE = 5002;
    public static final short CTLINK_REG_SUBTYPE = 5003;
    public static final short REG_SUBTYPE_ALIVE = 2;
    public static final short REG_SUBTYPE_RESP = 3;
    public static final short UDP_REG_SUBTYPE = 5001;
    public static final int UDP_REMOTE_PORT = 7777;
    public static final byte ENCRYPTION_ON = 1;
    public static final byte ENCRYPTION_OFF = 0;
    public static final byte[] ALARM_PAYLOAD_RESP = new byte[]{0x00, (byte)0x9D, (byte)0xD4, 0x03};
    public static final int MAX_DBAPI_RECONNECT_TIME_SECS = 30;

    public static final byte[] IP_ALIVE_PAYLOAD_TEMPLATE = new byte[]{0x00, (byte)0x84, 0x00, 0x00, 0x01, 0x01};
    public static final byte[] IP_ALIVE_PAYLOAD_RESP_TEMPLATE = new byte[]{0x00, 0x00};
    public static final byte[] UDP_CONNECT_PAYLOAD = new byte[]{0x00, 0x0A, 0x05, 0x48, 0x65, 0x6C, 0x6C, 0x6F};

    /**
     * Tag values run from 0 to 10 and fit in the low four bits, while NEXT sets only the top bit
     * 0x80, so it matches none of them.
     */
    public static final byte D_NONE = 0;
    public static final byte D_U8 = 1;
    public static final byte D_S8 = 2;
    public static final byte D_U8_ARRAY = 3;
    public static final byte D_U16 = 4;
    public static final byte NEXT = (byte)0x80;
    public static final byte D_S16 = 5;
    public static final byte D_U16_ARRAY = 6;
    public static final byte D_U32 = 7;
    public static final byte D_S32 = 8;
    public static final byte D_U32_ARRAY = 9;
    public static final byte D_STRING = 10;

}
