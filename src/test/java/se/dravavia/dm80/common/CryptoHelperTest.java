package se.dravavia.dm80.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.SecureRandom;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CryptoHelperTest {

    private final String previousKey = System.getProperty(CryptoHelper.KEY_SETTING);

    @AfterEach
    void restoreKey() {
        if (previousKey == null) {
            System.clearProperty(CryptoHelper.KEY_SETTING);
        } else {
            System.setProperty(CryptoHelper.KEY_SETTING, previousKey);
        }
    }

    @Test
    void personInfoComesBackAfterDecrypt() throws Exception {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        System.setProperty(CryptoHelper.KEY_SETTING, Base64.getEncoder().encodeToString(key));
        String personInfo = "{\"firstName\":\"Åsa\",\"lastName\":\"Berg\",\"alarmCodes\":[\"1234\"]}";

        String stored = new CryptoHelper().encrypt(personInfo);

        assertFalse(stored.contains("Berg"));
        assertEquals(personInfo, new CryptoHelper().decrypt(stored));
    }
}
