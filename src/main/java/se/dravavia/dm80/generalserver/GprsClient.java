package se.dravavia.dm80.generalserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.dravavia.dm80.callmanager.everything.CommonMessaging;
import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.cipher.RsaCipher;
import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.database.AlarmLogData;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.PresenceData;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.queue.Header;
import se.dravavia.dm80.common.queue.MessageInfo;
import se.dravavia.dm80.common.sttSocketReader;
import se.dravavia.dm80.common.utility.Base64;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.common.utility.XmlUtils;
import se.dravavia.dm80.generalserver.gcmserver.PersonRequestList;
import se.dravavia.dm80.generalserver.gprs.GprsSettings;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.requests.StartPresenceRequest;

@Deprecated
public class GprsClient implements Runnable {

	private static final int DEBUG_PRINT_LENGTH = 5000;

	private static final int SOCKET_BUFFERSIZE = 1024 * 1024;

	enum GprsClientStates {LOGGED_IN, LOGGED_OUT, STARTUP_OR_RUNTIME_PROBLEM, TIMEOUT_NODATA_LINE_DEAD, WAIT_LOGIN_COMMAND}

	private SttLogger logger;
	private boolean visitLogg = true;

	private String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	private String dbUser = "sttdbuser";
	private String dbPassword = "DB_PASSWORD_PLACEHOLDER";

	private long maxTimeoutMilliseconds;
	private long lastTimeGotData;
	private boolean isTaskMessageAnswered=false;
	private final SttCipher cipher = new SttCipher();



	private boolean useRSA=false;
	private byte[] mSecretKey=null;
	private boolean scheduleKeepAlive = false;

	private static int REPORT_DELAY = 5000;
	private long wathdogDelay = REPORT_DELAY;
	private int GPRSCLIENT_TIMEOUT_SECS;
	private int GPRSCLIENT_INCOMINGCALL_TIMEOUT_SECS;
	private int GPRSCLIENT_blockTimeSeconds;
	private int GPRSCLIENT_detectHackerTimeSpanSeconds;
	private int GPRSCLIENT_maxHackAttempts;
	private int GPRSCLIENT_maxResponseTimeoutSecs;

	private int GPRSCLIENT_TimeToStoreFinishedVisits;
	private String GPRSCLIENT_RequiredAppVersion;
	private String GPRSCLIENT_RequiredAppUrl;
	private String GPRSCLIENT_RequiredAppUrlNFC;
	boolean GPRSCLIENT_Use_Phoniro;
	private int GPRS_CLIENT_IPCOM_QUESTION_TIMEOUT_SECS;
	boolean GPRSCLIENT_Version_Check;
	boolean GPRSCLIENT_START_VISIT_MOBILARM;
	boolean GPRSCLIENT_INTERNAL_WITHOUT_IPCOM;
	boolean GPRSCLIENT_DEBUG;
	private static final int MOBILE_MODE_ALARM_AKA_STT_MOBILARM=0;
	private static final int MOBILE_MODE_ACTION_AKA_TES_MOBILE=1;
	private static final int MOBILE_MODE_ALARM_ACTION_AKA_BOTH=2;
	private static final int MOBILE_MODE_LOCK_ADMIN=3;
	private static final int MOBILE_MODE_LOCK=4;
	private int Mobile_mode;
	private int MAX_DBAPI_RECONNECT_TIME_SECS = 30;
	boolean testmode;
	int testmode_maxRowsToStore;
	private static int KEEP_ALIVE_TIME_OUT = 70000;
	private static int NEXT_TIME_OUT = 30000;
	private long printedTime;
	private long sendKeepAliveTimer;
	private int LANGUAGE_ID = 9;
	private static final int PRESENCE_START = 1;
	private static final int PRESENCE_STOP = 2;
	private final TESRest tesRest;

	private PersonRequestList personRequestList = new PersonRequestList();

	List<String> incomingMessagesFromGeneralMessageServer;
	private MessageTracker msgTracker;
	private GprsClientStates state;



	int readyToSend;

	private boolean NFC = false;

	public static final String PROTOCOL_VERSION = "2";

	private PersistantQueueApi queueApi;
	private DbApi dbApi;
	private volatile boolean runningFlag;
	private DocumentBuilderFactory domFactory;
	private DocumentBuilder builder;
	private TransformerFactory transformerFactory;
	private Transformer transformer;
	private String appversionString;
	public enum AliveStatus {
		STARTING,
		READY,
		DEAD
	}


	private String meActionId;
	private String meNumber;
	private String currentMessageId;
	private String currentMessageIncomingDateTime;
	MessageFunctions msgFunctions;
	private String mePersonellGUID;


	String lastSentMessageId;
	long sentMessageAtTime;
	int messageTimeoutActive;
	int messageTimeoutSecs;

	private static final String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";
	public class CommandResponse_resultBoolean{
		public boolean messageHandled;
		public boolean result;
	}


	Socket comSocket;
	sttSocketReader socketReader;

	private AliveStatus aliveStatus;
	DataInputStream streamIn;
	DataOutputStream streamOut;

	private String mobileApplicationVersion;
	private String username;
	private String password;
	private String protocolVersion;

	private TestStatisticsGprsClients testStatistics=null;
	
	public GprsClient() throws SQLException{
		this("jdbc:mariadb://localhost:3306/stt", "sttdbuser","DB_PASSWORD_PLACEHOLDER");
	}
	public GprsClient(String dbUrl, String dbUser, String dbPwd) throws SQLException {
		this.logger = SttLogger.getLogger(GprsClient.class);
		this.dbUrl = dbUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPwd;
		aliveStatus = AliveStatus.STARTING;
		runningFlag = true;

		GprsSettings settings = GprsSettings.getInstance();
		
		GPRSCLIENT_TIMEOUT_SECS =settings.get(GprsSettings.GprsInt.ClientTimeout);

		GPRSCLIENT_detectHackerTimeSpanSeconds = settings.get(GprsSettings.GprsInt.DetectHackerTimeSpanSecs);

		GPRSCLIENT_maxHackAttempts =settings.get(GprsSettings.GprsInt.MaxHackAttempts);

		GPRSCLIENT_blockTimeSeconds = settings.get(GprsSettings.GprsInt.BlockTimeSecs);

		GPRSCLIENT_INCOMINGCALL_TIMEOUT_SECS = settings.get(GprsSettings.GprsInt.IncomingCallTimeoutSecs);

		GPRSCLIENT_maxResponseTimeoutSecs = settings.get(GprsSettings.GprsInt.MaxResponseTimeoutSecs);

		GPRSCLIENT_TimeToStoreFinishedVisits = settings.get(GprsSettings.GprsInt.TimeToStoreFinishedVisits);

		GPRSCLIENT_Version_Check = settings.get(GprsSettings.GprsBool.VersionCheck);

		GPRSCLIENT_RequiredAppVersion = settings.get(GprsSettings.GprsString.RequiredAppVersion);

		GPRSCLIENT_RequiredAppUrl = settings.get(GprsSettings.GprsString.RequiredAppUrl);

		GPRSCLIENT_RequiredAppUrlNFC = settings.get(GprsSettings.GprsString.RequiredAppUrlNFC);

		GPRSCLIENT_Use_Phoniro = settings.get(GprsSettings.GprsBool.UsePhoniro);

		GPRS_CLIENT_IPCOM_QUESTION_TIMEOUT_SECS = settings.get(GprsSettings.GprsInt.IpcomQuestionTimeoutSecs);

		GPRSCLIENT_DEBUG = settings.get(GprsSettings.GprsBool.Debug);

		GPRSCLIENT_START_VISIT_MOBILARM = settings.get(GprsSettings.GprsBool.StartVisitMobiLarm);

		GPRSCLIENT_INTERNAL_WITHOUT_IPCOM = settings.get(GprsSettings.GprsBool.InternalWithoutIpcom);

		if (GPRSCLIENT_DEBUG) {
			logger.notice("GPRSCLIENT PROP " + GPRSCLIENT_DEBUG);
			testmode = true;
			testmode_maxRowsToStore = settings.get(GprsSettings.GprsInt.DebugDbMaxRows);


		} else {

			testmode = false;
			logger.debug("GPRSCLIENT_DEBUG testmode= false " + GPRSCLIENT_DEBUG);
		}


		logger.trace("Startup parameters:");
		logger.trace("GPRSCLIENT_TIMEOUT_SECS = " + GPRSCLIENT_TIMEOUT_SECS);
		logger.trace("GPRSCLIENT_detectHackerTimeSpanSeconds = " + GPRSCLIENT_detectHackerTimeSpanSeconds);
		logger.trace("GPRSCLIENT_maxHackAttempts = " + GPRSCLIENT_maxHackAttempts);
		logger.trace("GPRSCLIENT_blockTimeSeconds = " + GPRSCLIENT_blockTimeSeconds);
		logger.trace("GPRSCLIENT_INCOMINGCALL_TIMEOUT_SECS = " + GPRSCLIENT_INCOMINGCALL_TIMEOUT_SECS);
		logger.trace("GPRSCLIENT_maxTimeoutSecs = " + GPRSCLIENT_maxResponseTimeoutSecs);
		logger.trace("GPRS_CLIENT_IPCOM_QUESTION_TIMEOUT_SECS = " + GPRS_CLIENT_IPCOM_QUESTION_TIMEOUT_SECS);
		logger.trace("GPRSCLIENT_UsePhoniro = " + GPRSCLIENT_Use_Phoniro);
		logger.trace("GPRSCLIENT_Version_Check = " + GPRSCLIENT_Version_Check);
		logger.trace("GPRSCLIENT_DEBUG = " + GPRSCLIENT_DEBUG);
		logger.trace("GPRSCLIENT_START_VISIT_MOBILARM = " + GPRSCLIENT_START_VISIT_MOBILARM);

		if (testmode) {
			logger.notice("TESTMODE active!");

			logger.debug("Rolling log table TestStatistics_GprsClients, with max " + testmode_maxRowsToStore + " rows stored");
			
		}

		try {
			incomingMessagesFromGeneralMessageServer = new LinkedList<String>();


			try {
				dbApi = new DbApi(dbUrl, dbUser, dbPassword);

				queueApi = new PersistantQueueApi(logger, dbApi);
				msgTracker = new MessageTracker(logger, 100, dbApi);
				
			} catch (SQLException se1) {
				logger.error("Kunde inte skapa db-koppling, gprsklient f\ufffdr koppla upp igen");
			
				throw se1;
			}

			domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			// incoming messages come from the network, so no DOCTYPE or external entities are accepted
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			domFactory.setExpandEntityReferences(false);
			builder = domFactory.newDocumentBuilder();
			transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
		
		} catch (ParserConfigurationException pe) {
			logger.error("XML-parser error:" + pe.getMessage());
		} catch (TransformerConfigurationException tce) {
			logger.error("XML-transformer error:" + tce.getMessage());
		}
		tesRest = REST.getInstance(dbApi.con);
		meNumber = "";
		mePersonellGUID = "";
		sentMessageAtTime = System.currentTimeMillis();
		messageTimeoutActive = 0;
		msgFunctions = new MessageFunctions();
		
		
		if (testmode) {
			testStatistics = new TestStatisticsGprsClients(testmode_maxRowsToStore);
		}
		else {
			testStatistics = null ;
		}
	}

	public void setupSocketConnection(Socket s) throws SttException {
		try {
			comSocket = s;
			comSocket.setSendBufferSize(100000);
			comSocket.setKeepAlive(true);
			streamIn = new DataInputStream(comSocket.getInputStream());
			streamOut = new DataOutputStream(comSocket.getOutputStream());
		} catch (IOException ie) {
			logger.error("Kunde inte koppla upp gprsklienten mot socketen pga:" + ie.getMessage());
			throw new SttException("GprsClient(): Socketproblem");
		}
	}

