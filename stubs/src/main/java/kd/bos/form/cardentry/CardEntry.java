// Stand-in for the platform: a card entry bound to the entry of the same key in the view's model.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends Control {

    private final List<RowClickEventListener> listeners = new ArrayList<>();

    public CardEntry(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void selectRows(int row, boolean focus) {
        if (focus) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    public void entryRowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent evt = new RowClickEvent(this);
        for (RowClickEventListener listener : new ArrayList<>(listeners)) {
            listener.entryRowClick(evt);
        }
    }
}
