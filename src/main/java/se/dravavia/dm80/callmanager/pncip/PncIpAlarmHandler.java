/*
 * Sends an alarm to a PNC IP host as an XML message and blocks until the host acknowledges it and
 * then clears the call. sendAlarm reuses or opens a socket handler per host and port and starts
 * its reader thread. Bytes received on that thread come back through onMessageReceived and are
 * parsed and dispatched to the process overloads. Those overloads and onSocketClosed hand Actions
 * to the waiting sender through a one-slot queue.
 */
package se.dravavia.dm80.callmanager.pncip;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

import se.dravavia.dm80.callmanager.PncAlarmHandler;
import se.dravavia.dm80.callmanager.pncip.messages.AckMessage;
import se.dravavia.dm80.callmanager.pncip.messages.AlarmMessage;
import se.dravavia.dm80.callmanager.pncip.messages.ControlMessage;
import se.dravavia.dm80.callmanager.pncip.messages.HeartbeatMessage;
import se.dravavia.dm80.callmanager.pncip.messages.LogMessage;
import se.dravavia.dm80.callmanager.pncip.messages.Message;
import se.dravavia.dm80.callmanager.pncip.messages.MessageProcessor;
import se.dravavia.dm80.callmanager.pncip.messages.ProgramMessage;
import se.dravavia.dm80.callmanager.pncip.types.MessageProtocol;
import se.dravavia.dm80.common.logger.SttLogger;

public class PncIpAlarmHandler implements PncIpSocketHandler.PncIpMessageHandler, PncAlarmHandler, MessageProcessor {
	
	/**
	 * Hands Actions from the reader thread to the thread blocked in sendAlarm; with capacity 1,
	 * put blocks until the sender takes or clears the previous Action.
	 */
	ArrayBlockingQueue<Action> queue = new ArrayBlockingQueue<Action>(1);
	/**
	 * Volatile because the reader thread reads it; true only from just before the send until
	 * sendAlarm returns.
	 */
	private volatile boolean alarmPending = false;
		
	private final SttLogger logger;
		
	private static final int ACK_TIMEOUT_S = 1;
	private static final int CLEARCALL_TIMEOUT_MIN = 1;
	private static final int PNCIP_DEFAULT_PORT = 6589; 
	
	/**
	 * Keyed by host concatenated with port, e.g. host pnc and port 6589 give pnc6589.
	 */
	private Map<String, PncIpSocketHandler> socketMap = new HashMap<String, PncIpSocketHandler>();
	private int port;
	
	private MessageProtocol protocol;
	private String serverId;
	private String centreId;
	private String pabxNumber;

	enum Action {
		NONE,
		ACK,
		NACK,
		CLEARCALL,
		SOCKET_CLOSED,
	}
	
	public PncIpAlarmHandler(SttLogger logger, MessageProtocol protocol, String serverId, String centreId, String pabxNumber) {
		this(logger, protocol, serverId, centreId, pabxNumber, PNCIP_DEFAULT_PORT);
	}

	public PncIpAlarmHandler(SttLogger logger, MessageProtocol protocol, String serverId, String centreId, String pabxNumber, int port) {
		this.logger = logger;
		this.protocol = protocol;
		this.serverId = serverId;
		this.centreId = centreId;
		this.pabxNumber = pabxNumber;
		this.port = port;
	}


	@Override
	public void process(ControlMessage msg) {
		try {
			// Only the CLEAR subfunction matters; other control messages are ignored.
			switch (msg.getSubFunction()) {
			case CLEAR:
				if (alarmPending) queue.put(Action.CLEARCALL);
				break;
			default:
			}
		} catch (InterruptedException e) {			
		}
	}

	@Override
	public void process(ProgramMessage msg) {
		
	}

	@Override
	public void process(AlarmMessage msg) {
		
	}

	@Override
	public void process(LogMessage message) throws InterruptedException {
		
	}
	
	@Override
	public void process(HeartbeatMessage message) throws InterruptedException {
		
	}

	@Override
	public void process(AckMessage message) throws InterruptedException {
		/*
		 *  In order to simplify, we assume that ACK/NACK is only received in response to a sent alarm. 
		 *  The message is added to the queue where the sender-thread is waked up.
		 */
		switch (message.getAckResponse()) {
		case FAIL:
			// Without a pending alarm, FAIL and OK are dropped, so a late reply is never queued.
			if (alarmPending) queue.put(Action.NACK);
			break;
		case OK:
			if (alarmPending) queue.put(Action.ACK);
			break;
		case UNKNOWN:
			logger.error("Got an unknown Ack message response, this indicates a bug.");
			break;
		}
	}
	
