/*
 * Parses a destuffed frame: characters 1-2 become the numeric type, and everything between them
 * and the checksum plus end marker is data. For example, "C04123D" gives type 4 and data "12".
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

public class AntennaMessage {

	public int messageType;
	public String data;

	public AntennaMessage(String message){
		String KOM = message.substring(1,3);
		messageType = Integer.parseInt(KOM);
		data = message.substring(3, message.length()-2);
	}
}
