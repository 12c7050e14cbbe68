/*
 * Resolves a step list of actions into gprs client ids, then pushes an alarm to those clients
 * until one accepts it, all reject it or the sequence timeout passes. Clients that have not
 * acknowledged by the acknowledge timeout get one SMS per phone number instead of further pushes.
 * When a client accepts in time, the others get a revoke or accepted-update push, and the taker is
 * handled according to the server's alarm handling behaviour. That handling either redirects the
 * alarm call to the taker's phone through Asterisk and watches the conference until it ends, or
 * tells the listener the taker's number. Alarm state is read from and written to the database
 * through DbApi, and checkAlarmResult turns the final state into a result.
 */
package se.dravavia.dm80.callmanager.everything;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.asteriskjava.live.HangupCause;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.event.DtmfEvent;
import org.asteriskjava.manager.event.MeetMeLeaveEvent;

import se.dravavia.dm80.callmanager.everything.jsonextra.AlarmRevoke;
import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.AsteriskConferenceFunctions;
import se.dravavia.dm80.common.actions.ActionDepartment;
import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.actions.ActionHouse;
import se.dravavia.dm80.common.actions.ActionMobilePhone;
import se.dravavia.dm80.common.actions.ActionPocketTrigger;
import se.dravavia.dm80.common.appfeatures.AppFeature;
import se.dravavia.dm80.common.appfeatures.AppFeatureHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.RestLogHelper;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.protocolencoders.MeetmeHelper;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.common.push.pushbodies.PushData;
import se.dravavia.dm80.common.sms.SmsManager;

/**
 * The three fields are set once in the constructor; everything specific to one alarm is passed in
 * as parameters or read from the database.
 */
public class PocketTrigger {
    private final SttLogger logger;
    private final Pusher pusher;
    private final DbApi dbApi;

    public PocketTrigger(SttLogger logger, DbApi dbApi) {
        this.logger = logger;
        this.dbApi = dbApi;
        // The pusher comes from Pusher.getInstance rather than being constructed here, and
        // handlePtSteps locks on it for each push round.
        this.pusher = Pusher.getInstance(dbApi);
    }

