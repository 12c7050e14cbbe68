/*
 * Runs the Antenna DTMF dialogue with an alarm device over an Asterisk call. The caller first
 * probes with isAbleToCommunicateWithRemoteParty, which also fills AntennaTyp. Then
 * handleAlarmCall repeatedly sends an alarm request, reads the DTMF reply, and passes it through
 * checkIfLastMessage, verifyAndRespond, checksumVerified and handleMessageType. In that chain the
 * reply is checksum-verified, decoded, acknowledged and handed to the AlarmHandlerInterface. The
 * per-call fields (dtmfIncomingMessage, incomingMessage, retry counters and end-of-call flags)
 * carry results between these steps. endOperations reads those flags to decide whether to attempt
 * a DTMF hangup before hanging up the channel. Outgoing strings get a checksum digit, a 'D'
 * terminator and 'B' for repeated characters; decryptMessage reverses the 'B' encoding.
 */
package se.dravavia.dm80.common;

import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.common.AlarmSwitch.AlarmSwitchMessageType;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.AntennaDecoder;
import se.dravavia.dm80.common.logger.CustomLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.protocol.ProtocolFunctions;

/**************************************************************************/
/** Class  AntennaProtocol                                               **/
/**                                                                      **/
/**    Used to handle messages received from DM80                        **/
/**    DTMF based communications according to Antenna specification      **/
/**                                                                      **/
/**************************************************************************/
public final class AntennaProtocol implements Protocol{
    private static final int _GEN_POLYNOM = 142;
	/**
	 * The unique ID number for this protocol. Must be unique among all protocols.
	 */
	public static final int PROTOCOL_ID = 2;

	/**
	 * The name of this protocol. Can be any arbitrary string.
	 */
	public static final String PROTOCOL_NAME = "Antenna";

	/**
	 * These are prefixes for checkMessageType's case-insensitive matching, or bodies that go
	 * through addChecksum before playDtmf. ACK is instead compared whole against a reply that has
	 * already been run through decryptMessage.
	 */
	public static final String ACKNOWLEDGE = "C051";
	public static final String ACKNOWLEDGE_WITHOUT_SPEECH = "C052";
	public static final String ALARM_MESSAGE = "C04";
	public static final String ALARM_MESSAGE_WITH_DATA = "C04";
	public static final String DUPLEX = "C0603";
	public static final String ACK ="C0115D";
	public static final String MESSAGE_REQUEST = "C021";
	public static final String ALARM_REQUEST = "C03";
	public static final String NEG_ACKNOWLEDGE = "C03";
	/**
	 * A reply starting with this prefix marks the device's last message; checkIfLastMessage ends
	 * the reading loop on it.
	 */
	public static final String NON_EXISTING_FUNCTION = "B#";
	/**
	 * The logger, channels and DTMF timing values are set only by the full constructor and shared
	 * by every send and read in the class.
	 */
	private SttLogger logger;
	private AgiChannel currentAgiChannel;
	private int DTMF_requestTimeOutInSeconds;
	private int DTMF_timeOutForEachDigitInMilliSeconds;
	/**
	 * Read from the ANTENNA_WITH_CAMILLO property. It decides whether AntennaTyp keeps the probe
	 * reply and how verifyMessage checks checksums.
	 */
	private boolean ANTENNA_WITH_CAMILLO;
	private AsteriskChannel incomingChannel;
	private int DTMF_lengthOfDTMFTone;
	private int DTMF_timeBetweenTonesInMs;

    /**
     * Wraps calcChecksum and upper-cases the result; every outgoing DTMF string in the class is
     * built through here.
     */
    public static String addChecksum(String message) throws SttException{
        String messageWithChecksum = (calcChecksum(message)).toUpperCase();
        return messageWithChecksum;
    } 
    
    /***************************
     * CRC hantering för Antenna
     * @param messageString
     * @return
     */
    public  static String calcChecksum(String messageString){
    	// Sums the characters after the first, skipping 'A', each as its char code minus 48, so a
    	// digit adds its own value. The sum starts at length minus one and its last decimal digit
    	// is appended, then 'D'. For "C051" that is 3+0+5+1=9, giving "C0519D".
    	String antenna_message = new String();
    	String newMessageString = new String(messageString);
    	int j = newMessageString.length() - 1;
    	for (int i=1; i < newMessageString.length() ; i++) {
            if (newMessageString.charAt(i) != 'A') {
            	j = j + ((newMessageString.charAt(i)) -48);
            }
        }
    	newMessageString += j % 10;
    	newMessageString += 'D';
    	// A character equal to the one before it becomes 'B'. In "C0603" the sum 4+0+6+0+3=13
    	// gives "C06033D", and the second '3' is sent as 'B', so the result is "C0603BD".
    	for (int i=0; i < newMessageString.length() ; i++) {
            char ch = newMessageString.toCharArray()[i];
            if (i != 0) {
                if (newMessageString.charAt(i) == newMessageString.charAt(i-1)) {
                	antenna_message = replaceCharAt (antenna_message, i, 'B'); 
                }
                else{
                	antenna_message += newMessageString.charAt(i);
                }
            }
            else
            antenna_message += newMessageString.charAt(i);
    	}
        // In both traced cases the encoded string is exactly as long as the unencoded one, so the
        // substring keeps the whole string.
        return  antenna_message.substring(0, newMessageString.length()) ; 
    }

