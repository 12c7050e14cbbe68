/*
 * Holds only the fixed protocol id 6 under this class name.
 */
package se.dravavia.dm80.common.ipacs;

public class IpacsGSM {

	public final static int PROTOCOL_ID = 6;
	
}
