/*
 * Data holder with public mutable fields and no behaviour: credentials, a validity date range, a
 * department list and the linked personnel identity.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.Date;
import java.util.List;

public class AccountDTO {
    public String username;
    public String password;
    public Date validFromDateTime;
    public Date validToDateTime;
    public List<DepartmentDTO> departments;
    public String personnelGuid;
    public String personnelName;
}
