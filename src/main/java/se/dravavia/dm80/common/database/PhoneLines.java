package se.dravavia.dm80.common.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * A PhoneLineAllocations row with AlarmCode, AlarmNo and AllocationTimeout all null is a released
 * line. It stays in the table so it can be reused.
 */
public class PhoneLines {
	
	/**
	 * Clears all phone line allocations from the database
	 * @param db the DbApi object.
	 * @return true, if successful
	 * @throws SQLException the sQL exception
	 */
	public static boolean clearPhoneLineAllocations(DbApi db) throws SQLException{		
		if (db==null) throw new SQLException("database null parameter"); 
		db.testConnection();
		Statement st = db.con.createStatement();
		String sql = "delete from PhoneLineAllocations";
		st.execute(sql);
		st.close();
		
		return true;
	}
	
	/**
	 * No method here acquires this lock, so callers that need allocation to be exclusive must
	 * synchronize on it themselves.
	 */
	final static Object phoneLineAllocationSyncObject = new Integer(1);
	
	/**
	 * Allocates a phone line for an ongoing outgoing alarm.
	 * @param db  the DbApi object.
	 * @param logger the logger object.
	 * @param callmanagerId the callmanager id.
	 * @param alarmNr the alarm number.
	 * @param allocationTimeout the allocation timeout.
	 * @return the allocated phone line id assigned to the current call, or an empty string if all lines are busy
	 * @throws SQLException the sQL exception
	 */
	public static String allocateOutgoingPhoneLine(DbApi db, SttLogger logger, String callmanagerId, String alarmNr, long allocationTimeout) throws SQLException {
		if (db==null) throw new SQLException("database null parameter"); 
		db.testConnection();
		
		String phoneLineID = "";
		String sql;
		ResultSet rs = null;
		// check first for unallocated outgoing phone line in PhoneLines
		sql = "select PhoneLineID from PhoneLines where IsIncoming=0 and Enabled=1 and PhoneLineID not in (select PhoneLineID from PhoneLineAllocations)";
		Statement st = db.con.createStatement();
		try {
		rs = st.executeQuery(sql);
	    
		if(rs.next()) { // allocate that line
			phoneLineID = rs.getString("PhoneLineID");

			sql = "insert into PhoneLineAllocations (PhoneLineID, AlarmCode, AlarmNo, AllocationTimeout)  values (?,?,?,?)";
			PreparedStatement insert = db.con.prepareStatement(sql);
			try {
			insert.setString(1, phoneLineID);
			insert.setString(2, callmanagerId);
			insert.setString(3, alarmNr);
			// The timeout is stored as decimal text. deAllocatePhoneLineAllocationsInTimeout
			// compares it with db.getCorrectedCurrentDateTimeLong(), so callers must pass a value
			// on that scale.
			insert.setString(4, String.valueOf(allocationTimeout));
			insert.execute();
			} finally {
			insert.close();
			}
		} else { // no unallocated line, check for a released allocation that can be reused
			sql = "select PhoneLineID from PhoneLineAllocations where AlarmCode is null and AlarmNo is null and AllocationTimeout is null";
			// Re-executing st closes the previous ResultSet, which is no longer needed.
			rs = st.executeQuery(sql);
			
			if(rs.next()) { // allocate that line
				phoneLineID = rs.getString("PhoneLineID");
				sql = "update PhoneLineAllocations set AlarmCode=?, AlarmNo=?, AllocationTimeout=? where PhoneLineID=?";
				PreparedStatement update = db.con.prepareStatement(sql);
				try {
				update.setString(1, callmanagerId);
				update.setString(2, alarmNr);
				update.setString(3, String.valueOf(allocationTimeout));
				update.setString(4, phoneLineID);
				update.execute();
				} finally {
				update.close();
				}
			} else { // no lines available
				// phoneLineID is still "", which is how callers learn that every line is busy.
				logger.debug("Alla utlinjer \ufffdr upptagna");
			}
		}	

		} finally {
		try { if(rs!=null) rs.close();} catch (SQLException e) {};
		rs = null;
		try { st.close();} catch (SQLException e) {};
		}
		
		return phoneLineID;
	}
	
