/*
 * Pivots one group of (entry id, flex field name, value) rows into a single row. The group's first
 * row supplies the entry id in column 0. Each flex field's value goes to the column after that
 * field's position in the list. The result layout is built once in the constructor and returned by
 * getResultRowMeta, so reduce writes by position into it.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Turns the (entryid, flexfield, value) rows of one entry into a single row: entryid, then the
 * value of each flex field.
 */
public class DimGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final List<String> flexFields;
    private final RowMeta resultRowMeta;

    public DimGroupReduceFunction(Set<String> dimFlexFields) {
        // The set is copied into a list so that indexOf gives a fixed column position. The set's
        // iteration order decides the column order.
        this.flexFields = new ArrayList<>(dimFlexFields);
        List<Field> fields = new ArrayList<>(flexFields.size() + 1);
        fields.add(new Field("entryid", DataType.LongType));
        for (String flexField : flexFields) {
            fields.add(new Field(flexField, DataType.StringType));
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        for (RowX row : rows) {
            if (result == null) {
                result = new RowX(resultRowMeta.getFieldCount());
                result.set(0, row.get(0));
            }
            // For example, with flex fields [f1, f2], a row (7, "f2", "x") sets column 2 to "x".
            // Names not in the list are dropped, a repeated name keeps the last value read, and
            // columns never set stay null.
            int index = flexFields.indexOf(row.getString(1));
            if (index >= 0) {
                result.set(index + 1, row.getString(2));
            }
        }
        // An empty group emits nothing.
        if (result != null) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
