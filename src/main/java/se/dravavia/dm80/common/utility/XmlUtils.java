/*
 * Extracts the text between <tag> and </tag>, optionally searching both from a given position, and
 * returns an empty string when either tag is missing.
 */
package se.dravavia.dm80.common.utility;

public class XmlUtils {

	public static String getValueForTag(String inputMessage, String tag) {
		return getValueForTag(inputMessage, tag, 0);
	}

	public static String getValueForTag(String inputMessage, String tag, int startFrom) {
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";

		int start = inputMessage.indexOf(startTag, startFrom);
		int stop = inputMessage.indexOf(endTag, startFrom);

		int lengthStartMarker = startTag.length();

		String messageIdValue;

		// Example: "<a>x</a>" with tag "a" gives start 0, stop 4, so substring(3, 4) is "x".
		if ((stop != -1) && (start != -1)) {
			messageIdValue = inputMessage.substring(start + lengthStartMarker, stop);
		} else {
			messageIdValue = "";
		}

		return messageIdValue;
	}
}
