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

    @Test
    void everyRepeatedCharacterOfAFrameIsSentAsB() throws SttException {
        String frame = AntennaProtocol.addChecksum("C0033");
        assertEquals("C0B3B0D", frame);
        assertEquals("C00330D", AntennaProtocol.decryptMessage(frame));
        assertTrue(AntennaProtocol.verifyChecksum(AntennaProtocol.decryptMessage(frame)));
    }

    @Test
    void theNegativeAcknowledgeIsADtmfFrame() throws SttException {
        assertEquals("C035D", AntennaProtocol.addChecksum(AntennaProtocol.NEG_ACKNOWLEDGE));
    }
}
