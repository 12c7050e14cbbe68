package se.dravavia.dm80.callmanager.everything;

interface IncomingCallBase {
    void answer() throws SomeException;

    void hangup() throws SomeException;

    public abstract int getIncomingLineNumber();

    /**
     * Hanterar en hangup när larmhanteringen lyckats.
     */
    public abstract void hangupAlarmhandlingSuccessful() throws SomeException;

    /**
     * Hanterar en hangup när larmhanteringen misslyckats.
     */
    public abstract void hangupAlarmhandlingFailed()
            throws SomeException;

    /**
     * Returnerar alarmkoden i strängform.
     */
    public abstract String GetAlarmCode() throws SomeException;

    /**
     * It extends Throwable directly, so it is checked and a catch of Exception does not catch it.
     */
    public class SomeException extends Throwable {
    }
}
