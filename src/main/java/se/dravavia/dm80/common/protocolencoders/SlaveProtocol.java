/*
 * Contract for a per-call protocol engine: it is fed incoming data, told when the call is bridged,
 * and shut down.
 */
package se.dravavia.dm80.common.protocolencoders;

public interface SlaveProtocol {
	
	void afterCallIsUpAndBridgedDo(int carelineMeetmeUserNumber);
	
	void shutdown();
	
	void handleProtocolData(String data, int generalAlarmType, String alarmCode) throws Exception;

}
