/*
 * Immutable holder for a personnel id, an alarm number and an alarm code, set once in the
 * constructor and read through getters.
 */
package se.dravavia.dm80.generalserver;

public class PersonRequest {
    private final String personnelId;
    private final String alarmNr;
    private final String alarmCode;

    public PersonRequest(String personnelId, String alarmNr, String alarmCode) {
        this.personnelId = personnelId;
        this.alarmNr = alarmNr;
        this.alarmCode = alarmCode;
    }

    public String getAlarmNr() {
        return alarmNr;
    }
    public String getPersonnelId() {
        return personnelId;
    }

    public String getAlarmCode() {
        return alarmCode;
    }
}
