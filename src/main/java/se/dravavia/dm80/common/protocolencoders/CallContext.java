/*
 * Call-side operations a protocol handler needs: playing DTMF, hanging up, a speech-up flag, and
 * switching each conference party's hearing on or off once the care-phone user number is set.
 */
package se.dravavia.dm80.common.protocolencoders;

public interface CallContext {

	public void playDTMFstring(String responseCode);

	public void disconnectCall();

	public boolean isSpeechUp();

	public void setSpeechIsUp();

	public void enableHearingForCarePhoneInConference();

	public void deafenCarePhoneInConference();

	public void enableHearingForCalledPartyInConference();

	public void deafenCalledPartyInConference();

	public void setCarelineUserNumberInMeetMeConference(
			int userNumber);

}
