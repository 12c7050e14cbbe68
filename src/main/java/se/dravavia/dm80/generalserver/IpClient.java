/*
 * Serves one accepted TCP connection from a remote IP peer. It requires a LoginRequest whose
 * credentials are checked in the database, then relays traffic in both directions. Other threads
 * hand outgoing messages to postMessage, which puts them on a synchronized list gated by the
 * readyToSend flag. handleLoggedIn sends them one at a time, tracks the expected reply by
 * MessageID and posts a timeout message if none arrives. Incoming data is dispatched by
 * case-insensitive tag substrings, and most of it is renumbered and forwarded to the general
 * handler's persistent queue. run drives the state loop in doWork until shutdownClient clears
 * runningFlag, then releases the socket, database and queue.
 */
package se.dravavia.dm80.generalserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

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

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.queue.Header;
import se.dravavia.dm80.common.queue.MessageInfo;
import se.dravavia.dm80.common.sttSocketReader;
import se.dravavia.dm80.common.utility.Base64;
import se.dravavia.dm80.common.utility.XmlUtils;
import se.dravavia.dm80.common.watchdog.BaseClient;
import se.dravavia.dm80.generalserver.ipclient.IpSettings;

/**
 * Acts both as the Runnable executed on this connection's own thread and as an object that
 * supervising threads call through postMessage, directSend, isAlive, isMaster and shutdownClient;
 * the BaseClient name is "IpClient-" followed by the peer address.
 */
public class IpClient extends BaseClient implements Runnable
{
	/**
	 * Reconnect budget in seconds passed to MessageCommon.verifyDbApiConnection when an
	 * SQLException escapes one step of the main loop.
	 */
	private int MAX_DBAPI_RECONNECT_TIME_SECS = 30;
	/**
	 * Cap on how many characters of a message debug_LimitStringLength lets into debug logs.
	 */
	private final static int DEBUG_PRINT_LENGTH = 2000;
	/**
	 * Read buffer size handed to sttSocketReader; 11534336 is 11 * 1024 * 1024 bytes.
	 */
	private final static int SOCKET_BUFFERSIZE = 11534336;
	/**
	 * Milliseconds between reportStatus calls while logged in; compared against startTime.
	 */
	private static final int REPORT_TIME_OUT = 5*1000;
	/**
	 * Reset after each status report, so after the first report it holds the time of the last
	 * report rather than the start time.
	 */
	private long startTime;
	private String ipAddress;
	/**
	 * Persistent queue that receives forwarded responses, acks, alarms and timeout messages
	 * through queueApi.
	 */
	private final static String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";
	private final static String PROTOCOL_VERSION= "1";
	
	/**
	 * Read by supervisors through isAlive: STARTING until login, READY after an accepted login,
	 * LOGGED_OUT after a logout and DEAD after a timeout, error, failed login or shutdown.
	 */
	public enum AliveStatus { DEAD, LOGGED_OUT, READY, STARTING };
	private AliveStatus aliveStatus;
	
	private int authorityLevel;
	private DocumentBuilder builder;
	private int channelNumber;
	private final SttCipher cipher = new SttCipher();
	Socket comSocket;
	private String currentMessageId;
	private String currentMessageIncomingDateTime;
	private DbApi dbApi;
	private final String dbPassword = "CHANGE_ME";
	private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	private final String dbUser = "sttdbuser";
	private DocumentBuilderFactory domFactory;
	/**
	 * Shared with threads calling postMessage; every access in this class synchronizes on the list
	 * itself.
	 */
	List<String> incomingMessagesFromGeneralMessageServer;
	/**
	 * This field and the two below are read from IpSettings in the constructor and passed to
	 * registerHackingAttempt when credentials are rejected.
	 */
	private final int IPCLIENT_blockTimeSeconds;
	private final int IPCLIENT_detectHackerTimeSpanSeconds;
	private final int IPCLIENT_maxHackAttempts;
	private int IPCLIENT_maxResponseTimeoutSecs;
	private int IPCLIENT_maxConnectionTimeoutSecs;
	private boolean RestartFlag;
	String lastSentMessageId;
	String description;
	/**
	 * Updated whenever the socket reader returns non-empty data; doWork marks the line dead once
	 * more than keepAliveIntervalSecs pass without an update.
	 */
	private long lastTimeGotData;
	private final SttLogger logger;
	private String password;
	private PersistantQueueApi queueApi;
	/**
	 * Hand-off flag, 1 meaning free and 0 meaning busy. postMessage and directSend set it to 0,
	 * releaseSendLock sets it to 1, and doWork holds it at 0 until login succeeds.
	 */
	int readyToSend;
	private volatile boolean runningFlag;
	/**
	 * Start of the response timer that checkIfTimeout compares against messageTimeoutSecs.
	 */
	long sentMessageAtTime;
	String reasonMessageId;
	sttSocketReader socketReader;

	InputStream streamIn;
	OutputStream streamOut;
	byte tcpBufToSaveToNextTime[];
	MessageFunctions messageFunctions;
	MessageTracker msgTracker;
	/**
	 * 1 while a reply to lastSentMessageId is awaited; tryResetTimeout clears it on a matching
	 * reply and checkIfTimeout clears it on expiry.
	 */
	int timeoutActive;
	private Transformer transformer;
	private TransformerFactory transformerFactory;
	private String version;
	boolean signalSendReasonList;

	/*
	 * Flow-of-control for our pseudo-statemachine.
	 */
	private IpClientStates state;
	/**
	 * Keep-alive window in seconds; the LoginRequest's KeepAliveInterval element replaces the
	 * default of 60.
	 */
	private int keepAliveIntervalSecs;
	/**
	 * Per-message reply window in seconds, set in handleLoggedIn from the message's own timeout or
	 * from the configured maximum.
	 */
	private int messageTimeoutSecs;

	/**
	 * WAIT_LOGIN_REQUEST and LOGGED_IN do real work. The other states only sleep inside doWork's
	 * loop, which leaves only when shutdownClient clears runningFlag.
	 */
	enum IpClientStates
	{
		LOGGED_IN, LOGOUT, TIMEOUT_NODATA_LINE_DEAD, WAIT_LOGIN_REQUEST, FATAL_ERROR
	};

	enum MessageType
	{
		ActionMessage, LastAlarm, LastVisit, LineMessage, LoginRequest, NextVisit, PersonInfo
	};

