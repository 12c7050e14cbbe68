/*
 * Handles one incoming alarm from start to finish. setup() resolves the alarm's ordered action
 * list, either from the local sequence tables or from TES person and day-schedule data.
 * handleAlarm() then walks the numbered steps, and each step hands the alarm to a single kind of
 * receiver: a gateway, a central, an IPACS forward, pocket-trigger clients, a night transfer, an
 * MCU/PNC, or a telephone. Telephone steps originate an Asterisk call into a MeetMe conference
 * shared with the alarm's incoming channel, and follow it through manager events that
 * onManagerEvent queues from the connection's thread. setup must run on the same instance before
 * handleAlarm, and shutDown clears the per-alarm response queues afterwards. Settings are loaded
 * in the constructor, many of them into static fields, and lastSuccessfulStep is static, so both
 * are shared by every instance.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.event.DtmfEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.MeetMeJoinEvent;
import org.asteriskjava.manager.event.MeetMeLeaveEvent;
import org.asteriskjava.manager.response.ManagerResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.callmanager.PncAlarmHandler;
import se.dravavia.dm80.callmanager.mcu.McuAlarmHandler;
import se.dravavia.dm80.callmanager.pncip.PncIpAlarmHandler;
import se.dravavia.dm80.callmanager.pncip.types.MessageProtocol;
import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.ActionTypes;
import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.PNCAlarmSuppressionData;
import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.SttMail;
import se.dravavia.dm80.common.actions.ActionAlarmLog;
import se.dravavia.dm80.common.actions.ActionCobsCentral;
import se.dravavia.dm80.common.actions.ActionCobsTextMessage;
import se.dravavia.dm80.common.actions.ActionDepartment;
import se.dravavia.dm80.common.actions.ActionGateway;
import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.actions.ActionMCU;
import se.dravavia.dm80.common.actions.ActionNightTransfer;
import se.dravavia.dm80.common.actions.ActionPc;
import se.dravavia.dm80.common.actions.ActionPnc;
import se.dravavia.dm80.common.actions.ActionPocketTrigger;
import se.dravavia.dm80.common.actions.ActionTelephone;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.InsightHelper;
import se.dravavia.dm80.common.database.MCUDBHelper;
import se.dravavia.dm80.common.database.TesAlarmHelper;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.AlarmLog;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.EmergencyAlarmMessage;
import se.dravavia.dm80.common.messages.EmptyMessage;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.protocol.ProtocolFunctions;
import se.dravavia.dm80.common.protocolencoders.MeetmeHelper;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.common.queue.Header;
import se.dravavia.dm80.ipacsclient.IpacsClient;
import se.dravavia.dm80.ipacsclient.IpacsClientParameters;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.misc.VerificationMethod;
import se.dravavia.dm80.rest.tes.models.AlarmCodeDTO;
import se.dravavia.dm80.rest.tes.models.AlarmInfo;
import se.dravavia.dm80.rest.tes.models.DaySchedule;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequence;
import se.dravavia.dm80.rest.tes.persistence.CallConnectedAction;
import se.dravavia.dm80.rest.tes.persistence.CallEndedAction;
import se.dravavia.dm80.rest.tes.persistence.RegisterAlarmAction;
import se.dravavia.dm80.rest.tes.requests.AlarmForwardRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmRequest;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel;

/**
 * Implements ManagerEventListener so that a dial-out can register the instance itself on the
 * manager connection and receive MeetMe and DTMF events for the call it places.
 */
public class CommonAlarmHandling implements ManagerEventListener {
    /**
     * Sentinel returned by the TES lookup methods. getListOfActionsForMessage compares it by
     * identity, which holds because each "no sequence" path in those methods returns this exact
     * constant object rather than an equal string.
     */
    private static final String NO_SEQUENCE_DEFINED = "NO_SEQUENCE_DEFINED";
    private static final int MEETME_JOIN_TIMEOUT_SECS = 15;
    /**
     * General alarm type given to alarms whose code is in the presence list. The pocket-trigger
     * step also checks it, to drop the present carer from the receivers.
     */
    private static final int ASSISTANCE_ALARM_TYPE = 8;
    /**
     * General alarm type that setup records as a lost test alarm and finishes without any action,
     * when system parameter 96 is nonzero.
     */
    private static final int LOST_TEST_ALARM_TYPE = 14;

    /**
     * Optional callback told when a receiver is or is not reached. Every direct call checks it for
     * null, but the pocket-trigger step passes it on to PocketTrigger as it is.
     */
    CommonAlarmHandlingListener eventListener;

    private boolean useAlarmLog;
    private static String CHANNEL_TECHNOLOGY_NAME;
    /**
     * Event queues filled by onManagerEvent on the manager thread and drained by the getters and
     * the dial-out loops. Every access locks the list object itself, and initEventListener swaps
     * in fresh lists at each dial-out, which drops events left over from an earlier call.
     */
    private java.util.LinkedList<org.asteriskjava.manager.event.MeetMeLeaveEvent> meetMeLeaveEvents;
    private java.util.LinkedList<org.asteriskjava.manager.event.MeetMeJoinEvent> meetMeJoinEvents;
    private java.util.LinkedList<org.asteriskjava.manager.event.DtmfEvent> dtmfEvents;
    /**
     * Static settings, written in the constructor from CallManagerSettings, so the values loaded
     * by the most recently built instance apply to all instances.
     */
    private static int DTMF_lengthOfDTMFTone;
    private static int DTMF_requestTimeOutInSeconds;
    private static int DTMF_timeBetweenTonesInMs;
    private static int DTMF_timeOutForEachDigitInMilliSeconds;
    private static int PAUS_BETWEEN_DTMF_MESS_MS;
    private static int TIMEOUT_ACCEPT_ALARM_SECS;
    private static int TIMEOUT_ACKNOWLEDGE_ALARM_SECS;
    /**
     * Handed to PocketTrigger through CommonAlarmHandlingData as the longest time, in minutes,
     * that a pocket trigger may be offline during a call.
     */
    private static long PT_MAXLOGOFFTIME_DURING_CALL_MINS;
    private static int PT_ALARM_WAIT_ASSIGN_ACK_SECONDS;
    /**
     * Largest central call length in seconds, passed to Cobs when each step is built.
     */
    private int MAX_COBS_CALL_LENGTH_SECS;
    /**
     * When true, an outgoing call counts as answered only after the called party presses 2, and
     * pressing 6 during the call hangs it up.
     */
    private boolean USE_DTMF_FOR_ANSWER_AND_HANGUP;
    /**
     * Text inserted between the outgoing channel name and the phone number in the dial string.
     */
    private String DIALING_OPTIONS_PARAMETERS;

    public void setEventListener(CommonAlarmHandlingListener listener) {
        eventListener = listener;
    }

    public enum RedirectCallState {
        ASTERISK_REDIRECTING_CALL,
        MAX_SPEECH_TIME_REACHED,
        INCOMING_CHANNEL_HUNGUP,
        REMOTE_CHANNEL_HUNGUP,
        PT_OFFLINE_TOO_LONG_DURING_CALL,
        REDIRECT_FAILED,
        REDIRECT_LINKED_OK,
        REDIRECT_TIMEOUT,
        ANSWER_BY_DTMF,
        CALL_FAILED
    };

    public enum ResultHandleStepActions {
        ALARM_HANDLED,
        ALARM_HANDLING_FAILED,
        TIMEOUT
    };

    /**
     * Chooses how MeetMe rooms are named. When true, the raw channel name is used. When false, the
     * name goes through MeetmeHelper. The dial-out and the leave-event check in
     * handleCallInProgress both use it, so the two name the same room.
     */
    private boolean DAHDI_WITH_ISDN = false;
    /**
     * Read from system parameter 20 in the constructor.
     */
    private int MAX_ALLOCATION_GPRS_IPACS;
    /**
     * Window in seconds during which the called party must press 2 when DTMF answering is enabled.
     */
    private int DTMFANSWER_TIMEOUT_SECS;
    /**
     * Cap on the length of a linked call in handleCallInProgress. It is also passed to the gateway
     * and central handlers.
     */
    private static long MAXSPEECHTIME_MINUTES;
    private int LANGUAGE_ID;
    private boolean COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE;
    private static int ALARM_SEPARATION_LIMIT_MINUTES;
    /**
     * Originate timeout in seconds; the dial-outs multiply it by 1000 for sendAction. It is
     * package-visible and static, so all instances share it.
     */
    static int TIMEOUT_REDIRECT_CALL_SECS;
    /**
     * Timeout written into the GPRS header of pocket-trigger status messages.
     */
    private static int TIMEOUT_REVOKE_ALARM_SECS;
    private static int COBS_SLEEP_TIME_SECS_BEFORE_REDIAL;
    private boolean NO_POLARITY_SWITCH;

    /**
     * Set by sendAlarmToLogList from the alarm-type lookup before the create*Message builders read
     * it, so those builders depend on that call having run first.
     */
    private String alarmTypeDescription = "";
    public DefaultAsteriskServer asteriskServer;
    /**
     * Set by setup. handleAlarm uses it to clear the pocket-trigger allocations left over for this
     * alarm code.
     */
    private String currentAlarmCode = "";
    private String gprsClientResponseQueueName;
    private String incomingChannelName;
    /**
     * Step number that last handled a Navigil or PNC alarm, or -1 for none. It is static, so all
     * instances share it, and handleActions reads and writes it only while holding
     * lastSuccessfulStepLock.
     */
    private static int lastSuccessfulStep = -1;
    private static final Object lastSuccessfulStepLock = new Object();
    private AsteriskChannel asteriskChannel = null;
    private AgiChannel agiChannel = null;
    private String ipClientResponseQueueName;
    private final int numberOfRetriesOfBrokenMessage;
    /**
     * Alarm log created in the constructor with the separation limit. setup registers events in
     * it, and the steps receive it.
     */
    private AlarmLog internalAlarmLog;
    /**
     * Alarm being handled. setup sets it, and getSequenceIdFromDaySchedule and the XML builders
     * read this field instead of taking the message as a parameter.
     */
    private GenericMessage incomingMessage;
    private SttLogger logger = SttLogger.getLogger(this.getClass());
    private DbApi dbApi;
    private PersistantQueueApi queueApi;
    private static int PATIENTINFO_REQUEST_TIMEOUT_MS;
    /**
     * Result of the latest action lookup. setup sets it, and handleAlarm replaces it on each pass.
     * setupDone becomes true only after this field is set, so the branches in handleAlarm that
     * read it never see it unset.
     */
    private ActionListInfo actionListInfo;
    /** The MeetMe room that the latest dial-out put the called party in. */
    private String dialledConferenceName;

    /**
     * setupDone is set only at the very end of setup, so any early return leaves it false.
     * setupSuccessful is true only when actions exist and the queue storage can be used.
     * alarmHandlingDone makes handleAlarm return true at once.
     */
    private boolean setupDone;
    private boolean setupSuccessful;
    private boolean alarmHandlingDone;
    public ManagerConnection managerConnection = null;
    /**
     * Counts calls to addEventListener, including calls made while no connection exists.
     * removeEventListener calls the connection only while the count is positive.
     */
    private int eventListenerCount;
    private boolean DM80_AGAINST_PNC = false;
    private boolean PNC_SCAIP_TO_IPACS_OVERRIDE = false;
    private int SCAIP_CALLBACK_DELAY_SECS = 15;
    /**
     * TES REST client built from the database connection. ActionWrapper uses it to send the queued
     * call-connected, call-ended and register-alarm actions.
     */
    private TESRest tesRest = null;
    private final RestAlarmRepository restAlarmRepository;

    /**
     * Delegates to the three-argument constructor; the logger argument is not used.
     */
    public CommonAlarmHandling(SttLogger _logger, DbApi dbApi, DefaultAsteriskServer asteriskServer, boolean needAsteriskServer) throws IOException {
        this(dbApi, asteriskServer, needAsteriskServer);

    }

