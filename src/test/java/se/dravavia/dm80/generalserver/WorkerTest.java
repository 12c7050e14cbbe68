/*
 * Posts a left-over message to STT.WorkerTest, constructs a Worker, then checks that the queue is
 * empty and that a DM80 client id is stored.
 */
package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;

/** The Worker's start-up housekeeping. */
class WorkerTest {

    @Test
    void startUpClearsRuntimeQueuesAndKeepsAClientId() throws Exception {
        try (DbApi db = new DbApi()) {
            db.postMsgInQueue("STT.WorkerTest", "left over");
            // Only the constructor runs, and the Worker itself is discarded.
            new Worker();
            assertFalse(db.queueHasMessages("STT.WorkerTest"));
            assertNotNull(db.getDM80ClinetId());
        }
    }
}
