/*
 * Classifies a raw TTNew string: exactly "DB" becomes a REQUEST_ALARM_CODE message, and anything
 * else becomes an ALARM_ACKNOWLEDGEMENT.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

public class TTNewMessage
{
    public int messageType;
    public String data;
    boolean AlarmAlreadySend=false;

    public TTNewMessage(String message)
    {
        if(message.equals("DB") && !AlarmAlreadySend)
        {
            this.messageType=TTNewSlave.KOM.REQUEST_ALARM_CODE;
            AlarmAlreadySend=true;
        }
        else
            this.messageType=TTNewSlave.KOM.ALARM_ACKNOWLEDGEMENT;

    }
}
