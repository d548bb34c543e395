// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;

/**
 * Holds a job graph; a commit computes every data set given an output, in the order output() was
 * called, and writes it (open, write each row, close). An async job starts after a short submit
 * delay, as a platform job does, and runs on a daemon thread that also calls the callback.
 */
public class JobSession {

    private static final long SUBMIT_DELAY_MS = 100;
    private static final AtomicLong JOB_SEQ = new AtomicLong();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "algox-job");
        thread.setDaemon(true);
        return thread;
    });

    private final String id;
    private final List<Map.Entry<DataSetX, Output>> outputs = new ArrayList<>();

    JobSession(String id) {
        this.id = id;
    }

    /** Rows of all inputs (by position), with the meta of the first. */
    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(this, inputs[0].getRowMeta(), computed -> {
            List<RowX> rows = new ArrayList<>();
            for (Input input : inputs) {
                try (DataSet dataSet = input.read()) {
                    int count = dataSet.getRowMeta().getFieldCount();
                    for (Row row : dataSet) {
                        Object[] values = new Object[count];
                        for (int i = 0; i < count; i++) {
                            values[i] = row.get(i);
                        }
                        rows.add(new RowX(values));
                    }
                }
            }
            return rows;
        });
    }

    void addOutput(DataSetX dataSet, Output output) {
        outputs.add(new AbstractMap.SimpleEntry<>(dataSet, output));
    }

    private void run() {
        Map<DataSetX, List<RowX>> computed = new HashMap<>();
        for (Map.Entry<DataSetX, Output> entry : outputs) {
            List<RowX> rows = entry.getKey().rows(computed);
            Output output = entry.getValue();
            output.open(entry.getKey().getRowMeta());
            for (RowX row : rows) {
                output.write(row);
            }
            output.close();
        }
    }

    /** Returns the job id; the callback hears the end, a failure, or the timeout. */
    public String asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack) {
        String jobId = id + "#" + JOB_SEQ.incrementAndGet();
        CompletableFuture.runAsync(this::run, CompletableFuture.delayedExecutor(SUBMIT_DELAY_MS, TimeUnit.MILLISECONDS, POOL))
                .orTimeout(timeout, unit)
                .whenComplete((v, e) -> {
                    if (e == null) {
                        callBack.onFinished();
                    } else {
                        callBack.onFailed(cause(e));
                    }
                });
        return jobId;
    }

    public void commit(long timeout, TimeUnit unit) {
        try {
            CompletableFuture.runAsync(this::run, POOL).orTimeout(timeout, unit).join();
        } catch (CompletionException e) {
            Exception cause = cause(e);
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }

    private static Exception cause(Throwable e) {
        Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
        return cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
    }
}
