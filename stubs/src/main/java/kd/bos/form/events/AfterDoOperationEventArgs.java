// Stand-in for the platform: raised after an operation ran; the source is the FormOperate.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }
}
