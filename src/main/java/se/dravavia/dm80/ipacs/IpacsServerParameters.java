/*
 * Holds the server's runtime configuration as public mutable fields that other classes read
 * directly. The constructor fills a few fields from the shared IpacsSettings singleton: counts,
 * modes, intervals, retry and guard times, and the two parent directories. It sets most of the
 * others to fixed constants, so for those fields the field initializer is overwritten. A few
 * fields are never assigned in the constructor and keep their initializer or Java default.
 */
package se.dravavia.dm80.ipacs;

import java.io.File;

import se.dravavia.dm80.ipacs.settings.IpacsSettings;

public class IpacsServerParameters {

	public int callbackMode;
	/**
	 * Three labels with indexes 0 to 2. The constructor sets callbackMode to 2, the last index.
	 */
	public final String[] callbackModeChoices = { "Disabled", "Default params", "Specific params" };

	public int callbackTimer;
	public int callbackVoiceSessTime;

	public int callbackFlags1;
	public int callbackFlags2;
	public int callbackExtparFlags;
	public int callbackRingSignals;
	public int callbackDtmfControl;

	public boolean dialOutEnableFlag;
	public int dialOutVoiceSessTime;
	public int dialOutWaitForAnswer;
	public int dialOutWaitBetweenAttempts;
	public int dialOutFlags1;
	public int dialOutFlags2;
	public int dialOutkDtmfControl;
	public int dialOutConnectionAttempts;
	public int dialOutConnectionType;
	public String dialOutTeleNo;
	
	public String sipServerAddress;
	public String sipUserID; 
	public String sipUserPass;
	public String sipRealm;
	public int sipVoiceSessTime;
	
	/**
	 * The constructor never assigns this field, so 10 stays in effect. evsVoiceCommandIndexValue
	 * and evsDTMFCommandSelection likewise keep 0.
	 */
	public int evsVoiceCommandSelection = 10;
	public boolean evsVoiceCommandFlag;
	public int evsVoiceCommandIndexValue;
	public final String[] evsDTMFCommandMode = { "Default", "Selection 1", "Selection 2" };
	public int evsDTMFCommandSelection = 0;
	
	public boolean evsEnableEmbeddedSession;
	public int evsConnectionTimeout;
	public int evsNoAnswerTimeout;

	public String sipUserURI;

	/**
	 * The constructor replaces this initial 100 with 150 as its last step, so 150 is the value
	 * other classes see.
	 */
	public int maxAudHandlers = 100;

	public boolean enableAudTest;
	public boolean enableAudOnlinePoll;
	public boolean enableAudOnlineUpdate;
	public boolean enableAudTeleprog;
	public boolean enableAudFWUpdate;
	public boolean enableAudAuxFWUpdate;
	public boolean enableAudLogTransfer;
	public boolean enableAudSpecialAction;
	public boolean enableAudRamAreaRead;
	public boolean enableAudRedirection;
	public boolean audTargetLogEnable;
	public int audTargetLogLevel;
	public boolean ackAfterAudSession;
	
	public int specialActionMode;
	public final String[] specialActionModeChoices = { "Log connection", "Prog online params" };

	public int mainFwUpdateMode;
	public final String[] mainFwUpdateModeChoices = { "No update", "Always", "Upgrade", "Downgrade", "Forced" };
	public int auxFwUpdateMode;
	public final String[] auxFwUpdateModeChoices = { "No update", "Always", "Upgrade", "Downgrade", "Forced" };
	public boolean auxCellularUpdateAllowed;

	public int teleProgMode;
	public final String[] teleProgModeChoices = { "No update", "Read", "Write", "Read & Write" };

	public boolean allowWritesToMfg;

	public File aclFilesParentDir;
	public File audFilesParentDir;

	public int itwCount;

	/**
	 * The constructor does not assign pingInterval, so it stays 1. onlineInterval,
	 * useIpacsAutoUpdater and UseIpacsAgainstPNC are overwritten from settings.
	 */
	public int pingInterval = 1;
	public int onlineInterval = 720;
	public boolean useIpacsAutoUpdater = false;

