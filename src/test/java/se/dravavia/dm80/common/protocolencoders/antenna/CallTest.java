/*
 * Checks that Call takes its DTMF tone timing from system parameters. A dynamic proxy stands in
 * for the Asterisk ManagerConnection and records every action passed to sendAction. An anonymous
 * DbApi answers parameters 35 and 36 with fixed values. After one playDTMFstring call, the first
 * recorded PlayDtmfStringAction must carry 70 ms tone length, taken from parameter 36, and 20 ms
 * spacing, taken from parameter 35.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.PlayDtmfStringAction;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

class CallTest {

    @Test
    void gatewayTonesUseParameter36AsLengthAnd35AsPause() throws Exception {
        List<Object> sent = new ArrayList<>();
        ManagerConnection connection = (ManagerConnection) Proxy.newProxyInstance(ManagerConnection.class.getClassLoader(),
                new Class<?>[]{ManagerConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendAction")) {
                        sent.add(args[0]);
                    }
                    // Every proxied method returns null, so sendAction gives Call no response
                    // object.
                    return null;
                });
        try (DbApi db = new DbApi() {
            @Override
            public String SystemParameter(String id) throws SQLException {
                // Only ids 35 and 36 are answered here; any other id falls through to the real
                // database lookup.
                return id.equals("35") ? "20" : id.equals("36") ? "70" : super.SystemParameter(id);
            }
        }) {
            Call call = new Call();
            call.init(connection, SttLogger.getLogger(CallTest.class), "DAHDI/2-1", "DAHDI/1-1", db);

            call.playDTMFstring("C051");

            // The cast assumes that the first action sent is the DTMF play.
            PlayDtmfStringAction action = (PlayDtmfStringAction) sent.get(0);
            assertEquals(70, action.getToneLengthMs());
            assertEquals(20, action.getToneSpacingMs());
        }
    }
}
