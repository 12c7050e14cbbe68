package se.dravavia.dm80.common.push;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.push.pushbodies.AlarmAvailableBody;
import se.dravavia.dm80.common.push.pushbodies.FCMBody;
import se.dravavia.dm80.common.push.pushbodies.PushData;

/**
 * Pushes messages to the staff phones through the FCM push service (legacy HTTP API): looks up
 * the phone's device token (GprsClients.GcmToken) and posts an FCMBody whose data is a PushData.
 *
 * The service URL is the setting DM80_PUSH_URL (environment variable, or Java system property of
 * the same name; default http://localhost:8094/fcm/send). When DM80_PUSH_SERVER_KEY is set it is
 * sent as "Authorization: key=...".
 */
public class Pusher {

	public static final String URL_SETTING = "DM80_PUSH_URL";
	public static final String SERVER_KEY_SETTING = "DM80_PUSH_SERVER_KEY";
	private static final String DEFAULT_URL = "http://localhost:8094/fcm/send";

	/** Pushes older than this are useless to the phone and are dropped by the push service. */
	private static final int TIME_TO_LIVE_SECONDS = 3600;
	private static final int DEFAULT_PRIO = 0;
	private static final int TIMEOUT_MILLIS = 10000;

	private static final SttLogger logger = SttLogger.getLogger(Pusher.class);
	private static Pusher instance;

	private final DbApi dbApi;
	private final Gson gson = new Gson();

	private Pusher(DbApi dbApi) {
		this.dbApi = dbApi;
	}

	/**
	 * The pusher of this database connection. Callers that pass the same DbApi get the same
	 * instance, so they can lock it to keep their push rounds apart.
	 */
	public static synchronized Pusher getInstance(DbApi dbApi) {
		if (instance == null || instance.dbApi != dbApi) {
			instance = new Pusher(dbApi);
		}
		return instance;
	}

	/**
	 * The data of a push: the message {"type":..., "alarmId":...}, this server's DM80 uuid and its
	 * network type (WIFI for eth0, MOBILE for eth1, else DEFAULT). alarmId may be null.
	 */
	public PushData getBody(PushType type, String alarmId) {
		AlarmAvailableBody message = new AlarmAvailableBody();
		message.type = type.name();
		message.alarmId = alarmId;

		PushData body = new PushData();
		body.setMessage(gson.toJson(message));
		body.setDm80uuid(dbApi.getDM80ClinetId());
		body.setNetworkType(getNetworkType());
		return body;
	}

	/**
	 * Pushes the body to the phone of the GPRS client. A negative prio gives a normal priority
	 * push, any other a high priority one. Returns true when the push service accepted it.
	 */
	public boolean pushToDevice(String gprsClientId, PushType type, int prio, boolean voiceMode, PushData body) {
		String token = getDeviceToken(gprsClientId);
		if (token == null) {
			logger.info("No device token for GPRS client " + gprsClientId + ", " + type + " not pushed");
			return false;
		}
		FCMBody fcmBody = new FCMBody();
		fcmBody.to = token;
		fcmBody.priority = prio < 0 ? "normal" : "high";
		fcmBody.time_to_live = TIME_TO_LIVE_SECONDS;
		fcmBody.message_id = UUID.randomUUID().toString();
		fcmBody.data = body;
		logger.debug("Pushing " + type + " (prio " + prio + ", voice " + voiceMode + ") to GPRS client " + gprsClientId);
		return send(gson.toJson(fcmBody));
	}

	/** Pushes getBody(type, alarmId); alarmId may be null, as for PING. */
	public boolean pushToDevice(String gprsClientId, PushType type, String alarmId) {
		return pushToDevice(gprsClientId, type, DEFAULT_PRIO, false, getBody(type, alarmId));
	}

	/** Pushes getBody(type, null) carrying data (an alarm id, personnel id or phone number) as its extra data. */
	public boolean pushToDevice(String gprsClientId, String data, PushType type) {
		PushData body = getBody(type, null);
		body.setExtraData(data);
		return pushToDevice(gprsClientId, type, DEFAULT_PRIO, false, body);
	}

	public boolean pushToDevice(String gprsClientId, PushData body, PushType type) {
		return pushToDevice(gprsClientId, type, DEFAULT_PRIO, false, body);
	}

	private String getDeviceToken(String gprsClientId) {
		if (gprsClientId == null) {
			return null;
		}
		try (PreparedStatement stmt = dbApi.testConAndPrepareStatement("SELECT GcmToken FROM GprsClients WHERE ID = ?")) {
			stmt.setString(1, gprsClientId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					String token = rs.getString("GcmToken");
					return token == null || token.isEmpty() ? null : token;
				}
			}
		} catch (SQLException e) {
			logger.error("Could not read the device token of GPRS client " + gprsClientId, e);
		}
		return null;
	}

	private String getNetworkType() {
		try (PreparedStatement stmt = dbApi.testConAndPrepareStatement("SELECT interface FROM NetworkInterface");
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next()) {
				String networkInterface = rs.getString("interface");
				if ("eth0".equals(networkInterface)) {
					return "WIFI";
				} else if ("eth1".equals(networkInterface)) {
					return "MOBILE";
				}
			}
		} catch (SQLException e) {
			logger.debug("Could not read the network interface: " + e.getMessage());
		}
		return "DEFAULT";
	}

	/** True for HTTP 200 without failures in the answer. */
	private boolean send(String json) {
		String url = System.getProperty(URL_SETTING, System.getenv(URL_SETTING));
		if (url == null || url.isEmpty()) {
			url = DEFAULT_URL;
		}
		String serverKey = System.getProperty(SERVER_KEY_SETTING, System.getenv(SERVER_KEY_SETTING));
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (serverKey != null && !serverKey.isEmpty()) {
				con.setRequestProperty("Authorization", "key=" + serverKey);
			}
			try (OutputStream out = con.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.error("Push service answered " + status);
				return false;
			}
			String answer = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			JsonElement parsed = JsonParser.parseString(answer);
			if (parsed.isJsonObject()) {
				JsonObject result = parsed.getAsJsonObject();
				if (result.has("failure") && result.get("failure").getAsInt() > 0) {
					logger.error("Push failed: " + answer);
					return false;
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			logger.error("Could not push to " + url + ": " + e.getMessage());
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
