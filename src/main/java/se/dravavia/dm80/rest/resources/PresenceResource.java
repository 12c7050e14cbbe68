/*
 * Serves the JSON endpoints under /presence that start, stop and pause a presence through
 * PresenceService. Each endpoint first checks that the request's auth token belongs to a logged-in
 * user and answers unauthorised if it does not. Start and stop also read the department from the
 * request headers and pass it to the service. A true result from the service gives 200 with the
 * body "{}", and a false result gives 400 with no body.
 */
package se.dravavia.dm80.rest.resources;

import static javax.ws.rs.core.Response.ok;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getUnAuthorisedResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.services.PresenceService;
import se.dravavia.dm80.rest.tes.requests.PausePresenceRequest;
import se.dravavia.dm80.rest.tes.requests.StartPresenceRequest;
import se.dravavia.dm80.rest.tes.requests.StopPresenceRequest;

/**
 * REST basepath: /presence
 */
@Path("/presence")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PresenceResource {

    private final PresenceService presenceService;
    @Context protected HttpServletRequest httpRequest;

    public PresenceResource(final PresenceService presenceService) {
        this.presenceService = presenceService;
    }

    /**
     * The presence is stored for the device of the logged in user; the department header goes to
     * TES with the accepted and done actions.
     */
    @POST
    @Path("/start")
    public Response presenceStart(final StartPresenceRequest request) {
        // The token is read once because start needs it twice: for the login check and again in
        // presenceStart, which stop and pause do not get.
        final String authToken = HttpUtil.getAuthToken(httpRequest);

        // The login check comes before the headers are read, so a caller who is not logged in
        // never reaches the service's presence methods.
        if ( ! presenceService.isUserLoggedIn(authToken) ) {
            return getUnAuthorisedResponse();
        }

        final String department = HttpUtil.getDepartment(HttpUtil.getHeaders(httpRequest));
        if ( presenceService.presenceStart(request, authToken, department) ) {
            return ok("{}").build();
        }
        // Any false from the service becomes 400, so the client cannot tell one kind of failure
        // from another.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @POST
    @Path("/stop")
    public Response presenceStop(final StopPresenceRequest request) {
        if ( ! presenceService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }

        final String department = HttpUtil.getDepartment(HttpUtil.getHeaders(httpRequest));
        if ( presenceService.presenceStop(request, department) ) {
            return ok("{}").build();
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @POST
    @Path("/pause")
    public Response presencePause(final PausePresenceRequest request) {
        if ( ! presenceService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }

        // Pause gets only the request body, without the token or the department.
        if ( presenceService.presencePause(request) ) {
            return ok("{}").build();
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }
}
