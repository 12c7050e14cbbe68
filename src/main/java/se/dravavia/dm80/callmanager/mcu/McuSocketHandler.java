/*
 * Reads length-prefixed packets from one TCP connection and hands each to a McuMessageHandler. The
 * caller builds it with a handler, calls connect, and then runs run, usually on its own thread,
 * since run blocks reading until the stream ends. run moves through three states: four length
 * bytes, four method bytes, then that many payload bytes, after which it delivers the packet and
 * starts over. send writes on the same socket, and close ends the connection, which also ends the
 * read loop.
 */
package se.dravavia.dm80.callmanager.mcu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class McuSocketHandler implements Runnable
{
	Socket socket;
	InputStream is;
	OutputStream os;
	
	/**
	 * Called from the thread running run, once per complete packet and once when reading stops.
	 */
	McuMessageHandler handler;
	
	/**
	 * Message of the exception from the last failed connect; stays null until one fails.
	 */
	private String errMsg = null; 
	
	private enum ParseState { WaitLength, WaitMethod, WaitPacket };
	
	public interface McuMessageHandler
	{
		public void onMessageReceived(byte[] packet, int method);
		public void onSocketClosed();
	}
	
	public McuSocketHandler(McuMessageHandler handler)
	{
		this.handler = handler;
		// Created unconnected so that connect can pass its own timeout.
		this.socket = new Socket();
	}
	
	public boolean connect(String host, int port)
	{
		boolean result = true;
		try
		{
			// Increase the timeout from zero (blocking waiting
			// forever), to 30 seconds.
			socket.connect(new InetSocketAddress(host, port), 30000);
			is = socket.getInputStream();
			os = socket.getOutputStream();
		}
		catch (Exception e)
		{
			errMsg = e.getMessage();
			result = false;
		}
		return result;
	}
	
	public String getErrorMessage()
	{
		return errMsg;
	}
	
	@Override
	public void run()
	{
		ParseState state = ParseState.WaitLength;
		int c = 0;
		int count = 0;
		byte[] packet = new byte[0];
		int length = 0;
		int method = 0;
		
		try
		{
			
			while (c != -1)
			{
				// Needs a successful connect first, since is is only set there.
				c = is.read();
				if (c != -1)
				{
					if (state == ParseState.WaitLength)
					{
						// Header fields are little-endian: bytes 0x10,0,0,0 give 16, and
						// 0x2C,0x01,0,0 give 0x2C + (1 << 8) = 300.
						if (count == 0)
							length = c;
						else 
							length += c << (count * 8);
						
						count++;
						
						if (count == 4)
						{
							// Only lengths 1 to 255 pass; anything else leaves the loop through
							// the IOException catch.
							if (length <= 0 || length > 255)
							{
								System.out.println("Wrong length in header, aborting");
								throw new IOException();
							}
							count = 0;
							state = ParseState.WaitMethod;
						}
					}
					else if (state == ParseState.WaitMethod)
					{
						if (count == 0)
							method = c;
						else
							method += c << (count * 8);

						count++;
						if (count == 4)
						{
							if (method < 0 || method > 9)
							{
								System.out.println("Invalid encryption method in header, aborting");
								throw new IOException();
							}
							count = 0;
							state = ParseState.WaitPacket;						
						}
					}
					else if (state == ParseState.WaitPacket)
					{
						if (count == 0)
						{							
							// A new array for each packet, so the handler may keep the one it was
							// given.
							packet = new byte[length];
						}
						packet[count] = (byte)c;
						count++;
						if (count == length)
						{
							handler.onMessageReceived(packet, method);
							count = 0;
							state = ParseState.WaitLength;

						}
					}								
				}				
			}
		}
		catch (IOException e)
		{
		}
		// Reached at end of stream, on a rejected header, or on a read error.
		handler.onSocketClosed();
	}

	public void send(byte[] b, int off, int len) throws IOException
	{
		os.write(b, off, len);
		os.flush();
	}
	
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
