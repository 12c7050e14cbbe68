package se.dravavia.dm80.common.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.rest.tes.persistence.BaseAction;

/**
 * Keeps TES actions that could not be delivered in table PersistedActions, so the REST server's
 * jobs can send them again (ResendPersistedMessages) or drop them after a day
 * (RemoveOldPersistedMessages). A row holds the action's id, its class name, its creation time and
 * the action itself as JSON.
 */
public class ActionPersister {

	private static final SttLogger logger = SttLogger.getLogger(ActionPersister.class);

	/** Dates are written with zone and milliseconds, so every program reads them back the same. */
	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

	private static ActionPersister instance;

	private final DbApi dbApi;

	private ActionPersister(DbApi dbApi) {
		this.dbApi = dbApi;
	}

	/** One persister per program, with its own database connection. */
	public static synchronized ActionPersister getInstance() throws SQLException {
		if (instance == null) {
			instance = new ActionPersister(new DbApi());
		}
		return instance;
	}

	/**
	 * True for the answers after which the same request may succeed later: server errors (5xx),
	 * request timeout (408) and too many requests (429). Other answers, successes included, are not
	 * worth keeping.
	 */
	public static boolean shouldPersistMessage(int httpCode) {
		return httpCode >= 500 || httpCode == 408 || httpCode == 429;
	}

	/** Stores the action for a later resend. Failures are logged; the action is then lost. */
	public static void persistAction(BaseAction action) {
		if (action.getPersistedClassName() == null) {
			logger.error("Cannot persist action id=" + action.getId() + ", its class has no name");
			return;
		}
		try {
			getInstance().store(action);
		} catch (SQLException e) {
			logger.error("Could not persist action class=" + action.getPersistedClassName() + " id=" + action.getId(), e);
		}
	}

	private synchronized void store(BaseAction action) throws SQLException {
		String sql = "INSERT INTO PersistedActions (Id, ClassName, TimeStamp, Json) VALUES (?, ?, ?, ?) "
				+ "ON DUPLICATE KEY UPDATE Json = VALUES(Json)";
		try (PreparedStatement stmt = dbApi.testConAndPrepareStatement(sql)) {
			stmt.setString(1, action.getId());
			stmt.setString(2, action.getPersistedClassName());
			stmt.setLong(3, action.getTimeStamp());
			stmt.setString(4, gson.toJson(action));
			stmt.executeUpdate();
		}
	}

	/**
	 * Every stored action, oldest first, rebuilt as its own class. Rows that cannot be rebuilt are
	 * logged and left out. A database error gives an empty list.
	 */
	public synchronized List<BaseAction> getAllPersistedActions() {
		List<BaseAction> actions = new ArrayList<>();
		String sql = "SELECT Id, ClassName, Json FROM PersistedActions ORDER BY TimeStamp, Id";
		try (PreparedStatement stmt = dbApi.testConAndPrepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				String className = rs.getString("ClassName");
				try {
					Class<? extends BaseAction> actionClass = Class.forName(className).asSubclass(BaseAction.class);
					actions.add(gson.fromJson(rs.getString("Json"), actionClass));
				} catch (ClassNotFoundException | ClassCastException | JsonParseException e) {
					logger.error("Cannot rebuild persisted action id=" + rs.getString("Id") + " class=" + className, e);
				}
			}
		} catch (SQLException e) {
			logger.error("Could not read persisted actions", e);
		}
		return actions;
	}

	public synchronized void removePersistedAction(String id) {
		try (PreparedStatement stmt = dbApi.testConAndPrepareStatement("DELETE FROM PersistedActions WHERE Id = ?")) {
			stmt.setString(1, id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			logger.error("Could not remove persisted action id=" + id, e);
		}
	}
}
