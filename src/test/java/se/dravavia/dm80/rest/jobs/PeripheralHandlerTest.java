package se.dravavia.dm80.rest.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.PeripheralHealth;

class PeripheralHandlerTest {

    @Test
    void aNotAliveAlarmThatNobodyHandledIsNotMarkedAsReported() {
        AtomicBoolean reported = new AtomicBoolean();
        PeripheralHealth health = new PeripheralHealth("99" + System.nanoTime() % 100000, "unit", 1, new Date());

        new PeripheralHandler(health, 0x33, () -> reported.set(true)).run();

        assertFalse(reported.get());
    }
}
