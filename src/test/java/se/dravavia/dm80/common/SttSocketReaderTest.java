package se.dravavia.dm80.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dravavia.dm80.common.cipher.RsaCipher;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.Base64;

/** The phone app's session: AES key wrapped with the server's RSA key, then AES framed messages. */
class SttSocketReaderTest {

    private final SttLogger logger = SttLogger.getLogger(SttSocketReaderTest.class);

    @AfterEach
    void clearKeyFile() {
        System.clearProperty(RsaCipher.PRIVATE_KEY_FILE_SETTING);
    }

    @Test
    void unwrappedSessionKeyDecryptsAFramedMessage(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair serverKeys = generator.generateKeyPair();
        Path keyFile = dir.resolve("server-key.pem");
        Files.writeString(keyFile, "-----BEGIN PRIVATE KEY-----\n"
                + java.util.Base64.getMimeEncoder().encodeToString(serverKeys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        System.setProperty(RsaCipher.PRIVATE_KEY_FILE_SETTING, keyFile.toString());

        // The app's side: a fresh AES key, wrapped with the server's public key.
        byte[] sessionKey = new byte[16];
        new SecureRandom().nextBytes(sessionKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, serverKeys.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] unwrapped = new RsaCipher().DecryptMessage(rsa.doFinal(sessionKey), logger);
        assertArrayEquals(sessionKey, unwrapped);

        String xml = "<Request><MessageID>7</MessageID><KeepAlive/></Request>";
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(Base64.encodeBytes(new RsaCipher().EncryptAESMessage(xml.getBytes(StandardCharsets.UTF_8), sessionKey))
                .getBytes(StandardCharsets.US_ASCII));
        frame.write(0x03);

        CountDownLatch done = new CountDownLatch(1);
        sttSocketReader reader = new sttSocketReader(logger, new FrameThenWait(frame.toByteArray(), done), 4096);
        reader.setKey(unwrapped);
        new Thread(reader).start();
        try {
            assertEquals(xml, reader.waitForData(5000));
        } finally {
            reader.shutdown();
            done.countDown();
        }
    }

    /** Gives the frame a moment after the reader starts, then blocks like an open socket. */
    private static final class FrameThenWait extends InputStream {
        private final byte[] data;
        private final CountDownLatch done;
        private int position = -1;

        FrameThenWait(byte[] data, CountDownLatch done) {
            this.data = data;
            this.done = done;
        }

        @Override
        public int read() {
            try {
                if (position < 0) {
                    Thread.sleep(200);
                    position = 0;
                }
                if (position < data.length) {
                    return data[position++] & 0xFF;
                }
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
    }
}
