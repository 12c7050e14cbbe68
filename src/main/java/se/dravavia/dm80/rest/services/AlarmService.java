/*
 * Handles the alarm lifecycle for the REST layer: accepting, rejecting, finishing, forwarding and
 * listing alarms, raising beacon and REST alarms, and moving an alarm's position. State changes go
 * through AlarmUtilDb and AlarmRepository. Each change is also wrapped in an action that
 * ActionWrapper either enqueues or executes, together with the TES client and the repository's
 * connection flag. Each block that needs the database opens its own DbApi and hands it to
 * shutdownDbApi in a finally block. Raising beacon alarms, forwarding and ACK logging run on a
 * shared cached thread pool, so callers return before that work ends.
 */
package se.dravavia.dm80.rest.services;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.callmanager.everything.PositionManagerHelper;
import se.dravavia.dm80.callmanager.everything.RestAlarmHandler;
import se.dravavia.dm80.callmanager.everything.RestAlarmRepository;
import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.AlarmUtilDb;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.appfeatures.AppFeature;
import se.dravavia.dm80.common.appfeatures.AppFeatureHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.RestLogHelper;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.decoders.RestAlarmDecoder;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.BeaconAlarmData;
import se.dravavia.dm80.common.messages.EmergencyAlarmMessage;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.common.restalarm.ForwardAlarm;
import se.dravavia.dm80.common.restalarm.RestAlarmDto;
import se.dravavia.dm80.rest.data.AlarmForward;
import se.dravavia.dm80.rest.data.AssistanceAlarm;
import se.dravavia.dm80.rest.data.EmergencyAlarm;
import se.dravavia.dm80.rest.data.PersonnalAlarm;
import se.dravavia.dm80.rest.data.PositionDto;
import se.dravavia.dm80.rest.data.RaiseAlarmDto;
import se.dravavia.dm80.rest.repositories.AlarmRepository;
import se.dravavia.dm80.rest.tes.CustomHttpTools.CustomRestClient;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.persistence.AlarmAcceptedAction;
import se.dravavia.dm80.rest.tes.persistence.AlarmDoneAction;
import se.dravavia.dm80.rest.tes.persistence.CallEndedAction;
import se.dravavia.dm80.rest.tes.persistence.RegisterAlarmAction;
import se.dravavia.dm80.rest.tes.persistence.RejectAlarmAction;
import se.dravavia.dm80.rest.tes.requests.AlarmForwardRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmRequest;
import se.dravavia.dm80.rest.tes.responses.AdminAlarmViewModel;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel;
import se.dravavia.dm80.rest.tes.responses.DepartmentAlarmResponse;

public class AlarmService extends SuperService {

    /**
     * Protocol ids compared in fillAlarmMessageWithData to pick which database lookup turns a
     * protocol alarm type into a general alarm type id.
     */
    public static final int IPACS_RSSI= 10;
    public static final int SCAIP= 5;
    public static final int SCAIP_IP= 9;


    private static Logger logger = Logger.getLogger(AlarmService.class);

    private final AlarmRepository alarmRepository;
    private final TESRest tesRest;
    private final CustomRestClient customRestClient;
    /**
     * Shared by every asynchronous task in this service; the cached pool creates threads when
     * needed and reuses idle ones.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    public AlarmService(final AlarmRepository alarmRepository, TESRest tesRest, CustomRestClient customRestClient) {
        // The same repository is handed to the superclass and kept here as well.
        super(alarmRepository);
        this.tesRest = tesRest;
        this.alarmRepository = alarmRepository;
        this.customRestClient = customRestClient;
    }

    /**
     * Returns the alarm as it was read before acceptance: null for an unknown id, or an alarm with
     * isTaken true when someone already holds it. In both of those cases nothing is recorded,
     * queued or scheduled.
     */
    public AlarmViewModel registerAlarmAccepted(final String alarmId, final AlarmRequest request, final String department) {
        final AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);