	@Override
	public void onMessageReceived(byte[] data) {
		Message msg;
		try {
			// Runs on the socket handler's thread; processWith calls back the process overload
			// matching the parsed message type.
			msg = XmlMessage.parseXml(data);
			if (msg != null)
			  msg.processWith(this);
			else
				logger.warn("XML parsing didn't result in a processable message");
		} catch (InterruptedException e) {
		} catch (SAXException e) {
			logger.warn("Error parsing message from PNC: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onSocketClosed() {
		System.out.println("CLOSED + notify");
		try {
			// Queued whether or not an alarm is pending, so a waiting sendAlarm wakes at once
			// instead of running to its timeout.
			queue.put(Action.SOCKET_CLOSED);
		} catch (InterruptedException e) {			
		}
	}
	
	/**
	 * Send an alarm to the PNC IP host.
	 * 
	 * @return true if the alarm was acknowledged and a clearcall was received
	 */
	@Override
	public boolean sendAlarm(String host, String unitId, String callCode, String locnCode,
			String equipSysType, String callback, String session) {
		boolean ok = false;

		PncIpSocketHandler socketHandler = socketMap.get(host+port);
		
		// A connection that the host has closed is replaced by a new one.
		if (socketHandler == null || socketHandler.isClosed()) {
			socketHandler = new PncIpSocketHandler(this);
			if (!socketHandler.connect(host, port)) {
				String errMsg = socketHandler.getErrorMessage();
				if (errMsg != null) {
					logger.error("PncAlarmHandler.sendAlarm() - Connection failed: " + errMsg);					
				} else {
					logger.error("PncAlarmHandler.sendAlarm() - connection failed");					
				}
				return false;	
			}
			(new Thread(socketHandler)).start();
			// Cached only after a successful connect, so a failed attempt is retried on the next
			// call.
			socketMap.put(host+port, socketHandler);
		}
		
		logger.debug("Sending alarm with unitID " + unitId + " callcode " + callCode);
		String payload = buildPaylod(callCode, locnCode, equipSysType, unitId);

		String message = XmlMessage.createAlarmMessage(serverId, centreId, 
				session, pabxNumber, callback, protocol, payload, 0, false);
		
		logger.debug("PNC AlarmMessage: " + message);
		byte[] packet = message.getBytes();
     	
		// Set, and the queue emptied, before sending, so an immediate reply is kept and no
		// leftover Action is taken as this alarm's answer.
		alarmPending = true;
		queue.clear();
		try {
			socketHandler.send(packet, 0, packet.length);

			/*         				
		     * Wait for ACK (OK or fail)
		     */
			Action action = null;
		     try {
		    	 action = queue.poll(ACK_TIMEOUT_S, TimeUnit.SECONDS);
		         if (action == null) {
	        		 logger.error("PncAlarmHandler.sendAlarm(): Timeout while waiting for ACK");
		         }
		     } catch (InterruptedException e) {
		    	 logger.info("PncAlarmHandler.sendAlarm() - wait for ACK was interrupted");
		     }
		     
		     // NACK, SOCKET_CLOSED or an early CLEARCALL all end here as failure, like a timeout.
		     if (action != null && action == Action.ACK) {
		    	 // Wait for clearcall from Pnc		    	 
			     try {
			    	 // Waits up to one minute for the host to clear the call; only CLEARCALL makes
			    	 // the result true.
			    	 action = queue.poll(CLEARCALL_TIMEOUT_MIN, TimeUnit.MINUTES);
			         if (action == null) {
			        	 logger.info("PncAlarmHandler.sendAlarm(): Timeout while waiting for clearcall, closing socket");
			         } else if (action == Action.CLEARCALL) {
			        	 logger.debug("Got CLEARCALL");
			        	 ok = true; 
			         } else {
			        	 // NACK or SOCKET_CLOSED received during the call leave the result false.
			        	 logger.debug("Got " + action + " via MCU");
			         }
			     } catch (InterruptedException e) {
			    	 logger.info("Wait for Pnc response was interrupted: " + e.getMessage());
			     }
		     } else {
        		 logger.error("PncAlarmHandler.sendAlarm(): Timeout or NACK  AlarmCode " + unitId);
		     }
		} catch (IOException e) {
    		 logger.error("PncAlarmHandler.sendAlarm(): socket error: " + e.getMessage());
    		 // Dropping the cached handler makes the next sendAlarm for this host connect anew.
    		 if (socketMap.remove(host+port) == null)
    			 logger.warn("Tried to remove socket, but socket was not found");
		}
		// Reset so later replies are not queued, and any already queued are discarded.
		alarmPending = false;
		queue.clear();
		return ok;
	}

	/**
	 * Builds SG, then callCode and locnCode each left-padded with spaces to width 2, then
	 * equipSysType's first two characters swapped, then unitId; e.g. 1, 23, AB, U7 give SG
	 * 123BAU7.
	 */
	private String buildPaylod(String callCode, String locnCode, String equipSysType, String unitId) {
		return String.format("SG%2s%2s%c%c%s", callCode, locnCode, 
				equipSysType.charAt(1),
				equipSysType.charAt(0), unitId);
	}
	
}
