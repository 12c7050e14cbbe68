/*
 * Exposes the login variants and logout as JSON endpoints at the root path. Each login method
 * passes its request body to AuthenticationService and turns the returned CustomResponse status
 * and body into a JAX-RS Response. Logout reads the caller's auth token once and checks it against
 * two kinds of session: a regular session first, then an SSN session. The injected
 * HttpServletRequest is the source of the token and headers in every method.
 */
package se.dravavia.dm80.rest.resources;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getAuthToken;
import static se.dravavia.dm80.rest.infrastructure.HttpUtil.getUnAuthorisedResponse;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.services.AuthenticationService;
import se.dravavia.dm80.rest.tes.CustomHttpTools.CustomResponse;
import se.dravavia.dm80.rest.tes.requests.FederatedLoginRequest;
import se.dravavia.dm80.rest.tes.requests.LoginRequest;
import se.dravavia.dm80.rest.tes.requests.SsnLoginRequest;

/**
 * REST basepath: /
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthenticationResource {

    /**
     * Supplied through the constructor, so the resource itself only routes requests and maps
     * results.
     */
    private final AuthenticationService authService;
    /**
     * Injected per request by JAX-RS and read through HttpUtil for the auth token and headers.
     */
    @Context protected HttpServletRequest httpRequest;

    public AuthenticationResource(final AuthenticationService authService) {
        this.authService = authService;
    }

    @POST
    @Path("login")
    public Response login(final LoginRequest request) {
        final CustomResponse response = authService.handleLogin(request, HttpUtil.getHeaders(httpRequest));
        // Any status other than 200 is passed through with the service's body, so error details
        // reach the client unchanged.
        if ( response.get_statusCode() != 200 ) {
            return Response.status(response.get_statusCode()).entity(response.get_body()).build();
        } else {
            return Response.ok(response.get_body()).build();
        }
    }

    @POST
    @Path("adminLogin")
    public Response adminLogin(final LoginRequest request) {
        final CustomResponse response = authService.handleAdminLogin(request, HttpUtil.getHeaders(httpRequest));
        // Same mapping as login, written with the enum constant, whose code is 200.
        if ( response.get_statusCode() != Response.Status.OK.getStatusCode() ) {
            return Response.status(response.get_statusCode()).entity(response.get_body()).build();
        } else {
            return Response.ok(response.get_body()).build();
        }
    }

    @POST
    @Path("federatedLogin")
    public Response federatedLogin(final FederatedLoginRequest request) {
        // Unlike the other logins, no request headers are passed, so the service works from the
        // request body alone.
        final CustomResponse response = authService.handleFederatedLogin(request);
        if ( response.get_statusCode() != 200 ) {
            return Response.status(response.get_statusCode()).entity(response.get_body()).build();
        } else {
            return Response.ok(response.get_body()).build();
        }
    }

    /**
     * No body is expected in the output of the response
     *
     * @return Response
     */
    @GET
    @Path("logout")
    public Response logout() {
        // Read once and reused, because the same token is tested against both session kinds below.
        final String authToken = getAuthToken(httpRequest);

        // Regular sessions are checked first, so a token that both checks accept takes this branch
        // and never reaches the SSN branch.
        if ( authService.isUserLoggedIn(authToken) ) {
            // Logout is given the full header set, not just the token, and a false result becomes
            // 400 with an empty body.
            final boolean response = authService.handleLogout(HttpUtil.getHeaders(httpRequest));

            if ( response ) {
                return Response.ok().build();
            } else {
                return Response.status(BAD_REQUEST).build();
            }

        } else if ( authService.isSsnUserLoggedIn(authToken) ) {
            // SSN sessions end by removing the token directly, and a failed removal becomes 400.
            if ( authService.removeSsnToken(authToken) ) {
                return Response.ok().build();
            } else {
                return Response.status(BAD_REQUEST).build();
            }

        } else {
            // Reached when neither session kind recognises the token, including when the token
            // header is absent.
            return getUnAuthorisedResponse();
        }
    }

    @POST
    @Path("ssnLogin")
    public Response ssnLogin(final SsnLoginRequest request) {
        final Optional<CustomResponse> response = authService.getSsnLoginReponse(request);

        // An empty Optional means the SSN login produced no response and is treated as
        // unauthorised.
        if ( response.isPresent() ) {
            final CustomResponse customResponse = response.get();
            // The service's status is used as is, even for 200, together with its body.
            return Response.status(customResponse.get_statusCode()).entity(customResponse.get_body()).build();
        }

        return getUnAuthorisedResponse();
    }
}
