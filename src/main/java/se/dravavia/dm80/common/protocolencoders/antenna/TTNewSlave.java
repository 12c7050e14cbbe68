/*
 * Runs the slave side of the TTNew gateway protocol for one call. Loosely validated strings become
 * TTNewMessage objects; once alarmTransferStatus reports the alarm as sent, they are forced to
 * ALARM_ACKNOWLEDGEMENT. Each message then goes to the handler MessageHandlerFactory picks, which
 * writes its replies into the CallContext. A 60-second T2 deadline is set on construction and
 * refreshed by each valid message; invalid or empty input after it, with no speech up, triggers a
 * DisconnectCommand. handleProtocolData calls the logger without a null check, so it must not run
 * after shutdown has nulled it.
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

public class TTNewSlave implements SlaveProtocol
{
    /**
     * T2 window in milliseconds; each valid message moves the deadline this far ahead of the
     * current time.
     */
    private static int ANTENNA_T2_DISCONNECTION_TIME_MS = 60*1000;

    SttLogger logger = null;
    DbWrapper dbApi = null;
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
     * Absolute deadline in ms, checked only on the invalid-input path of handleProtocolData.
     */
    private long TimestampAtTimeout;
    private AlarmTransferStatus alarmTransferStatus;
    private DisconnectCommandStatus disconnectCommandStatus;
    private String alarmChannelName;

    public TTNewSlave(ManagerConnection mc, DbWrapper dbApi, String alarmChannelName, SttLogger logger, CallContext call, boolean no_polarity_switch,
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

        // Arms T2 at creation, so the gateway gets a full window before its first valid message.
        updateT2TimeoutTimer();
    }

	// SlaveProtocol APIs
	@Override
	public void afterCallIsUpAndBridgedDo(int carelineMeetmeUserNumber)
	{
		// After shutdown these references are null, so the conference setup is skipped and nothing
		// is logged.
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

    @Override
    public void handleProtocolData(String data, int generalAlarmType, String alarmCode) throws Exception
    {
        TTNewMessage message = null;
        boolean validMessage = validateMessage(data);

        if (validMessage)
        {
        	logger.debug("Is a valid TTNew Gateway Message");
            updateT2TimeoutTimer();

            logger.debug("alarmTransferStatus.isSentToReceiver() "+this.alarmTransferStatus.isSentToReceiver());
            // The raw string is classified without destuffing: "DB" becomes REQUEST_ALARM_CODE,
            // and "#" or anything else becomes ALARM_ACKNOWLEDGEMENT.
            message = new TTNewMessage(data);
            // If an alarm was sent to alarm receiver turn the message into an ALRM_ACK and the factory class will supply the correct command
            if(this.alarmTransferStatus.isSentToReceiver())
            {
            	message.messageType = TTNewSlave.KOM.ALARM_ACKNOWLEDGEMENT;
            }
            logger.debug("TTNewMessage "+message.messageType+" "+message.data);
            MessageHandlerFactory cf = new MessageHandlerFactory();

            logger.debug("incomingChannelName handleProtocolData "+alarmChannel);
            // Our factory creates the correct command to handle the incoming message
            boolean alarmChannelExists = true;
            // shutdown resets the name to "", so messages handled after it are built as if no
            // alarm channel existed.
            if(incomingChannelName.equals("")) alarmChannelExists = false;

            logger.debug("incomingChannelName handleProtocolData "+alarmChannelExists);

            MessageHandler cmd = cf.createCommand(message, logger, generalAlarmType, alarmCode, dbApi, alarmChannelExists, no_polarity_switch, alarmChannel,
            		              alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, alarmTransferStatus, disconnectCommandStatus, false);
            // Handle the command, formulate responses and put them in the callcontext outgoing messages
            // The factory returns null for message types it does not handle
            if(cmd != null)
                cmd.handle(message, call);
        }
        else
        {
        	// Empty input skips the warning but still reaches the timeout check.
        	if(!data.equals("")) logger.warn("Invalid message");

            // The call is ended only when the deadline has passed and speech is not up; an active
            // speech path keeps it open.
            if(System.currentTimeMillis() > TimestampAtTimeout && call.isSpeechUp() == false)
            {
            	logger.info("Disconnecting due to TTNew T2-timeout. No speech up either");
            	DisconnectCommand cmd = new DisconnectCommand(disconnectCommandStatus);
            	cmd.execute(call, logger);
            }
        }
    }

    private void updateT2TimeoutTimer()
    {
        TimestampAtTimeout = System.currentTimeMillis() + ANTENNA_T2_DISCONNECTION_TIME_MS;
    }

    // A single character is valid only if it contains '#'; longer messages must start with 'D'
    public boolean validateMessage(String data)
    {
        if(data == null) return false;

        // "" is rejected, "#" is accepted, and any other single character is rejected.
        if (data.length() <=1) return data.contains("#");
        // The first character is already required to be 'D', so the or-clause is always true and
        // any longer string starting with 'D' passes, such as "DB" or "D5".
        return (data.charAt(0) == 'D'&& (data.charAt(data.length()-1) == 'B' || data.charAt(0)!='#'));
    }

    // Each "B" after the first character stands for a repeat of the previous character and is replaced by it
    public String destuff(String data)
    {
        if(data == null) return "";
        if(data.length() < 2) return data;

        for(int i = 1; i < data.length(); i++)
        {
            // For example, "D1B" becomes "D11"; the first character is never replaced.
            if(data.charAt(i) == 'B')
            {
                data = AntennaSlave.replaceCharAt(data, i, data.charAt(i-1));
            }
        }

        return data;
    }

    public static String replaceCharAt(String s, int pos, char c)
    {
        // pos must lie within the string, or substring throws StringIndexOutOfBoundsException.
        return s.substring(0,pos) + c + s.substring(pos+1);
    }

}
