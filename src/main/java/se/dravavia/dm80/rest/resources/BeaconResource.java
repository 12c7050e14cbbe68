/*
 * Receives battery levels reported for beacons at /beacon/battery and stores them through
 * BeaconService. The caller's auth token is checked before anything is saved, and success returns
 * an empty JSON object.
 */
package se.dravavia.dm80.rest.resources;

import static javax.ws.rs.core.Response.ok;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getUnAuthorisedResponse;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import se.dravavia.dm80.rest.data.BeaconBattery;
import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.services.BeaconService;

/**
 * REST basepath: /beacon
 */
@Path("/beacon")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class BeaconResource {

    private final BeaconService beaconService;
    @Context protected HttpServletRequest httpRequest;

    public BeaconResource(final BeaconService beaconService) {
        this.beaconService = beaconService;
    }

    @POST
    @Path("/battery")
    public Response registerBatteryStatus(final List<BeaconBattery> batteries) {

        // The login check comes first, so a rejected call stores none of the submitted levels.
        if ( ! beaconService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }

        beaconService.saveBatteryLevels(batteries);
        // An empty JSON object is returned rather than no body, so clients that parse JSON get
        // valid input.
        return ok("{}").build();
    }
}
