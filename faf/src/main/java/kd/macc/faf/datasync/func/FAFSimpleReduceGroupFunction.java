/*
 * Group reduce that converts each row of a group with one FAFSimpleDataSyncFunction. It passes
 * skipHeadMeasure false for the first row and true for every later row, so level 1 measure
 * mappings are written once per group. Each input row yields exactly one output row.
 */
package kd.macc.faf.datasync.func;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;

/**
 * 按单据 id 分组，每行源数据输出一行目标数据；单据头度量只计入单据的第一行，避免按分录重复。
 */
public class FAFSimpleReduceGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -1795146651370432297L;

    private final FAFSimpleDataSyncFunction rowFunction;

    public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO pojo, Set<String> flexFields) {
        this.rowFunction = new FAFSimpleDataSyncFunction(rowMeta, newRowMeta, pojo, flexFields);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector out) {
        boolean first = true;
        for (RowX row : iterable) {
            // The order of rows within the group decides which row keeps the header measures.
            out.collect(rowFunction.convert(row, !first));
            first = false;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowFunction.getResultRowMeta();
    }
}
