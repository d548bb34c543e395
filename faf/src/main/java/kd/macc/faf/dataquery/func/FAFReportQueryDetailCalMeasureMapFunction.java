/*
 * Converts the calculation measure columns of detail rows to text. The constructor resolves each
 * measure number to a column index, skipping names the row does not have, and retypes those
 * columns to String; map then rewrites the same indexes in every row.
 */
package kd.macc.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Detail rows: calculation measures become text (they are shown in text columns), plain numbers
 * without trailing zeros, empty when no value.
 */
public class FAFReportQueryDetailCalMeasureMapFunction extends ReportMapFunction {

    private static final long serialVersionUID = 1L;

    private final Set<Integer> indexes = new HashSet<>();

    public FAFReportQueryDetailCalMeasureMapFunction(RowMeta rowMeta, List<String> calMeasureNumbers) {
        for (String number : calMeasureNumbers) {
            int index = rowMeta.getFieldIndex(number, false);
            if (index >= 0) {
                indexes.add(index);
            }
        }
        this.resultRowMeta = retype(rowMeta, indexes::contains);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = values(row, resultRowMeta.getFieldCount());
        for (int index : indexes) {
            Object value = values[index];
            // Null becomes an empty string and a BigDecimal drops its trailing zeros without an
            // exponent, so 1.500 gives "1.5" and 100.00 gives "100"; any other value uses
            // toString.
            values[index] = value == null ? "" : value instanceof BigDecimal
                    ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
        }
        return values;
    }
}
