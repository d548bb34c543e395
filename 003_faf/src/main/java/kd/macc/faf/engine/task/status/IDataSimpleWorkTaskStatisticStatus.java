package kd.macc.faf.engine.task.status;

import java.io.Serializable;

/**
 * Snapshot of a task group's progress.
 */
public class IDataSimpleWorkTaskStatisticStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Serializable taskKey;
    private final Serializable version;
    private final int subTaskCount;
    private final int finishedCount;
    private final int failedCount;
    private final boolean completed;
    private final boolean cancelled;
    private final long executionTime;

    public IDataSimpleWorkTaskStatisticStatus(Serializable taskKey, Serializable version, int subTaskCount, int finishedCount,
                                              int failedCount, boolean completed, boolean cancelled, long executionTime) {
        this.taskKey = taskKey;
        this.version = version;
        this.subTaskCount = subTaskCount;
        this.finishedCount = finishedCount;
        this.failedCount = failedCount;
        this.completed = completed;
        this.cancelled = cancelled;
        this.executionTime = executionTime;
    }

    public Serializable getTaskKey() {
        return taskKey;
    }

    public Serializable getVersion() {
        return version;
    }

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    @Override
    public String toString() {
        return String.format("task=%s, version=%s, subTasks=%s, finished=%s, failed=%s, completed=%s, cancelled=%s, %sms",
                taskKey, version, subTaskCount, finishedCount, failedCount, completed, cancelled, executionTime);
    }
}
