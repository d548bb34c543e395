/*
 * Unchecked exception for task management failures. TaskParamFactory throws it when a request
 * cannot be parsed, and TaskManagementProcessor.process turns it into a CLIENT_ERROR result with
 * its message.
 */
package kd.macc.faf.management.exception;

/**
 * 任务管理执行异常
 */
public class TaskExecuteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TaskExecuteException(String message) {
        super(message);
    }
}
