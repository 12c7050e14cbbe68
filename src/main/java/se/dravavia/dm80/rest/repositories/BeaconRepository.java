/*
 * Saves a beacon's battery level to the BeaconInfo table using a connection borrowed from the
 * managed data source held by the superclass.
 */
package se.dravavia.dm80.rest.repositories;

import io.dropwizard.db.ManagedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class BeaconRepository extends SuperRepository {
  private final Logger logger = Logger.getLogger(BeaconRepository.class);

  public BeaconRepository(ManagedDataSource managedDataSource) {
    super(managedDataSource);
  }

  public void saveBatterLevel(String id, String level) {
    try (Connection connection = managedDataSource.getConnection()) {
      // An existing id has its batteryLevel overwritten and updated set to NOW() instead of
      // failing, so the level is bound twice, to the second and third placeholders.
      String insertQuery = "INSERT INTO BeaconInfo(id, batteryLevel) VALUES(?, ?) " +
          "ON DUPLICATE KEY UPDATE batteryLevel = ?, updated = NOW()";
      try (PreparedStatement ps = connection.prepareStatement(insertQuery)) {
        ps.setString(1, id);
        ps.setString(2, level);
        ps.setString(3, level);
        ps.execute();
      }
    } catch (SQLException e) {
      // SQL failures are only logged at debug level and not rethrown, so callers get no sign that
      // the write was lost.
      logger.debug("Could not insert/update into BeaconInfo table. Reason: " + e.getMessage());
    }
  }
}
