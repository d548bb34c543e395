/*
 * Map function that turns one source row into one row of the target layout. The constructor
 * precomputes type defaults for the target and maps each target field to a source column position.
 * convert starts each row from those defaults and then writes, in order: a new global id, the
 * source bill id, mapped values, constants, condition results, and finally the relation
 * transformer's lookups. A later step overwrites an earlier one for the same field, and a null
 * never overwrites. FAFSimpleReduceGroupFunction calls convert with skipHeadMeasure so later rows
 * of a group drop the level 1 measures.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 一行源数据转换为一行目标结构数据：新 id、源单 id、字段映射、常量、条件取值、映射关系。
 */
public class FAFSimpleDataSyncFunction extends MapFunction {

    private static final long serialVersionUID = 5127367014518866407L;

    private final RowMeta newRowMeta;
    private final FAFDataSyncPOJO pojo;
    /**
     * Holds a default per target column: " " for strings, 0L for longs, BigDecimal.ZERO for
     * decimals, and null for other types. It is cloned for each row so that rows never share one
     * array.
     */
    private final Object[] rowXValue;
    /** 目标字段 → 源行字段位置 */
    private final Map<String, Integer> sourceIndexMap;
    /**
     * Holds the position of the source "id" column, or -1 when it is absent. In that case
     * sourcebillid keeps its default.
     */
    private final int idIndex;

    /**
     * 源字段不在行中时，若它是辅助核算字段（以 flexFields 中的字段开头），取辅助核算算子写在目标字段名下的值。
     */
    public FAFSimpleDataSyncFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO pojo, Set<String> flexFields) {
        this.setSourceRowMeta(rowMeta);
        this.newRowMeta = newRowMeta;
        this.pojo = pojo;
        // The transformer is built once here from the target layout, before any convert call reads
        // it through getTransformer.
        pojo.buildTransformer(newRowMeta);
        rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0; i < rowXValue.length; i++) {
            DataType dataType = newRowMeta.getField(i).getDataType();
            if (DataType.StringType.equals(dataType)) {
                rowXValue[i] = " ";
            } else if (DataType.LongType.equals(dataType)) {
                rowXValue[i] = 0L;
            } else if (DataType.BigDecimalType.equals(dataType)) {
                rowXValue[i] = BigDecimal.ZERO;
            }
        }
        // A LinkedHashMap keeps the mapping order, so mapped values are written in the same order
        // as the mappings.
        sourceIndexMap = new LinkedHashMap<>(pojo.getFieldMappings().size());
        for (Map.Entry<String, String> entry : pojo.getFieldMappings().entrySet()) {
            String source = entry.getValue();
            if (source == null) {
                continue;
            }
            int index = rowMeta.getFieldIndex(source, false);
            // For example, with flexFields {"f"}, target "t" mapped from "f_k", and no "f_k"
            // column in the row, the value is read from the row's "t" column instead.
            // FAFGlassistMapFunction writes the joined value under that target name.
            if (index == -1 && flexFields.stream().anyMatch(flex -> source.startsWith(flex + "_"))) {
                index = rowMeta.getFieldIndex(entry.getKey(), false);
            }
            // A mapping with no readable source column is dropped, so its target keeps the type
            // default.
            if (index != -1) {
                sourceIndexMap.put(entry.getKey(), index);
            }
        }
        idIndex = rowMeta.getFieldIndex("id", false);
    }

    @Override
    public RowX map(RowX row) {
        // map never skips header measures, so when used alone each row carries every measure.
        return convert(row, false);
    }

    /**
     * skipHeadMeasure 为 true 时不取单据头（层级 1）度量，用于同一单据的非首行。
     */
    RowX convert(RowX row, boolean skipHeadMeasure) {
        RowX result = new RowX(newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());
        // Each call draws a new id, so converting the same source row twice gives two different
        // ids.
        setValue(result, "id", DB.genGlobalLongId());
        if (idIndex != -1) {
            setValue(result, "sourcebillid", row.get(idIndex));
        }
        // Level 1 measures are matched by the mapping's source field name, not by the target name.
        Set<String> headMeasures = skipHeadMeasure
                ? pojo.getLevelMeasureMap().getOrDefault(1, Collections.emptySet()) : Collections.emptySet();
        for (Map.Entry<String, Integer> entry : sourceIndexMap.entrySet()) {
            if (!headMeasures.contains(pojo.getFieldMappings().get(entry.getKey()))) {
                setValue(result, entry.getKey(), row.get(entry.getValue()));
            }
        }
        // Constants are written after mapped values, so a constant wins over a mapping for the
        // same target. A null constant writes nothing.
        for (Map.Entry<String, Object> entry : pojo.getDefaultValueMap().entrySet()) {
            setValue(result, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : pojo.getConditionMap().entrySet()) {
            // A new CalculateCondition is built for each condition on every row.
            CalculateCondition condition = new CalculateCondition(pojo.getDataSourceNumber(), entry.getValue());
            setValue(result, entry.getKey(), ConditionExecutor.exeMeasureCondition(row, condition, getSourceRowMeta()));
        }
        AlgoXRelationShipWritePosTransformer transformer = pojo.getTransformer();
        if (transformer != null) {
            // The transformer runs last so its relations can look up values already written to the
            // target row.
            transformer.convert(result, newRowMeta);
        }
        return result;
    }

    /**
     * Skips nulls, so defaults and earlier values stay in place, whereas
     * FAFDataSyncUtil.setRowXValue itself clears the cell on null.
     */
    private void setValue(RowX result, String field, Object value) {
        if (value != null) {
            FAFDataSyncUtil.setRowXValue(result, field, value, newRowMeta);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
