/*
 * Immutable holder for the TES base URL, fixed when constructed.
 */
package se.dravavia.dm80.rest.infrastructure;

public class TesSettings {
	private final String url;

	public TesSettings(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