    /**
     * Keeps s up to pos and appends c, dropping anything from pos on. calcChecksum always calls it
     * with pos equal to the current length, so in practice it appends c.
     */
    public static String replaceCharAt (String s, int pos, char c) {
        return s.substring(0, pos) + c ;
     }
    // =========================================================================
    // checkMessageType
    // =========================================================================
    /**
     * Returnerar Messagetype för Antenna ARU
     */
    public static AlarmSwitchMessageType
    checkMessageType( char[] message )
        {
        // A message of two or more characters is matched by prefix, ignoring case, in the order
        // shown, and the first match wins. For example, "C0519D" matches ACKNOWLEDGE and "B#"
        // matches NON_EXISTING_FUNCTION. A one-character message gives UNKNOWN_TYPE and an empty
        // one gives EMPTY_MESSAGE, which checkIfLastMessage treats as a timeout.
        if( message.length >= 2 )
            if( ALARM_MESSAGE.regionMatches( true , 0 , String.valueOf(message) , 0, ALARM_MESSAGE.length()))
                return AlarmSwitchMessageType.ALARM_MESSAGE;
            else if( ALARM_MESSAGE.regionMatches(true, 0, String.valueOf(message), 0, ALARM_MESSAGE.length()))
                return AlarmSwitchMessageType.ALARM_MESSAGE_WITH_DATA;
            else if( MESSAGE_REQUEST.regionMatches(true, 0, String.valueOf(message), 0, MESSAGE_REQUEST.length()))
                return AlarmSwitchMessageType.MESSAGE_REQUEST;
            else if( ACKNOWLEDGE.regionMatches(true, 0, String.valueOf(message), 0, ACKNOWLEDGE.length()))
                return AlarmSwitchMessageType.ACKNOWLEDGE;
            else if( NEG_ACKNOWLEDGE.regionMatches(true, 0 ,String.valueOf(message), 0, NEG_ACKNOWLEDGE.length()))
                return AlarmSwitchMessageType.NEG_ACKNOWLEDGE;
            else if( NON_EXISTING_FUNCTION.regionMatches(true, 0 ,String. valueOf(message), 0, NON_EXISTING_FUNCTION.length()))
                return AlarmSwitchMessageType.NON_EXISTING_FUNCTION;
            else
                return AlarmSwitchMessageType.UNKNOWN_TYPE;
        else if( message.length == 1 )
            return AlarmSwitchMessageType.UNKNOWN_TYPE;
        else
            return AlarmSwitchMessageType.EMPTY_MESSAGE;
        }

    private static char[] decryptAlarmMessage( char[] message )
        {
        // Returns the array it was given, unchanged.
        char[] decryptedMessage = message;
        return decryptedMessage;
        }

