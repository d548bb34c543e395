/*
 * Reads a schema's dimension map rows, the subclass's extra dimensions and the measure map rows
 * into one ordered list of transfers. The list is built lazily on the first getDataTransfers call
 * and cached, together with the dimension maps. Subclasses supply the inputs and field matching.
 * The base resolves each dimension's source field against the entity type, including flex
 * sub-items. It also derives org and period filters from dimensions that read plain source fields.
 * Methods that read the maps call getDataTransfers first because the maps are filled only there.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.util.CalculateCondition;

/**
 * A sync schema ({@code pa_syncdataschema}): turns its dimension and measure map rows into the
 * transfers that fill the model's detail rows from the data source.
 */
public abstract class DataSyncSchema<T extends DataSource> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Map entry rows are read from this object on every call, not copied.
     */
    private final DynamicObject schemaDynamic;
    protected DataSyncModel syncModel;
    protected final DataSource dataSource;
    protected RowMeta sourceRowMeta;

    /**
     * Null until the first getDataTransfers call. It is never cleared afterwards, so later edits
     * to the schema rows are not picked up.
     */
    private List<DataSyncTransfer> dataTransfers;
    /**
     * Keyed by model dimension number and filled from mapped rows only. Extra dimensions are not
     * included, so they never yield filters.
     */
    private Map<String, DataSyncDimension> dimensionMap;
    /**
     * Holds only dimensions whose flex sub-item was found by bindSource.
     */
    private Map<String, DataSyncDimension> flexDimensionMap;

    public DataSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        this.schemaDynamic = schemaDynamic;
        this.syncModel = syncModel;
        this.dataSource = dataSource;
    }

    public abstract List<List<Input>> getInputs(DataSyncParams params);

    public abstract Map<String, String> matchFields(Object dimensionPkvalue);

    public abstract List<ComboItem> matchMeasureFields();

    public abstract Object matchMeasureField(Object measurePkvalue);

    /** Dimensions every sync of this kind fills besides the mapped ones. */
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        return new LinkedHashMap<>();
    }

    public List<ComboItem> getSelectTypeComboItems() {
        // DIMMEASUREFIELD is not in this default list, although createMeasureTransfer accepts it.
        return Arrays.asList(SelectTypeEnum.CONDITION.toComboItem(), SelectTypeEnum.CONSTANT.toComboItem(),
                SelectTypeEnum.MEASUREFIELD.toComboItem());
    }

    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        // Used only for dimensions of select type 6, and subclasses may override it.
        return syncDimension.getSourceRefFieldEntityname();
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    @SuppressWarnings("unchecked")
    public T getDataSource() {
        return (T) dataSource;
    }

    public DynamicObject getDynamic() {
        return schemaDynamic;
    }

    public String getMatchModel() {
        return schemaDynamic.getString("matchmodel");
    }

    public DynamicObjectCollection getDimensionMapEntry() {
        return schemaDynamic.getDynamicObjectCollection("dimensionentry");
    }

    public DynamicObjectCollection getMeasureMapEntry() {
        return schemaDynamic.getDynamicObjectCollection("measureentry");
    }

    public List<DataSyncTransfer> getDataTransfers() {
        // Built once. generatorTransfers also fills both dimension maps.
        if (dataTransfers == null) {
            generatorTransfers();
        }
        return dataTransfers;
    }

    public Map<String, DataSyncDimension> getFlexDataSyncDimensionMap() {
        // Called only for its side effect of filling flexDimensionMap.
        getDataTransfers();
        return flexDimensionMap;
    }

    /** Flex value inputs of the dimensions read from that flex property, keyed by flex field. */
    public Map<String, OrmInput> getFlexFieldOrmInput(String flexField) {
        // bindSource resets a flex dimension's source number to the flex property. So a source
        // field auxpty_f1 is matched by getFlexFieldOrmInput("auxpty") and keyed f1. When two
        // dimensions use the same flex item, the later one wins.
        Map<String, OrmInput> map = new LinkedHashMap<>();
        for (DataSyncDimension dim : getFlexDataSyncDimensionMap().values()) {
            if (flexField.equals(dim.getSourceNumber())) {
                map.put(dim.getFlexField().getFlexfield(), dim.getFlexField().getOrmInput());
            }
        }
        return map;
    }

    /** Org and period (or date range) filters on the source fields the org and period dimensions read. */
    public List<QFilter> getParamsQFilters(DataSyncParams params) {
        // Called so that dimensionMap is filled before sourceDimension reads it.
        getDataTransfers();
        List<QFilter> filters = new ArrayList<>(4);
        DataSyncDimension org = sourceDimension(syncModel.getOrgNumber());
        // An empty org set adds no org filter, so all orgs pass.
        if (org != null && !params.getOrgIdSet().isEmpty()) {
            filters.add(new QFilter(org.getSourceNumber(), "in", params.getOrgIdSet()));
        }
        DataSyncDimension period = sourceDimension(syncModel.getPeriodNumber());
        // Without a usable period dimension, the period ids and dates are ignored entirely.
        if (period == null) {
            return filters;
        }
        // For the date time type the range is half-open, start inclusive and end exclusive. A
        // missing bound adds no filter on that side.
        if (TimeTypeEnum.DATE.getCode().equals(params.getTimeType())) {
            if (params.getStartDate() != null) {
                filters.add(new QFilter(period.getSourceNumber(), ">=", params.getStartDate()));
            }
            if (params.getEndDate() != null) {
                filters.add(new QFilter(period.getSourceNumber(), "<", params.getEndDate()));
            }
        } else if (!params.getPeriodIdSet().isEmpty()) {
            // A date-time source converts period ids through the dimension. A null result adds
            // nothing, and any other source compares the ids with in.
            QFilter filter = period.getSourceProperty() instanceof DateTimeProp
                    ? period.getQFilter(params.getPeriodIdSet())
                    : new QFilter(period.getSourceNumber(), "in", params.getPeriodIdSet());
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * A dimension qualifies only with select type 1, no flex item, a non-empty source field and no
     * dim_ prefix. Any other dimension gives null, and its filter is skipped.
     */
    private DataSyncDimension sourceDimension(String number) {
        DataSyncDimension dim = dimensionMap.get(number);
        if (dim == null || !"1".equals(dim.getSelectType()) || dim.getFlexField() != null
                || StringUtils.isEmpty(dim.getSourceNumber()) || dim.getSourceNumber().startsWith("dim_")) {
            return null;
        }
        return dim;
    }

    private void generatorTransfers() {
        List<DataSyncTransfer> transfers = new ArrayList<>();
        dimensionMap = new LinkedHashMap<>();
        flexDimensionMap = new LinkedHashMap<>();
        for (DynamicObject row : getDimensionMapEntry()) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            // A row without a dimension produces no transfer and no map entry.
            if (dimension == null) {
                continue;
            }
            DataSyncDimension dim = new DataSyncDimension(dimension);
            // The row overrides the select type and default value only when it has them. Otherwise
            // the values set by DataSyncDimension stay.
            if (StringUtils.isNotEmpty(row.getString("dimselecttype"))) {
                dim.setSelectType(row.getString("dimselecttype"));
            }
            dim.setDimensionfield(row.getString("dimensionfield"));
            if (StringUtils.isNotEmpty(row.getString("dimdefaultvalue"))) {
                dim.setDefaultValue(row.getString("dimdefaultvalue"));
            }
            // Bound before the dimension is stored and its transfer created, because a flex match
            // rewrites the source number.
            bindSource(dim);
            dimensionMap.put(dim.getNumber(), dim);
            DataSyncTransfer transfer = dim.createSyncTransfer();
            // Select type 6 copies the reference field and its entity name, and type 2 loads the
            // value mapping. Any other type uses the transfer as the dimension built it.
            if ("6".equals(dim.getSelectType())) {
                transfer.setSourceRefField(dim.getSourceRefField());
                transfer.setSourceRefFieldEntityname(getSourceRefFieldEntityname(dim));
            } else if ("2".equals(dim.getSelectType())) {
                setMapping(transfer, row.getString("mapping_tag"));
            }
            transfers.add(transfer);
        }
        for (DataSyncDimension dim : getXSyncDimensionMap().values()) {
            transfers.add(dim.createSyncTransfer());
        }
        // Measures come last, giving the order: mapped dimensions, extra dimensions, then
        // measures.
        for (DynamicObject row : getMeasureMapEntry()) {
            transfers.add(createMeasureTransfer(row));
        }
        dataTransfers = transfers;
    }

    /** Finds the source property; a field {@code <flex property>_<flex field>} reads a flex item. */
    private void bindSource(DataSyncDimension dim) {
        String field = dim.getSourceNumber();
        // Non-entity sources and empty fields get no source property. An entity source without a
        // type gets none either.
        if (StringUtils.isEmpty(field) || !(dataSource instanceof EntityDataSource)) {
            return;
        }
        EntityDataSource entitySource = (EntityDataSource) dataSource;
        MainEntityType type = entitySource.getMainEntityType();
        if (type == null) {
            return;
        }
        // An exact path match wins over any flex reading.
        IDataEntityProperty property = findProperty(type, field);
        if (property != null) {
            dim.setSourceProperty(property);
            return;
        }
        // Split points are tried from left to right, and a leading underscore is skipped since i
        // must be positive. For auxpty_f_1, the prefix auxpty is tried first, and if it is a
        // FlexProp the item f_1 is looked up. The first flex prefix ends the search even when its
        // item is missing.
        for (int i = field.indexOf('_'); i > 0; i = field.indexOf('_', i + 1)) {
            IDataEntityProperty flex = findProperty(type, field.substring(0, i));
            if (flex instanceof FlexProp) {
                FlexSourceField flexField = entitySource.getFlexPropertyMap((FlexProp) flex).get(field.substring(i + 1));
                if (flexField != null) {
                    dim.setSourceNumber(field.substring(0, i));
                    dim.setSourceProperty(flex);
                    dim.setSourceFlexField(flexField);
                    flexDimensionMap.put(dim.getNumber(), dim);
                }
                return;
            }
        }
    }

    private static IDataEntityProperty findProperty(MainEntityType type, String path) {
        // Segments after the first are followed only through entry properties. For a.b with a
        // non-entry a, a itself is returned. A null lookup ends the loop and is returned.
        String[] names = path.split("\\.");
        DynamicProperty property = type.getProperty(names[0]);
        for (int i = 1; i < names.length && property instanceof EntryProp; i++) {
            property = ((EntryType) ((EntryProp<?>) property).getDynamicCollectionItemPropertyType()).getProperty(names[i]);
        }
        return property;
    }

    /** Mapping JSON: {"sourcefields": [target fields], "values": {"<v1>_<v2>": target value}}. */
    @SuppressWarnings("unchecked")
    private static void setMapping(DataSyncTransfer transfer, String json) {
        // Empty JSON gives an empty mapping. Missing keys give an empty field list and an empty
        // value map, and both are copied into new collections.
        Map<String, Object> mapping = StringUtils.isEmpty(json) ? new HashMap<>()
                : (Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class);
        transfer.setSourceFields(new ArrayList<>((List<String>) mapping.getOrDefault("sourcefields", new ArrayList<>())));
        transfer.setS_sourceToTarget(new HashMap<>((Map<String, Object>) mapping.getOrDefault("values", new HashMap<>())));
    }

    private DataSyncTransfer createMeasureTransfer(DynamicObject row) {
        // The target is the measure number, and the value is always typed BigDecimal.
        DataSyncTransfer transfer = new DataSyncTransfer(row.getString("measure.number"), DataType.BigDecimalType);
        String selectType = row.getString("selecttype");
        String condition = row.getString("condition_tag");
        // A condition select type with an empty condition falls through to the default value
        // branch below.
        if (SelectTypeEnum.CONDITION.getCode().equals(selectType) && StringUtils.isNotEmpty(condition)) {
            // For a non-entity source the entity number is null, and the condition's properties
            // are parsed with that null.
            String entityNumber = dataSource instanceof EntityDataSource ? ((EntityDataSource) dataSource).getEntityNumber() : null;
            transfer.setTransferType("4");
            transfer.setCondition(condition);
            transfer.setDataSourceEntityNumber(entityNumber);
            transfer.setSourceFields(new ArrayList<>(new CalculateCondition(entityNumber, condition).parseProperty()));
        } else if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)
                || SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
            transfer.setTransferType("1");
            transfer.setSourceFieldName(row.getString("measurefield"));
        } else if (StringUtils.isNotEmpty(row.getString("measuredefaultvalue"))) {
            transfer.setValue(row.getString("measuredefaultvalue"));
        }
        return transfer;
    }
}
