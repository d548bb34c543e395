/*
 * Keeps the period control records of a model: it checks whether any org and period pair in a
 * scope is closed, and it creates the open records that a scope is missing. Both methods build
 * their query from the same model, org and period filter in scope, so the check and the creation
 * see the same rows. Creation first reads the pairs that already exist and then saves all the
 * missing ones in a single batch.
 */
package kd.macc.faf.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Period control records (faf_periodctrl): one per model, org and period, open or closed.
 */
public class PeriodServiceHelper {

    public static final String ENTITY = "faf_periodctrl";
    public static final String STATUS_OPEN = "0";
    public static final String STATUS_CLOSED = "1";

    /** False when a record of the model for one of the orgs and periods is closed. */
    public static boolean checkPeriodOrgList(Long modelId, List<Long> orgIds, List<Long> periodIds, boolean checkClosed) {
        // Empty org or period lists pass without a query, and so does any call with checkClosed
        // false.
        if (!checkClosed || orgIds.isEmpty() || periodIds.isEmpty()) {
            return true;
        }
        // Only the id is selected, because the answer depends only on whether any closed row
        // matches.
        QFilter filter = scope(modelId, orgIds, periodIds).and(new QFilter("status", "=", STATUS_CLOSED));
        return QueryServiceHelper.query(ENTITY, "id", filter.toArray()).isEmpty();
    }

    /** Creates an open record for every org and period pair of the model that has none. */
    public static synchronized void batchCreateCtrlRecord(Long systemId, Long modelId, List<Long> orgIds,
                                                          List<Long> periodIds, String periodBaseData) {
        // The method is synchronized on the class, so two calls in one JVM cannot both see the
        // same pair as missing and create it twice; calls in other JVMs are not covered by this
        // lock.
        if (orgIds.isEmpty() || periodIds.isEmpty()) {
            return;
        }
        // Each key is the org id and the period id joined by "|", so org 100 and period 7 give
        // "100|7"; the loop below tests pairs in the same form.
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org, period", scope(modelId, orgIds, periodIds).toArray())) {
            existing.add(row.getLong("org") + "|" + row.getLong("period"));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Long org : orgIds) {
            for (Long period : periodIds) {
                // Set.add returns false for a key already present, so pairs stored in the database
                // are skipped, and so are repeats in the input lists, such as the same org listed
                // twice.
                if (existing.add(org + "|" + period)) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    record.set("system", systemId);
                    record.set("model", modelId);
                    record.set("org", org);
                    record.set("period", period);
                    record.set("periodbasedata", periodBaseData);
                    record.set("status", STATUS_OPEN);
                    records.add(record);
                }
            }
        }
        // The save call is skipped when every pair already exists.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * This shared filter restricts rows to the given model and to the org and period id lists.
     */
    private static QFilter scope(Long modelId, List<Long> orgIds, List<Long> periodIds) {
        return new QFilter("model", "=", modelId).and(new QFilter("org", "in", orgIds))
                .and(new QFilter("period", "in", periodIds));
    }
}
