/*
 * A second DbWrapper that, like AntennaDatabaseApi, forwards the alarm-type lookup unchanged to
 * DbApi, so handlers can accept either through the same interface.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import java.sql.SQLException;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;

public class P100DatabaseApi implements DbWrapper {

	private DbApi dbApi;

	public P100DatabaseApi(DbApi dbApi){
		this.dbApi = dbApi;
	}

	@Override
	public String getProtocolAlarmType(int protocolID, int generalAlarmType) throws SttException, SQLException {
		return dbApi.getProtocolAlarmType(protocolID, generalAlarmType);
	}

}
