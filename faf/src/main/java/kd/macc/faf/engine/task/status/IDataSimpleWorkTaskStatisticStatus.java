/*
 * Immutable progress snapshot of one task group, sent through IDataWorkTaskStatusMgr and kept per
 * task key by the consumer. The counts are those at the moment the snapshot was built: started,
 * finished and failed sub-tasks, plus whether the group had ended.
 */
package kd.macc.faf.engine.task.status;

import java.io.Serializable;

/**
 * Snapshot of a task group's progress.
 */
public class IDataSimpleWorkTaskStatisticStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Serializable taskKey;
    private final int subTaskCount;
    private final int finishedCount;
    private final int failedCount;
    /**
     * True once the group's call() has returned or thrown, whether or not every sub-task
     * succeeded.
     */
    private final boolean completed;

    public IDataSimpleWorkTaskStatisticStatus(Serializable taskKey, int subTaskCount, int finishedCount, int failedCount,
                                              boolean completed) {
        this.taskKey = taskKey;
        this.subTaskCount = subTaskCount;
        this.finishedCount = finishedCount;
        this.failedCount = failedCount;
        this.completed = completed;
    }

    public Serializable getTaskKey() {
        return taskKey;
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
}
