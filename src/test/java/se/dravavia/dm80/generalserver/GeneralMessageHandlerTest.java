/*
 * Calls the private handleMessage through reflection with four headers and checks where each
 * message lands. A Callmanager destination sent from IP goes to queue STT.Callmanager.7.fromIp. A
 * Cobs destination with empty TO_DATA goes to STT.Cobs. A GprsClient destination becomes a
 * GprsQueue row that keeps the header's alarmNr. An IP_Tes reply with an empty TO_TYPE is stored
 * as alarm reason text. Every call must return true.
 */
package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;

/**
 * The message router: each message read from STT.GeneralQueueHandler.inqueue is handed to its
 * destination by TO_TYPE, and a TES reply without destination is handled locally. The handler's
 * own message step is called directly, so no router thread is left running.
 */
class GeneralMessageHandlerTest {

    /**
     * The %s takes the MessageID, and the distinct ids 71 to 74 keep the four messages apart.
     */
    private static final String XML = "<?xml version=\"1.0\"?><Post><MessageID>%s</MessageID><Data><Text>hi</Text></Data></Post>";

    @Test
    void routesByDestinationAndStoresTesReasonReplies() throws Exception {
        GeneralMessageHandler router = new GeneralMessageHandler(new LinkedList<>(), new LinkedList<>(), new LinkedList<>());
        router.setupRequirements();
        Method handle = GeneralMessageHandler.class.getDeclaredMethod("handleMessage", String.class, String.class);
        // handleMessage is private, so the access check is lifted before invoking it.
        handle.setAccessible(true);

        try (DbApi db = new DbApi()) {
            assertTrue((Boolean) handle.invoke(router, "((TO_TYPE=Callmanager;TO_DATA=7;FROM_TYPE=IP;FROM_DATA=3;))"
                    + String.format(XML, "71"), "OK"));
            // The expected queue name joins STT, the TO_TYPE, the TO_DATA and "fromIp" for a
            // sender of type IP.
            assertNotNull(db.receiveQueueMsg("STT.Callmanager.7.fromIp", null));

            assertTrue((Boolean) handle.invoke(router, "((TO_TYPE=Cobs;TO_DATA=;FROM_TYPE=Callmanager;FROM_DATA=7;))"
                    + String.format(XML, "72"), "OK"));
            // With an empty TO_DATA the expected queue name is STT.Cobs alone.
            assertNotNull(db.receiveQueueMsg("STT.Cobs", null));

            assertTrue((Boolean) handle.invoke(router, "((TO_TYPE=GprsClient;TO_DATA=12;FROM_TYPE=Callmanager;FROM_DATA=7;alarmNr=4711;))"
                    + String.format(XML, "73"), "OK"));
            // The row is found by the MessageID "73" from the XML, and its AlarmNr must be the
            // header's 4711.
            try (PreparedStatement st = db.testConAndPrepareStatement("SELECT AlarmNr FROM GprsQueue WHERE MessageId = ?")) {
                st.setString(1, "73");
                ResultSet rs = st.executeQuery();
                assertTrue(rs.next());
                assertEquals("4711", rs.getString(1));
            }

            // TO_TYPE is empty, so no destination applies; the ALARM_REASON list carries one
            // reason, "Fall", with id 9.
            assertTrue((Boolean) handle.invoke(router, "((TO_TYPE=;TO_DATA=;FROM_TYPE=IP_Tes;FROM_DATA=1;))<?xml version=\"1.0\"?>"
                    + "<DataResponse><MessageID>74</MessageID><Data><TESList><ListType>ALARM_REASON</ListType>"
                    + "<Reason><ReasonID>9</ReasonID><ReasonText>Fall</ReasonText><ReasonType>1</ReasonType></Reason>"
                    + "</TESList></Data></DataResponse>", "OK"));
            assertTrue(db.getReasonList().contains("<ReasonText>Fall</ReasonText>"));
        }
    }
}
