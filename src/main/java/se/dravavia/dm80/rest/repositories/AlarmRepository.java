/*
 * Reads and writes alarm-related tables through the managedDataSource handed to SuperRepository,
 * opening a fresh connection in each public method. Alarm view models come from RestLog rows whose
 * personInfo column is decrypted with the shared cryptoHelper and parsed by Gson into PersonInfo.
 * Most methods catch SQLException (some any Exception), log it and fall back to an empty or
 * partial list, null, false or no action. Two methods depend on call order:
 * registerAlarmDepartments clears earlier rows before inserting, and cleanRestLog removes
 * department links before the RestLog rows those links are found through.
 */
package se.dravavia.dm80.rest.repositories;

import com.google.gson.Gson;

import io.dropwizard.db.ManagedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.AlarmUtilDb;
import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.rest.data.AlarmForward;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.requests.AlarmForwardRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.responses.AdminAlarmViewModel;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModelBuilder;

public class AlarmRepository extends SuperRepository {
	private final Logger logger = Logger.getLogger(AlarmRepository.class);
	/**
	 * Created once in the constructor and reused by getAlarmListByAlarmIds and getAlarms to
	 * decrypt each row's personInfo before JSON parsing.
	 */
	private CryptoHelper cryptoHelper;

	public AlarmRepository(ManagedDataSource managedDataSource) {
		super(managedDataSource);
		cryptoHelper = new CryptoHelper();
	}

