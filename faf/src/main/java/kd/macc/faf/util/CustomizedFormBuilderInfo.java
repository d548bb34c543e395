package kd.macc.faf.util;

import java.util.List;
import java.util.Map;

import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * Designer metadata of a dynamic form entity being built or changed. Adding a field replaces an
 * item with the same key.
 */
public class CustomizedFormBuilderInfo {

    /** Entity holding the assistant data of every assistant type. */
    private static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";

    private final EntityMetadata entityMeta;
    private boolean changed;

    public CustomizedFormBuilderInfo(EntityMetadata entityMeta, boolean newEntity) {
        this.entityMeta = entityMeta;
        this.changed = newEntity;
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    /** Designer settings (business unit, route, developer) change nothing in the saved metadata here. */
    public void setBizUnitId(String bizUnitId) {
    }

    public void setDbRoute(String dbRoute) {
    }

    public void setDeveloper(boolean developer) {
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setTableIndexMap(Map<String, String> tableIndexMap) {
        entityMeta.setTableIndexMap(tableIndexMap);
        changed = true;
    }

    public void addBigIntField(String key, String name, String defaultValue) {
        putField(new BigIntField(), key, name, defaultValue);
    }

    public void addTextField(String key, String name, int length, String defaultValue) {
        TextField field = new TextField();
        field.setLength(length);
        putField(field, key, name, defaultValue);
    }

    public void addDecimalField(String key, String name, Object defaultValue) {
        putField(new DecimalField(), key, name, defaultValue == null ? null : defaultValue.toString());
    }

    /**
     * Items map caption to value, as the callers build them.
     */
    public void addComboField(String key, String name, String defaultValue, Map<String, String> items) {
        ComboField field = new ComboField();
        items.forEach((caption, value) -> field.getItems().put(value, caption));
        putField(field, key, name, defaultValue);
    }

    /**
     * A field of the given item class (e.g. CreateDateField, DateTimeField).
     */
    public void addField(Class<?> fieldType, String key, String name, String defaultValue) {
        putField(newField(fieldType), key, name, defaultValue);
    }

    /**
     * A base-data or assistant field. Assistant data of every type lives in one entity, so an
     * assistant field refers to it and keeps the assistant type id.
     */
    public void addField(Class<?> fieldType, String key, String name, String baseEntity, String assistTypeId, List<RefProp> refProps) {
        Field<?> field = newField(fieldType);
        if (!(field instanceof BasedataField)) {
            throw new KDBizException("not a base data field type: " + fieldType.getName());
        }
        BasedataField basedataField = (BasedataField) field;
        basedataField.setBaseEntityId(baseEntity);
        if (field instanceof AssistantField) {
            basedataField.setBaseEntityId(ASSISTANT_DATA_ENTITY);
            ((AssistantField) field).setAsstTypeId(assistTypeId);
        }
        if (refProps != null) {
            basedataField.setRefProps(refProps);
        }
        putField(field, key, name, null);
    }

    private static Field<?> newField(Class<?> fieldType) {
        try {
            return (Field<?>) fieldType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("unsupported field type: " + fieldType.getName());
        }
    }

    private void putField(Field<?> field, String key, String name, String defaultValue) {
        field.setKey(key);
        field.setName(name);
        field.setDefaultValue(defaultValue);
        List<EntityItem<?>> items = entityMeta.getItems();
        items.removeIf(item -> key.equals(item.getKey()));
        items.add(field);
        changed = true;
    }
}
