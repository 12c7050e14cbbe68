/*
 * Runs one poll of a device against an SMP server. The constructor merges the device parameters
 * with the credentials and flags read from SmpSettings into one ServerConfig. sendPoll points that
 * config at a server URL and hands it to an SmpAlarm, which posts the alarm and returns the parsed
 * answer. cleanup removes the stored blob log files for the config's alarm serial number.
 * readSmpProperties has to run before the ServerConfig is built, because the config copies the
 * username and password that it fills in.
 */
package se.dravavia.dm80.common.smp;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.smp.alarm.SmpAlarm;
import se.dravavia.dm80.common.smp.alarm.SmpAlarmAnswer;
import se.dravavia.dm80.common.smp.blobtypes.SmpBlobLog;

/*
 * SMP - Highest class of "flows"/"use-case"  
 * This file collects PollFlows together ..
 */

public class SmpPoll {
	
	private SttLogger logger;
	
	private String username;
	private String password;

	private String clientIpAddress;
	private int clientPort;
	
	private ServerConfig serverConfig;
	
	private boolean sendClientIpInPoll;
    private int alarmConnectTimeoutSecs;
    private int alarmReadTimeoutSecs;
    
    private DbApi dbApi;
    
    public SmpPoll(SttLogger logger, String ipacsHexAlarmtype, String clientIpAddress, 
    			   int clientPort, int version, String medicalAlarmCode, int hwType,
    			   int swType, String medicalReceiver, String testAlarmReceiver, 
    			   String testAlarmCode, int medicalAlarmProtocol, int testAlarmProtocol,
    			   int dialOutFlags, int callbackFlags, int embeddedVoiceSessionFlags,
    			   int callType, String deviceIMSI, String deviceIMEI, int onlinePollInterval,
    			   int testAlarmInterval, String apn, String alarmSerialNumber, 
    			   String pingSerialNumber, boolean writeSettingsEnabledForDevice, 
    			   DbApi dbApi) {
    	this.logger = logger;
        this.clientIpAddress = clientIpAddress;
        this.clientPort = clientPort;
        this.dbApi = dbApi;
        
        // Must run before the ServerConfig construction below, which copies username, password,
        // alarmReadTimeoutSecs and sendClientIpInPoll-related values from the fields this call
        // sets.
        readSmpProperties();

        serverConfig = new ServerConfig(username, password, ipacsHexAlarmtype,
				   version, medicalAlarmCode, hwType, swType, medicalReceiver, 
				   testAlarmReceiver, testAlarmCode, medicalAlarmProtocol, 
				   testAlarmProtocol, dialOutFlags, callbackFlags, 
				   embeddedVoiceSessionFlags, callType, deviceIMSI, deviceIMEI, 
				   onlinePollInterval, testAlarmInterval, apn, alarmSerialNumber, 
				   pingSerialNumber, alarmConnectTimeoutSecs, alarmReadTimeoutSecs, 
				   writeSettingsEnabledForDevice);

    }
    
    private void readSmpProperties(){
    	SmpSettings settings = SmpSettings.getInstance();

        // Only the read timeout is taken from settings here; SmpAlarm reads both timeouts from
        // SmpSettings again on its own.
        alarmReadTimeoutSecs = settings.get(SmpSettings.SmpInt.AlarmReadTimeoutSecs);

        username = settings.get(SmpSettings.SmpString.Username);
        password = settings.get(SmpSettings.SmpString.Password);
        sendClientIpInPoll = settings.get(SmpSettings.SmpBool.SendClientIPInPoll);
    }
    
    public SmpAlarmAnswer sendPoll(String serverUrl, Protocol deviceProtocol){   

        // Overwritten on every call, so the shared config holds the URL of the most recent poll
        // when the handlers below use it.
        serverConfig.serverUrl = serverUrl;   
        
        logger.debug("==============================================================================================");
        
        // Installed before SmpAlarm opens its connection, so the HTTPS handshake of this poll uses
        // it.
        SmpInternet.installCertificateHandler(logger); 
        
        logger.debug("Alarm Message");
        SmpAlarm alarm = new SmpAlarm(logger, username, password, serverConfig, 
        							  sendClientIpInPoll, clientIpAddress, clientPort,
        							  deviceProtocol, dbApi);
        // Null when connecting, the HTTP status, the JSON body or the "ok" flag fails, and also
        // when a successful reply has no data field.
        SmpAlarmAnswer alarmAnswer = alarm.sendAlarm(serverUrl);
        return alarmAnswer;
    }
    
    public void cleanup(Protocol deviceProtocol) {

    	if (serverConfig != null) {
    		String serialNumber = serverConfig.alarmSerialNumber;
    		logger.info("Deleting device files of serialNumber = " + serialNumber);
        	// An empty serial number skips the deletion, so no files are removed under a blank
        	// key.
        	if (!serialNumber.equals("")) {
        		SmpBlobLog.cleanup(serialNumber, logger);
        	}
    	}
    	
        logger.debug("==============================================================================================");
    }
    
}
