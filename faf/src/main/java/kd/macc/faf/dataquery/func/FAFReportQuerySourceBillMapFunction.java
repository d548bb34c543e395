/*
 * Appends the text column field_review_source to detail rows, holding a localized link label only
 * when the row names a source bill. The constructor locates sourceformid and sourcebillid once,
 * and map reads them for each row.
 */
package kd.macc.faf.dataquery.func;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * Detail rows: adds the link column field_review_source, filled when the row has a source bill
 * (sourceformid, sourcebillid).
 */
public class FAFReportQuerySourceBillMapFunction extends ReportMapFunction {

    private static final long serialVersionUID = 1L;

    private final int formIndex;
    private final int billIndex;

    public FAFReportQuerySourceBillMapFunction(RowMeta rowMeta) {
        this.resultRowMeta = append(rowMeta, "field_review_source");
        // An index below zero marks a missing column, which map reads as no value, so no row gets
        // a link.
        this.formIndex = rowMeta.getFieldIndex("sourceformid", false);
        this.billIndex = rowMeta.getFieldIndex("sourcebillid", false);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = values(row, resultRowMeta.getFieldCount() - 1);
        String form = formIndex < 0 ? null : row.getString(formIndex);
        Long bill = billIndex < 0 ? null : row.getLong(billIndex);
        // A blank form id, or a bill id that is null or 0, leaves the cell empty.
        boolean linked = form != null && !form.trim().isEmpty() && bill != null && bill != 0L;
        values[values.length - 1] = linked ? ResManager.loadKDString("联查源单", "FAFReportQuerySourceBillMapFunction_0",
                "macc-faf-formplugin") : "";
        return values;
    }
}
