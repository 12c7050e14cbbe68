/*
 * Shared constant string for identification data, visible to any class that implements or imports
 * this interface.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

public interface EmulationConstants {

	public static String DM80_IDENTIFICATION_DATA = "2";
	
}