    private static char[] decryptAlarmMessageWithData( char[] message )
        {
        // Returns the array it was given, unchanged.
        char[] decryptedMessage = message;
        return decryptedMessage;
        }
    /**
     * Paus length for pauseBeforeNextMessage and retryBrokenMessage. It is static and neither
     * constructor sets it, so it keeps its default of 0 unless assigned.
     */
    private static int PAUS_BETWEEN_DTMF_MESS_MS;
    /**
     * Upper bound on statusMessageRetries, checked in retryBrokenMessage.
     */
    private final int numberOfRetriesOfBrokenMessage;
    /**
     * Compared with dbApi.FULL_SERVICE_STORAGE in handleMessageType before storing waiting time.
     */
    private int systemState;
    // -------------------------------------------------------------------------
    /**
     * Constructor
     */
    public AntennaProtocol(SttLogger logger, Properties prop, AgiChannel currentAgiChannel, int DTMF_requestTimeOutInSeconds, 
            int DTMF_timeOutForEachDigitInMilliSeconds,  AsteriskChannel incomingChannel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, int numberOfRetriesOfBrokenMessage, 
            int languageId, int systemState)
        {
        this.logger = logger;
        this.currentAgiChannel =  currentAgiChannel;
        this.DTMF_requestTimeOutInSeconds = DTMF_requestTimeOutInSeconds;
        this.DTMF_timeOutForEachDigitInMilliSeconds = DTMF_timeOutForEachDigitInMilliSeconds; 
        this.incomingChannel = incomingChannel;
        this.DTMF_lengthOfDTMFTone = DTMF_lengthOfDTMFTone;
        this.DTMF_timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
        this.numberOfRetriesOfBrokenMessage = numberOfRetriesOfBrokenMessage;
        this.languageId = languageId;
        this.systemState = systemState;
        
        // Both properties must be present. Properties.get returns null for a missing key, and
        // calling equals on null throws NullPointerException here. Any value other than "1" turns
        // the flag off.
        ANTENNA_CHECKSUM = prop.get("ANTENNA_CHECKSUM").equals("1") ? true : false;
        ANTENNA_WITH_CAMILLO = prop.get("ANTENNA_WITH_CAMILLO").equals("1") ? true : false;
       
        }
    /**
     * Sets only the retry limit, to 10. Logger, channels and timings stay null or zero, so the
     * call-handling methods need the full constructor.
     */
    public AntennaProtocol() {
        this.numberOfRetriesOfBrokenMessage = 10;
    }
    /**
     * Holds the raw DTMF string most recently read. verifyMessage and checksumVerified read it
     * from here, not from a parameter, so it must be assigned before they run.
     */
    String dtmfIncomingMessage ="";
    private int statusMessageRetries = 0;
    private boolean ANTENNA_CHECKSUM;
    private CustomLogger cl = new CustomLogger();
    private SttLogger magnusDebug;
    private int statusMessagesSuccessfullyRead;
    /**
     * Set when the device sent B#. With sistaLarmetVarAvTypD1 it lets endOperations try a DTMF
     * hangup.
     */
    private boolean sistaMsgVarEttAvslutsMsg;
    private boolean sistaLarmetVarAvTypD1;
    /**
     * Holds the message decoded by checksumVerified; handleMessageType reads its serial number and
     * relative time, so checksumVerified must run first.
     */
    private GenericMessage incomingMessage;
    private String currentAlarmCode = "";
    /**
     * Set from commonHandler.handleAlarm; endOperations attempts the DTMF hangup only when it is
     * true.
     */
    private boolean alarmHandledSuccessfully = false;
    private int languageId;
    // -------------------------------------------------------------------------
    // sendAlarmRequest
    // -------------------------------------------------------------------------
    /**
     * Skickar ALARM_REQUEST till DM80.
     * Return: true om allt gick bra, annars false.
     */
    private boolean sendAlarmRequest( ) {                             
        // Sends "C03" with its checksum, which is 2+0+3=5, giving "C035D". It returns false only
        // when addChecksum or playDtmf throws SttException, and handleAlarmCall then ends its
        // loop.
        boolean statusOk = false;
        logger.debug("Now sending ALARM_REQUEST...");
        String dtmf = ALARM_REQUEST;
           
            try {                
            	String dtmfWithChecksum = addChecksum( dtmf );
                ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                statusOk = true;                      
            } catch (SttException e) {
                logger.error( "Problem: " + e.getMessage() );
                statusOk = false;
            }
        return statusOk;
    }
    // =========================================================================
    // isAbleToCommunicateWithRemoteParty
    // =========================================================================
    /**
     *
     * Used to probe whether the remote party (alarm device) understands the Antenna 
     * protocol. This typically done by speaking with a funktion a series of DTMF Guld 
     * messages to which a remote party supporting the ANTENNA Guld protocol responds. 
     * <li>
     * Sends a DTMF-message to remote party, requesting a response, e.g. retries for 3 times.
     * @param currentAgiChannel 
     * <li>
     * @param incomingChannel 
     * <li>
     * <li>
     * <b>Precondition:</b> Conversation with remote party is established. <br>
     * <b>Postcondition:</b> Message is sent and waited for incoming response. <br>
     *
     * @return <code>true</code> if a valid response was received from the remote party. <br>
     *          <code>false</code> if no response or invalid response was received.
     */
    @Override
	public boolean isAbleToCommunicateWithRemoteParty(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel )
    {
        // 1. Send a MESSAGE_REQUEST to remote party.

        // 2. Make multiple attempts in case there is some badness going on, i.e. noise or
        // damaged DTMF packets.
        boolean correctAnswerReceived = false;
        // The parameters shadow the fields with the same names. The request is played on the
        // incomingChannel parameter, but gotCorrectAnswer reads the reply through the
        // currentAgiChannel field.
        try{
            String dtmf = MESSAGE_REQUEST;
            String dtmfWithChecksum = addChecksum(dtmf);
            logger.debug("DTMF of MESSAGE_REQUEST is " + dtmf + ", and with checksum is " + dtmfWithChecksum);
            // At most three tries, sleeping 1000, 1100 and 1200 ms before each send. The loop
            // stops early on any non-empty reply or when the channel is HUNGUP. An SttException
            // while sending returns false at once; other exceptions end the probe with the result
            // reached so far.
            for(int retry = 0; retry < 3; retry++ ) {
                try {
                    Thread.sleep(1000+(retry*100));
                    ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                }
                catch (SttException se1){
                    logger.fatal("ERROR " +  se1.getMessage());
                    return false;
                }
                catch (InterruptedException e) {
                }
                correctAnswerReceived = gotCorrectAnswer();
                if (correctAnswerReceived || incomingChannel.getState() == ChannelState.HUNGUP)
                    break;
            }

        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }

        return correctAnswerReceived;
    }

