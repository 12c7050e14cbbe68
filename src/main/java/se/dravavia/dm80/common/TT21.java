/*
 * Holds only the protocol identifier constant, 11, for this protocol type.
 */
package se.dravavia.dm80.common;

public class TT21 {

	public static final int PROTOCOL_ID = 11;
}