	private String clientIDInfo() {
		return "[ID:" + meActionId + ", tel:" + meNumber + "] ";
	}

	private void answerKeepAlive(String indata) throws SQLException {
		logger.debug(clientIDInfo() + ": got KEEPALIVE");

		String incomingMessageId = XmlUtils.getValueForTag(indata, "MessageID");
		String xmlMessage = "<?xml version=\"1.0\"?>" + "<Response>" + "<MessageID>" + incomingMessageId + "</MessageID>" + "<DateTime>" + getCurrentDateTime()
				+ "</DateTime>" + "<Data>" + "<KeepAlive>" + "</KeepAlive>" + "</Data>" + "</Response>";
		writeToSocket(xmlMessage);
	}

	private void freeResources() {
		try {
			if (comSocket != null)
				comSocket.close();
		} catch (IOException e) {
		}
		if (dbApi != null)
		dbApi.shutdown();
		dbApi = null;
		transformer = null;
		builder = null;
		domFactory = null;
		if (queueApi != null)
		queueApi.shutdown();
		queueApi = null;
		if (socketReader != null)
		socketReader.shutdown();
		socketReader = null;

		if (testmode && testStatistics!=null) {
			testStatistics.shutdown();
		}
	}

	private String getCurrentDateTime() throws SQLException {
		return dbApi.getCorrectedCurrentDateTime();
	}

	public String getPhoneNumber() {
		return meNumber;
	}

	public String getUserName() {
		return username;
	}

	public String getPtActionId() {
		return meActionId;
	}

	public AliveStatus isAlive() {
		return aliveStatus;
	}

	public boolean postMessage(String message) {
		if (readyToSend == 1) {
			synchronized (incomingMessagesFromGeneralMessageServer) {
				incomingMessagesFromGeneralMessageServer.add(message);
				logger.debug(clientIDInfo() + ": New message queued, queue size is now: " + incomingMessagesFromGeneralMessageServer.size() + " Queued: " + debug_LimitStringLength(message));
				readyToSend = 0;
			}
			return true;
		}
		return false;

	}

	public boolean readyToSend() {
		return readyToSend == 1;
	}

	private void returnLoginResponse(String statusTxt, boolean NFC) throws DOMException, SQLException {

		String modifyApplicationVersion = mobileApplicationVersion.replaceAll("[.]", "");
		Document outDoc = builder.newDocument();
		Element rootElement = outDoc.createElement("Response");
		outDoc.appendChild(rootElement);

		Element em;
		em = outDoc.createElement("MessageID");
		em.appendChild(outDoc.createTextNode(currentMessageId));
		rootElement.appendChild(em);

		em = outDoc.createElement("DateTime");
		em.appendChild(outDoc.createTextNode(getCurrentDateTime()));
		rootElement.appendChild(em);

		Element dataElement = outDoc.createElement("Data");
		rootElement.appendChild(dataElement);

		Element responseElement = outDoc.createElement("MELoginResponse");
		dataElement.appendChild(responseElement);

		Element status = outDoc.createElement("Status");
		status.appendChild(outDoc.createTextNode(statusTxt));
		responseElement.appendChild(status);

		Element protocol = outDoc.createElement("ProtocolVersion");
		protocol.appendChild(outDoc.createTextNode(PROTOCOL_VERSION));
		responseElement.appendChild(protocol);
		if (statusTxt.equals("Accepted")) {

			Element incomingCallTimeoutSecs = outDoc.createElement("IncomingCallTimeoutSecs");
			incomingCallTimeoutSecs.appendChild(outDoc.createTextNode(String.valueOf(GPRSCLIENT_INCOMINGCALL_TIMEOUT_SECS)));

			responseElement.appendChild(incomingCallTimeoutSecs);

			Element personalGUID = outDoc.createElement("PersonnelID");
			personalGUID.appendChild(outDoc.createTextNode(mePersonellGUID));
			responseElement.appendChild(personalGUID);

			Element application = outDoc.createElement("Application");

			if (Mobile_mode == MOBILE_MODE_ALARM_AKA_STT_MOBILARM) {
				application.appendChild(outDoc.createTextNode("Alarm"));
			} else if (Mobile_mode == MOBILE_MODE_ACTION_AKA_TES_MOBILE) {
				application.appendChild(outDoc.createTextNode("Action"));
			} else if (Mobile_mode == MOBILE_MODE_ALARM_ACTION_AKA_BOTH) {
				application.appendChild(outDoc.createTextNode("AlarmAction"));
			} else if (Mobile_mode == MOBILE_MODE_LOCK_ADMIN) {
				appversionString = modifyApplicationVersion.substring(0, Math.min(3, modifyApplicationVersion.length()));
				if (Integer.parseInt(appversionString) > 375)
					application.appendChild(outDoc.createTextNode("Lock"));
				else
					application.appendChild(outDoc.createTextNode("LockAdmin"));
			} else if (Mobile_mode == MOBILE_MODE_LOCK) {
				application.appendChild(outDoc.createTextNode("Lock"));
			}
			responseElement.appendChild(application);
			Element KeyLockTimeout = outDoc.createElement("KeyLockTimeout");
			KeyLockTimeout.appendChild(outDoc.createTextNode(dbApi.KeyLockTimeout(meNumber)));
			responseElement.appendChild(KeyLockTimeout);

			Element TimeToStoreFinishedVisits = outDoc.createElement("TimeToStoreFinishedVisits");
			TimeToStoreFinishedVisits.appendChild(outDoc.createTextNode(String.valueOf(GPRSCLIENT_TimeToStoreFinishedVisits)));
			responseElement.appendChild(TimeToStoreFinishedVisits);


			if (GPRSCLIENT_Version_Check == true || dbApi.GprsUpdate(username) == true) {
				Element RequiredAppVersion = outDoc.createElement("RequiredAppVersion");
				RequiredAppVersion.appendChild(outDoc.createTextNode(GPRSCLIENT_RequiredAppVersion));
				responseElement.appendChild(RequiredAppVersion);
				Element RequiredAppVersionAndroid = outDoc.createElement("RequiredAppVersionAndroid");
				RequiredAppVersionAndroid.appendChild(outDoc.createTextNode(dbApi.SystemParameter("12")));
				responseElement.appendChild(RequiredAppVersionAndroid);

				if (NFC == false) {
					Element RequiredAppUrl = outDoc.createElement("RequiredAppUrl");
					RequiredAppUrl.appendChild(outDoc.createTextNode(GPRSCLIENT_RequiredAppUrl));
					responseElement.appendChild(RequiredAppUrl);
				} else {
					Element RequiredAppUrlNFC = outDoc.createElement("RequiredAppUrl");
					RequiredAppUrlNFC.appendChild(outDoc.createTextNode(GPRSCLIENT_RequiredAppUrlNFC));
					responseElement.appendChild(RequiredAppUrlNFC);
				}
				Element RequiredAppUrlAndroid = outDoc.createElement("RequiredAppUrlAndroid");
				RequiredAppUrlAndroid.appendChild(outDoc.createTextNode(dbApi.SystemParameter("13")));
				responseElement.appendChild(RequiredAppUrlAndroid);
			}
			if (dbApi.isGprsAutoStart(username)) {
				Element AutoRestartEnable = outDoc.createElement("AutoRestartEnabled");
				AutoRestartEnable.appendChild(outDoc.createTextNode("true"));
				responseElement.appendChild(AutoRestartEnable);

			}

			else {
				Element AutoRestartEnable = outDoc.createElement("AutoRestartEnabled");
				AutoRestartEnable.appendChild(outDoc.createTextNode("false"));
				responseElement.appendChild(AutoRestartEnable);

			}
			if (dbApi.isUseLock(username)) {
				Element SttLockSupportEnabled = outDoc.createElement("SttLockSupportEnabled");
				SttLockSupportEnabled.appendChild(outDoc.createTextNode("true"));
				responseElement.appendChild(SttLockSupportEnabled);


			} else {
				Element SttLockSupportEnabled = outDoc.createElement("SttLockSupportEnabled");
				SttLockSupportEnabled.appendChild(outDoc.createTextNode("false"));
				responseElement.appendChild(SttLockSupportEnabled);

			}
			if (GPRSCLIENT_START_VISIT_MOBILARM) {
				Element startVisitMobilarm = outDoc.createElement("startVisitMobilarmMode");

				startVisitMobilarm.appendChild(outDoc.createTextNode("true"));
				responseElement.appendChild(startVisitMobilarm);

			} else {
				Element startVisitMobilarm = outDoc.createElement("startVisitMobilarmMode");
				startVisitMobilarm.appendChild(outDoc.createTextNode("false"));
				responseElement.appendChild(startVisitMobilarm);

			}

			Element NumberOfBeepVoiceAlarm = outDoc.createElement("NumberOfBeepVoiceAlarm");
			NumberOfBeepVoiceAlarm.appendChild(outDoc.createTextNode(dbApi.NumberOfBeep(username, "Voice")));
			responseElement.appendChild(NumberOfBeepVoiceAlarm);

			Element NumberOfBeepTechnicalAlarm = outDoc.createElement("NumberOfBeepTechnicalAlarm");
			NumberOfBeepTechnicalAlarm.appendChild(outDoc.createTextNode(dbApi.NumberOfBeep(username, "Technical")));
			responseElement.appendChild(NumberOfBeepTechnicalAlarm);

			if (dbApi.SystemParameter("11").equalsIgnoreCase("true")) {
				Element AlarmRejectButtonEnabled = outDoc.createElement("AlarmRejectButtonEnabled");
				AlarmRejectButtonEnabled.appendChild(outDoc.createTextNode("true"));
				responseElement.appendChild(AlarmRejectButtonEnabled);

			} else {
				Element AlarmRejectButtonEnabled = outDoc.createElement("AlarmRejectButtonEnabled");
				AlarmRejectButtonEnabled.appendChild(outDoc.createTextNode("false"));
				responseElement.appendChild(AlarmRejectButtonEnabled);

			}


			Element LockMessageEnabled = outDoc.createElement("LockMessageEnabled");
			LockMessageEnabled.appendChild(outDoc.createTextNode(dbApi.SystemParameter("15")));
			responseElement.appendChild(LockMessageEnabled);


			Element VisitExpectedEndTime = outDoc.createElement("VisitExpectedEndTime");
			VisitExpectedEndTime.appendChild(outDoc.createTextNode(dbApi.SystemParameter("16")));
			responseElement.appendChild(VisitExpectedEndTime);


			Element PINCodeEnabled = outDoc.createElement("PINCodeEnabled");
			PINCodeEnabled.appendChild(outDoc.createTextNode(dbApi.SystemParameter("17")));
			responseElement.appendChild(PINCodeEnabled);


			Element ChangeAlarmSignal = outDoc.createElement("ChangeAlarmSignal");
			ChangeAlarmSignal.appendChild(outDoc.createTextNode(dbApi.SystemParameter("18")));
			responseElement.appendChild(ChangeAlarmSignal);


			Element MonitorReminderTimeout = outDoc.createElement("MonitorReminderTimeout");
			MonitorReminderTimeout.appendChild(outDoc.createTextNode(dbApi.SystemParameter("19")));
			responseElement.appendChild(MonitorReminderTimeout);

			Element StartVisitButtonMode = outDoc.createElement("StartVisitButtonMode");
			StartVisitButtonMode.appendChild(outDoc.createTextNode(dbApi.SystemParameter("23")));
			responseElement.appendChild(StartVisitButtonMode);


			Element UseNotes = outDoc.createElement("UseNotes");
			UseNotes.appendChild(outDoc.createTextNode(dbApi.SystemParameter("24")));
			responseElement.appendChild(UseNotes);


			Element SignAlarmRFID = outDoc.createElement("SignAlarmRFID");
			SignAlarmRFID.appendChild(outDoc.createTextNode(dbApi.SystemParameter("25")));
			responseElement.appendChild(SignAlarmRFID);


			Element ShowAddressInMap = outDoc.createElement("ShowAddressInMap");
			ShowAddressInMap.appendChild(outDoc.createTextNode(dbApi.SystemParameter("26")));
			responseElement.appendChild(ShowAddressInMap);


			Element ExceptionDescription = outDoc.createElement("ExceptionDescription");
			ExceptionDescription.appendChild(outDoc.createTextNode(dbApi.SystemParameter("27")));
			responseElement.appendChild(ExceptionDescription);

			Element featureElement = MessageCommon.addFeatures(logger, dbApi, outDoc);
			if (featureElement != null) {
				responseElement.appendChild(featureElement);
			}
			appversionString = modifyApplicationVersion.substring(0, Math.min(3, modifyApplicationVersion.length()));
			logger.debug("appversionString 2 " + appversionString + " " + Mobile_mode);

			if (Integer.parseInt(appversionString) > 375 && Mobile_mode == MOBILE_MODE_LOCK_ADMIN) {
				logger.debug("Add accessRights");
				Element AccessRights = outDoc.createElement("AccessRights");
				AccessRights.appendChild(outDoc.createTextNode("1"));
				responseElement.appendChild(AccessRights);

			}
			Element DeElement = outDoc.createElement("Departments");
			responseElement.appendChild(DeElement);

			Element reElement = outDoc.createElement("Department");
			DeElement.appendChild(reElement);

			Element Name = outDoc.createElement("Name");
			Name.appendChild(outDoc.createTextNode("Gruppen"));
			reElement.appendChild(Name);

			Element Guid = outDoc.createElement("Guid");
			Guid.appendChild(outDoc.createTextNode("90e6a396-2912-4139-b85b-a347b6bd571a"));
			reElement.appendChild(Guid);

			Element RolesElement = outDoc.createElement("Roles");
			reElement.appendChild(RolesElement);
			Element Role = outDoc.createElement("Role");
			Role.appendChild(outDoc.createTextNode("AlarmOp"));
			RolesElement.appendChild(Role);
			Element RoleP = outDoc.createElement("Role");
			RoleP.appendChild(outDoc.createTextNode("Performer"));
			RolesElement.appendChild(RoleP);
			Element ModulesElement = outDoc.createElement("Modules");
			reElement.appendChild(ModulesElement);

			Element Module = outDoc.createElement("Module");
			Module.appendChild(outDoc.createTextNode("Alarm"));
			ModulesElement.appendChild(Module);
		}

		StringWriter stringWriter = new StringWriter();
		DOMSource source = new DOMSource(outDoc);
		StreamResult result = new StreamResult(stringWriter);

		try {
			transformer.transform(source, result);
			writeToSocket(result.getWriter().toString());
		} catch (TransformerException te) {
			logger.error(clientIDInfo() + ": TransformerException: " + te.getMessage());
		}

	}

