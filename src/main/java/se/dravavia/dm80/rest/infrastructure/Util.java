/*
 * Turns a numeric action id into a UUID by zero-padding it to 11 digits, e.g. 42 ends in
 * a00000000042.
 */
package se.dravavia.dm80.rest.infrastructure;

import java.util.UUID;

public class Util {
	public static UUID dm80UserUuid(String actionId) {
		return UUID.fromString("5fe26c91-a231-42c6-986c-a" + String.format("%011d", Integer.valueOf(actionId)));
	}
}
