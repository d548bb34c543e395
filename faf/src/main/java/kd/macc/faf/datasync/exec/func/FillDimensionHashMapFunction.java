/*
 * Computes a dimension hash for each row in place. The constructor resolves the positions of the
 * listed dimension columns and of dimhash once. map collects those values in list order and stores
 * AnalysisModelHashUtil.calculateDimHash of them in dimhash, so the output layout is the input
 * layout.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.util.AnalysisModelHashUtil;

/** Fills dimhash from the listed dimension values, as {@link AnalysisModelHashUtil} does for saved rows. */
public class FillDimensionHashMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final int[] dimensionIndexes;
    private final int hashIndex;

    public FillDimensionHashMapFunction(RowMeta rowMeta, List<String> hashDimensionNumbers) {
        setSourceRowMeta(rowMeta);
        // Values reach the hash in the order of hashDimensionNumbers, not in the order of the
        // columns in the row.
        this.dimensionIndexes = hashDimensionNumbers.stream().mapToInt(n -> rowMeta.getFieldIndex(n, true)).toArray();
        this.hashIndex = rowMeta.getFieldIndex("dimhash", true);
    }

    @Override
    public RowX map(RowX row) {
        List<Object> values = new ArrayList<>(dimensionIndexes.length);
        for (int index : dimensionIndexes) {
            values.add(row.get(index));
        }
        // The incoming row is changed and returned as it is, without a copy.
        row.set(hashIndex, AnalysisModelHashUtil.calculateDimHash(values));
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
