/*
 * Drains the shared transmit buffer on its own thread and hands each packet to the socket handler
 * whose array index equals the packet's socket number. A null packet, an out-of-range number or a
 * null handler slot drops the packet without logging. stop clears a volatile flag that is checked
 * once per loop pass.
 */
package se.dravavia.dm80.ipacs;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsTxMessageBroker implements Runnable {

	/**
	 * Always false and never changed here, so the debug lines never print.
	 */
	private boolean DEBUG_PRINTING = false;
	private SttLogger logger;
	private IpacsMessageBuffer txBuffer;
	private IpacsSocketHandler[] socketHandlers;
	private volatile boolean brokerStarted = false;

	public IpacsTxMessageBroker(SttLogger logger, IpacsMessageBuffer txBuffer, IpacsSocketHandler[] socketHandlers) {

		this.socketHandlers = socketHandlers;
		this.logger = logger;
		this.txBuffer = txBuffer;
	}

	public void run () {

		if (DEBUG_PRINTING) logger.debug("IpacsTxMessageBroker: Started message handler...");

		brokerStarted = true;
		processMessages();

		if (DEBUG_PRINTING) logger.debug("IpacsTxMessageBroker: Shutting down...");
	}

	public void stop () {
		brokerStarted = false;
	}

	private void processMessages() {

		while (brokerStarted) {

			IpacsDataPacket packet = txBuffer.getData();

			if (packet != null) {
				int socketNo = packet.getSocketNoOrChannel();

				if (socketNo >= 0 && socketNo < socketHandlers.length && socketHandlers[socketNo] != null) {

					socketHandlers[socketNo].sendData(packet.getDatagramPacket());

				} // end if socket no. number is valid
			} // end if packet is not empty
		} // end while
	}
}
