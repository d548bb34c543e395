/*
 * Copies the value of a source field, in place, into a target field whose name is the given target
 * with its last three characters removed; for example, target org_id writes to org.
 */
package kd.macc.faf.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

/**
 * 替换数据算子，将源字段的值写入目标字段（去掉目标字段名末尾三个字符）。
 */
public class FAFReplaceDataFunction extends MapFunction {

    private static final long serialVersionUID = 8327709209776402281L;
    private final Integer sourceFieldIndex;
    private String targetField;
    private final RowMeta rowMeta;

    public FAFReplaceDataFunction(String sourceField,String targetField,RowMeta rowMeta){
        this.sourceFieldIndex = rowMeta.getFieldIndex(sourceField, false);
        // A target of three characters or fewer leaves targetField null, and a source missing from
        // the layout gives index -1; in either case map returns rows unchanged.
        if (targetField.length() > 3) {
            this.targetField = targetField.substring(0, targetField.length() - 3);
        }
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        if (sourceFieldIndex != -1 && targetField != null) {
            FAFDataSyncUtil.setRowXValue(rowX, targetField, rowX.get(sourceFieldIndex), rowMeta);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
