/*
 * Computes the cumulative calculation measures of summary rows inside an AlgoX group reduce. The
 * constructor resolves column positions once: summaryid and the measure columns in the pre-join
 * layout, and period year, quarter and number in the joined layout. reduce buffers the whole
 * group, copies each row with summaryid 1 into the shorter pre-join layout, and overwrites each
 * measure column with a total from calculate, which scans the buffered group again.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.algox.FAFJoinLinkInfo;

/**
 * One group holds the summary rows of one dimension combination within a year: the new rows
 * (summaryid 1) and the earlier periods' rows. Each new row gets its calculation measures (the
 * base measure summed over the year or quarter up to its period) and is emitted in the layout
 * before the period join.
 */
public class FAFSummaryCalculateGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final FAFSummaryCalculateDTO dto;
    private final int summaryIdIndex;
    private final int yearIndex;
    private final int quarterIndex;
    private final int numberIndex;
    private final int[] calcIndexes;
    private final int[] baseIndexes;

    public FAFSummaryCalculateGroupReduceFunction(RowMeta preJoinMeta, RowMeta joinedMeta, FAFSummaryCalculateDTO dto) {
        this.resultRowMeta = preJoinMeta;
        this.dto = dto;
        FAFJoinLinkInfo link = dto.getLink();
        // reduce reads summaryid and copies joined rows by these pre-join positions, so the
        // pre-join fields must lead each joined row in the same order.
        this.summaryIdIndex = preJoinMeta.getFieldIndex("summaryid", true);
        this.yearIndex = joinedMeta.getFieldIndex(link.getJoinedFieldName("periodyear"), true);
        this.quarterIndex = joinedMeta.getFieldIndex(link.getJoinedFieldName("periodquarter"), true);
        this.numberIndex = joinedMeta.getFieldIndex(link.getJoinedFieldName("periodnumber"), true);
        List<FAFSummaryCalculateDTO.CalculateMeasure> measures = dto.getMeasures();
        this.calcIndexes = new int[measures.size()];
        this.baseIndexes = new int[measures.size()];
        for (int i = 0; i < measures.size(); i++) {
            String base = measures.get(i).getBaseMeasure();
            // A lookup with false gives -1 for a missing column, and reduce leaves a measure
            // unchanged when its own column or its base column is absent.
            calcIndexes[i] = preJoinMeta.getFieldIndex(measures.get(i).getNumber(), false);
            baseIndexes[i] = base == null ? -1 : preJoinMeta.getFieldIndex(base, false);
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> all = new ArrayList<>();
        // The group is copied into a list because calculate scans the whole group once for every
        // new row.
        rows.forEach(all::add);
        for (RowX current : all) {
            if (!Objects.equals(1L, current.getLong(summaryIdIndex))) {
                continue;
            }
            RowX out = new RowX(resultRowMeta.getFieldCount());
            for (int i = 0; i < resultRowMeta.getFieldCount(); i++) {
                out.set(i, current.get(i));
            }
            for (int i = 0; i < calcIndexes.length; i++) {
                if (calcIndexes[i] >= 0 && baseIndexes[i] >= 0) {
                    out.set(calcIndexes[i], calculate(all, current, dto.getMeasures().get(i), baseIndexes[i]));
                }
            }
            collector.collect(out);
        }
    }

    private BigDecimal calculate(List<RowX> all, RowX current, FAFSummaryCalculateDTO.CalculateMeasure measure, int baseIndex) {
        Integer number = toInt(current.get(numberIndex));
        // A measure with neither year nor quarter set, or a row without a period number, yields
        // the row's own base value.
        if (!(measure.isYear() || measure.isQuarter()) || number == null) {
            return current.getBigDecimal(baseIndex);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (RowX row : all) {
            Integer rowNumber = toInt(row.get(numberIndex));
            // Take a quarter measure whose current row has number 5, year 2024 and quarter 2: rows
            // of 2024 in quarter 2 with numbers 4 and 5 are summed, while row 3 (quarter 1) and
            // row 6 are skipped. Rows of every summaryid count toward the total, and null base
            // values are skipped.
            if (rowNumber == null || rowNumber > number || !Objects.equals(toInt(current.get(yearIndex)), toInt(row.get(yearIndex)))
                    || !measure.isYear() && !Objects.equals(toInt(current.get(quarterIndex)), toInt(row.get(quarterIndex)))) {
                continue;
            }
            BigDecimal value = row.getBigDecimal(baseIndex);
            if (value != null) {
                total = total.add(value);
            }
        }
        return total;
    }

    private static Integer toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
