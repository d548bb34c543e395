/*
 * Map function for rows after an auxiliary accounting join. The output keeps every source column
 * in place and may append target columns. The constructor finds the joined column
 * "<flexField>_<key>" and each target field whose mapping source is that column or ends with "_"
 * plus it. Targets not already in the source layout are appended. map copies the source values,
 * then writes the joined value to each such target through FAFDataSyncUtil.setRowXValue, converted
 * to the target's type.
 */
package kd.macc.faf.datasync.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

/**
 * 辅助核算关联后的行：保留源行，把关联出的辅助核算值（{@code <flexField>_<key>}）按目标类型写到映射它的目标字段名下。
 */
public class FAFGlassistMapFunction extends MapFunction {

    private static final long serialVersionUID = -4412306757542410231L;

    private final RowMeta resultRowMeta;
    private final int valueIndex;
    /**
     * Holds target names in mapping order. A target that already exists in the source row is
     * listed but not appended, so the joined value overwrites the copied one.
     */
    private final List<String> targetFields = new ArrayList<>(2);

    public FAFGlassistMapFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO pojo, String flexField, String key) {
        this.setSourceRowMeta(rowMeta);
        String column = flexField + "_" + key;
        this.valueIndex = rowMeta.getFieldIndex(column, false);
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        for (Map.Entry<String, String> entry : pojo.getFieldMappings().entrySet()) {
            String source = entry.getValue();
            Field target = newRowMeta.getField(entry.getKey(), false);
            // For example, flexField "f" and key "k" give column "f_k": a source of "f_k" or
            // "x_f_k" matches, but "f_kk" does not. A mapping whose target is absent from
            // newRowMeta is skipped.
            if (source == null || target == null || !(source.equals(column) || source.endsWith("_" + column))) {
                continue;
            }
            targetFields.add(target.getName());
            if (rowMeta.getFieldIndex(target.getName(), false) == -1) {
                fields.add(target);
            }
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        // Source columns can be copied by position because the result layout starts with the
        // source fields in their original order.
        int count = getSourceRowMeta().getFieldCount();
        for (int i = 0; i < count; i++) {
            result.set(i, row.get(i));
        }
        // When the joined column is absent or its value is null, every target keeps its copied or
        // null value.
        Object value = valueIndex == -1 ? null : row.get(valueIndex);
        if (value != null) {
            for (String target : targetFields) {
                FAFDataSyncUtil.setRowXValue(result, target, value, resultRowMeta);
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
