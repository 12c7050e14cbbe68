/*
 * Wraps one Asterisk AGI call with the voice dialogues used by TesDirect: playing prompts,
 * collecting keypad (DTMF) input, checking a personal code and recording, keeping or discarding
 * audio messages. It also owns the database handle and the persistent queue that are built on it.
 * connectResources must run before any method that touches dbApi, because both handles stay null
 * until then. shutdown closes and clears both handles, so a later connectResources builds them
 * again. Audio files are recorded under a "messages/" name, and eraseAudioFile deletes them by
 * running rm in a separate process.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Utilites functions for handling repetetive tasks used by TesDirect
 * 
 */
public class TesDirectUtil {

    /**
     * Shared by every method for debug and error output; it is supplied by the constructor and
     * never replaced.
     */
    SttLogger logger;

    /**
     * Selects which message table recordAudioMessage adds the new recording to and, on discard,
     * removes it from.
     */
    public enum AUDIO_RECORDING_TYPE {
        PATIENT_MESSAGE, PRIVATE_MESSAGE, COMMON_MESSAGE
    }


    /**
     * Selects which prompt askUserIfRecord plays; both choices accept the same single key.
     */
    public enum ASK_USER_TYPE {
        SUPERVISOR_RECORDING, USER_RECORDING
    }

    // *******************************************************
    // The address for the stt database and username/password
    //
    String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    String dbUser = "sttdbuser";
    String dbPasswd = "<db-password>";
    // *******************************************************

    public DbApi dbApi;
    public PersistantQueueApi queueApi;
    private AgiChannel agiChannel;

    /**
     * Text of the SQLException that recordAudioMessage throws when the database cannot be used;
     * that method declares a local constant with the same text.
     */
    public static final String EXCEPTION_MYSQL_DOWN = "MySql-down";

    /**
     * Opens nothing: dbApi and queueApi stay null until connectResources is called.
     */
    public TesDirectUtil(SttLogger logger, AgiChannel agiChannel) {
        this.logger = logger;
        this.agiChannel = agiChannel;
    } //TesDirectUtil

 /**
     * @param e
     * trimma diagnostiksträngen i SQLException e:
     * returnera första till vänstra tiondelen av diagnostiken
     */
    public String lessSQLException(Exception e) {
        // Worked example: a 250-character message gives its first 25 characters, and a message
        // shorter than 10 characters gives an empty string.
        String message = e.getMessage();
        int length = message.length();
        return (message.substring(0, length / 10));
    }

