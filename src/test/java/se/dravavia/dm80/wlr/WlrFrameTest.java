package se.dravavia.dm80.wlr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.stubs.WlrReceiverStub;

/** The frame rules the WLR server rests on: the header length field and the typed elements. */
class WlrFrameTest {

    @Test
    void headerLengthCountsTheBytesAfterTheLengthFieldAndParsesBackToThePayload() {
        ctHeader out = new ctHeader();
        out.setPayloadLength((short) 10);
        out.setType((short) 106);
        out.setSType((short) 101);
        out.setIPSource("192.168.1.200");
        byte[] frame = new byte[ctHeader.HEADER_LENGHT + 10];
        System.arraycopy(out.getHeader(), 0, frame, 0, ctHeader.HEADER_LENGHT);
        assertEquals(41, frame[0]);
        assertEquals(0, frame[1]);

        ctHeader in = new ctHeader();
        in.parseHeader(frame, null);
        assertEquals(10, in.getPayloadLength());
        assertEquals(106, in.getType());
        assertEquals(101, in.getSType());
        assertEquals("192.168.1.200", in.getInIPSource());
        // The parsed header written again gives the same bytes (the echo of an alarm frame).
        assertArrayEquals(java.util.Arrays.copyOf(frame, ctHeader.HEADER_LENGHT), in.getHeader());
    }

    @Test
    void elementsAreReadInOrderByTheirType() {
        WlrClient client = new WlrClient();
        byte[] payload = WlrReceiverStub.tx75Payload(1234, 7, 3, "WLR7");

        assertEquals(8, client.getNumberOfElements(payload));
        assertEquals((short) 1234, client.getElement(payload, 0).Data.get(0));
        assertEquals((short) 7, client.getElement(payload, 1).Data.get(0));
        assertEquals((byte) 3, client.getElement(payload, 3).Data.get(0));
        assertEquals((byte) 0, client.getElement(payload, 6).Data.get(0));
        assertEquals("WLR7", client.getElement(payload, 7).Data.get(0));

        byte[] p12 = WlrReceiverStub.protocol12Payload(0x2ABCD, 1, 1, 0, "WLR7", "127.0.0.1");
        assertEquals(10, client.getNumberOfElements(p12));
        assertArrayEquals(new byte[] {(byte) 0xCD, (byte) 0xAB, 0x06, 0x01, 0x00},
                (byte[]) client.getElement(p12, 6).Data.get(0));
        assertEquals("127.0.0.1", client.getElement(p12, 7).Data.get(0));
    }
}
