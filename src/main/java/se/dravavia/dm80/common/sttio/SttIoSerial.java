/*
 * Opens one serial port through the gnu.io comm API using settings from an XML properties file,
 * then implements SttIo by reading and writing bytes on that port's streams. Both constructors
 * load the file, read the baud rate and timeouts, and call openPort; they differ only in where the
 * port name comes from. The portOpen flag, set only after both streams are obtained, gates every
 * read and write. A read error closes the port and nothing reopens it, so later calls throw.
 */
package se.dravavia.dm80.common.sttio;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.logger.SttLogger;

public class SttIoSerial implements SttIo {
	// properties for port
	private final SttLogger logger = SttLogger.getLogger(SttIoSerial.class);
	private final String comPort;
	private final int baudRate;

	// these properties should only need to read once at start
	private final int timeOut;
	/**
	 * Applied with enableReceiveTimeout; it bounds how long each single-byte read in read() waits.
	 */
	private final int receiveTimeout;
	/**
	 * True only between a successful openPort and closeSerialPort.
	 */
	private boolean portOpen = false;

	Enumeration<?> portList;
	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	private CommPortIdentifier portId;

	private final Properties prop = new Properties();
	private String propertyFile = null;

	/**
	 * Needs the keys com.port, com.baudrate, com.timeOut and com.receiveTimeOut; a missing numeric
	 * key makes parseInt throw the unchecked NumberFormatException.
	 */
	public SttIoSerial(String propertyChoice) throws SttIoException, SttException {
		propertyFile = propertyChoice;
		FileInputStream fis =null;
		try {
			// Any open or parse failure is wrapped in SttException, and the finally closes the
			// file stream either way.
			fis = new FileInputStream(propertyFile);
			prop.loadFromXML(fis);
		} catch (FileNotFoundException e1) {
			throw new SttException(e1);
		} catch (InvalidPropertiesFormatException e2) {
			throw new SttException(e2);
		} catch (IOException e3) {
			throw new SttException(e3);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		logger.debug("Got propertyfile: " + propertyFile);
		comPort = prop.getProperty("com.port");
		baudRate = Integer.parseInt(prop.getProperty("com.baudrate"));
		timeOut = Integer.parseInt(prop.getProperty("com.timeOut"));
		receiveTimeout = Integer.parseInt(prop
				.getProperty("com.receiveTimeOut"));
		logger.debug("Trying to open comPort: " + comPort + " : Baudrate: "
				+ baudRate + " : TimeOut: " + timeOut + " : ReceiveTimeout: "
				+ receiveTimeout);

		// A port held by another owner makes openPort return false instead of throwing, so
		// construction still succeeds and every read or write then throws SttIoException.
		openPort();
	}

	/**
	 * Alternative constructor for use of several connected devices each with
	 * its identification.
	 * 
	 * @param propertyChoice
	 * @param moduleName
	 * @throws SttIoException
	 * @throws SttException
	 */
	public SttIoSerial(String propertyChoice, String moduleName)
			throws SttIoException, SttException {
		propertyFile = propertyChoice;

		FileInputStream fis =null;
		try {
			fis = new FileInputStream(propertyFile);
			prop.loadFromXML(fis);
		} catch (FileNotFoundException e1) {
			throw new SttException(e1);
		} catch (InvalidPropertiesFormatException e2) {
			throw new SttException(e2);
		} catch (IOException e3) {
			throw new SttException(e3);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		logger.debug("Got propertyfile: " + propertyFile);
		// The given name replaces com.port, which this constructor does not read.
		comPort = moduleName;
		baudRate = Integer.parseInt(prop.getProperty("com.baudrate"));
		timeOut = Integer.parseInt(prop.getProperty("com.timeOut"));
		receiveTimeout = Integer.parseInt(prop
				.getProperty("com.receiveTimeOut"));

		logger.debug("Trying to open comPort: " + comPort + " : Baudrate: "
				+ baudRate + " : TimeOut: " + timeOut + " : ReceiveTimeout: "
				+ receiveTimeout);
		openPort();
	}

	/*
	 * Close serial port
	 */
	private void closeSerialPort() {
		// Does nothing when the port is not open; the streams are closed before the port itself.
		if (!portOpen)
			return;
		if (serialPort != null) {
			try {
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				System.err.println(e);
			}
			serialPort.close();
		}
		portOpen = false;
	}

	/*
	 * open serial port
	 */
	private boolean openPort() throws SttIoException {
		portList = CommPortIdentifier.getPortIdentifiers();
		logger.debug("Letar i portlistan");

		// Stops at the first port whose name matches exactly and whose type is serial.
		while (portList.hasMoreElements() && serialPort == null) {
			portId = (CommPortIdentifier) portList.nextElement();
			logger.debug("Checking port:" + portId.getName());
			logger.debug("comparing: " + portId.getName() + " with " + comPort);
			if (portId.getName().equals(comPort)
					&& portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				try {
					// Waits up to timeOut for the port's current owner to release it.
					serialPort = (SerialPort) portId.open("SttPort" + comPort,
							timeOut);
				} catch (PortInUseException e) {
					logger.warn("Port " + comPort + " in use!");
					return false;
				}
				try {
					// Fixed at 8 data bits, 1 stop bit and no parity; only the baud rate comes
					// from settings.
					serialPort.setSerialPortParams(baudRate,
							SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
					serialPort.enableReceiveTimeout(receiveTimeout);
					boolean test = serialPort.isReceiveTimeoutEnabled();
					if (!test) {
						logger.warn("Timeout is not enabled. Check implementation of serial device-driver isReceieveTimeoutEnabled()");
					}
				} catch (UnsupportedCommOperationException e) {
					// On either failure the port is closed again before throwing, so no
					// half-opened port is kept.
					serialPort.close();
					throw new SttIoException("failed opening com-port streams");
				}
				try {
					inputStream = serialPort.getInputStream();
					outputStream = serialPort.getOutputStream();
					portOpen = true;
				} catch (IOException e) {
					serialPort.close();
					throw new SttIoException("failed opening com-port streams");
				}
				break;
			}
		}
		logger.debug("Slut p\u00e5 portlistan");
		// Also reached when no port matched the name.
		if (!portOpen) {
			throw new SttIoException(
					"Failed to find an available usable serial port");
		}
		return portOpen;
	}

	@Override
	public int read(byte[] message) throws SttIoException {
		// Reads one byte at a time until the buffer is full or a read does not return exactly one
		// byte, as after the receive timeout. Example: with an 8-byte buffer, 5 bytes then silence
		// returns 5; a zero-length buffer returns 0 without reading.
		int numberOfReadBytes = 0;
		byte b[] = { 0 };
		if (portOpen) {
			try {
				// Stop before reading once the buffer is full so no byte is lost
				while (message.length > numberOfReadBytes
						&& (inputStream.read(b, 0, 1) == 1)) {
					message[numberOfReadBytes] = b[0];
					++numberOfReadBytes;
				}
			} catch (IOException e) {
				// Closing here means later calls fail with "Open port first!".
				closeSerialPort();
				throw new SttIoException(e);
			}
		} else {
			throw new SttIoException("Open port first!");
		}
		return numberOfReadBytes;
	}

	@Override
	public void write(byte message) throws SttIoException {
		if (portOpen) {
			try {
				// Write errors are wrapped but, unlike read errors, leave the port open.
				outputStream.write(message);
			} catch (IOException e) {
				throw new SttIoException(e);
			}
		} else {
			throw new SttIoException("Open port first!");
		}
	}

	@Override
	public void write(byte[] message) throws SttIoException {
		if (portOpen) {
			try {
				outputStream.write(message);
			} catch (IOException e) {
				throw new SttIoException(e);
			}
		} else {
			throw new SttIoException("Open port first!");
		}

	}

}
