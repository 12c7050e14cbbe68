/*
 * DbWrapper adapter that forwards the protocol alarm-type lookup unchanged to DbApi, so handlers
 * only see the narrow DbWrapper method.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import java.sql.SQLException;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;

public class AntennaDatabaseApi implements DbWrapper {

	private DbApi dbApi;

	public AntennaDatabaseApi(DbApi dbApi){
		this.dbApi = dbApi;
	}

	@Override
	public String getProtocolAlarmType(int protocolID, int generalAlarmType) throws SttException, SQLException {
		return dbApi.getProtocolAlarmType(protocolID, generalAlarmType);
	}

}
