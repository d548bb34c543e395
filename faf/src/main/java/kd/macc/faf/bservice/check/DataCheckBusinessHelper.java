/*
 * Queries for the data check. It finds the models of an analysis system whose period dimension
 * reads a given period entity, and it tells whether any of a set of reports has a run mode or a
 * passing result.
 */
package kd.macc.faf.bservice.check;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;

public class DataCheckBusinessHelper {

    public static final String REPORT_ENTITY = "faf_datacheckreport";
    public static final String RESULT_PASS = "1";
    public static final String RESULT_FAIL = "0";

    /** Ids of the system's models whose period dimension takes its values from periodEntity. */
    public static Set<Long> queryModelSet(long analysisSystemId, String periodEntity) {
        Set<Long> ids = new HashSet<>();
        String source = "dimension_entry.dimension.dimensionsource";
        // The query flattens dimension entries, so each returned row is one dimension entry of a
        // model, and the same model id can come back several times.
        for (DynamicObject row : QueryServiceHelper.query("pa_analysismodel", "id, dimension_entry.necessity_dim, " + source,
                new QFilter("analysis_system", "=", analysisSystemId).toArray())) {
            if (DimensionNecessityEnum.PERIOD.getCode().equals(row.getString("dimension_entry.necessity_dim"))
                    && periodEntity.equals(row.getString(source))) {
                // The HashSet keeps a model once even if several of its entries match.
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * True when any of the given reports has that run mode code, such as a DataCheckRunModeEnum
     * code.
     */
    public static boolean exsitRunModeReport(Object[] reportPks, String runModeCode) {
        return exists(reportPks, new QFilter("runmode", "=", runModeCode));
    }

    public static boolean exsitPassReport(Object[] reportPks) {
        return exists(reportPks, new QFilter("checkresult", "=", RESULT_PASS));
    }

    private static boolean exists(Object[] reportPks, QFilter filter) {
        // A null or empty pk array returns false without querying, which avoids an in filter with
        // no values.
        if (reportPks == null || reportPks.length == 0) {
            return false;
        }
        return !QueryServiceHelper.query(REPORT_ENTITY, "id", new QFilter("id", "in", reportPks).and(filter).toArray()).isEmpty();
    }
}
