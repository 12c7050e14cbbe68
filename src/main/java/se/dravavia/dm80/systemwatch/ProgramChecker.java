/*
 * Stores the implementation title, vendor and version of five program components in the database
 * once at start, then loops forever checking that Asterisk accepts a manager login and restarting
 * its service when it does not. checkJarFileVersionsUpdateDb clears the stored list and adds one
 * row per component through printClassInfo; each loop cycle sleeps the configured interval and
 * calls testAsterisk. External commands go through sendToRuntime, which only logs a failure to
 * start them.
 */
package se.dravavia.dm80.systemwatch;

import java.io.IOException;
import java.sql.SQLException;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;

import se.dravavia.dm80.callmanager.everything.AlarmHandler;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.generalserver.GeneralServerStarter;
import se.dravavia.dm80.ipacs.IpacsServerMain;
import se.dravavia.dm80.wlr.WlrMain;

public class ProgramChecker implements Runnable {

	/**
	 * Uses SystemWatch.class as the category, so this class's messages appear under that logger
	 * name.
	 */
	private static final SttLogger logger = SttLogger.getLogger(SystemWatch.class);

	/**
	 * Multiplied by 1000 for Thread.sleep, so 30 means a 30 second gap between Asterisk checks.
	 */
	private static int ProgramChecker_SleeptimeSecsBetweenTests;
	
	private static String PROGRAMNAME = "ProgramChecker";

	private final String dbPasswd = "<db-password>";
	private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	private final String dbUser = "sttdbuser";

	private ManagerConnection managerConnection;

	public ProgramChecker() {

		// now read parameters
		WatchSettings settings = WatchSettings.getInstance();
		ProgramChecker_SleeptimeSecsBetweenTests = settings.get(WatchSettings.WatchInt.ProgramCheckerSleepTimeBetweenTestsSecs);

		logger.trace("ProgramChecker -- Start parameters:");
		logger.trace("ProgramChecker_SleeptimeSecsBetweenTests = " + ProgramChecker_SleeptimeSecsBetweenTests);
	}

	/**
	 * The finally block shuts down the DbApi even when clearing fails; a SQLException thrown here
	 * reaches doWork, which logs it and still enters the check loop.
	 */
	private void checkJarFileVersionsUpdateDb() throws SQLException{

		// skapa db objekt
		logger.info("Try to read jar-file-properties (title, vendor, version)");
		DbApi dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
		try {
		dbApi.JarfilesClearHistory();

		// list classes and their library names and versions
		printClassInfo(dbApi, SystemWatch.class);
		printClassInfo(dbApi, AlarmHandler.class);
		printClassInfo(dbApi, GeneralServerStarter.class);

		logger.debug("before IpacsServerMain" + System.getProperty("java.class.path"));
		printClassInfo(dbApi, IpacsServerMain.class);
		logger.debug("After IpacsServerMain");

		printClassInfo(dbApi, WlrMain.class);

		} finally {
		// rensa pekaren till db objektet
		dbApi.shutdown();
		dbApi = null;
		}
		
	}

	/**
	 * getPackage can return null, in which case nothing is stored; the implementation attributes
	 * come from the jar manifest and are null when absent, and a database failure is only logged
	 * so the other components are still recorded.
	 */
	private void printClassInfo(DbApi dbApi, Class<?> c) {
		Package p = c.getPackage();
		if (p != null) {
			String name = p.getImplementationTitle();
			String vendor = p.getImplementationVendor();
			String version = p.getImplementationVersion();

			logger.info(name + " " + vendor + " " + version);
			try {
				dbApi.jarfileAddInfo(name, vendor, version);

			} catch (SQLException se1) {
				logger.error("Failed to update db with componentversion because: " + se1.getMessage());

			}
		}
	}

	private void restartAsterisk() {
		// Runtime.exec splits this string on whitespace and runs systemctl directly, with no
		// shell.
		String execCmd = "systemctl restart dm80-asterisk";

		logger.debug("Sending to runtime:" + execCmd);

		sendToRuntime(execCmd);

		// sleep a while
		try {
			// Gives the restarted service time to come up before the loop sleeps again; an
			// interrupt only cuts this pause short.
			Thread.sleep(6 * 1000);
		} catch (InterruptedException e) {
			// do nothing
		}

	}

	@Override
	public void run() {
		try {
			doWork();
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void doWork() throws Exception {

		logger.info(PROGRAMNAME + " started");
		new DbApi(dbUrl, dbUser, dbPasswd);

		//
		// update versioninfo in database
		try {
			checkJarFileVersionsUpdateDb();
		} catch (SQLException se1) {
			// this will happen if table and colum isnt set correctly in db
			logger.debug("Händelse: kunde inte uppdatera jar-versioner i databasen.");
			logger.debug("Felmsg: " + se1.getMessage());
			
			logger.error("Tips: kanske tabell saknas i db, kolumn saknas i db, mysql kan vara nedstängd, databasen kan vara full, disken full.");

		}

		
		
		// start endless-loop
		while (true) {

			// SLEEP
			logger.info(PROGRAMNAME + " sleeping " + ProgramChecker_SleeptimeSecsBetweenTests + " secs before next check.");
			try {
				Thread.sleep(ProgramChecker_SleeptimeSecsBetweenTests * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}

			// kontrollera att asterisk svarar
			testAsterisk();

		}
	}

	private void sendToRuntime(String cmd) {
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ioe) {
			logger.error("Error setting time pga: " + ioe.getMessage());
		}
	}

	private void testAsterisk() {

		boolean success = false;
		// A new factory and connection are built on every check, so a failed login leaves nothing
		// behind for the next one.
		ManagerConnectionFactory factory = new ManagerConnectionFactory("localhost", "stt-systemwatch", "<asterisk-password>");
		this.managerConnection = factory.createManagerConnection();
		try {
			this.managerConnection.login();
			// success becomes true only when login returns without throwing; each caught exception
			// leaves it false and triggers the restart below.
			success = true;
			if (success)
				logger.debug("Asterisk connection succeeded.");

		} catch (AuthenticationFailedException afe) {
			logger.error("managerConnection.login - Felaktiga loginuppgifter till Asterisk? : " + afe.getMessage());
		} catch (IllegalStateException ise) {
			logger.fatal("managerConnection.login - Illegal state exception: " + ise.getMessage());
		} catch (TimeoutException te) {
			logger.error("managerConnection.login - timeout: " + te.getMessage());
		} catch (IOException ioe) {
			logger.error("managerConnection.login - ioexception: " + ioe.getMessage());
		} finally {
			try {
				if (this.managerConnection != null) {
					// Logoff runs after failed logins too; any IllegalStateException from it is
					// ignored so the restart decision is still reached.
					this.managerConnection.logoff();
				}
				this.managerConnection = null;
			} catch (IllegalStateException e) {
				// do nothing
			}
		}

		// now restart asterisk if needed
		if (!success){
			restartAsterisk();
		}
	}

	/**
	 * Runs the restart script through sendToRuntime and then waits 5 seconds; an interrupt ends
	 * the wait early.
	 */
	public void restartSTT() {
		String execCmd = "/home/scripts/restart_generalServer.sh";

		logger.debug("Sending to runtime:" + execCmd);

		sendToRuntime(execCmd);

		// sleep a while
		try {
			Thread.sleep(5 * 1000);
		} catch (InterruptedException e) {
			// do nothing
		}	
		
	}

}
