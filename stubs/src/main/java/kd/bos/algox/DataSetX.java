// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * A node of the job graph. Nothing runs until the session is committed; each node is then computed
 * once per run (a node read by several consumers is shared), and functions get copies of the rows.
 */
public class DataSetX {

    final JobSession session;
    private final RowMeta rowMeta;
    private final Function<Map<DataSetX, List<RowX>>, List<RowX>> source;

    DataSetX(JobSession session, RowMeta rowMeta, Function<Map<DataSetX, List<RowX>>, List<RowX>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<RowX> rows(Map<DataSetX, List<RowX>> computed) {
        List<RowX> rows = computed.get(this);
        if (rows == null) {
            rows = compute(computed);
            computed.put(this, rows);
        }
        return rows;
    }

    List<RowX> compute(Map<DataSetX, List<RowX>> computed) {
        return source.apply(computed);
    }

    DataSetX derive(RowMeta meta, Function<List<RowX>, List<RowX>> op) {
        return new DataSetX(session, meta, computed -> op.apply(rows(computed)));
    }

    public DataSetX map(MapFunction function) {
        function.setSourceRowMeta(rowMeta);
        return derive(function.getResultRowMeta(),
                rows -> rows.stream().map(row -> function.map(row.copy())).collect(Collectors.toList()));
    }

    /** {@code field = number}; a boolean field compares as 1 or 0. */
    public DataSetX filter(String expr) {
        // Only the form "field = number" is parsed here: the text is split on "=" and its right
        // side is read as a decimal, whereas the platform's filter takes a general expression,
        // such as another comparison or a text match.
        String[] parts = expr.split("=");
        int index = rowMeta.getFieldIndex(parts[0].trim(), true);
        BigDecimal value = new BigDecimal(parts[1].trim());
        return derive(rowMeta, rows -> rows.stream().filter(row -> {
            Object v = row.get(index) instanceof Boolean ? ((Boolean) row.get(index) ? 1 : 0) : row.get(index);
            return v != null && new BigDecimal(v.toString()).compareTo(value) == 0;
        }).collect(Collectors.toList()));
    }

    /** Field names, optionally {@code name as alias}. */
    public DataSetX select(String[] fields) {
        int[] indexes = new int[fields.length];
        Field[] result = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Each entry is read only as a field name with an optional alias; the platform's
            // select also takes computed expressions, which this stub rejects by throwing for an
            // unknown field.
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            indexes[i] = rowMeta.getFieldIndex(parts[0], true);
            Field field = rowMeta.getField(indexes[i]);
            result[i] = new Field(parts.length > 1 ? parts[1] : field.getName(), field.getDataType());
        }
        return derive(new RowMeta(result), rows -> project(rows, indexes));
    }

    public DataSetX removeFields(String[] fields) {
        Set<String> removed = new HashSet<>(Arrays.asList(fields));
        String[] names = rowMeta.getFieldNames();
        int[] kept = IntStream.range(0, names.length).filter(i -> !removed.contains(names[i])).toArray();
        Field[] result = Arrays.stream(kept).mapToObj(rowMeta::getField).toArray(Field[]::new);
        return derive(new RowMeta(result), rows -> project(rows, kept));
    }

    private static List<RowX> project(List<RowX> rows, int[] indexes) {
        List<RowX> result = new ArrayList<>(rows.size());
        for (RowX row : rows) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = row.get(indexes[i]);
            }
            result.add(new RowX(values));
        }
        return result;
    }

    /** Appends the fields with the same value on every row. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        int count = rowMeta.getFieldCount();
        return derive(concat(rowMeta, new RowMeta(fields)), rows -> rows.stream().map(row -> {
            Object[] v = Arrays.copyOf(row.values(), count + values.length);
            System.arraycopy(values, 0, v, count, values.length);
            return new RowX(v);
        }).collect(Collectors.toList()));
    }

    /** Rows of this set, then those of the other, matched by field name when the other has all of them, else by position. */
    public DataSetX union(DataSetX other) {
        RowMeta otherMeta = other.getRowMeta();
        int[] indexes = Arrays.stream(rowMeta.getFieldNames()).mapToInt(otherMeta::getFieldIndex).toArray();
        boolean byName = Arrays.stream(indexes).allMatch(i -> i >= 0);
        if (!byName && otherMeta.getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("Union of different row metas: " + rowMeta + " / " + otherMeta);
        }
        return new DataSetX(session, rowMeta, computed -> {
            List<RowX> result = new ArrayList<>(rows(computed));
            List<RowX> others = other.rows(computed);
            result.addAll(byName ? project(others, indexes) : others);
            return result;
        });
    }

    /** Keeps the first row of each distinct value of the fields (all fields when none given). */
    public DataSetX distinct(String[] fields) {
        int[] indexes = fields == null || fields.length == 0
                ? IntStream.range(0, rowMeta.getFieldCount()).toArray() : indexes(fields);
        return derive(rowMeta, rows -> {
            Set<List<Object>> seen = new HashSet<>();
            return rows.stream().filter(row -> seen.add(key(row, indexes))).collect(Collectors.toList());
        });
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, indexes(fields));
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right);
    }

    public void output(Output output) {
        session.addOutput(this, output);
    }

    int[] indexes(String[] fields) {
        return Arrays.stream(fields).mapToInt(f -> rowMeta.getFieldIndex(f, true)).toArray();
    }

    /** Key of the values at the indexes; numbers compare by value whatever their class. */
    static List<Object> key(RowX row, int[] indexes) {
        Object[] key = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            Object v = row.get(indexes[i]);
            key[i] = v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
        }
        return Arrays.asList(key);
    }

    static RowMeta concat(RowMeta a, RowMeta b) {
        Field[] fields = Arrays.copyOf(a.getFields(), a.getFieldCount() + b.getFieldCount());
        System.arraycopy(b.getFields(), 0, fields, a.getFieldCount(), b.getFieldCount());
        return new RowMeta(fields);
    }
}
