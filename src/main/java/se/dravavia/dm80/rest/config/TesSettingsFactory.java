/*
 * Reads the TES URL through a fresh SystemRepository using the caller's connection, and wraps it
 * in an immutable TesSettings.
 */
package se.dravavia.dm80.rest.config;

import java.sql.Connection;

import se.dravavia.dm80.rest.infrastructure.TesSettings;
import se.dravavia.dm80.rest.tes.misc.SystemRepository;

public class TesSettingsFactory {

	public TesSettings build(Connection connection){
		final SystemRepository systemRepository = new SystemRepository();
		final String url = systemRepository.getTesUrl(connection);
		return new TesSettings(url);
	}
}
