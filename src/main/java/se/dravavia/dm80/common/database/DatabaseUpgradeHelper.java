/*
 * Applies one-off schema and data corrections to the database after installation. upgradeDatabase
 * opens a DbApi, widens SystemParameter.Value when the schema reports it shorter than 1024
 * characters, then rebuilds AlarmType2ProtocolScaip when that table holds at least 6784 rows. The
 * DbApi is shut down in the finally block on every path. An SQLException from the column-length
 * query or the alarm-table step is logged, not rethrown, and one from the first step skips the
 * second.
 */
package se.dravavia.dm80.common.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * This class contains database changes that need to be made after a new installation of the software.
 * One usage of this is to check if some columns are large enough.
 */
public class DatabaseUpgradeHelper {
    
    public void upgradeDatabase(SttLogger logger) {
        DbApi dbApi = null;
        try {
            // Created inside the try so that a constructor failure is logged too, and the null
            // check below skips shutdown of an object never built.
            dbApi = new DbApi();
            updateSystemParameterTable(dbApi, logger);
            updateAlarmTypeToProtocolTables(dbApi, logger);
        } catch (SQLException ex) {
            logger.error(ex);
        } finally {
            if (dbApi != null) {
                dbApi.shutdown();
            }
        }
    }
    
    private void updateSystemParameterTable(DbApi dbApi, SttLogger logger) throws SQLException {
        changeSystemParameterValueLength(dbApi, logger);
        
    }
    
    private void updateAlarmTypeToProtocolTables(DbApi dbApi, SttLogger logger) throws SQLException {
        removeUnusedEntriesFromAlarmType2ProtocolScaip(dbApi, logger);
    }
    
    private void changeSystemParameterValueLength (DbApi dbApi, SttLogger logger) throws SQLException{
        // Widen SystemParameter.Value to 1024 characters if it is shorter
        getColumnValue(dbApi, "SystemParameter", "Value").ifPresent(columnLength -> {
            if(columnLength < 1024){
                String alterSql = "ALTER TABLE SystemParameter change column Value Value VARCHAR(1024)"; 
                try (PreparedStatement statement = dbApi.testConAndPrepareStatement(alterSql)) {
                    logger.debug("Alterating database table: SystemParameter");
                    statement.execute();
                } catch (SQLException ex) {
                    logger.error(ex);
                }
            }
        });


    }
    
    /**
     * Returns the first matching row's maximum character length. The filter uses only table and
     * column names, not the schema. JDBC getInt gives 0 for SQL NULL, which the caller treats as
     * shorter than 1024.
     */
    private Optional<Integer> getColumnValue(DbApi dbApi, String tableName, String columnName) throws SQLException{
        String querySql =  "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
        try (PreparedStatement statement = dbApi.testConAndPrepareStatement(querySql)) {
            statement.setString(1, tableName);
            statement.setString(2, columnName);
            ResultSet result = statement.executeQuery();
            if (result.next()) {
               return Optional.of(result.getInt(1));
            }
        }
        return Optional.empty();
    }
    
    private void removeUnusedEntriesFromAlarmType2ProtocolScaip(DbApi dbApi, SttLogger logger) throws SQLException {
        String querySql = "SELECT COUNT(*) FROM AlarmType2ProtocolScaip";
        // Stays below the threshold if COUNT returns no row, so nothing is deleted in that case.
        int entriesFound = Integer.MIN_VALUE;
        try (PreparedStatement statement = dbApi.testConAndPrepareStatement(querySql)) {
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                entriesFound = result.getInt(1);
            }
        }
        
        // With 6784 or more rows, rows with IDs 1 to 6784 are removed and the fixed list below is
        // inserted. Rows with higher IDs are kept.
        if (entriesFound >= 6784) {
            logger.debug("Delete unused entries from AlarmType2ProtocolScaip");
            dbApi.executeStatement("DELETE FROM AlarmType2ProtocolScaip WHERE AlarmType2ProtolcolID BETWEEN 1 AND 6784");
            
            // Some tuples appear twice, such as (14,'2','102'), so those combinations are inserted
            // as two rows.
            String addEntries = "INSERT INTO AlarmType2ProtocolScaip (AlarmTypeID, DeviceType, StatusCode) VALUES "
                    + "(1,3,10),(1,'2','10'),(6,2,87),(6,'2','88'),(7,'2','93'),(7,2,111),(8,'3','110'),"
                    + "(11,'2','10'),(13,'2','49'),(13,'10','9'),(14,'2','102'),(16,'2','16'),(17,'2','85'),"
                    + "(17,41,85),(18,'2','86'),(18,41,86),(19,3,16),(19,50,16),(22,'23','9'),(41,'14','9'),"
                    + "(41,14,6),(42,'12','9'),(42,12,6),(43,13,6),(43,'13','9'),(46,'5','9'),(51,2,123),"
                    + "(51,'50','123'),(52,2,123),(53,2,123),(54,2,123),(55,2,123),(56,2,123),(57,2,123),"
                    + "(58,2,123),(61,2,124),(62,2,124),(63,2,124),(64,2,124),(65,2,124),(66,2,124),(67,2,124),"
                    + "(68,2,124),(14,'2','102'),(16,'2','16'),(17,'2','85'),(18,'2','86'),(19,'50','16'),"
                    + "(41,'14','9')";
            dbApi.executeStatement(addEntries);
            
        }

    }


}
