/*
 * Sends status pings for one device to a production server and a stage server. sendPings stores
 * its arguments in fields, and each handler then reads those fields. The handlers run in a fixed
 * order: redundancy, power failure, accumulator, then peripheral contact. Each handler that finds
 * its condition sends its own status code through sendToServers. STATUS_OK is sent only when no
 * handler reported a problem, so one call can send several error statuses, each to both servers.
 */
package se.dravavia.dm80.common.smp.ping;

import se.dravavia.dm80.common.logger.SttLogger;

public class SmpPingSender {

	/**
	 * Created once in the constructor and reused for every send.
	 */
	private SmpPing ping;
	private String urlProduction;
	private String urlStage;
	private String serialNumber;
	private int batteryLevel;
	private int batteryLowLevel;
	private int onlinePingInterval;
	private boolean sendClientIpInPing;
	private String clientIpAddress;
	private int clientPort;
	private int peripheralStatus;
	private int powerMode;
	private SttLogger logger;

	/**
	 * Status codes passed to SmpPing.Send; only one code goes in each send.
	 */
	private static final int STATUS_OK = 0;
	private static final int STATUS_REDUNDANCY_SEQUENCE_USED = 9;
	private static final int STATUS_POWER_FAILURE = 10;
	private static final int STATUS_ACCUMULATOR_ERROR = 11;
	private static final int STATUS_PERIPHERAL_LOST_CONTACT = 12;

	/**
	 * Values of powerMode that handlePowerFailure recognises; any other value is treated as
	 * neither failure nor OK.
	 */
	private static final int POWER_MODE_BATTERY = 0;
	private static final int POWER_MODE_AC = 1;

	public SmpPingSender(SttLogger logger){
		this.logger = logger;
		ping = new SmpPing(logger);
	}

	/**
	 * Fields are overwritten on every call, so the handlers and sendToServers must read them only
	 * after these assignments.
	 */
	public void sendPings(String urlProduction, String urlStage, String serialNumber, int batteryLevel, int batteryLowLevel, int onlinePingInterval, boolean sendClientIpInPing, String clientIpAddress, int clientPort, int peripheralStatus, int powerMode ){
		this.urlProduction = urlProduction;
		this.urlStage = urlStage;
		this.serialNumber = serialNumber;
		this.batteryLevel = batteryLevel;
		this.batteryLowLevel = batteryLowLevel;
		this.onlinePingInterval = onlinePingInterval;
		this.sendClientIpInPing = sendClientIpInPing;
		this.clientIpAddress = clientIpAddress;
		this.clientPort = clientPort;
		this.peripheralStatus = peripheralStatus;
		this.powerMode = powerMode;
		
		boolean errorDetected = false;

		// The non-short-circuit |= lets every handler run even after an earlier one finds an
		// error. For example, peripheralStatus 6 (0x04 | 0x02) sends status 9 and then status 12.
		errorDetected |= handleRedundancy();
		errorDetected |= handlePowerFailure();
		errorDetected |= handleAccumulatorError();
		errorDetected |= handlePeripheralLostContact();
		
		if (errorDetected == false){
			sendOk();
		}
	}

	private boolean handleAccumulatorError() {
		logger.info("handleAccumulatorError()");
		boolean errorDetected = false;
		// A level exactly equal to batteryLowLevel counts as OK; only a strictly lower value sends
		// status 11.
		if (this.batteryLevel < this.batteryLowLevel){
			logger.info(".....Detected careline low battery level -> accumulator error");
			errorDetected = true;
		}else{
			logger.info(".....Careline battery level OK");
		}
	
		if (errorDetected){
			sendToServers(STATUS_ACCUMULATOR_ERROR);
		}
		return errorDetected;
	}

	private boolean handlePeripheralLostContact() {
		boolean errorDetected = false;
		logger.info("handlePeripheralLostContact(): peripheralStatus = " + this.peripheralStatus);
		// Only bit 0x02 of peripheralStatus is tested here; bit 0x04 is handled separately in
		// handleRedundancy.
		if ((this.peripheralStatus & 0x02) == 0x02){
			logger.info(".....One or more peripheral is disconnected");
			sendToServers(STATUS_PERIPHERAL_LOST_CONTACT);
			errorDetected = true;
		}else{
			logger.info(".....Peripherals all connected OK");
		}
		
		return errorDetected;
	}

	private boolean handlePowerFailure() {
		boolean errorDetected = false;
		logger.info("handlePowerFailure()");
		// A powerMode other than 0 or 1 matches no case, so nothing is sent and no error is
		// reported.
		switch (this.powerMode){
			case POWER_MODE_BATTERY:
				logger.info(".....Detected battery mode -> power failure");
				sendToServers(STATUS_POWER_FAILURE );
				errorDetected = true;
				break;

			case POWER_MODE_AC:
				logger.info(".....Detected AC mode - all is ok");
				break;
		}
		
		return errorDetected;
	}

	private boolean handleRedundancy() {
		boolean errorDetected = false;
		logger.info("handleRedundancy()");
		boolean redundantSequenceUsed = (this.peripheralStatus & 0x04) == 0x04;
		if (redundantSequenceUsed){
			logger.info(".....Detected that redundant sequence has been used.");
			sendToServers(STATUS_REDUNDANCY_SEQUENCE_USED);
			errorDetected = true;
		}
		
		return errorDetected;
	}

	private void sendOk(){
		logger.info(".....Status is OK");
		sendToServers(STATUS_OK);
	}

	private void sendToServers(int status){

		// A null URL skips that server silently. An empty URL still logs the debug line but sends
		// nothing. Production is always tried before stage.
		if (this.urlProduction != null){
			logger.debug("sending ping to production (" + this.urlProduction + ")");
			if (!this.urlProduction.equals("")){
				this.ping.Send(this.urlProduction 
					, this.serialNumber
					, this.batteryLevel
					, this.onlinePingInterval
					, this.sendClientIpInPing
					, this.clientIpAddress
					, this.clientPort
					, status);
				}
		}

		if (this.urlStage != null){
			logger.debug("sending ping to stage (" + this.urlStage + ")");
			if (!this.urlStage.equals("")){
				this.ping.Send(this.urlStage 
					, this.serialNumber
					, this.batteryLevel
					, this.onlinePingInterval
					, this.sendClientIpInPing
					, this.clientIpAddress
					, this.clientPort
					, status);
				}
		}
	}
}
