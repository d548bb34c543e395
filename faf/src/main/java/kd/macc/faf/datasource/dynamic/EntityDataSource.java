package kd.macc.faf.datasource.dynamic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;

/**
 * A data source read from an entity: the configured entity number, else the form of its type.
 */
public class EntityDataSource extends DataSource {

    private static final long serialVersionUID = 1L;

    public EntityDataSource(DynamicObject config) {
        super(config);
    }

    public String getEntityNumber() {
        String entityNumber = config.getString("entitynumber");
        return StringUtils.isNotEmpty(entityNumber) ? entityNumber : getType().getFormId();
    }

    /** The source's own filters; the configuration defines none, so the list starts empty. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(2);
    }

    /** Null when the entity is not known. */
    public MainEntityType getMainEntityType() {
        try {
            return EntityMetadataCache.getDataEntityType(getEntityNumber());
        } catch (Exception e) {
            return null;
        }
    }

    /** Flex items configured for the flex property, keyed by flex field. */
    public Map<String, FlexSourceField> getFlexPropertyMap(FlexProp property) {
        Map<String, FlexSourceField> map = new LinkedHashMap<>();
        for (DynamicObject row : config.getDynamicObjectCollection("flexentry")) {
            if (!property.getName().equals(row.getString("flexproperty"))) {
                continue;
            }
            String valuetype = row.getString("valuetype");
            FlexSourceField field = new FlexSourceField(row.getString("flexname"), row.getString("flexfield"),
                    row.getString("formnumber"), "3".equals(valuetype) ? DataType.StringType : DataType.LongType);
            field.setValuetype(valuetype);
            field.setValuesource(row.getString("valuesource"));
            field.setAssistanttype(row.getLong("assistanttype"));
            map.put(field.getFlexfield(), field);
        }
        return map;
    }

    /** Value sources of comassist1/comassist2; none when the model has no account dimension. */
    public Map<String, DynamicObject> getComassist(DynamicObject accountDimension) {
        Map<String, DynamicObject> map = new LinkedHashMap<>(4);
        if (accountDimension == null) {
            return map;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("comassistentry")) {
            map.put(row.getString("comassist"), row);
        }
        return map;
    }

    public Long getBookTypeId() {
        return config.getLong("accountbookstype_id");
    }
}
