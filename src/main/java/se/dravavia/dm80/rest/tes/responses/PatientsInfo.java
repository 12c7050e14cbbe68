/*
 * Wraps a list of PersonInfo entries under the property name patientsInfo.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.util.List;

import se.dravavia.dm80.rest.tes.models.PersonInfo;

public class PatientsInfo {
    public List<PersonInfo> patientsInfo;
}