   /**
    * Any non-empty reply counts as a correct answer; its content is not checked here. The reply is
    * also stored in dtmfIncomingMessage and AntennaTyp.
    */
   private boolean gotCorrectAnswer() {
        boolean correctAnswerReceived = false;
        try
        {
            dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger,currentAgiChannel, DTMF_requestTimeOutInSeconds,DTMF_timeOutForEachDigitInMilliSeconds);            
            AntennaTyp = dtmfIncomingMessage;
       
            // Without CAMILLO the reply is replaced by the fixed type "C028D". This gives
            // verifyMessage and the decoder a string of at least four characters.
            if (!ANTENNA_WITH_CAMILLO) {
            	AntennaTyp = "C028D";
            	logger.debug("DTMF->DM80: ANTENNA_WITH_WITOUT_CAMILLO" + AntennaTyp);
            }
            logger.debug("DTMF->DM80: " + dtmfIncomingMessage + " AntennaTyp " + AntennaTyp);
            if(dtmfIncomingMessage.length() >  0) {
                correctAnswerReceived = true; 
                logger.debug("This is Antenna protocol.");
             }
          }
        catch (Exception se1){
            logger.fatal("ERROR " + se1.getMessage());
        	}
        return correctAnswerReceived;
    	}

    // =========================================================================
    // handleAlarmCall
    // =========================================================================
    /**
     * Handles an AlarmCall.
     * Sends a DTMF alarm request and reads the incoming messages, which are decoded with
     * AntennaDecoder.decodeFromDtmfMessage and handed over to the AlarmHandlerInterface.
     */
    @Override
    public void handleAlarmCall(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, int lineNumber, Date timeOfAlarmCall, DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer) {

        // Resets the per-call counters and flags so that endOperations reports on this call only.
        boolean moreToDo = true;
        statusMessagesSuccessfullyRead = 0;             
        sistaMsgVarEttAvslutsMsg = false;
        statusMessageRetries = 0;
        alarmHandledSuccessfully = false;
        
    
        // Each pass sends a new alarm request before reading. The loop ends when
        // checkIfLastMessage returns false, the request cannot be sent, or any exception escapes.
        // An empty read is not special-cased here; checkIfLastMessage classifies it as
        // EMPTY_MESSAGE and decides about the retry.
        while (moreToDo) {
            if (sendAlarmRequest()) {
                try
                {
                    
                    dtmfIncomingMessage = AsteriskAnalogChannel.getDtmfMessage(logger,currentAgiChannel, DTMF_requestTimeOutInSeconds,DTMF_timeOutForEachDigitInMilliSeconds);
                    logger.debug("DTMF->DM80: " + dtmfIncomingMessage);
                    if(dtmfIncomingMessage.length() >  0) {
                    	moreToDo = checkIfLastMessage(dtmfIncomingMessage, lineNumber, timeOfAlarmCall, dbApi,
                    			phoneLineUsageID, commonHandler, incomingChannelName, asteriskServer);
                    }
                    else {
                        logger.fatal("ERROR fick inga dtmf-toner(retryNo=" + statusMessageRetries + ")");
                        moreToDo = checkIfLastMessage(dtmfIncomingMessage, lineNumber, timeOfAlarmCall, dbApi,
                                phoneLineUsageID, commonHandler, incomingChannelName, asteriskServer);
                    	}
                  }
                catch (Exception se1){
                    logger.fatal("ERROR " + se1.getMessage());
                    moreToDo = false;   // VIKTIGT (annars gör JAVA oändligt)
                }
            	}
            else 
            	moreToDo = false;   // VIKTIGT (annars gör JAVA oändligt)
        	}               // end of while
    	}

    // =========================================================================
    // checkIfLastMessage
    // =========================================================================
    /**
     * Checks the type of the received message and decides whether more messages
     * should be read: B# ends the reading, an empty message is retried and all other
     * messages are verified and answered.
     */
   private boolean checkIfLastMessage(String dtmf, int lineNumber, Date timeOfAlarmCall,
            DbApi dbApi, int phoneLineUsageID,AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer)
        {
        // The result drives handleAlarmCall's loop. B# ends it and counts as a successfully read
        // message. An empty reply consumes one retry from retryBrokenMessage. Anything else goes
        // to verifyAndRespond.
        boolean moreToDo = true;
        AlarmSwitchMessageType messageType = checkMessageType(dtmf.toCharArray());
        if (messageType == AlarmSwitchMessageType.NON_EXISTING_FUNCTION) {
            sistaMsgVarEttAvslutsMsg = true;
            statusMessagesSuccessfullyRead++;
            logger.debug("B#-meddelande(ingen information, betyder att var sista meddelandet dtmf-burken hade)!");
            moreToDo = false;
        }
        else if (messageType == AlarmSwitchMessageType.EMPTY_MESSAGE) {
            logger.debug("Timeout - no DTMF received!");
            moreToDo = retryBrokenMessage();
         }
        else {

            logger.debug("Annan typ av meddelande (dvs ej B#)! MessageType = "  + messageType.toString());
            moreToDo = verifyAndRespond(lineNumber, timeOfAlarmCall, dbApi, phoneLineUsageID, commonHandler, incomingChannelName, asteriskServer, dtmf);
        }
        return moreToDo;
    }
   //===========================================================================
   //verifyAndRespond
   // ===========================================================================
   /**
    * Verifies the checksum of the received message and responds to it.
    * @param lineNumber
    * @param timeOfAlarmCall
    * @param dbApi
    * @param phoneLineUsageID
    * @param commonHandler
    * @param incomingChannelName
    * @param asteriskServer
    * @param dtmf
    * @return
    */
   private boolean verifyAndRespond(int lineNumber, Date timeOfAlarmCall, DbApi dbApi,int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer, String dtmf) {
	   // If the checksum passes, every branch ends with false, so handleAlarmCall stops after one
	   // verified alarm message. handleMessageType's result only decides whether another pause
	   // runs. If the checksum fails, a NEG_ACKNOWLEDGE is sent, and the loop continues only if
	   // that send worked and retries remain.
	   AlarmSwitchMessageType checkMessageType;
        boolean moreToDo = true;
        // Verify the checksum of the data
        if(verifyMessage()){
            moreToDo = checksumVerified(lineNumber, timeOfAlarmCall, dbApi, phoneLineUsageID, commonHandler, incomingChannelName, asteriskServer);
            if (moreToDo == true) {
            	checkMessageType = checkMessageType(dtmf.toCharArray());
                if (handleMessageType(checkMessageType, dbApi, lineNumber, phoneLineUsageID, commonHandler)) { // sets moreToDo

                    if(pauseBeforeNextMessage()) {
                    	moreToDo = false;
                    }else {
                        moreToDo = false;
                    }
               } else {
               		moreToDo = false;
               }
            }
        }else {
             if(handleChecksumBad()) 
     		{
                moreToDo = retryBrokenMessage();
            }else {
                moreToDo = false;
            }
        }
        	return moreToDo;
   }
    
  /**
   * Checks the 'B'-expanded form of dtmfIncomingMessage. AntennaTyp must already hold at least
   * four characters, for example from gotCorrectAnswer; otherwise charAt(3) throws, and
   * handleAlarmCall's catch ends the call loop.
   */
  private boolean verifyMessage() {
        boolean verifiedChecksum = false;
        logger.debug("ALARM_VERIFYCHECKSUM_AND_RESPOND: msg=" + dtmfIncomingMessage);
       
        String TempDecryptedIncomingMessage = (decryptMessage (dtmfIncomingMessage));
        
        logger.debug("Return from DecryptMessage: msg=" + TempDecryptedIncomingMessage);
        logger.debug("AntennaTyp: " + AntennaTyp.charAt(3));
        // With CAMILLO, the checksum is verified only when ANTENNA_CHECKSUM is on and the fourth
        // character of AntennaTyp is not 0x37; otherwise the message is accepted as is. Without
        // CAMILLO the checksum is always verified.
        if (ANTENNA_WITH_CAMILLO) {
            if (ANTENNA_CHECKSUM && AntennaTyp.charAt(3) != 0x37) {
                verifiedChecksum = AntennaProtocol.verifyChecksum(TempDecryptedIncomingMessage);
                logger.debug("verified ANTENNA_CHECKSUM");
            }else {
            	verifiedChecksum = true;
            	logger.debug("verified ANTENNA_CHECKSUM == false");
            }
       }else {
        	verifiedChecksum = AntennaProtocol.verifyChecksum(TempDecryptedIncomingMessage);
        	logger.debug("verified ANTENNA_CHECKSUM without camillo");
       }
        return verifiedChecksum;
    }
  /** Cryptoteringsrutiner checksumma */
    
    public static String decryptMessage2(String messageString)
    {
    	 // Works like decryptMessage: each 'B' or 'b' is replaced by the raw character before it.
    	 String decryptedMessageString = "";
    	    for(int i = 0; i < messageString.length(); i++)
    	    {
    	        // B repeats the previous character, e.g. ABAB = AAAA
    	        if(messageString.charAt(i) != 'B' && messageString.charAt(i) != 'b')
    	        {
    	            decryptedMessageString += messageString.charAt(i);
    	        } else
    	        {
    	        	decryptedMessageString += messageString.charAt(i-1);
    	        }
    	    }

    	    return decryptedMessageString;
    	}   
    public static String decryptMessage(String messageString)
    {
    	 // Expands each 'B' or 'b' to the raw input character just before it, so "C0603BD" becomes
    	 // "C06033D". A 'B' in the first position makes charAt(-1) throw
    	 // StringIndexOutOfBoundsException.
    	 String decryptedMessageString = "";
    	    char b_ch[] = messageString.toCharArray();
    	    for(int i = 0; i < messageString.length(); i++)
    	    {
    	        // B repeats the previous character, e.g. ABAB = AAAA
    	        if(messageString.charAt(i) != 'B' && messageString.charAt(i) != 'b')
    	        {
    	            decryptedMessageString += messageString.charAt(i);
    	        } else
    	        {
    	        	decryptedMessageString += messageString.charAt(i-1);
    	        }
    	    }

    	    return decryptedMessageString;
    	}    
    /**
     * Expects the expanded form ending in check digit then 'D'. It sums the characters from index
     * 1 up to the one before the check digit, skipping '-'. It starts from length minus 3, which
     * matches calcChecksum's start of the original length minus 1. For "C0519D": 3+0+5+1=9, which
     * matches '9', so the result is true.
     */
    public static boolean verifyChecksum(String antenna_message) {
        boolean isOk = true;
        int CRC_sum = antenna_message.length() - 3 ;
        for (int index=1; index < antenna_message.length()-2 ; index++){
            if ((antenna_message.charAt(index)) != '-'){
                CRC_sum = CRC_sum + ((antenna_message.charAt(index)) -48);
            }
        }
        if (CRC_sum % 10 != (antenna_message.charAt( antenna_message.length()-2)) - '0')
            isOk = false;           
        return  isOk;
    }   

    /**
     * The device type string. gotCorrectAnswer sets it, and verifyMessage and AntennaDecoder read
     * it. It stays empty until the probe has run.
     */
    public String AntennaTyp = "";
    private boolean handleChecksumBad() {		// se check mess_type
        // Sends "C03" with its checksum as the negative acknowledgement. It returns false only
        // when that send throws, which makes verifyAndRespond stop instead of retrying.
        boolean returnValue = true;
        logger.fatal("ERROR DTMF-message: checksum is incorrect.");
	        try{        
	            String dtmf = NEG_ACKNOWLEDGE;
	            
	            	String dtmfWithChecksum = addChecksum(dtmf);
	            
	            ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
	        	}
	        catch (SttException e) {
	            logger.fatal("ERROR " + e.getMessage());
	            returnValue = false;
	        }
        return returnValue;
    }
    /***************************
     * Meddelande giltigt nu kör vi
     */
    private boolean checksumVerified(int lineNumber, Date timeOfAlarmCall, DbApi dbApi, int phoneLineUsageID,AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer)
        {
        boolean doMoreWork = false;                 
        String decryptedIncomingMessage = "";
        logger.debug("Checksum OK");
        try
            {
            // Decodes the same stored DTMF string that verifyMessage checked. The alarm code is
            // recorded in the phone-line usage row before commonHandler.setup runs.
            decryptedIncomingMessage = (decryptMessage (dtmfIncomingMessage));
        	logger.debug("Decrypted: " + decryptedIncomingMessage);             
            incomingMessage = AntennaDecoder.decodeFromDtmfMessage(logger, decryptedIncomingMessage, lineNumber,
                    timeOfAlarmCall, this.languageId, AntennaTyp, ANTENNA_WITH_CAMILLO);
            currentAlarmCode = String.valueOf(incomingMessage.getAlarmCode());
            magnusDebug(currentAlarmCode,"Incoming AlarmMessage " + decryptedIncomingMessage + " IncomingChannel " + incomingChannel.getName() + " Date " 
                                +dbApi.getCorrectedCurrentDate());

            dbApi.updatePhoneLineUsage(phoneLineUsageID, currentAlarmCode);
            boolean setupOk = commonHandler.setup( logger, dbApi, asteriskServer, incomingMessage, this.incomingChannel, currentAgiChannel, incomingChannelName);
            // The acknowledgement is sent only when setup succeeds. Voice mode sends ACKNOWLEDGE
            // ("C051"); otherwise ACKNOWLEDGE_WITHOUT_SPEECH ("C052") is sent. Either way the
            // checksum is added first.
            if (setupOk) {
                try {
                        statusMessagesSuccessfullyRead++;
                        String dtmfWithChecksum = "";
                            if(! incomingMessage.getVoiceMode()) {
                            	dtmfWithChecksum = addChecksum(ACKNOWLEDGE_WITHOUT_SPEECH);
                            } else {
                                dtmfWithChecksum = addChecksum(ACKNOWLEDGE);
                            }
                        
                        magnusDebug(currentAlarmCode,"Sending ACK on incomingChannel " + incomingChannel.getName() + " Date " 
                                +dbApi.getCorrectedCurrentDate());
                        ProtocolFunctions.playDtmf(logger, dtmfWithChecksum, incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
                        // Reads and discards the device's reply to the acknowledgement.
                        // DTMF_timeBetweenTonesInMs is passed in the per-digit timeout position.
                        AsteriskAnalogChannel.getDtmfMessage(logger,currentAgiChannel, DTMF_requestTimeOutInSeconds,DTMF_timeBetweenTonesInMs);
                        // True only when the acknowledgement was sent. Any decode, database or
                        // setup exception leaves it false and is only logged.
                        doMoreWork = true;
                    }
                catch (SttException e) {
                    logger.fatal("ERROR " + e.getMessage());
                    }
                }
            }
        catch (Exception me )
            {
            logger.fatal("ERROR Fel i meddelande, k\ufffdrde SttDecoder.decodeFromDtmfMessage( "
                        + decryptedIncomingMessage + " , " 
                        + lineNumber + " , " 
                        + timeOfAlarmCall +
                        " ). Fel pga: " + me.getMessage());
            }
        return doMoreWork;
        }
    // =========================================================================
        // handleMessageType
        // =========================================================================
        /**
         * Handle each type of alarm message separately, e.g. ALARM_MESSAGE_WITH_DATA
         */
    private boolean handleMessageType(
            AlarmSwitchMessageType messageType,  DbApi dbApi, int lineNumber, int phoneLineUsageID, AlarmHandlerInterface commonHandler)
        {
        // Reads incomingMessage, so checksumVerified must have decoded the same message first. A
        // plain alarm message sets sistaLarmetVarAvTypD1, which always makes the result false and
        // allows the DTMF hangup in endOperations.
        boolean doMoreWork = true;
        String currentAlarmNr = "";
        sistaLarmetVarAvTypD1 = false;
        boolean meddelandeTypOk = false;
        
        if( messageType == AlarmSwitchMessageType.ALARM_MESSAGE ){
            meddelandeTypOk = true;
            logger.debug("Received AlarmMessage.");      
            currentAlarmNr = incomingMessage.getAlarmSerialNumber();
            logger.debug("Nuvarande alarmNr = " + currentAlarmNr);            
            sistaLarmetVarAvTypD1 = true;
        }
        else if( messageType == AlarmSwitchMessageType.ALARM_MESSAGE_WITH_DATA ){
            meddelandeTypOk = true;

            logger.debug("Received AlarmMessageWithData.");
            currentAlarmNr = incomingMessage.getAlarmSerialNumber();
            if(dbApi != null) {
            
                // Data messages are processed further only when the system state equals full
                // service storage; without dbApi the result is also false.
                if (this.systemState != dbApi.FULL_SERVICE_STORAGE) { 
                    doMoreWork = false;
                    logger.info( "SYSTEM-STATE: Fick D1(insats) då full lagring ej är igång. Avbryter därför och lägger på luren.");
                }
            }else {doMoreWork = false;}
                    // for waiting time calc.
            long relativeTime = ((AlarmMessageWithData)incomingMessage).getRelativeTime();
            if(dbApi != null) {
                try {
                    dbApi.storeCallerWaitingTime(phoneLineUsageID,lineNumber, relativeTime);
                    }
                catch (SQLException se1) {
                    logger.fatal("ERROR " + se1.getMessage() );
                    doMoreWork = false;
                    }
            }else {doMoreWork = false;}
           }
        else  {
            logger.fatal("ERROR Okänd messageType inkommen");
            meddelandeTypOk = false;
        }                   //end IF

        // Only recognised types reach commonHandler.handleAlarm. Its result is kept in
        // alarmHandledSuccessfully for endOperations. An unknown type ends the call without
        // handling the alarm.
        if (meddelandeTypOk) {
            alarmHandledSuccessfully = commonHandler.handleAlarm();
            if (alarmHandledSuccessfully) {
                logger.debug( "*** Larm-meddelandet hanterat ***");
            } else {
                logger.debug( "*** Varning: Larm-meddelandet blev ohanterat ***");
            } 
            pauseBeforeNextMessage();
        }else {
            logger.debug("Okänd meddelandetyp! Avbryter och lägger på luren!");
            doMoreWork = false;
        }
        if( sistaLarmetVarAvTypD1 ) {
            doMoreWork = false;
        }
        return doMoreWork;
    }

    // *** HELPER METHODS ***

    // =========================================================================
    // pauseBeforeNextMessage
    // =========================================================================
    private boolean pauseBeforeNextMessage()
        {
        // Returns false only if the sleep is interrupted.
        boolean doMoreWork = true;
        try {
            Thread.sleep(PAUS_BETWEEN_DTMF_MESS_MS);
            } 
        catch( InterruptedException ie )
            {
            logger.fatal("ERROR " + ie.getMessage());
            doMoreWork = false;
            }
        return doMoreWork;
        }
    // =========================================================================
    // magnusDebug
    // =========================================================================
    private void magnusDebug(String alarmCode, String msg){
        // Looks up the "TraceDebug" logger on every call, writes one info line, then calls
        // shutDownLogger on the CustomLogger.
        magnusDebug = SttLogger.getLogger("TraceDebug");
        magnusDebug.info(msg);
        cl.shutDownLogger();
    }
    // =========================================================================
    // retryBrokenMessage
    // =========================================================================
    private boolean retryBrokenMessage()
        {
        // Empty replies and bad checksums share one counter, which handleAlarmCall resets. With a
        // limit of 10, calls 1 to 10 return true after the pause and call 11 returns false. An
        // interrupted pause also returns false.
        boolean moreToDo = true;
        statusMessageRetries++;
        if (statusMessageRetries <= this.numberOfRetriesOfBrokenMessage) {
            try {
                Thread.sleep(PAUS_BETWEEN_DTMF_MESS_MS);
                }
            catch( InterruptedException ie ) {
                moreToDo = false;
                }
            }
        else { 
            moreToDo = false;
            }
        return moreToDo;
        }

    
    @Override
    public void endOperations(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, DbApi dbApi) {
        // Reports the counters left by the last handleAlarmCall.
        logger.info("No of correct messages read: " + statusMessagesSuccessfullyRead);
        logger.info("No of retries: " + statusMessageRetries);
        boolean hangupSuccessful = false;
        
        //ANTENNA: EJ att rekommendera att koppla ned med DTMF efter som samtalet kan förlängas med väntetider!
        if (alarmHandledSuccessfully) {
            String response = "";
            if(incomingChannel != null) {
                // DTMF hangup is tried only after a handled alarm, with a channel present, and
                // when the last message was B# or a plain alarm message.
                if (sistaMsgVarEttAvslutsMsg || sistaLarmetVarAvTypD1) {
                    logger.debug( "Will use: hangup with DTMF." );
                    // Up to three attempts, stopping at the first success. A reply counts only if,
                    // after 'B' expansion, it equals "C0115D" ignoring case. For example, "C01B5D"
                    // expands to "C0115D". A mismatch waits 500 ms before the next attempt;
                    // exceptions are logged and the loop moves on.
                    for (int hangupRetries = 3; (hangupRetries > 0 && (!hangupSuccessful)); hangupRetries-- )
                    {
                        try {
                            logger.debug("(" + hangupRetries +" försök kvar): försöker skicka DTMF för hangup");
                            response = AntennaProtocol.hangupWithDtmf(  
                                    logger,
                                    incomingChannel,
                                    currentAgiChannel,
                                    DTMF_lengthOfDTMFTone,
                                    DTMF_timeBetweenTonesInMs,
                                    DTMF_requestTimeOutInSeconds,
                                    PROTOCOL_ID );
                            logger.debug("DTMF-response=" + response);
                            
                             	response = AntennaProtocol.decryptMessage(response);
                            
                            if (response.equalsIgnoreCase(ACK)) { 
                                logger.debug("Fick ACK som svar. Response: " + response);
                                hangupSuccessful = true;
                                
                            }
                            else 
                            {
                                hangupSuccessful = false;
                                try {
                                    Thread.sleep( 500 );
                                } catch( InterruptedException e ) {
                            }
                            }
                        }
                        catch( ManagerCommunicationException mce ) {
                            logger.error( "Kunde inte hangup with dtmf pga: " + mce.getMessage() );
                        }
                        catch (SttException se1) {
                            logger.error( "Kunde inte hangup with dtmf pga: " + se1.getMessage() );
                        }
                    }// end for (och if) 
                     if (hangupSuccessful) {
                        logger.debug( "Hangup with DTMF was successful.");
                     }else {
                        logger.error( "Failed to hangup with DTMF.");
                     }
                }
            }   //end if with no incominChannel
        }   // end if with !alarmHandledSuccessfully
        // The condition holds for both values, so the channel is hung up after any outcome of the
        // DTMF exchange.
        if (hangupSuccessful == false || hangupSuccessful == true) {
             AsteriskAnalogChannel.hangup(logger,incomingChannel);
        }
    }
    
    /**
     * 
     * @param logger
     * @param channel
     * @param agiChannel
     * @param DTMF_lengthOfDTMFTone
     * @param DTMF_timeBetweenTonesInMs
     * @param DTMF_requestTimeOutInSeconds
     * @param currentProtocol
     * @return
     * @throws ManagerCommunicationException
     * @throws SttException
     */
    public static String hangupWithDtmf(SttLogger logger,
            AsteriskChannel channel,
            AgiChannel agiChannel,
            int DTMF_lengthOfDTMFTone,
            int DTMF_timeBetweenTonesInMs,
            int DTMF_requestTimeOutInSeconds,
            int currentProtocol)
        throws ManagerCommunicationException, SttException
    {
        logger.debug("hangupWithDtmf() start");
        String stringToSend = "";

        // For this protocol it waits 1000 ms and sends "C0601" with its checksum. The sum
        // 4+0+6+0+1=11 gives "C06011D", encoded as "C0601BD". For any other protocol id, an empty
        // string is played.
        if (currentProtocol == PROTOCOL_ID) {
            logger.debug("Sleep i 1500 ms innan nedkoppling ");
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            };
            stringToSend = "C0601" ;
            String answer = "";
                stringToSend = AntennaProtocol.addChecksum(stringToSend);
  
        }

        String answer;
        // Plays the string and returns the device's raw reply, still 'B'-encoded. Any exception
        // from the play or the read is rethrown as SttException with a fixed text; the cause goes
        // only to the debug log.
        try {
        		ProtocolFunctions.playDtmf(logger, stringToSend, channel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
            
            answer = AsteriskAnalogChannel.getDtmfMessage(logger,agiChannel,DTMF_requestTimeOutInSeconds,DTMF_timeBetweenTonesInMs);


        }
        catch (Exception e) {
            logger.debug("hangupWithDtmf() end because: " + e.getMessage());
            throw new SttException(
                "DTMF-string contains invalid characters. Please check your input!");
        }

        logger.debug("hangupWithDtmf() end");
        return answer;
    }

    /**
     * Ask for software on dias
     * @param logger
     * @param channel
     * @param agiChannel
     * @param DTMF_lengthOfDTMFTone
     * @param DTMF_timeBetweenTonesInMs
     * @param DTMF_requestTimeOutInSeconds
     * @param currentProtocol
     * @return
     * @throws ManagerCommunicationException
     * @throws SttException
     */
    private String askForSoftwareVersion(
            SttLogger logger,
            AsteriskChannel channel,
            AgiChannel agiChannel,
            int DTMF_lengthOfDTMFTone,
            int DTMF_timeBetweenTonesInMs,
            int DTMF_requestTimeOutInSeconds,
            int currentProtocol)
        throws ManagerCommunicationException, SttException
    {
        logger.debug("Ask for software version start");
        String stringToSend = "";

            // Sends the same "C0601BD" string that hangupWithDtmf sends for this protocol, without
            // the pause.
            stringToSend = "C0601" ;
            stringToSend = AntennaProtocol.addChecksum(stringToSend);

        String answer = "";
        // Returns the raw reply undecoded. Exceptions are rethrown as SttException, as in
        // hangupWithDtmf.
        try {
        		ProtocolFunctions.playDtmf(logger, stringToSend, channel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
            
            answer = AsteriskAnalogChannel.getDtmfMessage(logger,agiChannel,DTMF_requestTimeOutInSeconds,DTMF_timeBetweenTonesInMs);


        }
        catch (Exception e) {
            logger.debug("Ask for version() end because: " + e.getMessage());
            throw new SttException(
                "DTMF-string contains invalid characters. Please check your input!");
        }

        logger.debug("Ask for version() end");
        return answer;
    }
    
    /**
     * Returns the alarm code of the last message decoded by checksumVerified, or the empty string
     * before any.
     */
    @Override
    public String getAlarmCode() {
        return this.currentAlarmCode;
    }
    @Override
    public boolean writeSettings(String SerialNumber,byte[] settingsData,byte[] settingsWriteMask) {
        //not implemented for this protocol.
        return false;
    }

    @Override
    public byte[] readSettings(String serialNumber) {
        //not implemented for this protocol.
        return null;
    }
    @Override
    public void cleanupSettings(String serialNumber) {
        //not implemented for this protocol.
    }

    /**
     * Always returns false; no interval is stored.
     */
    @Override
    public boolean writeHeartBeatIntervalInMinutes(int interval) {
        return false;
    }

}
