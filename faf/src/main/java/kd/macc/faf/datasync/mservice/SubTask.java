/*
 * Holds a sub-task's task info string, fixed at construction, and a data slot that can be set
 * afterwards.
 */
package kd.macc.faf.datasync.mservice;

/**
 * 已推送到任务管理的子任务：taskInfo 为 {"taskId":…,"subTaskId":…}，未注册任务时为 ""，推送失败时为 null
 */
public class SubTask {

    private final String taskInfo;
    /**
     * Stays null until setData is called.
     */
    private Object data;

    public SubTask(int index, String taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