	/**
	 * The constructor does not assign this field or UseAudLogging, so both stay false.
	 */
	public boolean OnlineServerWithHarddrive = false;

	public boolean UseIpacsAgainstPNC=true;

	public boolean UseAudLogging=false;

	public int maxCallbackRetries = 0;
	public boolean useNextInSequenceAfterCallbacks = false;

	/**
	 * Both defaults are replaced from the settings keys ipacs_rssi_guardtime and
	 * ipacs_rssi_processtime. The keys are named differently from these fields.
	 */
	public int wlrGuardTime = 10;
	public int wlrProcessTime = 5;


	public IpacsServerParameters() {

		// The enum type of each key selects the value type (int, boolean or String), as the
		// assignments below show.
		IpacsSettings settings = IpacsSettings.getInstance();

		itwCount = settings.get(IpacsSettings.IpacsInt.itwCount);
		mainFwUpdateMode = settings.get(IpacsSettings.IpacsInt.mainFwUpdateMode);
		enableAudSpecialAction = settings.get(IpacsSettings.IpacsBool.enableAudSpecialAction); 
		specialActionMode = settings.get(IpacsSettings.IpacsInt.specialActionMode);
		onlineInterval = settings.get(IpacsSettings.IpacsInt.onlineInterval);
		useIpacsAutoUpdater = settings.get(IpacsSettings.IpacsBool.useIpacsAutoUpdater);
		UseIpacsAgainstPNC = settings.get(IpacsSettings.IpacsBool.UseIpacsAgainstPNC);
		maxCallbackRetries  = settings.get(IpacsSettings.IpacsInt.maxCallbackRetries);
		useNextInSequenceAfterCallbacks  = settings.get(IpacsSettings.IpacsBool.useNextInSequenceAfterCallbacks);
		wlrGuardTime  = settings.get(IpacsSettings.IpacsInt.ipacs_rssi_guardtime);
		wlrProcessTime  = settings.get(IpacsSettings.IpacsInt.ipacs_rssi_processtime);

		// From here on the values are constants, not settings. Changing them means editing this
		// constructor, and a settings change has no effect on them.
		callbackMode = 2;
		callbackTimer = 10;
		callbackVoiceSessTime = 18;
		callbackFlags1 = 7;
		callbackFlags2 = 155;
		callbackExtparFlags = 3;
		callbackRingSignals = 2;
		callbackDtmfControl = 0;

		dialOutEnableFlag = false;
		dialOutVoiceSessTime = 18;
		dialOutWaitForAnswer = 45;
		dialOutWaitBetweenAttempts = 5;
		dialOutFlags1 = 7;
		dialOutFlags2 = 17;
		dialOutkDtmfControl = 1;
		dialOutConnectionAttempts = 1;
		dialOutConnectionType = 1;
		dialOutTeleNo = "0700000000";
		sipServerAddress = "192.168.0.103";
		sipUserID = "fug"; 
		sipUserPass = "SIP_PASSWORD";
		
		sipRealm = "*";
		sipVoiceSessTime = 10;
		evsVoiceCommandFlag = false;

		evsEnableEmbeddedSession = true;
		evsConnectionTimeout = 18;
		evsNoAnswerTimeout = 45;

		sipUserURI = "sip:400@192.168.0.103";

		enableAudTest = true;
		enableAudOnlinePoll = true;
		enableAudOnlineUpdate = true;
		enableAudTeleprog = true;
		enableAudFWUpdate = true;
		enableAudAuxFWUpdate = true;
		enableAudLogTransfer = true;
		enableAudRamAreaRead = true;
		enableAudRedirection = true;

		auxCellularUpdateAllowed = true;
		ackAfterAudSession = true;

		auxFwUpdateMode = 0;
		teleProgMode = 1;

		allowWritesToMfg = false;

		audTargetLogEnable = true;
		audTargetLogLevel = 4;

		// Only File objects are built from the configured path strings. Nothing here checks that
		// the directories exist.
		aclFilesParentDir = new File(settings.get(IpacsSettings.IpacsString.aclFilesParentDir));
		audFilesParentDir = new File(settings.get(IpacsSettings.IpacsString.audFilesParentDir));

		maxAudHandlers = 150;
	};
}