    /**
     * Blocks the caller for up to data.sequenceTimeout seconds of polling, plus the whole length
     * of a redirected call if the taker is handled with one, because handlePtThatTookTheAlarm runs
     * on this thread; the result always comes from checkAlarmResult.
     */
    public CommonAlarmHandling.ResultHandleStepActions handlePtSteps(List<String> ptGprsClientIds, GenericMessage message, CommonAlarmHandlingListener eventListener, CommonAlarmHandlingData data) {
        // The client ids are registered against the alarm before any push is sent.
        dbApi.updateRestAlarmIdPushedToGprsClientIds(ptGprsClientIds, message);
        try {
            // A failure here is only logged; the push loop still runs.
            dbApi.alarmLog_registerActionIDs_OnlineForSearchAlarmId(message.getAlarmSerialNumber(), ptGprsClientIds);
        } catch (SQLException e) {
            logger.debug("Error registering alarmLog_registerActionIDs_OnlineForSearchAlarmId IDs");
            e.printStackTrace();
        }
        // Logs the departments and phone numbers linked to these clients in the rest log for this
        // alarm.
        RestLogHelper.INSTANCE.insertDepartmentsAndPhoneNumbersConnectedToRestLog(ptGprsClientIds, message.getAlarmSerialNumber(), dbApi, logger);

        final String alarmId = message.getAlarmSerialNumber();
        long start = System.currentTimeMillis();
        // A push round runs at most every 12 seconds, while the exit conditions are checked about
        // every 500 ms.
        long pushToDeviceIntervalMillis = 1000 * 12;
        // Starting at 0 makes the first round run at once, since 0 + 12000 is always below the
        // current time.
        long lastTryToPushToDevice = 0;

        // Used as a set of phone numbers, so each number gets at most one SMS per call of this
        // method, even when several client ids share a number.
        HashMap<String, String> sentSmsMap = new HashMap<>();
        // Each of the three conditions queries the database on every pass; the loop also ends when
        // the alarm is taken according to the rest log, even if no client id is recorded as
        // accepting.
        while (timeOutHasNotBeenReached(start, data.sequenceTimeout) && // Still room for reaction
                alarmHasNotBeenAccepted(alarmId) &&
                !alarmHasBeenRejectedByEveryone(alarmId))
                { //See if anyone have accepted on the alarm

            // Don't push too often.
            if (lastTryToPushToDevice + pushToDeviceIntervalMillis < System.currentTimeMillis()) {
                // The time is taken before pushing, so the interval runs from the start of a
                // round; with a round at t=0 the next one starts on the first pass after t=12000
                // ms, about 12.0 to 12.5 s given the 500 ms sleep.
                lastTryToPushToDevice = System.currentTimeMillis();
                // The lock is held for the whole round, including database lookups and SMS
                // sending.
                synchronized (pusher) {
                    for (String gprsClientId : ptGprsClientIds) {
                        // Clients that have acknowledged are skipped, while those that have not
                        // keep getting pushes or their SMS.
                        if (ptHasNotAcknowledgedAlarm(alarmId, gprsClientId)) { //See if PT has accepted on the alarm

                            String ptPhoneNumber = dbApi.getPhoneNumberByGprsClientId(gprsClientId);
                            // Both timeouts count from the same start; with an acknowledge timeout
                            // of 30 s and a sequence timeout of 120 s, rounds at 0, 12 and 24 s
                            // push, and from the round at about 36 s the SMS path is taken.
                            if (timeOutHasNotBeenReached(start,data.timeoutAcknowledgeAlarmSecs))
                            {
                                //Let's notify PT again!
                                boolean pushedToDevice = pusher.pushToDevice(gprsClientId, PushType.AlarmAvailable, message.getAlarmPrio(), message.getVoiceMode(), pusher.getBody(PushType.AlarmAvailable, message.getAlarmSerialNumber()));
                                if (pushedToDevice) {
                                    // Paging is registered only when pushToDevice reports success.
                                    TesLogHelper.registerAlarmPagedToTes(message, dbApi, ptPhoneNumber, logger);
                                }
                            }
                            else
                            {
                                // After the acknowledge timeout the PT is informed about the alarm by SMS, once per phone number
                                if(!sentSmsMap.containsKey(ptPhoneNumber))
                                {
                                    // HashMap accepts a null key, so a missing phone number is
                                    // also sent only once.
                                    sentSmsMap.put(ptPhoneNumber,ptPhoneNumber);
                                    SmsManager.INSTANCE.sendAlarmSms(Arrays.asList(ptPhoneNumber), message);
                                }
                            }
                        }
                    }
                }
            }
            // An interrupt during this sleep is logged and swallowed, so the loop keeps polling.
            sleepThreadForMillis(500);
        }

        // Hämta vem som tog larmet.
        String alarmTakenBy = dbApi.alarmTakenBy(alarmId);

                // See if anyone have accepted on the alarm
        String clientAcceptedAlarm = getClientAlarmHasBeenAccepted(alarmId);
        // If acceptance is found only after the sequence timeout, or the alarm was taken without a
        // client id, nothing is revoked and no taker is handled, yet checkAlarmResult can still
        // return ALARM_HANDLED.
        if (timeOutHasNotBeenReached(start, data.sequenceTimeout) && clientAcceptedAlarm != null)
        {
            boolean isDisplayAlarmAcceptedEnabled = AppFeatureHelper.isFeatureEnabled(AppFeature.DISPLAY_ALARM_ACCEPTED);
            // With the feature on, the other clients get an accepted update instead of a plain
            // revoke.
            PushType pushType = isDisplayAlarmAcceptedEnabled ? PushType.UPDATE_ALARM_ACCEPTED : PushType.REVOKE_ALARM;
            for (String gprsClientId : ptGprsClientIds) {
                // clientAcceptedAlarm is non-null here, so equals is called on it rather than on
                // the list entry.
                if (!clientAcceptedAlarm.equals(gprsClientId)) {
                    // Revoke alarm to the other PT:s
                    PushData body = pusher.getBody(pushType, alarmId);
                    // The extra JSON carries the alarm id and the value from alarmTakenBy, and is
                    // attached to the push body.
                    String extraJson = new Gson().toJson(new AlarmRevoke(alarmId,alarmTakenBy));
                    body.setExtraDataJson(extraJson);
                    // Priority -1 and voice mode false are passed for this push; its result is not
                    // checked and it is not retried.
                    pusher.pushToDevice(gprsClientId,pushType , -1, false, body);
                }
                else {
                    // Runs inline, so with a voice redirect the clients listed after the taker get
                    // their revoke only when the call has ended.
                    handlePtThatTookTheAlarm(eventListener,data,gprsClientId, message);
                }

            }
        }
        // Reflects the database state at the moment of return.
        return checkAlarmResult(alarmId);
    }

