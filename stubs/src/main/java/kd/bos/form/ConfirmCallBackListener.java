// Stand-in for the platform: the callback id of a confirm and the object that handles its answer.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object listener;

    public ConfirmCallBackListener(String callBackId, Object listener) {
        this.callBackId = callBackId;
        this.listener = listener;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getListener() {
        return listener;
    }
}
