/*
 * Implements CallContext over an Asterisk MeetMe conference. DTMF is played to the remote party's
 * conference channel, and hang-up kicks every user from the conference. Hearing for the care phone
 * or the called party is switched by mapping them onto the conference's first or second user. init
 * must run before the DTMF, disconnect and hearing methods, since they use the connection, logger,
 * channel names and database it stores. The speech flag only goes from false to true.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import java.sql.SQLException;

import org.asteriskjava.manager.ManagerConnection;

import se.dravavia.dm80.common.AsteriskConferenceFunctions;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.MeetmeHelper;

public class Call implements CallContext {

	private ManagerConnection managerConnection;
	private SttLogger logger;
	private String remoteChannelName;
	private String alarmChannelName;
	private boolean speechIsUp;
	/**
	 * The 60 defaults are used when the database lookup fails; a successful lookup overwrites
	 * them, and the values carry over to later calls on this object.
	 */
	private int tonePaus = 60;
	private int tonelength = 60;
	DbApi dbApi = null;
	
	/**
	 * 1 means the care phone is the conference's first user; any other value, including the
	 * default 0 before it is set, is treated as the second user.
	 */
	private int carelineMeetmeUserNumber;

	public void init(ManagerConnection managerConnection, SttLogger logger, 
			String sendChannelName, String alarmChannelName, DbApi dbApi){
		this.managerConnection = managerConnection;
		this.logger = logger;
		this.remoteChannelName = sendChannelName;
		this.alarmChannelName = alarmChannelName;
		this.dbApi = dbApi;

	}

	@Override
	public void playDTMFstring(String dtmfResponse) {
		// An empty response plays nothing and skips the database reads.
		if(!dtmfResponse.equals("")) {
			String remoteDtmfChannelName = MeetmeHelper.makeMeetmeConfNameFromChannelName(remoteChannelName);

			try {
				// Pause and length are re-read from system parameters "35" and "36" on every call.
				// If the first parses but the second fails, only the pause is updated. Either
				// exception is logged at debug level, and the earlier values are kept.
				tonePaus = Integer.parseInt(dbApi.SystemParameter("35"));

				tonelength = Integer.parseInt(dbApi.SystemParameter("36"));

			} catch (NumberFormatException e) {
				logger.debug("Unable to get Gateway DTMF value (NumberFormatException): " + e.getMessage());
			} catch (SQLException e) {
				logger.debug("Unable to get Gateway DTMF value (SQLException): " + e.getMessage());
			}
			// Tone length is passed before pause, the reverse of the order in which they are read
			// above.
			AsteriskConferenceFunctions.playDTMFstring(managerConnection, 
					logger, remoteDtmfChannelName, dtmfResponse, tonelength, tonePaus);
		}

	}

	@Override
	public void disconnectCall() {
		String meetmeConference = "";

		logger.info("disconnectCall");

		// The conference is named after the alarm channel when there is one, otherwise after the
		// remote channel.
		if (!alarmChannelName.equals(""))
			meetmeConference = this.alarmChannelName;
		else
			meetmeConference = this.remoteChannelName;

		meetmeConference = MeetmeHelper.makeMeetmeConfNameFromChannelName(meetmeConference);

		AsteriskConferenceFunctions.kickAllUsersFromConference(managerConnection, meetmeConference,logger);

	}

	@Override
	public boolean isSpeechUp() {
		return speechIsUp;
	}

	@Override
	public void setSpeechIsUp() {
		this.speechIsUp = true;
	}

	@Override
	public void setCarelineUserNumberInMeetMeConference(int userNumber) {
		carelineMeetmeUserNumber = userNumber;
	}

	/**
	 * Every hearing change targets the conference named after the alarm channel, unlike
	 * disconnectCall, which falls back to the remote channel.
	 */
	private void enableHearingForFirstUserInConference() {
		String meetmeConfName = MeetmeHelper.makeMeetmeConfNameFromChannelName(alarmChannelName);
		AsteriskConferenceFunctions.enableHearingForFirstUserInConference(managerConnection, meetmeConfName, logger);
		this.delayToAllowFunctionEffective();
	}

	private void deafFirstUserInConference() {
		String meetmeConfName = MeetmeHelper.makeMeetmeConfNameFromChannelName(alarmChannelName);
		AsteriskConferenceFunctions.makeDeafForFirstUserInConference(managerConnection, meetmeConfName, logger);
		this.delayToAllowFunctionEffective();
	}

	private void enableHearingForSecondUserInConference() {
		String meetmeConfName = MeetmeHelper.makeMeetmeConfNameFromChannelName(alarmChannelName);
		AsteriskConferenceFunctions.enableHearingForSecondUserInConference(managerConnection, meetmeConfName, logger);
		this.delayToAllowFunctionEffective();
	}

	private void deafSecondUserInConference() {
		String meetmeConfName = MeetmeHelper.makeMeetmeConfNameFromChannelName(alarmChannelName);
		AsteriskConferenceFunctions.makeDeafForSecondUserInConference(managerConnection, meetmeConfName, logger);
		this.delayToAllowFunctionEffective();
	}

	/**
	 * Pauses 1 ms after each conference command. An interrupt is printed and swallowed, and the
	 * thread's interrupt flag is left cleared.
	 */
	private void delayToAllowFunctionEffective() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}


	@Override
	public void deafenCarePhoneInConference() {

		// With user number 1 the first slot is deafened; with 2, or 0 if never set, the second.
		if(carelineMeetmeUserNumber == 1)
			deafFirstUserInConference();
		else
			deafSecondUserInConference();

	}

	@Override
	public void enableHearingForCarePhoneInConference() {

		if(carelineMeetmeUserNumber == 1)
			enableHearingForFirstUserInConference();
		else
			enableHearingForSecondUserInConference();
	}

	@Override
	public void enableHearingForCalledPartyInConference() {
		// The called party is whichever slot the care phone is not in: the second slot when the
		// care phone is user 1, otherwise the first.
		if(carelineMeetmeUserNumber != 1)
			enableHearingForFirstUserInConference();
		else
			enableHearingForSecondUserInConference();
	}

	@Override
	public void deafenCalledPartyInConference() {
		if(carelineMeetmeUserNumber != 1)
			deafFirstUserInConference();
		else
			deafSecondUserInConference();
	}


}
