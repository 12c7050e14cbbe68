/*
 * Exposes the alarm workflow as JSON endpoints under /alarms and hands nearly all work to
 * AlarmService. Alarms are registered, then accepted, rejected, forwarded, ended and marked done
 * by id, and emergency and assistance alarms are triggered directly. Most state-changing endpoints
 * map the service's boolean result to 200 or 400. Several handlers read the auth token or
 * department from the injected httpRequest. Accepting an alarm is serialized on a shared lock so
 * competing responders are handled one at a time.
 */
package se.dravavia.dm80.rest.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hibernate.validator.constraints.NotEmpty;

import se.dravavia.dm80.common.restalarm.RestAlarmDto;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.rest.data.AssistanceAlarm;
import se.dravavia.dm80.rest.data.EmergencyAlarm;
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
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AlarmResource {

    private final AlarmService alarmService;
    /**
     * Serializes most response bodies so that dates use the pattern set in the constructor,
     * including a numeric zone offset.
     */
    private final Gson gson;

    //Lock for synchronizing alarm acceptance
    private Object acceptAlarmLock = new Object();

    public AlarmResource(AlarmService alarmService) {
        this.alarmService = alarmService;
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    }

    @GET
    @Path("/departments")
    public Response getDepartmentsWithAlarmModule(){
        return Response.ok(gson.toJson(alarmService.getDepartmentsWithAlarmModule())).build();
    }

    @POST
    @Path("")
    public Response registerAlarm(AlarmMessageRequest alarmMessageRequest) {

        boolean result = alarmService.registerAlarm(alarmMessageRequest);

        if (result) {
            return Response.ok().build();
        }
        else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @POST
    @Path("/{alarmId}/rejected")
    public Response registerAlarmRejected(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest){

        boolean result = alarmService.registerAlarmRejected(alarmId, alarmRequest);

        if(result){
            return Response.ok().build();
        }
        else{
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }


    @POST
    @Path("/{alarmId}/accepted")
    public Response registerAlarmAccepted(@PathParam("alarmId") @NotEmpty String alarmId, AlarmRequest alarmRequest){

        AlarmViewModel alarm;

        // The time is stamped inside the lock, so the order of recorded accept times matches the
        // order in which the service handles the requests. The department comes from the request
        // headers and is passed along with the accept.
        synchronized (acceptAlarmLock) {
            alarmRequest.time = Calendar.getInstance().getTime();
            alarm = alarmService.registerAlarmAccepted(alarmId, alarmRequest, HttpUtil.getDepartment(HttpUtil.getHeaders(httpRequest)));
        }

        // A null result from the service becomes 404, not the 400 used by the other endpoints.
        if(alarm == null)
            return Response.status(Response.Status.NOT_FOUND).build();

        AlarmTakenResponse response = new AlarmTakenResponse();

        // If the returned alarm reports isTaken, status is false and takenBy names its response
        // person. Otherwise status is true.
        if (alarm.isTaken()) {
            response.status = false;
            response.takenBy = alarm.getResponsePerson();
        }
        else {
            response.status = true;
        }

        return Response.ok().entity(gson.toJson(response)).build();
    }

    @POST
    @Path("/{alarmId}/callended")
    public Response registerCallEnded(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest) {

        // The call-ended, done and ack endpoints overwrite any client-sent time with the server
        // clock before calling the service.
        alarmRequest.time = Calendar.getInstance().getTime();
        boolean result = alarmService.registerCallEnded(alarmId, alarmRequest);

        if(result){
            return Response.ok().build();
        }
        else{
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @POST
    @Path("/{alarmId}/done")
    public Response registerAlarmAsDone(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest){
        alarmRequest.time = Calendar.getInstance().getTime();

        boolean result = alarmService.registerAlarmDone(alarmId, alarmRequest, HttpUtil.getDepartment(HttpUtil.getHeaders(httpRequest)));

        if(result){
            return Response.ok().build();
        }
        else{
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @POST
    @Path("/{alarmId}/forward")
    public Response forwardAlarm(@PathParam("alarmId") String alarmId, AlarmForwardRequest alarmForwardRequest){
        boolean result = alarmService.forwardAlarm(alarmId, alarmForwardRequest);

        if(result){
            return Response.ok().build();
        }
        else{
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @GET
    @Path("/list")
    public Response getListOfAlarms(){

        String authToken = HttpUtil.getAuthToken(httpRequest);
        List<AlarmViewModel> alarmResponses = alarmService.getListOfAlarms(authToken);

        return (Response.ok(gson.toJson(alarmResponses))).build();
    }

    @GET
    @Path("/all")
    public Response getListOfAllAlarms(){

        String authToken = HttpUtil.getAuthToken(httpRequest);
        // The admin check runs before any listing, so non-admin tokens get the unauthorised
        // response and no data.
        if(!alarmService.isAdmin(authToken))
            return HttpUtil.getUnAuthorisedResponse();

        List<AdminAlarmViewModel> alarmResponses = alarmService.getListOfAllAlarms(authToken);

        return (Response.ok(gson.toJson(alarmResponses))).build();
    }

    /**
     * JAX-RS prefers literal segments, so /list, /all and /departments reach their own handlers
     * rather than this template.
     */
    @GET
    @Path("/{username}")
    public Response getAlarmsByUsername(@PathParam("username") String username){
        // The result is handed to the JAX-RS entity provider rather than the Gson instance, so the
        // constructor's date pattern is not applied here.
        return Response.ok(alarmService.getAlarms(username)).build();
    }

    @POST
    @Path("/{alarmId}/ack")
    public Response registerEmergencyDone(@PathParam("alarmId") String alarmId, AlarmRequest alarmRequest) {
        alarmRequest.time = Calendar.getInstance().getTime();
        boolean result = alarmService.registerAcceptedEmergencyAlarmInRepository(alarmId, alarmRequest);

        if(result){
            return Response.ok().build();
        }
        else{
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

    }

    @POST
    @Path("/{personnelId}/alarmdepartments")
    public Response registerAlarmDepartments(@PathParam("personnelId") String personnelId, List<String> departments) {
        // Only a logged-in token is required. The personnelId in the path is passed to the service
        // as given.
        if(!alarmService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)))
            return HttpUtil.getUnAuthorisedResponse();
        alarmService.registerAlarmDepartment(personnelId, departments);
        return Response.ok().build();
    }

    @POST
    @Path("/emergency")
    public Response registerEmergency(EmergencyAlarm message) {
        if(!alarmService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)))
            return HttpUtil.getUnAuthorisedResponse();
        alarmService.triggerEmergencyAlarm(message);
        // An empty JSON object is returned rather than an empty body, so clients that parse JSON
        // get a valid document. The same applies to the assistance endpoint.
        return Response.ok("{}").build();
    }

    @POST
    @Path("/assistance")
    public Response registerAssistance(AssistanceAlarm message) {
        if(!alarmService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)))
            return HttpUtil.getUnAuthorisedResponse();
        alarmService.triggerAssistanceAlarm(message);
        return Response.ok("{}").build();
    }

    @POST
    @Path("/submitalarm")
    public Response submitRestAlarm(RestAlarmDto restAlarm) {
        // First in line - check REST API key
        String token = HttpUtil.getAuthToken(httpRequest);
        // The token is first tried as a REST API key. If it is one, no person lookup or alarm-code
        // check happens.
        boolean isTokenValid = alarmService.restApiTokenExists(token);
        Optional<PersonInfo> personInfo = Optional.empty();

        // If no valid REST API key exists, try to look for the token as a social security number instead
        if (!isTokenValid) {
            personInfo = alarmService.findPersonInfoBySsnToken(token);
            if (personInfo.isPresent()) {
                List<String> alarmCodes = personInfo.get().getAlarmCodes();
                // The numeric alarm code is compared as text against the person's codes. For
                // example, alarmCode 12 becomes "12", and against ["12", "30"] the count is 1, so
                // processing continues. Against ["30"] the count is 0 and the request gets 400.
                long matchingAlarmCodes = alarmCodes.stream().filter(code -> String.valueOf(restAlarm.alarmCode).equals(code)).count();
                if (matchingAlarmCodes <= 0) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
            }
        }

        // Lastly, if no valid REST API key or ssn token is found - return Unauthorized
        if (!isTokenValid && !personInfo.isPresent()) {
            return HttpUtil.getUnAuthorisedResponse();
        }

        String alarmId = alarmService.submitRestAlarm(restAlarm);
        // The id is sent through Gson, so the body is a quoted JSON string. A null or empty id
        // from the service becomes 400.
        if (!StringUtils.isNullOrEmpty(alarmId))
            return Response.ok(gson.toJson(alarmId)).build();
        else
            return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * The servlet request is injected by the container and used by handlers that need the auth
     * token or headers.
     */
    @Context
    protected HttpServletRequest httpRequest;

}
