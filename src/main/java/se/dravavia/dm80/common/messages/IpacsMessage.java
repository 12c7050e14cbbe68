/*
 * Plain holder of public fields; text fields start empty and numeric ones at zero.
 */
package se.dravavia.dm80.common.messages;

public class IpacsMessage {
     public String alarmCode = "";
     public long eventTime;
     public String PersonalID = "";
     public String Action = "";
     public String adjustedTime = "";
     public int answerTime;
     public int disconnectTime;
}
