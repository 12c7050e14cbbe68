package se.dravavia.dm80.rest.tes.models;

import java.util.LinkedHashMap;

/**
 * One external app configuration from the TES login answer. DM80 reads none of its fields, so the
 * JSON object is kept whole (Gson and Jackson fill a map) and is handed on to the app unchanged.
 */
public class ExternalAppConfiguration extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
