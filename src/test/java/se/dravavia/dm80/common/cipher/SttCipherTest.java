package se.dravavia.dm80.common.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SttCipherTest {

    @AfterEach
    void clearKey() {
        System.clearProperty(SttCipher.KEY_SETTING);
    }

    @Test
    void decryptGivesBackWhatWasEncrypted() throws Exception {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        System.setProperty(SttCipher.KEY_SETTING, Base64.getEncoder().encodeToString(key));
        byte[] xml = "<Request><KeepAlive/></Request>".getBytes(StandardCharsets.UTF_8);

        SttCipher cipher = new SttCipher();
        byte[] encrypted = cipher.EncryptMessage(xml);

        assertFalse(Arrays.equals(xml, Arrays.copyOfRange(encrypted, encrypted.length - xml.length, encrypted.length)));
        assertArrayEquals(xml, new SttCipher().DecryptMessage(encrypted));
    }
}
