/*
 * A JAX-RS resource under /alarms that takes and returns JSON and hands each request to
 * AlarmService. Service results become HTTP status codes: true or a value gives 200, and false or
 * null gives 400 or 404. Many endpoints first check the request's auth token through HttpUtil and
 * return its unauthorised response if the check fails. Several endpoints overwrite the request
 * time with server time before the service call. Accepts run one at a time on each instance
 * because they share a lock, and the JSON bodies are built with a Gson set to a fixed date format.
 */
package se.dravavia.dm80.rest.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getHeaders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.hibernate.validator.constraints.NotEmpty;

import se.dravavia.dm80.common.restalarm.RestAlarmDto;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.rest.data.AssistanceAlarm;
import se.dravavia.dm80.rest.data.EmergencyAlarm;
import se.dravavia.dm80.rest.data.PositionDto;
import se.dravavia.dm80.rest.data.RaiseAlarmDto;
import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.services.AlarmService;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.requests.AlarmForwardRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmRequest;
import se.dravavia.dm80.rest.tes.responses.AdminAlarmViewModel;
import se.dravavia.dm80.rest.tes.responses.AlarmTakenResponse;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel;

@Path("/alarms")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class AlarmResource {
	private final AlarmService alarmService;
	private final Gson gson;
	/**
	 * Each instance has its own lock, so it only serialises accepts handled by that instance.
	 */
	private Object acceptAlarmLock = new Object();

	/**
	 * JAX-RS injects the current request here, and the resource reads headers and the auth token
	 * from it.
	 */
	@Context
	protected HttpServletRequest httpRequest;

	public AlarmResource(AlarmService alarmService) {
		this.alarmService = alarmService;
		// Dates are written to the second, with a numeric zone offset such as +0100.
		gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
				.create();
	}

	@GET
	@Path("/departments")
	public Response getDepartmentsWithAlarmModule() {
		return Response.ok(gson.toJson(alarmService.getDepartmentsWithAlarmModule())).build();
	}

	@POST
	@Path("")
	public Response registerAlarm(AlarmMessageRequest alarmMessageRequest){
		// The service gives only true or false, so any failure becomes a 400 with no body.
		if(alarmService.registerAlarm(alarmMessageRequest)){
			return Response.ok().build();
		}

		return Response.status(BAD_REQUEST).build();
	}

	@POST
	@Path("/{alarmId}/rejected")
	public Response registerAlarmRejected(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest){
		if(alarmService.registerAlarmRejected(alarmId, alarmRequest)){
			return Response.ok().build();
		}else{
			return Response.status(BAD_REQUEST).build();
		}
	}

	@POST
	@Path("/{alarmId}/accepted")
	public Response registerAlarmAccepted(@PathParam("alarmId") @NotEmpty  String alarmId, AlarmRequest alarmRequest) {
		AlarmViewModel alarm;

		// The time stamp and the service call share the lock, so two accepts on this instance
		// never run the service call at the same time.
		synchronized (acceptAlarmLock) {
			// Any time the client sent is replaced with server time.
			alarmRequest.time = Calendar.getInstance().getTime();
			// The department comes from the request headers through HttpUtil.
			alarm = alarmService.registerAlarmAccepted(alarmId, alarmRequest, HttpUtil.getDepartment(getHeaders(httpRequest)));
		}

		// A null alarm means the service found nothing for this id, so the response is 404.
		if (alarm == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		AlarmTakenResponse alarmTakenBy = new AlarmTakenResponse();

		// If the alarm is already taken, status is false and takenBy names the response person.
		// Otherwise status is true and takenBy stays null, which Gson leaves out by default,
		// giving {"status":true}.
		if(alarm.isTaken()) {
			alarmTakenBy.status = false;
			alarmTakenBy.takenBy =  alarm.getResponsePerson();
		} else {
			alarmTakenBy.status = true;
		}

		return Response.ok().entity(gson.toJson(alarmTakenBy)).build();
	}

	@POST
	@Path("/{alarmId}/callended")
	public Response registerCallEnded(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest){
		// The service is given server time, not the time the client sent.
		alarmRequest.time = Calendar.getInstance().getTime();
		if(alarmService.registerCallEnded(alarmId, alarmRequest)){
			return Response.ok().build();
		}
		return Response.status(BAD_REQUEST).build();
	}

	@POST
	@Path("/{alarmId}/done")
	public Response registerAlarmAsDone(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest){

		alarmRequest.time = Calendar.getInstance().getTime();
		// Marking an alarm done also needs the department taken from the headers.
		if(alarmService.registerAlarmDone(alarmId, alarmRequest, HttpUtil.getDepartment(getHeaders(httpRequest)))){
			return Response.ok().build();
		}else{
			return Response.status(BAD_REQUEST).build();
		}
	}

	@POST
	@Path("/{alarmId}/forward")
	public Response forwardAlarm(@PathParam("alarmId") String alarmId, AlarmForwardRequest alarmForwardRequest) {
		if(alarmService.forwardAlarm(alarmId, alarmForwardRequest)){
			return Response.ok().build();
		}
		return Response.status(BAD_REQUEST).build();
	}

	@GET
	@Path("/list")
	public Response getListOfAlarms(){
		// The token is passed on, so the service decides which alarms this caller gets.
		List<AlarmViewModel> alarmResponses = alarmService.getListOfAlarms(HttpUtil.getAuthToken(httpRequest));
		return Response.ok( gson.toJson(alarmResponses)).build();
	}

	@GET
	@Path("/all")
	public Response getListOfAllAlarms(){
		String token = HttpUtil.getAuthToken(httpRequest);
		// Only admin tokens get the full list, and anyone else gets the unauthorised response.
		if (! alarmService.isAdmin(token)) {
			return HttpUtil.getUnAuthorisedResponse();
		}
		List<AdminAlarmViewModel> alarmResponses = alarmService.getListOfAllAlarms(token);
		return Response.ok( gson.toJson(alarmResponses)).build();
	}

	@GET
	@Path("/{username}")
	public Response getAlarmsByUsername(@PathParam("username") String username){
		String authToken = HttpUtil.getAuthToken(httpRequest);

		if (! alarmService.isUserLoggedIn(authToken)) {
			return HttpUtil.getUnAuthorisedResponse();
		}

		// This service result is not passed through gson, so the JAX-RS entity provider serialises
		// it.
		return Response.ok(alarmService.getAlarms(username)).build();
	}

	@POST
	@Path("/{alarmId}/ack")
	public Response registerEmergencyDone(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest){
		alarmRequest.time = Calendar.getInstance().getTime();
		// The ack path records the emergency alarm as accepted, stamped with server time.
		if(alarmService.registerAcceptedEmergencyAlarmInRepository(alarmId, alarmRequest)){
			return Response.ok().build();
		}else{
			return Response.status(BAD_REQUEST).build();
		}
	}

	@POST
	@Path("/{personnelId}/alarmdepartments")
	public Response registerAlarmDepartments(@PathParam("personnelId") String personnelId,
											 List<String> departmentIds) {
		// Any logged-in token passes this check.
		String authToken = HttpUtil.getAuthToken(httpRequest);

		if (! alarmService.isUserLoggedIn(authToken)) {
			return HttpUtil.getUnAuthorisedResponse();
		}

		alarmService.registerAlarmDepartment(personnelId, departmentIds);
		return Response.ok().build();
	}

	@POST
	@Path("/emergency")
	public Response registerEmergency(EmergencyAlarm emergencyAlarm){
		String authToken = HttpUtil.getAuthToken(httpRequest);

		if (! alarmService.isUserLoggedIn(authToken)) {
			return HttpUtil.getUnAuthorisedResponse();
		}

		alarmService.triggerEmergencyAlarm(emergencyAlarm);
		// The body is an empty JSON object, not an empty response, so clients can still parse
		// JSON.
		return Response.ok("{}").build();
	}

	@POST
	@Path("/assistance")
	public Response registerAssistance(AssistanceAlarm assistanceAlarm){
		String authToken = HttpUtil.getAuthToken(httpRequest);

		if (! alarmService.isUserLoggedIn(authToken)) {
			return HttpUtil.getUnAuthorisedResponse();
		}

		alarmService.triggerAssistanceAlarm(assistanceAlarm);
		return Response.ok("{}").build();
	}

	@POST
	@Path("/submitalarm")
	public Response submitRestAlarm(RestAlarmDto restAlarm){
		String authToken = HttpUtil.getAuthToken(httpRequest);

		// The check runs in order. A REST API token passes at once. Otherwise the token is looked
		// up as a person's SSN token: a person whose codes include the alarm code passes, a person
		// without that code gets a 400, and no person at all gets the unauthorised response.
		boolean isAuthorized = alarmService.restApiTokenExists(authToken);
		Optional<PersonInfo> personInfo = Optional.empty();

		if (!isAuthorized) {
			personInfo = alarmService.findPersonInfoBySsnToken(authToken);
			if (personInfo.isPresent()) {
				List<String> alarmCodes = personInfo.get().getAlarmCodes();
				// String.valueOf turns the submitted code into text before matching, so a code
				// 1234 matches the stored "1234".
				boolean allowedAlarmCode = alarmCodes.stream().filter(alarmCode -> String.valueOf(restAlarm.alarmCode)
						.equals(alarmCode))
						.count() > 0;

				if (allowedAlarmCode) {
					isAuthorized = true;
				} else {
					return Response.status(BAD_REQUEST).build();
				}
			}
		}

		// A present person has already either passed or returned 400, so this only catches a token
		// that matched nothing.
		if (!isAuthorized && !personInfo.isPresent()) {
			return HttpUtil.getUnAuthorisedResponse();
		}

		String alarmId = alarmService.submitRestAlarm(restAlarm);

		// A null or empty id gives 400. Otherwise the id is sent as a JSON string, in quotes.
		if(!StringUtils.isNullOrEmpty(alarmId)) {
			return Response.ok(gson.toJson(alarmId)).build();
		} else{
			return Response.status(BAD_REQUEST).build();
		}
	}

	@POST
	@Path("/v1/submitalarm")
	public Response submitV1RestAlarm(RaiseAlarmDto restAlarm){
		String authToken = HttpUtil.getAuthToken(httpRequest);

		// Unlike the older submit endpoint, v1 has no fallback to a person token.
		boolean isAuthorized = alarmService.restApiTokenExists(authToken);

		if (!isAuthorized) {
			return HttpUtil.getUnAuthorisedResponse();
		}

		// The service result is not checked, so once the token passes, the response is 200
		// whenever the call returns normally.
		alarmService.submitV1RestAlarm(restAlarm);

		return Response.ok().build();
		}

	@PUT
	@Path("/v1/submitalarm/{alarmId}")
	public Response updateAlarmPosition(@PathParam("alarmId") String alarmId, PositionDto position){
		String authToken = HttpUtil.getAuthToken(httpRequest);

		boolean isAuthorized = alarmService.restApiTokenExists(authToken);

		if (!isAuthorized) {
			return HttpUtil.getUnAuthorisedResponse();
		}

		// A false result becomes 404, so it is read as an unknown alarm id.
		if(alarmService.updateAlarmPosition(alarmId, position)){
					return Response.ok().build();
		}

		return Response.status(Response.Status.NOT_FOUND).build();
	}
}
