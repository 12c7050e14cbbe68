/*
 * Holds per-alarm delivery state: a one-way sent flag and a count of recorded transfer attempts,
 * both logged through the logger given at construction.
 */
package se.dravavia.dm80.common.protocolencoders;

import se.dravavia.dm80.common.logger.SttLogger;

public class AlarmTransferStatus {

	private boolean isSentToReceiver;

	private SttLogger logger;
	
	private int AlarmTransferCounter = 0;

	public AlarmTransferStatus(SttLogger logger){
		this.logger = logger;
	}
	
	public boolean isSentToReceiver(){
		return isSentToReceiver;
	}
	public void sentToReceiver(){
		logger.info("Alarm internally noted as sent successfully");
		isSentToReceiver = true;
	}
	
	/**
	 * Each call adds one to the counter; nothing resets it, so the count covers the object's whole
	 * life.
	 */
	public void setalarmTransferStatus() {
		AlarmTransferCounter++;
		logger.info("setalarmTransferStatus " + AlarmTransferCounter);

	}
	
	public int getAlarmTransferCounter(){
		return AlarmTransferCounter;
	}
}
