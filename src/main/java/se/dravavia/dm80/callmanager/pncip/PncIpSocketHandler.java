package se.dravavia.dm80.callmanager.pncip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import se.dravavia.dm80.callmanager.pncip.types.MessageTag;

/**
 * Handles connections. Passes messages to the PncIpMessageHandler
 */
public class PncIpSocketHandler implements Runnable {

	private static final int INPUT_BUFFER_SIZE = 1048576;
	private static final String MESSAGE_END = "</" + MessageTag.MESSAGE.getIdentifier() + ">";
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
		// Reads until no more bytes are immediately available or the buffer is full, then hands
		// over each whole message, up to and including its closing message tag, that the bytes
		// received so far hold. The rest waits for the next read. The loop ends when read returns
		// -1 or an IOException is thrown.
		byte[] input_buffer = new byte[INPUT_BUFFER_SIZE];
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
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
				pending.write(input_buffer, 0, read_total);
				byte[] received = pending.toByteArray();
				// ISO-8859-1 keeps one char per byte, so the positions found are byte offsets.
				String text = new String(received, StandardCharsets.ISO_8859_1).toLowerCase();
				int start = 0;
				int end;
				while ((end = text.indexOf(MESSAGE_END, start)) >= 0) {
					end += MESSAGE_END.length();
					start = text.indexOf('<', start); // no line break or space before the next message's declaration
					handler.onMessageReceived(Arrays.copyOfRange(received, start, end));
					start = end;
				}
				pending.reset();
				pending.write(received, start, received.length - start);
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

	public boolean isClosed() {
		return socket.isClosed();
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
