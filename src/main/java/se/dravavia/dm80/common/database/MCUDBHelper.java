/*
 * Wraps a DbApi connection with SQL helpers for three groups of tables: MCUprimaryLine rows handed
 * out and returned through an Aktiv flag of 0 or 1, MCUModifier rows giving an offset and prefix
 * per alarm code, and PNC tables holding time-window filtrations, suppression rules and ongoing
 * suppressions with an end time. Every method gets its statement from a DbApi testCon call, runs
 * one query or update, and logs any SQLException instead of throwing it, so on failure callers get
 * the same empty, null, zero or default value as when nothing matches.
 */
package se.dravavia.dm80.common.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.dravavia.dm80.common.PNCAlarmSuppressionData;
import se.dravavia.dm80.common.logger.SttLogger;

public class MCUDBHelper {

    final SttLogger logger = SttLogger.getLogger(this.getClass());
    /**
     * Shared by every method; each call asks it for a fresh statement.
     */
    final DbApi db;

    public MCUDBHelper(DbApi dbApi) {
        db = dbApi;
    }

    /**
     * Reads a row whose Aktiv is 0, marks its Line as taken with Aktiv = 1, and returns {Line,
     * Extension}; returns {"", ""} when no free row exists or the query fails.
     */
    public String[] MCUallocateIncomingExtension() {

        Statement stmt = null;
        ResultSet rs = null;
        // Empty strings rather than null, so callers can compare the result without a null check.
        String[] extensionsInfo = {"", ""};
        try {
            String sqlQuery = "select * from MCUprimaryLine where Aktiv = 0";
            stmt = db.testConAndCreateStatement();
            rs = stmt.executeQuery(sqlQuery);
            logger.debug("Querying Database with MCUprimaryLine: " + sqlQuery);
            // Only one row is used, and the query has no ORDER BY, so which free row is picked is
            // left to the database.
            if (rs.next()) {
                extensionsInfo[0] = rs.getString("Line");
                extensionsInfo[1] = rs.getString("Extension");
                logger.debug("Line is: " + extensionsInfo[0]);
                logger.debug("Extension is: " + extensionsInfo[1]);
                // The update matches on the Line value, so every row with that Line is marked, not
                // only the one read.
                String sql = "update MCUprimaryLine set Aktiv = 1 where line = '" + extensionsInfo[0] + "'";
                // Running an update on the same Statement implicitly closes rs under JDBC, which
                // is why rs is not read after this line.
                stmt.executeUpdate(sql);
            }
        } catch (SQLException ex) {
            // If the failure happens after the Line column was read, the array comes back with
            // only its first element filled.
            logger.error(ex.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) { /* ignored */ }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) { /* ignored */ }
            }
        }
        return extensionsInfo;
    }



    /**
     * Sets Aktiv back to 0 for every row whose Line equals the argument; a Line that matches no
     * row changes nothing and raises no error.
     */
    public void MCUDeallocateIncomingExtension(String Line){
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "update MCUprimaryLine set Aktiv = 0 where Line=?";
            PreparedStatement updateStmt = db.testConAndPrepareStatement(sql);
            // Kept in stmt so the finally block can close the prepared statement.
            stmt = updateStmt;
            updateStmt.setString(1, Line);
            updateStmt.executeUpdate();
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) { /* ignored */ }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) { /* ignored */ }
            }
        }
    }

    /**
     * Returns the offset of the first MCUModifier row matching the code or the '*' row, or 0 when
     * none matches or the query fails. Under an ordering where '*' sorts below letters and digits,
     * as in ASCII, an exact row comes first: with rows "A12" offset 30 and "*" offset 5, "A12"
     * gives 30 and "B7" gives 5.
     */
    public long getMCUOffset(String alarmcode) {
        String getMCUOffsetSql = "SELECT * FROM MCUModifier WHERE alarmCode = ? OR alarmCode = '*' ORDER BY alarmCode DESC";
        long offset = 0;
        try {
            try (PreparedStatement getMCUOffsetStmt = db.testConAndPrepareStatement(getMCUOffsetSql)) {
                getMCUOffsetStmt.setString(1, alarmcode);
                try (ResultSet rs = getMCUOffsetStmt.executeQuery()) {
                    if (rs.next()) {
                        offset = rs.getLong("offset");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        }
        return offset;
    }
    
    /**
     * Same lookup and ordering as getMCUOffset but reads prefix; null means no matching row, a
     * failed query, or a null prefix column.
     */
    public String getMCUPrefix(String alarmcode) {
        String getMCUPrefixSql = "SELECT * FROM MCUModifier WHERE alarmCode = ? OR alarmCode = '*' ORDER BY alarmCode DESC";
        String prefix = null;
        try {
            try (PreparedStatement getMCUPrefixStmt = db.testConAndPrepareStatement(getMCUPrefixSql)) {
                getMCUPrefixStmt.setString(1, alarmcode);
                try (ResultSet rs = getMCUPrefixStmt.executeQuery()) {
                    if (rs.next()) {
                        prefix = rs.getString("prefix");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        }
        return prefix;
    }

    /**
     * Removes every filtration row; setPNCAlarmFiltration adds rows back one at a time.
     */
    public void clearPNCAlarmFiltrations() {
        String clearQuery = "DELETE FROM PNCAlarmFiltrations";
        try {
            try (PreparedStatement clearStmt = db.testConAndPrepareStatement(clearQuery)) {
                clearStmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Removes every suppression rule; ongoing suppressions in their own table are left as they
     * are.
     */
    public void clearPNCAlarmSuppressions() {
        String clearQuery = "DELETE FROM PNCAlarmSuppressions";
        try {
            try (PreparedStatement clearStmt = db.testConAndPrepareStatement(clearQuery)) {
                clearStmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }
    
    /**
     * Inserts one rule without checking for duplicates; start and end are stored as given and
     * later compared as TIME values by getPNCFilteredAlarmType.
     */
    public void setPNCAlarmFiltration(String alarmCode, String incomingAlarmType, String outgoingAlarmType,
            String start, String end) {
        String insertQuery = "INSERT INTO PNCAlarmFiltrations(alarmCode, incomingAlarmType, outgoingAlarmType, startTime, endTime) VALUES(?, ?, ?, ?, ?)";
        try {
            try (PreparedStatement stmt = db.testConAndPrepareStatement(insertQuery)) {
                stmt.setString(1, alarmCode);
                stmt.setString(2, incomingAlarmType);
                stmt.setString(3, outgoingAlarmType);
                stmt.setString(4, start);
                stmt.setString(5, end);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Inserts one suppression rule; getPNCSuppressedAlarmType reads back its outgoing type and
     * minutes.
     */
    public void setPNCAlarmSuppression(String alarmCode, String incomingAlarmType, String outgoingAlarmType,
            int minutesToSuppress) {
        String insertQuery = "INSERT INTO PNCAlarmSuppressions(alarmCode, incomingAlarmType, outgoingAlarmType, minutesToSuppress) VALUES(?, ?, ?, ?)";
        try {
            try (PreparedStatement stmt = db.testConAndPrepareStatement(insertQuery)) {
                stmt.setString(1, alarmCode);
                stmt.setString(2, incomingAlarmType);
                stmt.setString(3, outgoingAlarmType);
                stmt.setInt(4, minutesToSuppress);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Returns the outgoing type of a rule whose window contains currentTime, or null. A day window
     * with start < end matches inclusively: 08:00–17:00 matches 12:00. A window with start > end
     * wraps past midnight: 22:00–06:00 matches 02:00 because endTime >= 02:00. A rule with start
     * equal to end satisfies neither branch and never matches. An exact alarmCode is preferred
     * over '*' by the descending sort, as in getMCUOffset.
     */
    public String getPNCFilteredAlarmType(String alarmCode, String incomingAlarmType, String currentTime) {
        String outgoingAlarmType = null;
        String getQuery = "SELECT outgoingAlarmType FROM PNCAlarmFiltrations "
                + "WHERE incomingAlarmType = ? "
                + "AND ((startTime < endTime AND startTime <= CAST(? AS TIME) "
                + "AND endTime >= CAST(? AS TIME)) "
                + "OR (startTime > endTime AND (startTime <= CAST(? AS TIME) "
                + "OR endTime >= CAST(? AS TIME)))) "
                + "AND (alarmCode = ? OR alarmCode = '*') "
                + "ORDER BY alarmCode DESC";

        try {
            try (PreparedStatement filterStmt = db.testConAndPrepareStatement(getQuery)) {
                // Each CAST placeholder is bound separately, so parameters 2 to 5 all receive the
                // same currentTime.
                filterStmt.setString(1, incomingAlarmType);
                filterStmt.setString(2, currentTime);
                filterStmt.setString(3, currentTime);
                filterStmt.setString(4, currentTime);
                filterStmt.setString(5, currentTime);
                filterStmt.setString(6, alarmCode);
                try (ResultSet rs = filterStmt.executeQuery()) {
                    if (rs.next()) {
                        outgoingAlarmType = rs.getString("outgoingAlarmType");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        }

        return outgoingAlarmType;
    }
    
    /**
     * Returns the outgoing type of an ongoing suppression for exactly this alarmCode, with no '*'
     * fallback, whose endTime is at or after currentTimeStr, or null. Every matching row has the
     * same incomingAlarmType, so the sort does not decide which row is read first.
     */
    public String getPNCOngoingSuppressedAlarmType(String alarmCode, String incomingAlarmType, String currentTimeStr) {
        String outgoingAlarmType = null;
        String getQuery = "SELECT outgoingAlarmType FROM PNCOngoingAlarmSuppressions "
                + "WHERE incomingAlarmType = ? "
                + "AND endTime >= CAST(? AS datetime) "
                + "AND (alarmCode = ?) "
                + "ORDER BY incomingAlarmType DESC";

        try {
            try (PreparedStatement suppressionStmt = db.testConAndPrepareStatement(getQuery)) {
                suppressionStmt.setString(1, incomingAlarmType);
                suppressionStmt.setString(2, currentTimeStr);
                suppressionStmt.setString(3, alarmCode);
                try (ResultSet rs = suppressionStmt.executeQuery()) {
                    if (rs.next()) {
                        outgoingAlarmType = rs.getString("outgoingAlarmType");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        }

        return outgoingAlarmType;
    }

    /**
     * Returns the outgoing type and minutes of the best matching rule; with no match or on error
     * the result holds a null type and 0 minutes.
     */
    public PNCAlarmSuppressionData getPNCSuppressedAlarmType(String alarmCode, String incomingAlarmType) {
        int minutesToSuppress = 0;
        String outgoingAlarmType = null;
        String getQuery = "SELECT outgoingAlarmType, minutesToSuppress FROM PNCAlarmSuppressions "
                + "WHERE incomingAlarmType = ? "
                + "AND (alarmCode = ? OR alarmCode = '*') "
                + "ORDER BY alarmCode DESC";

        try {
            try (PreparedStatement suppressionStmt = db.testConAndPrepareStatement(getQuery)) {
                suppressionStmt.setString(1, incomingAlarmType);
                suppressionStmt.setString(2, alarmCode);
                try (ResultSet rs = suppressionStmt.executeQuery()) {
                    if (rs.next()) {
                        outgoingAlarmType = rs.getString("outgoingAlarmType");
                        minutesToSuppress = rs.getInt("minutesToSuppress");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        }

        return new PNCAlarmSuppressionData(outgoingAlarmType, minutesToSuppress);
    }

    /**
     * Records an active suppression; endTime is stored as given and later compared as a datetime
     * by getPNCOngoingSuppressedAlarmType and clearExpiredPNCOngoingAlarmSuppressions.
     */
    public void setPNCOngoingAlarmSuppression(String alarmCode, String incomingAlarmType, String outgoingAlarmType, 
            String endTime) {
        String insertQuery = "INSERT INTO PNCOngoingAlarmSuppressions(alarmCode, incomingAlarmType, outgoingAlarmType, endTime) VALUES(?, ?, ?, ?)";
        try {
            try (PreparedStatement stmt = db.testConAndPrepareStatement(insertQuery)) {
                stmt.setString(1, alarmCode);
                stmt.setString(2, incomingAlarmType);
                stmt.setString(3, outgoingAlarmType);
                stmt.setString(4, endTime);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Deletes only rows matching both values exactly; '*' here matches only rows stored with a
     * literal '*'.
     */
    public void clearPNCOngoingAlarmSuppression(String alarmCode, String incomingAlarmType) {
        String clearQuery = "DELETE FROM PNCOngoingAlarmSuppressions WHERE alarmCode = ? AND incomingAlarmType = ?";
        try {
            try (PreparedStatement clearStmt = db.testConAndPrepareStatement(clearQuery)) {
                clearStmt.setString(1, alarmCode);
                clearStmt.setString(2, incomingAlarmType);
                clearStmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Deletes ongoing suppressions that ended before the current local minute. Seconds are dropped
     * and the test is strict, so at 14:05:40 the bound is 14:05 and a row ending at 14:05:00 is
     * kept until a later call.
     */
    public void clearExpiredPNCOngoingAlarmSuppressions() {
        final Calendar cal = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String clearQuery = "DELETE FROM PNCOngoingAlarmSuppressions WHERE endTime < CAST('" + sdf.format(cal.getTime()) + "' AS datetime)";
        try {
            try (PreparedStatement clearStmt = db.testConAndPrepareStatement(clearQuery)) {
                clearStmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }
    
    /**
     * Resets every taken line to Aktiv = 0, releasing extensions handed out by
     * MCUallocateIncomingExtension that were never given back one by one.
     */
    public void clearUnhandledPrimaryLines() {
        logger.debug("Clearing allocated Extensions from MCUprimaryLine");
        String clearQuery = "UPDATE MCUprimaryLine SET Aktiv = 0 where Aktiv = 1";
        try {
            try (PreparedStatement clearStmt = db.testConAndPrepareStatement(clearQuery)) {
                clearStmt.execute();
            }
        } catch (SQLException e) {
            // The SQL text is logged with the exception, since the message alone does not say
            // which update failed.
            logger.error("UPDATE MCUprimaryLine SET Aktiv = 0 where Aktiv = 1" + "\t" + e);
        }
    }
}