	/**
	 * Reads the IP settings, then prepares the socket streams, the XML parser and transformer, the
	 * database connection, the message-ID tracker and the queue API. On any failure it frees what
	 * exists and throws SttException. channelNumber is still 0 here, so error logs from the
	 * constructor show channel 0.
	 */
	public IpClient(Socket s, String ipAddress) throws SttException
	{
		super(IpClient.class.getSimpleName()+"-"+ipAddress);
		this.ipAddress=ipAddress;
		logger = SttLogger.getLogger(IpClient.class);

		messageFunctions = new MessageFunctions();
		this.signalSendReasonList = false;

		IpSettings settings = IpSettings.getInstance();
		IPCLIENT_maxResponseTimeoutSecs = settings.get(IpSettings.IpInt.MaxResponseTimeoutSecs);
		IPCLIENT_maxConnectionTimeoutSecs = settings.get(IpSettings.IpInt.MaxConnectionTimeoutSecs);
		IPCLIENT_detectHackerTimeSpanSeconds = settings.get(IpSettings.IpInt.DetectHackerTimeSpanSecs);
		IPCLIENT_maxHackAttempts = settings.get(IpSettings.IpInt.MaxHackAttempts);
		IPCLIENT_blockTimeSeconds = settings.get(IpSettings.IpInt.BlockTimeSecs);

		logger.trace("Start parameters:");
		logger.trace("IPCLIENT_maxConnectionTimeoutSecs = " + IPCLIENT_maxConnectionTimeoutSecs);
		logger.trace("IPCLIENT_maxTimeoutSecs = " + IPCLIENT_maxResponseTimeoutSecs);
		logger.trace("IPCLIENT_detectHackerTimeSpanSeconds = " + IPCLIENT_detectHackerTimeSpanSeconds);
		logger.trace("IPCLIENT_maxHackAttempts = " + IPCLIENT_maxHackAttempts);
		logger.trace("IPCLIENT_blockTimeSeconds = " + IPCLIENT_blockTimeSeconds);

		sentMessageAtTime = System.currentTimeMillis();
		timeoutActive = 0;
		keepAliveIntervalSecs = 60; // Default until the login request sets it.
		// Sets readyToSend to 1, but doWork sets it back to 0 before the loop starts, so
		// postMessage refuses messages until login succeeds.
		releaseSendLock();
		tcpBufToSaveToNextTime = new byte[0];
		aliveStatus=AliveStatus.STARTING;
		startTime = System.currentTimeMillis();

		try
		{
			incomingMessagesFromGeneralMessageServer = new LinkedList<String>();
			comSocket = s;
			comSocket.setSendBufferSize(100000);
			comSocket.setKeepAlive(true);
			
			streamIn = comSocket.getInputStream();
			streamOut = comSocket.getOutputStream();			

			domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			// With this parser feature set, any incoming XML that carries a DOCTYPE declaration
			// fails to parse and takes the SAXException path in handleLoginIndata.
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			builder = domFactory.newDocumentBuilder();
			transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
			// Tracker that renumbers incoming Request and Post message IDs and maps them back to
			// the original IDs when completed replies are sent out.
			msgTracker = new MessageTracker(logger, 100, dbApi);
			queueApi = new PersistantQueueApi(logger, dbApi);
			
		}
		catch (ParserConfigurationException pe)
		{
			logger.error("Channel: " + channelNumber + " XML-parser error:" + pe.getMessage());
			freeResources();
			throw new SttException("Error pga:" + pe.getMessage());
		}
		catch (TransformerConfigurationException tce)
		{
			logger.error("Channel: " + channelNumber + " XML-transformer error:" + tce.getMessage());
			freeResources();
			throw new SttException("Error pga:" + tce.getMessage());
		}
		catch (SQLException e)
		{
			logger.error("Mysql-relaterat problem pga: " + e.getMessage());
			freeResources();
			throw new SttException("Error pga:" + e.getMessage());
		}
		catch (IOException ioe)
		{
			freeResources();
			throw new SttException("Error pga:" + ioe.getMessage());
		}
	}

	/**
	 * Echoes the incoming MessageID in an Ack that carries the database-corrected time;
	 * getCurrentDateTime needs dbApi, so a database failure surfaces as SQLException to the
	 * caller.
	 */
	private void answerAck(String indata) throws SQLException
	{
		logger.debug("Channel: " + channelNumber + " besvarar POST med en ACK");
		String incomingMessageId = XmlUtils.getValueForTag(indata, "MessageID");
		String xmlMessage = "<?xml version=\"1.0\"?><Ack><MessageID>" + incomingMessageId + "</MessageID><DateTime>" + getCurrentDateTime() + "</DateTime></Ack>";
		writeToSocket(xmlMessage);
	}

	private void answerNack(String indata) throws SQLException
	{
		logger.debug("Channel: " + channelNumber + " besvarar POST med en NACK");
		String incomingMessageId = XmlUtils.getValueForTag(indata, "MessageID");
		String xmlMessage = "<?xml version=\"1.0\"?><Nack><MessageID>" + incomingMessageId + "</MessageID><DateTime>"
				+ getCurrentDateTime() + "</DateTime></Nack>";
		writeToSocket(xmlMessage);
	}

	/**
	 * Answers a KeepAlive Request with a Response that repeats the request's MessageID and
	 * contains an empty KeepAlive element; it is used both before and after login.
	 */
	private void answerKeepAlive(String indata) throws SQLException
	{
		logger.debug("Channel: " + channelNumber + " got keepalive");

		// Send Keep-Alive response
		String incomingMessageId = XmlUtils.getValueForTag(indata, "MessageID");
		String xmlMessage = "<?xml version=\"1.0\"?><Response><MessageID>" + incomingMessageId + "</MessageID><DateTime>"
				+ getCurrentDateTime() + "</DateTime><Data><KeepAlive></KeepAlive></Data></Response>";
		writeToSocket(xmlMessage);
	}

	/**
	 * Runs at the end of doWork and again in run's finally block, so the null checks make the
	 * second call skip parts already shut down. An IOException from closing the socket is ignored.
	 */
	private void freeResources()
	{
		logger.debug("Channel: " + channelNumber + " is freeing up resources/closing down!");
		try
		{
			comSocket.close();
		}
		catch (IOException e1)
		{
			// Oh well, we tried :-)
		}
		if (dbApi != null)
		{
			dbApi.shutdown();
		}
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
		messageFunctions = null;
	}

