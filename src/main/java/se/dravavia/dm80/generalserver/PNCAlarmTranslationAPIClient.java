/*
 * Abstract polling loop that fetches JSON over HTTP GET at intervals and hands the body to a
 * subclass. run calls doWork, which loops forever. Each pass rereads the interval and URL settings
 * whose ids the subclasses assign in their constructors, and calls the URL when one is set. The
 * response lines, joined together, go to handleResponse, then doMaintenance runs and the thread
 * sleeps. An exception that escapes doWork is logged by run and ends the loop, so the thread
 * stops.
 */
package se.dravavia.dm80.generalserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.database.MCUDBHelper;
import se.dravavia.dm80.common.logger.SttLogger;

public abstract class PNCAlarmTranslationAPIClient implements Runnable {

    /**
     * Shared with subclasses, which replace stored alarm data through it.
     */
    final MCUDBHelper mcuDb;
    final SttLogger logger;
    /**
     * Left null by this constructor; subclasses assign both setting ids before run is called.
     */
    CallManagerSettings.CallManagerInt sleepMinutesSettingId;



    CallManagerSettings.CallManagerString urlSettingId;


    public PNCAlarmTranslationAPIClient(MCUDBHelper mcuDb) {
        this.mcuDb = mcuDb;
        // The logger is named after this base class for every subclass, so the messages add
        // getClass().getSimpleName() to tell them apart.
        logger = SttLogger.getLogger(PNCAlarmTranslationAPIClient.class);
    }

    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            logger.error(getClass().getSimpleName() + ": Excpetion in doWork: " + e);
        }
    }

    protected abstract void doMaintenance();

    protected abstract void handleResponse(String response);

    private void doWork() {
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();
        while (true) {
            HttpURLConnection con = null;
            // Reread on each pass, so a changed setting applies on the next cycle; a value of 0 or
            // below becomes 1 minute.
            int sleepMinutes = cmSettings.get(sleepMinutesSettingId);
            if (sleepMinutes < 1) {
                logger.error("Bad setting for sleep minutes, using 1 minute.");
                sleepMinutes = 1;
            }

            String callUrl = cmSettings.get(urlSettingId);


            // A null or empty URL skips the call, but maintenance and sleep still run.
            if (callUrl != null && callUrl.length() > 0) {
                try {
                    logger.debug(getClass().getSimpleName() + ": Calling the PNC API at: " + callUrl);
                    URL urlObj = new URL(callUrl);
                    // openConnection does not connect yet; the request is sent when getInputStream
                    // is called below.
                    con = (HttpURLConnection) urlObj.openConnection();
                    con.setDoInput(true);
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);
                    // A request that outlasts the poll interval is given up.
                    con.setConnectTimeout(sleepMinutes * 60 * 1000);
                    // Example: 5 minutes gives 5 * 60 * 1000 = 300000 ms for both the connect and
                    // the read timeout.
                    con.setReadTimeout(sleepMinutes * 60 * 1000);
                } catch (MalformedURLException e) {
                    logger.error(getClass().getSimpleName() + ": The URL is malformed", e);
                } catch (ProtocolException e) {
                    logger.error(getClass().getSimpleName() + ": There was a protocol error", e);
                } catch (IOException e) {
                    logger.error(getClass().getSimpleName() + ": IO error while creating connection", e);
                }

                // con stays null when parsing or opening the URL failed, which skips reading for
                // this pass.
                if (con != null) {
                    BufferedReader reader = null;
                    try {
                        // getInputStream throws IOException for HTTP error statuses such as 404 or
                        // 500, so those replies are logged and not handled; bytes are decoded with
                        // the platform default charset.
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    } catch (IOException ie) {
                        logger.error(getClass().getSimpleName() + ": Failed to get buffered reader from http connection: " + ie);
                    }

                    if (reader != null) {
                        StringBuilder response = new StringBuilder();
                        try {
                            String inputLine;
                            // readLine strips line breaks, so the lines are concatenated with no
                            // separator.
                            while ((inputLine = reader.readLine()) != null) {
                                response.append(inputLine);
                            }

                            reader.close();

                            // handleResponse runs only after the whole body is read; a
                            // RuntimeException from it is not caught here, and after the finally
                            // close it ends the loop through run.
                            handleResponse(response.toString());
                        } catch (IOException ie) {
                            logger.error(getClass().getSimpleName() + ": Failed to read from buffered reader: " + ie);
                        } finally {
                            try {
                                // Closing an already closed BufferedReader has no effect, so this
                                // covers the path where reading failed without harming the normal
                                // one.
                                reader.close();
                            } catch (IOException ce) {
                                logger.error(getClass().getSimpleName() + ": Failed to close buffered reader: " + ce);
                            }
                        }
                    }
                }
            } else {
                logger.debug(getClass().getSimpleName() + ": No URL set for the API");
            }

            // Runs on every pass, whether or not a URL was set or the call succeeded.
            doMaintenance();

            try {
                logger.debug(getClass().getSimpleName() + ": Sleeping for " + sleepMinutes + " minutes");
                // An interrupt only cuts the sleep short and is logged; the loop then starts the
                // next pass at once, so interrupting does not stop the thread.
                Thread.sleep(sleepMinutes * 60 * 1000);
            } catch (InterruptedException ie) {
                logger.info(getClass().getSimpleName() + ": Got interrupted: " + ie);
            }
        }
    }
}
