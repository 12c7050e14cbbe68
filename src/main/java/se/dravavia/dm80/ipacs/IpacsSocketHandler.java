/*
 * Runs one UDP endpoint on its own thread. run opens the socket, then listen loops: it receives
 * datagrams, wraps each in an IpacsDataPacket tagged with this handler's number, and puts frames
 * that pass the transmission-control check into the shared receive buffer. Other threads call
 * sendData to transmit on the same socket, so run must have opened the socket first. stop only
 * clears a volatile flag; the loop sees it after the next receive returns or times out, and then
 * closes the socket.
 */
package se.dravavia.dm80.ipacs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsSocketHandler implements Runnable {

	private IpacsMessageBuffer rxBuffer;
	private int socketPort;
	private int socketNo;
	private int timeout;
	private DatagramSocket socket;
	private volatile boolean keepListening = false;
	private IpacsTransmissionControlLayer routines;
	private int txCount;
	private int rxCount;
	private final SttLogger logger;

	public IpacsSocketHandler(SttLogger logger, IpacsMessageBuffer rxBuffer, int port, int no, int timeout) {
		this.logger = SttLogger.getLogger(this.getClass());
		this.rxBuffer = rxBuffer;
		socketPort = port;
		socketNo = no;
		this.timeout = timeout;
		txCount = 0;
		rxCount = 0;
		routines = new IpacsTransmissionControlLayer(logger, "IpacsSocketHandler[" + no + "]: ", 1);
	}

	@Override
	public void run() {

		try {

			// A port of 0 or less binds an ephemeral port chosen by the system. For a fixed port,
			// the log also shows the offset above 49152; for example, port 49153 logs as (1).
			if (socketPort > 0) {
				socket = new DatagramSocket(socketPort);
				logger.info("IpacsSocketHandler: Started listener: " + socketNo + " on IPACS port: " + socketPort + " (" + (socketPort - 49152) + ")");
			} else {
				socket = new DatagramSocket();
				logger.info("IpacsSocketHandler: Started listener: " + socketNo + " on ephemeral port: " + socket.getLocalPort());
			}
			// If the socket cannot be created, keepListening stays false and the thread ends
			// without listening.
			keepListening = true;
			// The timeout bounds each blocking receive, so a stop request takes effect within one
			// timeout interval. A timeout of 0 means receive waits with no limit.
			socket.setSoTimeout(timeout);
		} catch (SocketException socketException) {
			logger.error("IpacsSocketHandler: Socket failed. Error: " + socketException.getMessage());
		}

		if (keepListening == true) listen();
	}

	public void stop() {
		keepListening = false;
	}

	public void sendData(DatagramPacket txPacket) {
		try {
			logger.info("IpacsSocketHandler[" + socketNo + "]: sending data to: " + txPacket.getAddress()
					+ " Port: " + txPacket.getPort() + " Data[0]: " + txPacket.getData()[0]);
			socket.send(txPacket);
			// txCount and rxCount are running byte totals, used only in log lines.
			txCount += txPacket.getLength();
			logger.info("IpacsSocketHandler[" + socketNo + "]: Total number of transmitted bytes: " + txCount);

		} catch (IOException ex) {
			logger.error("Socket " + socketNo + " error on transmit: " + ex.getMessage());
		}
	}

	private void listen() {

		while (keepListening) {

			try {
				// A fresh buffer is allocated for each receive. DatagramSocket.receive truncates
				// datagrams longer than 16450 bytes to this length.
				byte[] rxData = new byte[16450];
				DatagramPacket rxPacket = new DatagramPacket(rxData, rxData.length);
				// Wait to receive data
				socket.receive(rxPacket); // blocking
				logger.info("IpacsSocketHandler(" + socketNo + "): Got data. Length = " + rxPacket.getLength() + " Data[12]:" + rxData[12] );
				IpacsDataPacket ipacsPacket = new IpacsDataPacket(0, rxPacket, socketNo);

				if (routines.checkValidIpacsFrame(ipacsPacket) == true)	{
					rxBuffer.putData(ipacsPacket);
				} else {
					logger.debug("Socket " + socketNo + ": Invalid IPACS data packet received from: " + ipacsPacket.getAddress().getHostAddress());
				}
				// Frames that fail validation are counted in rxCount as well.
				rxCount += ipacsPacket.getLength();
				logger.info("IpacsSocketHandler[" + socketNo + "]: Total number of received bytes: " + rxCount);

			} catch (SocketTimeoutException socketTimeoutException) {
				// No data within the timeout; loop to re-check keepListening
			} catch (IOException ioException) {
				logger.error("IpacsSocketHandler(" + socketNo + ": Error:" + ioException.getMessage());
			}
		}

		socket.close();
	}
}
