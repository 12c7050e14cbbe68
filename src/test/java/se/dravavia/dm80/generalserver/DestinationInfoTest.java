/*
 * Parses routing headers of the form ((KEY=VALUE;...)) followed by XML into GprsDestinationInfo
 * and IpDestinationInfo, and checks the fields taken from the options.
 */
package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The routing header options that decide how the router queues GPRS and IP messages. */
class DestinationInfoTest {

    @Test
    void gprsHeaderKeepsAlarmNrAndPassthrough() {
        assertEquals("4711", new GprsDestinationInfo("((TO_TYPE=GprsClient;TO_DATA=3;alarmNr=4711;))<x/>").alarmNr);
        // Without an alarmNr option the field is the empty string, not null.
        assertEquals("", new GprsDestinationInfo("((TO_TYPE=GprsClient;TO_DATA=3;))<x/>").alarmNr);
        GprsDestinationInfo passthrough = new GprsDestinationInfo("((TO_TYPE=GprsClient;Passthrough;))<x/>");
        assertTrue(passthrough.passthrough);
        // With Passthrough the alarm number is "-1", even though no alarmNr option is given.
        assertEquals("-1", passthrough.alarmNr);
    }

    @Test
    void ipHeaderFallsBackToDefaultPriority() {
        assertEquals(0, new IpDestinationInfo("((TO_TYPE=IP;alarmPriority=0;))<x/>").alarmPriority);
        // An empty or non-numeric alarmPriority both give 2, while an explicit 0 is kept.
        assertEquals(2, new IpDestinationInfo("((TO_TYPE=IP;alarmPriority=;))<x/>").alarmPriority);
        assertEquals(2, new IpDestinationInfo("((TO_TYPE=IP;alarmPriority=high;))<x/>").alarmPriority);
    }
}
