package se.dravavia.dm80.common;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;

/**
 * setup receives the database, Asterisk server, channels and populated message for one alarm
 * before handleAlarm runs. A false return from handleAlarm is how parallel threads for the same
 * alarm learn to wind up.
 */
public interface AlarmHandlerInterface {

  /**
   * Setup the alarm handler to be able to handle the alarms. 
   * @return true if everything is OK, false is something went wrong
   */
  boolean setup(SttLogger logger, DbApi sql, DefaultAsteriskServer asteriskServer,
                GenericMessage populatedAlarmMsg, AsteriskChannel asterisk_ch, AgiChannel agiChannel,
                String incoming_channelType_string
                );

  /**
   * Do the actual handling of the alarm. This is a blocking call.
   * @return false if we want to "wind up" the alarm, so the other threads for parallel reason for calling knows about it
   */
  boolean handleAlarm();

  /**
   * Do tear down/some cleanup to restore the system to an initial state, e.g., close all connections
   * @return true if everything is OK
   */
  boolean teardown();
}
