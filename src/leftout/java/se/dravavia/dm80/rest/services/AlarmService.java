/*
 * Handles the lifecycle of personnel alarms for a REST layer: accepting, rejecting, finishing,
 * forwarding and raising beacon emergency or assistance alarms. Each state change records itself
 * through an action wrapped in ActionWrapper with the TES connection state. Device-side effects go
 * through short-lived DbApi instances and Pusher pushes, and every DbApi opened here is closed in
 * a finally block through shutdownDbApi. New or resent alarms are built by
 * fillAlarmMessageWithData and run through CommonAlarmHandling. Slow work runs on a shared cached
 * thread pool, a one-off scheduler or a new thread, so most public methods return before that work
 * finishes.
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
import se.dravavia.dm80.callmanager.everything.RestAlarmHandler;
import se.dravavia.dm80.callmanager.everything.RestAlarmRepository;
import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.AlarmUtilDb;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.appfeatures.AppFeature;
import se.dravavia.dm80.common.appfeatures.AppFeatureHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.decoders.RestAlarmDecoder;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.BeaconAlarmData;
import se.dravavia.dm80.common.messages.EmergencyAlarmMessage;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.common.restalarm.RestAlarmDto;
import se.dravavia.dm80.rest.data.AlarmForward;
import se.dravavia.dm80.rest.data.AssistanceAlarm;
import se.dravavia.dm80.rest.data.EmergencyAlarm;
import se.dravavia.dm80.rest.data.PersonnalAlarm;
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
     * Protocol ids that fillAlarmMessageWithData compares against to choose which alarm-type
     * lookup to use.
     */
    public static final int SCAIP = 5, SCAIP_IP = 9, IPACS_RSSI = 10;
    private static Logger logger = Logger.getLogger(AlarmService.class);
    private final AlarmRepository alarmRepository;
    private final TESRest tesRest;
    private final CustomRestClient customRestClient;
    /**
     * Shared pool that creates threads on demand and reuses idle ones; ACK logging, beacon alarms
     * and forwarding all run on it.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    public AlarmService(AlarmRepository alarmRepository, TESRest tesRest, CustomRestClient customRestClient) {
        super(alarmRepository);
        this.tesRest = tesRest;
        this.alarmRepository = alarmRepository;
        this.customRestClient = customRestClient;
    }

    /**
     * Returns the alarm as read before acceptance, so its taken flag shows the earlier state;
     * returns null for an unknown id. Nothing is written when the alarm is already taken.
     */
    public AlarmViewModel registerAlarmAccepted(String alarmId, AlarmRequest request, String department) {
        AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);
        
        if (alarm != null && !alarm.isTaken()) {
            // The database accept comes first so that a second accept of the same alarm sees
            // isTaken and skips all the steps below.
            AlarmUtilDb.INSTANCE.registerAlarmAccepted(alarmId, request.getPersonnelId().toString(), request.getPersonnelName());

            AlarmAcceptedAction alarmAcceptedAction = new AlarmAcceptedAction();
            alarmAcceptedAction.setDataWithDepartment(request, alarmId, department);
            ActionWrapper wrapper = new ActionWrapper(alarmAcceptedAction, alarmRepository.hasTesConnection(), tesRest);
            wrapper.enqueue();

            // A forwarded alarm exists as a parent (original) and child (forwarded copy);
            // accepting the child revokes the parent on the sender's device and closes the child.
            AlarmForward alarmForward = alarmRepository.checkIfForwarded(alarmId);
            if (alarmForward != null) {
                DbApi dbApi = null;
                try {
                    dbApi = new DbApi();
                    String gprsClientId = dbApi.getGprsClientIdByUserName(alarmForward.getSentBy());
                    Pusher.getInstance(dbApi).pushToDevice(gprsClientId, alarmForward.getParentAlarmId(), PushType.REVOKE_ALARM);
                    dbApi.deleteFromRestAlarmIdPushedToGprsClientIds(alarmForward.getChildAlarmId());
                    // The parent leaves the accepted list here, while the child itself is marked
                    // handled with status 1 on the next line.
                    alarmRepository.removeAcceptedAlarm(alarmForward.getParentAlarmId());
                    new RestAlarmRepository().setAlarmHandled(1, UUID.fromString(alarmForward.getChildAlarmId()), dbApi);
                } catch (SQLException e) {
                    logger.error(e.getMessage());
                } finally {
                    shutdownDbApi(dbApi);
                }
            }
            // A value of 0 or below turns off automatic recall; for example, 5 schedules one check
            // five minutes after acceptance.
            int acceptedTimeoutInMinutes = this.alarmRepository.getSystemParameter(SystemParameter.Int.AutomaticRecallOfAcceptedAlarmsTimeoutMinutes);

            if (acceptedTimeoutInMinutes > 0){
                ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                scheduledExecutorService.schedule(() -> {
                    DbApi dbApi = null;
                    try {
                        dbApi = new DbApi();
                        // Recall only happens if the alarm code is not in the presence list and an
                        // accepter is still recorded; otherwise the check does nothing.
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
                // shutdown() does not cancel the pending delayed task under the default
                // ScheduledThreadPoolExecutor policy; the task still runs and the single thread
                // then ends.
                scheduledExecutorService.shutdown();
    }
    
        }
        return alarm;
    }

	/**
	 * Rebuilds the alarm from the rest log, revokes it on every device in the accepter's current
	 * department (the accepter's own device included, since nothing is excluded) and sends the
	 * rebuilt alarm out as new. Errors are only logged.
	 */
	private void revokeAndResendAcceptedAlarm(String alarmId, String alarmAccepterUserName, DbApi dbApi) {
	       try {
	           	AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);
	            AlarmMessage newAlarmMessage = getNewAlarmMessage(alarmId, dbApi);
	            
	            // revokeAlarmInDepartment opens its own DbApi, separate from the one passed in
	            // here.
	            dbApi.getUserCurrentDepartment(alarmAccepterUserName)
	                    .ifPresent(department -> revokeAlarmInDepartment(alarmId, department));
	            
	            handleAlarmAndUpdateTables(dbApi, alarm, newAlarmMessage);
	       	} catch (SttException | SQLException e) {
	       		logger.error(e.getMessage());
	       	}
		}

	/**
	 * The new message is handled before the old alarm's push records and accepted entry are
	 * cleared and it is marked handled with status 1. When the old alarm has no id, only the new
	 * alarm is sent.
	 */
	private void handleAlarmAndUpdateTables(DbApi dbApi, AlarmViewModel alarm, AlarmMessage newAlarmMessage) {
		handlePersonnelAlarm(newAlarmMessage, dbApi);
		if (alarm.getAlarmId() != null) {
		    dbApi.deleteFromRestAlarmIdPushedToGprsClientIds(alarm.getAlarmId().toString());
		    alarmRepository.removeAcceptedAlarm(alarm.getAlarmId().toString());
		    RestAlarmRepository restAlarmRepository;
				restAlarmRepository = new RestAlarmRepository();
		    restAlarmRepository.setAlarmHandled(1, alarm.getAlarmId(), dbApi);
		}
	}

	/* Picks up all alarm parameters from rest_log and generates a new alarm message from it. */
	@NotNull
	private AlarmMessage getNewAlarmMessage(String alarmId, DbApi dbApi) throws SttException, SQLException {
		AlarmMessage oldAlarmMessage = alarmRepository.getAlarmFromRestLog(alarmId);
		// Reuses the original beacon data, priority, code and protocol but draws a fresh serial
		// number through fillAlarmMessageWithData. The message always logs to TES. The protocol
		// alarm type text must be numeric, because Integer.parseInt throws NumberFormatException
		// otherwise.
		AlarmMessage newAlarmMessage  = getAlarmMessage(oldAlarmMessage.getBeaconAlarmData(), 
				Integer.parseInt(oldAlarmMessage.getAlarmTypeInProtocol()), oldAlarmMessage.getAlarmPrio(), oldAlarmMessage.getAlarmCode(), true, dbApi, oldAlarmMessage.getProtocolID());
		
		// fillAlarmMessageWithData forces voice mode off, so the original voice and position
		// settings are copied back afterwards.
		newAlarmMessage.setVoiceMode(oldAlarmMessage.getVoiceMode());
		newAlarmMessage.setipacsGSMvoice(oldAlarmMessage.ipacsGSMvoice());
		newAlarmMessage.setGeoCoordinates(oldAlarmMessage.getGeoCoordinates());
		newAlarmMessage.setWlrPos(oldAlarmMessage.getWlrPos());
		newAlarmMessage.setWlrPosName(oldAlarmMessage.getWlrPosName());
		return newAlarmMessage;
	}

    
    /**
     * Returns false for an unknown alarm; otherwise it returns the database reject result,
     * whatever happens to the TES action or the push.
     */
    public boolean registerAlarmRejected(String alarmId, AlarmRequest request) {
        AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);
        if (alarm != null) {
            boolean result = AlarmUtilDb.INSTANCE.registerAlarmRejected(alarmId, request.getPersonnelId().toString());
            RejectAlarmAction rejectAlarmAction = new RejectAlarmAction();
            rejectAlarmAction.setData(request, alarmId);
            ActionWrapper actionWrapper = new ActionWrapper(rejectAlarmAction, alarmRepository.hasTesConnection(), tesRest);
            actionWrapper.enqueue();

            // Rejecting a forwarded child tells the sender with REJECTED_ALARM_FORWARD and closes
            // the child, but unlike acceptance it leaves the parent's accepted entry in place.
            AlarmForward alarmForward = alarmRepository.checkIfForwarded(alarmId);
            if (alarmForward != null) {
                DbApi dbApi = null;
                try {
                    dbApi = new DbApi();
                    String gprsClientId = dbApi.getGprsClientIdByUserName(alarmForward.getSentBy());
                    Pusher.getInstance(dbApi).pushToDevice(gprsClientId, alarmForward.getParentAlarmId(), PushType.REJECTED_ALARM_FORWARD);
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
    public List<AlarmViewModel> getListOfAlarms(String token) {
        // The id list is read by the background logger and the returned query alike; the list is
        // returned without waiting for the ACK logging to finish.
        List<String> alarmIDs = alarmRepository.getNewlyActivatedAlarmIdsFromAuthorizationToken(token);

        executor.execute(() -> {
            for (String alarmId : alarmIDs) {
                alarmRepository.logAlarmACKed(alarmId, token);
            }
        });

        return alarmRepository.getAlarmListByAlarmIds(alarmIDs);
    }

    /**
     * Steps run in a fixed order: queue the TES action, drop the accepted entry, revoke on the
     * department's other devices, release any manual WLR allocation, and finally return the result
     * of removing the GPRS monitor. A SQL error in the revoke step is logged and the later steps
     * still run.
     */
    public boolean registerAlarmDone(String alarmId, AlarmRequest request, String department) {
        AlarmDoneAction alarmDoneAction = new AlarmDoneAction();
        alarmDoneAction.setDataWithDepartment(request, alarmId, department);
        ActionWrapper wrapper = new ActionWrapper(alarmDoneAction, alarmRepository.hasTesConnection(), tesRest);
        wrapper.enqueue();
        alarmRepository.removeAcceptedAlarm(alarmId);
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            String acknowledgerGprsId = dbApi.getGprsClientIdFromPersonnelId(request.getPersonnelId().toString());
            // The acknowledger's own device is excluded, so only colleagues in the department get
            // REVOKE_ALARM.
            revokeAlarmInDepartment(alarmId, department, acknowledgerGprsId);
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            shutdownDbApi(dbApi);
        }
        AlarmMessage alarm = alarmRepository.getAlarmFromRestLog(alarmId);
        if (alarm != null) {
            alarmRepository.removeManualWlrAllocation(alarm.getAlarmCode(), alarm.getAlarmTypeInProtocol(), alarm.getProtocolID());
        }
        return alarmRepository.removeMonitorFromGprs(alarmId);
    }

    /**
     * Unlike the enqueue calls elsewhere, this runs the action through execute and returns its
     * result to the caller.
     */
    public boolean registerCallEnded(String alarmId, AlarmRequest request) {
        CallEndedAction callEndedAction = new CallEndedAction();
        callEndedAction.setData(request, alarmId);
        ActionWrapper actionWrapper = new ActionWrapper(callEndedAction, alarmRepository.hasTesConnection(), tesRest);
        return actionWrapper.execute();
    }

    public List<AlarmViewModel> getAlarms(String personnelName) {
        return alarmRepository.getAlarms(personnelName);
    }

    /**
     * Never returns null: no TES client, no TES connection, a null response or any exception all
     * yield a response with an empty department list.
     */
    public DepartmentAlarmResponse getDepartmentsWithAlarmModule() {
        try {
            if (tesRest != null && alarmRepository.hasTesConnection()) {
                DepartmentAlarmResponse response = RestUtil.INSTANCE.execute(tesRest.getDepartmentsWithAlarmModule());
                if (response == null) {
                    response = new DepartmentAlarmResponse();
                    response.departments = new ArrayList<>();
                    return response;
                }
                return response;
            } else {
                DepartmentAlarmResponse response = new DepartmentAlarmResponse();
                response.departments = new ArrayList<>();
                return response;
            }
        } catch (Exception e) {
            DepartmentAlarmResponse response = new DepartmentAlarmResponse();
            response.departments = new ArrayList<>();
            return response;
        }
    }

    /**
     * Runs the registration through ActionWrapper.execute and passes its boolean straight back.
     */
    public boolean registerAlarm(AlarmMessageRequest request) {
        RegisterAlarmAction registerAlarmAction = new RegisterAlarmAction();
        registerAlarmAction.setData(request);
        ActionWrapper actionWrapper = new ActionWrapper(registerAlarmAction, alarmRepository.hasTesConnection(), tesRest);
        return actionWrapper.execute();
    }

    @Nullable
    private String getAlarmCodeFromAlarmId(String alarmId) {
        AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);

        return alarm == null ? null : alarm.getAlarmCode();
    }

    /**
     * Builds a fresh request stamped with the current time and phone number "N/A" for the TES
     * action instead of reusing the caller's request. The caller's personnel id and name are used
     * only for the department lookup and the database accept, whose result is returned.
     */
    public boolean registerAcceptedEmergencyAlarmInRepository(String alarmId, AlarmRequest request) {
        AlarmMessage alarm = alarmRepository.getAlarmFromRestLog(alarmId);
        if (alarm != null) {
            alarmRepository.removeManualWlrAllocation(alarm.getAlarmCode(), alarm.getAlarmTypeInProtocol(), alarm.getProtocolID());
        }

        String department = alarmRepository.getUserDepartment(request.personnelId);


        AlarmRequest alarmRequest = new AlarmRequest();
        alarmRequest.time = new Date();
        alarmRequest.phoneNumber = "N/A";

        AlarmAcceptedAction alarmAcceptedAction = new AlarmAcceptedAction();
        alarmAcceptedAction.setDataWithDepartment(alarmRequest, alarmId, department);
        ActionWrapper wrapper = new ActionWrapper(alarmAcceptedAction, alarmRepository.hasTesConnection(), tesRest);
        wrapper.enqueue();

        return AlarmUtilDb.INSTANCE.registerAlarmAccepted(alarmId, request.getPersonnelId().toString(), request.getPersonnelName());
    }

    /**
     * The alarm is built and sent on the shared pool, so the method returns at once. Failures are
     * only logged. Beacons are read without a null check here.
     */
    public void triggerEmergencyAlarm(EmergencyAlarm emergencyAlarm) {
        BeaconAlarmData alarmData = createAlarmData(emergencyAlarm);
        alarmData.locationName = getLocationName(emergencyAlarm.beacons);

        logger.info("Handle beacon emergency alarm: " + alarmData);
        executor.execute(() -> {
            DbApi dbApi = null;
            try {
                dbApi = new DbApi();
                AlarmMessage alarmMessage = getEmergencyAlarmMessage(alarmData, false, dbApi, 1, emergencyAlarm.personnelId, emergencyAlarm.phoneNumber);
                handlePersonnelAlarm(alarmMessage, dbApi);
            } catch (SttException | SQLException e) {
                logger.error(e.getMessage());
            } finally {
                shutdownDbApi(dbApi);
            }
        });
    }

    /**
     * Safe to call with null, which happens when the DbApi constructor itself threw.
     */
    private void shutdownDbApi(DbApi dbApi) {
        if (dbApi != null) {
            dbApi.shutdown();
            dbApi = null;
        }
    }

    /**
     * Sends a priority 2 alarm of type 34 under protocol 1. It logs to TES only when
     * assistanceType is 1, and the beacon list is optional.
     */
    public void triggerAssistanceAlarm(AssistanceAlarm assistanceAlarm) {
        BeaconAlarmData alarmData = createAlarmData(assistanceAlarm);
        if (assistanceAlarm.beacons != null) {
            alarmData.locationName = getLocationName(assistanceAlarm.beacons);
        }

        logger.info("Handle beacon assistance alarm: " + assistanceAlarm);
        executor.execute(() -> {
            DbApi dbApi = null;
            try {
                dbApi = new DbApi();
                AlarmMessage alarmMessage = getAlarmMessage(alarmData, 34, 2, assistanceAlarm.alarmCode, assistanceAlarm.assistanceType == 1, dbApi, 1);
                handlePersonnelAlarm(alarmMessage, dbApi);
            } catch (SQLException | SttException e) {
                logger.error(e.getMessage());
            } finally {
                shutdownDbApi(dbApi);
            }
        });
    }

    /**
     * Copies only the identity fields; the location name is filled in by the callers.
     */
    private BeaconAlarmData createAlarmData(PersonnalAlarm personnalAlarm) {
        BeaconAlarmData alarmData = new BeaconAlarmData();
        alarmData.name = personnalAlarm.name;
        alarmData.userName = personnalAlarm.username;
        alarmData.personnelId = personnalAlarm.personnelId;
        alarmData.phoneNumber = personnalAlarm.phoneNumber;
        return alarmData;
    }

    /**
     * Sorts the caller's list in place by ascending distance and returns the name of the nearest
     * beacon that has a non-empty location. For example, with beacons at 3.2 and 1.5, the 1.5
     * beacon is tried first, and if its name is null or empty the 3.2 one is used. Returns "" when
     * none match.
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
     * Returns true only if setup succeeds and handleAlarm reports success. Any SttException,
     * SQLException or IOException is logged as fatal and gives false.
     */
    private boolean handlePersonnelAlarm(AlarmMessage message, DbApi dbApi) {
        boolean alarmHandled = false;
        try {
            CommonAlarmHandling cah = new CommonAlarmHandling(dbApi, null, false);

            if (cah.setup(message, null, null, "", true)) {
                alarmHandled = cah.handleAlarm();
            }
        } catch (SttException | SQLException | IOException e) {
            logger.fatal("Problem sending alarm..." + e);
        }
        return alarmHandled;
    }

    private void fillAlarmMessageWithData(BeaconAlarmData alarmData, int alarmType, int alarmPriority, String alarmCode, boolean shouldLogToTes, DbApi dbApi, int protocolId, AlarmMessage message) throws SttException, SQLException {
        message.setAlarmPrio(alarmPriority);
        // The sound file name is the priority as text, for example priority 2 gives "2".
        message.setSoundfilename(String.valueOf(alarmPriority));

        int generalAlarmTypeId;
        // Picks the type lookup by protocol: 10 uses the RSSI table with reason type 1, 5 or 9 use
        // the SCAIP table with status code 10, and every other protocol, such as the 1 used by
        // beacon alarms, uses the general table keyed by protocol and type.
        if (protocolId == IPACS_RSSI) {
            int reasonType = 1;
            generalAlarmTypeId = dbApi.getRssiAlarmTypeID(alarmType, reasonType);
        } else if (protocolId == SCAIP || protocolId == SCAIP_IP) {
            int statusCode = 10;
            generalAlarmTypeId = dbApi.getScaipAlarmTypeID(alarmType, statusCode);
        } else {
            generalAlarmTypeId = dbApi.getGeneralAlarmTypeID(protocolId, alarmType);
        }

        Date timeOfAlarmCall = dbApi.getCorrectedCurrentDateTimeTESDate();

        message.setAlarmInfo(timeOfAlarmCall, generalAlarmTypeId, Integer.toString(alarmType), alarmCode);

        AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(protocolId, generalAlarmTypeId, 9);

        message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());

        // Every message built here takes a new serial number from the database, so a resent or
        // forwarded alarm never reuses the old one.
        message.setAlarmSerialNumber(dbApi.getNewAlarmNr());

        message.setVoiceMode(false);

        message.setBeaconAlarmData(alarmData);

        message.setShouldLogToTes(shouldLogToTes);
    }

    /**
     * Emergency alarms always use type 20, priority 0 and a fixed alarm code, and carry the
     * personnel id and phone number in the message itself.
     */
    private EmergencyAlarmMessage getEmergencyAlarmMessage(BeaconAlarmData alarmData, boolean shouldLogToTes, DbApi dbApi, int protocolId, String personnelId, String phoneNumber) throws SttException, SQLException {
        EmergencyAlarmMessage message = new EmergencyAlarmMessage(protocolId, 1, new char[1], personnelId, phoneNumber);
        fillAlarmMessageWithData(alarmData, 20, 0, "98765", shouldLogToTes, dbApi, protocolId, message);
        return message;
    }

    private AlarmMessage getAlarmMessage(BeaconAlarmData alarmData, int alarmType, int alarmPriority, String alarmCode, boolean shouldLogToTes, DbApi dbApi, int protocolId) throws SttException, SQLException {
        AlarmMessage message = new AlarmMessage(protocolId, 1, new char[1]);
        fillAlarmMessageWithData(alarmData, alarmType, alarmPriority, alarmCode, shouldLogToTes, dbApi, protocolId, message);
        return message;
    }

    public List<AdminAlarmViewModel> getListOfAllAlarms(String authToken) {
        return alarmRepository.getAllAlarm(authToken);
    }

    /**
     * Always returns true, even for an unknown alarm id, because the forwarding work happens later
     * on the shared pool and its errors are only logged.
     */
    public boolean forwardAlarm(String alarmId, AlarmForwardRequest request) {
        AlarmViewModel alarm = AlarmUtilDb.INSTANCE.getAlarmByAlarmId(alarmId);
        if (alarm != null) {
        		executor.execute(() -> {
                DbApi dbApi = null;
                try {
                	dbApi = new DbApi();
                    AlarmMessage newAlarmMessage = getNewAlarmMessage(alarmId, dbApi);
                    // With DISPLAY_ALARM_ACCEPTED on, the alarm is revoked in the sender's current
                    // department on every device except the sender's own.
                    if (AppFeatureHelper.isFeatureEnabled(AppFeature.DISPLAY_ALARM_ACCEPTED)) {
                    	String alarmSenderUserName = request.alarmSenderUserName;
                    	String senderGprsId = dbApi.getGprsClientIdByUserName(alarmSenderUserName);
                    	dbApi.getUserCurrentDepartment(alarmSenderUserName)
                    	.ifPresent(department -> revokeAlarmInDepartment(alarmId, department, senderGprsId));
                    }
                     
                    // With a named receiver, the rebuilt alarm goes only to that user; otherwise
                    // it goes out through the general handling and the old alarm is closed.
                    if (request.getalarmReceiverPersonalId() != null) {
                     	CommonAlarmHandling commonAlarmHandling = new CommonAlarmHandling(dbApi, null, false);
                    	commonAlarmHandling.sendAlarmToUser(newAlarmMessage, alarm, request);
                    } else {
                    	handleAlarmAndUpdateTables(dbApi, alarm, newAlarmMessage);
                    } 
                    
                    // The forward is recorded with the new message's serial number, which links
                    // the old alarm to its forwarded copy.
                    alarmRepository.registerAlarmForwarded(alarm, newAlarmMessage.getAlarmSerialNumber(), request);
                    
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
     * Returns "" when the DTO cannot be decoded. Otherwise it returns the decoded serial number
     * right away while RestAlarmHandler processes the message on its own new thread.
     */
    public String submitRestAlarm(RestAlarmDto restAlarm) {
        String alarmSerialNumber = "";
        Optional<AlarmMessage> alarmMessage = RestAlarmDecoder.decodeAlarmMessage(restAlarm);
        if (alarmMessage.isPresent()) {
            AlarmMessage message = alarmMessage.get();
            new Thread(new RestAlarmHandler(message)).start();
            alarmSerialNumber = message.getAlarmSerialNumber();
        }

        return alarmSerialNumber;
    }
    
    /**
     * Only the first extra argument is used as an exclusion, and only its first occurrence is
     * removed from the department's list. Called with no extra argument, every listed device gets
     * REVOKE_ALARM.
     */
    private void revokeAlarmInDepartment(String alarmId, String department, String... excludeGprsId) {
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            List<String> gprsClientIdsForDepartment = dbApi.getRevokeGprsClientIds(department, alarmId);
                if (excludeGprsId != null && excludeGprsId.length > 0) {
                    gprsClientIdsForDepartment.remove(excludeGprsId[0]);
                }
            for (String gprsClientId : gprsClientIdsForDepartment) {
                Pusher.getInstance(dbApi).pushToDevice(gprsClientId, alarmId, PushType.REVOKE_ALARM);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        } finally {
            shutdownDbApi(dbApi);
        }
    }
}
