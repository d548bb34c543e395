// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Grouper {

    private final DataSetX source;
    private final int[] keys;

    Grouper(DataSetX source, int[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** One reduce call per distinct key, in first-seen order. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return source.derive(function.getResultRowMeta(), rows -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (RowX row : rows) {
                groups.computeIfAbsent(DataSetX.key(row, keys), k -> new ArrayList<>()).add(row.copy());
            }
            List<RowX> result = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, result::add);
            }
            return result;
        });
    }
}
