package kd.macc.faf.dataquery.func;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * Summary rows: adds the link column field_review_detail (drill to the row's detail rows).
 */
public class FAFReportQueryReviewDetailMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;

    public FAFReportQueryReviewDetailMapFunction(RowMeta rowMeta) {
        this.resultRowMeta = ReportRowMetas.append(rowMeta, "field_review_detail");
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = ReportRowMetas.values(row, resultRowMeta.getFieldCount() - 1, resultRowMeta.getFieldCount());
        values[values.length - 1] = ResManager.loadKDString("联查明细", "FAFReportQueryReviewDetailMapFunction_0",
                "macc-faf-formplugin");
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
