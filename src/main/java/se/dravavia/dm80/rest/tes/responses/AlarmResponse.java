/*
 * Public-field result holding a numeric status code, an alarm UUID and a message.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class AlarmResponse {
    public int StatusCode;
    public UUID AlarmGuid;
    public String Message;
}
