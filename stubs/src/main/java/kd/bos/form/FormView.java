// Stand-in for the platform: a concrete form view the host drives. It holds the form's data model (typed by the form's
// metadata), controls by key, visible state, and records what the plug-ins asked for (tips, confirm, forms
// shown, operations, data returned). Host: new FormView(param); view.open(plugins) fires the opening events;
// click(key), doOperation(op), answerConfirm(result) fire the rest.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {

    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();

    private final FormShowParameter formShowParameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private IDataModel model;
    private String lastConfirmMessage;
    private ConfirmCallBackListener lastConfirmListener;
    private String lastConfirmCustomValue;
    private FormShowParameter lastShowForm;
    private Object returnData;
    private int refreshCount;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        PAGES.put(formShowParameter.getPageId(), this);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
    }

    public void open(AbstractFormPlugin... formPlugins) {
        for (AbstractFormPlugin plugin : formPlugins) {
            plugin.setView(this);
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.afterCreateNewData(e));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    public void click(String key) {
        EventObject evt = new EventObject(getControl(key));
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClickKeys().contains(key)) {
                plugin.click(evt);
            }
        }
    }

    public boolean doOperation(FormOperate operate) {
        ListSelectedRowCollection rows = this instanceof IListView ? ((IListView) this).getSelectedRows()
                : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, rows);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return true;
    }

    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, lastConfirmListener.getCallBackId(), result,
                lastConfirmCustomValue);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.confirmCallBack(evt);
        }
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public synchronized IDataModel getModel() {
        if (model == null) {
            model = new FormDataModel(EntityMetadataCache.getDataEntityType(formShowParameter.getFormId()),
                    this::firePropertyChanged);
        }
        return model;
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            addControl(control);
        }
        return control;
    }

    private Control createControl(String key) {
        if (!EntityMetadataCache.exists(formShowParameter.getFormId())) {
            return new Control(key);
        }
        IDataEntityProperty property = ((FormDataModel) getModel()).getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return new BasedataEdit(key);
        }
        if (property instanceof EntryProp) {
            return new CardEntry(key);
        }
        return property == null ? new Control(key) : new FieldEdit(key);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /**
     * Ignored here; the platform enables or disables the controls with these keys.
     */
    @Override
    public void setEnable(Boolean value, String... keys) {
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    public String getLastTip() {
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    /**
     * Errors join the same list as tips, so getTips and getLastTip cannot tell them apart, though
     * the platform shows them differently.
     */
    @Override
    public void showErrorNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmType, listener, null, null);
    }

    /**
     * Only the message, listener and custom value are kept for answerConfirm; detail, options,
     * type and button names are dropped, though the platform uses them for the dialog.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        lastConfirmMessage = message;
        lastConfirmListener = listener;
        lastConfirmCustomValue = customValue;
    }

    public String getLastConfirmMessage() {
        return lastConfirmMessage;
    }

    public ConfirmCallBackListener getLastConfirmListener() {
        return lastConfirmListener;
    }

    /**
     * Ignored here; the platform applies the metadata to the control.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    /**
     * Only records the parameter and registers a view for its page id; no plug-ins are attached or
     * opened, while the platform opens the form.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        lastShowForm = parameter;
        if (parameter instanceof ListShowParameter) {
            new ListView(parameter);
        } else {
            new FormView(parameter);
        }
    }

    public FormShowParameter getLastShowForm() {
        return lastShowForm;
    }

    /**
     * Only refresh and close leave a trace and no plug-in events fire; the platform runs the named
     * operation.
     */
    @Override
    public void invokeOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            refreshCount++;
        } else if ("close".equals(operateKey)) {
            closed = true;
        }
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /**
     * Ignored here; the platform refreshes that control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    /**
     * Ignored here; the platform sends that view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
