package se.dravavia.dm80.common.sttio;

/**
 * Byte-level transport. Every failure, including use before opening, is reported as
 * SttIoException.
 */
public interface SttIo {

	/** Writes one byte to IO stream
	 * 
	 * @param singleByte 
	 * @throws SttIoException
	 */
	public void write(byte singleByte) throws SttIoException;
	
	/** Writes array of bytes to IO stream
	 * 
	 * @param message 
	 * @throws SttIoException
	 */
	public void write(byte[] message) throws SttIoException;

	/** Reads received bytes into byte
	 *  array
	 * @param message
	 * @return number of bytes read
	 * @throws SttIoException
	 */
	public int read(byte[] message) throws SttIoException;
}