    /**
     * Modes not named in the switch fall through with no action, since there is no default.
     */
    private void handlePtThatTookTheAlarm(CommonAlarmHandlingListener eventListener,CommonAlarmHandlingData data,String gprsClientId,GenericMessage message) {
        String ptPhoneNumber = dbApi.getPhoneNumberByGprsClientId(gprsClientId);
        logger.debug("PT took the alarm, phone number of pt: " + ptPhoneNumber + ", alarmHandlingBehaviour: " + data.serverBehaviour.getAlarmHandlingBehaviour() );
        switch (data.serverBehaviour.getAlarmHandlingBehaviour()) {
            case FIND_RECEIVER_AND_CALL_RECEIVER_AND_CALLBACK_TO_LUC:
            case FIND_RECEIVER_AND_CALL_RECEIVER:
                // Voice mode stays false for messages that are not an AlarmMessage, so those never
                // lead to a call.
                boolean voiceMode = false;
                if (message instanceof AlarmMessage) {
                      voiceMode = ((AlarmMessage)message).getVoiceMode();
                }
                logger.debug("Voicemode=" + (voiceMode ? "yes" : "no"));
                // The outcome of the redirect is only logged; a failed redirect does not change
                // the result of handlePtSteps.
                if (voiceMode && !message.ipacsGSMvoice()) {
                    boolean redirectCall = redirectAlarmMessage(data,message,ptPhoneNumber,gprsClientId);
                    if (redirectCall == true) {
                        logger.debug("Successfully redirected alarm message");
                    }
                } else {
                    logger.debug("Not voicemode - no call should be made. Alarm handled correctly!");
            }
                break;
            case FIND_RECEIVER_BUT_DO_NOT_CALL_THE_RECEIVER:
            case FIND_RECEIVER_AND_CALL_RECEIVER_AND_MOBILE_CALLBACK:
                // The listener is told only when it exists and the number is non-empty; these two
                // modes place no call here.
                if (eventListener != null && ptPhoneNumber!=null && ptPhoneNumber.length()>0) {
                    eventListener.anAlarmReceiverTookTheAlarm(ptPhoneNumber);
                }
                break;
        }
    }

