// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * A left join. Without a function the joined row is the left fields then the right fields (nulls for a
 * miss); with one, the function's rows. Null keys never match.
 */
public class JoinDataSetX extends DataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final List<int[]> keys;
    private final JoinFunction function;

    JoinDataSetX(DataSetX left, DataSetX right) {
        this(left, right, new ArrayList<>(), null, concat(left.getRowMeta(), right.getRowMeta()));
    }

    private JoinDataSetX(DataSetX left, DataSetX right, List<int[]> keys, JoinFunction function, RowMeta rowMeta) {
        super(left.session, rowMeta, null);
        this.left = left;
        this.right = right;
        this.keys = keys;
        this.function = function;
    }

    /** Called more than once, the key is composite. */
    public JoinDataSetX on(String leftField, String rightField) {
        keys.add(new int[]{left.getRowMeta().getFieldIndex(leftField, true), right.getRowMeta().getFieldIndex(rightField, true)});
        return this;
    }

    public JoinDataSetX withFunc(JoinFunction function) {
        return new JoinDataSetX(left, right, keys, function, function.getResultRowMeta());
    }

    @Override
    List<RowX> compute(Map<DataSetX, List<RowX>> computed) {
        int[] leftKeys = keys.stream().mapToInt(k -> k[0]).toArray();
        int[] rightKeys = keys.stream().mapToInt(k -> k[1]).toArray();
        Map<List<Object>, List<RowX>> index = new HashMap<>();
        for (RowX row : right.rows(computed)) {
            index.computeIfAbsent(key(row, rightKeys), k -> new ArrayList<>()).add(row);
        }
        int leftCount = left.getRowMeta().getFieldCount();
        int rightCount = right.getRowMeta().getFieldCount();
        List<RowX> result = new ArrayList<>();
        for (RowX row : left.rows(computed)) {
            List<Object> key = key(row, leftKeys);
            List<RowX> matches = key.contains(null) ? null : index.get(key);
            if (matches == null) {
                matches = Collections.singletonList(null);
            }
            for (RowX match : matches) {
                if (function != null) {
                    result.add(function.join(row.copy(), match == null ? null : match.copy()));
                } else {
                    Object[] values = new Object[leftCount + rightCount];
                    System.arraycopy(row.values(), 0, values, 0, leftCount);
                    if (match != null) {
                        System.arraycopy(match.values(), 0, values, leftCount, rightCount);
                    }
                    result.add(new RowX(values));
                }
            }
        }
        return result;
    }
}
