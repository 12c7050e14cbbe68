/*
 * Stands in for the AMI action PlayDtmfStringAction ("PlayDTMFString": play a whole DTMF digit
 * string on a channel with a given tone length and spacing), which the project used from a build
 * of asterisk-java and Asterisk that had it. No asterisk-java release has it; the library's
 * PlayDtmfAction plays a single digit only. An Asterisk (or AMI stand-in) must know this action.
 */
package org.asteriskjava.manager.action;

/**
 * Sent as Action: PlayDTMFString with the fields Channel, DigitString, ToneLengthMs and
 * ToneSpacingMs.
 */
public class PlayDtmfStringAction extends AbstractManagerAction {

    private static final long serialVersionUID = 1L;

    private String channel;
    private String digitString;
    private Integer toneLengthMs;
    private Integer toneSpacingMs;

    @Override
    public String getAction() {
        return "PlayDTMFString";
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDigitString() {
        return digitString;
    }

    public void setDigitString(String digitString) {
        this.digitString = digitString;
    }

    public Integer getToneLengthMs() {
        return toneLengthMs;
    }

    public void setToneLengthMs(Integer toneLengthMs) {
        this.toneLengthMs = toneLengthMs;
    }

    public Integer getToneSpacingMs() {
        return toneSpacingMs;
    }

    public void setToneSpacingMs(Integer toneSpacingMs) {
        this.toneSpacingMs = toneSpacingMs;
    }
}
