/*
 * Uses a MessageTracker that holds two entries and asks it for internal ids for three original
 * ids. The third request pushes out the first mapping, so looking up the first internal id returns
 * null while the later two still map back.
 */
package se.dravavia.dm80.generalserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

class MessageTrackerTest {

    @Test
    void fullTrackerEvictsTheOldestInternalId() throws Exception {
        try (DbApi db = new DbApi()) {
            MessageTracker tracker = new MessageTracker(SttLogger.getLogger(MessageTrackerTest.class), 2, db);
            String first = tracker.getNewMessageID("abc");
            String second = tracker.getNewMessageID("def");
            String third = tracker.getNewMessageID("ghi");
            // The oldest mapping, for "abc", is the one evicted when "ghi" is added.
            assertNull(tracker.getOriginalMessageID(first));
            assertEquals("def", tracker.getOriginalMessageID(second));
            assertEquals("ghi", tracker.getOriginalMessageID(third));
        }
    }
}
