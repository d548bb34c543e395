/*
 * Appends the text column field_review_detail to summary rows and fills it with the same localized
 * link label on every row.
 */
package kd.macc.faf.dataquery.func;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * Summary rows: adds the link column field_review_detail (drill to the row's detail rows).
 */
public class FAFReportQueryReviewDetailMapFunction extends ReportMapFunction {

    private static final long serialVersionUID = 1L;

    public FAFReportQueryReviewDetailMapFunction(RowMeta rowMeta) {
        this.resultRowMeta = append(rowMeta, "field_review_detail");
    }

    @Override
    public Object[] map(Row row) {
        // The last result column is the new one, so only the input's columns are copied and the
        // final slot is set below.
        Object[] values = values(row, resultRowMeta.getFieldCount() - 1);
        values[values.length - 1] = ResManager.loadKDString("联查明细", "FAFReportQueryReviewDetailMapFunction_0",
                "macc-faf-formplugin");
        return values;
    }
}
