/*
 * Lets a caller, after the personal-code step, record voice messages either for everyone or for
 * one recipient. service prepares TesDirectUtil for the channel, reads settings and connects
 * resources. Only if both steps succeed does it answer, run the recording loop and hang up. The
 * util is shut down in every case.
 */
package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.common.logger.SttLogger;

public class TesDirectPersonalHandler {

	SttLogger logger = SttLogger.getLogger(getClass());
	AgiChannel agiChannel;
	AgiRequest agiRequest;
	TesDirectUtil tesDirectUtil;
	int COMMON_MESSAGE_TIMEOUT_HOURS;
	String personalCode;


	/**
	 * Main method of TesDirect
	 *
	 * @param request
	 *            the incomming request (contains caller ID)
	 * @param channel
	 *            the channel that originated the call
	 */
	public void service(AgiRequest request, AgiChannel channel, DefaultAsteriskServer asteriskServer) {

		this.agiChannel = channel;
		this.agiRequest = request;
		tesDirectUtil = new TesDirectUtil(logger, channel);

		boolean startupProblem = false;

		if (!readSettingsFromXML()) {
			startupProblem = true;
		}

		if (!tesDirectUtil.connectResources()) {
			startupProblem = true;
		}

		if (!startupProblem) {
			try {
				agiChannel.answer();
				start();
				agiChannel.hangup();
			} catch (AgiException e1) {
				logger.error("Main aborted because: " + e1.getMessage());
				// If the dialogue fails, a hangup is still attempted and any failure of that
				// hangup is ignored.
				try {
					agiChannel.hangup();
				} catch (AgiException e) {
				}
			}
		}
		tesDirectUtil.shutdown();
	}

	/**
	 * Reads the settings used by this handler
	 *
	 */
	private boolean readSettingsFromXML() {
		// Copies the common-message timeout in hours from CallManagerSettings; this method has no
		// failure path and returns true.
		CallManagerSettings cmSettings = CallManagerSettings.getInstance();
		this.COMMON_MESSAGE_TIMEOUT_HOURS = cmSettings
				.get(CallManagerSettings.CallManagerInt.COMMON_MESSAGE_TIMEOUT_HOURS);

		return true;
	}

	/**
	 * The start of TesDirect Funckionality to solve the call
	 *
	 */
	private void start() throws AgiException {
		personalCode = tesDirectUtil.personalIDHandling();
		try {
			// Another message is recorded for as long as askUserIfRecord with SUPERVISOR_RECORDING
			// returns true.
			do {
				char dtmfValue = tesDirectUtil.playAudiofile_wait_DTMFkey("41 meddelande till enskild eller alla", "12");
				String destinationPersonalCode = "";
				TesDirectUtil.AUDIO_RECORDING_TYPE audioRecordingType = TesDirectUtil.AUDIO_RECORDING_TYPE.COMMON_MESSAGE;
				// Key 1 asks for the recipient's code and records a private message. Any other key
				// keeps a common message with an empty recipient code.
				if (dtmfValue == '1') {

					destinationPersonalCode = tesDirectUtil.playFile_WaitForDTMFSequence_EndedBySquare("24 sla in mottagarens kod");
					audioRecordingType = TesDirectUtil.AUDIO_RECORDING_TYPE.PRIVATE_MESSAGE;
				}

				tesDirectUtil.recordAudioMessage(audioRecordingType, "", destinationPersonalCode,
						COMMON_MESSAGE_TIMEOUT_HOURS);
			} while (tesDirectUtil.askUserIfRecord(TesDirectUtil.ASK_USER_TYPE.SUPERVISOR_RECORDING));

		} catch (SQLException e) {
			// A database error ends the loop and tells the caller the function failed, instead of
			// aborting the call.
			tesDirectUtil.feedbackToUser_functionFailed();
		}
	}



}