	public int getChannelNumber()
	{
		return channelNumber;
	}

	/**
	 * Every reply timestamp comes from the database's corrected clock rather than the local clock,
	 * so replies cannot be built while the database is unreachable.
	 */
	private String getCurrentDateTime() throws SQLException
	{	
		return dbApi.getCorrectedCurrentDateTime();
	}

	public AliveStatus isAlive()
	{
		return aliveStatus;
	}
	
	/**
	 * True for any authority level above 1; login logs level 2 as master and level 1 as log-only.
	 */
	public boolean isMaster()
	{
		return authorityLevel > 1;
	}

	/*
	 * Returns true if message was accepted (ready to receive)
	 */
	public boolean postMessage(String message)
	{
		// Accepts exactly one message per hand-off. A successful add sets the flag to 0, and
		// nothing more is accepted until releaseSendLock runs, for example when handleLoggedIn
		// finishes a completed-cycle message or one without an ID.
		if (this.readyToSend == 1)
		{
			synchronized (incomingMessagesFromGeneralMessageServer)
			{
				incomingMessagesFromGeneralMessageServer.add(message);
				logger.debug("Channel: " + channelNumber
						+ " Message posted to COM_IPs private queue, count in queue is now: "
						+ incomingMessagesFromGeneralMessageServer.size());
				
				this.readyToSend = 0;
			}
			
			return true;
		} 
		else
		{
			logger.debug("Channel: " + channelNumber
					+ " ERROR: Attempted to post message to queue when queue is full!");
			return false;
		}
	}

	/**
	 * Synchronous exchange that bypasses the queue. It returns "" at once when the channel is
	 * busy. Otherwise it marks the channel busy, writes the message, and returns whatever the
	 * socket reader yields for waitForData(1500), or "" on SttException. The finally block marks
	 * the channel free again in every case.
	 */
	public String directSend(String message) 
	{
		if(this.readyToSend == 0)
		{
			return "";
		}
		
		this.readyToSend = 0; // Set to busy
		this.writeToSocket(message);
		
		try
		{
			logger.debug("directSend to IP Com");
			return socketReader.waitForData(1500);
		} catch (SttException e)
		{
			logger.error("directSend", e);
		} finally
		{
			readyToSend = 1;
		}
		
		return "";
	}
	/*
	 * To see if channel is free to send a message
	 */
	public boolean readyToSend()
	{
		return this.readyToSend == 1;
	}

	/*
	 * Marks the channel as free to send
	 */
	public void releaseSendLock()
	{
		this.readyToSend = 1;	
	}

	/**
	 * Builds a Response/Data/LoginResponse/Status document with the MessageID of the most recently
	 * parsed login message. Transformer or DOM failures move the client to FATAL_ERROR and DEAD
	 * and return false, so handleLoginIndata does not enter LOGGED_IN.
	 */
	private boolean returnLoginResponse(String statusTxt) throws SQLException
	{
		boolean success = true;

		/***
		 * Sends a login response that contains MessageID and status of the login
		 */

		try
		{
			Document outDoc = builder.newDocument();
			Element rootElement = outDoc.createElement("Response");
			outDoc.appendChild(rootElement);

			Element em = outDoc.createElement("MessageID");
			em.appendChild(outDoc.createTextNode(currentMessageId));
			rootElement.appendChild(em);

			em = outDoc.createElement("DateTime");
			em.appendChild(outDoc.createTextNode(getCurrentDateTime()));

			rootElement.appendChild(em);

			Element dataElement = outDoc.createElement("Data");
			rootElement.appendChild(dataElement);
			Element responseElement = outDoc.createElement("LoginResponse");
			dataElement.appendChild(responseElement);
			Element status = outDoc.createElement("Status");
			status.appendChild(outDoc.createTextNode(statusTxt));
			
			responseElement.appendChild(status);
			Element protocol = outDoc.createElement("Status");
			protocol.appendChild(outDoc.createTextNode(PROTOCOL_VERSION));
			responseElement.appendChild(status);
			
			StringWriter stringWriter = new StringWriter();
			DOMSource source = new DOMSource(outDoc);
			StreamResult result = new StreamResult(stringWriter);
			transformer.transform(source, result);
			writeToSocket(result.getWriter().toString());
		}
		catch (TransformerException te)
		{
			logger.error("Channel: " + channelNumber + " TransformerException: " + te.getMessage());
			state = IpClientStates.FATAL_ERROR;
			aliveStatus = AliveStatus.DEAD;
			success = false;
		}
		catch (DOMException de)
		{
			logger.error("Channel: " + channelNumber + " DOMException: " + de.getMessage());
			state = IpClientStates.FATAL_ERROR;
			aliveStatus = AliveStatus.DEAD;
			success = false;
		}
		return success;	
	}

