/*
 * Reads and writes task records of the faf_taskmanagement entity. loadDysByParam first queries
 * only the ids that match the filters, then loads the full objects for those ids and narrows them
 * by org and period pair. saveTask persists changed tasks, as TaskManagementServiceImpl does after
 * a status change.
 */
package kd.macc.faf.management.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.management.bo.param.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;

/**
 * 任务管理（faf_taskmanagement）数据读写
 */
public class TaskManagementDataHelper {

    private static final String ENTITY = "faf_taskmanagement";

    public static void batchSave(DynamicObject[] taskDys) {
        SaveServiceHelper.save(taskDys);
    }

    /**
     * Saves tasks with their entryentity rows; ids are filled into new tasks and rows.
     */
    public static void saveTask(DynamicObject[] taskDys) {
        SaveServiceHelper.save(taskDys);
    }

    /**
     * Full tasks (entries, org and period included) matching every criterion set in the param,
     * in id order. Org+period pairs are matched exactly: the query narrows by org and by period,
     * the pairs are checked on the loaded tasks.
     */
    public static DynamicObject[] loadDysByParam(QueryTaskParam param) {
        List<QFilter> filters = new ArrayList<>();
        // Each criterion adds a filter only when it is set; with none set, the query is not
        // narrowed at all.
        if (param.getRequestId() != null) {
            filters.add(new QFilter("requestid", "=", param.getRequestId()));
        }
        if (param.getModelId() != null) {
            filters.add(new QFilter("anamodel", "=", param.getModelId()));
        }
        if (!CollectionUtils.isEmpty(param.getTaskIds())) {
            filters.add(new QFilter("id", "in", param.getTaskIds()));
        }
        List<OrgPeriodCombBO> orgPeriods = param.getOrgPeriodIds();
        if (!CollectionUtils.isEmpty(orgPeriods)) {
            // The sets drop duplicate ids, so repeated orgs or periods in the pairs add nothing to
            // the filter.
            filters.add(new QFilter("org", "in", orgPeriods.stream().map(OrgPeriodCombBO::getOrgId).collect(Collectors.toSet())));
            filters.add(new QFilter("period", "in", orgPeriods.stream().map(OrgPeriodCombBO::getPeriodId).collect(Collectors.toSet())));
        }
        if (!CollectionUtils.isEmpty(param.getTaskStatuses())) {
            filters.add(new QFilter("execstatus", "in", param.getTaskStatuses()));
        }
        if (StringUtils.isNotBlank(param.getBusinessKey())) {
            filters.add(new QFilter("businesskey", "=", param.getBusinessKey()));
        }
        // Only ids are fetched here, in ascending order. When nothing matches, an empty array is
        // returned without the full load.
        Object[] ids = QueryServiceHelper.query(ENTITY, "id", filters.toArray(new QFilter[0]), "id asc")
                .stream().map(row -> row.get("id")).toArray();
        if (ids.length == 0) {
            return new DynamicObject[0];
        }
        // Example: pairs (10, 7) and (20, 8) give keys "10|7" and "20|8". A task with org 10 and
        // period 8 passes both in filters, but its key "10|8" is not in the set, so it is dropped.
        // Null pairs mean no pair check.
        Set<String> pairs = CollectionUtils.isEmpty(orgPeriods) ? null
                : orgPeriods.stream().map(bo -> bo.getOrgId() + "|" + bo.getPeriodId()).collect(Collectors.toSet());
        // Sorting by id again keeps the result in id order whatever order the load returns the
        // objects in.
        return Arrays.stream(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY)))
                .filter(task -> pairs == null || pairs.contains(task.get("org_id") + "|" + task.get("period_id")))
                .sorted(Comparator.comparingLong(task -> task.getLong("id")))
                .toArray(DynamicObject[]::new);
    }
}
