/*
 * Groups miscellaneous root-path endpoints: push token and department registration, alarm reasons,
 * alarm log, colleague lists, ping variants and the API version. Access checks differ per
 * endpoint: some require a logged-in token, the admin colleague list requires an admin token, and
 * the rest make no check. The ping variants build on each other. The plain ping returns a fixed
 * healthy flag. The v2 and pushed pings also record a heartbeat and report the network type
 * through handlePingAndGetHealthyInfo. The scheduled ping requires login and adds the caller's
 * alarm list. All JSON bodies are written with one shared Gson instance.
 */
package se.dravavia.dm80.rest.resources;

import static javax.ws.rs.core.Response.ok;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getAuthToken;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getUnAuthorisedResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.services.AlarmService;
import se.dravavia.dm80.rest.services.DiverseService;
import se.dravavia.dm80.rest.tes.models.AlarmLog;
import se.dravavia.dm80.rest.tes.models.AlarmReasons;
import se.dravavia.dm80.rest.tes.models.ColleagueDto;
import se.dravavia.dm80.rest.tes.models.HealthyInfo;
import se.dravavia.dm80.rest.tes.models.RegisterDepartmentDTO;
import se.dravavia.dm80.rest.tes.requests.RegisterDepartmentRequest;
import se.dravavia.dm80.rest.tes.requests.RegisterTokenRequest;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel;
import se.dravavia.dm80.rest.tes.responses.ScheduledPingResponse;

/**
 * REST basepath: /
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DiverseResource {

    /**
     * Shared by every endpoint here, so each serialised date uses the same pattern with a literal
     * T and a numeric zone offset.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    private final DiverseService diverseService;
    private final AlarmService alarmService;
    @Context protected HttpServletRequest httpRequest;

    public DiverseResource(final DiverseService diverseService, final AlarmService alarmService) {
        this.diverseService = diverseService;
        this.alarmService = alarmService;
    }

    @POST
    @Path("registertoken")
    public Response registerToken(final RegisterTokenRequest request) {
        // The caller's auth token is passed along with the request so the push token can be linked
        // to it.
        diverseService.registerPushNotificationToken(request, HttpUtil.getAuthToken(httpRequest));
        return Response.ok().build();
    }

    @POST
    @Path("colleagues/department")
    public Response registerDepartment(final RegisterDepartmentRequest request) {
        // Version 1 passes no department name and returns an empty 200, discarding whatever the
        // service returns.
        diverseService.registerDepartment(request, HttpUtil.getHeaders(httpRequest), null);
        return Response.ok().build();
    }

    @POST
    @Path("v2/colleagues/department")
    public Response registerDepartment_v2(final RegisterDepartmentRequest request,
        @QueryParam("departmentName") final String departmentName) {
        // Version 2 passes the optional departmentName query value, which is null when absent, and
        // returns the service's result as JSON.
        final RegisterDepartmentDTO registerDepartmentDto =
            diverseService.registerDepartment(request, HttpUtil.getHeaders(httpRequest), departmentName);

        return ok(gson.toJson(registerDepartmentDto)).build();
    }

    @GET
    @Path("parameters/alarmreasons")
    public Response getAlarmReasons() {
        final AlarmReasons alarmReasons = diverseService.getAlarmReasons(HttpUtil.getHeaders(httpRequest));

        // The checks run in this order so that a null result or null list is caught before size is
        // read, and a missing, null or empty list becomes 404.
        if ( alarmReasons == null || alarmReasons.parameters == null || alarmReasons.parameters.size() <= 0 ) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return ok(gson.toJson(alarmReasons)).build();
    }

    @GET
    @Path("alarmlog")
    public Response getAlarmLog() {
        if ( ! diverseService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }

        final List<AlarmLog> alarmLogList = diverseService.getAlarmLog(HttpUtil.getHeaders(httpRequest));
        return ok(gson.toJson(alarmLogList)).build();
    }

    @GET
    @Path("adminColleagues")
    public Response getAdminColleagues() {
        // An admin check is used here instead of a login check, so an ordinary logged-in token is
        // refused.
        if ( ! diverseService.isAdmin(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }

        final List<ColleagueDto> colleaguesList = diverseService.getAdminColleauges(HttpUtil.getHeaders(httpRequest));
        return ok(gson.toJson(colleaguesList)).build();
    }

    @GET
    @Path("colleagues")
    public Response getColleagues() {
        if ( ! diverseService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }

        // The department comes from the request headers and decides which colleague list is
        // fetched.
        final String department = HttpUtil.getDepartment(HttpUtil.getHeaders(httpRequest));
        List<ColleagueDto> colleaguesList;

        // With no department, the all-colleagues feature must be enabled. Otherwise the caller is
        // refused, even though logged in.
        if ( department == null && ! diverseService.hasGetAllColleagueFeature() ) {
            return getUnAuthorisedResponse();
        }
        // No department with the feature enabled returns every colleague. With a department, the
        // service's department-based list is returned.
        if ( department == null ) {
            colleaguesList = diverseService.getAllColleagues(HttpUtil.getHeaders(httpRequest));
        } else {
            colleaguesList = diverseService.getColleagues(HttpUtil.getHeaders(httpRequest));
        }

        return ok(gson.toJson(colleaguesList)).build();
    }

    @GET
    @Path("{a:dm80ping|ping}")
    public Response ping() {
        final HealthyInfo info = new HealthyInfo();
        info.healthy = "true";
        return ok(gson.toJson(info)).build();
    }

    @GET
    @Path("v2/dm80ping")
    public Response pingV2() {
        final HealthyInfo info = handlePingAndGetHealthyInfo();
        return ok(gson.toJson(info)).build();
    }

    @GET
    @Path("dm80apiversion")
    public Response dm80ApiVersion() {
        // Serialises the number 1, so the body is the bare JSON value 1.
        return ok(gson.toJson(1)).build();
    }

    /**
     * Shared by the v2, pushed and scheduled pings so that they record the heartbeat and build the
     * healthy info the same way.
     */
    @NotNull
    private HealthyInfo handlePingAndGetHealthyInfo() {
        // The heartbeat is recorded only when request headers are present. Otherwise only the
        // healthy info is built.
        if ( HttpUtil.getHeaders(httpRequest) != null ) {
            diverseService.updateHeartBeatStatus(HttpUtil.getAuthToken(httpRequest));
        }

        final HealthyInfo info = new HealthyInfo();
        info.healthy = "true";
        info.networkType = diverseService.getNetworkType();
        return info;
    }

    @GET
    @Path("v3/dm80pingScheduled")
    public Response scheduledPing() {
        if ( ! diverseService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest))) {
            return getUnAuthorisedResponse();
        }

        final HealthyInfo info = handlePingAndGetHealthyInfo();
        // The token is read again from the request, and the alarm list returned is the one for
        // that token.
        final List<AlarmViewModel> alarmResponses = alarmService.getListOfAlarms(getAuthToken(httpRequest));
        // Combines the health info and the alarms, so a scheduled poll gets both in a single
        // response.
        final ScheduledPingResponse scheduledPingResponse = new ScheduledPingResponse(info, alarmResponses);
        return ok(gson.toJson(scheduledPingResponse)).build();
    }

    @GET
    @Path("v3/dm80pingPushed")
    public Response pushedPing() {
        // Needs no login, unlike the scheduled ping, but still records a heartbeat when headers
        // are present.
        final HealthyInfo info = handlePingAndGetHealthyInfo();
        return ok(gson.toJson(info)).build();
    }
}
