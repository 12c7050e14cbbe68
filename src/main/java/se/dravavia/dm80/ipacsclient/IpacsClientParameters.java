/*
 * Plain holder for the settings the dispatcher and each session handler read; its fields are
 * public and have no defaults beyond Java's own.
 */
package se.dravavia.dm80.ipacsclient;

import java.io.Serializable;

public class IpacsClientParameters implements Serializable {
    public int clientCount;
    public long clientDelay;
    public String serverAdress;
    public String alarmCode;
    public int alarmType;
    public boolean randomizeAlarmType;
}
