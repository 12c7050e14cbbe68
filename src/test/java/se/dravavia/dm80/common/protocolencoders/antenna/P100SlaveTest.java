/*
 * Builds a P100Slave with null for most collaborators and checks that a correctly framed
 * general-acknowledge command from the unit is handled without an exception.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;

class P100SlaveTest {

    @Test
    void aGeneralAcknowledgeFromTheUnitIsPassedOver() throws Exception {
        SttLogger logger = SttLogger.getLogger(P100SlaveTest.class);
        P100Slave slave = new P100Slave(null, null, "DAHDI/1-1", logger, null, false, null, 0, 0, 0,
                new AlarmTransferStatus(logger), new DisconnectCommandStatus());
        // The command body is "0" followed by the GENERAL_ACK code, and the checksum below is
        // computed over exactly this body.
        String kom = "0" + P100Slave.KOM.GENERAL_ACK;

        // The frame is "C", then the body, then its checksum, then "D".
        assertDoesNotThrow(() -> slave.handleProtocolData("C" + kom + AntennaCommon.calcChecksum(kom, logger) + "D", 10, "1234"));
    }
}
