/*
 * Background task types, each with the integer value written to the task type field.
 */
package kd.macc.faf.enums;

/**
 * 后台任务类型，值写入 pa_taskpreview.tasktype
 */
public enum FAFWorkTaskTypeEnum {

    Query_DB_Data_Sync_Group_Task(1),//取数任务组
    Create_Table_Task(2);//建表

    private final int value;

    FAFWorkTaskTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
