/*
 * Merges the rows of one group into a single row. Each row is first mapped through an
 * FAFGlassistMapFunction. The first mapped row becomes the result, and each later row fills only
 * the cells that are still null. As a result, every column holds the first non-null value in group
 * order. An empty group emits nothing.
 */
package kd.macc.faf.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;

/**
 * 按分录分组，把辅助核算关联展开的多行合并回一行：取首行，空值由同分录后续行补齐。
 */
public class FAFGlassistReduceGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 2857069530771196447L;

    private final FAFGlassistMapFunction rowFunction;

    public FAFGlassistReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO pojo, String flexField, String key) {
        this.rowFunction = new FAFGlassistMapFunction(rowMeta, newRowMeta, pojo, flexField, key);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector out) {
        RowX result = null;
        // The column count comes from the mapped layout, which every mapped row shares.
        int count = getResultRowMeta().getFieldCount();
        for (RowX row : iterable) {
            RowX mapped = rowFunction.map(row);
            if (result == null) {
                result = mapped;
                continue;
            }
            for (int i = 0; i < count; i++) {
                // For example, a first row (1, null, "a") and a second row (1, "b", "c") merge to
                // (1, "b", "a").
                if (result.get(i) == null) {
                    result.set(i, mapped.get(i));
                }
            }
        }
        if (result != null) {
            out.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowFunction.getResultRowMeta();
    }
}