    /**
     * Loads every setting the handling needs and connects to Asterisk when asked to. Statics
     * assigned here overwrite those of earlier instances.
     */
    public CommonAlarmHandling(DbApi dbApi, DefaultAsteriskServer asteriskServer, boolean needAsteriskServer) throws IOException {
        this.dbApi = dbApi;
        if (dbApi == null) {
            logger.error("Parameter dbApi == null !!");
        }
        // Creates the event queues first, because the getters and dial-out loops lock on them and
        // would fail on null lists.
        initEventListener();
        incomingChannelName = "";
        this.asteriskServer = asteriskServer;
        tesRest = REST.getInstance(dbApi.con);
        restAlarmRepository = new RestAlarmRepository();

        // With no server given and needAsteriskServer set, the constructor logs in to the local
        // manager interface and initialises it. A failed initialise is only logged, so the field
        // still holds that server.
        if (asteriskServer == null) {
            logger.debug("asteriskServer == null needAsteriskServer: " + needAsteriskServer);
            if (needAsteriskServer) {
                asteriskServer = AsteriskAnalogChannel.loggedInAsteriskServer("localhost", "stt", "<MANAGER_PASSWORD>");
                this.asteriskServer = asteriskServer;

                if (asteriskServer != null) {
                    try {
                        asteriskServer.initialize();
                    } catch (ManagerCommunicationException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
        }
        // Without a server, managerConnection stays null. Listener registration then only logs,
        // and the six-argument setup may supply a connection later.
        if (asteriskServer != null) {
            managerConnection = asteriskServer.getManagerConnection();
            logger.debug("MNAGERCONNECTION " + managerConnection);
        } else {
            logger.debug("No asteriskServer");
        }
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();
        this.numberOfRetriesOfBrokenMessage = cmSettings.get(CallManagerSettings.CallManagerInt.numberOfRetriesOfBrokenMessage);
        PAUS_BETWEEN_DTMF_MESS_MS = cmSettings.get(CallManagerSettings.CallManagerInt.PAUS_BETWEEN_DTMF_MESS_MS);
        // Numbered system parameters, read in order. A SQLException from any of them leaves that
        // field and the later ones in this block at their Java defaults (0 or null).
        try {
            PATIENTINFO_REQUEST_TIMEOUT_MS = Integer.parseInt(dbApi.SystemParameter("7"));
            DIALING_OPTIONS_PARAMETERS = dbApi.SystemParameter("8");
            MAX_ALLOCATION_GPRS_IPACS = Integer.parseInt(dbApi.SystemParameter("20"));
        } catch (java.sql.SQLException e) {
            logger.error("Got SQL error", e);
        }

        // These fields are static, so building a new instance changes these values for every
        // existing instance too.
        ALARM_SEPARATION_LIMIT_MINUTES = cmSettings.get(CallManagerSettings.CallManagerInt.ALARM_SEPARATION_LIMIT_MINUTES);
        CHANNEL_TECHNOLOGY_NAME = cmSettings.get(CallManagerSettings.CallManagerString.CHANNEL_TECHNOLOGY_NAME);
        COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE = cmSettings.get(CallManagerSettings.CallManagerBool.COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE);
        COBS_SLEEP_TIME_SECS_BEFORE_REDIAL = cmSettings.get(CallManagerSettings.CallManagerInt.COBS_SLEEP_TIME_SECS_BEFORE_REDIAL);
        DAHDI_WITH_ISDN = cmSettings.get(CallManagerSettings.CallManagerBool.DAHDI_WITH_ISDN);
        DM80_AGAINST_PNC = cmSettings.get(CallManagerSettings.CallManagerBool.DM80_againstPNC);
        DTMFANSWER_TIMEOUT_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.DTMFANSWER_TIMEOUT_SECS);
        DTMF_lengthOfDTMFTone = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_lengthOfDTMFTone);
        DTMF_requestTimeOutInSeconds = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_requestTimeOutInSeconds);
        DTMF_timeBetweenTonesInMs = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_timeBetweenTonesInMs);
        DTMF_timeOutForEachDigitInMilliSeconds = cmSettings.get(CallManagerSettings.CallManagerInt.DTMF_timeOutForEachDigitInMilliSeconds);
        LANGUAGE_ID = cmSettings.get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);
        MAXSPEECHTIME_MINUTES = cmSettings.get(CallManagerSettings.CallManagerInt.MAXSPEECHTIME_MINUTES);
        MAX_COBS_CALL_LENGTH_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.MAX_COBS_CALL_LENGTH_SECS);
        NO_POLARITY_SWITCH = cmSettings.get(CallManagerSettings.CallManagerBool.NO_POLARITY_SWITCH);
        PNC_SCAIP_TO_IPACS_OVERRIDE = cmSettings.get(CallManagerSettings.CallManagerBool.PNC_SCAIP_TO_IPACS_OVERRIDE);
        PT_ALARM_WAIT_ASSIGN_ACK_SECONDS = cmSettings.get(CallManagerSettings.CallManagerInt.PT_ALARM_WAIT_ASSIGN_ACK_SECONDS);
        PT_MAXLOGOFFTIME_DURING_CALL_MINS = cmSettings.get(CallManagerSettings.CallManagerInt.PT_MAXLOGOFFTIME_DURING_CALL_MINS);
        SCAIP_CALLBACK_DELAY_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.SCAIP_CALLBACK_DELAY_SECS);
        TIMEOUT_ACCEPT_ALARM_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.TIMEOUT_ACCEPT_ALARM_SECS);
        TIMEOUT_ACKNOWLEDGE_ALARM_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.TIMEOUT_ACKNOWLEDGE_ALARM_SECS);
        TIMEOUT_REDIRECT_CALL_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.TIMEOUT_REDIRECT_CALL_SECS);
        TIMEOUT_REVOKE_ALARM_SECS = cmSettings.get(CallManagerSettings.CallManagerInt.TIMEOUT_REVOKE_ALARM_SECS);
        USE_DTMF_FOR_ANSWER_AND_HANGUP = cmSettings.get(CallManagerSettings.CallManagerBool.USE_DTMF_FOR_ANSWER_AND_HANGUP);

        // The alarm log is created last, because it needs the separation limit loaded just above.
        internalAlarmLog = new AlarmLog(ALARM_SEPARATION_LIMIT_MINUTES, logger);
    }

    /**
     * The count goes up before the null checks, so it counts attempts rather than successful
     * registrations.
     */
    private void addEventListener(ManagerEventListener listener) {
        eventListenerCount++;
        if (managerConnection != null) {
            if (listener != null) {
                managerConnection.addEventListener(listener);
            } else {
                logger.debug("listener is null. Cant addEventListener(listener)");
            }
        } else {
            logger.debug("managerConnection is null. Cant addEventListener()");
        }
    }

    /**
     * The count goes down even when the connection is not called, so it stays paired with
     * addEventListener calls.
     */
    private void removeEventListener(ManagerEventListener listener) {
        if (managerConnection != null) {
            if (listener != null) {
                if (eventListenerCount > 0) {
                    managerConnection.removeEventListener(listener);
                }
                eventListenerCount--;
            } else {
                logger.debug("removeEventListener(listener == null) fails.");
            }
        } else {
            logger.debug("Managerconnection is null, cannot removeEventListener()");
        }
    }

    /**
     * Replaces all three queues and resets the listener count. The dial-outs call this just before
     * registering, so DTMF or leave events from a previous call cannot satisfy the checks for a
     * new one.
     */
    private void initEventListener() {
        this.meetMeLeaveEvents = new java.util.LinkedList<org.asteriskjava.manager.event.MeetMeLeaveEvent>();
        this.meetMeJoinEvents = new java.util.LinkedList<org.asteriskjava.manager.event.MeetMeJoinEvent>();
        this.dtmfEvents = new java.util.LinkedList<org.asteriskjava.manager.event.DtmfEvent>();
        this.eventListenerCount = 0;
    }

    /**
     * Closes the Asterisk server connection. It is separate from shutDown, which releases the
     * alarm's queues.
     */
    public void shutdown() {
        if (asteriskServer != null) {
            try {
                asteriskServer.shutdown();
            } catch (ManagerCommunicationException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Runs on the manager connection's event thread. Each event of interest is appended to its own
     * queue under that queue's lock, and every other event type is ignored.
     */
    public void onManagerEvent(ManagerEvent event) {
        if (event instanceof org.asteriskjava.manager.event.MeetMeLeaveEvent) {
            if (meetMeLeaveEvents != null) {
                synchronized (meetMeLeaveEvents) {
                    meetMeLeaveEvents.add((org.asteriskjava.manager.event.MeetMeLeaveEvent) event);
                }
            }
        }
        if (event instanceof org.asteriskjava.manager.event.MeetMeJoinEvent) {
            if (meetMeJoinEvents != null) {
                synchronized (meetMeJoinEvents) {
                    meetMeJoinEvents.add((org.asteriskjava.manager.event.MeetMeJoinEvent) event);
                }
            }
        }
        if (event instanceof org.asteriskjava.manager.event.DtmfEvent) {
            DtmfEvent d = (DtmfEvent) event;

            if (dtmfEvents != null) {
                synchronized (dtmfEvents) {
                    dtmfEvents.add(d);
                }
            }
        }
    }

    /**
     * Non-blocking first-in-first-out read that returns null when no event is waiting;
     * handleCallInProgress polls it once a second.
     */
    public DtmfEvent getDtmfEvent() {
        synchronized (dtmfEvents) {
            if (dtmfEvents.size() > 0) {
                return dtmfEvents.remove();
            }
        }
        return null;
    }

    /**
     * Non-blocking read of the oldest queued leave event, or null when none is waiting.
     */
    public MeetMeLeaveEvent getMeetMeLeaveEvent() {
        synchronized (meetMeLeaveEvents) {
            if (meetMeLeaveEvents.size() > 0) {
                MeetMeLeaveEvent newEvent = meetMeLeaveEvents.remove();

                return newEvent;
            }
        }
        return null;
    }

    public MeetMeJoinEvent getMeetMeJoinEvent() {
        synchronized (meetMeJoinEvents) {
            if (meetMeJoinEvents.size() > 0) {
                MeetMeJoinEvent newEvent = meetMeJoinEvents.remove();

                return newEvent;
            }
        }
        return null;
    }

    private boolean isEmergencyAlarm(GenericMessage message) {
        return message instanceof EmergencyAlarmMessage;
    }

    /**
     * Collects house actions by the sender's phone number and by the department of the sender's
     * personnel id. The department emergency action is used only when both lookups add nothing.
     */
    private List<ActionGeneric> getActionsForSenderOfEmergencyAlarm(EmergencyAlarmMessage message) {
        List<ActionGeneric> list = new ArrayList<>();

        List<ActionGeneric> actionsFromPhoneNumber = dbApi.getHouseActionsUsingPhoneNumber(message.getPhoneNumber());
        if (actionsFromPhoneNumber != null) {
            list.addAll(actionsFromPhoneNumber);
        }
        String departmentId = dbApi.getDepartmentFromPersonnelId(message.getPersonnelId());
        List<ActionGeneric> actionsFromDepartmentId = dbApi.getHouseActionsUsingDepartmentId(departmentId);
        if (actionsFromDepartmentId != null) {
            list.addAll(actionsFromDepartmentId);
        }
        if (list.isEmpty()) {
            list.add(dbApi.getDepartmentActionForEmergencyAlarm(departmentId));
        }
        return list;
    }

    /**
     * Chooses where actions come from. An emergency alarm goes to the house or to all logged-in
     * users. Otherwise, the DM80 tables are used unless the unified interface applies and TES
     * gives a sequence that exists locally or can be fetched. The boolean in ActionListInfo
     * records whether the list came from TES.
     */
    public ActionListInfo getListOfActionsForMessage(GenericMessage message, boolean useAlarmLog, AlarmLog alarmLog, @Nullable AlarmInfo latestAlarmInfo) throws SQLException, SttException {
        if (isEmergencyAlarm(message)) {
            // The system parameter decides between alerting the sender's house and alerting every
            // logged-in user. Both results are marked as not coming from TES.
            if (dbApi.SystemParameter(SystemParameter.Bool.SendEmergencyAlarmToHouse)) {
                List<ActionGeneric> actionList = getActionsForSenderOfEmergencyAlarm((EmergencyAlarmMessage) message);
                logger.debug("Got emergency alarm and house parameter is set. Sending to all users in house.");
                return new ActionListInfo(actionList, false);
            } else {
                logger.debug("Got emergency alarm and house parameter is NOT set. Sending to all logged in users.");
                List<ActionGeneric> actionList = dbApi.getLoggedInUsersActionList();
                return new ActionListInfo(actionList, false);
            }
        }

        // Protocols and alarm types not set up for the unified interface go straight to the DM80
        // sequence tables.
        if (!dbApi.useAlarmSequencesFromUnified(message.getProtocolID(), message.getAlarmTypeInProtocol())) {
            List<ActionGeneric> actionList = getActionsUsingDm80Tables(message, useAlarmLog, alarmLog);
            return new ActionListInfo(actionList, false);
        }

        // true makes the lookup refresh the TES day schedules in the database before it resolves
        // the schedule.
        String tesSequenceId = getSequenceIdFromTesInfo(message, latestAlarmInfo, true);
        // Identity comparison with the sentinel, which works because of how
        // getSequenceIdFromTesInfo returns it.
        if (tesSequenceId == NO_SEQUENCE_DEFINED) {
            List<ActionGeneric> actionList = getActionsUsingDm80Tables(message, useAlarmLog, alarmLog);
            return new ActionListInfo(actionList, false);
        }

        // A TES sequence that is not yet stored locally is fetched over REST and saved. If the
        // fetch returns null, the alarm falls back to the DM80 tables.
        if (!dbApi.tesAlarmSequenceIdExists(tesSequenceId)) {
            TesAlarmSequence tesAlarmSequence = restAlarmRepository.getAlarmSequence(String.valueOf(tesSequenceId), dbApi);
            if (tesAlarmSequence == null) {
                List<ActionGeneric> actionList = getActionsUsingDm80Tables(message, useAlarmLog, alarmLog);
                return new ActionListInfo(actionList, false);
            }
            dbApi.saveTesAlarmSequence(tesAlarmSequence);
        }

        String tesSequenceIdString = String.valueOf(tesSequenceId);
        List<ActionGeneric> actionList = dbApi.getListOfActionsFromTESSequenceId(tesSequenceIdString);
        boolean hasSteps = TesAlarmHelper.INSTANCE.sequenceHasSteps(tesSequenceIdString, dbApi.con);

        // A TES sequence that has steps but gives no actions is still logged to TES and Insight
        // here. The caller gets a null list flagged as TES, which setup treats as "no actions".
        if (actionList == null && hasSteps) {
            logAlarmToTES(message, message.getProtocolID());
            restAlarmRepository.addAlarmForInsightUsage(tesSequenceId, message, dbApi, getAlarmId(message));
        }

        return new ActionListInfo(actionList, true);
    }

    /**
     * Resolves distribution list, then interconnection, then sequence id, and returns that
     * sequence's actions. SttException and SQLException pass to the caller.
     */
    private List<ActionGeneric> getActionsUsingDm80Tables(GenericMessage message, boolean useAlarmLog, AlarmLog alarmLog) throws SQLException, SttException {
        int sequenceId = getSequenceIdFromDm80Tables(message, useAlarmLog, alarmLog);
        return dbApi.getListOfActionsForSequenceId(sequenceId, useAlarmLog, alarmLog);
    }

    /**
     * Local clock as hours and minutes, for example "07:05". It is sent with the alarm code to the
     * TES alarm-info lookup.
     */
    private String getCurrentTimeString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(new Date());
    }

    /**
     * Finds the person for the alarm code, either in the given TES alarm info or, when that is
     * null, in the local copy. It then resolves the sequence through the alarm code's schedules.
     * Any missing piece gives NO_SEQUENCE_DEFINED.
     */
    private String getSequenceIdFromTesInfo(GenericMessage message, @Nullable AlarmInfo latestAlarmInfo, boolean refreshSchedule) {
        String alarmCode = message.getAlarmCode();
        PersonInfo personInfo;
        // Alarm info that is present but has a null personInfo ends the lookup without trying the
        // local copy. The local fallback is used only when the alarm info itself is null.
        if (latestAlarmInfo != null) {
            if (latestAlarmInfo.personInfo == null) {
                logger.debug("Unified Interface: TES returned a null personinfo for alarmcode: " + alarmCode);
                return NO_SEQUENCE_DEFINED;
            }
            personInfo = latestAlarmInfo.personInfo;
        } else {
            logger.debug("Unified Interface: TES endpoint for alarminfo failed for alarmcode: " + alarmCode);
            personInfo = restAlarmRepository.getLocalPersonInfo(alarmCode, dbApi);
            logger.debug("Unified Interface: getting personInfo from db: " + (personInfo != null));
        }

        if (personInfo == null) {
            return NO_SEQUENCE_DEFINED;
        }
        AlarmCodeDTO alarmCodeDto = personInfo.getAlarmCodeDTO(alarmCode);
        if (alarmCodeDto == null) {
            logger.debug("Unified Interface: personinfo found but no alarmcode-dto for alarmcode: " + alarmCode);
            return NO_SEQUENCE_DEFINED;
        }
        // Schedules are saved only when TES returns them, so a failed fetch leaves the stored
        // schedules as they were.
        if (refreshSchedule) {
            List<DaySchedule> daySchedules = restAlarmRepository.getTesDaySchedules(dbApi);
            if (daySchedules != null) {
                dbApi.saveTesDaySchedules(daySchedules);
            }
        }

        // The person's department schedules are passed as fallbacks for an alarm code that has no
        // schedule of its own.
        String sequenceId = getSequenceIdFromDaySchedule(alarmCodeDto, message.getAlarmTypeInProtocol(), personInfo.departmentDayScheduleId, personInfo.departmentAssistanceDayScheduleId, personInfo.departmentWanderingDayScheduleId);
        if (sequenceId != null && !sequenceId.isEmpty()) {
            logger.debug("Unified Interface: Personinfo sequenceId: " + sequenceId + " found using the schedule data for alarmcode: " + alarmCode);
            return sequenceId;
        } else {
            logger.debug("Unified Interface: Personinfo without a sequenceId for alarmcode: " + alarmCode);
            return NO_SEQUENCE_DEFINED;
        }
    }

    /**
     * Logs and rethrows SttException, so getActionList can report its reason.
     */
    private int getSequenceIdFromDm80Tables(GenericMessage message, boolean useAlarmLog, AlarmLog alarmLog) throws SttException, SQLException {
        try {
            int distListId = dbApi.priv_getDistributionListForMessage(message, useAlarmLog, alarmLog);
            int interConnectionId = dbApi.getCurrentInterConnection(useAlarmLog, alarmLog);
            return dbApi.getSequenceId(interConnectionId, distListId, useAlarmLog, alarmLog);
        } catch (SttException stte) {
            logger.error("Error! Reason:" + stte.getMessage());
            throw stte;
        }
    }

    /**
     * Picks a day schedule for the alarm code and maps it to a sequence id. It reads the protocol
     * from the incomingMessage field, so setup must have set that field first. A null or empty
     * schedule, or a schedule with no sequence, gives NO_SEQUENCE_DEFINED.
     */
    private String getSequenceIdFromDaySchedule(AlarmCodeDTO alarmCodeDto, String alarmTypeInProtocol, String departmentDayScheduleId, String departmentAssistanceDayScheduleId, String departmentWanderingDayScheduleId) {
        // Type codes compared as strings against alarmTypeInProtocol. "10" applies under protocol
        // 8, "0" under protocol 10, and "34" under protocols 4 and 1.
        final String wanderingType = String.valueOf(10);
        final String wanderingTypeIPACSRssi = String.valueOf(0);
        final String assistanceTypeIPACS = String.valueOf(34);

        String scheduleId;
        // With no wandering flag at all, only the code's own day schedule is used, without the
        // department fallback, so a null there gives NO_SEQUENCE_DEFINED.
        if (alarmCodeDto.wanderingAlarm == null) {
            scheduleId = alarmCodeDto.dayScheduleId;
        } else if (
                (alarmCodeDto.assistanceOnPresence && dbApi.isAlarmInPresenceList(alarmCodeDto.alarmCode)) ||
                        ((incomingMessage.getProtocolID() == 4 || incomingMessage.getProtocolID() == 1) && alarmTypeInProtocol.equals(assistanceTypeIPACS))) {
            // Assistance applies when the code has assistance-on-presence and is in the presence
            // list, or when protocol 4 or 1 sends type "34". Fallback order: own assistance
            // schedule, department assistance schedule, own day schedule, department day schedule.
            // Example: both assistance ids null and own day id null with department day "D" gives
            // "D".
            scheduleId = alarmCodeDto.assistanceDayScheduleId != null ? alarmCodeDto.assistanceDayScheduleId : departmentAssistanceDayScheduleId;
            if (scheduleId == null) {
                scheduleId = (alarmCodeDto.dayScheduleId != null ? alarmCodeDto.dayScheduleId : departmentDayScheduleId);
            }
        } else if (alarmCodeDto.wanderingAlarm &&
                ((incomingMessage.getProtocolID() == 10 && alarmTypeInProtocol.equals(wanderingTypeIPACSRssi)) ||
                        (incomingMessage.getProtocolID() == 8 && alarmTypeInProtocol.equals(wanderingType)))) {
            // Wandering applies only when the flag is true and the message is a wandering type
            // (protocol 8 type "10" or protocol 10 type "0"). It falls back in the same order
            // through the wandering schedules and then the day schedules.
            scheduleId = alarmCodeDto.wanderingDayScheduleId != null ? alarmCodeDto.wanderingDayScheduleId : departmentWanderingDayScheduleId;
            if (scheduleId == null) {
                scheduleId = (alarmCodeDto.dayScheduleId != null ? alarmCodeDto.dayScheduleId : departmentDayScheduleId);
            }
        } else {
            // Every other alarm uses the code's own day schedule, or the department's when the
            // code has none.
            scheduleId = (alarmCodeDto.dayScheduleId != null ? alarmCodeDto.dayScheduleId : departmentDayScheduleId);
        }

        logger.info("getSequenceIdFromDaySchedule for scheduleId: " + scheduleId + " for alarmcode " + alarmCodeDto.alarmCode + " AlarmTypeInProtocol: " + alarmTypeInProtocol);


        if (scheduleId == null || scheduleId.isEmpty()) {
            return NO_SEQUENCE_DEFINED;
        }

        // The stored schedule gives the sequence id valid now; a null result means none is
        // defined.
        String sequenceId = dbApi.getSequenceIdFromDaySchedule(scheduleId);
        if (sequenceId == null) {
            return NO_SEQUENCE_DEFINED;
        } else {
            return sequenceId;
        }
    }

    /**
     * Turns an SttException into a list-less, non-TES ActionListInfo after logging its reason. A
     * SQLException still reaches the caller.
     */
    private ActionListInfo getActionList(GenericMessage incomingMessage, boolean useAlarmLog, @Nullable AlarmInfo latestAlarmInfo) throws SQLException {
        try {
            return getListOfActionsForMessage(incomingMessage, useAlarmLog, internalAlarmLog, latestAlarmInfo);
        } catch (SttException e) {
            logger.error("getListOfActionsForMessage fails because: " + e.getMessage());
            switch (e.getReason()) {
                case EMPTY_MESSAGE_RECEIVED: {
                    logger.warn("Empty message found. Info:" + e.getMessage());
                }
                case NO_DISTRIBUTIONLIST_FOUND: {
                    logger.warn("No distributionlist found. Probably configuration error. Info:" + e.getMessage());
                    break;
                }
                case NO_INTERCONNECTION_FOUND: {
                    logger.warn("No interconection found. Probably configuration error. Info:" + e.getMessage());
                    break;
                }
                case NO_SEQUENCEID_FOUND: {
                    logger.warn("No SequenceId found. Probably configuration error. Info:" + e.getMessage());
                    break;
                }
                case NO_TIMEPLAN_FOUND: {
                    logger.warn("No timeplan found. Probably configuration error. Info:" + e.getMessage());
                    break;
                }
                case NO_DETAILS: {
                    logger.warn("No details about error. Probably configuration error. Info: " + e.getMessage());
                    break;
                }
                default: {
                    logger.info("No error reason supplied, a mistake?");
                    break;
                }
            }
            return new ActionListInfo(null, false);
        }
    }

    /**
     * Setup without call channels. With no incoming channel, a voice telephone step cannot dial
     * and reports failure.
     */
    public boolean setup(GenericMessage message, boolean useAlarmLog) throws SQLException {

        return setup(message, null, null, null, useAlarmLog);
    }

    /**
     * A null managerConnection keeps the connection obtained in the constructor.
     */
    public boolean setup(GenericMessage incomingMessage, AsteriskChannel asteriskChannel,
                         AgiChannel agiChannel, String incomingChannelName, boolean useAlarmLog,
                         ManagerConnection managerConnection) throws SQLException {
        if (managerConnection != null) {
            this.managerConnection = managerConnection;
        }

        return setup(incomingMessage, asteriskChannel, agiChannel, incomingChannelName, useAlarmLog);
    }

    /**
     * Resets the per-alarm state, then goes through filtering, logging and the action lookup. It
     * returns true only when actions exist and their queue storage can be used. Early returns
     * leave setupDone false, which handleAlarm reports as setup not having been called.
     */
    public boolean setup(GenericMessage incomingMessage, AsteriskChannel asteriskChannel,
                         AgiChannel agiChannel, String incomingChannelName, boolean useAlarmLog) throws SQLException {
        this.useAlarmLog = useAlarmLog;
        this.asteriskChannel = asteriskChannel;
        this.agiChannel = agiChannel;
        this.incomingMessage = incomingMessage;
        this.incomingChannelName = incomingChannelName;
        // The flags are cleared first so that an instance can be set up again for a new alarm.
        this.setupDone = false;
        this.setupSuccessful = false;
        this.alarmHandlingDone = false;
        boolean actionListError = false;

        logger.debug("SETUP:" + asteriskChannel);
        if (dbApi == null) {
            logger.debug("Null-pointer in database");
            return false;
        }
        boolean ip_or_gprs_found = false;
        String alarmCode = incomingMessage.getAlarmCode();
        this.currentAlarmCode = alarmCode;

        // System parameter 96, parsed as an integer, switches lost-test handling on. The alarm is
        // stored and marked done, so handleAlarm returns true without running any step.
        if (incomingMessage.getGeneralAlarmType() == LOST_TEST_ALARM_TYPE && Integer.parseInt(dbApi.SystemParameter("96")) != 0) {
            logger.debug("Lost test alarm, inserting into the lost alarm table and marking alarm handling as done.");
            dbApi.insertTestAlarm(alarmCode, incomingMessage.getAlarmSerialNumber(), incomingMessage.getGeneralAlarmType());
            alarmHandlingDone = true;
            return true;
        }
        try {
            // Presences older than the limit in system parameter 60 are removed before the
            // presence checks in handleAlarm run. A failure is only logged.
            dbApi.deleteOldPrecense(Integer.parseInt(dbApi.SystemParameter("60")));
        } catch (Exception e) {
            logger.error("Error delete old presences " + e.getMessage());
        }
        try {
            // Replaces the pager text when the distribution list defines a non-empty one. On
            // SttException the message is kept unchanged.
            this.incomingMessage = updateMessageFromDistList(incomingMessage);
        } catch (SttException e) {
            logger.debug("Exception: " + e.getMessage());
        }

        if (useAlarmLog) {
            internalAlarmLog.registerEvent(incomingMessage, dbApi);
        }

        if (incomingMessage instanceof AlarmMessage) {
            logger.debug("AlarmMessage");
            AlarmMessage alarmMsg = (AlarmMessage) incomingMessage;
            logger.debug("AlarmMessage.tid=" + alarmMsg.getTimeOfAlarm());
        } else if (incomingMessage instanceof AlarmMessageWithData) {
            AlarmMessageWithData dataMsg = (AlarmMessageWithData) incomingMessage;
            logger.debug("AlarmMessageWithData.tid=" + dataMsg.getActualTimeOfAlarm());
        }

        logger.debug("The Time is (corrected from TES): " + dbApi.getCorrectedCurrentDateTime());

        // TES alarm info is fetched once here and used for both the wandering check and the action
        // lookup. A null result makes the lookup fall back to local person data.
        AlarmInfo latestAlarmInfo = restAlarmRepository.getAlarmInfo(alarmCode, getCurrentTimeString(), dbApi);
        // A nonzero position may suppress the alarm through the zone rules. Suppression returns
        // false before setupDone is set.
        if (incomingMessage.getWlrPos() != 0) {
            if (ignoreAlarmBasedOnPosition(incomingMessage, alarmCode)) return false;
        }

        // Wandering alarms can be switched off per alarm code in TES
        if (latestAlarmInfo != null && latestAlarmInfo.personInfo != null) {
            // Only an explicit false wandering flag disables anything; a null flag does not.
            // Protocol 8 with type "10" and protocol 10 with type "0" are then dropped.
            AlarmCodeDTO alarmCodeDTO = latestAlarmInfo.personInfo.getAlarmCodeDTO(alarmCode);
            if (alarmCodeDTO != null) {
                Boolean wanderingAlarm = alarmCodeDTO.wanderingAlarm;
                final String wanderingType = String.valueOf(10);
                final String wanderingTypeIpacsRssi = String.valueOf(0);

                if (wanderingAlarm != null && !wanderingAlarm) {
                    if (incomingMessage.getProtocolID() == 8 && incomingMessage.getAlarmTypeInProtocol().equals(wanderingType)) {
                        logger.info("Wandering alarm is disabled from TES for alarmCode: " + alarmCode);
                        return false;
                    } else if (incomingMessage.getProtocolID() == 10 && incomingMessage.getAlarmTypeInProtocol().equals(wanderingTypeIpacsRssi)) {
                        logger.info("Wandering alarm is disabled from TES for alarmCode: " + alarmCode);
                        return false;
                    }
                }
            }
        }

        // The list is stored in the field because handleAlarm and checkForPTOnlineInSteps read it
        // later.
        this.actionListInfo = getActionList(this.incomingMessage, useAlarmLog, latestAlarmInfo);
        if (this.actionListInfo.getActionList() == null || actionListInfo.getActionList().isEmpty()) {
            actionListError = true;
        }
        // With no actions, TES is told the alarm timed out. When the MailLevel parameter is 1 or
        // more, the service technician is mailed. Any exception from the mail path is swallowed.
        if (actionListError) {
            logger.error("Inga actions funna, larmet kan inte hanteras");
            TesLogHelper.sendAlarmTimedOutToTes(this.incomingMessage, dbApi, logger);
            try {
                int maillevel = dbApi.SystemParameter(SystemParameter.Int.MailLevel);
                if (maillevel >= 1) {
                    sendEmailToServiceTechnician(incomingMessage);
                }
            } catch (Exception e) {

            }
        } else {
            // The sound file name carries the priority. Example: "3" gives priority 3, while a
            // non-numeric name keeps the default 1.
            int alarmPrio = 1;
            try {
                alarmPrio = Integer.parseInt(incomingMessage.getSoundfilename());
            } catch (NumberFormatException e) {
                logger.debug("AlarmPrio not set");
            }

            incomingMessage.setAlarmPrio(alarmPrio);
            boolean queueStorageOk = false;
            // When any step holds an IP PC or pocket-trigger action, the database must answer
            // testConnection before the persistent queue is created. Without such actions the
            // queue is created at once.
            ip_or_gprs_found = ipOrGprsExists(actionListInfo.getActionList());
            if (ip_or_gprs_found) {
                try {
                    dbApi.testConnection();
                    queueStorageOk = true;
                } catch (SQLException se) {
                    queueStorageOk = false;
                }
            }
            if (!ip_or_gprs_found || queueStorageOk) {
                this.queueApi = new PersistantQueueApi(logger, dbApi);
                this.setupSuccessful = true;
            }
        }

        // Marks setup as complete whether or not it succeeded, so handleAlarm can tell a failed
        // setup from a missing one.
        this.setupDone = true;
        return this.setupSuccessful;
    }

    /**
     * Returns true when the alarm's position tells it to be ignored. Only protocol 8 type 10 and
     * protocol 10 types 0 or 32 are checked. Each ignore also removes the code's WLR allocation.
     */
    @Nullable
    private boolean ignoreAlarmBasedOnPosition(GenericMessage incomingMessage, String alarmCode) throws SQLException {
        int wlrPos = incomingMessage.getWlrPos();


        int protocol = incomingMessage.getProtocolID();
        // Parsed as a decimal integer, so a non-numeric type code throws NumberFormatException out
        // of setup.
        int alarmTypeInProtocol = Integer.parseInt(incomingMessage.getAlarmTypeInProtocol());
        boolean t75 = protocol == 8 && alarmTypeInProtocol == 10;
        boolean rssi = protocol == 10 && (alarmTypeInProtocol == 0 || alarmTypeInProtocol == 32);


        if (t75 || rssi) {
            logger.info("Start ignoreAlarmBasedOnPosition: pos: " + wlrPos + ", alarmcode: " + alarmCode);
            // -1: no zone found, 0: trigger, 1: ignore
            final byte result = AlarmZonesRepository.INSTANCE.ignoreBasedOnAlarmZone(dbApi, alarmCode, wlrPos);
            switch (result) {
                case -1:
                    logger.info("AlarmBasedOnPosition -> Not found " + alarmCode + " with pos " + wlrPos + " try old logic ");
                    // When no zone matches, the older rules apply: first an ignore rule for this
                    // code and position, then an ignore radius for the position as a tag id.
                    // Anything else falls through and the alarm goes ahead.
                    if (dbApi.IgnoreAlarmCodeWithPos(alarmCode, (short) wlrPos)) {
                        logger.info("AlarmBasedOnPosition  old logic -> Ignore AlarmCode " + alarmCode + " with pos " + wlrPos);
                        AlarmZonesRepository.INSTANCE.deleteFromWlrAllocation(dbApi, incomingMessage.getAlarmTypeInProtocol(), alarmCode);
                        return true;
                    }
                    if (dbApi.IgnoreTagID((short) wlrPos)) {
                        logger.info("CommonAlarmHanding   old logic -> IgnoreTagID with ID: " + alarmCode + " beacuse it is in IgnoreTagID radius");
                        AlarmZonesRepository.INSTANCE.deleteFromWlrAllocation(dbApi, incomingMessage.getAlarmTypeInProtocol(), alarmCode);
                        return true;
                    }
                    break;

                // A trigger result removes the stored position-ignore record for the code, and the
                // alarm goes ahead.
                case 0:
                    logger.info("AlarmBasedOnPosition -> trigger  AlarmCode " + alarmCode + " with pos " + wlrPos);
                    AlarmZonesRepository.INSTANCE.deleteFromWlrIgnoreAlarmCodePosREST(dbApi, alarmCode);
                    break;
                // An ignore result clears both the position-ignore record and the WLR allocation
                // before suppressing the alarm. Result values other than -1, 0 and 1 also let the
                // alarm go ahead.
                case 1:
                    logger.info("AlarmBasedOnPosition -> Ignore AlarmCode " + alarmCode + " based on Zone with pos " + wlrPos);
                    AlarmZonesRepository.INSTANCE.deleteFromWlrIgnoreAlarmCodePosREST(dbApi, alarmCode);
                    AlarmZonesRepository.INSTANCE.deleteFromWlrAllocation(dbApi, incomingMessage.getAlarmTypeInProtocol(), alarmCode);
                    return true;
            }
        }
        return false;
    }

    /**
     * Looks up pager text by line, protocol, general type and code, and overwrites the message's
     * text only when the lookup is non-empty. It returns the same object it was given.
     */
    private GenericMessage updateMessageFromDistList(GenericMessage message) throws SQLException, SttException {
        String pagerText = dbApi.getPagerText(message.getLineNumber(), message.getProtocolID(), message.getGeneralAlarmType(), message.getAlarmCode());
        if (pagerText != null && !pagerText.isEmpty()) {
            message.setPagerText(pagerText);
        }
        return message;
    }

    /**
     * Mails the service staff the alarm code and type description when no sequence matched the
     * alarm.
     */
    private void sendEmailToServiceTechnician(GenericMessage incomingMessage) throws SQLException {
        logger.debug("Skickar nu email till servicetekniker!");
        String shortReason = "Felprogrammering - ett inkommet larm matchade ingen s\u00f6ksekvens";
        String longDescription = "Larmkod: " + incomingMessage.getAlarmCode();
        longDescription += "<br>Larmbeskrivning: " + incomingMessage.getAlarmTypeDescription();
        longDescription += "<br>Larmet fick ingen tr\u00f6ff i n\u00f6gon s\u00f6ksekvens. DM80 \u00f6r felprogrammerad. Larmet hanteras inte pga detta.";

        SttMail sttMail = new SttMail(logger);
        sttMail.sendMailToServicePersonel("DM80 core", shortReason, longDescription);
        sttMail = null;
    }

    /**
     * Runs the full search-and-call behaviour. When the alarm is not handled, its WLR allocation
     * is removed so that the code can raise a new alarm.
     */
    public boolean handleAlarm() throws SQLException, IOException, SttException {
        AlarmHandlingBehaviour serverBehaviour = new AlarmHandlingBehaviour();
        serverBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);
        boolean alarmHandled = handleAlarm(serverBehaviour);
        if (alarmHandled == false) {
            dbApi.removeWlrAllocation(incomingMessage.getAlarmCode(), incomingMessage.getAlarmTypeInProtocol(), incomingMessage.getProtocolID(), true);
        }
        return alarmHandled;
    }

    /**
     * Requires a prior successful setup. It applies the presence rules, then runs the action list
     * one or more times until a pass handles the alarm. An alarm still unhandled is reported as
     * timed out to TES and shown in Insight.
     */
    public boolean handleAlarm(AlarmHandlingBehaviour serverBehaviour) throws
            SQLException, IOException, SttException {

        boolean alarmAlarmHandledSuccessfully = false;
        // An alarm already finished in setup, such as a lost test alarm, counts as handled.
        if (this.alarmHandlingDone == true) {
            return true;
        }
        if (!this.setupDone) {
            logger.error("CommonAlarmHandling-setup() av CommonAlarmHandling har ej anropats. Detta \u00f6r ett krav f\u00f6re handleAlarm().");
            return false;
        }
        if (this.setupDone && !this.setupSuccessful) {
            logger.error("CommonAlarmHandling-setup() misslyckades");
            // Setup has already sent the timed-out notice when it found no actions.
            if (this.actionListInfo.getActionList() != null && !this.actionListInfo.getActionList().isEmpty()) {
                TesLogHelper.sendAlarmTimedOutToTes(incomingMessage, dbApi, logger);
            }
            return false;
        }
        // Per-alarm response queue names, for example "STT.Callmanager.1234.fromIp" for code 1234.
        // shutDown clears them, so they must be set before shutDown runs.
        this.ipClientResponseQueueName = "STT.Callmanager." + incomingMessage.getAlarmCode() + ".fromIp";
        this.gprsClientResponseQueueName = "STT.Callmanager." + incomingMessage.getAlarmCode() + ".fromGprs";
        try {
            // Pocket-trigger allocations left for this code are cleared before a new search
            // starts. A failure is only logged.
            dbApi.clearPTallocations(currentAlarmCode);
        } catch (SQLException exc) {
            logger.error("Kan inte t\u00f6mma PT-allokeringar pga: " + exc.getMessage());
        }

        logger.debug("Letar actions f\u00f6r meddelandet!");
        String alarmCode = incomingMessage.getAlarmCode();

        // For codes in the presence list, TES sequences honour the presence settings. A blocking
        // presence that is not paused ends handling as handled, and assistance-on-presence turns
        // the alarm into an assistance alarm. Non-TES sequences always turn it into an assistance
        // alarm.
        if (dbApi.isAlarmInPresenceList(alarmCode)) {
            if (actionListInfo.isTesActionList()) {
                if (dbApi.isBlockedByPresence(alarmCode) && !dbApi.isPresencePaused(alarmCode)) {
                    logger.info("Alarm " + alarmCode + " was blocked by presence");
                    return true;
                } else if (dbApi.isAssistanceOnPresence(alarmCode)) {
                    logger.info("Alarm " + alarmCode + " isAssistanceOnPresence");
                    incomingMessage.setGeneralAlarmType(ASSISTANCE_ALARM_TYPE);
                }
            } else {
                logger.info("Alarm " + alarmCode + " setGeneralAlarmType(ASSISTANCE_ALARM_TYPE)");
                incomingMessage.setGeneralAlarmType(ASSISTANCE_ALARM_TYPE);
            }
        } else {
            logger.info("isAlarmInPresenceList: false for Alarm " + alarmCode);
        }

        if (this.actionListInfo.getActionList() != null) {
            logger.debug("DistributionList = " + incomingMessage.getDistributionListName());

            SequenceLooper sequenceLooper = new SequenceLooper(logger, actionListInfo.getActionList());
            // TES alarm info is fetched once for the loop, and each pass reuses it.
            AlarmInfo latestAlarmInfo = restAlarmRepository.getAlarmInfo(this.incomingMessage.getAlarmCode(), getCurrentTimeString(), dbApi);
            do {
                // The action list is looked up again on each pass, so a pass after the first runs
                // whatever sequence applies at that moment. The loop stops when SequenceLooper
                // says so, when a pass handles the alarm, or when the lookup returns no list.
                this.actionListInfo = getActionList(this.incomingMessage, useAlarmLog, latestAlarmInfo);
                logger.info("alarmAlarmHandledSuccessfully = " + alarmAlarmHandledSuccessfully);
                logger.info("seq looper still looping = " + sequenceLooper.stillLooping());
                alarmAlarmHandledSuccessfully = handleActions(serverBehaviour, this.actionListInfo.getActionList(), this.incomingMessage, this.incomingMessage.getProtocolID(), this.incomingMessage.getLineNumber());
                // After every pass, whatever its result, the pushed-client records are deleted and
                // the REST alarm is marked handled. The serial number must be a UUID string, or
                // UUID.fromString throws.
                dbApi.deleteFromRestAlarmIdPushedToGprsClientIds(incomingMessage.getAlarmSerialNumber());
                restAlarmRepository.setAlarmHandled(1, UUID.fromString(incomingMessage.getAlarmSerialNumber()), dbApi);
            } while (sequenceLooper.stillLooping() && !alarmAlarmHandledSuccessfully && this.actionListInfo.getActionList() != null);
        }

        // A failed search is reported to TES as timed out, and Insight gets the departments
        // involved.
        if (!alarmAlarmHandledSuccessfully) {
            TesLogHelper.sendAlarmTimedOutToTes(this.incomingMessage, dbApi, logger);
            displayAlarmInInsight(incomingMessage, actionListInfo);
        }

        return alarmAlarmHandledSuccessfully;
    }

    /**
     * Reports the alarm to Insight with the departments its sequence involved and whether its
     * chain completed. For a TES list both come from the TES sequence (without refreshing
     * schedules). For a DM80 list they come from the department actions and from whether GPRS
     * clients are available there.
     */
    private void displayAlarmInInsight(@NotNull GenericMessage message, @NotNull ActionListInfo actionListInfo) {
        AlarmInfo alarmInfo = restAlarmRepository.getAlarmInfo(message.getAlarmCode(), getCurrentTimeString(), dbApi);
        UUID alarmId = getAlarmId(message);

        List<String> departments = new ArrayList<>();
        boolean isChainCompleted = false;

        if (actionListInfo.isTesActionList()) {
            String sequenceFromTes = getSequenceIdFromTesInfo(message, alarmInfo, false);
            departments = InsightHelper.INSTANCE.getDepartmentsFromTesSequence(sequenceFromTes, dbApi, logger);
            isChainCompleted = InsightHelper.INSTANCE.isTesChainCompleted(sequenceFromTes, alarmId, dbApi, logger);
        } else if (actionListInfo.getActionList() != null) {
            departments = getDepartmentGUIDFromList(actionListInfo.getActionList());
            isChainCompleted = InsightHelper.INSTANCE.areGprsClientsAvailableInDepartments(departments, dbApi);
        }

        restAlarmRepository.addAlarmForInsightUsage(departments, isChainCompleted, message, dbApi, alarmId);
    }

    /**
     * Keeps only department actions, in list order. Duplicates are kept.
     */
    private List<String> getDepartmentGUIDFromList(List<ActionGeneric> actionList) {
        List<String> departmentGUID = new ArrayList<>();

        for (ActionGeneric action : actionList) {
            if (action instanceof ActionDepartment) {
                departmentGUID.add(((ActionDepartment) action).getDepartmentGUID());
            }
        }

        return departmentGUID;
    }

    private String getCurrentDateTime() throws SQLException {
        String currentDate = "";
        currentDate = dbApi.getCorrectedCurrentDateTime();
        return currentDate;
    }

    /**
     * Returns the highest step number, not the number of distinct steps. Example: steps 1, 2 and 4
     * give 4, and step 3 then runs as an empty step that handleStep reports as not handled. An
     * empty list gives 0.
     */
    private int countSteps(List<ActionGeneric> actionList) {
        Iterator<ActionGeneric> i = actionList.listIterator();
        int highestStepNr = 0;

        while (i.hasNext()) {
            ActionGeneric action = i.next();
            if (action.getSequenceStep() > highestStepNr) {
                highestStepNr = action.getSequenceStep();
            }
        }
        return highestStepNr;
    }


    /**
     * Runs one step. The first matching branch wins, in this order: gateway, central, a lone PNC
     * action, pocket triggers, night transfer, MCU, telephone, a lone IP PC action in a one-step
     * sequence, and otherwise only logging and text messages. Each branch except the IPACS forward
     * logs the alarm to TES first. A SQLException from any branch makes the step fail.
     */
    private ResultHandleStepActions handleStepActions(AlarmHandlingBehaviour serverBehaviour, List<ActionGeneric> actionsInStep, int stepsCount, GenericMessage incomingMessage, int sequenceTimeoutSeconds, int incomingAlarmProtocol, boolean useAlarmNumberLog) throws IOException {

        ResultHandleStepActions result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
        logger.debug("handleStepActions()");

        // IP PC channels of this step, without those set to discard.
        List<Integer> logList = getIpLogChannels(actionsInStep);
        boolean MCUstatus = false;
        boolean nightTransferExists = NightTransferExists(actionsInStep);
        boolean ActionTelephone = ActionTelephoneExists(actionsInStep);
        boolean ActionMcu = ActionMcuExists(actionsInStep);
        // Call settings bundled for PocketTrigger. Only the pocket-trigger branch uses this
        // object.
        CommonAlarmHandlingData data = new CommonAlarmHandlingData();
        data.cah = this;
        data.sequenceTimeout = sequenceTimeoutSeconds;
        data.serverBehaviour = serverBehaviour;
        data.useInternalAlarmLog = useAlarmNumberLog;
        data.internalAlarmLog = this.internalAlarmLog;
        data.queueApi = this.queueApi;
        data.incomingChannel = this.asteriskChannel;
        data.logList = logList;
        data.maxSpeechTimeMinutes = MAXSPEECHTIME_MINUTES;
        data.timeoutRedirectCallSecs = TIMEOUT_REDIRECT_CALL_SECS;
        data.timeoutAcknowledgeAlarmSecs = TIMEOUT_ACKNOWLEDGE_ALARM_SECS;
        data.noPolaritySwitch = NO_POLARITY_SWITCH;
        data.useDtmfForAnswerAndHangup = USE_DTMF_FOR_ANSWER_AND_HANGUP;
        data.incomingChannelName = this.incomingChannelName;
        data.ptMaxLogOffTimeDuringCallMins = PT_MAXLOGOFFTIME_DURING_CALL_MINS;
        data.lengthOfDTMFTone = DTMF_lengthOfDTMFTone;
        data.timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
        data.incomingAlarmProtocol = incomingAlarmProtocol;
        data.patientInfoRequestTimeoutMs = PATIENTINFO_REQUEST_TIMEOUT_MS;

        PocketTrigger pt = new PocketTrigger(logger, dbApi);
        // Pocket triggers listed in the step, minus the user who raised a beacon alarm. Only
        // non-emptiness decides the branch, and the logged-on subset is taken later.
        List<String> listOfPTsInStep = filterBeaconEmergencySender(pt.getPtGprsClientIdsInSteplist(actionsInStep), incomingMessage);
        Cobs cobs = new Cobs(logger, COBS_SLEEP_TIME_SECS_BEFORE_REDIAL, incomingMessage.getAlarmCode(), MAX_COBS_CALL_LENGTH_SECS,
                this.asteriskServer, getTIMEOUT_REDIRECT_CALL_SECS(), COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE, dbApi);
        List<ActionCobsCentral> cobsList = cobs.collectCobsInSteplist(actionsInStep);
        List<ActionCobsTextMessage> textMessageList = cobs.collectCobsTextMessageReceivers(actionsInStep);
        Gateway gateway = new Gateway(logger);
        List<ActionGateway> gateways = gateway.getActionIdsInSteplist(actionsInStep);
        String pnc = null;
        // A step with a single PNC action (type 31) forwards the alarm over IPACS
        if ((actionsInStep.size() == 1) && actionsInStep.get(0).getActionType() == ActionTypes.ACTIONTYPE_PNC) {
            pnc = ((ActionPnc) actionsInStep.get(0)).getIp();
        }

        try {
            // The gateway is registered as a manager event listener for the duration of the call
            // to handleActionObject, and removed afterwards.
            if (gateways.size() > 0) {
                sendAlarmToLogList(incomingMessage, incomingAlarmProtocol);
                logger.debug("Found GateWay 1 ");
                ActionGateway actionObject = gateways.get(0);
                addEventListener(gateway);
                result = gateway.handleActionObject(this, actionObject, new LinkedList<>(),
                        incomingMessage, sequenceTimeoutSeconds,
                        incomingAlarmProtocol, logList, queueApi, dbApi, asteriskChannel, this.incomingChannelName,
                        useAlarmNumberLog, internalAlarmLog, NO_POLARITY_SWITCH, DTMF_lengthOfDTMFTone,
                        DTMF_timeBetweenTonesInMs, MAXSPEECHTIME_MINUTES);
                removeEventListener(gateway);
            } else if (cobsList.size() > 0) {
                sendAlarmToLogList(incomingMessage, incomingAlarmProtocol);
                cobs.handleCobsTextMessageList(incomingMessage, textMessageList, incomingAlarmProtocol, dbApi, queueApi, PATIENTINFO_REQUEST_TIMEOUT_MS);
                if ((asteriskChannel != null) && (agiChannel != null)) {
                    ResultHandleStepActions commonResult = cobs.handleCobsSearch(asteriskChannel, incomingMessage, cobsList.get(0), logList, useAlarmNumberLog, internalAlarmLog, incomingMessage.getAlarmSerialNumber(), dbApi, queueApi, PATIENTINFO_REQUEST_TIMEOUT_MS, incomingChannelName, asteriskServer, CHANNEL_TECHNOLOGY_NAME, incomingAlarmProtocol, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, MAXSPEECHTIME_MINUTES, sequenceTimeoutSeconds);
                    if (commonResult == ResultHandleStepActions.ALARM_HANDLED) {
                        result = ResultHandleStepActions.ALARM_HANDLED;
                    } else {
                        result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
                    }
                } else {
                    result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
                    logger.warn("Larmrapportering utan samtal, kan aldrig ringa vidare. Tex. om DMI \u00f6r larmk\u00f6lla, kan man aldrig konfigurera utringning p\u00f6 n\u00f6got s\u00f6tt idag.");
                }
            } else if (pnc != null) {
                IpacsClientParameters connectionPerm = new IpacsClientParameters();
                connectionPerm.clientCount = 1;
                connectionPerm.clientDelay = 5;
                connectionPerm.serverAdress = pnc;
                connectionPerm.alarmCode = incomingMessage.getAlarmCode();
                // The type code is read as hexadecimal. Example: "12" becomes 18 and "1A" becomes
                // 26.
                connectionPerm.alarmType = Integer.decode("0x" + incomingMessage.getAlarmTypeInProtocol());
                connectionPerm.randomizeAlarmType = false;
                IpacsClient ipacsClient = new IpacsClient(logger);
                ipacsClient.start(connectionPerm);
                logger.info("PNC IS ACTIVE");
                logger.info("Alarm " + incomingMessage.getAlarmCode() + " is forwarded to " + pnc);
            } else if (listOfPTsInStep.size() > 0) {
                sendAlarmToLogList(incomingMessage, incomingAlarmProtocol);
                cobs.handleCobsTextMessageList(incomingMessage, textMessageList, incomingAlarmProtocol, dbApi, queueApi, PATIENTINFO_REQUEST_TIMEOUT_MS);
                List<String> ptGprsClientIds = filterBeaconEmergencySender(pt.getLoggedOnPtGprsClientIds(actionsInStep, dbApi), incomingMessage);
                // The present carer who triggered the assistance alarm is not alerted
                if (dbApi.isAlarmInPresenceList(incomingMessage.getAlarmCode()) && incomingMessage.getGeneralAlarmType() == ASSISTANCE_ALARM_TYPE) {
                    dbApi.getGprsClientIdForPresence(incomingMessage.getAlarmCode()).ifPresent((gprsClientId) ->
                            ptGprsClientIds.remove(gprsClientId)
                    );
                }

                // The step is handled through the app only when at least one logged-on pocket
                // trigger is left after both filters.
                if (ptGprsClientIds.size() > 0) {
                    if (dbApi.AlarmTypeNotSendToApp(incomingMessage.getGeneralAlarmType())) {
                        result = ResultHandleStepActions.ALARM_HANDLED;
                    } else {
                        result = pt.handlePtSteps(ptGprsClientIds, incomingMessage, this.eventListener, data);
                    }
                } else {
                    logger.info("Finns inga s\u00f6kbara(online) larmhanterare just nu.");
                }
            } else if (nightTransferExists) {
                sendAlarmToLogList(incomingMessage, incomingAlarmProtocol);
                cobs.handleCobsTextMessageList(incomingMessage, textMessageList, incomingAlarmProtocol, dbApi, queueApi, PATIENTINFO_REQUEST_TIMEOUT_MS);
                if (nightTransfer(incomingAlarmProtocol)) {
                    result = ResultHandleStepActions.ALARM_HANDLED;
                } else {
                    result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
                }

            } else if (ActionMcu) {
                // Sends the alarm to every MCU action of the step. The step result is that of the
                // last MCU action in the list.
                for (int n = 0; n < actionsInStep.size(); n++) {
                    ActionGeneric action = actionsInStep.get(n);

                    if (action instanceof ActionMCU && action.getActionType() == ActionTypes.ACTIONTYPE_MCU) {
                        String IP = ((ActionMCU) action).getIPNumber();
                        String alarmType = "";
                        String SCAIP_LINE = "";
                        String CallBackNumber = "118";
                        String alarmCodeStr = incomingMessage.getAlarmCode();
                        MCUDBHelper mcuDb = new MCUDBHelper(dbApi);

                        // A positive offset is added numerically to the alarm code, for example
                        // 1234 with offset 100000 gives "101234". Otherwise a non-empty prefix is
                        // put in front of the code, for example prefix "9" gives "91234".
                        long alarmCodeOffset = mcuDb.getMCUOffset(alarmCodeStr);
                        if (alarmCodeOffset > 0) {
                            long alarmCode = Long.parseLong(alarmCodeStr);
                            alarmCodeStr = String.valueOf(alarmCode + alarmCodeOffset);
                        } else {
                            String alarmCodePrefix = mcuDb.getMCUPrefix(alarmCodeStr);
                            if (alarmCodePrefix != null && alarmCodePrefix.length() > 0) {
                                alarmCodeStr = alarmCodePrefix + alarmCodeStr;
                            }
                        }

                        logger.debug("ACTIONTYPE_MCU " + IP);
                        CallManagerSettings settings = CallManagerSettings.getInstance();
                        int pnc_protocol = settings.get(CallManagerSettings.CallManagerInt.PNC_PROTOCOL);

                        PncAlarmHandler handler;
                        // PNC_PROTOCOL 1 selects the SCAIP IP handler. Every other value, 0
                        // included, selects the MCU handler in its TT21 mode.
                        switch (pnc_protocol) {
                            case 1: {
                                handler = new PncIpAlarmHandler(logger, MessageProtocol.SCAIP,
                                        settings.get(CallManagerSettings.CallManagerString.PNCIP_SERVERID),
                                        settings.get(CallManagerSettings.CallManagerString.PNCIP_CENTREID),
                                        settings.get(CallManagerSettings.CallManagerString.PNCIP_PABXNUMBER));
                                break;
                            }
                            default:
                            case 0: {
                                handler = new McuAlarmHandler(logger, getTT21Mode(incomingMessage), this.asteriskServer);
                                break;
                            }
                        }

                        // The listener is told the receiver was reached before the MCU send,
                        // whatever its outcome.
                        if (this.eventListener != null) {
                            this.eventListener.AlarmReceiverReached();
                        }
                        // With the override on, the alarm type sent is the protocol-11 type for
                        // the general type with its first two characters removed, replaced by any
                        // PNC translation. With the override off, the type stays empty. A failure
                        // in the lookup is only logged.
                        if (PNC_SCAIP_TO_IPACS_OVERRIDE) {
                            logger.info("PNC_SCAIP_TO_IPACS_OVERRIDE is active. Converting scaip-alarmtype to ipacs");
                            try {
                                alarmType = dbApi.getProtocolAlarmType(11, incomingMessage.getGeneralAlarmType());
                                alarmType = alarmType.substring(2);
                                String translatedAlarmType = getTranslatedPNCAlarmType(incomingMessage.getAlarmCode(), alarmType);
                                if (translatedAlarmType != null) {
                                    logger.debug("Alarm type has a PNC translation, translated alarm type is: " + translatedAlarmType);
                                    alarmType = translatedAlarmType;
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage());
                            }

                        }
                        logger.debug("getProtocolAlarmType: " + alarmType);
                        // Voice alarms that are not IPACS GSM voice get an incoming extension, so
                        // the PNC can call back into the alarm's call.
                        if (incomingMessage.getVoiceMode() && !incomingMessage.ipacsGSMvoice()) {

                            // Element 0 is the extension used as the global variable name and
                            // released afterwards. Element 1 is passed to sendAlarm. An empty
                            // element 0 means no extension was free, and the send is skipped as
                            // failed.
                            String[] ExtensionInfo = mcuDb.MCUallocateIncomingExtension();
                            try {

                                if (!ExtensionInfo[0].isEmpty()) {
                                    logger.debug("DANA CAH: " + incomingMessage.getProtocolID());
                                    logger.debug("DANA CAH (chnl): " + this.asteriskChannel.getName());
                                    int protocolID = incomingMessage.getProtocolID();
                                    // The extension's global variable tells the dialplan what to bridge the PNC callback to
                                    if (protocolID == 9) {
                                        // For protocol 9, the callback is bridged to the alarm's
                                        // "From" address as "IP:<from>". Without a "From" address,
                                        // no variable is set.
                                        String from = incomingMessage.getFrom();
                                        if (from != null && from.length() > 0) {
                                            logger.debug("Setting up bridge information: " + ExtensionInfo[0] + " -> " + from);
                                            // A value already in the variable is only logged, then
                                            // overwritten.
                                            String old = this.asteriskServer.getGlobalVariable(ExtensionInfo[0]);
                                            if (old != null && old.length() > 0) {
                                                logger.info("Found old value in variable: " + old + " this might indicate a bug/error");
                                            }
                                            this.asteriskServer.setGlobalVariable(ExtensionInfo[0], "IP:" + from);
                                        } else {
                                            logger.info("Could not find any bridge information, will no be able to make a safe bridge!");
                                        }
                                    } else if (protocolID == 4) {
                                        logger.debug("Preparing for bridge between " + ExtensionInfo[0] + " and " + this.asteriskChannel.getName());
                                        this.asteriskServer.setGlobalVariable(ExtensionInfo[0], "CH:" + this.asteriskChannel.getName());
                                    } else {
                                        logger.info("Unknown protocol!");
                                    }

                                    logger.debug("MCU Handler with CallbackNumber:" + this.asteriskChannel.getName());
                                    // The two "00" fields and the empty last field go to the
                                    // handler unchanged.
                                    MCUstatus = handler.sendAlarm(IP, alarmCodeStr, alarmType, "00", "00", ExtensionInfo[1], "");

                                    logger.debug("MCU Handler with CallbackNumber: " + this.asteriskChannel.getName());
                                } else {
                                    MCUstatus = false;
                                }
                            } catch (Exception e) {
                                logger.warn("Something went wrong while trying to handle exception:" + e.getMessage());
                            } finally {
                                // The extension is released as soon as the send returns or fails,
                                // whether or not it succeeded.
                                mcuDb.MCUDeallocateIncomingExtension(ExtensionInfo[0]);
                            }
                        } else {
                            // Non-voice alarms and IPACS GSM voice alarms are sent without a
                            // callback extension.
                            MCUstatus = handler.sendAlarm(IP, alarmCodeStr, alarmType, "00", "00", "", "");
                        }

                        logger.debug("After MCU sendAlarm status: " + (MCUstatus ? "OK" : "FAIL"));
                        // MCUstatus keeps its value from the previous MCU action when an exception
                        // skips the send, because it is not reset per action.
                        if (MCUstatus) {
                            result = ResultHandleStepActions.ALARM_HANDLED;
                        } else {
                            result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
                        }
                    }
                }
            } else if (ActionTelephone) {
                // Logged to TES once before any number is dialled.
                sendAlarmToLogList(incomingMessage, incomingAlarmProtocol);

                // Every type-15 telephone action in the step is dialled in turn until one is
                // answered, and the step result is that of the last number dialled.
                for (int n = 0; n < actionsInStep.size(); n++) {
                    ActionGeneric action = actionsInStep.get(n);
                    if (action instanceof ActionTelephone) {
                        if (action.getActionType() == ActionTypes.ACTIONTYPE_TELEPHONE) {
                            String Number = ((ActionTelephone) action).getTelephoneNumber();


                            logger.debug("ACTIONTYPE_TELEPHONE " + Number);
                            result = handlePhoneSteps(null, incomingMessage, sequenceTimeoutSeconds,
                                    incomingAlarmProtocol, logList, queueApi, dbApi, asteriskChannel,
                                    useAlarmNumberLog, Number);
                            // The first answered number ends the loop, so the remaining numbers
                            // are not dialled.
                            if (result == ResultHandleStepActions.ALARM_HANDLED) {
                                result = ResultHandleStepActions.ALARM_HANDLED;
                                break;
                            } else {
                                result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
                            }
                        }
                    }
                }
            } else if ((stepsCount == 1) && (actionsInStep.size() == 1) && (actionsInStep.get(0).getActionType() == ActionTypes.ACTIONTYPE_PC_IP)) {
                // A one-step sequence that only reports to an IP PC counts as handled once the
                // alarm is logged.
                logger.debug("Log to tes only");
                sendAlarmToLogList(incomingMessage, incomingAlarmProtocol);
                result = ResultHandleStepActions.ALARM_HANDLED;
            } else {
                // Any other step only logs the alarm. It is handled only when a central text
                // message is delivered.
                logger.debug("logList.size() " + logList.size());
                sendAlarmToLogList(incomingMessage, incomingAlarmProtocol);
                result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
                if (textMessageList.size() > 0) {
                    ResultHandleStepActions commonResult = cobs.handleCobsTextMessageList(incomingMessage, textMessageList, incomingAlarmProtocol, dbApi, queueApi, PATIENTINFO_REQUEST_TIMEOUT_MS);
                    if (commonResult == ResultHandleStepActions.ALARM_HANDLED) {
                        result = ResultHandleStepActions.ALARM_HANDLED;
                    } else {
                        result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
                    }
                }
            }
        } catch (SQLException sqle) {
            // A database error inside any branch makes the step fail rather than ending the whole
            // search.
            logger.error(sqle);
            result = ResultHandleStepActions.ALARM_HANDLING_FAILED;
        } finally {
            cobs = null;
        }
        return result;
    }

    /**
     * Chooses the MCU handler mode. The plain "tt21" mode is used unless extended TT21 is enabled
     * and the protocol is 9. Then voice alarms that are not IPACS GSM voice get "tt21_sip_scaip"
     * and the others get "tt21_gsm_scaip".
     */
    private String getTT21Mode(GenericMessage incomingMessage) {
        String mode = "tt21";

        boolean useExtendedTT21 = dbApi.SystemParameter(SystemParameter.Bool.UseExtendedTT21);
        if (useExtendedTT21) {
            if (incomingMessage.getProtocolID() == 9) {
                if (incomingMessage.getVoiceMode() && !incomingMessage.ipacsGSMvoice()) {
                    mode += "_sip_scaip";
                } else {
                    mode += "_gsm_scaip";
                }
            }
        }
        return mode;
    }

    /**
     * Uses the timeout of the first action found with that step number, or 60 seconds when no
     * action has it.
     */
    private int getTimeoutSeconds(List<ActionGeneric> actionList, int stepN) {
        Iterator<ActionGeneric> i = actionList.listIterator();
        int timeout = 60;
        while (i.hasNext()) {
            ActionGeneric action = i.next();
            if (action.getSequenceStep() == stepN) {
                timeout = action.getSequenceTimeout();
                break;
            }
        }
        return timeout;
    }


    /**
     * Only protocol 1 can do a night transfer. Protocols 2 and 3 log a warning, and every protocol
     * other than 1 returns false. An SttException counts as failure.
     */
    private boolean nightTransfer(int currentProtocol) {
        boolean success = false;
        try {
            switch (currentProtocol) {
                case 1:
                    success = nightTransfer_stt();
                    break;
                case 2:
                    logger.warn("Night transfer function missing for Antenna.");
                    break;
                case 3:
                    logger.warn("Night transfer function missing for P100.");
                    break;
                default:
                    break;
            }
        } catch (SttException se) {
            logger.error(se);
            success = false;
        }
        return success;
    }

    /**
     * The second command is sent only after the first is acknowledged, and both must be
     * acknowledged for success.
     */
    public boolean nightTransfer_stt()
            throws SttException {


        boolean success = false;
        if (send_NightMode()) {
            if (send_CallNextNumber()) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Plays "D56B" up to three times and reads the DTMF reply each time. "C*" succeeds, and "B#"
     * stops the retries at once. Any other reply tries again.
     */
    private boolean send_NightMode()
            throws SttException {
        boolean success = false;

        final int MAX_TRIALS = 3;
        for (int n = 0; (success == false) && (n < MAX_TRIALS); n++) {
            ProtocolFunctions.playDtmf(logger, "D56B", this.asteriskChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
            String answer = AsteriskAnalogChannel.getDtmfMessage(logger, this.agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);
            if (answer.equals("C*")) {
                success = true;
            }
            if (answer.equals("B#")) {
                n = MAX_TRIALS;
            }
        }
        return success;
    }

    /**
     * Plays "DCA3" up to three times until the reply is "C*". Unlike send_NightMode, no reply ends
     * the retries early.
     */
    private boolean send_CallNextNumber() throws SttException {
        boolean success = false;
        final int MAX_TRIALS = 3;
        for (int n = 0; (success == false) && (n < MAX_TRIALS); n++) {
            ProtocolFunctions.playDtmf(logger, "DCA3", this.asteriskChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
            String answer = AsteriskAnalogChannel.getDtmfMessage(logger, this.agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);
            if (answer.equals("C*")) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Collects the channel numbers of IP PC actions in list order, skipping channels set to
     * discard. If the discard list cannot be read, no channel is skipped.
     */
    private List<Integer> getIpLogChannels(List<ActionGeneric> stepList) {
        List<Integer> ipChannelList = new LinkedList<Integer>();
        List<Integer> disabledIpChannels = null;

        try {
            disabledIpChannels = dbApi.getIpChannelsWithDiscardingEnabled();
        } catch (SQLException sqle) {
            disabledIpChannels = new LinkedList<Integer>();
        }

        for (int n = 0; n < stepList.size(); n++) {
            ActionGeneric action = stepList.get(n);
            if (action instanceof ActionPc) {
                if (action.getActionType() == ActionTypes.ACTIONTYPE_PC_IP) {
                    int channelNumber = ((ActionPc) action).getIpChannelNumber();
                    if (!disabledIpChannels.contains(channelNumber)) {
                        ipChannelList.add(channelNumber);
                    }
                }
            }
        }
        return ipChannelList;
    }

    private boolean alarmLogExists(List<ActionGeneric> stepList) {
        boolean useAlarmLog = false;
        for (int n = 0; n < stepList.size(); n++) {
            ActionGeneric action = stepList.get(n);
            if (action instanceof ActionAlarmLog) {
                useAlarmLog = true;
                break;
            }
        }
        return useAlarmLog;
    }

    /**
     * These three checks test the action class only. The MCU and telephone loops in
     * handleStepActions also check the action type code before acting.
     */
    private boolean NightTransferExists(List<ActionGeneric> stepList) {

        boolean useNightTransfer = false;
        for (int n = 0; n < stepList.size(); n++) {
            ActionGeneric action = stepList.get(n);
            if (action instanceof ActionNightTransfer) {
                useNightTransfer = true;
                break;
            }
        }
        return useNightTransfer;
    }

    private boolean ActionTelephoneExists(List<ActionGeneric> stepList) {
        boolean useActionTelephone = false;
        for (int n = 0; n < stepList.size(); n++) {
            ActionGeneric action = stepList.get(n);
            if (action instanceof ActionTelephone) {
                useActionTelephone = true;
                break;
            }
        }
        return useActionTelephone;
    }

    private boolean ActionMcuExists(List<ActionGeneric> stepList) {
        boolean useActionMcu = false;
        for (int n = 0; n < stepList.size(); n++) {
            ActionGeneric action = stepList.get(n);
            if (action instanceof ActionMCU) {
                useActionMcu = true;
                break;
            }
        }
        return useActionMcu;
    }


    /**
     * Entries are left out of the REST alarm log only when DM80 forwards to a PNC and the alarm is
     * not a Navigil alarm.
     */
    private boolean shouldAddEntryToRestLog(GenericMessage message) {
        if (DM80_AGAINST_PNC && !message.isNavigilAlarm()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when DM80 forwards to a PNC or the alarm is from Navigil. These alarms use the shared
     * last-successful-step retry and the PNC XML format.
     */
    private boolean isNavigilOrForwardedToPnc(GenericMessage message) {
        if (DM80_AGAINST_PNC || message.isNavigilAlarm()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the steps of one action list in order until one handles the alarm. Protocol 4 alarms of
     * type 12 are closed in TES without running any step. For Navigil and PNC alarms, a failure
     * clears the shared step and stores the alarm as unhandled.
     */
    private boolean handleActions(AlarmHandlingBehaviour serverBehaviour, List<ActionGeneric> actionList, GenericMessage alarmMessage, int currentProtocol, int lineNumber) throws IOException, SQLException {

        boolean alarmHandled = false;
        if (actionList == null) {
            return false;
        }
        // Highest step number, so a gap in the numbering is run as an empty step.
        int antalSteps = countSteps(actionList);
        logger.debug(antalSteps + " st steps");
        boolean useInternalAlarmLog = true;
        // The REST log entry is keyed by the alarm's serial number read as a UUID.
        UUID alarmId = getAlarmId(this.incomingMessage);
        if (shouldAddEntryToRestLog(alarmMessage)) {
            restAlarmRepository.logGenericMessage(this.incomingMessage, dbApi, alarmId);
        }


        if (this.incomingMessage instanceof AlarmMessage) {
            logger.debug("incomingMessage instanceof AlarmMessage");
            logger.debug("generalAlarmType " + ((AlarmMessage) this.incomingMessage).getAlarmTypeInProtocol());
            // For a plain alarm message, type 12 over protocol 4 only queues a call-ended action
            // to TES, and counts as handled.
            if (this.incomingMessage.getProtocolID() == 4 && Integer.parseInt(((AlarmMessage) this.incomingMessage).getAlarmTypeInProtocol()) == 12) {
                logger.debug("LARMTYP 12");
                AlarmRequest request = new AlarmRequest(dbApi.getCorrectedCurrentDate(), null, VerificationMethod.None, null, null, null);
                CallEndedAction callEndedAction = new CallEndedAction();
                callEndedAction.setData(request, alarmMessage.getAlarmSerialNumber());
                ActionWrapper actionWrapper = new ActionWrapper(callEndedAction, dbApi.hasTesConnection(), this.tesRest);
                actionWrapper.enqueue();
                return true;
            }
        }
        if (this.incomingMessage instanceof se.dravavia.dm80.common.messages.AlarmMessageWithData && this.incomingMessage.getProtocolID() == 4) {
            logger.debug("incomingMessage instanceof AlarmMessagewithdata");
            String alarmCode = this.incomingMessage.getAlarmCode();
            ((AlarmMessageWithData) this.incomingMessage).getIpacsAnswerTime();
            ((AlarmMessageWithData) this.incomingMessage).getIpacsDisconnectTime();
            logger.debug("generalAlarmType " + ((AlarmMessageWithData) this.incomingMessage).getIpacsAnswerTime() + "  " + ((se.dravavia.dm80.common.messages.AlarmMessageWithData) this.incomingMessage).getIpacsDisconnectTime());
            // For the same type with data, a call-connected action and then a call-ended action
            // are queued, in that order, and the alarm counts as handled.
            if (Integer.parseInt(((AlarmMessageWithData) this.incomingMessage).getAlarmTypeInProtocol()) == 12 && this.incomingMessage.getProtocolID() == 4) {
                logger.debug("LARMTYP 12");
                AlarmRequest alarmRequest = new AlarmRequest(dbApi.getCorrectedCurrentDate(), null, VerificationMethod.None, null, null, null);
                CallConnectedAction callConnectedAction = new CallConnectedAction();
                callConnectedAction.setData(alarmRequest, alarmMessage.getAlarmSerialNumber());
                ActionWrapper callConnectedWrapper = new ActionWrapper(callConnectedAction, dbApi.hasTesConnection(), this.tesRest);
                callConnectedWrapper.enqueue();

                AlarmRequest alarmRequest2 = new AlarmRequest(dbApi.getCorrectedCurrentDate(), null, VerificationMethod.None, null, null, null);
                CallEndedAction callEndedAction = new CallEndedAction();
                callEndedAction.setData(alarmRequest2, alarmMessage.getAlarmSerialNumber());
                ActionWrapper callEndedWrapper = new ActionWrapper(callEndedAction, dbApi.hasTesConnection(), this.tesRest);
                callEndedWrapper.enqueue();
                return true;
            }
        }
        // Navigil/PNC alarms first retry the step that last succeeded
        int n = -1;
        // The shared step is read under its lock because other instances may update it at the same
        // time.
        if (isNavigilOrForwardedToPnc(alarmMessage)) {
            synchronized (lastSuccessfulStepLock) {
                logger.debug("lastSuccessfulStep " + lastSuccessfulStep + "  n " + n);
                n = lastSuccessfulStep;
            }
        }
        // Step numbers start at 1, so -1 (none stored) skips the retry.
        if (n > 0) {
            alarmHandled = handleStep(actionList, n, antalSteps, serverBehaviour, alarmMessage, currentProtocol, true, alarmId);
        }
        // When the retried step fails, every step runs from 1, including the step just retried.
        if (!alarmHandled) {
            for (n = 1; n <= antalSteps; n++) {
                // The REST log is told which step is running before that step starts.
                restAlarmRepository.updateCurrectStepInRestLog(dbApi, alarmId, n);
                alarmHandled = handleStep(actionList, n, antalSteps, serverBehaviour, alarmMessage, currentProtocol, true, alarmId);

                if (alarmHandled) {
                    // A success found by the full walk is stored for all instances. A success on
                    // the retry leaves the stored step unchanged.
                    synchronized (lastSuccessfulStepLock) {
                        lastSuccessfulStep = n;
                    }
                    break;
                }
            }
        }
        // A failed Navigil or PNC alarm clears the shared step, so the next such alarm starts from
        // step 1.
        if (isNavigilOrForwardedToPnc(alarmMessage)) {
            if (!alarmHandled) {
                synchronized (lastSuccessfulStepLock) {
                    lastSuccessfulStep = -1;
                }
                dbApi.storeUnhandledAlarm(alarmMessage);
            }
        }
        return alarmHandled;
    }

    /**
     * Runs the actions with step number n, using that step's timeout. The result is true only for
     * ALARM_HANDLED, and an empty step gives false.
     */
    private boolean handleStep(List<ActionGeneric> actionList, int n, int stepsCount, AlarmHandlingBehaviour serverBehaviour, GenericMessage alarmMessage, int currentProtocol, boolean useInternalAlarmLog, UUID alarmId) throws IOException, SQLException {
        boolean alarmHandled = false;
        int timeoutSeconds = 0;
        logger.trace("handleStep()");

        List<ActionGeneric> stepActions = getStepActions(actionList, n);
        timeoutSeconds = getTimeoutSeconds(actionList, n);

        // The REST log gets the step's timeout before the step runs.
        restAlarmRepository.updateSequenceTimeOut(timeoutSeconds, alarmId, dbApi);

        // Warns when the step timeout leaves no time after the patient-info request. Example: a
        // 5000 ms request and a 5-second step give 5 <= 5, and the logged remainder is (5*1000 -
        // 5000)/1000 = 0 seconds.
        if (timeoutSeconds <= (PATIENTINFO_REQUEST_TIMEOUT_MS / 1000)) {
            logger.warn("Varning: sekvensens timeout \u00c3\u00a4r troligen f\u00c3\u00b6r l\u00e5g(" + timeoutSeconds + " sek). Beg\u00c3\u00a4ra patient-info max-tid = " + PATIENTINFO_REQUEST_TIMEOUT_MS + " sek. I fallet d\u00e5 vi f\u00e5r ej svar fr\u00e5n TES, finns det: " + ((timeoutSeconds * 1000 - PATIENTINFO_REQUEST_TIMEOUT_MS) / 1000) + " sek kvar till PT-hantering. M\u00e5ste vara positiv tid!");
        }
        if (stepActions.size() > 0) {
            ResultHandleStepActions result = this.handleStepActions(serverBehaviour, stepActions, stepsCount, alarmMessage, timeoutSeconds, currentProtocol, useInternalAlarmLog);
            if (result == ResultHandleStepActions.ALARM_HANDLED) {
                logger.debug("(handleActions) handlesteps-returv\u00e4rde => larm hanterat");
                alarmHandled = true;
            } else if (result == ResultHandleStepActions.TIMEOUT) {
                alarmHandled = false;
            } else if (result == ResultHandleStepActions.ALARM_HANDLING_FAILED) {
                logger.debug("larmhantering misslyckades");
                alarmHandled = false;
            }
        }
        return alarmHandled;
    }

    /**
     * Returns a new list of the actions with that step number, in list order. The input list is
     * not changed.
     */
    private List<ActionGeneric> getStepActions(List<ActionGeneric> actionList, int stepN) {
        List<ActionGeneric> outputList = new ArrayList<ActionGeneric>();
        Iterator<ActionGeneric> i = actionList.listIterator();
        while (i.hasNext()) {
            ActionGeneric action = i.next();
            if (action.getSequenceStep() == stepN) {
                outputList.add(action);
            }
        }
        return outputList;
    }

    /**
     * Looks for any IP PC or pocket-trigger action. It checks step numbers from 1 up to the number
     * of actions in the list, and stops scanning once one is found.
     */
    private boolean ipOrGprsExists(List<ActionGeneric> aList) {
        boolean ip_or_gprs_found = false;

        int antalSteps = aList.size();
        logger.debug(antalSteps + " st actions");

        for (int step = 1; step <= antalSteps; step++) {
            List<ActionGeneric> stepList = getStepActions(aList, step);
            for (int n = 0; n < stepList.size() && !ip_or_gprs_found; n++) {
                ActionGeneric action = stepList.get(n);
                if ((action instanceof ActionPc && action.getActionType() == ActionTypes.ACTIONTYPE_PC_IP) ||
                        (action instanceof ActionPocketTrigger && action.getActionType() == ActionTypes.ACTIONTYPE_POCKETTRIGGER)) {
                    ip_or_gprs_found = true;
                    logger.debug("hittade en ip eller gprs, ok done!");
                    break;
                }
            }
        }
        return ip_or_gprs_found;
    }

    /**
     * Logs the alarm to TES once per serial number. It also looks up the type description that the
     * XML builders use. A repeat call for the same serial returns true at once, and an
     * unrecognised message type returns false after the serial has already been registered as
     * sent.
     */
    private boolean sendAlarmToLogList(GenericMessage incomingMessage, int currentProtocol) throws SQLException {
        logger.info("sendXmlMessageToLogList()");
        boolean sent = false;

        String alarmMessage = "";
        String alarmTypeInProtocol = "";
        String protocolName = "";
        int generalAlarmType = -1;
        // The serial number is registered before the message type is checked, so later steps of
        // the same alarm never log it twice.
        if (dbApi.hasSentAlarm(incomingMessage.getAlarmSerialNumber())) {
            return true;
        } else {
            dbApi.registerSentAlarm(incomingMessage.getAlarmSerialNumber());
        }

        if (incomingMessage instanceof AlarmMessage) {
            AlarmMessage alarmMsg = (AlarmMessage) incomingMessage;
            alarmTypeInProtocol = alarmMsg.getAlarmTypeInProtocol();
            logger.info("incomingMessage).getProtocolID()" + incomingMessage.getProtocolID());

            // Protocols 4 and 6 are named IPACS, 5 is SCAIP, and every other protocol is named
            // STT_DTMF.
            switch (incomingMessage.getProtocolID()) {
                case 4:
                case 6: {
                    protocolName = "IPACS";
                    break;
                }
                case 5: {
                    protocolName = "SCAIP";
                    break;
                }
                default: {
                    protocolName = "STT_DTMF";
                    break;
                }
            }

            generalAlarmType = incomingMessage.getGeneralAlarmType();

            if (dbApi == null) {
                throw new SQLException("dbApi is null");
            }

            // The description is looked up by protocol, general type and language. Only the
            // plain-message branch also stores it on the message.
            AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(currentProtocol, generalAlarmType, LANGUAGE_ID);

            alarmTypeDescription = alarmTypeInfo.getAlarmTypeName();
            incomingMessage.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());

            // Navigil or PNC alarms get the PNC format, and the others get the normal alarm
            // format.
            if (isNavigilOrForwardedToPnc(incomingMessage)) {
                alarmMessage = createPncAlarmMessage(currentProtocol, alarmTypeInProtocol, generalAlarmType, incomingMessage.getAlarmSerialNumber(), incomingMessage.getVoiceMode());
            } else {
                alarmMessage = createNormalAlarmMessage(alarmTypeInProtocol, generalAlarmType, protocolName);
            }
        } else if (incomingMessage instanceof AlarmMessageWithData) {
            // Messages with data use the action-message format unless they are Navigil or PNC
            // alarms.
            alarmTypeInProtocol = ((AlarmMessageWithData) incomingMessage).getAlarmTypeInProtocol();
            generalAlarmType = incomingMessage.getGeneralAlarmType();
            logger.info("sendXmlMessageToLogList():1");
            switch (incomingMessage.getProtocolID()) {
                case 4:
                case 6: {
                    protocolName = "IPACS";
                    break;
                }
                case 5: {
                    protocolName = "SCAIP";
                    break;
                }
                default: {
                    protocolName = "STT_DTMF";
                    break;
                }
            }
            logger.info("sendXmlMessageToLogList(): protocolName =" + protocolName);
            if (dbApi == null) {
                throw new SQLException("dpApi is null");
            }
            AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(currentProtocol, generalAlarmType, LANGUAGE_ID);
            alarmTypeDescription = alarmTypeInfo.getAlarmTypeName();
            if (isNavigilOrForwardedToPnc(incomingMessage)) {
                logger.debug("DM80_AGAINST_PNC");
                alarmMessage = createPncAlarmMessage(currentProtocol, alarmTypeInProtocol, generalAlarmType, incomingMessage.getAlarmSerialNumber(), incomingMessage.getVoiceMode());
            } else {
                logger.debug("ej mot PNC");
                alarmMessage = createActionMessage(protocolName);
            }
        } else {
            // Any other message type gets placeholder values and returns without logging to TES.
            alarmTypeInProtocol = "??";
            generalAlarmType = -1;
            logger.error("Unknown messagetype, not sending to alarmLog.");
            return sent;
        }
        // Both handled message types end up here, so TES logging happens once per serial number.
        logAlarmToTES(incomingMessage, currentProtocol);
        sent = true;

        return sent;
    }

    /**
     * Alarm type code stored for this alarm code in the local person data, or null when there is
     * no person or no entry for the code.
     */
    @Nullable
    private String getOverrideAlarmType(String alarmCode) {
        PersonInfo personInfo = restAlarmRepository.getLocalPersonInfo(alarmCode, dbApi);
        if (personInfo != null) {
            AlarmCodeDTO alarmCodeDTO = personInfo.getAlarmCodeDTO(alarmCode);
            if (alarmCodeDTO != null) {
                return alarmCodeDTO.alarmTypeCode;
            }
        }
        return null;
    }

    /**
     * Queues a TES register-alarm action when the message asks for it. The local override type is
     * used only when the unified interface applies to this protocol and type, an override exists,
     * and the message was not translated. Otherwise the general alarm type is sent.
     */
    private void logAlarmToTES(GenericMessage incomingMessage, int currentProtocol) {
        if (incomingMessage.shouldLogToTes()) {
            logger.info("shouldLogToTes");
            int alarmType = incomingMessage.getGeneralAlarmType();
            boolean useUnifiedAlarmType = dbApi.useDataFromUnifiedInterface(incomingMessage.getProtocolID(), incomingMessage.getAlarmTypeInProtocol());
            String overrideAlarmTypeString = getOverrideAlarmType(incomingMessage.getAlarmCode());
            if (useUnifiedAlarmType && overrideAlarmTypeString != null) {
                // The override code is parsed as a decimal integer.
                int overrideAlarmType = Integer.parseInt(overrideAlarmTypeString);
                if (incomingMessage.isTranslationPerformed()) {
                    logger.debug("Sending original alarm to TES for alarmcode: " + incomingMessage.getAlarmCode());
                    TesLogHelper.enqueueRegisterAlarmAction(incomingMessage.getAlarmSerialNumber(), incomingMessage.getAlarmCode(), alarmType, currentProtocol, dbApi);
                } else {
                    logger.debug("Sending override alarm to TES for alarmcode: " + incomingMessage.getAlarmCode());
                    TesLogHelper.enqueueRegisterAlarmAction(incomingMessage.getAlarmSerialNumber(), incomingMessage.getAlarmCode(), overrideAlarmType, currentProtocol, dbApi);
                }
            } else {
                logger.debug("Sending original alarm to TES for alarmcode: " + incomingMessage.getAlarmCode());
                TesLogHelper.enqueueRegisterAlarmAction(incomingMessage.getAlarmSerialNumber(), incomingMessage.getAlarmCode(), alarmType, currentProtocol, dbApi);
            }
        }
    }

    /**
     * For protocols 5 and 9 with the override on, it returns the IPACS (protocol 4) type for the
     * general type, or the general type when the lookup fails. With the override off it returns
     * the general type. Every other protocol returns alarmTypeInProtocol parsed as decimal.
     */
    private int getAlarmType(int protocol, String alarmTypeInProtocol, int generalAlarmType) {
        switch (protocol) {
            case 5:
            case 9: {
                if (PNC_SCAIP_TO_IPACS_OVERRIDE) {
                    try {
                        return Integer.parseInt(dbApi.getProtocolAlarmType(4, generalAlarmType));
                    } catch (SttException | SQLException e) {
                        logger.error(e.getMessage());
                        return generalAlarmType;
                    }
                } else {
                    return generalAlarmType;
                }
            }
            case 4:
            case 6: {
                return Integer.parseInt(alarmTypeInProtocol);
            }
            default: {
                return Integer.parseInt(alarmTypeInProtocol);
            }
        }
    }

    /**
     * Builds the log XML in PNC form. IPACS (4, 6) and STT_DTMF (others) keep the protocol's own
     * type code. SCAIP (5, 9) sends the general type, or the IPACS type under the override. Alarm
     * code and line number come from the incomingMessage field.
     */
    private String createPncAlarmMessage(int currentProtocol, String alarmTypeInProtocol, int generalAlarmType, String serialNumber, boolean voiceMode) {
        String alarmMessage;
        String logv = "createPncAlarmMessage " + voiceMode + " " + generalAlarmType;
        logger.debug(logv);
        switch (currentProtocol) {
            case 4:
            case 6: {
                alarmMessage = "<AlarmMessage>" +
                        "<Protocol>IPACS</Protocol>" +
                        "<AlarmCode>" + incomingMessage.getAlarmCode() + "</AlarmCode>" +
                        "<AlarmNr>" + serialNumber + "</AlarmNr>" +
                        "<AlarmType>" + alarmTypeInProtocol + "</AlarmType>" +
                        "<RowRecordAlarmType>" + generalAlarmType + "</RowRecordAlarmType>" +
                        "<AlarmTypeDescription>" + alarmTypeDescription + "</AlarmTypeDescription>" +
                        "<LineNo>" + incomingMessage.getLineNumber() + "</LineNo>" +
                        "<OperatorNo></OperatorNo><PhoneNo></PhoneNo>" +
                        "</AlarmMessage>";
                break;
            }
            case 5:
            case 9: {
                String protocolName = "SCAIP";
                String alarmType = String.valueOf(generalAlarmType);

                // The mapped type is parsed and printed again to drop leading zeros, for example
                // "07" becomes "7". If the lookup fails, the protocol is already set to IPACS
                // while the type stays the general type.
                if (PNC_SCAIP_TO_IPACS_OVERRIDE) {
                    logger.info("PNC_SCAIP_TO_IPACS_OVERRIDE is active. Converting scaip-alarmtype to ipacs");
                    protocolName = "IPACS";
                    try {
                        alarmType = (dbApi.getProtocolAlarmType(4, generalAlarmType));
                        int alarmTypeInteger = Integer.parseInt(alarmType);
                        alarmType = String.valueOf(alarmTypeInteger);
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }

                alarmMessage = "<AlarmMessage>" +
                        "<Protocol>" + protocolName + "</Protocol>" +
                        "<AlarmCode>" + incomingMessage.getAlarmCode() + "</AlarmCode>" +
                        "<AlarmNr>" + serialNumber + "</AlarmNr>" +
                        "<AlarmType>" + alarmType + "</AlarmType>" +
                        "<RowRecordAlarmType>" + generalAlarmType + "</RowRecordAlarmType>" +
                        "<AlarmTypeDescription>" + alarmTypeDescription + "</AlarmTypeDescription>" +
                        "<LineNo>" + incomingMessage.getLineNumber() + "</LineNo>" +
                        "<OperatorNo></OperatorNo><PhoneNo></PhoneNo>" +
                        "</AlarmMessage>";
                break;
            }
            default: {
                alarmMessage = "<AlarmMessage>" +
                        "<Protocol>STT_DTMF</Protocol>" +
                        "<AlarmCode>" + incomingMessage.getAlarmCode() + "</AlarmCode>" +
                        "<AlarmNr>" + serialNumber + "</AlarmNr>" +
                        "<AlarmType>" + alarmTypeInProtocol + "</AlarmType>" +
                        "<RowRecordAlarmType>" + generalAlarmType + "</RowRecordAlarmType>" +
                        "<AlarmTypeDescription>" + alarmTypeDescription + "</AlarmTypeDescription>" +
                        "<LineNo>" + incomingMessage.getLineNumber() + "</LineNo>" +
                        "<OperatorNo></OperatorNo><PhoneNo></PhoneNo>" +
                        "</AlarmMessage>";
                break;
            }
        }

        return alarmMessage;
    }

    /**
     * Plain alarm XML built from the incomingMessage field and the protocol name given.
     * alarmTypeDescription must already be set.
     */
    private String createNormalAlarmMessage(String alarmTypeInProtocol, int generalAlarmType, String protocol) {
        logger.debug("createNormalAlarmMessage");
        String alarmMessage = "<AlarmMessage>" +
                "<Protocol>" + protocol + "</Protocol>" +
                "<AlarmCode>" + incomingMessage.getAlarmCode() + "</AlarmCode>" +
                "<AlarmNr>" + incomingMessage.getAlarmSerialNumber() + "</AlarmNr>" +
                "<AlarmType>" + alarmTypeInProtocol + "</AlarmType>" +
                "<RowRecordAlarmType>" + generalAlarmType + "</RowRecordAlarmType>" +
                "<AlarmTypeDescription>" + alarmTypeDescription + "</AlarmTypeDescription>" +
                "<LineNo>" + incomingMessage.getLineNumber() + "</LineNo>" +
                "<OperatorNo></OperatorNo><PhoneNo></PhoneNo>" +
                "</AlarmMessage>";

        return alarmMessage;
    }

    /**
     * Casts the incomingMessage field to AlarmMessageWithData, so it may be called only while that
     * field holds one.
     */
    private String createActionMessage(String protocol) {
        logger.debug("createActionMessage(), protocol = " + protocol);
        String alarmMessage = "<ActionMessage>" +
                "<Protocol>" + protocol + "</Protocol>" +
                "<PersonKey>" +
                "<AlarmCode>" + incomingMessage.getAlarmCode() + "</AlarmCode>" +
                "</PersonKey>" +
                "<AlarmNr>" + incomingMessage.getAlarmSerialNumber() + "</AlarmNr>" +
                "<RegType>" + ((AlarmMessageWithData) incomingMessage).getAlarmTypeInProtocol() + "</RegType>" +
                "<PersonnelID></PersonnelID>" +
                "<PersonnelCode>" + ((AlarmMessageWithData) incomingMessage).getPersonalCode() + "</PersonnelCode>" +
                "<ActionCode>" + ((AlarmMessageWithData) incomingMessage).getActionNumber() + "</ActionCode>" +
                "<RelativeTime>" + ((AlarmMessageWithData) incomingMessage).getRelativeTime() + "</RelativeTime>" +
                "<AdjustedTime>" + ((AlarmMessageWithData) incomingMessage).getAdjustedTime() + "</AdjustedTime>" +
                "<AdjustedDateTime>" + formatDate(((AlarmMessageWithData) incomingMessage).getActualTimeOfAlarm()) + "</AdjustedDateTime>" +
                "<RegistrationMethod>Report</RegistrationMethod>" +
                "<PresenceVerified>true</PresenceVerified>" +
                "<PresenceVerificationId></PresenceVerificationId>" +
                "</ActionMessage>";

        return alarmMessage;
    }

    /**
     * Fourteen digits in the local time zone: year, month, day, hour, minute, second.
     */
    private String formatDate(Date mydate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDate = sdf.format(mydate);
        return currentDate;
    }

    /**
     * Returns the current manager connection, which may be null.
     */
    ManagerConnection dialOut_init() {
        return this.managerConnection;
    }

    /**
     * Dials using the incoming-channel variant.
     */
    RedirectCallState dialOut_main(ManagerConnection managerConnection, AsteriskChannel incomingChannel, String telephoneNumber, List<Integer> logList, String phoneLineID, String ptSomTagitLarmet, boolean useAlarmLog, AlarmLog alarmLog, GenericMessage incomingMessage)
            throws SQLException {
        return dialOut_with_incomingAlarmChannel(managerConnection, incomingChannel, telephoneNumber, logList, phoneLineID, ptSomTagitLarmet, useAlarmLog, alarmLog, incomingMessage);
    }



    /**
     * Logs in on the given connection and places one call on a fixed channel, context and
     * extension, with the number in a channel variable and a 30-second response timeout. The user
     * argument is not used.
     */
    public void calltest(ManagerConnection managerConnection, String user, String phoneNumber) throws java.io.IOException,
            AuthenticationFailedException, TimeoutException {
        OriginateAction originateAction = new OriginateAction();
        originateAction.setChannel("DAHDI/7-1");
        originateAction.setContext("directdial");
        originateAction.setExten("1");
        originateAction.setPriority(new Integer(1));
        originateAction.setVariable("customernum", phoneNumber);



        managerConnection.login();
        managerConnection.sendAction(originateAction, 30000);


    }


    /**
     * Dials the number into the alarm's MeetMe conference and runs a small state machine until the
     * call is linked, fails or times out. It returns REDIRECT_LINKED_OK, REDIRECT_FAILED or
     * REDIRECT_TIMEOUT. On success this instance stays registered for events until dialOut_cleanup
     * runs.
     */
    RedirectCallState dialOut_with_incomingAlarmChannel(ManagerConnection managerConnection, AsteriskChannel incomingChannel, String telephoneNumber, List<Integer> logList, String phoneLineID, String ptSomTagitLarmet, boolean useAlarmLog, AlarmLog alarmLog, GenericMessage incomingMessage)
            throws SQLException {

        boolean callSuccess = true;
        RedirectCallState state = RedirectCallState.ASTERISK_REDIRECTING_CALL;
        logger.debug("dialOut()");
        String meetmeRoomName = "";
        String CallerID = "";
        boolean dialOutDone = false;

        // Each pass handles one state. The loop ends only in REDIRECT_FAILED, REDIRECT_TIMEOUT,
        // REDIRECT_LINKED_OK or a failed DTMF answer.
        while (dialOutDone == false) {
            switch (state) {
                case ASTERISK_REDIRECTING_CALL: {
                    logger.debug("ASTERISK_REDIRECTING_CALL");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    logger.debug("Redirecting call to:" + DIALING_OPTIONS_PARAMETERS + telephoneNumber);
                    try {
                        org.asteriskjava.manager.action.OriginateAction oa = new org.asteriskjava.manager.action.OriginateAction();
                        // With DTMF answering on, the originate is sent asynchronously, so the
                        // Asterisk reply only accepts the call and the answer is confirmed by the
                        // digit. Otherwise the reply waits for the call itself.
                        if (this.USE_DTMF_FOR_ANSWER_AND_HANGUP) {
                            oa.setAsync(true);
                        } else {
                            oa.setAsync(false);
                        }
                        // The outgoing channel comes from the allocated phone line id, which is
                        // empty for non-voice alarms.
                        String outgoingChannelName = dbApi.getAsteriskChannelName(phoneLineID);
                        logger.debug("outgoingChannelName isdn = " + outgoingChannelName);

                        // Example: outgoing channel "X", options "w" and number "0701" give
                        // "X/w0701".
                        String dialString = outgoingChannelName + "/" + DIALING_OPTIONS_PARAMETERS + telephoneNumber;
                        CallerID = "asterisk <" + incomingMessage.getAlarmCode() + ">";
                        logger.debug("dialString: " + dialString);

                        if (incomingChannel == null) {
                            logger.debug("No alarmChannel(AsteriskChannel) exists");
                        }

                        oa.setChannel(dialString);
                        oa.setContext("Outgoing");
                        oa.setApplication("MeetMe");
                        // The room is named after the incoming channel when one is known, so the
                        // called party joins the alarm's own call. Otherwise it is named after the
                        // outgoing channel.
                        if (this.incomingChannelName == null) {
                            meetmeRoomName = outgoingChannelName;
                        } else {
                            if (this.incomingChannelName.equals("")) {
                                meetmeRoomName = outgoingChannelName;
                            } else {
                                meetmeRoomName = this.incomingChannelName;
                            }
                        }


                        if (DAHDI_WITH_ISDN == false) {
                            meetmeRoomName = MeetmeHelper.makeMeetmeConfNameFromChannelName(meetmeRoomName);
                        }
                        logger.debug("meetmeRoomName " + meetmeRoomName);
                        dialledConferenceName = meetmeRoomName;

                        // MeetMe options for the called party's side of the conference.
                        oa.setData(meetmeRoomName + ",qdF");

                        // The queues are reset before this instance registers for events, so only
                        // events from this call are seen.
                        initEventListener();
                        addEventListener(this);
                        if (useAlarmLog) {
                            alarmLog.registerPhonenumberDialed(dbApi, dialString);
                        }
                        logger.info("Dial timeout = " + (getTIMEOUT_REDIRECT_CALL_SECS() * 1000) + " ms");
                        // Timeout in milliseconds, for example 30 seconds gives 30000. A
                        // TimeoutException moves to REDIRECT_TIMEOUT, and other failures move to
                        // REDIRECT_FAILED.
                        ManagerResponse originateResponse = managerConnection.sendAction(oa, getTIMEOUT_REDIRECT_CALL_SECS() * 1000);
                        logger.debug("Response = " + originateResponse);
                        if (useAlarmLog) {
                            alarmLog.registerDialStatus(dbApi, originateResponse.getResponse() + ", " + originateResponse.getMessage());
                        }
                        // Only a "Success" reply, in any letter case, moves on. Any other reply is
                        // a failed redirect.
                        if (originateResponse.getResponse().equalsIgnoreCase("Success")) {
                            logger.info("Call dialed successfully.");
                            if (this.USE_DTMF_FOR_ANSWER_AND_HANGUP) {
                                state = RedirectCallState.ANSWER_BY_DTMF;
                            } else {
                                state = RedirectCallState.REDIRECT_LINKED_OK;
                            }
                        } else {
                            logger.error("Call failed. Reason details:" + originateResponse);
                            state = RedirectCallState.REDIRECT_FAILED;
                        }
                    } catch (java.io.IOException ioe) {
                        logger.error("Error because: " + ioe.getMessage());
                        state = RedirectCallState.REDIRECT_FAILED;
                    } catch (TimeoutException te) {
                        state = RedirectCallState.REDIRECT_TIMEOUT;
                    } catch (IllegalStateException is) {
                        logger.error("Error because: " + is.getMessage());
                        state = RedirectCallState.REDIRECT_FAILED;
                    } catch (IllegalArgumentException iae) {
                        logger.error("Error because: " + iae.getMessage());
                        state = RedirectCallState.REDIRECT_FAILED;
                    }
                    break;
                }
                case REDIRECT_FAILED: {
                    logger.debug("REDIRECT_FAILED");
                    callSuccess = false;
                    dialOutDone = true;
                    break;
                }
                case REDIRECT_TIMEOUT: {
                    logger.debug("REDIRECT_TIMEOUT");
                    callSuccess = false;
                    dialOutDone = true;
                    break;
                }
                // Waits for the called party to press 2. Other digits are taken from the queue and
                // dropped.
                case ANSWER_BY_DTMF: {
                    logger.debug("ANSWER_BY_DTMF: Wait on DTMF before making the decision that the call is up");

                    // The deadline is fixed before the 3-second pause, so the pause uses up part
                    // of the window. Example: a 20-second timeout leaves about 17 seconds of
                    // polling at 500 ms intervals.
                    long timeoutPoint = System.currentTimeMillis() + (DTMFANSWER_TIMEOUT_SECS * 1000);
                    boolean dtmf2Received = false;

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage());
                    }

                    // The pocket trigger is told the call was answered before the digit arrives.
                    // The telephone path passes null as the pocket-trigger id.
                    String xml = createXMLForPTStatus(ptSomTagitLarmet, "CallAnswered", incomingMessage, dbApi);
                    CommonMessaging.sendXMLToGeneralQueueHandler(xml, queueApi, dbApi);

                    // The called party confirms the call by pressing 2
                    while ((System.currentTimeMillis() < timeoutPoint) && (dtmf2Received == false)) {
                        synchronized (dtmfEvents) {
                            if (dtmfEvents.size() > 0) {
                                DtmfEvent d = dtmfEvents.remove();
                                int dtmfNumber = Integer.valueOf(d.getDigit());
                                String dtmfChar = new Character((char) dtmfNumber).toString();
                                if (dtmfChar.equalsIgnoreCase("2")) {
                                    logger.debug("Kom en 2a, godk\u00e4nt, nu e samtalet uppe!");
                                    dtmf2Received = true;
                                    state = RedirectCallState.REDIRECT_LINKED_OK;
                                }
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                    // With no 2 in time, the called party is kicked from the conference and the
                    // dial-out ends as a timeout.
                    if (dtmf2Received == false) {
                        String hangupReason = "User did not push DTMF-2 to answer in time, so outgoing call was hung up";
                        if (useAlarmLog) {
                            alarmLog.registerHangupReason(dbApi, hangupReason);
                        }
                        logger.info(hangupReason);
                        state = RedirectCallState.REDIRECT_TIMEOUT;
                        kickUserFromConference(managerConnection);
                        dialOutDone = true;
                        callSuccess = false;
                    }
                    break;
                }
                // Success tells the listener the receiver was reached, and the event registration
                // is kept for handleCallInProgress.
                case REDIRECT_LINKED_OK: {
                    logger.info("REDIRECT_LINKED_OK");
                    callSuccess = true;
                    dialOutDone = true;
                    if (this.eventListener != null) {
                        this.eventListener.AlarmReceiverReached();
                    }
                    break;
                }
            }
        }

        // Every failure unregisters this instance and tells the listener the receiver was not
        // reached.
        if (callSuccess != true) {
            removeEventListener(this);

            if (this.eventListener != null) {
                this.eventListener.AlarmReceiverNotReached();
            }
        }

        return state;
    }

    /**
     * Same state machine as the incoming-channel dial-out, but the call goes to a fixed SIP
     * channel, context and extension. The number only appears in a log line, and the listener
     * callbacks are not made.
     */
    RedirectCallState dialOut_with_sip(ManagerConnection managerConnection, AsteriskChannel incomingChannel, String telephoneNumber, List<Integer> logList, String phoneLineID, String ptSomTagitLarmet, boolean useAlarmLog, AlarmLog alarmLog, GenericMessage incomingMessage)
            throws SQLException {

        boolean callSuccess = true;
        RedirectCallState state = RedirectCallState.ASTERISK_REDIRECTING_CALL;
        logger.debug("dialOut()");
        boolean dialOutDone = false;

        while (dialOutDone == false) {
            switch (state) {
                case ASTERISK_REDIRECTING_CALL: {
                    logger.debug("ASTERISK_REDIRECTING_CALL");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }

                    logger.debug("Redirecting call to:" + DIALING_OPTIONS_PARAMETERS + telephoneNumber);
                    try {
                        org.asteriskjava.manager.action.OriginateAction oa = new org.asteriskjava.manager.action.OriginateAction();

                        if (USE_DTMF_FOR_ANSWER_AND_HANGUP) {
                            oa.setAsync(true);
                        } else {
                            oa.setAsync(false);
                        }

                        oa.setChannel("SIP/ip2");

                        oa.setContext("sip-outgoing");
                        oa.setExten("100");
                        oa.setPriority(new Integer(1));
                        oa.setApplication("MeetMe");

                        String meetmeRoomName = "";
                        String outgoingChannelName = dbApi.getAsteriskChannelName(phoneLineID);


                        if (incomingChannelName == null) {
                            meetmeRoomName = outgoingChannelName;
                        } else {
                            if (incomingChannelName.equals("")) {
                                meetmeRoomName = outgoingChannelName;
                            } else {
                                meetmeRoomName = this.incomingChannelName;
                            }
                        }

                        // The room name is always converted here, whatever DAHDI_WITH_ISDN says.
                        meetmeRoomName = MeetmeHelper.makeMeetmeConfNameFromChannelName(meetmeRoomName);
                        logger.debug("anv\u00e4nder " + meetmeRoomName + " som meetme conf namn");
                        dialledConferenceName = meetmeRoomName;

                        oa.setData(meetmeRoomName + ",q");


                        logger.debug("pre send action");

                        initEventListener();
                        addEventListener(this);

                        logger.debug("Response = " + getTIMEOUT_REDIRECT_CALL_SECS() + "managerco " + managerConnection.getHostname());
                        logger.debug("Dial timeout = " + (getTIMEOUT_REDIRECT_CALL_SECS() * 1000) + " ms");
                        ManagerResponse originateResponse = managerConnection.sendAction(oa, getTIMEOUT_REDIRECT_CALL_SECS() * 1000);
                        logger.debug("Response = " + originateResponse);
                        if (useAlarmLog) {
                            alarmLog.registerDialStatus(dbApi, originateResponse.getResponse() + ", " + originateResponse.getMessage());
                        }
                        if (originateResponse.getResponse().equalsIgnoreCase("Success")) {
                            logger.info("Call dialed successfully.");
                            if (this.USE_DTMF_FOR_ANSWER_AND_HANGUP) {
                                state = RedirectCallState.ANSWER_BY_DTMF;
                            } else {
                                state = RedirectCallState.REDIRECT_LINKED_OK;
                            }
                        } else {
                            logger.error("Call failed. Reason details:" + originateResponse);
                            state = RedirectCallState.REDIRECT_FAILED;
                        }
                    } catch (java.io.IOException ioe) {
                        logger.error("Error because: " + ioe.getMessage());
                        state = RedirectCallState.REDIRECT_FAILED;
                    } catch (TimeoutException te) {
                        state = RedirectCallState.REDIRECT_TIMEOUT;
                    } catch (IllegalStateException is) {
                        logger.error("Error because: " + is.getMessage());
                        state = RedirectCallState.REDIRECT_FAILED;
                    } catch (IllegalArgumentException iae) {
                        logger.error("Error because: " + iae.getMessage());
                        state = RedirectCallState.REDIRECT_FAILED;
                    }
                    break;
                }
                case REDIRECT_FAILED: {
                    logger.debug("REDIRECT_FAILED");
                    callSuccess = false;
                    dialOutDone = true;
                    break;
                }
                case REDIRECT_TIMEOUT: {
                    logger.debug("REDIRECT_TIMEOUT");
                    callSuccess = false;
                    dialOutDone = true;
                    break;
                }
                case ANSWER_BY_DTMF: {
                    logger.debug("ANSWER_BY_DTMF: Wait on DTMF before making the decision that the call is up");

                    long timeoutPoint = System.currentTimeMillis() + (this.DTMFANSWER_TIMEOUT_SECS * 1000);
                    boolean dtmf2Received = false;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage());
                    }
                    String xml;
                    xml = createXMLForPTStatus(ptSomTagitLarmet, "CallAnswered", incomingMessage, dbApi);
                    CommonMessaging.sendXMLToGeneralQueueHandler(xml, queueApi, dbApi);

                    while ((System.currentTimeMillis() < timeoutPoint) && (dtmf2Received == false)) {
                        synchronized (dtmfEvents) {
                            if (dtmfEvents.size() > 0) {
                                DtmfEvent d = dtmfEvents.remove();
                                int dtmfNumber = Integer.valueOf(d.getDigit());
                                String dtmfChar = new Character((char) dtmfNumber).toString();
                                if (dtmfChar.equalsIgnoreCase("2")) {
                                    logger.debug("Kom en 2a, godk\u00f6nt, nu e samtalet uppe!");
                                    dtmf2Received = true;
                                    state = RedirectCallState.REDIRECT_LINKED_OK;
                                }
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (dtmf2Received == false) {
                        String hangupReason = "User did not push DTMF-2 to answer in time, so outgoing call was hung up";
                        if (useAlarmLog) {
                            alarmLog.registerHangupReason(dbApi, hangupReason);
                        }
                        logger.info(hangupReason);
                        state = RedirectCallState.REDIRECT_TIMEOUT;
                        kickUserFromConference(managerConnection);
                        dialOutDone = true;
                        callSuccess = false;
                    }
                    logger.debug("3incomingchannel" + incomingChannel);

                    break;
                }
                case REDIRECT_LINKED_OK: {
                    logger.debug("REDIRECT_LINKED_OK");
                    callSuccess = true;
                    dialOutDone = true;
                    break;
                }
            }
        }

        // A failure only unregisters this instance; no listener is told.
        if (callSuccess != true) {
            removeEventListener(this);
        }

        return state;
    }

    /**
     * Unregisters this instance after a linked call. It does nothing when no connection is given.
     */
    void dialOut_cleanup(ManagerConnection managerConnection) {

        if (managerConnection != null) {
            removeEventListener(this);
        }
    }


    private void kickUserFromConference(ManagerConnection managerConnection) {
        logger.info("Kicking called party from conference");
        // MeetMe numbers users in join order, so the fixed 2 kicks the second channel that joined.
        // The conference is the one that the latest dial-out named. A failure is only logged, and
        // the caller carries on.
        CommandAction ca = new CommandAction("MeetMe kick " + dialledConferenceName + " 2");
        try {
            ManagerResponse response = managerConnection.sendAction(ca, 10000);
            logger.debug("Kickstatus=" + response.getResponse());
        } catch (TimeoutException te) {
            logger.error("Timeout exception, command failed because: " + te.getMessage());
        } catch (java.io.IOException ie) {
            logger.error("Timeout exception, command failed because: " + ie.getMessage());
        } catch (IllegalStateException is) {
            logger.error("Error because: " + is.getMessage());
        } catch (IllegalArgumentException iae) {
            logger.error("Error because: " + iae.getMessage());
        }
    }


    /**
     * Clears the two per-alarm response queues, ignoring database errors, then shuts the queue
     * down and drops it. A second call does nothing.
     */
    public void shutDown() {
        if (this.queueApi != null) {
            try {
                this.queueApi.clear(this.gprsClientResponseQueueName, dbApi);
            } catch (SQLException sqle) {
            }
            try {
                this.queueApi.clear(this.ipClientResponseQueueName, dbApi);
            } catch (SQLException sqle) {
            }
            this.queueApi.shutdown();
            this.queueApi = null;
        }
    }

    public int getTIMEOUT_REDIRECT_CALL_SECS() {
        return TIMEOUT_REDIRECT_CALL_SECS;
    }

    /**
     * The GPRS routing header comes first, followed by the XML post with a new message id and the
     * corrected current time.
     */
    private String createXMLForPTStatus(String ptActionId, String ptStatus, GenericMessage incomingMessage, DbApi dbApi) throws SQLException {
        if (dbApi == null) {
            throw new SQLException("dbApi is null");
        }

        // The header is addressed to the given pocket trigger, with the revoke timeout and the
        // alarm code as callmanagerId.
        String header = createGprsHeader(incomingMessage, ptActionId, TIMEOUT_REVOKE_ALARM_SECS).custom("callmanagerId", incomingMessage.getAlarmCode()).build();
        String xmlMessage = header +
                "<?xml version=\"1.0\"  encoding=\"utf-8\" ?>" +
                "<Post>" +
                "<MessageID>" + dbApi.getNewMessageId() + "</MessageID>" +
                "<DateTime>" + dbApi.getCorrectedCurrentDateTime() + "</DateTime>" +
                "<Data>" +
                "<AlarmStatus>" +
                "<AlarmNr>" + incomingMessage.getAlarmSerialNumber() + "</AlarmNr>" +
                "<AlarmCode>" + incomingMessage.getAlarmCode() + "</AlarmCode>" +
                "<Status>" + ptStatus + "</Status>" +
                "</AlarmStatus>" +
                "</Data>" +
                "</Post>";


        return xmlMessage;
    }

    /**
     * Header builder from the call manager, keyed by alarm code, to the pocket trigger, carrying
     * the alarm number and timeout. The caller adds fields and builds it.
     */
    private Header.Builder createGprsHeader(GenericMessage incomingMessage, String ptActionID, long timeoutSecs) {
        return Header.Builder()
                .to(Header.Type.Gprs, ptActionID)
                .from(Header.Type.CallManager, incomingMessage.getAlarmCode())
                .alarmNumber(incomingMessage.getAlarmSerialNumber())
                .useTimeout(timeoutSecs);
    }

    /**
     * Returns what checkActions returns, or false when it throws.
     */
    public boolean checkForPTOnlineInSteps() {
        boolean anyPTOnlineInSteps = false;
        try {
            anyPTOnlineInSteps = this.checkActions(this.actionListInfo.getActionList(), this.incomingMessage, this.incomingMessage.getProtocolID(), this.incomingMessage.getLineNumber());
        } catch (InvalidPropertiesFormatException e) {
            logger.error(e.getMessage());
        } catch (java.io.IOException e) {
            logger.error(e.getMessage());
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
        return anyPTOnlineInSteps;
    }

    /**
     * Walks every step and logs whether its pocket triggers are online. It works out foundPTOnline
     * for each step but does not use it in its result.
     */
    private boolean checkActions(List<ActionGeneric> actionList, GenericMessage alarmMessage, int currentProtocol, int lineNumber) throws java.io.IOException, SQLException {
        logger.trace("checkActions()");

        boolean foundPTOnline = false;
        int antalSteps = countSteps(actionList);
        logger.debug("There are: " + antalSteps + " st steps");
        for (int n = 1; n <= antalSteps; n++) {
            List<ActionGeneric> stepActions = getStepActions(actionList, n);
            if (stepActions.size() > 0) {
                PocketTrigger pt = new PocketTrigger(logger, dbApi);
                List<String> listOfPTsInStep = filterBeaconEmergencySender(pt.getPtGprsClientIdsInSteplist(stepActions), alarmMessage);
                logger.info("Ther step contained " + listOfPTsInStep.size() + " PTs, " + listOfPTsInStep);
                if (listOfPTsInStep.size() > 0) {
                    logger.info("The first PT has id: " + listOfPTsInStep.get(0));
                    List<String> ptGprsClientIds = filterBeaconEmergencySender(pt.getLoggedOnPtGprsClientIds(stepActions, dbApi), alarmMessage);
                    if (ptGprsClientIds.size() > 0) {
                        foundPTOnline = true;
                    } else {
                        logger.info("There are no online alarm handlers right now");
                    }
                }
            }
        }
        // Callers read the result as resources being available, so a sequence without an online
        // pocket trigger (telephones only, for example) still goes ahead.
        return true;
    }

    // The user who raised a beacon alarm is not alerted about it
    private List<String> filterBeaconEmergencySender(List<String> ptGprsClientIdsInSteplist, GenericMessage message) {
        // Removes the sender's client id from the list passed in and returns that same list. Only
        // plain alarm messages with beacon data are checked.
        if (message instanceof AlarmMessage) {
            AlarmMessage alarmMessage = (AlarmMessage) message;
            String userName = null;
            if (alarmMessage.getBeaconAlarmData() != null) {
                userName = alarmMessage.getBeaconAlarmData().userName;
                String gprsClientId = dbApi.getGprsClientIdByUserName(userName);
                if (gprsClientId != null) {
                    ptGprsClientIdsInSteplist.remove(gprsClientId);
                } else {
                    logger.info(String.format("No client found by name:%s", userName));
                }
            }
        }

        return ptGprsClientIdsInSteplist;
    }

    /**
     * Returns the PNC alarm type for this code and type. A time-of-day filter rule comes first,
     * then a suppression still running at the current date and time. Otherwise a new suppression
     * period may start, and this call returns null so the current alarm keeps its type.
     */
    private String getTranslatedPNCAlarmType(String alarmCode, String alarmType) {
        Calendar cal = Calendar.getInstance();
        MCUDBHelper mcuDb = new MCUDBHelper(this.dbApi);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        String currentTimeStr = sdf.format(cal.getTime());
        String translatedCode = mcuDb.getPNCFilteredAlarmType(alarmCode, alarmType, currentTimeStr);
        // The filter rule is matched on time of day only; the suppression lookup uses the full
        // date and time.
        if (translatedCode == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            currentTimeStr = sdf.format(cal.getTime());

            translatedCode = mcuDb.getPNCOngoingSuppressedAlarmType(alarmCode, alarmType, currentTimeStr);
            if (translatedCode == null) {
                // Start a new suppression period for this alarm type
                PNCAlarmSuppressionData data = mcuDb.getPNCSuppressedAlarmType(alarmCode, alarmType);
                // A positive suppression length sets the end of a new period. Example: 15 minutes
                // starting at 10:00:00 ends at 10:15:00, stored with the outgoing type after any
                // old suppression is cleared.
                if (data != null && data.minutesToSuppress > 0) {
                    cal.add(Calendar.MINUTE, data.minutesToSuppress);
                    mcuDb.clearPNCOngoingAlarmSuppression(alarmCode, alarmType);
                    mcuDb.setPNCOngoingAlarmSuppression(alarmCode, alarmType, data.outgoingAlarmType, sdf.format(cal.getTime()));
                }
            }
        }

        return translatedCode;
    }

    /**
     * Reads the serial number as a UUID for the three message types that carry one. Any other type
     * gives null, and a serial that is not a UUID makes UUID.fromString throw.
     */
    private UUID getAlarmId(GenericMessage alarmMessage) {
        UUID alarmId = null;
        if (alarmMessage instanceof AlarmMessage) {
            alarmId = UUID.fromString(((AlarmMessage) alarmMessage).getAlarmSerialNumber());
        } else if (alarmMessage instanceof AlarmMessageWithData) {
            alarmId = UUID.fromString(((AlarmMessageWithData) alarmMessage).getAlarmSerialNumber());
        } else if (alarmMessage instanceof se.dravavia.dm80.common.messages.EmptyMessage) {
            alarmId = UUID.fromString(((EmptyMessage) alarmMessage).getAlarmSerialNumber());
        }

        return alarmId;
    }

    /**
     * Calls one number. For voice alarms that are not IPACS GSM voice, it first allocates an
     * outgoing line, and when no line is free it fails without dialling. The line is released
     * after the call whatever the outcome. Other alarms get an empty line id and protocol 0.
     */
    public ResultHandleStepActions handlePhoneSteps(List<String> ptActionIds, GenericMessage alarmMessage, int sequenceTimeout, int currentProtocol, List<Integer> logList, PersistantQueueApi queueApi, DbApi dbApi, AsteriskChannel incomingChannel, boolean useInternalAlarmLog, String number) throws SQLException, IOException {

        boolean success = false;
        int protocol = 0;
        String phoneLineID = "";

        if (alarmMessage instanceof AlarmMessage) {
            if (!alarmMessage.ipacsGSMvoice() && alarmMessage.getVoiceMode()) {
                // The line allocation lasts the step timeout plus 60 seconds from now. Example: a
                // 60-second step holds the line for 120 seconds.
                long allocationTimeoutSecs = dbApi.getCorrectedCurrentDateTimeLong() + sequenceTimeout + 60;
                phoneLineID = dbApi.allocateOutgoingPhoneLine(alarmMessage.getAlarmCode(), alarmMessage.getAlarmSerialNumber(), allocationTimeoutSecs);
                protocol = alarmMessage.getProtocolID();
                logger.debug("Find Outgoing line: " + phoneLineID);
                if (useInternalAlarmLog) {
                    String status = phoneLineID;
                    // An empty line id means all lines are busy, and the alarm log records that
                    // instead of an id.
                    if (phoneLineID.equals("")) {
                        status = "All busy";
                    }
                    internalAlarmLog.registerPhoneLineAllocationStatus(dbApi, status);
                }
                if (phoneLineID.equals("")) {
                    return ResultHandleStepActions.ALARM_HANDLING_FAILED;
                }
            }
        }

        int lineNumber = alarmMessage.getLineNumber();
        String alarmCode = alarmMessage.getAlarmCode();
        String alarmType = String.valueOf(alarmMessage.getGeneralAlarmType());


        // The call uses the incomingMessage field, not the alarmMessage parameter.
        success = hanteraPhone(null, null, number, protocol, this.incomingMessage, lineNumber, phoneLineID, incomingChannel, dbApi, useInternalAlarmLog);
        if (success) {
            dbApi.deAllocatePhoneLine(phoneLineID);
            return ResultHandleStepActions.ALARM_HANDLED;
        } else {
            dbApi.deAllocatePhoneLine(phoneLineID);
            return ResultHandleStepActions.ALARM_HANDLING_FAILED;
        }
    }

    /**
     * REDIRECT_TIMEOUT and REDIRECT_FAILED, and a missing manager connection or incoming channel,
     * make this return false. Non-voice alarms return true.
     */
    private boolean hanteraPhone(String alarmReceiverPtActionId, List<Integer> logList, String ptPhoneNumber,
                                 int currentProtocol, GenericMessage incomingMessage, int lineNumber, String phoneLineID, AsteriskChannel incomingChannel, DbApi dbApi, boolean useInternalAlarmLog) throws SQLException, IOException {

        // Starts as answered, so the non-voice paths report success.
        boolean answerState = true;
        boolean voiceMode = false;
        if (incomingMessage instanceof AlarmMessage) {
            voiceMode = incomingMessage.getVoiceMode();
        }
        logger.debug("Voicemode=" + (voiceMode == true ? "yes" : "no"));
        // Only voice alarms that are not IPACS GSM voice place a call.
        if (voiceMode && !incomingMessage.ipacsGSMvoice()) {
            logger.debug("nu ringer vi upp klienten on nr: " + ptPhoneNumber);
            ManagerConnection mc = dialOut_init();
            if (mc != null && incomingChannel != null) {
                // The dial-out is made without the external alarm log and with no pocket-trigger
                // id.
                RedirectCallState callState = dialOut_main(mc, incomingChannel, ptPhoneNumber, logList, phoneLineID, null, false, null, incomingMessage);
                if (callState == RedirectCallState.REDIRECT_LINKED_OK) {
                    // Once the call is linked, the method stays in handleCallInProgress until the
                    // call ends. The answer counts as given whatever that method returns.
                    handleCallInProgress(currentProtocol, incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, logList, alarmReceiverPtActionId, queueApi, dbApi, incomingMessage, mc, phoneLineID, useInternalAlarmLog, ptPhoneNumber);
                } else if (callState == RedirectCallState.REDIRECT_TIMEOUT || callState == RedirectCallState.REDIRECT_FAILED) {
                    logger.debug("hanteraPhone REDIRECT_TIMEOUT");
                    answerState = false;
                }
            } else {
                // Without a manager connection or the alarm's own call nobody can be called.
                answerState = false;
            }
        } else {
            logger.debug("Ej voicemode, dvs ska inte ringa upp. \u00c3\u00a4r klart nu. Alarm handled correctly!");
        }
        return answerState;
    }


    /**
     * Keeps a linked call going until the called party leaves, presses 6 (with DTMF answering on)
     * or the speech time runs out. TES gets call-connected at the start and call-ended at the end.
     * When the loop ends the method returns true.
     */
    private boolean handleCallInProgress(int currentProtocol, AsteriskChannel incomingChannel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, List<Integer> logList, String ptSomTagitLarmet, PersistantQueueApi queueApi, DbApi dbApi, GenericMessage alarmMessage, ManagerConnection managerConnection, String phoneLineID, boolean useInternalAlarmLog, String number)
            throws SQLException {


        RedirectCallState callState = RedirectCallState.REDIRECT_LINKED_OK;

        Date callStopDateTime = null;
        Date callStartDateTime = null;
        boolean callSuccess = false;
        boolean linkedCallInProgress = true;

        MeetMeLeaveEvent newLeaveEvent = null;

        logger.debug("handleCallInProgress()");

        while (linkedCallInProgress == true) {
            switch (callState) {
                case REDIRECT_LINKED_OK: {
                    // Full duplex is switched on in both cases. With NO_POLARITY_SWITCH set, it
                    // waits 3 seconds first.
                    if (NO_POLARITY_SWITCH == false) {
                        ProtocolFunctions.enableFullDuplex(incomingChannel, currentProtocol, logger, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                    } else {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage());
                        }

                        ProtocolFunctions.enableFullDuplex(incomingChannel, currentProtocol, logger, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                    }
                    logger.info("Enabled full duplex on TT after call is up");

                    // TES is told which number the call connected to.
                    AlarmRequest request = new AlarmRequest(dbApi.getCorrectedCurrentDate(), number, VerificationMethod.None, null, null, null);
                    CallConnectedAction callConnectedAction = new CallConnectedAction();
                    callConnectedAction.setData(request, alarmMessage.getAlarmSerialNumber());
                    ActionWrapper callConnectedWrapper = new ActionWrapper(callConnectedAction, dbApi.hasTesConnection(), this.tesRest);
                    callConnectedWrapper.enqueue();

                    // Speech limit on the local clock. Example: 10 minutes gives now + 600000 ms.
                    long maxSpeechTimeMillis = System.currentTimeMillis() + (MAXSPEECHTIME_MINUTES * 60 * 1000);
                    long allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + MAXSPEECHTIME_MINUTES * 60;
                    dbApi.updatePhoneLineAllocationTimeout(phoneLineID, allocationTimeout);
                    // The phone line first gets the whole speech time. After 5 seconds the refresh
                    // below replaces it with 30-second windows.
                    long allocationTimer = System.currentTimeMillis() + 5000;
                    boolean continueCall = true;
                    while (continueCall) {
                        // Keep the PT and phone line allocations alive while the call lasts
                        if (System.currentTimeMillis() > allocationTimer) {
                            // Each refresh sets both allocations to 30 seconds from the corrected
                            // current time, every 5 seconds, so they lapse soon after this loop
                            // stops.
                            allocationTimeout = dbApi.getCorrectedCurrentDateTimeLong() + 30;
                            dbApi.updatePTAllocationTimeout(ptSomTagitLarmet, alarmMessage.getAlarmCode(), alarmMessage.getAlarmSerialNumber(), allocationTimeout);
                            dbApi.updatePhoneLineAllocationTimeout(phoneLineID, allocationTimeout);
                            allocationTimer = System.currentTimeMillis() + 5000;
                        }

                        // A 6 from the called party hangs up at once. Other digits are read and
                        // dropped.
                        if ((this.USE_DTMF_FOR_ANSWER_AND_HANGUP) && (continueCall == true)) {
                            DtmfEvent d = getDtmfEvent();
                            if (d != null) {
                                int dtmfNumber = Integer.valueOf(d.getDigit());
                                String dtmfChar = new Character((char) dtmfNumber).toString();
                                if (dtmfChar.equalsIgnoreCase("6")) {
                                    String hangupReason = "USE_DMTF_FOR_ANSWER_AND_HANGUP = enabled. DTMF-6 arrived, hanging up";
                                    if (useInternalAlarmLog) {
                                        internalAlarmLog.registerHangupReason(dbApi, hangupReason);
                                    }
                                    logger.info(hangupReason);
                                    kickUserFromConference(managerConnection);
                                    callState = RedirectCallState.REMOTE_CHANNEL_HUNGUP;
                                    continueCall = false;
                                }
                            }
                        }
                        if (continueCall == true) {
                            // One leave event is read per second.
                            newLeaveEvent = getMeetMeLeaveEvent();
                            if (newLeaveEvent != null) {
                                String conferenceName = newLeaveEvent.getMeetMe();
                                String leavingChannel = newLeaveEvent.getChannel();
                                logger.debug("hittade en MeetMeLeaveEvent");

                                // Only a leave from the conference named after the incoming
                                // channel as dialOut_main names it counts, and only if the leaving
                                // channel is not the incoming channel itself. Any other leave event
                                // is taken off the queue and dropped.
                                String roomName = DAHDI_WITH_ISDN ? incomingChannelName : MeetmeHelper.makeMeetmeConfNameFromChannelName(incomingChannelName);
                                if (conferenceName.equalsIgnoreCase(roomName) && (leavingChannel.equalsIgnoreCase(this.incomingChannelName) == false)) {
                                    String hangupReason = "Pt left the conference (hung up), breaking call.";
                                    logger.info(hangupReason);
                                    continueCall = false;
                                    callState = RedirectCallState.REMOTE_CHANNEL_HUNGUP;
                                }
                            }
                        }
                        // When the speech limit passes, the called party is kicked and the call
                        // ends as a normal hang-up.
                        if (System.currentTimeMillis() > maxSpeechTimeMillis) {
                            String hangupReason = "MAXSPEECHTIME occured, breaking call!";
                            if (useInternalAlarmLog) {
                                internalAlarmLog.registerHangupReason(dbApi, hangupReason);
                            }
                            logger.info(hangupReason);
                            kickUserFromConference(managerConnection);
                            continueCall = false;
                            callState = RedirectCallState.REMOTE_CHANNEL_HUNGUP;
                        }
                        if (continueCall) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // Event registration ends here. The local connection is then cleared, so later
                    // states do not use it.
                    dialOut_cleanup(managerConnection);
                    managerConnection = null;
                    break;
                }
                // Queues call-ended to TES and records the disconnect time, then ends the loop
                // with success.
                case REMOTE_CHANNEL_HUNGUP: {
                    logger.info("PT has hungup.");
                    AlarmRequest alarmRequest = new AlarmRequest(dbApi.getCorrectedCurrentDate(), number, VerificationMethod.None, null, null, null);
                    CallEndedAction callEndedAction = new CallEndedAction();
                    callEndedAction.setData(alarmRequest, alarmMessage.getAlarmSerialNumber());
                    ActionWrapper callEndedWrapper = new ActionWrapper(callEndedAction, dbApi.hasTesConnection(), this.tesRest);
                    callEndedWrapper.enqueue();
                    if (useInternalAlarmLog) {
                        internalAlarmLog.registerDisconnectTime(dbApi, true);
                    }
                    callSuccess = true;
                    linkedCallInProgress = false;
                    break;
                }
            }
        }
        logger.debug("handlePtCallInProgress END");
        return callSuccess;
    }

    /**
     * Forwards an alarm to one person's device. It logs the alarm, points its pushed-client record
     * at that device, pushes a notice and registers the alarm in TES. A timer revokes the alarm if
     * it is still unhandled when the revoke timeout expires.
     */
    public void sendAlarmToUser(AlarmMessage alarmMessage, AlarmViewModel alarm, AlarmForwardRequest request) throws SQLException {
        UUID childAlarmId = getAlarmId(alarmMessage);
        if (shouldAddEntryToRestLog(alarmMessage)) {
            restAlarmRepository.logGenericMessage(alarmMessage, dbApi, childAlarmId);
        }
        // The forwarded alarm's sequence timeout is its revoke timeout.
        restAlarmRepository.updateSequenceTimeOut(alarm.getRevokeTimeout(), childAlarmId, dbApi);

        // The receiver's personnel id is mapped to the single GPRS client that gets the push.
        String gprsClientId = dbApi.getGprsClientIdFromPersonnelId(request.getalarmReceiverPersonalId());
        dbApi.updateRestAlarmIdPushedToGprsClientIds(Collections.singletonList(gprsClientId), alarmMessage);

        dbApi.alarmLog_registerAlarm(alarmMessage.getAlarmCode(), alarmMessage.getAlarmSerialNumber(), alarmMessage.getTimeOfAlarm(), alarmMessage.getGeneralAlarmType());

        Pusher pusher = Pusher.getInstance(dbApi);
        pusher.pushToDevice(gprsClientId, PushType.AlarmAvailable, alarmMessage.getAlarmSerialNumber());

        // Revoke the forwarded alarm if nobody has handled it when the revoke timeout expires
        Timer timer = new Timer();
        // Each call starts its own Timer. The Timer is cancelled in the finally block, so its
        // thread ends after one run. The delay is the revoke timeout in milliseconds, for example
        // 120 seconds gives 120000.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DbApi childDbApi = null;
                try {
                    // The task runs later on the timer's thread, so it opens its own DbApi and
                    // shuts it down when done.
                    childDbApi = new DbApi();
                    // Only an alarm nobody handled is revoked: its push records are removed, it is
                    // marked handled, and it is flagged as a timed-out forward.
                    if (!restAlarmRepository.isAlarmHandled(childAlarmId, childDbApi)) {
                        childDbApi.deleteFromRestAlarmIdPushedToGprsClientIds(childAlarmId.toString());
                        restAlarmRepository.setAlarmHandled(1, childAlarmId, childDbApi);
                        restAlarmRepository.setForwardedAlarmTimedOut(childAlarmId, childDbApi);
                    }
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                } finally {
                    if (childDbApi != null) {
                        childDbApi.shutdown();
                    }
                    timer.cancel();
                }
            }
        }, alarm.getRevokeTimeout() * 1000);

        String alarmSerialNumber = alarmMessage.getAlarmSerialNumber();
        int generalAlarmType = alarmMessage.getGeneralAlarmType();
        String protocolName = ProtocolHelper.getProtocolName(alarmMessage.getProtocolID());
        String alarmCode = alarmMessage.getAlarmCode();

        // TES registers the forward with the local current time, the general type and the protocol
        // name.
        AlarmMessageRequest alarmRequest = new AlarmMessageRequest(alarmSerialNumber, alarmCode, Calendar.getInstance().getTime(), generalAlarmType, protocolName);
        RegisterAlarmAction registerAlarmAction = new RegisterAlarmAction();
        registerAlarmAction.setData(alarmRequest);
        ActionWrapper actionWrapper = new ActionWrapper(registerAlarmAction, dbApi.hasTesConnection(), tesRest);
        actionWrapper.enqueue();
    }
}
