/*
 * Reads framed, encrypted messages from an input stream on its own thread and hands the decrypted
 * text to a caller of waitForData. run loops until shutdown: it decodes each STX/ETX frame into a
 * private buffer, then, while holding dataReadMonitor, copies the result into the shared buffer,
 * stores its length in receivedLength and notifies one waiter. receivedLength is the hand-off
 * value: positive means unread text, 0 means nothing, and -1 means the stream ended or a read
 * failed. Calling setKey switches decryption from SttCipher to AES with that key for later
 * messages.
 */
package se.dravavia.dm80.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import se.dravavia.dm80.common.cipher.RsaCipher;
import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.Base64;

public class sttSocketReader implements Runnable {
    private final SttCipher cipher = new SttCipher();
    private SttLogger logger;
    InputStream streamIn;
    private byte[] buffer;
    private int receivedLength;
    private final Object dataReadMonitor = new Object();
    boolean shutdown;
    /**
     * While null, messages are decrypted with SttCipher. Once set, each later message is decrypted
     * as AES with this key.
     */
    private byte[] mKey = null;
    public sttSocketReader(SttLogger sttLogger, InputStream inputStream, int bufferSize) {
        streamIn = inputStream;
        logger = sttLogger;
        buffer = new byte[bufferSize];
        receivedLength = 0;
        shutdown = false;
    }

    public void setKey(byte[] key) {
        mKey = key;
    }

    /**
     * The notify wakes a caller blocked in waitForData at once. The read loop checks the flag only
     * between messages, so a blocking stream read keeps the thread busy until a byte or end of
     * stream arrives.
     */
    public void shutdown() {
        logger.trace("sttSocketReader.shutdown()");
        shutdown = true;
        synchronized (dataReadMonitor) {
            dataReadMonitor.notify();
        }
        logger.trace("shutdown slut");
    }

    /**
     * Waits up to timeout milliseconds (0 waits until notified, as Object.wait defines) and then
     * reports the current state, whether or not a notify came. A message stored before the call is
     * still returned, because receivedLength stays set until it is read. After an interrupt, the
     * flag is restored and "" is returned.
     */
    public String waitForData(long timeout) throws SttException {
        synchronized (dataReadMonitor) {
            try {
                dataReadMonitor.wait(timeout);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return "";
            }

            // doWork sets -1 after end of stream or a read exception, and it stays until the next
            // read result replaces it, so every call until then throws.
            if (receivedLength == -1)
                throw new SttException("Socket down");

            if (receivedLength == 0)
                return "";

            try {
                String bufString = new String(buffer, 0, receivedLength, "UTF-8");
                // Resetting to 0 stops the same message from being returned twice.
                receivedLength = 0;
                return bufString;
            } catch (UnsupportedEncodingException ex) {
                logger.error(ex);
                return "";
            }
        }
    }

    // Reads one STX/ETX framed, Base64 encoded and encrypted message into buffer.
    // Returns the decrypted length, or -1 when the stream has ended.
    private int readXmlMessage(byte[] buffer) throws Exception {
        int msgLength = -1;
        while (true) {
            int byteRead = streamIn.read();
            if (byteRead == -1) {
                return byteRead;
            }
            // Traced on the bytes 'x' 02 'A' 'B' 03: 'x' comes before any STX, so msgLength is -1
            // and it is dropped; the STX loop reads 'A' and sets msgLength to 0; 'A' and 'B' fill
            // positions 0 and 1; the ETX decodes "AB". Repeated STX bytes collapse into one, and
            // an STX in mid-message restarts it at 0.
            if (byteRead == 0x02 || msgLength == -1) {
                while (byteRead == 0x02) {
                    byteRead = streamIn.read();
                    if (byteRead == -1) {
                        return byteRead;
                    }
                    msgLength = 0;
                }
                if (byteRead != 0x02 && byteRead != 0x03 && msgLength != -1) {
                    if (buffer.length <= msgLength) {
                        logger.error("SocketReader: out of receiving-buffer. MaxBuf=" + buffer.length + " bytes");
                        throw new Exception("Tcp-packet too big!");
                    }
                    buffer[msgLength] = (byte) byteRead;
                    msgLength++;
                }
            } else if (byteRead == 0x03) {
                // Undecodable Base64 or a failed decryption returns 0, which waitForData treats as
                // no data.
                String msgText = new String(buffer, 0, msgLength);
                byte[] encryptedMsg = Base64.decode(msgText);
                msgLength = 0;
                if (encryptedMsg != null) {
                    byte[] decryptedMsg = null;
                    if (mKey != null) {
                        logger.debug("sttSocketReader got key ");
                        RsaCipher rsaCipher = new RsaCipher();
                        decryptedMsg = rsaCipher.DecryptAESMessage(encryptedMsg, mKey);
                    } else {
                        logger.debug("sttSocketReader without key ");
                        decryptedMsg = cipher.DecryptMessage(encryptedMsg);
                    }
                    if (decryptedMsg != null) {
                        msgLength = decryptedMsg.length;
                        System.arraycopy(decryptedMsg, 0, buffer, 0, msgLength);
                    }
                }
                return msgLength;
            } else if (buffer.length <= msgLength) {
                logger.error("SocketReader: out of receiving-buffer. MaxBuf=" + buffer.length + " bytes");
                throw new Exception("Tcp-packet too big!");
            } else {
                buffer[msgLength] = (byte) byteRead;
                msgLength++;
            }
        }
    }

    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void doWork() throws Exception {
        // Decoding into a separate buffer means the monitor is held only for the copy, not during
        // the blocking read.
        byte[] readBuffer = new byte[buffer.length];
        while (!shutdown) {
            int length;
            try {
                length = readXmlMessage(readBuffer);
            } catch (Exception e) {
                length = -1;
                logger.error(e);
            }
            synchronized (dataReadMonitor) {
                if (length > 0) {
                    System.arraycopy(readBuffer, 0, buffer, 0, length);
                }
                // A message not yet taken by waitForData is overwritten. If two arrive before it
                // runs, only the second is returned.
                receivedLength = length;
                dataReadMonitor.notify();
            }

            try {
                if (length == -1) {
                    // After end of stream or an error the loop keeps going, and the longer pause
                    // slows the repeated reads until shutdown.
                    Thread.sleep(50);
                } else {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
            }
        }

        // This is reached only after shutdown is set and the read in progress has returned.
        receivedLength = 0;
        streamIn = null;
        buffer = null;
        logger.debug("Socketreader exiting");
    }

}
