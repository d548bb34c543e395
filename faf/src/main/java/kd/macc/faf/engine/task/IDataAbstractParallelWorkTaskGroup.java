/*
 * Runs a group of sub-tasks handed out one at a time by the subclass, either inline or on a shared
 * pool, and publishes progress counts when the group ends. doTaskJob resets the counters and pulls
 * tuples until hasSubTask is false or doGetNextSubTask returns null. Inline sub-tasks run at once;
 * parallel ones are queued and awaited in submission order after the loop. Results of successful
 * sub-tasks, and null for ignored failures, go to processTaskResult on the group's thread. A
 * failure not marked ignorable cancels the queued futures and ends the group with an exception.
 */
package kd.macc.faf.engine.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * A task made of sub-tasks. doTaskJob() takes sub-tasks while hasSubTask() and runs each one:
 * the tuple holds the sub-task, "ignore failure" and "run in parallel". Results go to
 * processTaskResult in the group's thread (parallel ones once all have ended).
 */
public abstract class IDataAbstractParallelWorkTaskGroup<R, T extends Callable<?>, S extends IDataSimpleWorkTaskStatisticStatus>
        extends IDataAbstractWorkTask<R> {

    private static final Log logger = LogFactory.getLog(IDataAbstractParallelWorkTaskGroup.class);
    /**
     * One pool serves every group instance, so parallel sub-tasks of different groups compete for
     * the same threads.
     */
    private static final ExecutorService SUB_TASK_POOL = ThreadPools.newCachedExecutorService("faf_worktask_group", 4, 8);

    protected final Serializable taskKey;
    protected R taskResult;
    protected IExceptionListener subTaskExceptionListener;

    /**
     * Each entry is {index, sub-task, Future, ignoreFailure}, read back by position in
     * awaitSubTasks and cancel.
     */
    private final List<Object[]> runningSubTasks = new ArrayList<>();
    private volatile boolean cancelled;
    private long startTime;
    private long endTime;
    /**
     * subTaskCount counts started sub-tasks. finishedCount plus failedCount reaches it only when
     * every sub-task was awaited, because a non-ignored failure stops the group early.
     */
    private int subTaskCount;
    private int finishedCount;
    private int failedCount;

    protected IDataAbstractParallelWorkTaskGroup(Serializable taskKey, Serializable version, IExceptionListener listener) {
        super(String.valueOf(taskKey), listener);
        this.taskKey = taskKey;
        this.subTaskExceptionListener = listener;
    }

    protected abstract ThreeValueTuple<T, Boolean, Boolean> doGetNextSubTask();

    protected abstract R processTaskResult(int index, T task, Object result);

    public abstract boolean hasSubTask();

    protected abstract IDataWorkTaskStatusMgr getWorkTaskStatusMgr();

    @Override
    public R call() {
        try {
            return super.call();
        } finally {
            // Runs in finally so the status event goes out on success and on failure alike;
            // endTime > 0 is what marks that event completed.
            endTime = System.currentTimeMillis();
            try {
                getWorkTaskStatusMgr().updateTaskStatus(getWorkTaskStatusEvent());
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of throwing, so the result or exception of
                // super.call() still propagates.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected R doTaskJob() {
        initializeTaskJob();
        int index = 0;
        while (hasSubTask()) {
            ThreeValueTuple<T, Boolean, Boolean> subTask = doGetNextSubTask();
            // A null tuple ends the loop even while hasSubTask still returns true.
            if (subTask == null) {
                break;
            }
            executeSubTask(index++, subTask);
        }
        // Waits only for parallel sub-tasks; inline ones have finished by this point.
        awaitSubTasks();
        // This class never assigns taskResult, so the value returned is whatever the subclass left
        // there, or null.
        return taskResult;
    }

    protected void initializeTaskJob() {
        startTime = System.currentTimeMillis();
        // Resetting endTime lets a rerun report elapsed time as in progress and its status as not
        // completed.
        endTime = 0;
        subTaskCount = finishedCount = failedCount = 0;
        runningSubTasks.clear();
    }

    /**
     * Runs a sub-task now, or hands it to the pool when its third value is TRUE. Returns the
     * result, or the Future of a parallel sub-task.
     */
    protected Object executeSubTask(int index, ThreeValueTuple<T, Boolean, Boolean> subTask) {
        T task = subTask.getFirst();
        // A null second value counts as false, so a failure stops the group unless this value is
        // explicitly TRUE.
        boolean ignoreFailure = Boolean.TRUE.equals(subTask.getSecond());
        subTaskCount++;
        if (Boolean.TRUE.equals(subTask.getThird())) {
            Callable<?> callable = task;
            Future<?> future = SUB_TASK_POOL.submit(callable);
            runningSubTasks.add(new Object[]{index, task, future, ignoreFailure});
            return future;
        }
        Object result;
        try {
            // Runs on the calling thread. An exception goes to onSubTaskFailure, which either
            // rethrows it or returns null.
            result = task.call();
        } catch (Exception e) {
            return onSubTaskFailure(index, task, e, ignoreFailure);
        }
        finishedCount++;
        processTaskResult(index, task, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private void awaitSubTasks() {
        for (Object[] running : runningSubTasks) {
            int index = (Integer) running[0];
            T task = (T) running[1];
            Object result;
            try {
                result = ((Future<?>) running[2]).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                cancel();
                // An interrupt while waiting cancels the remaining futures and aborts the group.
                throw new KDBizException(e.toString());
            } catch (Exception e) {
                // Unwraps the ExecutionException so the sub-task's own exception is the one logged
                // and, if not ignored, rethrown.
                Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                onSubTaskFailure(index, task, cause, (Boolean) running[3]);
                continue;
            }
            finishedCount++;
            processTaskResult(index, task, result);
        }
        runningSubTasks.clear();
    }

    private Object onSubTaskFailure(int index, T task, Throwable e, boolean ignoreFailure) {
        failedCount++;
        logger.error(String.format("sub task %s of %s failed: %s", index, taskKey, e.getMessage()), e);
        // Example: a non-ignorable IllegalStateException is rethrown as it is, while a checked
        // IOException becomes a KDBizException carrying its text.
        if (!ignoreFailure) {
            cancel();
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new KDBizException(e.toString());
        }
        // An ignored failure still reaches processTaskResult, with a null result.
        processTaskResult(index, task, null);
        return null;
    }

    @SuppressWarnings("unchecked")
    protected S getWorkTaskStatusEvent() {
        // Builds the snapshot from the counters at the moment of the call; completed is true only
        // after call() has stamped endTime.
        return (S) new IDataSimpleWorkTaskStatisticStatus(taskKey, subTaskCount, finishedCount, failedCount, endTime > 0);
    }

    public long getTaskExecutionTime() {
        // Returns 0 before the first run, the time elapsed so far while running, and the fixed
        // duration once call() has ended.
        if (startTime == 0) {
            return 0;
        }
        return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
    }

    public void cancel() {
        // Interrupts or prevents only the queued pool futures; an inline sub-task that is already
        // running is not affected.
        cancelled = true;
        for (Object[] running : runningSubTasks) {
            ((Future<?>) running[2]).cancel(true);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
