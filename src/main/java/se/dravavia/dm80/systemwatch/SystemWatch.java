/*
 * Runs a background watchdog that tests the configured phone lines by placing test calls through
 * the Asterisk manager interface, records each result in the database, and mails service personnel
 * about failing and recovered lines. main starts it next to DatabaseWatch and ProgramChecker.
 * doWork wakes every five seconds and keeps three independent timers: one for line tests plus a
 * restart-flag check, one for status reports through Mmp, and one for alarms on clients the
 * watchdog reports as not alive. Line tests share state with onManagerEvent. physicalPhoneLineIsOk
 * sets the channel names to look for, clears three volatile flags and turns listening on, and the
 * event callback sets those flags as Asterisk reports state changes and hangups.
 */
package se.dravavia.dm80.systemwatch;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.NewExtenEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.response.ManagerResponse;
import org.asteriskjava.util.LogFactory;

import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.callmanager.main.AsteriskJavaLogger;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.SttMail;
import se.dravavia.dm80.common.database.Client;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.generalserver.SecureThreadHandler;

public class SystemWatch implements Runnable, ManagerEventListener {

	/**
	 * Age threshold in seconds that handleClientNotConnected passes to getStatusFromClientWatchdog
	 * when it fetches client status.
	 */
	private static final int CHECK_CLIENT_NOT_CONNECTED_THRESHOLD_SEC = 840;
	/**
	 * doWork runs the client check at most once per 10 seconds. checkClientNotConnected starts at
	 * 0, so the first loop pass runs the check at once.
	 */
	private static final long CHECK_CLIENT_NOT_CONNECTED_INTERVAL_MILLIS = 10 * 1000;
	private static String asteriskPasswd;

	private static String asteriskUrl;

	private static String asteriskUser;

	private static final SttLogger logger = SttLogger.getLogger(SystemWatch.class);

	private static String ADDRESS = "status.example";
	/**
	 * These settings are static but are assigned in the constructor from WatchSettings, so each
	 * new instance overwrites them for every instance.
	 */
	private static int SYSTEMWATCH_DelayBeforeTestingNextChannelSecs;

	private static int SYSTEMWATCH_RETRIES_PER_TEST_OF_CHANNEL;
	private static int SYSTEMWATCH_SLEEP_SECS_AFTER_HANGUP_BEFORE_RETEST;
	private static int SYSTEMWATCH_SleeptimeSecsBetweenTests;
	private static int SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest;
	private static int SYSTEMWATCH_TimeoutPerChannelSecs;
	private static String DM80_NAME;

