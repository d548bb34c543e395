/*
 * Holds the task execution type codes; MANUAL, with code "manual", is the only one.
 */
package kd.macc.faf.management.enums;

/**
 * 任务执行类型（faf_taskmanagement.exectype）
 */
public enum TaskExecTypeEnum {

    MANUAL("manual");//手动执行

    private final String code;

    TaskExecTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
