/*
 * Holds one peripheral's alarm code, name, protocol and latest contact time in public final
 * fields. The static factory fills it from a ResultSet row.
 */
package se.dravavia.dm80.common.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class PeripheralHealth {
	public final String alarmCode;
	public final String name;
	public final Date latestContact;
	public final int protocol;
	
	public PeripheralHealth(final String alarmCode, final String name, final int protocol, final Date latestContact) {
		this.alarmCode = alarmCode;
		this.name = name;
		this.latestContact = latestContact;
		this.protocol = protocol;
	}
	
	/**
	 * Reads the row the cursor is on without advancing it, so the caller must have called next()
	 * first.
	 */
	public static PeripheralHealth getPeripheralHealth(ResultSet rs) throws SQLException {
		PeripheralHealth ph = new PeripheralHealth(
				rs.getString("alarmCode"),
				rs.getString("name"),
				rs.getInt("protocol"),
				rs.getTimestamp("latest_contact"));
		
		return ph;
	}
}
