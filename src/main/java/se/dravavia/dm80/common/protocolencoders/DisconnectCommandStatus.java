/*
 * One-way flag recording that a disconnect has run; once marked it is never cleared.
 */
package se.dravavia.dm80.common.protocolencoders;

public class DisconnectCommandStatus {
	
	private boolean hasExecuted = false;
	
	public void markExecuted(){
		hasExecuted = true;
	}
	
	public boolean isExecuted(){
		return hasExecuted;
	}
}
