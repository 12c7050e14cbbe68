/*
 * Narrow lookup that message handlers receive: it maps a protocol ID and a general alarm type to
 * that protocol's alarm-type string.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import java.sql.SQLException;

import se.dravavia.dm80.common.SttException;

public interface DbWrapper {

	public abstract String getProtocolAlarmType(int protocolID,
			int generalAlarmType) throws SttException, SQLException;

}
