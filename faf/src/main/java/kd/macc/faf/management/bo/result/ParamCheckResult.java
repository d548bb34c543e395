/*
 * Immutable outcome of a processor's checkParam, made of a flag and a message. When the flag is
 * false, TaskManagementProcessor.process answers CLIENT_ERROR with the message.
 */
package kd.macc.faf.management.bo.result;

/**
 * 参数校验结果
 */
public class ParamCheckResult {

    private final boolean success;
    private final String message;

    private ParamCheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static ParamCheckResult of(boolean success, String message) {
        return new ParamCheckResult(success, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
