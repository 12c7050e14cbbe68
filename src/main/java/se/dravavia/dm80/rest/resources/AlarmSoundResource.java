/*
 * Lets clients read and change a user's alarm signal and per-priority alarm sounds, keyed by the
 * user's uuid, through AlarmSoundService. Path and body annotations validate input before a
 * handler runs, so the state must be "on" or "off" and the priority one of priority1 to priority4.
 * Sound settings come in two body formats, AlarmSound and AlarmSoundV2, and the v2 form sits under
 * a /v2 prefix. State-changing endpoints answer with an empty JSON object.
 */
package se.dravavia.dm80.rest.resources;

import io.dropwizard.validation.OneOf;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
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

import se.dravavia.dm80.rest.data.AlarmSound;
import se.dravavia.dm80.rest.data.AlarmSoundV2;
import se.dravavia.dm80.rest.services.AlarmSoundService;

@Path("/alarmsound")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AlarmSoundResource {

    private final AlarmSoundService alarmSoundService;

    public AlarmSoundResource(AlarmSoundService alarmSoundService) {

        this.alarmSoundService = alarmSoundService;
    }

    @GET
    @Path("/{userUuid}/alarmsignal/{state}")
    public Response setAlarmSignalOn(@PathParam("userUuid")  @NotEmpty String userUuid,
                                    @PathParam("state") @NotEmpty @OneOf(value={"on", "off"}) String state){
        // Translate string state into boolean
        alarmSoundService.setAlarmSignal(userUuid, state.equals("on"));

        return Response.ok("{}").build();
    }

    @POST
    @Path("/{userUuid}/{priorityType}")
    public Response setAlarmSoundV1(@PathParam("userUuid") @NotEmpty String userUuid,
                                  @PathParam("priorityType") @NotEmpty @OneOf(value={"priority1", "priority2", "priority3", "priority4"}) String priorityType,
                                  @Valid AlarmSound alarmSound) {

        alarmSoundService.setAlarmSound(userUuid, priorityType, alarmSound);
        return Response.ok("{}").build();
    }


    @POST
    @Path("/v2/{userUuid}/{priorityType}")
    public Response setAlarmSoundV2(@PathParam("userUuid") @NotEmpty String userUuid,
                                 @PathParam("priorityType") @NotEmpty @OneOf(value={"priority1", "priority2", "priority3", "priority4"}) String priorityType,
                                 @Valid AlarmSoundV2 alarmSound) {

        // The same service method name is called with the V2 body type, so the overload chosen
        // depends on the body class.
        alarmSoundService.setAlarmSound(userUuid, priorityType, alarmSound);
        return Response.ok("{}").build();
    }

    @GET
    @Path("/{userUuid}")
    public Response getAlarmSound(@PathParam("userUuid") @NotEmpty String userUuid ) {

        // The settings object is serialized by the registered JSON provider.
        return Response.ok(alarmSoundService.getAlarmSoundSettings(userUuid)).build();

    }

    @Context
    protected HttpServletRequest httpRequest;

}
