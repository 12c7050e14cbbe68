/*
 * Lists the acknowledgement data kinds as constants, including NONE and UNKNOWN.
 */
package se.dravavia.dm80.callmanager.mcu.types;

public enum MessageAckData {
	NONE,
	TTNEW,
	BIOTEL,
	TT21,
	UNKNOWN,
}
