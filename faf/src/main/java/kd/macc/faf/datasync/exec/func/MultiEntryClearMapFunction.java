package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

/**
 * For the rows of one bill (fanned out by entry and sub-entry), keeps header amounts on the first
 * row only and entry amounts on the first row of each entry, and zeroes them elsewhere, so they
 * are not counted once per fanned-out row.
 */
public class MultiEntryClearMapFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int[] indexes;
    private final int[] levels;
    private final int entryIdIndex;

    public MultiEntryClearMapFunction(RowMeta rowMeta, List<DataSyncTransfer> multiEntryTransfers) {
        this.rowMeta = rowMeta;
        this.indexes = new int[multiEntryTransfers.size()];
        this.levels = new int[multiEntryTransfers.size()];
        for (int i = 0; i < indexes.length; i++) {
            DataSyncTransfer transfer = multiEntryTransfers.get(i);
            indexes[i] = transfer.getSourceFieldName() == null ? -1 : rowMeta.getFieldIndex(transfer.getSourceFieldName(), false);
            levels[i] = transfer.getEntryLevel();
        }
        this.entryIdIndex = rowMeta.getFieldIndex("_entryid_dim", false);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Set<Object> entries = new HashSet<>();
        boolean firstRow = true;
        for (RowX row : rows) {
            boolean firstOfEntry = entries.add(entryIdIndex < 0 ? null : row.get(entryIdIndex));
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] >= 0 && (levels[i] == 0 && !firstRow || levels[i] == 1 && !firstOfEntry)) {
                    row.set(indexes[i], BigDecimal.ZERO);
                }
            }
            firstRow = false;
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
