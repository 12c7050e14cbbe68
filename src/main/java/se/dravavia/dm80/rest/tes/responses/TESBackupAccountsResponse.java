/*
 * Wraps a list of AccountDTO entries in a single accounts property.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.util.List;

import se.dravavia.dm80.rest.tes.models.AccountDTO;

public class TESBackupAccountsResponse {
    public List<AccountDTO> accounts;
}
