/*
 * Base type for the per-operation work that a TaskManagementProcessor runs after its checks;
 * execute receives the parsed parameter and returns the result data.
 */
package kd.macc.faf.management.exec.executor;

/**
 * 任务管理执行器
 */
public abstract class TaskManagementExecutor<T> {

    public abstract Object execute(T param);
}
