/*
 * Records the start and stop of a person's presence and mirrors each one as an alarm lifecycle. An
 * alarm message is registered at once, then accepted and done actions are enqueued on one-shot
 * timers after one and two seconds. One random alarm id per call ties the three actions together.
 * Each action is wrapped in ActionWrapper with the repository's TES connection flag. The person's
 * alarm codes are then resolved, written back into the request and passed to the repository start
 * or stop. On success, each code's WLR allocation is removed.
 */
package se.dravavia.dm80.rest.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.rest.repositories.AlarmRepository;
import se.dravavia.dm80.rest.repositories.PresenceRepository;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.misc.VerificationMethod;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.persistence.AlarmAcceptedAction;
import se.dravavia.dm80.rest.tes.persistence.AlarmDoneAction;
import se.dravavia.dm80.rest.tes.persistence.RegisterAlarmAction;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmRequest;
import se.dravavia.dm80.rest.tes.requests.PausePresenceRequest;
import se.dravavia.dm80.rest.tes.requests.StartPresenceRequest;
import se.dravavia.dm80.rest.tes.requests.StopPresenceRequest;

public class PresenceService extends SuperService{
	private final PresenceRepository presenceRepository;
	private final AlarmRepository alarmRepository;
	private final TESRest tesRest;
	/**
	 * Stamped as the protocol on every alarm message this class registers.
	 */
	private static final String PROTOCOL = "IPACS";
	private Logger logger = Logger.getLogger(PresenceService.class);

	public PresenceService(PresenceRepository presenceRepository, AlarmRepository alarmRepository, TESRest tesRest){
		super(presenceRepository);
			this.presenceRepository = presenceRepository;
			this.alarmRepository = alarmRepository;
		this.tesRest = tesRest;
	}


	/**
	 * All alarm-side work is inside the try, so any failure there is only logged and the
	 * repository stop below still runs.
	 */
	public boolean presenceStop(StopPresenceRequest stopPresenceRequest, String department){
		UUID alarmId = UUID.randomUUID();

		try{
			AlarmMessageRequest amreq = new AlarmMessageRequest();
			amreq.AlarmId = alarmId.toString();
			// Stop messages use type 7 and start messages type 6.
			amreq.AlarmType = 7;
			amreq.Protocol = PROTOCOL;
			amreq.Received = stopPresenceRequest.stopTime;

			// A null alarmCode throws here, and the catch then skips every alarm action for this
			// stop.
			String[] almCodes = stopPresenceRequest.alarmCode.split(",");
			if(almCodes[0] != null)
				amreq.AlarmCode = almCodes[0];

			registerAlarmMessage(amreq);

			// The done time is the stop time.
			Date alarmDoneDate = stopPresenceRequest.stopTime;

			final AlarmRequest ar = new AlarmRequest();
			ar.time = alarmDoneDate;
			ar.personnelId = stopPresenceRequest.personnelId;
			ar.phoneNumber = stopPresenceRequest.phoneNumber;
			ar.personnelId = stopPresenceRequest.personnelId;
			ar.personnelName = stopPresenceRequest.personnelName;
			ar.verificationMethod = stopPresenceRequest.startVerification;

			// Delayed so that the accepted action is sent before the done action
			runLater(() -> sendAlarmAccepted(ar, alarmId.toString(), stopPresenceRequest.startTime, department), 1000);

			// Uses the stop time as the done time and passes the stop reason, which sendAlarmDone
			// parses as a UUID.
			runLater(() -> sendAlarmDone(stopPresenceRequest.personnelId, stopPresenceRequest.phoneNumber, alarmDoneDate, stopPresenceRequest.reason, stopPresenceRequest.stopVerification, stopPresenceRequest.personnelName, alarmId.toString(), department), 2000);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}

		// Keyed by personId, not personnelId: stored codes for that person win over the codes sent
		// in the request.
		List<String> codes = getAlarmCodesForPerson(stopPresenceRequest.personId, stopPresenceRequest.alarmCode);

		// Overwrites the request's codes before the repository call, e.g. a person with stored
		// codes A1 and B2 gives "A1,B2".
		stopPresenceRequest.alarmCode = String.join(",", codes);

		boolean stopped = presenceRepository.presenceStop(stopPresenceRequest);

		// Allocations are freed only after the repository reports the stop took effect.
		if (stopped) {
			for (String alarmCode: codes) {
				alarmRepository.removeWlrAllocationByCode(alarmCode);
			}
		}
		return stopped;
	}

	public boolean presencePause(PausePresenceRequest pausePresenceRequest){
		return presenceRepository.presencePause(pausePresenceRequest);
	}

