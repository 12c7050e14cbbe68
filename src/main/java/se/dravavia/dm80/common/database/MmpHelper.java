/*
 * Builds an XML fragment describing peripheral status, with one Peripheral element per row from
 * the connected-peripherals table for protocols 7, 8 and 10, then one per disconnected peripheral.
 * getPeripheralLogAsXML opens a single DbApi, passes it to each query method in turn, concatenates
 * their fragments and shuts it down. Each query method catches and logs its own SQLException and
 * returns what it had built, so one failing query drops only its own part. getPeripheralXml
 * renders the current row, and no root element wraps the result.
 */
package se.dravavia.dm80.common.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.StringUtils;

public class MmpHelper {
	private final SttLogger logger = SttLogger.getLogger(this.getClass());

	public String getPeripheralLogAsXML() {
		DbApi db = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			db = new DbApi();
			
			int TX4Protocol = 7;
			int TX4FailureTimeId = SystemParameter.Int.PeripheralFailureTimeMinute.getParamId();
			int TX75Protocol = 8;
			int TX75FailureTimeId = SystemParameter.Int.PeripheralFailureTimeMinuteTx75.getParamId();
			int RSSIProtocol = 10;
			
			
			sb.append(getPeripheralHealth(db, TX4FailureTimeId, TX4Protocol));
			sb.append(getPeripheralHealth(db, TX75FailureTimeId, TX75Protocol));
			sb.append(getPeripheralHealth(db, TX4FailureTimeId, RSSIProtocol));
			sb.append(getDisconnectedPeripherals(db));

		} catch (SQLException e) {
			// Any SQLException that reaches here is logged, and whatever was appended so far,
			// possibly nothing, is still returned.
			logger.error(e);
		} finally {
			// Runs whether or not a query failed, so the connection opened above is released on
			// every path.
			if (db != null)
				db.shutdown();
		}
		
		return sb.toString();
	}
	
	private String getPeripheralHealth(DbApi db, int paramID, int protocol) {
		// For each row, alive counts the rows sharing its alarmCode, but only when this row's
		// latest_contact is newer than NOW minus the parameter's minutes; otherwise it is 0. For
		// example, two rows with the same code and a recent contact each give alive=2, and a stale
		// contact gives 0.
		final String query = "SELECT alarmCode, latest_contact, "+
				"(SELECT COUNT(*) FROM wlrConnectedPeripherals AS wlr2 WHERE wlr2.alarmCode = wlr1.alarmCode "+
				"AND wlr1.latest_contact > "+
				"(SELECT date_sub(NOW(), INTERVAL (SELECT value FROM SystemParameter WHERE id = ? LIMIT 1) MINUTE))) AS alive "+
				"FROM wlrConnectedPeripherals AS wlr1 WHERE protocol = ?;";
		StringBuilder sb = new StringBuilder();
		
		try (PreparedStatement statement = db.testConAndPrepareStatement(query)){
			statement.setInt(1, paramID);
			statement.setInt(2, protocol);
			try (ResultSet result = statement.executeQuery()){
				while(result.next()) {
					sb.append(getPeripheralXml(result, false));
				}
			}
		} catch (SQLException e) {
			logger.error(e);
		}
		
		return sb.toString();
	}
	
	private String getDisconnectedPeripherals(DbApi db) {
		StringBuilder sb = new StringBuilder();
		final String query = "Select * from wlrDisconnectedPeripherals";
		
		try (PreparedStatement statement = db.testConAndPrepareStatement(query)) {
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					sb.append(getPeripheralXml(rs, true));
				}
			}
		} catch (SQLException e) {
			logger.error(e);
		}
		
		return sb.toString();
	}
	
	private String getPeripheralXml(ResultSet rs, boolean inTimeout) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("<Peripheral>");
		
		sb.append("<alarmCode>");
		sb.append(rs.getString("alarmCode"));
		sb.append("</alarmCode>");

		sb.append("<latest_contact>");
		String latest_contact = rs.getString("latest_contact");
		// A null or empty timestamp is written as N/A, so the element is never empty.
		sb.append(StringUtils.isNullOrEmpty(latest_contact) ? "N/A" : latest_contact);
		sb.append("</latest_contact>");
		
		sb.append("<alive>");
		// Disconnected rows are always reported as 0, and their alive column is not read.
		sb.append(inTimeout ? 0 : rs.getInt("alive"));
		sb.append("</alive>");
		
		sb.append("</Peripheral>");
		
		return sb.toString();
	}
}
