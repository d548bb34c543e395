/*
 * Fills one target column of a synchronised row, using a strategy chosen by transferType: a fixed
 * value, a lookup keyed on other result columns, a copy of a source column, a condition script
 * over source columns, or a query on a referenced entity by id. Callers set the fields and indexes
 * a strategy needs first. SyncMapFunction then calls transfer once per row, and transfer writes
 * into the result row at getIndex(). The written value goes through nullTo and convertTo, so it
 * matches the target DataType. Referenced-entity results are cached per instance in
 * sourceRefFieldMap, which transfer and transferToValue share.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

public class DataSyncTransfer implements Serializable {

    private static final long serialVersionUID = 2442471833780479888L;

    // 目标字段名称
    private final String fieldName;
    // 目标字段类型
    private final DataType dataType;
    // 索引
    private int index;
    // 字段映射类型：1 源字段映射，2 根据结构同步的字段直接取值，3 自定义枚举值，4 自定义策略，6 跨主实体引用同步
    private String transferType = "3";
    // 自定义值
    private Object value = null;
    // 源字段名称
    private String sourceFieldName;
    // 辅助属性
    private String flexfield;
    // 源字段索引
    private Integer sourceFieldNameIndex;
    // 结构同步源字段
    private List<String> sourceFields;
    // 结构同步源字段索引
    private List<Integer> sourceFieldsIndex;
    // 结构同步映射关系
    private Map<String, Object> s_sourceToTarget;
    // 动态策略条件
    private String condition;
    // 同步对象
    private String dataSourceEntityNumber;

    //跨实体同步取值字段（basedatafield）
    private String sourceRefField;

    //跨实体同步取值字段属于的实体的entityname
    private String sourceRefFieldEntityname;

    // 条件导入实体等级（第一、二、三级）
    private int entryLevel;
    // 分录层级
    private int maxEntryLevel;

    // 缓存sourceRefField取值
    private final Map<Object, Object> sourceRefFieldMap = new HashMap<Object, Object>(200, 1f);

    /**
     * dataType is fixed at construction because setValue and setS_sourceToTarget convert with it
     * when they are called, so it must be known before either runs.
     */
    public DataSyncTransfer(String fieldName, DataType dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // The value is converted once here, e.g. "12" for a Long column is stored as 12L, so case
        // "3" of transfer only copies it.
        this.value = convertTo(value);
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public String getFlexfield() {
        return flexfield;
    }

    public void setFlexfield(String flexfield) {
        this.flexfield = flexfield;
    }

    public Integer getSourceFieldNameIndex() {
        return sourceFieldNameIndex;
    }

    public void setSourceFieldNameIndex(Integer sourceFieldNameIndex) {
        this.sourceFieldNameIndex = sourceFieldNameIndex;
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<String> getSourceFields() {
        return sourceFields;
    }

    public void setSourceFields(List<String> sourceFields) {
        this.sourceFields = sourceFields;
    }

    public List<Integer> getSourceFieldsIndex() {
        // A null list reads as empty, so callers can stream it without a null check.
        if (sourceFieldsIndex == null) {
            return Collections.emptyList();
        }
        return sourceFieldsIndex;
    }

    public void setSourceFieldsIndex(List<Integer> sourceFieldsIndex) {
        this.sourceFieldsIndex = sourceFieldsIndex;
    }

    public void setS_sourceToTarget(Map<String, Object> s_sourceToTarget) {
        // Each mapped value is converted in place to the target DataType. Only values of existing
        // keys are replaced, so the caller's map itself is changed and then kept.
        Set<Map.Entry<String, Object>> entries = s_sourceToTarget.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            // convert String -> DataType
            s_sourceToTarget.put(entry.getKey(), this.convertTo(entry.getValue()));
        }
        this.s_sourceToTarget = s_sourceToTarget;
    }

    @Override
    public String toString() {
        return "DataSyncTransfer{" + "index=" + index + ", dataType=" + dataType + ", transferType='" + transferType
                + '\'' + ", fieldName='" + fieldName + '\'' + ", sourceFieldNameIndex=" + sourceFieldNameIndex
                + ", sourceFieldName='" + sourceFieldName + '\'' + '}';
    }

    /**
     * Computes this column's value from the source row, or from columns already written into
     * resultRowX, and stores it at getIndex(). An unknown transferType leaves val null, so the
     * column gets the type default.
     */
    public void transfer(RowX row, RowX resultRowX) {
        Object val = null;
        switch (transferType) {
        case "3": { // 自定义枚举值
            val = value;
            break;
        }
        case "2": { // 根据结构同步的字段直接取值
            // The key joins result-row values at sourceFieldsIndex with underscores, e.g. values
            // "A" and "B" give "A_B". Those columns are read from resultRowX, so the transfers
            // that fill them must already have run for this row.
            String s_sourceKey =
                    getSourceFieldsIndex().stream().map(resultRowX::getString).collect(Collectors.joining("_"));
            // A key absent from the mapping yields null, which nullTo turns into 0L for a Long
            // column or " " for a String column.
            val = s_sourceToTarget.get(s_sourceKey);
            break;
        }
        case "1": { // 源字段映射
            // The index stays null when SyncMapFunction found no matching source column, and the
            // column then gets the type default.
            if (sourceFieldNameIndex != null) {
                val = row.get(sourceFieldNameIndex);
            }
            break;
        }
        case "4": { // 自定义策略
            // The script context pairs each source field name with the source-row value at the
            // same position in sourceFieldsIndex, so both lists must be the same length and in the
            // same order.
            Map<String, Object> ctx = new HashMap<>(sourceFields.size());
            for (int i = 0; i < sourceFields.size(); i++) {
                ctx.put(sourceFields.get(i), row.get(sourceFieldsIndex.get(i).intValue()));
            }
            CalculateCondition calculateCondition = new CalculateCondition(dataSourceEntityNumber, condition);
            val = ConditionExecutor.exeMeasureCondition(ctx, calculateCondition);
            break;
        }
        case "6": { // 跨主实体引用同步
            if (sourceFieldNameIndex != null) {
                Object sourceVal = row.get(sourceFieldNameIndex);
                String refField = getSourceRefField();
                String entityname = getSourceRefFieldEntityname();
                // The cache is keyed by the raw source value, and a non-null cached result skips
                // the query.
                Object object = sourceRefFieldMap.get(sourceVal);
                if (sourceVal != null && object == null && StringUtils.isNotEmpty(entityname)) {
                    // The source value is taken as a record id in entityname. toLong accepts a
                    // Long or its decimal string form and throws NumberFormatException for
                    // anything else.
                    QFilter[] idFilter = new QFilter("id", "=", toLong(sourceVal)).toArray();
                    // At most one row is fetched and only refField is selected. Try-with-resources
                    // closes the DataSet.
                    try (DataSet dataSet =
                            ORM.create().queryDataSet("faf_algox_datasynctransfer", entityname, refField, idFilter,
                                    null, 1)) {
                        if (dataSet.hasNext()) {
                            object = dataSet.next().get(refField);
                        }
                        // The result is stored even when no row matched.
                        sourceRefFieldMap.put(sourceVal, object);
                    }
                }
                val = object;
            }
            break;
        }
        default:
            break;
        }
        resultRowX.set(getIndex(), nullTo(val));
    }

    /**
     * Does the same cached reference lookup as case "6" of transfer, but returns the raw result
     * without nullTo, so a miss stays null. SyncConditionMapFunction uses it to fill script values
     * for dotted field names.
     */
    public Object transferToValue(RowX row) {
        if (sourceFieldNameIndex != null) {
            Object sourceVal = row.get(sourceFieldNameIndex);
            String refField = getSourceRefField();
            String entityname = getSourceRefFieldEntityname();
            Object object = sourceRefFieldMap.get(sourceVal);
            if (sourceVal != null && object == null && StringUtils.isNotEmpty(entityname)) {
                QFilter[] idFilter = new QFilter("id", "=", toLong(sourceVal)).toArray();
                try (DataSet dataSet =
                        ORM.create().queryDataSet("faf_algox_datasynctransfer", entityname, refField, idFilter, null,
                                1)) {
                    if (dataSet.hasNext()) {
                        object = dataSet.next().get(refField);
                    }
                    sourceRefFieldMap.put(sourceVal, object);
                }
            }
            return object;
        }
        return null;
    }

    private Long toLong(Object sourceVal) {
        if (sourceVal instanceof Long) {
            return (Long) sourceVal;
        }
        return Long.valueOf(String.valueOf(sourceVal));
    }

    // 空值按字段类型转为默认值
    private Object nullTo(Object value) {
        // Only Long and String columns get defaults: null becomes 0L or a single space " ". For
        // other types null stays null.
        if (value == null) {
            if (DataType.LongType.equals(dataType)) {
                return 0L;
            } else if (DataType.StringType.equals(dataType)) {
                return " ";
            }
        }
        return convertTo(value);
    }

    // 转换val类型
    public Object convertTo(Object val) {
        // Converts val to the Java class for dataType. Long goes through its string form, so ""
        // gives 0L and "7" gives 7L. BigDecimal also goes through its string form, String uses
        // String.valueOf, and Date passes through unchanged.
        if (val == null) {
            return null;
        }

        if (DataType.LongType.equals(dataType)) {
            if (val instanceof Long) {
                return val;
            }
            if ("".equals(val)) {
                return 0L;

            }
            return Long.valueOf(String.valueOf(val));
        } else if (DataType.BigDecimalType.equals(dataType)) {
            if (val instanceof BigDecimal) {
                return val;
            }
            return new BigDecimal(String.valueOf(val));
        } else if (DataType.StringType.equals(dataType)) {
            if (val instanceof String) {
                return val;
            }
            return String.valueOf(val);
        } else if (DataType.DateType.equals(dataType)) {
            // 日期类型不做转换
            LogFactory.getLog(DataSyncTransfer.class).info("[faf] sync data convert datetype（Date）:{} val: {}", this,
                    val);
            return val;
        }
        // Types outside the four handled ones convert to null, even for a non-null val.
        return null;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getDataSourceEntityNumber() {
        return dataSourceEntityNumber;
    }

    public void setDataSourceEntityNumber(String dataSourceEntityNumber) {
        this.dataSourceEntityNumber = dataSourceEntityNumber;
    }

    public String getSourceRefField() {
        return sourceRefField;
    }

    public void setSourceRefField(String sourceRefField) {
        this.sourceRefField = sourceRefField;
    }

    public String getSourceRefFieldEntityname() {
        return sourceRefFieldEntityname;
    }

    public void setSourceRefFieldEntityname(String sourceRefFieldEntityname) {
        this.sourceRefFieldEntityname = sourceRefFieldEntityname;
    }

    public int getEntryLevel() {
        return entryLevel;
    }

    public void setEntryLevel(int entryLevel) {
        this.entryLevel = entryLevel;
    }

    public int getMaxEntryLevel() {
        return maxEntryLevel;
    }

    public void setMaxEntryLevel(int maxEntryLevel) {
        this.maxEntryLevel = maxEntryLevel;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        DataSyncTransfer that = (DataSyncTransfer)object;
        // Equality and hash use only fieldName, so two transfers for the same target column count
        // as the same in sets and maps, whatever their strategy.
        return Objects.equals(fieldName, that.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName);
    }
}
