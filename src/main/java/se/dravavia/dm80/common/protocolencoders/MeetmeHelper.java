/*
 * Maps a channel name to its MeetMe conference name by appending "-1" to DAHDI channels that lack
 * it.
 */
package se.dravavia.dm80.common.protocolencoders;

public class MeetmeHelper {

	public static String makeMeetmeConfNameFromChannelName(String name) {

		String ret = name;
		if(name.toUpperCase().contains("DAHDI") && !name.contains("-1")) ret=ret+"-1";
		
		return ret;

	}
	
}
