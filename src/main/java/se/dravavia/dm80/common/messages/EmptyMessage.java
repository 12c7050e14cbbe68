/*
 * A message with a fixed one-char comparison array, so every instance equals every other.
 */
package se.dravavia.dm80.common.messages;

public class EmptyMessage extends GenericMessage {
	private static final long serialVersionUID = 7587952548001635048L;

	public EmptyMessage(final int protocol, final int lineNumber) throws MessageException{
		super(protocol, lineNumber, new char[1]);
	}
}
