/*
 * Static text helpers that cut the text between two markers out of a message, test for a tag
 * ignoring case, format dates in two fixed patterns, and decode bytes with an ISO-8859-1 fallback.
 * They share only a logger.
 */
package se.dravavia.dm80.common.utility;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * 
 * A class containing some common String functions.
 *
 * 
 */

public class StringUtils {

  private final static SttLogger logger = SttLogger.getLogger(StringUtils.class);

  private final static String EMPTY = "";
  
	/**
	 * Both markers are searched from the start of the message, e.g. "<id>42</id>" with "<id>" and
	 * "</id>" gives start 0, stop 6, so substring(4, 6) is "42".
	 */
	public static String getXmlStringValue ( String inputMessage, String startMarker, String endMarker ) {
		
		int start = inputMessage.indexOf( startMarker );
		int stop = inputMessage.indexOf( endMarker );
		
		int lengthStartMarker = startMarker.length();
		
		String messageIdValue;
		
		if ( ( stop == -1 ) || ( start == -1 ) ) {
	    messageIdValue = EMPTY;
		} else {
			messageIdValue = inputMessage.substring( start + lengthStartMarker, stop );
		}
		
		return messageIdValue;
	}
	
	public static boolean xmlStringExists ( String message, String tagname ) {
	  
	  // The tagname is matched anywhere in the message as given, without adding angle brackets.
	  return message.toLowerCase().contains( tagname.toLowerCase() );
	}
	
	public static String formatDate(Date date) {
		// A new formatter is built on each call and yields 14 digits with no separators, in the
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(date);
	}
	
	public static String formatDateForSQL(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	
	public static boolean isNullOrEmpty(String str) {
	   return (null == str || str.equals(""));
	}

	public static String getDecodedStringValue(byte[] array, String charset) {
		logger.debug("getDecodedStringValue array: " + Arrays.toString(array));

		String decodedText = "";
		
		try {
			if (isNullOrEmpty(charset)) {
				charset = StandardCharsets.ISO_8859_1.name();
			}

			if (Charset.isSupported(charset)) {
				Charset encodingCharset = Charset.forName(charset);
				decodedText = new String(array, encodingCharset);
			} else {
				logger.error("Failed to decode text with charset " + charset);
				decodedText = new String(array, StandardCharsets.ISO_8859_1);
			}
		} catch (IllegalArgumentException exception) {
			logger.error(exception.getMessage());
		}
		
		return decodedText;
	}
}