	/**
	 * Updates ongoing call allocations' timeouts.
	 * @param db the DbApi object
	 * @param logger the logger object.
	 * @param phoneLineID the phone line id.
	 * @param timeout the timeout.
	 * @throws SQLException the sQL exception
	 */
	public static void updatePhoneLineAllocationTimeout(DbApi db, SttLogger logger, String phoneLineID, long timeout) throws SQLException {
		if (db==null) throw new SQLException("database null parameter"); 
		db.testConnection();
		
		// Only lines still held by an alarm are extended; a released line stays released.
		String sql = "update PhoneLineAllocations set AllocationTimeout = ? where PhoneLineID=? and AlarmCode is not null and AlarmNo is not null";
		PreparedStatement st = db.con.prepareStatement(sql);
		try {
		st.setString(1, String.valueOf(timeout));
		st.setString(2, phoneLineID);
		st.executeUpdate();
		} finally {
		try { if(st!=null) st.close();} catch (SQLException e) {};
		}
	}
	
	/**De-allocates all phone lines that are in timeout at the current time instance.*/
	public static void deAllocatePhoneLineAllocationsInTimeout(DbApi db, SttLogger logger ) throws SQLException{
		if ( db == null ) 
			throw new SQLException( "database null parameter" ); 
		
		db.testConnection();
		
		long systemTime = db.getCorrectedCurrentDateTimeLong();
		
		// Released rows have a NULL AllocationTimeout, which never satisfies <=, so they are not
		// selected again.
		String sql = "select * from PhoneLineAllocations where AllocationTimeout<="+systemTime;

		Statement st = db.con.createStatement();
		ResultSet rs = null;
		try {
		rs = st.executeQuery( sql );
		
		String phoneLineIDs = "";
		
		while ( rs.next() ){
			String phId = rs.getString( "PhoneLineID" );
			if ( phId != null ) {
				// Builds a comma-separated list; lines 3 and 7 give "3,7,", and the trailing comma
				// is removed below.
				phoneLineIDs += phId;
				phoneLineIDs += ",";
			}
		}
		
		if ( phoneLineIDs.length() > 0)
			phoneLineIDs = phoneLineIDs.substring( 0, phoneLineIDs.length() - 1 );
		
		// Skipped when nothing has expired, since "in ()" would be invalid SQL.
		if ( phoneLineIDs.length() > 0 ){
			sql = "update PhoneLineAllocations set AlarmCode=NULL, AlarmNo=NULL, AllocationTimeout=NULL where PhoneLineID in ("+ phoneLineIDs +")";
			logger.debug( sql );
			
			// Reuses st, which closes rs; the rows have already been read.
			st.execute( sql );
		}

		} finally {
		try {
			if ( rs != null ) 
				rs.close();
		} catch ( SQLException e ) {}
		
		try {
			if ( st != null ) 
				st.close();
		} catch ( SQLException e ) {}
		}
	}
	
	/** Deallocates the specified phone line. */
	public static void deAllocatePhoneLine( String phoneLineID, SttLogger logger, DbApi db ) 
			throws SQLException{
		if ( db == null ) 
			throw new SQLException( "database null parameter" ); 
		
		db.testConnection();
		
		// The row is nulled rather than deleted, so the line can be reused by the second branch of
		// allocateOutgoingPhoneLine.
		String sqlUpdate ="update PhoneLineAllocations set AlarmCode=null, " +
				"AlarmNo=null, AllocationTimeout=null where PhoneLineID=?"; 

		PreparedStatement st = db.con.prepareStatement( sqlUpdate );
		try {
		st.setString( 1, phoneLineID );
		st.executeUpdate();
		} finally {
		if ( st != null ) 
			st.close();
		}
	}
}
