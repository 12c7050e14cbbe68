package se.dravavia.dm80.systemwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;

/** The fill level against the two limits gives system state 2 (full), 1 (limited) or 0 (no storage). */
class DatabaseWatchLevelTest {

    private DbApi db;
    private int stateBefore;
    private final DatabaseWatch watch = new DatabaseWatch();
    private final int limit1 = WatchSettings.getInstance().get(WatchSettings.WatchInt.DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER);
    private final int limit2 = WatchSettings.getInstance().get(WatchSettings.WatchInt.DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER);

    @BeforeEach
    void open() throws SQLException {
        db = new DbApi();
        stateBefore = db.getSystemState();
    }

    @AfterEach
    void close() throws SQLException {
        db.setSystemState(stateBefore);
        db.shutdown();
    }

    /** Runs one level decision and returns the level it keeps; the stored system state must match it. */
    private int level(float percent, int lastLevel) throws Exception {
        Method findNewLevel = DatabaseWatch.class.getDeclaredMethod("findNewLevel", DbApi.class, float.class, int.class);
        findNewLevel.setAccessible(true);
        int level = (int) findNewLevel.invoke(watch, db, percent, lastLevel);
        assertEquals(level, db.getSystemState());
        return level;
    }

    @Test
    void limitsSwitchTheStateAtTheirOwnPercent() throws Exception {
        assertEquals(2, level(limit1 - 1, -1));
        assertEquals(1, level(limit1, 2));
        assertEquals(1, level(limit2 - 1, 1));
        assertEquals(0, level(limit2, 1));
        assertEquals(2, level(0, 0));
    }
}
