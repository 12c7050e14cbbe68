/*
 * Consumes WLR alarm packets from a queue on its own thread and turns each into an alarm. For each
 * packet it logs the fields and builds the alarm code: the RP address, with a prefix looked up by
 * serial number when one exists. It then records a position history row, decodes an AlarmMessage
 * and asks the database to allocate the alarm. On success the alarm is handled on a new thread;
 * otherwise it is sent for blocked-alarm logging. One database connection opened in the
 * constructor is shared by every step.
 */
package se.dravavia.dm80.ipacs;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.callmanager.everything.TesLogHelper;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.RssiDecoder;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class IpacsWlrAlarmHandler implements Runnable {

	private SttLogger logger = SttLogger.getLogger(getClass());
	private IpacsServerParameters params;
	private IpacsWlrMessageBuffer wlrAlarmQueueBuffer;
	private volatile boolean handlerStarted = false;
	private int WLR_DEFAULT_LOCKTIME_FOR_TX;
	private String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	private String dbUser = "sttdbuser";
	private String dbPasswd = "DB_PASSWORD";
	private int languageId;
    /**
     * Stays null if the constructor fails to connect. The database calls inside the try in
     * processMessages then throw, and the failure is logged for each packet.
     */
    DbApi dbApi = null;
	

	public IpacsWlrAlarmHandler(SttLogger logger, IpacsServerParameters params, IpacsWlrMessageBuffer wlrAlarmQueueBuffer, int languageId) {
		this.logger = logger;
		this.params = params;
		this.wlrAlarmQueueBuffer = wlrAlarmQueueBuffer;
		this.languageId = languageId;
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
		}
		catch (SQLException e) {
			logger.error("SQL Error when creating WlrClient: +", e);
		}
	}

	
	
	public void run () {

		log(0, "Started alarm handler...");
		handlerStarted = true;
		processMessages();
		log(0, "Shutting down...");
	}

	public void stop () {
		handlerStarted = false;
	}

	private void processMessages() {

		while (handlerStarted) {

			IpacsWlrDataPacket wlrPacket = wlrAlarmQueueBuffer.getData();			

			// A null packet is skipped and the loop asks the queue again.
			if (wlrPacket != null)
				{	
				log(4, "Got data. Receiver ID: " + wlrPacket.getAlarmCode());

				String alarmInfo = "alarm code: "+wlrPacket.getAlarmCode()+",";
				alarmInfo += "RP address: "+wlrPacket.getRpAddress(0)+"."+wlrPacket.getRpAddress(1)+"."+wlrPacket.getRpAddress(2)+"."+wlrPacket.getRpAddress(3)+",";
				alarmInfo += "reason: "+wlrPacket.getReason()+",";
				alarmInfo += "type: "+wlrPacket.getType()+",";
				alarmInfo += "time: "+wlrPacket.getTime()+",";
				alarmInfo += "RSSI: "+wlrPacket.getActRSSI()+",";
				
				alarmInfo += "tenancy: "+wlrPacket.getTenancy()+",";
				alarmInfo += "serialno: "+wlrPacket.getSerialNum()+",";
				alarmInfo += "originator: "+wlrPacket.getOriginator()+",";
				alarmInfo += "radioTechnology: "+wlrPacket.getRadioTechnology()+",";
				alarmInfo += "fseq: "+wlrPacket.getFseq()+",";
				alarmInfo += "rseq: "+wlrPacket.getRseq()+",";
				alarmInfo += "taps pos: "+wlrPacket.getAlarmPos()+",";
								
				log(0, "Alarm data - " + alarmInfo);
				String alarmCode = getFullAlarmCode(wlrPacket.getFullRpAddress(), 				//get the rp combination e.g 100412
						wlrPacket.getSerialNum()
						);
				try {

					int position;

					// The packet's TAPS position is used only when it is non-zero and the reason
					// is 0 or 32. Otherwise the alarm code string is parsed as the position. For
					// example, position 5 with reason 32 gives 5, but position 5 with reason 1
					// parses the code. A non-numeric code throws NumberFormatException, and the
					// catch below drops the packet.
					if(	wlrPacket.getAlarmPos() != 0 && (
							wlrPacket.getReason() == 0 ||		
							wlrPacket.getReason() == 32)) {
						position = wlrPacket.getAlarmPos();
					}
					else {

						String pos = wlrPacket.getAlarmCode();
						position = Integer.parseInt(pos);
					}
					dbApi.insertPositionHistory(wlrPacket.getTime(),alarmCode, position);		
					
					int locktimeForAllocation = 10;										
					// The deadline is the corrected current time plus the configured WLR
					// allocation time. Both are read from the database, in whatever unit
					// getCorrectedCurrentDateTimeLong uses.
					long allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + dbApi.getWLRAllocationTime();
					AlarmMessage alarmMessage = RssiDecoder.decodeAlarmMessage
							(
									logger,
									alarmCode,
									languageId,
									wlrPacket.getType(),
									wlrPacket.getReason(),
									position
									);
					// When decoding returns null, no allocation is attempted and the else branch
					// only writes an info log.
					if (alarmMessage != null) {	

						// True means this packet got the allocation, so it alone starts handling.
						// False sends the decoded alarm to blocked-alarm logging instead.
						if (dbApi.AlocationTimeWLR(					//takes care of allocation of resource
								alarmCode,
								allocationTimeout,
								wlrPacket.getReason(),
								alarmMessage.getAlarmSerialNumber(), locktimeForAllocation, alarmCode))
						{
							logger.info("New Alarm Started:  AlarmCode "+alarmCode + " AlarmType " + wlrPacket.getType() + " Reason " + wlrPacket.getReason());
							// Handling runs on its own new thread so the queue loop can go on to
							// the next packet. Exceptions there are logged with their stack trace.
							new Thread(() -> {
								try {
									handleAlarm(alarmMessage, false);
								} catch (Exception e) {
									logger.error("Exception when handling alarm " + e.getMessage(), e);
								}
							}).start();
						}
						else {
							TesLogHelper.sendBlockedAlarmForLogging(alarmMessage, dbApi, logger);//start activity: monitoring blocked alarms
						}
					}
						else{
							logger.info("Another Alarm Already Started:  AlarmCode "+alarmCode + " AlarmType " + wlrPacket.getType() + " Reason " + wlrPacket.getReason());

						}
					} 
				catch (Exception e) {
						logger.error("Exception when handling alarm " + e.getMessage()); //error logging of catch all exception
					}
			}
		}
	}

	/**
	 * Returns rpAddress unchanged when the helper finds no prefix for the serial number; otherwise
	 * returns the prefix followed by rpAddress.
	 */
	private String getFullAlarmCode(String rpAddress, String serieNumber) {

		String alarmCode = rpAddress;
		Optional<String> tapsLightPrefix = IpacsWlrHelper.getTapsLightPrefix(
				serieNumber,
				dbApi,
				logger
				);
		if (tapsLightPrefix.isPresent()) {
			return tapsLightPrefix.get().concat(alarmCode);
		} else {
			return alarmCode;
		}
	}


	/**
	 * The level argument is not used; every message is logged at info with the class name in
	 * front.
	 */
	private void log(int level, String message) {

			logger.info("IpacsWlrAlarmHandler: " + message);
	}


		/**
		 * Returns false unless setup succeeds and CommonAlarmHandling reports the alarm handled.
		 * SQLException is rethrown unchanged, and the other declared exceptions propagate to the
		 * caller's thread.
		 */
		private boolean handleAlarm(AlarmMessage alarmMessage, boolean useAlarmLog) throws SQLException, IOException, SttException {
			boolean alarmHandled = false;
			try {
				CommonAlarmHandling cah = new CommonAlarmHandling(logger, dbApi, null, false);
				if (cah.setup(alarmMessage, null, null, "", true)) {
					alarmHandled = cah.handleAlarm();
				}
			} 
			catch (SQLException se1) {
				throw se1;
			}
			return alarmHandled;
		}


}
