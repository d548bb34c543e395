// Stand-in for the platform: a base-data field's lookup; the host opens it with fireBeforeF7Select().
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public BeforeF7SelectEvent fireBeforeF7Select() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, param);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(evt);
        }
        return evt;
    }
}
