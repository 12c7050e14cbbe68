/*
 * Implements the Protocol interface with fixed answers. The capability and heartbeat queries
 * return false, the alarm code and settings reads return null, and the alarm-call, end and cleanup
 * hooks do nothing. Only writeSettings does work: it logs two info lines, packs the settings data
 * and write mask into one 4096-byte buffer and reports no warnings.
 */
package se.dravavia.dm80.common.ipacs;

import java.util.Date;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.common.AlarmHandlerInterface;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;

public class IpacsProtocol implements Protocol {


	/**
	 * The logger is kept for writeSettings, which calls it before anything else, so a null logger
	 * fails there.
	 */
	public IpacsProtocol(SttLogger logger) {
		this.logger=logger;
	}
	
	
	public final static int PROTOCOL_ID = 4;
	
	private SttLogger logger=null;

	
	@Override
	public boolean isAbleToCommunicateWithRemoteParty(
			AgiChannel currentAgiChannel, AsteriskChannel incomingChannel) {
		return (false);
		
	}

	@Override
	public void handleAlarmCall(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, int lineNumber,
			Date timeOfAlarmCall, DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler,
			String incomingChannelName, DefaultAsteriskServer asteriskServer) {
	}

	@Override
	public void endOperations(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, DbApi dbApi) {
	}

	@Override
	public String getAlarmCode() {
		return(null);
	}

	@Override
	public byte[] readSettings(String serialNumber) {
		return(null);
	}

	@Override
	public boolean writeSettings(String serialNumber, byte[] settingsData, byte[] settingsWriteMask) {
		logger.info("Skriv settingsblob till fil åt sven ipacs i rätt mapp med..å rätt filnamn");
		byte[] newbuf=new byte[4096];
		// Data fills bytes 0 to 2047 and the mask fills bytes 2048 to 4095. Each array needs at
		// least 2048 bytes, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(settingsData, 0, newbuf, 0, 2048);
		System.arraycopy(settingsWriteMask, 0, newbuf, 2048, 2048);
		
		logger.info("returnera ett objekt till ipacs med info om vad den ska göra? el så tittar den bara i sin skrivmapp för teleprog-write... å hittar en fil..eller ej");
		// Always false here, whatever the input, once both copies succeed.
		boolean settingsWarnings=false;
		return(settingsWarnings );
	}

	
	
	@Override
	public void cleanupSettings(String serialNumber) {
	}
	
	
	@Override
	public boolean writeHeartBeatIntervalInMinutes(int interval) {
		return(false);
	}

}
