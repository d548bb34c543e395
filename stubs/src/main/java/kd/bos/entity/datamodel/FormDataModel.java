// Stand-in for the platform: a form's data over new DynamicObject(form entity type). Fields of an entry are read and
// written on the entry's current row unless a row is given. setValue reports a changed value to the listener, except
// between beginInit() and endInit().
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {

    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
        this.listener = listener;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        return rows(entryOf(key)).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(dataEntity, type.getProperty(key), key, value);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        set(rows(entry).get(row), entryType(entry).getProperty(key), key, value);
    }

    private void set(DynamicObject target, IDataEntityProperty property, String key, Object value) {
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initLevel == 0 && listener != null && property != null && !Objects.equals(old, now)) {
            listener.accept(new PropertyChangedArgs(this, property));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row);
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    private DynamicObjectCollection rows(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    private DynamicObjectType entryType(String entryKey) {
        return ((EntryProp<?>) type.getProperty(entryKey)).getDynamicCollectionItemPropertyType();
    }

    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && entryType(p.getName()).getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }
}
