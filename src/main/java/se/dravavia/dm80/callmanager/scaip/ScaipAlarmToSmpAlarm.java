/*
 * Forwards a SCAIP alarm to an SMP server over HTTP. The constructor reads credentials and
 * timeouts from SmpSettings. It then builds a ServerConfig that uses the controller ID as both the
 * medical and the test alarm code, with protocol 5 for both. Every other device field is left zero
 * or empty. execute sends the alarm only when the PingOrPoll setting is "poll". It sends to the
 * production URL and then to the stage URL, skipping any URL that is null or empty.
 */
package se.dravavia.dm80.callmanager.scaip;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.smp.ServerConfig;
import se.dravavia.dm80.common.smp.SmpInternet;
import se.dravavia.dm80.common.smp.SmpPoll;
import se.dravavia.dm80.common.smp.alarm.SmpAlarm;

public class ScaipAlarmToSmpAlarm implements Runnable {

    private SttLogger logger;
    SmpPoll smp;
    private int alarmConnectTimeoutSecs;
    private int alarmReadTimeoutSecs;
    private String username;
    private String password;
    private ServerConfig serverConfig;
    private boolean sendClientIpInPoll;
    private String clientIpAddress;
    private int clientPort;
    private DbApi dbApi;

    public ScaipAlarmToSmpAlarm(SttLogger logger, String controllerId, String ipacsAlarmtypInHex, DbApi dbApi, String clientIpAddress, int clientPort) {

        this.logger = logger;
        this.dbApi = dbApi;

        SmpSettings smpSettings = SmpSettings.getInstance();

        alarmConnectTimeoutSecs = smpSettings.get(SmpSettings.SmpInt.AlarmConnectTimeoutSecs);

        alarmReadTimeoutSecs = smpSettings.get(SmpSettings.SmpInt.AlarmReadTimeoutSecs);
        username = smpSettings.get(SmpSettings.SmpString.Username);
        password = smpSettings.get(SmpSettings.SmpString.Password);
        // Passed on to SmpAlarm together with the client address and port, which decide whether
        // the client IP is included.
        sendClientIpInPoll = smpSettings.get(SmpSettings.SmpBool.SendClientIPInPoll);

        this.clientIpAddress = clientIpAddress;
        this.clientPort = clientPort;


        int version=0;
        int hwType=0;
        int swType=0;
        String medicalReceiver = "";
        String testAlarmReceiver = "";
        // The same controller ID fills both the medical and the test alarm code, so the server
        // sees a single identity for the device.
        String medicalAlarmCode = controllerId;
        String testAlarmCode = controllerId;
        int medicalAlarmProtocol=5;
        int testAlarmProtocol=5;
        int dialOutFlags=0;
        int callbackFlags=0;;
        int embeddedVoiceSessionFlags=0;
        int callType=0;;
        String deviceIMSI="";
        String deviceIMEI="";
        int onlinePollInterval=0;
        int testAlarmInterval=0;
        String apn="";
        String alarmSerialNumber="";
        String pingSerialNumber="";
        boolean writeSettingsEnabledForDevice=false;

        // Argument order must match the ServerConfig constructor exactly. Adjacent ints and
        // Strings would compile even if swapped.
        serverConfig = new ServerConfig(
                username,
                password,
                ipacsAlarmtypInHex,
                version,
                medicalAlarmCode,
                hwType,
                swType,
                medicalReceiver,
                testAlarmReceiver,
                testAlarmCode,
                medicalAlarmProtocol,
                testAlarmProtocol,
                dialOutFlags,
                callbackFlags,
                embeddedVoiceSessionFlags,
                callType,
                deviceIMSI,
                deviceIMEI,
                onlinePollInterval,
                testAlarmInterval,
                apn,
                alarmSerialNumber,
                pingSerialNumber,
                alarmConnectTimeoutSecs,
                alarmReadTimeoutSecs,
                writeSettingsEnabledForDevice
        );

    }


    public void execute()
    {
        SmpSettings settings = SmpSettings.getInstance();
        String urlProduction = settings.get(SmpSettings.SmpString.URLProduction);
        String urlStage = settings.get(SmpSettings.SmpString.URLStage);
        String pingOrPoll = settings.get(SmpSettings.SmpString.PingOrPoll);

        // The config always points at production. The stage URL is passed only as the sendAlarm
        // argument.
        serverConfig.serverUrl = urlProduction;

        // Compared after lowercasing, so "Poll" and "POLL" also send. Any other value makes
        // execute do nothing.
        if (pingOrPoll.toLowerCase().equals("poll"))
        {
            SmpInternet.installCertificateHandler(logger);
            logger.debug("Alarm Message");

            // A single alarm object serves both sends, so production and stage receive the same
            // config. The null argument takes the place of a value this class does not have.
            SmpAlarm alarm = new SmpAlarm(logger, username, password, serverConfig, sendClientIpInPoll, clientIpAddress, clientPort,null,dbApi);

            if (urlProduction != null && !urlProduction.equals("")) {
                alarm.sendAlarm(urlProduction);
            }
            if (urlStage != null && !urlStage.equals("")) {
                alarm.sendAlarm(urlStage);
            }
        }
    }


    /**
     * The body is empty, so running this object on a thread sends nothing. Alarms go out only
     * through execute.
     */
    @Override
    public void run() {

    }
}
