/*
 * Runs single command objects against RecordingCall, which logs each call operation it receives as
 * a short string in order. Each test compares the whole log, so an extra, missing or reordered
 * step fails it. Where a status object is passed in, the test also checks what the command
 * recorded there.
 */
package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;

class CommandTypesTest {

    private final SttLogger logger = SttLogger.getUnManagedLogger("test", SttLogger.LogLevel.EMERG);

    /** Records which call operations ran. */
    private static class RecordingCall implements CallContext {
        final List<String> done = new ArrayList<>();
        public void playDTMFstring(String responseCode) { done.add("dtmf " + responseCode); }
        public void disconnectCall() { done.add("disconnect"); }
        /**
         * Derived from the log, so a command that checks speech state sees whether it already ran
         * setSpeechIsUp itself.
         */
        public boolean isSpeechUp() { return done.contains("speech"); }
        public void setSpeechIsUp() { done.add("speech"); }
        public void enableHearingForCarePhoneInConference() { done.add("hear care phone"); }
        public void deafenCarePhoneInConference() { done.add("deafen care phone"); }
        public void enableHearingForCalledPartyInConference() { done.add("hear called party"); }
        public void deafenCalledPartyInConference() { done.add("deafen called party"); }
        /**
         * The user number is not recorded, so the log comparisons ignore it.
         */
        public void setCarelineUserNumberInMeetMeConference(int userNumber) { }
    }

    @Test
    void disconnectEndsCallAndIsMarkedExecuted() throws Exception {
        RecordingCall call = new RecordingCall();
        DisconnectCommandStatus status = new DisconnectCommandStatus();

        new DisconnectCommand(status).execute(call, logger);

        // The disconnect must be the only operation performed.
        assertEquals(List.of("disconnect"), call.done);
        assertTrue(status.isExecuted());
    }

    @Test
    void speechWithoutAlarmChannelOnlyMarksSpeechUp() throws Exception {
        RecordingCall call = new RecordingCall();
        AlarmTransferStatus transfer = new AlarmTransferStatus(logger);

        new SpeechSwitchingDuplexCommand(false, false, null, 2, 70, 70, false, transfer).execute(call, logger);

        // No DTMF string and no conference step may appear, only the speech mark, while the
        // transfer counter goes from 0 to 1.
        assertEquals(List.of("speech"), call.done);
        assertEquals(1, transfer.getAlarmTransferCounter());
    }

    @Test
    void speechOverIpacsVoiceLetsCarePhoneHearWithoutDtmf() throws Exception {
        RecordingCall call = new RecordingCall();

        // The first and last flags are true here and the fourth argument is 4. The care phone is
        // let into the conference right after speech is marked, and no "dtmf" entry appears.
        new SpeechSwitchingDuplexCommand(true, false, null, 4, 70, 70, true, new AlarmTransferStatus(logger)).execute(call, logger);

        assertEquals(List.of("speech", "hear care phone"), call.done);
    }
}