	@Override
	public void run() {

		try {
			doWork();
		} catch (Exception e) {
			logger.error(e);
			aliveStatus = AliveStatus.DEAD;
			freeResources();
		}
	}

	private void doWork() throws Exception {
		logger.debug(clientIDInfo() + ": Startar run() i gprsclient()");
		state = GprsClientStates.WAIT_LOGIN_COMMAND;
		CommandResponse_resultBoolean response = new CommandResponse_resultBoolean();
		response.messageHandled=false;
		response.result = false;
		String MobileCase="";

		lastTimeGotData = System.currentTimeMillis();
		maxTimeoutMilliseconds = GPRSCLIENT_TIMEOUT_SECS * 1000;

		socketReader = new sttSocketReader(logger, streamIn, SOCKET_BUFFERSIZE);
		useRSA=false;
		mSecretKey=null;
		new Thread(socketReader).start();

		while (runningFlag == true) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e1) {
			}

			if (state != GprsClientStates.TIMEOUT_NODATA_LINE_DEAD && System.currentTimeMillis() > lastTimeGotData + (maxTimeoutMilliseconds)) {
				logger.debug(clientIDInfo() + ": Klienten \ufffdr d\ufffdd pga timeout p\ufffd linjen");
				logger.debug(clientIDInfo() + ": V\u00e4ntar p\ufffd att v\ufffdr host ska l\ufffdta oss d\u00f6. GPRS m\ufffdste logga p\ufffd igen f\u00f6r att kommunicera");
				aliveStatus = AliveStatus.DEAD;
				state = GprsClientStates.TIMEOUT_NODATA_LINE_DEAD;
				clearGcmHandling();
			}



			try {
				switch (state) {
					case WAIT_LOGIN_COMMAND: {
						logger.debug("WAIT_LOGIN_COMMAND");

						boolean commandHandled = false;
						String indata = "";
						try {
							indata = socketReader.waitForData(1000);

							if (!indata.equalsIgnoreCase("")) {
								logger.debug("s\ufffdtt om GPRS lastTimeGotData");
								lastTimeGotData = System.currentTimeMillis();
							} else {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e1) {

								}
							}
						} catch (SttException e) {
							indata = "";
							logger.notice(clientIDInfo() + "Error occurred: " + e.getMessage() + ", probably logged off or connection test.");
							logger.trace("Waiting for our host to kill the thread, GPRS client has to logon again");
							aliveStatus = AliveStatus.DEAD;
							state = GprsClientStates.TIMEOUT_NODATA_LINE_DEAD;
						}
						if (indata.length() > 0) {

							logger.debug(clientIDInfo() + ": Fick indata..." + indata.replaceAll("<Password>.*?</Password>", "<Password>****</Password>"));
							if (testmode) {
								testStatistics.storeGprsSocketData(dbApi, "Not logged on", indata, TestStatisticsGprsClients.GprsDataStatus.INCOMING_FROM_MOBILE);
							}
							if (indata.toLowerCase().contains("<Request>".toLowerCase())) {
								logger.debug(clientIDInfo() + ": fick in request");
								if (indata.toLowerCase().contains("<AuthRequiredRequest>".toLowerCase())) {
									logger.debug(clientIDInfo() + ": fick in AuthRequiredRequest");
									clearGcmHandling();
									String auth = XmlUtils.getValueForTag(indata, "AuthType");
									byte[] key = Base64.decode(auth);
									logger.debug(clientIDInfo() + ": fick in key" + key );

									RsaCipher rsaCipher = new RsaCipher();
									byte[] decryptedAESKEY = rsaCipher.DecryptMessage(key, logger);
									logger.debug(clientIDInfo() + ": decryptedAESKEY" + decryptedAESKEY );

									if (decryptedAESKEY!=null) {
										logger.debug(clientIDInfo() + ": fick nyckel svara med ack");

										answerAck(indata);

										mSecretKey=decryptedAESKEY;
										socketReader.setKey(mSecretKey);
										useRSA=true;
									}
									else {
										sendErrorMessage("Illegal command");
									}
									commandHandled=true;
								}

								else if (indata.toLowerCase().contains("<KeepAlive>".toLowerCase())) {
									answerKeepAlive(indata);
									commandHandled = true;
								}

								else if (indata.toLowerCase().contains("<MeLoginRequest>".toLowerCase())) {

									String incomingMobileNumber= XmlUtils.getValueForTag(indata, "MENumber");
									MobileCase = dbApi.checkForMobileNumber(incomingMobileNumber);
									if (dbApi.SystemParameter("37").equalsIgnoreCase("true")) {
										logger.debug(clientIDInfo() + ": fick in MELoginrequest, Use Tes for mobile login: true, setting commandHandled to false");
										commandHandled = false;
									}
								}
							}

							else if (indata.toLowerCase().contains("<Post>".toLowerCase())) {
								logger.debug("not logged in");
								commandHandled = handlePost(indata);
								if(!isTaskMessageAnswered){
									answerAck(indata);
								}
							}

							if (commandHandled == false) {


								try {

									if (indata.toLowerCase().contains("<MeLoginRequest>".toLowerCase())) {
										logger.debug(clientIDInfo() +"MOBILE NUMBER "+MobileCase );
										if (dbApi.SystemParameter("37").equalsIgnoreCase("false") ||
												(!StringUtils.isNullOrEmpty(MobileCase) &&
														Mobile_mode==MOBILE_MODE_ACTION_AKA_TES_MOBILE &&
														! dbApi.isUseLock(username)
												)
										) {

											response = waitLogin_handleLoginRequest(indata, getFormattedDateTime(), MobileCase);
										}
										else {
											response = sendLoginToTes(indata);
										}
									}
									if (response.messageHandled == false) {
										waitLogin_handleUnsupportedMessages(indata);
									}
								} catch (SttException e) {
									logger.error("Fick problem i state(WAIT_LOGIN_COMMAND) pga: " + e.getMessage());
									state = GprsClientStates.STARTUP_OR_RUNTIME_PROBLEM;
									aliveStatus = AliveStatus.DEAD;
								}
							}
						}

					}

						break;
					case LOGGED_IN: {

						long time = System.currentTimeMillis();
						if (time > printedTime) {
							logger.trace(clientIDInfo() +"LOGGED_IN");
							printedTime = time + NEXT_TIME_OUT;
						}
						if (time > sendKeepAliveTimer) {
							sendKeepAliveTimer = time + KEEP_ALIVE_TIME_OUT;
							if (!scheduleKeepAlive) {
								scheduleKeepAlive = dbApi.shouldSendsKeepAlive(meActionId);
							}
							if (scheduleKeepAlive) {
								sendGcmKeepAliveRequestMessage();
							}
						}
						String indata;
						synchronized (incomingMessagesFromGeneralMessageServer) {
							if (!incomingMessagesFromGeneralMessageServer.isEmpty()) {
								String message = incomingMessagesFromGeneralMessageServer.remove(0);
								logger.trace(clientIDInfo() + ": Found a message in our private queue: " + debug_LimitStringLength(message));
								dbApi.storeDebug( clientIDInfo() + ": got a message from generalserver: " + message);
								MessageInfo currentMessageInfo = new MessageInfo(message);

								if(visitLogg && message.toLowerCase().contains("<TESList>".toLowerCase())) {

									logger.trace("Receive visit information from TES "+ message +" Date " + dbApi.getCorrectedCurrentDate() +"/n");
								}

								if (currentMessageInfo.message_cycle_completed) {
									boolean hasConvertedMessageId = false;

									if (msgTracker.checkMessageID(currentMessageInfo.messageId)==true) {
										hasConvertedMessageId = true;
										logger.debug(clientIDInfo() + ": check message and change message id");
										String originalMessageID = msgTracker.getOriginalMessageID(currentMessageInfo.messageId);
										currentMessageInfo.xml = msgTracker
												.replaceMessageIDInXml(currentMessageInfo.xml, currentMessageInfo.messageId, originalMessageID);

									}
									else {
										hasConvertedMessageId =false;
									}

									if (currentMessageInfo.FROM_TYPE.equals("IP_Tes")) {

										if (hasConvertedMessageId) {
											logger.debug(clientIDInfo() + ": Skickar msg till COM-IP (socket/tcp)");
											dbApi.storeDebug( clientIDInfo() + ": msg cycle is completed, so msg will be deleted from gprsqueue");
											dbApi.storeDebug( clientIDInfo() + ": writing msg to socket : " + currentMessageInfo.xml);

											writeToSocket(currentMessageInfo.xml);

										}
									} else {
										logger.debug(clientIDInfo() + ": Skickar msg till COM-IP (socket/tcp)");
										dbApi.storeDebug( clientIDInfo() + ": msg cycle is completed, so msg will be deleted from gprsqueue");
										dbApi.storeDebug( clientIDInfo() + ": writing msg to socket : " + currentMessageInfo.xml);


										writeToSocket(currentMessageInfo.xml);
									}

									releaseSendLock();

								} else {
									boolean passedTests = true;


									if (currentMessageInfo.TO_TYPE.equalsIgnoreCase("")
											|| currentMessageInfo.TO_DATA.equalsIgnoreCase("")
											|| currentMessageInfo.xml.equalsIgnoreCase("")
											|| currentMessageInfo.messageId.equalsIgnoreCase("")
											) {
										logger.error("N\ufffdgot f\u00e4lt i returnedInfo \u00e4r tomt, vilket \u00e4r felaktigt.");
										passedTests = false;
									}

									if (passedTests) {
										msgFunctions.addMessageInfo(currentMessageInfo.messageId, currentMessageInfo);
										lastSentMessageId =  currentMessageInfo.messageId;
										sentMessageAtTime = System.currentTimeMillis();
										messageTimeoutSecs = currentMessageInfo.timeout == 0 ? GPRSCLIENT_maxResponseTimeoutSecs : currentMessageInfo.timeout;
										messageTimeoutActive = 1;



										logger.debug(clientIDInfo() + ": Skickar till gprs-klienten nu");
										dbApi.storeDebug( clientIDInfo() + ": writing msg to socket : " + currentMessageInfo.xml);


										writeToSocket(currentMessageInfo.xml);
									}
								}
							}

							indata = "";

						}
						try {
							indata = socketReader.waitForData(100);
							if (indata.equalsIgnoreCase("")) {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e1) {
								}
							}
						} catch (SttException e) {
							indata = "";
							logger.notice(clientIDInfo() + "Error occurred: " + e.getMessage() + ", probably logged off or connection test.");
							logger.trace("Waiting for our host to kill the thread, GPRS client has to logon again");
							aliveStatus = AliveStatus.DEAD;
							state = GprsClientStates.TIMEOUT_NODATA_LINE_DEAD;
						}





						if (indata.length() > 0) {
							logger.debug(clientIDInfo()+": Fick data fr\ufffdn GPRS-klienten: " + indata);
							dbApi.storeDebug( clientIDInfo() + ": got incoming data on socket: " + indata);
							if (testmode) {
								testStatistics.storeGprsSocketData(dbApi, meActionId, indata, TestStatisticsGprsClients.GprsDataStatus.INCOMING_FROM_MOBILE);
							}
						
							boolean messageHandled = false;
							messageHandled = handleLocally(indata);
							if (messageHandled == false) {

								if (indata.toLowerCase().indexOf( "<Ack>".toLowerCase()) != -1 ||
										indata.toLowerCase().indexOf(  "<Nack>".toLowerCase()) != -1) {
									String returningMessage = msgFunctions.convertToReturningMessage(indata, "");
									sendMessageToGeneralMessageHandler(returningMessage);
									messageHandled = true;
								} else if (indata.toLowerCase().indexOf( "<KeepAlive>".toLowerCase()) != -1) {
									logger.debug( "S\ufffdtter om i GPRS KeepAlive ");

									lastTimeGotData = System.currentTimeMillis();

									answerKeepAlive(indata);
									messageHandled = true;
								} else if (indata.toLowerCase().indexOf( "<Post>".toLowerCase()) != -1) {
									if (indata.toLowerCase().indexOf( "<AlarmHandling>".toLowerCase()) != -1) {
										handleAlarmHandling(indata);
									}
									else if(indata.toLowerCase().indexOf( "<FirmwareUpgradeReport>".toLowerCase()) != -1){
										indata = forwardToGeneralMessageHandler(indata);
									}

									messageHandled = handlePost(indata);
									logger.debug( "messageHandled: " + messageHandled);
								} else if (indata.toLowerCase().indexOf( "<Response>".toLowerCase()) != -1) {

									messageHandled=false;
								}

								else if (indata.toLowerCase().indexOf( "<Request>".toLowerCase()) != -1) {
									logger.debug(clientIDInfo()+": Fick data Request ev ME login GPRS-klienten:....... ");
									if (indata.toLowerCase().indexOf( "<MELoginRequest>".toLowerCase()) != -1) {

										answerAck(indata);
									} else {
										if (indata.toLowerCase().indexOf( "ColleaguesInfo".toLowerCase()) != -1 ||
												indata.toLowerCase().indexOf( "AlarmLog".toLowerCase()) != -1) {
											// answered locally, the message id is kept as it is
										}
										else {
											String incomingMessageID = XmlUtils.getValueForTag(indata, "MessageID");
											String newMessageID = msgTracker.getNewMessageID(incomingMessageID);
											indata = msgTracker.replaceMessageIDInXml(indata, incomingMessageID, newMessageID);
										}
										messageHandled = handleRequest(indata);
									}
								} else if (indata.toLowerCase().indexOf( "<Error>".toLowerCase()) != -1) {
									String incomingMessageID = XmlUtils.getValueForTag(indata, "MessageID");
									String newMessageID = msgTracker.getNewMessageID(incomingMessageID);
									indata = msgTracker.replaceMessageIDInXml(indata, incomingMessageID, newMessageID);
									messageHandled=false;
								}

								if (messageHandled) {
									tryResetTimeout(indata);
								} else {
									handleUnsupportedMessages(indata);

								}
							}
						}
						checkIfTimeout();
					}
						break;
					case LOGGED_OUT:
						logger.info(clientIDInfo() + ": LOGGED OUT");
						try {
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
						}

