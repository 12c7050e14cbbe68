package se.dravavia.dm80.callmanager.everything;

/**
 * Holds shared constants
 */
public class Constants {

    public static final int LOW_PRIORITY_ALARM = 3;
	
    /**
     * File extension for audio files
     */
    public static final String AUDIOFILE_EXTENSION = ".gsm";

    public static final String TES_DIREKT_MESSAGES_FOLDER = "messages";
    
	/**
	 * Type of IP Master device in STT
	 */
	public static final String IPMASTER_TYPE = "IP_Tes";

	/**
	 * Type of alarming devices in STT on IP
	 */
	public static final String IPCHANNEL_TYPE = "IP";

	/**
	 * Channel name of IP Master device in STT
	 */
	public static final String IPMASTER_CHANNEL = "-1";


}
