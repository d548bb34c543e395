/*
 * Wraps a parameter passed to a pre-execution hook. The hook may set cancel, together with an
 * error code and a message, to stop the run.
 */
package kd.macc.faf.management.bo.param;

/**
 * 执行前包装参数：beforeExecute 可据此取消执行
 */
public class BeforeWrapperParam<T> {

    private final T param;
    /**
     * Defaults to false; errorCode and cancelMessage stay null unless the hook sets them.
     */
    private boolean cancel;
    private String errorCode;
    private String cancelMessage;

    public BeforeWrapperParam(T param) {
        this.param = param;
    }

    public T getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
