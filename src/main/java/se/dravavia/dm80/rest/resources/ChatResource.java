/*
 * Serves the /chat endpoints for posting a message, listing messages between a user and a
 * colleague, and marking messages as seen. Every endpoint checks the caller's auth token through
 * ChatService before doing anything else. Lists are serialised here with a Gson instance that uses
 * a fixed date pattern, while request bodies are bound by JAX-RS.
 */
package se.dravavia.dm80.rest.resources;

import static javax.ws.rs.core.Response.ok;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getUnAuthorisedResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.services.ChatService;
import se.dravavia.dm80.rest.tes.requests.ChatMessage;
import se.dravavia.dm80.rest.tes.requests.SeenChatMessage;

/**
 * REST basepath: /chat
 */
@Path("/chat")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ChatResource {

    /**
     * Date fields in the message list are written with a literal T between date and time and a
     * numeric zone offset.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    private final ChatService chatService;
    @Context protected HttpServletRequest httpRequest;

    public ChatResource(final ChatService chatService) {
        this.chatService = chatService;
    }

    @POST
    @Path("/message")
    public Response newMessage(final ChatMessage chatMessage) {
        if ( ! chatService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }
        chatService.handleNewMessage(chatMessage);
        return ok("{}").build();
    }

    @GET
    @Path("/messagesList")
    public Response messagesList(
        @QueryParam("userId") final String userId, @QueryParam("colleagueId") final String colleagueId,
        @QueryParam("lastMessageSeq") final int lastMessageSeq, @QueryParam("onlyUnseen") final boolean onlyUnseen) {

        if ( ! chatService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }

        // The service result is turned into a JSON string here, so the output depends on the date
        // pattern above.
        return ok(gson.toJson(chatService.getMessagesList(userId, colleagueId, lastMessageSeq, onlyUnseen))).build();
    }


    /**
     * This overloads the name messagesList, but JAX-RS routes by path and HTTP method, so it
     * serves POST /chat/seenMessages.
     */
    @POST
    @Path("/seenMessages")
    public Response messagesList(final SeenChatMessage seenChatMessage) {
        if ( ! chatService.isUserLoggedIn(HttpUtil.getAuthToken(httpRequest)) ) {
            return getUnAuthorisedResponse();
        }
        chatService.setSeenMessages(seenChatMessage);
        // Answers with an empty JSON object once the seen state has been handed to the service.
        return ok("{}").build();
    }

}
