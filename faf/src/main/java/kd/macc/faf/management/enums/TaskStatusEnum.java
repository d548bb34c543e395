/*
 * Maps the task execution status codes stored in execstatus to constants. getEnumByCode returns
 * null for an unknown code, and since TaskManagementServiceImpl.changeStatus tests that result
 * against an EnumSet, which holds no null, such tasks are skipped there.
 */
package kd.macc.faf.management.enums;

/**
 * 任务执行状态（faf_taskmanagement.execstatus）
 */
public enum TaskStatusEnum {

    TODO("0"),//待执行
    PROCESSING("1"),//执行中
    SUCCEED("2"),//执行成功
    FAILED("3");//执行失败

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null for an unknown code.
     */
    public static TaskStatusEnum getEnumByCode(String code) {
        for (TaskStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
