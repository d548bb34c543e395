// Stand-in for the platform: base of form plug-ins. The view (FormView) fires the events; all are no-ops here.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin {

    private IFormView view;
    private final Set<String> clickKeys = new LinkedHashSet<>();

    /**
     * Setting a FormView here also adds this plug-in to that view, so the view's events reach it;
     * in the platform the view creates and holds its plug-ins itself.
     */
    public void setView(IFormView view) {
        this.view = view;
        if (view instanceof FormView) {
            ((FormView) view).addPlugin(this);
        }
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    /**
     * Only records the keys, which the view reads through getClickKeys when it fires click; the
     * platform's method instead adds this plug-in as a click listener to each named control.
     */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(List.of(keys));
    }

    public Set<String> getClickKeys() {
        return clickKeys;
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void click(EventObject evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }
}
