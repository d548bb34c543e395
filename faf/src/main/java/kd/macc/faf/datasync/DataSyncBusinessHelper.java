/*
 * Finds the base entity behind a business-voucher auxiliary item, either by querying
 * ai_asstacttype for a flex field code or from a row already queried; both paths share one
 * datatype rule.
 */
package kd.macc.faf.datasync;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Base entities behind the business-voucher auxiliary items ({@code ai_asstacttype}). */
public class DataSyncBusinessHelper {

    private DataSyncBusinessHelper() {
    }

    public static String getAIasstacttypeBaseEntiyIdMap(String flexfieldCode) {
        DynamicObject row = QueryServiceHelper.queryOne("ai_asstacttype", "datatype,valuesource",
                new QFilter("flexfiled", "=", flexfieldCode).toArray());
        return row == null ? null : baseEntityId(row.getString("datatype"), row.getString("valuesource"));
    }

    public static String getAIasstacttypeBaseEntityId(Row aiAsstacttypeRow) {
        return baseEntityId(aiAsstacttypeRow.getString("datatype"), aiAsstacttypeRow.getString("valuesource"));
    }

    private static String baseEntityId(String datatype, String valuesource) {
        // Datatype "1" uses the item's own value source, "2" the auxiliary data detail entity, and
        // any other code gives null.
        if ("1".equals(datatype)) {
            return valuesource;
        }
        return "2".equals(datatype) ? "bos_assistantdata_detail" : null;
    }
}