	/*
	 * Runs the client loop and frees resources when it ends
	 */
	public void run()
	{
		try {
			this.doWork();
		} catch (Exception e) {
			logger.error(e);
		} finally {
			freeResources();
		}
	}
	/**
	 * Starts the socket reader thread, then loops once per step until runningFlag is cleared. Each
	 * pass first checks the keep-alive window. For example, with a 60 s interval and the last data
	 * at time T, the line is marked dead at any pass after T + 60000 ms.
	 */
	private void doWork() throws Exception
	{
		
		socketReader = new sttSocketReader(logger, streamIn, SOCKET_BUFFERSIZE);  
		new Thread(socketReader).start();
		
		runningFlag = true;
		state = IpClientStates.WAIT_LOGIN_REQUEST;
		// Keeps postMessage refusing messages until an accepted login sets the flag to 1.
		readyToSend = 0;
		lastTimeGotData = System.currentTimeMillis();

		while (this.runningFlag)
		{
			// Skipped once the line is dead, so the timeout is logged once and the state is not
			// reset on every pass.
			if (this.state != IpClientStates.TIMEOUT_NODATA_LINE_DEAD)
			{
				if ((System.currentTimeMillis() > lastTimeGotData
						+ (keepAliveIntervalSecs * 1000)))
				{
					logger.debug("Channel: " + this.channelNumber
							+ " KEEP-ALIVE-TIMEOUT: waited " + keepAliveIntervalSecs + " sec for COM-IP.");
					
					this.aliveStatus = AliveStatus.DEAD;
					
					logger.debug("Channel " + this.channelNumber
							+ " waiting for IpQueueHandler to detect our changed status "
							+ "(DEAD).");
					
					this.state = IpClientStates.TIMEOUT_NODATA_LINE_DEAD;
				}
			}
			try 
			{
				switch(state)
				{
				case TIMEOUT_NODATA_LINE_DEAD:
				{
					logger.warn("Channel: " + this.channelNumber
							+ " is TIMEOUT_NODATA_LINE_DEAD, waiting to be killed..");
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException ie)
					{
					}
					break;
				}
				case FATAL_ERROR:
				{
					logger.warn("Channel: " + this.channelNumber
							+ " Shutting down client...");
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException ie)
					{
					}
					break;
				}
				case WAIT_LOGIN_REQUEST:
				{
					this.handleLoginAttempt();
					break;
				}
				case LOGGED_IN:
				{
					// Calls reportStatus at most every 5000 ms of logged-in looping and then
					// restarts the interval.
					if(System.currentTimeMillis()-startTime>REPORT_TIME_OUT)
					{
						reportStatus();
						startTime = System.currentTimeMillis();;
					}
					this.handleLoggedIn();
					break;
				}
				case LOGOUT:
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException ie)
					{
					}
					break;
				}
				} 
			}
			catch (SQLException se1)
			{
				logger.error("Ip channel: " + this.channelNumber
						+ " has SQL problem: " + se1.getMessage());

				// An SQLException from any state handler lands here. The connection is re-verified
				// within MAX_DBAPI_RECONNECT_TIME_SECS, and a null result parks the client in
				// FATAL_ERROR with status DEAD.
				this.dbApi = MessageCommon.verifyDbApiConnection(true,
						MAX_DBAPI_RECONNECT_TIME_SECS, this.dbApi, this.dbUrl,
						this.dbUser, this.dbPassword, this.logger);

				if (this.dbApi == null)
				{
					logger.error("Couldn't not reconnect database after "
							+ MAX_DBAPI_RECONNECT_TIME_SECS + " secs retrying");
					state = IpClientStates.FATAL_ERROR;
					aliveStatus = AliveStatus.DEAD;
				}
			}
		}
		// Normal loop exit, reached after shutdownClient; run's finally calls freeResources again.
		this.freeResources();
	}

	/**
	 * Waits for one chunk of data with argument 1000 and sleeps 1 ms on an empty result to avoid
	 * spinning. An SttException from the reader marks the line dead, and the empty string then
	 * passed on makes handleLoginIndata do nothing.
	 */
	private void handleLoginAttempt() throws SQLException
	{
		String indata = "";
		
		try
		{
			indata = socketReader.waitForData(1000);

			if (!indata.equalsIgnoreCase(""))
			{
				this.lastTimeGotData = System.currentTimeMillis();
			}
			else
			{
				try
				{
					Thread.sleep(1);
				}
				catch(InterruptedException ie)
				{
				}
			}
			
		} catch (SttException e)
		{
			indata = "";
			logger.warn("Channel: " + this.channelNumber
					+ " has problems: " + e.getMessage() +
					". Waiting to die, com needs to reconnect", e);
			
			this.aliveStatus=AliveStatus.DEAD;
			
			this.state = IpClientStates.TIMEOUT_NODATA_LINE_DEAD;
	
		}
		
		this.handleLoginIndata(indata); 	
	}

	/**
	 * Before login, a KeepAlive Request is answered directly. Everything else is parsed as XML: a
	 * parse failure sends an Error reply, a LoginRequest is authenticated, and any other
	 * well-formed document is refused as an illegal command.
	 */
	private void handleLoginIndata(String indata) throws SQLException
	{
		if (indata.length() > 0)
		{
			logger.debug("Channel: " + this.channelNumber
					+ " received data from COM-IP! ---->" + indata);
		}

		boolean commandHandled = false;

		if (indata.length() > 0)
		{
			// Both sides are lower-cased, so the tag match ignores case; "<Request>" becomes
			// "<request>".
			if (indata.toLowerCase().contains(
					"<Request>".toLowerCase()))
			{
				logger.debug("Channel: " + this.channelNumber
						+ " fick in request");

				if (indata.toLowerCase().contains(
						"<KeepAlive>".toLowerCase()))
				{
					this.answerKeepAlive(indata);
					commandHandled = true;
				}
			}

			if (!commandHandled)
			{
				Document doc = null;
				boolean decodeSuccess = false;

				try
				{
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(indata));

					doc = this.builder.parse(inStream);

					decodeSuccess = true;

				}
				catch (SAXException se1)
				{
					logger.error("Channel: " + this.channelNumber
							+ " SAX error +", se1);
					this.sendErrorMessage("Bad formatting of message: "
							+ se1.getMessage());

				}
				catch (IOException ie)
				{
					logger.error("Channel: " + this.channelNumber
							+ " io error +", ie);
					this.sendErrorMessage("Error because: " + ie.getMessage());

				}
				if (decodeSuccess)
				{
					NodeList nl2 = doc.getElementsByTagName("MessageID");
					if (nl2.getLength() > 0)
					{
						// Kept in currentMessageId so that returnLoginResponse can echo it in the
						// LoginResponse.
						currentMessageId = nl2.item(0).getTextContent();
						logger.trace("MessageID=" + currentMessageId);
					}

					nl2 = doc.getElementsByTagName("DateTime");
					if (nl2.getLength() > 0)
					{
						currentMessageIncomingDateTime = nl2.item(0)
								.getTextContent();
						logger.trace("Received datetime=" + currentMessageIncomingDateTime);
					}

					NodeList subNl = doc.getElementsByTagName("LoginRequest");
					if (subNl.getLength() > 0)
					{
						logger.debug("Channel: " + this.channelNumber
								+ " fick in LoginRequest (" + indata.length()
								+ "bytes )");
						
						NodeList nl = doc.getElementsByTagName("Password");
						if (nl.getLength() > 0)
						{
							password = nl.item(0).getTextContent();
							logger.trace("password received");
						}
						// A missing element keeps the previous value: authorityLevel and
						// channelNumber stay 0 and password stays null. A non-numeric value throws
						// NumberFormatException, which doWork's loop does not catch.
						nl = doc.getElementsByTagName("AuthorityLevel");
						if (nl.getLength() > 0)
						{
							this.authorityLevel = Integer.parseInt(nl.item(0)
									.getTextContent());
							logger.trace("AuthorityLevel=" + authorityLevel);
						}
						
						nl = doc.getElementsByTagName("ChannelNumber");
						if (nl.getLength() > 0)
						{
							this.channelNumber = Integer.parseInt(nl.item(0)
									.getTextContent());
							logger.trace("ChannelNumber=" + this.channelNumber);
						}
						
						nl = doc.getElementsByTagName("Version");
						if (nl.getLength() > 0)
						{
							this.version = nl.item(0)
									.getTextContent();
							logger.trace("Version=" + version);
						}
						
						nl = doc.getElementsByTagName("KeepAliveInterval");
						if (nl.getLength() > 0)
						{
							this.keepAliveIntervalSecs = Integer.parseInt(nl
									.item(0).getTextContent());
							logger.trace("KeepAliveIntervalSecs = "
									+ this.keepAliveIntervalSecs + " secs");
						}
						// Reset before each LoginRequest so that a request without a Description
						// does not keep the previous one.
						this.description = "No description received";
						nl = doc.getElementsByTagName("Description");
						if (nl.getLength() > 0)
						{
							this.description = nl.item(0).getTextContent();
							logger.trace("Description=" + this.description + " secs");
						}
						
						

						// The database decides whether this channel, authority level and password
						// combination is valid. On success a login record with the description is
						// written before the response is sent.
						if (dbApi.ipTesClientCheckCredentials(this.channelNumber, this.authorityLevel, this.password))
						{
							logger.debug("Channel: " + this.channelNumber
									+ " credentials ok");
							logger.trace("AuthorityLevel=" + this.authorityLevel);
							if (this.authorityLevel == 1)
							{
								logger.trace("Tes(log)");
							}
							else if (this.authorityLevel == 2)
							{
								logger.trace("Tes(Master+log)");
							}
							
							dbApi.ipTesClientTryLogin(channelNumber, authorityLevel, description);
							// The channel becomes LOGGED_IN, READY and free to send only if the
							// Accepted response was built and written without a transformer or DOM
							// error.
							if (returnLoginResponse("Accepted"))
							{
								messageFunctions.setHeaderInfo (Header.Type.IP, String.valueOf(channelNumber));
								this.state = IpClientStates.LOGGED_IN;
								this.aliveStatus=AliveStatus.READY;
								this.readyToSend=1;
							}
						}
						else
						{
							// A rejected login is answered first, then recorded against the peer's
							// address with the corrected time formatted as yyyy-MM-dd HH:mm:ss.
							// The line is then marked dead, so the peer must reconnect.
							returnLoginResponse("BadCredentials");
							Date now = dbApi.getCorrectedCurrentDate();
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String currentDate = sdf.format(now);
							logger.warn("Invalid credentials, on channel: "
									+ this.channelNumber + " from "
									+ this.comSocket.getInetAddress().getHostAddress()
									+ ", registering hacker attempt");
							dbApi.registerHackingAttempt(logger, comSocket.getInetAddress().getHostAddress(),
									currentDate, this.IPCLIENT_detectHackerTimeSpanSeconds,
									this.IPCLIENT_maxHackAttempts,
									String.valueOf(this.IPCLIENT_blockTimeSeconds));
							this.aliveStatus=AliveStatus.DEAD;
							this.state = IpClientStates.TIMEOUT_NODATA_LINE_DEAD;
						}
					}
					else
				{
					// Reached for well-formed XML that is neither a KeepAlive Request nor a
					// LoginRequest.
					logger.warn("Channel: " + this.channelNumber
						+ " otill\u00e5tet kommando inkommiet (" + indata	+ ")");
					this.sendErrorMessage("Illegal command");
				}
			}
		}
	}
	}
	
	/**
	 * One logged-in step: send at most one queued message, poll briefly for incoming data,
	 * dispatch it by tag, then check the reply timeout. Writes happen while the list lock is held,
	 * so a concurrent postMessage waits until the write returns.
	 */
	private void handleLoggedIn() throws SQLException
	{
		String indata;
		synchronized (incomingMessagesFromGeneralMessageServer)
		{
			if (!incomingMessagesFromGeneralMessageServer.isEmpty())
			{
				String message = incomingMessagesFromGeneralMessageServer
						.remove(0);
				
				logger.debug("Channel: "
						+ this.channelNumber
						+ " hittade ett mess i javaqueue: " + message);
				
				MessageInfo currentMessageInfo = new MessageInfo(message);
				
				// A message that completes a cycle is sent without waiting for a reply. If the
				// tracker knows its ID, the sender's original ID is put back in the XML first, and
				// the channel is released at once.
				if (currentMessageInfo.message_cycle_completed)
				{
					if (this.msgTracker.checkMessageID(currentMessageInfo.messageId))
					{
						String originalMessageID = this.msgTracker.getOriginalMessageID(currentMessageInfo.messageId);

						currentMessageInfo.xml = this.msgTracker.replaceMessageIDInXml(currentMessageInfo.xml,
								currentMessageInfo.messageId, originalMessageID);
					}
					
					logger.debug("Kanal: " + this.channelNumber
							+ " skickar msg till COM-IP (socket/tcp)");
					
					dbApi.storeDebug("IPCLIENT "
							+ this.channelNumber
							+ " message cycle complete -> ready for new message");
					
					writeToSocket(currentMessageInfo.xml);

					this.releaseSendLock();
				}
				else if (currentMessageInfo.messageId.equals(""))
				{
					logger.error("MessageID saknas i meddelandet, kan ej skicka ut: "
							+ message);
					this.releaseSendLock();
				}
				else
				{
					// A message expecting a reply starts the timer. A timeout of 0 falls back to
					// the configured maximum; for example, if that setting is 30, the reply must
					// arrive within 30 s. The send lock stays held here.
					messageTimeoutSecs = currentMessageInfo.timeout == 0 ? this.IPCLIENT_maxResponseTimeoutSecs
							: currentMessageInfo.timeout;
					timeoutActive = 1;
					messageFunctions.addMessageInfo(currentMessageInfo.messageId, currentMessageInfo);
					lastSentMessageId = currentMessageInfo.messageId;
					logger.debug("lastSentMessageId="
							+ lastSentMessageId);
					sentMessageAtTime = System.currentTimeMillis();
					logger.debug("Channel: " + this.channelNumber
							+ " Skickar msg till COM-IP (socket/tcp)");
					dbApi.storeDebug("IPCLIENT " + this.channelNumber
							+ " will wait for response on outgoing xml.");
					writeToSocket(currentMessageInfo.xml);

				}
			}
			indata = "";
		}

		try
		{
			// Short wait so the loop returns quickly to the outgoing queue and to the timeout
			// check.
			indata = socketReader.waitForData(10);
			
			if (!indata.equalsIgnoreCase(""))
			{
				this.lastTimeGotData = System.currentTimeMillis();
			} 
			else
			{
				try
				{
					Thread.sleep(1);
				}
				catch(InterruptedException ie)
				{
				}
			}
		}
		catch (SttException e)
		{
			indata = "";

			logger.debug("Logged off kanske");
			logger.debug("Channel: " + this.channelNumber
					+ ": Klienten har st\u00e4ngt socketen");
			logger.debug("V\u00e4ntar p\ufffd att v\ufffdr host ska l\ufffdta oss d\u00f6. IpCom m\ufffdste logga p\ufffd igen f\u00f6r att kommunicera");
			this.aliveStatus = AliveStatus.DEAD;
			this.state = IpClientStates.TIMEOUT_NODATA_LINE_DEAD;
		}

		if (indata.length() > 0)
		{
			logger.debug("Channel: " + this.channelNumber
					+ " received message from COM-IP: "
					+ this.debug_LimitStringLength(indata));

			if (indata.contains("AuthenticationInfoList"))
			{
				logger.debug("Try to replace");
				// For AuthenticationInfoList messages every single backslash character is removed;
				// the regex "\\\\" matches one literal backslash.
				indata = indata.replaceAll("\\\\", "");
			}
			
			dbApi.storeDebug("IPCLIENT "
					+ this.channelNumber
					+ " got incoming data from IPCOM: "
					+ dbApi.debugFormatData(indata));

			// Fetched only for the debug line below, but it still needs the database, so a failure
			// here raises SQLException.
			String correctClockDateTimeByDbCalc = dbApi.getCorrectedCurrentDateTime();
			
			logger.debug("Korrekt system-tid, r\u00e4ttad efter tesskillnad \u00e4r: "
					+ correctClockDateTimeByDbCalc);

			boolean messageHandled = false;

			if (indata.toLowerCase().indexOf(
					"<Request>".toLowerCase()) != -1)
			{
				// Replace the message ID in case it is already used by another sender

				if (indata.toLowerCase().indexOf(
						"<KeepAlive>".toLowerCase()) == -1)
				{
					String incommingMessageID = XmlUtils.getValueForTag(indata, "MessageID");

					String newMessageID = msgTracker.getNewMessageID(incommingMessageID);

					indata = msgTracker.replaceMessageIDInXml(indata, incommingMessageID, newMessageID);
				}
				
				logger.debug("Channel: " + this.channelNumber + " Request");
				
				messageHandled = handleRequest(indata);
			}
			else if (indata.toLowerCase().indexOf("<Post>".toLowerCase()) != -1)
			{
				// Posts are renumbered too, except CurrentTimeMessage and LogoutMessage, which are
				// handled locally and keep their IDs.
				if (indata.toLowerCase().indexOf("<CurrentTimeMessage>".toLowerCase()) == -1
						&& indata.toLowerCase().indexOf("<LogoutMessage>".toLowerCase()) == -1)
				{
				 	logger.debug("Channel: "+ this.channelNumber+ " CurrentTimeMessage -1");
					String incommingMessageID = XmlUtils.getValueForTag(indata,"MessageID");
					
					String newMessageID = msgTracker.getNewMessageID(incommingMessageID);
					
					indata = msgTracker.replaceMessageIDInXml(indata,
							incommingMessageID, newMessageID);
				}
				
				logger.debug("Channel: " + this.channelNumber
						+ " Fick en post");

				messageHandled = handlePost(indata);
			}
			else 
				
			
			if (indata.toLowerCase().indexOf("<Response>".toLowerCase()) != -1)
			{
				messageHandled = handleResponse(indata);
			}
			
			else if ((indata.toLowerCase().indexOf("<Ack>".toLowerCase()) != -1)
						|| (indata.toLowerCase().indexOf("<Nack>".toLowerCase()) != -1))
			{
				messageHandled = handleAckNack(indata);
			}
			else
			{
				logger.debug("Ohanterat meddelande inkom: " + indata);
				logger.debug("handle error message from IPCom : " + indata);
				messageHandled = true;
			}
			
			if (messageHandled)
			{
				// Matching uses the MessageID in indata after any renumbering above.
				this.tryResetTimeout(indata);
			}
		}
		// Runs on every step, even without incoming data, so an expired reply window is detected
		// while the line is silent.
		this.checkIfTimeout();
	}
	

	
	/**
	 * Sends an Error document with an empty MessageID and reasonTxt as Status. Transformer, DOM
	 * and database failures are logged here and never reach the caller.
	 */
	private void sendErrorMessage(String reasonTxt) throws SQLException
	{
		try
		{
			Document outDoc = this.builder.newDocument();
			
			Element rootElement = outDoc.createElement("Error");
			
			outDoc.appendChild(rootElement);
			
			Element em = outDoc.createElement("MessageID");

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
			
			transformer.transform(source, result);

			writeToSocket(result.getWriter().toString());
		}
		catch (TransformerException te)
		{
			logger.error("Channel: " + channelNumber + " TransformerException: ", te);
		}
		catch (DOMException de)
		{
			logger.error("Kunde inte skicka errorMessage pga: ", de);
		}
		catch (SQLException se1)
		{
			logger.error("Kunde inte skicka errorMessage pga: ", se1);
		}
	}

	/**
	 * Posts the body to the general handler's queue through the same database connection used for
	 * everything else.
	 */
	public void sendMessageToGeneralMessageHandler(String messageBody) throws SQLException
	{
		queueApi.postMsg(GENERAL_HANDLER_INPUT_QUEUE, messageBody, this.dbApi);
	}

	/**
	 * The only way to clear runningFlag; the flag is volatile, so the loop sees it, but it may
	 * first finish a sleep of up to 5 s.
	 */
	public void shutdownClient()
	{
		logger.notice("Channel: " + channelNumber + " was asked to shutdown");
		aliveStatus=AliveStatus.DEAD;
		runningFlag = false;
	}

	/**
	 * Frames each message as char 2 + Base64(encrypt(UTF-8 bytes)) + char 3; for example, an Ack
	 * string becomes those bytes, then the cipher output, then Base64 text between the two control
	 * characters. If encoding or encryption fails, the message is logged and dropped.
	 */
	public void writeToSocket(String buffer)
	{
		char start = 2;
		char stop = 3;

		String encryptedMsg = null;
		try
		{
			byte[] bytes = buffer.getBytes("UTF-8");
			bytes = cipher.EncryptMessage(bytes);
			encryptedMsg = Base64.encodeBytes(bytes);
		}
		catch (Exception ex)
		{
			logger.fatal("Channel: " + channelNumber + " fel: ", ex);
			return;
		}
		String output = start + encryptedMsg + stop;
		logger.debug("Channel: " + channelNumber
				+ " Sending message to IpCom = "
				+ this.debug_LimitStringLength(buffer));
		try
		{
			// Debug storage failures are ignored so they never block the actual write.
			dbApi.storeDebug("IPCLIENT " + channelNumber + " socketwriting: "
					+ dbApi.debugFormatData(buffer) + " -> " + buffer);
		}
		catch (SQLException se1)
		{
			// Debugprint ofarligt
		}

		// KeepAlive traffic is left out of the info log to keep it readable.
		if (!buffer.toLowerCase().contains("<KeepAlive>".toLowerCase()))
		{
			logger.info("Sending Message to IpCom " + buffer + " Date " + dbApi.getCorrectedCurrentDate());
		}

		try
		{
			streamOut.write(output.getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			// A failed write marks the line dead, and supervisors see this through isAlive.
			logger.error("Channel: " + channelNumber + " could not write to socket: ", e);
			this.aliveStatus = AliveStatus.DEAD;
			this.state = IpClientStates.TIMEOUT_NODATA_LINE_DEAD;
		}
	}

	/**
	 * Fires once per awaited reply. For example, with messageTimeoutSecs 30 and a send at time T,
	 * any check after T + 30000 ms builds a timeout message for lastSentMessageId. The flag is
	 * cleared before posting, so a failed post is not retried.
	 */
	private void checkIfTimeout() throws SQLException
	{
		if (timeoutActive == 1)
		{
			if (System.currentTimeMillis() > messageTimeoutSecs * 1000 + sentMessageAtTime)
			{
				logger.debug("Channel: " + this.channelNumber
						+ " V\ufffdntat f\ufffdr l\ufffdnge p\ufffd meddelandesvar fr\ufffdn COM-IP, timeout, avbryter"
						+ " v\ufffdntan.");

				dbApi.storeDebug("Channel: " + channelNumber
						+ " V\u00e4ntat f\u00f6r l\u00e4nge p\ufffd meddelandesvar fr\ufffdn COM-IP, timeout, avbryter v\u00e4ntan.");

				String message = messageFunctions
						.createTimeoutMessage(lastSentMessageId);

				timeoutActive = 0;
				
				sendMessageToGeneralMessageHandler(message);
				
				if(RestartFlag)
				{
					dbApi.setRestartFlag("1");
				}
			}
		}
	}

	/**
	 * Compares IDs without regard to case. A non-matching reply leaves the timer running and is
	 * only logged.
	 */
	private void tryResetTimeout(String indata)
	{
		if (timeoutActive == 1)
		{
			String messageId = XmlUtils.getValueForTag(indata, "MessageID");

			if (messageId.equalsIgnoreCase(lastSentMessageId.toLowerCase()))
			{
				long responseTime = System.currentTimeMillis() - sentMessageAtTime;

				logger.debug("Channel: " 	+ channelNumber	+ " Received message we waited for! MessageID="
								+ messageId + ", Responsetid (ms):" + responseTime);
				timeoutActive = 0;
			}
			else
			{
				logger.debug("Channel: " + channelNumber
						+ " Message ID not matching the one we are waiting for; Received " + messageId
						+ ", Waiting for " + lastSentMessageId);
			}
		}
	}

	/**
	 * Acts only when DiscardAllFutureMessages is "true" in any case; otherwise it returns false
	 * and sends no reply. On success it sends an Ack and moves to LOGOUT. On a database failure
	 * the finally block sends a Nack before the SQLException is rethrown.
	 */
	private boolean handleLogout(String indata) throws SQLException
	{
		boolean messageHandled = false;
		boolean allOk = true;

		String discardStatus = XmlUtils.getValueForTag(indata, "DiscardAllFutureMessages");
		if (discardStatus.toLowerCase().equalsIgnoreCase("true"))
		{
			try
			{
				dbApi.enableMessageDiscarding(channelNumber, authorityLevel);
				messageHandled = true;
			}
			catch (SQLException se1)
			{
				logger.error("Kunde inte aktiva messageDiscarding pga dbproblem: " + se1.getMessage());
				allOk = false;
				throw se1;
			}
			finally
			{
				if (allOk)
				{
					this.answerAck(indata);
					this.state = IpClientStates.LOGOUT;
					this.aliveStatus = AliveStatus.LOGGED_OUT;
					logger.debug("Channel: " + this.channelNumber
							+ " loggade ut. V\u00e4ntar p\ufffd att bli bortplockad av v\ufffdr daddy-tr\ufffdd :-)");
					messageHandled = true;
				}
				else
				{
					this.answerNack(indata);
				}
			}
		}

		return messageHandled;
	}

	/**
	 * Only KeepAlive Requests are answered; any other Request returns false, so handleLoggedIn
	 * does not try to clear the reply timer for it.
	 */
	private boolean handleRequest(String indata) throws SQLException
	{
		boolean messageHandled = false;

		if (indata.toLowerCase().indexOf("<KeepAlive>".toLowerCase()) != -1)
		{
			this.answerKeepAlive(indata);
			messageHandled = true;
		}

		return messageHandled;
	}

	private boolean handleResponse(String indata) throws SQLException
	{
		boolean messageHandled = false;
		String returnMessage;

		// A MELoginResponse has its UseNotes value replaced from the database and the disabled
		// features added before it is forwarded.
		if( indata.contains("<MELoginResponse>")){
		logger.debug(" before replaceUseNotes.........." + indata );
			indata = replaceUseNotes(indata);
		logger.debug(" after replaceUseNotes.........." + indata );
			indata = MessageCommon.addDisabledFeatures(logger, dbApi, indata);
		logger.debug(" after addDisabledFeatures.........." + indata );
		}
	
		// Every Response is converted with the fixed options string, forwarded to the general
		// handler and counted as handled.
		returnMessage = messageFunctions.convertToReturningMessage(indata,
				"UseTimeout=1;Timeout=30;Passthrough=1");

		sendMessageToGeneralMessageHandler(returnMessage);
		tryResetTimeout(indata);
		messageHandled = true;
		
		return messageHandled;
	}

	private boolean handlePost(String indata) throws SQLException
	{
		boolean messageHandled = false;

		// Logout and clock messages are handled locally; a CurrentTimeMessage stores its DateTime
		// through updateCurrentTime.
		if (indata.toLowerCase().indexOf("<LogoutMessage>".toLowerCase()) != -1)
		{
			messageHandled = this.handleLogout(indata);
		}
		else if (indata.toLowerCase().indexOf("<CurrentTimeMessage>".toLowerCase()) != -1)
		{
			String incomingDateTime = XmlUtils.getValueForTag(indata,"DateTime");
			logger.debug("Fick en klockinst\u00e4llning: " + incomingDateTime);
			dbApi.updateCurrentTime(incomingDateTime);
			logger.info("Tagit emot ny klocka fr\ufffdn TES. Lagrat deltadiff mot systemklocka i db.");
			messageHandled = true;
		}
		// Checked independently of the branch above. An alarm is prefixed with a routing header
		// built from the PT id looked up by OperatorNo and then forwarded, but it does not set
		// messageHandled.
		if (indata.toLowerCase().indexOf("<AlarmMessage>".toLowerCase()) != -1)
		{
			logger.debug("Channel: " + this.channelNumber + " AlarmMessage");
			String PTNumber = XmlUtils.getValueForTag(indata, "OperatorNo");
			// getPtinfo
			String ptID = dbApi.getPTid(PTNumber);
			String messageHeader = this.createMessageHeaderToGPRS(indata,ptID);
			String totalMessage = messageHeader + indata;
			
			sendMessageToGeneralMessageHandler(totalMessage);
			logger.debug("Channel: " + this.channelNumber + " AlarmMessage  "+ PTNumber+" "+ptID);
		}

		return messageHandled;
	}

	private boolean handleAckNack(String indata) throws SQLException
	{
		boolean messageHandled = false;
		
		// An Ack or Nack is converted with empty options and forwarded, and its MessageID may
		// clear the reply timer.
		String returnMessage = messageFunctions.convertToReturningMessage(indata, "");
		
		sendMessageToGeneralMessageHandler(returnMessage);
		tryResetTimeout(indata);
		messageHandled = true;
		
		return messageHandled;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Shuts the database connection down if freeResources has not already done so.
		if (dbApi != null)
		{
			dbApi.shutdown();
		}
		dbApi = null;
	}

	/**
	 * Returns the first 2000 characters of longer inputs; for example, a 5000-character message
	 * logs characters 0 to 1999, and shorter input is returned whole.
	 */
	private String debug_LimitStringLength(String input)
	{
		int len = (input.length() >= DEBUG_PRINT_LENGTH ? DEBUG_PRINT_LENGTH
				: input.length());

		return input.substring(0, len);
	}

	public String getIpaddress()
	{
		return ipAddress;
	}

	String createMessageHeaderToGPRS(String indata, String ptID)
	{
		// Only ptID varies. For example, ptID 17 gives
		// ((TO_TYPE=GprsClient;TO_DATA=17;FROM_TYPE=IP;FROM_DATA=1;TIMEOUT=0;USETIMEOUT=0;)).
		return "((TO_TYPE=GprsClient;TO_DATA="+ptID+";FROM_TYPE=IP"
				+ ";FROM_DATA=1"+
				";TIMEOUT=0"+";USETIMEOUT=0"+";))";
	}

	public String replaceAckWithNack(String xml)
	{
		String findMsgIDString = "<Ack>";
		String findMsgIDString1 = "</Ack>";
		String newMessageIDString = "<Nack>";
		String newMessageIDString1 = "</Nack>";

		// Literal replacement of every occurrence, so "<Ack><MessageID>5</MessageID></Ack>"
		// becomes "<Nack><MessageID>5</MessageID></Nack>".
		String replacedString = xml.replace(findMsgIDString, newMessageIDString);
		String replacedString1 = replacedString.replace(findMsgIDString1, newMessageIDString1);
		logger.debug("MessageTracker : Original XML: " + xml);
		logger.debug("MessageTracker : Replaced XML: " + replacedString1);
		
		return replacedString1;
	}
	
	public String replaceUseNotes (String xml)
	{
		
		String UseNotes = XmlUtils.getValueForTag(xml,"UseNotes",300);
		
		String newString="";
		
		try
		{
			// Uses system parameter "24" as the new UseNotes value; if the lookup fails, the
			// element is rebuilt from its current value, which leaves the XML unchanged.
			newString = "<UseNotes>" + dbApi.SystemParameter("24") + "</UseNotes>";
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			newString = "<UseNotes>" + UseNotes + "</UseNotes>";
		}
		
		String findString = "<UseNotes>" + UseNotes + "</UseNotes>";
	    // Replaces only an exact "<UseNotes>value</UseNotes>" text match; an element written any
	    // other way is left as it is.
	    xml = xml.replace(findString, newString);
	    
	    logger.debug("replaceUseNotes ------------"+newString);
	    return xml;
	}
	
	private void restartSTT()
	{
	}

	private void sendToRuntime(String cmd){
		
		try
		{
			// Starts cmd as an external process without waiting for it; an IOException is only
			// logged.
			Runtime.getRuntime().exec(cmd);

		}
		catch (IOException ioe)
		{
			logger.error("Error setting time pga: " + ioe.getMessage());

		}
	}
	public void reportStatus(){
	}

}
