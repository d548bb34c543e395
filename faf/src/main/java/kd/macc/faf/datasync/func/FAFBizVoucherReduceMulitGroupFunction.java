/*
 * Merges the rows of one reduce call into one output row per entry id, keeping every group in a
 * hash map until the whole input has been read and only then transforming and collecting them. The
 * constructor builds a template row with defaults by field type and sorts the field mappings into
 * direct copies, document-level assist fields and "dim_" flex fields. A group's header fields come
 * from the row that creates it, while flex values are applied from every row. Output order follows
 * HashMap iteration, not input order.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 业务凭证多级归并组算子，按分录id归并数据。
 */
public class FAFBizVoucherReduceMulitGroupFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = -5043350690486792967L;

    /**
     * Input layout, through which every source column is looked up.
     */
    private RowMeta rowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    /**
     * Template values, cloned for each new group so groups never share one array.
     */
    private Object[] rowXValue;

    // 由辅助属性字段到目标字段列表的映射
    private Map<String, List<String>> subEntryFieldMap;
    // 由目标字段到源字段的直接映射
    private Map<String, String> directInputMap;
    // 辅助属性字段列表
    private List<String> assistList;

    /**
     * Index of the entry id column. A value of -1 puts every row into a single group keyed 0.
     */
    private final int entryNumberIndex;

    /**
     * Measure source fields by level. Only level 1 is read, to decide which direct mappings are
     * skipped after the first row of a call.
     */
    private final Map<Integer, Set<String>> levelMeasureMap;

    public FAFBizVoucherReduceMulitGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO){
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        // String fields start as a single space and long fields as 0.
        rowXValue = new Object[newRowMeta.getFieldCount()];
        // 初始字段值
        for(int i = 0; i < newRowMeta.getFields().length; i++) {
            if(DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = " ";
            } else if(DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = 0L;
            } else if (DataType.BigDecimalType.equals(newRowMeta.getField(i).getDataType())){
                // Unlike the single-group operator, decimal fields here start at zero rather than
                // null.
                rowXValue[i] = BigDecimal.ZERO;
            }
        }
        // 构建转换器
        paDataSyncPOJO.buildTransformer(newRowMeta);
        // 分录字段映射
        int size = paDataSyncPOJO.getFieldMappings().size();
        subEntryFieldMap = new HashMap<>(size);
        // 直接下发
        directInputMap = new HashMap<>(size);
        // 辅助属性
        assistList = new ArrayList<>(size);
        // Checked in order: a source present in rowMeta is copied directly, a source starting with
        // the entry number is an assist field, and a "dim_" source is a flex field.
        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String sourceField = entry.getValue();
            int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
            // 直接下发情况
            if (fieldIndex != -1) {
                directInputMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            // 分录辅助属性字段
            if(sourceField.startsWith(paDataSyncPOJO.getEntryNumber())){
                // With entry number "entryentity", the source "entryentity_a_b" leaves "a_b",
                // which splits into two parts. The target key must also be a rowMeta column,
                // because its value is read from there.
                String[] assistSplit = sourceField.substring(paDataSyncPOJO.getEntryNumber().length() + 1).split("_");
                if (assistSplit.length == 2 && rowMeta.getFieldIndex(entry.getKey(),false) != -1) {
                    assistList.add(entry.getKey());
                }
                continue;
            }
            // 辅助属性 entryfield
            if(sourceField.startsWith("dim_")){
                String key = sourceField.substring("dim_".length());
                List<String> targetFields = subEntryFieldMap.get(key);
                if (targetFields == null) {
                    // Several targets may share one flex name, so each name maps to a list.
                    subEntryFieldMap.putIfAbsent(key, new ArrayList<>(Collections.singletonList(entry.getKey())));
                } else {
                    targetFields.add(entry.getKey());
                }
            }
        }
        this.entryNumberIndex = rowMeta.getFieldIndex(paDataSyncPOJO.getEntryNumber(), false);
        this.levelMeasureMap = paDataSyncPOJO.getLevelMeasureMap();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector out) {
        // When no transformer was built, rows are collected exactly as filled.
        AlgoXRelationShipWritePosTransformer transformer = paDataSyncPOJO.getTransformer();
        // 使用hashMap来缓存归并数据
        Map<Long, RowX> reduceMap = new HashMap<>(20);

        Long entryId;
        Long cacheEntryId = null;
        RowX result;
        boolean newResult;
        // Counts all rows of the call and drives the level-1 skip below.
        int i = 0;
        for (RowX rowX : iterable) {
            newResult = false;
            // 默认通用
            entryId = 0L;
            if (entryNumberIndex != -1) {
                // A null entry id becomes its own group, since HashMap accepts a null key.
                entryId = rowX.getLong(entryNumberIndex);
            }
            // A group is added to the map as soon as it is created, so later rows with the same
            // entry id find and extend it.
            result = reduceMap.get(entryId);
            if (result == null) {
                newResult = true;
                result = new RowX(newRowMeta.getFieldCount());
                result.setValues(rowXValue.clone());
                reduceMap.put(entryId,result);
            }
            // 归并逻辑，相同分录输出一条数据
            if (newResult && (cacheEntryId == null || !cacheEntryId.equals(entryId))) {
                setRowXValue(result, "id", getId());
                // sourcebillid takes the row's id column, while the output id is freshly
                // generated.
                setRowXValue(result, "sourcebillid", rowX.getLong(rowMeta.getFieldIndex("id")));
                // 映射源模型数据，非首行跳过一级指标字段
                for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
                    // i counts every row of the call, not rows per group. Only the first row of
                    // the call supplies level-1 measure fields. Every later group keeps the
                    // template default (zero for decimals), so a level-1 measure appears once per
                    // call rather than once per entry.
                    if (i > 0 && levelMeasureMap.get(1) != null && levelMeasureMap.get(1).contains(entry.getValue())) {
                        continue;
                    }
                    setRowXValue(result, entry.getKey(), rowX.get(rowMeta.getFieldIndex(entry.getValue())));
                }
                // 单据级辅助属性
                for (String field : assistList) {
                    setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)));
                }
                // 映射常量
                for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet()) {
                    // Constants are written after direct copies, so a constant for the same target
                    // overrides the copied value, and condition results below override both.
                    setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
                }
                // 映射条件
                for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet()) {
                    CalculateCondition condition = new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), conditionEntry.getValue());
                    // Each condition is evaluated against the group's first row only.
                    setRowXValue(result, conditionEntry.getKey(), ConditionExecutor.exeMeasureCondition(rowX, condition, rowMeta));
                }
            }
            // Flex values go to the group of the current row, whether that group is new or
            // existing.
            if (!subEntryFieldMap.isEmpty()) {
                // 辅助属性字段，如 BA00001_d_seg1
                String flexField = rowX.getString(rowMeta.getFieldIndex("entryentity_flexfield"));
                // 如果是映射的辅助属性字段，设置分录上
                if (subEntryFieldMap.get(flexField) != null) {
                    // Every target mapped to this flex name receives the same entryentity_value
                    // text. A later row with the same flex name overwrites it.
                    for (String field : subEntryFieldMap.get(flexField)) {
                        setRowXValue(result, field, rowX.getString(rowMeta.getFieldIndex("entryentity_value")));
                    }
                }
            }
            // Remembers the previous row's entry id for the header check.
            cacheEntryId = entryId;
            i++;
        }
        // 输出所有归并数据
        for (RowX value : reduceMap.values()) {
            if (transformer != null) {
                transformer.convert(value, newRowMeta);
            }
            out.collect(value);
        }

    }
}
