/*
 * Runs SmpBlobFireware twice against a local SmpStub, with a firmware file holding the bytes 1, 2,
 * 3. The stub must record exactly three requests. The second is an AddBlob with blob type 1 and
 * the data as hex "010203". The third, from the second run, is only a HashStatus, so the blob is
 * uploaded once. The file, its directory and the stub are removed in finally.
 */
package se.dravavia.dm80.common.smp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.smp.blobtypes.SmpBlobFireware;
import se.dravavia.dm80.stubs.SmpStub;

/** The firmware read of a unit goes up once, as a firmware blob, when SMP misses its hash. */
class SmpBlobFirewareTest {

    @Test
    void firmwareMissingAtSmpIsUploadedAsFirmwareThenOnlyChecked() throws Exception {
        SmpStub smp = new SmpStub(0, 60);
        smp.start();
        // The file name uses the same "S-fw-test" value that is passed to ServerConfig.
        Path file = Path.of("firmware", "read-S-fw-test.bin");
        Files.createDirectories(file.getParent());
        // The hex of these bytes, two digits each, is the "010203" expected in the upload.
        Files.write(file, new byte[] {1, 2, 3});
        try {
            ServerConfig config = new ServerConfig("user", "pw", "71", 0x010203, "1234", 0, 0, "", "", "", 0, 0, 0, 0, 0, 0, "", "", 0, 0, "",
                    "S-fw-test", "S-fw-test", 5, 5, false);
            // Overrides the server URL after construction so requests go to the stub's port.
            config.serverUrl = "http://127.0.0.1:" + smp.getPort();
            SttLogger logger = SttLogger.getLogger(SmpBlobFirewareTest.class);

            new SmpBlobFireware(logger, config).send_Blob_Type_Firmware();
            new SmpBlobFireware(logger, config).send_Blob_Type_Firmware();

            List<String> received = smp.getReceived();
            assertEquals(3, received.size());
            // Each recorded request is a prefix, a space and then JSON, so only the text after the
            // first space is parsed.
            JSONObject upload = new JSONObject(received.get(1).substring(received.get(1).indexOf(' ') + 1));
            assertEquals("AddBlob", upload.getString("command"));
            assertEquals(1, upload.getInt("blobTypeId"));
            assertEquals("010203", upload.getString("blobData"));
            assertEquals("HashStatus", new JSONObject(received.get(2).substring(received.get(2).indexOf(' ') + 1)).getString("command"));
        } finally {
            Files.deleteIfExists(file);
            // Files.deleteIfExists throws DirectoryNotEmptyException if the directory still holds
            // other files.
            Files.deleteIfExists(file.getParent());
            smp.stop();
        }
    }
}
