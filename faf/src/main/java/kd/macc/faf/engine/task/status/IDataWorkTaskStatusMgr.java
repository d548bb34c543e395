/*
 * Receiver of task group status events; an implementation may block while queueing them.
 */
package kd.macc.faf.engine.task.status;

public interface IDataWorkTaskStatusMgr {

    void updateTaskStatus(IDataSimpleWorkTaskStatisticStatus event) throws InterruptedException;
}
