/*
 * Starts a local PushStub, points Pusher at it through the URL system property, and inserts a
 * GprsClients row with a random token. It then checks that pushToDevice posts JSON whose "to" is
 * that token and whose "data" equals the body Pusher itself builds for the same type and argument.
 * The inserted row, the property and the stub are cleaned up in finally blocks, so a failed
 * assertion leaves nothing behind.
 */
package se.dravavia.dm80.common.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.stubs.PushStub;

class PusherTest {

    @Test
    void alarmPushCarriesTheDeviceTokenAndTheBody() throws Exception {
        // Port 0 lets the stub take a free port, which is read back through getPort.
        PushStub stub = new PushStub(0);
        stub.start();
        System.setProperty(Pusher.URL_SETTING, "http://localhost:" + stub.getPort() + "/fcm/send");
        // A random token keeps the check from matching a row left behind by another run.
        String token = "token-" + UUID.randomUUID();
        try (DbApi db = new DbApi()) {
            String gprsClientId;
            // RETURN_GENERATED_KEYS gives back the new row ID, which is the client id handed to
            // pushToDevice and used by the cleanup.
            try (PreparedStatement stmt = db.con.prepareStatement("INSERT INTO GprsClients (GcmToken) VALUES (?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                stmt.setString(1, token);
                stmt.executeUpdate();
                try (ResultSet keys = stmt.getGeneratedKeys()) {
                    keys.next();
                    gprsClientId = keys.getString(1);
                }
            }
            try {
                Pusher pusher = Pusher.getInstance(db);

                assertTrue(pusher.pushToDevice(gprsClientId, PushType.AlarmAvailable, "alarm-42"));

                JsonObject pushed = JsonParser.parseString(stub.getReceived().get(0)).getAsJsonObject();
                assertEquals(token, pushed.get("to").getAsString());
                // Compared as JSON trees, so field order in the posted body does not matter.
                assertEquals(new Gson().toJsonTree(pusher.getBody(PushType.AlarmAvailable, "alarm-42")), pushed.get("data"));
            } finally {
                // Runs even when an assertion fails, so the test row never stays in GprsClients.
                try (PreparedStatement stmt = db.con.prepareStatement("DELETE FROM GprsClients WHERE ID = ?")) {
                    stmt.setString(1, gprsClientId);
                    stmt.executeUpdate();
                }
            }
        } finally {
            System.clearProperty(Pusher.URL_SETTING);
            stub.stop();
        }
    }
}
