/*
 * Checked exception thrown by the SttIo read and write calls; each constructor passes its message
 * and cause on to Exception.
 */
package se.dravavia.dm80.common.sttio;

public class SttIoException extends Exception {

	private static final long serialVersionUID = 228081635626255924L;
	
	public SttIoException(){
		super();
	}
	
	public SttIoException(String cause){
		super(cause);
	}

    public SttIoException(String message, Throwable cause) {
        super(message,cause);
    }
    
    public SttIoException(Throwable cause) {
        super(cause);
    }

}