        if (alarm != null && !alarm.isTaken()) {
            AlarmUtilDb.INSTANCE.registerAlarmAccepted(alarmId, request.getPersonnelId().toString(), request.getPersonnelName());

            final AlarmAcceptedAction alarmAcceptedAction = new AlarmAcceptedAction();
            alarmAcceptedAction.setDataWithDepartment(request, alarmId, department);
            // The accepted action is queued rather than executed, so the caller does not wait for
            // the TES side.
            final ActionWrapper wrapper = new ActionWrapper(alarmAcceptedAction, alarmRepository.hasTesConnection(), tesRest);
            wrapper.enqueue();

            // Notify the sender by pushing if this alarm was forwarded
            AlarmForward alarmForward = alarmRepository.checkIfForwarded(alarmId);
            // A non-null result means this alarm is the child of a forward. The forwarder's device
            // is then told to revoke the parent id, so the original alarm leaves their list.
            if (alarmForward != null) {
                DbApi dbApi = null;
                try {
                    dbApi = new DbApi();
                    String gprsClientId = dbApi.getGprsClientIdByUserName(alarmForward.getSentBy());
                    Pusher.getInstance(dbApi).pushToDevice(gprsClientId, alarmForward.getParentAlarmId(), PushType.REVOKE_ALARM);

                    // Make sure child alarm ID is deleted from the in-flight table
                    dbApi.deleteFromRestAlarmIdPushedToGprsClientIds(alarmForward.getChildAlarmId());

                    // The parent is dropped from the accepted alarms and the child is marked
                    // handled, so the parent/child pair stops showing as live.
                    alarmRepository.removeAcceptedAlarm(alarmForward.getParentAlarmId());
                    // UUID.fromString throws IllegalArgumentException for a malformed id, and the
                    // SQLException handler below does not catch it.
                    new RestAlarmRepository().setAlarmHandled(1, UUID.fromString(alarmForward.getChildAlarmId()), dbApi);
                } catch (SQLException e) {
                    logger.error(e.getMessage());
                } finally {
                    shutdownDbApi(dbApi);
                }
            }

            // do a scheduled check if any accepted alarms has been taken off the presence list
            int acceptedTimeoutInMinutes = alarmRepository.getSystemParameter(SystemParameter.Int.AutomaticRecallOfAcceptedAlarmsTimeoutMinutes);
            // A value of zero or less turns the recall off. With 5, the check runs five minutes
            // after this acceptance.
            if (acceptedTimeoutInMinutes > 0) {
                // A separate single-thread scheduler is made for each acceptance. The shutdown
                // right after scheduling still lets the delayed task run under the executor's
                // default policy, and its thread then ends.
                final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                scheduledExecutorService.schedule(() -> {
                    DbApi dbApi = null;
                    try {
                        dbApi = new DbApi();
                        // Uses the alarm captured before acceptance. If its code is still on the
                        // presence list, or no accepter is recorded, nothing happens.
                        if (!dbApi.isAlarmInPresenceList(alarm.getAlarmCode())) {
                            Optional<String> alarmAccepterUserName = dbApi.getAlarmAccepterUsername(alarmId);
                            if (alarmAccepterUserName.isPresent()) {
                                revokeAndResendAcceptedAlarm(alarmId, alarmAccepterUserName.get(), dbApi);
                            }
                        }
                    } catch (SQLException e) {
                        logger.error(e.getMessage());
                    } finally {
                        shutdownDbApi(dbApi);
                    }
                }, acceptedTimeoutInMinutes, TimeUnit.MINUTES);
                scheduledExecutorService.shutdown();
            }
        }

