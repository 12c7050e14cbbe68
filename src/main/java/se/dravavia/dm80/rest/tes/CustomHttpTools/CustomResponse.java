/*
 * Holds an HTTP status code and raw body and classifies them as a server error (500 to 599
 * inclusive), a plain 200, or a body carrying a "NotRegistered" error.
 */
package se.dravavia.dm80.rest.tes.CustomHttpTools;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class CustomResponse {


    private static final String NOT_REGISTERED = "NotRegistered";

    private   final int statusCode;
    private   final String body;

    public CustomResponse(int code, String body) {
        this.statusCode = code;
        this.body = body;
    }

    public int  get_statusCode() {
        return statusCode;
    }

    public String  get_body() {
        return body;
    }

    /**
     * 500 - 599
     * @return true if the status code is a server error
     */
    public boolean isServerError() {
        return 500 <= get_statusCode() && get_statusCode() <= 599;
    }

    /**
     * Only exactly 200 counts as ok, so 201 or 204 return false.
     */
    public boolean isOk(){
        return get_statusCode() == 200;
    }

    public boolean isNotRegistered() {
        try {
            Gson gson = new Gson();
            JsonElement e = gson.fromJson(body, JsonElement.class);
            // Expects a body shaped like {"results":[{"error":"NotRegistered"}]} and checks only
            // the first result; a missing key, a non-JSON body or a wrong type throws and falls to
            // the catch, which gives false.
            String error = e.getAsJsonObject().get("results").getAsJsonArray().get(0).getAsJsonObject().get("error").getAsString();
            return NOT_REGISTERED.equals(error);
        } catch(Exception ex) {
            return false;
        }
    }

}
