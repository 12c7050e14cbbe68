package se.dravavia.dm80.callmanager.mcu;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.callmanager.PncAlarmHandler;
import se.dravavia.dm80.callmanager.mcu.types.MessageType;
import se.dravavia.dm80.callmanager.pncip.PncIpMessage;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Sends one alarm in TT21 format to an MCU over a framed TCP connection (see McuSocketHandler)
 * and waits for its ack and then its clearcall, like PncIpAlarmHandler does for PNC IP+.
 * The voice callback is not handled here: the MCU calls the given callback extension, and
 * McuSipCallHandler bridges that call in Asterisk.
 */
public class McuAlarmHandler implements PncAlarmHandler, McuSocketHandler.McuMessageHandler {

	private static final int ACK_TIMEOUT_S = 1;
	private static final int CLEARCALL_TIMEOUT_MIN = 1;
	private static final int MCU_DEFAULT_PORT = 6589;
	/**
	 * Method 1 sends the XML unencrypted; the frame header still carries the method.
	 */
	private static final int ENCRYPTION_METHOD = 1;
	private static final byte[] IV = new byte[8];
	private static final String SERIAL_NUMBER = "";

	private final SttLogger logger;
	private final String protocol;
	private final int port;

	private final LinkedBlockingQueue<Action> queue = new LinkedBlockingQueue<Action>();

	enum Action {
		ACK,
		NACK,
		KEEPON,
		CLEARCALL,
		SOCKET_CLOSED,
	}

	/**
	 * @param protocol the alarm format, "tt21", "tt21_sip_scaip" or "tt21_gsm_scaip"
	 */
	public McuAlarmHandler(SttLogger logger, String protocol, DefaultAsteriskServer asteriskServer) {
		this.logger = logger;
		this.protocol = protocol;
		this.port = MCU_DEFAULT_PORT;
	}

	@Override
	public void onMessageReceived(byte[] packet, int method) {
		byte[] plain;
		try {
			plain = PncIpMessage.decode(packet, IV, method);
		} catch (RuntimeException e) {
			logger.warn("McuAlarmHandler: cannot decode message with encryption method " + method + ": " + e.getMessage());
			return;
		}
		Message msg = XmlMessage.parseXml(plain);
		if (msg == null) {
			logger.warn("McuAlarmHandler: message from MCU could not be parsed");
			return;
		}
		logger.debug("McuAlarmHandler: got " + msg.type + " ack data " + msg.ackData + " command " + msg.command);
		if (msg.type == MessageType.ACK_OK) {
			queue.offer(Action.ACK);
		} else if (msg.type == MessageType.ACK_FAIL) {
			queue.offer(Action.NACK);
		} else if (msg.type == MessageType.COMMAND) {
			switch (msg.command) {
			case CLEARCALL:
				queue.offer(Action.CLEARCALL);
				break;
			case KEEPON:
				queue.offer(Action.KEEPON);
				break;
			default:
				logger.info("McuAlarmHandler: command " + msg.command + " ignored");
			}
		}
	}

	@Override
	public void onSocketClosed() {
		queue.offer(Action.SOCKET_CLOSED);
	}

	/**
	 * Send an alarm to the MCU host.
	 *
	 * @return true if the alarm was acknowledged and a clearcall was received
	 */
	@Override
	public boolean sendAlarm(String host, String unitId, String callCode, String locnCode,
			String equipSysType, String callback, String session) {
		String message = XmlMessage.createAlarmMessage(protocol, unitId, callCode, locnCode,
				equipSysType, callback, getSagMac(), SERIAL_NUMBER);
		if (message == null) {
			logger.error("McuAlarmHandler.sendAlarm(): alarm fields out of range, unitId " + unitId + " callcode " + callCode);
			return false;
		}

		McuSocketHandler socketHandler = new McuSocketHandler(this);
		if (!socketHandler.connect(host, port)) {
			logger.error("McuAlarmHandler.sendAlarm() - connection to " + host + ":" + port + " failed: " + socketHandler.getErrorMessage());
			return false;
		}
		(new Thread(socketHandler)).start();

		boolean ok = false;
		try {
			logger.debug("MCU AlarmMessage: " + message);
			byte[] packet = PncIpMessage.encode(message, IV, ENCRYPTION_METHOD);
			socketHandler.send(packet, 0, packet.length);

			Action action = queue.poll(ACK_TIMEOUT_S, TimeUnit.SECONDS);
			if (action == Action.ACK) {
				// KEEPON restarts the wait for clearcall
				do {
					action = queue.poll(CLEARCALL_TIMEOUT_MIN, TimeUnit.MINUTES);
				} while (action == Action.KEEPON);

				if (action == Action.CLEARCALL) {
					logger.debug("Got CLEARCALL");
					ok = true;
				} else if (action == null) {
					logger.info("McuAlarmHandler.sendAlarm(): Timeout while waiting for clearcall, closing socket");
				} else {
					logger.debug("Got " + action + " via MCU");
				}
			} else {
				logger.error("McuAlarmHandler.sendAlarm(): " + (action == null ? "Timeout" : action) + " AlarmCode " + unitId);
			}
		} catch (IOException e) {
			logger.error("McuAlarmHandler.sendAlarm(): socket error: " + e.getMessage());
		} catch (InterruptedException e) {
			logger.info("McuAlarmHandler.sendAlarm() - wait for MCU was interrupted");
		} finally {
			socketHandler.close();
		}
		return ok;
	}

	/**
	 * The hardware id sent with the alarm: the MAC address (12 hex digits) of the first network
	 * interface that has one, or twelve zeros.
	 */
	private String getSagMac() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				byte[] mac = ni.getHardwareAddress();
				if (!ni.isLoopback() && mac != null && mac.length == 6) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						sb.append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
		} catch (IOException e) {
			logger.warn("McuAlarmHandler: no MAC address: " + e.getMessage());
		}
		return "000000000000";
	}
}