    /**
     * Returns true only when dialOut_main reports REDIRECT_LINKED_OK and handlePtCallInProgress
     * then returns true; every other path returns false.
     */
    private boolean redirectAlarmMessage(CommonAlarmHandlingData data, GenericMessage message, String ptPhoneNumber, String gprsClientId) {
        boolean result = false;
        CommonAlarmHandling cah = data.cah;

        String callbackPhoneLineID;
        // The manager connection is set up before any line is allocated; if it is null, no call is
        // dialled and the result stays false.
        ManagerConnection mc = cah.dialOut_init();

        // An empty string means no line was allocated, and the checks below test for it; for a
        // message that skips the allocation block, dialling goes ahead with an empty line id.
        String phoneLineID = "";
        callbackPhoneLineID = ""; // Used if we should call back and simultaneously redirect to the PT
        if (message instanceof  AlarmMessage )
        {
            AlarmMessage alarmMessage = (AlarmMessage)message;
            // Repeats the caller's voice condition on the AlarmMessage itself.
            if (!alarmMessage.ipacsGSMvoice() && alarmMessage.getVoiceMode())
            {
                // In seconds, as the name and the added minute show; with a corrected time of 1000
                // and a sequence timeout of 120 this gives 1180.
                long allocationTimeoutSecs = dbApi.getCorrectedCurrentDateTimeLong() + data.sequenceTimeout + 60; // Add 1 minute to allocation timeout
                try {

                    // If allocation throws, phoneLineID stays empty and the check below aborts the
                    // redirect.
                    phoneLineID = dbApi.allocateOutgoingPhoneLine(message.getAlarmCode(), message.getAlarmSerialNumber(), allocationTimeoutSecs);
                }
                catch(Exception e)
                {
                    logger.error("Failed to allocate outgoing phone line: " + e);
                }
                // Only the callback-to-LUC mode needs a second line, allocated with the same
                // timeout.
                if (data.serverBehaviour.getAlarmHandlingBehaviour() == AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER_AND_CALLBACK_TO_LUC)
                {
                    try
                    {
                        callbackPhoneLineID = dbApi.allocateOutgoingPhoneLine(alarmMessage.getAlarmCode(), alarmMessage.getAlarmSerialNumber(), allocationTimeoutSecs);
                    }
                    catch (Exception e)
                    {
                        logger.error("Failed allocate outgoing callback phoneline: " + e);
                    }
                    if (callbackPhoneLineID.equals("")) {
                        logger.info("Kunde inte allokera callback-utlinje");
                    }
                    logger.debug("Find Outgoing callback line: " + callbackPhoneLineID);
                    // Stored on data.serverBehaviour so the callback line can be read from it
                    // later, empty if allocation failed.
                    data.serverBehaviour.setCallbackPhonelineID(callbackPhoneLineID);
                }
                logger.debug("Got  outgoing line: " + phoneLineID);
                // Two statuses are logged in turn, first the main line and then the callback line,
                // each as "All busy" when empty; in other modes the second status is just the
                // empty callback id.
                if (data.useInternalAlarmLog)
                {
                    String status = phoneLineID;
                    if (phoneLineID.equals(""))
                        status = "All busy";
                    try
                    {
                        data.internalAlarmLog.registerPhoneLineAllocationStatus(dbApi, status);
                    }
                    catch(Exception e)
                    {
                        logger.error("Failed to register phoneline allocation status: " + e);
                    }
                    status = callbackPhoneLineID;
                    if (data.serverBehaviour.getAlarmHandlingBehaviour() == AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER_AND_CALLBACK_TO_LUC && callbackPhoneLineID.equals(""))
                        status = "All busy";
                    try
                    {
                        data.internalAlarmLog.registerPhoneLineAllocationStatus(dbApi, status);
                    }
                    catch(Exception e)
                    {
                        logger.error("Failed to register callback phoneline allocation status: " + e);
                    }
                }
                // Stops before dialling when the main line, or in callback mode the callback line,
                // could not be allocated.
                if (phoneLineID.equals("") || (data.serverBehaviour.getAlarmHandlingBehaviour() == AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER_AND_CALLBACK_TO_LUC && callbackPhoneLineID.equals("")))
                {
                    logger.error("Failed to allocate outgoing phone line, alarm handling failed");
                    return false;
                }
            }
        }

        String alarmCode = message.getAlarmCode();
        String alarmCodeText = String.valueOf(message.getGeneralAlarmType());
        if (mc != null) {
            // The PT allocation is given timeoutRedirectCallSecs from now before dialling, with an
            // empty string as first argument.
            long allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + data.timeoutRedirectCallSecs;
            try {
                dbApi.updatePTAllocationTimeout("", message.getAlarmCode(), message.getAlarmSerialNumber(), allocationTimeout);
            }
            catch (Exception e) {
                logger.error("Failed to update pt allocation timeout: " + e);
            }
            CommonAlarmHandling.RedirectCallState callStateMobile;
            try
            {
                logger.debug("Dialing out, incoming channel: " + data.incomingChannel.getId() + ", ptPhoneNumber: " + ptPhoneNumber + ", loglist size: " + data.logList.size() + ", phoneLineID: " + phoneLineID );
                // Any exception from dialling ends the redirect with false.
                callStateMobile = cah.dialOut_main(
                        mc, data.incomingChannel, ptPhoneNumber,
                        data.logList, phoneLineID, "",
                        data.useInternalAlarmLog, data.internalAlarmLog,message);
            }
            catch (Exception e) {
                logger.error("Failed dialOut_main: " + e);
                return false;
            }
            // Only a linked call is monitored; any other state leaves result false.
            if (callStateMobile == CommonAlarmHandling.RedirectCallState.REDIRECT_LINKED_OK) {
                logger.debug("Dialed out successfully");
                // Renewed after dialling, since dialling itself takes time out of the earlier
                // timeout.
                allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + data.timeoutRedirectCallSecs;
                try {
                    dbApi.updatePTAllocationTimeout("", message.getAlarmCode(), message.getAlarmSerialNumber(),allocationTimeout); // Probably redundant due to every 5 second update.
                }
                catch (Exception e) {
                    logger.error("Failed to update pt allocation timeout after linked ok: " + e);
                }
                try {
                    if (data.useInternalAlarmLog) {
                        data.internalAlarmLog.registerAlarmAnsweredTime(dbApi);
                    }
                }
                catch (Exception e) {
                    logger.error("Failed to register alarm answer time in alarm log: " + e);
                }
                try {
                    // Exceptions from monitoring, including SQLException, turn into false.
                    result = handlePtCallInProgress(dbApi, message, mc, phoneLineID, data, gprsClientId);
                }
                catch (Exception e) {
                    logger.error("Handle pt call failed: " + e );
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Works as a small state machine: the first pass of the outer loop runs the call monitor in
     * REDIRECT_LINKED_OK and sets a new state, and the next pass handles that state, records the
     * disconnect and ends the loop with callSuccess true.
     */
    private boolean handlePtCallInProgress(DbApi dbApi, GenericMessage message, ManagerConnection managerConnection, String phoneLineID, CommonAlarmHandlingData data, String gprsClientId) throws SQLException {
        CommonAlarmHandling.RedirectCallState callState = CommonAlarmHandling.RedirectCallState.REDIRECT_LINKED_OK;
        Date callStopDateTime = null;
        Date callStartDateTime = null;
        boolean callSuccess = false;
        HangupCause incomingChannelHangupCause;
        boolean linkedCallInProgress = true;

        while (linkedCallInProgress) {
            switch (callState) {
                case REDIRECT_LINKED_OK:
                    logger.debug("REDIRECT_LINKED_OK");
                    // First set up full duplex HW in TT (enable full duplex)
                    if (data.noPolaritySwitch == false)
                    {
                        ProtocolFunctions.enableFullDuplex(data.incomingChannel, data.incomingAlarmProtocol, logger, data.lengthOfDTMFTone, data.timeBetweenTonesInMs);
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(3000); //Allow the phone call to be set up before shifting polarity
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        ProtocolFunctions.enableFullDuplex(data.incomingChannel, data.incomingAlarmProtocol, logger, data.lengthOfDTMFTone, data.timeBetweenTonesInMs);
                    }
                    logger.info("Enabled full duplex on TT after call is up");
                    String incomingGprsMessage = null;
                    int i = 0;
                    boolean ptNotedAsLoggedOff = false;
                    long ptLogoffTime = 0;
                    // Long arithmetic keeps the product from overflowing; a limit of 10 minutes
                    // gives 600000 ms from this point.
                    long speechTimeoutMillis = System.currentTimeMillis() + (60L*1000L*(long)data.maxSpeechTimeMinutes);
                    // The PT and the phone line get the same expiry, starting from
                    // timeoutRedirectCallSecs.
                    long allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + data.timeoutRedirectCallSecs;
                    dbApi.updatePTAllocationTimeout("", message.getAlarmCode(), message.getAlarmSerialNumber(), allocationTimeout);
                    dbApi.updatePhoneLineAllocationTimeout(phoneLineID, allocationTimeout);
                    // Renewal runs about every 5 seconds while the call lasts.
                    long allocationTimer = System.currentTimeMillis() + 5000L;
                    boolean continueCall = true;
                    int count = 0;
                    while (continueCall) {
                        //Update allocation timeout for PT and phoneline even throughout the call, since we don't know when it ends. Do this every 5 seconds.
                        if (System.currentTimeMillis() > allocationTimer) {
                            logger.debug("PhoneLineAllocation timer ended - renewing");
                            // Each renewal sets the expiry 30 seconds past the corrected time, so
                            // it stays well ahead of the next renewal.
                            allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + 30;
                            dbApi.updatePTAllocationTimeout("", message.getAlarmCode(), message.getAlarmSerialNumber(), allocationTimeout);
                            dbApi.updatePhoneLineAllocationTimeout(phoneLineID, allocationTimeout);
                            allocationTimer = System.currentTimeMillis() + 5000L;
                        }
                        if (data.useDtmfForAnswerAndHangup && continueCall) {  // if configured to use DTMF:s for hangup (and continue call is true) check DTMF queue
                            // At most one DTMF event is read per pass of about one second.
                            DtmfEvent d = data.cah.getDtmfEvent();
                            if (d != null) {
                                // The digit text must parse as an integer or a
                                // NumberFormatException leaves this method, and the caller returns
                                // false; the integer is then used as a character code, so "54"
                                // becomes '6' and hangs up, while "6" becomes code 6 and does not.
                                int dtmfNumber = Integer.valueOf(d.getDigit());
                                String dtmfChar = new Character((char) dtmfNumber).toString();

                                if (dtmfChar.equalsIgnoreCase("6")) {
                                    String hangupReason = "USE_DMTF_FOR_ANSWER_AND_HANGUP = enabled. DTMF-6 arrived, hanging up";
                                    if (data.useInternalAlarmLog) data.internalAlarmLog.registerHangupReason(dbApi, hangupReason);
                                    logger.info(hangupReason);

                                    callStopDateTime = dbApi.getCorrectedCurrentDate();
                                    // Only the remote party is removed from the conference; the
                                    // state becomes REMOTE_CHANNEL_HUNGUP.
                                    AsteriskConferenceFunctions.kickRemoteUserFromConference(managerConnection, data.incomingChannelName, logger);  // Hang up outgoing
                                    callState = CommonAlarmHandling.RedirectCallState.REMOTE_CHANNEL_HUNGUP;
                                    continueCall = false;  // we don't need to wait and check for more DTMF events
                                }
                            }
                        }
                        if (continueCall) {
                            // At most one leave event is read per pass.
                            MeetMeLeaveEvent newEvent = data.cah.getMeetMeLeaveEvent();
                            if (newEvent != null) {
                                String conferenceName = newEvent.getMeetMe();
                                String leavingChannel = newEvent.getChannel();

                                logger.debug("Found a MeetMeLeaveEvent");

                                // Another channel than the incoming one left the conference, which is
                                // named after the incoming channel as the redirect names it
                                if (conferenceName.equalsIgnoreCase(MeetmeHelper.makeMeetmeConfNameFromChannelName(data.incomingChannelName)) && !leavingChannel.equalsIgnoreCase(data.incomingChannelName)) {
                                    String hangupReason = "Pt left the conference (hung up), breaking call.";
                                    if (data.useInternalAlarmLog) data.internalAlarmLog.registerHangupReason(dbApi, hangupReason);
                                    logger.info(hangupReason);
                                    callStopDateTime = dbApi.getCorrectedCurrentDate();
                                    continueCall = false;
                                    callState = CommonAlarmHandling.RedirectCallState.REMOTE_CHANNEL_HUNGUP;
                                }
                            }
                        }
                        if (continueCall && (data.incomingChannel != null)) {
                            // A non-null hangup cause on the incoming channel means the TT side
                            // has ended the call.
                            incomingChannelHangupCause = data.incomingChannel.getHangupCause();
                            if (incomingChannelHangupCause != null) {
                                logger.debug("Got hungup");
                                // tt has hungup. break!
                                String hangupReason = "Trygghetstelefonen hung up, breaking call.";
                                if (data.useInternalAlarmLog)data.internalAlarmLog.registerHangupReason(dbApi, hangupReason);
                                logger.info(hangupReason);
                                // Unlike the other endings, this removes every user from the
                                // conference.
                                AsteriskConferenceFunctions.kickAllUsersFromConference(managerConnection, data.incomingChannelName, logger);
                                callStopDateTime = dbApi.getCorrectedCurrentDate();
                                callState = CommonAlarmHandling.RedirectCallState.INCOMING_CHANNEL_HUNGUP;
                                continueCall = false;
                            }
                        }
                        // Checked on every pass: the first offline pass only records the time, the
                        // call is ended only after the client has stayed offline longer than
                        // ptMaxLogOffTimeDuringCallMins, and being online again resets the count;
                        // with 2 minutes, the hangup comes on the first pass more than 120000 ms
                        // after logoff was noticed.
                        if (dbApi.gprsClientByIdIsLoggedOn(gprsClientId) == false) {
                            logger.debug("Gprs client logged off");
                            if (ptNotedAsLoggedOff == false) {
                                logger.debug("PT logged off");
                                ptNotedAsLoggedOff = true;
                                ptLogoffTime = System.currentTimeMillis();
                            } else {
                                // PT är nerloggad.
                                if (System.currentTimeMillis() > ptLogoffTime + (60L * 1000L * (long)data.ptMaxLogOffTimeDuringCallMins)) {
                                    // Hangup!
                                    String hangupReason = "PT was logged offline(GPRS) too long. Breaking call!";
                                    if (data.useInternalAlarmLog)data.internalAlarmLog.registerHangupReason(dbApi, hangupReason);
                                    logger.info(hangupReason);

                                    AsteriskConferenceFunctions.kickRemoteUserFromConference(managerConnection, data.incomingChannelName, logger);
                                    continueCall = false;
                                    callState = CommonAlarmHandling.RedirectCallState.PT_OFFLINE_TOO_LONG_DURING_CALL;
                                }
                            }
                        } else {
                            logger.debug("Gprs client is logged on");
                            ptNotedAsLoggedOff = false;
                        }
                        // Checked on every pass, apart from the other exit conditions.
                        if (System.currentTimeMillis() > speechTimeoutMillis) {
                            // Time to hangup!
                            String hangupReason = "MAXSPEECHTIME occured, breaking call!";
                            if (data.useInternalAlarmLog) data.internalAlarmLog.registerHangupReason(dbApi, hangupReason);
                            logger.info(hangupReason);
                            AsteriskConferenceFunctions.kickRemoteUserFromConference(managerConnection, data.incomingChannelName, logger);
                            continueCall = false;
                            callState = CommonAlarmHandling.RedirectCallState.MAX_SPEECH_TIME_REACHED;
                        }
                        if (continueCall) {
                            try {
                                // Sets the pace of the monitor at about one pass per second; an
                                // interrupt just shortens one wait.
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }
                            i = i + 1;
                        }
                    }
                    // Cleanup runs once monitoring ends, whatever the reason, before the terminal
                    // state is handled.
                    data.cah.dialOut_cleanup(managerConnection);
                    managerConnection = null;
                    break;

                // Each of the four terminal states records the disconnect time and sets
                // callSuccess true, so true means the call was linked and then ended, for any
                // reason.
                case MAX_SPEECH_TIME_REACHED:
                    logger.debug("PT reported it wishes to hangup now");
                    if (data.useInternalAlarmLog) data.internalAlarmLog.registerDisconnectTime(dbApi, true);
                    linkedCallInProgress = false;
                    callSuccess = true;
                    break;
                case INCOMING_CHANNEL_HUNGUP:
                    logger.debug("INCOMING_CHANNEL_HUNGUP");
                    if (data.useInternalAlarmLog) data.internalAlarmLog.registerDisconnectTime(dbApi, true);
                    callSuccess = true;
                    linkedCallInProgress = false;
                    break;
                case REMOTE_CHANNEL_HUNGUP:
                    logger.info("PT has hungup.");
                    if (data.useInternalAlarmLog) data.internalAlarmLog.registerDisconnectTime(dbApi, true);
                    callSuccess = true;
                    linkedCallInProgress = false;
                    break;
                case PT_OFFLINE_TOO_LONG_DURING_CALL:
                    logger.error("The PT was logged off too long. Forcing hangup now.");
                    if (data.useInternalAlarmLog) data.internalAlarmLog.registerDisconnectTime(dbApi, true);
                    callSuccess = true;
                    linkedCallInProgress = false;
                    break;
                case CALL_FAILED:
                    logger.debug("REDIRECT_FAILED");
                    logger.error("Could not make outgoing phonecall. Faulty configuration of asterisk?");
                    callSuccess = false;
                    linkedCallInProgress = true;
            }
        }  // while linkedCallInProgress

        // Duration is logged only when both times are set.
        if (callStartDateTime != null && callStopDateTime != null) {
            logger.debug("Samtalet startade: " + callStartDateTime);
            logger.debug("Samtalet stoppade: " + callStopDateTime);
            long msDiff = callStopDateTime.getTime() - callStartDateTime.getTime();
            logger.debug("Samtalsl\ufffdngd: " + (msDiff / 1000L) + " sekunder");
        }
        incomingChannelHangupCause = null;
        logger.debug("handlePtCallInProgress END");
        // This value becomes the result of redirectAlarmMessage.
        return callSuccess;
    }

    /**
     * An alarm rejected by everyone it was pushed to is ALARM_HANDLING_FAILED; any other alarm not
     * yet accepted is reported as TIMEOUT. An accepted one is ALARM_HANDLED.
     */
    private CommonAlarmHandling.ResultHandleStepActions checkAlarmResult(String alarmId) {
        // Rejection is checked first, so an alarm rejected by everyone is reported as failed even
        // if the rest log marks it taken.
        if (alarmHasBeenRejectedByEveryone(alarmId))
        { // FAILED!
            return CommonAlarmHandling.ResultHandleStepActions.ALARM_HANDLING_FAILED;
        }
        if (alarmHasNotBeenAccepted(alarmId))
        { // Timeout!
            return CommonAlarmHandling.ResultHandleStepActions.TIMEOUT;
        }
        // Each check queries the database again, so this is the complement of the previous check
        // unless the state changed between the two queries; the final return covers that case.
        if (alarmHasBeenAccepted(alarmId))
        { // SUCCESS!
            return CommonAlarmHandling.ResultHandleStepActions.ALARM_HANDLED;
        }
        return CommonAlarmHandling.ResultHandleStepActions.ALARM_HANDLING_FAILED;
    }

    private boolean alarmHasBeenRejectedByEveryone(String alarmId) {
        // All logic lives in the database query.
        return dbApi.alarmHasBeenRejectedByEveryone(alarmId);
    }

    /**
     * handlePtSteps passes a gprs client id as actionId.
     */
    private boolean ptHasNotAcknowledgedAlarm(String alarmId, String actionId)
    {
        return dbApi.alarmHasNotBeenAcknowledgedByPt(alarmId, actionId);
    }

    private void sleepThreadForMillis(int millis) {
        try
        {
            // A thrown InterruptedException clears the thread's interrupt status, and it is only
            // logged, so callers just go on.
            Thread.sleep(millis);
        }
        catch(InterruptedException ignored)
        {
            logger.debug(ignored.getMessage());
        }
    }

    private boolean alarmHasNotBeenAccepted(String alarmId)
    {
        return !alarmHasBeenAccepted(alarmId);
    }

    private boolean alarmHasBeenAccepted(String alarmId)
    {
        // An alarm counts as accepted if a client is recorded as accepting it or if the rest log
        // reports it as taken.
        boolean isAccepted = dbApi.getClientAlarmHasBeenAccepted(alarmId) != null;
        return isAccepted || RestLogHelper.INSTANCE.alarmIsTaken(alarmId, dbApi);
    }

    private String getClientAlarmHasBeenAccepted(String alarmId)
    {
        // Returns the id of the accepting client, or null while there is none.
        return dbApi.getClientAlarmHasBeenAccepted(alarmId);
    }

    private boolean timeOutHasNotBeenReached(long start, int sequenceTimeoutSeconds)
    {
       // The deadline is exclusive and the product is computed in int, so it is exact only up to
       // 2147483 seconds; with start 1000000 and 30 seconds, true until 1029999 ms.
       return System.currentTimeMillis() < start + (1000 * sequenceTimeoutSeconds);
    }

    public List<String> getPtGprsClientIdsInSteplist(List<ActionGeneric> stepList)
    {
        // Unfiltered list: every client id found is kept, whether or not it passes the
        // alarm-module check.
        return getPtGprsClientIds(stepList, dbApi, false);
    }

    private void checkNumber(String number, ActionGeneric action) {
        // A missing number is only logged; the client id has already been added.
        if (number==null || number.equals("")) {
            logger.debug("ERROR: Telefonnummer saknas i konfiguration för trigger (" + action.getActionName() + ")");
        }
    }


    public List<String> getLoggedOnPtGprsClientIds(List<ActionGeneric> stepList, DbApi dbApi) {
        logger.debug("getLoggedOnPtGprsClientIds()");
        // Uses the dbApi argument instead of the field for every lookup.
        return getPtGprsClientIds(stepList, dbApi, true);
    }

    /**
     * Ids are appended in step-list order with no removal of duplicates, so a client found through
     * a department and also through a phone number appears twice and is pushed twice per round.
     */
    private List<String> getPtGprsClientIds(List<ActionGeneric> stepList, DbApi dbApi, boolean filterLoggedOnAndAlarmDepartment) {
        List<String> ptGprsClientIdList = new LinkedList<>();

        logger.debug("Step list got " + stepList.size() + " actions");

        // Action types other than the four handled here add nothing.
        for (int n = 0; n < stepList.size(); n++) {
            ActionGeneric action = stepList.get(n);
            logger.debug("Action " + (n + 1) + ": " + stepList.get(n));

            if (action instanceof ActionDepartment) {
                List<String> gprsClientIds = dbApi.getGprsClientIds(((ActionDepartment) action).getDepartmentGUID());
                ptGprsClientIdList.addAll(gprsClientIds);
            } else if (action instanceof ActionHouse) {
                List<String> gprsClientIds = dbApi.getGprsClientIdsForSeveralDepartments(((ActionHouse) action).getDepartmentGuidString());
                // Each mobile number of the house is looked up on its own and the results
                // flattened into one list.
                List<String> gprsClientIdsFromPhoneNumbers = ((ActionHouse) action).getMobilePhoneNumbers().stream()
                        .flatMap(phoneNumber -> dbApi.getGprsClientIdsFromPhoneNumber(phoneNumber).stream())
                        .collect(Collectors.toList());
                ptGprsClientIdList.addAll(gprsClientIds);
                ptGprsClientIdList.addAll(gprsClientIdsFromPhoneNumbers);
            } else if (action instanceof ActionMobilePhone) {
                List<String> gprsClientIds = dbApi.getGprsClientIdsFromPhoneNumber(((ActionMobilePhone) action).getMobilePhoneNumber());
                ptGprsClientIdList.addAll(gprsClientIds);
            } else if (action instanceof ActionPocketTrigger) {
                String number = ((ActionPocketTrigger) action).getPhoneNumber();
                // Look up the gprs client by the action id rather than the phone number
                Integer actionId = action.getActionId();
                String gprsClientId = dbApi.getGprsClientId(actionId.toString());
                // Without a client id the action is skipped in both modes; the warning is logged
                // only for the unfiltered list.
                if (gprsClientId == null) {
                    logger.debug("No gprs client id. Not online. Ignore.");
                    if (!filterLoggedOnAndAlarmDepartment) {
                        logger.warn("Won't be added to loglist.");
                    }
                } else {
                    ptGprsClientIdList.add(gprsClientId);
                    this.checkNumber(number, action);
                }
            }
        }
        if (filterLoggedOnAndAlarmDepartment) {
            // The filter runs once on the full list after all actions are resolved.
            ptGprsClientIdList = removePtActionIDsNotOnlineAndHasNoAlarmDepartment(ptGprsClientIdList, dbApi);
        }

        if (ptGprsClientIdList.size() == 0) {
            logger.debug("No online alarm receivers found for step list.");
        } else {
            logger.debug("Number of online alarm receivers found for step list: " + ptGprsClientIdList.size());
        }
        return ptGprsClientIdList;
    }

    /**
     * Returns the list as passed in after the database call, or an empty list if that call throws
     * SQLException, so a database failure leaves no receivers.
     */
    private List<String>  removePtActionIDsNotOnlineAndHasNoAlarmDepartment(List<String> ptGprsClientIdList, DbApi dbApi) {
        try {
            dbApi.removeClientsWithNoAlarmModule(ptGprsClientIdList);
        }
        catch (SQLException se1) {
            ptGprsClientIdList = new LinkedList<>();
        }
        return ptGprsClientIdList;
    }

}
