package se.dravavia.dm80.common.database;

/**
 * One configured ADAM relay output (table AdamOutConf): the unit's IP address and its output line.
 */
public class AdamOutConfiguration {

	private final String ipAddress;
	private final int outputLine;

	public AdamOutConfiguration(String ipAddress, int output) {
		this.ipAddress = ipAddress;
		this.outputLine = output;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getOutputLine() {
		return outputLine;
	}
}
