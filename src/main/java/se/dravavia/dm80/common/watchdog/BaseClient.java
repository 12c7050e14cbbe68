package se.dravavia.dm80.common.watchdog;

//
// Base class for clients that should report to watchdog
// 
// Subclass this to enable clients to report their status to the watchdog
//
//

public abstract class BaseClient {

	private String mClientName;
	
	public BaseClient (String clientName) {
		mClientName = clientName;
	}
	
	public String getName() {
		return mClientName;
	}
	
	public void setName( String clientName) {
		mClientName = clientName;
	}
	
	/**
	 * Subclasses send their status to the watchdog here. They are identified by the name, which
	 * setName can replace.
	 */
	public abstract void reportStatus();
	
}
