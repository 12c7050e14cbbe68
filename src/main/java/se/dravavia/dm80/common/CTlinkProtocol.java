/*
 * Integer identifiers used to select the connection protocol, held as public int constants.
 */
package se.dravavia.dm80.common;

public class CTlinkProtocol 
{
// Defines to set connection protocol

  public static final int    PROTOCOL_ID_Tx4 = 7;
  public static final int    PROTOCOL_ID_Tx75 = 8;
  public static final int    PROTOCOL_ID_UK = 12;
  public static final int    PROTOCOL_ID_RSSI = 10;

}
