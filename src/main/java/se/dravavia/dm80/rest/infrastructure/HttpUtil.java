/*
 * Static helpers for reading request headers and building a 401 reply; getAuthToken and
 * getDepartment both work on the header map getHeaders produces.
 */
package se.dravavia.dm80.rest.infrastructure;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class HttpUtil {
    public static final String UNAUTHORIZED_JSON = "{\"name\":\"BadCredentials\",\"statusCode\":401}";

    /**
     * Keeps one value per header name, since getHeader returns only the first value of a repeated
     * header.
     */
    public static Map<String, String> getHeaders(HttpServletRequest httpRequest) {
        //noinspection StaticPseudoFunctionalStyleMethod
        return Collections.list(httpRequest.getHeaderNames())
                .stream()
                .collect(Collectors.toMap(Function.identity(), httpRequest::getHeader));
    }

    public static String getAuthToken(HttpServletRequest request) {
        return getAuthToken(getHeaders(request));
    }

    public static String getAuthToken(Map<String, String> headers) {
        String authorization = headers.get("Authorization");
        // Strips every case-insensitive "bearer " match, e.g. "Bearer abc123" gives "abc123"; null
        // when the header is missing.
        return authorization == null ? null : authorization.replaceAll("(?i)bearer ", "");
    }

    public static Response getUnAuthorisedResponse() {
        return Response.status(Response.Status.UNAUTHORIZED).entity(UNAUTHORIZED_JSON).build();
    }

    public static String getDepartment(Map<String, String> headers) {
        // Returns null when no department header was sent.
        return headers.get("department");
    }
}
