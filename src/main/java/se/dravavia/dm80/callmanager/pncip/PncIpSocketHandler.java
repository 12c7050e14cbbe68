package se.dravavia.dm80.callmanager.pncip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Handles connections. Passes messages to the PncIpMessageHandler
 */
public class PncIpSocketHandler implements Runnable {

	private static final int INPUT_BUFFER_SIZE = 1048576;
	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private PncIpMessageHandler handler;
	private String errMsg = null;
	
	public PncIpSocketHandler(PncIpMessageHandler handler) {
		this.handler = handler;
		socket = new Socket();
	}
	
	/**
	 * Waits at most 5000 ms to connect. On failure it returns false and keeps the message for
	 * getErrorMessage.
	 */
	public boolean connect(String host, int port) {
		boolean result = true;
		try {
			socket.connect(new InetSocketAddress(host, port), 5000);
			is = socket.getInputStream();
			os = socket.getOutputStream();
		} catch (Exception e) {
			this.errMsg = e.getMessage();
			result = false;
		}
		return result;
	}
	
	public String getErrorMessage() {
		return errMsg;
	}
	
	@Override
	public void run() {
		// Reads until no more bytes are immediately available or the buffer is full and hands that batch over as one
		// message. Message boundaries therefore follow arrival timing, not content. The loop ends
		// when read returns -1 or an IOException is thrown.
		byte[] input_buffer = new byte[INPUT_BUFFER_SIZE];
		try {
			while(true) {
				int read_total = 0;
				int read;
				do {
					read = is.read(input_buffer, read_total, INPUT_BUFFER_SIZE - read_total);
					read_total += read;
				} while(read_total < INPUT_BUFFER_SIZE && is.available() > 0);
				if (read < 0) {
					is.close();
					handler.onSocketClosed();
					return;
				}
				byte[] packet = new byte[read_total]; // we need to create a copy of the byte array every time or else we get trash in the middle of messages
				System.arraycopy(input_buffer, 0, packet, 0, read_total);
				handler.onMessageReceived(packet);
			}
		} catch (IOException e) {
			close();
			handler.onSocketClosed();
		}
	}
	
	public void send(byte[] b, int off, int len) throws IOException {
		os.write(b, off, len);
		os.flush();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public interface PncIpMessageHandler {
		void onMessageReceived(byte[] message);
		void onSocketClosed();
	}
	
}
