// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** A one-pass cursor over rows held in memory; iterating and next() share the cursor. */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** Maps the rows not read yet. */
    public DataSet map(MapFunction function) {
        List<Object[]> result = new ArrayList<>(rows.size() - pos);
        while (hasNext()) {
            result.add(function.map(next()));
        }
        return new DataSet(function.getResultRowMeta(), result);
    }

    @Override
    public void close() {
    }
}
