/*
 * Lists message kinds: OK and fail acknowledgements, commands, ADLIFEREQUEST, UNKNOWN.
 */
package se.dravavia.dm80.callmanager.mcu.types;

public enum MessageType {
	UNKNOWN,
	ACK_OK,
	ACK_FAIL,
	COMMAND,
	ADLIFEREQUEST,
}
