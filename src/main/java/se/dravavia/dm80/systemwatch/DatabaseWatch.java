/*
 * Periodically prunes old rows from several tables, measures how full the MariaDB database is and
 * sets a storage state from two percentage thresholds, mailing service staff when that state
 * changes. The constructor copies all limits and timeouts from WatchSettings. Each loop cycle
 * opens a fresh DbApi, runs the cleanup, computes the fill percentage and hands it with the
 * previous level to findNewLevel, whose result carries into the next cycle. An interrupt during
 * any sleep ends the loop.
 */
package se.dravavia.dm80.systemwatch;

import java.sql.SQLException;

import se.dravavia.dm80.common.SttMail;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class DatabaseWatch implements Runnable {

	// Param 1. limited storing starts after this percent
	// of mysql:s max size of database
	private static int DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER;

	// Param 2. none storing starts after this percent
	// of mysql:s max size of database
	private static int DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER;

	/**
	 * Static, like the other settings fields here, so each new instance's constructor overwrites
	 * the values every instance reads.
	 */
	private static long DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP;
	/**
	 * Passed to fetchMySqlFillLevel as the size to measure against; the expression evaluates to
	 * 134217728.
	 */
	private static final int DATABASEWATCH_MAXDBSIZEINMB = 128 * 1024 * 1024;
	/**
	 * Multiplied by 1000 for Thread.sleep, so a value of 60 gives a one-minute pause between
	 * cycles.
	 */
	private static long DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS;

	private static long DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP;
	private static long DATABASEWATCH_SCAIP_MEETME_ALLOCATION_REMOVAL_TIMEOUT_MINUTES;
	private static long DATABASEWATCH_SCAIP_ALARMS_REMOVAL_TIMEOUT_MINUTES;
	private static long DATABASEWATCH_MAXAGE_HOURS_OF_IPACSINFO_TO_KEEP;

	/**
	 * Instance fields, unlike the static ones above; when false, the alarm log or IPACS info
	 * cleanup step is skipped in every cycle.
	 */
	private boolean DATABASEWATCH_MAXAGE_HOURS_ACTIVATION;
	private boolean DATABASEWATCH_IPACSINFO_REMOVAL;

	private static final SttLogger logger = SttLogger.getLogger(DatabaseWatch.class);

	private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";

	/**
	 * Created lazily by findNewLevel and reset to null at the start of doWork; stays null if
	 * construction throws SQLException, in which case state changes are only logged and creation
	 * is retried on the next call.
	 */
	private SttMail sttMail;

	public DatabaseWatch() {

		// now read parameters
		WatchSettings settings = WatchSettings.getInstance();
		DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS = settings.get(WatchSettings.WatchInt.DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS);
		DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER = settings.get(WatchSettings.WatchInt.DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER);
		DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER = settings.get(WatchSettings.WatchInt.DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER);
		DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP = settings.get(WatchSettings.WatchInt.DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP);
		DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP = settings.get(WatchSettings.WatchInt.DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP);
		DATABASEWATCH_MAXAGE_HOURS_ACTIVATION = settings.get(WatchSettings.WatchBool.DATABASEWATCH_MAXAGE_HOURS_ACTIVATION);
		DATABASEWATCH_SCAIP_MEETME_ALLOCATION_REMOVAL_TIMEOUT_MINUTES = settings.get(WatchSettings.WatchInt.DATABASEWATCH_SCAIP_MEETME_ALLOCATION_REMOVAL_TIMEOUT_MINUTES);
		DATABASEWATCH_SCAIP_ALARMS_REMOVAL_TIMEOUT_MINUTES = settings.get(WatchSettings.WatchInt.DATABASEWATCH_SCAIP_ALARMS_REMOVAL_TIMEOUT_MINUTES);
		DATABASEWATCH_MAXAGE_HOURS_OF_IPACSINFO_TO_KEEP = settings.get(WatchSettings.WatchInt.DATABASEWATCH_MAXAGE_HOURS_OF_IPACSINFO_TO_KEEP);
		DATABASEWATCH_IPACSINFO_REMOVAL = settings.get(WatchSettings.WatchBool.DATABASEWATCH_IPACSINFO_REMOVAL);

		logger.trace("Start parameters:");
		logger.trace("DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS = " + DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS);
		logger.trace("DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER = " + DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER);
		logger.trace("DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER = " + DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER);
		logger.trace("DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP = " + DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP);
		logger.trace("DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP = " + DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP);
		logger.trace("DATABASEWATCH_MAXAGE_HOURS_ACTIVATION = " + DATABASEWATCH_MAXAGE_HOURS_ACTIVATION);

	}

	/**
	 * Maps the fill percentage to a state: below limit 1 gives 2, from limit 1 up to but not
	 * including limit 2 gives 1, limit 2 or more gives 0. setSystemState is called every time, but
	 * a mail goes out only when the new level differs from lastLevel, so the returned level must
	 * be passed back in next call. With limits 80 and 95: 85 with lastLevel 2 sets state 1, mails
	 * and returns 1; 86 next time sets state 1 again but sends nothing.
	 */
	private int findNewLevel(DbApi dbApi, float fyllnadsgrad, int lastLevel) throws SQLException {

		if (sttMail == null) {

			try {
				sttMail = new SttMail(logger);
			} catch (SQLException se1) {
				logger.debug("Kunde inte skapa mailobjekt pga databasproblem: " + se1.getMessage());
				sttMail = null;
			}
		}

		// uppdatera systemfaltet i systemtabellen beroende pa fyllnadsgrad
		// systemstate: 2 = allt uppe, 1 = bara larm samt svar, 0 = ingen lagring
		if (fyllnadsgrad < DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER) {
			dbApi.setSystemState(2);
			logger.debug("Satter systemet = allt uppe");

			// Because doWork starts with lastLevel -1, the first cycle always sends the mail for
			// its level, which is why this one announces a start or restart.
			if (lastLevel != 2) {
				logger.debug("Skickar mail om full lagring sker, allt ok.");
				lastLevel = 2;

				if (sttMail != null) {
					sttMail.sendMailToServicePersonel("DatabaseWatch",
							"DM80 lagringsstatus",
							"System startat/omstartat. \n"
							+"\r\r\nLagringsniva: "+fyllnadsgrad+"% full. \n"
							+"\rAlla larm ar lagrade.");
				}
			}
		}

		else if (fyllnadsgrad >= DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER &&
			fyllnadsgrad < DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER) {

			dbApi.setSystemState(1);
			logger.debug("Satter systemet = lagrar bara larm samt svarar");

			if (lastLevel != 1) {
				logger.debug("Skickar mail om begransad lagring sker.");

				lastLevel = 1;

				if (sttMail != null) {
					sttMail.sendMailToServicePersonel("DatabaseWatch",
							"Varning! DM80 lagringsniva: " + fyllnadsgrad + "%",
							"Eftersom lagringen natt mer an " + DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER + "% av sin kapacitet, begransas besvaringen och lagring endast till endast larm med tal." + "\n"
									+ "Insatsrapporteringar tas ej langre emot.");
				}
			}
		}

		else if (fyllnadsgrad >= DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER) {
			dbApi.setSystemState(0);
			logger.debug("Satter systemet = INGEN LAGRING, hanterar bara larm.");

			if (lastLevel != 0) {
				logger.debug("Skickar mail om att ingen lagring sker langre.");
				lastLevel = 0;
				if (sttMail != null) {
					sttMail.sendMailToServicePersonel("DatabaseWatch",
							"Varning: DM80 lagringsniva: " + fyllnadsgrad + "%",
							"Eftersom lagringen natt mer an " + DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER + "% av sin kapacitet, stoppas lagringen HELT, insatsrapporteringar och andra larm lagras ej nagonstans." + "\n"
									+ "Larmanrop fungerar dock som vanligt fortfarande.");
				}
			}
		}

		return lastLevel;
	}

	@Override
	public void run() {
		doWork();
	}

	private void doWork() {

		DbApi dbApi = null;
		// Cleared so findNewLevel creates the mail object on its first call in this loop.
		sttMail = null;

		// init with unknown
		int lastLevel = -1;

		while (true) {
			try {

				// based on fillparameter and in limit 1 or limit 2 then change
				// systemstate

				dbApi = new DbApi(dbUrl, "sttdbuser", "<db-password>");
				// If this or any later call throws SQLException, the rest of the cycle, including
				// the state update, is skipped until the next cycle.
				dbApi.checkVariables();

				// check if historical data should be removed
				logger.trace("Raderar poster i LineUsage");
				dbApi.clearHistoryOfLineUsage(DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP);

				if (DATABASEWATCH_MAXAGE_HOURS_ACTIVATION){
					logger.debug("Clearing alarm log");
					dbApi.clearHistoryOfAlarmLog(DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP);
				}

				// clear/free old scaip-meetme allocations
				logger.trace("Kor scaip-rensning");
				dbApi.scaipFreeOldMeetmeAllocations(DATABASEWATCH_SCAIP_MEETME_ALLOCATION_REMOVAL_TIMEOUT_MINUTES);

				// limit scaip alarm history
				logger.trace("Kor scaip-alarm-rensning");
				dbApi.scaipLimitAlarmHistory(DATABASEWATCH_SCAIP_ALARMS_REMOVAL_TIMEOUT_MINUTES);

				if (DATABASEWATCH_IPACSINFO_REMOVAL){
					logger.debug("Clearing ipacs info");
					dbApi.clearHistoryOfIpacsInfo(DATABASEWATCH_MAXAGE_HOURS_OF_IPACSINFO_TO_KEEP);				
				}

				// check level of full-status
				float fyllnadsgrad = Math.round(100 * dbApi.fetchMySqlFillLevel(DATABASEWATCH_MAXDBSIZEINMB));
				// The value is already whole after the rounding above, e.g. a returned 0.834
				// becomes 83.0; rounding again only drops the ".0" from the logged text.
				logger.info("Fyllnadsgrad mysql = " + Math.round(fyllnadsgrad) + " %");

				// depending on level choose behaviour
				lastLevel = this.findNewLevel(dbApi, fyllnadsgrad, lastLevel);

				dbApi.shutdown();
				dbApi = null;
			} catch (SQLException se1) {

				// lastLevel is left unchanged on failure, so a later successful cycle mails only
				// if the level has actually moved.
				logger.error("Problem pga: " , se1);

				if (dbApi != null)
					dbApi.shutdown();
				dbApi = null;

				try{
					// This pause comes on top of the regular sleep below, which still runs after a
					// failed cycle.
					Thread.sleep(3*1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}

			}

			logger.info("Sleeping " + DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS + " secs before next check.");
			try {
				// An interrupt here or above ends the loop.
				Thread.sleep(DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}

		}
	}
}
