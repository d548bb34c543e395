/*
 * Clears one source-model field for each condition that fails. For each dimension condition, map
 * builds a script context from the row and runs the condition script. When the script returns
 * false, it sets that condition's source model field to null in a copy of the row. Context values
 * are always read from the unmodified input row, so clearing done by one condition does not change
 * what later conditions see.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.DimConditionDTO;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.util.ScriptEngine;

/**
 * 按维度条件过滤数据，条件不满足时清空对应源模型字段。
 */
public class FAFConditionDataFunction extends MapFunction {

    private static final long serialVersionUID = -80770703763743661L;

    List<DimConditionDTO> dimConditionDTOS;
    private final RowMeta rowMeta;


    public FAFConditionDataFunction(RowMeta rowMeta, List<DimConditionDTO> dimConditionDTOS) {
        this.rowMeta = rowMeta;
        this.dimConditionDTOS = dimConditionDTOS;
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = rowX.copy();
        for (DimConditionDTO dimConditionDTO : dimConditionDTOS) {
            String condition = dimConditionDTO.getCondition();
            Map<String, String> fieldMap = dimConditionDTO.getFieldMap();
            // Variables whose mapped field is absent from the layout are left out of the context
            // entirely.
            Map<String, Object> ctx = new HashMap<>(fieldMap.size());
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                Field useField;
                if ((useField = rowMeta.getField(entry.getValue(), false)) != null) {
                    Object value = rowX.get(rowMeta.getFieldIndex(entry.getValue()));
                    // A null decimal is passed to the script as zero, and an empty string is
                    // passed as null; other values pass through unchanged.
                    if (DataType.BigDecimalType.equals(useField.getDataType()) && value == null) {
                        ctx.put(entry.getKey(), BigDecimal.ZERO);
                        continue;
                    }
                    if (DataType.StringType.equals(useField.getDataType()) && value != null && StringUtils.isEmpty(value.toString())) {
                        ctx.put(entry.getKey(), null);
                        continue;
                    }
                    ctx.put(entry.getKey(), value);
                }
            }
            Object conditionResult = ScriptEngine.getEngine().runScript(condition, ctx);
            // Only a Boolean false clears the field; true, null or any other result leaves the row
            // as it is.
            if (conditionResult instanceof Boolean && Boolean.FALSE.equals(conditionResult)) {
                FAFDataSyncUtil.setRowXValue(result, dimConditionDTO.getSourceModelField(), null, rowMeta);
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
