/*
 * Checks that FAFCalculateWorkTaskGroup runs the SQL units of a calculate iterator through a
 * handler and returns the total of affected rows, and that it records sub-task counts in
 * FAFWorkTaskStatusConsumer. With the multiple flag set, the units run off the caller's thread;
 * without it, only the first unit runs, on the caller's thread. An interrupted caller gets a
 * KDBizException. The threads set records where the handler ran.
 */
package kd.macc.faf.engine.task.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.macc.faf.TestData;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.handle.IFAFDataHandler;
import kd.macc.faf.rdb.RdbSQLAbstractCalculateIterator;
import kd.macc.faf.rdb.RdbSQLInfo;

class FAFCalculateWorkTaskGroupTest {

    /**
     * Concurrent set, because the handler may be called from several worker threads at once.
     */
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    /**
     * Executes each unit's SQL on its route and returns the affected row count, which the group
     * adds up.
     */
    private final IFAFDataHandler<Long> handler = info -> {
        threads.add(Thread.currentThread());
        return (long) DB.execute(DBRoute.of(info.getDbRoute()), info.getSql(), info.getParams());
    };

    private static RdbSQLAbstractCalculateIterator units(String key, boolean multiple) {
        // Seeds six rows, fval 1 to 6, under a unique key so runs do not see each other's rows.
        // The starting sum is 21.
        DB.ddl("CREATE TABLE IF NOT EXISTS t_faf_calctest (fkey VARCHAR(40), fval INT)");
        for (int i = 1; i <= 6; i++) {
            DB.update("INSERT INTO t_faf_calctest VALUES (?, ?)", new Object[]{key, i});
        }
        return new RdbSQLAbstractCalculateIterator("faf_calctest", multiple) {
            @Override
            protected List<RdbSQLInfo> buildSQLInfos() {
                // Together the three statements touch 2 + 3 + 1 = 6 rows and leave 10 + 20 + 30 +
                // 40 + 50 = 150.
                return List.of(new RdbSQLInfo("fias", "UPDATE t_faf_calctest SET fval = fval * 10 WHERE fkey = ? AND fval <= 2", key),
                        new RdbSQLInfo("fias", "UPDATE t_faf_calctest SET fval = fval * 10 WHERE fkey = ? AND fval BETWEEN 3 AND 5", key),
                        new RdbSQLInfo("fias", "DELETE FROM t_faf_calctest WHERE fkey = ? AND fval = 6", key));
            }
        };
    }

    private static long sum(String key) {
        return DB.query(DBRoute.of("fias"), "SELECT SUM(fval) FROM t_faf_calctest WHERE fkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getLong(1) : -1);
    }

    @Test
    void runsTheUnitsAndTotalsTheRowsTheyTouched() {
        String key = TestData.unique("calc");
        FAFCalculateWorkTaskGroup group = new FAFCalculateWorkTaskGroup(key, "v1", units(key, true), handler);
        assertEquals(6L, group.call());
        assertEquals(150L, sum(key));
        // The caller's thread must not appear, proving the units ran elsewhere.
        assertFalse(threads.contains(Thread.currentThread()));
        IDataSimpleWorkTaskStatisticStatus status = FAFWorkTaskStatusConsumer.getInstance().getTaskStatus(key);
        assertEquals(List.of(3, 3, 0, true), List.of(status.getSubTaskCount(), status.getFinishedCount(), status.getFailedCount(), status.isCompleted()));

        String single = TestData.unique("calc");
        threads.clear();
        // Only the first statement is expected to run: 2 rows become 10 and 20, and the sum is 10
        // + 20 + 3 + 4 + 5 + 6 = 48.
        assertEquals(2L, new FAFCalculateWorkTaskGroup(single, "v1", units(single, false), handler).call());
        assertEquals(10 + 20 + 3 + 4 + 5 + 6, sum(single));
        assertEquals(Set.of(Thread.currentThread()), threads);
        assertEquals(1, FAFWorkTaskStatusConsumer.getInstance().getTaskStatus(single).getFinishedCount());

        String interrupted = TestData.unique("calc");
        FAFCalculateWorkTaskGroup interruptedGroup = new FAFCalculateWorkTaskGroup(interrupted, "v1", units(interrupted, true), handler);
        // Sets the interrupt flag before call(), so the group throws without changing a row and
        // the sum stays 21. Thread.interrupted() then clears the flag so later code is not
        // affected.
        Thread.currentThread().interrupt();
        KDBizException e = assertThrows(KDBizException.class, interruptedGroup::call);
        Thread.interrupted();
        assertEquals("更新取数任务条数失败", e.getMessage());
        assertEquals(21L, sum(interrupted));
    }
}
