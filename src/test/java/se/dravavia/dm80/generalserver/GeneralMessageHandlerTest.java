package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;

/** The message router over the DB queue STT.GeneralQueueHandler.inqueue. */
class GeneralMessageHandlerTest {

    private static final String INQUEUE = "STT.GeneralQueueHandler.inqueue";

    private static String waitFor(DbApi db, String queue) throws Exception {
        for (int i = 0; i < 50; i++) {
            String msg = db.receiveQueueMsg(queue, null);
            if (msg != null) {
                return msg;
            }
            Thread.sleep(200);
        }
        return null;
    }

    @Test
    void routesByDestinationAndStoresTesReasonReplies() throws Exception {
        Thread router = new Thread(new GeneralMessageHandler(new LinkedList<>(), new LinkedList<>(), new LinkedList<>()));
        router.setDaemon(true);
        router.start();
        Thread.sleep(2000); // the router clears the queues when it starts

        try (DbApi db = new DbApi()) {
            String xml = "<?xml version=\"1.0\"?><Post><MessageID>71</MessageID><Data><Text>hi</Text></Data></Post>";
            db.postMsgInQueue(INQUEUE, "((TO_TYPE=Callmanager;TO_DATA=7;FROM_TYPE=IP;FROM_DATA=3;))" + xml);
            db.postMsgInQueue(INQUEUE, "((TO_TYPE=Cobs;TO_DATA=;FROM_TYPE=Callmanager;FROM_DATA=7;))" + xml);
            db.postMsgInQueue(INQUEUE, "((TO_TYPE=GprsClient;TO_DATA=12;FROM_TYPE=Callmanager;FROM_DATA=7;alarmNr=4711;))"
                    + xml.replace("71", "72"));

            assertNotNull(waitFor(db, "STT.Callmanager.7.fromIp"));
            assertNotNull(waitFor(db, "STT.Cobs"));
            String alarmNr = null;
            for (int i = 0; i < 50 && alarmNr == null; i++) {
                try (PreparedStatement st = db.testConAndPrepareStatement("SELECT AlarmNr FROM GprsQueue WHERE MessageId = ?")) {
                    st.setString(1, "72");
                    ResultSet rs = st.executeQuery();
                    alarmNr = rs.next() ? rs.getString(1) : null;
                }
                Thread.sleep(200);
            }
            assertEquals("4711", alarmNr);

            db.postMsgInQueue(INQUEUE, "((TO_TYPE=;TO_DATA=;FROM_TYPE=IP_Tes;FROM_DATA=1;))<?xml version=\"1.0\"?>"
                    + "<DataResponse><MessageID>73</MessageID><Data><TESList><ListType>ALARM_REASON</ListType>"
                    + "<Reason><ReasonID>9</ReasonID><ReasonText>Fall</ReasonText><ReasonType>1</ReasonType></Reason>"
                    + "</TESList></Data></DataResponse>");
            boolean stored = false;
            for (int i = 0; i < 50 && !stored; i++) {
                stored = db.getReasonList().contains("<ReasonText>Fall</ReasonText>");
                Thread.sleep(200);
            }
            assertTrue(stored);
        }
    }
}
