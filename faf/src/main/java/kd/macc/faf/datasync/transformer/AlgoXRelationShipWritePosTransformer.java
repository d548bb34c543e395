/*
 * Applies the inherited relations to an AlgoX row. Each relation looks up its value through a
 * reader that fetches a named column of the row, returning null for unknown names. A value that is
 * found is written to the relation's target field, converted to that column's type. Relations run
 * in list order on the same row, so a later relation can read a target an earlier one wrote.
 */
package kd.macc.faf.datasync.transformer;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.engine.transformer.RelationShipWritePosTransformer;

/**
 * 映射关系转换器的 AlgoX 行版本：按已写入目标行的源字段值查映射，写入目标字段。
 */
public class AlgoXRelationShipWritePosTransformer extends RelationShipWritePosTransformer {

    private static final long serialVersionUID = 2094116958817400312L;

    public AlgoXRelationShipWritePosTransformer(List<Relation> relations) {
        super(relations);
    }

    public void convert(RowX row, RowMeta rowMeta) {
        for (Relation relation : relations) {
            Object value = relation.lookup(field -> {
                int index = rowMeta.getFieldIndex(field, false);
                return index == -1 ? null : row.get(index);
            });
            // A null lookup leaves the target as it was, and setRowXValue ignores a target name
            // that is not in the layout.
            if (value != null) {
                FAFDataSyncUtil.setRowXValue(row, relation.getTargetField(), value, rowMeta);
            }
        }
    }
}
