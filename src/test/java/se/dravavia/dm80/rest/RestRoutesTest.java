package se.dravavia.dm80.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dravavia.dm80.rest.RestServer.call;
import static se.dravavia.dm80.rest.RestServer.sql;
import static se.dravavia.dm80.rest.RestServer.value;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.CryptoHelper;

/** The routes as the apps call them, one short test a route group. */
class RestRoutesTest {

    private static final String WARD_A = "6f1c1d2e-0000-4000-8000-000000000001";

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static JsonArray array(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonArray();
    }

    /** A user of the local (non-TES) kind: Actions row with TriggerIsTesMobile 0. */
    private static String localLogin(String user, String phone) throws Exception {
        sql("DELETE FROM Actions WHERE TriggerUsername = ?", user);
        sql("INSERT INTO Actions (ActionName, ActionTypeID, TriggerUsername, TriggerPassword, TriggerIsTesMobile, TriggerTelephoneNumber) "
                + "VALUES (?, 11, ?, 'pw', 0, ?)", user, user, phone);
        HttpResponse<String> response = call("POST", "login", null, null,
                "{\"UserName\":\"" + user + "\",\"Password\":\"pw\",\"PhoneNumber\":\"" + phone + "\",\"AppType\":\"DM80\",\"DeviceId\":\"dev-" + user + "\"}");
        assertEquals(200, response.statusCode(), response.body());
        String token = json(response).get("authorization").getAsString();
        assertEquals(3, token.split("\\.").length, "header, claims and signature: " + token);
        call("POST", "registertoken", token, null, "{\"platform\":\"ANDROID\",\"token\":\"gcm-" + user + "\",\"appType\":\"DM80\"}");
        call("POST", "colleagues/department", token, null, "{\"department\":\"" + WARD_A + "\",\"appType\":\"DM80\"}");
        return token;
    }

    @Test
    void tesLoginLogoutAndTokenChecks() throws Exception {
        sql("DELETE FROM Actions WHERE TriggerUsername = 'anna'");
        String login = "{\"UserName\":\"anna\",\"Password\":\"%s\",\"PhoneNumber\":\"0701111111\",\"AppType\":\"DM80\",\"DeviceId\":\"dev-anna\"}";
        assertEquals(401, call("POST", "login", null, null, String.format(login, "wrong")).statusCode());

        HttpResponse<String> response = call("POST", "login", null, null, String.format(login, "secret1"));
        assertEquals(200, response.statusCode(), response.body());
        String token = json(response).get("authorization").getAsString();
        assertEquals("Anna Berg", json(response).get("personnelName").getAsString());

        assertEquals(200, call("GET", "alarmlog", token, WARD_A, null).statusCode());
        HttpResponse<String> refused = call("GET", "alarmlog", "not-a-token", WARD_A, null);
        assertEquals(401, refused.statusCode());
        assertEquals("BadCredentials", json(refused).get("name").getAsString());

        assertEquals(200, call("GET", "logout", token, null, null).statusCode());
        assertEquals(401, call("GET", "logout", token, null, null).statusCode());
    }

    @Test
    void aCallWithoutTokenIsRefused() throws Exception {
        assertEquals(401, call("GET", "alarmlog", null, WARD_A, null).statusCode());
    }

    @Test
    void alarmIsAcceptedOnlyOnce() throws Exception {
        String alarmId = UUID.randomUUID().toString();
        sql("INSERT INTO RestLog (alarmId, alarmCode, timeStamp, alarmHandled) VALUES (?, '1001', NOW(), 0)", alarmId);
        String body = "{\"personnelId\":\"%s\",\"personnelName\":\"%s\",\"phoneNumber\":\"070\"}";
        CompletableFuture<HttpResponse<String>> first = CompletableFuture.supplyAsync(() -> accept(alarmId, String.format(body, UUID.randomUUID(), "First")));
        CompletableFuture<HttpResponse<String>> second = CompletableFuture.supplyAsync(() -> accept(alarmId, String.format(body, UUID.randomUUID(), "Second")));
        JsonObject a = json(first.join());
        JsonObject b = json(second.join());

        assertNotEquals(a.get("status").getAsBoolean(), b.get("status").getAsBoolean());
        JsonObject loser = a.get("status").getAsBoolean() ? b : a;
        assertEquals(value("SELECT takenBy FROM RestLog WHERE alarmId = ?", alarmId), loser.get("takenBy").getAsString());
        assertEquals(404, call("POST", "alarms/" + UUID.randomUUID() + "/accepted", null, null, String.format(body, UUID.randomUUID(), "X")).statusCode());
    }

