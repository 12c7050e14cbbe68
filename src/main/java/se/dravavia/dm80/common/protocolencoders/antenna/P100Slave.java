/*
 * Runs the slave side of the antenna protocol for one alarm call. Each incoming string is checked
 * for 'C'…'D' framing and a checksum, destuffed into an AntennaMessage, and handed to whichever
 * handler MessageHandlerFactory picks; that handler writes its replies into the shared
 * CallContext. A 60-second T2 deadline is set at construction and pushed forward by every valid
 * message. When an invalid or empty string arrives after that deadline and no speech path is up, a
 * DisconnectCommand ends the call. shutdown clears the logger, database wrapper, manager
 * connection and channel name, so afterwards afterCallIsUpAndBridgedDo does nothing.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.manager.ManagerConnection;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;
import se.dravavia.dm80.common.protocolencoders.SlaveProtocol;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes.DisconnectCommand;

public class P100Slave implements SlaveProtocol
{
    /**
     * Length of the T2 window in milliseconds; updateT2TimeoutTimer adds it to the current time to
     * get the deadline.
     */
    private static int ANTENNA_T2_DISCONNECTION_TIME_MS = 60*1000;

    SttLogger logger = null;
    DbWrapper dbApi = null;
    /**
     * An empty name means no alarm channel: handleProtocolData turns it into
     * alarmChannelExists=false, and shutdown resets it to empty.
     */
    String incomingChannelName = "";
    ManagerConnection managerConnection = null;


    // Protocol message constants
    public interface KOM
    {
        final int NO_COMMAND_PARSED_YET = -1;
        final int GENERAL_ACK =                    1;
        final int IDENTIFICATION =                 2;
        final int REQUEST_ALARM_CODE =             3;
        final int ALARM_CODE =                     4;
        final int ALARM_ACKNOWLEDGEMENT =          5;
        final int COMMAND =                        6;
        final int FORWARDING =                     7;
    }

    public static final int ALARMTYPE_ACTION        = 36;
    public static final int ALARMTYPE_MEDICAL       = 10;
    public static final int ALARMTYPE_PRESENCE      = 31;
    public static final int ALARMTYPE_READY     	= 33;
    public static final int ALARMTYPE_TEST        	= 71;

    private CallContext call;

    private boolean no_polarity_switch;
    private AsteriskChannel alarmChannel;
    private int alarmChannelProtocolID;
    private int DTMF_lengthOfDTMFTone;
    private int DTMF_timeBetweenTonesInMs;

    /**
     * Absolute wall-clock deadline in ms; it is only compared against System.currentTimeMillis()
     * when input fails validation.
     */
    private long TimestampAtTimeout;
    private AlarmTransferStatus alarmTransferStatus;
    private DisconnectCommandStatus disconnectCommandStatus;
    private String alarmChannelName;

    public P100Slave(ManagerConnection mc, DbWrapper dbApi, String alarmChannelName, SttLogger logger, CallContext call, boolean no_polarity_switch,
            AsteriskChannel alarmChannel, int alarmChannelProtocolID, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, AlarmTransferStatus alarmTransferStatus,
            DisconnectCommandStatus disconnectCommandStatus) throws Exception
    {
        this.alarmChannelName = alarmChannelName;
        this.managerConnection = mc;
        this.dbApi = dbApi;
        this.incomingChannelName = alarmChannelName;
        this.logger = logger;
        this.call = call;
        this.no_polarity_switch = no_polarity_switch;
        this.alarmChannel = alarmChannel;
        this.alarmChannelProtocolID = alarmChannelProtocolID;
        this.DTMF_lengthOfDTMFTone = DTMF_lengthOfDTMFTone;
        this.DTMF_timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
        this.alarmTransferStatus = alarmTransferStatus;
        this.disconnectCommandStatus = disconnectCommandStatus;

        // Without this the deadline would stay 0, and the first invalid string would already count
        // as a T2 timeout.
        updateT2TimeoutTimer();
    }

	// SlaveProtocol APIs
	@Override
	public void afterCallIsUpAndBridgedDo(int carelineMeetmeUserNumber)
	{
		// shutdown nulls all three references, so after shutdown the conference setup is skipped;
		// the logger check keeps the else branch from calling a null logger.
		if (managerConnection != null && dbApi != null && logger != null)
		{
	        call.setCarelineUserNumberInMeetMeConference(carelineMeetmeUserNumber);
	        call.deafenCarePhoneInConference();
		}
		else if (logger != null)
		{
			logger.error("Failed to do afterCallIsUpAndBridgedDo() because managerconn or dbapi or logger was null");
		}
	}

    @Override
    public void shutdown()
    {
        logger = null;
        dbApi = null;
        incomingChannelName = "";
        managerConnection = null;
    }

    // Gets message, generates a response, and puts the response back in the call context so it will be sent if a callcontext is up
    @Override
    public void handleProtocolData(String data, int generalAlarmType, String alarmCode) throws Exception
    {
        AntennaMessage message = null;
        boolean validMessage = validateMessage(data);

        if (validMessage)
        {
            // Only valid messages restart the T2 window, so a stream of garbage does not keep the
            // call alive.
            updateT2TimeoutTimer();

            // validateMessage destuffed only its own local copy, so the raw string has to be
            // destuffed again here before parsing.
            message = new AntennaMessage(destuff(data));

            MessageHandlerFactory cf = new MessageHandlerFactory();

            // Our factory creates the correct command to handle the incoming message
            boolean alarmChannelExists = true;

            if(incomingChannelName.equals("")) alarmChannelExists = false;
            MessageHandler cmd = cf.createCommand(message, logger, generalAlarmType, alarmCode, dbApi, alarmChannelExists, no_polarity_switch, alarmChannel,
            		              alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, alarmTransferStatus, disconnectCommandStatus, false);

            // Handle the command, formulate responses and put them in the callcontext outgoing messages
            // The factory returns null for message types it does not handle
            if(cmd != null)
                cmd.handle(message, call);
        }
        else
        {
        	// An empty string skips the warning but still reaches the timeout check below.
        	if(!data.equals("") && logger != null) logger.warn("Invalid message");

            // Both conditions must hold: the deadline has passed and speech is not up. With speech
            // up the call stays connected even after T2.
            if(System.currentTimeMillis() > TimestampAtTimeout && call.isSpeechUp() == false)
            {
            	if (logger != null) logger.info("Disconnecting due to Antenna T2-timeout. No speech up either");
            	DisconnectCommand cmd = new DisconnectCommand(disconnectCommandStatus);
            	cmd.execute(call, logger);
            }
        }
    }

    private void updateT2TimeoutTimer()
    {
        TimestampAtTimeout = System.currentTimeMillis() + ANTENNA_T2_DISCONNECTION_TIME_MS;
    }

    // Validates message framing ('C' ... 'D') and checksum
    public boolean validateMessage(String data)
    {
        if(data == null) return false;
        // Shorter strings would make the substring offsets below overlap or go negative.
        if(data.length() < 5) return false; // min size is 5: (<STX><KOM><CHKSUM><CODE><ETX>)

        if(data.charAt(0) == 'C' && data.charAt(data.length()-1) == 'D')
        {
            // Framing is checked on the raw string and the checksum on the destuffed one. For
            // example, "C12A5D" gives KOM "12", data "A" and checksum char "5", which must equal
            // calcChecksum("12A"). With the minimum length of 5, the data part is empty.
            data = destuff(data);

            String strKOM = data.substring(1, 3);
            String strInData = data.substring(3, data.length()-2);
            String chkSum = data.substring(data.length()-2, data.length()-1);
            String calculatedChkSum = AntennaCommon.calcChecksum(strKOM + strInData,logger);

            return chkSum.equals(calculatedChkSum);
        }
        else
        {
            return false;
        }
    }

    // Each "B" after the first character stands for a repeat of the previous character and is replaced by it
    public String destuff(String data)
    {
        // Null becomes "" and strings shorter than two are returned unchanged, because index 0 is
        // never replaced.
        if(data == null) return "";
        if(data.length() < 2) return data;

        for(int i = 1; i < data.length(); i++)
        {
            // Replacement is in place, so a run of Bs copies forward: "CABB" becomes "CAAB" at
            // i=2, then at i=3 the new 'A' is copied again, giving "CAAA".
            if(data.charAt(i) == 'B')
            {
                // Calls AntennaSlave.replaceCharAt, not the method of the same name in this class.
                data = AntennaSlave.replaceCharAt(data, i, data.charAt(i-1));
            }
        }

        return data;
    }

    /**
     * pos must be in 0..length-1; otherwise substring throws StringIndexOutOfBoundsException.
     */
    public static String replaceCharAt(String s, int pos, char c)
    {
        return s.substring(0,pos) + c + s.substring(pos+1);
    }

}
