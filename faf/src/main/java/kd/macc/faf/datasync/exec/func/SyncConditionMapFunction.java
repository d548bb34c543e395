/*
 * Blanks the condition fields of rows that fail their formula instead of dropping those rows. For
 * each condition field it builds a script context from the row, runs the field's formula through
 * ScriptEngine, and on a false result overwrites that field with an empty value. Values for dotted
 * field names come from the DataSyncTransfer lookups held by the DataSyncCondition. Plain names
 * are read from the row by position. The row is changed in place and returned, so the result row
 * meta is the source meta.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.util.ScriptEngine;

public class SyncConditionMapFunction extends MapFunction {
    
    private static final long serialVersionUID = -9111964151902900400L;
    
    private final DataSyncCondition dataSyncCondition;
    
    public SyncConditionMapFunction(RowMeta rowMeta, DataSyncCondition dataSyncCondition) {
        this.setSourceRowMeta(rowMeta);
        this.dataSyncCondition = dataSyncCondition;
    }
    
    public DataSyncCondition getDataSyncCondition() {
        // prepare is given the current source row meta on every call, so the condition is prepared
        // before its fields and formulas are read.
        dataSyncCondition.prepare(getSourceRowMeta());
        return dataSyncCondition;
    }
    
    @Override
    public RowX map(RowX row) {
        DataSyncCondition syncCondition = getDataSyncCondition();
        Set<String> conditionFields = getDataSyncCondition().getConditionFields();
        for (String fieldKey : conditionFields) {
            FilterCondition filterCondition = syncCondition.getFilterCondition(fieldKey);
            // Fields without a FilterCondition keep their value.
            if (filterCondition == null) {
                continue;
            }
            int targetFieldIndex = getSourceRowMeta().getFieldIndex(fieldKey);
            DataType targetDataType = getSourceRowMeta().getDataType(targetFieldIndex);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            Map<String, Object> ctx = new HashMap<>();
            boolean alwaysFalse = false;
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                // A name with a dot is resolved through its DataSyncTransfer, whose value may come
                // from a cached entity query, instead of from a row column.
                if (fieldName.contains(".")) {
                    DataSyncTransfer dataSyncTransfer = syncCondition.getDataSyncTransfer(fieldName);
                    Object val = dataSyncTransfer.transferToValue(row);
                    ctx.put(fieldName, val);
                } else {
                    int fieldIndex = getSourceRowMeta().getFieldIndex(fieldName);
                    DataType dataType = getSourceRowMeta().getDataType(fieldIndex);
                    Object val = row.get(fieldIndex);
                    // A null BigDecimal stops building the context and skips the formula, and the
                    // field is blanked as if the formula had returned false.
                    if (val == null && DataType.BigDecimalType.equals(dataType)) {
                        // 此字段为BigDecimal类型，值为null，条件过滤所有策略都无法适配该条件（跳出）
                        alwaysFalse = true;
                        break;
                    }
                    // A single space is how DataSyncTransfer.nullTo stores an empty String, so it
                    // is turned back into null before the script sees it.
                    if (Objects.equals(" ", val) && DataType.StringType.equals(dataType)) {
                        // 当源数据是字符串且值为空，赋null值
                        val = null;
                    }
                    ctx.put(fieldName, val);
                }
            }
            if (alwaysFalse) {
                // 条件使用到该字段且为BigDecimal类型时，值为空不满足任何策略条件，将条件字段置空，以便ConditionMapFunction不适配任何策略
                row.set(targetFieldIndex, nullValue(targetDataType));
                continue;
            }
            String formulaStr = syncCondition.getFormulaStr(fieldKey);
            try {
                Object object = ScriptEngine.getEngine().runScript(formulaStr, ctx);
                // Only a Boolean false blanks the field. True, null or a non-Boolean result leaves
                // the row as it is.
                if (object instanceof Boolean && !(Boolean)object) {
                    // set condition field null
                    row.set(targetFieldIndex, nullValue(targetDataType));
                }
            } catch (Exception e) {
                // Any script failure is rethrown with the formula and its context in the message.
                throw new KDBizException(e, new ErrorCode("algox_func_erro",
                        String.format("formula:%1$s,ctx:%2$s", formulaStr, ctx)));
            }
        }
        return row;
    }
    
    /**
     * 不满足策略条件，按字段类型返回空值
     */
    private Object nullValue(DataType dataType) {
        // Uses the same defaults as DataSyncTransfer.nullTo: 0L for Long, " " for String and null
        // for other types.
        if (DataType.LongType.equals(dataType)) {
            return 0L;
        } else if (DataType.StringType.equals(dataType)) {
            return " ";
        } else {
            return null;
        }
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