    static HttpResponse<String> accept(String alarmId, String body) {
        try {
            return call("POST", "alarms/" + alarmId + "/accepted", null, WARD_A, body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void positionUpdateFollowsTheForwardChain() throws Exception {
        String parent = UUID.randomUUID().toString();
        String child = UUID.randomUUID().toString();
        sql("INSERT INTO RestLog (alarmId, alarmCode, timeStamp, alarmHandled) VALUES (?, '1001', NOW(), 1), (?, '1001', NOW(), 0)", parent, child);
        sql("INSERT INTO ForwardAlarm (ParentAlarmId, ChildAlarmId, SentBy, SendToUser, SendToName) VALUES (?, ?, 'anna', NULL, NULL)", parent, child);
        String apiToken = "api-" + UUID.randomUUID();
        sql("INSERT INTO RestApiClient (AuthToken) VALUES (?)", apiToken);
        String position = "{\"deviceId\":\"d1\",\"kind\":\"Indoor\",\"indoor\":{\"zone\":\"Room 12\"}}";

        assertEquals(401, call("PUT", "alarms/v1/submitalarm/" + parent, "wrong", null, position).statusCode());
        assertEquals(200, call("PUT", "alarms/v1/submitalarm/" + parent, apiToken, null, position).statusCode());
        assertEquals("Room 12", value("SELECT wlrPositionName FROM RestLog WHERE alarmId = ?", child));
        assertEquals(null, value("SELECT wlrPositionName FROM RestLog WHERE alarmId = ?", parent));
        assertEquals(404, call("PUT", "alarms/v1/submitalarm/" + UUID.randomUUID(), apiToken, null, position).statusCode());

        // The receiver takes the forwarded alarm: the sender's phone is told to drop the parent.
        localLogin("sender", "0707777777");
        sql("INSERT INTO AlarmAccepted (AlarmId, AcceptedBy) VALUES (?, 'sender')", parent);
        sql("UPDATE ForwardAlarm SET SentBy = 'sender' WHERE ChildAlarmId = ?", child);
        HttpResponse<String> accepted = accept(child, "{\"personnelId\":\"" + UUID.randomUUID() + "\",\"personnelName\":\"Olle\"}");
        assertTrue(json(accepted).get("status").getAsBoolean());
        assertEquals("0", value("SELECT COUNT(*) FROM AlarmAccepted WHERE AlarmId = ?", parent));
        assertTrue(RestServer.push.getReceived().stream().anyMatch(p -> p.contains("gcm-sender") && p.contains("REVOKE_ALARM") && p.contains(parent)));
    }

    @Test
    void colleaguesLeaveOutTheCaller() throws Exception {
        String eva = localLogin("eva", "0703333333");
        localLogin("olle", "0704444444");
        JsonArray colleagues = array(call("GET", "colleagues", eva, WARD_A, null));
        assertTrue(colleagues.toString().contains("0704444444"), colleagues.toString());
        assertFalse(colleagues.toString().contains("0703333333"), colleagues.toString());
    }

    @Test
    void alarmLogShowsCareTakerAndTimeOfDay() throws Exception {
        String token = localLogin("lena", "0705555555");
        RestServer.settings();
        String alarmId = UUID.randomUUID().toString();
        sql("INSERT INTO RestLog (alarmId, alarmCode, personInfo, timeStamp, alarmHandled) VALUES (?, '1002', ?, NOW() - INTERVAL 1 MINUTE, 1)",
                alarmId, new CryptoHelper().encrypt("{\"firstName\":\"Ann\"}"));
        String log = call("GET", "alarmlog", token, WARD_A, null).body();
        JsonObject entry = null;
        for (var e : JsonParser.parseString(log).getAsJsonArray()) {
            if (alarmId.equals(e.getAsJsonObject().get("alarmSerialNumber").getAsString())) {
                entry = e.getAsJsonObject();
            }
        }
        assertEquals("Ann", entry.get("careTaker").getAsString());
        assertFalse(entry.get("alarmReceivedTime").getAsString().contains("T00:00:00"), entry.toString());

        // Limited to the house: an alarm of the house older than the time window stays out.
        String old = UUID.randomUUID().toString();
        sql("INSERT INTO RestLog (alarmId, alarmCode, timeStamp, alarmHandled) VALUES (?, '1002', NOW() - INTERVAL 30 DAY, 1)", old);
        sql("INSERT INTO RestLog2Department (AlarmId, DepartmentId) VALUES (?, ?), (?, ?)", alarmId, WARD_A, old, WARD_A);
        sql("INSERT INTO RestLog2PhoneNumber (AlarmId, PhoneNumber) VALUES (?, '0705555555'), (?, '0705555555')", alarmId, old);
        sql("INSERT INTO Actions (ActionName, ActionTypeID, HouseDepartments, HouseMobilePhones) VALUES ('House', 29, ?, '0705555555')", WARD_A);
        sql("REPLACE INTO AppFeatures (Feature, Enabled) VALUES ('LimitAlarmLogToHouseOrDept', 1)");
        try {
            String houseLog = call("GET", "alarmlog", token, WARD_A, null).body();
            assertTrue(houseLog.contains(alarmId), houseLog);
            assertFalse(houseLog.contains(old), houseLog);
        } finally {
            sql("UPDATE AppFeatures SET Enabled = 0 WHERE Feature = 'LimitAlarmLogToHouseOrDept'");
            sql("DELETE FROM Actions WHERE ActionTypeID = 29 AND ActionName = 'House'");
        }
    }

    @Test
    void ssnLoginGivesAFirebaseTokenSignedHere() throws Exception {
        assertEquals(401, call("POST", "ssnLogin", null, null, "{\"ssn\":\"19400101-9999\",\"phoneNumber\":\"1001\"}").statusCode());
        HttpResponse<String> response = call("POST", "ssnLogin", null, null, "{\"ssn\":\"194001011234\",\"phoneNumber\":\"1001\"}");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("Karl", json(response).get("firstName").getAsString());
        String[] jwt = json(response).get("token").getAsString().split("\\.");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(RestServer.firebaseKey.getPublic());
        signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(signature.verify(Base64.getUrlDecoder().decode(jwt[2])));
        assertTrue(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8).contains("\"uid\":\"p-1001\""));
    }

    @Test
    void pingsAndVersion() throws Exception {
        assertEquals("true", json(call("GET", "dm80ping", null, null, null)).get("healthy").getAsString());
        assertEquals("1", call("GET", "dm80apiversion", null, null, null).body());
        assertEquals(401, call("GET", "v3/dm80pingScheduled", "nobody", null, null).statusCode());
    }
}