	/**
	 * Status report interval in milliseconds, made from a minute setting in the constructor. For
	 * example, 15 minutes becomes 900000.
	 */
	private static int SEND_MMP_THRESHOLD;
	/**
	 * Timestamps of the last client check and the last line-test round. Both start at 0, so doWork
	 * runs both jobs on its first pass.
	 */
	private long checkClientNotConnected;
	private long sleepTime;
	/**
	 * The language ID is read once at construction and later used to build the alarm messages for
	 * dead clients.
	 */
	private int languageId = CallManagerSettings.getInstance().get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);

	/**
	 * 
	 * @param channelName
	 * @param asteriskServer
	 * @return AsteriskChannel e.g. Zap/2-xxx
	 * @throws ManagerCommunicationException
	 */
	protected static AsteriskChannel getChannelFromAsteriskServer(String channelName, AsteriskServer asteriskServer) throws ManagerCommunicationException {

		// The method scans every channel the server reports and keeps the last one whose name
		// matches exactly. If names repeat, the last match wins, and it returns null when nothing
		// matches.
		logger.trace("getChannelFromAsteriskServer()");
		AsteriskChannel channel = null;
		// get updated channel info from asterisk
		for (AsteriskChannel asteriskChannel : asteriskServer.getChannels()) {
			logger.trace("Inne i loopen");
			logger.trace(asteriskChannel.getName());
			if (asteriskChannel.getName().compareTo(channelName) == 0) {

				channel = asteriskChannel;
			}
		}
		logger.trace("slut pa loopen");
		return channel;
	}

	/**
	 * 
	 * @param channelArray
	 * @param asteriskServer
	 * @return the first AsteriskChannel found on the server for the given names, or null
	 * @throws ManagerCommunicationException
	 */
	protected static AsteriskChannel getChannelFromAsteriskServer(String[] channelArray, AsteriskServer asteriskServer) throws ManagerCommunicationException {

		AsteriskChannel channel = null;
		// The names are tried in array order. Once a channel is found, later names are skipped, so
		// the earliest name that matches wins. An empty array, or no match at all, returns null.
		for (int i = 0; i < channelArray.length; i++) {
			if (channel == null) {
				channel = getChannelFromAsteriskServer(channelArray[i], asteriskServer);

			}
		}
		return channel;
	}

	public static void main(String[] args) {

		// asterisk-java logging is routed into SttLogger before any manager connection is created,
		// so connection messages land in the same log.
		LogFactory.setClassLoader(AsteriskJavaLogger.routeToSttLogger());

		DatabaseWatch dbw = new DatabaseWatch();
		// The three workers run at the same time. DatabaseWatch and SystemWatch go through
		// SecureThreadHandler, while ProgramChecker gets a plain thread. main returns right after
		// starting them.
		SecureThreadHandler.Companion.startRunnable(dbw);
		logger.debug("DatabaseWatch started");

		ProgramChecker pc = new ProgramChecker();
		new Thread(pc).start();
		logger.debug("ProgramChecker started");

		SystemWatch sw = new SystemWatch();
		SecureThreadHandler.Companion.startRunnable(sw);
		logger.debug("SystemWatch started");

	}

	private final String dbPasswd = "CHANGE_ME_DB_PASSWORD";

	private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";

	private final String dbUser = "sttdbuser";
	/**
	 * These flags are written by the manager event thread in onManagerEvent and polled by the wait
	 * loop in physicalPhoneLineIsOk, which is why they are volatile.
	 */
	private volatile boolean eventDestZapChannelAnswered;
	private volatile boolean eventDestZapChannelHangup;
	private String eventDestZapNameToLookFor;
	private volatile boolean eventSourceZapChannelHangup;
	private String eventSourceZapNameToLookFor;
	/**
	 * Gate for onManagerEvent. While it is false, every event is ignored, so events from outside a
	 * test window cannot set the flags.
	 */
	private boolean listenOnManagerEvents;
	/**
	 * One connection is kept for the life of the object. It is logged in and logged off again on
	 * each test attempt.
	 */
	private final ManagerConnection managerConnection;
	private long sendToMmpTime;
	/**
	 * The default of 1 is replaced in the constructor and passed on to sendStatusToMMP.
	 */
	private int SYSTEMWATCH_TIME_REPORT_THRESHOLD_MIN = 1;

	public SystemWatch() {

		WatchSettings settings = WatchSettings.getInstance();
		SYSTEMWATCH_SleeptimeSecsBetweenTests = settings.get(WatchSettings.WatchInt.SystemWatchSleepTimeBetweenTestsSecs);
		SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest = settings.get(WatchSettings.WatchInt.TimeOutForPhoneLineTestsSecs);
		SYSTEMWATCH_TimeoutPerChannelSecs = settings.get(WatchSettings.WatchInt.TimeOutPerChannelSecs);
		SYSTEMWATCH_SLEEP_SECS_AFTER_HANGUP_BEFORE_RETEST = settings.get(WatchSettings.WatchInt.SleepSecsAfterHangupBeforeReset);
		SYSTEMWATCH_RETRIES_PER_TEST_OF_CHANNEL = settings.get(WatchSettings.WatchInt.RetriesPerTestOfChannel);
		SYSTEMWATCH_DelayBeforeTestingNextChannelSecs = settings.get(WatchSettings.WatchInt.DelayBeforeTestingNextChannelSecs);
		DM80_NAME = settings.get(WatchSettings.WatchString.Name);
		// Converts the minute setting to milliseconds. For example, 30 minutes gives 30 * 60 *
		// 1000 = 1800000.
		SEND_MMP_THRESHOLD = settings.get(WatchSettings.WatchInt.TimeSendToMmpMinutes) * 60 * 1000;
		ADDRESS = settings.get(WatchSettings.WatchString.MMP_ADDRESS);
		SYSTEMWATCH_TIME_REPORT_THRESHOLD_MIN = settings.get(WatchSettings.WatchInt.TimeReportThresholdMin);

		logger.trace("Start parameters:");
		logger.trace("SYSTEMWATCH_SleeptimeSecsBetweenTests = " + SYSTEMWATCH_SleeptimeSecsBetweenTests);
		logger.trace("SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest = " + SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest);
		logger.trace("SYSTEMWATCH_TimeoutPerChannelSecs = " + SYSTEMWATCH_TimeoutPerChannelSecs);
		logger.trace("SYSTEMWATCH_SLEEP_SECS_AFTER_HANGUP_BEFORE_RETEST = " + SYSTEMWATCH_SLEEP_SECS_AFTER_HANGUP_BEFORE_RETEST);
		logger.trace("SYSTEMWATCH_RETRIES_PER_TEST_OF_CHANNEL = " + SYSTEMWATCH_RETRIES_PER_TEST_OF_CHANNEL);
		logger.trace("SYSTEMWATCH_DelayBeforeTestingNextChannelSecs = " + SYSTEMWATCH_DelayBeforeTestingNextChannelSecs);

		this.asteriskUrl = "localhost";
		this.asteriskUser = "stt";
		this.asteriskPasswd = "CHANGE_ME_ASTERISK_PASSWORD";
		ManagerConnectionFactory factory = new ManagerConnectionFactory(asteriskUrl, asteriskUser, asteriskPasswd);

		// The connection is only created here. Login happens per test in physicalPhoneLineIsOk.
		managerConnection = factory.createManagerConnection();
		// Registers this object so that Asterisk events reach onManagerEvent.
		managerConnection.addEventListener(this);

		// Starting the report timer at construction time makes the first status report wait one
		// full interval, unlike the other two timers.
		sendToMmpTime = System.currentTimeMillis();
	}

	private void doCallfile_unused(int phoneLineID) {

		String extension = "201";
		String outgoingChannel = "Zap/1"; // local channel


		File file = new File("/home/stt/dm800/system-watch/callfiles/callfile");
		File dir = new File("/var/spool/asterisk/outgoing/");

		boolean success = file.renameTo(new File(dir, file.getName()));

		if (!success) {
			logger.fatal("Kunde inte flytta callfilen till /var/spool/asterisk/outgoing/");
		}

	}

	/**
	 * Strips a trailing "-1" from names of at least five characters. For example, "Zap/3-1"
	 * becomes "Zap/3", while "Zap/12" stays unchanged. Names shorter than five characters are
	 * logged and returned as they are.
	 */
	private String makeValidChannelName(String channelName) {

		String newChannelName = channelName;
		int len = channelName.length();
		logger.error("makeValidChannelName: " + len + "channelName " + channelName);
		if (len >= 5) {
			if ((channelName.charAt(len - 1) == '1') && (channelName.charAt(len - 2) == '-')) {
				newChannelName = channelName.substring(0, len - 2);
			}
		} else {
			logger.error("ERROR: illegal channelname i Database: " + channelName);
		}

		return newChannelName;
	}

	/**
	 * Builds the dial string character by character. A '+' becomes "00", spaces and dashes are
	 * dropped, and everything else is kept. For example, "+46 8-123" gives "00468123", and empty
	 * input gives an empty string.
	 */
	private String makeValidPhoneNumber(String phoneNumber) {

		String resultingPhoneNumber = "";
		for (int i = 0; i < phoneNumber.length(); i++) {
			if (phoneNumber.charAt(i) == '+') {
				resultingPhoneNumber = resultingPhoneNumber + "00";
			} else if ((phoneNumber.charAt(i) != ' ') && (phoneNumber.charAt(i) != '-')) {
				resultingPhoneNumber = resultingPhoneNumber + phoneNumber.charAt(i);
			}
		}

		return resultingPhoneNumber;
	}

	/**
	 * Called on the asterisk-java event thread. Only NewStateEvent and HangupEvent change state;
	 * the other event types are only logged.
	 */
	public void onManagerEvent(ManagerEvent event) {

		if (listenOnManagerEvents == false)
			return;

		if (event instanceof NewChannelEvent) {
			NewChannelEvent nce = (NewChannelEvent) event;
			logger.debug("NewChannelEvent uniqueid=" + nce.getUniqueId() + "Channel=" + nce.getChannel() + " State=" + nce.getChannelStateDesc());
		} else if (event instanceof NewStateEvent) {
			NewStateEvent nse = (NewStateEvent) event;
			logger.debug("NewChannelEvent uniqueid=" + nse.getUniqueId() + "Channel=" + nse.getChannel() + " State=" + nse.getChannelStateDesc());

			logger.debug("Soker om " + nse.getChannel() + " inneholler: " + eventDestZapNameToLookFor);

			// This is a substring match. Any state change on a channel whose name contains the
			// destination channel name counts as the destination answering.
			if (nse.getChannel().contains(eventDestZapNameToLookFor)) {
				logger.debug("Hittade match mellan event och sokt kanalnamn!");
				eventDestZapChannelAnswered = true;
			}
		} else if (event instanceof NewExtenEvent) {
			NewExtenEvent nee = (NewExtenEvent) event;
			logger.debug("NewExtenEvent: uniqueid=" + nee.getUniqueId() + " Channel=" + nee.getChannel());
		} else if (event instanceof HangupEvent) {
			HangupEvent he = (HangupEvent) event;
			logger.debug("HangupEvent kom: uniqueid=" + he.getUniqueId() + " Channel=" + he.getChannel() + " State= not possible to get anymore");

			logger.debug("Soker om " + he.getChannel() + " innehaller: " + eventDestZapNameToLookFor + " eller " + eventSourceZapNameToLookFor);

			// The destination name is checked first. A hangup whose channel contains both names
			// sets only the destination flag.
			if (he.getChannel().contains(eventDestZapNameToLookFor)) {
				logger.debug("Linje: " + eventDestZapNameToLookFor + " har lagt pa luren");
				eventDestZapChannelHangup = true;
			} else if (he.getChannel().contains(eventSourceZapNameToLookFor)) {
				logger.debug("Linje: " + eventSourceZapNameToLookFor + " har lagt pa luren");
				eventSourceZapChannelHangup = true;
			}
		} else {
			logger.debug("Annan ohanterad event\n" + event);
		}
	}

	/*
	 * Returns true if source and destination are the same line, or if
	 * destinationPhoneLineID has been involved in an alarm during the last
	 * SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest seconds.
	 */
	private boolean phoneLineHadAlarmsWithinTimeout(int sourcePhoneLineID, int destinationPhoneLineID) throws SQLException {

		// When source and destination are the same line, the method returns true, so
		// testPhoneLines skips the line instead of calling it from itself.
		if (sourcePhoneLineID == destinationPhoneLineID) {
			return true;
		}

		DbApi dbApi;
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
		} catch (SQLException sqlException) {
			// If the database cannot be opened, the method reports no recent alarms, and the line
			// is tested anyway.
			return false;
		}

		Boolean activity = false;
		try {
		String strSecondsSinceLastAlarm = dbApi.secondsSinceLastAlarmTimeForPhoneLine(destinationPhoneLineID);
		// An empty result means no alarm time was found, which leaves activity false.
		if (!strSecondsSinceLastAlarm.equals("")) {
			Integer intSeconds = 0;
			try {
				intSeconds = Integer.parseInt(strSecondsSinceLastAlarm);
				// For example, with a timeout of 3600 and "120" seconds since the last alarm, the
				// method returns true and the test is skipped. An unparseable value is logged and
				// counts as no activity.
				if (intSeconds.intValue() < SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest) {
					activity = true;
				}
			} catch (NumberFormatException nfe) {
				logger.fatal("phoneLineWorking: NumberFormatException nar vi konv: " + strSecondsSinceLastAlarm + " till integer.");
			}
		}
		} finally {
			// The connection is closed whether or not the query or the parsing throws.
			dbApi.shutdown();
		}

		return activity;
	}

	/**
	 * Each pass of the loop is one attempt. It opens the database, reads both lines' settings
	 * (channel at index 0, number at index 1), normalises them, originates a call from the source
	 * channel to the destination number, then waits for the answer and both hangups. A failed
	 * attempt is retried until the count passes the retry setting. With retries set to 2 there are
	 * three attempts in all. Database failures throw SttException at once and are not retried.
	 */
	private boolean physicalPhoneLineIsOk(int sourcePhonelineID, int destPhoneLineID) throws SttException {

		int times = 0;
		DbApi dbApi = null;

		while (true) {
			try {
				dbApi = new DbApi(dbUrl, dbUser, dbPasswd);

			} catch (SQLException sqlException) {
				if (dbApi != null) {
					dbApi.shutdown();
				}
				dbApi = null;
				throw new SttException("physicalPhoneLineIsOk(): Kunde ej skapa databasobjekt. Anledning: " + sqlException.getMessage());
			}

			// Listening is off from here until the flags are reset after the originate. Events
			// sent while the synchronous originate is still running are therefore dropped.
			listenOnManagerEvents = false;

			logger.debug("sourcePhonelineID=" + sourcePhonelineID);
			String fromChannel, fromNumber, toChannel, toNumber;
			String[] sourceChannelSettings = null, destChannelSettings = null;
			if (dbApi != null) {
				try {
					sourceChannelSettings = dbApi.getSettingsForPhoneLineID(sourcePhonelineID);

				} catch (SQLException sqlException) {
					// Troligen for att mysql ar nere
					logger.debug("SQLexception because: " + sqlException.getMessage());
					if (dbApi != null) {
						dbApi.shutdown();
					}
					dbApi = null;
					throw new SttException("Mysql down when calling getSettingsForPhoneLineID:" + sourcePhonelineID);
				}

				fromChannel = sourceChannelSettings[0];

				fromNumber = sourceChannelSettings[1];
			} else {
				if (dbApi != null) {
					dbApi.shutdown();
				}
				dbApi = null;
				throw new SttException("physicalPhoneLineIsOk: Mysql down");
			}

			logger.debug("fromChannel=" + sourceChannelSettings[0]);
			logger.debug("fromNumber=" + sourceChannelSettings[1]);

			fromChannel = makeValidChannelName(fromChannel);
			fromNumber = makeValidPhoneNumber(fromNumber);

			if (dbApi != null) {
				try {
					destChannelSettings = dbApi.getSettingsForPhoneLineID(destPhoneLineID);
				} catch (SQLException sqlException) {
					if (dbApi != null) {
						dbApi.shutdown();
					}
					dbApi = null;
					throw new SttException("MySql nere");
				}
				toChannel = destChannelSettings[0];
				toNumber = destChannelSettings[1];
			} else {
				if (dbApi != null) {
					dbApi.shutdown();
				}
				dbApi = null;
				throw new SttException("MySql nere");
			}

			toChannel = makeValidChannelName(toChannel);
			toNumber = makeValidPhoneNumber(toNumber);

			logger.debug("Calling from Channel=" + fromChannel + " to phonenumber=" + toNumber + "(line:" + toChannel + ")");

			// Connect to asterisk...
			eventSourceZapNameToLookFor = fromChannel;
			// These names must be set before listening is turned on, because onManagerEvent
			// matches event channel names against them.
			eventDestZapNameToLookFor = toChannel;

			// Login failures are only logged. The originate is still tried, its own exceptions are
			// caught as well, and without the matching events the attempt ends as failed.
			try {
				managerConnection.login();
			} catch (AuthenticationFailedException afe) {
				logger.error("managerConnection.login - Felaktiga loginuppgifter till Asterisk!");
			} catch (IllegalStateException ise) {
				logger.fatal("managerConnection.login - Illegal state exception - okand anledning");
			} catch (TimeoutException te) {
				logger.error("managerConnection.login - timeout");
			} catch (IOException ioe) {
				logger.error("managerConnection.login - ioexception");
			}

			ManagerResponse originateResponse = null;
			OriginateAction originateAction;
			originateAction = new OriginateAction();
			// The call is placed on the source line's channel, dialing the destination's
			// normalised number. Once it connects, the AGI script set below runs.
			originateAction.setChannel(fromChannel + "/wwww" + toNumber);
			originateAction.setVariable("MaxRetries", "0");
			originateAction.setVariable("RetryTime", "1000");
			originateAction.setVariable("WaitTime", "1000");
			originateAction.setApplication("AGI");
			originateAction.setData("agi://localhost/errorcheckingcall.agi");
			// The originate is synchronous, with a timeout of 1000000 ms, so this thread blocks
			// until Asterisk answers the action.
			originateAction.setAsync(false);
			try {
				originateResponse = managerConnection.sendAction(originateAction, 1000000);
			} catch (IOException ioException) {
				logger.debug("io exception");
			} catch (TimeoutException timeoutException) {
				logger.debug("Timeout");
			} catch (IllegalArgumentException illegalArgumentException) {
				logger.debug("illegal argument exception");
			} catch (IllegalStateException illegalStateException) {
				logger.debug("illegal state exception");
			}

			// The flags are cleared only after the originate returns and just before listening
			// resumes. This way each attempt starts from false.
			eventDestZapChannelAnswered = false;
			eventDestZapChannelHangup = false;
			eventSourceZapChannelHangup = false;
			listenOnManagerEvents = true;
			boolean timeout = false;

			boolean answered = false;
			boolean eventDestZapChannelAnsweredPrinted = false;
			boolean eventDestZapChannelHangupPrinted = false;
			boolean eventSourceZapChannelHangupPrinted = false;

			long startTime = System.currentTimeMillis();
			logger.debug("Vantar pa svar... ");
			// The loop polls every 100 ms. It ends once all three flags are true, or once the
			// per-channel timeout has passed; for example, 60 seconds means 60000 ms after
			// startTime.
			while (!timeout && (!eventDestZapChannelAnswered || !eventDestZapChannelHangup || !eventSourceZapChannelHangup)) {
				if (eventDestZapChannelAnswered == true && eventDestZapChannelAnsweredPrinted == false) {
					logger.debug("Testkanalen(" + toChannel + ") har svarat! Alles gut!");
					eventDestZapChannelAnsweredPrinted = true;
				}
				if (eventDestZapChannelHangup == true && eventDestZapChannelHangupPrinted == false) {
					logger.debug(eventDestZapNameToLookFor + " har lagt pa!");
					eventDestZapChannelHangupPrinted = true;
				}
				if (eventSourceZapChannelHangup == true && eventSourceZapChannelHangupPrinted == false) {
					logger.debug(eventSourceZapNameToLookFor + " har lagt pa!");
					eventSourceZapChannelHangupPrinted = true;
				}
				if (System.currentTimeMillis() - startTime > SYSTEMWATCH_TimeoutPerChannelSecs * 1000) {
					logger.debug("Timeout, inget svar...");
					timeout = true;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// потерян сигнал на interrupt его не где доставлять
				}

			}

			try {
				// Logging off after every attempt means the next attempt's login starts on a fresh
				// session.
				managerConnection.logoff();
			} catch (IllegalStateException ise) {
				logger.error("ERROR: " + ise.getMessage());
			}

			if (dbApi != null) {
				dbApi.shutdown();
			}
			dbApi = null;

			// The test passes only if the destination answered and both sides hung up within the
			// timeout.
			if (eventDestZapChannelAnswered && eventDestZapChannelHangup && eventSourceZapChannelHangup) {
				logger.info("Testet ok, uppringt, answering on both line , test done.");
			} else {
				times++;
				logger.info("Gick snett, provar vanta lite och testa kanalen igen. Omtest: " + times + " av " + SYSTEMWATCH_RETRIES_PER_TEST_OF_CHANNEL);
				try {
					// This wait also happens after the last failed attempt, just before false is
					// returned.
					Thread.sleep(SYSTEMWATCH_SLEEP_SECS_AFTER_HANGUP_BEFORE_RETEST * 1000);
				} catch (InterruptedException e) {
					// потерян сигнал на interrupt его не где доставлять
				}

				if (times <= SYSTEMWATCH_RETRIES_PER_TEST_OF_CHANNEL) {
					continue;
				}
			}

			return (eventDestZapChannelAnswered && eventDestZapChannelHangup && eventSourceZapChannelHangup);
		}
	}

	public void run() {
		doWork();
	}

	/**
	 * A single thread runs all three jobs, so a long line-test round delays the status report and
	 * the client check.
	 */
	private void doWork() {
		logger.debug("SystemWatch!");

		while (true) {
			try {
				logger.trace("Sleeping for 5 secs.");
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
				logger.fatal("run: Could not sleep, because: " + ie.getMessage());
			}

			if (System.currentTimeMillis() - sleepTime > SYSTEMWATCH_SleeptimeSecsBetweenTests * 1000) {

				logger.debug("###################### START OF LINETESTS ##########################");
				testPhoneLines();
				logger.debug("###################### END OF LINETESTS ##########################");

				checkForRestart();

				// The timestamp is taken after the tests and the restart check finish. The
				// interval is therefore counted from the end of a round.
				sleepTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - sendToMmpTime > SEND_MMP_THRESHOLD) {
				logger.debug("sendStatusToMMP");
				try {
					// sendStatusToMMP gets a fresh DbApi together with the interval in
					// milliseconds and the report threshold in minutes.
					Mmp.INSTANCE.sendStatusToMMP(new DbApi(dbUrl, dbUser, dbPasswd), ADDRESS, DM80_NAME, SEND_MMP_THRESHOLD,
							SYSTEMWATCH_TIME_REPORT_THRESHOLD_MIN);
				} catch (SQLException e) {
					logger.error("sendStatusToMMP", e);
				}
				// The timestamp is updated even after an SQLException, so a failed report waits a
				// full interval before the next try.
				sendToMmpTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - checkClientNotConnected > CHECK_CLIENT_NOT_CONNECTED_INTERVAL_MILLIS) {
				logger.debug("Checking if client is connected");
				handleClientNotConnected();
				checkClientNotConnected = System.currentTimeMillis();
			}
		}
	}

	private void handleClientNotConnected() {
		DbApi dbApi = null;
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
			// Only clients that are not alive are kept. Each one with an alarm message gets its
			// name as pager text and is handed to sendAlarm.
			List<Client> deadClients = dbApi.getStatusFromClientWatchdog(CHECK_CLIENT_NOT_CONNECTED_THRESHOLD_SEC).stream()
					.filter(client -> !client.isAlive()).collect(Collectors.toList());
			for (Client client : deadClients) {
				logger.debug("Found dead client: " + client.getClinetName());
				AlarmMessage alarmMessage = client.getAlarmMessage(dbApi, languageId);
				if (alarmMessage != null) {
					alarmMessage.setPagerText(client.getClinetName());
					sendAlarm(alarmMessage, client.getClinetName());
				}
			}
		} catch (SQLException | SttException e) {
			// Database or alarm-message errors end the whole check for this tick. The next check
			// comes after the 10-second interval.
			e.printStackTrace();
		} finally {
			if (dbApi != null) {
				// Closing this connection does not affect the alarms, because each sendAlarm
				// thread opens its own DbApi.
				dbApi.shutdown();
			}
		}
	}

	/*
	 * Sends a mail to service personnel that the phone line channelNo works
	 * again.
	 */
	private void sendOkMail_LineIsUpAgain(int channelNo) throws SQLException {

		SttMail sttMail = new SttMail(logger);

		logger.info("Skickar nu email till servicetekniker!");
		String subject = "Systemwatch";
		SimpleDateFormat smdfLogFile = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		// Setup database
		DbApi dbApi = null;
		Date currentDate = null;
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
			// The database-corrected time is preferred. If the database is unreachable, the local
			// clock is used instead.
			currentDate = dbApi.getCorrectedCurrentDate();
		} catch (SQLException sqlException) {
			// Kan ej skapa db object, troligtvis for att mysql ar nere.
			logger.error("Kunde inte hmta korrekt systemtid, mysql inte tillgnglig pga: " + sqlException.getMessage());
			currentDate = new Date();
		} finally {
			if (dbApi != null) {
				dbApi.shutdown();
			}
			dbApi = null;

		}

		SimpleDateFormat smdfSimpleFile = new SimpleDateFormat("yyyy MM dd HH.mm");
		// The number in the message is whatever ID the caller passes; testPhoneLines passes the
		// phone line ID.
		String content = "Telefonlinje " + channelNo + " fungerar igen.";

		logger.debug("SystemWatch: content=" + content);

		sttMail.sendMailToServicePersonel("SystemWatch", "Rapport frn Systemwatch", content);

	}

	private void checkForRestart() {

		DbApi dbApi = null;
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);

			if (dbApi.getRestartFlag()) {
				logger.debug("getRestartFlag set");
				// The flag is cleared before the restart, so the next round does not restart
				// again. If the sleep is interrupted, the restart is skipped but the flag stays
				// cleared.
				dbApi.setRestartFlag("0");

				Thread.sleep(1000);

				restartGeneral();
			}
		} catch (SQLException sqlException) {
			// Kan ej skapa db object, troligtvis for att mysql ar nere.
			logger.warn("checkForRestart() failed because db is down. Reason:", sqlException);

		} catch (java.lang.InterruptedException ie) {
			// Inget att gora om sovningen avbrots
		} finally {
			if (dbApi != null) {
				dbApi.shutdown();
			}
		}

	}

	/**
	 * Runtime.exec does not wait for the command to finish. The fixed six-second sleeps give the
	 * stop and then the start time to complete before moving on.
	 */
	private void restartGeneral() {
		String execCmd = "/etc/init.d/generalServer stop";
		logger.debug("Sending to runtime:" + execCmd);
		sendToRuntime(execCmd);

		// Give the program time to shut down
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e) {
		}
		execCmd = "/etc/init.d/generalServer start";
		logger.debug("Sending to runtime:" + execCmd);
		sendToRuntime(execCmd);
		// Give the program time to start
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e) {
		}
	}

	private void sendToRuntime(String cmd) {
		try {
			// Runtime.exec(String) splits the command on whitespace. The returned process is not
			// awaited, and its output and exit status are not read.
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ioe) {
			logger.error("Error setting time pga: ", ioe);
		}
	}

	private void testConnection(ManagerConnection m) {
		ManagerConnectionState mcs = m.getState();
		switch (mcs) {
		case CONNECTED:
			logger.debug("connected");
			break;
		case CONNECTING:
			logger.debug("connecting");
			break;
		case DISCONNECTED:
			logger.debug("disconnected");
			break;
		case DISCONNECTING:
			logger.debug("disconnecting");
			break;
		case INITIAL:
			logger.debug("initial");
			break;
		case RECONNECTING:
			logger.debug("reconnecting");
			break;
		}
	}

	private void testPhoneLines() {

		DbApi dbApi = null; // No connection yet
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
			// While the system is paused, the round ends here without testing any line.
			if (dbApi.getSystemPaused()) {
				logger.debug("System paused, no tests will be done");
				dbApi.shutdown();
				return;
			}
		} catch (SQLException sqlException) {
			// Kan ej skapa db object, troligtvis for att mysql ar nere.
			if (dbApi != null) {
				dbApi.shutdown();
			}
			logger.warn("testPhoneLines() failed because db is down. Reason:", sqlException);
			return;
		}

		dbApi.getClass();

		// If the state cannot be read, 0 is used as the system state for every result written this
		// round.
		int systemState = 0;
		try {
			systemState = dbApi.getSystemState();
		} catch (SQLException e1) {
		}

		boolean errorsFound = false;
		LinkedList<String> errorChannelList = new LinkedList<String>();

		try {

			// Testing needs at least two lines: one to call from and one to call to.
			String[] phoneLineIDArray = dbApi.getPhoneLineIDsToErrorCheck();
			// A test call needs one line to call from and another to call to, so fewer than two
			// enabled lines ends the round.
			if (phoneLineIDArray.length < 2) {
				logger.info(
						"info: Checking phonelines, requires at least 2 phonelines avaiable. " + "I find only " + phoneLineIDArray.length + " phonelines have errorchecking enabled in the configuration. Aborting check.");

				if (dbApi != null) {
					dbApi.shutdown();
				}
				dbApi = null;
				return;
			}

			for (int i = 0; i < phoneLineIDArray.length; i++) {
				logger.debug("Testar kanal:" + phoneLineIDArray[i]);

				int destinationPhoneLineID = Integer.parseInt(phoneLineIDArray[i]);
				// A result of -1 means no free line to call from. The rest of the round is then
				// abandoned, not just this line.
				int sourcePhoneLineID = dbApi.findFreeChannel(destinationPhoneLineID);
				if (sourcePhoneLineID == -1) {
					logger.info("Avbryter linjetest: finns inga lediga linjer att ringa ut med just nu. Alla linjer upptagna!");
					break;
				}

				if (phoneLineHadAlarmsWithinTimeout(sourcePhoneLineID, destinationPhoneLineID) == false) {
					/* If phone line has had an alarm within
					 * SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest seconds
					 * there is no need to check if the channel is ok! */

					logger.debug("TESTAR LINJE: PhonelineID = " + destinationPhoneLineID + " (d den inte haft samtal  minst " + SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest + " sekunder sedan)");

					boolean result = false;
					try {
						result = physicalPhoneLineIsOk(sourcePhoneLineID, destinationPhoneLineID);
						if (result == true) {
							// Kanalen fungerar
							logger.info("Testet blev ok.");

							// setPhoneLineTestResult returns true when the stored status changed.
							// A change after a passing test triggers the "working again" mail.
							boolean statusChanged = dbApi.setPhoneLineTestResult(systemState, destinationPhoneLineID, 1);
							logger.info("StatusChanged value...." + statusChanged);
							if (statusChanged == true) {
								/* On success after previous failure, information
								 * is sent to service personell via mail */

								sendOkMail_LineIsUpAgain(destinationPhoneLineID);
							}
						} else {
							// Only a false result from checkPhoneLineStatus sets errorsFound.
							// Every failing line is added to the list regardless, so once any line
							// triggers the mail, it names all failing lines.
							boolean checkStatus = dbApi.checkPhoneLineStatus(systemState, destinationPhoneLineID, 1);

							if (!checkStatus) {
								errorsFound = true;
							}
							errorChannelList.add(Integer.toString(destinationPhoneLineID));
							dbApi.setPhoneLineTestResult(systemState, destinationPhoneLineID, 0);
						}
					} catch (SttException sttException) {
						// An SttException for one line is logged, and the loop goes on to the next
						// line after the usual delay.
						logger.error("Kunde inte testa linje pga: ", sttException);
					}

					try {
						// The delay runs only after a line was actually tested, not after a
						// skipped one.
						Thread.sleep(SYSTEMWATCH_DelayBeforeTestingNextChannelSecs * 1000);
					} catch (InterruptedException e) {
					}
				} else {
					logger.debug("Hittade inget skal att provkora kanal:" + destinationPhoneLineID);
				}
			}

			// Skicka mail i sa fall nagon aterstaende linje fortfarande har nagot fel efter fullstandig linjetest
			if (errorsFound == true) {
				errorsFound = false;
				SttMail sttMail = new SttMail(logger);
				logger.info("Skickar nu email till servicetekniker!");

				String content = "Foljande telefonlinjer har funktionsproblem:<br>";

				for (int k = 0; k < errorChannelList.size(); k++) {
					// Line names are looked up by ID and joined with HTML line breaks to form the
					// mail body.
					content += dbApi.getPhoneLineName(errorChannelList.get(k)) + "<br>";
				}

				logger.debug("content=" + content);
				sttMail.sendMailToServicePersonel("SystemWatch", "Felstatus for telefonlinje(er)", content);
			}

		} catch (SQLException sqlException) {
			// An SQLException ends the rest of the round, and no error mail is sent for lines
			// already tested.
			logger.error("Dbanrop dog pga: ", sqlException);

		}

		if (dbApi != null) {
			dbApi.shutdown();
		}
		dbApi = null;
	}

	protected void sendAlarm(AlarmMessage alarmMessage, String clientName) {
		// Each alarm runs on its own thread with its own connection, so alarm handling does not
		// block the doWork loop.
		Thread alarmThread = new Thread(() -> {
			DbApi dbApi = null;
			try {
				dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
				CommonAlarmHandling cah = new CommonAlarmHandling(logger, dbApi, null, false);
				logger.debug("Setting up client connection lost alarm with alarm code: " + alarmMessage.getAlarmCode());
				// The client's watchdog row is deleted before the alarm is set up, and this
				// happens even if setup then fails.
				dbApi.deleteClientFromWatchDogTable(clientName);
				// handleAlarm runs only when setup returns true. Failures are logged with the
				// alarm code, and the connection is closed in finally.
				if (cah.setup(alarmMessage, null, null, "", true)) {
					logger.debug("Handling alarm with alarm code: " + alarmMessage.getAlarmCode());
					cah.handleAlarm();
				}
			} catch (SttException | IOException | SQLException e) {
				logger.error("Failed sending alarm for client connection lost with alarm code: " + alarmMessage.getAlarmCode());
			} finally {
				if (dbApi != null) {
					dbApi.shutdown();
				}
			}
		});
		alarmThread.start();
	}
}
