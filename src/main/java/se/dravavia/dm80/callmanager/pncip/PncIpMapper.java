/*
 * Keeps one shared instance holding a random UUID and a stored int, and writes debug lines tagged
 * with both.
 */
package se.dravavia.dm80.callmanager.pncip;

import java.util.UUID;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Debug util.
 */
public class PncIpMapper
{
    private static final PncIpMapper instance = new PncIpMapper();
      
    private UUID uuid;
    private int data;

    private PncIpMapper()
	{
    	uuid = UUID.randomUUID();
    	data = 0;
	}

    public static synchronized PncIpMapper getInstance()
    {
        return instance;
    }

	public void print(SttLogger logger, String text) {
		// Every line carries the same UUID, and shows whatever value store last set.
		logger.debug("McuMapper." + uuid.toString() + "(" + data + "): " + text);
	}

	public void store(int data) {
		this.data = data;
		
	}
}
