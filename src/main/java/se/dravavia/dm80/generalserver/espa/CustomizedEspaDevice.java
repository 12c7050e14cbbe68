/*
 * Looks up per-device overrides in stt.FireAlarmDeviceConf, keyed by the device IP address: eSPA
 * poll messages, their expected answers and a response time. Each getter queries one column on
 * first use and caches the result in a field. An empty or missing value is not cached, so the next
 * call queries the database again. Sequence columns become EspaSequence objects, and an absent
 * value is reported as an empty Optional rather than an exception.
 */
package se.dravavia.dm80.generalserver.espa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Class to handle customized eSPA devices, that deviates from the eSPA protocol.
 */
class CustomizedEspaDevice {

  private static final String POLL_MESSAGE_COLUMN_NAME = "PollMessage";
  private static final String POLL_MESSAGE_ANSWER_COLUMN_NAME = "PollMessageAnswer";
  private static final String POLL_WITH_ALARM_COLUMN_NAME = "PollWithAlarmMessage";
  private static final String POLL_WITH_ALARM_ANSWER_COLUMN_NAME = "PollWithAlarmMessageAnswer";
  private static final String RESPONSE_TIME_COLUMN_NAME = "ResponseTimeInMs";

  /**
   * Null means not yet found. Each getter keeps querying until a non-empty value has been stored
   * here.
   */
  private EspaSequence pollMessage = null;
  private EspaSequence pollMessageAnswer = null;
  private EspaSequence pollWithAlarm = null;
  private EspaSequence pollWithAlarmAnswer = null;
  private Integer responseTime = null;


  private final String ipAddress;
  private SttLogger logger;

  CustomizedEspaDevice(String ipAddress, SttLogger logger) {
    this.ipAddress = ipAddress;
    this.logger = logger;
  }

  /**
   * Example: if PollMessage is empty for this IP, every call repeats the SELECT and returns an
   * empty Optional.
   */
  Optional<EspaSequence> getPollSequence(DbApi dbApi) {
    if (pollMessage == null) {
      getSequence(dbApi, POLL_MESSAGE_COLUMN_NAME).ifPresent(espaSequence -> pollMessage = espaSequence);
    }

    return Optional.ofNullable(pollMessage);
  }

  Optional<EspaSequence> getPollAnswer(DbApi dbApi) {

    if (pollMessageAnswer == null) {
      getSequence(dbApi, POLL_MESSAGE_ANSWER_COLUMN_NAME).ifPresent(espaSequence -> pollMessageAnswer = espaSequence);
    }

    return Optional.ofNullable(pollMessageAnswer);
  }

  Optional<EspaSequence> getPollWithAlarm(DbApi dbApi) {
    if (pollWithAlarm == null) {
      getSequence(dbApi, POLL_WITH_ALARM_COLUMN_NAME).ifPresent(espaSequence -> pollWithAlarm = espaSequence);
    }

    return Optional.ofNullable(pollWithAlarm);
  }

  Optional<EspaSequence> getPollWithAlarmAnswer(DbApi dbApi) {
    if (pollWithAlarmAnswer == null) {
      getSequence(dbApi, POLL_WITH_ALARM_ANSWER_COLUMN_NAME).ifPresent(espaSequence -> pollWithAlarmAnswer = espaSequence);
    }

    return Optional.ofNullable(pollWithAlarmAnswer);
  }

  /**
   * The parsed value is cached once it has been read. String.valueOf turns a null into "null", so
   * an SQL NULL, an empty value or a missing row all make Integer.valueOf throw
   * NumberFormatException, which is logged and reported as an empty Optional.
   */
  Optional<Integer> getResponseTime(DbApi dbApi) {
    if (responseTime == null) {
      String message = getColumnValue(dbApi, RESPONSE_TIME_COLUMN_NAME);
      try {
        responseTime = Integer.valueOf(String.valueOf(message));
      } catch (NumberFormatException nfe) {
        logger.error(nfe);
        return Optional.empty();
      }
    }

    return Optional.of(responseTime);
  }

  /**
   * The column name is formatted into the SQL text, so only the fixed column constants are passed
   * in; the IP address is bound as a parameter. Returns "" when no row matches or the query fails,
   * the first row's value when several rows match, and null for an SQL NULL column.
   */
  private String getColumnValue(DbApi dbApi, String columnValue) {
    String message = "";
    String query = String.format("SELECT %s FROM stt.FireAlarmDeviceConf WHERE IpAddress = ?;", columnValue);
    try {
      try (PreparedStatement statement = dbApi.testConAndPrepareStatement(query)) {
        statement.setString(1, ipAddress);
        ResultSet resultSet = statement.executeQuery();
        if (resultSet.next()) {
          message = resultSet.getString(columnValue);
        }
      }
    } catch (SQLException e) {
      logger.error("Error when selecting ".concat(query), e);
    } catch (NumberFormatException nfe) {
      logger.error(nfe);
    }
    return message;
  }

  /**
   * Treats null and "" the same way, so an unset column and a missing row both give an empty
   * Optional.
   */
  private Optional<EspaSequence> getSequence(DbApi dbApi, String columnValue) {
    String value = getColumnValue(dbApi, columnValue);
    if (value != null && !value.isEmpty()) {
      return Optional.of(new EspaSequence(value));
    }

    return Optional.empty();
  }
}
