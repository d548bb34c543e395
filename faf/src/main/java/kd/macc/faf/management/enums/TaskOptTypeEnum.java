/*
 * Selects the request kind: TaskParamFactory picks the parameter class by it and
 * TaskManagementProcessor picks the executor. QUERY falls to the default branch in both.
 */
package kd.macc.faf.management.enums;

/**
 * 任务管理操作类型
 */
public enum TaskOptTypeEnum {
    QUERY,
    REGISTER,
    UPDATE
}
