/*
 * Holds shared client constants and the three-state alive status enum.
 */
package se.dravavia.dm80.generalserver;

public class ClientDefinitions {
	
	public static int COBS_NUMBER_SUBSCRIPTION_TIMEOUT_SECS = 60;
	
	public enum AliveStatus {
		STARTING,
		READY,
		DEAD
	}

}
