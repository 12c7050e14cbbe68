/*
 * Records GPRS socket traffic for test statistics in a database table and keeps that table bounded
 * in size. The constructor opens one connection that later calls share, so storeGprsSocketData
 * relies on it and shutdown closes it at the end. Each store call labels the message by keywords,
 * extracts alarm tags from its XML, maps the direction status to a label, inserts one row stamped
 * with the corrected time from DbApi, then deletes the oldest rows.
 */
package se.dravavia.dm80.generalserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.XmlUtils;

public class TestStatisticsGprsClients {

	/**
	 * Connection opened by the constructor, used by storeGprsSocketData and closed by shutdown.
	 */
	Connection con = null;
	SttLogger logger;
	/**
	 * Upper bound on rows kept, applied by distance in ID from the newest row rather than by
	 * counting rows.
	 */
	int maxRowsStored;

	/**
	 * Constructor, opens the database connection.
	 * 
	 * @param maxRowsStored
	 *            number of rows kept in the statistics table
	 * @throws SQLException
	 */
	public TestStatisticsGprsClients(int maxRowsStored) throws SQLException {
		this.maxRowsStored = maxRowsStored;

		if (con == null) {
			try {
				Class.forName("com.mysql.jdbc.Driver");

				// Close the connection if it exists
				if (con != null) {
					con.close();
					con = null;
				}

				// Connect to the database
				con = DriverManager.getConnection(
						"jdbc:mariadb://localhost:3306/stt", "sttdbuser",
						"<db-password>");
			} catch (ClassNotFoundException e) {
			} catch (SQLException e) {
				// Connection failures propagate to the caller, so no object is returned after a
				// failed connect.
				throw e;
			}
		}
	}

	/**
	 * Get the corrected current date and time as a formatted string
	 */
	private String getFormattedDateTime(DbApi dbApi) {
		// Setup the current date
		Date now = dbApi.getCorrectedCurrentDate();
		// Pattern gives a 24-hour, zero-padded timestamp, the text stored in the DateTime column.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = sdf.format(now);
		return currentDate;
	}

	public static enum GprsDataStatus {
		/**
		 * data sent to socket
		 */
		SENT_TO_SOCKET,
		/**
		 * data has timed out in table
		 */
		TIMEDOUT_IN_TABLE,
		/**
		 * data is incoming from mobile to socket
		 */
		INCOMING_FROM_MOBILE
	}

	public void storeGprsSocketData(DbApi dbApi, String actionID,
			String completeMsg, GprsDataStatus status) throws SQLException {
		// Keyword checks ignore case and the first matching branch wins, so a message containing
		// both TaskMessage and KeepAlive is labelled TaskMessage; a null completeMsg throws
		// NullPointerException at the first toLowerCase.
		String msgType = "Unknown type";
		// Leta efter messagetyp
		if (completeMsg.toLowerCase().contains("TaskMessage".toLowerCase())) {
			msgType = "TaskMessage";
		}

		// AlarmMessage
		else if (completeMsg.toLowerCase()
				.contains("AlarmMessage".toLowerCase())) {
			msgType = "AlarmMessage";
		}

		// AlarmStatus
		else if (completeMsg.toLowerCase()
				.contains("AlarmStatus".toLowerCase())) {
			// Sub-keywords are checked in this order; an AlarmStatus message with none of them
			// keeps the label Unknown type.
			if (completeMsg.toLowerCase().contains("CallFailed".toLowerCase())) {
				msgType = "CallFailed";
			} else if (completeMsg.toLowerCase().contains(
					"CallAnswered".toLowerCase())) {
				msgType = "CallAnswered";
			} else if (completeMsg.toLowerCase().contains(
					"Revoked".toLowerCase())) {
				msgType = "Revoked";
			} else if (completeMsg.toLowerCase().contains(
					"Assigned".toLowerCase())) {
				msgType = "Assigned";
			}
		} else if (completeMsg.toLowerCase().contains(
				"AlarmHandling".toLowerCase())) {
			if (completeMsg.toLowerCase()
					.contains("Accepted".toLowerCase())) {
				msgType = "Accepted alarm";
			}
			else if (completeMsg.toLowerCase()
					.contains("Rejected".toLowerCase())) {
				msgType = "Rejected alarm";
			}			
		} else if (completeMsg.toLowerCase().contains(
				"<ACK>".toLowerCase())) {
				msgType = "Ack";
		} else if (completeMsg.toLowerCase().contains(
				"MELoginResponse".toLowerCase())) {
			if (completeMsg.toLowerCase().contains(
					"Accepted".toLowerCase())) {
				msgType = "Login Accepted";
			}
			else if (completeMsg.toLowerCase().contains(
					"BadCredentials".toLowerCase())) {
				msgType = "Bad credentials";
			}
		} else if (completeMsg.toLowerCase().contains(
				"MELoginRequest".toLowerCase())) {
			msgType = "LoginRequest";
		} else if (completeMsg.toLowerCase().contains(
				"KeepAlive".toLowerCase())) {
			msgType = "KeepAlive";
		}
		String alarmSerialNumber;

		alarmSerialNumber = XmlUtils.getValueForTag(completeMsg, "AlarmNr");

		String alarmCode;
		
		alarmCode = XmlUtils.getValueForTag(completeMsg, "AlarmCode");

		String statusString = "";
		// A null status makes this switch throw NullPointerException before anything is written.
		switch (status) {
		case SENT_TO_SOCKET:
			statusString = "out,sent2socket";
			break;
		case TIMEDOUT_IN_TABLE:
			statusString = "out,tableTimeout";
			break;
		case INCOMING_FROM_MOBILE:
			statusString = "in, fromSocket";
			break;
		default:
			break;
		}

		Statement s = null;
		try {
			String datetime = getFormattedDateTime(dbApi);

			// The plain Statement serves the trim queries after the insert and is closed in the
			// finally block even when the insert fails.
			s = con.createStatement();
			String q = "insert into TestStatistics_GprsClients "
					+ "(DateTime, AlarmCode, AlarmSerialNumber, ActionID, Status, MsgType, CompleteMsg) values ("
					+ "?, ?, ?, ?, ?, ?, ?)";

			// values are bound as text, the same way they were written before
			PreparedStatement ps = con.prepareStatement(q);
			try {
				// String.valueOf turns a null value into the text null rather than SQL NULL.
				ps.setString(1, String.valueOf(datetime));
				ps.setString(2, String.valueOf(alarmCode));
				ps.setString(3, String.valueOf(alarmSerialNumber));
				ps.setString(4, String.valueOf(actionID));
				ps.setString(5, String.valueOf(statusString));
				ps.setString(6, String.valueOf(msgType));
				ps.setString(7, String.valueOf(completeMsg));
				ps.execute();
			} finally {
				ps.close();
			}

			// delete older rows

			// get latest id
			String sql = "select ID from TestStatistics_GprsClients order by ID desc limit 1";
			ResultSet rs = s.executeQuery(sql);
			int highestID = 0;
			if (rs.next()) {
				highestID = rs.getInt("ID");
				// id to delete from
				int rowNumberCritical = highestID - maxRowsStored;
				sql = "delete from TestStatistics_GprsClients where ID<="
						+ rowNumberCritical;
				s.execute(sql);
			}

		} catch (SQLException e) {
			// Errors are printed and rethrown, so the caller still sees a failed insert or trim; a
			// failure closing the statement is only printed.
			e.printStackTrace();
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Close connections 
	 */
	public void shutdown() {
		// Close errors are printed and not rethrown, so shutdown never throws SQLException.
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
