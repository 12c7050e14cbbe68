package se.dravavia.dm80.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AntennaProtocolTest {

    @Test
    void checksumIsAppendedAndVerified() throws SttException {
        String frame = AntennaProtocol.addChecksum("C03");
        assertEquals("C035D", frame);
        assertTrue(AntennaProtocol.verifyChecksum(frame));
        assertFalse(AntennaProtocol.verifyChecksum("C036D"));
    }
}
