/*
 * Contract for building the JSON request that fetches a settings blob by its hash.
 */
package se.dravavia.dm80.common.smp;

import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;

public interface SmpApiInterface {

    public JSONObject makeJsonForCommandFetchSettingsBlob(SttLogger logger, String username, String password, String serverSettingsHash);
}
