/*
 * Holds only the protocol identifier constant, 10, for this protocol type.
 */
package se.dravavia.dm80.common;

public class RssiProtocol {

	public static final int PROTOCOL_ID = 10;
}
