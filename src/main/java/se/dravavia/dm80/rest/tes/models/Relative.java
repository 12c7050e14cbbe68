package se.dravavia.dm80.rest.tes.models;

import java.util.LinkedHashMap;

/**
 * A relative of a person, as TES sends it. DM80 reads none of its fields, so the JSON object is
 * kept whole (Gson and Jackson fill a map) and passes through unchanged.
 */
public class Relative extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
