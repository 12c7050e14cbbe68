/*
 * Holds only the protocol identifier constant, 8, for this protocol type.
 */
package se.dravavia.dm80.common;

public class TTNewProtocol {

	public static final int PROTOCOL_ID = 8;
}
