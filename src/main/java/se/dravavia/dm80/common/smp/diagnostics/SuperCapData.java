/*
 * Holds the values of one super capacitor test in public fields set by the constructor, for
 * SmpDiagnosticsSuperCap to post.
 */
package se.dravavia.dm80.common.smp.diagnostics;

public class SuperCapData {

	/**
	 * Used as the device serial number in the request wrapper, not inside the superCapTest object.
	 */
	public String serialNumber;
	public int hwType;
	public int attemptCtr;
	public int testState;
	public int testResult;
	public int testMethod;

	public SuperCapData(String serialNumber, int hwType, int attemptCtr, int testState, int testResult, int testMethod) {
		this.serialNumber = serialNumber;
		this.hwType = hwType;
		this.attemptCtr = attemptCtr;
		this.testState = testState;
		this.testResult = testResult;
		this.testMethod = testMethod;
	}

}
