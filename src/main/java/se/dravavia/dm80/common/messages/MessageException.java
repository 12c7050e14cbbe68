package se.dravavia.dm80.common.messages;

/**
 * Thrown by the decoders when an incoming alarm message is incomplete or malformed.
 */
public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
