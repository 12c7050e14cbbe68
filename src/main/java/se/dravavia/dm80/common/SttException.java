/*
 * Checked exception that may carry a reason code. Message-only constructors set NO_DETAILS, while
 * the no-argument and cause constructors leave the reason null, so callers of getReason must
 * handle null.
 */
package se.dravavia.dm80.common;

public class SttException extends Exception {

	private static final long serialVersionUID = -7184870128217145471L;

	private SttExceptionReason reason;
	
	public SttException() {
	}
	
	public SttException(String message) {
		super(message);
		this.reason = SttExceptionReason.NO_DETAILS;
	}
	
	public SttException(String message, SttExceptionReason r) {
		super(message);
		this.reason = r;
	}
	
	public SttException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public SttException(Throwable cause) {
		super(cause);
	}
	
	public SttExceptionReason getReason() {
		return reason;
	}

	/**
	 * The reason codes callers can check without parsing the message text.
	 */
	public enum SttExceptionReason {
		NO_DETAILS, NO_INTERCONNECTION_FOUND, EMPTY_MESSAGE_RECEIVED, NO_DISTRIBUTIONLIST_FOUND, NO_TIMEPLAN_FOUND, NO_SEQUENCEID_FOUND
	}
	
}