	public boolean presenceStart(StartPresenceRequest startPresenceRequest, String authToken, String department) {
		UUID alarmId = UUID.randomUUID();
		// Unlike presenceStop, this split is outside the try; a null alarmCode leaves the alarm
		// message without an alarm code.
		String[] splitalarmCodes = startPresenceRequest.alarmCode != null ? startPresenceRequest.alarmCode.split(",") : new String[1];

		try {
			AlarmMessageRequest amreq = new AlarmMessageRequest();
			if(splitalarmCodes[0] != null)
				amreq.AlarmCode = splitalarmCodes[0];
			amreq.AlarmType = 6;
			amreq.Received = startPresenceRequest.startTime;
			amreq.Protocol = PROTOCOL;
			amreq.AlarmId = alarmId.toString();

			registerAlarmMessage(amreq);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}

		// Built and scheduled outside the try, so the accepted and done actions are still sent
		// when registering the alarm message failed.
		final AlarmRequest ar = new AlarmRequest();
		ar.time = startPresenceRequest.startTime;
		ar.personnelId = startPresenceRequest.personnelId;
		ar.phoneNumber = startPresenceRequest.phoneNumber;
		ar.personnelId = startPresenceRequest.personnelId;
		ar.personnelName = startPresenceRequest.personnelName;
		ar.verificationMethod = startPresenceRequest.startVerification;

		// Delayed so that the accepted action is sent before the done action
		runLater(() -> sendAlarmAccepted(ar, alarmId.toString(), startPresenceRequest.startTime, department), 1000);

		// For a start, the done time equals the start time and no reason is given, so the done
		// action gets no reasonId.
		runLater(() -> sendAlarmDone(startPresenceRequest.personnelId, startPresenceRequest.phoneNumber, startPresenceRequest.startTime, null, startPresenceRequest.startVerification, startPresenceRequest.personnelName, alarmId.toString(), department), 2000);

		List<String> codes = getAlarmCodesForPerson(startPresenceRequest.personId, startPresenceRequest.alarmCode);

		startPresenceRequest.alarmCode = String.join(",", codes);

		boolean started = presenceRepository.presenceStart(startPresenceRequest, authToken);

		if (started) {
			for (String alarmCode: codes) {
				alarmRepository.removeWlrAllocationByCode(alarmCode);
			}
		}

		return started;
	}


	/**
	 * Example: the person is not found and the request has "A1, B2", which gives [A1, B2]. A null
	 * request value gives an empty list, so nothing is freed afterwards.
	 */
	private List<String> getAlarmCodesForPerson(String personId, String alarmCodesFromRequest) {
		PersonInfo person = presenceRepository.getPatientInfoById(personId);

		if (person != null)
			return person.getAlarmCodes();

		// fall back to the codes from the request when the person is not found
		if (alarmCodesFromRequest == null)
			return new ArrayList<>();

		// Arrays.asList gives a fixed-size list; replaceAll works on it because it only sets
		// elements in place.
		List<String> codes = Arrays.asList(alarmCodesFromRequest.split(","));
		codes.replaceAll(String::trim); // strip whitespaces just in case
		return codes;
	}

	private void registerAlarmMessage(AlarmMessageRequest amreq) {
		RegisterAlarmAction action = new RegisterAlarmAction();
		action.setData(amreq);

		// The TES connection flag is read when the wrapper is built. For the timed actions, that
		// is when the timer fires, not when the request arrived.
		ActionWrapper aw = new ActionWrapper(action, presenceRepository.hasTesConnection(), tesRest);
		aw.enqueue();
	}

	/**
	 * Runs on a timer thread, so the outer catch is the only place its failures are reported.
	 */
	private void sendAlarmDone(UUID personnelId, String phoneNumber, Date time, String reason, VerificationMethod vm, String personnelName, String alarmId, String department) {
		try {
			AlarmRequest ar = new AlarmRequest();
			ar.personnelId = personnelId;
			ar.phoneNumber = phoneNumber;
			ar.time = time;
			ar.verificationMethod = vm;
			ar.personnelName = personnelName;
			try {
				// A reason that is not a valid UUID is logged at debug level, and the done action
				// is still sent without a reasonId.
				if (reason != null && !reason.isEmpty()) {
					ar.reasonId = UUID.fromString(reason);
				}
			} catch (Exception e) {
				logger.debug(e.getMessage());
			}

			AlarmDoneAction action = new AlarmDoneAction();
			action.setDataWithDepartment(ar, alarmId, department);

			ActionWrapper aw = new ActionWrapper(action, presenceRepository.hasTesConnection(), tesRest);
			aw.enqueue();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	private void sendAlarmAccepted(AlarmRequest amreq, String alarmId, Date time, String department) {
		AlarmAcceptedAction action = new AlarmAcceptedAction();
		action.setDataWithDepartment(amreq, alarmId, department);

		ActionWrapper aw = new ActionWrapper(action, presenceRepository.hasTesConnection(), tesRest);
		aw.enqueue();
	}

	/**
	 * Runs the task once after the delay, on a timer thread that ends with the task.
	 */
	private static void runLater(Runnable task, long delayMillis) {
		// Each call gets its own Timer thread. Cancelling in finally ends that thread even when
		// the task throws.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					timer.cancel();
				}
			}
		}, delayMillis);
	}
}
