/*
 * Department registration payload whose two boxed fields default to 10 and 1.
 */
package se.dravavia.dm80.rest.tes.models;

public class RegisterDepartmentDTO {

    public Integer beepVoiceAlarm = new Integer(10);
    public Integer beepTechAlarm = new Integer(1);

}
