/*
 * Groups the settings, queue, channel and logging state that the alarm-handling steps read from
 * one shared object. Its fields are package-private with no accessors, so code in this package
 * sets and reads them directly.
 */
package se.dravavia.dm80.callmanager.everything;

import java.util.List;

import org.asteriskjava.live.AsteriskChannel;

import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.logger.AlarmLog;

// class intended for common data used by CommonAlarmHandling methods
public class CommonAlarmHandlingData {

    CommonAlarmHandling cah;
    int sequenceTimeout;
    AlarmHandlingBehaviour serverBehaviour;
    boolean useInternalAlarmLog;
    AlarmLog internalAlarmLog;
    PersistantQueueApi queueApi;
    AsteriskChannel incomingChannel;
    /**
     * Holds boxed Integer entries.
     */
    List <Integer> logList;
    long maxSpeechTimeMinutes;
    long timeoutRedirectCallSecs;
    int timeoutAcknowledgeAlarmSecs;
    boolean noPolaritySwitch;
    boolean useDtmfForAnswerAndHangup;
    String incomingChannelName;

    long ptMaxLogOffTimeDuringCallMins;
    int lengthOfDTMFTone;
    int timeBetweenTonesInMs;
    int incomingAlarmProtocol;
    int patientInfoRequestTimeoutMs;

}