	/**
	 * Collects RestLog alarms that are unhandled and not taken, limited to the admin's departments
	 * unless the token has permission for all of them. A second query per alarm then fills in the
	 * department names. If an alarm's name query throws, it is logged and that alarm is left out
	 * of the result.
	 */
	public List<AdminAlarmViewModel> getAllAlarm(String authToken) {
		long enterTime = System.currentTimeMillis();

		String q = "SELECT r.* FROM RestLog r";
		boolean permissionForAllDepartment = hasAdminPermissionForAllDepartment(authToken);
		List<String> departmentGuidsForAdmin = getDepartmentGuidsForAdmin(authToken);

		if (!permissionForAllDepartment) {
			// An alarm passes the filter when any of its RestLog2Department rows points at one of
			// the admin's departments.
			q += " WHERE r.AlarmId IN (SELECT a.AlarmId FROM RestLog2Department a WHERE a.DepartmentId IN ('"
					+ String.join("','", departmentGuidsForAdmin) + "')) AND r.alarmHandled = 0 AND r.takenBy is null";

		} else {
			q += " WHERE r.alarmHandled = 0 AND r.takenBy is null";
		}
		List<AlarmViewModel> alarmFromQuery = AlarmUtilDb.INSTANCE.getAlarmFromQuery(q);
		List<AdminAlarmViewModel> alarms = new ArrayList<>();
		for (AlarmViewModel alarmViewModel : alarmFromQuery) {
			// DISTINCT lists an alarm linked twice to the same department only once. Without
			// all-department permission, only the names of the admin's own departments are shown.
			String query = "SELECT DISTINCT DepartmentName FROM RestLog2Department INNER JOIN GprsClients ON Department=DepartmentId WHERE  AlarmId = ? ";
			if (!permissionForAllDepartment) {
				query += "AND Department IN ('" + String.join("','", departmentGuidsForAdmin) + "')";
			}
			try (Connection connection = managedDataSource.getConnection();
					PreparedStatement stmt = connection.prepareStatement(query);) {
				stmt.setString(1, alarmViewModel.getAlarmId().toString());
				try (ResultSet rs = stmt.executeQuery();) {
					List<String> depNames = new ArrayList<>();
					while (rs.next()) {
						depNames.add(rs.getString("DepartmentName"));
					}
					// For example, names A and B give "A, B", and no matching rows give an empty
					// string.
					String allDepartments = String.join(", ", depNames);
					alarms.add(new AdminAlarmViewModel(alarmViewModel, allDepartments));
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
		// Integer division truncates, so 1999 ms is logged as 1 second.
		logger.info(String.format("It Took to excute getAllAlarm %d seconds",
				((System.currentTimeMillis() - enterTime) / 1000)));
		return alarms;
	}

	@NotNull
	public List<AlarmViewModel> getAlarmListByAlarmIds(List<String> alarmIdList) {
		// Returns early because an IN list with no placeholders would not be valid SQL.
		if (alarmIdList.isEmpty()) {
			return new ArrayList<>();
		}
		// Three ids give "?,?,?", so every id is bound as a parameter. Result order follows the
		// database, not the input list.
		String placeholders = String.join(",", Collections.nCopies(alarmIdList.size(), "?"));
		String query = "SELECT * FROM RestLog WHERE alarmId in (" + placeholders + ") AND takenBy is NULL;";

		List<AlarmViewModel> alarms = new ArrayList<>();
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement stmt = connection.prepareStatement(query);) {
			for (int i = 0; i < alarmIdList.size(); i++) {
				// JDBC parameters are 1-based, so the id at list index i binds to parameter i + 1.
				stmt.setString(i + 1, alarmIdList.get(i));
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String personInfo = cryptoHelper.decrypt(rs.getString("personInfo"));
					alarms.add(AlarmViewModelBuilder.makeAlarmViewModelBuilder(rs)
							.setPersonInfo(new Gson().fromJson(personInfo, PersonInfo.class)).build());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return alarms;
	}

	/**
	 * Returns alarmids that correspond to newly activated gprsClients.
	 */
	public List<String> getNewlyActivatedAlarmIdsFromAuthorizationToken(String token) {
		// alarmIds and receivedIds are filled in step, one entry per push row. An alarm pushed to
		// several of the user's clients therefore appears more than once.
		List<String> alarmIds = new ArrayList<>();
		List<String> receivedIds = new ArrayList<>();
		try (Connection connection = managedDataSource.getConnection();) {
			// Keeps only pushes to clients of the token's user that are neither accepted nor
			// rejected. Rows already marked received are not excluded, so they are returned again
			// on later calls.
			String query = "SELECT a.ActionID, a.TriggerTelephoneNumber, c.alarmId, c.id FROM stt.Actions a INNER JOIN stt.GprsClients b on a.ActionID = b.ActionID INNER JOIN stt.RestAlarmIdPushedToGprsClientIds c on b.ID = c.gprsClientId WHERE c.rejected = 0 AND c.accepted = 0 AND b.UserName in (select distinct auth.userName from AuthToken auth where auth.token = ?)";
			try (PreparedStatement stmt = connection.prepareStatement(query)) {
				stmt.setString(1, token);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						alarmIds.add(rs.getString("alarmId"));
						receivedIds.add(String.valueOf(rs.getInt("id")));
					}
				}
			}
			// The update is skipped when nothing was found, since an empty IN list would not be
			// valid SQL. It runs on the same connection after the select has finished.
			if(0 < receivedIds.size())
			{
				String setReceivedSql = "UPDATE RestAlarmIdPushedToGprsClientIds SET received = 1 WHERE id IN ("
					+ String.join(",", receivedIds) + ")";
				try(Statement stmt = connection.createStatement())
				{
					stmt.executeUpdate(setReceivedSql);
				}
			}			
		} catch (SQLException ignored) {
			logger.error(ignored.getMessage());
		}
		return alarmIds;
	}

	/**
	 * Deletes every AlarmMonitors row with this number. Returns true even when no row matched, and
	 * false only on SQLException.
	 */
	public boolean removeMonitorFromGprs(String alarmNr) {
		try (Connection connection = managedDataSource.getConnection();) {
			String sql = "delete from AlarmMonitors where AlarmNr = ?";
			try (PreparedStatement stmt = connection.prepareStatement(sql)) {
				stmt.setString(1, alarmNr);
				stmt.execute();
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			return false;
		}
		return true;
	}

	public void removeAcceptedAlarm(String alarmId) {
		try (Connection connection = managedDataSource.getConnection();) {
			String acceptedQuery = "DELETE FROM AlarmAccepted where AlarmId=?; ";
			try (PreparedStatement stmt = connection.prepareStatement(acceptedQuery);) {
				stmt.setString(1, alarmId);
				stmt.execute();
			}
		} catch (SQLException e) {
			// Unlike the other methods, failures here go to the standard error stream rather than
			// to the logger.
			e.printStackTrace();
		}
	}

	/**
	 * Returns alarms pushed to the named user's GPRS clients that are still open (not accepted,
	 * rejected or taken), newest first. On an exception, alarms built before it are kept.
	 */
	public List<AlarmViewModel> getAlarms(String personnelName) {
		List<AlarmViewModel> listToReturn = new ArrayList<>();
		try (Connection connection = managedDataSource.getConnection();) {
			String query = "SELECT a.ActionID, a.UserName, c.alarmId, c.rejected, c.accepted, d.* FROM stt.GprsClients a INNER JOIN stt.Actions b on a.ActionID = b.ActionID INNER JOIN stt.RestAlarmIdPushedToGprsClientIds c ON c.gprsClientId = a.ID INNER JOIN stt.RestLog d ON d.alarmId = c.alarmId WHERE a.UserName = ? AND c.accepted = 0 AND c.rejected = 0 AND d.takenBy is NULL ORDER BY d.timestamp DESC";
			try (PreparedStatement stmt = connection.prepareStatement(query)) {
				stmt.setString(1, personnelName);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						String personInfo = cryptoHelper.decrypt(rs.getString("personInfo"));
						listToReturn.add(AlarmViewModelBuilder.makeAlarmViewModelBuilder(rs)
								.setPersonInfo(new Gson().fromJson(personInfo, PersonInfo.class)).build());
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return listToReturn;
	}

	/**
	 * Uses the caller's connection and leaves it open. If the token's user has several clients,
	 * only the first row's ID is returned. Returns null when there is none.
	 */
	private String getGprsClientIdByToken(Connection connection, String token) throws SQLException {
		String gprsClientId = null;
		String gprsClientIdQuery = "SELECT ID FROM stt.Actions a INNER JOIN stt.GprsClients b on a.ActionID = b.ActionID WHERE b.UserName in (select distinct auth.userName from AuthToken auth where auth.token = ?)";
		try (PreparedStatement stmt = connection.prepareStatement(gprsClientIdQuery)) {
			stmt.setString(1, token);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					gprsClientId = rs.getString("ID");
				}
			}
		}
		return gprsClientId;
	}

	public String getLocationName(String id) {
		try (Connection connection = managedDataSource.getConnection()) {
			String query = "SELECT locationName FROM BeaconInfo WHERE id = ?";
			try (PreparedStatement stmt = connection.prepareStatement(query)) {
				stmt.setString(1, id);
				try (ResultSet rs = stmt.executeQuery()) {
					// Only the first row is used. The second next() call serves just to detect
					// duplicates for the warning.
					while (rs.next()) {
						String locationName = rs.getString("locationName");
						if (rs.next()) {
							logger.warn("Multiple results when getting beacon location name.");
						}
						return locationName;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Appends a comma and the caller's client id to ActionIDs_ACKedAlarm, so a value of "5"
	 * becomes "5,7" for client 7. Returns without updating when the token maps to no client.
	 */
	public void logAlarmACKed(String alarmSerialNumber, String token) {
		try (Connection connection = managedDataSource.getConnection();) {
			String gprsClientId = getGprsClientIdByToken(connection, token);
			if (gprsClientId == null) {
				logger.warn("No client found for token when logging acknowledged alarm.");
				return;
			}
			String update = "UPDATE AlarmLog set ActionIDs_ACKedAlarm  = CONCAT(ActionIDs_ACKedAlarm, ',','"+gprsClientId+"') where AlarmSerialNumber=?";

			int updatedRows = 0;
			try(PreparedStatement stmt = connection.prepareStatement(update))
			{
				stmt.setString(1, alarmSerialNumber);
				updatedRows = stmt.executeUpdate();
			}
			
			// Every row matching the serial number has already been updated at this point. The
			// warning only records that there was more than one.
			if(1 < updatedRows) {
				logger.warn("Multiple rows updated when setting TakenBy.");
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
		
	}

	/**
	 * Stores one ForwardAlarm row linking the original alarm to the new child alarm, with the
	 * sender and the receiver's id and name.
	 */
	public void registerAlarmForwarded(AlarmViewModel alarm, String newAlarmId, AlarmForwardRequest request) {
		String query = "INSERT INTO ForwardAlarm(ParentAlarmId, ChildAlarmId, SentBy, SendToUser, SendToName)"
				+ "VALUES (?, ?, ?, ?, ?);";
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement stmt = connection.prepareStatement(query);) {
			stmt.setString(1, alarm.getAlarmId().toString());
			stmt.setString(2, newAlarmId);
			stmt.setString(3, request.getAlarmSenderUserName());
			stmt.setString(4, request.getalarmReceiverPersonalId());
			stmt.setString(5, request.getAlarmReceiverPersonalName());
			stmt.execute();
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Checks whether the given alarm was forwarded from another alarm.
	 */
	public AlarmForward checkIfForwarded(String alarmId) {
		String query = "SELECT Id, ParentAlarmId, ChildAlarmId, SentBy, SendToUser"
				+ " FROM ForwardAlarm where ChildAlarmId=?;";
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement stmt = connection.prepareStatement(query);) {
			stmt.setString(1, alarmId);
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				AlarmForward alarmForward = new AlarmForward();
				alarmForward.setId(resultSet.getInt(1));
				alarmForward.setParentAlarmId(resultSet.getString(2));
				alarmForward.setChildAlarmId(resultSet.getString(3));
				alarmForward.setSentBy(resultSet.getString(4));
				alarmForward.setSendToUser(resultSet.getString(5));
				return alarmForward;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Finds the TypeGroup of the given type and protocol and returns every type in that group. For
	 * example, type 4 in a group holding 4, 5 and 6 gives [4, 5, 6]. When no group is found or the
	 * query fails, the list falls back to the type alone, so callers always get at least one
	 * entry.
	 */
	private List<Integer> getAllAlarmTypesInGroup(int alarmType, int protocol) {
		ArrayList<Integer> alarmTypeList = new ArrayList<>();
		try (Connection connection = managedDataSource.getConnection();) {
			String getAlarmTypesInGroupSql = "SELECT AlarmTypeInProtocol FROM stt.WlrAlarmTypeGroup WHERE TypeGroup = (SELECT TypeGroup FROM stt.WlrAlarmTypeGroup WHERE AlarmTypeInProtocol="
					+ alarmType + " AND Protocol=" + protocol + ");";
			try (PreparedStatement stmt = connection.prepareStatement(getAlarmTypesInGroupSql); ResultSet resultSet = stmt.executeQuery()) {
				while (resultSet.next()) {
					alarmTypeList.add(resultSet.getInt("AlarmTypeInProtocol"));
				}
			}
		} catch (SQLException se1) {
			logger.error("Could not get alarm types from group for alarmtype=" + alarmType, se1);
		}
		if (alarmTypeList.isEmpty()) {
			alarmTypeList.add(alarmType);
		}
		return alarmTypeList;
	}

	private String getGroupAlarmTypesString(int alarmTypeInProtocol, int protocol) {

		// Produces a comma-joined list such as "4,5,6", which the caller puts straight into an SQL
		// IN clause.
		List<String> alarmTypesList = getAllAlarmTypesInGroup(alarmTypeInProtocol, protocol).stream()
				.map(number -> String.valueOf(number))
				.collect(Collectors.toList());

		return String.join(",", alarmTypesList);

	}

	/**
	 * Deletes only manually blocked allocations for the code, across the whole type group of the
	 * given type. A non-numeric alarmTypeInProtocol makes Integer.parseInt throw
	 * NumberFormatException, which the SQLException handler does not catch.
	 */
	public void removeManualWlrAllocation(@NotNull String alarmCode, String alarmTypeInProtocol, int protocol) {
		String groupedAlarmTypesString = getGroupAlarmTypesString(Integer.parseInt(alarmTypeInProtocol), protocol);
		String removeWlrAlarmSql = "DELETE FROM wlrAlocation WHERE wlrAlocation.AlarmCode = ?"
				+ " AND wlrAlocation.Alarmtype in (" + groupedAlarmTypesString + ") AND wlrAlocation.Protocol = "
				+ protocol + " AND wlrAlocation.ManualBlock=true";
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(removeWlrAlarmSql);) {
			statement.setString(1, alarmCode);
			statement.execute();
		} catch (SQLException se1) {
			logger.error("Error when deleting alarm with alarmcode = " + alarmCode + " from wlrAlocations table", se1);
		}
	}

	/**
	 * Reads the timeout from SystemParameter and applies it in seconds to AlarmAccepted.Time. For
	 * example, 300 deletes entries older than 300 seconds. A missing row, a value of zero or
	 * below, or a read error leaves it non-positive and skips the delete. The read and the delete
	 * use separate connections.
	 */
	public void removeOldAcceptedAlarm() {
		int timeoutMin = -1;
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement stmt = connection.prepareStatement("SELECT Value FROM stt.SystemParameter where id=60;");
				ResultSet resultSet = stmt.executeQuery();) {
			if (resultSet.next()) {
				timeoutMin = resultSet.getInt("Value");
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
		if (timeoutMin > 0) {
			try (Connection connection = managedDataSource.getConnection();
					PreparedStatement stmt = connection
							.prepareStatement("DELETE FROM AlarmAccepted where DATE_ADD(Time, INTERVAL ? SECOND)< NOW();")) {
				stmt.setInt(1, timeoutMin);
				stmt.execute();
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Unlike removeManualWlrAllocation, this removes every allocation for the code, whatever its
	 * type, protocol or manual flag.
	 */
	public void removeWlrAllocationByCode(String alarmCode) {
		String removeWlrAlarmSql = "DELETE FROM wlrAlocation WHERE wlrAlocation.AlarmCode=?";
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(removeWlrAlarmSql);) {
			statement.setString(1, alarmCode);
			statement.execute();
		} catch (SQLException se1) {
			logger.error("Error when deleting AlarmCode= " + alarmCode + " from wlrAlocations table", se1);
		}
	}

	public void cleanRestLog() {
		// Link rows go first because the second statement deletes the RestLog rows their subquery
		// selects by. In the other order, old links would no longer be found.
		executeStatement("DELETE FROM RestLog2Department WHERE AlarmId IN (SELECT AlarmId FROM RestLog where DATE_ADD(timestamp, Interval 3 day) < now())");
		executeStatement("DELETE FROM RestLog where DATE_ADD(timestamp, Interval 3 day) < now()");
	}

	public void cleanRestLogAlarmHandled() {
		// Marks every unhandled RestLog row as handled. Since getAllAlarm only shows alarmHandled
		// = 0, its list becomes empty until new rows arrive.
		executeStatement("UPDATE RestLog SET alarmHandled = 1 where alarmHandled = 0");
	}

	/**
	 * Returns null when there is no row, the column is null, or a SQLException occurs. Gson parse
	 * errors are not SQLExceptions, so they reach the caller.
	 */
	@Nullable
	public AlarmMessage getAlarmFromRestLog(String alarmId) {
		String query = "select alarmMessage from RestLog where alarmId=?";
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement stmt = connection.prepareStatement(query);) {
			stmt.setString(1, alarmId);
			try (ResultSet rs = stmt.executeQuery();) {
				if (rs.next()) {
					String alarmJson = rs.getString("alarmMessage");
					if (alarmJson != null) {
						return getAlarmFromJson(alarmJson);
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Error when trying to get alarm from RestLog", e);
		}
		return null;
	}

	private AlarmMessage getAlarmFromJson(String alarmJson) {
		Gson gson = new Gson();
		return gson.fromJson(alarmJson, AlarmMessage.class);
	}

	/**
	 * For a positive interval, turns each LostTestAlarm row whose LastReported is more than
	 * intervalMin minutes ago into a request of type 21. For example, with 30 and LastReported
	 * 10:00, the row is reported once the current time passes 10:30. A non-positive interval
	 * returns an empty list without querying.
	 */
	public List<AlarmMessageRequest> getLostTestAlarm(int intervalMin) {
		List<AlarmMessageRequest> alarmMessageRequestList = new ArrayList<>();
		int lostAlarmType = 21;
		if (intervalMin > 0) {
			try (Connection connection = managedDataSource.getConnection();) {
				String query = "SELECT * FROM LostTestAlarm where DATE_ADD(LastReported, INTERVAL ? MINUTE)< now()";
				try (PreparedStatement stmt = connection.prepareStatement(query)) {
					stmt.setInt(1, intervalMin);
					try (ResultSet rs = stmt.executeQuery();) {
						while (rs.next()) {
							// The alarm time is taken from the current system time.
							AlarmMessageRequest alarmMessageRequest = new AlarmMessageRequest(rs.getString("AlarmSerialNr"),
											rs.getString("AlarmCode"), Calendar.getInstance().getTime(),
											lostAlarmType, "IPACS");
							alarmMessageRequestList.add(alarmMessageRequest);
						}
					}
				}
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
		}
		return alarmMessageRequestList;
	}

	/**
	 * Removes the rows for a code, so getLostTestAlarm no longer reports it until new rows are
	 * added.
	 */
	public void deleteFromLostTestAlarm(String alarmCode) {
		String removeTestAlarmSql = "DELETE FROM LostTestAlarm WHERE AlarmCode = ?";

		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(removeTestAlarmSql);) {
			statement.setString(1, alarmCode);
			statement.execute();
		} catch (SQLException se1) {
			logger.error("Error when deleting AlarmCode= " + alarmCode + " from LostTestAlarm table", se1);
		}
	}

	/**
	 * Returns the first matching department, or null when there is none or on SQLException. A null
	 * personnelId throws NullPointerException at toString, outside the catch.
	 */
	public String getUserDepartment(UUID personnelId) {
		String query = "SELECT Department FROM stt.GprsClients where PersonnelId=?";
		try (Connection connection = managedDataSource.getConnection();
				PreparedStatement stmt = connection.prepareStatement(query);) {
			stmt.setString(1, personnelId.toString());
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					return rs.getString("Department");
				}
			}
		} catch (SQLException e) {
			logger.error("Error  getUserDepartment", e);
		}
		return null;
	}

	public void registerAlarmDepartments(String personnelId, List<String> departmentIds) {

		try (Connection connection = managedDataSource.getConnection();) {
			// Replace any earlier registrations for this personnel.
			deleteRegisteredAlarmDepartments(personnelId);

			String query = "INSERT INTO AlarmDepartments(PersonnelId, Department) VALUES(?, ?)";
			for (String department : departmentIds) {
				try (PreparedStatement stmt = connection.prepareStatement(query);) {
					stmt.setString(1, personnelId);
					stmt.setString(2, department);
					stmt.execute();
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Removes all AlarmDepartments rows for the personnel, and is also called first by
	 * registerAlarmDepartments.
	 */
	public void deleteRegisteredAlarmDepartments(String personnelId) {
		try (Connection connection = managedDataSource.getConnection();) {
			String deleteQuery = "DELETE FROM AlarmDepartments WHERE PersonnelId = ?";
			try (PreparedStatement stmt = connection.prepareStatement(deleteQuery);) {
				stmt.setString(1, personnelId);
				stmt.execute();
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}

}
