/*
 * Public-field record of one chat message: time, sender and recipient ids, a recipient phone
 * number, body, sequence number and a seen flag.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class ChatResponse {
    public int id;
    public Date time;
    public String toPersonPhoneNumber;
    public String toPersonnelId;
    public String messageBody;
    public int sequenceNumber;
    public String fromPersonnelId;
    public boolean seen;
}
