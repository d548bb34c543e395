/*
 * Base for the report row mappers. Each subclass builds resultRowMeta in its constructor with
 * append or retype, then in map calls values to copy the leading input columns into an array sized
 * for the result, and fills or rewrites the slots it owns.
 */
package kd.macc.faf.dataquery.func;

import java.util.Arrays;
import java.util.function.IntPredicate;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

abstract class ReportMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Must be set before getResultRowMeta or values is called, since values sizes its array from
     * it.
     */
    protected RowMeta resultRowMeta;

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    static RowMeta append(RowMeta rowMeta, String textField) {
        Field[] fields = rowMeta.getFields();
        // The copy is one slot longer, so the new String column goes last, after every input
        // field.
        Field[] result = Arrays.copyOf(fields, fields.length + 1);
        result[fields.length] = new Field(textField, DataType.StringType);
        return new RowMeta(result);
    }

    /** Same fields; those matching become text. */
    static RowMeta retype(RowMeta rowMeta, IntPredicate toText) {
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (toText.test(i)) {
                fields[i] = new Field(fields[i].getName(), DataType.StringType);
            }
        }
        return new RowMeta(fields);
    }

    /** The first count values of the row in an array of the result's size. */
    Object[] values(Row row, int count) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < count; i++) {
            values[i] = row.get(i);
        }
        return values;
    }
}
