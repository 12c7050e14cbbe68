/*
 * Reads LANGUAGE_ID from a fixed XML properties file and returns 9 whenever the file is missing or
 * unreadable, or the value is absent or not an integer.
 */
package se.dravavia.dm80.generalserver.espa;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import se.dravavia.dm80.common.logger.SttLogger;

public class PropertyLoader {
  private static final SttLogger mLogger = SttLogger.getLogger(PropertyLoader.class);
  private static final int DEFAULT_LANGUAGE_ID = 9;

  public static int getLanguageId() {
		String filename = "/etc/dm80/callManager.xml";
      
      // Initialize default value
      int languageId = DEFAULT_LANGUAGE_ID;

      // Read in properties file
      Properties prop = new Properties();
      FileInputStream fis = null;
      try {
            fis = new FileInputStream(filename);
            prop.loadFromXML(fis);
      } catch (FileNotFoundException e) {
            mLogger.debug("Problem: " + e.getMessage());
      } catch (InvalidPropertiesFormatException e) {
            mLogger.debug("Problem: " + e.getMessage());
      } catch (IOException e) {
            mLogger.debug("Problem: " + e.getMessage());
      }
      // The stream is closed whether or not loading succeeded. Errors while closing are ignored.
      if(fis != null) {
            try {
                  fis.close();
            } catch (IOException e) {
            }
      }
      fis = null;
      filename = null;
      
      // A missing key makes getProperty return null, so parseInt throws and is caught, and
      // languageId keeps the default.
      try {
            // Get settings
            languageId = Integer.parseInt(prop.getProperty("LANGUAGE_ID"));
            mLogger.debug("LANGUAGE_ID is: " + languageId);
      } catch (Exception e) {

      }

      prop = null;
      return languageId;
	}
}
