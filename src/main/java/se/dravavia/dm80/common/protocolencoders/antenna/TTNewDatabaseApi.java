/*
 * Adapts DbApi to the DbWrapper interface used by the slaves, passing alarm-type lookups straight
 * through to it.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import java.sql.SQLException;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;

public class TTNewDatabaseApi implements DbWrapper
{
    private DbApi dbApi;

    public TTNewDatabaseApi(DbApi dbApi)
    {
        this.dbApi = dbApi;
    }

	@Override
	public String getProtocolAlarmType(int protocolID, int generalAlarmType) throws SttException, SQLException
	{
		return dbApi.getProtocolAlarmType(protocolID, generalAlarmType);
	}
}
