/*
 * Merges the rows of each group into one output row per source bill id. reduce walks the rows and
 * starts a new output row whenever the id column changes. It fills that row from mapped source
 * fields, default values and condition results, and emits it after the optional transformer has
 * converted it. The constructor builds that transformer on the shared POJO. It also sorts the
 * POJO's field mappings into three routes used by reduce: direct copies of input fields,
 * entry-level assist fields read under their target name, and dim_ flex fields filled from the
 * entry's flexfield and value columns on every row.
 */
package kd.macc.faf.datasync.func;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 业务凭证取数主从归并组算子，相同单据id的数据归并为一条输出。
 */
public class FAFBizVoucherReduceGroupFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = 1209166427405685540L;

    private RowMeta rowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    /**
     * Starting values for each output row, indexed like newRowMeta: a single space for string
     * fields, 0L for long fields and null for all others; reduce clones it so each output row gets
     * its own array.
     */
    private Object[] rowXValue;

    // 由辅助属性字段到目标字段列表的映射
    private Map<String, List<String>> subEntryFieldMap;
    // 由目标字段到源字段的直接映射
    private Map<String, String> directInputMap;
    // 辅助属性字段列表
    private List<String> assistList;

    public FAFBizVoucherReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO){
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        rowXValue = new Object[newRowMeta.getFieldCount()];
        // 初始字段值
        for(int i = 0; i < newRowMeta.getFields().length; i++) {
            if(DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = " ";
            } else if(DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = 0L;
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
        // Mappings with a null source are skipped, and each remaining mapping goes to the first of
        // the routes below that matches, checked in order.
        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String sourceField = entry.getValue();
            // When the source field exists in the input layout, its value is copied directly.
            int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
            // 直接下发情况
            if (fieldIndex != -1) {
                directInputMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            // 分录辅助属性字段
            if(sourceField.startsWith(paDataSyncPOJO.getEntryNumber())){
                // The entry number plus one separator character is cut off, and the rest must
                // split into exactly two parts on underscores. For example, with entry number
                // entryentity the source entryentity_f_seg1 leaves f_seg1, which gives two parts.
                // The target field must also exist in the input, because reduce reads it by that
                // name.
                String[] assistSplit = sourceField.substring(paDataSyncPOJO.getEntryNumber().length() + 1).split("_");
                if (assistSplit.length == 2 && rowMeta.getFieldIndex(entry.getKey(),false) != -1) {
                    assistList.add(entry.getKey());
                }
                continue;
            }
            // 辅助属性 entryfield
            if(sourceField.startsWith("dim_")){
                // For a source such as dim_seg1 the key is seg1, which is the value expected in
                // entryentity_flexfield; several targets can share one key.
                String key = sourceField.substring("dim_".length());
                List<String> targetFields = subEntryFieldMap.get(key);
                if (targetFields == null) {
                    // The singleton list is wrapped in an ArrayList so the else branch can later
                    // add further targets to it.
                    subEntryFieldMap.putIfAbsent(key, new ArrayList<>(Collections.singletonList(entry.getKey())));
                } else {
                    targetFields.add(entry.getKey());
                }
            }
        }

    }

    public RowMeta getResultRowMeta(){
        return this.newRowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector out) {
        // The transformer was built in the constructor; when it is null, rows are emitted
        // unconverted.
        AlgoXRelationShipWritePosTransformer transformer = paDataSyncPOJO.getTransformer();
        Long id;
        Long cacheId = null;
        RowX result = new RowX(newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());
        for (RowX rowX : iterable) {
            // 单据id标识
            id = rowX.getLong(rowMeta.getFieldIndex("id"));
            // Rows without a bill id are skipped entirely, including their flex values.
            if (id == null) {
                continue;
            }
            // 归并逻辑，相同单据输出一条数据
            if (!id.equals(cacheId)) {
                // A new output row starts only when the id differs from the previous row's id, so
                // rows of one bill must be adjacent. For example, ids 5,5,7 give two rows while
                // 5,7,5 give three. The finished row is converted and emitted before a fresh copy
                // of the template replaces it.
                if (cacheId != null) {
                    if (transformer != null) {
                        transformer.convert(result, newRowMeta);
                    }
                    out.collect(result);
                    result = new RowX(newRowMeta.getFieldCount());
                    result.setValues(rowXValue.clone());
                }
                cacheId = id;
                // Each output row gets a new global id, and the bill id goes into sourcebillid.
                setRowXValue(result, "id", getId());
                setRowXValue(result, "sourcebillid", id);
                // 映射源模型数据
                for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
                    // These fields, like the defaults and conditions below, are taken only from
                    // the first row of each bill; later rows of the same bill do not change them.
                    setRowXValue(result, entry.getKey(), rowX.get(rowMeta.getFieldIndex(entry.getValue())));
                }
                // 单据级辅助属性
                for (String field : assistList) {
                    setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)));
                }
                // 映射常量
                for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet()) {
                    setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
                }
                // 映射条件
                for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet()) {
                    CalculateCondition condition = new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), conditionEntry.getValue());
                    // Each condition is evaluated against the current input row, and setRowXValue
                    // converts the result to the target field's type.
                    setRowXValue(result, conditionEntry.getKey(), ConditionExecutor.exeMeasureCondition(rowX, condition, rowMeta));
                }
            }
            // Flex values are applied on every row, the first one included, so each entry row
            // fills the targets keyed by its flexfield; when two rows carry the same flexfield,
            // the later value wins.
            if (!subEntryFieldMap.isEmpty()) {
                // 辅助属性字段，如 BA00001_d_seg1
                String flexField = rowX.getString(rowMeta.getFieldIndex("entryentity_flexfield"));
                // 如果是映射的辅助属性字段，设置分录上
                if (subEntryFieldMap.get(flexField) != null) {
                    for (String field : subEntryFieldMap.get(flexField)) {
                        setRowXValue(result, field, rowX.getString(rowMeta.getFieldIndex("entryentity_value")));
                    }
                }
            }
        }
        // 处理最后一条流数据
        if (cacheId != null) {
            // The last open row is flushed here; an empty group, or one with only null ids, emits
            // nothing.
            if (transformer != null) {
                transformer.convert(result, newRowMeta);
            }
            out.collect(result);
        }
    }
}