						break;
					case STARTUP_OR_RUNTIME_PROBLEM:
						logger.warn(clientIDInfo() + ": STARTUP_OR_RUNTIME_PROBLEM");
						try {
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
						}

						break;



					case TIMEOUT_NODATA_LINE_DEAD:
						logger.debug(clientIDInfo() + ": TIMEOUT_NODATA_LINE_DEAD");
						try {
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
						}
						break;


				}
			} catch (SQLException e) {
				logger.error(clientIDInfo() + ": SQL problem pga: ", e);
				dbApi = MessageCommon.verifyDbApiConnection( true,  MAX_DBAPI_RECONNECT_TIME_SECS, dbApi, dbUrl,  dbUser,  dbPassword,logger);
				if ( dbApi == null) {
					logger.info(clientIDInfo() + ": SQL problem pga: " + e.getMessage());
					state = GprsClientStates.STARTUP_OR_RUNTIME_PROBLEM;
					logger.info(clientIDInfo() + ": database är nere, avslutar klienten");
					logger.error("V\u00e4ntar p\ufffd att v\ufffdr host ska l\ufffdta oss d\u00f6. Com m\ufffdste logga p\ufffd igen f\u00f6r att kommunicera");
					aliveStatus = AliveStatus.DEAD;
				}
			}
		}
		freeResources();
	}

	private CommandResponse_resultBoolean sendLoginToTes(String indata) throws SQLException, SttException {
		CommandResponse_resultBoolean response = waitLogin_handleLoginFromTES(indata, getFormattedDateTime());
		if(response.result) {
			boolean commandHandled = handleRequest(indata);
			logger.debug(clientIDInfo() +": fick in MELoginrequest commandHandled "+ commandHandled);

			sendKeepAliveTimer = System.currentTimeMillis() + KEEP_ALIVE_TIME_OUT;
			state = GprsClientStates.LOGGED_IN;


		}
		return response;
	}

	private void handleAlarmHandling(String indata) throws SQLException {

		if (indata.toLowerCase().contains("IPACSCallFinished".toLowerCase())) {
			logger.debug("<AlarmHandling> IPACSCallFinished found." + indata);
			XmlUtils.getValueForTag(indata, "MessageID");
			String alarmcode = XmlUtils.getValueForTag(indata, "AlarmCode");
			String alarmNumber = XmlUtils.getValueForTag(indata, "AlarmNr");

			dbApi.deAllocatePt(meActionId, alarmcode, alarmNumber);
		}
		logger.debug("AlarmHandling ACKAS direkt...................");
		answerAck(indata);
	}

	private String forwardToGeneralMessageHandler(String indata) throws SQLException {
		String incomingMessageID = XmlUtils.getValueForTag(indata, "MessageID");
		String newMessageID = msgTracker.getNewMessageID(incomingMessageID);
		indata = msgTracker.replaceMessageIDInXml(indata, incomingMessageID, newMessageID);
		String messageHeader = createMessageHeaderToIPTimeoutQuestion();
		String totalMessage = messageHeader + indata;
		sendMessageToGeneralMessageHandler(totalMessage);
		return indata;
	}



	public CommandResponse_resultBoolean waitLogin_handleLoginRequest(String indata, String dateTime, String  mobileCase) throws SQLException, SttException {
		CommandResponse_resultBoolean response = new CommandResponse_resultBoolean();
		response.messageHandled=false;
		String LoginStatus ="";
		List<Integer> ipLogList = null;

		DbApi.GprsLoginResponse creds = null;
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(indata));
		Document doc;
		try {
			doc = builder.parse(inStream);
			if(!waitLogin_readBasicDatas(doc)) {

				response.messageHandled=false;
				response.result = false;

				return response;
				}
		} catch (SAXException se1) {
			logger.error(clientIDInfo() + ": SAX error +" + se1.getMessage());
			sendErrorMessage("Bad formatting of message: " + se1.getMessage());

			response.messageHandled=false;
			response.result = false;
			return response;
		} catch (IOException ie) {
			logger.error(clientIDInfo() + ": io error +" + ie.getMessage());
			sendErrorMessage("Error because: " + ie.getMessage());
			response.messageHandled=false;
			response.result = false;
			return response;
		}

		NodeList subNl = doc.getElementsByTagName("MELoginRequest");
		if (subNl.getLength() > 0) {
			logger.debug("Fick in MELoginRequest (" + indata.length() + " bytes)");

			response.messageHandled = true;
			username = getNodeText(doc, "Username");
			password = getNodeText(doc, "Password");
			protocolVersion = getNodeText(doc, "ProtocolVersion");
			meNumber = getNodeText(doc, "MENumber");


			mobileApplicationVersion = getNodeText(doc, "ApplicationVersion");


			NodeList subN2 = doc.getElementsByTagName("NfcDetected");
			if (subN2.getLength() > 0)
				NFC = true;

			if (meNumber.equalsIgnoreCase("")) {
				sendErrorMessage("Missing MENumber");
				response.result = false;
				LoginStatus ="Missing MENumber";
			}
			else {
				logger.debug("MobileCase waitLogin_handleLoginRequest "+ mobileCase);

				creds = dbApi.GprsClientCheckCredentials(username, password, meNumber, dateTime);
				if (creds.status == DbApi.GprsLoginStatus.OK && protocolVersion.equals(PROTOCOL_VERSION)) {
					meActionId = creds.actionID;
					logger.debug(clientIDInfo()+": Credentials ok");
					if (!meActionId.equals("")) {
						msgFunctions.setHeaderInfo(Header.Type.Gprs, String.valueOf(meActionId));
						mePersonellGUID = dbApi.gprsGetPersonellGUID(username);
						dbApi.updatePresenceWithActionID(mePersonellGUID, meActionId);
						logger.trace(clientIDInfo()+": RUN gprsTesClientTryLogin");
						dbApi.gprsTesClientTryLogin(meActionId, mobileApplicationVersion, username);
						Mobile_mode = dbApi.gprsIsTesMobile(username);
						returnLoginResponse("Accepted", NFC);
						readyToSend = 1;
						state = GprsClientStates.LOGGED_IN;

						aliveStatus = AliveStatus.READY;
						LoginStatus ="Accepted";
						if (dbApi.SystemParameter("28").contains("true") == true) {
							logger.debug("Send logged on message to ipcom");
						}
						response.result = true;
					} else {
						returnLoginResponse("BadPhoneNumber", NFC);
						state = GprsClientStates.STARTUP_OR_RUNTIME_PROBLEM;
						aliveStatus = AliveStatus.DEAD;
						response.result = false;
						LoginStatus ="BadPhoneNumber";
					}
				}
				else {


					if (!protocolVersion.equals(PROTOCOL_VERSION)) {

						waitLogin_handleWrongProtocolVersion(indata);
						response.result = false;
					}
					else {
						waitLogin_handleBadCredentials(indata);
						response.result = false;
						LoginStatus ="handleBadCredentials";
					}
				}
				logger.info("Incoming GPRS login " +
						" Date " + getCurrentDateTime() +
						" UserName " + username +
						" LoginStatus " + LoginStatus );
			}
		}
		return response;
	}



	private String getNodeText(Document doc, String tagName){
		String text = "";
		NodeList nl = doc.getElementsByTagName(tagName);
		if(nl.getLength() > 0){
			text = nl.item(0).getTextContent();
			logger.trace(clientIDInfo() + tagName + "=" + ("Password".equals(tagName) ? "****" : text));
		}
		return text;
	}

	private boolean waitLogin_readBasicDatas(Document doc) throws DOMException, SQLException {
		boolean success=true;
	    NodeList nl2 = doc.getElementsByTagName("MessageID");
		if(nl2.getLength() > 0) {
			currentMessageId = nl2.item(0).getTextContent();
			logger.debug("MessageID=" + currentMessageId);
		}
		else {
			sendErrorMessage("Missing MessageID");
			success=false;
		}
		nl2 = doc.getElementsByTagName("DateTime");
		if(nl2.getLength() > 0) {
			currentMessageIncomingDateTime = nl2.item(0).getTextContent();
			logger.debug("Received datetime=" + currentMessageIncomingDateTime);
		}
		else {
			sendErrorMessage("Missing message DateTime");
			success=false;
		}
		return success;
	}



	private void waitLogin_handleWrongProtocolVersion(String indata) throws DOMException, SQLException {
		returnLoginResponse("BadProtocolVersion", NFC);
		aliveStatus = AliveStatus.DEAD;
		state = GprsClientStates.STARTUP_OR_RUNTIME_PROBLEM;
	}

	private String getFormattedDateTime()
	{
		Date now= dbApi.getCorrectedCurrentDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate=sdf.format(now);
		return currentDate;
	}
	private void waitLogin_handleBadCredentials(String indata) throws SQLException {
		returnLoginResponse("BadCredentials",false);

		String currentDate=getFormattedDateTime();
		String inetAddress="";
		if (comSocket!=null) {
			inetAddress = comSocket.getInetAddress().getHostAddress();
		}
		logger.notice(clientIDInfo() + " Invalid credentials, registering hacker attempt");
		dbApi.registerHackingAttempt(logger, inetAddress, currentDate, GPRSCLIENT_detectHackerTimeSpanSeconds, GPRSCLIENT_maxHackAttempts, String.valueOf(GPRSCLIENT_blockTimeSeconds));

		aliveStatus = AliveStatus.DEAD;
		state = GprsClientStates.STARTUP_OR_RUNTIME_PROBLEM;
	}

	private void waitLogin_handleUnsupportedMessages(String indata) throws DOMException, SQLException {
		logger.debug(clientIDInfo() + ": Illegal command received (" + indata + ")");
		sendErrorMessage("Illegal command");
	}

	private void answerAck(String indata) throws SQLException {
		logger.debug( clientIDInfo() +": besvarar POST med en ACK");

		String incomingMessageId = XmlUtils.getValueForTag(indata, "MessageID");
		String xmlMessage = "<?xml version=\"1.0\"?>"
				+ "<Ack>"
				+ "<MessageID>" + incomingMessageId + "</MessageID>"
				+ "<DateTime>" + getCurrentDateTime() + "</DateTime>"
				+ "</Ack>";
		writeToSocket(xmlMessage);
	}

	private void handleUnsupportedMessages(String indata) {
		logger.warn("Unsupported message: " + indata);

	}

	private void checkIfTimeout() throws SQLException {
		if (messageTimeoutActive == 1) {
			logger.debug( "Tid kvar innan timeout: " + ((messageTimeoutSecs * 1000) + sentMessageAtTime - System.currentTimeMillis()));
			if (System.currentTimeMillis() > (messageTimeoutSecs * 1000) + sentMessageAtTime) {
				logger.debug( clientIDInfo() + ": V\u00e4ntat f\u00f6r l\u00e4nge p\ufffd meddelandesvar fr\ufffdn COM-IP, timeout, avbryter v\u00e4ntan.");


				dbApi.storeDebug( clientIDInfo() + ": V\u00e4ntat f\u00f6r l\u00e4nge p\ufffd meddelandesvar fr\ufffdn COM-IP, timeout, avbryter v\u00e4ntan.");

				String message = msgFunctions.createTimeoutMessage(lastSentMessageId);
				messageTimeoutActive = 0;
				sendMessageToGeneralMessageHandler(message);
			}
		}
	}

	private void tryResetTimeout(String indata) {
		if (messageTimeoutActive == 1) {
			String messageId = XmlUtils.getValueForTag(indata, "MessageID");
			if (messageId.equalsIgnoreCase(lastSentMessageId.toLowerCase())) {
				long responseTime = (System.currentTimeMillis() - sentMessageAtTime);
				logger.debug(clientIDInfo() + ": Fick in messageID vi v\ufffdntade p\ufffd!");
				logger.debug(clientIDInfo() + ": Responsetid (ms):" + responseTime);
				messageTimeoutActive = 0;
			}
		}
	}

	private void answerNack(String indata) throws SQLException {
		logger.debug( clientIDInfo() +": besvarar POST med en NACK");

		String incomingMessageId = XmlUtils.getValueForTag(indata, "MessageID");
		String xmlMessage = "<?xml version=\"1.0\"?>"
				+ "<Nack>"
				+ "<MessageID>" + incomingMessageId + "</MessageID>"
				+ "<DateTime>" + getCurrentDateTime() + "</DateTime>"
				+ "</Nack>";
		writeToSocket(xmlMessage);
	}

	private void sendErrorMessage(String reasonTxt) throws DOMException, SQLException {
		Document outDoc = builder.newDocument();
		Element rootElement = outDoc.createElement("Error");
		outDoc.appendChild(rootElement);

		Element em;
		em = outDoc.createElement("MessageID");
		em.appendChild(outDoc.createTextNode(""));
		rootElement.appendChild(em);

		em = outDoc.createElement("DateTime");
		em.appendChild(outDoc.createTextNode(getCurrentDateTime()));
		rootElement.appendChild(em);

		Element status = outDoc.createElement("Status");
		status.appendChild(outDoc.createTextNode(reasonTxt));
		rootElement.appendChild(status);

		StringWriter stringWriter = new StringWriter();
		DOMSource source = new DOMSource(outDoc);
		StreamResult result = new StreamResult(stringWriter);

		try {
			transformer.transform(source, result);
			writeToSocket(result.getWriter().toString());
		} catch (TransformerException te) {
			logger.error(clientIDInfo() + ": TransformerException: " + te.getMessage());
		}
	}

	public boolean sendMessageToGeneralMessageHandler(String message) throws SQLException {
		queueApi.postMsg(GENERAL_HANDLER_INPUT_QUEUE, message, dbApi);
		return true;
	}

	public void shutdownClient() {

		runningFlag = false;
	}



	// Frame: STX + base64(encrypt(gzip(utf-8 message))) + ETX
	private void writeToSocket(String buffer) throws SQLException {
		char start ='\u0002';
		char stop ='\u0003';
		String encryptedMsg = null;
		try {
			byte [] data = buffer.getBytes("UTF-8");
			ByteArrayOutputStream storage = new ByteArrayOutputStream();
			GZIPOutputStream out = null;

			out = new GZIPOutputStream(storage);


			ByteArrayInputStream input = new ByteArrayInputStream(data);
			byte[] buf = new byte[1024];
			int len;
			while ((len = input.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			input.close();
			out.finish();
			out.close();
			byte[] bytes = storage.toByteArray();
			if (useRSA) {
				logger.trace(clientIDInfo() + "start using RSA" );
				RsaCipher rsaCipher = new RsaCipher();
				bytes = rsaCipher.EncryptAESMessage(bytes, mSecretKey);
			}
			else {
				logger.notice(clientIDInfo() + "Not using RSA-------");
				bytes =cipher.EncryptMessage(bytes);
			}
			encryptedMsg = Base64.encodeBytes(bytes);
		} catch (Exception ex) {

			logger.error(clientIDInfo() + "Failed in writeToSocket ",  ex );
			return;
		}
		String output = start+encryptedMsg+stop;
		logger.debug(clientIDInfo() + "Writing to socket: " + debug_LimitStringLength(buffer));
		try {
			if (streamOut != null) {
				streamOut.write( output.getBytes("UTF-8") );
				if(testmode) {
					testStatistics.storeGprsSocketData(dbApi, meActionId,  buffer, TestStatisticsGprsClients.GprsDataStatus.SENT_TO_SOCKET);
				}													 
			}
		} catch (IOException ie) {
			logger.error(clientIDInfo() + "Error writing to socket: ", ie);
		}
	}

	private boolean handleLocally(String indata) throws SQLException {
		boolean messageHandled = false;
		if (indata.toLowerCase().contains("ALARM_REASON".toLowerCase())) {
			logger.trace(clientIDInfo() + ": Fetching REASONLIST from database");

			String reasonList = dbApi.getReasonList();
			String incomingMessageId = XmlUtils.getValueForTag(indata, "MessageID");
			if (!reasonList.toLowerCase().contains("<DataResponse>".toLowerCase()))
				reasonList = "<DataResponse>" + reasonList + "</DataResponse>";

			String completeMessage = "<?xml version=\"1.0\"?>" + "<Response>" + "<MessageID>" + incomingMessageId + "</MessageID>" + "<DateTime>"
					+ getCurrentDateTime() + "</DateTime>" + "<Data>" + reasonList + "</Data>" + "</Response>";
			writeToSocket(completeMessage);
			messageHandled = true;
		}
		return messageHandled;
	}

	String createMessageHeaderToCallManager(String indata) {
		String callmanagerId = XmlUtils.getValueForTag(indata, "AlarmCode");
		return Header.Builder().to(Header.Type.CallManager, callmanagerId).from(Header.Type.Gprs, meActionId).noTimeout().build();
	}

	String createMessageHeaderToIPLowestQueue(String ipchannel) {

		return     Header.Builder().to(Header.Type.TES, ipchannel).from(Header.Type.Gprs, meActionId).noTimeout().priority(3).build();

	}

	String createMessageHeaderToIPTimeoutQuestion() {
		return Header.Builder().to(Header.Type.TES, "-1").from(Header.Type.Gprs, meActionId).useTimeout(GPRS_CLIENT_IPCOM_QUESTION_TIMEOUT_SECS).priority(0).build();

	}





	public void releaseSendLock() {
			readyToSend = 1;
	}

	private boolean handlePost(String indata) throws SQLException {
		boolean messageHandled=false;
		isTaskMessageAnswered = false;
		String dateTime ="";
		logger.trace("HandledPost Incoming GPRSMessage " +
				" Date " + dbApi.getCorrectedCurrentDate()
				 +" Indata " + indata);
		if (indata.toLowerCase().contains("<AlarmHandling>".toLowerCase())) {
			String incomingMessageID = XmlUtils.getValueForTag(indata, "MessageID");
			String newMessageID = msgTracker.getNewMessageID(incomingMessageID);
			indata = msgTracker.replaceMessageIDInXml(indata, incomingMessageID, newMessageID);

			if (!indata.toLowerCase().contains("Completed".toLowerCase())) {



				String name= username;
				if(mePersonellGUID!=null && mePersonellGUID.length() > 2){
					String personName= dbApi.gprsGetPersonellName(mePersonellGUID);
					if(personName!=null && !personName.isEmpty()) {
						name=personName;
					}
				}
				if (name!= null && !name.isEmpty()){
					StringBuilder sb = new StringBuilder(indata);
					String inserString="<PersonellName>" + name + "</PersonellName>";
					logger.debug( "PersonellName "+ name);
					int offset = sb.indexOf("<AlarmNr>");
					if (offset != -1) {
						sb.insert(offset, inserString);
						indata =sb.toString();
					}

				}

				String messageHeader = createMessageHeaderToCallManager(indata);
				String totalMessage = messageHeader + indata;
				logger.debug( "<AlarmHandling> funnet." + indata);
				sendMessageToGeneralMessageHandler(totalMessage);
				messageHandled = true;
			} else			{

				if (indata.toLowerCase().contains("SenderID".toLowerCase())) {
					logger.debug( "<AlarmHandling> SenderID funnet. " + clientIDInfo() + " " + indata);

					List<String> foundIpClients = dbApi.getOnlineIPChannels();

					String messageId = XmlUtils.getValueForTag(indata, "MessageID");
				String alarmcode = XmlUtils.getValueForTag(indata, "AlarmCode");
				String alarmNumber = XmlUtils.getValueForTag(indata, "AlarmNr");
				int successCount = 0;
				for (int i = 0; i < foundIpClients.size(); i++) {
					String currentChannel = foundIpClients.get(i);
					logger.debug(
							"Ska skicka att n\ufffdgon har tagit larm till ip med kanal: "
									+ currentChannel);

					String copyOfOriginal = indata;
					String findMsgIdString = "<MessageID>" + messageId + "</MessageID>";
					String channelMessageID = dbApi.getNewMessageId();
					String newMessageIDString = "<MessageID>" + channelMessageID + "</MessageID>";
					String replacedString = copyOfOriginal.replace(findMsgIdString,
							newMessageIDString);
					String header = createMessageHeaderToIPLowestQueue(currentChannel);

					String finishedString = header + replacedString;
					logger.debug("fixad string = " + finishedString);
					if (sendMessageToGeneralMessageHandler(finishedString))
						successCount++;
					messageHandled = true;
					String xmlAssigned = createXMLForAssigningPT(meActionId, dbApi, alarmcode,
							alarmNumber);
					CommonMessaging.sendXMLToGeneralQueueHandler(xmlAssigned,
							queueApi, dbApi);

					}
				}
				}
		} else if (indata.toLowerCase().contains("<TaskMessage>".toLowerCase())) {
			logger.debug( "<TaskMessage> funnet.");
			String diffTimeSecs = XmlUtils.getValueForTag(indata, "DiffTime");
			XmlUtils.getValueForTag(indata, "ServiceID");
			dateTime = XmlUtils.getValueForTag(indata, "DateTime", 100);

			long diffTimeSecsLong = 0;
			try {
				diffTimeSecsLong = Long.parseLong(diffTimeSecs);
			} catch (NumberFormatException nfe) {
				diffTimeSecsLong = 0;
				logger.error(clientIDInfo() + ": Kunde inte l\ufffdsa v\ufffdrdet p\ufffd <DiffTime> fr\ufffdn indata. S\ufffdtter diffTime = 0 som utv\ufffdg.");
			}

			long timeNowSecs = dbApi.getCorrectedCurrentDateTimeLong();
            long adjustedNow= (timeNowSecs - diffTimeSecsLong) * 1000;
			Date d = new Date(adjustedNow);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String newDateTime = sdf.format(d);
			logger.debug(" before insert dateTime in TaskMessage "+ dateTime.length());
			if (dateTime.length() == 0) {
				logger.debug("insert dateTime in TaskMessage");
				String newDateString = "<DateTime>" + newDateTime + "</DateTime>";
				String findString = "<DateTime></DateTime>";
				indata = indata.replace(findString, newDateString);
			}

			String alarmNr = XmlUtils.getValueForTag(indata, "AlarmNr");


			logger.debug( "Ska skicka TaskMessage till en eller flera ipkanaler.");

			List<String> foundIpClients = dbApi.getOnlineIPChannels();
			logger.debug("Ska till: " + foundIpClients.size()
					+ " st ipkanaler(Sekvenserna hade " + foundIpClients.size() + " st ipclienter)");

			String messageId = XmlUtils.getValueForTag(indata, "MessageID");
			int successCount = 0;
			for (int i = 0; i < foundIpClients.size(); i++) {
				String currentChannel = foundIpClients.get(i);
				logger.debug(
						"Ska skicka taskMessage till ip med kanal: " + currentChannel);

				String copyOfOriginal = indata;
				String findMsgIdString = "<MessageID>" + messageId + "</MessageID>";
				String newMessageID = dbApi.getNewMessageId();
				String newMessageIDString = "<MessageID>" + newMessageID + "</MessageID>";
				String replacedString = copyOfOriginal.replace(findMsgIdString,
						newMessageIDString);
				String header = createMessageHeaderToIPLowestQueue(currentChannel);

				String finishedString = header + replacedString;
				logger.debug("fixad string = " + finishedString);

				if (sendMessageToGeneralMessageHandler(finishedString))
					successCount++;

			}
			if (successCount > 0 & (!GPRSCLIENT_INTERNAL_WITHOUT_IPCOM)) {

					dbApi.gprsRemoveMonitor(alarmNr);
					answerAck(indata);
					isTaskMessageAnswered = true;
					messageHandled = true;

			} else {
					answerNack(indata);
					isTaskMessageAnswered = true;
				messageHandled = true;
			}

		} else if (indata.toLowerCase().contains("<MELogoutMessage>".toLowerCase()))
			{
			answerAck(indata);
			aliveStatus = AliveStatus.DEAD;
			state = GprsClientStates.LOGGED_OUT;
				clearGcmHandling();

		} else if (indata.toLowerCase().contains("<RegisterRFID>".toLowerCase()) ){
			List<String> foundIpClients = dbApi.getOnlineIPChannels();
			logger.debug("RegisterRFID......");
			isTaskMessageAnswered=true;
			String MessageID = XmlUtils.getValueForTag(indata, "MessageID");
			String newMessageIDNumber = msgTracker.getNewMessageID(MessageID);
			indata = msgTracker.replaceMessageIDInXml(indata, MessageID, newMessageIDNumber);

			for (int i = 0; i < foundIpClients.size(); i++) {
				String currentChannel = foundIpClients.get(i);
				logger.debug( "Ska skicka RegisterRFID till ip med kanal: " + currentChannel);
				String messageHeader = createMessageHeaderToIPLowestQueue(currentChannel);
				String totalMessage = messageHeader + indata;
				sendMessageToGeneralMessageHandler(totalMessage);
				messageHandled = true;
				logger.debug("RegisterRFID......" +messageHandled);
			}

		}
		else	if (indata.toLowerCase().contains("<RegisterLockRemote>".toLowerCase()) ){
			List<String> foundIpClients = dbApi.getOnlineIPChannels();
			logger.debug("RegisterLockRemote ......");
			isTaskMessageAnswered=true;
			String MessageID = XmlUtils.getValueForTag(indata, "MessageID");
			String newMessageIDNumber = msgTracker.getNewMessageID(MessageID);
			indata = msgTracker.replaceMessageIDInXml(indata, MessageID, newMessageIDNumber);

			for (int i = 0; i < foundIpClients.size(); i++) {
				String currentChannel = foundIpClients.get(i);
				logger.debug( "Ska skicka RegisterRFID till ip med kanal: " + currentChannel);

				String messageHeader = createMessageHeaderToIPLowestQueue(currentChannel);

				String totalMessage = messageHeader + indata;

				sendMessageToGeneralMessageHandler(totalMessage);
				messageHandled = true;
				logger.debug("RegisterLockRemote ......" +messageHandled);
			}

		}
		else if (indata.toLowerCase().contains("<RegToken>".toLowerCase())){
			answerAck(indata);
			String token = XmlUtils.getValueForTag(indata, "Token");
			dbApi.updateGcmToken(meActionId, token);
			sendGcmValidMessage();

			messageHandled = true;

		}
		else if (indata.toLowerCase().contains("<PresenceMessage>".toLowerCase())) {
			answerAck(indata);
			String personnelId = XmlUtils.getValueForTag(indata, "PersonnelID");
			String presenceTime = XmlUtils.getValueForTag(indata, "PresenceTime");
			String presence = XmlUtils.getValueForTag(indata, "Presence");
			String state = XmlUtils.getValueForTag(indata, "State");
			String patientId = XmlUtils.getValueForTag(indata, "PatientId");
			String reasonId = XmlUtils.getValueForTag(indata, "Reason");
			String alarmCode = XmlUtils.getValueForTag(indata, "AlarmCode");
			String verificationMethod = XmlUtils.getValueForTag(indata, "VerificationMethod");

			int presenceState = Integer.parseInt(state);
			String alarmNr=getCurrentDateTime();

			if (presenceState == PRESENCE_STOP) {
				alarmNr = dbApi.getAlarmNrFromPresence(personnelId, patientId);
				if(alarmNr==null){
					alarmNr = getCurrentDateTime();
				}


				dbApi.deletePresence(personnelId, patientId);
			} else {
				dbApi.insertPresence(meActionId, presenceTime, presence,
						presenceState, personnelId, alarmNr, patientId, alarmCode);
			}

			try {
				String [] alarmCodes =alarmCode.split(",");
				StartPresenceRequest request = new StartPresenceRequest();
				sendAlarmIndicationAndPresence(presenceTime,Integer.parseInt(state), patientId, reasonId, alarmCodes[0],alarmNr, verificationMethod, request);
			} catch (NumberFormatException e) {
				logger.error(e);
			} catch (ParseException e) {
				logger.error(e);
			}

			messageHandled = true;
		}
		else		if (indata.toLowerCase().contains("<RegDepartment>".toLowerCase())){
			answerAck(indata);
			String department = XmlUtils.getValueForTag(indata, "Department");
			dbApi.updateDepartment(meActionId, department);


			messageHandled = true;
		}else		if (indata.toLowerCase().contains("<Registration>".toLowerCase())) {
			String eventType = XmlUtils.getValueForTag(indata, "EventType");
			if (eventType.toLowerCase().contains("ALARM_START".toLowerCase())) {

				String verificationMethod = XmlUtils.getValueForTag(indata, "Method");
				if (verificationMethod.equals("RFID")) {
					String alarmCode = XmlUtils.getValueForTag(indata, "AlarmCode");
					String personnelId = XmlUtils.getValueForTag(indata, "PersonnelID");
					String alarmNr = XmlUtils.getValueForTag(indata, "Timestamp");
					sendPersonInfoRequestToTES(alarmCode, personnelId, alarmNr);
				}
			} else if (eventType.toLowerCase().contains("ALARM_DONE".toLowerCase())) {
				String alarmNr = XmlUtils.getValueForTag(indata, "Timestamp");
				String personnelId = XmlUtils.getValueForTag(indata, "PersonnelID");

				dbApi.deletePresenceUsingAlarmNr(personnelId, alarmNr);
				dbApi.gprsRemoveMonitor(alarmNr);
			}
			messageHandled = defaultHandlePost(indata);
		}
		else {
			messageHandled = defaultHandlePost(indata);
		}

		return messageHandled;
	}

	private boolean defaultHandlePost(String indata) throws SQLException {
		boolean messageHandled = false;
		logger.debug("All other post message" );
		answerAck(indata);
		List<String> foundIpClients = dbApi.getOnlineIPChannels();

		isTaskMessageAnswered = true;
		String MessageID = XmlUtils.getValueForTag(indata, "MessageID");
		String newMessageIDNumber = msgTracker.getNewMessageID(MessageID);
		indata = msgTracker.replaceMessageIDInXml(indata, MessageID, newMessageIDNumber);


		for (String currentChannel : foundIpClients) {

			String messageHeader = createMessageHeaderToIPLowestQueue(currentChannel);
			String totalMessage = messageHeader + indata;
			sendMessageToGeneralMessageHandler(totalMessage);
			messageHandled = true;

		}
		return messageHandled;
	}

	private boolean handleRequest(String indata) throws SQLException {
		boolean messageHandled = false;
		if(indata.toLowerCase().contains("<Request>".toLowerCase())) {
			if (indata.toLowerCase().contains("<KeepAlive>".toLowerCase())) {
				answerKeepAlive(indata);
				messageHandled = true;
			} else if (indata.toLowerCase().contains("<RequestData>".toLowerCase()) &&
					indata.toLowerCase().contains("<RequestList>".toLowerCase())) {
				boolean result = true;

				String requestType = XmlUtils.getValueForTag(indata, "Type");
				if (!StringUtils.isNullOrEmpty(mePersonellGUID)) {
					logger.debug("mePersonellGUID...... " + mePersonellGUID + " requestType...... " + requestType);

					if (requestType.toLowerCase().equals("TeamList".toLowerCase())) {
						String requestValue = XmlUtils.getValueForTag(indata, "Value");
						if (!mePersonellGUID.toLowerCase().equals(requestValue.toLowerCase())) {
							result = false;
						}
					} else if (requestType.toLowerCase().equals("TESList".toLowerCase())) {
						int found = indata.toLowerCase().indexOf("PersonnelSchedule".toLowerCase());
						if (found != -1) {
							String value = XmlUtils.getValueForTag(indata, "Value", found);
							logger.debug("mvalue......" + value);
							if (!mePersonellGUID.toLowerCase().equals(value.toLowerCase())) {
								result = false;
							}
						}
					}
				}

				if("ColleaguesInfo".toLowerCase().equals(requestType.toLowerCase())){
					handleColleagusInfoRequest(indata, Integer.parseInt((dbApi.SystemParameter("60"))));
					return true;
				}
				if("AlarmLog".toLowerCase().equals(requestType.toLowerCase())){
					handleAlarmLog(indata);
					return true;
				}

				if (result) {
					String messageHeader = createMessageHeaderToIPTimeoutQuestion();
					String totalMessage = messageHeader + indata;
					sendMessageToGeneralMessageHandler(totalMessage);
				}
				else {

					String messageID= XmlUtils.getValueForTag(indata,"MessageID");
					currentMessageId = msgTracker.getOriginalMessageID(messageID);
					waitLogin_handleBadCredentials("some test not required");
				}
				messageHandled = true;
			}
			else if (indata.toLowerCase().contains("CustomerNotes".toLowerCase())) {
				String messageHeader = createMessageHeaderToIPTimeoutQuestion();
				String totalMessage = messageHeader + indata;
				sendMessageToGeneralMessageHandler(totalMessage);
				messageHandled = true;
			}
			else if (indata.toLowerCase().contains("MELoginRequest".toLowerCase())) {
				logger.debug("Handle MELoginRequest in handleRequest " );
				indata = forwardToGeneralMessageHandler(indata);
			}





		}
		return messageHandled;
	}
	private void handleAlarmLog(String indata) {
		try{
			String incomingMessageID = XmlUtils.getValueForTag(indata, "MessageID");
			int hour = 0;
			try {
				hour = Integer.parseInt(dbApi.SystemParameter("68"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			List<AlarmLogData> alarmLogList = dbApi.getAlarmLog(hour,meActionId);
			StringBuilder sb = new StringBuilder();
			sb.append("<DataResponse>");
			sb.append("<AlarmLogList>");
			logger.debug("AlarmLogList: "+ alarmLogList.size());
			for (AlarmLogData alarmLog: alarmLogList) {

				logger.debug("AlarmLogList meActionId: "+ meActionId);
				if(alarmLog.isIncludedInActionList(meActionId)) {
					boolean alarmResponded = false;
					if (alarmLog.isPhoneOnlineToHandleAlarm()) {
						if (!"".equals(alarmLog.getAlarmReceiverName())) {
							alarmResponded = true;

						} else if (alarmLog.isAlarmRevoked())
							;
						else {
							alarmResponded = false;
						}
					}
					sb.append(createXmlForAlarmLog(alarmLog, alarmResponded));
				}
			}
			sb.append("</AlarmLogList>");
			sb.append("</DataResponse>");
			String completeMessage = "<?xml version=\"1.0\"?>" + "<Response>" + "<MessageID>" + incomingMessageID + "</MessageID>" + "<DateTime>"
					+ getCurrentDateTime() + "</DateTime>" + "<Data>" + sb.toString() + "</Data>" + "</Response>";
			writeToSocket(completeMessage);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				sendErrorMessage("AlarmLog unavailable");
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
	}

	private void handleColleagusInfoRequest(String indata, int diffTime) throws SQLException {

		String incomingMessageID = XmlUtils.getValueForTag(indata, "MessageID");
		String teamId = XmlUtils.getValueForTag(indata, "Value");
			try {
				List<PresenceData> presenceDataList = dbApi.getColleaguesInfo(teamId, diffTime);
				StringBuilder colleaguesInfoListXml = new StringBuilder();
				colleaguesInfoListXml.append("<DataResponse>");
				colleaguesInfoListXml.append("<ColleaguesInfoList>");

				for (PresenceData presencedata : presenceDataList) {
					colleaguesInfoListXml.append("<ColleagueInfo>");
					colleaguesInfoListXml.append("<PersonnelCode>").append(presencedata.getPersonnelId()).append("</PersonnelCode>");
					colleaguesInfoListXml.append("<Name>").append(presencedata.getFirstName()).append(" ").append(presencedata.getLastName()).append("</Name>");
					colleaguesInfoListXml.append("<Phone>").append(presencedata.getPhoneNumber()).append("</Phone>");
					colleaguesInfoListXml.append("<Presence>").append(presencedata.getPresence()).append("</Presence>");
					colleaguesInfoListXml.append("<PresenceTime>").append(presencedata.getPresenceTime()).append("</PresenceTime>");
					colleaguesInfoListXml.append("<State>").append(presencedata.getPresenceState()).append("</State>");
					colleaguesInfoListXml.append("</ColleagueInfo>");
				}

				colleaguesInfoListXml.append("</ColleaguesInfoList>");
				colleaguesInfoListXml.append("</DataResponse>");
				String completeMessage = "<?xml version=\"1.0\"?>"
						+ "<Response>"
						+ "<MessageID>" + incomingMessageID + "</MessageID>"
						+ "<DateTime>" + getCurrentDateTime() + "</DateTime>"
						+ "<Data>" + colleaguesInfoListXml.toString() + "</Data>"
						+ "</Response>";
				writeToSocket(completeMessage);
			} catch (SQLException e) {
				e.printStackTrace();
				try {
					sendErrorMessage("ColleaguesInfo unavailable");
				} catch (Exception e2) {
					logger.error(e2);
				}
				throw e;
			}
	}


	private String debug_LimitStringLength(String input) {
		int len=(input.length() >= DEBUG_PRINT_LENGTH) ?  DEBUG_PRINT_LENGTH: input.length();
		return input.substring(0,len);
	}

	private String createXMLForAssigningPT(String ptActionId, DbApi dbApi, String alarmcode, String alarmNumber) throws SQLException {

		if(dbApi == null)
			throw new SQLException("dbApi is null");
		String xmlMessage =
				createGprsHeader(alarmcode, ptActionId, true, 30, "callmanagerId=;") +
						"<?xml version=\"1.0\"  encoding=\"utf-8\" ?>" +
								"<Post>" +
								"<MessageID>" + dbApi.getNewMessageId() + "</MessageID>" +
								"<DateTime>" + dbApi.getCurrentDateTime() + "</DateTime>" +
								"<Data>" +
								"<AlarmStatus>"+
								"<AlarmNr>" + alarmNumber + "</AlarmNr>" +
								"<AlarmCode>" + alarmcode + "</AlarmCode>" +
								"<Status>Assigned</Status>" +
								"</AlarmStatus>"+
								"</Data>"+
								"</Post>";


		return xmlMessage;
	}

	private String createGprsHeader(String alarmcode, String ptActionID,
									boolean useTimeout, long timeoutSecs, String extraHeaders) {
		String header = "((TO_TYPE=GprsClient;" + "TO_DATA="+ptActionID+";" + "FROM_TYPE="
				+ "Callmanager" + ";" + "FROM_DATA=" + alarmcode + ";"
				+ "alarmNr=" + ";" + "timeout=" + timeoutSecs + ";"
				+ "useTimeout=" + (useTimeout ? 1 : 0) + ";" + extraHeaders
				+ "))";
		return header;
	}

	public CommandResponse_resultBoolean waitLogin_handleLoginFromTES(String indata, String dateTime) throws SQLException, SttException {
		CommandResponse_resultBoolean response = new CommandResponse_resultBoolean();
		response.messageHandled=false;
		String LoginStatus ="";
		List<Integer> ipLogList = null;

		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(indata));
		Document doc;
		try {
			doc = builder.parse(inStream);
			if(!waitLogin_readBasicDatas(doc)) {

				response.messageHandled=false;
				response.result = false;

				return response;
			}
		} catch (SAXException se1) {
			logger.error(clientIDInfo() + ": SAX error +" + se1.getMessage());
			sendErrorMessage("Bad formatting of message: " + se1.getMessage());

			response.messageHandled=false;
			response.result = false;
			return response;
		} catch (IOException ie) {
			logger.error(clientIDInfo() + ": io error +" + ie.getMessage());
			sendErrorMessage("Error because: " + ie.getMessage());
			response.messageHandled=false;
			response.result = false;
			return response;
		}

		NodeList subNl = doc.getElementsByTagName("MELoginRequest");
		if (subNl.getLength() > 0) {
			logger.debug("Fick in MELoginRequest (" + indata.length() + " bytes)");

			response.messageHandled = true;
			username = getNodeText(doc, "Username");
			password = getNodeText(doc, "Password");
			protocolVersion = getNodeText(doc, "ProtocolVersion");
			meNumber = getNodeText(doc, "MENumber");
			mobileApplicationVersion = getNodeText(doc, "ApplicationVersion");


			NodeList subN2 = doc.getElementsByTagName("NfcDetected");
			if (subN2.getLength() > 0)
				NFC = true;

			if (meNumber.equalsIgnoreCase("")) {
				sendErrorMessage("Missing MENumber");
				response.result = false;
				LoginStatus ="Missing MENumber";
			}
			else {

				DbApi.GprsLoginResponse creds = dbApi.GprsClientGetID(username, password, meNumber, dateTime);
				if (creds.status == DbApi.GprsLoginStatus.OK &&
					protocolVersion.equals(PROTOCOL_VERSION)) {


					try {
						String[] app = mobileApplicationVersion.split("\\.");
						int major = Integer.parseInt(app[0]);
						int minor = Integer.parseInt(app[1]);
						if (major == 3 && minor < 9) {
							returnLoginResponse("BadProtocolVersion", NFC);
							state = GprsClientStates.STARTUP_OR_RUNTIME_PROBLEM;
							aliveStatus = AliveStatus.DEAD;
							response.result = false;
							LoginStatus = "BadProtocolVersion";
							return response;
						}
					}
					catch (Exception e)
					{
						logger.warn("login exception", e);
					}

					meActionId = creds.actionID;
					logger.info(clientIDInfo()+": Credentials ok");
					if (!meActionId.equals("")) {
						msgFunctions.setHeaderInfo(Header.Type.Gprs, String.valueOf(meActionId));
						mePersonellGUID = dbApi.gprsGetPersonellGUID(username);
						dbApi.updatePresenceWithActionID(mePersonellGUID, meActionId);
						logger.info(clientIDInfo()+": RUN gprsTesClientTryLogin");
						dbApi.gprsTesClientTryLogin(meActionId, mobileApplicationVersion, username);
						readyToSend = 1;
						state = GprsClientStates.LOGGED_IN;

						aliveStatus = AliveStatus.READY;
						LoginStatus ="Accepted";

						if (dbApi.SystemParameter("28").contains("true") == true) {

							logger.debug("Send logged on message to ipcom");


						}

						response.result = true;

					} else {
						returnLoginResponse("BadPhoneNumber", NFC);
						state = GprsClientStates.STARTUP_OR_RUNTIME_PROBLEM;
						aliveStatus = AliveStatus.DEAD;
						response.result = false;
						LoginStatus ="BadPhoneNumber";
					}
				} else {

					if (!protocolVersion.equals(PROTOCOL_VERSION)) {

						waitLogin_handleWrongProtocolVersion(indata);
						response.result = false;
					}
					else {
						waitLogin_handleBadCredentials(indata);
						response.result = false;
						LoginStatus ="handleBadCredentials";
					}
			}
				logger.trace("Incoming GPRS login " +
						" Date " + getCurrentDateTime() +
						" UserName " + username +
						" LoginStatus " + LoginStatus );
		}
	}

		return response;
	}


	private void sendGcmValidMessage() {
		Map<String, String> payload = new HashMap<>();
		payload.put("message", "GcmValid");

		sendMessage(payload);

	}


	private void sendGcmKeepAliveRequestMessage() {
		Map<String, String> payload = new HashMap<>();
		payload.put("message", "KeepAliveRequest");

		sendMessage(payload);
	}


	public void sendGcmAlarmNotificationToPhone() {
		Map<String, String> payload = new HashMap<>();
		payload.put("message", "Alarm");

		sendMessage(payload);
	}

	public boolean hasValidGcmToken() {
		return dbApi.isGcmValid(meActionId);

	}

	private void sendMessage(Map<String, String> payload) {
	}

	private void clearGcmHandling() {
		dbApi.setGcmTokenValid(meActionId, false);
		dbApi.updateGcmKeepAlive(meActionId, false);
		scheduleKeepAlive = false;
	}


	private void sendAlarmIndicationAndPresence(String presenceTime, int state, String serverId, String reasonId, String alarmCode, String alarmNr, String verificationMethod, StartPresenceRequest request) throws SQLException, ParseException {
		logger.debug("alarmCode from presence = " + alarmCode);
		if (alarmCode != null && alarmCode.length() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String alarmType = null;
			Date date = sdf.parse(presenceTime);
			long time = date.getTime() + 1000;
			Date formatedDate = new Date(time);
			String formateTimeString = sdf.format(formatedDate);

			if (state == PRESENCE_START) {
				alarmType = "31";
				int genaralAlarmType = 6;
				sendAlarmAndLineMessage(presenceTime, alarmCode, alarmNr, alarmType, genaralAlarmType, formateTimeString);
			} else {
				alarmType = "33";
				int genaralAlarmType = 7;
				sendAlarmAndLineMessage(presenceTime, alarmCode, alarmNr, alarmType, genaralAlarmType, formateTimeString);
				sendAlarmTaskMessage(alarmCode, alarmNr, alarmType, reasonId, formateTimeString, verificationMethod);
			}
		}

	}


	private void sendAlarmAndLineMessage(String presenceTime, String alarmCode, String alarmNr, String alarmType, int genaralAlarmType, String formateTimeString) throws SQLException {
		String alarmMessage = createlAlarmMessage(alarmType, genaralAlarmType, alarmCode, alarmNr);
		sendAlarmMessage(alarmMessage, alarmCode, alarmNr, presenceTime);
		sendLineMessage(alarmCode, formateTimeString, "Accepted");
	}


	private void sendAlarmMessage(String alarmMessage, String alarmCode, String alarmNr, String date) throws SQLException {
		List<String> foundIpClients = dbApi.getOnlineIPChannels();
		for (int i = 0; i < foundIpClients.size(); i++) {
			String currentChannel = foundIpClients.get(i);
			String messageToSend = attachMessagingFrame(currentChannel, alarmCode, alarmNr, dbApi.getNewMessageId(), alarmMessage, 1, date);

			sendMessageToGeneralMessageHandler(messageToSend);
		}
	}


	private String createlAlarmMessage(String alarmType, int generalAlarmType, String alarmCode, String alarmNr) throws SQLException {
		logger.debug("createNormalAlarmMessage");
		String alarmMessage = "<AlarmMessage>"
				+ "<Protocol>STT_DTMF</Protocol>"
				+ "<AlarmCode>" + alarmCode + "</AlarmCode>"
				+ "<AlarmNr>" + alarmNr + "</AlarmNr>"
				+ "<AlarmType>" + alarmType + "</AlarmType>"
				+ "<RowRecordAlarmType>" + generalAlarmType + "</RowRecordAlarmType>"
				+ "<AlarmTypeDescription></AlarmTypeDescription>"
				+ "<LineNo></LineNo>"
				+ "<OperatorNo></OperatorNo>"
				+ "<PersonnelName>" + username + "</PersonnelName>"
				+ "<PhoneNo></PhoneNo>"
				+ "</AlarmMessage>";
		return alarmMessage;
	}


	private String attachMessagingFrame(String currentChannel, String alarmCode, String alarmNr, String newMessageId, String alarmMessage, int alarmPrio, String date) throws SQLException {
		String output = Header.Builder().to(Header.Type.IP, currentChannel).from(Header.Type.CallManager, alarmCode).alarmNumber(alarmNr).noTimeout().priority(alarmPrio).build()

					  + "<?xml version=\"1.0\"?>"
					  + "<Post>"
					  + "<MessageID>"
					  + newMessageId
					  + "</MessageID>"
					  + "<DateTime>"
					  + date
					  + "</DateTime>"
					  + "<Data>"
					  + alarmMessage
					  + "</Data>"
					  + "</Post>";
		return output;
	}


	private String createActionMessage(String alarmCode, String reqType, String alarmNr, String reasonId, String time) throws ParseException {
		logger.debug("GPRSCLIENT createActionMessage(), protocol = STT_DTMF");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = sdf.parse(time);
		String alarmMessage = "<ActionMessage>"
				+ "<Protocol>STT_DTMF</Protocol>"
				+ "<PersonKey>"
				+ "<AlarmCode>" + alarmCode + "</AlarmCode>"
				+ "</PersonKey>"
				+ "<AlarmNr>" + alarmNr + "</AlarmNr>"
				+ "<RegType>" + reqType + "</RegType>"
				+ "<PersonnelID></PersonnelID>"
				+ "<PersonnelCode>" + mePersonellGUID + "</PersonnelCode>"
				+ "<ActionCode></ActionCode>"
				+ "<RelativeTime>" + date.getTime() + "</RelativeTime>"
				+ "<AdjustedTime>" + date.getTime() + "</AdjustedTime>"
				+ "<AdjustedDateTime>" + time + "</AdjustedDateTime>"
				+ "<RegistrationMethod>RFID</RegistrationMethod>"
				+ "<PresenceVerified>true</PresenceVerified>"
				+ "<PresenceVerificationId></PresenceVerificationId>"
				+ "</ActionMessage>";

		return alarmMessage;
	}


	private void sendAlarmTaskMessage(String alarmCode, String alarmNr, String reqType, String reasonId, String presenceTime, String verificationMethod) throws SQLException {
		String header = "<MessageID>" + dbApi.getNewMessageId() + "</MessageID>"
				+ "<DateTime>" + getCurrentDateTime() + "</DateTime>"
				+ "<PersonnelID>" + mePersonellGUID + "</PersonnelID>";

		if (verificationMethod.equals("Manual")) {
			verificationMethod = "";
		}

		String taskMessage = "<TaskMessage>"
				+ "<PersonKey>"
				+ "<AlarmCode>" + alarmCode + "</AlarmCode>"
				+ "</PersonKey>"
				+ "<AlarmNr>" + alarmNr + "</AlarmNr>"
				+ "<RegType></RegType>"
				+ "<PersonnelID>" + mePersonellGUID + "</PersonnelID>"
				+ "<PersonnelName>" + username + "</PersonnelName>"
				+ "<AlarmReasonID>" + reasonId + "</AlarmReasonID>"
				+ "<DateTime>" + presenceTime + "</DateTime>"
				+ "<DiffTime>0</DiffTime>"
				+ "<PresenceVerificationMethod>" + verificationMethod + "</PresenceVerificationMethod>"
				+ "</TaskMessage>";

		String message = "<?xml version=\"1.0\"?><Post>" + header +"<Data>" + taskMessage + "</Data></Post>";

		List<String> foundIpClients = dbApi.getOnlineIPChannels();
		queueToIpClients(message, foundIpClients);
	}


	private void queueToIpClients(String message, List<String> foundIpClients) throws SQLException {
		for (String currentChannel : foundIpClients) {
			String headerIp = createMessageHeaderToIPLowestQueue(currentChannel);
			String finishedString = headerIp + message;
			logger.debug("fixad string = " + finishedString);
			sendMessageToGeneralMessageHandler(finishedString);
		}
	}


	private void sendLineMessage(String alarmCode, String presenceTime, String lineStatus) throws SQLException {
	}

	private void sendPersonInfoRequestToTES(String alarmCode, String personnelId, String alarmNr) throws SQLException {

		TESRest tesRest = REST.getInstance(dbApi.con);

		if (tesRest != null) {
			RestUtil.INSTANCE.enqueue(tesRest.personInfoByAlarmCode(personnelId,alarmCode), new Callback<PersonInfo>() {
				@Override
				public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
					PersonInfo personInfo = response.body();
					if (personInfo == null) {
						logger.error("Failed getting person info by alarm code, status " + response.code());
						return;
					}
					try {
						String name= String.format("%s %s",personInfo.getFirstName(),personInfo.getLastName());
						dbApi.insertPresence(meActionId, dbApi.getCorrectedCurrentDateTime(), name, PRESENCE_START, personnelId, alarmNr, personInfo.getId(), alarmCode);
					} catch (SQLException e) {
						logger.error(e);
					}
				}

				@Override
				public void onFailure(Call<PersonInfo> call, Throwable t) {
					logger.error("Failed getting person info by alarm code", t);
				}
			});
		} else {
			logger.error("TESRest is null");
		}

	}



	public boolean waitPresenceInfoReceived(String messageId, String patientId, String presence) throws SQLException {
		PersonRequest personRequest = personRequestList.getPersonRequest(messageId);
		if (personRequest!=null){

			dbApi.insertPresence(meActionId, dbApi.getCorrectedCurrentDateTime(), presence, PRESENCE_START, personRequest.getPersonnelId(), personRequest.getAlarmNr(), patientId, personRequest.getAlarmCode());
			return true;
		}

		return false;

	}

	private String createXmlForAlarmLog(AlarmLogData alarmLog, boolean alarmResponded) {
		StringBuilder sb = new StringBuilder();
		String alarmTypeName =dbApi.getAlarmTypeName(alarmLog.getAlarmType(),LANGUAGE_ID);
		sb.append("<AlarmLog>");
		sb.append("<AlarmSerialNumber>").append(alarmLog.getAlarmSerialNumber()).append("</AlarmSerialNumber>");
		sb.append("<AlarmCode>").append(alarmLog.getAlarmCode()).append("</AlarmCode>");
		if(alarmTypeName!=null){
			sb.append("<AlarmType>").append(alarmTypeName).append("</AlarmType>");
		}

		sb.append("<CareTaker>").append(alarmLog.getAlarmCareTaker()).append("</CareTaker>");
		sb.append("<AlarmReceivedTime>").append(alarmLog.getAlarmRecivedTime()).append("</AlarmReceivedTime>");
		if(alarmResponded) {
			sb.append("<AlarmHandled>").append("true").append("</AlarmHandled>");
			sb.append("<AlarmRespondedTime>").append(alarmLog.getAlarmRespondedTime()).append("</AlarmRespondedTime>");
			sb.append("<AlarmRespondedName>").append(alarmLog.getAlarmReceiverName()).append("</AlarmRespondedName>");
		}else{
			sb.append("<AlarmHandled>").append("false").append("</AlarmHandled>");
		}
		sb.append("</AlarmLog>");
			return sb.toString();
	}
}
