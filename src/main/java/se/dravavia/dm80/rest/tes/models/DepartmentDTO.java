/*
 * Identifies a department by UUID only, as listed in AccountDTO.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.UUID;

public class DepartmentDTO {
    public UUID guid;
}
