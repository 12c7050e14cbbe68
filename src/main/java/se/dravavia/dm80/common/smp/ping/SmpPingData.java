/*
 * Builds the JSON object for one ping from battery level, minutes to next, serial number and
 * status. Client IP and port are added only when sendClientIp is true and the address is not
 * empty. A failed put is logged, and the partly filled object is still returned, so the result is
 * never null.
 */
package se.dravavia.dm80.common.smp.ping;

import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;

public class SmpPingData
{
	static int debugTestCounter = 0;
	
	//JSON-format for PingData:
	public static JSONObject MakeObject(SttLogger logger, 
			String serialNumber,
			int batteryLevel, 
			int minutesToNext, 
			boolean sendClientIp,
			String clientIpAddress, 
			int clientPort, 
			int status)
	{	
		JSONObject devices = new JSONObject();
		
		try
		{
			devices.put("batteryLevel", batteryLevel);
			devices.put("minutesToNext", minutesToNext);
			//Send clientIp and clientPort
			if(sendClientIp && ! clientIpAddress.equals(""))
			{
				devices.put("clientIpAddress", clientIpAddress);
				devices.put("clientPort", clientPort);
			}
			devices.put("serialNumber", serialNumber);
			devices.put("status", status);
		}
		catch (JSONException e)
		{
			logger.error("Create PingData failed: " + e.getMessage());
		}
		
		return devices;
	}
}
