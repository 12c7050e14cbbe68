package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes;

import org.asteriskjava.live.AsteriskChannel;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.ProtocolFunctions;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.CommandType;

/**
 * The called receiver asks for two-way speech. The care phone, deafened while the receiver talked
 * DTMF, gets its hearing back, speech is marked up (so the T2 timeout no longer disconnects), and
 * the incoming alarm channel is switched to full duplex with its protocol's DTMF sequence. Without
 * an alarm channel, or when the voice runs over IPACS, only speech is marked up.
 */
public class SpeechSwitchingDuplexCommand implements CommandType {

	private boolean alarmChannelExists;
	private boolean no_polarity_switch;
	private AsteriskChannel alarmChannel;
	private int alarmChannelProtocolID;
	private int DTMF_lengthOfDTMFTone;
	private int DTMF_timeBetweenTonesInMs;
	private boolean IpacsVoice;
	private AlarmTransferStatus alarmTransferStatus;

	public SpeechSwitchingDuplexCommand(boolean alarmChannelExists, boolean no_polarity_switch, AsteriskChannel alarmChannel, int alarmChannelProtocolID, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, boolean IpacsVoice, AlarmTransferStatus alarmTransferStatus) {
		this.alarmChannelExists = alarmChannelExists;
		this.no_polarity_switch = no_polarity_switch;
		this.alarmChannel = alarmChannel;
		this.alarmChannelProtocolID = alarmChannelProtocolID;
		this.DTMF_lengthOfDTMFTone = DTMF_lengthOfDTMFTone;
		this.DTMF_timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
		this.IpacsVoice = IpacsVoice;
		this.alarmTransferStatus = alarmTransferStatus;
	}

	@Override
	public void execute(CallContext call, SttLogger logger) throws Exception {
		logger.info("Command = Speech switching duplex, alarmChannel " + alarmChannelExists + ", protocol " + alarmChannelProtocolID);
		alarmTransferStatus.setalarmTransferStatus();
		call.setSpeechIsUp();

		if (!alarmChannelExists) {
			logger.info("No alarm channel, no speech to switch on");
			return;
		}

		call.enableHearingForCarePhoneInConference();

		if (IpacsVoice) {
			logger.info("IPACS voice, no full duplex sequence sent");
			return;
		}

		// As in the other call paths: without polarity switch the line gets time to settle first.
		if (no_polarity_switch) {
			Thread.sleep(3000);
		}
		ProtocolFunctions.enableFullDuplex(alarmChannel, alarmChannelProtocolID, logger, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
	}
}