        return alarm;
    }

    /**
     * Makes a fresh copy of the alarm from the REST log, revokes the original on the accepter's
     * current department, records the copy's serial as a forward of the old alarm, then raises the
     * copy and retires the old id. The copy is built first because its serial is needed for the
     * forward record. The caller owns dbApi.
     */
    private void revokeAndResendAcceptedAlarm(final String alarmId, String alarmAccepterUserName, DbApi dbApi) {
        try {
            final AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);

            final AlarmMessage newAlarmMessage = getNewAlarmMessage(alarmId, dbApi);

            // No exclusion is passed, so the accepter's own device is revoked too. When the user
            // has no current department, no revoke is sent.
            dbApi.getUserCurrentDepartment(alarmAccepterUserName).ifPresent(department -> revokeAlarmInDepartment(alarmId, department));

            // An empty AlarmForwardRequest is used because no person forwarded this alarm.
            alarmRepository.registerAlarmForwarded(alarm, newAlarmMessage.getAlarmSerialNumber(), new AlarmForwardRequest());

            handleAlarmAndUpdateTables(dbApi, alarm, newAlarmMessage);
        } catch (SttException | SQLException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Raises the new message first and only then cleans up the old alarm id: removes it from the
     * in-flight push table, drops it from the accepted alarms and marks it handled.
     */
    private void handleAlarmAndUpdateTables(DbApi dbApi, AlarmViewModel alarm, AlarmMessage newAlarmMessage) {
        handlePersonnelAlarm(newAlarmMessage, dbApi);

        // Without an alarm id there is nothing to clean up, so only the new alarm is raised.
        if (alarm.getAlarmId() != null ) {
            dbApi.deleteFromRestAlarmIdPushedToGprsClientIds(alarm.getAlarmId().toString());

            alarmRepository.removeAcceptedAlarm(alarm.getAlarmId().toString());
            RestAlarmRepository restAlarmRepository = new RestAlarmRepository();
            restAlarmRepository.setAlarmHandled(1, alarm.getAlarmId(), dbApi);
        }
    }

    @NotNull
    private AlarmMessage getNewAlarmMessage(String alarmId, DbApi dbApi) throws SttException, SQLException {
        // Builds a new alarm message from the logged one, copying its voice and position data
        final AlarmMessage oldAlarmMessage = alarmRepository.getAlarmFromRestLog(alarmId);
        // The logged alarm's type string is parsed with Integer.parseInt; a non-numeric value
        // throws NumberFormatException, which the callers' SttException/SQLException handlers do
        // not catch. TES logging is forced on for the copy, and fillAlarmMessageWithData gives it
        // a new serial number.
        final AlarmMessage newAlarmMessage = getAlarmMessage(oldAlarmMessage.getBeaconAlarmData(),
                Integer.parseInt(oldAlarmMessage.getAlarmTypeInProtocol()), oldAlarmMessage.getAlarmPrio(), oldAlarmMessage.getAlarmCode(), true, dbApi, oldAlarmMessage.getProtocolID());
        // These fields are copied after filling, so the logged voice mode overrides the false that
        // fillAlarmMessageWithData sets.
        newAlarmMessage.setVoiceMode(oldAlarmMessage.getVoiceMode());
        newAlarmMessage.setipacsGSMvoice(oldAlarmMessage.ipacsGSMvoice());
        newAlarmMessage.setGeoCoordinates(oldAlarmMessage.getGeoCoordinates());
        newAlarmMessage.setWlrPos(oldAlarmMessage.getWlrPos());
        newAlarmMessage.setWlrPosName(oldAlarmMessage.getWlrPosName());
        return newAlarmMessage;
    }

    /**
     * Returns what AlarmUtilDb reports for the rejection, or false for an unknown alarm. Unlike
     * acceptance, there is no check on whether the alarm is already taken.
     */
    public boolean registerAlarmRejected(final String alarmId, final AlarmRequest request) {
        final AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);
        if (alarm != null) {
            final boolean result = AlarmUtilDb.INSTANCE.registerAlarmRejected(alarmId, request.getPersonnelId().toString());

            final RejectAlarmAction rejectAlarmAction = new RejectAlarmAction();
            rejectAlarmAction.setData(request, alarmId);
            final ActionWrapper actionWrapper = new ActionWrapper(rejectAlarmAction, alarmRepository.hasTesConnection(), tesRest);
            actionWrapper.enqueue();

            // Notify the forwarding client that the forward was rejected
            AlarmForward alarmForward = alarmRepository.checkIfForwarded(alarmId);
            if (alarmForward != null) {
                DbApi dbApi = null;
                try {
                    dbApi = new DbApi();
                    String gprsClientId = dbApi.getGprsClientIdByUserName(alarmForward.getSentBy());
                    // The forwarder gets a rejection notice for the parent id. Here the parent
                    // stays among the accepted alarms; only the child is cleared and marked
                    // handled.
                    Pusher.getInstance(dbApi).pushToDevice(gprsClientId, alarmForward.getParentAlarmId(), PushType.REJECTED_ALARM_FORWARD);

                    // Make sure child alarm ID is deleted from the in-flight table
                    dbApi.deleteFromRestAlarmIdPushedToGprsClientIds(alarmForward.getChildAlarmId());
                    new RestAlarmRepository().setAlarmHandled(1, UUID.fromString(alarmForward.getChildAlarmId()), dbApi);
                } catch (SQLException e) {
                    logger.error(e.getMessage());
                } finally {
                    shutdownDbApi(dbApi);
                }
            }
            return result;
        }
        return false;
    }

    @NotNull
    public List<AlarmViewModel> getListOfAlarms(final String token) {

        // Fetches the ids newly activated for this token. ACK logging is handed to the pool while
        // the list is read at once, so the response never waits for the logging.
        List<String> alarmIDs = alarmRepository.getNewlyActivatedAlarmIdsFromAuthorizationToken(token);
        // acknowledgements are logged asynchronously
        executor.execute(() -> {
            for (String alarmId : alarmIDs){
                alarmRepository.logAlarmACKed(alarmId, token);
            }
        });

        return  alarmRepository.getAlarmListByAlarmIds(alarmIDs);
    }


    /**
     * Queues the done action, drops the accepted entry, revokes the alarm on department devices,
     * clears any manual WLR allocation, and finally returns only the result of
     * removeMonitorFromGprs.
     */
    public boolean registerAlarmDone(final String alarmId, final AlarmRequest request, final String department) {
        final AlarmDoneAction alarmDoneAction = new AlarmDoneAction();
        alarmDoneAction.setDataWithDepartment(request, alarmId, department);
        final ActionWrapper wrapper = new ActionWrapper(alarmDoneAction, alarmRepository.hasTesConnection(), tesRest);
        wrapper.enqueue();

        alarmRepository.removeAcceptedAlarm(alarmId);

        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            String acknowledgerGprsId = dbApi.getGprsClientIdFromPersonnelId(request.getPersonnelId().toString());
            // The finisher's own device is excluded, so only the other devices in the department
            // get a revoke push.
            revokeAlarmInDepartment(alarmId, department, acknowledgerGprsId);
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            shutdownDbApi(dbApi);
        }

        final AlarmMessage alarm = alarmRepository.getAlarmFromRestLog(alarmId);
        // The REST log can lack the alarm; in that case the allocation cleanup is skipped and the
        // method still continues.
        if (alarm != null) {
            alarmRepository.removeManualWlrAllocation(alarm.getAlarmCode(), alarm.getAlarmTypeInProtocol(), alarm.getProtocolID());
        }

        return alarmRepository.removeMonitorFromGprs(alarmId);
    }

    public boolean registerCallEnded(final String alarmId, final AlarmRequest request) {
        final CallEndedAction callEndedAction = new CallEndedAction();
        callEndedAction.setData(request, alarmId);
        final ActionWrapper actionWrapper = new ActionWrapper(callEndedAction, alarmRepository.hasTesConnection(), tesRest);
        // Unlike accept and done, this action is executed directly, and its result is what the
        // caller receives.
        return actionWrapper.execute();
    }

    public List<AlarmViewModel> getAlarms(final String personnelName) {
        return alarmRepository.getAlarms(personnelName);
    }

    /**
     * Callers never get null. An empty department list comes back when there is no TES client or
     * connection, when TES returns null, or when any exception is thrown, which is swallowed
     * without logging.
     */
    public DepartmentAlarmResponse getDepartmentsWithAlarmModule() {
        try {
            if(tesRest != null && alarmRepository.hasTesConnection()) {
                DepartmentAlarmResponse response =  RestUtil.INSTANCE.execute(tesRest.getDepartmentsWithAlarmModule());
                if(response == null){
                    response = new DepartmentAlarmResponse();
                    response.departments =  new ArrayList<>();
                }
                return response;
            } else {
                DepartmentAlarmResponse response = new DepartmentAlarmResponse();
                response.departments =  new ArrayList<>();
                return response;
            }
        } catch (Exception e) {
            DepartmentAlarmResponse response = new DepartmentAlarmResponse();
            response.departments =  new ArrayList<>();
            return response;
        }
    }

    public boolean registerAlarm(final AlarmMessageRequest request) {
        final RegisterAlarmAction registerAlarmAction = new RegisterAlarmAction();
        registerAlarmAction.setData(request);
        final ActionWrapper actionWrapper = new ActionWrapper(registerAlarmAction, alarmRepository.hasTesConnection(), tesRest);
        // Executed synchronously; the return value is the wrapper's result.
        return actionWrapper.execute();
    }




    @Nullable
    private String getAlarmCodeFromAlarmId(final String alarmId) {
        final AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);
        return alarm == null ? null : alarm.getAlarmCode();
    }


    /**
     * Clears any manual WLR allocation, enqueues an accepted action for the personnel's
     * department, and returns the AlarmUtilDb acceptance result. The action is queued before the
     * database acceptance, so it is sent even when that acceptance returns false.
     */
    public boolean registerAcceptedEmergencyAlarmInRepository(final String alarmId, final AlarmRequest request) {

        final AlarmMessage alarm = alarmRepository.getAlarmFromRestLog(alarmId);
        if (alarm != null) {
            alarmRepository.removeManualWlrAllocation(alarm.getAlarmCode(), alarm.getAlarmTypeInProtocol(), alarm.getProtocolID());
        }

        final String department = alarmRepository.getUserDepartment(request.personnelId);

        // A fresh request is built: only the time (now) and a placeholder phone number are set
        // here. The caller's personnel id and name go only to AlarmUtilDb below.
        final AlarmRequest alarmRequest = new AlarmRequest();
        alarmRequest.time = new Date();
        alarmRequest.phoneNumber = "N/A";
        final AlarmAcceptedAction alarmAcceptedAction = new AlarmAcceptedAction();
        alarmAcceptedAction.setDataWithDepartment(alarmRequest, alarmId, department);
        final ActionWrapper wrapper = new ActionWrapper(alarmAcceptedAction, alarmRepository.hasTesConnection(), tesRest);
        wrapper.enqueue();

        return AlarmUtilDb.INSTANCE.registerAlarmAccepted(alarmId, request.getPersonnelId().toString(),request.getPersonnelName());
    }


    /**
     * Emergency alarm that needs the personnel id to be provided.
     * Builds the alarm message from the beacon data and handles it asynchronously.
     * @param emergencyAlarm      Received alarm data
     */
    public void triggerEmergencyAlarm(final EmergencyAlarm emergencyAlarm) {
        // The location is resolved on the calling thread, and getLocationName sorts the caller's
        // beacon list in place.
        final BeaconAlarmData alarmData = createAlarmData(emergencyAlarm);
        alarmData.locationName = getLocationName(emergencyAlarm.beacons);
        logger.info("Handle beacon emergency alarm: " + alarmData);
        executor.execute(() -> {
            DbApi dbApi = null;
            try {
                dbApi = new DbApi();
                // Emergency alarms are built with TES logging off and protocol id 1, carrying the
                // reporter's personnel id and phone number.
                final AlarmMessage alarmMessage = getEmergencyAlarmMessage(alarmData, false, dbApi, 1, emergencyAlarm.personnelId, emergencyAlarm.phoneNumber);
                handlePersonnelAlarm(alarmMessage, dbApi);
            } catch (SttException | SQLException e) {
                logger.error(e.getMessage());
            } finally {
                shutdownDbApi(dbApi);
            }
        });
    }

    /**
     * Null-safe, so it also works in a finally block when the DbApi constructor threw before the
     * variable was assigned.
     */
    private void shutdownDbApi(DbApi dbApi) {
        if (dbApi != null) {
            dbApi.shutdown();
            dbApi = null;
        }
    }

    /**
     * Similar to: triggerEmergencyAlarm
     * @param assistanceAlarm the assistance alarm data
     */
    public void triggerAssistanceAlarm(final AssistanceAlarm assistanceAlarm) {
        // Beacon data is built the same way as for emergencies, but the location is looked up only
        // when beacons were sent.
        final BeaconAlarmData alarmData = createAlarmData(assistanceAlarm);
        if (assistanceAlarm.beacons != null) {
            alarmData.locationName = getLocationName(assistanceAlarm.beacons);
        }

        logger.info("Handle beacon assistance alarm: " + assistanceAlarm);
        executor.execute(() -> {
            DbApi dbApi = null;
            try {
                dbApi = new DbApi();
                // Fixed type 34 and priority 2 are passed with the request's alarm code and
                // protocol id 1. TES logging is on only when assistanceType equals 1.
                final AlarmMessage alarmMessage = getAlarmMessage(alarmData, 34, 2, assistanceAlarm.alarmCode, assistanceAlarm.assistanceType == 1, dbApi, 1);
                handlePersonnelAlarm(alarmMessage, dbApi);
            } catch (SQLException | SttException e) {
                logger.error(e.getMessage());
            } finally {
                shutdownDbApi(dbApi);
            }
        });
    }

    /**
     * Copies only the identity fields; callers set the location name afterwards.
     */
    private BeaconAlarmData createAlarmData(PersonnalAlarm personnalAlarm) {
        final BeaconAlarmData alarmData = new BeaconAlarmData();
        alarmData.name = personnalAlarm.name;
        alarmData.userName = personnalAlarm.username;
        alarmData.personnelId = personnalAlarm.personnelId;
        alarmData.phoneNumber = personnalAlarm.phoneNumber;
        return alarmData;
    }

    /**
     * Sorts beacons by ascending distance and returns the first non-empty name the repository
     * knows. For distances 3.2, 0.8 and 1.5, the 0.8 beacon is tried first and the 1.5 one next if
     * it has no name. Returns an empty string for an empty list or when no beacon has a name.
     */
    private String getLocationName(List<EmergencyAlarm.Beacon> beacons) {
        beacons.sort((b1, b2) -> Double.compare(b1.distance, b2.distance));
        logger.info("Beacons to get location from: " + beacons);
        String location = "";
        for (EmergencyAlarm.Beacon b : beacons) {
            location = alarmRepository.getLocationName(b.id);
            if (location != null && 0 < location.length()) {
                return location;
            }
        }
        return "";
    }

    /**
     * handleAlarm runs only when setup succeeds. Any failure is logged at fatal level and gives
     * false, and the caller keeps ownership of dbApi.
     */
    private boolean handlePersonnelAlarm(AlarmMessage message, DbApi dbApi) {
        boolean alarmHandled = false;
        try {
            CommonAlarmHandling cah = new CommonAlarmHandling(dbApi, null, false);
            if(cah.setup(message, null, null, "", true)){
                alarmHandled = cah.handleAlarm();
            }
        } catch (SttException | SQLException | IOException e) {
            logger.fatal("Problem sending alarm..." +e);
        }
        return alarmHandled;
    }

    private void fillAlarmMessageWithData(BeaconAlarmData alarmData, int alarmType, int alarmPriority, String alarmCode, boolean shouldLogToTes, DbApi dbApi, int protocolId, AlarmMessage message) throws SttException, SQLException {
        message.setAlarmPrio(alarmPriority);
        // The priority doubles as the sound file name, so priority 2 gives "2".
        message.setSoundfilename(String.valueOf(alarmPriority));
        int generalAlarmTypeId;
        // The lookup depends on the protocol. Protocol 10 uses the RSSI table with reason 1,
        // protocols 5 and 9 use the SCAIP table with status 10, and any other protocol, such as 1,
        // uses getGeneralAlarmTypeID(protocolId, alarmType).
        if (protocolId == IPACS_RSSI) {
            int reasonType = 1;
            generalAlarmTypeId = dbApi.getRssiAlarmTypeID(alarmType, reasonType);
        } else if (protocolId == SCAIP || protocolId == SCAIP_IP) {
            int statusCode = 10;
            generalAlarmTypeId = dbApi.getScaipAlarmTypeID(alarmType, statusCode);
        } else {
            generalAlarmTypeId = dbApi.getGeneralAlarmTypeID(protocolId, alarmType);
        }
        // The timestamp comes from the database's corrected clock rather than the local one.
        Date timeOfAlarmCall = dbApi.getCorrectedCurrentDateTimeTESDate();
        message.setAlarmInfo(timeOfAlarmCall, generalAlarmTypeId, Integer.toString(alarmType), alarmCode);
        AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(protocolId, generalAlarmTypeId, 9);
        message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
        // Each call takes a new number from the database, so every built or re-sent message gets
        // its own serial.
        message.setAlarmSerialNumber(dbApi.getNewAlarmNr());
        message.setVoiceMode(false);
        message.setBeaconAlarmData(alarmData);
        message.setShouldLogToTes(shouldLogToTes);
    }

    private EmergencyAlarmMessage getEmergencyAlarmMessage(BeaconAlarmData alarmData, boolean shouldLogToTes, DbApi dbApi, int protocolId, String personnelId, String phoneNumber) throws SttException, SQLException {
        // Emergency messages carry the personnel id and phone number in their constructor; the
        // rest is filled in as for other messages.
        final EmergencyAlarmMessage message = new EmergencyAlarmMessage(protocolId, 1, new char[1], personnelId, phoneNumber);
        // Fixed alarm type, priority and alarm code for emergency alarms
        fillAlarmMessageWithData(alarmData, 20, 0, "98765", shouldLogToTes, dbApi, protocolId, message);
        return message;
    }

    private AlarmMessage getAlarmMessage(BeaconAlarmData alarmData, int alarmType, int alarmPriority, String alarmCode, boolean shouldLogToTes, DbApi dbApi, int protocolId) throws SttException, SQLException {
        // Builds a plain message with protocol id, 1 and a one-char array, then fills it through
        // the shared routine.
        final AlarmMessage message = new AlarmMessage(protocolId, 1, new char[1]);
        fillAlarmMessageWithData(alarmData, alarmType, alarmPriority, alarmCode, shouldLogToTes, dbApi, protocolId, message);
        return message;
    }

    public List<AdminAlarmViewModel> getListOfAllAlarms(String authToken) {
        return alarmRepository.getAllAlarm(authToken);
    }

    /**
     * Returns true whether or not the alarm exists and before any forwarding runs; failures inside
     * the task are only logged.
     */
    public boolean forwardAlarm(final String alarmId, final AlarmForwardRequest request) {

        AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);
        if (alarm != null) {
            executor.execute(() -> {
                DbApi dbApi = null;
                try {
                    dbApi = new DbApi();
                    // The copy is built first, giving the new serial that the forward record links
                    // to the old alarm.
                    final AlarmMessage newAlarmMessage = getNewAlarmMessage(alarmId, dbApi);

                    // Only with this feature on is the alarm revoked from the sender's current
                    // department, leaving out the sender's own device.
                    if (AppFeatureHelper.isFeatureEnabled(AppFeature.DISPLAY_ALARM_ACCEPTED)) {
                        final String alarmSenderUserName = request.alarmSenderUserName;
                        String senderGprsId = dbApi.getGprsClientIdByUserName(alarmSenderUserName);
                        dbApi.getUserCurrentDepartment(alarmSenderUserName).ifPresent(department -> revokeAlarmInDepartment(alarmId, department, senderGprsId));
                    }

                    alarmRepository.registerAlarmForwarded(alarm, newAlarmMessage.getAlarmSerialNumber(), request);
                    // With a named receiver, the copy is sent to that user only and the old
                    // alarm's tables are not cleaned up here. Otherwise the copy is raised
                    // generally and the old id is retired.
                    if (request.getalarmReceiverPersonalId() != null) {
                        CommonAlarmHandling commonAlarmHandling = new CommonAlarmHandling(dbApi, null, false);
                        commonAlarmHandling.sendAlarmToUser(newAlarmMessage, alarm, request);
                    } else {
                        handleAlarmAndUpdateTables(dbApi, alarm, newAlarmMessage);
                    }
                } catch (SttException | SQLException | IOException e) {
                    logger.error(e.getMessage());
                } finally {
                    shutdownDbApi(dbApi);
                }
            });
        }

        return true;
    }

    public void registerAlarmDepartment(String personnelId, List<String> departments) {
        alarmRepository.registerAlarmDepartments(personnelId, departments);
    }

    /**
     * Returns the decoded message's serial number, or an empty string when decoding fails.
     * Handling runs on a new dedicated thread rather than the pool, so it has not finished when
     * the serial is returned.
     */
    public String submitRestAlarm(RestAlarmDto restAlarm) {
        String alarmSerialNumber = "";
        Optional<AlarmMessage> alarmMessage = RestAlarmDecoder.decodeAlarmMessage(restAlarm);
        if (alarmMessage.isPresent()) {
            AlarmMessage message = alarmMessage.get();
            if (restAlarm.geoPosition != null) {
                message.setGeoCoordinates(restAlarm.geoPosition.getLatLonString());
            }
            new Thread(new RestAlarmHandler(message)).start();
            alarmSerialNumber = message.getAlarmSerialNumber();
        }
        return alarmSerialNumber;
    }

    public void submitV1RestAlarm(RaiseAlarmDto restAlarm) {
        // The alarm id is passed as a one-element array. A failed decode is silently ignored,
        // since this method returns nothing.
        Optional<AlarmMessage> alarmMessage = RestAlarmDecoder.decodeAlarmMessage(restAlarm.alarmType, restAlarm.alarmCode, new String[]{restAlarm.alarmId});
        if (alarmMessage.isPresent()) {
            AlarmMessage message = alarmMessage.get();
            PositionDto position = restAlarm.position;
            if (position != null) {
                // An indoor position sets only the zone as the WLR position name. An outdoor one
                // sets "lat, lon" coordinates and the Navigil flag. Any other kind adds no
                // position.
                switch (position.kind) {
                    case INDOOR:
                        message.setWlrPosName(position.indoor.zone);
                        break;
                    case OUTDOOR:
                        String geoCoordinates = getJoinedGeoCoordinates(position).orElse("");
                        message.setGeoCoordinates(geoCoordinates);
                        message.setIsNavigilAlarm(true);
                        break;
                    default:
                        break;
                }
            }
            new Thread(new RestAlarmHandler(message)).start();
        }
    }

    /**
     * Pushes a revoke for alarmId to every client the database lists for the department, skipping
     * one excluded id. For clients A, B and C with B excluded, only A and C get the push. Only the
     * first vararg is used, and it opens its own DbApi.
     */
    private void revokeAlarmInDepartment(String alarmId, String department, String... excludeGprsId) {
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            List<String> gprsClientIdsForDepartment = dbApi.getRevokeGprsClientIds(department, alarmId);
            if (excludeGprsId != null && excludeGprsId.length > 0) {
                // List.remove(Object) removes just the first equal entry, so a duplicated client
                // id would still get one push.
                gprsClientIdsForDepartment.remove(excludeGprsId[0]);
            }
            for (String gprsClientId : gprsClientIdsForDepartment){
                Pusher.getInstance(dbApi).pushToDevice(gprsClientId, alarmId, PushType.REVOKE_ALARM);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            shutdownDbApi(dbApi);
        }
    }

    /**
     * Returns true only when the update changed at least one row and the change was pushed. For a
     * forwarded alarm, the latest child id is updated instead of the given one, because that child
     * is the live alarm.
     */
    public boolean updateAlarmPosition(String alarmId, PositionDto position) {
        boolean positionUpdated = false;
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            String alarmIdToUpdate = alarmId;
            Optional<ForwardAlarm> forwarded = RestLogHelper.INSTANCE.getForwardedAlarm(alarmId, dbApi);
            if (forwarded.isPresent()) {
                Optional<String> lastChildsAlarmId = RestLogHelper.INSTANCE.getLastChildsAlarmId(alarmId, dbApi);
                if (lastChildsAlarmId.isPresent()) {
                    alarmIdToUpdate = lastChildsAlarmId.get();
                }
            }
            // Alarms that are no longer ongoing are left unchanged, and the method returns false.
            if (RestLogHelper.INSTANCE.alarmIsOngoing(alarmIdToUpdate, dbApi)) {
                String alarmPosition = "";
                boolean isInDoor = false;
                // An indoor position stores the zone and sets the indoor flag. An outdoor one
                // stores "lat, lon". Any other kind writes an empty position with the flag off.
                switch (position.kind) {
                    case INDOOR:
                        alarmPosition = position.indoor.zone;
                        isInDoor = true;
                        break;
                    case OUTDOOR:
                        alarmPosition = getJoinedGeoCoordinates(position).orElse("");
                        break;
                    default:
                        break;
                }
                positionUpdated = RestLogHelper.INSTANCE.updateAlarmPosition(alarmIdToUpdate, alarmPosition, isInDoor, dbApi) > 0;
                if (positionUpdated) {
                    new PositionManagerHelper().pushAlarmPositionUpdate(alarmIdToUpdate, isInDoor, alarmPosition, dbApi);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            shutdownDbApi(dbApi);
        }

        return positionUpdated;
    }

    /**
     * Joins latitude and longitude with a comma and space, so "59.33" and "18.06" give "59.33,
     * 18.06". A null position gives empty.
     */
    private Optional<String> getJoinedGeoCoordinates(PositionDto position) {
        if (position != null) {
            return Optional.of(String.join(", ", position.outdoor.latitude, position.outdoor.longitude));
        }
        return Optional.empty();
    }
}