    public boolean connectResources() {

        // Stays false after the first failure, so the queue step is skipped when the database
        // could not be opened.
        boolean startupOk = true;

        // open connection only when needed
        if (startupOk) {
            // need to create dbApi
            boolean installDbApi = false;

            try {
                if (this.dbApi == null) {
                    installDbApi = true;
                } else {
                    // An existing but invalid connection is treated like a missing one and
                    // rebuilt.
                    if (!this.dbApi.isConnectionValid()) {
                        installDbApi = true;
                    }
                }
                if (installDbApi) {
                    if (this.dbApi != null) {
                        this.dbApi.shutdown();
                        this.dbApi = null;
                        // the queue holds the old dbApi and must be built again
                        if (this.queueApi != null) {
                            // The queue is created with the old DbApi, so it is closed and cleared
                            // here. The second block then creates it again on the new connection.
                            this.queueApi.shutdown();
                        }
                        this.queueApi = null;
                    }
                    this.dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
                }
            } catch (SQLException e) {
                // On failure dbApi may be left null, and the method returns false without trying
                // the queue.
                startupOk = false;
                logger.error("DBAPI startup-problem: " + lessSQLException(e));
            }
        }

        // open connection only when needed
        if (startupOk) {
            // need to create queueApi
            boolean installQueueApi = false;
            try {
                // The queue is only rebuilt when it is missing, which is the case on first use or
                // after the database was replaced above.
                if (this.queueApi == null) {
                    installQueueApi = true;
                }
                if (installQueueApi) {
                    this.queueApi = new PersistantQueueApi(logger, dbApi);
                }
            } catch (SQLException e) {
                // When only the queue fails, dbApi stays connected and queueApi stays null, so the
                // next call retries just the queue.
                startupOk = false;
                logger.error("Queue startup-problem: " + lessSQLException(e));
            }

        }

        return startupOk;
    }

    
    /**
     * Each handle is cleared even when it was already null, so calling this twice is harmless and
     * connectResources starts from scratch afterwards.
     */
    public void shutdown() {

        // fast close all JDBC-resources
        if (this.dbApi != null) {
            this.dbApi.shutdown();
        }
        this.dbApi = null;

        if (this.queueApi != null) {
            this.queueApi.shutdown();
        }
        this.queueApi = null;

    }

    
    /**
     * Repeats the code prompt until a code is accepted, so the method never returns an empty code.
     * Input that is empty or longer than 6 digits is rejected at once. When system parameter "42"
     * contains "true", the code must also pass the database check; otherwise any code of 1 to 6
     * digits is accepted.
     */
    public String personalIDHandling() throws AgiException {
        // returnerar en PID som accepterats (och vid behov kontrollerats av DB)
        String personalID = "";

        boolean done = false;
        while (!done) {
            personalID = playFile_WaitForDTMFSequence_EndedBySquare("23 sla in personlig kod");

            logger.debug("personalID length: " + personalID.length());

            if (personalID.equals("") || (personalID.length() > 6)) {
                playAudiofile("47 personlig kod saknas");
            } else {

                try {
                    // Needs dbApi from connectResources. An SQLException here is only printed, and
                    // the loop asks for the code again.
                    if (dbApi.SystemParameter("42").contains("true")) {
                        logger.debug("personalID.equals");
                        logger.debug("tesDirekt_verifyPersonnelID "
                                + dbApi.tesDirekt_verifyPersonnelID(personalID));

                        // The same verification query runs twice, once for the debug line above
                        // and once for this decision.
                        if (dbApi.tesDirekt_verifyPersonnelID(personalID) == true) {
                            logger.debug("personell ID is OK");
                            done = true;
                            //PID ok
                        } else {
                            personalID = ""; // felaktig PID
                            playAudiofile("47 personlig kod saknas");
                        }
                    } else {
                        logger.debug("personell ID is OK");
                        done = true;
                        //PID ok
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }
        // The loop only ends with done set, so the confirmation prompt plays on every normal
        // return.
        if (done) {
            playAudiofile("48 personlig kod registrerad");
        }

        return personalID;
    }

    public void playAudiofile(String audioFile) throws AgiException {
        logger.debug("Spelar fil: " + audioFile);
        // The empty key list means the prompt cannot be interrupted by a key press.
        agiChannel.streamFile(audioFile, "");
    }
    
    /**
     * Returns the digits typed, without the '#'. Input ends when '#' is pressed after at least one
     * digit, or on the first check after 30 s from the start of playback. For example, pressing 1,
     * 2 and # gives "12". A '#' with nothing typed yet is ignored, and the method keeps waiting.
     */
    public String playFile_WaitForDTMFSequence_EndedBySquare(String audioFile)
            throws AgiException {

        String returnedString = "";
        String availableKeys = "0123456789#"; // fyrkant ska finnas med
        char answerKey = 0;

        logger.debug("spelaUppOchAngeDTMFfyrkant");

        logger.debug("Spelar upp " + audioFile);

        // Calculate when waiting should abort, timeout-timestamp
        // - from when streaming started
        long timeout = System.currentTimeMillis() + 30000;

        // A key pressed during the prompt stops playback and counts as the first digit; 0 means no
        // key was pressed.
        answerKey = agiChannel.streamFile(audioFile, availableKeys);

        logger.debug("answerKey start=" + (int)answerKey);
        
        if (answerKey != '#' && answerKey != 0) {
            returnedString += answerKey;
        }

        boolean done = false;
        while (!done) {
            logger.debug("Wait 30 sec on dtmf  "+timeout+" "+System.currentTimeMillis());
            // Waits up to 20 s, so the 30 s deadline is only checked after a wait ends. Total
            // waiting can therefore pass 30 s.
            answerKey = agiChannel.waitForDigit(20000);
            
            // The deadline check comes before the key is handled, so a digit that arrives in the
            // last wait is still appended before the loop ends.
            if (System.currentTimeMillis() > timeout) {
                logger.debug("timeout");
                done = true;
            }
            
            
            // Keys outside the allowed set, including the 0 returned when no key arrives, are
            // dropped.
            if (availableKeys.indexOf(answerKey) == -1) {
                answerKey = 0;
            } else {
                if (answerKey != '#') {
                    returnedString += answerKey;
                }
            }

            logger.debug("answerKey value=" + answerKey);
            
            if (answerKey == '#' && returnedString.length() > 0) {
                done = true;
            }
            answerKey = 0;
        }
        logger.debug("END answerKey=" + answerKey);        
        return returnedString;
    }

    /**
     * Replays the prompt and waits up to 7 s after it, repeating until a key from availableKeys is
     * pressed. It then returns that key, so it never returns 0. For example, with "92#" a press of
     * 5 is ignored and the prompt plays again.
     */
    public char playAudiofile_wait_DTMFkey(String audioFile,
            String availableKeys) throws AgiException {
        
        char answerKey = 0;
        
        logger.debug("spelaUppOchValj");

        while (answerKey == 0) {

            logger.debug("Play " + audioFile);
            if (answerKey == 0) {
                answerKey = agiChannel.streamFile(audioFile, availableKeys);
            }

            logger.debug("Wait 5 sec on dtmf");
            if (answerKey == 0) {
                answerKey = agiChannel.waitForDigit(7000);
            }

            // indexOf(0) is -1 unless the key list holds a NUL character, so a timeout keeps the
            // loop going.
            if (availableKeys.indexOf(answerKey) == -1) {
                answerKey = 0;
            }

        }
        return answerKey;
    }


    /**
     * Runs a record / keep / discard / replay dialogue. A database row is added right after each
     * recording, before the caller chooses to keep or discard it; a discarded recording's row and
     * file are removed again and 0 is returned for it. Every SQLException ends with the failure
     * prompt and MySql-down.
     */
    public long recordAudioMessage(AUDIO_RECORDING_TYPE recordingType, 
            final String alarmCode, final String personalCode, long hoursTimeoutCommonMessage)
            throws AgiException, SQLException {

        final String EXCEPTION_MYSQL_DOWN = "MySql-down";

        long messageId = 0;

        boolean done = false;
        final int WAITING_FOR_RECORDING_DONE = 1;
        final int ASKS_KEEP_DISCARD_PLAY = 2;
        final int RECORDING_KEPT = 3;
        final int RECORDING_DISCARDED = 4;
        final int PLAY_AGAIN = 5;

        char choice = 0;

        // Checked before any prompt, so a caller with a dead connection hears only the failure
        // prompt.
        if (dbApi.isConnectionValid() == false) {
            feedbackToUser_functionFailed();
            throw new SQLException(EXCEPTION_MYSQL_DOWN);
        }
        
        // needed by play_again
        String pathAndFilename = "";

        int recordState = WAITING_FOR_RECORDING_DONE;
        try {

            while (!done) {
                switch (recordState) {
                case WAITING_FOR_RECORDING_DONE:
                    playAudiofile("37 tala in meddelande");
                    
                    // Create the folder if it does not exist
                    String folderLocation ="/var/lib/asterisk/sounds/messages";
                    File folder = new File(folderLocation);
                    if (folder.exists()) {
                        logger.debug("The folder already exists...");
                    } else {
                        // if the directory does not exist, create it
                        folder.mkdir();
                    }
                    
                    // The name has no extension, because the format argument "gsm" decides the
                    // file type. eraseAudioFile then appends ".gsm" to match.
                    pathAndFilename = "messages/" + dbApi.tesDirekt_generateMessageFilename();
                    recordAudioFile(pathAndFilename, "gsm", "#");

                    // The row is written before the caller decides, so messageId refers to a
                    // stored message even if the call ends during the choice prompt.
                    switch (recordingType) {
                        case COMMON_MESSAGE:
                            messageId = dbApi.tesDirekt_addCommonMessage(pathAndFilename, hoursTimeoutCommonMessage);
                            break;
                        case PATIENT_MESSAGE:
                            messageId = dbApi.tesDirekt_addPatientMessage(pathAndFilename, alarmCode);
                            break;
                        case PRIVATE_MESSAGE:
                            messageId = dbApi.tesDirekt_addPrivateMessage(pathAndFilename, personalCode);
                            break;
                        default:
                            break;
                    }
                    recordState = ASKS_KEEP_DISCARD_PLAY;
                    break;
                case ASKS_KEEP_DISCARD_PLAY:
                    choice = playAudiofile_wait_DTMFkey("38 lyssna pa radera eller spara meddelande",
                            "92#");

                    // Any other key cannot arrive, because the key list is "92#". The state only
                    // changes on these three keys.
                    if (choice == '#') {
                        recordState = RECORDING_KEPT;
                    } else if (choice == '2') {
                        recordState = RECORDING_DISCARDED;
                    } else if (choice == '9') {
                        recordState = PLAY_AGAIN;
                    }
                    break;
                case RECORDING_KEPT:
                    playAudiofile("19 meddelandet sparat");
                    done = true;
                    break;

                case PLAY_AGAIN:
                    playAudiofile(pathAndFilename);
                    recordState = ASKS_KEEP_DISCARD_PLAY;
                    break;

                case RECORDING_DISCARDED:
                    switch (recordingType) {
                        case COMMON_MESSAGE:
                            dbApi.tesDirekt_removeCommonMessage(String.valueOf(messageId));
                            break;
                        case PATIENT_MESSAGE:
                            dbApi.tesDirekt_removePatientMessage(String.valueOf(messageId));
                            break;
                        case PRIVATE_MESSAGE:
                            dbApi.tesDirekt_removePrivateMessage(String.valueOf(messageId));
                            break;
                        default:
                            break;
                    }
                    // Reset so that ending here with '2' returns 0. Choosing '1' records again and
                    // replaces it with a new id.
                    messageId = 0;
                    eraseAudioFile(pathAndFilename);
                    playAudiofile("20 meddelandet raderat");
                    choice = playAudiofile_wait_DTMFkey("21 spela in nytt eller avsluta",
                            "12");

                    if (choice == '1') {
                        recordState = WAITING_FOR_RECORDING_DONE;
                    } else if (choice == '2') {
                        done = true;
                    }

                    break;
                default:
                    break;
                }
            }
        } catch (SQLException e) {
            feedbackToUser_functionFailed();
            throw new SQLException(EXCEPTION_MYSQL_DOWN);
        }
        
        return messageId;
    }

    /**
     * Recording stops on '#', after 60 s, or after 5 s of silence. A beep marks the start, and
     * offset 0 starts at the beginning of the file.
     */
    private void recordAudioFile(String ouputFilename, String filetype, String escapeDigits) throws AgiException {
        int timeoutMillis = 60000;
        int offset = 0; 
        boolean beep = true;
        
        // 5 seconds of silence
        int maxSilence = 5;

        agiChannel.recordFile(ouputFilename, filetype, escapeDigits, timeoutMillis, offset, beep, maxSilence);
    }

    // blir sant om användaren trycker 1 (spela in nytt)
    public boolean askUserIfRecord(ASK_USER_TYPE askType) throws AgiException {
        String audioFile = "";

        if (askType == ASK_USER_TYPE.USER_RECORDING) {
            audioFile = "36 besoket avslutat lagg pa eller tala in";
        } else if (askType == ASK_USER_TYPE.SUPERVISOR_RECORDING) {
            audioFile = "42 lagg pa eller spela in nytt";
        }
        char key = playAudiofile_wait_DTMFkey(audioFile, "1");
      
        return (key == '1');
    }

    public void feedbackToUser_functionFailed() {
        // The AgiException is caught and logged, so this can be called from error paths without
        // raising a second exception.
        try {
            playAudiofile("44 funktionen inte tillganglig");
        } catch (AgiException e) {
            logger.error("Couldn't play error message because: " + e.getMessage());
        }
    }
    
    public void eraseAudioFile(String filename) {
        String path = "/var/lib/asterisk/sounds/"+ filename +".gsm";
        // This string is only used for the log line; the real command is passed as an argument
        // array.
        String cmd = "rm " + path;
        logger.debug("Trying to delete file by command: "+ cmd);
        // pass the path as a single argument so it is never split into several
        sendToRuntime(new String[] {"rm", path});
    }
    
    /**
     * Runs the command without a shell. It reads the whole error stream and then the whole output
     * stream, logs both, and then destroys the process. An IOException from starting the process
     * is only logged.
     */
    private void sendToRuntime(String[] cmd) {

        try {
            Process p = Runtime.getRuntime().exec(cmd);
            InputStream error = p.getErrorStream();
            InputStream input = p.getInputStream();

            printInputStream(error);
            printInputStream(input);

            p.destroy();
            p = null;

        } catch (IOException ioe) {
            logger.error("Error setting time pga: " + ioe.getMessage());
        }

    }
    
    private void printInputStream(InputStream bin) {

        String total = "";
        int b;

        try {
            // Each byte becomes one char, so bytes outside ASCII are not decoded as a multi-byte
            // text encoding.
            while ((b = bin.read()) != -1) {
                char c = (char)b;
                total += ("" + c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        logger.debug("InputStream contained: " + total);

    }
    
    
} //TesDirectUtil
